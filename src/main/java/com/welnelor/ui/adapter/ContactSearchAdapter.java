/*
 * Binds rows of a contacts cursor into list items grouped under sticky headers by the first
 * character of each display name. The header library calls getHeaderId to decide where a new
 * header starts and getHeaderView to draw it. bindView fills each row with a name, a number and
 * either a circular photo or the contact's initials. Both header methods move the adapter's single
 * cursor through getItem. The cursor must carry the phone _ID, DISPLAY_NAME and HAS_PHONE_NUMBER
 * columns and a contact_last_updated_timestamp column.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.welnelor.R;
import com.welnelor.utility.AppUtils;

import java.text.DateFormat;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactSearchAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    /**
     * Kept for getHeaderView, which, unlike newView and bindView, is not handed a Context.
     */
    private Context context;

    public ContactSearchAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.activity_people_contacts_list_item, parent, false);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.content_sticky_list_header, parent, false);
            holder.headerText = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        //set header text as first char in string
        Cursor cursor = (Cursor) getItem(position);
        // getItem returns null when the adapter holds no valid cursor; otherwise it has already
        // moved the cursor to position. An empty display name would make charAt(0) throw, so names
        // must be non-empty.
        if (cursor != null) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            holder.headerText.setText("" + name.charAt(0));
        }

        return convertView;
    }

    class HeaderHolder {
        TextView headerText;
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        // A header starts wherever this id changes between neighbouring rows.
        // Character.getNumericValue maps letters to 10 through 35 regardless of case, so 'Anna'
        // and 'adam' both give 10 and share a header. Characters with no numeric value, such as
        // '#' or '(', all give -1.
        return Character.getNumericValue(name.charAt(0));
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        com.welnelor.utility.AppLogger.debug("Current time: " + DateFormat.getDateTimeInstance().format(new Date()));

        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        // HAS_PHONE_NUMBER is read as text and parsed, so a null or non-numeric value throws
        // NumberFormatException.
        int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)));
        String number = AppUtils.getContactPrimaryNumber(context, contactId);
        long timestamp = cursor.getLong(cursor.getColumnIndex("contact_last_updated_timestamp"));
        Uri uri = AppUtils.getContactPhotoUri(context, contactId);

        ImageView photo = (ImageView) view.findViewById(R.id.contactPhoto);
        FrameLayout photoLayout = (FrameLayout) view.findViewById(R.id.contactPhotoLayout);
        TextView initialsView = (TextView) view.findViewById(R.id.contactInitials);
        TextView nameView = (TextView) view.findViewById(R.id.contactName);

        final TextView numberView = (TextView) view.findViewById(R.id.contactNumber);
        // Set on every bind because the row view may have been recycled from another contact.
        numberView.setTextColor(ContextCompat.getColor(context, R.color.welnelor_black));

        // Only display contacts with a phone number
        if (hasPhoneNumber > 0) {

            // A null photo URI switches the row to the initials view, but that switch happens only
            // when the name is non-blank and yields non-blank initials.
            if (uri == null) {
                // Set the contact initial
                if (name != null &&
                        !TextUtils.isEmpty(name.trim())) {
                    String initialLetters = AppUtils.getInitials(name);
                    if (!TextUtils.isEmpty(initialLetters.trim())) {
                        photo.setVisibility(View.GONE);
                        photoLayout.setVisibility(View.GONE);
                        initialsView.setVisibility(View.VISIBLE);
                        initialsView.setText(initialLetters);
                    }
                }
            } else {
                photo.setVisibility(View.VISIBLE);
                photoLayout.setVisibility(View.VISIBLE);
                initialsView.setVisibility(View.GONE);

                Resources res = context.getResources();
                // The photo is sized at half the platform's large notification icon size; for
                // example, 128 by 128 px becomes 64 by 64 px.
                Integer height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height) / 2;
                Integer width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / 2;

                // The timestamp is part of Glide's cache key through the signature, so when the
                // contact's last-updated value changes, the cached circle-cropped image is not
                // reused and the photo is fetched again. The placeholder shows until the load
                // completes.
                Glide.with(context)
                        .load(uri)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.nocontact)
                                .override(width, height)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .signature(new ObjectKey(timestamp))
                                .circleCrop())
                        .into(photo);
            }

            com.welnelor.utility.AppLogger.debug("Just set contact " + name);
            nameView.setText(name);
            numberView.setText(number);
        }
    }

}

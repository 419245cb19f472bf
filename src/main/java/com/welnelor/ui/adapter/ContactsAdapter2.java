/*
 * Binds a contacts cursor into rows that start a new index section whenever the section key
 * changes from the row above. The key is a star for starred contacts and otherwise the first
 * character of the display name. bindView finds the previous key by stepping the shared cursor
 * back one row and forward again. It then shows a photo or initials and opens ContactActivity with
 * the contact id on click. Section keys are compared case-sensitively.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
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
import com.welnelor.ui.ContactActivity;
import com.welnelor.utility.AppUtils;

import java.util.regex.Pattern;

public class ContactsAdapter2 extends CursorAdapter {
    public ContactsAdapter2(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        // A null or non-numeric HAS_PHONE_NUMBER value throws NumberFormatException here.
        int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)));
        String starred = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
        String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
        // Used as Glide's cache signature, so a changed last-updated value forces the photo to
        // load again.
        long timestamp = cursor.getLong(cursor.getColumnIndex("contact_last_updated_timestamp"));

        View indexDivider = view.findViewById(R.id.indexDivider);
        TextView indexDividerText = (TextView) view.findViewById(R.id.indexDividerText);
        ImageView photo = (ImageView) view.findViewById(R.id.contactPhoto);
        FrameLayout photoLayout = (FrameLayout) view.findViewById(R.id.contactPhotoLayout);
        TextView initialsView = (TextView) view.findViewById(R.id.contactInitials);
        TextView nameView = (TextView) view.findViewById(R.id.contactName);
        final TextView numberView = (TextView) view.findViewById(R.id.contactNumber);

        // The first row always shows its key text but never the divider line, since no row comes
        // before it.
        if (cursor.getPosition() == 0) {
            String almostThisName;
            if (starred.matches("1")) {
                almostThisName = "*";
                indexDividerText.setText(almostThisName);
            } else {
                // An empty display name makes substring(0, 1) throw, here and in the neighbour
                // comparison below, so names must be non-empty.
                almostThisName = name.substring(0, 1);
                indexDividerText.setText(almostThisName);
            }
            // Starred contacts get a star symbol instead of a letter
            indexDividerText.setVisibility(View.VISIBLE);
            indexDivider.setVisibility(View.GONE);
        } else {
            // The cursor is the adapter's own, so after reading the previous row it must be moved
            // back. The DISPLAY_NAME read for this row below relies on it sitting here again.
            cursor.moveToPrevious();
            String previousLetter;
            String previousStarred = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED));
            if ("1".equals(previousStarred)) {
                previousLetter = "*";
            } else {
                previousLetter = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).substring(0, 1);
            }
            cursor.moveToNext();
            String thisName;
            if (starred.matches("1")) {
                thisName = "*";
            } else {
                thisName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).substring(0, 1);
            }
            // Pattern.quote makes the previous key match literally; an unquoted "*" would throw
            // PatternSyntaxException. For example, "Anna" then "Bob" gives A and B, which differ,
            // so the divider and "B" appear. "Anna" then "Adam" hides both, and a starred row
            // followed by "Carl" shows "C".
            if (!thisName.matches(Pattern.quote(previousLetter))) {
                indexDivider.setVisibility(View.VISIBLE);
                indexDividerText.setText(thisName);
                indexDividerText.setVisibility(View.VISIBLE);
            } else {
                indexDivider.setVisibility(View.GONE);
                // The text is cleared as well as hidden because the row may be recycled from one
                // that showed a key.
                indexDividerText.setText("");
                indexDividerText.setVisibility(View.GONE);
            }
        }


        // Only display contacts with a phone number
        if (hasPhoneNumber > 0) {

            // The switch to initials happens only when the name is non-blank and yields non-blank
            // initials.
            if (photoUri == null) {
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
                // Half the platform's large notification icon size; for example, 128 px becomes 64
                // px.
                int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height) / 2;
                int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / 2;

                Glide.with(context)
                        .load(photoUri)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.nocontact)
                                .override(width, height)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .signature(new ObjectKey(timestamp))
                                .circleCrop())
                        .into(photo);
            }

            nameView.setText(name);
            // The number is cleared rather than shown in this list, and the click listener below
            // is set only for rows with a phone number.
            numberView.setText("");

            // Set the click listener for going to the contact details page
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.welnelor.utility.AppLogger.debug("Clicking on contact");
                    Intent intent = new Intent(context, ContactActivity.class);
                    // ContactActivity receives the phone _ID column under the key contact_id.
                    intent.putExtra("contact_id", contactId);
                    context.startActivity(intent);
                }
            });
        }
    }

    /***
     * Set the layout using the contact list item layout
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.activity_people_contacts_list_item, parent, false);
    }

}

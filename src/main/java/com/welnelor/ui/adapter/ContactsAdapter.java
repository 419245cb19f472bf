/*
 * Fills contact rows from several parallel lists built by the caller, all indexed by the same row
 * position. getView reuses a recycled row through its ContactViewHolder. It then shows either a
 * circular photo loaded by Glide or the contact's initials, and sets name and number text parsed
 * as HTML. The contact id at each position is used only to look up a last-updated value that keys
 * Glide's cache.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.welnelor.R;
import com.welnelor.utility.AppUtils;

import java.util.ArrayList;

/**
 * Array-backed list of contacts. Every list is read at the same position, so each must hold at
 * least as many entries as the list that sets the row count.
 */
public class ContactsAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Holds contactNumbers, the text shown in each row; the cleanNumbers list given to super only
     * sets the row count and backs getItem.
     */
    private final ArrayList<String> numbers;
    /**
     * Source text passed to AppUtils.getInitials, not finished initials; it is read only when the
     * photo URI at that position is null.
     */
    private final ArrayList<String> initials;
    private final ArrayList<String> names;
    private final ArrayList<String> contactIds;
    /**
     * A null entry selects the initials view for that row; any other value is passed to Glide as
     * the image source.
     */
    private final ArrayList<String> photoUris;

    /**
     * The row count comes from cleanNumbers through super. The other lists run parallel to it, and
     * a shorter one throws IndexOutOfBoundsException in getView.
     */
    public ContactsAdapter(Context context,
                            ArrayList<String> cleanNumbers,
                            ArrayList<String> contactNumbers,
                            ArrayList<String> contactInitials,
                            ArrayList<String> contactNames,
                            ArrayList<String> contactIds,
                            ArrayList<String> photoUris) {
        // getView below inflates its own layout, so the -1 resource id is not used for these rows.
        super(context, -1, cleanNumbers);
        this.context = context;
        this.numbers = contactNumbers;
        this.initials = contactInitials;
        this.names = contactNames;
        this.contactIds = contactIds;
        this.photoUris = photoUris;
    }

    // A view holder keeps the row's child views so they are looked up only once per row
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // If the inflater service is unavailable, nothing is bound and convertView is returned as
        // it came in.
        if (null != inflater) {
            String number = numbers.get(position);
            String contactId = contactIds.get(position);
            String initialText = initials.get(position);
            String name = names.get(position);
            String photoUri = photoUris.get(position);

            // Only a freshly inflated row looks up its children; a recycled row already carries
            // its holder as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_contact_list_item, parent, false);
                FrameLayout photoLayout = (FrameLayout) convertView.findViewById(R.id.contactPhotoLayout);
                ImageView photo = (ImageView) convertView.findViewById(R.id.contactPhoto);
                TextView nameView = (TextView) convertView.findViewById(R.id.contactName);
                TextView initialsView = (TextView) convertView.findViewById(R.id.contactInitials);
                TextView numberView = (TextView) convertView.findViewById(R.id.contactNumber);

                ContactViewHolder contactViewHolder = new ContactViewHolder();
                contactViewHolder.setPhoto(photo);
                contactViewHolder.initials = initialsView;
                contactViewHolder.setNameView(nameView);
                contactViewHolder.setNumberView(numberView);
                contactViewHolder.photoLayout = photoLayout;
                convertView.setTag(contactViewHolder);
            }

            // Get the view tag
            final ContactViewHolder contactViewHolder = (ContactViewHolder) convertView.getTag();

            // Fetched on every bind, even when the row ends up showing initials.
            long lastUpdated = AppUtils.getContactLastUpdated(context, contactId);

            // The initials branch changes visibilities only when getInitials returns non-blank
            // text.
            if (photoUri == null) {
                // Set the contact initial
                if (initialText != null &&
                        !TextUtils.isEmpty(initialText.trim())) {
                    String initialLetters = AppUtils.getInitials(initialText);
                    if (!TextUtils.isEmpty(initialLetters.trim())) {
                        contactViewHolder.photoLayout.setVisibility(View.GONE);
                        contactViewHolder.getPhoto().setVisibility(View.GONE);
                        contactViewHolder.initials.setVisibility(View.VISIBLE);
                        contactViewHolder.initials.setText(initialLetters);
                    }
                    // invalidate asks the initials view to redraw, and it runs even when the
                    // visibilities were left alone.
                    contactViewHolder.initials.invalidate();
                }
            } else {
                contactViewHolder.photoLayout.setVisibility(View.VISIBLE);
                contactViewHolder.getPhoto().setVisibility(View.VISIBLE);
                contactViewHolder.initials.setVisibility(View.GONE);

                Resources res = context.getResources();
                // Half the platform's large notification icon size; for example, 128 px becomes 64
                // px. override asks Glide to decode to this size.
                int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height) / 2;
                int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width) / 2;

                // lastUpdated in the signature changes Glide's cache key, so an updated contact
                // photo replaces the cached one.
                Glide.with(context)
                        .load(photoUri)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.nocontact)
                                .override(width, height)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .signature(new ObjectKey(lastUpdated))
                                .circleCrop())
                        .into(contactViewHolder.getPhoto());
            }

            // Both strings are parsed as HTML, so markup such as <b>Ann</b> renders bold and an
            // entity like &amp; shows as &.
            contactViewHolder.getNameView().setText(Html.fromHtml(name));
            contactViewHolder.getNumberView().setText(Html.fromHtml(number));
        }

        return convertView;
    }

    /**
     * Caches one row's child views; getView sets initials and photoLayout directly and the other
     * fields through setters.
     */
    class ContactViewHolder {
        private ImageView photo;
        private TextView initials;
        private TextView nameView;
        private TextView numberView;
        private FrameLayout photoLayout;

        ImageView getPhoto() {
            return photo;
        }

        TextView getNumberView() {
            return numberView;
        }

        void setNumberView(TextView numberView) {
            this.numberView = numberView;
        }

        void setPhoto(ImageView photo) {
            this.photo = photo;
        }

        TextView getNameView() {
            return nameView;
        }

        void setNameView(TextView nameView) {
            this.nameView = nameView;
        }
    }
}

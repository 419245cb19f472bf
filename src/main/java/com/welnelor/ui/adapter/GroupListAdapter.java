/*
 * Binds group rows from a cursor with client_id, name, created_by and group_member_count columns
 * into a circular-initials list item. The compact flag is fixed at construction and changes both
 * phases. In compact mode newView widens the initials' start margin, while bindView hides the
 * member count, shifts the name, uses one fixed badge colour and adds no click handler. In full
 * mode each badge colour cycles through four colours by row position, and tapping a row opens
 * GroupDetailsActivity for that group.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.GroupDetailsActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class GroupListAdapter extends CursorAdapter {

	private boolean compact;

	public GroupListAdapter(Context context, Cursor c, boolean compact) {
		// The true flag asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, c, true);
		this.compact = compact;
	}


    /**
     * Badge colours for full mode, indexed by row position modulo 4.
     */
    private Integer[] colors = new Integer[] {
            R.color.welnelor_picton_blue, R.color.welnelor_green, R.color.welnelor_yellow, R.color.welnelor_purple
    };


	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		final String createdBy = cursor.getString(cursor.getColumnIndex("created_by"));
		final Integer memberCount = cursor.getInt(cursor.getColumnIndex("group_member_count"));


        TextView contactInitials = (TextView) view.findViewById(R.id.contactInitials);
		TextView nameTextView = (TextView) view.findViewById(R.id.menu_items_text_large);
		TextView memberCountTextView = (TextView) view.findViewById(R.id.menu_items_subtext);

		// Compact rows show only the name, so the member count is removed and the name is pushed
		// down 10dp and in 4dp to sit beside the badge.
		if (compact) {
			memberCountTextView.setVisibility(View.GONE);

			// Adjust margin for group name text view
			LinearLayout.LayoutParams nameTextViewLayoutParams = (LinearLayout.LayoutParams) nameTextView.getLayoutParams();
			nameTextViewLayoutParams.topMargin = AppUtils.dpToPx(context, 10);
			nameTextViewLayoutParams.setMarginStart(AppUtils.dpToPx(context, 4));
			nameTextView.setLayoutParams(nameTextViewLayoutParams);
		}

		if (contactInitials != null && nameTextView != null && memberCountTextView != null) {
			memberCountTextView.setText(String.format(context.getResources().getString(R.string.num_members), memberCount));
			nameTextView.setText(name);
            contactInitials.setText(AppUtils.getInitials(name));



            int color;
            if (compact) {
                color = ContextCompat.getColor(context, R.color.welnelor_contact_background);
            } else {

                // The colour cycles with the row position: row 5 gives 5 % 4 = 1, the green entry,
                // and rows 0, 4 and 8 all get picton blue.
                int cPosition = cursor.getPosition();
                cPosition = cPosition % 4;
                int colorResId = colors[cPosition].intValue();
                color = ContextCompat.getColor(context, colorResId);
            }

            AppUtils.tintLayerDrawable(contactInitials.getBackground(), color);


			view.setTag(clientId);

			if (!compact) {
				// Add click event
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AppLogger.debug("Clicking on group");

						// The values were read into finals at bind time because the shared cursor
						// is repositioned for every other row before a click can happen.
						Intent i = new Intent(context, GroupDetailsActivity.class);
						i.putExtra("group_name", name);
						i.putExtra("group_client_id", clientId);
						i.putExtra("created_by", createdBy);
						context.startActivity(i);
					}
				});
			}
		}
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.circular_menu_items_large, parent, false);

		if (compact) {
			TextView contactInitials = (TextView) view.findViewById(R.id.contactInitials);
			LinearLayout.LayoutParams contactInitialsLayoutParams = (LinearLayout.LayoutParams) contactInitials.getLayoutParams();
			contactInitialsLayoutParams.setMarginStart(AppUtils.dpToPx(context, 20));
			contactInitials.setLayoutParams(contactInitialsLayoutParams);
		}

		return view;
	}
}

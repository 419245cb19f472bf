/*
 * Fills the people drawer from a cursor with client_id, name and username columns. Each row shows
 * initials in a badge tinted by row position next to a display name, and tapping it asks
 * MainActivity to filter by that person. The display name falls back to the username when name is
 * empty, and the same value feeds the initials, the label and the filter call.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.MainActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class PeopleMenuAdapter extends CursorAdapter {

    /**
     * Four badge colours, cycled by cursor position modulo 4.
     */
    private Integer[] colors = new Integer[] {
            R.color.welnelor_picton_blue, R.color.welnelor_green, R.color.welnelor_yellow, R.color.welnelor_purple
    };

    public PeopleMenuAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
		final String name = cursor.getString(cursor.getColumnIndex("name"));
        final String username = cursor.getString(cursor.getColumnIndex("username"));

		// Only an empty string triggers the username fallback; names made of spaces are kept as
		// they are.
		String displayName = name.isEmpty() ? username : name;

        TextView contactInitials = (TextView) view.findViewById(R.id.contactInitials);
		TextView nameTextView = (TextView) view.findViewById(R.id.menu_items_text);
		
		if (contactInitials != null && nameTextView != null) {
			contactInitials.setText(AppUtils.getInitials(displayName));
            // Position 6 gives 6 % 4 = 2, the yellow entry, so rows within any run of four
            // consecutive positions all get different colours.
            int cPosition = cursor.getPosition();
            cPosition = cPosition % 4;
            int colorResId = colors[cPosition].intValue();
            int color = ContextCompat.getColor(context, colorResId);
            AppUtils.tintLayerDrawable(contactInitials.getBackground(), color);
            nameTextView.setText(displayName);

			final String finaldisplaytext = displayName;
			// Add click event
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    AppLogger.debug("Clicking on individual");

                    // Outside MainActivity the tap only logs and does nothing else.
                    if (context instanceof MainActivity) {
                        AppLogger.debug("filtering by individual " + clientId + " " + finaldisplaytext);
                        ((MainActivity) context).filterByPerson(v, clientId, finaldisplaytext);
                    } else {
                        AppLogger.debug("context not found! :S");
                    }
				}
			});
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		return inflater.inflate(R.layout.circular_menu_items_drawer, parent, false);
	}
}

/*
 * Renders the tag menu from a cursor whose text column holds the tag name. Each tag icon is sized
 * to the screen width, and tapping a row filters MainActivity's list by that tag. bindView casts
 * the Context to Activity to reach the WindowManager, so the adapter must be bound in an Activity.
 * The filter only happens when that Activity is MainActivity.
 */
package com.welnelor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.MainActivity;
import com.welnelor.utility.AppLogger;

public class TagMenuAdapter extends CursorAdapter {

    public TagMenuAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Activity act = (Activity) context;
		final String tagName = cursor.getString(cursor.getColumnIndex("text"));

		ImageView tagIcon = (ImageView) view.findViewById(R.id.square_menu_items_icon);
		TextView tagTextView = (TextView) view.findViewById(R.id.square_menu_items_text);
		
		if (tagIcon != null && tagTextView != null) {
	        // Get a reference to the WindowManager
	        WindowManager wm = act.getWindowManager();
	        // Get the width from the Display object
	        int screenWidth = wm.getDefaultDisplay().getWidth();

	        // The icon width is one sixteenth of the display width using integer division, so a
	        // 1080 px wide screen gives 67 px; the height is left to the layout.
	        tagIcon.getLayoutParams().width = (int) (screenWidth / 16);
		    tagIcon.setImageResource(R.drawable.tag_icon);
			
			tagTextView.setText(tagName);
			
			// Add click event
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    AppLogger.debug("Clicking on group");

					// Other activities get a log entry and no filtering.
					if (context instanceof MainActivity) {
                        AppLogger.debug("filtering by tag");
                        ((MainActivity) context).filterByTag(v, tagName);
                    } else {
                        AppLogger.debug("context not found! :S");
                    }
				}
			});
		} else {
			tagIcon.setColorFilter(context.getResources().getColor(R.color.welnelor_picton_blue));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		
		return inflater.inflate(R.layout.menu_items, parent, false);
	}


}

/*
 * Lists search results from a cursor with name and username columns and, on tap, adds the chosen
 * person as a member in the hosting EditGroupActivity. bindView records the latest Context and
 * sets a click handler that calls selectEntry. selectEntry casts that Context to
 * EditGroupActivity, so the adapter only works inside that screen.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.EditGroupActivity;
import com.welnelor.utility.AppLogger;

public class GroupSearchAdapter extends CursorAdapter {

	private Context context;

	public GroupSearchAdapter(Context context, Cursor c) {
		super(context, c, 0);
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Overwrites the constructor's Context with the one passed at bind time, which selectEntry
		// later casts.
		this.context = context;
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		final String username = cursor.getString(cursor.getColumnIndex("username"));

		AppLogger.debug("name="+name);
		AppLogger.debug("username="+username);

		ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
		TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
		TextView usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);

		if (iconImageView != null && nameTextView != null && usernameTextView != null) {
			// A blank or whitespace-only name promotes the username to the main line and clears
			// the second line, so no row shows an empty title.
			if (name == null || name.trim().equals("")) {
				nameTextView.setText(username);
				usernameTextView.setText(null);
			} else {
				nameTextView.setText(name);
				usernameTextView.setText(username);
			}
			// Add click event
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.debug("Search entry selected");
					selectEntry(name, username);
				}
			});
		}
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.group_member_list_item_search_result, parent, false);
	}


	public void onEntryChanged(String query) {
	}

	private void selectEntry (String name, String username) {
		AppLogger.logStartDebug();
		EditGroupActivity editGroupActivity = (EditGroupActivity) context;
		// Same blank-name rule as bindView: the username stands in as the display name, so
		// addMember receives it twice.
		if (name == null || name.trim().equals("")) {
			editGroupActivity.addMember(username, username);
		} else {
			editGroupActivity.addMember(name, username);
		}
		AppLogger.logEnd();
	}
}

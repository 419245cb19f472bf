/*
 * Drives the manage-groups list, where each row shows a group's name and member count. Tapping a
 * row opens EditGroupActivity, and the trash icon goes through DeleteGroupClickListener's
 * confirmation before deleteGroup runs. The context field is assigned only in bindView and is cast
 * to GroupsActivity by deleteGroup and openEditGroup. Those methods therefore need at least one
 * bind to have happened, and the adapter must sit in a GroupsActivity.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.ui.EditGroupActivity;
import com.welnelor.ui.GroupsActivity;
import com.welnelor.utility.AppLogger;

public class GroupsAdapter extends CursorAdapter {

	// the context of this activity
	private Context context;

	public GroupsAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		this.context = context;

		final Long localId = cursor.getLong(cursor.getColumnIndex("_id"));
		final String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
		final String name = cursor.getString(cursor.getColumnIndex("name"));
		final Integer memberCount = cursor.getInt(cursor.getColumnIndex("group_member_count"));

		TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
		TextView memberCountView = (TextView) view.findViewById(R.id.memberCountView);
		ImageView trashImageView = (ImageView) view.findViewById(R.id.trashImageView);

		if (nameTextView != null && trashImageView != null) {
			nameTextView.setText(name);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.debug("Quick share selected");
					openEditGroup(clientId);
				}
			});

			memberCountView.setText(String.valueOf(memberCount));

			// Each bind creates a fresh listener holding this row's client id, replacing whatever
			// a recycled view held before.
			trashImageView.setOnClickListener(new DeleteGroupClickListener(this,context,clientId));

		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.groups_manage_item, parent, false);
	}

	final void deleteGroup(String clientId) {
		AppLogger.logStartDebug();
		GroupRepository gph = new GroupRepository(context);
		// Deletes through the repository, then asks the activity to reload so the list drops the
		// removed row.
		gph.deleteGroupAndNotify(clientId);

		((GroupsActivity) context).reloadGroups();
		AppLogger.logEnd();
	}

	private void openEditGroup(String clientId) {
		AppLogger.logStartDebug();
		Intent intent = new Intent(context, EditGroupActivity.class);
		// Started for a result with request code 1, so GroupsActivity can react when editing
		// finishes.
		intent.putExtra("group_client_id", clientId);
		((GroupsActivity) context).startActivityForResult(intent, 1);
		AppLogger.logEnd();
	}
}

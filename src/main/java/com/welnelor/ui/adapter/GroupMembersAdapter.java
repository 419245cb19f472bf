/*
 * Binds each member's name and username columns into a detail row and draws the username in black;
 * rows missing either text view are left unbound.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welnelor.R;

public class GroupMembersAdapter extends CursorAdapter {


    public GroupMembersAdapter(Context context, Cursor c) {
        // With this flag the adapter registers a content observer on the cursor and calls
        // onContentChanged when the data changes.
        super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        TextView usernameTextView = (TextView) view.findViewById(R.id.usernameTextView);

        if (null != nameTextView && null != usernameTextView) {
            nameTextView.setText(cursor.getString(cursor.getColumnIndex("name")));
            usernameTextView.setText(cursor.getString(cursor.getColumnIndex("username")));
            usernameTextView.setTextColor(context.getResources().getColor(R.color.welnelor_black));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.group_details_member_row, parent, false);
    }

}

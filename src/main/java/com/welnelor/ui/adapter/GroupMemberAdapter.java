/*
 * Lists group members for choosing an assignee, and returns the choice to FlagAssignToActivity.
 * bindView labels the signed-in user with the me string and tags each name view with its username.
 * It highlights the member chosen through setUsername, or the signed-in user when none is chosen.
 * A tap sets result 1 with the tagged username and the shown name, then finishes the activity.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.ui.FlagAssignToActivity;
import com.welnelor.utility.AppLogger;

public class GroupMemberAdapter extends CursorAdapter {
    /**
     * Username of the member to highlight; null means nobody is chosen yet.
     */
    private String username;

    public GroupMemberAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final TextView nameView = (TextView) view.findViewById(R.id.nameTextView);

        String name = cursor.getString(cursor.getColumnIndex("name"));
        // Members without a display name fall back to their username.
        if (name == null || name.equals("")) {
            name = cursor.getString(cursor.getColumnIndex("username"));
        }
        // This local shadows the field, which is read as this.username below.
        String username = cursor.getString(cursor.getColumnIndex("username"));

        if (null != nameView) {
            UserPreferences userPreferences = new UserPreferences(context);
            if (userPreferences.getUsername().equals(username)) {
                nameView.setText(R.string.me);
            } else {
                nameView.setText(name);
            }

            AppLogger.debug("ID for " + name + " is " + username);
            // The plain tag holds the username for the click listener; the keyed tag below is kept
            // separately.
            nameView.setTag(username);

            // Keeps the row's normal look from its first bind so a recycled row can be reset.
            if (null == nameView.getTag(R.id.nameTextView)) {
                // Stored before any highlight is applied, so the array holds the layout's default
                // color list, pixel size and typeface, in that order. The else branch casts the
                // entries back in the same order.
                nameView.setTag(R.id.nameTextView, new Object[] {
                        nameView.getTextColors(), nameView.getTextSize(), nameView.getTypeface() });
            }

            if (null != this.username && this.username.equals(username)) {
                nameView.setTextAppearance(context, R.style.list_item_highlight);
            } else if (null == this.username && userPreferences.getUsername().equals(username)) {
                // Option for nobody chosen and this is for me
                nameView.setTextAppearance(context, R.style.list_item_highlight);
            } else {
                Object[] normal = (Object[]) nameView.getTag(R.id.nameTextView);
                nameView.setTextColor((ColorStateList) normal[0]);
                // getTextSize returned pixels, so the size is restored with COMPLEX_UNIT_PX.
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) normal[1]);
                nameView.setTypeface((Typeface) normal[2]);
            }
        }

        // Set the click listener to return the selected member
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != nameView) {
                    // For the signed-in user's row this is the me string, not the member's name.
                    String name = (String) nameView.getText();
                    // Get the username associated with this general view
                    String assignToUsername = (String) nameView.getTag();
                    AppLogger.debug("Selected assign_to_username: " + assignToUsername);
                    // The context must be a FlagAssignToActivity; it returns result 1 with both
                    // extras and then finishes.
                    FlagAssignToActivity instance = (FlagAssignToActivity) context;
                    Intent intent = new Intent();
                    intent.putExtra("assign_to_username", assignToUsername);
                    intent.putExtra("assign_to_name", name);
                    instance.setResult(1, intent);
                    instance.finish();
                }
            }
        });
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.group_member_list_item, parent, false);
    }

}

/*
 * Shows one quick-share row per group cursor row. On tap it sends that group through
 * GroupRepository.sendSetCallGroup, sets result 1 on the ShareActivity host and finishes it.
 * bindView stores the Context it receives for share to use. setClientId must be called before any
 * tap, or share passes a null client id.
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
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.ui.ShareActivity;
import com.welnelor.utility.AppLogger;

public class GroupAdapter extends CursorAdapter {
    private String clientId;
    private Context context;

    public GroupAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // share has no Context parameter and reads this field, which holds the context from the
        // latest bind.
        this.context = context;

        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
        final String groupClientId = cursor.getString(cursor.getColumnIndex("client_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));

        Integer groupCallCount = cursor.getInt(cursor.getColumnIndex("group_call_count"));
        AppLogger.debug("group_client_id=" + groupClientId);
        AppLogger.debug("group_name=" + name);
        AppLogger.debug("group_call_count=" + groupCallCount);

        // Determine how many members are in the group
        GroupRepository groupTransactionHandler = new GroupRepository(context);
        // The member count is queried only to be logged.
        AppLogger.debug("group_member_count=" + groupTransactionHandler.getGroupMemberCount(id));

        ImageView groupIcon = (ImageView) view.findViewById(R.id.groupIcon);
        TextView groupNameText = (TextView) view.findViewById(R.id.groupNameText);

        if (groupIcon != null && groupNameText != null) {
            // A group whose name is blank after trimming gets the person icon and is shown under
            // the first other member's name from the repository.
            if (!name.trim().equals("")) {
                groupIcon.setImageResource(R.drawable.group_icon);
            } else {
                groupIcon.setImageResource(R.drawable.person_icon);
                name = groupTransactionHandler.getFirstOtherMemberName(id);
            }
            groupNameText.setText(name);

            // Set the click listener for the group
            final String groupName = name;
            // The possibly replaced name was copied into the final groupName so this listener can
            // capture it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Quick share selected");
                    share(groupClientId, groupName);
                }
            });
        }
    }

    /***
     * Inflate the group list item layout
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.quick_share_item, parent, false);
    }

    /***
     * Sends the selected group and closes the share activity
     */
    private void share(final String groupId, final String groupName) {
        AppLogger.logStartDebug();
        GroupRepository groupTransactionHandler = new GroupRepository(context);
        groupTransactionHandler.sendSetCallGroup(clientId, groupId, groupName);

        // The context must be a ShareActivity, or this cast throws ClassCastException.
        ShareActivity shareActivity = (ShareActivity) context;
        // Result code 1 is set before finish so the calling activity receives it in
        // onActivityResult.
        shareActivity.setResult(1);

        shareActivity.finish();

        AppLogger.logEnd();
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}

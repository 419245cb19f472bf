package com.welnelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.data.Record;
import com.welnelor.ui.adapter.CallListAdapter;
import com.welnelor.ui.adapter.GroupMembersAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class GroupDetailsActivity extends BaseActivity {

    private Context context;
    /**
     * True means the list is hidden and the next button press shows it. False means it is shown
     * and the next press collapses it again.
     */
    private boolean membersExpanded = true;
    private String groupClientId;
    private String groupName;
    private String createdBy;
    private UserPreferences userSession;
    private int maxTextWidth;
    /**
     * Number of call rows already added to the list. It starts at 20, so onCreate adds rows 0-19
     * and each "show more" adds 20 more.
     */
    private int visibleCallCount = 20;
    private Cursor callCursor;
    private Cursor membersCursor;

    public GroupDetailsActivity() {
    }

    @Override
    protected void onDestroy() {
        if (membersCursor != null) {
            membersCursor.close();
        }
        if (callCursor != null) {
            callCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Add more calls to the list (if we have more)
     */
    private void loadMoreCalls() {
        // Example with 45 calls: the first press adds rows 20-39, the second adds 40-44 and hides
        // the button. Nothing happens once every row is shown.
        if (callCursor.getCount() > visibleCallCount) {
            // Render the calls of this group
            String[] selectionArgs = {groupClientId};
            // A fresh adapter over the shared cursor is used only to build row views by position.
            // Rows go into a LinearLayout rather than a ListView, so each view is created once
            // with no recycling (convertView is null).
            CursorAdapter callListAdapter = new CallListAdapter(this, callCursor, "d.client_id = ?", selectionArgs);

            // Get the views we need to manipulate
            LinearLayout callList = (LinearLayout) findViewById(R.id.group_call_list);

            // Start rendering the views
            // Loop though and add 20 more calls to the list
            for (int i = visibleCallCount; i < callCursor.getCount() && i < (visibleCallCount + 20); i++) {
                callList.addView(callListAdapter.getView(i, null, callList));
            }
            // The counter grows by a full 20 even when fewer rows were left. The check below
            // relies on this, so count <= visibleCallCount means every row is on screen.
            visibleCallCount += 20;
            if (callCursor.getCount() <= visibleCallCount) {
                // Hide the 'show more' button as we've shown all the call records
                Button showMoreButton = (Button) findViewById(R.id.showMoreCallsButton);
                showMoreButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);

        // Calculate the amount of space we get
        Display display = getWindowManager().getDefaultDisplay();
        // getSize reports pixels, so the 20 subtracted below is pixels, not dp.
        Point size = new Point();
        display.getSize(size);

        // Usable width for the members text: screen width minus 20px
        maxTextWidth = size.x - 20;

        // Get the intent that started us
        Bundle b = getIntent().getExtras();
        // Without extras all three stay null. createdBy then never matches the user id, so the
        // leave branch is taken.
        if (b != null) {
            groupClientId = b.getString("group_client_id");
            groupName = b.getString("group_name");
            createdBy = b.getString("created_by");
        }

        // Kept as a field so the anonymous listeners below can build dialogs and intents on this
        // activity.
        context = this;
        // Get the current user
        userSession = new UserPreferences(context);

        // Wire up the toolbar title and buttons
        final ImageButton backButton = (ImageButton) findViewById(R.id.toolbarBackButton);
        TextView titleTextView = (TextView) findViewById(R.id.toolbarText);
        Button toolbarButton = (Button) findViewById(R.id.toolbarButton);

        // Set the text
        titleTextView.setText(groupName);
        // Set the click listener
        if (backButton != null && toolbarButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    // A caller that used startActivityForResult receives RESULT_CANCELED on back.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }

        // Get a reference to the flag icon
        ImageView flagIcon = (ImageView) findViewById(R.id.flagImageView);
        // The tint stays on the ImageView, so it also applies to the edit or leave drawable set
        // below.
        flagIcon.setColorFilter(getResources().getColor(R.color.welnelor_black));

        // The flag icon replaces the toolbar button in both branches. The button is INVISIBLE
        // rather than GONE so the toolbar keeps its layout. If the button is absent, the icon gets
        // neither image nor listener.
        if (toolbarButton != null) {
            // Overwrite the standard click event
            if (userSession.getId().equals(createdBy)) {
                // Owner of the group, display edit button
                flagIcon.setImageDrawable(getResources().getDrawable(R.drawable.edit_icon));
                flagIcon.setVisibility(View.VISIBLE);
                toolbarButton.setVisibility(View.INVISIBLE);

                // Set click event
                flagIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // We're the owner of the group, let's start the edit group screen
                        Intent intent = new Intent(getApplicationContext(),
                                EditGroupActivity.class);
                        // The edit screen is started from the application context, which needs
                        // FLAG_ACTIVITY_NEW_TASK. Starting an activity from a non-Activity context
                        // without this flag throws.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("group_client_id", groupClientId);
                        intent.putExtra("created_by", createdBy);
                        intent.putExtra("from_people_menu", true);
                        getApplicationContext().startActivity(intent);
                    }
                });
            } else {
                // A member who did not create the group, display leave button
                flagIcon.setImageDrawable(getResources().getDrawable(R.drawable.logout_icon));
                flagIcon.setVisibility(View.VISIBLE);
                toolbarButton.setVisibility(View.INVISIBLE);

                // Set click event
                flagIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Popup leave group confirmation dialog and act accordingly
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked, leave the group
                                        // Prepare the group members
                                        Map<String, Record> groupMembers = new HashMap<String, Record>();
                                        // Only the current user is sent, keyed by username, with
                                        // the display name as description.
                                        Record record = new Record();
                                        record.description = userSession.getName();
                                        record.name = userSession.getUsername();
                                        // Marks this member for removal
                                        record.priority = -1;
                                        groupMembers.put(userSession.getUsername(), record);
                                        // Call the add group transaction and update the group
                                        GroupRepository groupTransactionHandler = new GroupRepository(context);
                                        groupTransactionHandler.updateGroupMembers(groupClientId, groupName ,groupMembers);

                                        // Set the extra's so we get where we need to go
                                        Intent intent = new Intent(context, MainActivity.class);
                                        intent.putExtra("start_people_menu",true);
                                        intent.putExtra("start_group_menu", true);
                                        startActivity(intent);

                                        // This closes this screen and the activities below it in
                                        // the task, so backing out of the new MainActivity does
                                        // not return to the group just left.
                                        finishAffinity();

                                        break;

                                    // Both buttons share one listener and are told apart by which.
                                    // An AlertDialog button dismisses the dialog on its own.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked, return
                                        break;
                                }
                            }
                        };

                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle(getResources().getString(R.string.leave_this_group));
                        alertDialog.setMessage(getResources().getString(R.string.leave_this_group_details));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes), dialogClickListener);
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), dialogClickListener);
                        alertDialog.show();
                    }
                });
            }
        }

        // Get the groups
        GroupRepository groupTransactionHandler = new GroupRepository(context);
        // Find the group based on the client_id provided
        Long groupDbId = groupTransactionHandler.getGroupId(groupClientId);
        // An id of 0 or less means the group was not found, and the else branch closes the screen.
        if (groupDbId > 0) {
            // Retrieve the members
            final Cursor groupMembersCursor = groupTransactionHandler.getGroupMembers(groupDbId);
            membersCursor = groupMembersCursor;
            // Init the ListView and it's Adapter
            ListView groupMembersList = (ListView) findViewById(R.id.group_members_list);
            GroupMembersAdapter groupMembersAdapter = new GroupMembersAdapter(context, groupMembersCursor);
            groupMembersList.setAdapter(groupMembersAdapter);

            final TextView groupMembersTv = (TextView) findViewById(R.id.group_members_tv);
            final TextView groupMembersMoreTv = (TextView) findViewById(R.id.group_members_more);

            // Populate the members summary with as many names as fit the width
            groupMembersCursor.moveToFirst();
            AppLogger.error("Records found: "+groupMembersCursor.getCount());
            String name = groupMembersCursor.getString(groupMembersCursor.getColumnIndex("name"));
            StringBuilder membersString;
            if (name.length() == 0) {
                // No name stored, use the username instead
                membersString = new StringBuilder(groupMembersCursor.getString(groupMembersCursor.getColumnIndex("username")));
            } else {
                membersString = new StringBuilder(name);
            }

            groupMembersCursor.moveToNext();
            int hiddenCount = 0;
            for (int i = 1; i < groupMembersCursor.getCount(); i++) {
                name = groupMembersCursor.getString(groupMembersCursor.getColumnIndex("name"));
                if (name.isEmpty()) {
                    name = groupMembersCursor.getString(groupMembersCursor.getColumnIndex("username"));
                }
                // Probe with the next name plus a placeholder suffix so that room is left for the
                // overflow label. measure(0, 0) passes UNSPECIFIED specs, so the measured width is
                // the text's natural single-line width and is not clipped to the view.
                groupMembersTv.setText(membersString + ", " + name + " +x more");
                groupMembersTv.measure(0, 0);
                // A name that does not fit is left out but the loop keeps going, so a later,
                // shorter name can still be appended. The overflow label is only written when a
                // name fails to fit.
                if (groupMembersTv.getMeasuredWidth() > maxTextWidth) {
                    hiddenCount++;
                    groupMembersMoreTv.setText(" +" + hiddenCount + " " + getResources().getString(R.string.more));
                } else {
                    membersString.append(", ");
                    membersString.append(name);
                }
                groupMembersCursor.moveToNext();
            }

            // Point the cursor back to the first in the list. We need it to go to the beginning for the ListView to work properly
            groupMembersCursor.moveToFirst();

            // Replace the probe text left by the loop with only the names that fit.
            groupMembersTv.setText(membersString.toString());

            // Wire up the button to show/hide the members
            final Button groupMembersButton = (Button) findViewById(R.id.group_member_button);
            groupMembersButton.setText(getResources().getText(R.string.show_members));
            groupMembersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (membersExpanded) {
                        // They want to see the members
                        membersExpanded = false;
                        // Adjust the label
                        TextView groupMembersTv = (TextView) findViewById(R.id.group_members_tv);

                        // While the list is open, the name summary is replaced by the member
                        // count.
                        groupMembersTv.setText(groupMembersCursor.getCount() + " " + getResources().getString(R.string.lowercase_members));

                        // Hide the over flow text
                        TextView groupMembers_moreTv = (TextView) findViewById(R.id.group_members_more);
                        groupMembers_moreTv.setVisibility(View.GONE);

                        // Display the members list
                        ListView groupMembersList = (ListView) findViewById(R.id.group_members_list);
                        groupMembersList.setVisibility(View.VISIBLE);
                        // Make sure the listview is sized according to it's contents
                        AppUtils.setListViewHeightToChildren(groupMembersList, true);

                        // Update the button
                        Button groupMembersButton = (Button) findViewById(R.id.group_member_button);
                        groupMembersButton.setText(getResources().getText(R.string.hide_members));
                    } else {
                        // They want to hide the members
                        membersExpanded = true;
                        // Hide the members list
                        ListView groupMembersList = (ListView) findViewById(R.id.group_members_list);
                        groupMembersList.setVisibility(View.GONE);

                        Button groupMembersButton = (Button) findViewById(R.id.group_member_button);
                        groupMembersButton.setText(getResources().getText(R.string.show_members));

                        final TextView groupMembersTv = (TextView) findViewById(R.id.group_members_tv);
                        final TextView groupMembersMoreTv = (TextView) findViewById(R.id.group_members_more);

                        // Populate the members summary with as many names as fit the width
                        groupMembersCursor.moveToFirst();
                        String name = groupMembersCursor.getString(groupMembersCursor.getColumnIndex("name"));
                        StringBuilder membersString;
                        if (name.length() == 0) {
                            // No name stored, use the username instead
                            membersString = new StringBuilder(groupMembersCursor.getString(groupMembersCursor.getColumnIndex("username")));
                        } else {
                            membersString = new StringBuilder(name);
                        }

                        groupMembersCursor.moveToNext();
                        int hiddenCount = 0;
                        for (int i = 1; i < groupMembersCursor.getCount(); i++) {
                            name = groupMembersCursor.getString(groupMembersCursor.getColumnIndex("name"));
                            if (name.isEmpty()) {
                                name = groupMembersCursor.getString(groupMembersCursor.getColumnIndex("username"));
                            }
                            groupMembersTv.setText(membersString + ", " + name + " +5 more");
                            groupMembersTv.measure(0, 0);
                            if (groupMembersTv.getMeasuredWidth() > maxTextWidth) {
                                hiddenCount++;
                                groupMembersMoreTv.setText(" +" + hiddenCount + " " + getResources().getString(R.string.more));
                            } else {
                                membersString.append(", ");
                                membersString.append(name);
                            }
                            groupMembersCursor.moveToNext();
                        }
                        // Point the cursor back to the first in the list. We need it to go to the beginning for the ListView to work properly
                        groupMembersCursor.moveToFirst();

                        groupMembersTv.setText(membersString.toString());
                        // This re-shows the overflow label that was hidden when the list was
                        // opened.
                        groupMembersMoreTv.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Setup the renderer to show all applicable calls
            // Search for calls for the group
            String[] selectionArgs = {groupClientId};
            // The group's client id is bound as a selection argument rather than joined into the
            // SQL.
            callCursor = new CallRepository(context).queryCalls("d.client_id = ?", selectionArgs);

            // With no calls, the loading container stays visible and the call list keeps its
            // layout visibility.
            if (callCursor.getCount() > 0) {
                // Hide the loading indicator
                LinearLayout progressLayout = (LinearLayout) findViewById(R.id.loadingContainer);
                progressLayout.setVisibility(View.GONE);

                // Render the calls of this group
                CursorAdapter callListAdapter = new CallListAdapter(this, callCursor, "d.client_id = ?", selectionArgs);

                LinearLayout callList = (LinearLayout) findViewById(R.id.group_call_list);

                // Loop though and add the first x calls to the list
                for (int i = 0; i < callCursor.getCount() && i < visibleCallCount; i++) {
                    callList.addView(callListAdapter.getView(i, null, callList));
                }
                callList.setVisibility(View.VISIBLE);

                // The button is only shown and wired when more calls exist than were rendered.
                // loadMoreCalls hides it again once all are shown.
                if (callCursor.getCount() > visibleCallCount) {
                    // Show the 'more' button to view all call records
                    Button moreCallsButton = (Button) findViewById(R.id.showMoreCallsButton);
                    moreCallsButton.setVisibility(View.VISIBLE);
                    moreCallsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadMoreCalls();
                        }
                    });
                }
            }
        } else {
            AppLogger.warn("Unable to find the group as its wasn't found in the DB");
            // finish() only schedules the close, so the toast below still runs with this activity
            // as context.
            finish();
            // Display toast
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_flag, (ViewGroup) ((Activity) context).findViewById(R.id.toast_flag_container));
            // Display the message
            ToastHelper.getInstance();
            String message = context.getResources().getString(R.string.error_opening_group);
            ToastHelper.showToast(context, layout, message);
        }
    }
}

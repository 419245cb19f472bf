/*
 * Shows who a call can be assigned to, looked up by the call's client id. onCreate reads the
 * "call_client_id" and "assigned_to_username" extras and finishes if the id is missing. Each
 * onResume then runs refreshContent, which reads the call's group_id. A positive id is stored in
 * groupId and LoadGroupMembersTask loads the members on a background thread into groupUserCursor,
 * then binds them to the list with the current assignee. Otherwise a single "me" row, a not-shared
 * message and a share link that opens ShareActivity are shown. onDestroy closes the member cursor.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.ui.adapter.GroupMemberAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

public class FlagAssignToActivity extends BaseActivity {

    /**
     * Written by refreshContent and read by LoadGroupMembersTask.doInBackground, so it must be set
     * before the task is executed.
     */
    private Long groupId;
    /**
     * Filled on the background thread by doInBackground, handed to the adapter in onPostExecute
     * and closed in onDestroy if still open.
     */
    private Cursor groupUserCursor;
    private String callClientId;
    private String assignedToUsername;
    /**
     * Set in onCreate so the anonymous click listeners have an Activity to pass to the analytics
     * logging.
     */
    private Activity self;

    /**
     * Assigned by the LoadGroupMembersTask constructor and used as the Context for the group
     * repository and the adapter.
     */
    private FlagAssignToActivity hostActivity = null;

    /**
     * Created on the first member load and kept, so later loads only swap in the new cursor.
     */
    private GroupMemberAdapter groupMemberAdapter;

    /**
     * Reloads the call by client id and picks one of two layouts from its group_id: the group
     * member list, or the "me" row with a share link. A call that cannot be found closes the
     * screen.
     */
    private void refreshContent() {
        CallRepository callRepository = new CallRepository(this);
        Cursor callCursor = callRepository.findCallByClientId(this.callClientId);

        AppLogger.debug("Records found for call client_id: " + callCursor.getCount());

        TextView notShared = (TextView) this.findViewById(R.id.flagAssignToNotShared);
        TextView shareLink = (TextView) this.findViewById(R.id.flagAssignToNotSharedShareLink);
        final ListView groupUserList = (ListView) this.findViewById(R.id.groupUserList);

        // Clears rows left from an earlier refresh before the list is rebuilt.
        if (null != groupUserList) {
            groupUserList.removeAllViewsInLayout();
        }

        // A count of zero means no call has this client id, so the screen finishes.
        if (callCursor.getCount() > 0) {
            Long groupId = callCursor.getLong(callCursor.getColumnIndex("group_id"));

            AppLogger.debug("group_id for call is: " + groupId);

            // Only a positive group_id counts as shared with a group; 0 or a negative value takes
            // the not-shared branch.
            if (groupId > 0) {
                AppLogger.debug("Found a group_id, lets load up the members");

                final RelativeLayout nameLayout = (RelativeLayout) this.findViewById(R.id.groupMemberListItem);

                // Must happen before execute(), since the background query reads this field.
                this.groupId = groupId;

                LoadGroupMembersTask task = new LoadGroupMembersTask(this);
                task.execute();

                // In the group case the single "me" row, the not-shared text and the share link
                // are all hidden so only the member list shows.
                if (null != nameLayout) {
                    nameLayout.setVisibility(View.INVISIBLE);
                }
                if (null != notShared) {
                    notShared.setVisibility(View.INVISIBLE);
                }
                if (null != shareLink) {
                    shareLink.setVisibility(View.INVISIBLE);
                }
            } else {
                AppLogger.debug("No group_id found, display the messages");

                final RelativeLayout nameLayout = (RelativeLayout) this.findViewById(R.id.groupMemberListItem);
                final TextView nameTextView = (TextView) this.findViewById(R.id.nameTextView);
                if (nameLayout != null && nameTextView != null) {
                    nameLayout.setVisibility(View.VISIBLE);
                    nameTextView.setText(R.string.me);

                    // Choosing "me" only logs the event and closes the screen; no result is set
                    // here.
                    nameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logSelectContent(self, R.id.groupMemberListItem, R.string.firebase_self_assigned, R.string.firebase_click);
                            FlagAssignToActivity.this.finish();
                        }
                    });
                }
                if (null != notShared) {
                    notShared.setVisibility(View.VISIBLE);
                }
                if (null != shareLink) {
                    shareLink.setVisibility(View.VISIBLE);
                    shareLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.logSelectContent(self, R.id.groupMemberListItem, R.string.firebase_assigned, R.string.firebase_click);
                            AppLogger.debug("Share button clicked");
                            // Passes the field callClientId, the same id this screen was opened
                            // with, to the share screen.
                            FlagAssignToActivity.this.openShareScreen(callClientId);
                        }
                    });
                }
            }
        } else {
            AppLogger.error("No call record found");
            this.finish();
        }
        // Only the call cursor is closed here; the member cursor lives on in the adapter until
        // onDestroy.
        callCursor.close();
    }

    /**
     * Fetches the members of groupId off the UI thread and binds them in onPostExecute. Its String
     * parameters and result are not used.
     */
    public class LoadGroupMembersTask extends AsyncTask<String, String, String> {

        LoadGroupMembersTask(FlagAssignToActivity host) {
            FlagAssignToActivity.this.hostActivity = host;
        }

        @Override
        protected void onPreExecute() {
            AppLogger.logStartDebug();
            super.onPreExecute();
            AppLogger.logEnd();
        }

        @Override
        protected String doInBackground(String... params) {
            AppLogger.logStartDebug();
            GroupRepository repository = new GroupRepository(FlagAssignToActivity.this.hostActivity);

            // Runs on the worker thread; the cursor is published through the field and only
            // touched again in onPostExecute on the UI thread.
            FlagAssignToActivity.this.groupUserCursor = repository.getGroupMembers(FlagAssignToActivity.this.groupId);
            AppLogger.logEnd();
            return null;
        }

        @Override
        protected void onPostExecute(String hash) {
            AppLogger.logStartDebug();
            final ListView groupUserList = (ListView) FlagAssignToActivity.this.findViewById(R.id.groupUserList);

            if (groupMemberAdapter != null) {
                groupMemberAdapter.changeCursor(groupUserCursor);
            } else {
                groupMemberAdapter = new GroupMemberAdapter(hostActivity, FlagAssignToActivity.this.groupUserCursor);
            }

            // The adapter is attached and told the assigned username only while the list has no
            // adapter yet. On later loads the list keeps its adapter, and the changeCursor call
            // above supplies the new rows.
            if (null != groupUserList && groupUserList.getAdapter() == null) {
                groupMemberAdapter.setUsername(assignedToUsername);

                groupUserList.setAdapter(groupMemberAdapter);
                groupMemberAdapter.notifyDataSetChanged();
                groupUserList.setVisibility(View.VISIBLE);
            }
            AppLogger.logEnd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_flag_assign_to);

        Intent intent = this.getIntent();

        // Must be set before any listener below can fire, since they log with self.
        self = this;

        Bundle receivedIntent = intent.getExtras();
        if (receivedIntent != null) {
            this.callClientId = receivedIntent.getString("call_client_id");
            this.assignedToUsername = receivedIntent.getString("assigned_to_username");

            // Without a client id the screen finishes; onResume checks callClientId too and skips
            // the refresh.
            if (this.callClientId != null) {
                AppLogger.debug("Starting flag activity for call with client_id of " + this.callClientId);
                AppLogger.debug("assign_to_username=" + this.assignedToUsername);

                final ImageButton backButton = (ImageButton) this.findViewById(R.id.toolbarBackButton);
                final TextView toolbarText = (TextView) this.findViewById(R.id.toolbarText);
                final Button toolbarButton = (Button) this.findViewById(R.id.toolbarButton);
                if (null != backButton && null != toolbarText && null != toolbarButton) {
                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.debug("Back button clicked");
                            FlagAssignToActivity.this.finish();
                        }
                    });
                    toolbarText.setText(R.string.assigned_to);
                }
            } else {
                AppLogger.error("call_client_id was null, unable to proceed");
                this.finish();
            }
        } else {
            AppLogger.error("No extras passed with intent, unable to determine the call_client_id");
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();
        AppUtils.setCurrentScreen(this, R.string.firebase_flag_assignment);
        Bundle extras = this.getIntent().getExtras();

        // Refreshes only when the intent carried extras and a client id was read in onCreate.
        if (extras == null || extras.isEmpty() || callClientId == null) {
            AppLogger.debug("No need to refresh page content.");
        } else {
            // Running on every resume means returning from the share screen reloads the call, so a
            // newly shared call then shows its members.
            refreshContent();
        }
        AppLogger.logEnd();
    }

    @Override
    public void onDestroy() {
        if (groupUserCursor != null && !groupUserCursor.isClosed()) {
            groupUserCursor.close();
        }
        super.onDestroy();
    }

    private void openShareScreen(String callClientId) {
        AppLogger.logStartDebug();
        Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
        intent.putExtra("call_client_id", callClientId);
        // Launched with request code 4; the updated state is picked up by the onResume refresh.
        startActivityForResult(intent, 4);
        AppLogger.logEnd();
    }
}

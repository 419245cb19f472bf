/*
 * Loads the notes attached to a call in the background and shows them in the call detail's comment
 * list. doInBackground picks one of three repository queries and leaves the resulting cursor in a
 * field. onPostExecute then hands that cursor to a CommentCursorAdapter on the UI thread, so the
 * String result is always null and the field is the only link between the two phases. When neither
 * a lookup key nor a phone number is given, or the call record has neither a group nor a connector
 * type, the cursor stays null and the adapter receives null.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.adapter.CommentCursorAdapter;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

public class CallCommentsTask extends AsyncTask<String, String, String> {

    private WeakReference<Activity> activityRef;
    private String lookupKey;
    private String phoneNumber;
    /**
     * Written on the background thread and read in onPostExecute. It is handed to the adapter and
     * is not closed here.
     */
    private Cursor cursor;


    /**
     * Constructor receiving the necessary objects to search for and display call comments
     * on the call detail
     * @param activity
     * @param lookupKey
     * @param phoneNumber
     */
    public CallCommentsTask(Activity activity, String lookupKey, String phoneNumber) {

        activityRef = new WeakReference<Activity>(activity);
        this.lookupKey = lookupKey;
        this.phoneNumber = phoneNumber;
    }


    @Override
    protected String doInBackground(String... params) {
        AppLogger.logStartDebug();

        Activity activity = activityRef.get();
        CallRepository callRepository = new CallRepository(activity);

        // Two different ways to retrieve call details and comments, depending on whether we can get a lookup key or not.
        String connectorType;
        long groupId;

        // A found call record replaces the constructor's phone number with its stored
        // contact_number, so the later note query uses the number on record.
        if(lookupKey != null) {
            Cursor callCursor = callRepository.findCallByClientId(lookupKey);
            connectorType = null;
            groupId = 0;

            if(callCursor.getCount() > 0) {
                phoneNumber = callCursor.getString(callCursor.getColumnIndex("contact_number"));
                groupId = callCursor.getLong(callCursor.getColumnIndex("group_id"));
                connectorType = callCursor.getString(callCursor.getColumnIndex("connector_type"));
            }

            callCursor.close();
            callRepository.refresh();

            // A positive group id wins over the connector type: group_id 7 with a connector type
            // set still queries by group. A blank or whitespace-only connector type leads to no
            // query at all.
            if(groupId > 0)
                cursor = callRepository.queryNotesByGroup(phoneNumber, groupId);
            else if(connectorType != null && !connectorType.trim().equals("")) {
                cursor = callRepository.queryNotesByConnector(phoneNumber, connectorType);
            }
        } else if(phoneNumber != null) {
            cursor = callRepository.queryNotesForNumberAll(phoneNumber);
        }

        AppLogger.debug("Call/Comment records found:" + (cursor != null ? cursor.getCount() : 0));

        AppLogger.logEnd();

        return null;
    }


    /**
     * Post-execution logic to display comments on the call detail screen
     * @param result
     */
    @Override
    protected void onPostExecute(String result) {
        AppLogger.logStartDebug();

        Activity activity = activityRef.get();
        if(activity == null) {
            AppLogger.logEnd();
            return;
        }
        ListView listView = (ListView) activity.findViewById(R.id.callCommentsListView);

        CommentCursorAdapter adapter = new CommentCursorAdapter(activity, cursor);

        if(listView != null) {
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        }

        AppLogger.logEnd();
    }
}

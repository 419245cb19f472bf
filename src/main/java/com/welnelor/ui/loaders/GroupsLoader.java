/*
 * Fetches groups with their member counts in the background and shows them in a ListView through a
 * new GroupsAdapter each run. doInBackground stores the cursor in a field, and onPostExecute hands
 * that field to the adapter.
 */
package com.welnelor.ui.loaders;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnelor.R;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.ui.adapter.GroupsAdapter;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

public class GroupsLoader extends AsyncTask<String, String, String> {

    /**
     * Static, so constructing another GroupsLoader changes the activity that every running
     * instance will use.
     */
    private static WeakReference<Activity> activityRef;
    private Cursor cursor;

    public GroupsLoader(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(String... args) {

        AppLogger.logStartDebug();

        Activity activity = activityRef.get();

        if (activity != null) {
            GroupRepository groupRepository = new GroupRepository(activity);
            cursor = groupRepository.getGroupsWithMemberCount(false);
        }

        AppLogger.logEnd();

        return null;
    }

    @Override
    protected void onPreExecute() {
        AppLogger.logStartDebug();
        super.onPreExecute();
        AppLogger.logEnd();
    }

    @Override
    protected void onPostExecute(String row) {

        AppLogger.logStartDebug();

        final Activity activity = activityRef.get();
        if (activity != null) {

            final ListView groupsListView = (ListView) activity.findViewById(R.id.groupsListView);
            // Built even when the list view is missing, in which case the cursor is not attached
            // to any list.
            final GroupsAdapter groupsAdapter = new GroupsAdapter(activity, cursor);

            if (groupsListView != null) {

                final ListAdapter oldAdapter = groupsListView.getAdapter();
                groupsListView.setAdapter(groupsAdapter);
                // CursorAdapter.changeCursor closes the cursor it replaces, so the previous result
                // is released only after the new adapter is in place.
                if (oldAdapter instanceof CursorAdapter) {
                    ((CursorAdapter) oldAdapter).changeCursor(null);
                }

            }

        }

        AppLogger.logEnd();

    }
}

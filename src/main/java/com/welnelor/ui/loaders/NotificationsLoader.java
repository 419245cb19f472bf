/*
 * Reads the stored notifications through NotificationTransactionHandler on a background thread and
 * binds them to the notifications ListView. The cursor is kept in a field between doInBackground
 * and onPostExecute, and each run replaces the list's adapter with a new NotificationsAdapter.
 */
package com.welnelor.ui.loaders;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnelor.R;
import com.welnelor.callflags.NotificationTransactionHandler;
import com.welnelor.ui.adapter.NotificationsAdapter;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

public class NotificationsLoader extends AsyncTask<String, String, String> {

    /**
     * Static, so every NotificationsLoader shares it and the most recently constructed one decides
     * which activity is used.
     */
    private static WeakReference<Activity> activityRef;
    private Cursor cursor;

    public NotificationsLoader(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(String... args) {

        AppLogger.logStartDebug();

        Activity activity = activityRef.get();

        if (activity != null) {
            NotificationTransactionHandler notificationTransactionHandler = new NotificationTransactionHandler(activity);
            // Skipped when the activity is already gone, which leaves the cursor field null.
            cursor = notificationTransactionHandler.getNotifications();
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

            final ListView notificationsListView = (ListView) activity.findViewById(R.id.notificationsListView);
            final NotificationsAdapter notificationCursorAdapter = new NotificationsAdapter(activity, cursor);

            if (notificationsListView != null) {

                final ListAdapter previousAdapter = notificationsListView.getAdapter();
                // Set before the old adapter drops its cursor, so the list is never left on an
                // adapter without data; an empty cursor updates no empty-state view.
                notificationsListView.setAdapter(notificationCursorAdapter);
                if (previousAdapter instanceof NotificationsAdapter) {
                    ((NotificationsAdapter) previousAdapter).changeCursor(null);
                }
            }

        }

        AppLogger.logEnd();

    }
}

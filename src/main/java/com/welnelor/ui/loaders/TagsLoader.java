/*
 * Loads all tags through TagsSyncHandler off the main thread and shows them in a ListView, or a
 * no-results message when there are none. doInBackground returns the cursor directly to
 * onPostExecute, which either gives it to a fresh TagsAdapter or closes it. A null cursor, as when
 * the activity was gone during loading, is treated like an empty one.
 */
package com.welnelor.ui.loaders;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.callflags.TagsSyncHandler;
import com.welnelor.ui.adapter.TagsAdapter;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

public class TagsLoader extends AsyncTask<String, String, Cursor> {

    /**
     * Per instance and weak, so a pending load neither keeps the activity alive nor uses another
     * loader's activity.
     */
    private WeakReference<Activity> activityRef;

    public TagsLoader(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Cursor doInBackground(String... path) {

        AppLogger.logStartDebug();

        Activity activity = activityRef.get();
        Cursor cursor = null;

        if (activity != null) {
            TagsSyncHandler tagsSyncHandler = new TagsSyncHandler(activity);
            cursor = tagsSyncHandler.getAllTags();
        }

        AppLogger.logEnd();

        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {

        AppLogger.logStartDebug();

        Activity activity = activityRef.get();
        if (activity != null) {

            final ListView tagsListView = (ListView) activity.findViewById(R.id.tags_list);
            final TextView textNoResults = (TextView) activity.findViewById(R.id.text_no_results);

            // A cursor is only kept when it has rows; otherwise it is closed below and the message
            // is shown.
            if (cursor != null && cursor.getCount() > 0) {

                if (textNoResults != null) {
                    textNoResults.setVisibility(View.GONE);
                }

                if (tagsListView != null) {

                    tagsListView.setVisibility(View.VISIBLE);

                    TagsAdapter tagsAdapter = new TagsAdapter(activity, cursor);
                    ListAdapter previousAdapter = tagsListView.getAdapter();
                    // The new adapter is installed before the previous one drops its cursor.
                    tagsListView.setAdapter(tagsAdapter);
                    if (previousAdapter instanceof TagsAdapter) {
                        ((TagsAdapter) previousAdapter).changeCursor(null);
                    }

                    final TagsAdapter finalTagsCursorAdapter = tagsAdapter;
                    // Runs immediately, as onPostExecute is already on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Update the UI on the main UI thread
                            finalTagsCursorAdapter.notifyDataSetChanged();

                            tagsListView.invalidateViews();
                            tagsListView.refreshDrawableState();
                        }
                    });
                }

            } else {

                if (cursor != null) {
                    cursor.close();
                }

                if (tagsListView != null) {
                    tagsListView.setVisibility(View.GONE);
                }

                if (textNoResults != null) {
                    // The list's existing adapter, if any, stays in place while the list is
                    // hidden.
                    textNoResults.setText(activity.getString(R.string.no_results));
                    textNoResults.setVisibility(View.VISIBLE);
                }

            }

        }

        AppLogger.logEnd();

    }
}

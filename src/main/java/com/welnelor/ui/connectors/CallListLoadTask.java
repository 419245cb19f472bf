/*
 * Loads the search-filtered call list off the UI thread and binds it to the sticky-header list
 * view. doInBackground reads the activity's current search text and the query given at
 * construction, and gets a cursor from CallRepository. onPostExecute then either installs a new
 * CallListAdapter over that cursor or shows the search header and closes it. The activity is held
 * weakly, so either step does nothing once the activity has been collected.
 */
package com.welnelor.ui.connectors;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.SearchActivity;
import com.welnelor.ui.adapter.CallListAdapter;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A task used to load the call list into the ListView widget.
 */
public class CallListLoadTask extends AsyncTask<String, String, Cursor> {
    /**
     * Second filter passed to queryCallsWithSearch next to the activity's search text; it is fixed
     * for the life of the task.
     */
    private String query;

    private WeakReference<SearchActivity> activityRef;

    public CallListLoadTask(SearchActivity activity, String query) {
        this.activityRef = new WeakReference<>(activity);
        this.query = query;
    }

    @Override
    protected Cursor doInBackground(String... args) {
        AppLogger.logStartDebug();

        // A null result reaches onPostExecute with no cursor to close.
        final SearchActivity activity = activityRef.get();
        if (activity == null) {
            AppLogger.logEnd();
            return null;
        }
        CallRepository callRepository = new CallRepository(activity);
        Cursor cursor = callRepository.queryCallsWithSearch(activity.getSearchText(), query);

        AppLogger.logEnd();

        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        AppLogger.logStartDebug();

        final SearchActivity activity = activityRef.get();
        if (activity != null) {
            final StickyListHeadersListView listView = (StickyListHeadersListView) activity.findViewById(R.id.callListView);
            LinearLayout searchHeader = (LinearLayout) activity.findViewById(R.id.layout_search);

            // A non-empty cursor goes to the new adapter, which keeps it. An empty or null result
            // shows the search header instead, and the cursor is closed here because nothing else
            // holds it.
            if (cursor != null && cursor.getCount() > 0) {
                //Data found
                if (listView != null) {
                    listView.setVisibility(View.VISIBLE);
                    if (searchHeader != null) {
                        searchHeader.setVisibility(View.GONE);
                    }
                    final CallListAdapter adapter = new CallListAdapter(activity, cursor, true, activity.getSearchText());
                    // The old adapter's cursor is cleared only after setAdapter, so the list never
                    // stays bound to an adapter left without data. On a first load there is no
                    // previous adapter, and the instanceof check skips this step.
                    final Object previousAdapter = listView.getAdapter();
                    listView.setAdapter(adapter);
                    if (previousAdapter instanceof CallListAdapter) {
                        ((CallListAdapter) previousAdapter).changeCursor(null);
                    }
                    AppLogger.debug("Call list data has been loaded");

                    // onPostExecute already runs on the UI thread, so runOnUiThread executes this
                    // refresh at once rather than queueing it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            listView.invalidateViews();
                            listView.refreshDrawableState();
                        }
                    });
                }
            } else {
                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }
                if (searchHeader != null) {
                    searchHeader.setVisibility(View.VISIBLE);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            // The activity is gone, so no adapter will take the cursor and it is closed here.
            cursor.close();
        }

        AppLogger.logEnd();
    }

}

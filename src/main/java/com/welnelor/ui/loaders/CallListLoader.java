/*
 * Loads the call list off the main thread and binds it to a sticky-header list view, then sets a
 * divider bar and a loading or empty panel to match. Callers set the query, selection args and
 * refresh flag before executing. doInBackground fills the cursor field through CallRepository, and
 * onPostExecute either installs a new CallListAdapter or swaps the cursor into the existing one.
 * The activity is held weakly; if it is gone when the result arrives, the cursor is closed instead
 * of displayed.
 */
package com.welnelor.ui.loaders;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.sync.SyncPreferences;
import com.welnelor.ui.adapter.CallListAdapter;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CallListLoader extends AsyncTask<String, String, String> {

	/**
	 * Static, so every CallListLoader instance shares it: constructing a new loader replaces the
	 * activity that any loader still running will look up.
	 */
	private static WeakReference<Activity> activityRef;
	/**
	 * Written on the background thread and read in onPostExecute; it then belongs to the list
	 * adapter, or is closed when the activity is gone.
	 */
	private Cursor cursor;
    private String query;
    private String[] selectionArgs;

	/**
	 * Unboxed in onPostExecute, so setRefresh must be called before execute; false builds a new
	 * adapter, true reuses the one already on the list.
	 */
	private Boolean refresh;

	public CallListLoader(Activity activity) {
		activityRef = new WeakReference<>(activity);
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    protected void onPreExecute() {
        AppLogger.logStartDebug();
        super.onPreExecute();
        AppLogger.logEnd();
    }

	@Override
	protected String doInBackground(String... args) {

        AppLogger.logStartDebug();

		Activity activity = activityRef.get();

        CallRepository callRepository = new CallRepository(activity);
        // The query and selection args are passed to the repository as set; the resulting cursor
        // is only used once onPostExecute runs on the UI thread.
        cursor = callRepository.queryCalls(query, selectionArgs);

        AppLogger.logEnd();

		return null;
	}

    public void setSelectionArgs(String[] selectionArgs) {
        this.selectionArgs = selectionArgs;
    }

    @Override
	protected void onPostExecute(String row) {

		AppLogger.logStartDebug();

		final Activity activity = activityRef.get();
		if (activity != null) {

			final StickyListHeadersListView callListView = (StickyListHeadersListView) activity.findViewById(R.id.callListView);

            final TextView loadingSubText = (TextView) activity.findViewById(R.id.loadingTextSubView);
            final TextView loadingText = (TextView) activity.findViewById(R.id.loadingTextView);

            final ImageView loadingImage = (ImageView) activity.findViewById(R.id.loadingImageView);
			final LinearLayout loadingContainer = (LinearLayout) activity.findViewById(R.id.loadingContainer);

			ImageView callListDividerBar = (ImageView) activity.findViewById(R.id.callListDividerBar);

			CallListAdapter callListCursorAdapter;

			if (!refresh) {

				callListCursorAdapter = new CallListAdapter(activity, cursor, query, selectionArgs);

				if (callListView != null) {
					final Object previousAdapter = callListView.getAdapter();
					// The new adapter is installed before the old one drops its cursor, so the
					// list never points at an adapter whose data has been released.
					callListView.setAdapter(callListCursorAdapter);
					if (previousAdapter instanceof CallListAdapter) {
						((CallListAdapter) previousAdapter).changeCursor(null);
					}

					AppLogger.debug("Call list data has been loaded");

					final CallListAdapter finalCallListAdapter = callListCursorAdapter;
					// onPostExecute already runs on the UI thread, so runOnUiThread executes this
					// at once rather than queuing it.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Update the UI on the main UI thread
							finalCallListAdapter.notifyDataSetChanged();

							callListView.invalidateViews();
							callListView.refreshDrawableState();
						}
					});
				}

			} else {

				// Check if there is already an adapter and if so then use it
				if (callListView != null) {
					callListCursorAdapter = (CallListAdapter) callListView.getAdapter();

					if (callListCursorAdapter != null) {
						// Swapping the cursor keeps the existing adapter; if there is no adapter
						// or no list view, the fresh cursor is not attached anywhere.
						callListCursorAdapter.changeCursor(cursor);

						AppLogger.debug("Call list data has changed, swap cursors");

						callListCursorAdapter.notifyDataSetChanged();

					} else {
						AppLogger.warn("callListCursorAdapter is null");
					}

				} else {
					AppLogger.warn("callListView is null");
				}
			}

            // If there are items in the list then don't display the divider bar
			if (cursor != null && cursor.getCount() > 0) {
				callListDividerBar.setVisibility(View.GONE);
            } else {
				callListDividerBar.setVisibility(View.VISIBLE);
            }

            // If the list is empty, show loading or no calls found message
            if (callListView != null) {

                // Check the sync count for calls
                SyncPreferences syncPreferences = new SyncPreferences(activity.getApplicationContext());
                int callsLeft = syncPreferences.getCount("CacheSyncCalls");
                // The loading path needs a stored count below 1 that is not -1: 0 shows the
                // loading panel, while -1 or 5 go to the no-calls or have-calls check below.
                if (callsLeft != -1 && callsLeft < 1){
                    // If there are no calls, show loading message
                    if (cursor != null && cursor.getCount() == 0) {
                        loadingContainer.setVisibility(LinearLayout.VISIBLE);
                        loadingImage.setVisibility(ImageView.VISIBLE);
                        callListView.setVisibility(StickyListHeadersListView.GONE);
                        loadingSubText.setVisibility(TextView.VISIBLE);
                    }

                } else {
                    // If there are no calls, show no call history message
                    if (cursor != null && cursor.getCount() == 0) {
                        loadingContainer.setVisibility(LinearLayout.VISIBLE);
                        loadingImage.setVisibility(ImageView.VISIBLE);
                        callListView.setVisibility(StickyListHeadersListView.GONE);
                        loadingSubText.setVisibility(TextView.VISIBLE);
                        loadingText.setText(R.string.no_calls);
                    } else {
                        // We have calls
                        loadingContainer.setVisibility(LinearLayout.GONE);
                        // This branch is also reached with a null cursor, so the list is shown
                        // instead of the no-calls message.
                        loadingImage.setVisibility(ImageView.INVISIBLE);
                        callListView.setVisibility(StickyListHeadersListView.VISIBLE);
                    }

                }

            }

		} else {
			AppLogger.error("activity object was null");
			// Nothing will display this result, so the cursor is closed here.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		AppLogger.logEnd();

	}
}

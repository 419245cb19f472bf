/*
 * Shows the call list. Normally it loads through CallListLoader, filtered by a where value and
 * parameters from the arguments; in search mode it loads through CallListLoadTask bound to a
 * SearchActivity. onCreate reads the mode and filter, and onCreateView starts the first load and
 * ties pull-to-refresh to a manual sync. onResume reapplies any filter arguments, registers a
 * ContentObserver on the calls provider and restores the saved scroll position; onPause saves that
 * position and unregisters the observer. The observer reloads only once the last CallListLoader
 * has finished, so changes that arrive mid-load start no extra load.
 */
package com.welnelor.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnelor.R;
import com.welnelor.providers.CallsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.SearchActivity;
import com.welnelor.ui.connectors.CallListLoadTask;
import com.welnelor.ui.loaders.CallListLoader;
import com.welnelor.utility.AppLogger;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@SuppressLint("ValidFragment")
public class CallListFragment extends android.support.v4.app.Fragment {

    //region Fields

    private ContentObserver callObserver;

    /**
     * Kept so the observer can check whether the previous load has finished; stays null in search
     * mode, which makes the observer do nothing.
     */
    private CallListLoader callListLoader;
    private CallListLoadTask searchLoader;

    /**
     * Filter handed to CallListLoader.setQuery and to the search task; null until the arguments
     * supply one.
     */
    private String where = null;
    /**
     * Selection arguments; starts empty and is replaced in onResume by the Params array from the
     * arguments.
     */
    private String[] params = new String[] {};

    private boolean isSearch;

    /**
     * Scroll state saved in onPause and applied once in onResume.
     */
    private Parcelable listState;

    private SwipeRefreshLayout swipeRefresh = null;

    /**
     * Host activity, set by the one-argument constructor or, if still null, in onCreate; in search
     * mode it must be a SearchActivity.
     */
    private Activity activity;

    //endregion

    @Override
    public void onPause() {
        AppLogger.debug("Saving listview state @ onPause");
        // List position is saved only while getView() and getActivity() are non-null. onResume() restores it once and
        // then clears it.
        if (getView() != null && getActivity() != null) {
            // Saved before super.onPause while the view still exists.
            listState = ((StickyListHeadersListView) getView().findViewById(R.id.callListView)).onSaveInstanceState();
            AppLogger.info("Stopping content observer from MainActivity");
            if(callObserver != null) {
                this.getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(callObserver);
            }
        }
        super.onPause();
        AppLogger.info("Stopping content observer from CallListFragment");
        if (getActivity() != null) {
            this.getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(callObserver);
        }
        AppLogger.logEnd();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();

        Bundle args = getArguments();
        // Any non-empty arguments trigger a refresh load with the Where and Params they carry.
        if (args != null && !args.isEmpty()) {

            AppLogger.debug("Call list called with extras");

            where = args.getString("Where");
            // An absent Params key makes this null rather than empty.
            params = args.getStringArray("Params");

            reloadCalls();

            // Clean up the intent so that we don't filter the next time unnecessarily
            if (getActivity() != null) {
                this.getActivity().getIntent().removeExtra("Where");
                this.getActivity().getIntent().removeExtra("Params");
                this.getActivity().getIntent().removeExtra("Label");
            }

        } else {
            AppLogger.debug("Call list called with no extras");
        }

        // A new observer is created on every call to onResume(); the previous one was unregistered in
        // onPause().
        callObserver = new CallListObserver(new Handler());
        AppLogger.info("Starting content observer from MainActivity");
        if (getActivity() != null) {
            // notifyForDescendants is false, so only notifications on CONTENT_URI itself reach the
            // observer, not those on child URIs.
            this.getActivity().getApplicationContext().getContentResolver().registerContentObserver(CallsProvider.CONTENT_URI, false, callObserver);

            if (listState != null) {
                AppLogger.debug("Trying to restore listview state...");
                if (getView() != null) {
                    ((StickyListHeadersListView) getView().findViewById(R.id.callListView)).onRestoreInstanceState(listState);
                    // Cleared after one use so later resumes leave the list where it is.
                    listState = null;
                }
            }
        }

        AppLogger.logEnd();
    }

    //region Constructors

    @SuppressLint("ValidFragment")
    public CallListFragment(Activity activity) {
        // A constructor with arguments, which is why the class suppresses the ValidFragment lint
        // check.
        this.activity = activity;
    }

    public CallListFragment() {
        // Inside a constructor the fragment is not attached yet, so getContext() gives null here
        // and onCreate fills activity in.
        activity = (Activity) getContext();
    }

    //endregion

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (activity == null) {
            activity = getActivity();
        }

        // Determine whether this call list should show all calls or a subset
        Bundle args = getArguments();
        if (args != null) {
            // Search defaults to false when the key is absent.
            isSearch = args.getBoolean("Search");
            where = args.getString("Where");
        }
    }

    /**
     * Initial load: identical to reloadCalls except that CallListLoader gets setRefresh(false).
     */
    public void loadCalls() {

        AppLogger.logStartDebug();

        if (isSearch) {
            // The cast fails unless the host is a SearchActivity.
            searchLoader = new CallListLoadTask((SearchActivity) activity, where);
            searchLoader.execute();
        } else {

            callListLoader = new CallListLoader(activity);
            callListLoader.setQuery(where);
            callListLoader.setSelectionArgs(params);
            callListLoader.setRefresh(false);
            callListLoader.execute();
        }

        AppLogger.logEnd();
    }

    /**
     * Same path as loadCalls but with setRefresh(true); used by onResume when filter arguments are
     * present and by the observer.
     */
    public void reloadCalls() {

        AppLogger.logStartDebug();

        if (isSearch) {
            searchLoader = new CallListLoadTask((SearchActivity) activity, where);
            searchLoader.execute();
        } else {

            callListLoader = new CallListLoader(activity);
            callListLoader.setQuery(where);
            callListLoader.setSelectionArgs(params);
            callListLoader.setRefresh(true);
            callListLoader.execute();
        }

        AppLogger.logEnd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLogger.logStartDebug();

        View root = inflater.inflate(R.layout.content_main, container, false);

        // Each new view starts a fresh non-refresh load.
        loadCalls();

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);

        // If search dialog, disable the swipe to refresh
        if (!isSearch) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                public void onRefresh() {

                    if (getContext() != null) {
                        // Request a manual sync
                        CacheSyncAdapter.requestManualSync(getContext().getApplicationContext());

                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
            });
        } else {
            // Search results cannot be pulled to refresh.
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        }

        AppLogger.logEnd();

        return root;
    }

    public class CallListObserver extends ContentObserver {

        CallListObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwarded with a null URI so both callback forms share one path.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Does nothing in search mode, where callListLoader is never set, and while a load is
            // still pending or running.
            if (callListLoader != null) {
                if (callListLoader.getStatus() != AsyncTask.Status.FINISHED)
                    AppLogger.debug("CallListLoader status = " + callListLoader.getStatus());
                else
                    reloadCalls();
            }
        }
    }

}

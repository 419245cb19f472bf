package com.welnelor.ui.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.database.repositories.GroupRepository;
import com.welnelor.ui.adapter.GroupListAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.lang.ref.WeakReference;

/**
 * Shows the people groups in a list. The Bundle from getArguments() may set "fromSearch", which switches to
 * search styling, enables item selection and shows the search-failed layout; its "search" entry
 * filters the groups by name.
 */
public class GroupsFragment extends Fragment {
    private View rootView;
    private ListView groupList;
    private LinearLayout searchLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_groups, container, false);

        groupList = (ListView) rootView.findViewById(R.id.people_groups_list);
        searchLayout = (LinearLayout) rootView.findViewById(R.id.layout_search);
        View listLayoutContainer = rootView.findViewById(R.id.list_layout_container);

        // If this fragment was started from the search activity, then alter some of its appearance
        Bundle args = getArguments();
        // Without a Bundle, or with "fromSearch" absent or false, the list keeps its layout
        // margins and item clicks do nothing.
        if(args != null && args.getBoolean("fromSearch")) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)groupList.getLayoutParams();
            layoutParams.setMarginStart(AppUtils.dpToPx(getActivity(), 0));
            layoutParams.setMarginEnd(AppUtils.dpToPx(getActivity(), 0));
            listLayoutContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.welnelor_white));

            // The click listener is only attached in search mode, so outside a search, tapping a
            // row selects nothing.
            groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AppLogger.logStartDebug();

                    // Notify the activity which group has been selected
                    OnGroupSelectedListener groupSelectedCallback = (getActivity() instanceof OnGroupSelectedListener)? (OnGroupSelectedListener) getActivity(): null;
                    // If getActivity() does not implement OnGroupSelectedListener, the click is ignored
                    // rather than failing a cast.
                    if(groupSelectedCallback != null) {
                        // The adapter's getItem must return a Cursor holding both an _ID and a
                        // "name" column; any other item type fails this cast.
                        Cursor groupCursor = (Cursor) groupList.getAdapter().getItem(position);
                        if(groupCursor != null) {
                            Long groupIdent = groupCursor.getLong(groupCursor.getColumnIndex(BaseColumns._ID));
                            groupSelectedCallback.onGroupSelected(
                                    groupCursor.getString(groupCursor.getColumnIndex("name")),
                                    groupIdent
                            );
                        }
                    }

                    AppLogger.logEnd();
                }
            });
        }

        // This runs on every view creation, so rebuilding the view always reloads the groups.
        loadGroups();
        return rootView;
    }

    /**
     * Each call starts a new AsyncTask, and its result replaces the list's cursor when it arrives.
     */
    public void loadGroups() {
        (new GroupsLoader(this)).execute();
    }

    public interface OnGroupSelectedListener {
        void onGroupSelected(String groupName, Long id);
    }

    /**
     * Static and holding only a WeakReference, so a pending load does not keep a discarded
     * fragment alive. Both phases check the reference and do nothing once it has been cleared.
     */
    private static class GroupsLoader extends AsyncTask<String, Void, Cursor> {
        private WeakReference<GroupsFragment> groupsRef;

        protected GroupsLoader(GroupsFragment fragment) {
            groupsRef = new WeakReference<>(fragment);
        }

        @Override
        protected Cursor doInBackground(String... params) {
            AppLogger.logStartDebug();

            // Stays null when the fragment is already gone, and onPostExecute treats that the same
            // as an empty result.
            Cursor result = null;
            GroupsFragment fragment = groupsRef.get();
            if(fragment != null) {
                // Load the groups from the database
                GroupRepository groupTHand = new GroupRepository(fragment.getActivity());

                // Use the search string from the arguments, if there is one
                String search = "";
                Bundle args = fragment.getArguments();
                if(args != null) {
                    // If the key is absent, getString returns null rather than the "" default.
                    search = args.getString("search");
                }
                result = groupTHand.searchGroupsByName(search);
            }

            AppLogger.logEnd();
            return result;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            AppLogger.logStartDebug();

            // The Bundle is read again here because the fragment may have changed since
            // doInBackground ran.
            GroupsFragment fragment = groupsRef.get();
            if(fragment != null) {
                // Determine whether we're only searching now (vis-a-vis just loading up the tab etc.)
                Boolean fromSearch = fragment.getArguments() != null && fragment.getArguments().getBoolean("fromSearch");

                // Extract the search string (if there is one)
                String search = "";
                Bundle args = fragment.getArguments();
                if (args != null) {
                    search = args.getString("search");
                }

                if (result != null && result.getCount() > 0) {
                    // Make the list visible
                    if (fragment.groupList != null) {
                        fragment.groupList.setVisibility(View.VISIBLE);

                        // Hide the search failed element
                        if (fromSearch && fragment.searchLayout != null) {
                            fragment.searchLayout.setVisibility(View.GONE);
                        }

                        // The first result creates the adapter; later results only swap the
                        // cursor, so list state is kept across reloads.
                        if (fragment.groupList.getAdapter() == null) {
                            // Set up the adapter
                            AppLogger.debug("Setting up the adapter for the people group list");
                            GroupListAdapter personAdapter = new GroupListAdapter(fragment.getActivity(), result, fromSearch);
                            fragment.groupList.setAdapter(personAdapter);
                        } else {
                            // Update our adapter
                            AppLogger.debug("Updating the adapter for the people group list");
                            GroupListAdapter personAdapter = (GroupListAdapter) fragment.groupList.getAdapter();
                            personAdapter.changeCursor(result);
                        }
                    } else {
                        result.close();
                    }
                } else {
                    if (result != null) {
                        result.close();
                    }
                    if (fragment.groupList != null) {
                        // Make the list invisible
                        fragment.groupList.setVisibility(View.GONE);
                    }

                    // The search-failed layout is only shown in search mode. A plain tab with no
                    // groups just hides the list.
                    if (fromSearch && fragment.searchLayout != null) {
                        // Show the search failed element
                        fragment.searchLayout.setVisibility(View.VISIBLE);

                        // If there was a search, provide some text to say that the search failed. Otherwise, we don't need to worry about this
                        TextView tryAgain = (TextView) fragment.searchLayout.findViewById(R.id.text_try_again);
                        // A blank or whitespace-only search counts as no search, so the try-again
                        // hint stays hidden.
                        if (search != null && !search.trim().isEmpty()) {
                            tryAgain.setVisibility(View.VISIBLE);
                        } else {
                            tryAgain.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (result != null) {
                result.close();
            }

            AppLogger.logEnd();
        }
    }
}

/*
 * Runs a contacts-provider query on a background thread and shows the results in a sticky-header
 * list, or an info layout when nothing matches. The constructor fixes the search text and refresh
 * mode, doInBackground returns the cursor, and onPostExecute either builds a new
 * ContactSearchAdapter or swaps the cursor into the existing one. Only visible contacts that have
 * a phone number are returned, starred first and then by name in locale order. Cursors that will
 * not be displayed, because they are empty or the activity is gone, are closed here.
 */
package com.welnelor.ui.loaders;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.welnelor.R;
import com.welnelor.ui.adapter.ContactSearchAdapter;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactSearchLoader extends AsyncTask<String, String, Cursor> {

    /**
     * Held per instance and weakly, so a pending search does not keep its activity alive; a null
     * get() skips both the query and the UI update.
     */
    private WeakReference<Activity> activityRef;

    private String query;
    private boolean refresh;

    public ContactSearchLoader(Activity activity, String query, boolean refresh) {
        activityRef = new WeakReference<>(activity);
        this.query = query;
        this.refresh = refresh;
    }

    @Override
    protected Cursor doInBackground(String... path) {

        AppLogger.logStartDebug();

        Activity activity = activityRef.get();
        Cursor cursor = null;

        if (activity != null) {

            Uri uri = ContactsContract.Contacts.CONTENT_URI;

            String[] whereArgs;
            String whereClause;
            String sortOverride;

            // Both placeholders are bound to 1, giving IN_VISIBLE_GROUP = 1 and HAS_PHONE_NUMBER =
            // 1.
            whereArgs = new String[]{String.valueOf(1), String.valueOf(1)};

            whereClause = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ? AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";

            sortOverride = ContactsContract.Contacts.STARRED + " DESC, " + ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            ContentResolver contentResolver = activity.getContentResolver();

            // A whitespace-only query counts as empty, but a non-blank query is used untrimmed, so
            // " ann " becomes the pattern "% ann %".
            if (query != null && !TextUtils.isEmpty(query.trim())) {
                // populate the contacts adapter taking the search text into account

                AppLogger.debug("Search contains " + query);

                whereClause =
                        ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ? AND " +
                                ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?" + " AND " +
                                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";

                // Wrapping in % makes a substring match, so "ann" matches "Joanna"; any % or _ in
                // the query also acts as a LIKE wildcard.
                String searchTextConstruct = "%" + query + "%";

                // The first two arguments are copied from the default array so the visibility and
                // phone-number filters still apply alongside the name match.
                whereArgs = new String[]
                        {whereArgs[0], whereArgs[1], searchTextConstruct};

                try {
                    // A null projection returns every column; if the contacts permission is
                    // missing, the SecurityException is logged and a null cursor reaches
                    // onPostExecute, which shows the info layout.
                    cursor = contentResolver.query(uri, null, whereClause, whereArgs, sortOverride);

                } catch (SecurityException exception) {
                    AppLogger.warn("Missing permission exception: " + exception.getMessage());
                }

            } else {
                AppLogger.debug("Search contains nothing");

                try {
                    cursor = contentResolver.query(uri, null, whereClause, whereArgs, sortOverride);

                    if (cursor != null)
                    AppLogger.debug("Contacts cursor count: " + cursor.getCount());

                } catch (SecurityException exception) {
                    AppLogger.warn("Missing permission exception: " + exception.getMessage());
                }
            }
        }

        AppLogger.logEnd();

        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {

        AppLogger.logStartDebug();

        Activity activity = activityRef.get();
        if (activity != null) {

            final StickyListHeadersListView listView = (StickyListHeadersListView) activity.findViewById(R.id.list_contacts);
            final View searchLayoutInfo = activity.findViewById(R.id.layout_search);

            if (cursor != null && cursor.getCount() > 0) {

                if (searchLayoutInfo != null) {
                    searchLayoutInfo.setVisibility(View.GONE);
                }

                if (listView != null) {

                    listView.setVisibility(View.VISIBLE);

                    // On this path the old adapter releases its cursor before the new adapter is
                    // set.
                    if (!this.refresh) {

                        if (listView.getAdapter() instanceof ContactSearchAdapter) {
                            ((ContactSearchAdapter) listView.getAdapter()).changeCursor(null);
                        }

                        final ContactSearchAdapter contactsAdapter = new ContactSearchAdapter(activity, cursor);

                        listView.setAdapter(contactsAdapter);

                        // Runs at once, since onPostExecute is already on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Update the UI on the main UI thread
                                contactsAdapter.notifyDataSetChanged();

                                listView.invalidateViews();
                                listView.refreshDrawableState();
                            }
                        });

                    } else {

                        ContactSearchAdapter contactsAdapter;

                        // Check if the list has already been set, otherwise create and set it
                        if (listView.getAdapter() != null) {
                            // The cast assumes the list only ever holds a ContactSearchAdapter.
                            contactsAdapter = (ContactSearchAdapter) listView.getAdapter();
                            contactsAdapter.changeCursor(cursor);

                        } else {
                            contactsAdapter = new ContactSearchAdapter(activity, cursor);
                            listView.setAdapter(contactsAdapter);
                        }

                        final ContactSearchAdapter finalContactsAdapter2 = contactsAdapter;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Update the UI on the main UI thread
                                finalContactsAdapter2.notifyDataSetChanged();

                                listView.invalidateViews();
                                listView.refreshDrawableState();
                            }
                        });
                    }

                }

            } else {

                if (searchLayoutInfo != null) {
                    searchLayoutInfo.setVisibility(View.VISIBLE);
                }

                if (listView != null) {
                    listView.setVisibility(View.GONE);
                }

                // Closed because no adapter takes it; the adapter already on the list keeps its
                // previous cursor while the list is hidden.
                if (cursor != null) {
                    cursor.close();
                }

            }

        } else if (cursor != null) {
            // The activity is gone, so the result is closed instead of displayed.
            cursor.close();
        }

        AppLogger.logEnd();
    }
}

/*
 * Shows contacts in a sticky-header list loaded by ContactSearchLoader with optional search text,
 * and reports a tapped contact's name and phone number to the host activity. searchContacts only
 * stores the text and refresh flag in the fragment arguments. loadContacts reads them and starts
 * the loader. onResume calls loadContacts every time before restoring the saved scroll position. A
 * tap reads the contact id and display name from the adapter's cursor, resolves an E.164 number
 * with AppUtils and calls OnContactPickedListener if the activity implements it.
 */
package com.welnelor.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.welnelor.R;
import com.welnelor.ui.loaders.ContactSearchLoader;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class StickyContactsFragment extends android.support.v4.app.Fragment {

    //region Fields

    private ContactSearchLoader loader;

    /**
     * Scroll state saved in onPause and applied once in onResume.
     */
    private Parcelable listState;

    //endregion

    public interface OnContactPickedListener {
        /**
         * Implemented by the host activity; phoneNumber is whatever AppUtils.getContactPhoneE164
         * returns for the contact.
         */
        void onContactPicked(String name, String phoneNumber);
    }

    @Override
    public void onPause() {
        AppLogger.debug("Saving listview state @ onPause");
        // State is saved only while both the view and the activity exist.
        if (getView() != null && getActivity() != null) {
            listState = ((StickyListHeadersListView) getView().findViewById(R.id.list_contacts)).onSaveInstanceState();
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        AppLogger.logStartDebug();
        super.onResume();

        // Every onResume() starts a new load from the current arguments, before the saved list position
        // is reapplied.
        loadContacts();

        if (listState != null) {
            AppLogger.debug("Trying to restore listview state...");
            if (getView() != null) {
                ((StickyListHeadersListView) getView().findViewById(R.id.list_contacts)).onRestoreInstanceState(listState);
                listState = null;
            }
        }

        AppLogger.logEnd();
    }

    /**
     * Stores the search settings without loading; the next loadContacts, for example from
     * onResume, uses them. Existing arguments are reused, so their other keys are kept.
     */
    public void searchContacts(String searchedText, boolean refresh) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }

        bundle.putString("searched_text", searchedText);
        bundle.putBoolean("refresh", refresh);

        setArguments(bundle);
    }

    public void loadContacts() {

        AppLogger.logStartDebug();

        // Defaults when there are no arguments: no search text and no forced refresh.
        String searchedText = null;
        boolean refresh = false;

        Bundle bundle = getArguments();
        if (bundle != null) {
            searchedText = bundle.getString("searched_text");
            refresh = bundle.getBoolean("refresh");
        }

        // A new loader on every call; the previous one is neither checked nor cancelled.
        loader = new ContactSearchLoader(getActivity(), searchedText, refresh);
        loader.execute();

        AppLogger.logEnd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initialize the list
        View root = inflater.inflate(R.layout.fragment_contacts_sticky_list, container, false);
        final StickyListHeadersListView listView = (StickyListHeadersListView) root.findViewById(R.id.list_contacts);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AppLogger.logStartDebug();

                OnContactPickedListener notifyActivity = null;

                // If the host does not implement the listener, taps do nothing.
                if (getActivity() instanceof OnContactPickedListener) {
                    notifyActivity = (OnContactPickedListener) getActivity();
                }

                // From the cursor get the contact that was just selected
                if (notifyActivity != null) {
                    // The adapter is expected to return a Cursor for the row, from which _ID and
                    // DISPLAY_NAME are read.
                    Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
                    if (cursor != null) {
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Looks the number up by contact id; the result goes to the listener
                        // unchanged.
                        String contactNumber = AppUtils.getContactPhoneE164(getActivity(), contactId);

                        notifyActivity.onContactPicked(displayName, contactNumber);
                    }
                }

                AppLogger.logEnd();
            }
        });

        return root;
    }
}

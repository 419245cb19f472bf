/*
 * Shows the contact list next to an index list; tapping an index entry scrolls the contact list to
 * that section. onCreateView binds both lists and starts a ContactIndexLoader from a new thread.
 * loadContacts(true) starts a refresh only once the previous loader has finished. Scroll positions
 * of both lists are saved in onPause and reapplied once in onResume. indexMap and sectionKeys must
 * be filled before an index tap, because the click handler reads both.
 */
package com.welnelor.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnelor.R;
import com.welnelor.ui.loaders.ContactIndexLoader;
import com.welnelor.utility.AppLogger;

import java.util.ArrayList;
import java.util.Map;

public class ContactsFragment extends android.support.v4.app.Fragment {

    //region Fields

    private Map<String, Integer> indexMap;
    private ListView contactsList, indexList;
    /**
     * Section keys in index-list order; index row i corresponds to sectionKeys.get(i).
     */
    ArrayList<String> sectionKeys;

    private Parcelable contactsListState;
    private Parcelable indexListState;

    private ContactIndexLoader loader;

    //endregion

    @Override
    public void onPause() {
        AppLogger.debug("Saving listview states @ onPause");
        // Both list positions are saved here. onResume() reapplies each one once and then clears it, so
        // old state is not reapplied later.
        contactsListState = contactsList.onSaveInstanceState();
        indexListState = indexList.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (contactsListState != null) {
            AppLogger.debug("Trying to restore main listview state...");
            contactsList.onRestoreInstanceState(contactsListState);
            contactsListState = null;
        }

        if (indexListState != null) {
            AppLogger.debug("Trying to restore index listview state...");
            indexList.onRestoreInstanceState(indexListState);
            indexListState = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_contacts, container, false);

        contactsList = (ListView) root.findViewById(R.id.people_contacts_list);
        contactsList.setFastScrollEnabled(true);
        contactsList.setFastScrollAlwaysVisible(false);

        indexList = (ListView) root.findViewById(R.id.people_contact_list_index);

        indexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Example: tapping index row 2 looks up sectionKeys.get(2) and jumps to the
                // contact position that indexMap stores for that key.
                contactsList.setSelection(indexMap.get(sectionKeys.get(i)));
            }
        });

        // The first load is started from a separate thread instead of the UI thread.
        new Thread(new Runnable() {
            public void run() {
                loadContacts(false);
            }
        }).start();

        return root;
    }

    /**
     * With false, a new loader is always built and run; with true, only when the current loader
     * has finished, which assumes a loader was created earlier.
     */
    public void loadContacts(Boolean forceLoad) {

        AppLogger.logStartDebug();

        if (!forceLoad) {

            loader = new ContactIndexLoader(getActivity());

            if (getArguments() != null) {
                // The search argument filters the loader; it is null when absent.
                loader.setSearchText(getArguments().getString("search"));
            }

            // Always false on this branch.
            loader.setRefresh(forceLoad);
            loader.execute();
        } else {

            if (loader.getStatus() == AsyncTask.Status.FINISHED) {
                loader = new ContactIndexLoader(getActivity());

                if (getArguments() != null) {
                    loader.setSearchText(getArguments().getString("search"));
                }

                loader.setRefresh(true);
                loader.execute();
            } else {
                AppLogger.debug("ContactsListLoader status = " + loader.getStatus());
            }
        }

        AppLogger.logEnd();
    }
}

package com.welnelor.ui.loaders;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welnelor.R;
import com.welnelor.ui.adapter.ContactsAdapter2;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads visible contacts that have a phone number, builds a section index from them and binds both
 * lists. Starred contacts sort first, then by display name.
 */
public class ContactIndexLoader extends AsyncTask<String, String, String> {

	// This is a weak reference, this ensures that a handle to the activity
	// will be automatically cleared if the activity is garbage collected
	private static WeakReference<Activity> activityRef;
	private Cursor cursor;
	/**
	 * This cursor is walked and closed by buildIndex. The cursor field stays open for the adapter.
	 */
	private Cursor allCursor;
	private ArrayList<String> indexTitles;
	private Map<String, Integer> sectionPositions;
	/**
	 * With the default of false, a fresh adapter is created.
	 */
	private Boolean refresh = false;

	private String searchText;

	/**
	 * This overwrites the static reference shared by all instances.
	 */
	public ContactIndexLoader(Activity activity) {
        activityRef = new WeakReference<>(activity);
	}

	@Override
	protected void onPreExecute() {
		AppLogger.logStartDebug();
		super.onPreExecute();
		AppLogger.logEnd();
	}

	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	@Override
	protected String doInBackground(String... params) {

		AppLogger.logStartDebug();

		Activity activity = activityRef.get();

		String[] projection = new String[]{
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
                ContactsContract.Contacts.PHOTO_URI
        };

		Uri uri = ContactsContract.Contacts.CONTENT_URI;

		final String[] selectArgs;
		final String contactsWithPhoneNumberSelection;
        String contactFavouriteSortOverride;

		// Binds IN_VISIBLE_GROUP = 1 and HAS_PHONE_NUMBER = 1 in that order. The search branch
		// reuses both and appends a third argument.
		selectArgs = new String[]{String.valueOf(1), String.valueOf(1)};

        contactsWithPhoneNumberSelection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ? AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?";

		contactFavouriteSortOverride = ContactsContract.Contacts.STARRED + " DESC, " + ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		if (activity != null) {

			ContentResolver contentResolver = activity.getContentResolver();

			if (TextUtils.isEmpty(searchText)) {
				AppLogger.debug("Search contains nothing");

				// A SecurityException leaves the cursors that were not yet assigned null, so
				// buildIndex builds an empty index.
				try {
					cursor = contentResolver.query(uri, projection, contactsWithPhoneNumberSelection, selectArgs, contactFavouriteSortOverride);

                    if (cursor != null) {
                        AppLogger.debug("Contacts cursor count: " + cursor.getCount());
                    }

					allCursor = contentResolver.query(uri, null, contactsWithPhoneNumberSelection, selectArgs, contactFavouriteSortOverride);

				} catch (SecurityException exception) {
					AppLogger.warn("Missing permission exception: " + exception.getMessage());
				}

			} else {

				// populate the contacts adapter taking the search text into account
				AppLogger.debug("Search contains " + searchText);

				String whereClause =
						ContactsContract.Contacts.IN_VISIBLE_GROUP + " = ? AND " +
								ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?" + " AND " +
								ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";

				// With % on both sides, the text matches anywhere in the name, e.g. "an" matches
				// "Anna" and "Dan". A % or _ typed by the user also acts as a wildcard.
				String searchTextConstruct = "%" + searchText + "%";

				String[] whereArgs = new String[]
						{selectArgs[0], selectArgs[1], searchTextConstruct};

				try {
					// These are two queries with the same arguments, because buildIndex consumes
					// and closes allCursor.
					cursor = contentResolver.query(uri, null, whereClause, whereArgs, contactFavouriteSortOverride);
					allCursor = contentResolver.query(uri, null, whereClause, whereArgs, contactFavouriteSortOverride);

				} catch (SecurityException exception) {
					AppLogger.warn("Missing permission exception: " + exception.getMessage());
				}
			}

			// Build the indexes based on the new cursor
			buildIndex(allCursor);
		}

		AppLogger.logEnd();

		return null;
	}

	// Build the index
	private void buildIndex(Cursor allCursor) {
		AppLogger.logStartDebug();

		String section = "";
		String previousSection = "";
		indexTitles = new ArrayList<String>();
		sectionPositions = new LinkedHashMap<String, Integer>();

		if (allCursor != null) {
			if (allCursor.getCount() > 0) {

				int cursorPosition = 0;
				while (allCursor.moveToNext()) {
					String displayName = allCursor.getString(allCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					// A null value counts as no phone number. A non-numeric value would throw
					// NumberFormatException.
					int contactHasPhoneNumber = allCursor.getString(
							allCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) != null ?
							Integer.parseInt(allCursor.getString(allCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) : 0;

					String starred = allCursor.getString(allCursor.getColumnIndex(ContactsContract.Contacts.STARRED));

					if (contactHasPhoneNumber > 0) {
						if (displayName != null) {
							// A null or blank name keeps the previous row's section, so the row is
							// counted under it.
							if (!displayName.trim().isEmpty()) {

								// If we have a favourite then set it to the
								// * section and add to the index
								if (starred != null && starred.matches("1")) {
									//We have a favourite
									AppLogger.debug("We have a favourite contact, " + displayName);
									section = "*";

								} else {
									// The first character is taken in upper case, so accents
									// still give separate sections.
									section = displayName.substring(0, 1).toUpperCase();
								}
							}
						}

						// If we have a new section
						if (section != null) {
							// A section that returns after a different one is added to indexTitles
							// again, but sectionPositions keeps its first position.
							if (!previousSection.equals(section)) {

								// If this section is not in the list of sections then add
								if (sectionPositions.get(section) == null) {
                                    sectionPositions.put(section, cursorPosition);
								}

                                // Put the section into the index list of titles
                                indexTitles.add(section);

                                // Update the previous section to be the current section
                                previousSection = section;
							}
						}

						// Only rows with a phone number advance the position. These positions
						// match list rows only while the adapter's cursor holds the same rows in
						// the same order.
						cursorPosition++;
					}
				}

			}

            // The cursor is closed here, so nothing may read allCursor afterwards.
            allCursor.close();
		}

		AppLogger.logEnd();
	}

	private void closeCursor() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	protected void onPostExecute(String row) {
		AppLogger.logStartDebug();

		Activity activity = activityRef.get();
		if (activity != null) {

			// allCursor is already closed by now. This only checks that a query returned a cursor.
			if (allCursor != null && indexTitles != null) {

                final ListView contactsList = (ListView) activity.findViewById(R.id.people_contacts_list);
                final ListView indexList = (ListView) activity.findViewById(R.id.people_contact_list_index);

				final ContactsAdapter2 contactsAdapter;

				// Add onItemClick Listeners, clicking on one of the index numbers selects that item in the list
				if (indexList != null && contactsList != null) {
					// The click index selects from indexTitles, whose title maps to the first list
					// row of its section. The index adapter must therefore be built from this same
					// indexTitles list.
					indexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View v, int index,
												long arg3) {

                            // Select the contact list item that matches the index
                            contactsList.setSelection(sectionPositions.get(indexTitles.get(index)));
						}
					});
				}

				// With false, both adapters are created. With true, the contacts cursor is swapped
				// and the index adapter is rebuilt from the new titles.
				if (!refresh) {

                    contactsAdapter = new ContactsAdapter2(activity, cursor);

                    // Create a new array adapter which will be populated by the titles
					// from the indexTitles object.
					final ArrayAdapter indexAdapter =
							new ArrayAdapter<String>(activity, R.layout.activity_people_contacts_index_item, R.id.contactIndex, indexTitles);

					// Set the contacts list and the index list adapters and notify
					// the adapter when the data has changed.
					if (contactsList != null && indexList != null) {
                        try {
                        final Object previousAdapter = contactsList.getAdapter();
                        contactsList.setAdapter(contactsAdapter);
                        if (previousAdapter instanceof ContactsAdapter2) {
                            ((ContactsAdapter2) previousAdapter).changeCursor(null);
                        }
						indexList.setAdapter(indexAdapter);
                        } catch (Exception e) {
                            AppLogger.error("Exception thrown setting adapter: " + e.getMessage());
                        }

						// Update the UI on the main UI thread
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
                                contactsAdapter.notifyDataSetChanged();
                                contactsList.invalidateViews();
                                contactsList.refreshDrawableState();
							}
						});
					} else {
						closeCursor();
					}

				} else {

                    if (contactsList != null && indexList != null) {
                        contactsAdapter = (ContactsAdapter2) contactsList.getAdapter();
                        final ArrayAdapter indexAdapter =
                                new ArrayAdapter<String>(activity, R.layout.activity_people_contacts_index_item, R.id.contactIndex, indexTitles);
                        // If the list has no adapter yet on refresh, nothing is bound, not even
                        // the index, though the click listener has been replaced.
                        if (contactsAdapter != null) {
                            contactsAdapter.changeCursor(cursor);
                            contactsAdapter.notifyDataSetChanged();
                            indexList.setAdapter(indexAdapter);
                        }
                    } else {
                        closeCursor();
                    }

				}
			}
		} else {
			closeCursor();
		}

		AppLogger.logEnd();

	}
}

/*
 * Builds contact suggestions for a dial-pad entry off the UI thread and binds them to the contacts
 * list. With an empty entry it resolves recent numbers from the call repository against the
 * phone's contacts. Otherwise it scans every visible contact phone row, matching the entry either
 * as T9-style letters against the display name or as digits inside the number. Both paths fill six
 * parallel lists, in which one index describes one suggestion across all of them. onPostExecute
 * hands those lists to a ContactsAdapter and makes a tapped row fill the phone entry field. The
 * activity is held weakly in a static field, so every instance sees the newest task's activity.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.ui.adapter.ContactsAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class ContactSearchTask extends AsyncTask<String, String, String> {

    private static WeakReference<Activity> activityRef;
    private String query;
    /**
     * Digits and '+' only. A tapped row copies this value into the phone entry.
     */
    private ArrayList<String> cleanNumbers;
    /**
     * The number as stored in contacts. In a number match it carries font markup around the
     * matched digits.
     */
    private ArrayList<String> rawNumbers;
    private ArrayList<String> names;
    /**
     * The display name, with font markup around the letters matched by the T9 pattern when the
     * match came from the name.
     */
    private ArrayList<String> highlightedNames;
    private ArrayList<String> contactIds;
    private ArrayList<String> photoUris;


    /**
     * Constructor method storing the parameters received from calling activity
     * @param activity
     * @param query
     */
    public ContactSearchTask(Activity activity, String query) {

        activityRef = new WeakReference<Activity>(activity);
        this.query = query;
    }


    /**
     * Search process run in the background looking for contact information
     * @param strings
     * @return
     */
    @Override
    protected String doInBackground(String... strings) {
        AppLogger.logStartDebug();

        Activity activity = activityRef.get();
        if (activity == null) {
            AppLogger.logEnd();
            return null;
        }

        cleanNumbers = new ArrayList<String>();
        rawNumbers = new ArrayList<String>();
        names = new ArrayList<String>();
        highlightedNames = new ArrayList<String>();
        contactIds = new ArrayList<String>();
        photoUris = new ArrayList<String>();

        //
        // Regex logic for T9-style letter matching
        String keySearch = this.query;
        CallRepository callRepository = new CallRepository(activity);

        // 1. Search past numbers
        if (keySearch.equals("")) {
            Cursor recencyCallerCursor = callRepository.queryCallCountsByNumber();
            ColumnIndexCache recencyCallerCache = new ColumnIndexCache();
            final int maxRecencyCallers = 3;
            int currentRecencyCaller = 0;

            if (recencyCallerCursor.getCount() > 0) {
                while (recencyCallerCursor.moveToNext()) {
                    // The count only rises for numbers that resolve to a contact, so numbers
                    // missing from the contacts are skipped without using up one of the three
                    // places.
                    if (currentRecencyCaller >= maxRecencyCallers) {
                        break;
                    }
                    // When no search string was entered, list up to 3 previous callers found in the contacts
                    String phoneNumber = recencyCallerCursor.getString(recencyCallerCache.getColumnIndex(recencyCallerCursor, "contact_number"));

                    if (phoneNumber != null) {
                        // Strips spaces, dashes and brackets so the lookup gets digits and a
                        // leading plus: "(555) 123-4567" becomes "5551234567".
                        phoneNumber = phoneNumber.replaceAll("[^+0-9]", "");
                    } else {
                        phoneNumber = "";
                    }

                    String contactId = AppUtils.getContactIdByPhone(activity, phoneNumber);
                    String contactName = AppUtils.getContactDisplayName(activity, contactId);

                    Uri query = null;
                    // A null number, or one with no digits or plus, ends up empty. It gets no
                    // lookup and adds nothing.
                    if (!phoneNumber.isEmpty()) {
                        query = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
                    }

                    if (query != null) {
                        String[] projection = new String[]{
                                ContactsContract.PhoneLookup._ID,
                                ContactsContract.PhoneLookup.DISPLAY_NAME,
                                ContactsContract.PhoneLookup.NUMBER,
                                ContactsContract.PhoneLookup.PHOTO_URI
                        };

                        Cursor c = activity.getContentResolver().query(query, projection, null, null, null);

                        if (c != null && c.moveToFirst()) {
                            currentRecencyCaller++;
                            // One cache serves both cursors. This works because the column names
                            // differ between them and every PhoneLookup cursor here has the same
                            // projection, so a cached index stays valid for each new cursor.
                            String contactNumber = c.getString(recencyCallerCache.getColumnIndex(c, ContactsContract.PhoneLookup.NUMBER));
                            String photoUri = c.getString(recencyCallerCache.getColumnIndex(c, ContactsContract.PhoneLookup.PHOTO_URI));

                            cleanNumbers.add(contactNumber.replaceAll("[^+0-9]", ""));
                            rawNumbers.add(contactNumber);
                            names.add(contactName);
                            highlightedNames.add(contactName);
                            contactIds.add(contactId);
                            photoUris.add(photoUri);

                            c.close();
                        } else if (c != null) {
                            c.close();
                        }
                    }
                }
            }
            recencyCallerCursor.close();
        }
        // 2. If a search string was found, query contact list
        else {
            final int accent = ContextCompat.getColor(activity, R.color.welnelor_picton_blue);
            final Uri lookupUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            };

            // Stars and plus signs are dropped, then each digit from 2 to 9 becomes its letter
            // class; 0 and 1 stay literal digits. For example, "43" becomes "[ghi][def]", which a
            // case-insensitive find matches to "he" in "Stephen".
            String querySearchable = keySearch.replaceAll("[*+]", "");
            // map dial pad digits to their letters
            querySearchable = querySearchable.replace("2", "[abc]");
            querySearchable = querySearchable.replace("3", "[def]");
            querySearchable = querySearchable.replace("4", "[ghi]");
            querySearchable = querySearchable.replace("5", "[jkl]");
            querySearchable = querySearchable.replace("6", "[mno]");
            querySearchable = querySearchable.replace("7", "[pqrs]");
            querySearchable = querySearchable.replace("8", "[tuv]");
            querySearchable = querySearchable.replace("9", "[wxyz]");
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(querySearchable, java.util.regex.Pattern.CASE_INSENSITIVE);

            // Only contacts in a visible group and with a phone number are read, sorted by display
            // name. A contact with several numbers yields one row per number, and so one possible
            // suggestion per number.
            Cursor c = activity.getContentResolver().query(lookupUri, projection, "in_visible_group = '1' " + "AND has_phone_number=1", null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            ColumnIndexCache contactsCache = new ColumnIndexCache();

            if (c != null) {
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {

                        String name = c.getString(contactsCache.getColumnIndex(c, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        String contactNumber = c.getString(contactsCache.getColumnIndex(c, ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String contactId = c.getString(contactsCache.getColumnIndex(c, ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                        String photoUri = c.getString(contactsCache.getColumnIndex(c, ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                        Matcher matcher = pattern.matcher(name);

                        // Clean Contact Number
                        String cleanNumber = contactNumber.replaceAll("[^+0-9]", "");

                        int contactNumberColor = ContextCompat.getColor(activity, R.color.welnelor_black);
                        int unknownContactColor = ContextCompat.getColor(activity, R.color.welnelor_gray);

                        //Clear formatting from search string
                        String str1 = querySearchable;
                        str1 = str1.replaceAll("[*+]", "");
                        // map dial pad digits to their letters
                        str1 = str1.replace("2", "[abc]");
                        str1 = str1.replace("3", "[def]");
                        str1 = str1.replace("4", "[ghi]");
                        str1 = str1.replace("5", "[jkl]");
                        str1 = str1.replace("6", "[mno]");
                        str1 = str1.replace("7", "[pqrs]");
                        str1 = str1.replace("8", "[tuv]");
                        str1 = str1.replace("9", "[wxyz]");

                        // Add to list
                        if (matcher.find()) {
                            String foundText = name.substring(matcher.start(), matcher.end());
                            cleanNumbers.add(contactNumber.replaceAll("[^+0-9]", ""));
                            rawNumbers.add(contactNumber);
                            names.add(name);
                            // Replaces the first case-insensitive match with the exact matched
                            // text wrapped in the accent colour, then opens a black font run for
                            // the rest of the name.
                            highlightedNames.add(name.replaceFirst("(?i)" + str1,
                                    "<font color=" + accent + ">" + foundText + "</font>" +
                                    "<font color=" + contactNumberColor + ">"));
                            contactIds.add(contactId);
                            photoUris.add(photoUri);
                        } else if (cleanNumber.contains(keySearch)) {
                            cleanNumbers.add(contactNumber.replaceAll("[^+0-9]", ""));
                            // Locate where in our found number the searched number is
                            int start = cleanNumber.indexOf(keySearch);
                            int end = start + keySearch.length();
                            int deltaStart = start;
                            int deltaEnd = end;

                            String finalQuery = keySearch;

                            // Maps the match in the cleaned number back onto the formatted number.
                            // Each non-digit moves the end forward, moves the start when it lies
                            // before the match, and is inserted into finalQuery when it lies
                            // inside the match. For example, "555-1234" searched with "51" gives
                            // start 2 and end 4. The dash at position 3 moves the end to 5 and is
                            // inserted, so finalQuery becomes "5-1", and the loop stops at
                            // position 5.
                            for (int character = 0; character < contactNumber.length(); character++) {
                                char numberChar = contactNumber.charAt(character);
                                if (numberChar != '+' && (numberChar < '0' || numberChar > '9')) {
                                    deltaEnd++;

                                    if (character < deltaStart) {
                                        deltaStart++;
                                    }

                                    if (deltaStart <= character && character < deltaEnd) {
                                        finalQuery = new StringBuilder(finalQuery).insert(character - deltaStart, numberChar).toString();
                                    }
                                }
                                if (character == deltaEnd) {
                                    break;
                                }
                            }

                            // Quoting makes finalQuery match literally, so a plus or bracket in it
                            // is not read as regex syntax. The highlighted part is followed by a
                            // gray font run for the rest of the number.
                            rawNumbers.add(contactNumber.replaceFirst(java.util.regex.Pattern.quote(finalQuery),
                                    "<font color=" + accent + ">" + finalQuery + "</font>" +
                                            "<font color=" + unknownContactColor + ">"));
                            names.add(name);
                            highlightedNames.add(name);
                            contactIds.add(contactId);
                            photoUris.add(photoUri);
                        }
                    }
                }
                c.close();
            }
        }

        AppLogger.logEnd();

        return null;
    }

    /**
     * Post-execution logic to display the contact information found
     * @param result
     */
    @Override
    protected void onPostExecute(String result) {
        AppLogger.logStartDebug();

        Activity activity = activityRef.get();
        if (activity == null) {
            AppLogger.logEnd();
            return;
        }
        ListView contactsList = (ListView)activity.findViewById(R.id.contactsList);
        TextView phoneEntry = (TextView)activity.findViewById(R.id.phoneNumberEntry);
        LinearLayout backButton = (LinearLayout)activity.findViewById(R.id.buttonBack);

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                final ContactsAdapter adapter = new ContactsAdapter(activity.getApplicationContext(), cleanNumbers, rawNumbers, names, highlightedNames, contactIds, photoUris);

                if(contactsList != null) {
                    contactsList.setAdapter(adapter);
                    contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                            AppLogger.logStartDebug();

                            // Uses the row position as an index into the cleaned-number list,
                            // which relies on the adapter keeping the list order.
                            String phoneNumber = cleanNumbers.get(position);
                            phoneEntry.setText(phoneNumber.replaceAll("[^+0-9]", ""));
                            backButton.setVisibility(View.VISIBLE);

                            AppLogger.logEnd();
                        }
                    });
                }
            }
        });

        AppLogger.logEnd();
    }


    /**
     * Column index cache class.
     *
     * Caches the index of each column name so it is looked up on the cursor only once
     */
    public class ColumnIndexCache {

        /**
         * Keyed only by column name, not by cursor, so one instance may only be shared by cursors
         * whose same-named columns sit at the same index.
         */
        private ArrayMap<String, Integer> columnIndexes = new ArrayMap<String, Integer>();

        public int getColumnIndex(Cursor cursor, String columnName) {

            // A column missing from the cursor caches -1 in the same way as a real index.
            if (!columnIndexes.containsKey(columnName)) {
                columnIndexes.put(columnName, cursor.getColumnIndex(columnName));
            }

            return columnIndexes.get(columnName);
        }
    }

}

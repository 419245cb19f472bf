/*
 * Reads and edits rows of the crmContacts table in the shared cache database, matching contacts
 * only by exact full_name. contactExists reports whether any row carries a given name.
 * updateContactField rewrites one column on every row with that name, keyed row by row by id. Both
 * methods close their cursor before returning.
 */
package com.welnelor.callflags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.database.CacheDatabase;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;

public class CrmContactHandler implements TransactionHandler {

    /**
     * Used only to reach the shared CacheDatabase instance.
     */
    private Context context;

    public CrmContactHandler(Context context) {
        this.context = context;
    }

    @Override
    public Long handleTransaction (Context context, TransactionSyncPayload transaction) {
        return null;
    }

    /**
     * True when at least one row has exactly this full_name, so duplicate names still count as
     * existing; false on no match.
     */
    public boolean contactExists(String name){
        AppLogger.logStartDebug();
        CacheDatabase cacheDb = CacheDatabase.getInstance(context);
        SQLiteDatabase db = cacheDb.getWritableDatabase();

        boolean returnVal = true;

        String[] columns = new String[] {
                "id"
        };

        String whereParam = "full_name = ?";
        String[] whereParamValue = new String[] { name };

        Cursor contactCursor = db.query("crmContacts", columns, whereParam, whereParamValue, null, null, null, null);

        int count = contactCursor.getCount();

        if (count > 0) {
            AppLogger.debug("Contact exists with name: " + name );

        }
        else {
            AppLogger.debug("No contact exists with name: " + name );
            returnVal = false;

        }

        contactCursor.close();
        AppLogger.logEnd();
        return returnVal;
    }



    /**
     * For each row named name, writes back all nine listed columns with fieldName set to value.
     * fieldName goes in as a column key unchanged, so it must be a crmContacts column or SQLite
     * rejects the update.
     */
    public void updateContactField(String fieldName, String value, String name){
        AppLogger.logStartDebug();
        CacheDatabase cacheDb = CacheDatabase.getInstance(context);
        SQLiteDatabase db = cacheDb.getWritableDatabase();

        String[] columns = new String[] {
                "id",
                "contact_id",
                "lead_id",
                "full_name",
                "phone",
                "mobile",
                "email",
                "secondary_email",
                "type",
        };

        String whereParam = "full_name = ?";
        String[] whereParamValue = new String[] { name };

        Cursor contactCursor = db.query("crmContacts", columns, whereParam, whereParamValue, null, null, null, null);

        // One ContentValues is reused for every row; each pass overwrites all keys, so nothing
        // from the previous row carries over.
        ContentValues contentValues = new ContentValues();

        int count = contactCursor.getCount();
        int affectedrows = 0;

        if (count > 0) {
            contactCursor.moveToFirst();
            do {

            contentValues.put("id", contactCursor.getString(contactCursor.getColumnIndex("id")));
            contentValues.put("contact_id", contactCursor.getString(contactCursor.getColumnIndex("contact_id")));
            contentValues.put("lead_id",  contactCursor.getString(contactCursor.getColumnIndex("lead_id")));
            contentValues.put("full_name",  contactCursor.getString(contactCursor.getColumnIndex("full_name")));
            contentValues.put("phone",  contactCursor.getString(contactCursor.getColumnIndex("phone")));
            contentValues.put("mobile",  contactCursor.getString(contactCursor.getColumnIndex("mobile")));
            contentValues.put("email",  contactCursor.getString(contactCursor.getColumnIndex("email")));
            contentValues.put("secondary_email",  contactCursor.getString(contactCursor.getColumnIndex("secondary_email")));
            contentValues.put("type",  contactCursor.getString(contactCursor.getColumnIndex("type")));
            contentValues.put(fieldName, value);
            // Counts changes over all matches, e.g. two rows sharing a name give 2.
            affectedrows += db.update("crmContacts", contentValues, "id = ?", new String[] { contactCursor.getString(contactCursor.getColumnIndex("id")) });
            } while (contactCursor.moveToNext());

        }

        contentValues.put(fieldName, value);

        // With no match, contentValues holds only fieldName and the update reuses the same name
        // filter.
        if (count == 0) {
            affectedrows = db.update("crmContacts", contentValues, whereParam, whereParamValue);
        }

        // Only exactly one changed row logs success; two updated duplicates log the failure
        // message even though both changed.
        if(affectedrows == 1){
            AppLogger.debug("Successfully updated CRMContact");
        }
        else{
            AppLogger.debug("Unsuccessfully updated CRMContact");
        }


        contactCursor.close();
        AppLogger.logEnd();
    }

}

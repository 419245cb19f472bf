/*
 * Applies user-related sync transactions to local data. handleTransaction stores the context and
 * payload in fields and sends "updateUserName" to applyUserRename, which copies a user's new
 * display name into flags, group member, note and notification rows keyed by that user's username,
 * and "updatePreferences" to updatePreferences, which saves six notification settings. updateRows
 * relies on the database and username fields that applyUserRename sets first. Both handlers return
 * the transaction id; an unknown action returns 0.
 */
package com.welnelor.callflags;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.account.NotificationPreferences;
import com.welnelor.database.CacheDatabase;
import com.welnelor.providers.GroupsProvider;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;

import org.json.JSONObject;

public class UserSyncHandler implements TransactionHandler {
    private TransactionSyncPayload transaction;

    /**
     * Writable handle opened by applyUserRename and used by updateRows.
     */
    private SQLiteDatabase database;

    /**
     * Username whose rows are renamed; kept as a field so updateRows can bind it, and it keeps its
     * value between transactions.
     */
    private String username = "";

    private Context context;

    public UserSyncHandler(Context context) {
        this.context = context;
    }

    private Long applyUserRename() {
        AppLogger.logStartDebug();

        String newName = "";
        ContentValues cValues = new ContentValues();
        database = CacheDatabase.getInstance(context).getWritableDatabase();


        try {
            JSONObject jsonObject = new JSONObject(this.transaction.transactionDetails);
            username = jsonObject.optString("username", "");
            newName =  jsonObject.optString("newName", "");

            // Without a username no rows are touched and 0 is returned; a missing newName is
            // allowed and writes an empty name.
            if (username.isEmpty()) {
                AppLogger.error("we couldn't find user info to update in transaction details: "+jsonObject.toString());
                return 0L;
            }

        } catch (Exception e) {
            // A parse failure is only logged, and the updates below then run with the username the
            // field already holds.
            AppLogger.error(e.toString());
        }

        /**
         * update flags
         */
        cValues.put("assigned_to_name", newName);
        updateRows("flags", cValues, "assigned_to_username");

        /**
         * update group members
         */
        cValues.clear();
        // The values are cleared before each table so only that table's name column is set.
        cValues.put("name", newName);
        int rowsUpdated = updateRows("group_members", cValues, "username");

        // Only the groups provider is notified, and only when group member rows changed.
        if (rowsUpdated > 0) {
            ContentResolver cr = this.context.getApplicationContext()
            .getContentResolver();
            cr.notifyChange(GroupsProvider.CONTENT_URI, null);
        }

        /**
         * update notes
         */
        cValues.clear();
        cValues.put("author_name", newName);
        updateRows("notes", cValues, "author_username");

        /**
         * update notifications
         */
        cValues.clear();
        cValues.put("author_name", newName);
        updateRows("notifications", cValues, "author_username");

        AppLogger.logEnd();
        // The transaction id is returned whether or not any rows matched.
        return transaction.id;
    }

    @Override
    public Long handleTransaction(Context context, TransactionSyncPayload transaction) {
        AppLogger.logStartDebug();

        this.context = context;
        this.transaction = transaction;

        Long result = 0L;

        switch (transaction.action) {

            case "updateUserName":
                result = applyUserRename();
                break;

            case "updatePreferences":
                result = updatePreferences();
                break;

            default:
                AppLogger
                        .reportError("Undefined action: " + transaction.action);
                break;
        }

        AppLogger.logEnd();
        return result;
    }

    private Long updatePreferences() {
        AppLogger.logStartDebug();
        try {
            JSONObject jsonObject = new JSONObject(this.transaction.transactionDetails);
            // getJSONObject and getInt throw when the notifications object or any of the six keys
            // is missing or not numeric, so saveAll is not called; the error is logged and the
            // transaction id is still returned.
            JSONObject notificationsPrefs = jsonObject.getJSONObject("notifications");
            NotificationPreferences pref = new NotificationPreferences(context);
            pref.saveAll(notificationsPrefs.getInt("call"), notificationsPrefs.getInt("call_shared"),
                         notificationsPrefs.getInt("call_comment"), notificationsPrefs.getInt("call_flag_assigned"),
                         notificationsPrefs.getInt("call_flag_reminder"), notificationsPrefs.getInt("group_add"));

        } catch (Exception e) {
            AppLogger.error(e.toString());
        }

        AppLogger.logEnd();
        return transaction.id;
    }


    /**
     * will update rows in @tableName where @columnName = @this.username for the values passed as @contentValues
     * @param tableName
     * @param contentValues
     * @param columnName
     */
    private int updateRows(String tableName, ContentValues contentValues, String columnName) {
        // Returns the number of rows updated in the one table.
        int result = 0;

        try {
            database.beginTransaction();
            // Each update runs in its own transaction and binds the username field, so
            // applyUserRename must set both it and the database first.
            result = database.update(tableName, contentValues, columnName+" = ?", new String[]{this.username});
            AppLogger.debug("Found "+result+" rows to update in "+tableName+" for username: " + this.username);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }
}

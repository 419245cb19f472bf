/*
 * Keeps a local flags table in the cache database in step with call flag changes made in the UI or
 * received from the server. toggleFlag and setFlag do not write the table themselves. They build a
 * setCallFlag transaction whose details wrap the flag in a "flag" key, store it with
 * CacheSyncAdapter and have it processed. When such a transaction reaches handleTransaction, it is
 * routed to saveFlag, which reads it from a field and updates, replaces or inserts the call's row.
 * getFlag and countFlagged read the table, while insertFlagsFromJson writes a row straight from a
 * server JSON array.
 */
package com.welnelor.callflags;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.account.UserPreferences;
import com.welnelor.database.CacheDatabase;
import com.welnelor.database.repository.CallRepository;
import com.welnelor.database.columns.ReminderColumns;
import com.welnelor.providers.FlagsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallFlagHandler implements TransactionHandler {

    /**
     * Replaced by the context passed to handleTransaction, and every database, repository and
     * preference call in this class goes through it.
     */
    private Context context;
    /**
     * Set only by handleTransaction. saveFlag, insertFlag, buildFlagValues and deleteFlags read
     * it, so those helpers only work inside a handleTransaction call. The public methods build
     * their own local transaction instead.
     */
    private TransactionSyncPayload transaction;

    public CallFlagHandler(Context context) {
        this.context = context;
    }

    /**
     * Only the setCallFlag action does any work. For any other action the error is reported and 0
     * is returned.
     */
    @Override
    public Long handleTransaction(Context context, TransactionSyncPayload transaction) {
        AppLogger.logStartDebug();

        /* Initialise */
        this.context = context;
        this.transaction = transaction;

        Long id = 0L;
        String action = this.transaction.action;

        /* Execute the transaction */
        switch (action) {
            case "setCallFlag":
                id = saveFlag();
                break;
            default:
                AppLogger.reportError("Undefined action: " + this.transaction.action);
                break;
        }

        /* Return */
        AppLogger.logEnd();
        return id;
    }

    /**
     * Only the first array element is used, and only when it is a JSON object. An empty array or a
     * non-object first element returns 0 without touching the database. Unlike saveFlag, rows
     * already stored for the call are neither looked up nor removed, so each call adds a new row.
     */
    public long insertFlagsFromJson(JSONArray jarrFlag, Long callId, String callClientId) {
        long insertId = 0;

        int numRows = jarrFlag.length();

        if (numRows > 0 ) {
            ContentValues values = new ContentValues();
            try {
                Object obj = jarrFlag.get(0);
                if (obj instanceof JSONObject) {
                    JSONObject jobjFlag = jarrFlag.getJSONObject(0);

                    values.put("call_id", callId);
                    values.put("call_client_id", callClientId);
                    // status is required: if it is missing, getInt throws, the exception is caught
                    // below and nothing is inserted, leaving the result 0.
                    values.put("flagged", jobjFlag.getInt("status"));
                    values.put("due", jobjFlag.optLong("due"));
                    values.put("message", jobjFlag.optString("message"));
                    values.put("reminder", jobjFlag.optLong("reminder"));
                    // A missing or blank offset becomes 0; otherwise the trimmed text is parsed,
                    // e.g. " 15 " is stored as 15.
                    values.put("reminder_offset", jobjFlag.optString("reminder_offset").trim().isEmpty() ? 0 : Integer.parseInt(jobjFlag.optString("reminder_offset").trim()));

                    UserPreferences up = new UserPreferences(context);
                    // The assignee is stored only when it is someone other than the signed-in
                    // user. A flag assigned to the current user keeps empty assignee columns.
                    if (!jobjFlag.optString("assigned_user_id").equals(up.getId())) {
                        values.put("assigned_to_name", jobjFlag.optString("assigned_user_name"));
                        values.put("assigned_to_username", jobjFlag.optString("assigned_user_id"));
                    } else {
                        values.put("assigned_to_name", "");
                        values.put("assigned_to_username", "");
                    }

                    SQLiteDatabase database = CacheDatabase.getInstance(context)
                            .getWritableDatabase();
                    try {
                        database.beginTransaction();
                        // insert returns the new row id, or -1 if SQLite rejects the row, and that
                        // value is what this method returns.
                        insertId = database.insert("flags", null, values);
                        database.setTransactionSuccessful();

                    } finally {
                        database.endTransaction();
                    }
                }
            } catch (JSONException e) {
                AppLogger.error("Exception thrown getting tag: " + e.getMessage());
            }
        }

        return insertId;
    }

    /**
     * Despite the parameter name, the value is stored as call_id, and callers pass the call's
     * primary key. Returns null when the details cannot be parsed or lack a flagged value, and
     * callers then skip the write.
     */
    private ContentValues buildFlagValues(Long flagId) {
        AppLogger.logStartDebug();
        boolean error = false;
        ContentValues values = new ContentValues();

        try {
            JSONObject json = new JSONObject(transaction.transactionDetails);
            JSONObject jobjFlag = json;

            // A nested flag object is the shape built by toggleFlag and setFlag; otherwise the top
            // level itself is read as the flag.
            if (json.has("flag")) {
                AppLogger.debug("Transaction originated the UI");
                jobjFlag = json.getJSONObject("flag");
            } else {
                AppLogger.debug("Transaction originated from the server");
            }

            // This getBoolean already throws when flagged is missing, so such details never reach
            // the puts below.
            AppLogger.debug("Flag state to set:" + jobjFlag.getBoolean("flagged"));
            values.put("call_id", flagId);
            values.put("call_client_id", transaction.callId);
            // Stored as 1 or 0, the form countFlagged filters on.
            values.put("flagged", jobjFlag.getBoolean("flagged") ? 1 : 0);
            values.put("due", jobjFlag.optLong("due"));
            values.put("message", jobjFlag.optString("message"));
            values.put("reminder", jobjFlag.optLong("reminder"));
            // The opt getters give 0 or an empty string for missing keys, e.g. a payload without a
            // reminder stores reminder 0.
            values.put("reminder_offset", jobjFlag.optInt("reminder_offset"));

            if (jobjFlag.has("assigned_to")) {
                Object obj = jobjFlag.get("assigned_to");
                // When assigned_to is present but not an object, neither assignee column is put,
                // so an update leaves the stored assignee unchanged.
                if (obj instanceof JSONObject) {
                    JSONObject assignedTo = jobjFlag.getJSONObject("assigned_to");
                    values.put("assigned_to_username", assignedTo.optString("username"));
                    values.put("assigned_to_name", assignedTo.optString("name"));
                } else {
                    AppLogger.warn("assign_to is not an object");
                }

            } else {
                // Flat keys, as written by toggleFlag and setFlag; missing ones become empty
                // strings.
                values.put("assigned_to_username", jobjFlag.optString("assigned_to_username"));
                values.put("assigned_to_name", jobjFlag.optString("assigned_to_name"));
            }

        } catch (JSONException e) {
            AppLogger.error("Exception throw parsing JSON: " + e.getMessage());
            error = true;
        }

        // A parse failure discards any partly filled values so that a half-built row is never
        // written.
        if (error) {
            values = null;
        }

        AppLogger.logEnd();

        return values;
    }

    /**
     * Looks up rows by the current transaction's call client id and keeps at most one row per
     * call. It updates a single match in place, replaces several matches with one new row, or
     * inserts when none exist. The result is the row id, or 0 when insertFlag cannot find the
     * call.
     */
    private Long saveFlag() {
        AppLogger.logStartDebug();
        Long id;

        /* Get the cache database */
        SQLiteDatabase database = CacheDatabase.getInstance(context).getWritableDatabase();

        /* Try and query for an entry with the given call ID */
        Cursor cursor = database.query(
                "flags",
                ReminderColumns.columns,
                "call_client_id = ?",
                new String[]{transaction.callId},
                null,
                null,
                null,
                null);

        /*
         * One of three things can now occur:
         * - One record is returned so we update it
         * - More than one record is returned so we delete them all and insert a new one
         * - Zero records are returned so we need to insert a new one
         */
        if (cursor.getCount() == 1) {
            /* Update record */
            cursor.moveToFirst();
            // The update reuses this row's stored call_id rather than resolving the call again.
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            Long callId = cursor.getLong(cursor.getColumnIndex("call_id"));
            AppLogger.debug("Found one existing entry so we update it, id: " + id);
            updateFlag(id, callId);

        } else if (cursor.getCount() > 1) {
            /* Delete all records and insert one new record */
            AppLogger.debug("Found more than one entry, will delete them all and a create new one");
            // Deleting first means the insert that follows leaves at most one row for the call.
            deleteFlags();
            id = insertFlag();

        } else {
            /* Insert a new record */
            AppLogger.debug("No entries found, will create a new one");
            id = insertFlag();
        }

        /* Close the cursor */
        cursor.close();

        /* Return */
        AppLogger.logEnd();
        return id;
    }

    /**
     * The call must already exist locally. Its client id is resolved to the call's primary key,
     * and when that is not positive nothing is written and 0 is returned. A null result from
     * buildFlagValues also returns 0; otherwise the result is the insert's row id.
     */
    private Long insertFlag() {
        AppLogger.logStartDebug();

        /* Initialise */
        long id = 0;

        /* Get the ID of the call */
        CallRepository callRepository = new CallRepository(context);
        Long callId = callRepository.findCallId(transaction.callId);

        if (callId > 0) {
            /* Build query and insert */
            AppLogger.debug("The call primary key is: " + callId);
            SQLiteDatabase database = CacheDatabase.getInstance(context).getWritableDatabase();
            ContentValues values = buildFlagValues(callId);
            if (values != null) {
                try {
                    database.beginTransaction();
                    id = database.insert("flags", null, values);
                    database.setTransactionSuccessful();

                } finally {
                    database.endTransaction();
                }
            } else {
                AppLogger.error("Unable to insert record as content values was null");
            }

        } else {
            AppLogger.error("Unable to find the call that has been flagged, call client_id:" + transaction.callId);
        }

        /* Return */
        AppLogger.logEnd();
        return id;
    }

    /**
     * Rewrites the row with the given _id from the current transaction's details. It always
     * returns that same _id, whether or not a row changed.
     */
    private Long updateFlag(Long flagId, Long callId) {
        AppLogger.logStartDebug();

        /* Get the cache database */
        SQLiteDatabase database = CacheDatabase.getInstance(context).getWritableDatabase();
        ContentValues values = buildFlagValues(callId);
        if (values != null) {
            int affected = 0;

            try {
                database.beginTransaction();
                String where = "_id = ?";
                String[] whereArgs = new String[]{flagId.toString()};
                affected = database.update(
                        "flags",
                        values,
                        where,
                        whereArgs);

                /* Fire content observer */
                Context app = context.getApplicationContext();
                ContentResolver resolver = app.getContentResolver();
                // Observers of FlagsProvider.CONTENT_URI are told of the change. In this class
                // only this update path sends a notification; inserts and deletes do not.
                resolver.notifyChange(FlagsProvider.CONTENT_URI, null);

                /* Finalise */
                database.setTransactionSuccessful();

            } finally {
                database.endTransaction();
            }

            // affected counts the rows matched by _id. Any value other than 1 is only logged and
            // does not change the returned id.
            if (affected == 1) {
                AppLogger.debug("Row was updated successfully");
            } else {
                AppLogger.error("Row was not updated although no exception was thrown");
            }

        } else {
            AppLogger.error("Unable to update record as content values was null");
        }

        /* Return */
        AppLogger.logEnd();
        return flagId;
    }

    private void deleteFlags() {
        AppLogger.logStartDebug();

        /* Delete any existing records */
        SQLiteDatabase database = CacheDatabase.getInstance(context).getWritableDatabase();
        // Removes every row for the call's client id, outside any explicit transaction.
        int rows = database.delete(
                "flags",
                "call_client_id= ?",
                new String[]{transaction.callId});

        AppLogger.debug("Rows deleted: " + rows);

        /* Return */
        AppLogger.logEnd();
    }

    /**
     * Matches on the call's primary key, not its client id. When several rows exist only the first
     * is read, and null is returned when there is none.
     */
    public FlagRecord getFlag(Long callId) {
        AppLogger.logStartDebug();

        /* Get the cache database */
        SQLiteDatabase database = CacheDatabase.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query(
                "flags",
                ReminderColumns.columns,
                "call_id = ?",
                new String[]{String.valueOf(callId)},
                null,
                null,
                null,
                null);

        FlagRecord rec;

        if (cursor.getCount() > 0) {
            AppLogger.debug("Flag records found: " + cursor.getCount());
            cursor.moveToFirst();
            rec = new FlagRecord();

            Long id = cursor.getLong(cursor.getColumnIndex("_id"));
            callId = cursor.getLong(cursor.getColumnIndex("call_id"));
            String callClientId = cursor.getString(cursor.getColumnIndex("call_client_id"));

            // Any positive stored value counts as flagged here, whereas countFlagged only counts a
            // value of exactly 1.
            rec.flagged = cursor.getInt(cursor.getColumnIndex("flagged")) > 0;
            rec.due = cursor.getLong(cursor.getColumnIndex("due"));
            rec.message = cursor.getString(cursor.getColumnIndex("message"));
            rec.reminder = cursor.getLong(cursor.getColumnIndex("reminder"));
            rec.reminderOffset = cursor.getInt(cursor.getColumnIndex("reminder_offset"));
            rec.assignedToUsername = cursor.getString(cursor.getColumnIndex("assigned_to_username"));
            rec.assignedToName = cursor.getString(cursor.getColumnIndex("assigned_to_name"));

        } else {
            AppLogger.debug("No flag records found");
            rec = null;
        }

        /* Close cursor */
        cursor.close();

        /* Return */
        AppLogger.logEnd();
        return rec;
    }

    /**
     * Flips the flag state of the call with the given client id by sending setCallFlag
     * transactions rather than writing the table directly. Returns the record with its new state
     * as built in memory, or null when the call or its flag row cannot be found.
     */
    public FlagRecord toggleFlag(String callClientId) {
        AppLogger.logStartDebug();

        /* Set-up data */
        CallRepository callRepository = new CallRepository(context);
        Long callId = callRepository.findCallId(callClientId);
        FlagRecord rec = null;

        // A null or non-positive id means the call is not stored locally, so nothing is sent.
        if (callId != null && callId > 0) {
            /* Check if a flag record already exists */
            rec = getFlag(callId);
            // With no flag row yet, an unflagged default row is first created by processing a
            // transaction at once, so the reread below has a row to flip. This first step does not
            // request a sync.
            if (rec == null) {
                try {
                    JSONObject jobjFlagDetails = new JSONObject();
                    jobjFlagDetails.put("call_id", callClientId);
                    jobjFlagDetails.put("flagged", false);
                    jobjFlagDetails.put("due", 0L);
                    jobjFlagDetails.put("message", "");
                    jobjFlagDetails.put("reminder", 0L);
                    jobjFlagDetails.put("reminder_offset", 0);
                    jobjFlagDetails.put("assigned_to_username", "");
                    jobjFlagDetails.put("assigned_to_name", "");

                    JSONObject data = new JSONObject();
                    data.put("flag", jobjFlagDetails);
                    data.put("call_id", callClientId);

                    TransactionSyncPayload transaction = new TransactionSyncPayload();
                    transaction.callId = callClientId;
                    transaction.type = "flag";
                    transaction.action = "setCallFlag";
                    transaction.transactionDetails = data.toString();

                    AppLogger.debug("transaction_details=" + transaction.transactionDetails);
                    CacheSyncAdapter.saveTransactionEntry(context, transaction);
                    CacheSyncAdapter.processTransaction(context, transaction);

                } catch (JSONException e) {
                    AppLogger.logException(e);
                }

                // The reread picks up the row written by the transaction above; it stays null if
                // that transaction created none.
                rec = getFlag(callId);
            }

            if (rec != null) {
                AppLogger.debug("Found flag record for call");
                // Unflagging clears due, reminder, offset and assignee but keeps the message.
                // Flagging sets only flagged and keeps the other fields as stored.
                if (rec.flagged) {
                    AppLogger.debug("Call is currently flagged, will un-flag");
                    rec.flagged = false;
                    rec.due = 0L;
                    rec.reminder = 0L;
                    rec.reminderOffset = 0;
                    rec.assignedToUsername = "";
                    rec.assignedToName = "";

                } else {
                    AppLogger.debug("Call is not currently flagged, will flag");
                    rec.flagged = true;
                }

                try {
                    /*
                     * Wrap the flag details in another JSON object so the transaction is
                     * processed as one that originated from the UI
                     */

                    JSONObject jobjFlagDetails = new JSONObject();
                    jobjFlagDetails.put("call_id", callClientId);
                    jobjFlagDetails.put("flagged", rec.flagged);
                    jobjFlagDetails.put("due", rec.due);
                    // org.json drops a key whose value is null, so a null message arrives as a
                    // missing key and buildFlagValues stores an empty string.
                    jobjFlagDetails.put("message", rec.message);
                    jobjFlagDetails.put("reminder", rec.reminder);
                    jobjFlagDetails.put("reminder_offset", rec.reminderOffset);
                    jobjFlagDetails.put("assigned_to_username", rec.assignedToUsername);
                    jobjFlagDetails.put("assigned_to_name", rec.assignedToName);

                    JSONObject data = new JSONObject();
                    data.put("flag", jobjFlagDetails);
                    data.put("call_id", callClientId);

                    TransactionSyncPayload transaction = new TransactionSyncPayload();
                    transaction.callId = callClientId;
                    transaction.type = "flag";
                    transaction.action = "setCallFlag";
                    transaction.transactionDetails = data.toString();

                    AppLogger.debug("transaction_details=" + transaction.transactionDetails);
                    // The transaction is saved before it is processed locally, and a manual sync
                    // is requested afterwards.
                    CacheSyncAdapter.saveTransactionEntry(context, transaction);
                    CacheSyncAdapter.processTransaction(context, transaction);

                    /* Request a sync now */
                    CacheSyncAdapter.requestManualSync(context);

                } catch (JSONException e) {
                    AppLogger.logException(e);
                }

            } else  {
                AppLogger.error("Unable to find flag record for call");
            }

        } else {
            AppLogger.error("Unable to find call with client_id=" + callClientId);
        }

        /* Return */
        AppLogger.logEnd();
        return rec;
    }

    /**
     * Always sends flagged as true with the given details. Returns true only when processing the
     * transaction returns a positive id, and returns false without doing anything for a null
     * client id.
     */
    public boolean setFlag(String callClientId, Long due, Long reminder, Integer reminderOffset, String assignedToUsername, String assignedToName, String message) {
        AppLogger.logStartDebug();
        boolean success = false;

        if (callClientId != null) {
            try {
                /*
                 * Wrap the flag details in another JSON object so the transaction is
                 * processed as one that originated from the UI
                 */

                JSONObject flag = new JSONObject();
                flag.put("call_id", callClientId);
                flag.put("flagged", true);
                // Null arguments remove their keys, so buildFlagValues falls back to 0 or an empty
                // string, e.g. a null reminderOffset is stored as 0.
                flag.put("due", due);
                flag.put("message", message);
                flag.put("reminder", reminder);
                flag.put("reminder_offset", reminderOffset);
                flag.put("assigned_to_username", assignedToUsername);
                flag.put("assigned_to_name", assignedToName);

                JSONObject data = new JSONObject();
                data.put("flag", flag);
                data.put("call_id", callClientId);

                TransactionSyncPayload transaction = new TransactionSyncPayload();
                transaction.callId = callClientId;
                transaction.type = "flag";
                transaction.action = "setCallFlag";
                transaction.transactionDetails = data.toString();

                AppLogger.debug("transaction_details=" + transaction.transactionDetails);
                CacheSyncAdapter.saveTransactionEntry(context, transaction);
                // The manual sync below is requested even when processing returns 0 or less.
                if (CacheSyncAdapter.processTransaction(context, transaction) > 0) {
                    success = true;
                }

                /* Request a sync now */
                CacheSyncAdapter.requestManualSync(context);

            } catch (JSONException e) {
                AppLogger.logException(e);
            }

        }

        /* Return */
        AppLogger.logEnd();
        return success;
    }

    /**
     * Counts rows whose flagged column equals 1 by fetching them and taking the cursor's row
     * count.
     */
    public Long countFlagged() {
        AppLogger.logStartDebug();

        /* Get the cache database */
        SQLiteDatabase database = CacheDatabase.getInstance(context).getReadableDatabase();
        Cursor cursor = database.query(
                "flags",
                ReminderColumns.columns,
                "flagged = ?",
                new String[]{String.valueOf(1)},
                null,
                null,
                null,
                null);

        long count = cursor.getCount();
        AppLogger.debug("Flagged calls counted as " + count);
        cursor.close();
        AppLogger.logEnd();

        return count;
    }

}

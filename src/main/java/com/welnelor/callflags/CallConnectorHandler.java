/*
 * Turns call-connector transactions into changes to the calls_connectors table in the cache
 * database, and creates such transactions from the stored connector preferences. The public
 * setCallConnector, syncConnector and removeConnector methods each build a payload with call_id
 * and a one-element connector array. They hand it to CacheSyncAdapter to save, process and sync.
 * handleTransaction stores the incoming context and transaction in fields, then dispatches on the
 * action to private helpers that read those fields. Those helpers only work after
 * handleTransaction has set the transaction. Actions that change connector data notify observers
 * of the CallsConnectorsProvider URI.
 */
package com.welnelor.callflags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.account.ConnectorPreferences;
import com.welnelor.database.CacheDatabase;
import com.welnelor.providers.CallsConnectorsProvider;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.ui.connectors.ContactsSyncTask;
import com.welnelor.utility.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallConnectorHandler implements TransactionHandler {
    /**
     * Null until handleTransaction sets it; buildConnectorValues, deleteConnector and connectCrm
     * all read it from here rather than taking a parameter.
     */
    private TransactionSyncPayload transaction;
    /**
     * Starts as the constructor's context; handleTransaction replaces it, so the public builders
     * use whichever context was set last.
     */
    private Context context;

    public CallConnectorHandler(Context context) {
        this.context = context;
    }

    /**
     * Produces call_id, connector_type and enabled=1 for one calls_connectors row, or null when
     * the details fail to parse or no connector can be found.
     */
    private ContentValues buildConnectorValues() {
        AppLogger.logStartDebug();

        ContentValues result = new ContentValues();
        Boolean error = false;

        //Get the call record id
        Long callRecordId = findCallId(this.transaction.callId);

        try {
            JSONObject connectorDetails = new JSONObject(this.transaction.transactionDetails);
            ConnectorPreferences connectorPreferences = new ConnectorPreferences(context);

            result.put("call_id", callRecordId);

            // Either key is accepted; when both hold arrays, "connector" wins.
            JSONArray connectorList = connectorDetails.optJSONArray("connector");
            if (connectorList == null) {
                connectorList = connectorDetails.optJSONArray("connectors");
            }

            if (connectorList != null) {
                // Only the first entry is used; an empty array makes getJSONObject throw, which
                // the catch turns into a null result.
                JSONObject connector = connectorList.getJSONObject(0);
                result.put("connector_type", connector.getString("type"));
                result.put("enabled", 1);

                AppLogger.debug("connector : " + result.toString());
            } else {
                // With no array in the details, the locally stored connector is used, but only
                // when it is enabled; otherwise the result is null.
                if (connectorPreferences.getEnabled()) {
                    result.put("connector_type", connectorPreferences.getType());
                    result.put("enabled", 1);
                    AppLogger.debug ("connector : " + result.toString ());
                } else {
                    error = true;
                }
            }
        } catch (JSONException e) {
            error = true;
            AppLogger.error("Unable to parse transaction details: " + e.getMessage());
        }

        // Any failure discards the partly filled values, so insertConnector skips the insert
        // instead of writing an incomplete row.
        if (error) {
            result = null;
        }

        AppLogger.logEnd();
        return result;
    }

    /**
     * Remove the connector for a call.
     *
     * @return The number of rows deleted.
     */
    private Long deleteConnector() {
        AppLogger.logStartDebug();
        Integer rowsDeleted;

        //Get the record id
        Long recordId = findCallId(transaction.callId);

        // If the call id cannot be resolved, recordId is 0 and the delete targets call_id 0.
        CacheDatabase cacheDb = CacheDatabase.getInstance(context);
        SQLiteDatabase db = cacheDb.getWritableDatabase();

        AppLogger.debug ("Deleting note with primary key: " + recordId);
        String whereClause = "call_id = ? ";
        String whereArgs[] = new String[] {
                recordId.toString()
        };

        // Removes every connector row for the call; returns 0 when the call had none.
        rowsDeleted = db.delete("calls_connectors", whereClause, whereArgs);
        AppLogger.debug ("Rows deleted: " + rowsDeleted);

        AppLogger.logEnd ();
        return rowsDeleted.longValue();
    }

    /**
     * Maps a client-side call id to the local calls._id. Both no match and duplicate matches give
     * 0, since only a count of exactly 1 is accepted.
     */
    private Long findCallId(String callId) {
        AppLogger.logStartDebug();

        Long result = 0L;

        CacheDatabase cacheDb = CacheDatabase.getInstance(this.context);
        SQLiteDatabase db = cacheDb.getWritableDatabase();

        String[] whereClause = new String[]{
                "_id"
        };

        String whereParam = "client_id = ?";
        String[] whereParamValue = new String[]{
                callId
        };

        Cursor cursor = db.query("calls", whereClause, whereParam, whereParamValue, null, null, null, null);

        int count = cursor.getCount();

        if (count == 1) {
            cursor.moveToFirst();
            result = cursor.getLong(cursor.getColumnIndex("_id"));
            AppLogger.debug("Found record with primary key of:" + result);
        } else {
            AppLogger.debug("Unable to find primary key for client_id: " + callId);
        }

        cursor.close();

        AppLogger.logEnd();
        return result;
    }

    /**
     * Returns the inserted row id for setCallConnector, the deleted count for removeCallConnector,
     * and 1 for the acknowledgement actions. Unknown actions return 0 after the error is reported.
     */
    @Override
    public Long handleTransaction(Context context, TransactionSyncPayload transaction) {
        this.context = context;
        this.transaction = transaction;
        Long recordId = 0L;
        AppLogger.logStartDebug();

        switch (transaction.action) {
            case "setCallConnector":
                recordId = insertConnector();
                break;
            case "confirmCallConnector":
                // No database change here; observers of the connectors URI are told to re-query.
                context.getApplicationContext().getContentResolver().notifyChange(CallsConnectorsProvider.CONTENT_URI, null);
                recordId = 1L;
                break;
            case "syncConnector":
                recordId = 1L;
                break;
            case "removeCallConnector":
                recordId = deleteConnector();
                // Notifying after the delete lets observers see the row already gone.
                context.getApplicationContext().getContentResolver().notifyChange(CallsConnectorsProvider.CONTENT_URI, null);
                break;
            case "connectCrm":
                recordId = connectCrm();
                break;
            default:
                AppLogger.reportError("Undefined action: " + transaction.action);
        }

        AppLogger.logEnd();
        return recordId;
    }

    /**
     * Sends the current preference connector as a removeCallConnector transaction for this call;
     * JSON errors are logged and nothing is queued.
     */
    public void removeConnector(String callId) {
        AppLogger.logStartDebug();
        try {
            ConnectorPreferences connectorPreferences = new ConnectorPreferences(context);
            JSONArray connectorArray = new JSONArray();
            connectorArray.put(connectorPreferences.toJson());

            JSONObject connectors = new JSONObject();
            connectors.put("call_id", callId);
            connectors.put("connector", connectorArray);

            TransactionSyncPayload transaction = new TransactionSyncPayload();
            transaction.callId = callId;
            transaction.type = "connector";
            transaction.action = "removeCallConnector";
            transaction.transactionDetails = connectors.toString();

            AppLogger.debug("transaction_details=" + transaction.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(context, transaction);
            CacheSyncAdapter.processTransaction(context, transaction);
            CacheSyncAdapter.requestManualSync(context);
        } catch (JSONException ex) {
            AppLogger.logException(ex);
        }
        AppLogger.logEnd();
    }

    /**
     * Returns the new row id, -1 if SQLite's insert fails, or null when buildConnectorValues gives
     * null.
     */
    private Long insertConnector() {
        AppLogger.logStartDebug();
        Long rowId = null;

        CacheDatabase cacheDb = CacheDatabase.getInstance(context);
        SQLiteDatabase db = cacheDb.getWritableDatabase();

        ContentValues tag = buildConnectorValues();
        if (tag != null) {
            try {
                // endTransaction in the finally block always closes the transaction; it commits
                // only when setTransactionSuccessful was reached.
                db.beginTransaction();
                rowId = db.insert("calls_connectors", null, tag);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            AppLogger.error("Unable to update record as content values was null");
        }

        AppLogger.logEnd();
        return rowId;
    }

    /**
     * Stores type and username as an enabled connector and starts a contact sync task. A missing
     * key throws before loadFromJson, so preferences stay untouched and no sync starts, yet 1 is
     * still returned.
     */
    private Long connectCrm() {
        try{
            JSONObject connectorObj = new JSONObject(this.transaction.transactionDetails);
            JSONObject toObj = new JSONObject();
            toObj.put("type", connectorObj.getString("type"));
            toObj.put("enabled", true);
            toObj.put("username", connectorObj.getString("username"));

            ConnectorPreferences connectorPreferences = new ConnectorPreferences(this.context);
            connectorPreferences.loadFromJson(toObj);

            new ContactsSyncTask(this.context, 0).execute();

        } catch (JSONException ex){
            AppLogger.error("JSON Parse error thrown: " + ex.getMessage());
        }

        context.getApplicationContext().getContentResolver().notifyChange(CallsConnectorsProvider.CONTENT_URI, null);
        return 1L;
    }

    /**
     * Same payload as removeConnector with action syncConnector, which handleTransaction here
     * acknowledges with 1 and no database change.
     */
    public void syncConnector(String callId) {
        AppLogger.logStartDebug();
        try {
            ConnectorPreferences connectorPreferences = new ConnectorPreferences(this.context);
            JSONArray connectorArray = new JSONArray();
            connectorArray.put(connectorPreferences.toJson());

            JSONObject connectors = new JSONObject();
            connectors.put("call_id", callId);
            connectors.put("connector", connectorArray);

            TransactionSyncPayload transaction = new TransactionSyncPayload();
            transaction.callId = callId;
            transaction.type = "connector";
            transaction.action = "syncConnector";
            transaction.transactionDetails = connectors.toString();

            AppLogger.debug ("transaction_details=" + transaction.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(this.context, transaction);
            CacheSyncAdapter.processTransaction(this.context, transaction);
            CacheSyncAdapter.requestManualSync(this.context);
        } catch (JSONException ex) {
            AppLogger.error(ex.getMessage());
        }
        AppLogger.logEnd();
    }

    /**
     * Same payload with action setCallConnector; in handleTransaction that leads to
     * insertConnector, which reads the connector array back out of these details.
     */
    public void setCallConnector(String callId) {
        AppLogger.logStartDebug();
        AppLogger.error("Sharing a call with a connector");
        try {
            ConnectorPreferences connectorPreferences = new ConnectorPreferences(this.context);
            JSONArray connectorArray = new JSONArray();
            connectorArray.put(connectorPreferences.toJson());

            AppLogger.error(connectorArray.toString());

            JSONObject connectors = new JSONObject();
            connectors.put("call_id", callId);
            connectors.put("connector", connectorArray);

            TransactionSyncPayload transaction = new TransactionSyncPayload();
            transaction.callId = callId;
            transaction.type = "connector";
            transaction.action = "setCallConnector";
            transaction.transactionDetails = connectors.toString();

            AppLogger.debug ("transaction_details=" + transaction.transactionDetails);

            CacheSyncAdapter.saveTransactionEntry(this.context, transaction);
            CacheSyncAdapter.processTransaction(this.context, transaction);
            CacheSyncAdapter.requestManualSync(this.context);
        } catch (JSONException ex) {
            AppLogger.logException(ex);
        }
        AppLogger.logEnd();
    }
}

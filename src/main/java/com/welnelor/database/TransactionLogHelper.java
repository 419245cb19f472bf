package com.welnelor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welnelor.database.columns.TransactionColumns;
import com.welnelor.payload.ContactBatch;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.sync.transaction.SyncRecord;
import com.welnelor.sync.transaction.TransactionRecord;
import com.welnelor.utility.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The outbox: transactions waiting to be sent to the server, in the order they were written, and
 * the recordings waiting to be uploaded for transcription.
 */
public class TransactionLogHelper extends SQLiteOpenHelper {

    private static TransactionLogHelper instance = null;

    /**
     * A recording the server refused for good (no credit); it is never retried.
     */
    private static final Integer STATUS_FAILED = 3;

    private TransactionLogHelper(Context context) {
        super(context, "TransactionLog", null, 1);
    }

    public static TransactionLogHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TransactionLogHelper(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLogger.logStartDebug();

        db.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "call_id TEXT," +
            "type TEXT," +
            "action TEXT," +
            "transaction_details TEXT," +
            "destination TEXT," +
            "status INTEGER DEFAULT " + TransactionColumns.STATUS_DEFAULT + "," +
            "batch_id INTEGER," +
            "server_log_id TEXT)");

        db.execSQL("CREATE TABLE recordings (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "call_id TEXT," +
            "type TEXT," +
            "file_path TEXT," +
            "status INTEGER DEFAULT " + TransactionColumns.STATUS_DEFAULT + ")");

        AppLogger.logEnd();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.debug("Upgrading transaction log from version " + oldVersion + " to " + newVersion);
    }

    private Long insertRow(String callId, String type, String action, String transactionDetails) {
        ContentValues values = new ContentValues();
        values.put("call_id", callId);
        values.put("type", type);
        values.put("action", action);
        values.put("transaction_details", transactionDetails);
        values.put("status", TransactionColumns.STATUS_PENDING);

        Long id = getWritableDatabase().insert("transactions", null, values);
        AppLogger.debug("Transaction " + type + "/" + action + " queued with id " + id);

        return id;
    }

    /**
     * Returns the new row id, or -1 when the row could not be written.
     */
    public Long insertTransaction(TransactionSyncPayload transaction) {
        AppLogger.logStartDebug();
        Long id = insertRow(transaction.callId, transaction.type, transaction.action, transaction.transactionDetails);
        AppLogger.logEnd();

        return id;
    }

    /**
     * Queues a transaction given as its JSON (call_id, type, action, transaction_details).
     */
    public Long insertTransactionByType(String json) {
        AppLogger.logStartDebug();
        TransactionRecord record = TransactionRecord.fromJson(json);
        Long id = insertRow(record.callId, record.type, record.action, record.transactionDetails);
        AppLogger.logEnd();

        return id;
    }

    public Long insertContactsTransaction(ContactBatch batch) {
        AppLogger.logStartDebug();
        Long id = insertRow(null, "contacts", "syncContacts", batch.toJson().toString());
        AppLogger.logEnd();

        return id;
    }

    /**
     * Pending transactions, oldest first.
     */
    public List<TransactionRecord> getPendingTransactions() {
        AppLogger.logStartDebug();

        List<TransactionRecord> records = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("transactions", TransactionColumns.columns,
                "status = ?", new String[]{TransactionColumns.STATUS_PENDING.toString()}, null, null, "id ASC");

        while (cursor.moveToNext()) {
            TransactionRecord record = new TransactionRecord();
            record.id = cursor.getLong(cursor.getColumnIndex("id"));
            record.callId = cursor.getString(cursor.getColumnIndex("call_id"));
            record.type = cursor.getString(cursor.getColumnIndex("type"));
            record.action = cursor.getString(cursor.getColumnIndex("action"));
            record.transactionDetails = cursor.getString(cursor.getColumnIndex("transaction_details"));
            records.add(record);
        }
        cursor.close();

        AppLogger.logEnd();
        return records;
    }

    /**
     * A reply with success true marks the transaction sent, keeping the server's id for it. Returns
     * whether the transaction was marked.
     */
    public Boolean processServerResponse(JSONObject response, String id) {
        AppLogger.logStartDebug();

        Boolean processed = false;
        if (response != null && response.optBoolean("success")) {
            ContentValues values = new ContentValues();
            values.put("status", TransactionColumns.STATUS_SENT);
            values.put("server_log_id", response.optString("server_transaction_id", null));
            processed = getWritableDatabase().update("transactions", values, "id = ?", new String[]{id}) == 1;
        } else {
            AppLogger.warn("Server did not accept transaction " + id);
        }

        AppLogger.logEnd();
        return processed;
    }

    /**
     * True while a transaction or a recording is still waiting to be sent.
     */
    public boolean hasPendingWork() {
        SQLiteDatabase db = getReadableDatabase();
        String[] pending = new String[]{TransactionColumns.STATUS_PENDING.toString()};

        return DatabaseUtils.queryNumEntries(db, "transactions", "status = ?", pending) > 0
                || DatabaseUtils.queryNumEntries(db, "recordings", "status = ?", pending) > 0;
    }

    public void resetDatabase() {
        AppLogger.logStartDebug();

        SQLiteDatabase db = getWritableDatabase();
        db.delete("transactions", null, null);
        db.delete("recordings", null, null);

        AppLogger.logEnd();
    }

    /**
     * Queues a recording file for transcription.
     */
    public Long insertRecording(String filePath, String callClientId) {
        AppLogger.logStartDebug();

        ContentValues values = new ContentValues();
        values.put("call_id", callClientId);
        values.put("type", "recording");
        values.put("file_path", filePath);
        values.put("status", TransactionColumns.STATUS_PENDING);
        Long id = getWritableDatabase().insert("recordings", null, values);

        AppLogger.logEnd();
        return id;
    }

    /**
     * Recordings not yet uploaded, oldest first.
     */
    public List<SyncRecord> getRecordingsToUpload() {
        AppLogger.logStartDebug();

        List<SyncRecord> records = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("recordings", null,
                "status = ?", new String[]{TransactionColumns.STATUS_PENDING.toString()}, null, null, "id ASC");

        while (cursor.moveToNext()) {
            SyncRecord record = new SyncRecord();
            record.id = cursor.getLong(cursor.getColumnIndex("id"));
            record.callId = cursor.getString(cursor.getColumnIndex("call_id"));
            record.type = cursor.getString(cursor.getColumnIndex("type"));
            record.filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            records.add(record);
        }
        cursor.close();

        AppLogger.logEnd();
        return records;
    }

    private void setRecordingStatus(Long id, Integer status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("recordings", values, "id = ?", new String[]{id.toString()});
    }

    public void markUploaded(Long id) {
        AppLogger.debug("Recording " + id + " uploaded");
        setRecordingStatus(id, TransactionColumns.STATUS_SENT);
    }

    public void markFailed(Long id) {
        AppLogger.debug("Recording " + id + " failed");
        setRecordingStatus(id, STATUS_FAILED);
    }

    public void deleteRecord(Long id) {
        AppLogger.debug("Deleting recording " + id);
        getWritableDatabase().delete("recordings", "id = ?", new String[]{id.toString()});
    }
}

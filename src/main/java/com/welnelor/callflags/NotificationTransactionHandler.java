package com.welnelor.callflags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.welnelor.data.models.NotificationRecord;
import com.welnelor.database.CacheDatabase;
import com.welnelor.providers.NotificationsProvider;
import com.welnelor.sync.payload.TransactionSyncPayload;
import com.welnelor.utility.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores notifications that arrive as transactions in the "notifications" table, and reads them
 * back for the notifications list and its unread badge.
 */
public class NotificationTransactionHandler implements TransactionHandler {

    private Context context;

    public NotificationTransactionHandler(Context context) {
        this.context = context;
    }

    /**
     * A new notification is saved and posted as a system notification; one already stored is left
     * as it is. Returns the row id, 1 for a known one, or 0 when it could not be read or saved.
     */
    @Override
    public Long handleTransaction(Context context, TransactionSyncPayload transaction) {
        AppLogger.logStartDebug();

        Long result = 0L;
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("call_id", transaction.callId);
            wrapper.put("transaction_details", transaction.transactionDetails);
        } catch (JSONException e) {
            AppLogger.logException(e);
        }

        NotificationRecord notification = new NotificationRecord(wrapper, this.context);
        if (notification.getClientId() == null || notification.getClientId().isEmpty()) {
            AppLogger.error("Notification without client_id: " + transaction.transactionDetails);
        } else if (NotificationRecord.hasNotificationFor(notification.getClientId(), this.context)) {
            AppLogger.debug("Notification already stored");
            result = 1L;
        } else {
            notification.save();
            if (notification.getId() > 0) {
                result = notification.getId().longValue();
                this.context.getApplicationContext().getContentResolver().notifyChange(NotificationsProvider.CONTENT_URI, null);
                notification.showNotification();
            }
        }

        AppLogger.logEnd();
        return result;
    }

    /**
     * Newest first. The caller must close the cursor.
     */
    public Cursor getNotifications() {
        SQLiteDatabase db = CacheDatabase.getInstance(context).getReadableDatabase();

        return db.query("notifications", null, null, null, null, null, "created_at DESC");
    }

    public int getUnreadCount() {
        SQLiteDatabase db = CacheDatabase.getInstance(context).getReadableDatabase();

        return (int) DatabaseUtils.queryNumEntries(db, "notifications", "read = ?", new String[]{"0"});
    }

    public void markNotificationRead(String clientId) {
        AppLogger.logStartDebug();

        ContentValues values = new ContentValues();
        values.put("read", 1);
        CacheDatabase.getInstance(context).getWritableDatabase()
                .update("notifications", values, "client_id = ?", new String[]{clientId});
        context.getApplicationContext().getContentResolver().notifyChange(NotificationsProvider.CONTENT_URI, null);

        AppLogger.logEnd();
    }
}

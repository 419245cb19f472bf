/*
 * Asks the server over the application's Socket.IO connection to remove the connector and,
 * depending on the reply, resets the local connector settings and cached contacts. doInBackground
 * gets the socket through the weakly held activity and calls requestDisconnect. That method emits
 * the request and polls a volatile flag that the acknowledgement callback clears, and the socket
 * is closed afterwards whatever the outcome. A success status, or one specific 403 denial, leads
 * to clearLocalData; any other reply, a parse error or no reply is only logged. The task always
 * returns null.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.welnelor.MainApplication;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.database.CacheDatabase;
import com.welnelor.providers.CallsConnectorsProvider;
import com.welnelor.ui.ConnectorsActivity;
import com.welnelor.utility.AppLogger;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectorDisconnectTask extends AsyncTask<String, String, String> {

    //region Fields

    private WeakReference<Activity> activityRef;
    /**
     * Written by the acknowledgement callback on a socket thread and read by the polling worker,
     * hence volatile; null means no usable reply.
     */
    private volatile JSONObject lastResponse;
    /**
     * True while requestDisconnect waits; cleared by the callback or by the timeout.
     */
    private volatile Boolean waiting;

    //endregion

    //region Constructors

    public ConnectorDisconnectTask(Activity activity) { activityRef = new WeakReference<>(activity); }

    //endregion

    //region Private and Protected Methods

    private io.socket.client.Socket getSocket() {
        Activity activity = activityRef.get();
        // The application context is expected to be MainApplication, which holds the socket.
        MainApplication mainApplication = (MainApplication) activity.getApplicationContext();
        return mainApplication.getSocket();
    }

    //endregion

    //region Public Methods

    @Override
    protected String doInBackground(String... args) {

        ConnectorsActivity activity = (ConnectorsActivity) activityRef.get();
        io.socket.client.Socket socket = getSocket();

        JSONObject obj = null;
        if (socket != null) {
            // Blocks this worker thread for up to timeoutMillis until the server acknowledges.
            obj = requestDisconnect(socket);
            // Closed after the request whether or not a reply arrived.
            socket.disconnect();
        }

        if (obj != null) {
            try {

                if (obj.has("status") && obj.getString("status").equals("success")) {
                    AppLogger.debug("Disconnect was successful");
                    clearLocalData(activity);
                } else if (obj.has("success") && obj.has("code") && obj.has("message") && !obj.getBoolean("success") && obj.getInt("code") == 403 && obj.getString("message").equals("You must have CRM connector in Place to remove connector")) {
                    // We think we have a connector but the server thinks we don't.  Let's reset this client
                    AppLogger.warn("The server doesn't have a connector, but we think we do, resetting so we don't");
                    // Every key is checked with has() first and the message must match exactly; a
                    // 403 with other wording, or success true, falls to the error branch.
                    clearLocalData(activity);
                } else {
                    AppLogger.error("We didn't receive a success, something went wrong");
                }
            } catch(JSONException e) {
                AppLogger.error("Exception thrown processing the disconnect response: " + e.getMessage());
            }
        } else {
            AppLogger.error("Disconnect was null");
        }

        return null;
    }

    /**
     * Marks the connector disabled with no type or username, notifies observers of the connectors
     * provider URI, then deletes every row of crmContacts in the cache database; runs on the
     * worker thread and needs a non-null activity.
     */
    private void clearLocalData(Activity activity) {
        ConnectorPreferences preferences = new ConnectorPreferences(activity);
        preferences.setEnabled(false);
        preferences.setType(null);
        preferences.setUsername(null);
        // Observers of CallsConnectorsProvider.CONTENT_URI are notified before the contacts table
        // is emptied.
        activity.getApplicationContext().getContentResolver().notifyChange(CallsConnectorsProvider.CONTENT_URI, null);

        // Clear the connector contacts from the local database
        SQLiteDatabase db = CacheDatabase.getInstance(activity.getApplicationContext()).getWritableDatabase();
        db.execSQL("DELETE FROM crmContacts");
    }

    /**
     * 30000 ms is 30 s; with 250 ms sleeps the loop ends after about 120 polls at most.
     */
    private final Long timeoutMillis = 30000L;

    /**
     * Emits disconnectCrm with an empty JSON payload and busy-waits for the Ack, returning the
     * parsed first argument, or null on timeout or parse failure.
     */
    private JSONObject requestDisconnect(io.socket.client.Socket socket) {

        AppLogger.logStartDebug();
        waiting = true;
        // No reply to this request (a timeout) must not reuse an earlier request's reply.
        lastResponse = null;
        Long start = System.currentTimeMillis();

        socket.emit("disconnectCrm", new JSONObject(), new io.socket.client.Ack() {

            @Override
            public void call(Object... args) {
                try {
                    // The first acknowledgement argument is turned into a string and reparsed; a
                    // missing or non-JSON argument is caught below and leaves lastResponse null.
                    lastResponse = new JSONObject(args[0].toString());
                    AppLogger.debug("Disconnect response: " + lastResponse.toString());
                } catch (Exception e) {
                    AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                }

                // Cleared even after a parse failure, so the polling loop stops at once instead of
                // running to the timeout.
                waiting = false;
                AppLogger.debug("Finishing receiving response from socket IO");
            }
        });

        // Example: a reply after 1.1 s is seen after the fifth 250 ms sleep; with no reply, the
        // first check past start + 30000 ends the loop.
        while (waiting) {

            // Wait for a response from the server
            SystemClock.sleep(250);

            // But if it has been over 30 seconds timeout the call
            if (System.currentTimeMillis() > (start + timeoutMillis)) {
                AppLogger.warn("Timeout waiting for socket.io server response");
                // A late acknowledgement can still set lastResponse after this returns, but the
                // next request nulls it before emitting.
                waiting = false;
                break;
            }

            AppLogger.debug("Waiting for socket response");
        }

        AppLogger.logEnd();
        return lastResponse;
    }

    //endregion
}

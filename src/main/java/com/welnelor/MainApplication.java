/*
 * Process-wide setup and shared connections: onCreate starts crash reporting, the local databases,
 * the device ID, the notification channels and a manual sync, and the class holds one HTTP client
 * and one socket.io client for the whole process. The socket is built lazily from the "socketio"
 * section of the bundled config.json, only once the user is authenticated, and is connected again
 * whenever it is requested while not connected.
 */
package com.welnelor;

import com.crashlytics.android.Crashlytics;
import com.welnelor.account.AuthPreferences;
import com.welnelor.calls.CallRecordQueueDb;
import com.welnelor.database.CacheDatabase;
import com.welnelor.database.TransactionLogHelper;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.NotificationChannels;

import io.socket.client.Socket;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends android.support.multidex.MultiDexApplication {
    /**
     * Boxed, so it starts as null; SocketManager.connect sets it to false once its connection wait
     * ends.
     */
    public static Boolean socketBusy;

    private static OkHttpClient apiClient;
    /**
     * Static, so one socket is shared by every caller; getSocket fills it on demand.
     */
    private static Socket socket;
    private CallRecordQueueDb callManager;

    /**
     * Returns the parsed asset, or null after logging when the file cannot be read or is not valid
     * JSON.
     */
    private JSONObject readConfig() {
        try {
            InputStream is = getAssets().open("config.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String json = new String(buffer, StandardCharsets.UTF_8);

            JSONObject config = new JSONObject(json);

            return config;
        } catch (IOException | JSONException ex) {
            AppLogger.error("Failed reading config.json");
            ex.printStackTrace();
        }

        return null;
    }

    public static OkHttpClient getApiClient() {
        if (MainApplication.apiClient == null) {
            MainApplication.apiClient = new OkHttpClient();
        }

        return MainApplication.apiClient;
    }

    public CallRecordQueueDb getCallManager() {
        return callManager;
    }

    public Socket getSocket() {
        if (socket == null) {
            // No socket is made for a signed-out user and null is returned; since socket stays
            // null, a call after sign-in tries again.
            if(!(new AuthPreferences(this)).getAuthenticated()) {
                AppLogger.info("Not authenticated, not returning a socket");
                return null;
            }
            try {
                JSONObject config = readConfig();
                if (config != null && config.has("socketio")) {
                    socket = SocketManager.createClient(this, config.getJSONObject("socketio"));
                } else {
                    AppLogger.error("Socket IO details not found in configuration");
                }
            } catch (JSONException e) {
                AppLogger.error("Socket IO details not found in configuration");
                e.printStackTrace();
            }
        }
        // This also runs for a socket just built, because createClient does not connect it; that
        // first connect fires the handler that sends the saved token.
        if(socket != null && !socket.connected()) {
            socket.connect(); // Reconnect
        }

        return socket;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        io.fabric.sdk.android.Fabric.with(this, new Crashlytics());

        AppLogger.verbose("onCreate");

        callManager = new CallRecordQueueDb(this);

        // Initialize CacheDatabase here
        CacheDatabase.getInstance(getApplicationContext()).getReadableDatabase();

        // Initialize TransactionLogHelper here
        TransactionLogHelper.getInstance(getApplicationContext());

        CacheSyncAdapter.getOrCreateDeviceId(getBaseContext());

        // The result is discarded; the call only starts the connection early for a user already
        // signed in.
        getSocket(); // Check to see if a socket needs to be initialized try and connect

        // Create Notification Channels
        NotificationChannels.createChannels(getApplicationContext());

        CacheSyncAdapter.requestManualSync(this);
    }

    public static void setUserEmail(String email) {
        Crashlytics.setUserEmail(email);
    }

}

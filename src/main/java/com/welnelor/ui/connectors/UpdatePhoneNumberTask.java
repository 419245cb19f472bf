/*
 * Sends the phone number stored in AuthPreferences to the server over the application's socket,
 * and closes the activity once the server confirms it. doInBackground builds the payload, emits
 * updatePhoneNumber and returns at once. The acknowledgement runs on the socket thread and posts
 * finish to the UI thread. A rejected or unreadable reply is only logged, and the activity stays
 * open.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.os.AsyncTask;

import com.welnelor.MainApplication;
import com.welnelor.account.AuthPreferences;
import com.welnelor.utility.AppLogger;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePhoneNumberTask extends AsyncTask<String, String, String> {

    private WeakReference<Activity> activityRef;

    public UpdatePhoneNumberTask(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(String... args) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return null;
        }

        //-- Initialise the socket.
        final Socket socketClient = getSocket();

        AuthPreferences authPreferences = new AuthPreferences(activity);

        JSONObject params = new JSONObject();
        // A JSONException is swallowed and the event is still sent. If getNumber returns null, the
        // key is omitted, because put with null removes it.
        try {
            params.put("number", authPreferences.getNumber());
            AppLogger.debug("Saving user number as " + authPreferences.getNumber());
        } catch (JSONException ex) {
            ex.getMessage();
        }

        socketClient.emit("updatePhoneNumber", params, new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject obj = new JSONObject(args[0].toString());
                    AppLogger.debug("Socket response: " + obj.toString());

                    // Only a Boolean true succeeds. On failure, a missing message key makes get
                    // throw, and the catch logs it instead.
                    if (obj.get("success").equals(true)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                    } else {
                        AppLogger.error(obj.get("message").toString());
                    }
                } catch (Exception e) {
                    AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                }

                AppLogger.debug("Finishing receiving response from socket IO");
            }
        });

        return null;
    }

    /**
     * Dereferences the weak reference directly; it runs only after the null check in
     * doInBackground.
     */
    private Socket getSocket() {
        MainApplication app = (MainApplication) activityRef.get().getApplicationContext();
        return app.getSocket();
    }
}

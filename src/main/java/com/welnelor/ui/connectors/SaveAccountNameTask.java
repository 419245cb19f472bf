/*
 * Pushes the user's stored name to the server and, on acknowledgement, shows whether it was saved.
 * doInBackground posts the saving message, builds a one-field payload from UserPreferences, emits
 * updateUserName and returns at once. The acknowledgement callback runs on the socket's thread, so
 * every view change is posted with runOnUiThread.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import com.welnelor.MainApplication;
import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.utility.AppLogger;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the stored user name over the socket held by the application and reports progress in
 * account_message. activityRef and finishOnSave are both held per instance, so each task
 * reports to its own activity.
 */
public class SaveAccountNameTask extends AsyncTask<String, String, String> {

    private WeakReference<Activity> activityRef;
    /**
     * Unboxed inside the success runnable, so it must not be null; true closes the activity once
     * the name is saved.
     */
    private Boolean finishOnSave;

    public SaveAccountNameTask(Activity activity, Boolean finishOnSave) {
        activityRef = new WeakReference<>(activity);
        this.finishOnSave = finishOnSave;
    }

    @Override
    protected String doInBackground(String... args) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return null;
        }

        //-- Set loading message
        final TextView accountMessage = (TextView) activity.findViewById(R.id.account_message);

        //-- Initialise the socket.
        final Socket socketClient = getSocket();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountMessage.setText(R.string.saving);
            }
        });

        //-- Get the user details
        UserPreferences userPreferences = new UserPreferences(activity);

        // A JSONException here is swallowed, so the event is still emitted, possibly with an empty
        // payload.
        JSONObject params = new JSONObject();
        try {
            params.put("name", userPreferences.getName());
        } catch (JSONException ex) {
            ex.getMessage();
        }

        socketClient.emit("updateUserName", params, new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject obj = new JSONObject(args[0].toString());
                    AppLogger.debug("Socket response: " + obj.toString());

                    // Only a Boolean true counts as success; anything else, including the string
                    // "true", takes the failure branch.
                    if (obj.get("success").equals(true)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                accountMessage.setText(R.string.account_saved);

                                if (finishOnSave) {

                                    activity.finish();
                                }

                            }
                        });
                    } else {
                        // If the response lacks message, get throws and the catch below still
                        // shows account_not_saved. Every failed or unreadable reply therefore ends
                        // with that text.
                        AppLogger.error(obj.get("message").toString());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                accountMessage.setText(R.string.account_not_saved);
                            }
                        });
                    }
                } catch (Exception e) {
                    AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountMessage.setText(R.string.account_not_saved);
                        }
                    });
                }

                AppLogger.debug("Finishing receiving response from socket IO");
            }
        });

        return null;
    }

    /**
     * Dereferences the weak reference directly. It is called after the null check in
     * doInBackground and would throw if the activity had already been collected.
     */
    private Socket getSocket() {
        MainApplication app = (MainApplication) activityRef.get().getApplicationContext();
        return app.getSocket();
    }
}

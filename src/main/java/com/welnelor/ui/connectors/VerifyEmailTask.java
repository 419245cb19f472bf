/*
 * Asks the server to send a verification email for the stored username over a one-off socket
 * connection, then updates the screen. doInBackground connects with the socketio section of the
 * config, emits requestVerifyEmail and returns. The acknowledgement disconnects and posts a UI
 * update chosen by the static emailSent flag, read when the reply arrives. Once markEmailSent has
 * been called, the header and body switch to the sent text and the resend button is hidden. Before
 * that, account_message is cleared and a check-email toast is shown.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.SocketManager;
import com.welnelor.account.UserPreferences;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.ToastHelper;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyEmailTask extends AsyncTask<String, String, String> {

    /**
     * Static, so after markEmailSent it stays true for every later task in the process. It is read
     * only when a reply arrives, so setting it after execute still affects a pending reply.
     */
    static Boolean emailSent = false;
    /**
     * config and activityRef are static as well; constructing another task replaces them for any
     * task that has not yet run.
     */
    private static JSONObject config;
    private static WeakReference<Activity> activityRef;

    public VerifyEmailTask(Activity activity, JSONObject config) {
        activityRef = new WeakReference<>(activity);
        this.config = config;
    }

    public void markEmailSent() {
        this.emailSent = true;
    }

    @Override
    protected String doInBackground(String... args) {
        final Activity activity = activityRef.get();

        if (activity != null) {
            final TextView accountMessage = (TextView) activity.findViewById(R.id.account_message);

            UserPreferences userPreferences = new UserPreferences(activity);

            try {
                // Get socket IO account from settings object
                if (config != null && config.has("socketio")) {
                    // Reached only when config holds socketio; otherwise nothing is sent and only
                    // an error is logged.
                    final JSONObject socketConfig = config.getJSONObject("socketio");

                    JSONObject params = new JSONObject();
                    // A JSONException is swallowed and the request still goes out; a null username
                    // leaves the key out of the payload.
                    try {
                        params.put("username", userPreferences.getUsername());
                    } catch (JSONException ex) {
                        ex.getMessage();
                    }
                    SocketManager socketManager = new SocketManager();

                    final Socket socketClient = socketManager.connect(socketConfig);

                    if (socketClient != null) {
                        socketClient.emit("requestVerifyEmail", params, new Ack() {
                            @Override
                            public void call(Object... args) {
                                try {
                                    // The connection is closed as soon as any reply arrives. The
                                    // reply's content is never inspected, so every acknowledgement
                                    // is treated as the email having been requested.
                                    socketClient.disconnect();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (emailSent) {
                                                TextView verifyEmailHeader = (TextView) activity.findViewById(R.id.verifyEmailHeader);
                                                TextView verifyEmailBody = (TextView) activity.findViewById(R.id.verifyEmailBody);
                                                Button resendVerificationButton = (Button) activity.findViewById(R.id.verifyEmailButton);

                                                // All three views must exist in the current layout;
                                                // otherwise nothing changes.
                                                if(verifyEmailHeader != null && verifyEmailBody != null && resendVerificationButton != null) {
                                                    verifyEmailHeader.setText(R.string.email_sent);
                                                    verifyEmailBody.setText(R.string.check_email_for_next_step);
                                                    resendVerificationButton.setVisibility(View.GONE);
                                                }

                                            } else {
                                                //Display the toast.
                                                accountMessage.setText("");
                                                LayoutInflater inflater = LayoutInflater.from(activity);
                                                View layout = inflater.inflate(
                                                        R.layout.toast_flag,
                                                        (ViewGroup) activity.findViewById(R.id.toast_flag_container));
                                                ToastHelper.getInstance();

                                                AppUtils.logSelectContent(activity, R.id.verifyEmailButton, R.string.firebase_verification_email_resent, R.string.firebase_click);
                                                ToastHelper.showToast(activity, layout, R.string.check_email);

                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // Only disconnect and the posting of the Runnable can throw
                                    // here. Exceptions inside the Runnable happen later on the UI
                                    // thread, and this block does not catch them.
                                    AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                                    accountMessage.setText(R.string.something_went_wrong);
                                }
                            }
                        });
                    } else {
                        AppLogger.error("Socket IO failed to establish a connection");
                    }
                } else {
                    AppLogger.error("Socket IO details not found in configuration");
                }

            } catch (JSONException e) {
                // Reached when socketio exists in config but is not a JSON object.
                AppLogger.logException(e);
            }

        }

        return null;
    }
}

/*
 * Sends a trial or upgrade request, named by the caller, over the application's Socket.IO
 * connection and shows the outcome on screen. doInBackground gets the socket through the weakly
 * held activity and calls sendTrialRequest. That method emits the request with a fixed
 * product_code and polls until the acknowledgement callback or a 30-second timeout clears waiting;
 * the socket is then closed. On a success flag it stores the returned features, shows a toast and,
 * for requestConnectorTrial only, opens the OAuth2 activity; otherwise it reveals the screen's
 * error view. The activity reference and the reply are static, so all instances share them.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelor.MainApplication;
import com.welnelor.R;
import com.welnelor.account.AppPreferences;
import com.welnelor.ui.ZohoOAuth2Activity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.ToastHelper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TrialUpgradeTask extends AsyncTask<String, String, String> {

    //region Fields

    private String requestName;
    /**
     * Set true by sendTrialRequest and cleared by the acknowledgement callback or the timeout.
     */
    private Boolean waiting;
    /**
     * Static, so each new task replaces the activity that every instance sees.
     */
    private static WeakReference<Activity> activityRef;
    /**
     * Static reply slot written by the acknowledgement callback; null means no reply or one that
     * could not be parsed.
     */
    private static JSONObject trialResponse;
    /**
     * 30000 ms, polled every 250 ms, so at most about 120 polls.
     */
    private final static Long TIMEOUT_MS = 30000L;

    //endregion

    //region Constructors

    public TrialUpgradeTask(Activity activity, String requestName) {

        activityRef = new WeakReference<>(activity);
        // Used as the emitted event name; requestConnectorTrial also selects the trial toast and
        // the OAuth2 step.
        this.requestName = requestName;
    }

    //endregion

    //region Private and Protected Methods

    private io.socket.client.Socket getSocket() {
        Activity activity = activityRef.get();
        MainApplication mainApplication = (MainApplication) activity.getApplicationContext();
        return mainApplication.getSocket();
    }

    //endregion

    //region Public Methods

    @Override
    protected String doInBackground(String... args) {

        // Final so the UI-thread runnables below can capture it.
        final Activity activity = activityRef.get();

        AppLogger.debug("Request being sent: " + requestName);

        io.socket.client.Socket socket = getSocket();

        JSONObject obj = null;
        if (socket != null) {
            // Blocks this worker thread until a reply arrives or the timeout passes.
            obj = sendTrialRequest(socket, requestName);
            // Closed after the request whether or not a reply arrived.
            socket.disconnect();
        }

        if (obj != null) {
            AppLogger.debug(obj.toString());
        } else {
            AppLogger.error("Trial/Upgrade response was null");
            // With no reply nothing is shown on screen; only the log records it.
            return null;
        }

        try {
            // getBoolean throws JSONException when success is missing or not convertible to a
            // boolean, which lands in the catch and shows nothing.
            boolean success = obj.getBoolean("success");
            if (success) {

                // Cache the returned features in our preferences
                new AppPreferences(activity).setFeatures(obj.optJSONObject("features"));

                // Show a toast message
                AppLogger.debug("Trial/Upgrade was successful");

                // UI work must run on the main thread, so the toast and the navigation are posted
                // there from the worker.
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // The custom toast view is inflated against the activity's toast
                        // container, and any toast already showing is cancelled first.
                        View toastView = LayoutInflater.from(activity).inflate(R.layout.toast_flag, (ViewGroup) activity.findViewById(R.id.toast_flag_container));
                        ToastHelper.cancelToast();
                        // Example: requestConnectorTrial gives the trial-started text; any other
                        // request name gives the check-inbox text.
                        int toastTextId = requestName.equals("requestConnectorTrial") ? R.string.zoho_free_trial_started : R.string.zoho_check_inbox;

                        ToastHelper.showToast(activity, toastView, toastTextId);

                        // If it is a trial, now we should navigate to the OAuth2 Activity
                        if (requestName.equals("requestConnectorTrial")) {

                            // Get the extras from the activity intent, we will add them to the subsequent call
                            Intent intent = new Intent(activity, ZohoOAuth2Activity.class);
                            // Only call_client_id is carried over from the current intent; a
                            // missing bundle or key just leaves it out.
                            Bundle bundle = activity.getIntent().getExtras();
                            if (bundle != null && bundle.get("call_client_id") != null)
                                intent.putExtra("call_client_id", bundle.getString("call_client_id"));

                            // Request code 1, so the result returns to this activity's
                            // onActivityResult.
                            activity.startActivityForResult(intent, 1);
                        }
                    }
                });

            } else {
                // Failure is shown by making the layout's errorMessage view visible.
                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        // Activate the error on the screen
                        TextView tv = (TextView) activity.findViewById(R.id.errorMessage);
                        tv.setVisibility(View.VISIBLE);
                    }
                });

                AppLogger.error("We didn't receive a success, something went wrong");
            }
        } catch(JSONException e) {
            AppLogger.error("Exception thrown processing the disconnect response: " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds a payload with product_code, emits it under requestName and busy-waits for the Ack,
     * returning the parsed reply, or null on timeout or parse failure.
     */
    private JSONObject sendTrialRequest(io.socket.client.Socket socket, final String requestName) {

        AppLogger.logStartDebug();
        waiting = true;
        // No reply to this request (a timeout) must not reuse an earlier request's reply.
        trialResponse = null;
        Long start = System.currentTimeMillis();

        JSONObject req = new JSONObject();

        try {
            // The product code is the same for every request name.
            req.put("product_code", "zoho-welnelor");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLogger.debug("Request being sent: " + requestName);

        socket.emit(requestName, req, new io.socket.client.Ack() {

            @Override
            public void call(Object... args) {
                try {
                    // The first acknowledgement argument is reparsed; a missing or non-JSON
                    // argument is caught below and leaves trialResponse null.
                    trialResponse = new JSONObject(args[0].toString());
                    AppLogger.debug("Trial/upgrade response: " + trialResponse.toString());
                } catch (Exception e) {
                    AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                }

                // Cleared even after a parse failure, so the loop stops at once instead of running
                // to the timeout.
                waiting = false;
                AppLogger.debug("Finishing receiving response from socket IO");
            }
        });

        // Example: a reply after 0.6 s is seen after the third 250 ms sleep; with no reply, the
        // first check past start + 30000 ends the loop.
        while (waiting) {

            // Wait for a response from the server
            SystemClock.sleep(250);

            // But if it has been over X seconds timeout the call
            if (System.currentTimeMillis() > (start + TIMEOUT_MS)) {
                AppLogger.warn("Timeout waiting for socket.io server response");
                // A late acknowledgement can still set trialResponse after this returns; the next
                // request nulls it before emitting.
                waiting = false;
                break;
            }

            AppLogger.debug("Waiting for socket response");
        }

        AppLogger.logEnd();
        return trialResponse;
    }

    //endregion
}

/*
 * Registers a new account over a fresh socket connection and routes the user onward based on the
 * server's reply. The setters must be called before execute, because doInBackground copies the
 * static fields into the payload only when it runs. doInBackground first clears stored features
 * and the cache database, then builds the payload from those fields and device details and emits
 * signup. The acknowledgement runs on the socket's thread. With a token, it saves the session and
 * user data, starts syncing and opens the next screen; otherwise it resets the form or sends the
 * user to login or a landing screen. showProgress, hideProgress and resetUi post their view
 * changes to the UI thread so that callback can call them.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.SocketManager;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.AuthPreferences;
import com.welnelor.account.NotificationPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.database.CacheDatabase;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.ImportingActivity;
import com.welnelor.ui.LoginActivity;
import com.welnelor.ui.NewAccountLandingActivity;
import com.welnelor.ui.NumberActivity;
import com.welnelor.ui.PermissionsActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.DeviceInfo;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpTask extends AsyncTask<String, String, String> {

    /**
     * All fields are static, so every SignUpTask shares them. A new construction or setter call
     * replaces the values that any pending task will read.
     */
    private static WeakReference<Activity> activityRef;
    private static JSONObject config;
    /**
     * Sent as trackingid and stays 0 unless setTrackingId is called.
     */
    private static Long trackingId = 0L;
    private static String username;
    private static String password;
    private static String language;

    /**
     * @param activity used to instantiate a WeakReference so this can be used in Android lifecycle
     * @param config   JSONObject containing the data needed to connect to the socket server
     */
    public SignUpTask(Activity activity, JSONObject config) {
        activityRef = new WeakReference<>(activity);
        this.config = config;
    }

    /**
     * Lets the acknowledgement callback and the LoginActivity extra read the username used for
     * this signup; it is null until setUsername is called.
     */
    static String getUsername() {
        return username;
    }

    /**
     * Reads activityRef without a null check, so it relies on the activity still being alive. The
     * view change is posted because the socket callback thread also calls this.
     */
    private void hideProgress() {
        final Activity activity = activityRef.get();
        final TextView messageView = (TextView) activity.findViewById(R.id.progressMessage);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageView.setText("");
                messageView.setVisibility(View.GONE);
            }
        });
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Sets the submit button to be enabled again.
     */
    private void resetUi() {
        // resetUi runs on every failure path and after each successful redirect. When it is called
        // from the UI thread, its posted runnables run at once.
        final Activity activity = activityRef.get();
        final Button hiddenButton = (Button) activity.findViewById(R.id.hiddenButton);

        if (hiddenButton != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    hiddenButton.setEnabled(true);
                }
            });
        }

        hideProgress();
    }

    /**
     * Unset string fields are left out of the payload, because JSONObject.put with a null value
     * removes the key.
     */
    public void setTrackingId(Long trackingId) {
        this.trackingId = trackingId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Disables the submit button.
     */
    public void disableButton() {
        // Unlike resetUi, this touches the button directly rather than posting, so it must run on
        // the UI thread.
        Button button = (Button) activityRef.get().findViewById(R.id.hiddenButton);
        if (button != null) {
            button.setEnabled(false);
        }
    }

    /**
     * messageId is a string resource id; the text is set and the view shown in one posted step.
     */
    private void showProgress(final Integer messageId) {
        final Activity activity = activityRef.get();
        final TextView messageView = (TextView) activity.findViewById(R.id.progressMessage);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                messageView.setText(messageId);
                messageView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected String doInBackground(String... args) {
        final Activity activity = activityRef.get();
        // With the activity gone there is nothing to report to, so nothing is reset, cleared or
        // sent.
        if (activity == null) {
            return null;
        }
        // Stored features and the cache database are cleared before any network call, so they are
        // empty even if signup later fails. Features are filled again only from a successful
        // response.
        AppPreferences appPreferences = new AppPreferences(activity);
        appPreferences.setFeatures(new JSONObject()); // reset

        CacheDatabase.getInstance(activity).reset();

        if (activity != null) {
            try {
                // Get socket IO account from settings object
                if (config != null && config.has("socketio")) {
                    // Reached only when config holds socketio; without it the form is reset and no
                    // event is sent.
                    final JSONObject socketConfig = config.getJSONObject("socketio");
                    JSONObject params = new JSONObject();
                    JSONObject source = new JSONObject();
                    JSONObject platform = new JSONObject();
                    JSONObject project = new JSONObject();
                    // A JSONException while filling the payload is swallowed. Signup is then still
                    // attempted with whatever fields were added before the failure.
                    try {
                        params.put("trackingid", trackingId);
                        params.put("username", username);
                        params.put("password", password);
                        params.put("country", DeviceInfo.getCountry());
                        params.put("timezone", DeviceInfo.getTimezone());
                        params.put("language", language);
                        source.put("device", DeviceInfo.getDevice(activity));
                        platform.put("name", DeviceInfo.getPlatformName());
                        platform.put("version", DeviceInfo.getPlatformVersion());
                        source.put("platform", platform);
                        project.put("name", "WELNELOR Mobile");
                        project.put("version", DeviceInfo.getAppVersion(activity));
                        source.put("project", project);
                        params.put("source", source);
                    } catch (JSONException ex) {
                        ex.getMessage();
                    }
                    // Progress is shown before connecting, so the message is visible while
                    // SocketManager opens the connection. A null socket is treated as a failed
                    // connection: it is logged and the form is reset.
                    showProgress(R.string.connecting);
                    SocketManager socketManager = new SocketManager();
                    final Socket socketClient = socketManager.connect(socketConfig);
                    if (socketClient != null) {
                        socketClient.emit("signup", params, new Ack() {
                            @Override
                            public void call(Object... args) {
                                try {
                                    // The reply is re-parsed from its string form. An empty args
                                    // array or a non-JSON reply throws here and ends in the catch
                                    // below.
                                    JSONObject obj = new JSONObject(args[0].toString());
                                    // Mask the session token before logging the response
                                    JSONObject loggedResponse = new JSONObject(obj.toString());
                                    if (loggedResponse.has("token")) {
                                        loggedResponse.put("token", "***");
                                    }
                                    AppLogger.debug("Socket response: " + loggedResponse.toString());

                                    // getBoolean throws when success is missing or is neither a
                                    // boolean nor a boolean string, and the catch below then
                                    // resets the form.
                                    if (obj.getBoolean("success")) {
                                        AppUtils.logSelectContent(activity, R.id.submit, R.string.firebase_new_account_created, R.string.firebase_click);
                                        if (obj.has("token")) {
                                            if (!obj.isNull("token")) {
                                                AppLogger.debug("SignUp Component: Token found, will redirect and log in");
                                                AuthPreferences authPreferences = new AuthPreferences(activity);
                                                UserPreferences userPreferences = new UserPreferences(activity);
                                                NotificationPreferences notificationPreferences = new NotificationPreferences(activity);
                                                // The session is written with the already stored
                                                // number and the username from setUsername, before
                                                // any user fields are parsed. If user or its
                                                // preferences.notifications object is missing, the
                                                // exception reaches the catch after the session has
                                                // been saved.
                                                authPreferences.saveSession(true, obj.getString("token"), authPreferences.getNumber(), getUsername());
                                                userPreferences.loadFromJson(obj.getJSONObject("user"));
                                                notificationPreferences.loadFromJson(obj.getJSONObject("user").getJSONObject("preferences").getJSONObject("notifications"));

                                                // features is optional; optJSONObject yields null
                                                // when the value is not an object.
                                                if (obj.has("features")) {
                                                    appPreferences.setFeatures(obj.optJSONObject("features"));
                                                }

                                                //Now sync the user, then redirect
                                                CacheSyncAdapter.enablePeriodicSync(activity);
                                                // Sync is enabled and requested on every token path,
                                                // whichever screen follows.
                                                CacheSyncAdapter.requestManualSync(activity);


                                                // Routing: PermissionsActivity when
                                                // lacksPhonePermissions returns true; otherwise
                                                // NumberActivity (with "import") if no number is
                                                // stored; otherwise ImportingActivity. Only the last
                                                // two clear the back stack.
                                                if (PermissionsActivity.lacksPhonePermissions(activity.getApplicationContext())) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(activity, PermissionsActivity.class);
                                                            intent.putExtra("from_login", false);
                                                            activity.startActivity(intent);
                                                            resetUi();
                                                        }
                                                    });
                                                } else if (!authPreferences.hasPhoneNumber()) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(activity, NumberActivity.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            intent.putExtra("import", true);
                                                            activity.startActivity(intent);
                                                            resetUi();
                                                        }
                                                    });
                                                } else {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(activity, ImportingActivity.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            activity.startActivity(intent);
                                                            resetUi();
                                                        }
                                                    });
                                                }

                                                // Posted after the routing runnable, so the UI
                                                // thread starts the next activity before this one
                                                // finishes. PermissionsActivity is opened without
                                                // clearing the task, yet the signup screen still
                                                // closes here.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.finish();
                                                    }
                                                });


                                            } else {
                                                // The token key exists but is null. No session is
                                                // saved; the user goes to NewAccountLandingActivity
                                                // in a new, cleared task, and this screen closes.
                                                AppLogger.debug("Signup Component: No token found.");
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        resetUi();
                                                        Intent intent = new Intent(activity, NewAccountLandingActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        activity.startActivity(intent);
                                                        activity.finish();
                                                    }
                                                });
                                            }
                                        } else {
                                            // A success reply without any token key only resets
                                            // the form and leaves the user on this screen.
                                            resetUi();
                                            AppLogger.debug("Signup Component: No token found.");
                                        }
                                    } else {
                                        // On failure, the server's messages array is copied into a
                                        // String array, and only its first entry decides the
                                        // route.
                                        if (obj.has("messages")) {
                                            AppLogger.debug("Signup Component: Server error, display message.");

                                            JSONArray jsonMessages = obj.getJSONArray("messages");
                                            // An empty messages array gives an empty String array,
                                            // so messages[0] below throws and the outer catch
                                            // resets the form.
                                            String[] messages = new String[jsonMessages.length()];
                                            for (int i = 0; i < jsonMessages.length(); i++) {
                                                messages[i] = jsonMessages.getString(i);
                                            }

                                            // Only these two exact texts open the login screen.
                                            // Any other message only resets the UI.
                                            if (messages[0].equals("Validate Email Address")
                                                    || messages[0].equals("An account with that email already exists")) {
                                                AppLogger.debug("Socket error: " + messages[0]);

                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        resetUi();

                                                        AppUtils.logSelectContent(activity, R.id.usernameField, R.string.firebase_account_already_exists, R.string.firebase_submit);

                                                        // Unlike the success paths, this screen is not
                                                        // finished here; the username and isLogin extras are
                                                        // passed to LoginActivity.
                                                        Intent intent = new Intent(activity, LoginActivity.class);
                                                        intent.putExtra("username", getUsername());
                                                        intent.putExtra("isLogin", true);

                                                        activity.startActivity(intent);
                                                    }
                                                });
                                            } else {
                                                resetUi();
                                            }
                                        } else {
                                            AppLogger.debug("Signup Component: Server error, no message to display.");
                                            resetUi();
                                        }

                                    }
                                } catch (Exception e) {
                                    // Any parse or lookup failure in the reply ends here with the
                                    // form reset, including missing keys and an empty messages
                                    // array.
                                    resetUi();
                                    AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                                }
                            }
                        });
                    } else {
                        AppLogger.debug("Unable to initialise socket");
                        resetUi();
                    }
                } else {
                    AppLogger.error("Socket IO details not found in configuration");
                    resetUi();
                }
            } catch (JSONException e) {
                // Outside the callback, the only JSONException source left is
                // getJSONObject("socketio"), when socketio exists but is not an object.
                resetUi();
                AppLogger.logException(e);
            }
        }

        // Returns at once; every outcome is handled in the acknowledgement callback, not in
        // onPostExecute.
        return null;
    }

}

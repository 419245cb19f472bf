/*
 * Sets a new password for a reset token passed in the launching intent. onCreate loads the
 * "socketio" section of the app config and signs out any current user. It then wires the toolbar,
 * live rule indicators on the password field and the change button. The button validates both
 * password fields, builds resetParams from the password, the token and createKey, and runs
 * ResetPasswordTask. That task opens its own socket and emits "resetPassword". On success it
 * stores the returned login and opens NumberActivity or MainActivity; on failure it shows the
 * server's message. socketConfig, token and resetParams carry state from onCreate and the button
 * into the task.
 */
package com.welnelor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.MainApplication;
import com.welnelor.R;
import com.welnelor.account.AuthPreferences;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.SocketManager;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.ToastHelper;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity {
    /**
     * Whole app config from AppUtils.loadConfig; socketConfig keeps only its "socketio" object for
     * SocketManager.connect.
     */
    JSONObject config;
    JSONObject socketConfig;
    /**
     * Built by the change button just before ResetPasswordTask runs, and read on its background
     * thread.
     */
    JSONObject resetParams;

    Context context;

    /**
     * Reset token from the "token" extra; it stays null when the intent has no extras and is then
     * sent as null.
     */
    String token;

    /**
     * Shows both local validation messages and the server's failure message.
     */
    TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_forgot_password);

        // Application context, used for preferences, sync calls and the MainApplication cast
        // below.
        context = getApplicationContext();
        messageView = (TextView) this.findViewById(R.id.resetMessage);

        this.config = AppUtils.loadConfig(this.getApplicationContext());

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {
            this.token = extras.getString("token");
            AppLogger.debug("Found token");
        }

        /**
         * Load the socketio configuration into a JSONObject
         */
        try {
            // With no config or no "socketio" key, socketConfig stays null and that null is later
            // passed to connect.
            if (this.config != null && this.config.has("socketio")) {
                this.socketConfig = this.config.getJSONObject("socketio");
            } else {
                AppLogger.error("Socket IO details not found in configuration");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AuthPreferences authPreferences = new AuthPreferences(context);

        // Any signed-in session is torn down before the reset: sync is disabled, cached data
        // cleared, the shared app socket disconnected and auth preferences cleared. The disconnect
        // casts the application context to MainApplication.
        if (authPreferences.getAuthenticated()) {
            AppLogger.debug("Log user out");

            CacheSyncAdapter.disableSync(context);
            CacheSyncAdapter.clearAllData(context);

            ((MainApplication) context).getSocket().disconnect();

            AuthPreferences.clearAll(context);
        }

        //Setup the toolbar
        final ImageButton backButton = (ImageButton) this.findViewById(R.id.toolbarBackButton);
        final TextView toolbarText = (TextView) this.findViewById(R.id.toolbarText);
        if (null != toolbarText) {
            toolbarText.setText(R.string.choose_password);
        }
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    ForgotPasswordActivity.this.finish();
                }

            });
        }

        final EditText passwordText = (EditText) this.findViewById(R.id.password);
        if (null != passwordText) {
            // Recomputes all three rule indicators on every change. A rule that is met turns gray
            // with a check icon; an unmet rule turns cinnabar with a bullet icon.
            passwordText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    final TextView firstRuleText = (TextView) ForgotPasswordActivity.this.findViewById(R.id.passwordRuleOne);
                    final ImageView firstRuleImage = (ImageView) ForgotPasswordActivity.this.findViewById(R.id.passwordRuleOneImage);
                    if (firstRuleText != null && firstRuleImage != null) {
                        // Length rule: "abc12345" has 8 characters and passes, "abc1234" has 7 and
                        // fails.
                        if (s.length() >= 8) {
                            firstRuleText.setTextColor(ForgotPasswordActivity.this.getResources().getColor(R.color.welnelor_gray));
                            firstRuleImage.setImageResource(R.drawable.validation_check_icon);
                        } else {
                            firstRuleText.setTextColor(ForgotPasswordActivity.this.getResources().getColor(R.color.welnelor_cinnabar));
                            firstRuleImage.setImageResource(R.drawable.validation_bullet_icon);
                        }
                    }

                    final TextView secondRuleText = (TextView) ForgotPasswordActivity.this.findViewById(R.id.passwordRuleTwo);
                    final ImageView secondRuleImage = (ImageView) ForgotPasswordActivity.this.findViewById(R.id.passwordRuleTwoImage);
                    if (secondRuleText != null && secondRuleImage != null) {
                        // matches() needs the whole input to match, so the .* on each side means a
                        // digit or symbol anywhere is enough. \W is any character that is not a
                        // letter, digit or underscore, so "pass!" has a symbol but "pass_" does
                        // not.
                        Pattern numberPattern = Pattern.compile(".*\\d.*");
                        Pattern specialPattern = Pattern.compile(".*\\W.*");
                        Matcher numberMatch = numberPattern.matcher(s);
                        Matcher specialMatch = specialPattern.matcher(s);
                        boolean hasNumber = numberMatch.matches();
                        boolean hasSpecial = specialMatch.matches();

                        // Either a digit or a symbol satisfies this rule; "password1" and
                        // "password!" both pass, "password" fails.
                        if (hasNumber || hasSpecial) {
                            secondRuleText.setTextColor(ForgotPasswordActivity.this.getResources().getColor(R.color.welnelor_gray));
                            secondRuleImage.setImageResource(R.drawable.validation_check_icon);
                        } else {
                            secondRuleText.setTextColor(ForgotPasswordActivity.this.getResources().getColor(R.color.welnelor_cinnabar));
                            secondRuleImage.setImageResource(R.drawable.validation_bullet_icon);
                        }
                    }

                    final TextView thirdRuleText = (TextView) ForgotPasswordActivity.this.findViewById(R.id.passwordRuleThree);
                    final ImageView thirdRuleImage = (ImageView) ForgotPasswordActivity.this.findViewById(R.id.passwordRuleThreeImage);
                    if (thirdRuleText != null && thirdRuleImage != null) {
                        // Needs at least one ASCII lowercase and one ASCII uppercase letter:
                        // "Passw" passes, "passw" fails, and accented letters count for neither.
                        Pattern lowerCasePattern = Pattern.compile(".*[a-z].*");
                        Pattern upperCasePattern = Pattern.compile(".*[A-Z].*");
                        Matcher lowerCaseMatch = lowerCasePattern.matcher(s);
                        Matcher upperCaseMatch = upperCasePattern.matcher(s);
                        boolean hasLowerCase = lowerCaseMatch.matches();
                        boolean hasUpperCase = upperCaseMatch.matches();

                        if (hasLowerCase && hasUpperCase) {
                            thirdRuleText.setTextColor(ForgotPasswordActivity.this.getResources().getColor(R.color.welnelor_gray));
                            thirdRuleImage.setImageResource(R.drawable.validation_check_icon);
                        } else {
                            thirdRuleText.setTextColor(ForgotPasswordActivity.this.getResources().getColor(R.color.welnelor_cinnabar));
                            thirdRuleImage.setImageResource(R.drawable.validation_bullet_icon);
                        }
                    }
                }

                // Only onTextChanged updates the indicators; the other two callbacks do nothing.
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        final Button changePasswordButton = (Button) this.findViewById(R.id.changePasswordButton);
        if (null != changePasswordButton) {
            changePasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logStartDebug();
                    final EditText passwordText = (EditText) ForgotPasswordActivity.this.findViewById(R.id.password);
                    final EditText newPassword2 = (EditText) ForgotPasswordActivity.this.findViewById(R.id.newPassword2);
                    boolean validForm = false;

                    // Validates the password against the confirmation field. The result holds
                    // either "success" or a "message", which is the literal "Scored" or a string
                    // resource id read with getInt.
                    JSONObject validatePassword = AppUtils.validatePassword(true, passwordText.getText().toString(), false, newPassword2.getText().toString());
                    // Clears the previous message so only the latest validation result shows.
                    messageView.setText("");
                    try {
                        if (validatePassword.has("success") && validatePassword.getBoolean("success")) {
                            validForm = true;
                        } else {
                            // A "Scored" message shows the generic not-valid text; any other
                            // message is treated as a string resource id.
                            if (validatePassword.get("message") == "Scored") {
                                messageView.setText(R.string.not_valid_password);
                            } else {
                                messageView.setText(validatePassword.getInt("message"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (validForm) {
                        try {
                            resetParams = new JSONObject();
                            resetParams.put("password", passwordText.getText().toString());
                            resetParams.put("token", token);
                            // createKey is sent as true with every reset request.
                            resetParams.put("createKey", true);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        // Each valid tap starts a new task, so repeated taps send separate reset
                        // requests.
                        ResetPasswordTask task = new ResetPasswordTask();
                        task.execute();
                    }
                    AppLogger.logEnd();
                }
            });
        }
    }

    /**
     * Sends resetParams over a fresh socket connection and handles the server's acknowledgement.
     */
    public class ResetPasswordTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            final SocketManager socketManager = new SocketManager();
            // A separate connection built from socketConfig, not the app socket that onCreate
            // disconnected.
            final Socket client = socketManager.connect(ForgotPasswordActivity.this.socketConfig);

            // If no connection is made, nothing is sent and the user sees no message.
            if (client != null) {
                // emit returns at once and doInBackground returns before the reply. The Ack
                // callback runs later on a socket thread, so all view work inside it goes through
                // runOnUiThread.
                client.emit("resetPassword", ForgotPasswordActivity.this.resetParams, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            // The first ack argument is turned to text and re-parsed. A missing
                            // argument, bad JSON or a missing "success" key throws and is only
                            // logged, leaving the screen unchanged.
                            final JSONObject response = new JSONObject(args[0].toString());
                            AppLogger.debug("Socket response: " + response.toString());

                            // equals(true) compares against Boolean.TRUE, so only a JSON boolean
                            // true counts; the string "true" takes the failure branch.
                            if (response.get("success").equals(true)) {
                                ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        LayoutInflater inflater = LayoutInflater.from(context);
                                        View layout = inflater.inflate(R.layout.toast_flag, (ViewGroup) findViewById(R.id.toast_flag_container));
                                        ToastHelper toastHelper = ToastHelper.getInstance();
                                        toastHelper.showToast(context, layout, R.string.password_changed);
                                    }
                                });
                                // The response is stored as the new login before the phone number
                                // check below reads the auth preferences.
                                LoginActivity.storeLogin(context, response);
                                // Closes this activity and the ones below it in the task, so Back
                                // from the next screen cannot return to the reset form.
                                finishAffinity();

                                AuthPreferences authPreferences = new AuthPreferences(context);

                                // Users without a stored phone number are sent to NumberActivity
                                // first; everyone else goes straight to MainActivity.
                                if (!authPreferences.hasPhoneNumber()) {
                                    Intent intent = new Intent(context, NumberActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent activityIntent = new Intent(context, MainActivity.class);
                                    startActivity(activityIntent);
                                }
                            } else {
                                ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        messageView = (TextView) ForgotPasswordActivity.this.findViewById(R.id.resetMessage);
                                        // optString gives an empty string when the response has no
                                        // "message", which just clears the text.
                                        messageView.setText(response.optString("message"));
                                    }
                                });
                            }
                        } catch (Exception e) {
                            AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                        }
                        AppLogger.debug("Finishing receiving response from socket IO");
                    }
                });
            }
            // The result is unused; the outcome is handled only in the Ack callback.
            return null;
        }
    }
}

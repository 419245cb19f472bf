/*
 * Verifies an email token that arrives with the launching intent, sends it over a socket, and
 * routes the user based on the server's reply. onCreate binds the views, loads the configuration
 * and its "socketio" block, reads the "token" extra and starts VerifyTokenTask; retryVerification
 * runs the same task again on the same fields. The task connects, hides both buttons and emits
 * "verifyEmail". Its acknowledgement either records the login or the verification and moves to the
 * number or main screen, or turns the server's failure message into a login redirect or new text
 * and buttons.
 */
package com.welnelor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.SocketManager;
import com.welnelor.account.AuthPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyUserActivity extends BaseActivity {

    /**
     * Filled from the "token" extra and stays null when the activity starts without extras; it is
     * sent exactly as stored.
     */
    String token;
    /**
     * Rebuilt on every task run, so a retry never carries over an earlier payload.
     */
    JSONObject tokenPayload;
    /**
     * Application context set in onCreate; the task and the back handler rely on it, so it must be
     * assigned before VerifyTokenTask starts.
     */
    Context context;
    JSONObject config;
    /**
     * Stays null when the configuration is missing or has no "socketio" entry, and is passed to
     * SocketManager.connect in that state.
     */
    JSONObject socketConfig;
    Button loginButton;
    Button changePasswordButton;
    TextView line1TextView;
    TextView line2TextView;

    /**
     * Starts false; it picks whether back leads to the main screen or the login screen.
     */
    Boolean returnToMain = false;

    /**
     * Starts login on top of this activity without finishing it. The login button handler and the
     * "not valid" reply both use it.
     */
    public void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then finishAffinity clears this task's activities,
        // so back always leaves exactly one fresh screen.
        super.onBackPressed();
        finishAffinity();

        if(returnToMain){
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(context, LoginActivity.class));
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_user);

        // The views are bound before the task starts because the task's UI-thread runnables use
        // these fields.
        loginButton = (Button)findViewById(R.id.loginButton);
        changePasswordButton = (Button)findViewById(R.id.changePasswordButton);
        line1TextView = (TextView) findViewById(R.id.textLine1);
        line2TextView = (TextView)findViewById(R.id.textLine2);

        context = getApplicationContext();
        config = AppUtils.loadConfig(getApplicationContext());

        ImageButton backButton = findViewById(R.id.toolbarBackButton);
        // The toolbar back button may be absent from the layout; when present, a tap follows the
        // same path as the system back action.
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Get the token that was sent with the intent, if there was one
        Bundle extras = getIntent().getExtras();
        // getString returns null when the key is absent, so the token can still be null even when
        // extras exist.
        if(extras !=null) {
            token = extras.getString("token");
            AppLogger.debug("Found token");
        }

        try {
            // A JSONException can only come from getJSONObject; in that case the error is printed
            // and socketConfig keeps its previous value, which is null on first creation.
            if(config != null && config.has("socketio")) {
                socketConfig = config.getJSONObject("socketio");
            } else {
                AppLogger.error("Socket IO details not found in configuration");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UserPreferences userPreferences = new UserPreferences(context);
        String username = userPreferences.getUsername();
        // The username is only checked here so an empty value is logged; nothing else in onCreate
        // uses it.
        if("".equals(username)) AppLogger.debug("No username set");

        new VerifyTokenTask().execute();
    }

    /**
     * Takes a View so it can serve as a click handler. Each call builds a new task that reconnects
     * and resends the token.
     */
    public void retryVerification(View view) {
        new VerifyTokenTask().execute();
    }

    public void startLoginActivity(View view) {
        openLoginActivity();
    }

    /**
     * The generic parameters and the null result go unused; all outcomes are delivered through the
     * socket acknowledgement.
     */
    public class VerifyTokenTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... urls) {

            SocketManager socketManager = new SocketManager();
            final AuthPreferences authPreferences = new AuthPreferences(context);

            // A new SocketManager connects on every run; the result is checked for null before the
            // emit.
            Socket publicSocket = socketManager.connect(socketConfig);

            // doInBackground runs off the main thread, so the views are changed via runOnUiThread.
            // The reply branches may later show one of the buttons again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginButton.setVisibility(View.GONE);
                    changePasswordButton.setVisibility(View.GONE);
                }
            });

            // With org.json, putting a null value removes the key, so a missing token sends an
            // empty object.
            tokenPayload = new JSONObject();

            try {
                tokenPayload.put("token", token);
            } catch (Exception e) {
                AppLogger.error("Token not found");
            }

            if(publicSocket != null) {
                // emit returns right away and the task finishes without waiting; the
                // acknowledgement callback runs when the server replies.
                publicSocket.emit("verifyEmail", tokenPayload, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {

                            // Only the first acknowledgement argument is read, through its string
                            // form.
                            JSONObject response = new JSONObject(args[0].toString());
                            AppLogger.debug("Socket response: " + response.toString());

                            // Only a Boolean true counts as success; a string "true" falls to the
                            // failure branch, and a missing key throws into the catch below.
                            if (response.get("success").equals(true)) {

                                String username = response.getString("username");
                                final UserPreferences userPreferences = new UserPreferences(context);

                                // For a signed-in user the verified flag is set only when the
                                // reply's username matches the stored one. Otherwise the whole
                                // reply is passed to storeLogin to sign the user in.
                                if(authPreferences.getAuthenticated()) {
                                    // The user is already logged in
                                    if(username.equals(userPreferences.getUsername())) {
                                        // And they were verified
                                        userPreferences.setEmailVerified(true);

                                    } else {
                                        AppLogger.debug("Another user was verified that wasn't this user");
                                    }
                                } else {
                                    // The user is not logged in, so log them in
                                    LoginActivity.storeLogin(context, response);
                                }

                                // Trimming makes a stored blank number count as empty. That case
                                // goes to NumberActivity; otherwise the user goes to MainActivity,
                                // and both intents carry action_profile true.
                                if(authPreferences.getNumber().trim().equals("")) {
                                    // User hasn't created a number, so prompt them to choose one
                                    Intent intent = new Intent(context, NumberActivity.class);
                                    intent.putExtra("action_profile", true);

                                    startActivity(intent);

                                }else {
                                    // Log the user in
                                    Intent intent = new Intent(context, MainActivity.class);
                                    intent.putExtra("action_profile", true);

                                    startActivity(intent);
                                }
                                // Runs after the next screen is started, removing this activity
                                // and those below it in the task.
                                finishAffinity();

                            } else {
                                // optString gives "" when "message" is absent, and that falls to
                                // the default case.
                                String message = response.optString("message");
                                switch (message)
                                {
                                    // Each case must match the server's message text exactly, or
                                    // the reply is handled as an unknown failure.
                                    case "Verify email token is not valid":
                                        // Just open the login activity
                                        openLoginActivity();
                                        break;
                                    case "Verify email token has already been used":
                                        // The link was already used, offer the login button
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                line1TextView.setText(R.string.email_already_verified);
                                                line2TextView.setText(R.string.you_can_now_log_in);
                                                loginButton.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        break;
                                    case "Verify email token has expired":
                                        // The link was too old, tell the user a new email was sent
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                line1TextView.setText(R.string.link_has_expired);
                                                line2TextView.setText(R.string.we_just_sent_new_verification_email);
                                            }
                                        });
                                        break;
                                    default:
                                        // Tell the user something went wrong
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                line1TextView.setText(R.string.something_went_wrong);
                                                line2TextView.setText("");
                                                changePasswordButton.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        break;
                                }
                            }

                        } catch (Exception e) {
                            // Any failure, including parsing the reply, is only logged. The screen
                            // keeps its current text with both buttons hidden.
                            AppLogger.error("Something went wrong while verifying email: " + e.getMessage());
                        }
                    }
                });
            } else {
                // Only logged; both buttons were already hidden, so the user is left with the
                // current text.
                AppLogger.error("Public socket couldn't be instantiated.");
            }

            return null;
        }
    }
}

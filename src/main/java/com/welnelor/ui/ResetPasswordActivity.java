/*
 * Lets the user ask for a password reset by email. onCreate loads the app configuration into
 * socketConfig and sets up a toolbar whose Next button hides the keyboard, reads and trims the
 * email field, and calls sendResetRequest. It also pre-fills the field from an "email" intent
 * extra. sendResetRequest checks the shape of the address and writes an error into resetMessage
 * when it fails; otherwise it hands a request holding the address under "username", together with
 * socketConfig, to a ForgotPasswordTask. Any edit of the field clears resetMessage.
 */
package com.welnelor.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.ui.connectors.ForgotPasswordTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Shows the validation error; the text watcher on the email field empties it on every edit.
     */
    TextView resetMessage;
    /**
     * Whole loaded configuration, passed unchanged to ForgotPasswordTask; onCreate allows it to be
     * null and only logs in that case.
     */
    JSONObject socketConfig;
    JSONObject resetRequest;
    /**
     * Trimmed text of the email field, set on each Next click just before sendResetRequest; the
     * request body is built from this field, not from the method parameter.
     */
    String email;
    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        getApplicationContext();

        resetMessage = findViewById(R.id.resetMessage);

        // Get the socket configuration details.
        socketConfig = AppUtils.loadConfig(getApplicationContext());
        // A missing socketio section is only logged; a later request still goes out with whatever
        // socketConfig holds.
        try {
            if(socketConfig != null && socketConfig.has("socketio")) {
                socketConfig.getJSONObject("socketio");
            }
            else {
                AppLogger.error("Socket IO details not found in configuration");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ImageButton backButton = findViewById(R.id.toolbarBackButton);
        TextView toolbarText = findViewById(R.id.toolbarText);
        nextButton = findViewById(R.id.toolbarButton);

        // All three toolbar views must exist, otherwise no listeners are set and no request can be
        // sent from this screen.
        if(backButton != null && toolbarText != null && nextButton != null) {
            toolbarText.setText(R.string.reset_password);
            nextButton.setText(R.string.next);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Next button clicked");

                    // Dismiss the keyboard.
                    View view = getCurrentFocus();
                    if(view != null) {
                        view.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null) {
                            // Uses the clicked button's window token, which belongs to the same
                            // window as the focused field.
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }

                    // Get the email address and submit a reset request.
                    EditText emailText = findViewById(R.id.emailEditText);
                    if(emailText != null) {
                        // Trimmed so surrounding spaces never reach the username that is sent.
                        email = emailText.getText().toString().trim();
                        sendResetRequest(email);
                    }
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    finish();
                }
            });
        }

        // Set the email address to the value passed in.
        EditText emailText = findViewById(R.id.emailEditText);
        if(emailText != null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                // This local shadows the field; the email field itself is set only when Next is
                // clicked.
                String email = extras.getString("email");
                if(email != null) {
                    // Set before the watcher below is added, so pre-filling does not clear
                    // resetMessage.
                    emailText.setText(email);
                }
            }

            // Watch for changes to the text field and clear the message when text is added.
            emailText.addTextChangedListener(new TextWatcher()
            {
                // Clear the reset request message when the user changes the email address.
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    resetMessage.setText("");
                }

                public void afterTextChanged(Editable s) {}

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.logStartDebug();

        // Set the current screen name.
        AppUtils.setCurrentScreen(this, R.string.firebase_your_email);
    }

    /**
     * The argument is the same trimmed string stored in this.email, so the check and the request
     * use one value.
     */
    private void sendResetRequest(CharSequence email) {
        AppLogger.logStartDebug();

        // Check that the supplied string is an email.
        final Pattern EMAIL_ADDRESS = Pattern.compile("^.+@.+\\..+$");
        if(!EMAIL_ADDRESS.matcher(email).matches()) {
            resetMessage.setText(R.string.valid_email_address);
            return;
        }

        // A fresh object for each request, so nothing from an earlier attempt is sent again.
        resetRequest = new JSONObject();
        try {
            resetRequest.put("username", this.email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ForgotPasswordTask forgotPasswordTask = new ForgotPasswordTask(this, socketConfig);
        forgotPasswordTask.setResetRequest(resetRequest);
        // The activity is passed in as the task's context; this method ends right after starting
        // the task and reads no result from it.
        forgotPasswordTask.execute();

        AppLogger.logEnd();
    }

}

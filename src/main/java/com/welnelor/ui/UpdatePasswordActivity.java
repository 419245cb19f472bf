/*
 * Lets the user change their password from a form with the current password, a new password and a
 * confirmation. Three rule icons update as the new password is typed. On submit the click handler
 * validates locally and, if nothing blocks, stores the request in the shared requestBody field and
 * starts PasswordChangeTask. The task emits "changePassword" on the application's socket. Its
 * acknowledgement posts UI changes through runOnUiThread, writing to statusMessageView, which the
 * click handler set.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends AppCompatActivity {
    /**
     * The application context, cast to MainApplication to reach the socket and used to inflate the
     * toast layout.
     */
    Context context;
    TextView statusMessageView;
    /**
     * Rebuilt on each submit that passes the checks, then read by PasswordChangeTask when it
     * emits.
     */
    JSONObject requestBody;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_password);

        this.context = this.getApplicationContext();
        this.activity = this;

        // Set up back button and action bar text
        ImageButton backButton = findViewById(R.id.toolbarBackButton);
        TextView titleText = findViewById(R.id.toolbarText);
        Button doneButton = findViewById(R.id.toolbarButton);

        if (backButton != null && titleText != null && doneButton != null) {
            titleText.setText(R.string.menu_password);
            // Set the back button to return the user to the previous screen
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    AppLogger.debug("Back button clicked");
                    finish();
                }
            });
        }

        EditText newPasswordText = findViewById(R.id.newPassword1);
        newPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Handle password rules for rule 1
                ImageView ruleImage = findViewById(R.id.passwordRuleOneImage);
                if (s.length() >= 8) {
                    ruleImage.setImageResource(R.drawable.validation_check_icon);
                } else {
                    ruleImage.setImageResource(R.drawable.validation_bullet_icon);
                }

                // Handle password rules for rule 2
                ImageView ruleTwoImage = findViewById(R.id.passwordRuleTwoImage);

                // The patterns are compiled on every keystroke. Wrapping them in .* lets matches()
                // act as a contains test.
                Pattern digits = Pattern.compile(".*\\d.*");
                Pattern special = Pattern.compile(".*\\W.*");

                Matcher containsDigits = digits.matcher(s);
                Matcher containsSpecial = special.matcher(s);

                boolean rule2pass = containsDigits.matches();
                // Short-circuits: the special-character test runs only when no digit is found.
                rule2pass = rule2pass || containsSpecial.matches();
                if (rule2pass) {
                    ruleTwoImage.setImageResource(R.drawable.validation_check_icon);
                } else {
                    ruleTwoImage.setImageResource(R.drawable.validation_bullet_icon);
                }

                // Handle password rules for rule 3
                ImageView ruleThreeImage = findViewById(R.id.passwordRuleThreeImage);

                Pattern lowerCase = Pattern.compile(".*[a-z].*");
                Pattern upperCase = Pattern.compile(".*[A-Z].*");

                Matcher containsLowerCase = lowerCase.matcher(s);
                Matcher containsUpperCase = upperCase.matcher(s);

                boolean rule3pass = containsLowerCase.matches();
                rule3pass = rule3pass && containsUpperCase.matches();
                if (rule3pass) {
                    ruleThreeImage.setImageResource(R.drawable.validation_check_icon);
                } else {
                    ruleThreeImage.setImageResource(R.drawable.validation_bullet_icon);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button changePasswordButton = findViewById(R.id.changePasswordButton);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logStartDebug();

                EditText oldPasswordText = findViewById(R.id.oldPassword);
                EditText newPassword1Text = findViewById(R.id.newPassword1);
                EditText newPassword2Text = findViewById(R.id.newPassword2);
                boolean testNotCurrentPassword = true;

                // The validator's JSON result supplies "success", "message" and
                // "validationErrors", which are read below.
                JSONObject response = AppUtils.validatePassword(testNotCurrentPassword, newPassword1Text.getText().toString(), false, newPassword2Text.getText().toString());

                boolean return_value = true;
                statusMessageView = findViewById(R.id.updatePasswordMessage);
                statusMessageView.setText("");
                String messages = "";

                // An empty current password sets its message but leaves return_value unchanged; a
                // later validation failure overwrites that message.
                if (oldPasswordText.getText().toString().equals("")) {
                    statusMessageView.setText(R.string.enter_current_password);

                    AppUtils.logSelectContent(activity, R.id.oldPassword, R.string.firebase_current_password_invalid, R.string.firebase_submit);

                    messages += "" + "\n" + "";
                } else if(oldPasswordText.getText().toString().equals(newPassword1Text.getText().toString())){
                    return_value = false;

                    AppUtils.logSelectContent(activity, R.id.oldPassword, R.string.firebase_new_password_required, R.string.firebase_submit);

                    statusMessageView.setText(R.string.not_new_password);

                    messages += "" + "\n" + "";
                }

                try {
                    // A missing or false "success" blocks submission. The "Scored" message maps to
                    // a fixed string; any other message is read as an int resource id. A
                    // non-numeric message throws and is caught, which also blocks.
                    if (!response.has("success") || !response.getBoolean("success")) {
                        return_value = false;

                        if ("Scored".equals(response.get("message"))) {
                            statusMessageView.setText(R.string.not_valid_password);
                        }
                        else
                        {
                            statusMessageView.setText(response.getInt("message"));
                        }
                    }
                } catch (JSONException json) {
                    json.printStackTrace();
                    return_value = false;
                }

                if (return_value) {
                    try {
                        // If a validator key is missing, get throws, the remaining puts are
                        // skipped, and the task still runs with the fields added so far.
                        requestBody = new JSONObject();
                        requestBody.put("oldPassword", oldPasswordText.getText().toString());
                        requestBody.put("newPassword", newPassword1Text.getText().toString());
                        requestBody.put("confirmPassword", newPassword2Text.getText().toString());
                        requestBody.put("validationErrors", response.get("validationErrors"));
                        requestBody.put("message", response.get("message"));
                        requestBody.put("messages", messages);
                    } catch (JSONException json) {
                        json.printStackTrace();
                    }
                    PasswordChangeTask task = new PasswordChangeTask();
                    task.execute();
                }

                AppLogger.logEnd();
            }
        });
    }

    // Task that sends the password change request over the socket
    public class PasswordChangeTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            ((MainApplication) context).getSocket().emit("changePassword", requestBody, new io.socket.client.Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        // The first acknowledgement argument is turned into a string and parsed as
                        // a JSON object.
                        JSONObject response = new JSONObject(args[0].toString());

                        AppLogger.debug("Socket response: " + response.toString());

                        // On a true "success", queues a toast and finishes. Execution continues
                        // past finish(), so the server message below is still posted to
                        // statusMessageView.
                        if (response.get("success").equals(true))
                        {
                            AppUtils.logSelectContent(activity, R.id.changePasswordButton, R.string.firebase_password_changed, R.string.firebase_submit);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LayoutInflater inflater = LayoutInflater.from(UpdatePasswordActivity.this.context);
                                    // The toast layout is inflated with the container found in
                                    // this activity as its root.
                                    View layout = inflater.inflate(R.layout.toast_flag, (ViewGroup) UpdatePasswordActivity.this.findViewById(R.id.toast_flag_container));

                                    ToastHelper toaster = ToastHelper.getInstance();
                                    toaster.showToast(UpdatePasswordActivity.this.context, layout, R.string.password_changed);
                                }
                            });

                            finish();
                        }

                        // Show the message returned in the response
                        final String message = response.get("message").toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                statusMessageView.setText(message);
                            }
                        });
                    } catch (Exception e) {
                        // Any failure, including a missing key or no arguments, is only logged;
                        // the user sees no message.
                        AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                    }
                    AppLogger.debug("Finishing receiving response from socket IO");
                }
            });
            return null;
        }
    }

    @Override
    public void onResume() {
        // Records the screen name each time the activity returns to the foreground.
        super.onResume();

        AppLogger.logStartDebug();

        AppUtils.setCurrentScreen(this, R.string.firebase_password_selected);

        AppLogger.logEnd();
    }
}

/*
 * Collects the password for a new account, checking three rules on every keystroke and keeping the
 * result in passwordValid. The username and tracking ID arrive as extras of the launching intent.
 * When passwordValid is true, signup passes them, the typed password and the device's first locale
 * tag to SignUpTask. Tapping the field's right-hand icon toggles between masked and visible text,
 * and the keyboard's Done action clicks the submit button.
 */
package com.welnelor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.os.LocaleListCompat;

import com.welnelor.R;
import com.welnelor.ui.connectors.SignUpTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.DeviceInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AccountCreationActivity extends AppCompatActivity {
    Intent permissionsIntent;
    Button submitButton;
    JSONObject settings;
    Activity activity;
    /**
     * signup reads signupTrackingID and username from these extras.
     */
    Bundle signupExtras;

    String defaultLanguage;
    TextView messageView;
    EditText passwordField;
    /**
     * Recomputed on every text change; signup starts no task while it is false.
     */
    Boolean passwordValid;
    /**
     * When true, the next icon tap shows the text and clears the flag. It starts true and flips on
     * each toggle.
     */
    Boolean passwordVisible;
    TextView creatingAccountView;

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logStartDebug();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_creation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Context context = getApplicationContext();
        activity = this;
        passwordVisible = true;
        passwordValid = false;
        messageView = findViewById(R.id.accountCreationMessage);

        settings = AppUtils.loadConfig(getApplicationContext());
        signupExtras = getIntent().getExtras();

        permissionsIntent = new Intent(AccountCreationActivity.this, PermissionsActivity.class);
        permissionsIntent.putExtra("from_login", false);

        defaultLanguage = DeviceInfo.getLanguage();
        // The DeviceInfo value is replaced at once by the locale list's tags, a comma-separated
        // list such as "en-GB,fr-FR". The split below keeps "en-GB".
        defaultLanguage = LocaleListCompat.getDefault().toLanguageTags();

        // Use the first configured language as the default language for the account
        defaultLanguage = defaultLanguage.split(",")[0];
        AppLogger.debug("User has " + defaultLanguage + " set as default language");

        // Top navigation buttons
        // Toolbar config
        ImageButton backButton = findViewById(R.id.toolbarBackButton);
        TextView toolbarText = findViewById(R.id.toolbarText);
        Button doneButton = findViewById(R.id.toolbarButton);

        toolbarText.setText(R.string.choose_password);

        if (backButton != null && doneButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.debug("Back button clicked");
                    finish();
                }
            });
        }


        passwordField = findViewById(R.id.accountCreatePassword);
        // Use the default typeface for the password field
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.requestFocus();
        // Opens the soft keyboard together with the focused password field when the window
        // appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        //  Allow password visibilty toggle via button
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables() is the right-hand drawable, in the order left,
                // top, right, bottom.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A finger lifted inside the rightmost strip, as wide as the eye icon, counts
                    // as a toggle tap. Other touches return false and reach the field normally.
                    if (event.getX() >= (passwordField.getWidth() - passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        passwordField.getFontFeatureSettings();

                        if (passwordVisible) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordVisible = false;
                            // set drawable image here
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_hide_icon, 0);
                        } else {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordVisible = true;
                            passwordField.setTypeface(Typeface.DEFAULT);
                            // set drawable image here
                            passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_show_icon, 0);
                        }

                        // Puts the cursor back at the end of the text after the input type change.
                        // Returning true consumes the tap.
                        passwordField.setSelection(passwordField.length());
                        return true;
                    }
                }
                return false;
            }

        });

        passwordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Clears any message, then re-checks all three rules on each change and switches each
            // rule's icon between check and bullet.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageView.setText("");

                ImageView imageRule1 = findViewById(R.id.passwordRuleOneImage);
                Boolean validLength;
                if (s.length() >= 8) {
                    imageRule1.setImageResource(R.drawable.validation_check_white_icon);
                    validLength = true;
                } else {
                    imageRule1.setImageResource(R.drawable.validation_bullet_white_icon);
                    validLength = false;
                }

                ImageView imageRule2 = findViewById(R.id.passwordRuleTwoImage);
                // Rule two needs a digit or any character outside [A-Za-z0-9_]. The .* wrappers
                // turn matches() into a "contains" test; for example, "abcdefg!" passes through
                // the '!'.
                String regexNumber1 = ".*\\d.*";
                String regexNumber2 = ".*\\W.*";

                Pattern pattern1 = Pattern.compile(regexNumber1);
                Pattern pattern2 = Pattern.compile(regexNumber2);

                Matcher matcher1 = pattern1.matcher(s);
                Matcher matcher2 = pattern2.matcher(s);

                Boolean validSymbol;
                if (matcher1.matches() || matcher2.matches()) {
                    imageRule2.setImageResource(R.drawable.validation_check_white_icon);
                    validSymbol = true;
                } else {
                    imageRule2.setImageResource(R.drawable.validation_bullet_white_icon);
                    validSymbol = false;
                }

                ImageView imageRule3 = findViewById(R.id.passwordRuleThreeImage);
                // Rule three needs both an ASCII lower-case and an ASCII upper-case letter, so
                // accented letters alone do not count.
                String regexCase1 = ".*[a-z].*";
                String regexCase2 = ".*[A-Z].*";

                Pattern pattern3 = Pattern.compile(regexCase1);
                Pattern pattern4 = Pattern.compile(regexCase2);

                Matcher matcher3 = pattern3.matcher(s);
                Matcher matcher4 = pattern4.matcher(s);

                Boolean validCase;
                if (matcher3.matches() && matcher4.matches()) {
                    imageRule3.setImageResource(R.drawable.validation_check_white_icon);
                    validCase = true;
                } else {
                    imageRule3.setImageResource(R.drawable.validation_bullet_white_icon);
                    validCase = false;
                }

                // For example, "Passw0rd" meets all three rules, while "password1" fails only rule
                // three and leaves passwordValid false. The analytics event fires on every
                // keystroke while all rules hold.
                if (validLength && validSymbol && validCase) {
                    AppUtils.logSelectContent(activity, R.id.accountCreatePassword, R.string.firebase_choose_password, R.string.firebase_submit);
                    passwordValid = true;
                } else {
                    passwordValid = false;
                }
            }
        });

        // Signup button listener
        submitButton = findViewById(R.id.submit);
        creatingAccountView = findViewById(R.id.creatingAccount);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action triggers the submit button's click. Returning false
                // leaves the action unconsumed, so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitButton.callOnClick();
                }
                return false;
            }
        });
        AppLogger.logEnd();
    }

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logStartDebug();
        AppUtils.setCurrentScreen(this, R.string.firebase_create_account);
        AppLogger.logEnd();
    }

    // ----------------------------------------------------------------------------------------------------------------
    public void signup(View view) {
        // Hides the keyboard, then either starts SignUpTask or shows the not-valid message. The
        // submit button is disabled and made unclickable before the task starts, and it stays off
        // while the account is being created.
        AppLogger.logStartDebug();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (passwordValid) {

            submitButton.setEnabled(false);
            creatingAccountView.setVisibility(View.VISIBLE);
            submitButton.setClickable(false);
            messageView.setText("");

            // getLong yields 0 when the tracking ID key is missing.
            String logMessage = "User Tracking: " + "Tracking ID - " + signupExtras.getLong("signupTrackingID");
            AppLogger.info(logMessage);

            // The task starts only when the launching intent carried extras, since the username
            // comes from them.
            if (getIntent().getExtras() != null) {
                // An async task to run the network connection to send the information
                SignUpTask task = new SignUpTask(AccountCreationActivity.this, settings);
                task.setLanguage(defaultLanguage);

                // Set the tracking ID
                task.setTrackingId(signupExtras.getLong("signupTrackingID"));
                task.setUsername(getIntent().getExtras().getString("username"));
                task.setPassword(passwordField.getText().toString());
                task.execute();
            }

        } else {
            messageView.setText(R.string.not_valid_new_password);
        }
        AppLogger.logEnd();
    }

}

/*
 * Runs the welcome screen, which shows an onboarding pager with tab dots and a linked terms notice
 * and takes an email address as the new username. A touch on the hidden button or the keyboard's
 * Done action goes through startAccountCreationActivity to submitUsername. That method checks the
 * email and then runs a SignUpTask with the loaded device config and a random 20-character
 * password. accountCreationInProgress blocks repeat submissions until onResume clears it. When
 * opened by an ACTION_VIEW link, the second path segment picks password reset or user
 * verification, with the third segment as the token. Otherwise the screen skips ahead to
 * MainActivity if the stored auth state is authenticated.
 */
package com.welnelor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.AuthPreferences;
import com.welnelor.ui.adapter.WelcomePagerAdapter;
import com.welnelor.ui.connectors.SignUpTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import org.json.JSONObject;

public class welcomeActivity extends BaseActivity {

    /**
     * Loaded once in onCreate and handed to each SignUpTask.
     */
    JSONObject deviceInfo;

    EditText usernameEditText;
    TextView errorMessageView;
    Activity activity;

    Intent nextIntent;

    /**
     * Set when a sign-up task starts and reset only in onResume, so further valid submissions are
     * ignored while the user stays on this screen.
     */
    private Boolean accountCreationInProgress = false;

    private void hideKeyboard(View v){
        // Uses the given view's window token, so any view attached to this window works. A null
        // service is skipped quietly.
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Activity.INPUT_METHOD_SERVICE);

        if(inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v
                    .getWindowToken(), 0);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.activity_welcome);

        // Get controls that need initialization
        errorMessageView = findViewById(R.id.errorMessage);

        // Load device information
        Context context = getApplicationContext();
        deviceInfo = AppUtils.loadConfig(context);

        activity = this;

        ViewPager viewPager = findViewById(R.id.welcomeViewPager);
        if (viewPager != null) {
            WelcomePagerAdapter pagerAdapter = new WelcomePagerAdapter(this);
            viewPager.setAdapter(pagerAdapter);
        }

        TabLayout dotLayout = findViewById(R.id.tabDots);
        if (dotLayout != null) {
            dotLayout.setupWithViewPager(viewPager);
        }

        TextView textView = findViewById(R.id.termsPrivacyNoticeTextView);
        if (textView != null) {
            textView.setText(Html.fromHtml(getResources().getString(
                    R.string.terms_privacy_notice)));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        usernameEditText = findViewById(R.id.usernameField);
        // Any edit hides the last validation error and restores the normal text colour that
        // submitUsername turned red.
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i,
                                          int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i,
                                      int i1, int i2) {
                errorMessageView.setVisibility(View.GONE);
                usernameEditText.setTextColor(getResources().getColor(
                        R.color.welnelor_black));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        final Button button = findViewById(R.id.hiddenButton);
        if (button != null) {
            // The touch listener runs for each event of a gesture (down, move, up), not once per
            // tap, so a single touch can reach startAccountCreationActivity several times.
            // Returning false lets the button go on handling the touch.
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    startAccountCreationActivity(v);
                    return false;
                }
            });
        }

        Intent callingIntent = this.getIntent();

        // getAction can be null for an explicit launch, so it is checked before the comparison.
        if (callingIntent.getAction() != null &&
                callingIntent.getAction().equals(Intent.ACTION_VIEW)) {
            AppLogger.info("We just have been redirected from an " +
                    "external link.");

            Uri redirect = callingIntent.getData();
            if (redirect != null) {
                // For a path such as /x/forgot_password/abc the segments are [x, forgot_password,
                // abc], so the action is forgot_password and the token is abc. With fewer than two
                // segments the action is "", which falls to the default branch.
                String action = redirect.getPathSegments().size() > 1
                        ? redirect.getPathSegments().get(1) : "";
                String token = null;

                if (redirect.getPathSegments().size() > 2) {
                    token = redirect.getPathSegments().get(2);
                }

                switch(action) {
                    case "forgot_password":
                        Intent resetIntent =
                                new Intent(this, ForgotPasswordActivity.class);
                        // The token is null when the link has only two path segments, and the
                        // extra is still added.
                        resetIntent.putExtra("token", token);
                        startActivity(resetIntent);
                        break;
                    case "validate_user":
                        Intent verifyIntent =
                                new Intent(this, VerifyUserActivity.class);
                        verifyIntent.putExtra("token", token);
                        startActivity(verifyIntent);
                        break;
                    default:
                        //If we have a valid authentication token then
                        // go directly to the Main activity
                        AuthPreferences ap =
                                new AuthPreferences(getApplicationContext());
                        // finishAffinity closes this activity and those below it in the task
                        // before MainActivity starts, so Back does not return to the welcome
                        // screen. An unauthenticated user simply stays here.
                        if(ap.getAuthenticated()){
                            Intent i = new Intent(this, MainActivity.class);
                            finishAffinity();
                            startActivity(i);
                            break;
                        }
                }
            }
        }

        // Done on the keyboard starts the same submission path as the hidden button. Returning
        // false leaves the rest of the IME handling to the system.
        usernameEditText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i,
                                                  KeyEvent keyEvent) {
                        if (i == EditorInfo.IME_ACTION_DONE) {
                            startAccountCreationActivity(textView);
                        }

                        return false;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLogger.logStartDebug();
        AppUtils.setCurrentScreen(activity, R.string.firebase_welcome_screen);
        // Clearing the flag here lets the user submit again after coming back to this screen, for
        // example after a failed or abandoned sign-up.
        accountCreationInProgress = false;
        AppLogger.logEnd();
    }

    public void startAccountCreationActivity(View v) {
        AppUtils.logSelectContent(this, R.id.usernameField,
                R.string.firebase_create_account,
                R.string.firebase_click);

        hideKeyboard(v);

        // Looks up the field again before reading it, so a missing view skips the submission
        // instead of using the reference kept from onCreate.
        usernameEditText = findViewById(R.id.usernameField);

        nextIntent = new Intent(this, AccountCreationActivity.class);

        if (usernameEditText != null) {
            String username = usernameEditText.getText().toString();

            //Validate the entered data
            submitUsername(username, v);
        }
    }

    public void startLoginActivity(View v) {
        AppUtils.logSelectContent(this, R.id.loginNewText,
                R.string.firebase_login_now,
                R.string.firebase_click);

        // Logs the selection event and then opens the login screen.
        nextIntent = new Intent(this, LoginActivity.class);
        startActivity(nextIntent);
    }

    // Validate the username and register the user
    private void submitUsername(CharSequence username, View v) {
        AppLogger.logStartDebug();

        // Make sure we have a valid email
        if (!AppUtils.isValidEmail(username)) {
            AppUtils.logSelectContent(this, R.id.usernameField,
                    R.string.firebase_invalid_email_address,
                    R.string.firebase_submit);

            hideKeyboard(v);

            errorMessageView.setText(R.string.valid_email_address);
            errorMessageView.setVisibility(View.VISIBLE);
            EditText emailField = findViewById(R.id.usernameField);
            if (emailField != null) {
                emailField.setTextColor(getResources().getColor(
                        R.color.welnelor_cinnabar));
            }
        } else if (!accountCreationInProgress) {
            // Set before the task is built, so a second touch event arriving during setup cannot
            // start another sign-up.
            accountCreationInProgress = true;

            //Call the Async Task to create the account
            SignUpTask signUpTask = new SignUpTask(this, deviceInfo);

            //Disable the button while the request is processed
            signUpTask.disableButton();

            //Set the language
            String language = AppUtils.getDefaultLanguage();
            signUpTask.setLanguage(language);

            //Set the username
            signUpTask.setUsername(usernameEditText.getText().toString());

            //Set a random password
            String password =
                    AppUtils.generateRandomString(20);
            // The password is 20 random characters made here and passed only to the task.
            signUpTask.setPassword(password);

            //Execute the account creation
            signUpTask.execute();
        }

        AppLogger.logEnd();
    }
}

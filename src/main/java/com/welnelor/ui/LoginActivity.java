/*
 * Runs the sign-in screen. onCreate wires the toolbar, the focus colours, the eye icon that shows
 * or hides the password, and the keyboard Done key, then prefills the email from intent extras or
 * the last stored username. A login tap trims both fields into instance state and hands off to
 * attemptLogin. attemptLogin either starts a LoginTask or reports the empty field. The static
 * connecting flag gates repeat taps and must be cleared before another attempt is accepted.
 * storeLogin is static and writes a login response into the preference stores, then starts cache
 * syncing.
 */
package com.welnelor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.AuthPreferences;
import com.welnelor.account.ConnectorPreferences;
import com.welnelor.account.NotificationPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.connectors.LoginTask;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance of this activity. It is set true when a login tap
	 * is accepted and cleared only by a validation failure in attemptLogin or by setConnecting.
	 * While it stays true, further login taps are ignored.
	 */
	static Boolean connecting = false;
	TextView messageText;
	String username, password;
	JSONObject config;
	Intent intent;
	Activity activity;
	/**
	 * True means the next tap on the eye icon switches the field to readable text and flips this
	 * to false. False means the next tap masks the text again.
	 */
	Boolean passwordVisible;
	/**
	 * Comes from the "isLogin" extra and stays false when that extra is absent. It only controls
	 * whether registeredAccountText is shown.
	 */
	private boolean isLoginMode;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		config = AppUtils.loadConfig(getApplicationContext());
		AuthPreferences authPreferences = new AuthPreferences(getApplicationContext());
		UserPreferences userPreferences = new UserPreferences(getApplicationContext());
		NotificationPreferences notificationPreferences = new NotificationPreferences(getApplicationContext());
		final Context context = getApplicationContext();
		messageText = (TextView) findViewById(R.id.loginMessages);
		activity = LoginActivity.this;
		intent = new Intent(this, MainActivity.class);
		final Intent numberIntent = new Intent(this, NumberActivity.class);
		passwordVisible = true;
		final TextView resetText = (TextView)findViewById(R.id.resetText);

		// Link the back button
		ImageButton backButton = (ImageButton)findViewById(R.id.toolbarBackButton);
		TextView toolbarText = (TextView)findViewById(R.id.toolbarText);
		Button toolbarButton = (Button)findViewById(R.id.toolbarButton);
		final TextView emailText = (TextView)findViewById(R.id.emailText);
		final EditText usernameField = (EditText)findViewById(R.id.usernameField);
		final TextView passwordText = (TextView)findViewById(R.id.passwordText);
		final EditText passwordField = (EditText)findViewById(R.id.passwordField);
		final TextView registeredAccountText = (TextView)findViewById(R.id.registeredAccountText);

		if (backButton != null  && toolbarText != null && toolbarButton != null && usernameField != null && passwordField != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.debug( "Back button clicked");
					finish();
				}
			});

			toolbarText.setText(R.string.your_account);
			toolbarText.setVisibility(View.VISIBLE);

			toolbarButton.setText(R.string.login);
			toolbarButton.setVisibility(View.VISIBLE);
			toolbarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppLogger.debug( "Login button clicked");

					// The keyboard is hidden only when some view held focus. Clearing focus first
					// also fires the fields' focus listeners, which reset the label colours.
					View v = getCurrentFocus();
					if (v != null) {v.clearFocus();

						// Hide the keyboard
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					}

					// Trimmed values go into fields because attemptLogin reads username and
					// password from there rather than taking arguments.
					if (!connecting) {
						AppLogger.debug("Trying to connect");
						connecting = true;
						username = usernameField.getText().toString().trim();
						password = passwordField.getText().toString().trim();

						// Clears any earlier validation message before the new attempt.
						messageText.setText("");

						attemptLogin();

					} else {
						AppLogger.debug("Connection was already initiated, will ignore the login pressed.");
					}
				}
			});
		}

		// Check to see if any extras are set
		String email = "";
		// Extract any intent extras
		Bundle extras = getIntent().getExtras();
		// When any extras exist, the stored last username is not consulted. A missing "username"
		// extra then leaves email as "" and the field empty.
		if (extras != null) {
			if (extras.containsKey("username")) {
				email = extras.getString("username");
			}
			if (extras.containsKey("isLogin")) {
				isLoginMode = extras.getBoolean("isLogin");
			}
		} else {
			// Pre-populate the email address if it can be determined
			AuthPreferences authPrefs = new AuthPreferences(getApplicationContext());
			email = authPrefs.getLastUsername();
		}

		if (isLoginMode) {
			registeredAccountText.setVisibility(View.VISIBLE);
		} else {
			registeredAccountText.setVisibility(View.GONE);
		}

		if (emailText != null && usernameField != null && passwordText != null && passwordField != null) {
			usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						emailText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
						// Focusing either field asks the window to keep the soft keyboard visible.
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

					} else {
						emailText.setTextColor(getResources().getColor(R.color.welnelor_black));
					}
				}
			});

			passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						passwordText.setTextColor(getResources().getColor(R.color.welnelor_picton_blue));
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

					} else {
						passwordText.setTextColor(getResources().getColor(R.color.welnelor_black));
					}
				}
			});

			// A non-blank email fills the username field and puts focus on the password. Otherwise
			// the username field gets focus.
			if (email != null && !email.trim().equals("")) {
				usernameField.setText(email);
				passwordField.requestFocus();
			} else {
				usernameField.requestFocus();
			}
		}

		if (resetText != null) {
			// Appends one trailing space to the reset link text each time onCreate runs.
			resetText.setText(resetText.getText().toString() + " ");
		}

		if (passwordField != null) {
			// Configure the visibility toggle button
			passwordField.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, final MotionEvent event) {
					// getCompoundDrawables returns left, top, right, bottom, so index 2 is the
					// right-hand eye icon.
					final int DRAWABLE_RIGHT = 2;

					if (event.getAction() == MotionEvent.ACTION_UP) {
						Drawable right = passwordField.getCompoundDrawables()[DRAWABLE_RIGHT];
						if (right != null) {
							// The tap's X in the field is compared with the field's width, and a
							// tap counts if it lands within the icon's width of the right edge.
							// Example: width 1000 and icon 64 wide means X of 936 or more.
							if ((event.getX() >= (passwordField.getWidth() - right.getBounds().width()))) {
								// Toggle the password
								if (passwordVisible) {
									// Visible-password input shows the characters while keeping
									// password-style keyboard behaviour.
									passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
									passwordVisible = false;

									// Set the icon image to the hide icon
									passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_hide_gray_icon, 0);
								} else {
									passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
											InputType.TYPE_TEXT_VARIATION_PASSWORD);
									passwordVisible = true;
									// The typeface is reset after switching back to password input
									// so the font matches the visible state.
									passwordField.setTypeface(Typeface.DEFAULT);

									// Set the icon image to the show icon
									passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.eye_show_gray_icon, 0);
								}

								// Move the cursor to the end of the password field
								passwordField.setSelection(passwordField.length());

								// Consuming the touch keeps the icon tap from reaching the field's
								// own handling. Taps elsewhere return false and behave like normal
								// EditText touches.
								return true;
							}
						}
					}

					return false;
				}
			});

			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Done on the keyboard takes the same path as the toolbar login button,
					// including the connecting check. Returning false leaves the action to the
					// default editor handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (toolbarButton != null) {
							toolbarButton.callOnClick();
						}
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.logStartDebug();
		AppUtils.setCurrentScreen(this, R.string.firebase_login_screen);
		AppLogger.logEnd();
	}

	/**
	 * Opens ResetPasswordActivity with the current username text as the "email" extra. This
	 * overwrites the intent field that onCreate pointed at MainActivity. If the username field is
	 * not found, nothing starts.
	 */
	public void resetPassword(View view) {
		AppUtils.logSelectContent(activity, R.id.resetText, R.string.firebase_reset_password, R.string.firebase_click);
		intent = new Intent(this, ResetPasswordActivity.class);
		EditText username = (EditText) findViewById(R.id.usernameField);
		if (username != null) {
			intent.putExtra("email", username.getText().toString());
			startActivity(intent);
		}
	}

	public void toggleServer(View view) {
		try {
			JSONObject socketConf;
			if (config != null && config.has("socketio")) {
				socketConf = config.getJSONObject("socketio");
				if (socketConf != null && socketConf.has("host")) {
					AppLogger.debug("This is incomplete");
				} else {
					this.runOnUiThread(new Runnable() {
						public void run() {
						}
					});
				}
			} else {
				AppLogger.error("Socket IO details not found in configuration");
			}
		} catch (JSONException e) {
			AppLogger.logException(e);
		}
	};

	/**
	 * Lets code outside this activity reset the shared flag, so the next login tap is accepted.
	 */
	public static void setConnecting(Boolean connecting) {
		LoginActivity.connecting = connecting;
	}

	/**
	 * Reads "token" and a "user" object holding "username", "preferences" and its "notifications".
	 * "credits", "features" and "user.preferences.connectors" are read only when present. The
	 * session is saved as logged in and keeps the number already stored in auth preferences.
	 */
	public static void storeLogin(Context context, JSONObject login) {
		AuthPreferences authPreferences = new AuthPreferences(context);
		UserPreferences userPreferences = new UserPreferences(context);
		AppPreferences appPreferences = new AppPreferences(context);
		NotificationPreferences notificationPreferences = new NotificationPreferences(context);
		ConnectorPreferences connectorPreferences = new ConnectorPreferences(context);

		authPreferences.saveSession(true , login.optString("token"), authPreferences.getNumber() , login.optJSONObject("user").optString("username"));

		userPreferences.loadFromJson(login.optJSONObject("user"));
		notificationPreferences.loadFromJson(login.optJSONObject("user").optJSONObject("preferences").optJSONObject("notifications"));


		if (login.has("credits")) {
			try {
				// A parse failure here is logged and does not stop the remaining preferences from
				// being stored.
				appPreferences.parseTranscriptionCredits(login.getJSONObject("credits"));
			} catch (JSONException e) {
				AppLogger.error("Exception thrown parsing JSONObject credits: " + e.getMessage());
			}
		}

		if (login.optJSONObject("user").optJSONObject("preferences").has("connectors")) {
			connectorPreferences.loadFromJson(login.optJSONObject("user").optJSONObject("preferences").optJSONObject("connectors"));
		}

		if (login.has("features")) {
			appPreferences.setFeatures(login.optJSONObject("features"));
		}

		// Sync is requested only after all preferences are written, so the sync sees the new token
		// and settings.
		CacheSyncAdapter.requestManualSync(context);
		CacheSyncAdapter.enablePeriodicSync(context);
	}

	/**
	 * Both trimmed values must be non-empty to start a LoginTask, and connecting then stays true.
	 * Otherwise the flag is cleared and one message is shown, with the username checked first.
	 * Example: username "  " and password "" trims to two empty strings, so only the
	 * enter-your-username message appears.
	 */
	private void attemptLogin() {
		AppLogger.logStartDebug();

		AppUtils.logSelectContent(activity, R.id.loginButton, R.string.firebase_login, R.string.firebase_click);

		// Perform some basic validation
		if (!username.isEmpty() && !password.isEmpty()) {
			// Try to connect
			LoginTask loginTask = new LoginTask(this, config);
			loginTask.setUsername(username);
			loginTask.setPassword(password);
			loginTask.execute();
		} else {
			AppLogger.debug("Stopped trying to connect: field invalid");

			connecting = false;

			// Display a message to the user
			if (username.isEmpty()) {
				if (messageText != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							messageText.setText(R.string.please_enter_your_username);
						}
					});
				}
			} else if (password.isEmpty()){
				// This event is logged only when the username is present but the password is
				// empty.
				AppUtils.logSelectContent(activity, R.id.loginButton, R.string.firebase_no_password, R.string.firebase_submit);

				if (messageText != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							messageText.setText(R.string.please_enter_your_password);
						}
					});
				}
			}
		}

		AppLogger.logEnd();
	}
}

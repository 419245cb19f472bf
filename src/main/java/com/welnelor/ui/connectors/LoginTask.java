/*
 * Logs a user in over socket.io and sends the app to its next screen. The activity, config and
 * credentials are static fields, so setUsername and setPassword must be called before execute, and
 * the most recent values apply to every instance. doInBackground clears the feature flags,
 * connects, authenticates, disconnects and clears LoginActivity's connecting flag, whatever the
 * outcome. On success it stores the login, resets the cache database and finishes every activity
 * in the task before starting the permissions, phone number or main screen. Each status text is
 * posted to the UI thread because the method runs on a background thread.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.SocketManager;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.AuthPreferences;
import com.welnelor.database.CacheDatabase;
import com.welnelor.ui.LoginActivity;
import com.welnelor.ui.MainActivity;
import com.welnelor.ui.NewAccountLandingActivity;
import com.welnelor.ui.NumberActivity;
import com.welnelor.ui.PermissionsActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import io.socket.client.Socket;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, String, String> {

	private static WeakReference<Activity> activityRef;
	private static JSONObject socketConfig;
	private static String username;
	private static String password;
	
	
	
	/**
	 * Create new LoginTask object receiving the configuration to connect with socket.io
	 * server (API) and activity
	 * @param activity
	 * @param config
	 */
	public LoginTask(Activity activity, JSONObject config) {
		
		activityRef = new WeakReference<Activity>(activity);
		socketConfig = config;
	}
	
	
	
	public void setPassword(String p) {
		
		password = p;
	}
	
	
	
	public void setUsername(String u) {
		
		username = u;
	}

	
	
	@Override
	protected String doInBackground(String... strings) {
		
		Activity activity = activityRef.get();
		
		if(activity != null) {

			// Initialize feature flags to empty set
			new AppPreferences(activity.getApplicationContext()).setFeatures(new JSONObject());
			
			final TextView messagesView = (TextView)activity.findViewById(R.id.loginMessages);
			AuthPreferences authPrefs = new AuthPreferences(activity.getApplicationContext());
			
			if(messagesView != null) {
				activity.runOnUiThread(new Runnable() {
					
					public void run() {
						messagesView.setText(R.string.connecting);
					}
				});
			}

			JSONObject authResponse = null;
			JSONObject conn;
			
			// Try to connect
			try {
				
				if(socketConfig != null
						&& socketConfig.has("socketio")) {
					
					conn = socketConfig.getJSONObject("socketio");
					
					SocketManager socketManager = new SocketManager();
					
					// Connect to service
					Socket socket = socketManager.connect(conn);

					// A null socket means the connection failed. The user sees a network message
					// and authResponse stays null.
					if(socket != null) {
						
						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								if(messagesView != null) {
									messagesView.setText(R.string.connected_authenticating);
								}
							}
						});
					
						/*
						 * Attempt to authenticate with the credentials provided 
						 */
						authResponse = socketManager.authenticate(socket, username, password);
						
						// Disconnected right after the single authenticate call, so this task
						// never keeps a connection open.
						socket.disconnect();
						
					} else {

						activity.runOnUiThread(new Runnable() {

							public void run() {
								if (messagesView != null) {
									messagesView.setText(R.string.there_was_a_network_problem_logging_in);
								}
							}
						});
					}
				} else {
					AppLogger.error("Socket IO details not found in configuration");
				}
			} catch(JSONException e) {
				AppLogger.logException(e);
			}
			
			AppLogger.debug("Stopped trying to connect: socket replied or couldn't connect.");
			// Cleared before the response is processed, including on the paths where no response
			// was received.
			LoginActivity.setConnecting(false);
			
			/*
			 * Process response from authentication
			 */
			if(authResponse != null) {
				
				try {
					boolean success = authResponse.getBoolean("success");

					if(success) {
						
						AppLogger.debug("Authentication was successful, checking all previous data is purged and then saving preferences");
						// The login is stored before the cache reset and before any navigation, so
						// the next screen starts with the new credentials and an empty cache.
						LoginActivity.storeLogin(activity, authResponse);

						// Reset Cache Database
						CacheDatabase cache = CacheDatabase.getInstance(activity);
						cache.reset();

						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								if(messagesView != null) {
									messagesView.setText(R.string.login_successful);
								}
							}
						});
						
						// Authentication was successful, head off to Main Activity
						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								// finishAffinity closes the login screen and the activities below
								// it with the same affinity, so Back from the next screen does not
								// return here.
								activity.finishAffinity();
                                // are the permissions sufficient?
                                if(PermissionsActivity.lacksPhonePermissions(activity)){
                                    AppLogger.debug("We don't have permissions and we need to ask for them");
                                    /*
                                     * Raise permissions page
                                     */
                                    Intent permissionsIntent = new Intent(activity, PermissionsActivity.class);
                                    permissionsIntent.putExtra("from_login", true);
                                    activity.startActivity(permissionsIntent);
                                } else {
                                    AppLogger.debug("We have the permissions we require");
                                    /*
                                     * Do we have the phone number or do we need to collect that?
                                     */
                                    if(!authPrefs.hasPhoneNumber()) {
                                        AppLogger.debug("Need to ask for the device phone number");
                                        Intent numberIntent = new Intent(activity, NumberActivity.class);
                                        activity.startActivity(numberIntent);
                                    } else {
                                        String phoneNumber = authPrefs.getPhoneNumber();
                                        AppLogger.debug("Device phone number is available: " + phoneNumber);
                                        // Stores the saved number again through setNumber, then
                                        // sends it off with UpdatePhoneNumberTask before the main
                                        // screen starts.
                                        authPrefs.setNumber(phoneNumber);
                                        new UpdatePhoneNumberTask(activity).execute();
                                        Intent mainIntent = new Intent(activity, MainActivity.class);
                                        activity.startActivity(mainIntent);
                                    }
                                }
							}
						});
					} else {

						// optString gives an empty string when there is no message, which matches
						// no case. Only an unverified email opens the account landing screen, and
						// every failure still shows the incorrect credentials text.
						String message = authResponse.optString("message");
						switch (message) {
							case "Validate Email Address":
								// Attempt to log in with an unverified account
								activity.startActivity(new Intent(activity, NewAccountLandingActivity.class));
								break;
						}
						AppLogger.error("Token was null, authentication failed");
						AppUtils.logSelectContent(activity, R.id.loginButton, R.string.firebase_incorrect_credentials, R.string.firebase_submit);

						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								if(messagesView != null) {
									messagesView.setText(R.string.login_failed_incorrect_username_or_password);
								}
							}
						});
					}
				} catch(JSONException e) {
					// A reply without a boolean success field ends up here and shows an invalid
					// response message.
					AppLogger.error("Exception thrown processing the authentication response: " + e.getMessage());
					activity.runOnUiThread(new Runnable() {

						public void run() {
							if(messagesView != null) {
								messagesView.setText(R.string.invalid_response_received_from_the_server);
							}
						}
					});
				}
			} else {
				AppLogger.error("authResponse was null");
			}
		}
		
		return null;
	}

}

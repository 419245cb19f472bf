/*
 * Sends a password reset request over a new socket.io connection and reports the outcome on the
 * calling screen. The request, the activity and the socket config are static fields read in
 * doInBackground. So setResetRequest must be called before execute, and the newest instance's
 * values apply to all instances. doInBackground returns right after emitting, and the reply
 * arrives in the Ack callback. That callback shows a toast and closes the screen on success, shows
 * an error message on a parse or missing-key failure, and disconnects the socket in either case.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.SocketManager;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.ToastHelper;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordTask extends AsyncTask<String, String, String> {

	private static WeakReference<Activity> activityRef;
	private static JSONObject resetRequest;
	private static JSONObject socketConfig;
	
	
	/**
	 * Constructor method storing the activity and socket configuration received as parameters
	 * @param activity
	 * @param config
	 */
	public ForgotPasswordTask(Activity activity, JSONObject config) {
		
		activityRef = new WeakReference<Activity>(activity);
		socketConfig = config;
	}

	
	
	/**
	 * Set the password reset request to-be-sent to the server as soon as a socket connection is established
	 * @param resetRequest
	 */
	public void setResetRequest(JSONObject resetRequest) {
		
		ForgotPasswordTask.resetRequest = resetRequest;
	}

	
	
	@Override
	protected String doInBackground(String... strings) {

		Activity activity = activityRef.get();
		
		if(activity != null) {

			final TextView resetMessage = (TextView)activity.findViewById(R.id.resetMessage);
			
			JSONObject conn;
			
			try {
				
				// Without a "socketio" object in the config no connection is tried, and the screen
				// gets no message, only a log entry.
				if(socketConfig != null
						&& socketConfig.has("socketio")) {
					
					conn = socketConfig.getJSONObject("socketio");
					
					SocketManager socketManager = new SocketManager();
					
					// Connect to service
					final Socket socket = socketManager.connect(conn);

					if(socket != null) {
						
						/* 
						 * Send the password reset request
						 */
						socket.emit("forgotPassword", resetRequest,
						new Ack() {

							@Override
							public void call(Object... args) {

								try {
									JSONObject response = new JSONObject(args[0].toString());

									AppLogger.debug("Socket response: " + response.toString());

									// A reply whose success is false changes nothing on screen. A
									// reply missing the key throws and reaches the catch below.
									if (response.get("success").equals(true)) {
                                        // Track event
                                        AppUtils.logSelectContent(activity, R.id.toolbarButton, R.string.firebase_password_reset, R.string.firebase_submit);

										activity.runOnUiThread(new Runnable() {
											public void run() {
												LayoutInflater inflater = LayoutInflater.from(activity);
												View toastLayout = inflater.inflate(R.layout.toast_flag, (ViewGroup) activity.findViewById(R.id.toast_flag_container));

                                                ToastHelper.getInstance();
                                                ToastHelper.showToast(activity, toastLayout, R.string.check_email_for_link);
											}
										});
                                        // Close the screen
                                        activity.finish();
									}
								} catch(Exception e) {
									AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
									activity.runOnUiThread(new Runnable() {
										
										public void run() {
											resetMessage.setText(R.string.something_went_wrong);
										}
									});
								}
								
								AppLogger.debug("Finishing receiving response from socket IO");
								// Reached after both success and failure, so every reply closes
								// the connection opened for this one request.
								socket.disconnect();
							}
						});
					} else {
						// A failed connection only shows the generic error, and nothing is
						// emitted.
						AppLogger.warn("The socket is null");
						activity.runOnUiThread(new Runnable() {
							
							public void run() {
								resetMessage.setText(R.string.something_went_wrong);
							}
						});
					}
				} else {
					AppLogger.error("Socket IO details not found in configuration");
				}
			} catch(JSONException e) {
				AppLogger.logException(e);
			}
			
		}
		

		return null;
	}
}

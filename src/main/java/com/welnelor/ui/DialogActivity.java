package com.welnelor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.R;
import com.welnelor.SocketManager;
import com.welnelor.account.AppPreferences;
import com.welnelor.account.UserPreferences;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;
import com.welnelor.utility.DeviceInfo;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogActivity extends BaseActivity {
    private Socket socket;
    /**
     * These are static, so every DialogActivity and TrackingTask shares them. Failure paths reset
     * trackingInProgress to false, and trackingId holds the last record id the server returned.
     */
    private static Boolean trackingInProgress = false;
    private static Integer trackingId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // This event is logged on creation for every action, not only the out-of-credits dialog.
        AppUtils.logSelectContent(this, R.id.actionButton, R.string.firebase_out_of_transcription_credits, R.string.firebase_view);

        final ImageView headerImage = (ImageView) findViewById(R.id.headerImage);
        final TextView headerText = (TextView) findViewById(R.id.headerText);
        final TextView messageText = (TextView) findViewById(R.id.messageText);
        final TextView actionButton = (TextView) findViewById(R.id.actionButton);
        final ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
        // If any view is missing, no text or listeners are set and the activity stays open with no
        // way to close it from these buttons.
        if (headerImage != null && headerText != null && messageText != null && actionButton != null && closeButton != null) {
            // At a font scale of 1.1 or more, the text drops to fixed smaller sp sizes so the
            // dialog content still fits.
            if (getResources().getConfiguration().fontScale >= 1.1) {
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }

            String action = getIntent().getStringExtra("action");
            // Inside the anonymous listeners, "this" is the listener, so the activity is captured
            // here.
            final DialogActivity dialog = this;
            // The intent must carry an "action" extra, because a switch on a null String throws
            // NullPointerException.
            switch(action) {
                case "out_of_transcription_credits":
                    // This code displays "Out of transcription credits" dialog

                    headerImage.setImageDrawable(getResources().getDrawable(R.drawable.doberman_no_audio));
                    headerText.setText(R.string.out_of_credits_heading);
                    messageText.setText(R.string.out_of_credits_message);
                    actionButton.setText(R.string.get_more);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.debug("Get more button clicked");
                            AppUtils.logSelectContent(dialog, R.id.actionButton, R.string.firebase_out_of_transcription_credits_get_more_credits, R.string.firebase_click);
                            UserPreferences userPreferences = new UserPreferences(dialog);
                            String mailToUri = AppUtils.buildMailtoUri(
                                getString(R.string.help_email_address),
                                getString(R.string.out_of_credits_email_subject),
                                String.format(getString(R.string.out_of_credits_email_body), userPreferences.getUsername())
                            );

                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                            sendIntent.setData(Uri.parse(mailToUri));
                            startActivity(sendIntent);

                            // The task gets the application context because finish() follows right
                            // away. The activity is held only weakly.
                            new TrackingTask(dialog, dialog.getApplication().getApplicationContext()).execute();

                            finish();
                        }
                    });
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogger.debug("Close button clicked");
                            AppUtils.logSelectContent(dialog, R.id.actionButton, R.string.firebase_out_of_transcription_credits_close, R.string.firebase_click);

                            new TrackingTask(dialog, dialog.getApplication().getApplicationContext()).execute();

                            finish();
                        }
                    });

                    break;
                case "transcription_promotion":
                    // Below Android 10 the dialog offers to turn on recording. Otherwise it shows
                    // an unavailable message, hides the action button and leaves only close.
                    if (AppUtils.isBelowAndroid10()) {
                        headerImage.setImageDrawable(getResources().getDrawable(R.drawable.long_notes));
                        headerText.setText(R.string.transcriptions_promotion_heading);
                        messageText.setText(R.string.transcriptions_promotion_message);
                        actionButton.setText(R.string.get_started);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogger.debug("Get more button clicked");
                                AppUtils.logSelectContent(dialog, R.id.actionButton, R.string.firebase_transcriptions_promotion_get_started, R.string.firebase_click);

                                AppPreferences appPreferences = new AppPreferences(dialog);
                                // Recording is switched on in preferences before storage
                                // permission is requested.
                                appPreferences.setCallRecording(true);
                                PermissionsActivity.requestStoragePermissions(dialog);

                                new TrackingTask(dialog, dialog.getApplication().getApplicationContext()).execute();

                                finish();
                            }
                        });

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogger.debug("Close button clicked");
                                AppUtils.logSelectContent(dialog, R.id.actionButton, R.string.firebase_transcriptions_promotion_close, R.string.firebase_click);

                                new TrackingTask(dialog, dialog.getApplication().getApplicationContext()).execute();

                                finish();
                            }
                        });
                    } else {
                        // This code displays "transcriptions not available" dialog
                        headerImage.setImageDrawable(getResources().getDrawable(R.drawable.long_notes));
                        headerText.setText(R.string.transcriptions_promotion_heading);
                        messageText.setText(R.string.transcription_unavailable_detail);
                        actionButton.setVisibility(View.GONE);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogger.debug("Close button clicked");
                                AppUtils.logSelectContent(dialog, R.id.actionButton, R.string.firebase_transcriptions_promotion_close, R.string.firebase_click);

                                new TrackingTask(dialog, dialog.getApplication().getApplicationContext()).execute();

                                finish();
                            }
                        });
                    }
                    break;
                default:
                    // An unknown action still sends tracking and then closes without showing
                    // anything.
                    new TrackingTask(dialog, dialog.getApplication().getApplicationContext()).execute();
                    finish();
            }
        }
    }

    public class TrackingTask extends AsyncTask<String, String, String> {

        private Context context;
        private WeakReference<Activity> activityRef;
        JSONObject config;

        /**
         * A weak reference keeps the task from holding a finished dialog alive. The context is
         * kept strongly, so callers pass the application context.
         */
        TrackingTask(Activity activity, Context context) {
            this.activityRef = new WeakReference<>(activity);
            this.context = context;
        }

        @SuppressLint("HardwareIds")
        @Override
        protected String doInBackground(String... params) {
            AppLogger.logStartDebug();
            config = AppUtils.loadConfig(this.context);

            try {
                // Get a socket and open it.
                AppLogger.info("User Tracking: Current tracking process status: " + trackingInProgress.toString());
                AppLogger.info("User Tracking: Current tracking id: " + String.valueOf(trackingId));
                AppLogger.info("User Tracking: attempting to get a socket");
                // Throws IllegalStateException when config or socket setup fails; the catch below
                // resets trackingInProgress.
                this.connectSocket();

                Activity activity = activityRef.get();
                // Generate the JSON
                UserPreferences userPreferences = new UserPreferences(activity);
                JSONObject json = new JSONObject();
                json.put("username", userPreferences.getUsername());
                json.put("signup_action", "Stage 1 AC");

                JSONObject signupInfo = new JSONObject();
                // Coordinates are added only when both location permissions are granted and a last
                // GPS fix exists. Otherwise latitude and longitude are left out.
                if(ContextCompat.checkSelfPermission(this.context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this.context,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // This calls the enclosing DialogActivity's getSystemService, not the weakly
                    // held activity's.
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if(locationManager != null) {
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            signupInfo.put("latitude", location.getLatitude());
                            signupInfo.put("longitude", location.getLongitude());
                        }
                    }
                }
                TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                signupInfo.put("locale", Locale.getDefault().toString());
                signupInfo.put("country", DeviceInfo.getCountry());
                signupInfo.put("timezone", DeviceInfo.getTimezone());
                signupInfo.put("device_make", DeviceInfo.getDeviceMake());
                signupInfo.put("device_model", DeviceInfo.getDeviceModel());
                signupInfo.put("device_os", DeviceInfo.getDeviceOs());
                signupInfo.put("device_os_version", DeviceInfo.getDeviceOsVersion());
                // The carrier name needs only a TelephonyManager, but the line number below also
                // needs READ_PHONE_STATE.
                if(telephonyManager != null) {
                    signupInfo.put("network_carrier", telephonyManager.getNetworkOperatorName());
                }
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                   telephonyManager != null) {
                    signupInfo.put("network_number", telephonyManager.getLine1Number());
                }
                signupInfo.put("app_version", DeviceInfo.getAppVersion(activity));

                json.put("tracking", signupInfo);

                AppLogger.info("User Tracking: Calling Socket.emit");
                // Call the function and deal with the response.
                socket.emit("trackSignup", json, new Ack() {
                    @Override
                    public void call(Object... args) {
                        AppLogger.info("User Tracking: Inside emit call");
                        try {
                            // Expects the first ack argument to be a JSON object. Missing
                            // arguments or keys throw, and the catch below handles them.
                            JSONObject res = new JSONObject(args[0].toString());
                            AppLogger.debug("User Tracking: Socket response: " + res.toString());
                            String success = res.getString("success");
                            // Any "success" value other than "true" (case-insensitive) counts as
                            // failure. The server's messages are logged only.
                            if(!Boolean.parseBoolean(success)) {
                                JSONArray jsonarray = res.getJSONArray("messages");
                                AppLogger.info("User Tracking: Converting validation response to String array");
                                String[] responseArray = new String[jsonarray.length()];
                                for(int i=0; i<jsonarray.length(); i++) {
                                    responseArray[i] = jsonarray.getString(i);
                                    AppLogger.info("User Tracking: Received SocketIO Message: " + responseArray[i]);
                                }
                                return;
                            }

                            // Parse the tracking record id from the SocketIO response.
                            trackingId = Integer.parseInt(res.getString("message"));
                            AppLogger.info("User Tracking: User Tracking Record: " + String.valueOf(trackingId));
                            AppLogger.info("User Tracking: Finished processing Socket response, exiting.");
                            // A record id of 0 is treated as no record being created.
                            if(trackingId == 0) {
                                trackingInProgress = false;
                            }
                        } catch (Exception e) {
                            AppLogger.error("User Tracking: Exception processing SocketIO response:" + e.getMessage());
                            trackingInProgress = false;
                            return;
                        }
                    }
                });
            } catch (JSONException e) {
                AppLogger.error("User Tracking: Could not process JSON string: " + e.getMessage());
                AppLogger.logException(e);
                trackingInProgress = false;
            } catch (IllegalStateException e) {
                AppLogger.error("User Tracking: Invalid config: " + e.getMessage());
                AppLogger.logException(e);
                trackingInProgress = false;
            }
            AppLogger.info("User Tracking: Finished background processing");

            AppLogger.logEnd();
            return null;
        }

        /**
         * Reuses the activity's socket if it is already open, so repeated tasks from one dialog
         * share a connection.
         */
        private void connectSocket() throws JSONException {
            // Precondition: the loaded config must contain a "socketio" object, which is passed
            // as-is to SocketManager.connect.
            if(this.config == null || !this.config.has("socketio")) {
                throw new IllegalStateException("User Tracking: Unable to read config or socketio config not set");
            }
            if(socket == null) {
                SocketManager manager;
                manager = new SocketManager();
                AppLogger.info("User Tracking: Loading socketIO Config data");
                JSONObject socketConfig = this.config.getJSONObject("socketio");
                AppLogger.info("User Tracking: Attempting to open a socket to SocketIO with config: " + socketConfig.toString());
                socket = manager.connect(socketConfig);
                // A null socket from connect is turned into an exception, so callers never
                // continue without a socket.
                if (socket == null) {
                    AppLogger.error("User Tracking: Socket could not be opened/established");
                    throw new IllegalStateException("Unable to create a new socket");
                }
                AppLogger.debug("User Tracking: New socket opened");
            }
            AppLogger.info("User Tracking: Socket opened successfully");
        }
    }
}

/*
 * Uploads a prepared profile-picture payload over the application's socket and shows the outcome
 * on the account screen. doInBackground sets the message to the saving text, emits
 * uploadProfilePicture and returns at once. The server's acknowledgement arrives later on the
 * socket's callback thread, which posts its view changes with runOnUiThread. On success it shows
 * the bitmap passed to the constructor and stores the returned thumbnail in UserPreferences.
 */
package com.welnelor.ui.connectors;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelor.MainApplication;
import com.welnelor.R;
import com.welnelor.account.UserPreferences;
import com.welnelor.utility.AppLogger;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ProfilePictureTask extends AsyncTask<String, String, String> {

    /**
     * These three fields are static, so every construction overwrites them, and each running task
     * reads the values of the most recently constructed one.
     */
    static Bitmap photo;
    private static WeakReference<Activity> activityRef;
    private static JSONObject payload;

    public ProfilePictureTask(Activity activity, JSONObject payload, Bitmap photo) {
        activityRef = new WeakReference<>(activity);
        this.payload = payload;
        this.photo = photo;
    }

    /**
     * Dereferences the weak reference without a check, so it must only run while the activity is
     * alive; doInBackground calls it after its own null check.
     */
    private Socket getSocket() {
        MainApplication app = (MainApplication) activityRef.get().getApplicationContext();
        return app.getSocket();
    }

    @Override
    protected String doInBackground(String... args) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return null;
        }

        //-- Set saving message
        final TextView accountMessage = (TextView) activity.findViewById(R.id.account_message);
        //-- Set message and image views
        final ImageView photoView = (ImageView) activity.findViewById(R.id.contactPhotoImageView);

        //-- Initialise the socket.
        final Socket socketClient = getSocket();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountMessage.setText(R.string.saving);
            }
        });

        AppLogger.info("Sending profile pic to socket: " + payload);
        socketClient.emit("uploadProfilePicture", payload, new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject obj = new JSONObject(args[0].toString());
                    AppLogger.debug("Socket response: " + obj.toString());

                    // equals(true) matches only a Boolean true, so a string "true" counts as
                    // failure. A missing success key makes get throw JSONException, which the
                    // catch below logs.
                    if (obj.get("success").equals(true)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                accountMessage.setText(R.string.account_saved);
                                photoView.setImageBitmap(photo);
                            }
                        });
                        // This is read after the UI update has been posted. If result or thumbnail
                        // is missing, the exception is caught below and the preference stays
                        // unchanged, while the photo is still shown.
                        String thumbnail = obj.getJSONObject("result").getString("thumbnail");
                        UserPreferences userPreferences = new UserPreferences(activity);
                        userPreferences.setProfilePicture(thumbnail);
                        AppLogger.info("Profile picture saved");
                    } else {
                        AppLogger.error("DS could not save profile picture");
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                accountMessage.setText(R.string.account_not_saved);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Failures here are only logged, so account_message keeps whatever text was
                    // last posted.
                    AppLogger.error("Exception processing SocketIO response:" + e.getMessage());
                }

                AppLogger.debug("Finishing receiving response from socket IO");
            }
        });

        return null;
    }

}

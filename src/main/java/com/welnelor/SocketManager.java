/*
 * Builds socket.io clients from a JSON config holding "schema", "host" and "port". connect and
 * authenticate block the calling thread for up to 30 seconds each: connect opens a fresh
 * root-namespace connection and waits for its "connect" event, then authenticate sends credentials
 * on that socket and waits for the acknowledgement, both by polling static flags that socket
 * callbacks clear. createClient instead returns an unconnected "/private" client for
 * MainApplication that sends the saved token on every connect and answers server pushes by
 * requesting a sync or posting a reminder notification. The flags and the response are static, so
 * every instance shares them.
 */
package com.welnelor;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;

import com.welnelor.account.AuthPreferences;
import com.welnelor.account.NotificationPreferences;
import com.welnelor.sync.CacheSyncAdapter;
import com.welnelor.ui.MainActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {
    /**
     * Set before connect starts the socket and cleared by the "connect" handler or the timeout;
     * the wait loop in connect polls it.
     */
    private static Boolean waitingForConnect = false;
    /**
     * The same role for authenticate, cleared by the acknowledgement or the timeout.
     */
    private static Boolean waitingForAuth = false;
    /**
     * Cleared at the start of each authenticate call, which returns whatever is stored here when
     * its wait ends.
     */
    private static JSONObject authResponse;
    /**
     * Limit for both wait loops; with 250 ms sleeps that is about 120 polls.
     */
    private final Long timeoutMillis = 30000L;
    /**
     * Set on "connect" and reset on "disconnect" for sockets made by connect.
     */
    private static Boolean connected = false;

    /**
     * Only the first argument reaches the log: args ("a", "b") under name "ping" give "Event: ping
     * (a)".
     */
    private static void logEvent(String name, Object... args) {
        String msg = "Event: " + name;
        if(args.length > 0) {
            msg += " (" + args[0].toString() + ")";
        }
        AppLogger.verbose(msg);
    }

    /**
     * Returns the connected socket, or null if a config key is missing, the URL is invalid, or no
     * connection is up when the wait ends; in that last case the socket is disconnected before
     * returning.
     */
    public Socket connect(JSONObject config) {
        AppLogger.logStartDebug();
        final Socket socket;
        String hostname;
        try {
            hostname = config.getString("schema") + "://" +
                    config.getString("host") + ":" +
                    config.getString("port");
        } catch (JSONException ex) {
            AppLogger.error("Could not get SocketIO host from config: " + ex.getMessage());
            return null;
        }

        AppLogger.info("Creating SocketIO client (" + hostname + ")");

        try {
            // A connection of its own: on the signed-in "/private" connection a "/" socket never
            // gets its "connect".
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(hostname, options);
        } catch (URISyntaxException ex) {
            AppLogger.error("Failed creating SocketIO client: " + ex.getMessage());
            return null;
        }

        // Register event handlers
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("connect", args);
                connected = true;
                // Runs on a socket.io thread, not the caller's; clearing this flag is what lets
                // the wait loop below end early.
                waitingForConnect = false;
            }
        });

        socket.on("connect_error", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        logEvent("connect_error", args);
                    }
        });

        socket.on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("connect_timeout", args);
            }
        });

        socket.on("connecting", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("connecting", args);
            }
        });

        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("disconnect", args);
                connected = false;
            }
        });

        socket.on("message", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        logEvent("message", args);
                    }
        });

        socket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnect", args);
            }
        });

        socket.on("reconnect_attempt", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnect_attempt", args);
            }
        });

        socket.on("reconnect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnect_error", args);
            }
        });

        socket.on("reconnect_failed", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnect_failed", args);
            }
        });

        socket.on("reconnecting", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnecting", args);
            }
        });

        socket.on("ping", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("ping", args);
            }
        });

        socket.on("pong", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("pong", args);
            }
        });

        // Wait for callback from socket
        waitingForConnect = true;
        // The flag was set before this call so a "connect" event arriving at once cannot be
        // overwritten by a later assignment.
        socket.connect(); // Connect
        Long startTime = System.currentTimeMillis();
        // Checks every 250 ms; the loop ends when the handler clears the flag or once more than
        // 30000 ms have passed since startTime.
        while (waitingForConnect) {
            SystemClock.sleep(250);
            if (System.currentTimeMillis() > startTime + timeoutMillis) {
                AppLogger.warn("Timeout waiting for socket.io server connection");
                waitingForConnect = false;
                // socketBusy is set false here and on both branches below, so it is false whenever
                // connect gets past the wait; the early returns for bad config leave it untouched.
                MainApplication.socketBusy = false;
                break;
            }
        }
        AppLogger.logEnd();

        // If connection successful, return the socket
        // Otherwise return null
        if(socket.connected()){
            // Reached when the socket's live state says connected, checked instead of the flag, so
            // a connection that came up just after the timeout is still returned.
            MainApplication.socketBusy = false;
            AppLogger.debug("Socket IO connection successful");
            return socket;
        } else {
            MainApplication.socketBusy = false;
            AppLogger.error("Socket IO connection timed out or failed");
            // The failed socket is not handed back, so it is disconnected here and the caller only
            // sees null.
            socket.disconnect();
            return null;
        }
    }

    /**
     * Sends username and password as an "authenticate" event with an acknowledgement and waits up
     * to 30 seconds. Returns the parsed first acknowledgement argument, or null when the wait
     * times out or parsing fails. socket must not be null.
     */
    public JSONObject authenticate(Socket socket, String username, String password) {
        AppLogger.logStartDebug();

        // Send authentication message
        authResponse = null;
        // Both statics are reset before the emit, so an acknowledgement that arrives quickly is
        // not undone by these assignments and a response kept from an earlier call is not
        // returned.
        waitingForAuth = true;
        Long startTime = System.currentTimeMillis();
        JSONObject emitObj = new JSONObject();
        try {
            emitObj.put("username", username);
            emitObj.put("password", password);
        } catch (JSONException ex) {
            // Only logged; the emit still goes out with whichever fields were added.
            AppLogger.error("Exception thrown when trying to creation emit object: " + ex.getMessage());
        }

        // The acknowledgement callback runs on a socket.io thread and reaches the waiting caller
        // only through authResponse and waitingForAuth.
        socket.emit("authenticate", emitObj, new Ack() {
            @Override
            public void call(Object... response) {
                String responseObject;
                try {
                    // An empty response array or a first argument whose text is not a JSON object
                    // is caught below, leaving authResponse null; the flag is still cleared, so
                    // the caller stops waiting and gets null. A JSONObject argument works because
                    // its toString is its JSON text.
                    responseObject = response[0].toString();
                    authResponse = new JSONObject(responseObject);
                } catch (Exception ex) {
                    AppLogger.error("Exception processing SocketIO response:" + ex.getMessage());
                }
                waitingForAuth = false;
                AppLogger.debug("Finishing receiving response from socket IO");
            }
        });

        // Check every quarter second to see if still waiting for response
        while (waitingForAuth) {
            SystemClock.sleep(250);
            // The timeout ends only the wait; the emitted event is not cancelled.
            if (System.currentTimeMillis() > startTime + timeoutMillis) {
                AppLogger.warn("Timeout waiting for socket.io server response");
                waitingForAuth = false;
                break;
            }
            // Logged on every pass, so a full 30-second wait writes about 120 such lines.
            AppLogger.debug("Waiting for socket response");
        }
        AppLogger.logEnd();

        // Return the last stored response (null if none was received)
        return authResponse;

    }

    /**
     * Builds the client for the "/private" namespace without connecting it;
     * MainApplication.getSocket does the connecting. Returns null if a config key is missing or
     * the URL is invalid, and, unlike connect, uses default IO options and waits for nothing.
     */
    static Socket createClient(MainApplication application, JSONObject config) {

        final Socket client;

        String hostname;

        try {
            hostname = config.getString("schema") + "://" +
                    config.getString("host") + ":" +
                    config.getString("port") +
                    "/private";
        } catch (JSONException ex) {
            AppLogger.error("Could not get SocketIO host from config");
            ex.printStackTrace();
            return null;
        }

        AppLogger.info("Creating SocketIO client (" + hostname + ")");

        try {
            client = IO.socket(hostname);
        } catch (URISyntaxException ex) {
            AppLogger.error("Failed creating SocketIO client");
            ex.printStackTrace();
            return null;
        }

        // Created once and captured by the handlers below.
        final NotificationPreferences notificationPrefs = new NotificationPreferences(application);
        final AuthPreferences authPrefs = new AuthPreferences(application);

        // Register event handlers
        client.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("connect", args);
                // Fires on every connect, including reconnects, so the token saved at that moment
                // is sent each time; the "authenticated" and "unauthorized" handlers below react
                // to the outcome.
                final String token = authPrefs.getToken();
                JSONObject item = new JSONObject();
                try {
                    // A null token leaves the object empty, since JSONObject.put with a null value
                    // stores nothing; the empty object is still sent.
                    item.put("token", token);
                } catch (JSONException ex) {
                    AppLogger.error(ex.getMessage());
                    ex.printStackTrace();
                }
                AppLogger.info("Authenticating");
                client.emit("authenticate", item);
            }
        });

        client.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("connect_error", args);
            }
        });

        client.on("connect_timeout", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("connect_timeout", args);
            }
        });

        client.on("connecting", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("connecting", args);
            }
        });

        client.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("disconnect", args);
            }
        });

        client.on("message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("message", args);
            }
        });

        client.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnect", args);
            }
        });

        client.on("reconnect_attempt", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnect_attempt", args);
            }
        });

        client.on("reconnect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnect_error", args);
            }
        });

        client.on("reconnect_failed", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnect_failed", args);
            }
        });

        client.on("reconnecting", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("reconnecting", args);
            }
        });

        client.on("ping", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("ping", args);
            }
        });

        client.on("pong", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("pong", args);
            }
        });

        client.on("authenticated", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("authenticated");
            }
        });

        client.on("unauthorized", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                logEvent("unauthorized");
                // Disconnects on rejection; the static socket in MainApplication is kept, so a
                // later getSocket call connects it again and the token is sent anew.
                client.disconnect();
            }
        });

        // The payload is ignored; each update only requests a manual sync, and "userInfoUpdate"
        // below is handled the same way.
        client.on("update", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                AppLogger.debug("Received update from socketio");
                // Request Manual Sync
                CacheSyncAdapter.requestManualSync(application.getApplicationContext());
            }
        });

        client.on("userInfoUpdate", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                AppLogger.debug("Received userInfoUpdate from socketio");
                // Request Manual Sync
                CacheSyncAdapter.requestManualSync(application.getApplicationContext());

            }
        });

        /* Generate a Notification (e.g. call Flag Reminder) */
        client.on("notification", new Emitter.Listener() {
            @Override

            public void call(Object... args) {
                AppLogger.debug( "Received notification from socketio");
                // The first argument must be a JSONObject; for anything else the cast throws
                // inside this handler and nothing is posted.
                JSONObject msg = (JSONObject) args[0];
                String action = msg.optString("action");
                // Only "callFlagReminder" actions are handled, and only when the stored setting is
                // 1 or 3; any other setting, or any other action, posts nothing.
                if (action.equals("callFlagReminder") && (notificationPrefs.getCallFlagReminder() == 1 || notificationPrefs.getCallFlagReminder() == 3)) {
                    AppLogger.debug( "Create flag reminder notification");
                    String eventId = msg.optString("_id");
                    JSONObject subject = msg.optJSONObject("subject");
                    String title = "";
                    String text = "";
                    String url = "";
                    // Without a subject the title, text and link stay empty, but the notification
                    // is still built and posted.
                    if (subject != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
                        // due is read as milliseconds since the epoch, 0 when missing, and
                        // formatted with pattern h:mm a in the device's time zone, for example
                        // 2:05 PM.
                        Date date = new Date(subject.optLong("due"));
                        title =  application.getString(R.string.call_flag_reminder_at) + " " + dateFormat.format(date);
                        text = subject.optString("name");
                        // optString gives an empty string for a missing name, so this branch
                        // supplies the fallback text.
                        if (text == null || text.isEmpty()) {
                            text = "Click to view call details";
                        }
                        url = "welnelor://call/" + subject.optString("id");
                    }
                    // A null bitmap is skipped below, leaving the notification without a large
                    // icon.
                    Bitmap bitmap = AppUtils.createAvatarBitmap(title, application);
                    logEvent("notification");
                    // The package name is the channel ID; on Android 8 and later the notification
                    // only shows if a channel with that ID exists.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(application, application.getPackageName());
                    // -1 is DEFAULT_ALL for sound, vibration and lights, and the priority 1 set
                    // below is PRIORITY_HIGH.
                    builder.setDefaults(-1);
                    builder.setSmallIcon(R.drawable.icon_bw);
                    builder.setColor(Color.rgb(0x31, 0xAA, 0xE2));
                    builder.setContentTitle(title);
                    builder.setContentText((CharSequence) text);
                    builder.setPriority(1);
                    builder.setAutoCancel(true);

                    Intent notificationActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(application);

                    // The view intent is placed on top of the parent chain declared for
                    // MainActivity in the manifest, which the back button then follows.
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(notificationActivity);
                    // Request code 0 is shared by all reminders, but intents with different data
                    // URIs do not match, so each call link gets its own PendingIntent; the same
                    // link is updated in place.
                    PendingIntent pendingIntent =
                            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    builder.setContentIntent(pendingIntent);

                    NotificationManagerCompat mNotifyMgr =
                            NotificationManagerCompat.from(application);

                    // The ID comes from the hash of "_id", so a reminder whose _id is already
                    // shown replaces that notification rather than adding another.
                    mNotifyMgr.notify(eventId.hashCode(), builder.build());

                }
            }
        });

        return client;
    }
}

/*
 * Models one push notification: it is parsed from JSON into fields and mapped to the notifications
 * table through BaseModel. It can also be shown as an Android notification that deep-links into
 * the app. parse accepts either a plain notification or a sync entry whose transaction_details
 * string wraps one, with the payload optionally nested under details. showNotification maps the
 * action to a target URI and title, checks the matching notification preference, and posts the
 * notification with an id taken from clientId. The static hasNotificationFor checks whether a
 * client id is already stored.
 */
package com.welnelor.data.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.welnelor.R;
import com.welnelor.account.NotificationPreferences;
import com.welnelor.database.CacheDatabase;
import com.welnelor.ui.MainActivity;
import com.welnelor.utility.AppLogger;
import com.welnelor.utility.AppUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRecord extends BaseModel {

    /**
     * Kept for showNotification; the same context is also handed to the BaseModel constructor.
     */
    protected Context context2;

    protected String clientId;
    protected String action;
    protected String authorName;
    protected String authorUsername;
    private String applyToName;
    /**
     * 1 or 0 after parse, from the JSON boolean read.
     */
    protected Integer read;
    protected Long createdAt;
    private String subjectId;
    private String callId;
    private String subjectName;
    /**
     * Passed straight to new Date in showNotification, so it is treated as epoch milliseconds.
     */
    private Long subjectDate;

    /**
     * Fields come only from parse; anything it cannot read stays null, and keys read with
     * optString become empty strings when absent.
     */
    public NotificationRecord(JSONObject json, Context context) {
        super("notifications", context);
        this.context2 = context;
        parse(json);
    }

    private void setApplyToName(String applyToName) {
        this.applyToName = applyToName;
    }

    private void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    private void setAuthorUsername(String authorUsername) {
        this.authorUsername = authorUsername;
    }

    private void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    private String getApplyToName() {
        return this.applyToName;
    }

    private String getAuthorName() {
        return this.authorName;
    }

    private String getAuthorUsername() {
        return this.authorUsername;
    }

    private String getCallId() {
        return callId;
    }

    private Long getCreatedAt() {
        return createdAt;
    }

    private Long getSubjectDate() {
        return subjectDate;
    }

    private String getSubjectId() {
        return this.subjectId;
    }


    private String getSubjectName() {
        return subjectName;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return this.action;
    }

    public String getClientId() {
        return clientId;
    }

    private void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    private void setSubjectDate(Long subjectDate) {
        this.subjectDate = subjectDate;
    }

    private void setCallId(String callId) {
        this.callId = callId;
    }

    private void setClientId(String clientId) {
        this.clientId = clientId;
    }

    private void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public void showNotification() {
        AppLogger.logStartDebug();

        NotificationPreferences notificationPreferences = new NotificationPreferences(context2.getApplicationContext());
        String name;
        String body;
        String targetUri;
        // Falls back to the username when the display name is null or empty.
        if(authorName != null && !authorName.isEmpty()) {
            name = authorName;
        }
        else {
            name = authorUsername;
        }
        if (subjectName != null && !subjectName.isEmpty()) {
            body = subjectName;
        } else {
            body = "Click to view call details";
        }

        // Swaps the @subject_date@ placeholder for the date in the default locale's date-time
        // format; the fallback body has no placeholder, so nothing changes there.
        if (subjectDate != null) {
            Date date =  new Date(subjectDate);
            body = body.replace("@subject_date@", DateFormat.getDateTimeInstance().format(date));
        }
        
        Bitmap contactAvatar = AppUtils.createAvatarBitmap(name, context2);
        
        AppLogger.debug("Push notification: " + action);
        int notificationAction = -1;
        // A null action becomes the empty string so the switch cannot throw; any unmatched action
        // leaves -1 and ends in the default branch, which returns without notifying.
        switch (action == null ? "" : action) {
            case "groupAddUser":
                notificationAction = 0;
                break;
            case "groupAddCall":
                notificationAction = 1;
                break;
            case "callFlag":
                notificationAction = 2;
                break;
            case "callComment":
                notificationAction = 3;
                break;
            case "callTranscription":
                notificationAction = 4;
                break;
        }

        switch (notificationAction) {
            case 0:
                // Only the preference values 1 and 3 let this push through; any other value
                // returns before anything is built.
                if (notificationPreferences.getGroupAdd() != 1 && notificationPreferences.getGroupAdd() != 3) {
                    AppLogger.info("Add user to group push notifications disabled");
                    return;
                }

                targetUri = "welnelor://group/" + subjectId;

                name = name + " " + context2.getResources().getString(R.string.added_you_to_a_group);
                break;
            case 1:
                if (notificationPreferences.getCallShared() != 1 && notificationPreferences.getCallShared() != 3) {
                    AppLogger.info("Add group to call push notifications disabled");
                    return;
                }

                targetUri = "welnelor://call/" + subjectId;

                name = name + " " + context2.getResources().getString(R.string.shared_a_call_with_you);
                break;
            case 2:
                if (notificationPreferences.getCallFlagAssigned() != 1 && notificationPreferences.getCallFlagAssigned() != 3) {
                    AppLogger.info("Add assigned call flag push notifications disabled");
                    return;
                }

                targetUri = "welnelor://call/" + subjectId;

                name = name + " " + context2.getResources().getString(R.string.assigned_a_flagged_call_to_you);
                break;
            case 3:
                if (notificationPreferences.getCallComment() != 1 && notificationPreferences.getCallComment() != 3) {
                    AppLogger.info("Add call comment push notifications disabled");
                    return;
                }

                // Comments link through callId, which parse takes from the outer JSON, rather than
                // the subject id.
                targetUri = "welnelor://call/" + callId;

                name = name + " " + context2.getResources().getString(R.string.commented_on_a_call);
                break;
            case 4:
                // Transcription pushes follow the call-comment preference, and their title is a
                // fixed string with no author name.
                if (notificationPreferences.getCallComment() != 1 && notificationPreferences.getCallComment() != 3) {
                    AppLogger.info("Add call comment push notifications disabled");
                    return;
                }

                targetUri = "welnelor://note/" + subjectId;

                name = context2.getResources().getString(R.string.notification_transcription_completed);
                break;
            default:
                AppLogger.warn("Unhandled notification action" + action);

                return;
        }

        AppLogger.debug("Push Notification: " + name + " using uri: " + targetUri);

        // The package name is passed as the notification channel id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context2, context2.getPackageName());
        // -1 is Notification.DEFAULT_ALL, turning on default sound, vibration and lights.
        builder.setDefaults(-1);
        builder.setSmallIcon(R.drawable.icon_bw);
        builder.setColor(Color.rgb(49, 170, 226));
        builder.setContentTitle(name);
        builder.setContentText(body);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri));

        if (contactAvatar != null) {
            builder.setLargeIcon(contactAvatar);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context2);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);

        PendingIntent future = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // Pass the PendingIntent to NotificationCompat.Builder.setContentIntent()
        // before issuing the notification.
        builder.setContentIntent(future);

        // The id is clientId's hash, so a second notification with the same clientId replaces the
        // first instead of stacking.
        NotificationManagerCompat.from(context2).notify(clientId.hashCode(), builder.build());
        AppLogger.logEnd();
    }

    public Integer getRead() {
        return read;
    }

    /**
     * A transaction_details string that is not valid JSON sets notification to null, leaving every
     * field unset.
     */
    public void parse(JSONObject n) {

        JSONObject notification = n;

        if (n.has("transaction_details")) {
            String transactionDetails = n.optString("transaction_details");
            try {
                notification = new JSONObject(transactionDetails);
            } catch (JSONException e) {
                e.printStackTrace();
                notification = null;
            }
        }

        if (notification != null) {
            setClientId(notification.optString("client_id"));
            setRead(notification.optBoolean("read") ? 1 : 0);
            // The action, author, apply_to and subject may sit under a details object or at the
            // same level as client_id.
            JSONObject details = notification;

            try {
                if(notification.has("details")) {
                    details = notification.getJSONObject("details");
                }
                setAction(details.optString("action"));
                // author, apply_to and subject are required. A missing one throws, the outer catch
                // logs it, and every field after it stays unset.
                JSONObject author = details.getJSONObject("author");
                setAuthorName(author.optString("name"));
                setAuthorUsername(author.optString("username"));

                JSONObject applyTo = details.getJSONObject("apply_to");
                setApplyToName(applyTo.optString("name"));

                JSONObject subject = details.getJSONObject("subject");

                // optString returns an empty string, never null, so this switch cannot throw on a
                // missing action; unmatched actions leave subjectId unset.
                switch (getAction()) {
                    case "groupAddUser":
                        setSubjectId(subject.optString("id"));
                        break;
                    case "groupAddCall":
                        setSubjectId(subject.optString("id"));
                        break;
                    case "callFlag":
                        setSubjectId(subject.optString("id"));
                        break;
                    case "callComment":
                        setSubjectId(subject.optString("id"));

                        // The call id is read from the outer JSON object
                        if(n.has("call_id")) {
                            // Found only when call_id sits beside transaction_details or in an
                            // unwrapped notification, since n is the object passed in.
                            setCallId(n.getString("call_id"));
                        }
                        break;
                    case "callTranscription":
                        setSubjectId(subject.optString("id"));
                        break;
                }

                // name, date and created_at are optional; each has its own catch, so one missing
                // key does not skip the others.
                try {
                    setSubjectName(subject.getString("name"));
                } catch(JSONException ex) {
                    AppLogger.debug("subject.name was not found in JSON");
                }

                try {
                    setSubjectDate(subject.getLong("date"));
                } catch(JSONException ex) {
                    AppLogger.debug ("subject.date was not found in JSON");
                }

                try {
                    setCreatedAt(notification.getLong("created_at"));
                } catch(JSONException ex) {
                    AppLogger.debug ("created_at was not found in JSON");
                }
                
            } catch (Exception ex) {
                AppLogger.error("Could not parse JSON object:" + ex.getMessage());
            }
        }
    }

    public void setRead(Integer read) {
        this.read = read;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();

        content.put("_id", getId());
        content.put("client_id", getClientId());
        content.put("action", getAction());
        content.put("author_name", getAuthorName());
        content.put("author_username", getAuthorUsername());
        content.put("apply_to_name", getApplyToName());
        content.put("subject_id", getSubjectId());
        content.put("call_id", getCallId());
        content.put("subject_name", getSubjectName());
        content.put("subject_date", getSubjectDate());
        content.put("read", getRead());
        content.put("created_at", getCreatedAt());

        return content;
    }

    /**
     * True when any notifications row has this client_id. The query is limited to 1 row, so the
     * count is only 0 or 1.
     */
    public static Boolean hasNotificationFor(String clientId, Context context2) {
        Boolean result = false;
        CacheDatabase cacheDb = CacheDatabase.getInstance(context2);
        SQLiteDatabase db = cacheDb.getReadableDatabase();

        String whereClause = "client_id = ?";
        String[] whereArgs = new String[] {
                clientId
        };
        Cursor c = db.query("notifications", null, whereClause, whereArgs, null, null, null, "1");

        int count = c.getCount();

        if(count > 0) {
            result = true;
        }

        c.close();

        return result;
    }
}

/*
 * Stores six per-event notification settings as integers in the "Notifications" preferences file.
 * Each defaults to 1, except call_flag_reminder, which defaults to 3. The constructor moves these
 * settings out of the old shared "welnelor" file, where each could exist under a bare name and
 * under an Auth_user_preferences_notifications_ prefix. Settings can be set one at a time, all at
 * once through saveAll, loaded from a JSON object, or exported to one with the same key names.
 */
package com.welnelor.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.welnelor.utility.AppLogger;

public class NotificationPreferences extends BasePreferences {
    public NotificationPreferences(Context context) {
        super(context, "Notifications");

        // Move Notifications entries out of the old shared container
        SharedPreferences preferences = context.getSharedPreferences("welnelor", Context.MODE_MULTI_PROCESS);
        Map<String, ?> entries = preferences.getAll();

        // Each constructor call rescans the old file while it holds any key at all, so migration
        // repeats on every construction.
        if (entries.size() > 0) {
            AppLogger.warn("Migrate Notifications preferences from old container");

            SharedPreferences.Editor editor = preferences.edit();

            // The loop follows no fixed key order. When both spellings of a setting exist, the one
            // visited later overwrites the first, and each case removes both old keys.
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                switch (entry.getKey()) {
                    case "call":
                    case "Auth_user_preferences_notifications_call":
                        // Integer.valueOf throws NumberFormatException for a value that is not
                        // whole-number text, such as "1.5". That ends the constructor before
                        // editor.apply runs, so no old key is removed, though settings copied
                        // earlier are already in the new file.
                        putInteger("call", Integer.valueOf(entry.getValue().toString()));
                        editor.remove("Auth_user_preferences_notifications_call");
                        editor.remove("call");

                        break;
                    case "call_shared":
                    case "Auth_user_preferences_notifications_call_shared":
                        putInteger("call_shared", Integer.valueOf(entry.getValue().toString()));
                        editor.remove("Auth_user_preferences_notifications_call_shared");
                        editor.remove("call_shared");

                        break;
                    case "call_comment":
                    case "Auth_user_preferences_notifications_call_comment":
                        putInteger("call_comment", Integer.valueOf(entry.getValue().toString()));
                        editor.remove("Auth_user_preferences_notifications_call_comment");
                        editor.remove("call_comment");

                        break;
                    case "call_flag_assigned":
                    case "Auth_user_preferences_notifications_call_flag_assigned":
                        putInteger("call_flag_assigned", Integer.valueOf(entry.getValue().toString()));
                        editor.remove("Auth_user_preferences_notifications_call_flag_assigned");
                        editor.remove("call_flag_assigned");

                        break;
                    case "call_flag_reminder":
                    case "Auth_user_preferences_notifications_call_flag_reminder":
                        putInteger("call_flag_reminder", Integer.valueOf(entry.getValue().toString()));
                        editor.remove("Auth_user_preferences_notifications_call_flag_reminder");
                        editor.remove("call_flag_reminder");

                        break;
                    case "group_add":
                    case "Auth_user_preferences_notifications_group_add":
                        putInteger("group_add", Integer.valueOf(entry.getValue().toString()));
                        editor.remove("Auth_user_preferences_notifications_group_add");
                        editor.remove("group_add");

                        break;
                }
            }

            editor.apply();
        }
    }

    public Integer getCall() {
        return getInteger("call", 1);
    }

    public Integer getCallShared() {
        return getInteger("call_shared", 1);
    }

    public Integer getCallComment() {
        return getInteger("call_comment", 1);
    }

    public Integer getCallFlagAssigned() {
        return getInteger("call_flag_assigned", 1);
    }


    public Integer getCallFlagReminder() {
        // A missing reminder setting reads as 3, while the other five read as 1.
        return getInteger("call_flag_reminder", 3);
    }

    public Integer getGroupAdd() {
        return getInteger("group_add", 1);
    }

    public void setCall(Integer call) {
        putInteger("call", call);
    }

    public void setCallShared(Integer callShared) {
        putInteger("call_shared", callShared);
    }

    public void setCallComment(Integer callComment) {
        putInteger("call_comment", callComment);
    }

    public void setCallFlagAssigned(Integer callFlagAssigned) {
        putInteger("call_flag_assigned", callFlagAssigned);
    }

    public void setCallFlagReminder(Integer callFlagReminder) {
        putInteger("call_flag_reminder", callFlagReminder);
    }

    public void setGroupAdd(Integer groupAdd) {
        putInteger("group_add", groupAdd);
    }

    /**
     * These are six separate writes, in parameter order. A null argument throws on unboxing after
     * the earlier settings have been stored.
     */
    public void saveAll(Integer callNotification, Integer sharedCallNotification,
                        Integer commentNotification, Integer flagAssignedNotification,
                        Integer flagReminderNotification, Integer groupAddNotification) {
        setCall(callNotification);
        setCallShared(sharedCallNotification);
        setCallComment(commentNotification);
        setCallFlagAssigned(flagAssignedNotification);
        setCallFlagReminder(flagReminderNotification);
        setGroupAdd(groupAddNotification);
    }

    public void loadFromJson(JSONObject preferences) {
        try {
            // All six keys are required, and getInt throws on the first one that is missing or not
            // numeric. Earlier settings stay stored, later ones keep their old values, and the
            // error is only logged.
            if (preferences != null) {
                setCall(preferences.getInt("call"));
                setCallShared(preferences.getInt("call_shared"));
                setCallComment(preferences.getInt("call_comment"));
                setCallFlagAssigned(preferences.getInt("call_flag_assigned"));
                setCallFlagReminder(preferences.getInt("call_flag_reminder"));
                setGroupAdd(preferences.getInt("group_add"));
            } else {
                // With no object, each current value, or its default when unset, is written back,
                // so all six keys become explicitly stored. For example, an unset reminder is
                // saved as 3.
                AppLogger.debug("Notifications is null, setting defaults");

                setCall(getCall());
                setCallShared(getCallShared());
                setCallComment(getCallComment());
                setCallFlagAssigned(getCallFlagAssigned());
                setCallFlagReminder(getCallFlagReminder());
                setGroupAdd(getGroupAdd());
            }
        } catch (JSONException exception) {
            AppLogger.error("Could not set notifications preferences from JSON: " + exception.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Values come from the getters, so unset settings are exported with their defaults.
            jsonObject.put("call", getCall());
            jsonObject.put("call_shared", getCallShared());
            jsonObject.put("call_comment", getCallComment());
            jsonObject.put("call_flag_assigned", getCallFlagAssigned());
            jsonObject.put("call_flag_reminder", getCallFlagReminder());
            jsonObject.put("group_add", getGroupAdd());
        } catch (JSONException exception) {
            AppLogger.error("Could not get user preferences as JSON: " + exception.getMessage());
        }

        return jsonObject;
    }
}

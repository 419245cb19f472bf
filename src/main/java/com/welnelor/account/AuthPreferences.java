/*
 * Keeps the sign-in flag, session token, phone number and last username in the "Auth" preferences
 * file. The constructor first moves these entries out of the old shared "welnelor" file, where
 * they may sit under prefixed or bare names. The phone number is read live from the telephony
 * service when possible and cached in the file, and the cached copy is used when the device
 * reports none. clearAll builds every preferences class, removes the session, profile,
 * notification, app and connector keys, then resets sync state through SyncPreferences.
 */
package com.welnelor.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Map;

import com.welnelor.sync.SyncPreferences;
import com.welnelor.utility.AppLogger;

public class AuthPreferences extends BasePreferences {
    public AuthPreferences(Context context) {
        super(context, "Auth");

        // Move Auth entries out of the old shared container
        SharedPreferences preferences = context.getSharedPreferences("welnelor", Context.MODE_MULTI_PROCESS);
        Map<String, ?> entries = preferences.getAll();

        if (entries.size() > 0) {
            AppLogger.warn("Migrate Auth preferences from old container");

            SharedPreferences.Editor editor = preferences.edit();

            // This loop follows no fixed key order. When both a prefixed and a bare form of a key
            // exist, the one visited later overwrites the first in the new file.
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                switch (entry.getKey()) {
                    case "Auth_authenticated":
                        putBoolean("authenticated", Boolean.valueOf(entry.getValue().toString()));
                        editor.remove("Auth_authenticated");

                        break;
                    case "authenticated":
                        putBoolean("authenticated", Boolean.valueOf(entry.getValue().toString()));
                        editor.remove("authenticated");

                        break;
                    case "Auth_token":
                        putString("token", entry.getValue().toString());
                        editor.remove("Auth_token");

                        break;
                    case "token":
                        putString("token", entry.getValue().toString());
                        editor.remove("token");

                        break;
                    // Either spelling removes both old keys. The loop still visits the twin from
                    // its snapshot, and that value then overwrites the first one.
                    case "number":
                    case "Auth_number":
                        putString("number", entry.getValue().toString());
                        editor.remove("Auth_number");
                        editor.remove("number");

                        break;
                    case "lastUsername":
                    case "Auth_lastUsername":
                        putString("lastUsername", entry.getValue().toString());
                        editor.remove("Auth_lastUsername");
                        editor.remove("lastUsername");

                        break;
                }
            }

            // "user" is dropped from the old file on every migration pass, whatever its value, and
            // it is not copied.
            editor.remove("user");

            editor.apply();
        }
    }

    public String getNumber() {
        // A number reported by the device wins and is also written back with setNumber, so the
        // cached copy tracks it. When the device reports none, the last cached number is returned,
        // or "" if none was stored.
        String phoneNumber = getPhoneNumber();

        if (phoneNumber.equals("")) {
            return getString("number", getPhoneNumber());
        } else {
            setNumber(phoneNumber);

            return phoneNumber;
        }
    }

    public String getToken() {
        return getString("token", "");
    }

    public Boolean getAuthenticated() {
        return getBoolean("authenticated", false);
    }

    public Boolean hasPhoneNumber() {
        return !getPhoneNumber().equals("");
    }

    public String getLastUsername() {
        return getString("lastUsername", "");
    }

    private void setAuthenticated(Boolean authenticated) {
        putBoolean("authenticated", authenticated);
    }

    public void setNumber(String number) {
        putString("number", number);
    }

    public void setToken(String token) {
        putString("token", token);
    }

    private void setLastUsername(String username) {
        putString("lastUsername", username);
    }

    public static void clearAll(Context context) {
        // Constructing each class also runs its own migration from the old file, so migrated
        // values are in place before they are removed below.
        AuthPreferences authPreferences = new AuthPreferences(context);
        UserPreferences userPreferences = new UserPreferences(context);
        NotificationPreferences notificationPreferences = new NotificationPreferences(context);
        AppPreferences appPreferences = new AppPreferences(context);
        ConnectorPreferences connectorPreferences = new ConnectorPreferences(context);

        // Only the sign-in flag and the token are removed; number and lastUsername stay stored.
        authPreferences.remove("authenticated");
        authPreferences.remove("token");

        userPreferences.remove("id");
        userPreferences.remove("firstname");
        userPreferences.remove("lastname");
        userPreferences.remove("name");
        userPreferences.remove("username");
        userPreferences.remove("email_verified");
        userPreferences.remove("profile_picture");

        notificationPreferences.remove("call");
        notificationPreferences.remove("call_shared");
        notificationPreferences.remove("call_comment");
        notificationPreferences.remove("call_flag_assigned");
        notificationPreferences.remove("call_flag_reminder");
        notificationPreferences.remove("group_add");

        // Other App keys, such as syncContacts, the sync timestamps, the record button location
        // and features, are not removed here.
        appPreferences.remove("welcomePopup");
        appPreferences.remove("verifyEmailLastCheck");
        appPreferences.remove("filter");
        appPreferences.remove("groupClientId");
        appPreferences.remove("callRecording");
        appPreferences.remove("transcriptionCredits");
        appPreferences.remove("transcriptionDialog");

        connectorPreferences.remove("type");
        connectorPreferences.remove("enabled");
        connectorPreferences.remove("username");

        new SyncPreferences(context).clearSyncState();
    }

    /**
     * Each setter makes its own separate write, in this order.
     */
    public void saveSession(Boolean authenticated, String token, String number, String lastUsername) {
        setAuthenticated(authenticated);
        setToken(token);
        setNumber(number);
        setLastUsername(lastUsername);
    }

    public String getPhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // The result is "" in three cases: getSystemService returns null, the number is null or
        // empty, or a SecurityException is thrown because the needed permission is missing.
        if (telephonyManager != null) {
            try {
                String phoneNumber = telephonyManager.getLine1Number();

                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    return phoneNumber;
                }
            } catch (SecurityException exception) {
                AppLogger.warn("Exception thrown trying to query phone number: " + exception.getMessage());
            }
        }

        return "";
    }
}

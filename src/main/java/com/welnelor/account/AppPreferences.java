/*
 * Stores app-level settings in the "App" preferences file through the typed helpers of
 * BasePreferences, and each getter supplies its own default. Before anything else, the constructor
 * copies the App_-prefixed keys it knows from the older shared "welnelor" file into the new file,
 * then deletes them from the old one. Counters, timestamps and on-screen coordinates are stored as
 * plain numbers. The feature set is kept as one JSON string that is parsed again on every read.
 */
package com.welnelor.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.welnelor.utility.AppLogger;

public class AppPreferences extends BasePreferences {
    public AppPreferences(Context context) {
        super(context, "App");

        // Move App entries out of the old shared container
        SharedPreferences preferences = context.getSharedPreferences("welnelor", Context.MODE_MULTI_PROCESS);
        // The old "welnelor" container is shared: Auth, User and Notifications preferences each take
        // only their own keys from it in their constructors. Keys this switch does not list stay
        // for those classes.
        Map<String, ?> entries = preferences.getAll();

        // This runs whenever the old file still holds any key at all, including keys owned by the
        // other preferences classes. So the scan repeats on each construction, and keys this
        // switch does not list are skipped.
        if (entries.size() > 0) {
            AppLogger.warn("Migrate App preferences from old container");

            // Removals are batched in this one editor and applied once after the loop, while each
            // put writes straight to the new file. A key is therefore copied before its old copy
            // disappears.
            SharedPreferences.Editor editor = preferences.edit();

            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                switch (entry.getKey()) {
                    case "App_welcomePopup":
                        // Boolean.valueOf gives true only for the text "true", in any case, so any
                        // other stored value migrates as false.
                        putBoolean("welcomePopup", Boolean.valueOf(entry.getValue().toString()));
                        editor.remove("App_welcomePopup");

                        break;
                    // App_verifyPopup and App_verifyTime are deleted without being copied, so
                    // their values are dropped.
                    case "App_verifyPopup":
                        editor.remove("App_verifyPopup");

                        break;
                    case "App_groupClientId":
                        putString("groupClientId", entry.getValue().toString());
                        editor.remove("App_groupClientId");

                        break;
                    case "App_verifyTime":
                        editor.remove("App_verifyTime");

                        break;
                    case "App_filter":
                        putString("filter", entry.getValue().toString());
                        editor.remove("App_filter");

                        break;
                }
            }

            editor.apply();
        }
    }

    public Long getVerifyEmailLastCheck() {
        return getLong("verifyEmailLastCheck", 0L);
    }

    public void setCallRecording(Boolean callRecording) {
        putBoolean("callRecording", callRecording);
    }

    public Boolean getSyncContacts() {
        return getBoolean("syncContacts", true);
    }

    public void setSyncContacts(Boolean syncContacts) {
        putBoolean("syncContacts", syncContacts);
    }

    public Long getLastContactSync() {
        return getLong("LastContactSync", 0L);
    }

    public void setLastContactSync(Long lastContactSync) {
        putLong("LastContactSync", lastContactSync);
    }

    public Long getLastRecordingSync() {
        return getLong("LastRecordingSync", 0L);
    }

    public void setLastRecordingSync(Long lastRecordingSync) {
        putLong("LastRecordingSync", lastRecordingSync);
    }

    public void setVerifyEmailLastCheck(Long verifyEmailLastCheck) {
        putLong("verifyEmailLastCheck", verifyEmailLastCheck);
    }

    public Integer getRecordButtonLocationX() {
        return getInteger("recordButtonLocationX", 300);
    }

    public void setRecordButtonLocationX(Integer recordButtonLocationX) {
        putInteger("recordButtonLocationX", recordButtonLocationX);
    }

    public Integer getRecordButtonLocationY() {
        return getInteger("recordButtonLocationY", 300);
    }

    public void setRecordButtonLocationY(Integer recordButtonLocationY) {
        putInteger("recordButtonLocationY", recordButtonLocationY);
    }

    public Integer getTranscriptionCredits() {
        return getInteger("transcriptionCredits",  60);
    }

    public void setTranscriptionCredits(Integer transcriptionCredits) {
        putInteger("transcriptionCredits", transcriptionCredits);
    }

    public Long getTranscriptionDialog() {
        return getLong("transcriptionDialog", 0L);
    }

    public void setTranscriptionDialog(Long transcriptionDialog) {
        putLong("transcriptionDialog", transcriptionDialog);
    }

    public void parseTranscriptionCredits(JSONObject jsonObject) {
        try {
            AppLogger.logStartDebug();

            // The stored count changes only when the key is present; a missing key leaves the
            // previous value, or the default of 60, in place.
            if (jsonObject.has("transcriptions")) {
                Integer transcriptionCredits = jsonObject.getInt("transcriptions");

                AppLogger.debug("Transcription credits set to: " + transcriptionCredits);

                setTranscriptionCredits(transcriptionCredits);
            }
        } catch (JSONException exception) {
            // getInt throws when the value cannot be read as a number, such as "ten"; the error is
            // logged and the stored count stays as it was.
            AppLogger.error("Exception thrown parsing JSONObject credits: " + exception.getMessage());
        }

        AppLogger.logEnd();
    }

    public Boolean getCallRecording() {
        return getBoolean("callRecording", false);
    }

    public JSONObject getFeatures() {
        try {
            // With nothing stored, the default "{}" parses to an empty object.
            return new JSONObject(getString("features", "{}"));
        } catch (JSONException exception) {
            exception.printStackTrace();

            // A stored string that is not valid JSON yields an empty object instead of an
            // exception, so callers never receive null.
            return new JSONObject();
        }
    }

    public void setFeatures(JSONObject jsonObject) {
        // A null argument is ignored, and the previously stored features are kept.
        if (jsonObject != null) {
            putString("features", jsonObject.toString());
        }
    }
}

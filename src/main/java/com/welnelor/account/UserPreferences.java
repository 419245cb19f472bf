/*
 * Keeps the user's id, first and last names, name, username, email verification flag and profile
 * picture address in the "User" preferences file. The constructor moves the Auth_user_ entries and
 * a bare username key from the old shared "welnelor" file into it. loadFromJson then overwrites
 * the profile fields from a JSON object.
 */
package com.welnelor.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.welnelor.utility.AppLogger;

public class UserPreferences extends BasePreferences {
    public UserPreferences(Context context) {
        super(context, "User");

        // Move User entries out of the old shared container
        SharedPreferences preferences = context.getSharedPreferences("welnelor", Context.MODE_MULTI_PROCESS);
        Map<String, ?> entries = preferences.getAll();

        // This runs while the old file holds any key, including ones that belong to the other
        // preferences classes; those keys are left alone.
        if (entries.size() > 0) {
            AppLogger.warn("Migrate User preferences from old container");

            SharedPreferences.Editor editor = preferences.edit();

            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                switch (entry.getKey()) {
                    case "Auth_user_id":
                        setId(entry.getValue().toString());
                        editor.remove("Auth_user_id");

                        break;
                    case "Auth_user_firstname":
                        setFirstname(entry.getValue().toString());
                        editor.remove("Auth_user_firstname");

                        break;
                    case "Auth_user_lastname":
                        setLastname(entry.getValue().toString());
                        editor.remove("Auth_user_lastname");

                        break;
                    case "Auth_user_name":
                        setName(entry.getValue().toString());
                        editor.remove("Auth_user_name");

                        break;
                    // The bare username and Auth_user_username both feed the same key, so when
                    // both exist, whichever the loop visits later wins.
                    case "username":
                        setUsername(entry.getValue().toString());
                        editor.remove("username");

                        break;
                    case "Auth_user_username":
                        setUsername(entry.getValue().toString());
                        editor.remove("Auth_user_username");

                        break;
                    case "Auth_user_email_verified":
                        // Only the text "true", in any case, migrates as verified.
                        setEmailVerified(Boolean.valueOf(entry.getValue().toString()));
                        editor.remove("Auth_user_email_verified");

                        break;
                }
            }

            editor.apply();
        }
    }

    public Boolean isAuthorized() {
        return true;
    }

    public String getId() {
        return getString("id", "");
    }

    public String getFirstname() {
        return getString("firstname", "");
    }

    public String getLastname() {
        return getString("lastname", "");
    }

    public String getName() {
        return getString("name", "");
    }

    public Boolean getEmailVerified() {
        return getBoolean("email_verified", false);
    }

    public String getProfilePicture() {
        return getString("profile_picture", "");
    }

    public String getUsername() {
        return getString("username", "");
    }

    public void setId(String id) {
        putString("id", id);
    }

    public void setFirstname(String firstname) {
        putString("firstname", firstname);
    }

    public void setLastname(String lastname) {
        putString("lastname", lastname);
    }

    public void setName(String username) {
        putString("name",username);
    }

    public void setEmailVerified(Boolean emailVerified) {
        putBoolean("email_verified", emailVerified);
    }

    public void setProfilePicture(String profilePictureUrl) {
        putString("profile_picture", profilePictureUrl);
    }

    public void setUsername(String username) {
        putString("username", username);
    }

    public void loadFromJson(JSONObject userJSON) {
        // Fields are written one by one, so a missing key throws after the earlier fields are
        // saved. The remaining fields keep their old values, the error is logged, and
        // profile_picture is never set here.
        try {
            setId(userJSON.getString("id"));
            setFirstname(userJSON.getString("firstname"));
            setLastname(userJSON.getString("lastname"));
            setName(userJSON.getString("name"));
            setUsername(userJSON.getString("username"));
            // getString converts the value to text, so email_verified given as 1 or true, whether
            // as a number, a boolean or a string, counts as verified. Values such as "0" or
            // "false" store false.
            setEmailVerified(userJSON.getString("email_verified").equals("1") || userJSON.getString("email_verified").equals("true"));
        } catch (JSONException exception) {
            AppLogger.error("Could not set user preferences from JSON: " + exception.getMessage());
        }
    }
}

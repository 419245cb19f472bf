/*
 * Holds the connector type, enabled flag and username in the "Connectors" preferences file. It
 * copies them from and to a JSON object that uses the same three keys.
 */
package com.welnelor.account;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.welnelor.utility.AppLogger;

public class ConnectorPreferences extends BasePreferences {
    public ConnectorPreferences(Context context) {
        super(context, "Connectors");
    }

    public String getType() {
        return getString("type", "");
    }

    public void setType(String type) {
        putString("type", type);
    }

    public Boolean getEnabled() {
        return getBoolean("enabled", false);
    }

    public void setEnabled(Boolean enabled) {
        putBoolean("enabled", enabled);
    }

    public String getUsername() {
        return getString("username", "");
    }

    public void setUsername(String username) {
        putString("username", username);
    }

    public void loadFromJson(JSONObject connectorsJson) {
        try {
            // type and enabled are required. If one is missing, the call throws before the later
            // setters run, so type may be saved while enabled and username are not, and the error
            // is only logged. optString stores "" for an absent username.
            setType(connectorsJson.getString("type"));
            setEnabled(connectorsJson.getBoolean("enabled"));
            setUsername(connectorsJson.optString("username"));
        } catch (JSONException exception) {
            AppLogger.error("Could not set notifications preferences from JSON: " + exception.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", getType());
            // Values are read through the getters, so unset fields are exported with their
            // defaults, "" and false.
            jsonObject.put("enabled", getEnabled());
            jsonObject.put("username", getUsername());
        } catch (JSONException exception) {
            AppLogger.error("Could not get user preferences as JSON: " + exception.getMessage());
        }

        return jsonObject;
    }
}

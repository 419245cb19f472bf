package com.welnelor.utility;

import android.content.Context;

import org.json.JSONObject;

/**
 * The settings in assets/config.json.
 */
public class AppConfiguration {

    /**
     * A missing or unreadable config gives an empty object, so callers only test for keys.
     */
    public static JSONObject load(Context context) {
        JSONObject config = AppUtils.loadConfig(context);
        return config != null ? config : new JSONObject();
    }
}

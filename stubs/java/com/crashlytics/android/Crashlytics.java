package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-reporting SDK, which is not served: log lines and non-fatal
 * exceptions go to android.util.Log (logcat) instead of a crash report, the latter tagged with
 * the user set here.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static String userIdentifier;
    private static String userEmail;

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, "" + tag, "" + msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal for user " + userIdentifier + " <" + userEmail + ">", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        userEmail = email;
    }
}

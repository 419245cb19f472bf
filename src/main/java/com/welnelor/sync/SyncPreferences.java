/*
 * Stores sync bookkeeping in one named SharedPreferences file opened in multi-process mode:
 * per-key counters, the last remote log ID, device id, contact and call log sync timestamps, the
 * sync interval and a call log cache marker. The constructor first copies any entries from an
 * older container, named after Context's class, into that file, clears the older one, and resets
 * the cache counters and last log ID to zero. Each getter reads straight from the file with a
 * fixed default, and each setter writes one value through apply, so the disk write happens
 * asynchronously.
 */
package com.welnelor.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.welnelor.utility.AppLogger;

import java.util.Map;

public class SyncPreferences
{
    private Context    context;

    public SyncPreferences(Context context) {

        AppLogger.logExecuteDebug();

        this.context = context;

        // Old container named after Context's class; any entry left in it means migration has not
        // run yet.
        SharedPreferences preferences = context.getSharedPreferences(Context.class.getName(), Context.MODE_MULTI_PROCESS);
        Map<String,?>     entries     = preferences.getAll();

        // After a migration the old container is empty, so later constructions skip this block and
        // keep current counts.
        if (entries.size() > 0){

            SharedPreferences.Editor editor = getPreferences().edit();

            for (Map.Entry<String,?> entry : entries.entrySet()){

                AppLogger.warn("Migrate sync preference from old container entry: " + entry.getKey());

                Object value = entry.getValue();

                // Only these five exact types are copied; any other value type, such as a string
                // set, is lost when the old container is cleared.
                if (value.getClass().equals(Boolean.class)){

                    editor.putBoolean(entry.getKey(), (Boolean) value);

                } else if (value.getClass().equals(Float.class)){

                    editor.putFloat(entry.getKey(), (Float) value);

                } else if (value.getClass().equals(Integer.class)){

                    editor.putInt(entry.getKey(), (Integer) value);

                } else if (value.getClass().equals(Long.class)){

                    editor.putLong(entry.getKey(), (Long) value);

                } else if (value.getClass().equals(String.class)){

                    editor.putString(entry.getKey(), (String) value);
                }
            }

            editor.apply();

            //  Now that we've migrated the preferences, clear out the old container

            SharedPreferences.Editor oldEditor = preferences.edit();

            oldEditor.clear();
            oldEditor.apply();

            //  We're starting fresh on counts

            setCount("CacheSyncCalls", 0);
            setCount("CacheSyncGroups", 0);
            setCount("CacheSyncNotes", 0);
            setCount("CacheSyncNotifications", 0);
            setCount("ProfilePictureLoaded", 0);
            // LastLogId restarts at 0, the same value getLastLogId returns when the key is unset.
            setLastLogId(0L);
        }
    }

    private SharedPreferences getPreferences(){

        AppLogger.debug("Preferences: SyncPrefences - Looking for preferences using key: com.welnelor.sync.Preferences, minified: " + SyncPreferences.class.getName());

        // Every accessor goes through this one file name, so all keys share a single store.
        return context.getSharedPreferences("com.welnelor.sync.Preferences", Context.MODE_MULTI_PROCESS);
    }

    public int getCount(String key){

        AppLogger.logExecuteVerbose();

        // Unset counters read as 0.
        return getPreferences().getInt(key, 0);
    }

    void incrementCount(String key){

        AppLogger.logStart();

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        // Reads the current value through getCount, so an unset key becomes 1 after the first
        // call.
        editor.putInt(key, getCount(key) + 1);
        editor.apply();

        AppLogger.logEndVerbose();
    }


    void setLastLogId(Long lastLogId){

        AppLogger.logExecuteDebug();

        AppLogger.verbose("Last remote log ID: " + lastLogId);

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong("LastLogId", lastLogId);
        editor.apply();
    }

    Long getContactSyncTimestamp(){

        AppLogger.logExecuteVerbose();

        // Returns 0 until setContactSyncTimestamp stores a value.
        return getPreferences().getLong("ContactSyncTimestamp", 0L);
    }

    public String getDeviceId(){

        AppLogger.logExecuteVerbose();

        // Null until setDeviceId stores one, and again after clearSyncState removes it.
        return getPreferences().getString("DeviceId", null);
    }

    Long getLastLogId(){

        AppLogger.logExecuteVerbose();

        return getPreferences().getLong("LastLogId", 0L);
    }

    Long getSyncInterval(){

        AppLogger.logExecuteVerbose();

        // Defaults to 300 when no interval is stored.
        return getPreferences().getLong("SyncInterval", 300L);
    }

    void resetCacheSyncCallLog(){

        AppLogger.logStart();

        SharedPreferences.Editor editor = getPreferences().edit();
        // Writes -1, which differs from the 0 that getCacheSyncCallLog returns for an unset or
        // cleared key, so a reset can be told apart.
        editor.putInt("CacheSyncCallLog", -1);
        editor.apply();

        AppLogger.logEndVerbose();
    }

    public void setCount(String key, int value){

        AppLogger.logStart();

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.apply();

        AppLogger.logEndVerbose();
    }

    int getCacheSyncCallLog(){

        AppLogger.logExecuteVerbose();

        // Returns 0 when the key is unset, including after clearSyncState removes it.
        return getPreferences().getInt("CacheSyncCallLog", 0);
    }

    void setDeviceId(String deviceId){

        AppLogger.logStart();

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("DeviceId", deviceId);
        editor.apply();

        AppLogger.logEndVerbose();
    }

    /**
     * Removes the stored device id and the call log sync state
     */
    public void clearSyncState(){

        AppLogger.logExecuteVerbose();

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove("DeviceId");
        editor.remove("CacheSyncCallLog");
        // Counters, timestamps, the interval and LastLogId are left as they are.
        editor.apply();
    }

    void setContactSyncTimestamp(Long timestamp){

        AppLogger.logStart();

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("ContactSyncTimestamp", timestamp);
        editor.apply();

        AppLogger.logEndVerbose();
    }

    Long getCallLogSyncDate(){

        AppLogger.logExecuteVerbose();

        // Defaults to -1 when no date is stored, unlike the 0 defaults the other getters use.
        return getPreferences().getLong("CallLogSyncDate", -1L);
    }

    public void setCallLogSyncDate(Long milliseconds){

        AppLogger.logStart();

        // Calling toString on the argument means a null value throws before anything is stored.
        AppLogger.verbose("Date: " + milliseconds.toString());

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("CallLogSyncDate", milliseconds);
        editor.apply();

        AppLogger.logEndVerbose();
    }
}

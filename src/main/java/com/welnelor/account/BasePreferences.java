/*
 * Gives each subclass its own named preferences file, opened once with MODE_MULTI_PROCESS, and
 * wraps typed reads that take a caller-supplied default. Every put and remove opens a fresh editor
 * and calls apply(), which updates memory at once and writes to disk in the background. Several
 * puts in a row are therefore separate writes, not one batch.
 */
package com.welnelor.account;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BasePreferences {
    private Context context;
    private SharedPreferences preferences;

    public BasePreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
        this.context = context;
    }

    public String getString(String name, String defaultValue) {
        return preferences.getString(name, defaultValue);
    }

    public void putString(String name, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        editor.apply();
    }

    /**
     * The Integer default, and the value passed to putInteger, are unboxed to int, so passing null
     * throws NullPointerException. The same holds for the Boolean and Long methods.
     */
    public Integer getInteger(String name, Integer defaultValue) {
        return preferences.getInt(name, defaultValue);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return preferences.getBoolean(name, defaultValue);
    }

    public Long getLong(String name, Long defaultValue) {
        return preferences.getLong(name,defaultValue);
    }

    public void putInteger(String name, Integer value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    public void remove(String name) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(name);
        editor.apply();
    }

    public void putBoolean(String name, Boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    public Context getContext() {
        return context;
    }

    public void putLong(String name, Long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(name, value);
        editor.apply();
    }
}

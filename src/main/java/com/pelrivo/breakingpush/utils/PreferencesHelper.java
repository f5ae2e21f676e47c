/*
 * Thin wrapper over one private SharedPreferences file. Each call to with builds a new wrapper,
 * but every wrapper opens the file by the same name, so values written through one are seen
 * through any other.
 */
package com.pelrivo.breakingpush.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push library's own SharedPreferences file. Absent strings read as null.
 */
public class PreferencesHelper {

    private static final String PREFERENCES_NAME = "breaking_push";

    private final SharedPreferences preferences;

    private PreferencesHelper(Context context) {
        // The application context is used so that a wrapper kept longer than an activity does not
        // hold on to that activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static PreferencesHelper with(Context context) {
        return new PreferencesHelper(context);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so a following
        // getString already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}

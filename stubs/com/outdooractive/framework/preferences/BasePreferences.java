// Stand-in for the maker's framework library (not served by any registry): written from its callers.
package com.outdooractive.framework.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Typed access to one named SharedPreferences file; every write is applied at once.
 */
public class BasePreferences {

    private final SharedPreferences prefs;

    public BasePreferences(Context context, String name) {
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPreferences() {
        return prefs;
    }

    /** A key built from a pattern and its arguments, e.g. "lastsync_start_%s". */
    protected String formatKey(String pattern, Object[] args) {
        return String.format(Locale.US, pattern, args);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}

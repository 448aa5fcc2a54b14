/*
 * Wraps one SharedPreferences file with a single Editor created at construction and reused, so
 * staged puts pile up across calls until commit writes them all together.
 */
package com.cmcm.multiaccount.upgrade.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One SharedPreferences file. The put methods only stage a value; commit() writes the staged
 * values.
 */
public class PreferencesManager {
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    public PreferencesManager(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
        mEditor = mPreferences.edit();
    }

    public long getLong(String key, long defValue) {
        // Getters read committed values only: after putLong("k", 5) and before commit,
        // getLong("k", 0) still returns the old value or 0.
        return mPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mEditor.putLong(key, value);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mEditor.putInt(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mEditor.putBoolean(key, value);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mEditor.putString(key, value);
    }

    public boolean commit() {
        // Writes synchronously on the calling thread and returns false if the write fails.
        return mEditor.commit();
    }
}

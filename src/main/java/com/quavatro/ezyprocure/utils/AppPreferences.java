/*
 * Thin typed wrapper over one private SharedPreferences file, named by the caller, for strings and
 * ints.
 */
package com.quavatro.ezyprocure.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    private SharedPreferences sharedPreferences;

    public AppPreferences(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveData(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk later, so a getData right
        // after sees the value.
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * Gives "" when nothing is stored, so callers can append to it.
     */
    public String getData(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void saveInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    /**
     * Gives 0 when nothing is stored.
     */
    public int getInt(String key) {
        return sharedPreferences.getInt(key, 0);
    }
}

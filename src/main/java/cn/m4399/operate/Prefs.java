/*
 * Wraps a private SharedPreferences file. The static methods open the library's own file on every
 * call; open(name) gives an instance for any other file. Writes use apply(), so they are queued
 * and written to disk asynchronously, while later reads in the same process already see the value.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.support.AppContext;

/**
 * The library's SharedPreferences; Prefs.open(name) gives another preferences file.
 */
public class Prefs {
    private static final String NAME = "operate_prefs";

    private final SharedPreferences preferences;

    private Prefs(String name) {
        // Needs AppContext to be set up first; every Prefs, static calls included, reads the
        // context here.
        preferences = AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static Prefs open(String name) {
        return new Prefs(name);
    }

    private static Prefs library() {
        return open(NAME);
    }

    public boolean readBoolean(String key, boolean fallback) {
        return preferences.getBoolean(key, fallback);
    }

    /**
     * A fresh Prefs is built per call; the platform caches SharedPreferences by name, so this
     * stays the same file.
     */
    public static String getString(String key, String fallback) {
        return library().preferences.getString(key, fallback);
    }

    public static void putString(String key, String value) {
        // apply() does not report failure; the write persists in the background.
        library().preferences.edit().putString(key, value).apply();
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    public static boolean getBoolean(String key, boolean fallback) {
        return library().preferences.getBoolean(key, fallback);
    }

    public static void putBoolean(String key, boolean value) {
        library().preferences.edit().putBoolean(key, value).apply();
    }
}

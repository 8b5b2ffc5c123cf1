/*
 * Thin wrappers over the app's default SharedPreferences, one key per call. Every accessor goes
 * through getPreferences, so a null context falls back to the application's context. Writes use
 * apply, which updates memory at once and saves to disk asynchronously.
 */
package com.df.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.df.cloud.MyApplication;

/**
 * 本地设置：应用默认的 SharedPreferences，按键读写。
 */
public class PreferenceUtils {

    /**
     * Adapters read settings in their field initialisers, before they have a context: null means
     * the application's context.
     */
    private static SharedPreferences getPreferences(Context context) {
        // Both branches open the same default preferences file, so reads and writes agree
        // whichever context is passed.
        return PreferenceManager.getDefaultSharedPreferences(context == null
                ? MyApplication.getContext() : context.getApplicationContext());
    }

    public static String getPrefString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getPrefInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setPrefInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * 清空全部设置
     */
    public static void clear(Context context) {
        // Removes every key, including the session key, address and login fields that the rest of
        // the app reads.
        getPreferences(context).edit().clear().apply();
    }
}

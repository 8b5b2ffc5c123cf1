package com.elsatix.canblue.util;

import android.util.Log;

/**
 * Debug log of the light-tag SDK, switched by DEBUG.
 */
public class LogUtil {

    public static boolean DEBUG = true;

    public static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }
}

/*
 * Writes info-level messages to the Android log, always under one fixed tag.
 */
package com.df.cloud.util;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtil {
    private static final String TAG = "dfcloud";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}

package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for Bugly's CrashReport (com.tencent.bugly.crashreport): the crash-report
 * service is not rebuilt, and nothing is sent anywhere. initCrashReport only logs that it was
 * called.
 */
public class CrashReport {

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "crash reporting is not available in this build (app id " + appId + ")");
    }
}

/*
 * Throttles repeated actions app-wide. isFirstClick returns true at most once per second, and all
 * callers share one timestamp.
 */
package com.df.cloud.util;

import android.os.SystemClock;

/**
 * 防止一次操作触发两次：间隔内的再次触发不算首次。
 */
public class OnClickUtils {
    private static final long MIN_INTERVAL = 1000;
    private static long lastClickTime;

    public static synchronized boolean isFirstClick() {
        long now = SystemClock.elapsedRealtime();
        // A rejected call leaves lastClickTime unchanged, so taps at T, T+600 and T+1100 ms give
        // true, false, true.
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}

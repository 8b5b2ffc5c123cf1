/*
 * Holds a single static Toast. Each call on the main thread cancels the current toast and shows a
 * new short one, and calls from any other thread are re-posted to the main looper first.
 */
package com.df.cloud.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示：同一时间只显示一条，新的提示替换旧的。可在任意线程调用。
 */
public class CustomToast {

    private static Toast mToast;
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, int resId) {
        // Resolves the string resource and goes through the text overload.
        showToast(context, context.getResources().getString(resId));
    }

    public static void showToast(final Context context, final String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, text);
                }
            });
            return;
        }
        if (mToast != null) {
            mToast.cancel();
        }
        // The application context keeps the static toast from holding on to an activity.
        mToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }
}

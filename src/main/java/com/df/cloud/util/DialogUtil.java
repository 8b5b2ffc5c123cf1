/*
 * Builds ProgressDialogs; both show methods share the setup in showDialog.
 */
package com.df.cloud.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框。showProgressDialog 建好即显示；showDialog 只建不显示，由调用方 show()。
 */
public class DialogUtil {

    public static ProgressDialog showDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // Outside touches never close the dialog, even when it is cancelable; cancelable then only
        // lets the back key dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = showDialog(context, message, cancelable);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog showProgressDialog(Context context, int resId, boolean cancelable) {
        // Resolves the string resource and delegates to the text overload.
        return showProgressDialog(context, context.getResources().getString(resId), cancelable);
    }
}

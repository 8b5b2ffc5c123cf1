/*
 * Checks the server for a newer build and installs it. checkUpdate posts the current versionCode.
 * An error_code of 0 with a non-empty error_info counts as an update, and that URL goes to a
 * dialog that may be forced. Otherwise the optional marker is hidden, and a toast appears only for
 * a user-initiated check. Downloads go through the system DownloadManager, and a one-shot receiver
 * opens the installer when that download finishes.
 */
package com.df.cloud.util;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 版本更新：向服务端（wdgj.pda.version.get，附当前 versionCode 为 edition）询问新版本，
 * 有新版本时 error_info 为安装包地址，提示用户更新；下载交给系统下载管理，完成后打开安装界面。
 */
public class UpdateManager {

    /**
     * Shows the dialogs and toasts, and AlertDialog.Builder needs an activity context for that;
     * download switches to the application context.
     */
    private final Context mContext;
    /**
     * 已是最新版本时是否提示（用户主动检查时）
     */
    private final boolean isShowToast;

    public UpdateManager(Context context, boolean isShowToast) {
        this.mContext = context;
        this.isShowToast = isShowToast;
    }

    /**
     * @param type           1 为必须更新（提示框不能取消），其余为可选更新
     * @param tv_new_version 有新版本时显示的标记，可为 null
     */
    public void checkUpdate(final int type, final TextView tv_new_version) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.version.get");
        map.put("edition", Util.getVersion(mContext) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                String url = response.optString("error_info");
                // Both conditions are needed: a code of 0 with an empty error_info means no
                // update, as does any other code.
                if (response.optInt("error_code") == 0 && !TextUtils.isEmpty(url)) {
                    if (tv_new_version != null) {
                        tv_new_version.setVisibility(View.VISIBLE);
                    }
                    // The marker is set before the dialog, so it stays visible if an optional
                    // update is declined.
                    showNoticeDialog(url, type == 1);
                } else {
                    if (tv_new_version != null) {
                        tv_new_version.setVisibility(View.GONE);
                    }
                    if (isShowToast) {
                        CustomToast.showToast(mContext, "已是最新版本");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Network and HTTP failures only toast for a user-initiated check; the marker is
                // left as it was.
                if (isShowToast) {
                    CustomToast.showToast(mContext, "检查更新失败,请检查网络");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (isShowToast) {
                    CustomToast.showToast(mContext, "检查更新失败,请检查网络");
                }
            }
        });
    }

    private void showNoticeDialog(final String url, boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        builder.setMessage("发现新版本，是否现在更新？");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downApk(url);
            }
        });
        // A forced update gets no cancel button and, with setCancelable(false), ignores back and
        // outside taps, so Update is the only way out.
        if (!force) {
            builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(!force);
        dialog.show();
    }

    /**
     * 下载新版本安装包并安装
     */
    public void downApk(String url) {
        download(url, "pda_update.apk", "仓储助手更新");
    }

    /**
     * 下载语音引擎安装包并安装
     */
    public void downSpeechEngine(String url) {
        download(url, "SpeechEngine.apk", "语音引擎");
    }

    private void download(String url, String fileName, String title) {
        // The receiver and install launch use the application context, so they are not tied to the
        // calling screen.
        final Context context = mContext.getApplicationContext();
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The same fileName is reused for each download of its kind, in the app-specific external
        // downloads directory.
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        final long downloadId = manager.enqueue(request);
        CustomToast.showToast(mContext, "正在下载" + title + "...");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, so other IDs are
                // ignored and the receiver stays registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                    return;
                }
                // Unregistered at the first matching broadcast, so each download triggers at most
                // one install.
                context.unregisterReceiver(this);
                // getUriForDownloadedFile returns null when the download did not succeed, and that
                // is reported as a failure.
                Uri apk = manager.getUriForDownloadedFile(downloadId);
                if (apk == null) {
                    CustomToast.showToast(context, "下载失败");
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apk, "application/vnd.android.package-archive");
                // NEW_TASK is required from the application context, and the read grant lets the
                // installer open the downloaded file's URI.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}

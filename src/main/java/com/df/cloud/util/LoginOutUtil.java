/*
 * Handles a session the server has ended, and user logout. The first logout overload sends the
 * login request again with the saved credentials. While that one re-login is in flight, each
 * caller's handler and code wait in two parallel lists. On success it stores the new session key
 * and sends each queued code back to its handler, so the caller can repeat its request. Any path
 * that cannot re-login falls back to toLogin, which wipes the session key and password, calls
 * AppManager's exit and starts LoginActivity as a fresh task.
 */
package com.df.cloud.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.df.cloud.LoginActivity;
import com.df.cloud.RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 会话结束（服务端 error_code -2）与退出登录。
 */
public class LoginOutUtil {

    /**
     * Set while a re-login request is outstanding, so later callers only queue their handler
     * instead of sending a second login.
     */
    private static boolean relogging = false;
    /**
     * Paired by index with pendingCodes: entry i of each list belongs to the same caller, so both
     * lists are always added to and cleared together.
     */
    private static final List<Handler> pendingHandlers = new ArrayList<>();
    private static final List<Integer> pendingCodes = new ArrayList<>();

    /**
     * 会话被服务端结束：用保存的会员名、登录名和密码摘要重新登录（设备须已激活），成功后保存新的
     * sessionkey，并向 handler 发送 what=code，由调用方重发原请求；不能重新登录时回到登录界面。
     */
    public static void logout(final Context context, Handler handler, int code, Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        String name = PreferenceUtils.getPrefString(context, "name", "");
        String loginname = PreferenceUtils.getPrefString(context, "loginname", "");
        String password = PreferenceUtils.getPrefString(context, "password", "");
        if (!PreferenceUtils.getPrefBoolean(context, "active", false)
                || TextUtils.isEmpty(loginname) || TextUtils.isEmpty(password)) {
            toLogin(context, "登录已失效，请重新登录");
            return;
        }
        // Queued before the relogging check, so a caller that arrives mid-request still gets its
        // retry message when the shared request succeeds.
        if (handler != null) {
            pendingHandlers.add(handler);
            pendingCodes.add(code);
        }
        if (relogging) {
            return;
        }
        relogging = true;
        HashMap<String, String> map = HttpUtil.getBasicMap(context);
        map.put("method", "wdgj.pda.user.login");
        map.put("username", name);
        map.put("login_name", loginname);
        map.put("password", password);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(context, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Cleared first, so the next session end can start a fresh re-login.
                relogging = false;
                if (response.optInt("error_code") == 0) {
                    // On success the server returns the new session key in error_info.
                    PreferenceUtils.setPrefString(context, "sessionkey", response.optString("error_info"));
                    for (int i = 0; i < pendingHandlers.size(); i++) {
                        pendingHandlers.get(i).sendEmptyMessage(pendingCodes.get(i));
                    }
                    clearPending();
                } else {
                    // The queue is dropped without messages, so no waiting caller retries.
                    // error_info carries the server's reason here.
                    clearPending();
                    toLogin(context, response.optString("error_info"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                failed(context);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                failed(context);
            }
        });
    }

    /**
     * 退出登录：清除会话和密码，关闭全部界面，回到登录界面。
     */
    public static void logout(Context context) {
        toLogin(context, null);
    }

    /**
     * Shared by both network-failure callbacks. Unlike a rejected login, it keeps the saved
     * credentials and the current screen; it only resets the queue and shows a toast.
     */
    private static void failed(Context context) {
        relogging = false;
        clearPending();
        CustomToast.showToast(context, "登录失败,请检查网络！");
    }

    private static void clearPending() {
        pendingHandlers.clear();
        pendingCodes.clear();
    }

    /**
     * A null or empty message skips the toast, which is how the user-initiated logout reaches the
     * login screen silently.
     */
    private static void toLogin(Context context, String message) {
        if (!TextUtils.isEmpty(message)) {
            CustomToast.showToast(context, message);
        }
        PreferenceUtils.setPrefString(context, "sessionkey", "");
        PreferenceUtils.setPrefString(context, "password", "");
        PreferenceUtils.setPrefBoolean(context, "changeName", true);
        AppManager.getInstance().exit();
        Intent intent = new Intent(context.getApplicationContext(), LoginActivity.class);
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // leaves LoginActivity alone in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.getApplicationContext().startActivity(intent);
    }
}

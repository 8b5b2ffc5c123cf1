/*
 * Checks password changes, the version check and the update download end to end. Each test logs
 * in, drives screens with inherited helpers such as launch, type and click, and checks the toasts
 * the app shows. It also checks the user and version records in erp.data(), which the tests both
 * read and edit to set up server-side conditions. Passwords are compared as digest() values, the
 * form held by the server record and by the saved login preference.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.util.MD5;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.SHA256;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: changing the password, the app's version and its download. */
public class AccountTest extends AppTestBase {

    @Test
    public void changedPasswordIsTheOneToLogInWith() {
        logIn();
        // A live reference into the server data, so later reads see the update the save makes.
        JSONObject admin = erp.data().getJSONArray("users").getJSONObject(0);
        SystemSettingActivity settings = launch(SystemSettingActivity.class);
        click(settings, R.id.ll_pwd_edit);
        ModifyPwdActivity screen = started(settings, ModifyPwdActivity.class);
        type(screen, R.id.et_currentPwd, "pda123");
        type(screen, R.id.et_Pwd, "pda9876x");
        // Mismatched confirmation: the screen refuses this first save with a toast shown at once.
        type(screen, R.id.et_ConfirmPwd, "pda9876y");
        click(screen, R.id.btn_save);
        assertEquals("新密码和确认密码不一致！", toast());

        type(screen, R.id.et_ConfirmPwd, "pda9876x");
        click(screen, R.id.btn_save);
        waitForToast("密码修改成功");
        // The server record holds the digest, not the typed password.
        assertEquals(digest("pda9876x"), admin.getString("password"));
        // the app logs out and opens the login screen
        Intent toLogin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The default x tells an emptied key from an absent one; the test needs the key present
        // and empty.
        assertEquals("", PreferenceUtils.getPrefString(context, "sessionkey", "x"));

        // Built from the exact intent the app started, so any extras the logout put on it are
        // kept.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        type(login, R.id.username, "admin");
        type(login, R.id.password, "pda9876x");
        ((CheckBox) login.findViewById(R.id.protocolCb)).setChecked(true);
        click(login, R.id.btn_login);
        // Login finishes asynchronously; once any activity is started, started() checks it is the
        // warehouse selection.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The saved login password is the new digest.
        assertEquals(digest("pda9876x"), PreferenceUtils.getPrefString(context, "password", ""));
        started(login, WarehouseSelectActivity.class);
    }

    @Test
    public void passwordChangeIsRefusedWhenTheOldPasswordNoLongerHolds() {
        logIn();
        // the password was changed on another device since this one logged in
        JSONObject admin = erp.data().getJSONArray("users").getJSONObject(0);
        // The password typed below still matches this device's login, but the server record no
        // longer does.
        admin.put("password", digest("other2024"));
        ModifyPwdActivity screen = launch(ModifyPwdActivity.class);
        type(screen, R.id.et_currentPwd, "pda123");
        type(screen, R.id.et_Pwd, "pda9876x");
        type(screen, R.id.et_ConfirmPwd, "pda9876x");
        click(screen, R.id.btn_save);
        waitForToast("原密码错误");
        assertEquals(digest("other2024"), admin.getString("password"));
        // A refused change starts no activity, so the user stays logged in.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void passwordChangeIsRefusedForAWrongTypedCurrentPassword() {
        logIn();
        ModifyPwdActivity screen = launch(ModifyPwdActivity.class);
        type(screen, R.id.et_currentPwd, "wrong123");
        type(screen, R.id.et_Pwd, "pda9876x");
        type(screen, R.id.et_ConfirmPwd, "pda9876x");
        click(screen, R.id.btn_save);
        waitForToast("原密码错误");
        assertEquals(digest("pda123"), erp.data().getJSONArray("users").getJSONObject(0).getString("password"));
    }

    @Test
    public void newPasswordRules() {
        logIn();
        ModifyPwdActivity screen = launch(ModifyPwdActivity.class);
        // Rules are checked in order, each click reporting the first that fails: empty current
        // password, then length, then character kinds.
        click(screen, R.id.btn_save);
        assertEquals("请输入当前密码！", toast());
        type(screen, R.id.et_currentPwd, "pda123");
        type(screen, R.id.et_Pwd, "pda98");
        click(screen, R.id.btn_save);
        // pda98 has 5 characters; 12345678 passes the length rule but has digits only.
        assertEquals("密码长度必须大于8小于16个字符", toast());
        type(screen, R.id.et_Pwd, "12345678");
        type(screen, R.id.et_ConfirmPwd, "12345678");
        click(screen, R.id.btn_save);
        assertEquals("密码至少包含数字和字母或者特殊符号2种！", toast());
        assertEquals(digest("pda123"), erp.data().getJSONArray("users").getJSONObject(0).getString("password"));
    }

    @Test
    public void checkForUpdateFindsANewerVersion() {
        logIn();
        SystemSettingActivity settings = launch(SystemSettingActivity.class);
        assertEquals("V1.0", text(settings, R.id.tv_version));
        publish(1); // the installed edition
        // Edition 1 matches the installed one, so the check finds nothing newer.
        click(settings, R.id.ll_version);
        waitForToast("已是最新版本");

        publish(2);
        click(settings, R.id.ll_version);
        // The update prompt appears as a dialog once the server answers.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，是否现在更新？", shadowOf(notice).getMessage().toString());
    }

    @Test
    public void aboutUsDownloadsTheLatestVersion() {
        logIn();
        SystemSettingActivity settings = launch(SystemSettingActivity.class);
        click(settings, R.id.ll_about_us);
        AboutUsActivity about = started(settings, AboutUsActivity.class);
        // The about screen adds the build number to the version.
        assertEquals("V1.0 (build 201702211730)", text(about, R.id.tv_version));
        click(about, R.id.ll_us_phone);
        // With no phone number set, the tap only shows this toast.
        assertEquals("号码为空！", toast());

        String url = publish(7);
        click(about, R.id.tv_download);
        waitForToast("正在下载仓储助手更新...");
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one download is queued, for the URL of the edition just published.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
    }

    /** A newer edition on the server; its package lies beside the stand-in. */
    private String publish(int edition) {
        // The package URL is built on the server's own address by replacing its API path, e.g.
        // edition 7 gives a path ending /download/pda_7.apk; the version record then gets that
        // edition and url.
        String url = erp.url().replace(ErpServer.PATH, "/download/pda_" + edition + ".apk");
        JSONObject version = erp.data().getJSONObject("version");
        version.put("edition", edition);
        version.put("url", url);
        return url;
    }

    private static String digest(String password) {
        // Same hashing as stored passwords: MD5 first, then SHA-256 of that, upper-cased.
        return SHA256.encrypt(MD5.getMD5(password)).toUpperCase();
    }
}

package com.df.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests: a fresh ERP stand-in per test with the app's "address"
 * setting pointing at it (kept while download/PDAURL_BATE.txt exists in external storage), media
 * players Robolectric can create, the stored state of a logged-in user behind device activation,
 * and helpers to launch, wait for the stand-in's answers, type and click.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ErpServer erp;
    protected Context context;

    @Before
    public void startErp() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        erp = ErpServer.start(0);
        context = RuntimeEnvironment.getApplication();
        File download = new File(Environment.getExternalStorageDirectory(), "download");
        download.mkdirs();
        new File(download, "PDAURL_BATE.txt").createNewFile();
        PreferenceUtils.setPrefString(context, "address", erp.url());
    }

    @After
    public void stopErp() {
        erp.stop();
    }

    /** The data's first user, in the first of their warehouses. */
    protected void logIn() {
        JSONObject user = erp.data().getJSONArray("users").getJSONObject(0);
        logIn(user.getString("login_name"), user.getJSONArray("warehouses").getIntValue(0));
    }

    /**
     * Stores what the app stores after the member was set (SettingActivity) and the device
     * activated (LoginActivity.activeDevice): the state a login screen starts from.
     */
    protected void activate() {
        JSONObject member = erp.data().getJSONObject("member");
        PreferenceUtils.setPrefString(context, "acctocken", member.getString("acctocken"));
        PreferenceUtils.setPrefString(context, "name", member.getString("name"));
        PreferenceUtils.setPrefString(context, "code", member.getString("code"));
        PreferenceUtils.setPrefBoolean(context, "active", true);
        PreferenceUtils.setPrefString(context, "IMEI", DeviceUtil.getSerialNo());
    }

    /**
     * activate(), then what the app stores after the user logged in (LoginActivity.login, with a
     * session the stand-in knows) and chose the warehouse (WarehouseSelectActivity).
     */
    protected void logIn(String loginName, int warehouseId) {
        activate();
        JSONObject data = erp.data();
        JSONObject user = ErpServer.find(data.getJSONArray("users"), "login_name", loginName);
        JSONObject warehouse = ErpServer.find(data.getJSONArray("warehouses"), "warehouse_id", warehouseId);
        PreferenceUtils.setPrefBoolean(context, "changeName", false);
        PreferenceUtils.setPrefString(context, "loginname", loginName);
        PreferenceUtils.setPrefString(context, "password", user.getString("password"));
        PreferenceUtils.setPrefString(context, "sessionkey", ErpServer.openSession(data, loginName));
        PreferenceUtils.setPrefInt(context, "updatefalg", Util.getVersion(context));
        PreferenceUtils.setPrefInt(context, "warehouseid", warehouseId);
        PreferenceUtils.setPrefString(context, "warehousename", warehouse.getString("warehouse_name"));
        PreferenceUtils.setPrefBoolean(context, "Precise_open", "1".equals(warehouse.getString("bforcepositionstock")));
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The screen that from started last, launched with its intent. */
    protected <T extends Activity> T started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until done holds (the stand-in's answers arrive on it), or fails after 30 s. */
    protected void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    protected void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }
}

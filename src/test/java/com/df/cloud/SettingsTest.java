/*
 * Exercises the app's settings screens under Robolectric and checks where each choice ends up.
 * Each test logs in first, then opens a screen directly or by clicking through from the screen
 * above it. It then drives clicks, typed text and picker choices with helpers inherited from
 * AppTestBase, and asserts on shown text, toasts, started activities, stored preference keys or
 * the server's keyvalues array. The tests share state through the preferences behind `context` and
 * the JSON data behind `erp`. Server entries are edited before the screen that reads them is
 * launched.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.TtsSetCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens, each opened from the screen that opens it: what the user chooses is
 * stored under the keys the working screens read, and the global settings reach the stand-in.
 */
public class SettingsTest extends AppTestBase {

    @Test
    public void systemSettingsStoreStartUpMainPageAndLogOut() {
        // Login comes first because the warehouse and user shown on this screen are checked right
        // after launch.
        logIn();
        SystemSettingActivity settings = launch(SystemSettingActivity.class);
        assertEquals("主仓库", text(settings, R.id.tv_warehouse_name));
        assertEquals("admin", text(settings, R.id.tv_user));
        click(settings, R.id.ll_boot);
        click(settings, R.id.ll_user_present);
        // Each getter is given the opposite default, so a true result can only come from a value
        // the click wrote.
        assertTrue(PreferenceUtils.getPrefBoolean(context, "boot", false));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "user_present", false));
        click(settings, R.id.ll_set_mainpage);
        // The main-page row opens a dialog, and choosing linear_small stores main_page_big as
        // false; the getter's true default makes the false meaningful.
        ShadowDialog.getLatestDialog().findViewById(R.id.linear_small).performClick();
        assertFalse(PreferenceUtils.getPrefBoolean(context, "main_page_big", true));

        // Logging out must open LoginActivity, set changeName and finish the settings screen all
        // at once.
        click(settings, R.id.btn_logout);
        started(settings, LoginActivity.class);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "changeName", false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void localSettingsOpenBehindTheSettingsPassword() {
        logIn();
        // The PDASysSetPWD entry in the server's sysconfig is set before launch so the screen
        // compares against "8866".
        ErpServer.find(erp.data().getJSONArray("sysconfig"), "key", "PDASysSetPWD").put("value", "8866");
        SystemSettingActivity settings = launch(SystemSettingActivity.class);
        click(settings, R.id.ll_business_setting);
        Dialog dialog = dialogWith(R.id.et_password);
        type(dialog, R.id.et_password, "1234");
        dialog.findViewById(R.id.tv_sure).performClick();
        // A wrong password only raises the toast: nothing is started, and the same dialog stays
        // usable for the next try.
        assertEquals("密码不正确", toast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // The second attempt retypes into the dialog that rejected "1234", so the password field
        // must not be cleared away with it.
        type(dialog, R.id.et_password, "8866");
        dialog.findViewById(R.id.tv_sure).performClick();
        started(settings, LocalSettingActivity.class);
    }

    @Test
    public void localSettingsStorePositionTypeBarcodeRulesAndSwitches() {
        logIn();
        // PDABarcodeSub is set to "2,12" on the server before launch, so clicking the barcode row
        // has a known value to fetch and store.
        ErpServer.find(erp.data().getJSONArray("keyvalues"), "key", "PDABarcodeSub").put("value", "2,12");
        LocalSettingActivity local = launch(LocalSettingActivity.class);
        assertEquals("仅拣货货位", text(local, R.id.tv_position_show));
        click(local, R.id.ll_position_showtype);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_onlypositionremark).performClick();
        assertEquals("仅货位备注", text(local, R.id.tv_position_show));
        assertEquals(1, PreferenceUtils.getPrefInt(context, "positiontype", 0));

        click(local, R.id.ll_barcode_sub);
        // The stored values appear only after the click returns, hence the wait. The checkout rule
        // is waited on as non-null rather than equal to a value, because it settles to the empty
        // string checked next.
        waitFor(() -> "2,12".equals(PreferenceUtils.getPrefString(context, "barcode_sub_rule", null))
                && PreferenceUtils.getPrefString(context, "checkout_code_sub_rule", null) != null);
        assertEquals("", PreferenceUtils.getPrefString(context, "checkout_code_sub_rule", null));

        // partAllot is read with a true default, so reading false proves the click cleared it.
        click(local, R.id.ll_part_allot);
        click(local, R.id.ll_hide_goods_stock);
        assertFalse(PreferenceUtils.getPrefBoolean(context, "partAllot", true));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "position_hide_goods_stock", false));
        // the replenishment settings are for warehouses with precise position stock only
        assertEquals(View.GONE, local.findViewById(R.id.ll_replenishment).getVisibility());
    }

    @Test
    public void allSettingsSaveToTheServer() {
        logIn();
        SystemSettingActivity settings = launch(SystemSettingActivity.class);
        click(settings, R.id.ll_wave_setting);
        AllSettingActivity all = started(settings, AllSettingActivity.class);
        // a column count that is no number keeps the stored one
        type(all, R.id.et_blooth_car_columns, "abc");
        back(all);
        assertEquals(25, PreferenceUtils.getPrefInt(context, "blooth_car_columns", 25));

        // The first instance was closed by back(all), so a fresh one is launched for the saving
        // part.
        all = launch(AllSettingActivity.class);
        click(all, R.id.ll_fzBarcode_Unit);
        click(all, R.id.ll_auto_verify);
        click(all, R.id.ll_blooth_picking);
        type(all, R.id.et_blooth_car_columns, "30");
        // the session had ended: saved again after the new login
        erp.data().getJSONObject("sessions").clear();
        // Confirm must still reach the server and show the success toast although the sessions
        // were cleared just before.
        click(all, R.id.btn_confirm);
        waitForToast("保存成功");
        // The saved values are read straight from the server's keyvalues by key through value().
        JSONArray values = erp.data().getJSONArray("keyvalues");
        assertEquals("true", value(values, "PDA_goods_fz_barcode"));
        assertEquals("true", value(values, "PDA_wave_scan_next"));
        assertEquals("false", value(values, "PDA_starting_up"));
        assertEquals("分单汇总", value(values, "PDA_wave_picking_type"));
        // The column count and the blooth flag are checked only after back(all) closes the screen.
        back(all);
        assertEquals(30, PreferenceUtils.getPrefInt(context, "blooth_car_columns", 25));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "wave_single_blooth", false));
    }

    @Test
    public void businessSettingsStoreWaveChoices() {
        logIn();
        AllSettingActivity all = launch(AllSettingActivity.class);
        click(all, R.id.ll_wave_setting);
        BusinessSettingActivity business = started(all, BusinessSettingActivity.class);
        assertEquals("分单汇总", text(business, R.id.tv_picker_type));
        // Position 1 of the picker type list turns the shown text from 分单汇总 to 配货汇总; position 3 of
        // the window list stores "6".
        pick(business, R.id.ll_picker_type, 1);
        assertEquals("配货汇总", text(business, R.id.tv_picker_type));
        pick(business, R.id.ll_window, 3);
        assertEquals("6", PreferenceUtils.getPrefString(context, "business_set_window_num", "4"));
        pick(business, R.id.ll_print_pattern, 1);
        assertEquals("扫码打单", PreferenceUtils.getPrefString(context, "business_set_print_pattern", ""));
        // scanning to print leaves no automatic shipping
        click(business, R.id.ll_sorting_post);
        // With 扫码打单 chosen as the print pattern, the sorting-post click only shows this toast and
        // wave_sort_post_type stays false.
        assertEquals("打单模式（扫码打单）不支持自动发货", toast());
        assertFalse(PreferenceUtils.getPrefBoolean(context, "wave_sort_post_type", false));
        click(business, R.id.ll_wave_auto_post);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "wave_auto_post", false));

        // A non-digit limit blocks leaving: back shows the error toast and the screen stays open.
        // Retyping "3" lets back finish it and store "3".
        type(business, R.id.et_mark_limit_count, "三");
        back(business);
        assertEquals("标记缺货限定的值输入有误！", toast());
        assertFalse(business.isFinishing());
        type(business, R.id.et_mark_limit_count, "3");
        back(business);
        assertTrue(business.isFinishing());
        assertEquals("3", PreferenceUtils.getPrefString(context, "mark_limit_count", ""));

        // the global settings send the new picking type
        click(all, R.id.btn_confirm);
        waitForToast("保存成功");
        // The picking type was chosen on the business screen, yet the all-settings screen's
        // confirm sends it, so that screen reads the value the business screen stored.
        assertEquals("配货汇总", value(erp.data().getJSONArray("keyvalues"), "PDA_wave_picking_type"));
    }

    @Test
    public void waveSingleSettingsStoreWhatThePickingPageShows() {
        logIn();
        AllSettingActivity all = launch(AllSettingActivity.class);
        click(all, R.id.ll_wave_single_setting);
        WaveSingleSettingActivity screen = started(all, WaveSingleSettingActivity.class);
        // The spec row is hidden on this screen, so no click on it is attempted.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_spec_show).getVisibility());
        click(screen, R.id.ll_goods_show);
        click(screen, R.id.ll_goods_code);
        click(screen, R.id.ll_batch);
        assertFalse(PreferenceUtils.getPrefBoolean(context, "wave_goods_is_show", true));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "wave_goods_code", false));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "goods_batch_is_show", false));
    }

    @Test
    public void pickingSettingsStoreLayoutSizeAndPickingType() {
        logIn();
        LocalSettingActivity local = launch(LocalSettingActivity.class);
        click(local, R.id.ll_picking_setting);
        PickingSettingActivity screen = started(local, PickingSettingActivity.class);
        // Position 4 of the layout size list gives "22号", both shown and stored under
        // single_layout_size.
        pick(screen, R.id.ll_layout_size, 4);
        assertEquals("22号", text(screen, R.id.tv_layout_size));
        pick(screen, R.id.ll_picking_type, 1);
        // After choosing position 1, the latest dialog is titled 配货汇总拣货方式 and picking_type holds
        // 按货位拣货.
        assertEquals("配货汇总拣货方式", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText());
        assertEquals("按货位拣货", PreferenceUtils.getPrefString(context, "picking_type", ""));
        assertEquals("22号", PreferenceUtils.getPrefString(context, "single_layout_size", ""));
        click(screen, R.id.ll_tradescan_full);
        click(screen, R.id.ll_trade_copy);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "trade_scan_full", false));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "trade_copy_not_allowed", false));
    }

    @Test
    public void speechSettingsStoreSwitchesAndSpeed() {
        logIn();
        LocalSettingActivity local = launch(LocalSettingActivity.class);
        click(local, R.id.ll_speech_setting);
        SpeechSettingActivity screen = started(local, SpeechSettingActivity.class);
        // no speech engine on this device: the screen asks to install it
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(screen, R.id.ll_scan_voice);
        click(screen, R.id.ll_picking_voice);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "scan_voice", false));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "single_picking_voice", false));
        // Position 4 of the speed list gives 慢速, stores speechsoundtype "1" and sets the cached
        // speaking rate to 0.6.
        pick(screen, R.id.ll_speech_speed, 4);
        assertEquals("慢速", text(screen, R.id.tv_speech_speed));
        assertEquals("慢速", PreferenceUtils.getPrefString(context, "speechTTS_speed", ""));
        assertEquals("1", PreferenceUtils.getPrefString(context, "speechsoundtype", ""));
        // The rate is a float, so it is compared within 0.001.
        assertEquals(0.6f, TtsSetCache.getTtsSet().getSpeakingRate(), 0.001f);
    }

    @Test
    public void replenishmentSettingsInAPreciseStockWarehouse() {
        logIn("admin", 2);
        LocalSettingActivity local = launch(LocalSettingActivity.class);
        assertEquals(View.VISIBLE, local.findViewById(R.id.ll_replenishment).getVisibility());
        click(local, R.id.ll_replenishment);
        ReplenishmentSettingActivity screen = started(local, ReplenishmentSettingActivity.class);
        // The limit starts at "2"; position 5 of its picker gives "10", shown and stored.
        assertEquals("2", text(screen, R.id.tv_replenishment_num));
        pick(screen, R.id.ll_replenishment_num, 5);
        assertEquals("10", text(screen, R.id.tv_replenishment_num));
        assertEquals("10", PreferenceUtils.getPrefString(context, "replenishment_num_limit", ""));
        click(screen, R.id.ll_hw_release);
        click(screen, R.id.ll_replenishment);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "release_hw", false));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "replenishment", false));
    }

    @Test
    public void tradeInfoShowSettingsKeepPickingAndCheckApart() {
        logIn();
        // as the picking settings open it
        TradeInfoShowSettingActivity picking = Robolectric.buildActivity(TradeInfoShowSettingActivity.class,
                new Intent(context, TradeInfoShowSettingActivity.class)
                        .putExtra("start_activity_source", TradeInfoShowSettingActivity.TRADEPICKING)).setup().get();
        // The same activity is opened with a different start_activity_source extra; the
        // processing-time row is GONE for TRADEPICKING and VISIBLE for TRADEOUTSTOCKCHECK.
        assertEquals(View.GONE, picking.findViewById(R.id.ll_processing_time).getVisibility());
        click(picking, R.id.ll_trade_remark);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "SHOW_TRADE_REMARK", false));
        // as the stock-out check settings open it
        TradeInfoShowSettingActivity check = Robolectric.buildActivity(TradeInfoShowSettingActivity.class,
                new Intent(context, TradeInfoShowSettingActivity.class)
                        .putExtra("start_activity_source", TradeInfoShowSettingActivity.TRADEOUTSTOCKCHECK)).setup().get();
        assertEquals(View.VISIBLE, check.findViewById(R.id.ll_processing_time).getVisibility());
        click(check, R.id.ll_trade_remark);
        click(check, R.id.ll_processing_time);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "ORDER_CUSTOM_MARK_SHOW", false));
        assertTrue(PreferenceUtils.getPrefBoolean(context, "show_trade_processing_time", false));
        // After the check screen's clicks, SHOW_TRADE_REMARK still holds the true set from the
        // picking screen, next to the two keys set on the check screen.
        assertTrue(PreferenceUtils.getPrefBoolean(context, "SHOW_TRADE_REMARK", false));
    }

    private static String value(JSONArray keyvalues, String key) {
        // Finds the entry in keyvalues whose "key" field equals key and returns its "value" field
        // as a string.
        return ErpServer.find(keyvalues, "key", key).getString("value");
    }

    /** Opens the row's picker and chooses the item at position. */
    private void pick(Activity screen, int row, int position) {
        click(screen, row);
        // The row click must come first, because it is what opens the dialog holding the lv_pick
        // list.
        pickInDialog(R.id.lv_pick, position);
    }
}

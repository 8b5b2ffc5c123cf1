/*
 * Robolectric tests that drive a wave's goods summary, then picking it goods by goods, by
 * position, or with a light-tag cart over Bluetooth. Each test sets preferences through
 * PreferenceUtils, opens the summary through waveIntent and summary(), and then follows one of the
 * helper chains: startPicking, byPositionPicking, or cartScreen followed by connectCart. Every
 * step reads or changes the fake back end's JSON through erp.data(), and the tests assert against
 * that data. Screens work on background threads, so every check after an action polls with
 * waitFor. Where the screens post delayed work, the main looper's clock is advanced explicitly, by
 * idleFor or runClock.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.df.cloud.adapter.WaveGoodsAsPositionAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.BloothCarUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import erp.LightTagCart;
import erp.PcHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A wave's summary by goods (分单汇总, WaveSinglePickingActivity), picking it goods by
 * goods (WaveSingleActivity) or with a light-tag cart (WaveSingleBloothActivity and its setting
 * screen). Wave 9001 (BC2001) holds trades 5007 and 5008 in cart layouts 1 and 2, each given a
 * second goods line here: 保温杯 ×1 at A-01-01 ((1)×1), 帆布包 ×1 at A-01-02 ((2)×1), 数据线 ×3
 * at B-02-01 ((1)×1,(2)×2).
 */
public class WaveSingleTest extends AppTestBase {

    /**
     * Barcodes of the three goods: the cup at A-01-01, the bag at A-01-02 and the cable at
     * B-02-01. CART has the form of a Bluetooth address, so the address scan accepts it, while
     * "LJC01" is rejected.
     */
    private static final String CUP = "6901000000011";
    private static final String BAG = "6901000000028";
    private static final String CABLE = "6901000000035";
    private static final String CART = "00:11:22:AA:BB:CC";

    /** The data's trades of wave 9001 hold one goods line each (the shipping tests rest on that). */
    @Before
    public void secondGoodsLines() {
        // Traced from the assertions, T1007 is cart layout 1 and gains the cable (goods 103 at
        // position 13) beside its cup. T1008 is layout 2 and gains the bag (goods 102 at position
        // 12) beside its two cables. This gives the cable its (1)×1,(2)×2 split.
        trade("T1007").getJSONArray("goods").add(JSON.parseObject(
                "{\"goods_id\": \"103\", \"spec_id\": \"1031\", \"count\": 1, \"position_id\": \"13\", \"refund\": \"0\"}"));
        trade("T1008").getJSONArray("goods").add(JSON.parseObject(
                "{\"goods_id\": \"102\", \"spec_id\": \"1021\", \"count\": 1, \"position_id\": \"12\", \"refund\": \"0\"}"));
    }

    // ---- the summary ----

    @Test
    public void summaryListsTheWaveGoodsAndStartsPicking() {
        // The summary shows "x2" after the courier because waveIntent passes tradeNum 2. Its three
        // rows are the cup, the bag and the cable.
        logIn();
        WaveSinglePickingActivity summary = summary("9001", "1");
        assertEquals("波次号：BC2001", text(summary, R.id.tv_list));
        assertEquals("物流：圆通快递   x2", text(summary, R.id.tv_logstic));
        assertEquals(3, adapter(summary, R.id.lv_order).getCount());
        click(summary, R.id.btn_confirm);
        waitFor(summary::isFinishing);
        WaveSingleActivity pick = started(summary, WaveSingleActivity.class);
        assertEquals("保温杯", text(pick, R.id.tv_goods_name));
        // Picking opens on the first goods, the cup at A-01-01, and names the bag's A-01-02 as the
        // next position.
        assertEquals("当前货位:A-01-01X 1", text(pick, R.id.tv_goods_position));
        assertEquals("(1)×1", text(pick, R.id.tv_goods_layout));
        assertEquals("下一货位：A-01-02X 1", text(pick, R.id.tv_next_position));
        // picking starts by printing the wave; with no PC connected the screen offers to connect one
        waitFor(() -> "您还没有连接打印机，是否连接？".equals(message()));
    }

    /** The other version's screen by position, which nothing starts, opened with the summary's intent. */
    @Test
    public void byPositionScreenShowsThePositionAndItsGoods() {
        logIn();
        WaveSinglePickingActivity summary = summary("9001", "1");
        click(summary, R.id.btn_confirm);
        waitFor(summary::isFinishing);
        // The summary starts WaveSingleActivity, so its next started intent is handed to the
        // by-position screen instead.
        WaveSingleByPositionActivity pick = launch(WaveSingleByPositionActivity.class, shadowOf(summary).getNextStartedActivity());
        assertEquals("当前货位：A-01-01X 1", text(pick, R.id.tv_goods_position));
        // laidOut is needed before getChildAt returns rows. Row 1 is the bag, the second of the
        // three goods listed for the position screen.
        RecyclerView goods = laidOut(pick.findViewById(R.id.lv_position_goods));
        assertEquals(3, goods.getAdapter().getItemCount());
        assertEquals("帆布包", text(goods.getChildAt(1), R.id.tv_goods_name));
    }

    @Test
    public void byPositionAutoNextScanOfTheLastGoodsFinishesTheWave() {
        logIn();
        // This setting turns off moving on after a goods is full, while auto picking and
        // single_scan_full stay on. With single_scan_full, one scan of a code takes the goods'
        // whole count, so three scans cover all five pieces.
        PreferenceUtils.setPrefBoolean(context, "wave_picking_over_next", false);
        PreferenceUtils.setPrefBoolean(context, "wave_picking_auto", true);
        PreferenceUtils.setPrefBoolean(context, "single_scan_full", true);
        WaveSingleByPositionActivity pick = byPositionPicking();
        for (String code : new String[]{CUP, BAG, CABLE}) {
            scan(pick.findViewById(R.id.et_barcode), code);
        }
        // Finishing is posted with a delay, so the clock is moved two seconds before status "2"
        // can appear.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "2".equals(wave().getString("status")));
    }

    @Test
    public void byPositionPostingStopsWhenTheSessionEnded() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "wave_auto_post", true);
        PreferenceUtils.setPrefBoolean(context, "single_scan_full", true);
        WaveSingleByPositionActivity pick = byPositionPicking();
        for (String code : new String[]{CUP, BAG, CABLE}) {
            scan(pick.findViewById(R.id.et_barcode), code);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "波次配货完成，确认将波次中订单自动发货？".equals(message()));
        // Replacing the session key just before confirming the ship prompt makes the shipping
        // request fail. After that, the back press must not be refused with the "batch shipping in
        // progress" toast.
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        back(pick);
        assertFalse("当前正在批量发货中，请勿退出！".equals(toast()));
    }

    @Test
    public void byPositionRowsFollowTheDisplaySettings() {
        logIn();
        // With this setting off, a goods row's barcode line is hidden (GONE).
        PreferenceUtils.setPrefBoolean(context, "wave_barcode_is_show", false);
        WaveSingleByPositionActivity pick = byPositionPicking();
        RecyclerView goods = laidOut(pick.findViewById(R.id.lv_position_goods));
        assertEquals(View.GONE, goods.getChildAt(1).findViewById(R.id.ll_barcode).getVisibility());
    }

    @Test
    public void byPositionStockOutButtonOffersTheLackMark() {
        logIn();
        WaveSingleByPositionActivity pick = byPositionPicking();
        RecyclerView goods = laidOut(pick.findViewById(R.id.lv_position_goods));
        // Row 0's stock-out button opens a dialog that offers the lack-mark option
        // (ll_sign_goods).
        goods.getChildAt(0).findViewById(R.id.tv_stockout).performClick();
        dialogWith(R.id.ll_sign_goods);
    }

    /** With the windows shown as a grid and without moving on, a layout marked short marks the goods. */
    @Test
    public void byPositionLackMarkInGridModeMarksTheGoods() {
        logIn();
        // The grid display mode together with "no moving on" makes the lack mark go through the
        // layout-window grid.
        PreferenceUtils.setPrefString(context, "business_set_goods_distribution", "窗格显示");
        PreferenceUtils.setPrefBoolean(context, "wave_picking_over_next", false);
        WaveSingleByPositionActivity pick = byPositionPicking();
        RecyclerView goods = laidOut(pick.findViewById(R.id.lv_position_goods));
        goods.getChildAt(0).findViewById(R.id.tv_stockout).performClick();
        inDialog(R.id.ll_sign_goods).performClick();
        Dialog layouts = dialogWith(R.id.gv_goods);
        GridView grid = layouts.findViewById(R.id.gv_goods);
        // Tapping window 0 and confirming sets hasSign to 1 on the adapter's first goods.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.rl_goods_window).performClick();
        layouts.findViewById(R.id.btn_confirm).performClick();
        assertEquals(1, ((WaveGoodsAsPositionAdapter) goods.getAdapter()).getData().get(0).getHasSign());
    }

    /** Once the wave is done, a row's stock-out button shows the lack summary, also with nothing marked. */
    @Test
    public void byPositionLackSummaryWithNothingMarked() {
        logIn();
        // With auto finish off, the wave stays open after the last scan until the top-right button
        // finishes it. The test then waits for status "2".
        PreferenceUtils.setPrefBoolean(context, "wave_auto_finish", false);
        PreferenceUtils.setPrefBoolean(context, "single_scan_full", true);
        WaveSingleByPositionActivity pick = byPositionPicking();
        for (String code : new String[]{CUP, BAG, CABLE}) {
            scan(pick.findViewById(R.id.et_barcode), code);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(pick, R.id.top_btn_right);
        waitFor(() -> "2".equals(wave().getString("status")));
        RecyclerView goods = laidOut(pick.findViewById(R.id.lv_position_goods));
        goods.getChildAt(0).findViewById(R.id.tv_stockout).performClick();
        // Confirming the lack summary with no window marked reports that no goods carry a lack
        // mark.
        dialogWith(R.id.gv_goods).findViewById(R.id.btn_confirm).performClick();
        assertEquals("不存在缺货标记货品", toast());
    }

    @Test
    public void summaryOfAnUnknownWaveShowsTheError() {
        logIn();
        // summary() cannot be used here, because it waits for the confirm button, which stays GONE
        // for a wave the back end does not know.
        Intent intent = waveIntent("9999", "1");
        WaveSinglePickingActivity summary = Robolectric.buildActivity(WaveSinglePickingActivity.class, intent).setup().get();
        waitFor(() -> "波次不存在".equals(toast()));
        assertEquals(View.GONE, summary.findViewById(R.id.btn_confirm).getVisibility());
    }

    /** With the windows shown as a grid, each row's grid holds its own goods' windows. */
    @Test
    public void summaryGridsShowEachGoodsOwnWindows() {
        logIn();
        PreferenceUtils.setPrefString(context, "business_set_goods_distribution", "窗格显示");
        // row(list, 1) is built after row 0, so row 0's grid is checked after another row has been
        // rendered. Its first window must still carry the cup's count of 1.
        XListView list = summary("9001", "1").findViewById(R.id.lv_order);
        View cup = row(list, 0);
        row(list, 1);
        assertEquals("(1)×1", ((SingleGoods) adapter(list).getItem(0)).getGoodslayout());
        assertEquals(1, ((SingleGoods) ((GridView) cup.findViewById(R.id.gv_goods)).getAdapter().getItem(0)).getGoods_count(), 0);
    }

    @Test
    public void sortingAndMarkingGoodsPickedBeforePicking() {
        logIn();
        WaveSinglePickingActivity summary = summary("9001", "1");
        menu(summary, R.id.ll_sort);
        // The sort toggle shows "排序↑" and reverses the list, so the cable at B-02-01 comes first.
        assertEquals("排序↑", ((TextView) popup().findViewById(R.id.tv_sort)).getText().toString());
        assertEquals("B-02-01", ((SingleGoods) adapter(summary, R.id.lv_order).getItem(0)).getPosition_name());
        XListView list = summary.findViewById(R.id.lv_order);
        // Position 1 is the sorted list's first goods row, the cable. Once the cable is marked as
        // picked, picking starts at the bag, the next unmarked goods in sorted order.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        Dialog mark = dialogWith(R.id.tv_mark);
        assertEquals("标记为已拣货", ((TextView) mark.findViewById(R.id.tv_mark)).getText().toString());
        mark.findViewById(R.id.tv_mark).performClick();
        click(summary, R.id.btn_confirm);
        waitFor(summary::isFinishing);
        WaveSingleActivity pick = started(summary, WaveSingleActivity.class);
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
    }

    @Test
    public void tappingAGoodsRowStartsPickingAtIt() {
        logIn();
        WaveSinglePickingActivity summary = summary("9001", "1");
        // In the unsorted list, position 2 is the bag, and tapping it starts picking there.
        tap(summary.findViewById(R.id.lv_order), 2);
        waitFor(summary::isFinishing);
        WaveSingleActivity pick = started(summary, WaveSingleActivity.class);
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
    }

    @Test
    public void bindingAPickingCar() {
        logIn();
        // The second wave in the data already holds cart LJC02. This makes binding that cart to
        // wave 9001 ask whether to force the bind.
        JSONObject other = erp.data().getJSONArray("waves").getJSONObject(1);
        other.put("cart", "LJC02");
        WaveSinglePickingActivity summary = summary("9001", "1");
        click(summary, R.id.iv_pickcar);
        Dialog bind = dialogWith(R.id.tv_wave_code);
        // Confirming with an empty barcode is refused with the "cart barcode cannot be empty"
        // toast, and the dialog stays open.
        bind.findViewById(R.id.tv_sure).performClick();
        assertEquals("货车条码不能为空", toast());
        scan(bind.findViewById(R.id.et_barcode), "LJC02");
        waitFor(() -> "该拣货车已经关联其他波次,是否强制绑定".equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "绑定成功".equals(toast()));
        assertEquals("LJC02", wave().getString("cart"));
        // The forced bind clears the other wave's cart to an empty string and stores LJC02 on this
        // wave.
        assertEquals("", other.getString("cart"));
        assertEquals(null, trade("T1007").getString("picker")); // no auto-picker setting
        assertFalse(bind.isShowing());
    }

    @Test
    public void oneKeyPickFinishesTheWave() {
        logIn();
        // This preference is what makes the summary's menu offer the one-key finish item.
        PreferenceUtils.setPrefBoolean(context, "showFastWavePicked", true);
        WaveSinglePickingActivity summary = summary("9001", "1");
        menu(summary, R.id.tv_finish_replenishment);
        waitFor(summary::isFinishing);
        assertEquals("2", wave().getString("status"));
        // The one-key finish also sets ispickup to "1" on the wave's trades, checked here on
        // T1008.
        assertEquals("1", trade("T1008").getString("ispickup"));
    }

    @Test
    public void scanToPrintSendsTheWaveToThePcHelper() throws IOException {
        logIn();
        // The PC helper is a local server. Pointing the first printer's srvport at its port is
        // what routes the print job to it.
        PcHelper helper = pcHelper();
        erp.data().getJSONArray("printers").getJSONObject(0).put("srvport", String.valueOf(helper.port()));
        // In scan-to-print mode, opening the summary shows the print dialog at once, with the
        // mode's name as its title.
        PreferenceUtils.setPrefString(context, "business_set_print_pattern", "扫码打单");
        WaveSinglePickingActivity summary = summary("9001", "1");
        Dialog print = dialogWith(R.id.tv_wave_code);
        assertEquals("扫码打单", ((TextView) print.findViewById(R.id.tv_wave_code)).getText().toString());
        // DB99 has no printer configured, so nothing is sent. DB01, scanned later, reaches the
        // helper, which records wave id 9001.
        scan(print.findViewById(R.id.et_barcode), "DB99");
        waitFor(() -> "条码DB99未配置打印机".equals(toast()));
        // the worker opens the dialog again a moment later
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(summary, R.id.iv_print);
        scan(print.findViewById(R.id.et_barcode), "DB01");
        waitFor(() -> ShadowToast.showedToast("打印完成"));
        assertEquals("9001", helper.printed().get(0).getString("id"));
    }

    @Test
    public void scanToPrintAfterTheSessionEndedPrints() throws IOException {
        logIn();
        PcHelper helper = pcHelper();
        erp.data().getJSONArray("printers").getJSONObject(0).put("srvport", String.valueOf(helper.port()));
        PreferenceUtils.setPrefString(context, "business_set_print_pattern", "扫码打单");
        WaveSinglePickingActivity summary = summary("9001", "1");
        Dialog print = dialogWith(R.id.tv_wave_code);
        // The session key is replaced before the scan. The wait below holds until the app has
        // stored a new key, after which the same scan prints normally.
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        scan(print.findViewById(R.id.et_barcode), "DB01");
        waitFor(() -> !"ended".equals(PreferenceUtils.getPrefString(context, "sessionkey", "")));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(summary, R.id.iv_print);
        scan(print.findViewById(R.id.et_barcode), "DB01");
        waitFor(() -> ShadowToast.showedToast("打印完成"));
        assertEquals("9001", helper.printed().get(0).getString("id"));
    }

    // ---- picking goods by goods ----

    @Test
    public void scanningEveryGoodsFinishesTheWave() {
        logIn();
        WaveSingleActivity pick = startPicking();
        // A code that no goods has is reported as unknown. The bag's code, scanned while the cup
        // is current, is reported as a mismatch, and the picked count stays 0.
        scan(pick.findViewById(R.id.et_barcode), "6900000000000");
        assertEquals("条码不存在，没有匹配的货品", toast());
        scan(pick.findViewById(R.id.et_barcode), BAG);
        assertEquals("条码与当前货品不匹配", toast());
        assertEquals("0", text(pick, R.id.et_goods_downnum));
        // After the cup, the bag and two cables, the current goods is the cable with 2 of 3
        // picked, so 1 is still needed. The third cable completes the wave.
        scanAll(pick, CUP, BAG, CABLE, CABLE);
        assertEquals("数据线", text(pick, R.id.tv_goods_name));
        assertEquals("2", text(pick, R.id.et_goods_downnum));
        assertEquals("1", text(pick, R.id.tv_goods_needs_num));
        scanAll(pick, CABLE);
        assertEquals("该配货单已完成", toast());
        finishWave(pick);
        assertEquals("2", wave().getString("status"));
    }

    @Test
    public void scanRulesWithoutMovingOnByItself() {
        logIn();
        // With no moving on, the screen stays on the cup after its one piece (need 0). Scanning
        // the cup again is refused, and the next position is hidden (GONE) even though its text is
        // updated.
        PreferenceUtils.setPrefBoolean(context, "wave_picking_over_next", false);
        PreferenceUtils.setPrefBoolean(context, "wave_picking_auto", true);
        PreferenceUtils.setPrefBoolean(context, "wave_next_positon_is_show", false);
        WaveSingleActivity pick = startPicking();
        scanAll(pick, CUP);
        assertEquals("保温杯", text(pick, R.id.tv_goods_name));
        assertEquals("0", text(pick, R.id.tv_goods_needs_num));
        scan(pick.findViewById(R.id.et_barcode), CUP);
        assertEquals("该货品已拣货！", toast());
        // Only the next position's goods may be scanned ahead. The cable at B-02-01 is refused,
        // while the bag at A-01-02 moves the screen on with 1 picked.
        scan(pick.findViewById(R.id.et_barcode), CABLE);
        assertEquals("下一个货位不包含该货品", toast());
        scan(pick.findViewById(R.id.et_barcode), BAG);
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
        assertEquals("1", text(pick, R.id.et_goods_downnum));
        waitFor(() -> text(pick, R.id.tv_next_position).contains("B-02-01"));
        assertEquals(View.GONE, pick.findViewById(R.id.tv_next_position).getVisibility());
    }

    @Test
    public void typedCountIsCheckedAgainstTheNeed() {
        logIn();
        WaveSingleActivity pick = startPicking();
        // Two presses of the top-right button step from the cup to the bag and then to the cable.
        // tv_hw_change steps back to the bag, and one more press returns to the cable, which needs
        // 3.
        click(pick, R.id.top_btn_right);
        click(pick, R.id.top_btn_right);
        assertEquals("数据线", text(pick, R.id.tv_goods_name));
        click(pick, R.id.tv_hw_change);
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
        click(pick, R.id.top_btn_right);
        click(pick, R.id.et_goods_downnum);
        Dialog count = dialogWith(R.id.et_count);
        // A typed 5 exceeds the cable's need of 3 and is refused. A typed 2 leaves 1 still needed,
        // and the history then holds one row.
        type(count, R.id.et_count, "5");
        count.findViewById(R.id.btn_ok).performClick();
        assertEquals("输入数量不能大于待配货量", toast());
        type(count, R.id.et_count, "2");
        count.findViewById(R.id.btn_ok).performClick();
        assertEquals("2", text(pick, R.id.et_goods_downnum));
        assertEquals("1", text(pick, R.id.tv_goods_needs_num));
        click(pick, R.id.tv_look_history);
        XListView history = inDialog(R.id.lv_collecting);
        assertEquals(1, adapter(history).getCount());
    }

    @Test
    public void historyGridsShowEachGoodsOwnWindows() {
        logIn();
        // The grid display mode applies to the history dialog's rows as it does to the summary's.
        // Row 1 is built so that row 0's cup window can be checked afterwards.
        PreferenceUtils.setPrefString(context, "business_set_goods_distribution", "窗格显示");
        WaveSingleActivity pick = startPicking();
        scanAll(pick, CUP, BAG);
        click(pick, R.id.tv_look_history);
        XListView history = inDialog(R.id.lv_collecting);
        View cup = row(history, 0);
        row(history, 1);
        assertEquals(1, ((SingleGoods) ((GridView) cup.findViewById(R.id.gv_goods)).getAdapter().getItem(0)).getGoods_count(), 0);
    }

    @Test
    public void goodsPictureIsAskedForByItsNumber() {
        logIn();
        WaveSingleActivity pick = startPicking();
        // The first tap finds no picture for the goods. Giving the first goods a non-empty pic
        // makes the next tap open a dialog titled with the cup's name.
        click(pick, R.id.iv_goods_img);
        waitFor(() -> "该货品没有图片".equals(toast()));
        erp.data().getJSONArray("goods").getJSONObject(0).put("pic", "iVBORw0KGgo=");
        click(pick, R.id.iv_goods_img);
        assertEquals("保温杯", ((TextView) inDialog(R.id.tv_name)).getText().toString());
    }

    @Test
    public void lackMarkedLayoutsAreUploadedAndShownOnTheSummary() {
        logIn();
        WaveSingleActivity pick = startPicking();
        // After the cup and the bag, the current goods is the cable, which spans two layouts. Its
        // lack grid therefore has two windows.
        scanAll(pick, CUP, BAG);
        click(pick, R.id.tv_stockout);
        inDialog(R.id.ll_sign_goods).performClick();
        Dialog layouts = dialogWith(R.id.gv_goods);
        GridView grid = layouts.findViewById(R.id.gv_goods);
        assertEquals(2, grid.getAdapter().getCount());
        // Window 1 is layout 2, T1008's share of two cables. Marking it short leaves nothing else
        // to pick, so the wave is reported complete.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.rl_goods_window).performClick();
        layouts.findViewById(R.id.btn_confirm).performClick();
        assertEquals("该配货单已完成", toast());
        finishWave(pick);
        // Because a layout is marked short, finishing first shows the lack grid with a
        // confirm-and-upload button instead of closing.
        Dialog lack = dialogWith(R.id.gv_goods);
        assertEquals("确认并上传", ((TextView) lack.findViewById(R.id.btn_confirm)).getText().toString());
        lack.findViewById(R.id.btn_confirm).performClick();
        waitFor(pick::isFinishing);
        assertEquals("缺货统计上传成功！", toast());
        // The uploaded record is the last one in lacktrades: trade T1008, layout "2", with a lack
        // count of 2 for its first goods.
        JSONArray lacks = erp.data().getJSONArray("lacktrades");
        JSONObject record = lacks.getJSONObject(lacks.size() - 1);
        assertEquals("T1008", record.getString("tradeno"));
        assertEquals("2", record.getString("layout"));
        assertEquals(2, record.getJSONArray("goodslist").getJSONObject(0).getIntValue("lackcount"));

        // Opening the summary with status "2" replaces the start button with "view lacks". Tapping
        // window 1 lists goods G103 at B-02-01 as short by 2.
        WaveSinglePickingActivity summary = summary("9001", "2");
        assertEquals("查看缺货", text(summary, R.id.btn_confirm));
        click(summary, R.id.btn_confirm);
        dialogWith(R.id.tv_lack_goods);
        GridView lackGrid = inDialog(R.id.gv_goods);
        lackGrid.getAdapter().getView(1, null, lackGrid).findViewById(R.id.rl_goods_window).performClick();
        assertEquals("缺货货品>>\nG103:B-02-01x2",
                ((TextView) inDialog(R.id.tv_lack_goods)).getText().toString());
    }

    @Test
    public void markLimitChecksThePositionStock() {
        logIn();
        WaveSingleActivity pick = startPicking();
        // mark_limit_count is set after the screen opens and is read again at each stock-out tap.
        // With 10, the cup's position stock counts as enough and the mark is refused. With 30, the
        // mark dialog opens.
        PreferenceUtils.setPrefString(context, "mark_limit_count", "10");
        click(pick, R.id.tv_stockout);
        waitFor(() -> "当前货位下该货品库存足够，请勿标记缺货！".equals(toast()));
        PreferenceUtils.setPrefString(context, "mark_limit_count", "30");
        click(pick, R.id.tv_stockout);
        dialogWith(R.id.ll_sign_goods);
    }

    @Test
    public void deletingTheOrdersOfALackingGoods() {
        logIn();
        WaveSingleActivity pick = startPicking();
        click(pick, R.id.tv_stockout);
        // Removing the orders of the lacking cup takes T1007 out of the wave and records goods 101
        // in the wave's removed list. The screen then moves on to the bag.
        inDialog(R.id.ll_delete_goods).performClick();
        assertEquals("确定剔除缺货货品订单？", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        assertEquals("", trade("T1007").getString("wave_id"));
        assertEquals("101", wave().getJSONArray("removed").getJSONObject(0).getString("goods_id"));
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
        scanAll(pick, BAG, CABLE);
        assertEquals("数据线", text(pick, R.id.tv_goods_name));
        // With T1007 gone, the cable is needed only in layout 2 ("(2)×2"). One more cable after
        // the first completes the wave.
        assertEquals("(2)×2", text(pick, R.id.tv_goods_layout));
        scanAll(pick, CABLE);
        finishWave(pick);
        assertEquals("2", wave().getString("status"));
    }

    @Test
    public void preciseModeTakesThePickedGoodsFromStock() {
        // The warehouse's bforcepositionstock is set before logIn, because the flag is taken from
        // the warehouse data at login. With it, finishing takes each picked count off its
        // position's stock.
        erp.data().getJSONArray("warehouses").getJSONObject(0).put("bforcepositionstock", "1");
        logIn();
        WaveSingleActivity pick = startPicking();
        scanAll(pick, CUP, BAG, CABLE, CABLE, CABLE);
        finishWave(pick);
        // Stock of the cup at position 11, the bag at 12 and the cable at 13 after one cup, one
        // bag and three cables have been picked.
        assertEquals(19, stock("101", "11"), 0);
        assertEquals(7, stock("102", "12"), 0);
        assertEquals(47, stock("103", "13"), 0);
        assertEquals("2", wave().getString("status"));
    }

    @Test
    public void autoPostShipsTheWaveOrders() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "wave_auto_post", true);
        WaveSingleActivity pick = startPicking();
        // A freeze reason on T1008 makes its shipment fail. The result reads "1 succeeded, 1
        // failed, index [2]", T1007 reaches tradestatus 8 and T1008 ends at 5.
        trade("T1008").put("freezereason", "客户要求暂缓发货");
        scanAll(pick, CUP, BAG, CABLE, CABLE, CABLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "波次配货完成，确认将波次中订单自动发货？".equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(message()).startsWith("成功1单,失败1单。序号[2]"));
        assertEquals(8, trade("T1007").getIntValue("tradestatus"));
        assertEquals(5, trade("T1008").getIntValue("tradestatus"));
    }

    @Test
    public void autoPostAfterTheSessionEndedCanBeTriedAgain() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "wave_auto_post", true);
        WaveSingleActivity pick = startPicking();
        scanAll(pick, CUP, BAG, CABLE, CABLE, CABLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "波次配货完成，确认将波次中订单自动发货？".equals(message()));
        // The session key ends just before the shipping prompt is confirmed. Once the app stores a
        // new key, the back press brings the prompt back, and confirming it ships T1008 and closes
        // the screen.
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !"ended".equals(PreferenceUtils.getPrefString(context, "sessionkey", "")));
        back(pick);
        assertEquals("波次配货完成，确认将波次中订单自动发货？", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(pick::isFinishing);
        assertEquals(8, trade("T1008").getIntValue("tradestatus"));
    }

    // ---- the light-tag cart ----

    @Test
    public void cartLightsTheLayoutsOfEachScanAndFinishesTheWave() throws IOException {
        logIn();
        // A simulated cart with two answering tags, one for each layout. The screen reports
        // "self-check done" once connected.
        LightTagCart cart = new LightTagCart(2);
        PreferenceUtils.setPrefBoolean(context, "wave_next_positon_is_show", false);
        WaveSingleBloothActivity pick = startCartPicking(cart, false);
        assertEquals("小车检测完成", toast());
        scanAll(pick, CUP);
        // The cup's scan sets tag 1 to colour 0x14 with count 1. Tag 2 keeps colour 5.
        waitFor(() -> cart.color(1) == 0x14);
        assertEquals(View.GONE, pick.findViewById(R.id.tv_next_position).getVisibility());
        assertEquals(1, cart.count(1));
        assertEquals(5, cart.color(2)); // off since the self-check
        // no lamp tap (the setting's default): the cup's tag goes out as the bag's lights
        scanAll(pick, BAG);
        waitFor(() -> cart.color(2) == 0x14 && cart.color(1) == 5);
        // The cable's three pieces split as 1 for layout 1 and 2 for layout 2. That is why tag 2
        // ends with count 2 and tag 1 again shows 0x14.
        scanAll(pick, CABLE, CABLE, CABLE);
        waitFor(() -> "该配货单已完成".equals(toast()) && cartAnswered());
        assertEquals(0x14, cart.color(1));
        assertEquals(2, cart.count(2));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(pick::isFinishing);
        assertEquals("2", wave().getString("status"));
    }

    @Test
    public void cartTagShowsACountAbove127() throws IOException {
        logIn();
        // The cup's count on T1007 becomes 200, a value above 127, the largest signed Java byte.
        // Tag 1 must still report 200 once its colour leaves 5.
        trade("T1007").getJSONArray("goods").getJSONObject(0).put("count", 200);
        LightTagCart cart = new LightTagCart(2);
        WaveSingleBloothActivity pick = startCartPicking(cart, false);
        scanAll(pick, CUP);
        waitFor(() -> cart.color(1) != 5);
        assertEquals(200, cart.count(1));
    }

    @Test
    public void cartAddressMustBeABluetoothAddressAndTheCartReachable() throws IOException {
        logIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // the cart is off: its socket fails to connect
        BluetoothSocket socket = adapter.getRemoteDevice(CART).createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setConnectException(new IOException("没有回应"));
        socket.close();
        WaveSingleBloothActivity pick = cartScreen(false);
        ScanEditText address = pick.bloothDialog.findViewById(R.id.et_barcode);
        // A code that is not a Bluetooth address is refused. The real address then fails to
        // connect, and the address dialog stays open for another try.
        scan(address, "LJC01");
        assertEquals("不是可连接的蓝牙地址", toast());
        scan(address, CART);
        waitFor(() -> ShadowToast.showedToast("小车连接失败"));
        assertTrue(pick.bloothDialog.isShowing());
    }

    @Test
    public void tagThatDoesNotLightTakesTheScanBack() throws IOException {
        logIn();
        // Only one tag answers, so the self-check names tag 2 as unresponsive. The sorted order
        // makes the cable, which spans both layouts, the first goods.
        LightTagCart cart = new LightTagCart(1);
        WaveSingleBloothActivity pick = startCartPicking(cart, true);
        assertEquals("以下格子的标签无响应：2", toast());
        assertEquals("数据线", text(pick, R.id.tv_goods_name));
        scan(pick.findViewById(R.id.et_barcode), CABLE);
        waitFor(() -> "1".equals(text(pick, R.id.et_goods_downnum)));
        // The clock runs until the tag failure toast appears. The scan is then undone: 3 needed
        // again, 0 picked, and tag 1 shows 0x14.
        runClock(() -> "标签亮灯失败，请重新扫描".equals(toast()));
        assertEquals("3", text(pick, R.id.tv_goods_needs_num));
        assertEquals("0", text(pick, R.id.et_goods_downnum));
        assertEquals(0x14, cart.color(1));
    }

    @Test
    public void cartLackMarkDeletesTheOrders() throws IOException {
        logIn();
        WaveSingleBloothActivity pick = startCartPicking(new LightTagCart(2), false);
        // On the cart screen, confirming stock-out for the cup removes only T1007 from wave 9001.
        // T1008 stays in the wave, and the screen moves on to the bag.
        click(pick, R.id.tv_stockout);
        assertEquals("确定标记该货品缺货？", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        assertEquals("", trade("T1007").getString("wave_id"));
        assertEquals("9001", trade("T1008").getString("wave_id"));
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
    }

    @Test
    public void cartSettingSwitchesTheLampTap() throws IOException {
        logIn();
        LightTagCart cart = new LightTagCart(2);
        WaveSingleBloothActivity pick = startCartPicking(cart, false);
        // The cart screen's sort menu item opens its setting screen. Tapping the guide row turns
        // on single_blooth_lamp.
        menu(pick, R.id.ll_sort);
        SingleBloothCarSettingActivity setting = started(pick, SingleBloothCarSettingActivity.class);
        assertEquals("分单汇总配货时拍灯", text(setting, R.id.tv_guide));
        click(setting, R.id.ll_guide);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "single_blooth_lamp", false));
        // with the lamp tap on, a tag stays lit until the worker presses it
        scanAll(pick, CUP, BAG);
        waitFor(() -> cart.color(2) == 0x14);
        assertEquals(0x14, cart.color(1));
        cart.press(1);
        waitFor(() -> cart.color(1) == 5);
    }

    @Test
    public void cartLastGoodsAtTheTopWithoutMovingOn() throws IOException {
        logIn();
        // The bag and the cable, rows 2 and 3, are marked picked, so the cup is the only goods
        // left. Without moving on, its scan leaves the screen on the cup with 1 picked and 0
        // needed.
        PreferenceUtils.setPrefBoolean(context, "wave_picking_over_next", false);
        PreferenceUtils.setPrefBoolean(context, "wave_single_blooth", true);
        WaveSinglePickingActivity summary = summary("9001", "1");
        XListView list = summary.findViewById(R.id.lv_order);
        for (int row = 2; row <= 3; row++) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
            dialogWith(R.id.tv_mark).findViewById(R.id.tv_mark).performClick();
        }
        click(summary, R.id.btn_confirm);
        // connectCart is called directly because cartScreen would build another summary instead of
        // using this marked one.
        WaveSingleBloothActivity pick = connectCart(started(summary, WaveSingleBloothActivity.class), new LightTagCart(2));
        scan(pick.findViewById(R.id.et_barcode), CUP);
        waitFor(() -> "0".equals(text(pick, R.id.tv_goods_needs_num)));
        assertEquals("1", text(pick, R.id.et_goods_downnum));
    }

    // ---- helpers ----

    /** The intent WaveManageActivity.waveDetail gives for a wave of type 0 (its list row's fields). */
    private Intent waveIntent(String waveId, String status) {
        // The fields are as a wave list row passes them for a wave of type 0. Only the wave id and
        // status vary between tests. tradeNum gives the summary's "x2".
        Intent intent = new Intent(context, WaveSinglePickingActivity.class);
        intent.putExtra("waveID", waveId);
        intent.putExtra("waveNo", "BC2001");
        intent.putExtra("wavestatus", status);
        intent.putExtra("tradeNum", 2);
        intent.putExtra("wellentype", "0");
        intent.putExtra("logstic", "圆通快递");
        intent.putExtra("passageways", "");
        intent.putExtra("waveschemaname", "");
        return intent;
    }

    /** The summary once its goods are listed. */
    private WaveSinglePickingActivity summary(String waveId, String status) {
        // setup() takes the activity through create, start and resume. The wait for the confirm
        // button means the wave's goods have loaded.
        WaveSinglePickingActivity summary = Robolectric.buildActivity(WaveSinglePickingActivity.class,
                waveIntent(waveId, status)).setup().get();
        waitFor(() -> summary.findViewById(R.id.btn_confirm).getVisibility() == View.VISIBLE);
        return summary;
    }

    /** The by-position screen opened with the summary's intent, going on without a printer. */
    private WaveSingleByPositionActivity byPositionPicking() {
        // The negative button declines connecting a printer, so picking goes on without printing.
        WaveSinglePickingActivity summary = summary("9001", "1");
        click(summary, R.id.btn_confirm);
        waitFor(summary::isFinishing);
        WaveSingleByPositionActivity pick = launch(WaveSingleByPositionActivity.class, shadowOf(summary).getNextStartedActivity());
        waitFor(() -> "您还没有连接打印机，是否连接？".equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return pick;
    }

    private WaveSingleActivity startPicking() {
        WaveSinglePickingActivity summary = summary("9001", "1");
        click(summary, R.id.btn_confirm);
        waitFor(summary::isFinishing);
        WaveSingleActivity pick = started(summary, WaveSingleActivity.class);
        // it prints the wave first: no PC is connected, and the worker goes on without one
        waitFor(() -> "您还没有连接打印机，是否连接？".equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return pick;
    }

    /** The cart screen as the summary starts it when picking by cart is set (sorted: goods reversed). */
    private WaveSingleBloothActivity cartScreen(boolean sorted) {
        // Turning on wave_single_blooth relabels the summary's start button and makes it start the
        // cart screen. With sorted set, the popup sort reverses the goods so that the cable comes
        // first.
        PreferenceUtils.setPrefBoolean(context, "wave_single_blooth", true);
        WaveSinglePickingActivity summary = summary("9001", "1");
        assertEquals("电子标签小车拣货", text(summary, R.id.btn_confirm));
        if (sorted) {
            click(summary, R.id.top_btn_right);
            popup().findViewById(R.id.ll_sort).performClick();
        }
        click(summary, R.id.btn_confirm);
        return started(summary, WaveSingleBloothActivity.class);
    }

    /**
     * The cart screen with Bluetooth switched on at its request, the cart's address scanned and
     * the cart's self-check over.
     */
    private WaveSingleBloothActivity startCartPicking(LightTagCart cart, boolean sorted) throws IOException {
        return connectCart(cartScreen(sorted), cart);
    }

    private WaveSingleBloothActivity connectCart(WaveSingleBloothActivity pick, LightTagCart cart) throws IOException {
        // The order of steps matters. The screen first asks for Bluetooth to be enabled, and the
        // adapter is enabled before RESULT_OK is delivered. The cart is wired to the streams of a
        // socket made for CART before the address scan makes the screen connect.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowActivity.IntentForResult enable = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(pick).receiveResult(enable.intent, Activity.RESULT_OK, null);
        cartSocket = adapter.getRemoteDevice(CART).createRfcommSocketToServiceRecord(UUID.randomUUID());
        cart.connect(shadowOf(cartSocket).getOutputStreamSink(), shadowOf(cartSocket).getInputStreamFeeder());
        scan(pick.bloothDialog.findViewById(R.id.et_barcode), CART);
        waitFor(() -> "小车连接成功".equals(toast()));
        assertFalse(pick.bloothDialog.isShowing());
        // The cart's self-check uses timers, so runClock moves the clock until
        // BloothCarUtil.checkOver is set.
        runClock(() -> BloothCarUtil.checkOver);
        return pick;
    }

    /**
     * Runs the main looper with its clock moving 50 ms at a time until done (the cart's timers),
     * once the cart has answered all it was sent (a cart answers at once).
     */
    private void runClock(BooleanSupplier done) {
        // The clock moves 50 ms only while cartAnswered() holds, so a tag timeout cannot fire
        // while a reply is still pending. The check runs again on every poll of waitFor.
        waitFor(() -> {
            if (cartAnswered()) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            return done.getAsBoolean();
        });
    }

    /** Scans each code once its goods' count (or the goods) changed from the scan before. */
    private void scanAll(Activity pick, String... codes) {
        for (String code : codes) {
            // The goods name joined to its picked count gives the state before the scan. For
            // example, "保温杯0" becomes "保温杯1", or the name changes to the next goods. Each code
            // must change one of these for the wait to end.
            String before = text(pick, R.id.tv_goods_name) + text(pick, R.id.et_goods_downnum);
            scan(pick.findViewById(R.id.et_barcode), code);
            waitFor(() -> !before.equals(text(pick, R.id.tv_goods_name) + text(pick, R.id.et_goods_downnum)));
        }
    }

    /**
     * The screen reports the wave done a second after its last goods, sets its status and closes
     * (or first shows the lack layouts).
     */
    private void finishWave(Activity pick) {
        // The two-second idle covers the one-second completion delay. Because && binds tighter
        // than ||, the wait ends when the screen is finishing, or when the lack grid is shown with
        // its confirm-and-upload label.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> pick.isFinishing() || showing(R.id.gv_goods) != null
                && "确认并上传".equals(((TextView) showing(R.id.gv_goods).findViewById(R.id.btn_confirm)).getText().toString()));
    }

    private JSONObject wave() {
        // Wave 9001 is the first wave in the data. The binding test uses the second wave as the
        // one already holding a cart.
        return erp.data().getJSONArray("waves").getJSONObject(0);
    }
}

package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.util.BloothCarUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import devices.LightTagCart;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Part 11: a wave's summary by goods (分单汇总, WaveSinglePickingActivity), picking it goods by
 * goods (WaveSingleActivity) or with a light-tag cart (WaveSingleBloothActivity and its setting
 * screen). Wave 501 (BC0501) holds trades 9001-9003 in cart layouts 1-3: 保温杯 ×3 at A-01-01
 * ((1)×2,(2)×1), 帆布包 ×3 at A-01-02 ((2)×1,(3)×2), 数据线 ×1 at B-02-01 ((1)×1).
 */
public class P11WaveSingleTest extends AppTestBase {

    private static final String CUP = "6901000000011";
    private static final String BAG = "6901000000028";
    private static final String CABLE = "6901000000035";
    private static final String CART = "00:11:22:AA:BB:CC";

    // ---- the summary ----

    @Test
    public void summaryListsTheWaveGoodsAndStartsPicking() {
        logIn();
        WaveSinglePickingActivity summary = summary("501", "1");
        assertEquals("波次号：BC0501", text(summary, R.id.tv_list));
        assertEquals("物流：顺丰   x3", text(summary, R.id.tv_logstic));
        assertEquals(3, goodsRows(summary).getCount());
        click(summary, R.id.btn_confirm);
        waitFor(summary::isFinishing);
        WaveSingleActivity pick = started(summary, WaveSingleActivity.class);
        assertEquals("保温杯", text(pick, R.id.tv_goods_name));
        assertEquals("当前货位:A-01-01X 3", text(pick, R.id.tv_goods_position));
        assertEquals("(1)×2,(2)×1", text(pick, R.id.tv_goods_layout));
        assertEquals("下一货位：A-01-02X 3", text(pick, R.id.tv_next_position));
    }

    @Test
    public void summaryOfAnUnknownWaveShowsTheError() {
        logIn();
        Intent intent = waveIntent("599", "1");
        WaveSinglePickingActivity summary = Robolectric.buildActivity(WaveSinglePickingActivity.class, intent).setup().get();
        waitFor(() -> "波次不存在".equals(toast()));
        assertEquals(View.GONE, summary.findViewById(R.id.btn_confirm).getVisibility());
    }

    @Test
    public void bindingAPickingCar() {
        logIn();
        erp.data().getJSONArray("cars").getJSONObject(1).put("wellen_id", "502");
        WaveSinglePickingActivity summary = summary("501", "1");
        click(summary, R.id.iv_pickcar);
        Dialog bind = ShadowDialog.getLatestDialog();
        bind.findViewById(R.id.tv_sure).performClick();
        assertEquals("货车条码不能为空", toast());
        scan(bind.findViewById(R.id.et_barcode), "CAR02");
        waitFor(() -> "该拣货车已经关联其他波次,是否强制绑定".equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "绑定成功".equals(toast()));
        assertEquals("501", erp.data().getJSONArray("cars").getJSONObject(1).getString("wellen_id"));
        assertEquals("CAR02", wave().getString("car"));
    }

    @Test
    public void oneKeyPickFinishesTheWave() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "showFastWavePicked", true);
        WaveSinglePickingActivity summary = summary("501", "1");
        click(summary, R.id.top_btn_right);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_finish_replenishment).performClick();
        waitFor(summary::isFinishing);
        assertEquals("2", wave().getString("status"));
    }

    // ---- picking goods by goods ----

    @Test
    public void scanningEveryGoodsFinishesTheWave() {
        logIn();
        WaveSingleActivity pick = startPicking();
        scan(pick.findViewById(R.id.et_barcode), "6900000000000");
        assertEquals("条码不存在，没有匹配的货品", toast());
        scan(pick.findViewById(R.id.et_barcode), BAG);
        assertEquals("条码与当前货品不匹配", toast());
        assertEquals("0", text(pick, R.id.et_goods_downnum));
        scanAll(pick, CUP, CUP);
        assertEquals("2", text(pick, R.id.et_goods_downnum));
        assertEquals("1", text(pick, R.id.tv_goods_needs_num));
        scanAll(pick, CUP, BAG, BAG, BAG, CABLE);
        assertEquals("该配货单已完成", toast());
        finishWave(pick);
        assertEquals("2", wave().getString("status"));
    }

    @Test
    public void typedCountIsCheckedAgainstTheNeed() {
        logIn();
        WaveSingleActivity pick = startPicking();
        click(pick, R.id.et_goods_downnum);
        Dialog count = ShadowDialog.getLatestDialog();
        ((TextView) count.findViewById(R.id.et_count)).setText("5");
        count.findViewById(R.id.btn_ok).performClick();
        assertEquals("输入数量不能大于待配货量", toast());
        ((TextView) count.findViewById(R.id.et_count)).setText("2");
        count.findViewById(R.id.btn_ok).performClick();
        assertEquals("2", text(pick, R.id.et_goods_downnum));
        assertEquals("1", text(pick, R.id.tv_goods_needs_num));
        click(pick, R.id.tv_look_history);
        XListView history = ShadowDialog.getLatestDialog().findViewById(R.id.lv_collecting);
        assertEquals(1, ((HeaderViewListAdapter) history.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void lackMarkedLayoutsAreUploadedAndShownOnTheSummary() {
        logIn();
        WaveSingleActivity pick = startPicking();
        click(pick, R.id.tv_stockout);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_sign_goods).performClick();
        Dialog layouts = ShadowDialog.getLatestDialog();
        GridView grid = layouts.findViewById(R.id.gv_goods);
        assertEquals(2, grid.getAdapter().getCount());
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.rl_goods_window).performClick();
        layouts.findViewById(R.id.btn_confirm).performClick();
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
        scanAll(pick, BAG, BAG, BAG, CABLE);
        finishWave(pick);
        Dialog lack = ShadowDialog.getLatestDialog();
        assertEquals("确认并上传", ((TextView) lack.findViewById(R.id.btn_confirm)).getText().toString());
        lack.findViewById(R.id.btn_confirm).performClick();
        waitFor(pick::isFinishing);
        assertEquals("缺货统计上传成功！", toast());
        JSONObject record = wave().getJSONArray("lack").getJSONObject(0);
        assertEquals("9002", record.getString("tradeid"));
        assertEquals("2", record.getString("layout"));
        assertEquals(1, record.getJSONArray("goodslist").getJSONObject(0).getIntValue("lackcount"));

        WaveSinglePickingActivity summary = summary("501", "2");
        assertEquals("查看缺货", text(summary, R.id.btn_confirm));
        click(summary, R.id.btn_confirm);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.gv_goods) != null);
        GridView lackGrid = ShadowDialog.getLatestDialog().findViewById(R.id.gv_goods);
        lackGrid.getAdapter().getView(1, null, lackGrid).findViewById(R.id.rl_goods_window).performClick();
        assertEquals("缺货货品>>\nG101:A-01-01x1",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_lack_goods)).getText().toString());
    }

    @Test
    public void markLimitChecksThePositionStock() {
        logIn();
        WaveSingleActivity pick = startPicking();
        PreferenceUtils.setPrefString(context, "mark_limit_count", "10");
        click(pick, R.id.tv_stockout);
        waitFor(() -> "当前货位下该货品库存足够，请勿标记缺货！".equals(toast()));
        PreferenceUtils.setPrefString(context, "mark_limit_count", "30");
        click(pick, R.id.tv_stockout);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ll_sign_goods) != null);
    }

    @Test
    public void deletingTheOrdersOfALackingGoods() {
        logIn();
        WaveSingleActivity pick = startPicking();
        click(pick, R.id.tv_stockout);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_delete_goods).performClick();
        assertEquals("确定剔除缺货货品订单？", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
        assertEquals("2", text(pick, R.id.tv_goods_needs_num));
        assertEquals("(3)×2", text(pick, R.id.tv_goods_layout));
        assertEquals("", trade(0).getString("wellen_id"));
        assertEquals("", trade(1).getString("wellen_id"));
        scanAll(pick, BAG, BAG);
        finishWave(pick);
        assertEquals("2", wave().getString("status"));
    }

    @Test
    public void preciseModeTakesThePickedGoodsFromStock() {
        erp.data().getJSONArray("warehouses").getJSONObject(0).put("bforcepositionstock", "1");
        logIn();
        WaveSingleActivity pick = startPicking();
        scanAll(pick, CUP, CUP, CUP, BAG, BAG, BAG, CABLE);
        finishWave(pick);
        assertEquals(17, stock(0), 0);
        assertEquals(5, stock(1), 0);
        assertEquals(49, stock(2), 0);
        assertEquals("2", wave().getString("status"));
    }

    @Test
    public void autoPostShipsTheWaveOrders() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "wave_auto_post", true);
        WaveSingleActivity pick = startPicking();
        trade(2).put("frozen", 1);
        scanAll(pick, CUP, CUP, CUP, BAG, BAG, BAG, CABLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> "波次配货完成，确认将波次中订单自动发货？".equals(message()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(message()).startsWith("成功2单,失败1单。序号[3]"));
        assertEquals("1", trade(0).getString("status"));
        assertEquals("1", trade(1).getString("status"));
        assertEquals("0", trade(2).getString("status"));
    }

    // ---- the light-tag cart ----

    @Test
    public void cartLightsTheLayoutsOfEachScanAndFinishesTheWave() throws IOException {
        logIn();
        LightTagCart cart = new LightTagCart(3);
        WaveSingleBloothActivity pick = startCartPicking(cart);
        assertEquals("小车检测完成", toast());
        scanAll(pick, CUP);
        waitFor(() -> cart.color(2) == 0x14);
        assertEquals(0x14, cart.color(1));
        assertEquals(2, cart.count(1));
        assertEquals(1, cart.count(2));
        cart.press(1);
        waitFor(() -> cart.color(1) == 5);
        scanAll(pick, CUP, CUP, BAG, BAG, BAG, CABLE);
        waitFor(() -> "该配货单已完成".equals(toast()));
        assertEquals(2, cart.count(3));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(pick::isFinishing);
        assertEquals("2", wave().getString("status"));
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
        WaveSingleBloothActivity pick = cartIntent();
        ScanEditText address = pick.bloothDialog.findViewById(R.id.et_barcode);
        scan(address, "CAR01");
        assertEquals("不是可连接的蓝牙地址", toast());
        scan(address, CART);
        waitFor(() -> ShadowToast.showedToast("小车连接失败"));
        assertTrue(pick.bloothDialog.isShowing());
    }

    @Test
    public void tagThatDoesNotLightTakesTheScanBack() throws IOException {
        logIn();
        LightTagCart cart = new LightTagCart(1);
        WaveSingleBloothActivity pick = startCartPicking(cart);
        assertEquals("以下格子的标签无响应：2,3", toast());
        scan(pick.findViewById(R.id.et_barcode), CUP);
        waitFor(() -> "1".equals(text(pick, R.id.et_goods_downnum)));
        runClock(() -> "标签亮灯失败，请重新扫描".equals(toast()));
        assertEquals("3", text(pick, R.id.tv_goods_needs_num));
        assertEquals("0", text(pick, R.id.et_goods_downnum));
        assertEquals(0x14, cart.color(1));
    }

    @Test
    public void cartLackMarkDeletesTheLastOrders() throws IOException {
        logIn();
        WaveSingleBloothActivity pick = startCartPicking(new LightTagCart(3));
        click(pick, R.id.tv_stockout);
        assertEquals("确定标记该货品缺货？", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        assertEquals("", trade(1).getString("wellen_id"));
        assertEquals("", trade(0).getString("wellen_id"));
        assertEquals("501", trade(2).getString("wellen_id"));
        assertEquals("帆布包", text(pick, R.id.tv_goods_name));
        assertEquals("(3)×2", text(pick, R.id.tv_goods_layout));
    }

    @Test
    public void cartSettingSwitchesTheLampTap() throws IOException {
        logIn();
        WaveSingleBloothActivity pick = startCartPicking(new LightTagCart(3));
        click(pick, R.id.top_btn_right);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_sort).performClick();
        SingleBloothCarSettingActivity setting = started(pick, SingleBloothCarSettingActivity.class);
        assertEquals("分单汇总配货时拍灯", text(setting, R.id.tv_guide));
        click(setting, R.id.ll_guide);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "single_blooth_lamp", false));
        click(setting, R.id.ll_guide);
        assertFalse(PreferenceUtils.getPrefBoolean(context, "single_blooth_lamp", false));
    }

    // ---- helpers ----

    /** The intent WaveManageActivity.waveDetail gives for a wave of type 0. */
    private Intent waveIntent(String waveId, String status) {
        Intent intent = new Intent(context, WaveSinglePickingActivity.class);
        intent.putExtra("waveID", waveId);
        intent.putExtra("waveNo", "BC0501");
        intent.putExtra("wavestatus", status);
        intent.putExtra("tradeNum", 3);
        intent.putExtra("wellentype", "0");
        intent.putExtra("logstic", "顺丰");
        intent.putExtra("passageways", "");
        intent.putExtra("waveschemaname", "");
        return intent;
    }

    /** The summary once its goods are listed. */
    private WaveSinglePickingActivity summary(String waveId, String status) {
        WaveSinglePickingActivity summary = Robolectric.buildActivity(WaveSinglePickingActivity.class,
                waveIntent(waveId, status)).setup().get();
        waitFor(() -> summary.findViewById(R.id.btn_confirm).getVisibility() == View.VISIBLE);
        return summary;
    }

    private static ListAdapter goodsRows(Activity summary) {
        XListView list = summary.findViewById(R.id.lv_order);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private WaveSingleActivity startPicking() {
        WaveSinglePickingActivity summary = summary("501", "1");
        click(summary, R.id.btn_confirm);
        waitFor(summary::isFinishing);
        return started(summary, WaveSingleActivity.class);
    }

    /** The cart screen as the summary starts it when picking by cart is set. */
    private WaveSingleBloothActivity cartIntent() {
        PreferenceUtils.setPrefBoolean(context, "wave_single_blooth", true);
        WaveSinglePickingActivity summary = summary("501", "1");
        assertEquals("电子标签小车拣货", text(summary, R.id.btn_confirm));
        click(summary, R.id.btn_confirm);
        return started(summary, WaveSingleBloothActivity.class);
    }

    /**
     * The cart screen with Bluetooth switched on at its request, the cart's address scanned and
     * the cart's self-check over.
     */
    private WaveSingleBloothActivity startCartPicking(LightTagCart cart) throws IOException {
        WaveSingleBloothActivity pick = cartIntent();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowActivity.IntentForResult enable = shadowOf(pick).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(pick).receiveResult(enable.intent, Activity.RESULT_OK, null);
        BluetoothSocket socket = adapter.getRemoteDevice(CART).createRfcommSocketToServiceRecord(UUID.randomUUID());
        cart.connect(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        scan(pick.bloothDialog.findViewById(R.id.et_barcode), CART);
        waitFor(() -> "小车连接成功".equals(toast()));
        assertFalse(pick.bloothDialog.isShowing());
        runClock(() -> BloothCarUtil.checkOver);
        return pick;
    }

    /** Runs the main looper with its clock moving 50 ms at a time until done (the cart's timers). */
    private void runClock(BooleanSupplier done) {
        waitFor(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /** The scanner types the code and its Enter. */
    private static void scan(ScanEditText box, String code) {
        box.setText(code);
        box.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(getMainLooper()).idle();
    }

    /** Scans each code once its goods' count (or the goods) changed from the scan before. */
    private void scanAll(Activity pick, String... codes) {
        for (String code : codes) {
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
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> pick.isFinishing() || ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm) != null);
    }

    private JSONObject wave() {
        return erp.data().getJSONArray("waves").getJSONObject(0);
    }

    private JSONObject trade(int i) {
        return erp.data().getJSONArray("trades").getJSONObject(i);
    }

    private double stock(int i) {
        return erp.data().getJSONArray("stock").getJSONObject(i).getDoubleValue("count");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }
}

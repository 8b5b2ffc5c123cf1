/*
 * Runs the stock-out check of orders under Robolectric: scanning an order number, goods barcode,
 * serial number, box, kit or one-scan code, and going through the check's settings screens. Each
 * test logs in, launches the check screen, scans into et_barcode and asserts the goods lines,
 * toasts, dialogs and the order record that trade(...) reads from the server data. The screen
 * answers scans after server replies, so most steps wait for a count or a toast. Counts build up
 * line by line within a test, and a finished or suspended order clears the list, so the order of
 * the scans matters.
 */
package com.df.cloud;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.OrderBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import erp.ErpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stock-out check of an order, with its serial numbers and settings. */
public class StockOutTest extends AppTestBase {

    /** The goods lines the check screen shows. */
    @SuppressWarnings("unchecked")
    private List<TradeGoods> lines(Activity screen) {
        // The lines come from the adapter of lv_goods, read again on each call so that waitFor
        // conditions see every new count.
        return ((BaseListAdapter<TradeGoods>) adapter(screen, R.id.lv_goods)).getList();
    }

    @Test
    public void checkAnOrderByScanningItsGoods() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> text(screen, R.id.tv_OrderNO).equals("订单号：T1001"));
        assertEquals(2, lines(screen).size());
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> lines(screen).get(0).getGoods_downcount() == 1);
        scan(screen, R.id.et_barcode, "6909999999999");
        // An unknown barcode is refused with a toast naming it, and it counts nothing.
        waitForToast("货品不存在: 6909999999999");
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> lines(screen).get(0).getGoods_downcount() == 2);
        for (int i = 1; i <= 3; i++) {
            scan(screen, R.id.et_barcode, "6901000000035");
            // The loop index is copied to a final local for the lambda.
            int count = i;
            waitFor(() -> lines(screen).isEmpty() || lines(screen).get(1).getGoods_downcount() == count);
        }
        waitForToast("验货完成");
        // On completion the server's order record has bstockout "1".
        assertEquals("1", trade("T1001").getString("bstockout"));
        assertEquals("已验货单量：1", text(screen, R.id.tv_inspection_num));
        assertEquals(0, lines(screen).size());
        // Clearing the count of checked orders asks for confirmation, and after confirming it
        // shows 0.
        click(screen, R.id.tv_clear_count);
        confirm();
        assertEquals("已验货单量：0", text(screen, R.id.tv_inspection_num));
    }

    @Test
    public void orderFoundByItsGoodsBarcode() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "6909999999999");
        // A barcode that matches no waiting order is refused with the barcode in the toast.
        waitForToast("订单不存在：6909999999999");
        // the goods of several waiting orders: the screen lists them
        scan(screen, R.id.et_barcode, "6901000000028");
        ListView orders = inDialog(R.id.lv_operator);
        int t1002 = -1;
        // Each match overwrites t1002, so it ends as the index of the last entry with that order
        // number, or -1.
        for (int i = 0; i < orders.getAdapter().getCount(); i++) {
            t1002 = "T1002".equals(((OrderBean) orders.getAdapter().getItem(i)).getTradeno()) ? i : t1002;
        }
        assertTrue(orders.getAdapter().getCount() > 1 && t1002 >= 0);
        pickInDialog(R.id.lv_operator, t1002);
        waitFor(() -> text(screen, R.id.tv_OrderNO).equals("订单号：T1002"));
        assertEquals("帆布包", lines(screen).get(0).getGoods_name());
        assertEquals(2, lines(screen).size());
    }

    /** A second goods barcode lists its own orders, and the tapped one opens. */
    @Test
    public void ordersOfTheNextGoodsBarcodeAreListed() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "6901000000028");
        // Cancelling the first list's dialog makes the dialog read at 433 the one for the second
        // barcode.
        dialogWith(R.id.lv_operator).cancel();
        scan(screen, R.id.et_barcode, "6901000000011");
        ListView orders = inDialog(R.id.lv_operator);
        // The number is taken before the pick, since the picked order then fills the heading.
        String last = ((OrderBean) orders.getAdapter().getItem(orders.getAdapter().getCount() - 1)).getTradeno();
        pickInDialog(R.id.lv_operator, orders.getAdapter().getCount() - 1);
        waitFor(() -> text(screen, R.id.tv_OrderNO).equals("订单号：" + last));
    }

    @Test
    public void serialGoodsAreCheckedByTheirSerialNumbers() {
        logIn();
        // With outstock_verify_flag on, scanning a serial-tracked goods barcode opens the serial
        // screen instead of counting the goods.
        PreferenceUtils.setPrefBoolean(context, "outstock_verify_flag", true);
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T6001");
        waitFor(() -> lines(screen).size() == 2);
        scan(screen, R.id.et_barcode, "6901000000042");
        StockOutBySerialActivity serials = started(screen, StockOutBySerialActivity.class);
        scan(serials, R.id.et_barcode, "SN1041003");
        // SN1041003 is refused, as it is also at 477, where it is reported as already out.
        waitForToast("序列号不可用");
        scan(serials, R.id.et_barcode, "SN1041001");
        // The total shows scanned over needed, 1/2 and then 2/2.
        waitFor(() -> text(serials, R.id.tv_examine_total).equals("1/2"));
        scan(serials, R.id.et_barcode, "SN1041002");
        waitFor(() -> text(serials, R.id.tv_examine_total).equals("2/2"));
        click(serials, R.id.btn_save);
        returnResult(screen, serials);
        assertEquals("SN1041001,SN1041002", lines(screen).get(0).getSerial_numbers());
        assertEquals(2, lines(screen).get(0).getGoods_downcount(), 0);
        scan(screen, R.id.et_barcode, "6901000000011");
        // Scanning the other line's goods completes T6001.
        waitForToast("验货完成");
        JSONObject sn = ErpServer.find(erp.data().getJSONArray("serials"), "sn", "SN1041002");
        // The server marks the returned serial as out.
        assertEquals("out", sn.getString("status"));
        assertEquals("1", trade("T6001").getString("bstockout"));
    }

    @Test
    public void serialNumberScannedOnTheCheckScreen() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T6001");
        waitFor(() -> lines(screen).size() == 2);
        // Without the flag, a serial scanned on the check screen counts one of its goods and is
        // stored on the line.
        scan(screen, R.id.et_barcode, "SN1041001");
        waitFor(() -> lines(screen).get(0).getGoods_downcount() == 1);
        assertEquals("SN1041001", lines(screen).get(0).getSerial_numbers());
        // A repeated serial and a serial already out are both refused, so the count stays 1.
        scan(screen, R.id.et_barcode, "SN1041001");
        waitForToast("当前序列号已扫描！");
        scan(screen, R.id.et_barcode, "SN1041003");
        waitForToast("序列号SN1041003已出库");
        assertEquals(1, lines(screen).get(0).getGoods_downcount(), 0);
    }

    @Test
    public void suspendedOrderIsTakenUpAgain() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> lines(screen).size() == 2);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> lines(screen).get(0).getGoods_downcount() == 1);
        // The menu entry suspends the half-checked order: the take-up button shows one order, and
        // the list is cleared.
        menu(screen, R.id.tv_direct);
        assertEquals("暂存成功", toast());
        assertEquals("取单【1】", text(screen, R.id.tv_right1));
        assertEquals(0, lines(screen).size());
        scan(screen, R.id.et_barcode, "T1001");
        // The suspended order cannot be checked again until it is taken up.
        waitForToast("该订单已挂起，请取单后验货");

        // the suspended order outlasts the screen
        StockoutCheckActivity again = launch(StockoutCheckActivity.class);
        // A new screen instance still shows the suspended order, so suspended orders are kept
        // beyond a single screen.
        waitFor(() -> text(again, R.id.tv_right1).equals("取单【1】"));
        click(again, R.id.tv_right1);
        pickInDialog(R.id.lv_operator, 0);
        assertEquals("订单号：T1001", text(again, R.id.tv_OrderNO));
        // Taking it up restores the order with its count of 1, and the button hides because no
        // suspended order is left.
        assertEquals(1, lines(again).get(0).getGoods_downcount(), 0);
        assertEquals(View.GONE, again.findViewById(R.id.tv_right1).getVisibility());
    }

    @Test
    public void refundedOrderIsConfirmedOrFrozen() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T1004");
        // T1004 holds refunded goods, so scanning it asks first instead of loading.
        TextView notice = inDialog(R.id.tv_order_des);
        assertEquals("订单T1004存在退款货品：保温杯\r\n确认继续吗？", notice.getText().toString());
        inDialog(R.id.tv_sure).performClick();
        // Confirming loads the order and writes a log entry to the server's order, which the test
        // waits for.
        waitFor(() -> trade("T1004").containsKey("log"));
        assertEquals("订单号：T1004", text(screen, R.id.tv_OrderNO));
        assertEquals("订单T1004存在退款货品：保温杯，手动确认继续",
                trade("T1004").getJSONArray("log").getJSONObject(0).getString("content"));

        // With auto-freeze on, the same scan freezes the order with the reason checked at 523 and
        // loads no lines.
        PreferenceUtils.setPrefBoolean(context, "refund_order_auto_freeze", true);
        StockoutCheckActivity freezing = launch(StockoutCheckActivity.class);
        scan(freezing, R.id.et_barcode, "T1004");
        waitForToast("订单冻结成功");
        assertEquals("PDA检测到退款冻结订单", trade("T1004").getString("freezereason"));
        assertEquals(0, lines(freezing).size());
    }

    @Test
    public void operatorsPackageAndWeightGoWithTheCheck() {
        logIn();
        // Picker and packager are set to manual choice, the package material is shown and the
        // weight is typed by hand.
        PreferenceUtils.setPrefString(context, "stock_out_picker_type", "手动选择");
        PreferenceUtils.setPrefString(context, "stock_out_packager_type", "手动选择");
        PreferenceUtils.setPrefBoolean(context, "stock_out_show_material", true);
        PreferenceUtils.setPrefString(context, "stock_out_goods_weight", "手工输入");
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T1002");
        waitFor(() -> lines(screen).size() == 2);
        click(screen, R.id.ll_delivery);
        // Index 1 picks the second entry of the operator list.
        pickInDialog(R.id.lv_operator, 1);
        assertEquals("张拣货", text(screen, R.id.tv_deliverier));
        click(screen, R.id.ll_picker);
        pickInDialog(R.id.lv_operator, 1);
        // The name shown in tv_picker is the one the order stores as packager at 560.
        assertEquals("李打包", text(screen, R.id.tv_picker));
        click(screen, R.id.ll_material);
        pickInPopup(1);
        assertEquals("大纸箱", text(screen, R.id.tv_material));

        // one goods of two checked: the screen asks before it lets the order out
        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> lines(screen).get(0).getGoods_downcount() == 1);
        click(screen, R.id.btn_confirm);
        // With one of two goods checked, confirming asks whether the order may go out anyway.
        assertEquals("校验量与货品数量不一致，是否确认继续出库?", this.<TextView>inDialog(R.id.tv_order_des).getText().toString());
        inDialog(R.id.tv_sure).performClick();
        // Accepting then stops at the empty weight, so confirm is pressed and accepted again once
        // the weight is typed.
        assertEquals("当前已开启货品重量录入，货品重量不能空！", toast());
        type(screen, R.id.edit_goods_weight, "560");
        click(screen, R.id.btn_confirm);
        inDialog(R.id.tv_sure).performClick();
        waitForToast("验货完成");
        JSONObject t = trade("T1002");
        assertEquals("张拣货", t.getString("picker"));
        assertEquals("李打包", t.getString("packager"));
        assertEquals("大纸箱", t.getString("package"));
        assertEquals("560", t.getString("weight"));
    }

    @Test
    public void goodsCountedByKitBoxGoodsCodeAndOneScanCheck() {
        logIn();
        // The one-scan code switch is turned on, with "QB" as the code used at 591.
        PreferenceUtils.setPrefBoolean(context, "OUTSTOCK_COMPLETE_CODE_SWITCH", true);
        PreferenceUtils.setPrefString(context, "OUTSTOCK_COMPLETE_CODE", "QB");
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> lines(screen).size() == 2);
        // the kit's barcode counts each of its goods
        scan(screen, R.id.et_barcode, "6901000009011");
        // The kit barcode counts one of each of its goods, so both lines reach 1.
        waitFor(() -> lines(screen).get(1).getGoods_downcount() == 1);
        assertEquals(1, lines(screen).get(0).getGoods_downcount(), 0);
        // the goods code counts one
        scan(screen, R.id.et_barcode, "G103");
        waitFor(() -> lines(screen).get(1).getGoods_downcount() == 2);
        // a box of 12 is more than the order holds
        scan(screen, R.id.et_barcode, "6901000000118");
        // A box of 12 is more than the line allows, so it is refused and the count stays 1.
        waitForToast("数量超出限制");
        assertEquals(1, lines(screen).get(0).getGoods_downcount(), 0);
        // a count typed on the line
        tap(screen.findViewById(R.id.lv_goods), 1);
        enterCount("5");
        assertEquals("验货数量不能大于货品数量", toast());
        enterCount("2");
        // The typed 2 replaces the count of 1 instead of adding to it, which would give 3.
        assertEquals(2, lines(screen).get(0).getGoods_downcount(), 0);
        // the one-scan code fills every line
        scan(screen, R.id.et_barcode, "QB");
        // The one-scan code fills every line and completes the order; a second scan of T1001 is
        // refused as already out.
        waitForToast("验货完成");
        scan(screen, R.id.et_barcode, "T1001");
        waitForToast("该订单已出库，请检查");
    }

    @Test
    public void ordersThatMayNotGoOutAreRefused() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T1005");
        // Orders in transit, waiting for review or frozen are refused with their status or freeze
        // reason.
        waitForToast("该订单状态为发货在途,请确认！");
        scan(screen, R.id.et_barcode, "T1006");
        waitForToast("该订单状态为待审核,请确认！");
        scan(screen, R.id.et_barcode, "YT1003");
        waitForToast("订单被冻结，冻结原因：客户要求暂缓发货");
        // an order of the other warehouse
        scan(screen, R.id.et_barcode, "T2001");
        // An order of another warehouse is reported as not found, so no lines load and confirm
        // stays hidden.
        waitForToast("订单不存在：T2001");
        assertEquals(0, lines(screen).size());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_confirm).getVisibility());
        // in its own warehouse, which checks no gifts, its gift line counts as checked
        logIn("admin", 2);
        StockoutCheckActivity own = launch(StockoutCheckActivity.class);
        scan(own, R.id.et_barcode, "T2001");
        waitFor(() -> lines(own).size() == 2);
        assertEquals(1, lines(own).get(1).getGoods_downcount(), 0);
        scan(own, R.id.et_barcode, "6901000000011");
        waitForToast("验货完成");
    }

    @Test
    public void checkSettingsChangeTheCheck() {
        logIn();
        // The bBlockErrorSN key value is added before the screen opens, since the screen loads key
        // values at start.
        erp.data().getJSONArray("keyvalues").add(JSON.parseObject("{\"key\": \"bBlockErrorSN\", \"value\": \"1\"}"));
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        menu(screen, R.id.tv_allocation);
        StockOutCHKInstallActivity settings = started(screen, StockOutCHKInstallActivity.class);
        click(settings, R.id.ll_forbide_trade);
        click(settings, R.id.ll_universal_barcode);
        click(settings, R.id.ll_scan_barcode_in_seriz);
        click(settings, R.id.ll_order_by_goods);
        // The order-by-goods switch is synced with the server, and the test waits for that toast.
        waitForToast("同步成功！");
        // Read with a default of true, false shows that the serial switch was stored off.
        assertFalse(PreferenceUtils.getPrefBoolean(context, "serialNumber_outStock", true));
        click(settings, R.id.ll_goods_show);
        StockOutGoodsSettingActivity goodsSettings = started(settings, StockOutGoodsSettingActivity.class);
        click(goodsSettings, R.id.ll_goods_code);
        assertFalse(PreferenceUtils.getPrefBoolean(context, "stock_out_goods_code", true));
        // the universal barcode is on but not typed: the settings stay open
        click(settings, R.id.top_btn_left);
        // The universal barcode switch is on with no code typed, so leaving is refused and the
        // screen stays open.
        assertEquals("万能条码开启时，万能条码不能为空！", toast());
        assertFalse(settings.isFinishing());
        type(settings, R.id.et_universal_barcode, "WN001");
        click(settings, R.id.top_btn_left);
        // The settings' result is handed back to the check screen, which then uses the changed
        // switches.
        returnResult(screen, settings);

        // orders are no longer found by their goods
        scan(screen, R.id.et_barcode, "6901000000028");
        waitForToast("订单不存在：6901000000028");
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> lines(screen).size() == 2);
        scan(screen, R.id.et_barcode, "WN001");
        assertEquals(1, lines(screen).get(0).getGoods_downcount(), 0);
        click(screen, R.id.btn_confirm);
        // With bBlockErrorSN set, confirming is refused and the server order keeps bstockout "0".
        assertEquals("校验失败，出库被阻止", toast());
        assertEquals("0", trade("T1001").getString("bstockout"));
        // the goods code is no longer scanned
        StockoutCheckActivity again = launch(StockoutCheckActivity.class);
        scan(again, R.id.et_barcode, "T1001");
        waitFor(() -> lines(again).size() == 2);
        scan(again, R.id.et_barcode, "G103");
        // With goods codes switched off, G103 is no longer matched to the order.
        waitForToast("该订单不包含该商品");
    }

    @Test
    public void endedSessionIsRenewedAndTheRequestRepeated() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        // The sessions are cleared twice, before loading and before confirming, so both requests
        // meet an unknown key.
        erp.data().getJSONObject("sessions").clear();
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> text(screen, R.id.tv_OrderNO).equals("订单号：T1001"));
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> lines(screen).get(0).getGoods_downcount() == 1);
        erp.data().getJSONObject("sessions").clear();
        click(screen, R.id.btn_confirm);
        inDialog(R.id.tv_sure).performClick();
        waitForToast("验货完成");
        assertEquals("1", trade("T1001").getString("bstockout"));
        // Only one session exists at the end, so the session renewed before loading is still the
        // one in use after the second clearing.
        assertEquals(1, erp.data().getJSONObject("sessions").size());
    }

    @Test
    public void serialScreenSavesByItselfWhenSet() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "outstock_verify_flag", true);
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T6001");
        waitFor(() -> lines(screen).size() == 2);
        scan(screen, R.id.et_barcode, "6901000000042");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The serial screen gets its own controller so that it can be paused and resumed after the
        // setting screen closes.
        ActivityController<StockOutBySerialActivity> serials =
                Robolectric.buildActivity(StockOutBySerialActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        click(serials.get(), R.id.top_btn_right);
        SerialOutSettingActivity setting = started(serials.get(), SerialOutSettingActivity.class);
        click(setting, R.id.ll_auto_save);
        click(setting, R.id.top_btn_left);
        assertTrue(setting.isFinishing());
        // Pausing and resuming runs the serial screen's lifecycle callbacks once the auto-save
        // switch has changed.
        serials.pause().resume();
        scan(serials.get(), R.id.et_barcode, "SN1041002");
        scan(serials.get(), R.id.et_barcode, "6901000000042");
        // The goods barcode scanned as a serial is refused, so only SN1041002 is counted, giving
        // 1/2.
        assertEquals("序列号不能跟条码重复", toast());
        waitFor(() -> text(serials.get(), R.id.tv_examine_total).equals("1/2"));
        scan(serials.get(), R.id.et_barcode, "SN1041001");
        // The second serial reaches 2/2, and with auto-save on the screen finishes by itself,
        // returning the serials in scan order.
        waitFor(() -> serials.get().isFinishing());
        assertEquals("SN1041002,SN1041001", shadowOf(serials.get()).getResultIntent().getStringExtra("serialArray"));
    }

    @Test
    public void batchesOfTheGoodsGoWithTheCheck() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> lines(screen).size() == 2);
        ListView list = screen.findViewById(R.id.lv_goods);
        // populateItems creates the list's row views, so getChildAt returns rows without a real
        // layout.
        shadowOf(list).populateItems();
        list.getChildAt(2).findViewById(R.id.tv_batch_select).performClick();
        laidOut(inDialog(R.id.recycleview)).getChildAt(1).performClick();
        assertEquals("B2403", lines(screen).get(1).getBatchinfoList().get(0).getBatchNo());
        shadowOf(list).populateItems();
        RecyclerView rowBatches = laidOut(list.getChildAt(2).findViewById(R.id.batch_recyclerView));
        rowBatches.getChildAt(0).findViewById(R.id.tv_batch_ChkNum).performClick();
        enterCount("25");
        // 25 is more than the batch's stock and is refused; 3 is accepted as the batch's check
        // count.
        assertEquals("输入数量不能大于批次库存量", toast());
        enterCount("3");
        for (String code : new String[]{"6901000000011", "6901000000011", "6901000000035", "6901000000035", "6901000000035"}) {
            // done is read before each scan, so each wait needs the total to rise by exactly one;
            // after the fifth scan the order completes and the list may be empty.
            int done = checked(screen);
            scan(screen, R.id.et_barcode, code);
            waitFor(() -> lines(screen).isEmpty() || checked(screen) == done + 1);
        }
        waitForToast("验货完成");
        // The server's order keeps the chosen batch with the 3 typed for it.
        JSONObject batch = trade("T1001").getJSONArray("batches").getJSONObject(0).getJSONArray("batchlist").getJSONObject(0);
        assertEquals("B2403", batch.getString("batchno"));
        assertEquals(3, batch.getIntValue("goodscount"));
    }

    /** How many goods the screen counts as checked. */
    private int checked(Activity screen) {
        int sum = 0;
        for (TradeGoods goods : lines(screen)) {
            // Counts are summed over all lines, so with T1001's two lines two scans and three
            // scans give 5.
            sum += goods.getGoods_downcount();
        }
        return sum;
    }
}

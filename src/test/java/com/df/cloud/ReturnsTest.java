/*
 * Drives the return and returned-goods screens under Robolectric against the in-memory ErpServer.
 * The flows are return orders stocked in from their list or with their settings, pre-stock-in of
 * unknown parcels, quick returns of after-sales orders, production stock-in, parcel registration,
 * and picked goods returned by order or by goods. Each test logs in and scans codes into the
 * screen's barcode fields. It answers the dialogs the app raises, then reads the server's data to
 * check statuses, counts and stock. Detail screens are built from Intents carrying order_id,
 * order_no and warehouseid; list screens are paused and resumed around them so they reload on
 * return. The pick helper chooses a row in the app's titled list dialogs.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Returns (by return order with its settings, pre-stock-in, quick), picked goods returned
 * by order and by goods, production stock-in and returned package registration.
 */
public class ReturnsTest extends AppTestBase {

    /**
     * 退货入库: the waiting return orders; one is opened, its goods scanned and stocked in; back on
     * the list it is gone, and another warehouse shows its own orders.
     */
    @Test
    public void returnOrderIsStockedIn() {
        logIn();
        // The list is built through an ActivityController so the test can pause it while the
        // detail runs and resume it afterwards, which is when it reloads its orders.
        ActivityController<InstockGoodsReturnActivity> start = Robolectric.buildActivity(InstockGoodsReturnActivity.class).setup();
        InstockGoodsReturnActivity screen = start.get();
        ListView orders = screen.findViewById(R.id.lv_instock_order);
        waitFor(() -> adapter(orders).getCount() == 3);
        assertEquals("TH2405001", text(row(orders, 0), R.id.tv_OrderID));
        orders.performItemClick(null, 1, 0);
        InstockReturnActivity detail = started(screen, InstockReturnActivity.class);
        // Pausing the list mirrors it going to the background behind the detail screen, which the
        // later resume undoes.
        start.pause();
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);

        scan(detail, R.id.et_barcode, "6901000000118");
        // 6901000000118 counts 12 at once (the production stock-in test goes from 1 to 13 with
        // it), more than the 2 due on row 0, so it is refused.
        waitForToast("退货量不能大于应退量");
        scan(detail, R.id.et_barcode, "6901000000011");
        // Waiting on the row's count after each scan lets that scan finish before the next one
        // starts.
        waitFor(() -> "1".equals(text(row(goods, 0), R.id.et_goods_ChkNum)));
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> "2".equals(text(row(goods, 0), R.id.et_goods_ChkNum)));
        scan(detail, R.id.et_barcode, "6901000000028");
        waitFor(() -> "1".equals(text(row(goods, 1), R.id.et_goods_ChkNum)));
        click(detail, R.id.btn_save);
        waitFor(detail::isFinishing);
        assertEquals("保存成功", toast());
        JSONObject order = ErpServer.find(erp.data().getJSONArray("sellbacks"), "sellback_id", "7001");
        // Status "3" is what a fully stocked-in order gets; stock 101 rises from 20 to 22 and
        // stock 102 from 8 to 9.
        assertEquals("3", order.getString("status"));
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(9, stock("102", "12"), 0);

        start.resume();
        // Resuming reloads the list without the stocked order; switching warehouse to popup row 1
        // leaves only TH2405004.
        waitFor(() -> adapter(orders).getCount() == 2);
        click(screen, R.id.tv_return_warehouse_name);
        pickInPopup(1);
        waitFor(() -> adapter(orders).getCount() == 1 && "TH2405004".equals(text(row(orders, 0), R.id.tv_OrderID)));
    }

    /** 退货入库: a position scanned for a goods that has none yet is checked and bound. */
    @Test
    public void aPositionIsBoundToAReturnedGoodsWithoutPositions() {
        logIn("admin", 2);
        // Order 7004 belongs to warehouse 2, so the detail gets warehouseid 2; its second goods
        // has no position yet.
        InstockReturnActivity detail = launch(InstockReturnActivity.class,
                new Intent(context, InstockReturnActivity.class).putExtra("order_id", "7004").putExtra("order_no", "TH2405004")
                        .putExtra("warehouseid", "2"));
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);
        // The change-position control on row 1 opens a dialog whose barcode field takes the
        // position code; after the bind toast the row shows it.
        row(goods, 1).findViewById(R.id.tv_hw_change).performClick();
        scan((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_barcode), "C-01-02");
        waitForToast("绑定成功！");
        assertEquals("货位：C-01-02", text(row(goods, 1), R.id.tv_hw));
    }

    /**
     * 退货入库配置: from a return order, default counts and partial stock-in are switched on; the
     * counts fill in, one is lowered, and the order takes the goods while staying open for the rest.
     */
    @Test
    public void settingsFillCountsAndKeepPartialOrdersOpen() {
        logIn();
        // Built through a controller so the detail can be paused while its settings screen shows
        // and resumed afterwards.
        ActivityController<InstockReturnActivity> screen = Robolectric.buildActivity(InstockReturnActivity.class,
                new Intent(context, InstockReturnActivity.class).putExtra("order_id", "7001").putExtra("order_no", "TH2405001")
                        .putExtra("order_remark", "七天无理由").putExtra("warehouseid", "1")).setup();
        InstockReturnActivity detail = screen.get();
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);
        click(detail, R.id.top_btn_right);
        // The settings request is read before started(...) so it can be passed to receiveResult as
        // the request the result answers.
        Intent request = shadowOf(detail).peekNextStartedActivity();
        InstockReturnSettingActivity settings = started(detail, InstockReturnSettingActivity.class);
        click(settings, R.id.ll_default_count);
        click(settings, R.id.ll_partial_storage);
        screen.pause();
        click(settings, R.id.top_btn_left);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, null);
        // Receiving RESULT_OK and resuming applies the settings: default counts fill each row with
        // its due count, 2 and 1.
        screen.resume();
        assertEquals("2", text(row(goods, 0), R.id.et_goods_ChkNum));
        assertEquals("1", text(row(goods, 1), R.id.et_goods_ChkNum));

        goods.performItemClick(row(goods, 0), 0, 0);
        Dialog count = ShadowDialog.getLatestDialog();
        type(count, R.id.et_count, "3");
        count.findViewById(R.id.btn_ok).performClick();
        // 3 is more than the 2 due on row 0 and is refused; the dialog stays open, so 1 is typed
        // next and accepted.
        assertEquals("退货量不能大于应退量", toast());
        type(count, R.id.et_count, "1");
        count.findViewById(R.id.btn_ok).performClick();
        click(detail, R.id.btn_save);
        // With partial stock-in on, a save short of the due counts asks to confirm; the order
        // stays open at status "0" with in_count 1 and 1, and stock 101 goes from 20 to 21.
        answer("确认部分入库？", DialogInterface.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);
        JSONObject order = ErpServer.find(erp.data().getJSONArray("sellbacks"), "sellback_id", "7001");
        assertEquals("0", order.getString("status"));
        assertEquals(1, order.getJSONArray("goods").getJSONObject(0).getIntValue("in_count"));
        assertEquals(1, order.getJSONArray("goods").getJSONObject(1).getIntValue("in_count"));
        assertEquals(21, stock("101", "11"), 0);
    }

    /**
     * 退货预入库: a parcel whose number no return order has leads from 退货入库 to the pre-stock-in,
     * where its goods are scanned with the return details and saved as a new return order.
     */
    @Test
    public void unknownParcelIsPreStockedIn() {
        logIn();
        InstockGoodsReturnActivity screen = launch(InstockGoodsReturnActivity.class);
        waitFor(() -> adapter((ListView) screen.findViewById(R.id.lv_instock_order)).getCount() == 3);
        scan(screen, R.id.et_barcode, "SF9999");
        // An unknown parcel number starts the pre-stock-in screen; the test waits for that start
        // before reading the toast.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("未找到退换单SF9999,执行退货预入库！", toast());
        ReturnStorageActivity storage = started(screen, ReturnStorageActivity.class);
        assertEquals("SF9999", text(storage, R.id.tv_logstic_num));

        scan(storage, R.id.et_barcode, "6909999999999");
        waitForToast("货品不存在: 6909999999999");
        ListView goods = storage.findViewById(R.id.lv_goods);
        scan(storage, R.id.et_barcode, "6901000000011");
        waitFor(() -> goods.getAdapter().getCount() == 1);
        scan(storage, R.id.et_barcode, "6901000000011");
        scan(storage, R.id.et_barcode, "6901000000028");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        // Trace: 011 twice, then 028 once; row 0 reads 1 and row 1 reads 2, so the newest goods
        // goes first and 011 sits in row 1 with position A-01-01.
        assertEquals("1", text(row(goods, 0), R.id.et_goods_ChkNum));
        assertEquals("2", text(row(goods, 1), R.id.et_goods_ChkNum));
        assertEquals("货位：A-01-01", text(row(goods, 1), R.id.tv_goods_position));

        click(storage, R.id.ll_logstic_mode);
        // The carrier list is a dialog filled after a load; it offers three, and position 2 is
        // chosen, stored as logistic_id "2".
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.lv_pick) != null);
        ListView logistics = ShadowDialog.getLatestDialog().findViewById(R.id.lv_pick);
        assertEquals(3, logistics.getAdapter().getCount());
        logistics.performItemClick(null, 2, 0);
        // The name field opens a text dialog whose entry becomes the new order's customer.
        click(storage, R.id.tv_name);
        type(ShadowDialog.getLatestDialog(), R.id.edt_new_mark, "赵客户");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        click(storage, R.id.btn_handin);
        waitForToast("退货成功");
        // After the save the screen clears its goods; the new order is found by parcel number with
        // both goods, and stock 101 reads 22 and 102 reads 9.
        assertEquals(0, goods.getAdapter().getCount());

        JSONObject order = ErpServer.find(erp.data().getJSONArray("sellbacks"), "logistic_no", "SF9999");
        assertEquals("赵客户", order.getString("customer"));
        assertEquals("2", order.getString("logistic_id"));
        assertEquals(2, order.getJSONArray("goods").size());
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(9, stock("102", "12"), 0);
    }

    /** 快速退货: a platform after-sales order found by its parcel number; its goods checked and returned. */
    @Test
    public void afterSalesOrderIsQuicklyReturned() {
        logIn();
        OrderQuickReturnActivity screen = launch(OrderQuickReturnActivity.class);
        scan(screen, R.id.et_barcode1, "YT0000");
        waitForToast("未找到物流单号YT0000的售后单");
        scan(screen, R.id.et_barcode1, "YT7003");
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        // The goods list stays hidden until an after-sales order loads for the scanned parcel
        // number.
        waitFor(() -> goods.getVisibility() == View.VISIBLE);
        assertEquals(2, goods.getAdapter().getCount());
        assertEquals("不想要了", text(screen, R.id.tv_return_reason));
        // Row 1 has 2 due, which two 028 scans fill; one 011 fills row 0.
        assertEquals("应退量：2", text(row(goods, 1), R.id.tv_goods_Count));

        scan(screen, R.id.et_barcode2, "6901000000028");
        waitFor(() -> "1".equals(text(row(goods, 1), R.id.et_goods_ChkNum)));
        scan(screen, R.id.et_barcode2, "6901000000028");
        waitFor(() -> "2".equals(text(row(goods, 1), R.id.et_goods_ChkNum)));
        scan(screen, R.id.et_barcode2, "6901000000011");
        waitFor(() -> "1".equals(text(row(goods, 0), R.id.et_goods_ChkNum)));
        click(screen, R.id.ll_return_mark);
        Dialog mark = dialogWith(R.id.edt_new_mark);
        type(mark, R.id.edt_new_mark, "外箱破损");
        mark.findViewById(R.id.tv_sure).performClick();
        assertEquals("外箱破损", text(screen, R.id.tv_return_mark));
        click(screen, R.id.btn_confirm);
        waitForToast("退货成功");
        // Success hides the goods list again; order 7003 gets quick "1", status "3" and the
        // remark, stock 101 goes from 20 to 21 and stock 102 from 8 to 10.
        assertEquals(View.GONE, goods.getVisibility());

        JSONObject order = ErpServer.find(erp.data().getJSONArray("sellbacks"), "sellback_id", "7003");
        assertEquals("1", order.getString("quick"));
        assertEquals("3", order.getString("status"));
        assertEquals("外箱破损", order.getString("remark"));
        assertEquals(21, stock("101", "11"), 0);
        assertEquals(10, stock("102", "12"), 0);
    }

    /** Serials scanned for a quick return count on their own goods' row, and a reset forgets them. */
    @Test
    public void quickReturnCountsSerialsOnTheirGoodsRow() {
        logIn();
        // With outstock_verify_flag on, serial numbers are taken as scans: SN1021001 and SN1021002
        // count on row 1, while row 0 stays at 0.
        PreferenceUtils.setPrefBoolean(context, "outstock_verify_flag", true);
        OrderQuickReturnActivity screen = launch(OrderQuickReturnActivity.class);
        scan(screen, R.id.et_barcode1, "YT7003");
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        waitFor(() -> goods.getVisibility() == View.VISIBLE);
        scan(screen, R.id.et_barcode2, "SN1021001");
        waitFor(() -> "1".equals(text(row(goods, 1), R.id.et_goods_ChkNum)));
        scan(screen, R.id.et_barcode2, "SN1021002");
        waitFor(() -> "2".equals(text(row(goods, 1), R.id.et_goods_ChkNum)));
        assertEquals("0", text(row(goods, 0), R.id.et_goods_ChkNum));

        // The right title button resets the screen; after reloading the same order, SN1021001
        // counts from 1 again, so serials from before the reset are forgotten.
        click(screen, R.id.top_btn_right);
        scan(screen, R.id.et_barcode1, "YT7003");
        waitFor(() -> goods.getVisibility() == View.VISIBLE);
        scan(screen, R.id.et_barcode2, "SN1021001");
        waitFor(() -> "1".equals(text(row(goods, 1), R.id.et_goods_ChkNum)));
    }

    /** 完工入库: a production order's goods scanned by the piece and by the box, then stocked in. */
    @Test
    public void productionOrderIsStockedIn() {
        logIn();
        StockInCompleteActivity screen = launch(StockInCompleteActivity.class);
        scan(screen, R.id.et_barcode, "SC9999");
        waitForToast("生产单不存在：SC9999");
        scan(screen, R.id.et_barcode, "SC2405001");
        View panel = screen.findViewById(R.id.ll_order_panel);
        // The order panel stays hidden until an order is found; it then shows the order's number,
        // count and stock-in position.
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("生产单号：SC2405001", text(panel.getRootView(), R.id.tv_OrderNO));
        assertEquals("数量：20", text(panel, R.id.tv_goods_num));
        assertEquals("入库货位：B-02-01", text(panel, R.id.tv_stockin_position));

        scan(screen, R.id.et_barcode, "6901000000028");
        assertEquals("该完工入库单不包含此商品", toast());
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> "1".equals(text(panel, R.id.tv_goods_ChkNum)));
        scan(screen, R.id.et_barcode, "6901000000118");
        // Trace: one 011 makes 1 and one 6901000000118 adds 12, giving 13, which is also the
        // order's in_count after saving.
        waitFor(() -> "13".equals(text(panel, R.id.tv_goods_ChkNum)));
        click(screen, R.id.btn_confirm);
        waitForToast("入库成功");
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(13, ErpServer.find(erp.data().getJSONArray("produces"), "produce_no", "SC2405001").getIntValue("in_count"));
        assertEquals(18, stock("101", "13"), 0);
    }

    /** 包裹登记: returned parcels scanned under a logistics company and a registrant, then registered. */
    @Test
    public void returnedParcelsAreRegistered() {
        logIn();
        PackageRegsitionActivity screen = launch(PackageRegsitionActivity.class);
        scan(screen, R.id.et_goodsbarcode, "SF7002");
        // A scan before a carrier is chosen is refused; carrier and registrant are picked from
        // titled list dialogs through pick.
        assertEquals("请先选择物流方式！", toast());
        click(screen, R.id.ll_logstic);
        pick("物流方式", 1);
        click(screen, R.id.ll_register);
        pick("登记人", 1);
        assertEquals("cang1", text(screen, R.id.tv_register));

        scan(screen, R.id.et_goodsbarcode, "XX0000");
        waitForToast("物流单号不存在：XX0000");
        ListView parcels = screen.findViewById(R.id.lv_goods);
        scan(screen, R.id.et_goodsbarcode, "SF7002");
        waitFor(() -> parcels.getAdapter().getCount() == 1);
        scan(screen, R.id.et_goodsbarcode, "YT1001");
        waitFor(() -> parcels.getAdapter().getCount() == 2);
        scan(screen, R.id.et_goodsbarcode, "sf7002");
        // Lowercase sf7002 is taken as the already scanned SF7002, so the duplicate check ignores
        // case and the parcel count stays 2.
        assertEquals("该物流单号已扫描，请勿重复扫描！", toast());
        assertEquals("包裹数量：2", text(screen, R.id.tv_verify_num));
        click(screen, R.id.btn_handin);
        waitFor(() -> parcels.getAdapter().getCount() == 0);

        // packages_back starts empty here and gains records in scan order, SF7002 at 0 and YT1001
        // at 1, each with the chosen registrant and carrier id.
        JSONObject parcel = erp.data().getJSONArray("packages_back").getJSONObject(1);
        assertEquals("YT1001", parcel.getString("postid"));
        assertEquals("cang1", parcel.getString("login_name"));
        assertEquals("2", parcel.getString("logistic_id"));
    }

    /**
     * 按单归还: picked orders that were cancelled or refunded are scanned into baskets; their goods
     * are then returned position by position and go back to stock.
     */
    @Test
    public void pickedGoodsAreReturnedByOrder() {
        logIn();
        GoodsReturnByTradeActivity screen = launch(GoodsReturnByTradeActivity.class);
        scan(screen, R.id.et_wavebarcode, "T1099");
        waitForToast("订单不存在：T1099");
        scan(screen, R.id.et_wavebarcode, "T1001");
        // T1001 exists but has nothing to return; T1016 and SF1017 each add a basket, the latter
        // found by its parcel number.
        waitForToast("订单T1001没有需要归还的货品");
        TextView baskets = screen.findViewById(R.id.tv_total_count);
        scan(screen, R.id.et_wavebarcode, "T1016");
        waitFor(() -> "总篮子：1".equals(baskets.getText().toString()));
        scan(screen, R.id.et_wavebarcode, "SF1017");
        waitFor(() -> "总篮子：2".equals(baskets.getText().toString()));
        click(screen, R.id.btn_confirm);
        GoodsReturnByTradeDetailActivity detail = started(screen, GoodsReturnByTradeDetailActivity.class);

        TextView position = detail.findViewById(R.id.tv_goods_position);
        // The detail walks positions in turn: A-01-01 x2, then A-01-02 x1, then B-02-01 x2; once a
        // position's count is met, the next is shown.
        assertEquals("当前货位：A-01-01 x2", position.getText().toString());
        assertEquals("(1)×2", text(detail, R.id.tv_goods_layout));
        scan(detail, R.id.et_barcode, "6909999999999");
        assertEquals(context.getString(R.string.no_match), toast());
        TextView returned = detail.findViewById(R.id.et_goods_downnum);
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> "1".equals(returned.getText().toString()));
        scan(detail, R.id.et_barcode, "6901000000011");
        // The second 011 completes A-01-01, so the screen moves to A-01-02 x1, which one 028
        // completes; B-02-01 x2 then takes two 035.
        waitFor(() -> "当前货位：A-01-02 x1".equals(position.getText().toString()));
        scan(detail, R.id.et_barcode, "6901000000028");
        waitFor(() -> "当前货位：B-02-01 x2".equals(position.getText().toString()));
        scan(detail, R.id.et_barcode, "6901000000035");
        waitFor(() -> "1".equals(returned.getText().toString()));
        scan(detail, R.id.et_barcode, "6901000000035");
        waitForToast("归还已完成");
        // Idling the main looper for a second runs the delayed work after completion that starts
        // the order screen again.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals("归还成功！", toast());
        started(detail, GoodsReturnByTradeActivity.class);

        JSONObject cancelled = ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5016");
        // Trade 5016's first two goods show 2 and 1 returned; stock rises 101 from 20 to 22, 102
        // from 8 to 9 and 103 from 50 to 52.
        assertEquals(2, cancelled.getJSONArray("goods").getJSONObject(0).getIntValue("returned"));
        assertEquals(1, cancelled.getJSONArray("goods").getJSONObject(1).getIntValue("returned"));
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(9, stock("102", "12"), 0);
        assertEquals(52, stock("103", "13"), 0);
    }

    /** 按货归还: goods scanned without their orders go back to stock, as much as the orders wait for. */
    @Test
    public void pickedGoodsAreReturnedByGoods() {
        logIn();
        GoodsReturnByGoodsActivity screen = launch(GoodsReturnByGoodsActivity.class);
        scan(screen, R.id.et_barcode, "6909999999999");
        waitForToast("货品不存在: 6909999999999");
        ListView goods = screen.findViewById(R.id.lv_goods);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> goods.getAdapter().getCount() == 1);
        scan(screen, R.id.et_barcode, "6901000000011");
        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        scan(screen, R.id.et_barcode, "6901000000028");
        assertEquals("2", text(row(goods, 0), R.id.et_goods_ChkNum));
        assertEquals("2", text(row(goods, 1), R.id.et_goods_ChkNum));
        click(screen, R.id.btn_handin);
        // Both rows count 2; handing in is refused because row 0, the newest goods 028, exceeds
        // what waits to be returned.
        waitForToast("帆布包归还量大于待归还量");

        // Tapping row 0 opens a count dialog; lowering it to 1 fits, so handing in empties the
        // list, stock 102 rises by 1 to 9 and 101 by 2 to 22.
        goods.performItemClick(row(goods, 0), 0, 0);
        Dialog count = ShadowDialog.getLatestDialog();
        type(count, R.id.et_count, "1");
        count.findViewById(R.id.btn_ok).performClick();
        click(screen, R.id.btn_handin);
        waitFor(() -> goods.getAdapter().getCount() == 0);
        assertEquals("归还成功！", toast());
        JSONObject cancelled = ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5016");
        assertEquals(2, cancelled.getJSONArray("goods").getJSONObject(0).getIntValue("returned"));
        assertEquals(1, cancelled.getJSONArray("goods").getJSONObject(1).getIntValue("returned"));
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(9, stock("102", "12"), 0);
    }

    /**
     * A return order's scans: nothing counted can't be saved; a serial number counts its goods once;
     * an unknown code is refused; short counts close the order after asking when partial stock-in is off;
     * serial goods take serials only when that is set.
     */
    @Test
    public void returnOrderChecksItsScans() {
        logIn();
        InstockReturnActivity detail = Robolectric.buildActivity(InstockReturnActivity.class,
                new Intent(context, InstockReturnActivity.class).putExtra("order_id", "7001").putExtra("order_no", "TH2405001")
                        .putExtra("warehouseid", "1")).setup().get();
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);
        click(detail, R.id.btn_save);
        assertEquals("入库数量不能为0", toast());
        // A serial number counts its goods on row 0; scanning it again is refused with a toast
        // naming the serial.
        scan(detail, R.id.et_barcode, "SN1010001");
        waitFor(() -> "1".equals(text(row(goods, 0), R.id.et_goods_ChkNum)));
        scan(detail, R.id.et_barcode, "SN1010001");
        waitForToast("SN1010001序列号已扫描");
        scan(detail, R.id.et_barcode, "ZZ01");
        waitForToast(context.getString(R.string.error_barcode));
        scan(detail, R.id.et_barcode, "6901000000028");
        waitFor(() -> "1".equals(text(row(goods, 1), R.id.et_goods_ChkNum)));
        // The row's serial button shows how many serials it holds, here 1.
        assertEquals("序列号录入(1)", text(row(goods, 0), R.id.tv_input_sn));

        click(detail, R.id.btn_save);
        // With partial stock-in off, a short save asks whether to continue and then closes the
        // order as status "3"; the serial is marked "in" and stock 101 rises by only 1, to 21.
        answer("是否继续？", DialogInterface.BUTTON_POSITIVE);
        waitFor(detail::isFinishing);
        assertEquals("3", ErpServer.find(erp.data().getJSONArray("sellbacks"), "sellback_id", "7001").getString("status"));
        assertEquals("in", ErpServer.find(erp.data().getJSONArray("serials"), "sn", "SN1010001").getString("status"));
        assertEquals(21, stock("101", "11"), 0);

        // 序列号货品必须录入序列号: the serial goods (蓝牙耳机) can't be counted by hand, other goods can
        logIn("admin", 2);
        // With instock_return_serial_input on, tapping the serial goods row refuses a hand count,
        // while row 0 still takes one through enterCount.
        PreferenceUtils.setPrefBoolean(context, "instock_return_serial_input", true);
        InstockReturnActivity serials = Robolectric.buildActivity(InstockReturnActivity.class,
                new Intent(context, InstockReturnActivity.class).putExtra("order_id", "7004").putExtra("order_no", "TH2405004")
                        .putExtra("warehouseid", "2")).setup().get();
        ListView lines = serials.findViewById(R.id.lv_goods);
        waitFor(() -> lines.getAdapter().getCount() == 2);
        lines.performItemClick(row(lines, 1), 1, 0);
        assertEquals("序列号货品，配置已开启“序列号货品必须录入序列号”，请录入序列号！", toast());
        lines.performItemClick(row(lines, 0), 0, 0);
        enterCount("1");
        assertEquals("1", text(row(lines, 0), R.id.et_goods_ChkNum));
    }

    /** Batch goods of a return order: the first scan asks for the batch, the next ones count into it. */
    @Test
    public void batchGoodsReturnIntoTheirBatch() {
        logIn();
        InstockReturnActivity detail = Robolectric.buildActivity(InstockReturnActivity.class,
                new Intent(context, InstockReturnActivity.class).putExtra("order_id", "7002").putExtra("order_no", "TH2405002")
                        .putExtra("warehouseid", "1")).setup().get();
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 1);
        scan(detail, R.id.et_barcode, "6901000000035");
        // The batch dialog appears after a load, so the test waits for its list to exist.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recycleview) != null);
        RecyclerView batches = ShadowDialog.getLatestDialog().findViewById(R.id.recycleview);
        // the dialog's list gets its rows from a layout pass
        batches.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        batches.layout(0, 0, 480, 800);
        assertEquals(2, batches.getAdapter().getItemCount());
        assertEquals(2, batches.getChildCount());
        assertEquals("批次：B2403", text(batches.getChildAt(1), R.id.tv_batch_no));
        batches.getChildAt(1).performClick();
        // Idling runs the work the click posts, so the chosen batch is in place before the next
        // scan.
        shadowOf(getMainLooper()).idle();
        scan(detail, R.id.et_barcode, "6901000000035");
        // Trace: the first scan asked for the batch and counted 1; the second counts into the same
        // batch, making 2.
        assertEquals("2", text(row(goods, 0), R.id.et_goods_ChkNum));
        click(detail, R.id.btn_save);
        waitFor(detail::isFinishing);
        // Batch B2403 rises from 20 to 22 and stock 103 from 50 to 52.
        assertEquals(22, ErpServer.find(erp.data().getJSONArray("batches"), "batch_no", "B2403").getIntValue("stock"));
        assertEquals(52, stock("103", "13"), 0);
    }

    /**
     * What was done before asks first: a parcel number another return order has, parcels already
     * registered (only the others are registered), an after-sales order already quick-returned.
     */
    @Test
    public void doneBeforeAsksFirst() {
        logIn();
        ReturnStorageActivity storage = launch(ReturnStorageActivity.class);
        // YT7001 is the parcel of an existing return order; saving asks about it, and yes adds a
        // new order, read at index 4, with status "3" under that parcel number.
        scan(storage, R.id.et_barcode, "YT7001");
        scan(storage, R.id.et_barcode, "6901000000011");
        waitFor(() -> ((ListView) storage.findViewById(R.id.lv_goods)).getAdapter().getCount() == 1);
        click(storage, R.id.btn_handin);
        answer("该货运单号已登记", DialogInterface.BUTTON_POSITIVE);
        waitForToast("退货成功");
        assertEquals("3", erp.data().getJSONArray("sellbacks").getJSONObject(4).getString("status"));
        assertEquals("YT7001", erp.data().getJSONArray("sellbacks").getJSONObject(4).getString("logistic_no"));

        JSONObject registered = new JSONObject();
        registered.put("postid", "SF7002");
        // A record with SF7002 is added so that parcel counts as already registered.
        erp.data().getJSONArray("packages_back").add(registered);
        PackageRegsitionActivity parcels = launch(PackageRegsitionActivity.class);
        click(parcels, R.id.ll_logstic);
        pick("物流方式", 0);
        scan(parcels, R.id.et_goodsbarcode, "SF7002");
        scan(parcels, R.id.et_goodsbarcode, "YT1001");
        waitFor(() -> ((ListView) parcels.findViewById(R.id.lv_goods)).getAdapter().getCount() == 2);
        click(parcels, R.id.btn_handin);
        // Submitting asks about SF7002; after yes only YT1001 is added, leaving two records with
        // the new one logged by admin.
        answer("物流单号SF7002，已登记，确定继续提交？", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ((ListView) parcels.findViewById(R.id.lv_goods)).getAdapter().getCount() == 0);
        assertEquals(2, erp.data().getJSONArray("packages_back").size());
        assertEquals("admin", erp.data().getJSONArray("packages_back").getJSONObject(1).getString("login_name"));

        // Marking 7003 quick makes loading it ask first; no keeps its goods hidden, yes shows
        // them.
        ErpServer.find(erp.data().getJSONArray("sellbacks"), "sellback_id", "7003").put("quick", "1");
        OrderQuickReturnActivity quick = launch(OrderQuickReturnActivity.class);
        View goods = quick.findViewById(R.id.lv_hw_goods);
        scan(quick, R.id.et_barcode1, "YT7003");
        answer("当前售后单已快速退货", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, goods.getVisibility());
        scan(quick, R.id.et_barcode1, "YT7003");
        answer("当前售后单已快速退货", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, goods.getVisibility());
        scan(quick, R.id.et_barcode2, "6901000000011");
        waitFor(() -> "1".equals(text(row((ListView) goods, 0), R.id.et_goods_ChkNum)));
        click(quick, R.id.btn_confirm);
        // One goods checked out of three due: the mismatch question comes first, then the
        // already-quick question again, and the order stays at status "0" with in_count 1 on its
        // first goods.
        answer("退货数量和校验数量不一致", DialogInterface.BUTTON_POSITIVE);
        answer("当前售后单已快速退货", DialogInterface.BUTTON_POSITIVE);
        waitForToast("退货成功");
        JSONObject order = ErpServer.find(erp.data().getJSONArray("sellbacks"), "sellback_id", "7003");
        assertEquals("0", order.getString("status"));
        assertEquals(1, order.getJSONArray("goods").getJSONObject(0).getIntValue("in_count"));
    }

    /** A production order whose materials are not all picked asks when loaded and again when stocked in. */
    @Test
    public void productionOrderShortOfMaterialsAsksFirst() {
        logIn();
        StockInCompleteActivity screen = launch(StockInCompleteActivity.class);
        scan(screen, R.id.et_barcode, "SC2405002");
        // Short materials ask once when the order loads and again on confirm; yes both times gives
        // in_count 1 and takes stock 102 from 8 to 9.
        answer("生产订单领料不足，确认继续?", DialogInterface.BUTTON_POSITIVE);
        View panel = screen.findViewById(R.id.ll_order_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> "1".equals(text(panel, R.id.tv_goods_ChkNum)));
        click(screen, R.id.btn_confirm);
        answer("生产订单领料不足，确认继续?", DialogInterface.BUTTON_POSITIVE);
        waitForToast("入库成功");
        assertEquals(1, ErpServer.find(erp.data().getJSONArray("produces"), "produce_no", "SC2405002").getIntValue("in_count"));
        assertEquals(9, stock("102", "12"), 0);
    }

    // ---- helpers ----

    /** Waits for the list dialog titled title and picks its row i. */
    private void pick(String title, int i) {
        // The title is read from the dialog's decor view, so only the dialog carrying that title
        // passes the wait and a list dialog from before is not picked.
        waitFor(() -> showing(R.id.tv_title) != null && title.equals(text(showing(R.id.tv_title).getWindow().getDecorView(), R.id.tv_title)));
        ListView rows = showing(R.id.tv_title).findViewById(R.id.lv_operator);
        rows.performItemClick(null, i, 0);
        // Idling the main looper runs the work the click posts, so the choice shows on screen
        // before the caller's next check, such as tv_register reading cang1.
        shadowOf(getMainLooper()).idle();
    }
}

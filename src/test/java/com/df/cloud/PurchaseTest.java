/*
 * Drives the purchase stock-in, examination and examination-bill screens end to end under
 * Robolectric, checking both what the screens show and what the server data holds afterwards. Each
 * test logs in, opens a list or detail screen, feeds barcodes through scan(), and follows the
 * activity each click starts via started() or returnResult(). Results are read back from
 * erp.data(), which holds the purchases, inspections, batches, serials and stock records the app
 * posted to. The private helpers at the end lay out list rows before they are read and turn server
 * records into strings that can be compared.
 */
package com.df.cloud;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.df.cloud.model.Order;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stock in by purchase order, examination order and directly; examination and bills. */
public class PurchaseTest extends AppTestBase {

    /** 采购入库: pick a purchase order, scan goods, set a count, submit; the stock grows. */
    @Test
    public void purchaseOrderStockIn() {
        // Logs in as cang1 in warehouse 1; this account sees no unit price, unlike the default
        // login used in purchaseSettings, where the same row reads 单价：30.
        logIn("cang1", 1);
        InstockPurchaseActivity list = launch(InstockPurchaseActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orderNos(orders).size() > 0);
        assertEquals("[CG240501, CG240502]", orderNos(orders).toString());
        // The clicked position is 1 rather than 0: the order rows seem to start after a header,
        // which is also why orderNos keeps only Order items.
        orders.performItemClick(null, 1, 0);
        InstockPurchaseDetailActivity detail = started(list, InstockPurchaseDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);
        assertEquals("单价：无权限查看", rowText(goods, 0, R.id.tv_goods_price));
        // Two scans of the same barcode add to one row instead of making a second one, so the
        // count of row 0 goes from 0 to 2.
        scan(detail, R.id.et_barcode, "6901000000011");
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> "2".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        // A barcode that matches no line on the order is refused at once with a toast and changes
        // no count.
        scan(detail, R.id.et_barcode, "6909999999999");
        assertEquals(detail.getString(R.string.error_barcode), toast());
        // Clicking a row opens the count dialog that enterCount fills; the row view is passed so
        // the click reaches the row's listener.
        goods.performItemClick(goods.getChildAt(1), 1, 0);
        enterCount("3");
        click(detail, R.id.btn_save);
        confirm();
        waitFor(detail::isFinishing);
        // 22 is this warehouse's stock of goods 101 plus the two scanned units; the session test
        // ends at 21 after one unit and directStockIn also at 22 after two, so the starting stock
        // is 20.
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(3, stock("104", "11"), 0);
        JSONObject order = ErpServer.find(erp.data().getJSONArray("purchases"), "order_no", "CG240501");
        // Besides the stock, the purchase line itself records how much was stocked in, kept as a
        // string.
        assertEquals("2", order.getJSONArray("details").getJSONObject(0).getString("stocked"));
    }

    /** 序列号入库: serial numbers of a purchase line, checked by the stand-in, stocked in with it. */
    @Test
    public void purchaseSerialNumbers() {
        InstockPurchaseDetailActivity detail = purchaseDetail(1, 2);
        ListView goods = detail.findViewById(R.id.lv_goods);
        // Called only to measure and lay out the list, so getChildAt(1) returns a row view before
        // its serial tag is clicked.
        rowText(goods, 1, R.id.tv_serial_tag);
        goods.getChildAt(1).findViewById(R.id.tv_serial_tag).performClick();
        InstockPurchaseSerialNumberDetailActivity serials = started(detail, InstockPurchaseSerialNumberDetailActivity.class);
        TextView total = serials.findViewById(R.id.tv_examine_total);
        scan(serials, R.id.et_barcode, "SN1001");
        waitFor(() -> "总数：1".equals(total.getText().toString()));
        scan(serials, R.id.et_barcode, "SN1002");
        waitFor(() -> "总数：2".equals(total.getText().toString()));
        // SN0001 is already in stock on the server, so the check runs asynchronously and its toast
        // is awaited rather than read at once.
        scan(serials, R.id.et_barcode, "SN0001");
        waitForToast("序列号SN0001已在库");
        // Repeating SN1001 is caught on the device from the list already scanned, so the toast is
        // there without waiting.
        scan(serials, R.id.et_barcode, "SN1001");
        assertEquals("当前序列号已存在，请勿重复扫描", toast());
        click(serials, R.id.btn_save);
        // The serial screen hands its result back, and the row count becomes the number of
        // accepted serials: two.
        returnResult(detail, serials);
        assertEquals("2", rowText(goods, 1, R.id.et_goods_ChkNum));
        click(detail, R.id.btn_save);
        confirm();
        waitFor(detail::isFinishing);
        assertEquals(2, stock("104", "11"), 0);
        // The server marks each submitted serial as in stock; SN1002 is checked as one of the two.
        assertEquals("in", ErpServer.find(erp.data().getJSONArray("serials"), "sn", "SN1002").getString("status"));
    }

    /** 批次: a batch goods takes a chosen batch, then a new one added on the batch screen. */
    @Test
    public void purchaseBatches() {
        InstockPurchaseDetailActivity detail = purchaseDetail(2, 2);
        ListView goods = detail.findViewById(R.id.lv_goods);
        // Lays the rows out so getChildAt(0) below finds a view.
        rowText(goods, 0, R.id.et_goods_ChkNum);
        goods.performItemClick(goods.getChildAt(0), 0, 0);
        // A row that holds batch goods cannot take a typed count; a barcode scan has to pick the
        // batch first.
        assertEquals("批次货品，请先扫描条码确认批次！", toast());
        scan(detail, R.id.et_barcode, "6901000000035");
        // The scan opens a batch chooser; its RecyclerView is measured and laid out by hand, since
        // Robolectric does not lay out dialog content on its own and getChildAt would return null.
        Dialog batches = ShadowDialog.getLatestDialog();
        RecyclerView batchRows = batches.findViewById(R.id.recycleview);
        batchRows.measure(0, 0);
        batchRows.layout(0, 0, 480, 800);
        batchRows.getChildAt(0).performClick();
        waitFor(() -> "1".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        // Each goods row holds its own list of batches; its first batch is locked through
        // iv_batch_lock, after which the next scan offers the chooser again, and from it a new
        // batch is added instead.
        RecyclerView inBatches = goods.getChildAt(0).findViewById(R.id.rl_batch);
        inBatches.measure(0, 0);
        inBatches.layout(0, 0, 480, 200);
        inBatches.getChildAt(0).findViewById(R.id.iv_batch_lock).performClick();
        scan(detail, R.id.et_barcode, "6901000000035");
        batches.findViewById(R.id.tv_add_batch).performClick();
        InstockBatchAddActivity add = started(detail, InstockBatchAddActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The add screen shows a loading dialog while it fetches data; typing before it closes
        // could be overwritten.
        waitFor(() -> !loading.isShowing());
        type(add, R.id.edt_batch_no, "B2406");
        add.findViewById(R.id.ll_batch_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument of DatePickerDialog.updateDate is zero-based, so 5 picks the sixth
        // month; the expiration date below is worked out by the add screen from the chosen date.
        date.updateDate(2024, 5, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date callback that the positive button posts, so the
        // expiration field is filled before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("2026-05-31", ((TextView) add.findViewById(R.id.tv_expiration_date)).getText().toString());
        click(add, R.id.bt_confirm);
        returnResult(detail, add);
        // One unit on the chosen batch plus one on the new batch gives the row a count of 2.
        waitFor(() -> "2".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        click(detail, R.id.btn_save);
        confirm();
        waitFor(detail::isFinishing);
        JSONObject batch = ErpServer.find(erp.data().getJSONArray("batches"), "batch_no", "B2406");
        // The new batch B2406 holds exactly the one unit received into it, while B2401 and the
        // goods' total stock also include this receipt; the total of 52 holds both units.
        assertEquals(1, batch.getDoubleValue("stock"), 0);
        assertEquals(31, ErpServer.find(erp.data().getJSONArray("batches"), "batch_no", "B2401").getDoubleValue("stock"), 0);
        assertEquals(52, stock("103", "13"), 0);
    }

    /** 验货单入库: an examination order waiting for stock-in, its counts raised by a scan, stocked in. */
    @Test
    public void examinationOrderStockIn() {
        logIn();
        InstockPurchaseActivity list = launch(InstockPurchaseActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orderNos(orders).size() > 0);
        // The tv_allocation menu entry switches the list from purchase orders to examination
        // orders waiting for stock-in.
        menu(list, R.id.tv_allocation);
        waitFor(() -> orderNos(orders).toString().equals("[YH2405060001, YH2405060002]"));
        orders.performItemClick(null, 1, 0);
        InstockExamineDetailActivity detail = started(list, InstockExamineDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        assertEquals(2, goods.getAdapter().getCount());
        scan(detail, R.id.et_barcode, "6901000000011");
        // The examination line already holds 10 units and a scan adds one, giving 11; stock 101
        // then goes from 20 to 31.
        waitFor(() -> "11".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        scan(detail, R.id.et_barcode, "6909999999999");
        assertEquals(detail.getString(R.string.error_barcode), toast());
        click(detail, R.id.btn_save);
        confirm();
        waitFor(detail::isFinishing);
        assertEquals(31, stock("101", "11"), 0);
        assertEquals(13, stock("102", "12"), 0);
        // Stocking in also updates the examination order's status on the server.
        assertEquals("1", ErpServer.find(erp.data().getJSONArray("inspections"), "order_no", "YH2405060001").getString("status"));
    }

    /** 直接入库: a supplier picked, goods scanned without an order, stocked in. */
    @Test
    public void directStockIn() {
        logIn();
        InstockPurchaseActivity list = launch(InstockPurchaseActivity.class);
        menu(list, R.id.tv_direct);
        StockInDirectActivity direct = started(list, StockInDirectActivity.class);
        scan(direct, R.id.et_barcode, "6901000000011");
        // Scanning before a supplier is chosen is refused, and the supplier picker then appears,
        // which inDialog finds.
        assertEquals("请先选择供应商", toast());
        ListView suppliers = inDialog(R.id.lv_pick);
        assertEquals(2, suppliers.getAdapter().getCount());
        // Supplier row 0 is 杭州杯业; examinationBill picks row 1, 宁波箱包.
        suppliers.performItemClick(null, 0, 0);
        assertEquals("杭州杯业", ((TextView) direct.findViewById(R.id.tv_supplier)).getText().toString());
        ListView goods = direct.findViewById(R.id.lv_goods);
        scan(direct, R.id.et_barcode, "6901000000011");
        waitFor(() -> goods.getAdapter().getCount() == 1);
        scan(direct, R.id.et_barcode, "6901000000011");
        waitFor(() -> "2".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        scan(direct, R.id.et_barcode, "6901000000028");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        scan(direct, R.id.et_barcode, "6909999999999");
        // Unknown goods are reported only after the server lookup, so this toast is awaited.
        waitForToast("条码6909999999999不存在");
        click(direct, R.id.btn_confirm);
        confirm();
        waitForToast("入库成功");
        // After a successful submit the screen clears its goods list for the next stock-in instead
        // of closing.
        assertEquals(0, goods.getAdapter().getCount());
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(9, stock("102", "12"), 0);
    }

    /** 直接入库 with the session ended by the server: after the new login the stock-in is sent again. */
    @Test
    public void directStockInIsSentAgainAfterTheSessionEnded() {
        logIn();
        StockInDirectActivity direct = launch(StockInDirectActivity.class);
        ListView suppliers = inDialog(R.id.lv_pick);
        suppliers.performItemClick(null, 0, 0);
        ListView goods = direct.findViewById(R.id.lv_goods);
        scan(direct, R.id.et_barcode, "6901000000011");
        waitFor(() -> goods.getAdapter().getCount() == 1);
        // Clearing every server session makes the app's current login invalid, so the submit below
        // first fails for that reason.
        erp.data().getJSONObject("sessions").clear();
        click(direct, R.id.btn_confirm);
        confirm();
        // The app logs in again and resends the same stock-in; 21 is the starting 20 plus the
        // single unit, so it was counted once, not twice.
        waitForToast("入库成功");
        assertEquals(0, goods.getAdapter().getCount());
        assertEquals(21, stock("101", "11"), 0);
    }

    /** 到库验货: a purchase order found by a goods barcode, examined, kept aside (暂存), submitted. */
    @Test
    public void dockExamination() {
        logIn();
        InstockExamineActivity list = launch(InstockExamineActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orderNos(orders).size() == 2);
        // The list screen accepts an order number or a goods barcode; an unknown one gives the
        // toast below.
        scan(list, R.id.et_barcode, "6909999999999");
        waitForToast("单号或条码不存在：6909999999999");
        scan(list, R.id.et_barcode, "6901000000035");
        // Scanning a goods barcode opens the purchase order that contains it, here CG240502.
        InstockDetailActivity detail = started(list, InstockDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);
        scan(detail, R.id.et_barcode, "6901000000011");
        // Goods 101 is the second line of that order, so its counts show on row 1.
        waitFor(() -> "1".equals(rowText(goods, 1, R.id.et_goods_ChkNum)));
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> "2".equals(rowText(goods, 1, R.id.et_goods_ChkNum)));
        // The top-right button keeps the examination aside (暂存) and closes the screen without
        // submitting it.
        click(detail, R.id.top_btn_right);
        assertTrue(detail.isFinishing());
        // A fresh screen built from the same intent reloads the kept counts, so row 1 shows 2
        // without any new scan.
        InstockDetailActivity again = Robolectric.buildActivity(InstockDetailActivity.class, detail.getIntent()).setup().get();
        ListView goodsAgain = again.findViewById(R.id.lv_goods);
        waitFor(() -> goodsAgain.getAdapter().getCount() == 2 && "2".equals(rowText(goodsAgain, 1, R.id.et_goods_ChkNum)));
        click(again, R.id.btn_save);
        confirm();
        waitFor(again::isFinishing);
        assertEquals("验货成功", toast());
        // Index 3 is the first entry after the three examination orders already on the server, so
        // it is the one this submit created.
        JSONObject examined = erp.data().getJSONArray("inspections").getJSONObject(3);
        assertEquals("CG240502", examined.getString("purchase_no"));
        assertEquals("[{\"goods_id\":\"101\",\"spec_id\":\"1011\",\"count\":2}]", lines(examined));
        JSONObject order = ErpServer.find(erp.data().getJSONArray("purchases"), "order_no", "CG240502");
        // The purchase line records the examined quantity, kept as a string.
        assertEquals("2", order.getJSONArray("details").getJSONObject(1).getString("examined"));
    }

    /** 直接验货 with 序列号录入 (precise positions on): goods examined without an order, serials checked, an examination order made. */
    @Test
    public void directExaminationWithSerials() {
        logIn();
        // Precise_open turns on precise positions, under which a goods with no position has none
        // to offer in the position dialog.
        PreferenceUtils.setPrefBoolean(context, "Precise_open", true);
        InstockDirectDetailActivity direct = directExamination();
        ListView goods = direct.findViewById(R.id.lv_goods);
        scan(direct, R.id.et_barcode, "6901000000011");
        waitFor(() -> goods.getAdapter().getCount() == 1);
        scan(direct, R.id.et_barcode, "6901000000011");
        waitFor(() -> "2".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        scan(direct, R.id.et_barcode, "6909999999999");
        // The message differs from the stock-in screens: this one reads 货品不存在 with a colon and
        // space.
        waitForToast("货品不存在: 6909999999999");
        scan(direct, R.id.et_barcode, "6901000000042");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        // 蓝牙耳机 has no position: with precise positions its position list offers none
        row(goods, 1).findViewById(R.id.tv_change_hw).performClick();
        Dialog position = ShadowDialog.getLatestDialog();
        position.findViewById(R.id.iv_pull_down).performClick();
        assertEquals("该货品不存在货位", toast());
        position.findViewById(R.id.tv_cancle).performClick();
        // Lays the rows out so the serial tag of row 1 can be clicked.
        rowText(goods, 1, R.id.tv_serial_tag);
        goods.getChildAt(1).findViewById(R.id.tv_serial_tag).performClick();
        InspectionInputSerialActivity serials = started(direct, InspectionInputSerialActivity.class);
        ListView numbers = serials.findViewById(R.id.lv_goods);
        scan(serials, R.id.et_barcode, "SN2001");
        waitFor(() -> numbers.getAdapter().getCount() == 1);
        scan(serials, R.id.et_barcode, "SN0001");
        waitForToast("序列号SN0001已在库");
        scan(serials, R.id.et_barcode, "SN2002");
        waitFor(() -> numbers.getAdapter().getCount() == 2);
        click(serials, R.id.btn_save);
        returnResult(direct, serials);
        assertEquals("2", rowText(goods, 1, R.id.et_goods_ChkNum));
        click(direct, R.id.btn_save);
        confirm();
        waitForToast("验货成功");
        // The screen empties its list after submitting and stays open for the next examination.
        assertEquals(0, goods.getAdapter().getCount());
        JSONObject examined = erp.data().getJSONArray("inspections").getJSONObject(3);
        assertEquals("[{\"goods_id\":\"101\",\"spec_id\":\"1011\",\"count\":2},{\"goods_id\":\"104\",\"spec_id\":\"1041\",\"count\":2}]",
                lines(examined));
        // The serials are sent on the goods line, joined by commas in the order they were scanned.
        assertEquals("SN2001,SN2002", examined.getJSONArray("goods").getJSONObject(1).getString("sn"));
    }

    /** 直接验货 with auxiliary units: a goods' first row removed, its box row goes on with the rest. */
    @Test
    public void directExaminationKeepsTheBoxesWhenTheFirstRowIsRemoved() {
        logIn();
        // usefzbarcodeunit makes an auxiliary barcode add its own row; 6901000000118 is an
        // auxiliary barcode of goods 101, as the goods query in QueriesTest shows.
        PreferenceUtils.setPrefBoolean(context, "usefzbarcodeunit", true);
        InstockDirectDetailActivity direct = directExamination();
        ListView goods = direct.findViewById(R.id.lv_goods);
        scan(direct, R.id.et_barcode, "6901000000011");
        waitFor(() -> goods.getAdapter().getCount() == 1);
        scan(direct, R.id.et_barcode, "6901000000118");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        // The long-click listener is called directly with no row view; position 0 is the row from
        // the base barcode.
        goods.getOnItemLongClickListener().onItemLongClick(goods, null, 0, 0);
        answer("是否从列表中删除该货品", DialogInterface.BUTTON_POSITIVE);
        // Only the box row remains, so the screen total reads 1, while the line sent below carries
        // a count of 12 for goods 101.
        assertEquals("1", ((TextView) direct.findViewById(R.id.tv_examine_total)).getText().toString());
        click(direct, R.id.btn_save);
        confirm();
        waitForToast("验货成功");
        JSONObject examined = erp.data().getJSONArray("inspections").getJSONObject(3);
        assertEquals("[{\"goods_id\":\"101\",\"spec_id\":\"1011\",\"count\":12}]", lines(examined));
    }

    /** 验货开单: goods scanned for a supplier's examination bill; no supplier is refused. */
    @Test
    public void examinationBill() {
        logIn();
        InstockExamineActivity list = launch(InstockExamineActivity.class);
        // ll_picking_car in the examination list's menu opens the examination bill screen.
        menu(list, R.id.ll_picking_car);
        InstockCreatBillActivity bill = started(list, InstockCreatBillActivity.class);
        ListView goods = bill.findViewById(R.id.lv_goods);
        scan(bill, R.id.et_barcode, "6901000000011");
        waitFor(() -> goods.getAdapter().getCount() == 1);
        scan(bill, R.id.et_barcode, "6901000000011");
        waitFor(() -> "2".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        scan(bill, R.id.et_barcode, "6901000000028");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        // The total sums the counts: 2 of the first goods plus 1 of the second gives 3.
        assertEquals("3", ((TextView) bill.findViewById(R.id.tv_examine_total)).getText().toString());
        click(bill, R.id.btn_save);
        confirm();
        // Saving without a supplier is refused after the confirm dialog, and nothing is sent.
        assertEquals("请先选择供货商", toast());
        click(bill, R.id.ll_select_supplier);
        this.<ListView>inDialog(R.id.lv_pick).performItemClick(null, 1, 0);
        assertEquals("宁波箱包", ((TextView) bill.findViewById(R.id.tv_supplier)).getText().toString());
        click(bill, R.id.btn_save);
        confirm();
        waitForToast("生成成功");
        JSONObject examined = erp.data().getJSONArray("inspections").getJSONObject(3);
        assertEquals("宁波箱包", examined.getString("provider_name"));
        assertEquals("[{\"goods_id\":\"101\",\"spec_id\":\"1011\",\"count\":2},{\"goods_id\":\"102\",\"spec_id\":\"1021\",\"count\":1}]",
                lines(examined));
    }

    /** 序列号录入: codes scanned at once are each checked; one already in stock keeps them all out. */
    @Test
    public void serialsScannedAtOnceAreEachChecked() {
        logIn();
        InspectionInputSerialActivity serials = launch(InspectionInputSerialActivity.class,
                new Intent().putExtra("barcode", "6901000000042"));
        ListView numbers = serials.findViewById(R.id.lv_goods);
        // A carriage return splits one scan into two codes; SN0001 is already in stock, so neither
        // code is added and the list stays empty.
        scan(serials, R.id.et_barcode, "SN2001\rSN0001");
        assertEquals("序列号SN0001已在库", toast());
        assertEquals(0, numbers.getAdapter().getCount());
    }

    /** 验货开单: a deleted row leaves the bill's total. */
    @Test
    public void examinationBillRowDeleted() {
        logIn();
        InstockExamineActivity list = launch(InstockExamineActivity.class);
        menu(list, R.id.ll_picking_car);
        InstockCreatBillActivity bill = started(list, InstockCreatBillActivity.class);
        ListView goods = bill.findViewById(R.id.lv_goods);
        scan(bill, R.id.et_barcode, "6901000000011");
        scan(bill, R.id.et_barcode, "6901000000028");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        // The long-clicked row is removed once its confirm dialog is accepted, and the total drops
        // from 2 to 1.
        goods.getOnItemLongClickListener().onItemLongClick(goods, row(goods, 0), 0, 0);
        confirm();
        assertEquals(1, goods.getAdapter().getCount());
        assertEquals("1", text(bill, R.id.tv_examine_total));
    }

    /** 设置 (配置): no over-receipt, and positions confirmed by a scan before the stock-in. */
    @Test
    public void purchaseSettings() {
        // The default login sees unit prices, so row 0 shows 单价：30.
        InstockPurchaseDetailActivity detail = purchaseDetail(1, 2);
        ListView goods = detail.findViewById(R.id.lv_goods);
        assertEquals("单价：30", rowText(goods, 0, R.id.tv_goods_price));
        click(detail, R.id.top_btn_right);
        InstockPurchaseInstallActivity settings = started(detail, InstockPurchaseInstallActivity.class);
        // The two setting rows are clicked to turn them on: counts may not exceed the expected
        // quantity, and each line's position must be confirmed by a scan.
        click(settings, R.id.ll_play_pick_position);
        click(settings, R.id.ll_check_position);
        click(settings, R.id.top_btn_left);
        returnResult(detail, settings);
        rowText(goods, 0, R.id.et_goods_ChkNum);
        goods.performItemClick(goods.getChildAt(0), 0, 0);
        // The line expects 10, as stockInRules enters 10 to fill it, so 11 is refused and the
        // count dialog stays open until cancelled.
        enterCount("11");
        assertEquals("校验量不能大于应到量", toast());
        dialogWith(R.id.et_count).findViewById(R.id.btn_cancel).performClick();
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> "1".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        click(detail, R.id.btn_save);
        confirm();
        // With position checking on, a line with a count but no confirmed position stops the save.
        assertEquals("存在未确认入库货位的货品！", toast());
        // Scanning a position code in the same barcode field confirms it for the line.
        scan(detail, R.id.et_barcode, "A-01-01");
        click(detail, R.id.btn_save);
        confirm();
        waitFor(detail::isFinishing);
        assertEquals(21, stock("101", "11"), 0);
    }

    /** Precise position stock (warehouse 2): a line needs a position; an unknown one is refused. */
    @Test
    public void precisePositions() {
        // Warehouse 2 uses precise positions and lists only CG240504.
        logIn("admin", 2);
        InstockPurchaseActivity list = launch(InstockPurchaseActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orderNos(orders).toString().equals("[CG240504]"));
        orders.performItemClick(null, 1, 0);
        InstockPurchaseDetailActivity detail = started(list, InstockPurchaseDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 1);
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> "1".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        click(detail, R.id.btn_save);
        confirm();
        assertEquals("货位不能为空", toast());
        goods.getChildAt(0).findViewById(R.id.tv_hw_change).performClick();
        Dialog position = ShadowDialog.getLatestDialog();
        type(position, R.id.et_barcode, "Z-99");
        position.findViewById(R.id.tv_sure).performClick();
        // An unknown position is refused by the server, so the dialog stays open for another code.
        waitForToast("货位不存在: Z-99");
        type(position, R.id.et_barcode, "C-01-01");
        position.findViewById(R.id.tv_sure).performClick();
        assertEquals("货位：C-01-01", rowText(goods, 0, R.id.tv_hw));
        click(detail, R.id.btn_save);
        confirm();
        waitFor(detail::isFinishing);
        // Goods 101 held 12 in this warehouse, as the goods query in QueriesTest shows, so one
        // received unit gives 13.
        assertEquals(13, stock("101", "21"), 0);
    }

    /** A purchase order received in full is done and leaves the list; an examination order is stocked in once. */
    @Test
    public void stockInRules() {
        InstockPurchaseDetailActivity detail = purchaseDetail(1, 2);
        ListView goods = detail.findViewById(R.id.lv_goods);
        // Each row is laid out, clicked and given a count: 10 on row 0 and 5 on row 1 fill the
        // whole order.
        for (int row = 0; row < 2; row++) {
            rowText(goods, row, R.id.et_goods_ChkNum);
            goods.performItemClick(goods.getChildAt(row), row, 0);
            enterCount(row == 0 ? "10" : "5");
        }
        click(detail, R.id.btn_save);
        confirm();
        waitFor(detail::isFinishing);
        // The order's status changes once every line is fully received, and the list launched next
        // no longer shows CG240501.
        assertEquals("3", ErpServer.find(erp.data().getJSONArray("purchases"), "order_no", "CG240501").getString("status"));
        InstockPurchaseActivity list = launch(InstockPurchaseActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orderNos(orders).toString().equals("[CG240502]"));

        menu(list, R.id.tv_allocation);
        waitFor(() -> orderNos(orders).size() == 2);
        orders.performItemClick(null, 1, 0);
        InstockExamineDetailActivity first = started(list, InstockExamineDetailActivity.class);
        // Two screens are opened on the same examination order, so the second submits after the
        // first has already stocked it in.
        InstockExamineDetailActivity second = Robolectric.buildActivity(InstockExamineDetailActivity.class, first.getIntent()).setup().get();
        click(first, R.id.btn_save);
        confirm();
        waitFor(first::isFinishing);
        click(second, R.id.btn_save);
        confirm();
        // The server refuses the second submit; stock 101 is 20 plus 10 from the purchase plus 10
        // from the one accepted examination, giving 40, where a double stock-in would give 50.
        waitForToast("验货单已入库");
        assertEquals(40, stock("101", "11"), 0);
    }

    // ---- helpers ----

    /** An examination order's lines: goods, spec and count. */
    private static String lines(JSONObject inspection) {
        // Keeps only goods_id, spec_id and count, so the tests compare lines without the other
        // fields of each goods entry.
        JSONArray lines = new JSONArray();
        for (Object o : inspection.getJSONArray("goods")) {
            JSONObject d = (JSONObject) o;
            // Passing true makes fastjson keep keys in insertion order, so toJSONString always
            // writes goods_id, spec_id, count in that order and string comparison works.
            JSONObject line = new JSONObject(true);
            line.put("goods_id", d.getString("goods_id"));
            line.put("spec_id", d.getString("spec_id"));
            // get keeps the stored type, so a numeric count is written as 2 rather than "2".
            line.put("count", d.get("count"));
            lines.add(line);
        }
        return lines.toJSONString();
    }

    /** The purchase order at row (from 1) of the list, its detail screen with its lines loaded. */
    private InstockPurchaseDetailActivity purchaseDetail(int row, int lines) {
        logIn();
        InstockPurchaseActivity list = launch(InstockPurchaseActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orderNos(orders).size() > 0);
        // Waits for the order list to load first, since clicking an empty list would start
        // nothing.
        orders.performItemClick(null, row, 0);
        InstockPurchaseDetailActivity detail = started(list, InstockPurchaseDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        // Returns only after the expected number of lines has loaded, so callers can lay out rows
        // at once.
        waitFor(() -> goods.getAdapter().getCount() == lines);
        return detail;
    }

    /**
     * Gathers the order numbers in adapter order, skipping any item that is not an Order, such as
     * a header row.
     */
    private static List<String> orderNos(ListView list) {
        List<String> nos = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Order) {
                nos.add(((Order) row).getOrderNO());
            }
        }
        return nos;
    }

    private static String rowText(ListView list, int row, int id) {
        // Measuring and laying out the list makes it create row views; the height of 3000 is large
        // enough for the rows used here to be built without scrolling.
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        // getChildAt counts visible children, which matches the adapter position only because the
        // list is unscrolled and starts at its first item.
        TextView view = list.getChildAt(row).findViewById(id);
        return view.getText().toString();
    }

    /** 直接验货, opened from the examination list's menu. */
    private InstockDirectDetailActivity directExamination() {
        InstockExamineActivity list = launch(InstockExamineActivity.class);
        // The ll_sort menu entry opens direct examination; the started screen is returned as it
        // is.
        menu(list, R.id.ll_sort);
        return started(list, InstockDirectDetailActivity.class);
    }
}

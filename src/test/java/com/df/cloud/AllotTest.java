/*
 * Runs the app's stock-movement screens under Robolectric and checks what each one writes to the
 * ErpServer data held in the inherited erp field. Each test first logs in (the overload with a
 * number appears to choose the warehouse: 2 switches the tests into warehouse 2's positions). It
 * then starts a screen, drives it with scans, clicks and dialog picks, and waits on the main
 * looper for toasts or list counts. Edits to erp.data() come before logIn, and preferences are set
 * before the screen launches, so the screen reads them from the start. Results are read back with
 * count, pickPosition and batchStock; count returns -1 once a stock row has been removed.
 */
package com.df.cloud;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.bean.AllotGoods;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Other stock in and out, transfer orders, one-key, warehouse and defective allots,
 * position binding, allot and exchange, put-on-shelves; each screen started with its caller's
 * intent, driven against the ERP stand-in, its result read from the stand-in's stock rows.
 */
public class AllotTest extends AppTestBase {

    /**
     * Stocktype "0" opens the screen as stock-out; index 1 of the cause dialog sets the cause text
     * the next line checks.
     */
    @Test
    public void otherStockOutTakesTheScannedGoods() {
        logIn();
        OtherStockActivity screen = launch(OtherStockActivity.class, new Intent().putExtra("stocktype", "0"));
        click(screen, R.id.ll_cause);
        pickInDialog(R.id.lv_operator, 1);
        assertEquals("领用出库", text(screen, R.id.tv_cause));
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        // Each new goods adds a row and a repeat scan raises that row's count, so the two
        // 6908000000011 scans leave two rows, not three.
        waitFor(() -> ((ListView) screen.findViewById(R.id.lv_goods)).getCount() == 1);
        scan(screen, R.id.et_goodsbarcode, "6908000000011");
        waitFor(() -> ((ListView) screen.findViewById(R.id.lv_goods)).getCount() == 2);
        scan(screen, R.id.et_goodsbarcode, "6908000000011");
        scan(screen, R.id.et_goodsbarcode, "6901000000035");
        // 6901000000035 is a batch goods, so its scan opens a batch choice that must be answered
        // before the total updates. The out total of 4 is 1 + 2 + 1.
        pickBatch(0);
        waitFor(() -> text(screen, R.id.tv_verify_num).equals("出库量：4"));
        click(screen, R.id.btn_handin);
        waitForToast("直接出库成功");
        // One scan of 6901000000011 leaves 19 at warehouse 1 position 11, where the stock-in
        // test's one scan leaves 21: each scanned unit moves the row by one. Likewise the batch
        // falls by one, to 29.
        assertEquals(19, count(1, "101", "11"));
        assertEquals(13, count(1, "801", "15"));
        assertEquals(29, batchStock("B2401"));
    }

    @Test
    public void otherStockOutInPreciseModeTakesFromTheChosenPositions() {
        // Warehouse 2 is the precise-position warehouse, where every row needs a position before
        // hand-in.
        logIn("admin", 2);
        // The cause is preset in preferences before launch, so this test never opens the cause
        // dialog.
        PreferenceUtils.setPrefString(context, "out_cause", "报损出库");
        OtherStockActivity screen = launch(OtherStockActivity.class, new Intent().putExtra("stocktype", "0"));
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        scan(screen, R.id.et_goodsbarcode, "6908000000011");
        ListView goods = screen.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getCount() == 2);
        click(screen, R.id.btn_handin);
        assertEquals("货位不能为空", toast());
        // Rows are newest first, so row 0 is 6908000000011 (goods 801) and gets C-01-02 (position
        // 22), and row 1 is goods 101 and gets C-01-01 (position 21).
        for (int i = 0; i < 2; i++) {
            row(goods, i).findViewById(R.id.tv_change_hw).performClick();
            // The click only posts the dialog; idling the main looper shows it, so getLatestDialog
            // returns it.
            shadowOf(getMainLooper()).idle();
            scan(ShadowDialog.getLatestDialog().findViewById(R.id.et_barcode), i == 0 ? "C-01-02" : "C-01-01");
        }
        assertEquals("货位：C-01-02", text(row(goods, 0), R.id.tv_goods_position));
        click(screen, R.id.btn_handin);
        waitForToast("直接出库成功");
        // Each row lost one unit at its chosen position: goods 101 drops to 11 at 21 and goods 801
        // to 2 at 22.
        assertEquals(11, count(2, "101", "21"));
        assertEquals(2, count(2, "801", "22"));
    }

    @Test
    public void otherStockInWithSerialNumbers() {
        logIn();
        // Stocktype "1" opens the same screen as stock-in; hand-in is refused until a cause is
        // chosen.
        OtherStockActivity screen = launch(OtherStockActivity.class, new Intent().putExtra("stocktype", "1"));
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        scan(screen, R.id.et_goodsbarcode, "6908000000028");
        ListView goods = screen.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getCount() == 2);
        click(screen, R.id.btn_handin);
        assertEquals("请选择入库原因", toast());
        click(screen, R.id.ll_cause);
        pickInDialog(R.id.lv_operator, 0);
        // the serial goods (newest first) takes its serial numbers on the serial screen
        row(goods, 0).findViewById(R.id.tv_input_sn).performClick();
        OtherStockSnDetailActivity serials = started(screen, OtherStockSnDetailActivity.class);
        // A serial number already in stock is refused with a toast and not added.
        scan(serials, R.id.et_barcode, "SN8021");
        waitForToast("序列号SN8021已在库！");
        // A comma-separated scan adds each serial number, which is why the total reaches 2 from
        // one scan.
        scan(serials, R.id.et_barcode, "SN2001,SN2002");
        waitFor(() -> text(serials, R.id.tv_examine_total).equals("总数：2"));
        click(serials, R.id.btn_save);
        // Passes the serial screen's result back to the stock-in screen. The in total then reads
        // 3: one plain unit plus two serials.
        returnResult(screen, serials);
        waitFor(() -> text(screen, R.id.tv_verify_num).equals("入库量：3"));
        scan(screen, R.id.et_goodsbarcode, "6901000000035");
        // Batch index 1 this time; the assertions below show it is B2403, raised by one to 21.
        pickBatch(1);
        waitFor(() -> text(screen, R.id.tv_verify_num).equals("入库量：4"));
        click(screen, R.id.btn_handin);
        waitForToast("直接入库成功");
        assertEquals(21, count(1, "101", "11"));
        // Two serial units arrive at position 15, which ends at 4.
        assertEquals(4, count(1, "802", "15"));
        assertEquals(21, batchStock("B2403"));
        // Each stocked serial is marked "in" in the serials array.
        assertEquals("in", ErpServer.find(erp.data().getJSONArray("serials"), "sn", "SN2002").getString("status"));
    }

    @Test
    public void transferOrderShippedFromTheOutWarehouse() {
        logIn();
        // stockdb_type_main "0" lists orders to ship out of the warehouse, and "1" lists orders to
        // receive.
        StockDB_Orders orders = launch(StockDB_Orders.class, new Intent().putExtra("stockdb_type_main", "0"));
        ListView list = orders.findViewById(R.id.lv_stockdb_order);
        waitFor(() -> adapter(list).getCount() == 1); // DB0001 (DB0002 is shipped already)
        tap(list, 1);
        AllotStockDetailActivity detail = started(orders, AllotStockDetailActivity.class);
        // Waiting for the total ensures the order's details have loaded before scanning starts.
        waitFor(() -> text(detail, R.id.tv_total_count).equals("总数量：5"));
        scan(detail, R.id.et_barcode, "6901000000011");
        // An unknown barcode only shows the barcode-error toast, and the scan counts stay as they
        // were.
        scan(detail, R.id.et_barcode, "6901000000099");
        waitForToast(context.getString(R.string.error_barcode));
        scan(detail, R.id.et_barcode, "6901000000011");
        scan(detail, R.id.et_barcode, "6908000000011");
        click(detail, R.id.btn_ok);
        // Confirming the save dialog triggers the write; the screen finishes once the save
        // succeeds.
        confirm();
        waitFor(detail::isFinishing);
        assertEquals("保存成功", toast());
        assertEquals(18, count(1, "101", "11"));
        assertEquals(14, count(1, "801", "15"));
        JSONObject order = ErpServer.find(erp.data().getJSONArray("dborders"), "bill_no", "DB0001");
        // Detail 0 is goods 101 with its two scans and detail 1 is goods 801 with its one. Stock
        // falls by the same amounts, to 18 and 14.
        assertEquals(2, order.getJSONArray("details").getJSONObject(0).getIntValue("out"));
        assertEquals(1, order.getJSONArray("details").getJSONObject(1).getIntValue("out"));
    }

    @Test
    public void transferOrderReceivedInTheInWarehouse() {
        // 折叠伞 has no position in 二号仓 (precise): it takes one scanned in its position dialog
        erp.data().getJSONArray("stock").removeIf(o -> "22".equals(((JSONObject) o).getString("position_id")));
        logIn("admin", 2);
        StockDB_Orders orders = launch(StockDB_Orders.class, new Intent().putExtra("stockdb_type_main", "1"));
        ListView list = orders.findViewById(R.id.lv_stockdb_order);
        waitFor(() -> adapter(list).getCount() == 1);
        tap(list, 1);
        AllotStockDetailActivity detail = started(orders, AllotStockDetailActivity.class);
        waitFor(() -> text(detail, R.id.tv_total_count).equals("总数量：6"));
        // Four 101 units fill that row's pending count, so the fifth 101 scan below is refused
        // with the over-count toast.
        for (int i = 0; i < 4; i++) {
            scan(detail, R.id.et_barcode, "6901000000011");
        }
        scan(detail, R.id.et_barcode, "6908000000011");
        scan(detail, R.id.et_barcode, "6901000000011");
        waitForToast("校验量不能大于待入库量！");
        // Row 1 is the goods with no position. A position scanned in its dialog is bound, which is
        // why position 22 ends up holding the one received unit.
        row(detail.findViewById(R.id.lv_goods), 1).findViewById(R.id.tv_hw_change).performClick();
        shadowOf(getMainLooper()).idle();
        scan(ShadowDialog.getLatestDialog().findViewById(R.id.et_barcode), "C-01-02");
        waitForToast("绑定成功！");
        click(detail, R.id.btn_ok);
        confirm();
        waitFor(detail::isFinishing);
        // Position 21 received the four 101 units and went from 12 to 16.
        assertEquals(16, count(2, "101", "21"));
        assertEquals(1, count(2, "801", "22"));
        returnResult(orders, detail);
        // Five of the order's six units are in, so after the result returns the order stays listed
        // with the partly-received status.
        waitFor(() -> adapter(list).getCount() == 1 && text(row(list, 0), R.id.tv_order_status).equals("已部分入库"));
    }

    /** An outbound row whose goods have no position: a position scanned in its dialog is refused. */
    @Test
    public void transferOrderRowWithoutPositionsRefusesAScannedPosition() {
        // Only warehouse 1 loses goods 801's rows; rows of other warehouses stay.
        erp.data().getJSONArray("stock").removeIf(o -> "801".equals(((JSONObject) o).getString("goods_id"))
                && ((JSONObject) o).getIntValue("warehouse_id") == 1);
        logIn();
        StockDB_Orders orders = launch(StockDB_Orders.class, new Intent().putExtra("stockdb_type_main", "0"));
        ListView list = orders.findViewById(R.id.lv_stockdb_order);
        waitFor(() -> adapter(list).getCount() == 1);
        tap(list, 1);
        AllotStockDetailActivity detail = started(orders, AllotStockDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> adapter(goods).getCount() == 2);
        // The row order of the two goods isn't assumed; the row is found by its goods name.
        int umbrella = "折叠伞".equals(((AllotGoods) adapter(goods).getItem(0)).getGoodsName()) ? 0 : 1;
        row(goods, umbrella).findViewById(R.id.tv_hw_change).performClick();
        shadowOf(getMainLooper()).idle();
        scan(ShadowDialog.getLatestDialog().findViewById(R.id.et_barcode), "A-01-02");
        // The toast is checked straight after the scan, with no wait: the refusal is decided on
        // the device without a server round trip.
        assertEquals("该货位不包含该货品或者库存不满足", toast());
    }

    @Test
    public void oneKeyAllotMovesGoodsToTheChosenWarehouse() {
        logIn();
        OneKeyAllotActivity screen = launch(OneKeyAllotActivity.class);
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        // A goods scan before the target warehouse is chosen is refused.
        assertEquals("请先选择调入仓库", toast());
        click(screen, R.id.ll_cause);
        // Popup index 1 is warehouse 2, as the label check below confirms.
        pickInPopup(1);
        assertEquals("二号仓", text(screen, R.id.tv_cause));
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        scan(screen, R.id.et_goodsbarcode, "6908000000028");
        ListView goods = screen.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getCount() == 2);
        row(goods, 1).findViewById(R.id.tv_input_sn).performClick();
        OtherStockSnDetailActivity serials = started(screen, OtherStockSnDetailActivity.class);
        scan(serials, R.id.et_barcode, "SN9999");
        // The serial number must be one held in the source warehouse; an unknown number is
        // refused.
        waitForToast("序列号SN9999已在库");
        scan(serials, R.id.et_barcode, "SN8022");
        waitFor(() -> text(serials, R.id.tv_examine_total).equals("总数：1"));
        click(serials, R.id.btn_save);
        returnResult(screen, serials);
        // Three units: two scans of 101 plus the one serial number of 802.
        assertEquals("总数量：3", text(screen, R.id.tv_verify_num));
        click(screen, R.id.btn_handin);
        waitForToast("调拨成功");
        // Each moved unit leaves warehouse 1 and arrives in warehouse 2. Goods 101 goes from 20 to
        // 18 at 11 and from 12 to 14 at 21.
        assertEquals(18, count(1, "101", "11"));
        assertEquals(14, count(2, "101", "21"));
        assertEquals(1, count(1, "802", "15"));
        assertEquals(1, count(2, "802", "22"));
        // The moved serial number records its new warehouse.
        assertEquals(2, ErpServer.find(erp.data().getJSONArray("serials"), "sn", "SN8022").getIntValue("warehouse_id"));
        // A successful allot empties the list, so the next scan starts a new row.
        assertEquals(0, goods.getCount());
        // 帆布包 has no position in 二号仓: nothing to choose there
        scan(screen, R.id.et_goodsbarcode, "6901000000028");
        waitFor(() -> goods.getCount() == 1);
        assertEquals("暂无", text(row(goods, 0), R.id.tv_allot_in));
    }

    @Test
    public void oneKeyAllotShowsEachBatchDateUnderItsOwnLabel() {
        logIn();
        OneKeyAllotActivity screen = launch(OneKeyAllotActivity.class);
        click(screen, R.id.ll_cause);
        pickInPopup(1);
        // The batch goods is scanned into a fresh list; its row shows the batch's production and
        // expiry dates in two separate fields.
        scan(screen, R.id.et_goodsbarcode, "6901000000035");
        ListView goods = screen.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getCount() == 1);
        assertEquals("生产日期：2024-01-05", text(row(goods, 0), R.id.tv_production_date));
        assertEquals("到期日期：2026-01-05", text(row(goods, 0), R.id.tv_expiration_date));
    }

    @Test
    public void warehouseAllotCreatesATransferOrder() {
        logIn();
        WarehouseAllotActivity screen = launch(WarehouseAllotActivity.class);
        scan(screen, R.id.et_barcode, "6901000000011");
        // Scanning before both warehouses are chosen is refused.
        assertEquals("请先选择仓库", toast());
        click(screen, R.id.ll_warehouse_out);
        pickInPopup(0);
        click(screen, R.id.ll_warehouse_in);
        pickInPopup(1);
        assertEquals("二号仓", text(screen, R.id.tv_warehouse_in));
        click(screen, R.id.ll_allot_type);
        // Allot type and execute price share the lv_pick dialog list; index 1 is picked in each.
        pickInDialog(R.id.lv_pick, 1);
        click(screen, R.id.ll_execute_price);
        pickInDialog(R.id.lv_pick, 1);
        assertEquals("进货价", text(screen, R.id.tv_price));
        scan(screen, R.id.et_barcode, "6901000000011");
        scan(screen, R.id.et_barcode, "6908000000011");
        scan(screen, R.id.et_barcode, "6901000000011");
        ListView goods = screen.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getCount() == 2);
        click(screen, R.id.btn_save);
        // Saving asks for confirmation first; the order is written only after it.
        confirm();
        waitForToast("调拨成功");
        // The list clears after success, ready for the next order.
        assertEquals(0, goods.getCount());
        // The new order takes the next bill number after DB0001 and DB0002.
        JSONObject order = ErpServer.find(erp.data().getJSONArray("dborders"), "bill_no", "DB0003");
        assertEquals(1, order.getIntValue("warehouse_out"));
        assertEquals(2, order.getIntValue("warehouse_in"));
        assertEquals("1", order.getString("db_type"));
        // The details record the scanned counts (two of 101, one of 801) with out and in at 0. No
        // stock moves until the order is shipped and received.
        assertEquals("[{\"goods_id\":\"101\",\"spec_id\":\"1011\",\"count\":2,\"out\":0,\"in\":0},"
                + "{\"goods_id\":\"801\",\"spec_id\":\"8011\",\"count\":1,\"out\":0,\"in\":0}]",
                order.getJSONArray("details").toJSONString());
    }

    /** A scan waits for the inbound warehouse too; a row without a position frees the screen. */
    @Test
    public void warehouseAllotWantsBothWarehousesAndEveryPosition() {
        // Warehouse 2 is the precise-position warehouse, where every row needs a position before
        // saving.
        logIn("admin", 2);
        WarehouseAllotActivity screen = launch(WarehouseAllotActivity.class);
        click(screen, R.id.ll_warehouse_out);
        pickInPopup(0);
        scan(screen, R.id.et_barcode, "6901000000028");
        // With only the out warehouse set, the scan is still refused.
        assertEquals("请先选择仓库", toast());
        click(screen, R.id.ll_warehouse_in);
        pickInPopup(1);
        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> ((ListView) screen.findViewById(R.id.lv_goods)).getCount() == 1);
        click(screen, R.id.btn_save);
        confirm();
        assertEquals("货位不能为空", toast());
        // After the empty-position refusal the confirm dialog is closed, not left open over the
        // screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void defectiveAllotMovesGoodsOfAPositionToTheDefectiveWarehouse() {
        logIn();
        DefectiveAllotActivity screen = launch(DefectiveAllotActivity.class);
        // Scanning a position first lists the goods it holds; the goods scans after it must match
        // that list.
        scan(screen, R.id.et_barcode, "B-02-02");
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        waitFor(() -> goods.getCount() == 2);
        assertEquals("当前货位：B-02-02", text(screen, R.id.tv_list));
        scan(screen, R.id.et_barcode, "6901000000011");
        // Goods 101 is not at B-02-02 (position 15), so it is refused.
        assertEquals("该货位不存在此货品", toast());
        scan(screen, R.id.et_barcode, "6908000000011");
        scan(screen, R.id.et_barcode, "6908000000011");
        scan(screen, R.id.et_barcode, "6908000000028");
        // The release button sends the scanned goods to the defective warehouse 3, position 31.
        click(screen, R.id.btn_release_hw);
        waitForToast("调拨成功");
        assertEquals(13, count(1, "801", "15"));
        assertEquals(1, count(1, "802", "15"));
        assertEquals(2, count(3, "801", "31"));
        assertEquals(1, count(3, "802", "31"));
        // The release button hides again once the allot is done.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_release_hw).getVisibility());
    }

    @Test
    public void positionBindingAndReleaseByScanningTheGoods() {
        logIn();
        // A controller is kept so the screen can be paused and resumed after the setting changes.
        ActivityController<HWBindActivity> controller = Robolectric.buildActivity(HWBindActivity.class).setup();
        HWBindActivity screen = controller.get();
        scan(screen, R.id.et_barcode1, "Z-99-99");
        assertEquals("货位不存在: Z-99-99", toast());
        scan(screen, R.id.et_barcode1, "A-01-03");
        // A-01-03 (position 14) starts free; after the binding it shows as occupied.
        assertEquals("空闲", text(screen, R.id.tv_goods_curstatus));
        scan(screen, R.id.et_barcode2, "6908000000011");
        // the goods has a picking position already: the new one replaces it
        confirm();
        waitForToast("绑定成功！您可以继续绑定其他货位");
        assertEquals(0, count(1, "801", "14"));
        // The binding creates a zero-count row at 14, and pickPosition now finds 14 as the goods'
        // non-temporary position.
        assertEquals("14", pickPosition("801"));
        // the setting lets a scan of a bound goods release it
        menu(screen, R.id.ll_sort);
        HwBindReleaseSettingActivity setting = started(screen, HwBindReleaseSettingActivity.class);
        click(setting, R.id.ll_release);
        setting.finish();
        // Pausing and resuming the screen makes it read the changed setting, as coming back from
        // the setting screen would.
        controller.pause().resume();
        scan(screen, R.id.et_barcode1, "A-01-03");
        assertEquals("占用", text(screen, R.id.tv_goods_curstatus));
        scan(screen, R.id.et_barcode2, "6908000000011");
        waitForToast("释放货位成功");
        // Releasing removes the stock row, so count reports -1.
        assertEquals(-1, count(1, "801", "14"));
    }

    @Test
    public void positionAllotMovesGoodsToTheTargetPosition() {
        logIn();
        HWAllotActivity screen = launch(HWAllotActivity.class);
        scan(screen, R.id.et_barcode1, "B-02-02");
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        waitFor(() -> goods.getCount() == 2);
        scan(screen, R.id.et_barcode2, "6901000000011");
        // A goods not held at the source position is refused.
        assertEquals("当前货位不包含该货品", toast());
        scan(screen, R.id.et_barcode2, "6908000000011");
        scan(screen, R.id.et_barcode2, "6908000000011");
        click(screen, R.id.btn_save);
        // The target position is typed into the dialog and confirmed with tv_sure, not scanned.
        type(ShadowDialog.getLatestDialog(), R.id.et_barcode, "A-01-02");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        // Two units move from position 15 to A-01-02 (position 12): 15 becomes 13 and 12 becomes
        // 2. The source list empties once the move is done.
        waitFor(() -> count(1, "801", "12") == 2);
        assertEquals(13, count(1, "801", "15"));
        waitFor(() -> goods.getCount() == 0);
    }

    /** After an allot the target dialog is closed, and the next source position is shown. */
    @Test
    public void positionAllotClosesTheTargetDialogAndShowsTheNextPosition() {
        logIn();
        HWAllotActivity screen = launch(HWAllotActivity.class);
        scan(screen, R.id.et_barcode1, "B-02-02");
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        waitFor(() -> goods.getCount() == 2);
        scan(screen, R.id.et_barcode2, "6908000000011");
        click(screen, R.id.btn_save);
        Dialog target = ShadowDialog.getLatestDialog();
        type(target, R.id.et_barcode, "A-01-02");
        target.findViewById(R.id.tv_sure).performClick();
        waitFor(() -> count(1, "801", "12") == 1);
        // The target dialog closes after the move, so the screen is free to scan the next source
        // position.
        assertFalse(target.isShowing());
        scan(screen, R.id.et_barcode1, "A-01-02");
        waitFor(() -> goods.getCount() > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_list).getVisibility());
        // The next scanned position replaces the list and its label.
        assertEquals("当前货位：A-01-02", text(screen, R.id.tv_list));
    }

    @Test
    public void quickPositionAllotToTheTargetSetInTheSettings() {
        logIn("admin", 2);
        ActivityController<HWAllotActivity> controller = Robolectric.buildActivity(HWAllotActivity.class).setup();
        HWAllotActivity screen = controller.get();
        click(screen, R.id.top_btn_right);
        HWAllotSettingActivity setting = started(screen, HWAllotSettingActivity.class);
        // Turning on guide mode requires a fixed target position, so leaving the setting screen is
        // refused until one is set.
        click(setting, R.id.ll_guide);
        back(setting);
        assertEquals("请先输入目的货位", toast());
        click(setting, R.id.ll_fixed_target_hw);
        type(ShadowDialog.getLatestDialog(), R.id.et_barcode, "C-01-02");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitFor(() -> text(setting, R.id.tv_fixed_target_hw).equals("C-01-02"));
        back(setting);
        returnResult(screen, setting);
        controller.pause().resume();
        // With a fixed target set, the save button becomes the quick-allot button.
        assertEquals("快捷调拨", text(screen, R.id.btn_save));
        // a position of one goods moves whole, bound to the target first
        scan(screen, R.id.et_barcode1, "C-01-01");
        click(screen, R.id.btn_save);
        // All 12 units of goods 101 move from C-01-01 (position 21) to C-01-02 (position 22). The
        // emptied source row stays at 0.
        waitFor(() -> count(2, "101", "22") == 12);
        assertEquals(0, count(2, "101", "21"));
    }

    @Test
    public void positionExchangeThroughACart() {
        logIn();
        HWExchangeOutActivity out = launch(HWExchangeOutActivity.class);
        // The out screen opens with a cart dialog; the cart must be scanned before anything else.
        Dialog cartDialog = ShadowDialog.getLatestDialog();
        scan(cartDialog.findViewById(R.id.et_barcode), "A-01-01");
        // A-01-01 is an ordinary position, and only a temporary position is accepted as a cart.
        waitForToast("推车类型必须为暂存货位！");
        scan(cartDialog.findViewById(R.id.et_barcode), "A-01-T1");
        waitFor(() -> !cartDialog.isShowing());
        scan(out, R.id.et_barcode, "B-02-02");
        ListView goods = out.findViewById(R.id.lv_hw_goods);
        waitFor(() -> goods.getCount() == 2);
        // Tapping selects goods 801's row; the release moves its 15 units onto the cart's 3,
        // giving 18, and removes the row at position 15.
        tap(goods, 0);
        click(out, R.id.btn_release_hw);
        waitForToast("释放货位成功");
        assertEquals(-1, count(1, "801", "15"));
        assertEquals(18, count(1, "801", "16"));
        click(out, R.id.top_btn_right);
        HWExchangeInActivity in = started(out, HWExchangeInActivity.class);
        // The in screen opens on the cart, listing what the out screen put there.
        assertEquals("当前货位：A-01-T1", text(in, R.id.tv_list));
        ListView cart = in.findViewById(R.id.lv_hw_goods);
        tap(cart, 0);
        click(in, R.id.btn_save);
        type(ShadowDialog.getLatestDialog(), R.id.et_barcode, "A-01-03");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitForToast("调换货位成功");
        // The cart's 18 units land at A-01-03 (position 14), and the cart row is removed.
        assertEquals(18, count(1, "801", "14"));
        assertEquals(-1, count(1, "801", "16"));
    }

    /** A position that is not found drops the rows of the one before, so none is released under it. */
    @Test
    public void positionExchangeDropsTheRowsOfThePositionBefore() {
        logIn();
        HWExchangeOutActivity out = launch(HWExchangeOutActivity.class);
        scan(ShadowDialog.getLatestDialog().findViewById(R.id.et_barcode), "A-01-T1");
        scan(out, R.id.et_barcode, "B-02-02");
        ListView goods = out.findViewById(R.id.lv_hw_goods);
        waitFor(() -> goods.getCount() == 2);
        // A failed lookup clears the list, so nothing from B-02-02 stays selected.
        scan(out, R.id.et_barcode, "Z-99-99");
        assertEquals("货位不存在: Z-99-99", toast());
        assertEquals(0, goods.getCount());
        // The release button is hidden too, so there is no release against the earlier position.
        assertEquals(View.GONE, out.findViewById(R.id.btn_release_hw).getVisibility());
    }

    @Test
    public void transferPutOnShelvesAtTheSuggestedPositions() {
        logIn();
        TransferPutShelvesActivity screen = launch(TransferPutShelvesActivity.class);
        scan(screen, R.id.et_barcode, "X-1");
        waitForToast("货位不存在: X-1");
        scan(screen, R.id.et_barcode, "A-01-T1");
        ListView goods = screen.findViewById(R.id.lv_order);
        waitFor(() -> adapter(goods).getCount() == 2);
        // Each cart row suggests a target position; for goods 801 it is B-02-02.
        assertEquals("建议目的货位：B-02-02", text(row(goods, 0), R.id.tv_positionremark));
        // the setting puts the goods on their suggested positions without a position scan
        click(screen, R.id.top_btn_right);
        PutOnGoodsSettingActivity setting = started(screen, PutOnGoodsSettingActivity.class);
        // This setting shelves goods on their suggested positions, so no position scan follows the
        // goods scans.
        click(setting, R.id.ll_pickup_position);
        setting.finish();
        click(screen, R.id.btn_confirm);
        PutOnGoodsShelvesActivity shelves = started(screen, PutOnGoodsShelvesActivity.class);
        scan(shelves, R.id.et_barcode, "6908000000011");
        scan(shelves, R.id.et_barcode, "6908000000011");
        // The two scans make a count of 2. Shelving moves them from the cart (3 down to 1) to
        // position 15 (15 up to 17).
        assertEquals("2", text(shelves, R.id.et_goods_downnum));
        click(shelves, R.id.btn_confirm);
        waitForToast("上架成功");
        assertEquals(17, count(1, "801", "15"));
        assertEquals(1, count(1, "801", "16"));
        scan(shelves, R.id.et_barcode, "6908000000028");
        // tv_tocount fills in the whole remaining count of goods 802.
        click(shelves, R.id.tv_tocount);
        click(shelves, R.id.btn_confirm);
        // all of it shelved: the cart lets go of the goods
        waitFor(() -> count(1, "802", "16") == -1);
        assertEquals(3, count(1, "802", "15"));
    }

    /** A count scanned after the barcode may not exceed what is left to shelve. */
    @Test
    public void putOnShelvesRefusesAScannedCountAboveWhatIsLeft() {
        logIn();
        // With put_on_scan on, a "+count" suffix on the barcode sets the count.
        PreferenceUtils.setPrefBoolean(context, "put_on_scan", true);
        PutOnGoodsShelvesActivity shelves = putOnShelvesFromTheCart();
        // The cart holds 3 of 801 and 1 of 802, so 5 and 2 are each over what is left. The count
        // stays 0 after each refusal.
        for (String code : new String[] {"6908000000011+5", "6908000000028+2"}) {
            scan(shelves, R.id.et_barcode, code);
            assertEquals("上货数量不能大于可上数量", toast());
            assertEquals("0", text(shelves, R.id.et_goods_downnum));
        }
    }

    /** A finished item scanned in between leaves the item on screen to be shelved. */
    @Test
    public void putOnShelvesKeepsTheItemOnScreenAfterAFinishedOneIsScanned() {
        logIn();
        PutOnGoodsShelvesActivity shelves = putOnShelvesFromTheCart();
        scan(shelves, R.id.et_barcode, "6908000000028");
        scan(shelves, R.id.et_hw, "B-02-02");
        // One scan then a position scan shelves 802's only unit, which removes its cart row.
        assertEquals(-1, count(1, "802", "16"));
        scan(shelves, R.id.et_barcode, "6908000000011");
        scan(shelves, R.id.et_barcode, "6908000000028");
        // The finished goods is refused, and 801 stays as the current item.
        assertEquals("该货品已上架完成", toast());
        scan(shelves, R.id.et_hw, "B-02-02");
        assertEquals("上架成功", toast());
        // The one 801 unit moves from the cart (3 down to 2) to B-02-02 (15 up to 16).
        assertEquals(16, count(1, "801", "15"));
        assertEquals(2, count(1, "801", "16"));
    }

    @Test
    public void fastUpShelvesStocksTheGoodsInAtTheScannedPosition() {
        logIn();
        FastUpShelvesActivity screen = launch(FastUpShelvesActivity.class);
        scan(screen, R.id.et_barcode, "6908000000011");
        waitFor(() -> text(screen, R.id.tv_goods_name).equals("折叠伞"));
        scan(screen, R.id.et_barcode, "6908000000011");
        scan(screen, R.id.et_barcode, "6908000000011");
        // The first scan loads the goods and the next two set the count, which reads 2.
        assertEquals("2", text(screen, R.id.et_goods_downnum));
        scan(screen, R.id.et_hw, "Q-1");
        assertEquals("货位不存在: Q-1", toast());
        scan(screen, R.id.et_hw, "A-01-02");
        waitForToast("便捷上架成功");
        // Stock arrives at A-01-02 (position 12) from outside, so the row at 15 stays at 15.
        assertEquals(2, count(1, "801", "12"));
        assertEquals(15, count(1, "801", "15"));
    }

    /** With the count scanned after the barcode, a barcode ending in "+" asks for the count. */
    @Test
    public void fastUpShelvesAsksTheCountOfABarcodeEndingInAPlus() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "put_on_scan", true);
        FastUpShelvesActivity screen = launch(FastUpShelvesActivity.class);
        // A barcode ending in "+" carries no count, so a count entry opens; enterCount fills it.
        scan(screen, R.id.et_barcode, "6908000000011+");
        waitFor(() -> text(screen, R.id.tv_goods_name).equals("折叠伞"));
        enterCount("2");
        assertEquals("2", text(screen, R.id.et_goods_downnum));
    }

    @Test
    public void otherStockInSettingShowsTheUnitConversion() {
        logIn();
        OtherStockActivity screen = launch(OtherStockActivity.class, new Intent().putExtra("stocktype", "1"));
        click(screen, R.id.top_btn_right);
        // The stock-in popup hides the picking-car entry.
        assertEquals(View.GONE, popup().findViewById(R.id.ll_picking_car).getVisibility());
        popup().findViewById(R.id.ll_sort).performClick();
        OtherStockInSettingActivity setting = started(screen, OtherStockInSettingActivity.class);
        click(setting, R.id.ll_show_unit_conversion);
        click(setting, R.id.top_btn_left);
        returnResult(screen, setting);
        // Returning from the setting screen keeps the option in preferences, and the next row
        // shows the unit conversion.
        assertTrue(PreferenceUtils.getPrefBoolean(context, "show_unit_conversion", false));
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        ListView goods = screen.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getCount() == 1);
        assertEquals("辅助单位：1箱=12个", text(row(goods, 0), R.id.tv_goods_unit_conversion));
    }

    /** A write the stand-in refuses shows its reason, and the screen keeps its list. */
    @Test
    public void refusedWritesChangeNothing() {
        logIn();
        OtherStockActivity screen = launch(OtherStockActivity.class, new Intent().putExtra("stocktype", "0"));
        click(screen, R.id.ll_cause);
        pickInDialog(R.id.lv_operator, 0);
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        for (int i = 0; i < 4; i++) {
            scan(screen, R.id.et_goodsbarcode, "6908000000028");
        }
        click(screen, R.id.btn_handin);
        // Four units of 802 are more than warehouse 1 holds, so the hand-in is refused. Both rows
        // stay on screen to be corrected.
        waitForToast("货品蓝牙音箱库存不足");
        assertEquals(2, ((ListView) screen.findViewById(R.id.lv_goods)).getCount());

        // a position that still holds stock is not let go
        HWBindActivity bind = launch(HWBindActivity.class);
        scan(bind, R.id.et_barcode1, "A-01-01");
        // Releasing A-01-01 from the menu is refused while the position still holds stock.
        menu(bind, R.id.tv_car);
        waitForToast("货位上还有库存，不能释放");

        // a warehouse without a defective goods warehouse gets no defective allot
        logIn("admin", 2);
        DefectiveAllotActivity defective = launch(DefectiveAllotActivity.class);
        waitFor(defective::isFinishing);
        assertEquals("当前仓库未设置次品仓，不能次品调拨", toast());
    }

    // ---- helpers ----

    /** The put-on-shelves screen for the goods on cart A-01-T1, started from the transfer screen. */
    private PutOnGoodsShelvesActivity putOnShelvesFromTheCart() {
        // The cart holds two goods; waiting for both rows makes sure the shelves screen starts
        // with the whole cart.
        TransferPutShelvesActivity screen = launch(TransferPutShelvesActivity.class);
        scan(screen, R.id.et_barcode, "A-01-T1");
        waitFor(() -> adapter((ListView) screen.findViewById(R.id.lv_order)).getCount() == 2);
        click(screen, R.id.btn_confirm);
        return started(screen, PutOnGoodsShelvesActivity.class);
    }

    /** The goods' picking position in warehouse 1: its first binding that is not temporary. */
    private String pickPosition(String goodsId) {
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            // Cart bindings carry a type field and the goods' own bindings don't, so the first
            // untyped row in warehouse 1 is the goods' position. Returns null if there is none.
            if (row.getIntValue("warehouse_id") == 1 && row.getString("goods_id").equals(goodsId) && row.get("type") == null) {
                return row.getString("position_id");
            }
        }
        return null;
    }

    /** Taps the batch at position in the batch choice on screen. */
    private void pickBatch(int position) {
        // laidOut makes sure the list in the dialog has built its child views before one is
        // clicked; idling then runs the pick.
        laidOut(inDialog(R.id.recycleview)).getChildAt(position).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The stock of the goods batch of that number in the stand-in's data. */
    private int batchStock(String batchNo) {
        // The batch must exist in the batches array; the result is the stock stored on it.
        return ErpServer.find(erp.data().getJSONArray("batches"), "batch_no", batchNo).getIntValue("stock");
    }

    /** The count of the goods at the position in the stand-in's data. */
    private int count(int warehouseId, String goodsId, String positionId) {
        // Rows are matched on warehouse, goods and position together; the first match's count is
        // returned.
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            if (row.getIntValue("warehouse_id") == warehouseId && row.getString("goods_id").equals(goodsId)
                    && row.getString("position_id").equals(positionId)) {
                return row.getIntValue("count");
            }
        }
        // -1 means no such row, which the tests use to show that a binding or row was removed
        // rather than left at 0.
        return -1;
    }
}

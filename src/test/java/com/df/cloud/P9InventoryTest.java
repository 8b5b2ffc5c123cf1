package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.bean.InventoryGoods;
import com.df.cloud.view.ScanEditText;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Part 9: goods, direct and position counts, and fast up-shelving with a count. */
public class P9InventoryTest extends AppTestBase {

    /** Types code into the scan field and ends it as the scanner's Enter does. */
    private void scan(Activity screen, int id, String code) {
        ScanEditText field = screen.findViewById(id);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(getMainLooper()).idle();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps row position of the list, with the row's view as the list would hand it on. */
    private void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(getMainLooper()).idle();
    }

    /** The dialog on screen that holds the view id, or null. */
    private Dialog dialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Types count into the quantity dialog on screen and confirms it. */
    private void count(String count) {
        Dialog dialog = dialogWith(R.id.et_count);
        ((TextView) dialog.findViewById(R.id.et_count)).setText(count);
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void answer(String message) {
        asked(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The goods' count on the position in the stand-in's data (0 without a row). */
    private double stock(String goodsId, String positionId) {
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            if (row.getString("goods_id").equals(goodsId) && row.getString("position_id").equals(positionId)) {
                return row.getDoubleValue("count");
            }
        }
        return 0;
    }

    private String status(String inventoryId) {
        return ErpServer.find(erp.data().getJSONArray("inventories"), "inventory_id", inventoryId).getString("status");
    }

    @Test
    public void goodsCountOfAnOrderSetsTheStock() {
        logIn();
        InventoryListActivity list = launch(InventoryListActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orders.getAdapter().getCount() == 3);
        tap(orders, 1);
        InventoryDetailActivity detail = started(list, InventoryDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 4);
        assertEquals("盘点单号：PD2405060001", text(detail, R.id.tv_inventory_no));

        scan(detail, R.id.et_barcode, "6909999999999");
        assertEquals(detail.getString(R.string.error_barcode), ShadowToast.getTextOfLatestToast());
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：1"));
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：2"));
        tap(goods, 1);
        count("6");
        assertEquals("盘点量：8", text(detail, R.id.tv_inventory_count));

        click(detail, R.id.btn_ok);
        confirm();
        toast("提交盘点成功");
        assertTrue(detail.isFinishing());
        assertEquals(2, stock("101", "11") + stock("101", "13"), 0);
        assertEquals(6, stock("102", "12"), 0);
        assertEquals(50, stock("103", "13"), 0);
        assertEquals("1", status("701"));
    }

    private String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Clicks row position of the batch choice shown last. */
    private void chooseBatch(int position) {
        waitFor(() -> dialogWith(R.id.recycleview) != null);
        RecyclerView batches = dialogWith(R.id.recycleview).findViewById(R.id.recycleview);
        batches.measure(0, 0);
        batches.layout(0, 0, 480, 800);
        batches.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private double batchStock(String batchNo) {
        return ErpServer.find(erp.data().getJSONArray("batches"), "batch_no", batchNo).getDoubleValue("stock");
    }

    @Test
    public void directCountSetsTheStockOfTheScannedGoods() {
        logIn();
        InventoryHPActivity screen = launch(InventoryHPActivity.class);
        ListView goods = screen.findViewById(R.id.lv_goods);
        scan(screen, R.id.et_barcode, "6909999999999");
        toast("货品不存在: 6909999999999");
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> goods.getAdapter().getCount() == 3);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> rowText(goods, 1, R.id.et_goods_ChkNum).equals("2"));
        scan(screen, R.id.et_barcode, "6901000000035");
        chooseBatch(1);
        assertEquals(4, goods.getAdapter().getCount());
        assertEquals("B2403", rowText(goods, 1, R.id.tv_batch));

        click(screen, R.id.btn_ok);
        confirm();
        toast("提交盘点成功");
        assertEquals(2, stock("101", "11") + stock("101", "13"), 0);
        assertEquals(1, batchStock("B2403"), 0);
        assertEquals(31, stock("103", "13"), 0);
        assertEquals(View.GONE, screen.findViewById(R.id.btn_ok).getVisibility());
    }

    /** Waits for the question with that message on screen. */
    private AlertDialog asked(String message) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)
                        && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void positionCountSetsTheStockOnThePosition() {
        logIn();
        InventoryHWActivity screen = launch(InventoryHWActivity.class);
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        scan(screen, R.id.et_goods_position, "Z-99");
        toast("货位不存在: Z-99");
        scan(screen, R.id.et_goods_position, "D-01-01");
        waitFor(() -> text(screen, R.id.tv_list).equals("当前货位：D-01-01"));
        assertEquals(1, goods.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            scan(screen, R.id.et_barcode, "6909100000011");
        }
        assertEquals("3", rowText(goods, 0, R.id.et_goods_ChkNum));
        scan(screen, R.id.et_barcode, "6909100000028");
        asked("该货品拣货货位为【D-01-02】，不是当前正在盘点的货位！").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        click(screen, R.id.btn_ok);
        toast("提交盘点成功");
        assertEquals(3, stock("901", "91"), 0);
        assertEquals(20, stock("901", "93"), 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_goods_position_panel).getVisibility());
    }

    @Test
    public void positionListCountsEachPositionOfTheOrder() {
        logIn();
        InventoryHWListActivity list = launch(InventoryHWListActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orders.getAdapter().getCount() == 4);
        scan(list, R.id.et_barcode, "HW0000");
        toast("盘点单不存在: HW0000");
        scan(list, R.id.et_barcode, "HW2405060001");
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        InventoryJZHWActivity order = started(list, InventoryJZHWActivity.class);
        ListView goods = order.findViewById(R.id.lv_order);
        waitFor(() -> goods.getAdapter().getCount() == 4);
        click(order, R.id.btn_confirm);
        InventoryJZHWGoodsActivity count = started(order, InventoryJZHWGoodsActivity.class);
        waitFor(() -> text(count, R.id.tv_position).equals("D-01-01"));
        assertEquals("下一货位：D-01-02", text(count, R.id.tv_next_position));
        scan(count, R.id.et_barcode, "6909100000028");
        assertEquals("当前货位不包含该货品", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            scan(count, R.id.et_barcode, "6909100000011");
        }
        click(count, R.id.btn_ok);
        waitFor(() -> text(count, R.id.tv_position).equals("D-01-02"));
        assertEquals("上传盘点量", text(count, R.id.btn_ok));
        scan(count, R.id.et_barcode, "6909100000028");
        click(count, R.id.btn_ok);
        toast("提交盘点成功");
        assertTrue(count.isFinishing());
        assertEquals(3, stock("901", "91"), 0);
        assertEquals(1, stock("902", "92"), 0);
        assertEquals("1", status("711"));
    }

    @Test
    public void fastUpBindsAFreePositionWithItsCount() {
        logIn();
        InventoryFastUpActivity screen = launch(InventoryFastUpActivity.class);
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        scan(screen, R.id.et_goods_position, "A-01-01");
        toast("该货位已被占用");
        scan(screen, R.id.et_goods_position, "E-01-01");
        waitFor(() -> text(screen, R.id.tv_list).equals("当前货位：E-01-01"));
        scan(screen, R.id.et_barcode, "6909100000011");
        waitFor(() -> goods.getAdapter().getCount() == 1);
        tap(goods, 0);
        count("5");
        click(screen, R.id.btn_ok);
        toast("提交盘点成功");
        assertEquals(5, stock("901", "94"), 0);
        JSONObject pick = null;
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            pick = pick == null && row.getString("goods_id").equals("901") && row.get("type") == null ? row : pick;
        }
        assertEquals("94", pick.getString("position_id"));
    }

    @Test
    public void countSettingsScanGoodsNumbersAndKeepCountedRowsInPlace() {
        logIn();
        InventoryHPActivity direct = launch(InventoryHPActivity.class);
        click(direct, R.id.top_btn_right);
        InventoryhpInstallActivity install = started(direct, InventoryhpInstallActivity.class);
        click(install, R.id.ll_seach_type);
        dialogWith(R.id.ll_goodsno).findViewById(R.id.ll_goodsno).performClick();
        assertEquals("货品编号", text(install, R.id.tv_searchtype));
        InventoryHPActivity byNumber = launch(InventoryHPActivity.class);
        assertEquals("扫描货品编号", ((TextView) byNumber.findViewById(R.id.et_barcode)).getHint().toString());
        scan(byNumber, R.id.et_barcode, "G102");
        ListView goods = byNumber.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 3);
        assertEquals("帆布包", rowText(goods, 1, R.id.tv_goods_name));

        Intent intent = new Intent(context, InventoryDetailActivity.class).putExtra("order_id", 701).putExtra("order_no", "PD2405060001");
        InventoryDetailActivity detail = Robolectric.buildActivity(InventoryDetailActivity.class, intent).setup().get();
        ListView lines = detail.findViewById(R.id.lv_goods);
        waitFor(() -> lines.getAdapter().getCount() == 4);
        click(detail, R.id.top_btn_right);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_sort).performClick();
        InventoryHpSettingActivity setting = started(detail, InventoryHpSettingActivity.class);
        click(setting, R.id.ll_guide);
        shadowOf(detail).receiveResult(new Intent(detail, InventoryHpSettingActivity.class), Activity.RESULT_CANCELED, null);
        scan(detail, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：1"));
        assertEquals("帆布包", rowText(lines, 1, R.id.tv_goods_name));
        assertEquals("1", rowText(lines, 1, R.id.et_goods_ChkNum));
    }

    @Test
    public void heldGoodsCountReopensWithItsCounts() {
        logIn();
        Intent intent = new Intent(context, InventoryDetailActivity.class).putExtra("order_id", 701).putExtra("order_no", "PD2405060001");
        InventoryDetailActivity detail = Robolectric.buildActivity(InventoryDetailActivity.class, intent).setup().get();
        ListView lines = detail.findViewById(R.id.lv_goods);
        waitFor(() -> lines.getAdapter().getCount() == 4);
        scan(detail, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：1"));
        click(detail, R.id.top_btn_right);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_finish_replenishment).performClick();
        assertTrue(detail.isFinishing());

        waitFor(() -> DataSupport.where("inventory_id = ?", "701").find(InventoryGoods.class).size() == 4);
        InventoryDetailActivity again = Robolectric.buildActivity(InventoryDetailActivity.class, intent).setup().get();
        ListView held = again.findViewById(R.id.lv_goods);
        assertEquals(4, held.getAdapter().getCount());
        assertEquals("帆布包", rowText(held, 0, R.id.tv_goods_name));
        assertEquals("1", rowText(held, 0, R.id.et_goods_ChkNum));
    }

    @Test
    public void preciseWarehouseConfirmsEachPositionCountAndOrdersCanBeEnded() {
        logIn("admin", 2);
        InventoryHWActivity screen = launch(InventoryHWActivity.class);
        assertEquals("直接盘点", text(screen, R.id.top_title));
        scan(screen, R.id.et_goods_position, "C-01-01");
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        waitFor(() -> goods.getAdapter().getCount() == 1);
        click(screen, R.id.btn_ok);
        assertEquals("当前盘点数量为空", ShadowToast.getTextOfLatestToast());
        tap(goods, 0);
        count("10");
        click(screen, R.id.btn_ok);
        toast("提交盘点成功");
        assertEquals(10, stock("101", "21"), 0);
        JSONObject bill = erp.data().getJSONArray("inventories").getJSONObject(4);
        assertEquals("PDA直接盘点", bill.getString("summary"));
        assertEquals("1", bill.getString("status"));

        logIn();
        Intent intent = new Intent(context, InventoryJZHWActivity.class).putExtra("order_id", "712").putExtra("order_no", "HW2405060002");
        InventoryJZHWActivity order = Robolectric.buildActivity(InventoryJZHWActivity.class, intent).setup().get();
        waitFor(() -> ((ListView) order.findViewById(R.id.lv_order)).getAdapter().getCount() == 4);
        click(order, R.id.top_btn_right);
        answer("该操作将直接把盘点单状态改为已完成，确认结束盘点单？");
        toast("已结束盘点单");
        assertEquals("1", status("712"));
        InventoryHWListActivity list = launch(InventoryHWListActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orders.getAdapter().getCount() == 3);
    }
}

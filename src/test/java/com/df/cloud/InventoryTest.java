/*
 * Drives the stock counting and replenishment screens end to end under Robolectric against the
 * fake ERP server held in erp. Each test checks both what the screens show and what the server
 * data holds afterwards. Counting tests scan barcodes or positions, type counts into dialogs and
 * submit, then read stock per goods and position through stock() and order state through status().
 * Replenishment tests follow an order from registering or claiming it in the list, through taking
 * goods at the source position, to putting them up on the target position; register(), take801()
 * and upFrom801() build the shared starting states. Every test logs in before anything else, the
 * two put-up tests through upFrom801.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.bean.InventoryGoods;
import com.df.cloud.bean.ReplenishmentOrder;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.litepal.crud.DataSupport;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Goods, direct and position counts, fast up-shelving with a count; replenishment
 * register, its orders, taking the goods and putting them up.
 */
public class InventoryTest extends AppTestBase {

    /**
     * Asks the adapter for a fresh row view, with no recycled view, so rows below the visible area
     * can be read too. The view found at id must be a TextView.
     */
    private String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Polls until the list with the given id holds exactly count rows, since server replies fill
     * lists asynchronously.
     */
    private void rows(Activity screen, int list, int count) {
        waitFor(() -> ((ListView) screen.findViewById(list)).getAdapter().getCount() == count);
    }

    /** Clicks row position of the recycler view once it shows count rows. */
    private void choose(RecyclerView list, int count, int position) {
        // The holder is taken from the list that laidOut returns. Idling the main looper after the
        // click runs any work the click posted.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        laidOut(list).findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String status(String inventoryId) {
        // Reads the status from the fake server rather than from the screen, so it reflects what
        // was actually submitted. These tests see "0" before a submit and "1" after.
        return ErpServer.find(erp.data().getJSONArray("inventories"), "inventory_id", inventoryId).getString("status");
    }

    private JSONObject order(String orderId) {
        return ErpServer.find(erp.data().getJSONArray("replenishments"), "order_id", orderId);
    }

    /** The goods order 701 as its list opens it. */
    private InventoryDetailActivity goodsOrder() {
        // Here order_id is passed as an int. Four goods rows are awaited before the screen is
        // handed back.
        InventoryDetailActivity detail = launch(InventoryDetailActivity.class,
                new Intent().putExtra("order_id", 701).putExtra("order_no", "PD2405060001"));
        rows(detail, R.id.lv_goods, 4);
        return detail;
    }

    // ---- counts ----

    @Test
    public void goodsCountOfAnOrderSetsTheStock() {
        logIn();
        // Puts a copy of order 701 under another number first in the list. Opening 701 by its
        // scanned number is then done with a different order ahead of it, and the list shows four
        // orders.
        JSONObject other = (JSONObject) ErpServer.find(erp.data().getJSONArray("inventories"), "inventory_id", "701").clone();
        other.put("inventory_id", "703");
        other.put("inventory_no", "PD2405060003");
        erp.data().getJSONArray("inventories").add(0, other);
        InventoryListActivity list = launch(InventoryListActivity.class);
        rows(list, R.id.lv_instock_order, 4);
        scan(list, R.id.et_barcode, "PD2405060002");
        // A number that no listed order has is refused with a toast, and no screen is started.
        assertEquals("盘点单不存在: PD2405060002", toast());
        scan(list, R.id.et_barcode, "PD2405060001");
        InventoryDetailActivity detail = started(list, InventoryDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        rows(detail, R.id.lv_goods, 4);
        assertEquals("盘点单号：PD2405060001", text(detail, R.id.tv_inventory_no));

        scan(detail, R.id.et_barcode, "6909999999999");
        assertEquals(detail.getString(R.string.error_barcode), toast());
        // Each scan of a known barcode raises the total count by one, so two scans give 1 and then
        // 2.
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：1"));
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：2"));
        tap(goods, 1);
        // Typing 6 for row 1 adds to the two scans, making the total 2 + 6 = 8.
        enterCount("6");
        assertEquals("盘点量：8", text(detail, R.id.tv_inventory_count));

        click(detail, R.id.btn_ok);
        // The submit only goes through once its confirmation dialog is answered positively.
        answer("您确定要提交盘点？", AlertDialog.BUTTON_POSITIVE);
        waitForToast("提交盘点成功");
        assertTrue(detail.isFinishing());
        // The two scanned units of goods 101 are checked as a sum over positions 11 and 13, and
        // the 6 typed for row 1 lands on goods 102.
        assertEquals(2, stock("101", "11") + stock("101", "13"), 0);
        assertEquals(6, stock("102", "12"), 0);
        assertEquals(50, stock("103", "13"), 0);
        assertEquals("1", status("701"));
    }

    @Test
    public void aScanWhoseSessionEndedCountsAfterTheLoginAndSubmitsNothing() {
        logIn();
        InventoryDetailActivity detail = goodsOrder();
        // Replacing the session key means the scan runs without the logged-in session. The count
        // on screen still rises to 1, yet the order stays "0" on the server, since nothing is
        // submitted.
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：1"));
        assertEquals("0", status("701"));
    }

    @Test
    public void directCountSetsTheStockOfTheScannedGoods() {
        logIn();
        InventoryHPActivity screen = launch(InventoryHPActivity.class);
        ListView goods = screen.findViewById(R.id.lv_goods);
        scan(screen, R.id.et_barcode, "6909999999999");
        // An unknown barcode is refused with a toast naming it.
        waitForToast("货品不存在: 6909999999999");
        scan(screen, R.id.et_barcode, "6901000000011");
        // The first known scan fills the list with three rows; the second scan of the same goods
        // raises row 1's count to 2 instead of adding a row.
        rows(screen, R.id.lv_goods, 3);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> rowText(goods, 1, R.id.et_goods_ChkNum).equals("2"));
        scan(screen, R.id.et_barcode, "6901000000035");
        // Goods with batches open a dialog listing two batches. Choosing the second adds a fourth
        // row with batch B2403, which after the submit holds the single scanned unit.
        choose(inDialog(R.id.recycleview), 2, 1);
        assertEquals(4, goods.getAdapter().getCount());
        assertEquals("B2403", rowText(goods, 1, R.id.tv_batch));

        click(screen, R.id.btn_ok);
        answer("您确定要提交盘点？", AlertDialog.BUTTON_POSITIVE);
        waitForToast("提交盘点成功");
        assertEquals(2, stock("101", "11") + stock("101", "13"), 0);
        assertEquals(1, ErpServer.find(erp.data().getJSONArray("batches"), "batch_no", "B2403").getDoubleValue("stock"), 0);
        assertEquals(31, stock("103", "13"), 0);
        // After a successful submit the OK button is hidden, so the same count cannot be sent
        // twice.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_ok).getVisibility());
    }

    @Test
    public void positionCountSetsTheStockOnThePosition() {
        logIn();
        InventoryHWActivity screen = launch(InventoryHWActivity.class);
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        // An unknown position is refused before any goods can be scanned.
        scan(screen, R.id.et_goods_position, "Z-99");
        waitForToast("货位不存在: Z-99");
        scan(screen, R.id.et_goods_position, "A-01-07");
        waitFor(() -> text(screen, R.id.tv_list).equals("当前货位：A-01-07"));
        assertEquals(1, goods.getAdapter().getCount());
        // Three scans of the one goods on A-01-07 give a count of 3. After the submit this becomes
        // its stock on position 91, while its stock on position 93 stays at 20.
        for (int i = 0; i < 3; i++) {
            scan(screen, R.id.et_barcode, "6909100000011");
        }
        assertEquals("3", rowText(goods, 0, R.id.et_goods_ChkNum));
        scan(screen, R.id.et_barcode, "6909100000028");
        // A goods whose picking position is A-01-08 raises a warning that it does not belong to
        // the position being counted; the warning is acknowledged before the submit.
        answer("该货品拣货货位为【A-01-08】，不是当前正在盘点的货位！", AlertDialog.BUTTON_POSITIVE);

        click(screen, R.id.btn_ok);
        waitForToast("提交盘点成功");
        assertEquals(3, stock("901", "91"), 0);
        assertEquals(20, stock("901", "93"), 0);
        // After the submit the position panel is visible again, ready for the next position.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_goods_position_panel).getVisibility());
    }

    @Test
    public void aScannedCountOpensTheNextRowAlsoBelowTheScreen() {
        logIn();
        InventoryHWActivity screen = launch(InventoryHWActivity.class);
        scan(screen, R.id.et_goods_position, "A-01-02");
        rows(screen, R.id.lv_hw_goods, 2);
        tap(screen.findViewById(R.id.lv_hw_goods), 0);
        // Entering a count in the dialog through scan stores it and opens the next row's dialog,
        // even for a row off screen. After the last row the counts are submitted without tapping
        // OK: 4 and 6 land on goods 102 and 103 at position 12.
        scan((TextView) inDialog(R.id.et_count), "4");
        scan((TextView) inDialog(R.id.et_count), "6");
        waitForToast("提交盘点成功");
        assertEquals(4, stock("102", "12"), 0);
        assertEquals(6, stock("103", "12"), 0);
    }

    @Test
    public void positionListCountsEachPositionOfTheOrder() {
        logIn();
        InventoryHWListActivity list = launch(InventoryHWListActivity.class);
        rows(list, R.id.lv_instock_order, 4);
        // An unknown order number is refused with a toast.
        scan(list, R.id.et_barcode, "HW0000");
        waitForToast("盘点单不存在: HW0000");
        scan(list, R.id.et_barcode, "HW2405060001");
        InventoryJZHWActivity order = started(list, InventoryJZHWActivity.class);
        rows(order, R.id.lv_order, 4);
        // Confirming the order opens the goods count at its first position, A-01-07, and the next
        // position is shown ahead.
        click(order, R.id.btn_confirm);
        InventoryJZHWGoodsActivity count = started(order, InventoryJZHWGoodsActivity.class);
        waitFor(() -> text(count, R.id.tv_position).equals("A-01-07"));
        assertEquals("下一货位：A-01-08", text(count, R.id.tv_next_position));
        scan(count, R.id.et_barcode, "6909100000028");
        // Goods not stored on the current position are refused.
        assertEquals("当前货位不包含该货品", toast());
        for (int i = 0; i < 3; i++) {
            scan(count, R.id.et_barcode, "6909100000011");
        }
        // OK moves on to A-01-08, the last position, where the button turns into the upload
        // button. The scan and OK there submit both counts, finish the screen and mark order 711
        // done.
        click(count, R.id.btn_ok);
        waitFor(() -> text(count, R.id.tv_position).equals("A-01-08"));
        assertEquals("上传盘点量", text(count, R.id.btn_ok));
        scan(count, R.id.et_barcode, "6909100000028");
        click(count, R.id.btn_ok);
        waitForToast("提交盘点成功");
        assertTrue(count.isFinishing());
        assertEquals(3, stock("901", "91"), 0);
        assertEquals(1, stock("902", "92"), 0);
        assertEquals("1", status("711"));
    }

    @Test
    public void fastUpBindsAFreePositionWithItsCount() {
        logIn();
        InventoryFastUpActivity screen = launch(InventoryFastUpActivity.class);
        scan(screen, R.id.et_goods_position, "A-01-01");
        // A position that already holds goods is refused with a toast.
        waitForToast("该货位已被占用");
        scan(screen, R.id.et_goods_position, "B-02-08");
        waitFor(() -> text(screen, R.id.tv_list).equals("当前货位：B-02-08"));
        scan(screen, R.id.et_barcode, "6909100000011");
        rows(screen, R.id.lv_hw_goods, 1);
        tap(screen.findViewById(R.id.lv_hw_goods), 0);
        // The 5 typed here becomes the goods' stock on position 94 once it is submitted.
        enterCount("5");
        click(screen, R.id.btn_ok);
        waitForToast("提交盘点成功");
        assertEquals(5, stock("901", "94"), 0);
        JSONObject pick = null;
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            // Keeps the first stock row of goods 901 that has no type value; once pick is set, the
            // ternary leaves it unchanged, so later rows never replace it.
            pick = pick == null && row.getString("goods_id").equals("901") && row.get("type") == null ? row : pick;
        }
        // The goods' picking position is now 94, the same position whose stock the count just set
        // to 5.
        assertEquals("94", pick.getString("position_id"));
    }

    @Test
    public void countSettingsScanGoodsNumbersAndKeepCountedRowsInPlace() {
        logIn();
        InventoryHPActivity direct = launch(InventoryHPActivity.class);
        // The right title button opens the count settings, where the search type is switched to
        // goods number.
        click(direct, R.id.top_btn_right);
        InventoryhpInstallActivity install = started(direct, InventoryhpInstallActivity.class);
        click(install, R.id.ll_seach_type);
        inDialog(R.id.ll_goodsno).performClick();
        assertEquals("货品编号", text(install, R.id.tv_searchtype));
        // A newly launched direct count uses that setting: the hint asks for a goods number, and
        // G102 is matched by number.
        InventoryHPActivity byNumber = launch(InventoryHPActivity.class);
        assertEquals("扫描货品编号", ((TextView) byNumber.findViewById(R.id.et_barcode)).getHint().toString());
        scan(byNumber, R.id.et_barcode, "G102");
        rows(byNumber, R.id.lv_goods, 3);
        assertEquals("帆布包", rowText(byNumber.findViewById(R.id.lv_goods), 1, R.id.tv_goods_name));

        InventoryDetailActivity detail = goodsOrder();
        // The sort menu opens the count settings, where the ll_guide option is clicked.
        // Robolectric does not return to the caller on its own, so a cancelled result is delivered
        // by hand.
        menu(detail, R.id.ll_sort);
        InventoryHpSettingActivity setting = started(detail, InventoryHpSettingActivity.class);
        click(setting, R.id.ll_guide);
        shadowOf(detail).receiveResult(new Intent(detail, InventoryHpSettingActivity.class), Activity.RESULT_CANCELED, null);
        scan(detail, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：1"));
        ListView lines = detail.findViewById(R.id.lv_goods);
        // With that option, the counted goods keeps its place at row 1 with a count of 1 instead
        // of moving.
        assertEquals("帆布包", rowText(lines, 1, R.id.tv_goods_name));
        assertEquals("1", rowText(lines, 1, R.id.et_goods_ChkNum));
    }

    @Test
    public void heldGoodsCountReopensWithItsCounts() {
        logIn();
        InventoryDetailActivity detail = goodsOrder();
        scan(detail, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(detail, R.id.tv_inventory_count).equals("盘点量：1"));
        // Ending from the menu holds the order and finishes the screen.
        menu(detail, R.id.tv_finish_replenishment);
        assertTrue(detail.isFinishing());

        // The held goods are saved to the LitePal database in the background. The test waits until
        // all four rows of order 701 are stored before it reopens the order.
        waitFor(() -> DataSupport.where("inventory_id = ?", "701").find(InventoryGoods.class).size() == 4);
        ListView held = goodsOrder().findViewById(R.id.lv_goods);
        // On reopening, the counted goods is listed first and keeps its count of 1.
        assertEquals("帆布包", rowText(held, 0, R.id.tv_goods_name));
        assertEquals("1", rowText(held, 0, R.id.et_goods_ChkNum));
    }

    @Test
    public void preciseWarehouseConfirmsEachPositionCountAndOrdersCanBeEnded() {
        // This login takes the arguments admin and 2, and the position screen's title confirms
        // that it runs as a direct count.
        logIn("admin", 2);
        InventoryHWActivity screen = launch(InventoryHWActivity.class);
        assertEquals("直接盘点", text(screen, R.id.top_title));
        scan(screen, R.id.et_goods_position, "C-01-01");
        rows(screen, R.id.lv_hw_goods, 1);
        click(screen, R.id.btn_ok);
        // Submitting with no count entered is refused.
        assertEquals("当前盘点数量为空", toast());
        tap(screen.findViewById(R.id.lv_hw_goods), 0);
        enterCount("10");
        click(screen, R.id.btn_ok);
        waitForToast("提交盘点成功");
        assertEquals(10, stock("101", "21"), 0);
        // The entry at index 4 is checked as the bill this submit made, by its summary text and
        // its done status.
        JSONObject bill = erp.data().getJSONArray("inventories").getJSONObject(4);
        assertEquals("PDA直接盘点", bill.getString("summary"));
        assertEquals("1", bill.getString("status"));

        // Logs in again with the default arguments, so the order screen below uses the usual mode.
        logIn();
        // Here order_id is passed as a String.
        InventoryJZHWActivity order = launch(InventoryJZHWActivity.class,
                new Intent().putExtra("order_id", "712").putExtra("order_no", "HW2405060002"));
        rows(order, R.id.lv_order, 4);
        click(order, R.id.top_btn_right);
        // Ending the order after this confirmation sets its status to "1", and the list then shows
        // three orders instead of four.
        answer("该操作将直接把盘点单状态改为已完成，确认结束盘点单？", AlertDialog.BUTTON_POSITIVE);
        waitForToast("已结束盘点单");
        assertEquals("1", status("712"));
        InventoryHWListActivity list = launch(InventoryHWListActivity.class);
        rows(list, R.id.lv_instock_order, 3);
    }

    // ---- replenishment ----

    /** The register screen as the stock menu starts it (fast "1" or "0"), on position B-02-07. */
    private ReplenishmentRegisterActivity register(String fast) {
        ReplenishmentRegisterActivity screen = launch(ReplenishmentRegisterActivity.class,
                new Intent().putExtra("fast_replenishment", fast));
        // Scans the position B-02-07, which holds two goods.
        scan(screen, R.id.et_barcode, "B-02-07");
        rows(screen, R.id.lv_hw_goods, 2);
        assertEquals("当前货位：B-02-07", text(screen, R.id.tv_list));
        return screen;
    }

    /** Order 801 claimed from the list, its goods' taking screen. */
    private ReplenishmentCarryOrdersActivity take801(int lines) {
        ReplenishmentListActivity list = launch(ReplenishmentListActivity.class);
        // Claims order 801, the first of the two listed orders, and waits for its given number of
        // lines before confirming.
        choose(list.findViewById(R.id.lv_wave), 2, 0);
        ReplenishmentDetailsActivity detail = started(list, ReplenishmentDetailsActivity.class);
        rows(detail, R.id.lv_order, lines);
        click(detail, R.id.btn_confirm);
        return started(detail, ReplenishmentCarryOrdersActivity.class);
    }

    @Test
    public void registerMakesAnOrderOfTheGoodsNotInOtherOrders() {
        logIn();
        ReplenishmentRegisterActivity register = launch(ReplenishmentRegisterActivity.class,
                new Intent().putExtra("fast_replenishment", "0"));
        scan(register, R.id.et_barcode, "Z-99");
        waitForToast("货位不存在: Z-99");
        scan(register, R.id.et_barcode, "B-02-07");
        rows(register, R.id.lv_hw_goods, 2);
        ListView goods = register.findViewById(R.id.lv_hw_goods);
        // Tapping selects each row. The second row then carries the exclusion label.
        tap(goods, 0);
        tap(goods, 1);
        assertEquals("【剔除】", rowText(goods, 1, R.id.tv_regist));
        click(register, R.id.top_btn_right);

        ReplenishmentRegisterRecordActivity record = started(register, ReplenishmentRegisterRecordActivity.class);
        assertEquals("登记记录", text(record, R.id.top_title));
        click(record, R.id.top_btn_right);
        // The dialog lists the selected goods that sit in other unfinished orders. Answering
        // positively drops them, and the next dialog chooses an immediate replenishment.
        AlertDialog busy = question("该次登记有货品在其他未完成补货单中，确认剔除？");
        assertEquals("6909100000028【10只装】", String.valueOf(shadowOf(busy).getMessage()));
        busy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer("即时补货", AlertDialog.BUTTON_POSITIVE);

        ReplenishmentDetailsActivity detail = started(record, ReplenishmentDetailsActivity.class);
        rows(detail, R.id.lv_order, 1);
        ListView lines = detail.findViewById(R.id.lv_order);
        assertEquals("来源货位：B-02-07", rowText(lines, 0, R.id.tv_remark));
        assertEquals("目的货位：A-01-07", rowText(lines, 0, R.id.tv_positionremark));
        assertEquals("建议数量：20", rowText(lines, 0, R.id.tv_goods_Count));
        JSONObject made = order("803");
        assertEquals("1", made.getString("status"));
        // Of the two selected goods one was dropped, so the new order 803 has a single line and
        // status "1".
        assertEquals(1, made.getJSONArray("lines").size());
    }

    @Test
    public void registerCountsAGoodsOnItsPickingPosition() {
        logIn();
        ListView goods = register("0").findViewById(R.id.lv_hw_goods);
        View row = goods.getAdapter().getView(0, null, goods);
        assertEquals("A-01-07", ((TextView) row.findViewById(R.id.tv_pick_position)).getText().toString());
        // The count link on row 0 opens a count for the goods on its picking position A-01-07.
        row.findViewById(R.id.tv_inventory).performClick();
        // A negative count is refused. The 6 entered next is submitted at once as a done inventory
        // bill.
        enterCount("-1");
        assertEquals("盘点量不能小于0", toast());
        enterCount("6");
        waitForToast("提交盘点成功");
        assertEquals(6, stock("901", "91"), 0);
        assertEquals("6", rowText(goods, 0, R.id.tv_goods_unit));
        assertEquals("1", erp.data().getJSONArray("inventories").getJSONObject(4).getString("status"));
    }

    @Test
    public void claimedOrderIsTakenAndPutUpOnThePickingPosition() {
        logIn();
        ReplenishmentListActivity list = launch(ReplenishmentListActivity.class);
        RecyclerView orders = list.findViewById(R.id.lv_wave);
        waitFor(() -> orders.getAdapter().getItemCount() == 2);
        // The picking tab shows one order and the all tab two; the first order is then claimed
        // from the all tab.
        click(list, R.id.ll_picking);
        waitFor(() -> orders.getAdapter().getItemCount() == 1);
        click(list, R.id.ll_all);
        choose(orders, 2, 0);
        assertEquals("(2)", text(list, R.id.tv_all_num));
        assertEquals("(1)", text(list, R.id.tv_waitting_num));
        ReplenishmentDetailsActivity detail = started(list, ReplenishmentDetailsActivity.class);
        // Claiming sets order 801 to status "1" before its lines are opened.
        assertEquals("1", order("801").getString("status"));
        rows(detail, R.id.lv_order, 1);
        click(detail, R.id.btn_confirm);

        ReplenishmentCarryOrdersActivity carry = started(detail, ReplenishmentCarryOrdersActivity.class);
        assertEquals("当前货位：B-02-07", text(carry, R.id.tv_goods_position));
        // The line asks for 10 units. A different goods is refused, and three scans of the right
        // goods record 3 taken.
        assertEquals("10", text(carry, R.id.tv_goods_needs_num));
        scan(carry, R.id.et_barcode, "6909100000011");
        assertEquals("商品信息不符", toast());
        for (int i = 0; i < 3; i++) {
            scan(carry, R.id.et_barcode, "6909100000028");
        }
        assertEquals("3", text(carry, R.id.et_goods_downnum));
        // The sort menu hands the taken goods over to the put-up screen, which starts at the
        // target position A-01-08.
        menu(carry, R.id.ll_sort);

        NewReplenishmentUpOrdersActivity up = started(carry, NewReplenishmentUpOrdersActivity.class);
        assertEquals("当前货位：A-01-08", text(up, R.id.tv_goods_position));
        assertEquals("上货确认", text(up, R.id.btn_confirm));
        for (int i = 0; i < 3; i++) {
            scan(up, R.id.et_barcode, "6909100000028");
        }
        // Putting up all three taken units ends the order with status "2". Source position 93
        // holds 7 and target position 92 holds 4.
        waitForToast("补货单已结束");
        assertEquals(7, stock("902", "93"), 0);
        assertEquals(4, stock("902", "92"), 0);
        assertEquals("2", order("801").getString("status"));
        // The screen started after the order ends gets isFinshed set to true.
        assertTrue(shadowOf(up).getNextStartedActivity().getBooleanExtra("isFinshed", false));
    }

    @Test
    public void endingAnOrderMidwayPutsUpOnlyTheCountedGoods() {
        logIn();
        ReplenishmentCarryOrdersActivity carry = take801(1);
        for (int i = 0; i < 3; i++) {
            scan(carry, R.id.et_barcode, "6909100000028");
        }
        menu(carry, R.id.ll_sort);
        NewReplenishmentUpOrdersActivity up = started(carry, NewReplenishmentUpOrdersActivity.class);
        scan(up, R.id.et_barcode, "6909100000028");
        menu(up, R.id.tv_finish_replenishment);
        answer("确认结束补货单", AlertDialog.BUTTON_POSITIVE);
        waitForToast("补货单已结束");
        // Only one of the three taken units was put up. So the source keeps 9 instead of 7, and
        // the target gets 2 instead of 4, a difference of the two units never put up.
        assertEquals(9, stock("902", "93"), 0);
        assertEquals(2, stock("902", "92"), 0);
    }

    @Test
    public void takenGoodsGoAlongToTheNextOrderAndShowInTheRecord() {
        logIn();
        ReplenishmentCarryOrdersActivity carry = take801(1);
        // The picking car menu needs taken goods first. After two scans it reopens the list, whose
        // right title button leads to the taken record.
        menu(carry, R.id.ll_picking_car);
        assertEquals("请先取货!", toast());
        scan(carry, R.id.et_barcode, "6909100000028");
        scan(carry, R.id.et_barcode, "6909100000028");
        menu(carry, R.id.ll_picking_car);

        ReplenishmentListActivity again = started(carry, ReplenishmentListActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.top_btn_right).getVisibility());
        click(again, R.id.top_btn_right);
        ReplenishmentCarryRecordActivity record = started(again, ReplenishmentCarryRecordActivity.class);
        ListView taken = record.findViewById(R.id.lv_order);
        assertEquals(3, taken.getAdapter().getCount());
        assertEquals("晾衣架", rowText(taken, 1, R.id.tv_goods_name));
        assertEquals("来源货位：B-02-07", rowText(taken, 1, R.id.tv_remark));
    }

    /** Order 801 with a second line, taken in part (3 and 2), handed on to the other version's put-up screen. */
    private ReplenishmentUpOrdersActivity upFrom801() {
        logIn();
        // Adds a second line to order 801: 5 of goods 901 from position 93 to 91. That is why
        // take801 waits for two lines.
        order("801").getJSONArray("lines").add(JSON.parseObject("{\"recid\": \"8012\", \"goods_id\": \"901\", \"spec_id\": \"9011\", \"out_position_id\": \"93\", \"in_position_id\": \"91\", \"count\": 5, \"up\": 0}"));
        ReplenishmentCarryOrdersActivity carry = take801(2);
        for (int i = 0; i < 3; i++) {
            scan(carry, R.id.et_barcode, "6909100000028");
        }
        // Three units of the first line are taken, confirm moves to the second line, and two of
        // goods 901 are taken there.
        click(carry, R.id.btn_confirm);
        scan(carry, R.id.et_barcode, "6909100000011");
        scan(carry, R.id.et_barcode, "6909100000011");
        menu(carry, R.id.ll_sort);
        // the put-up screen of the other version, started with what the taking screen hands on
        return launch(ReplenishmentUpOrdersActivity.class, shadowOf(carry).getNextStartedActivity());
    }

    @Test
    public void otherVersionsPutUpScreenPutsUpOnceAndEndsTheOrder() {
        ReplenishmentUpOrdersActivity up = upFrom801();
        // The put-up starts at A-01-07, the target of goods 901, where both taken units are
        // scanned and confirmed.
        assertEquals("当前货位：A-01-07", text(up, R.id.tv_goods_position));
        scan(up, R.id.et_barcode, "6909100000011");
        scan(up, R.id.et_barcode, "6909100000011");
        click(up, R.id.btn_confirm);
        assertEquals("当前货位：A-01-08", text(up, R.id.tv_goods_position));
        scan(up, R.id.et_barcode, "6909100000028");
        click(up, R.id.btn_confirm);
        // One unit scanned against three taken is refused until two more scans make it three.
        assertEquals("上货数量不能小于取货数量", toast());
        scan(up, R.id.et_barcode, "6909100000028");
        scan(up, R.id.et_barcode, "6909100000028");
        click(up, R.id.btn_confirm);
        started(up, ReplenishmentListActivity.class);
        // Goods 901 leaves 18 of its 20 on position 93 after two were taken. Goods 902 ends as in
        // the full put-up, and the order reaches status "2".
        assertEquals(18, stock("901", "93"), 0);
        assertEquals(4, stock("901", "91"), 0);
        assertEquals(7, stock("902", "93"), 0);
        assertEquals(4, stock("902", "92"), 0);
        assertEquals("2", order("801").getString("status"));
    }

    @Test
    public void otherVersionsPutUpScreenKeepsTheItemAScanSwitchedFrom() {
        ReplenishmentUpOrdersActivity up = upFrom801();
        // Scanning goods 902 while on A-01-07 switches the screen to A-01-08. Clicking tv_tocount
        // and confirming then returns to A-01-07, the item the scan switched from.
        scan(up, R.id.et_barcode, "6909100000028");
        assertEquals("当前货位：A-01-08", text(up, R.id.tv_goods_position));
        click(up, R.id.tv_tocount);
        click(up, R.id.btn_confirm);
        assertEquals("当前货位：A-01-07", text(up, R.id.tv_goods_position));
    }

    @Test
    public void takingLeftMidwayResumesFromTheList() {
        logIn();
        ReplenishmentCarryOrdersActivity carry = take801(1);
        scan(carry, R.id.et_barcode, "6909100000028");
        scan(carry, R.id.et_barcode, "6909100000028");
        // Leaving via the left title button asks to keep the progress; answering positively stores
        // the two taken units and finishes the screen.
        click(carry, R.id.top_btn_left);
        answer("退出取货页面，当前取货进度将暂存，确认退出？", AlertDialog.BUTTON_POSITIVE);
        waitFor(carry::isFinishing);

        ReplenishmentListActivity back = launch(ReplenishmentListActivity.class);
        choose(back.findViewById(R.id.lv_wave), 2, 0);
        waitFor(() -> shadowOf(back).peekNextStartedActivity() != null);
        // The goods come across in a parcel, as Android carries them, so they are no stored rows.
        Parcel parcel = Parcel.obtain();
        shadowOf(back).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ReplenishmentCarryOrdersActivity resumed = launch(ReplenishmentCarryOrdersActivity.class, Intent.CREATOR.createFromParcel(parcel));
        // The resumed screen shows the stored 2 taken at the same source position. One more scan,
        // leaving again and resuming once more gives 3.
        assertEquals("2", text(resumed, R.id.et_goods_downnum));
        assertEquals("当前货位：B-02-07", text(resumed, R.id.tv_goods_position));
        scan(resumed, R.id.et_barcode, "6909100000028");
        click(resumed, R.id.top_btn_left);
        answer("退出取货页面，当前取货进度将暂存，确认退出？", AlertDialog.BUTTON_POSITIVE);
        waitFor(resumed::isFinishing);
        ReplenishmentListActivity again = launch(ReplenishmentListActivity.class);
        choose(again.findViewById(R.id.lv_wave), 2, 0);
        assertEquals("3", text(started(again, ReplenishmentCarryOrdersActivity.class), R.id.et_goods_downnum));
    }

    @Test
    public void aScanWithNothingAfterThePlusTakesOne() {
        logIn();
        // With put_on_scan set, a barcode ending in "+" is read as a barcode plus a quantity; with
        // nothing after the plus, it counts as one.
        PreferenceUtils.setPrefBoolean(context, "put_on_scan", true);
        ReplenishmentCarryOrdersActivity carry = take801(1);
        scan(carry, R.id.et_barcode, "6909100000028+");
        assertEquals("1", text(carry, R.id.et_goods_downnum));
    }

    @Test
    public void fastRegisterTakesAndPutsUpAtOnce() {
        logIn();
        // Marking 801 as ended means the registered goods are not in any unfinished order, so both
        // of them go into the new order.
        order("801").put("status", "2");
        ReplenishmentRegisterActivity register = register("1");
        assertEquals("快捷补货登记", text(register, R.id.top_title));
        tap(register.findViewById(R.id.lv_hw_goods), 0);
        tap(register.findViewById(R.id.lv_hw_goods), 1);
        click(register, R.id.top_btn_right);
        ReplenishmentRegisterRecordActivity record = started(register, ReplenishmentRegisterRecordActivity.class);
        // In fast mode the record's right button starts the replenishment, opening order 803 with
        // two lines.
        assertEquals("开始补货", text(record, R.id.top_btn_right));
        click(record, R.id.top_btn_right);

        ReplenishmentDetailsActivity detail = started(record, ReplenishmentDetailsActivity.class);
        assertEquals("快捷补货明细", text(detail, R.id.top_title));
        rows(detail, R.id.lv_order, 2);
        click(detail, R.id.btn_confirm);
        ReplenishmentSimpleCarryOrdersActivity carry = started(detail, ReplenishmentSimpleCarryOrdersActivity.class);
        assertEquals("下一货位", text(carry, R.id.btn_confirm));
        click(carry, R.id.btn_confirm);
        // Moving on with nothing scanned is refused. Three scans then allow the move, and the
        // button becomes the finish button for the last position.
        assertEquals("数量不能为0", toast());
        scan(carry, R.id.et_barcode, "6909100000028");
        scan(carry, R.id.et_barcode, "6909100000028");
        scan(carry, R.id.et_barcode, "6909100000028");
        click(carry, R.id.btn_confirm);
        waitFor(() -> text(carry, R.id.btn_confirm).equals("完成上货"));
        scan(carry, R.id.et_barcode, "6909100000011");
        scan(carry, R.id.et_barcode, "6909100000011");
        assertEquals(View.VISIBLE, carry.findViewById(R.id.top_btn_right).getVisibility());
        // After two scans of goods 901, the right title button ends order 803. The stock matches
        // the put-up through ReplenishmentUpOrdersActivity, since the same quantities moved.
        click(carry, R.id.top_btn_right);
        waitForToast("补货单已结束");
        assertEquals(18, stock("901", "93"), 0);
        assertEquals(4, stock("901", "91"), 0);
        assertEquals(7, stock("902", "93"), 0);
        assertEquals(4, stock("902", "92"), 0);
        assertEquals("2", order("803").getString("status"));
    }

    /** A scanned order number narrows the list to that order; the waiting tab then lists its orders unfiltered. */
    @Test
    public void scannedReplenishmentOrderIsFound() {
        logIn();
        ReplenishmentListActivity list = launch(ReplenishmentListActivity.class);
        // The adapter is cast to BaseQuickAdapter so that its backing data list can be read
        // directly.
        BaseQuickAdapter<?, ?> orders = (BaseQuickAdapter<?, ?>) ((RecyclerView) list.findViewById(R.id.lv_wave)).getAdapter();
        waitFor(() -> orders.getData().size() == 2);
        // Scanning an order number narrows the data to that single order.
        scan(list, R.id.et_wavebarcode, "BH2405050001");
        assertEquals(1, orders.getData().size());
        assertEquals("BH2405050001", ((ReplenishmentOrder) orders.getData().get(0)).getOrderNO());
        click(list, R.id.ll_waitting);
        waitFor(() -> orders.getData().size() == 1);
        assertEquals("BH2405060001", ((ReplenishmentOrder) orders.getData().get(0)).getOrderNO());
    }

    @Test
    public void ordersAreRefusedOverTheLimitOrToAnotherUserAndPickingPositionsNeedNone() {
        logIn();
        // With the limit set to "1", claiming 801 is refused and its status stays "0".
        PreferenceUtils.setPrefString(context, "replenishment_num_limit", "1");
        ReplenishmentListActivity list = launch(ReplenishmentListActivity.class);
        choose(list.findViewById(R.id.lv_wave), 2, 0);
        waitForToast("不能领取超过数量限制的补货单");
        assertEquals("0", order("801").getString("status"));
        // Order 802 is already held by another user, so claiming it is refused and its operator is
        // unchanged.
        choose(list.findViewById(R.id.lv_wave), 2, 1);
        waitForToast("补货单已被cang1领取");
        assertEquals("cang1", order("802").getString("operator"));

        ReplenishmentRegisterActivity register = launch(ReplenishmentRegisterActivity.class,
                new Intent().putExtra("fast_replenishment", "0"));
        // A goods barcode scanned where a position is expected is shown as the current position,
        // and the goods are listed by their picking positions.
        scan(register, R.id.et_barcode, "6909100000011");
        rows(register, R.id.lv_hw_goods, 2);
        assertEquals("当前货位：6909100000011", text(register, R.id.tv_list));
        tap(register.findViewById(R.id.lv_hw_goods), 0);
        click(register, R.id.top_btn_right);
        ReplenishmentRegisterRecordActivity record = started(register, ReplenishmentRegisterRecordActivity.class);
        click(record, R.id.top_btn_right);
        // Registering a picking position is refused, and no new order is added: the fake server
        // still holds two replenishments.
        waitForToast("登记货位无需补货！");
        assertEquals(2, erp.data().getJSONArray("replenishments").size());
    }
}

package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.view.ScanEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Part 9: replenishment register, its orders, taking the goods and putting them up. */
public class P9ReplenishmentTest extends AppTestBase {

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

    /** The register screen as the stock menu starts it (fast "1" or "0"). */
    private ReplenishmentRegisterActivity register(String fast) {
        Intent intent = new Intent(context, ReplenishmentRegisterActivity.class).putExtra("fast_replenishment", fast);
        ReplenishmentRegisterActivity screen = Robolectric.buildActivity(ReplenishmentRegisterActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** Taps row position of the list, with the row's view as the list would hand it on. */
    private void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(getMainLooper()).idle();
    }

    private String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Waits for the question with that message (or title) on screen. */
    private AlertDialog asked(String message) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)
                        && (message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))
                        || message.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void answer(String message) {
        asked(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the entry of the title bar's menu. */
    private void menu(Activity screen, int entry) {
        click(screen, R.id.top_btn_right);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(entry).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the order at position of the replenishment list once it shows count orders. */
    private void claim(ReplenishmentListActivity list, int count, int position) {
        RecyclerView orders = list.findViewById(R.id.lv_wave);
        waitFor(() -> orders.getAdapter().getItemCount() == count);
        orders.measure(0, 0);
        orders.layout(0, 0, 480, 800);
        orders.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The screen from starts next, once the stand-in has answered. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return started(from, screen);
    }

    private double stock(String goodsId, String positionId) {
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            if (row.getString("goods_id").equals(goodsId) && row.getString("position_id").equals(positionId)) {
                return row.getDoubleValue("count");
            }
        }
        return 0;
    }

    private JSONObject order(String orderId) {
        return ErpServer.find(erp.data().getJSONArray("replenishments"), "order_id", orderId);
    }

    @Test
    public void registerMakesAnOrderOfTheGoodsNotInOtherOrders() {
        logIn();
        ReplenishmentRegisterActivity register = register("0");
        ListView goods = register.findViewById(R.id.lv_hw_goods);
        scan(register, R.id.et_barcode, "Z-99");
        toast("货位不存在: Z-99");
        scan(register, R.id.et_barcode, "R-01-01");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        assertEquals("当前货位：R-01-01", text(register, R.id.tv_list));
        tap(goods, 0);
        tap(goods, 1);
        assertEquals("【剔除】", rowText(goods, 1, R.id.tv_regist));
        click(register, R.id.top_btn_right);

        ReplenishmentRegisterRecordActivity record = started(register, ReplenishmentRegisterRecordActivity.class);
        assertEquals("登记记录", text(record, R.id.top_title));
        click(record, R.id.top_btn_right);
        AlertDialog busy = asked("该次登记有货品在其他未完成补货单中，确认剔除？");
        assertEquals("6909100000028【10只装】", String.valueOf(shadowOf(busy).getMessage()));
        busy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answer("即时补货");

        ReplenishmentDetailsActivity detail = next(record, ReplenishmentDetailsActivity.class);
        ListView lines = detail.findViewById(R.id.lv_order);
        waitFor(() -> lines.getAdapter().getCount() == 1);
        assertEquals("来源货位：R-01-01", rowText(lines, 0, R.id.tv_remark));
        assertEquals("目的货位：D-01-01", rowText(lines, 0, R.id.tv_positionremark));
        assertEquals("建议数量：20", rowText(lines, 0, R.id.tv_goods_Count));
        JSONObject made = order("803");
        assertEquals("1", made.getString("status"));
        assertEquals(1, made.getJSONArray("lines").size());
    }

    @Test
    public void claimedOrderIsTakenAndPutUpOnThePickingPosition() {
        logIn();
        ReplenishmentListActivity list = launch(ReplenishmentListActivity.class);
        RecyclerView orders = list.findViewById(R.id.lv_wave);
        waitFor(() -> orders.getAdapter().getItemCount() == 2);
        click(list, R.id.ll_picking);
        waitFor(() -> orders.getAdapter().getItemCount() == 1);
        click(list, R.id.ll_all);
        claim(list, 2, 0);
        assertEquals("(2)", text(list, R.id.tv_all_num));
        assertEquals("(1)", text(list, R.id.tv_waitting_num));
        ReplenishmentDetailsActivity detail = next(list, ReplenishmentDetailsActivity.class);
        assertEquals("1", order("801").getString("status"));
        ListView lines = detail.findViewById(R.id.lv_order);
        waitFor(() -> lines.getAdapter().getCount() == 1);
        click(detail, R.id.btn_confirm);

        ReplenishmentCarryOrdersActivity carry = started(detail, ReplenishmentCarryOrdersActivity.class);
        assertEquals("当前货位：R-01-01", text(carry, R.id.tv_goods_position));
        assertEquals("10", text(carry, R.id.tv_goods_needs_num));
        scan(carry, R.id.et_barcode, "6909100000011");
        assertEquals("商品信息不符", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            scan(carry, R.id.et_barcode, "6909100000028");
        }
        assertEquals("3", text(carry, R.id.et_goods_downnum));
        menu(carry, R.id.ll_sort);

        NewReplenishmentUpOrdersActivity up = started(carry, NewReplenishmentUpOrdersActivity.class);
        assertEquals("当前货位：D-01-02", text(up, R.id.tv_goods_position));
        assertEquals("上货确认", text(up, R.id.btn_confirm));
        for (int i = 0; i < 3; i++) {
            scan(up, R.id.et_barcode, "6909100000028");
        }
        toast("补货单已结束");
        assertEquals(7, stock("902", "93"), 0);
        assertEquals(4, stock("902", "92"), 0);
        assertEquals("2", order("801").getString("status"));
        assertTrue(shadowOf(up).getNextStartedActivity().getBooleanExtra("isFinshed", false));
    }

    @Test
    public void takenGoodsGoAlongToTheNextOrderAndShowInTheRecord() {
        logIn();
        ReplenishmentListActivity list = launch(ReplenishmentListActivity.class);
        claim(list, 2, 0);
        ReplenishmentDetailsActivity detail = next(list, ReplenishmentDetailsActivity.class);
        waitFor(() -> ((ListView) detail.findViewById(R.id.lv_order)).getAdapter().getCount() == 1);
        click(detail, R.id.btn_confirm);
        ReplenishmentCarryOrdersActivity carry = started(detail, ReplenishmentCarryOrdersActivity.class);
        menu(carry, R.id.ll_picking_car);
        assertEquals("请先取货!", ShadowToast.getTextOfLatestToast());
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
        assertEquals("来源货位：R-01-01", rowText(taken, 1, R.id.tv_remark));
    }

    @Test
    public void fastRegisterTakesAndPutsUpAtOnce() {
        logIn();
        ReplenishmentRegisterActivity register = register("1");
        assertEquals("快捷补货登记", text(register, R.id.top_title));
        ListView goods = register.findViewById(R.id.lv_hw_goods);
        scan(register, R.id.et_barcode, "R-01-01");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        tap(goods, 0);
        click(register, R.id.top_btn_right);
        ReplenishmentRegisterRecordActivity record = started(register, ReplenishmentRegisterRecordActivity.class);
        assertEquals("开始补货", text(record, R.id.top_btn_right));
        click(record, R.id.top_btn_right);

        ReplenishmentDetailsActivity detail = next(record, ReplenishmentDetailsActivity.class);
        assertEquals("快捷补货明细", text(detail, R.id.top_title));
        waitFor(() -> ((ListView) detail.findViewById(R.id.lv_order)).getAdapter().getCount() == 1);
        click(detail, R.id.btn_confirm);
        ReplenishmentSimpleCarryOrdersActivity carry = started(detail, ReplenishmentSimpleCarryOrdersActivity.class);
        assertEquals("完成上货", text(carry, R.id.btn_confirm));
        click(carry, R.id.btn_confirm);
        assertEquals("数量不能为0", ShadowToast.getTextOfLatestToast());
        scan(carry, R.id.et_barcode, "6909100000011");
        scan(carry, R.id.et_barcode, "6909100000011");
        click(carry, R.id.btn_confirm);
        toast("补货单已结束");
        assertEquals(18, stock("901", "93"), 0);
        assertEquals(4, stock("901", "91"), 0);
        assertEquals("2", order("803").getString("status"));
    }

    @Test
    public void ordersAreRefusedOverTheLimitOrToAnotherUserAndPickingPositionsNeedNone() {
        logIn();
        com.df.cloud.util.PreferenceUtils.setPrefString(context, "replenishment_num_limit", "1");
        ReplenishmentListActivity list = launch(ReplenishmentListActivity.class);
        claim(list, 2, 0);
        toast("不能领取超过数量限制的补货单");
        assertEquals("0", order("801").getString("status"));
        claim(list, 2, 1);
        toast("补货单已被cang1领取");
        assertEquals("cang1", order("802").getString("operator"));

        ReplenishmentRegisterActivity register = register("0");
        ListView goods = register.findViewById(R.id.lv_hw_goods);
        scan(register, R.id.et_barcode, "6909100000011");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        assertEquals("当前货位：6909100000011", text(register, R.id.tv_list));
        tap(goods, 0);
        click(register, R.id.top_btn_right);
        ReplenishmentRegisterRecordActivity record = started(register, ReplenishmentRegisterRecordActivity.class);
        click(record, R.id.top_btn_right);
        toast("登记货位无需补货！");
        assertEquals(2, erp.data().getJSONArray("replenishments").size());
    }

    @Test
    public void takingLeftMidwayResumesFromTheList() {
        logIn();
        ReplenishmentListActivity list = launch(ReplenishmentListActivity.class);
        claim(list, 2, 0);
        ReplenishmentDetailsActivity detail = next(list, ReplenishmentDetailsActivity.class);
        waitFor(() -> ((ListView) detail.findViewById(R.id.lv_order)).getAdapter().getCount() == 1);
        click(detail, R.id.btn_confirm);
        ReplenishmentCarryOrdersActivity carry = started(detail, ReplenishmentCarryOrdersActivity.class);
        scan(carry, R.id.et_barcode, "6909100000028");
        scan(carry, R.id.et_barcode, "6909100000028");
        click(carry, R.id.top_btn_left);
        answer("退出取货页面，当前取货进度将暂存，确认退出？");
        waitFor(carry::isFinishing);

        ReplenishmentListActivity back = launch(ReplenishmentListActivity.class);
        claim(back, 2, 0);
        ReplenishmentCarryOrdersActivity resumed = next(back, ReplenishmentCarryOrdersActivity.class);
        assertEquals("2", text(resumed, R.id.et_goods_downnum));
        assertEquals("当前货位：R-01-01", text(resumed, R.id.tv_goods_position));
    }

    @Test
    public void registerCountsAGoodsOnItsPickingPosition() {
        logIn();
        ReplenishmentRegisterActivity register = register("0");
        ListView goods = register.findViewById(R.id.lv_hw_goods);
        scan(register, R.id.et_barcode, "R-01-01");
        waitFor(() -> goods.getAdapter().getCount() == 2);
        View row = goods.getAdapter().getView(0, null, goods);
        assertEquals("D-01-01", ((TextView) row.findViewById(R.id.tv_pick_position)).getText().toString());
        row.findViewById(R.id.tv_inventory).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_count)).setText("-1");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("盘点量不能小于0", ShadowToast.getTextOfLatestToast());
        ((TextView) dialog.findViewById(R.id.et_count)).setText("6");
        dialog.findViewById(R.id.btn_ok).performClick();
        toast("提交盘点成功");
        assertEquals(6, stock("901", "91"), 0);
        assertEquals("6", rowText(goods, 0, R.id.tv_goods_unit));
        JSONObject bill = erp.data().getJSONArray("inventories").getJSONObject(4);
        assertEquals("1", bill.getString("status"));
    }
}

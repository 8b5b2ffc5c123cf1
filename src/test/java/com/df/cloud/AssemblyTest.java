package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.bean.AssembleGoods;
import com.df.cloud.model.Order;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Prepack checks, assembly and disassembly, serial numbers in and out. */
public class AssemblyTest extends AppTestBase {

    /** A prepacked order's prepack is checked against the position it is kept at. */
    @Test
    public void prepackCheckByOrderThenPosition() {
        logIn();
        PrepackagedHwCheckActivity check = launch(PrepackagedHwCheckActivity.class);
        scan(check, R.id.et_barcode, "T1001");
        waitForToast("订单不属于预包：T1001");
        // An order of a prepack is listed (one row), and the field's hint then asks for the
        // position to check it against.
        scan(check, R.id.et_barcode, "YT1014");
        waitFor(() -> adapter(check, R.id.lv_order).getCount() == 1);
        assertEquals("扫描要校验的货位", hint(check, R.id.et_barcode));
        scan(check, R.id.et_barcode, "B-02-01");
        waitForToast("预包核对错误");
        scan(check, R.id.et_barcode, "A-01-02");
        // The right position clears the list, and the hint goes back to asking for an order, ready
        // for the next check.
        waitFor(() -> adapter(check, R.id.lv_order).getCount() == 0);
        assertEquals("扫描订单号/物流单号", hint(check, R.id.et_barcode));
    }

    /** The prepacks kept at a position are listed; a scanned order must belong to one of them. */
    @Test
    public void prepackCheckByPositionThenOrder() {
        logIn();
        PrepackagedHwCheckActivity other = launch(PrepackagedHwCheckActivity.class);
        click(other, R.id.top_btn_right);
        // The title button of the order-first screen starts the position-first screen; started()
        // waits for that intent and launches it.
        PrepackagedOrderCheckActivity check = started(other, PrepackagedOrderCheckActivity.class);
        scan(check, R.id.et_barcode, "C-09");
        waitForToast("货位上没有预包：C-09");
        scan(check, R.id.et_barcode, "A-01-02");
        // The position holds two prepacks, so two orders are listed; each scanned order that
        // matches is removed, and the list is empty once both are checked.
        waitFor(() -> adapter(check, R.id.lv_order).getCount() == 2);
        scan(check, R.id.et_barcode, "T1015");
        waitForToast("预包核对错误");
        scan(check, R.id.et_barcode, "SF1011");
        waitFor(() -> adapter(check, R.id.lv_order).getCount() == 0);
        assertEquals("扫描货位号", hint(check, R.id.et_barcode));
    }

    /** Quick assembly: scanned products of a BOM go into stock, their materials out of it. */
    @Test
    public void quickAssemblyMakesProductsFromMaterials() {
        logIn();
        // Built by hand rather than by launch() to pass sourceType 1, which the title below shows
        // as quick assembly (2 opens disassembly).
        PackageAndTeardownActivity assemble = Robolectric.buildActivity(PackageAndTeardownActivity.class,
                new Intent(context, PackageAndTeardownActivity.class).putExtra("sourceType", 1)).setup().get();
        assertEquals("快速组装", text(assemble, R.id.top_title));
        scan(assemble, R.id.et_barcode, "6901000000011");
        waitForToast("条码6901000000011没有对应的BOM成品");
        scan(assemble, R.id.et_barcode, "6901000000059");
        waitFor(() -> adapter(assemble, R.id.lv_order).getCount() == 3);
        assertEquals("成品( 入库 )", text(assemble, R.id.tv_list));
        // A second scan of the same product makes two sets, which the stock asserts below rely on.
        scan(assemble, R.id.et_barcode, "6901000000059");
        click(assemble, R.id.btn_confirm);
        // Read without waiting: the missing operator is caught on the screen before any request,
        // so the toast is already there.
        assertEquals("请选择操作员", toast());
        click(assemble, R.id.rl_pick);
        assertEquals(2, ((ListView) inDialog(R.id.lv_pick)).getCount()); // the assemblers, not the picker
        // Picks the row at position 1 of the dialog's list, whose name then shows as the operator.
        shadowOf((ListView) inDialog(R.id.lv_pick)).performItemClick(1);
        assertEquals("王装箱", text(assemble, R.id.tv_picker));
        click(assemble, R.id.btn_confirm);
        waitForToast("提交成功");
        // Two sets: the product goes into position 12 with count 2, and each material moves by 2;
        // compare the disassembly test, where the same positions end 2 above (22, 10) rather than
        // 2 below (18, 6).
        assertEquals(2, stock("105", "12"), 0);
        assertEquals(18, stock("101", "11"), 0);
        assertEquals(6, stock("102", "12"), 0);
    }

    /** Quick disassembly of two sets in stock: taken apart, they go out and their materials back in. */
    @Test
    public void quickDisassemblyTakesProductsApart() {
        logIn();
        PreferenceUtils.setPrefString(context, "disassembler", "李打包");
        // Puts exactly two sets in stock, so asking for three below fails and asking for two
        // succeeds.
        erp.data().getJSONArray("stock").add(JSON.parseObject(
                "{\"warehouse_id\": 1, \"goods_id\": \"105\", \"spec_id\": \"1051\", \"position_id\": \"12\", \"count\": 2}"));
        PackageAndTeardownActivity teardown = Robolectric.buildActivity(PackageAndTeardownActivity.class,
                new Intent(context, PackageAndTeardownActivity.class).putExtra("sourceType", 2)).setup().get();
        scan(teardown, R.id.et_barcode, "6901000000059");
        waitFor(() -> adapter(teardown, R.id.lv_order).getCount() == 3);
        assertEquals("成品( 出库 )", text(teardown, R.id.tv_list));
        count(teardown, R.id.lv_order, "3");
        click(teardown, R.id.btn_confirm);
        waitForToast("礼品套装库存不足");
        count(teardown, R.id.lv_order, "2");
        click(teardown, R.id.btn_confirm);
        waitForToast("提交成功");
        assertEquals(0, stock("105", "12"), 0);
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(10, stock("102", "12"), 0);
    }

    /**
     * Assembly by scanning materials and a product whose BOM is taken, with the setting that
     * recounts the materials when the product's count is changed.
     */
    @Test
    public void assemblyTakesMaterialsAndAProductsBom() {
        logIn();
        // The controller is kept so the screen can be paused and resumed after its settings screen
        // closes, as happens when a user comes back to it.
        ActivityController<AssemblyAndDisassemblyActivity> controller = Robolectric.buildActivity(AssemblyAndDisassemblyActivity.class).setup();
        AssemblyAndDisassemblyActivity assembly = controller.get();
        click(assembly, R.id.top_btn_right);
        AssemblyAndDisassemblySettingActivity settings = started(assembly, AssemblyAndDisassemblySettingActivity.class);
        // This row turns on the setting that recounts materials from the product's count, as the
        // assert checks in the preferences.
        click(settings, R.id.ll_show_price_info);
        assertTrue(PreferenceUtils.getPrefBoolean(context, "material_Count_Update_By_Production_Goods", false));
        settings.finish();
        controller.pause().resume();

        scan(assembly, R.id.et_barcode, "6909999999999");
        waitForToast("货品不存在：6909999999999");
        scan(assembly, R.id.et_barcode, "6901000000011");
        waitFor(() -> adapter(assembly, R.id.lv_material).getCount() == 1);
        // Switches the field from materials to products, as the changed hint shows.
        click(assembly, R.id.iv_material_mode);
        assertEquals("扫描成品条码", hint(assembly, R.id.et_barcode));
        scan(assembly, R.id.et_barcode, "6901000000059");
        // Scanning a product with a BOM asks whether to take it; the positive button adds its
        // materials to the material list, making two rows.
        waitFor(() -> String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("BOM"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ListAdapter materials = adapter(assembly, R.id.lv_material);
        assertEquals(2, materials.getCount());
        assertEquals(2, ((AssembleGoods) materials.getItem(0)).getGoodsCount(), 0);

        ListView products = assembly.findViewById(R.id.lv_prodution);
        // The product row is drawn from the adapter because an unlaid-out list has no row views;
        // tapping its count opens the quantity dialog.
        adapter(assembly, R.id.lv_prodution).getView(0, null, products).findViewById(R.id.tv_goods_ChkNum).performClick();
        enterCount("3");
        // With the recount setting on, changing the product count to 3 changes the first
        // material's count as well, from 2 to 3.
        assertEquals(3, ((AssembleGoods) materials.getItem(0)).getGoodsCount(), 0);
        click(assembly, R.id.btn_confirm);
        waitForToast("提交成功");
        assertEquals(3, stock("105", "12"), 0);
        // Three products take 101 down to 17 and 102 to 5, one step further than the two sets of
        // quick assembly (18, 6).
        assertEquals(17, stock("101", "11"), 0);
        assertEquals(5, stock("102", "12"), 0);
    }

    /** The session ended before the assembly was submitted: after the new login it is submitted. */
    @Test
    public void assemblyIsSubmittedAfterTheSessionEnded() {
        logIn();
        AssemblyAndDisassemblyActivity assembly = launch(AssemblyAndDisassemblyActivity.class);
        scan(assembly, R.id.et_barcode, "6901000000011");
        waitFor(() -> adapter(assembly, R.id.lv_material).getCount() == 1);
        click(assembly, R.id.iv_material_mode);
        scan(assembly, R.id.et_barcode, "6901000000028");
        waitFor(() -> adapter(assembly, R.id.lv_prodution).getCount() == 1);
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        click(assembly, R.id.btn_confirm);
        waitForToast("提交成功");
        // One material taken out of position 11: 19, one below the disassembly test's starting
        // point for 101.
        assertEquals(19, stock("101", "11"), 0);
    }

    /** A stock-in order's serial goods get their serial numbers scanned, checked and stocked in. */
    @Test
    public void serialNumbersInByAStockInOrder() {
        logIn();
        SerialNumberInOrOutActivity orders = launch(SerialNumberInOrOutActivity.class);
        // The list of stock-in orders is filled by a request on launch, hence the wait.
        waitFor(() -> adapter(orders, R.id.lv_instock_order).getCount() == 1);
        scan(orders, R.id.et_barcode, "RK9999");
        waitForToast("单据不存在：RK9999");
        scan(orders, R.id.et_barcode, "RK2405001");
        SerialNumberInOutDetailActivity detail = started(orders, SerialNumberInOutDetailActivity.class);
        assertEquals("入库单号：RK2405001", text(detail, R.id.tv_OrderNO));
        assertEquals(1, adapter(detail, R.id.lv_goods).getCount());
        scan(detail, R.id.et_barcode, "6901000000011");
        // Checked at once: the goods lookup is local to the loaded order, so no request is
        // involved.
        assertEquals("列表中不存在对应条码的货品", toast());
        scan(detail, R.id.et_barcode, "6901000000042");
        // Peeked before started() takes it from the queue, so that receiveResult below can hand
        // the result back for this very intent.
        Intent request = shadowOf(detail).peekNextStartedActivity();
        SerialNumberDetailActivity serials = started(detail, SerialNumberDetailActivity.class);
        scan(serials, R.id.et_barcode, "SN0001");
        waitForToast("序列号不可用");
        scan(serials, R.id.et_barcode, "6901000000042");
        // A serial equal to the goods' barcode is refused on the screen without a request.
        assertEquals("序列号不能跟条码重复", toast());
        scan(serials, R.id.et_barcode, "SN1001");
        // One of the two serials needed is counted; the second fills the goods, and the screen
        // finishes with its result.
        waitFor(() -> "1/2".equals(text(serials, R.id.tv_examine_total)));
        scan(serials, R.id.et_barcode, "SN1002");
        waitFor(serials::isFinishing);
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, shadowOf(serials).getResultIntent());
        AlertDialog finish = (AlertDialog) ShadowDialog.getLatestDialog();
        // Once every goods row has its serials, the detail screen asks to submit and close.
        assertEquals("全部货品已登记序列号，确认提交并退出？", shadowOf(finish).getMessage());
        finish.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        assertEquals("本次成功出入库序列号2条！", toast());
        assertEquals("in", ErpServer.find(erp.data().getJSONArray("serials"), "sn", "SN1002").getString("status"));

        // Logging in again within the same test only rewrites the stored user and warehouse;
        // warehouse 2 has no stock-in order, so the launch ends in the toast.
        logIn("admin", 2); // a warehouse without stock-in orders
        launch(SerialNumberInOrOutActivity.class);
        waitForToast("不存在可用的入库单！");
    }

    /** A code with more serials than the goods lacks fills the goods and ends the screen. */
    @Test
    public void aSerialCodeWithMoreSerialsThanNeededFillsTheGoods() {
        logIn();
        SerialNumberInOrOutActivity orders = launch(SerialNumberInOrOutActivity.class);
        waitFor(() -> adapter(orders, R.id.lv_instock_order).getCount() == 1);
        scan(orders, R.id.et_barcode, "RK2405001");
        SerialNumberInOutDetailActivity detail = started(orders, SerialNumberInOutDetailActivity.class);
        scan(detail, R.id.et_barcode, "6901000000042");
        SerialNumberDetailActivity serials = started(detail, SerialNumberDetailActivity.class);
        // Three serials in one scan, separated by carriage returns: only the two the goods still
        // need are kept, and the result lists them comma-separated.
        scan(serials, R.id.et_barcode, "SN1001\rSN1002\rSN1003");
        waitFor(serials::isFinishing);
        assertEquals(2, shadowOf(serials).getResultIntent().getStringExtra("serialArray").split(",").length);
    }

    /** The menu switches to the stock-out orders; a tapped order opens its serial goods. */
    @Test
    public void serialNumbersOutByAStockOutOrder() {
        logIn();
        SerialNumberInOrOutActivity orders = launch(SerialNumberInOrOutActivity.class);
        waitFor(() -> adapter(orders, R.id.lv_instock_order).getCount() == 1);
        // This menu entry switches the screen to stock-out orders, as the title checks; the list
        // reloads, hence the wait for the stock-out order.
        menu(orders, R.id.ll_sort);
        assertEquals("引用出库单", text(orders, R.id.top_title));
        waitFor(() -> adapter(orders, R.id.lv_instock_order).getCount() == 1
                && "CK2405001".equals(((Order) adapter(orders, R.id.lv_instock_order).getItem(0)).getOrderNO()));
        // Position 1, not 0: position 0 is the list's header, so the single stock-out order sits
        // at 1.
        shadowOf((ListView) orders.findViewById(R.id.lv_instock_order)).performItemClick(1);
        SerialNumberInOutDetailActivity detail = started(orders, SerialNumberInOutDetailActivity.class);
        assertEquals("序列号出库", text(detail, R.id.top_title));
        assertEquals("出库单号：CK2405001", text(detail, R.id.tv_OrderNO));
        scan(detail, R.id.et_barcode, "6901000000042");
        SerialNumberDetailActivity serials = started(detail, SerialNumberDetailActivity.class);
        assertEquals("序列号扫描出库", text(serials, R.id.top_title));
    }

    /** Serial numbers out without an order: the goods are scanned, then their serials. */
    @Test
    public void serialNumbersOutWithoutAnOrder() {
        logIn();
        SerialNumberInOrOutActivity orders = launch(SerialNumberInOrOutActivity.class);
        // This menu entry opens the screen for serials without an order.
        menu(orders, R.id.tv_car);
        NoOrderSerialNumberInOutActivity out = started(orders, NoOrderSerialNumberInOutActivity.class);
        scan(out, R.id.et_barcode, "6901000000011");
        waitForToast("非序列号管理货品！");
        scan(out, R.id.et_barcode, "6901000000042");
        waitFor(() -> adapter(out, R.id.lv_goods).getCount() == 1);
        // A second scan of the same goods raises its count to 2, which the serial screen shows as
        // 0/2.
        scan(out, R.id.et_barcode, "6901000000042");
        shadowOf((ListView) out.findViewById(R.id.lv_goods)).performItemClick(0);
        Intent request = shadowOf(out).peekNextStartedActivity();
        SerialNumberDetailActivity serials = started(out, SerialNumberDetailActivity.class);
        assertEquals("0/2", text(serials, R.id.tv_examine_total));
        scan(serials, R.id.et_barcode, "SN0009");
        waitForToast("序列号不可用");
        scan(serials, R.id.et_barcode, "SN0001");
        waitFor(() -> "1/2".equals(text(serials, R.id.tv_examine_total)));
        scan(serials, R.id.et_barcode, "SN0002");
        waitFor(serials::isFinishing);
        shadowOf(out).receiveResult(request, Activity.RESULT_OK, shadowOf(serials).getResultIntent());
        click(out, R.id.btn_save);
        waitForToast("本次成功出入库序列号2条！");
        assertEquals("out", ErpServer.find(erp.data().getJSONArray("serials"), "sn", "SN0002").getString("status"));
    }

    /** Types the count into the dialog the list's first goods row opens. */
    private void count(Activity screen, int list, String count) {
        shadowOf((ListView) screen.findViewById(list)).performItemClick(1);
        enterCount(count);
    }

    private static String hint(Activity screen, int id) {
        // String.valueOf turns a missing hint into "null", so a failing assert shows that rather
        // than throwing.
        return String.valueOf(((TextView) screen.findViewById(id)).getHint());
    }
}

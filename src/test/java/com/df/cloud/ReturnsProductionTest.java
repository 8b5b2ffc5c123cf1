/*
 * Drives the purchase-return, return-check, material-picking and outsourced-print screens under
 * Robolectric against the in-memory ErpServer, then reads the server's data back to check what
 * each save changed. Each test logs in, launches a list screen and scans codes into its barcode
 * field. It follows the detail screen the list starts, then asserts toasts, counts and stored
 * records. The two private helpers read the row objects behind a screen's list adapter, so counts
 * come from loaded data rather than drawn rows. Where a test goes back to a list, it hands the
 * detail screen's result back with receiveResult so the list reloads before the next scan.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.ProductionGoodsBean;
import com.df.cloud.model.Order;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import erp.ErpServer;
import erp.PcHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Purchase returns (from a purchase order's goods or by checking a return order), picking
 * the materials of production orders, and printing outsourced orders.
 */
public class ReturnsProductionTest extends AppTestBase {

    /**
     * Casts the screen's adapter for the given list id to an Order adapter and returns its backing
     * list; the cast is unchecked, so it only holds for lists whose adapter really is a
     * BaseListAdapter of Order.
     */
    @SuppressWarnings("unchecked")
    private List<Order> orders(Activity screen, int id) {
        return ((BaseListAdapter<Order>) adapter(screen, id)).getList();
    }

    @Test
    public void goodsOfAPurchaseOrderGoBack() {
        logIn();
        PurchaseReturnActivity list = launch(PurchaseReturnActivity.class);
        // The list loads its three orders asynchronously; waiting for them keeps the first scan
        // from racing that load.
        waitFor(() -> orders(list, R.id.lv_purchase_order).size() == 3);
        scan(list, R.id.et_barcode, "CG249999");
        waitForToast("没有可退货的采购单：CG249999");
        // An order number with nothing to return both toasts and empties the list, so the known
        // number scanned next reloads it to one row.
        assertEquals(0, orders(list, R.id.lv_purchase_order).size());
        scan(list, R.id.et_barcode, "CG240505");
        waitFor(() -> orders(list, R.id.lv_purchase_order).size() == 1);
        tap((ListView) list.findViewById(R.id.lv_purchase_order), 1);
        PurchaseReturnDetailActivity detail = started(list, PurchaseReturnDetailActivity.class);
        waitFor(() -> adapter(detail, R.id.lv_goods).getCount() == 2);
        assertEquals("采购单号：CG240505", text(detail, R.id.tv_OrderNO));
        scan(detail, R.id.et_barcode, "6901000000011");
        scan(detail, R.id.et_barcode, "6909999999999");
        assertEquals("条码错误，未找到对应货品", toast());
        scan(detail, R.id.et_barcode, "6901000000011");
        scan(detail, R.id.et_barcode, "6901000000028");
        // Trace: 6901000000011 twice plus 6901000000028 once make 3; the unknown 6909999999999 is
        // refused and adds nothing.
        assertEquals("3", text(detail, R.id.tv_examine_total));

        // the logistics of the return
        click(detail, R.id.top_btn_right);
        // The logistics form is the latest dialog after the right title button; it takes the
        // parcel number, a carrier from a two-row popup and the postage, all of which the saved
        // return carries.
        Dialog logistics = ShadowDialog.getLatestDialog();
        type(logistics, R.id.et_barcode, "YT880001");
        logistics.findViewById(R.id.iv_pull_down).performClick();
        waitFor(() -> popup().findViewById(R.id.listview) != null);
        assertEquals(2, ((ListView) popup().findViewById(R.id.listview)).getAdapter().getCount());
        // Row 1 of the carrier popup is what the saved return later holds as logistic_id "2".
        pickInPopup(1);
        type(logistics, R.id.edt_postage, "12");
        logistics.findViewById(R.id.tv_sure).performClick();

        click(detail, R.id.btn_save);
        // Saving goes through a confirm dialog; the success toast and the screen finishing follow
        // only after it is answered.
        confirm();
        waitForToast("退货成功");
        assertTrue(detail.isFinishing());
        JSONArray lines = ErpServer.find(erp.data().getJSONArray("purchases"), "order_no", "CG240505").getJSONArray("details");
        assertEquals(4, lines.getJSONObject(0).getIntValue("stocked"));
        assertEquals(3, lines.getJSONObject(1).getIntValue("stocked"));
        // Two returned 6901000000011 take stock("101","11") from 20 to 18 and one 6901000000028
        // takes stock("102","12") from 8 to 7; the picking test's 17 after 3 picked implies the
        // same start of 20.
        assertEquals(18, stock("101", "11"), 0);
        assertEquals(7, stock("102", "12"), 0);
        JSONObject done = ErpServer.find(erp.data().getJSONArray("purchase_returns"), "purchase_no", "CG240505");
        assertEquals("YT880001", done.getString("logistic_no"));
        assertEquals("2", done.getString("logistic_id"));
        assertEquals("12", done.getString("postage"));
    }

    @Test
    public void returnOrderIsCheckedOut() {
        logIn();
        PurchaseReturnActivity list = launch(PurchaseReturnActivity.class);
        click(list, R.id.ll_purchase_return_order);
        // The return-order tab switches to a second list holding two orders still to check.
        waitFor(() -> orders(list, R.id.lv_purchase_return_order).size() == 2);
        tap((ListView) list.findViewById(R.id.lv_purchase_return_order), 1);
        PurchaseReturnCheckDetailActivity check = started(list, PurchaseReturnCheckDetailActivity.class);
        waitFor(() -> adapter(check, R.id.lv_goods).getCount() == 2);
        assertEquals("采购验货单号：CT240601", text(check, R.id.tv_OrderNO));
        scan(check, R.id.et_barcode, "6901000000011");
        click(check, R.id.btn_save);
        confirm();
        // A save after one scan is refused, because the checked count must equal the count
        // waiting.
        assertEquals("验货数量和待验量不相等！", toast());
        scan(check, R.id.et_barcode, "6901000000011");
        for (int i = 0; i < 4; i++) {
            scan(check, R.id.et_barcode, "6901000000035");
        }
        // Trace: two 011 scans plus four 035 scans would make 6, but the fourth 035 is refused as
        // more than reached stock, so the total is 5 with three 035 counted.
        assertEquals("退货量不能大于到库量", toast());
        assertEquals("5", text(check, R.id.tv_examine_total));
        click(check, R.id.btn_save);
        confirm();
        waitForToast("验货成功");
        // Status "1" marks order 701 as checked; two 011 take stock 101 from 20 to 18 and three
        // 035 take stock 103 from 50 to 47.
        assertEquals("1", ErpServer.find(erp.data().getJSONArray("purchase_returns"), "order_id", "701").getString("status"));
        assertEquals(18, stock("101", "11"), 0);
        assertEquals(47, stock("103", "13"), 0);

        // the list shows only the order still to check; more than is in stock can't go out
        shadowOf(list).receiveResult(check.getIntent(), shadowOf(check).getResultCode(), null);
        waitFor(() -> orders(list, R.id.lv_purchase_return_order).size() == 1);
        tap((ListView) list.findViewById(R.id.lv_purchase_return_order), 1);
        PurchaseReturnCheckDetailActivity short_ = started(list, PurchaseReturnCheckDetailActivity.class);
        waitFor(() -> adapter(short_, R.id.lv_goods).getCount() == 1);
        // Nine 6901000000028 are more than stock holds at A-01-02, so the save fails with a
        // shortage toast and order 702's status stays "0".
        for (int i = 0; i < 9; i++) {
            scan(short_, R.id.et_barcode, "6901000000028");
        }
        click(short_, R.id.btn_save);
        confirm();
        waitForToast("帆布包在货位A-01-02的库存不足");
        assertEquals("0", ErpServer.find(erp.data().getJSONArray("purchase_returns"), "order_id", "702").getString("status"));
    }

    /**
     * Returns the material bean at a position of the detail's goods list, so tests read down and
     * order counts from the data, not from rendered text.
     */
    private ProductionGoodsBean material(Activity screen, int position) {
        return (ProductionGoodsBean) adapter(screen, R.id.lv_goods).getItem(position);
    }

    @Test
    public void materialsOfAProductionOrderArePicked() {
        logIn();
        StockOutProductionOrders list = launch(StockOutProductionOrders.class);
        waitFor(() -> adapter(list, R.id.lv_instock_order).getCount() == 3);
        scan(list, R.id.et_barcode, "SC249999");
        // An unknown production number only toasts; a known one opens its details straight from
        // the scan, with no tap on the list.
        waitForToast("该生产单号不存在！");
        scan(list, R.id.et_barcode, "SC240601");
        StockOutProdectionDetailsActivity detail = started(list, StockOutProdectionDetailsActivity.class);
        waitFor(() -> adapter(detail, R.id.lv_goods).getCount() == 2);
        assertEquals("生产单号：SC240601", ((TextView) detail.findViewById(R.id.tv_OrderNO)).getText().toString());
        click(detail, R.id.btn_confirm);
        // Confirming before any scan is refused, since every count is still zero.
        assertEquals("数量不能全为0", toast());
        scan(detail, R.id.et_barcode, "6901000000035");
        assertEquals("该生产单不包含此货品", toast());
        for (int i = 1; i <= 3; i++) {
            scan(detail, R.id.et_barcode, "6901000000011");
            // count is a fresh effectively-final copy on each pass so the lambda can capture it;
            // waiting for each value keeps one scan from overlapping the next.
            String count = String.valueOf(i);
            waitFor(() -> material(detail, 0).getDown_count().equals(count));
        }
        scan(detail, R.id.et_barcode, "6901000000028");
        waitFor(() -> material(detail, 1).getDown_count().equals("1"));
        click(detail, R.id.btn_confirm);
        waitForToast("领料成功");
        assertTrue(detail.isFinishing());
        JSONObject order = ErpServer.find(erp.data().getJSONArray("produces"), "produce_no", "SC240601");
        // Picked counts 3 and 1 match the scans; stock 101 falls from 20 to 17 and stock 102 from
        // 8 to 7.
        assertEquals(3, order.getJSONArray("materials").getJSONObject(0).getIntValue("picked"));
        assertEquals(1, order.getJSONArray("materials").getJSONObject(1).getIntValue("picked"));
        assertEquals(17, stock("101", "11"), 0);
        assertEquals(7, stock("102", "12"), 0);

        // the rest of the order: more than is due is asked about
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        // The partly picked order stays on the list, still three rows, so scanning it again
        // reopens it for the rest.
        waitFor(() -> adapter(list, R.id.lv_instock_order).getCount() == 3);
        scan(list, R.id.et_barcode, "SC240601");
        StockOutProdectionDetailsActivity rest = started(list, StockOutProdectionDetailsActivity.class);
        waitFor(() -> adapter(rest, R.id.lv_goods).getCount() == 2);
        // Ordercount 2 is what is left on material 0 after the first pass took 3, so two more
        // scans fill it; material 1 gets two more on top of its 1, past what is due, which raises
        // the question checked below.
        assertEquals("2", material(rest, 0).getOrdercount());
        for (int i = 1; i <= 2; i++) {
            scan(rest, R.id.et_barcode, "6901000000011");
            String count = String.valueOf(i);
            waitFor(() -> material(rest, 0).getDown_count().equals(count));
        }
        for (int i = 1; i <= 2; i++) {
            scan(rest, R.id.et_barcode, "6901000000028");
            String count = String.valueOf(i);
            waitFor(() -> material(rest, 1).getDown_count().equals(count));
        }
        click(rest, R.id.btn_confirm);
        assertEquals("注意：领取数量大于应领数量,确定继续？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        waitFor(rest::isFinishing);
        // order still refers to the record read after the first pass; its status now reads "1", so
        // the server changed that same object when the second pass closed the order.
        assertEquals("1", order.getString("status"));
    }

    @Test
    public void outsourcedOrderIsPrinted() throws Exception {
        logIn();
        // helper collects the jobs the app sends to print; printed() lists them in order and each
        // is checked by its id.
        PcHelper helper = connectedPcHelper();
        OutSourcingActivity screen = launch(OutSourcingActivity.class);
        // The screen stores its default warehouse name in preferences as it starts; waiting for it
        // keeps the scans from running before a warehouse is set.
        waitFor(() -> PreferenceUtils.getPrefString(context, "out_warehouse_NAME", "").equals("主仓库"));
        scan(screen, R.id.et_barcode, "TB99999999");
        waitForToast("委外订单不存在：TB99999999");
        scan(screen, R.id.et_barcode, "TB60020001");
        waitFor(() -> helper.printed().size() == 1);
        assertEquals("6002", helper.printed().get(0).getString("id"));
        // printed before: the reprint password is asked for
        scan(screen, R.id.et_barcode, "TB60030001");
        // TB60030001 was printed before, so a reprint dialog asks for a password; 1234 is refused
        // with a toast and 8888 lets the second job through as id 6003.
        Dialog reprint = dialogWith(R.id.tv_wave_code);
        type(reprint, R.id.et_barcode, "1234");
        reprint.findViewById(R.id.tv_sure).performClick();
        assertEquals("密码错误!", toast());
        type(reprint, R.id.et_barcode, "8888");
        reprint.findViewById(R.id.tv_sure).performClick();
        waitFor(() -> helper.printed().size() == 2);
        assertEquals("6003", helper.printed().get(1).getString("id"));
        // in the other warehouse the order is not found
        click(screen, R.id.top_btn_right);
        // The warehouse panel in the settings dialog opens a popup; its row 1 stores warehouse id
        // 2, and in that warehouse the order printed earlier is not found.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_warehouse_panel).performClick();
        pickInPopup(1);
        assertEquals(2, PreferenceUtils.getPrefInt(context, "out_warehouse_ID", 0));
        scan(screen, R.id.et_barcode, "TB60020001");
        waitForToast("委外订单不存在：TB60020001");
    }

    @Test
    public void batchMaterialIsPickedFromItsBatch() {
        logIn();
        StockOutProductionOrders list = launch(StockOutProductionOrders.class);
        waitFor(() -> adapter(list, R.id.lv_instock_order).getCount() == 3);
        scan(list, R.id.et_barcode, "SC240602");
        StockOutProdectionDetailsActivity detail = started(list, StockOutProdectionDetailsActivity.class);
        waitFor(() -> adapter(detail, R.id.lv_goods).getCount() == 1);
        scan(detail, R.id.et_barcode, "6901000000035");
        // The first scan of the batch goods opens a batch list; laidOut gives the RecyclerView a
        // layout pass so its rows exist, and row 1 is chosen.
        laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.recycleview)).getChildAt(1).performClick();
        for (int i = 0; i < 3; i++) {
            scan(detail, R.id.et_barcode, "6901000000035");
        }
        // Trace: the first scan plus three more make 4, all taken from the chosen batch.
        assertEquals("4", material(detail, 0).getDown_count());
        click(detail, R.id.btn_confirm);
        waitForToast("领料成功");
        // Batch B2403 drops from 20 to 16 (the return test adds 2 to it and reads 22), stock 103
        // from 50 to 46, and the order closes with status "1".
        assertEquals(16, ErpServer.find(erp.data().getJSONArray("batches"), "batch_no", "B2403").getIntValue("stock"));
        assertEquals(46, stock("103", "13"), 0);
        assertEquals("1", ErpServer.find(erp.data().getJSONArray("produces"), "produce_no", "SC240602").getString("status"));
    }
}

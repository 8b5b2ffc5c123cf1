package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Part 4: stock in by purchase order, examination order and directly; examination and bills. */
public class P4PurchaseTest extends AppTestBase {

    /** 采购入库: pick a purchase order, scan goods, set a count, submit; the stock grows. */
    @Test
    public void purchaseOrderStockIn() {
        logIn();
        InstockPurchaseActivity list = launch(InstockPurchaseActivity.class);
        ListView orders = list.findViewById(R.id.lv_instock_order);
        waitFor(() -> orderNos(orders).size() > 0);
        assertEquals("[CG240501, CG240502]", orderNos(orders).toString());
        orders.performItemClick(null, 1, 0);
        InstockPurchaseDetailActivity detail = started(list, InstockPurchaseDetailActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);
        scan(detail, R.id.et_barcode, "6901000000011");
        scan(detail, R.id.et_barcode, "6901000000011");
        waitFor(() -> "2".equals(rowText(goods, 0, R.id.et_goods_ChkNum)));
        scan(detail, R.id.et_barcode, "6909999999999");
        assertEquals(detail.getString(R.string.error_barcode), ShadowToast.getTextOfLatestToast());
        goods.performItemClick(goods.getChildAt(1), 1, 0);
        Dialog count = ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.et_count)).setText("3");
        count.findViewById(R.id.btn_ok).performClick();
        click(detail, R.id.btn_save);
        confirm();
        waitFor(detail::isFinishing);
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(53, stock("103", "13"), 0);
        JSONObject order = ErpServer.find(erp.data().getJSONArray("purchases"), "order_no", "CG240501");
        assertEquals("2", order.getJSONArray("details").getJSONObject(0).getString("stocked"));
    }

    // ---- helpers ----

    private void scan(android.app.Activity screen, int id, String code) {
        EditText field = screen.findViewById(id);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(getMainLooper()).idle();
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static java.util.List<String> orderNos(ListView list) {
        java.util.List<String> nos = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof com.df.cloud.model.Order) {
                nos.add(((com.df.cloud.model.Order) row).getOrderNO());
            }
        }
        return nos;
    }

    private static String rowText(ListView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 3000);
        TextView view = list.getChildAt(row).findViewById(id);
        return view.getText().toString();
    }

    private double stock(String goodsId, String positionId) {
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject s = (JSONObject) o;
            if (s.getString("goods_id").equals(goodsId) && s.getString("position_id").equals(positionId)) {
                return s.getDoubleValue("count");
            }
        }
        return 0;
    }
}

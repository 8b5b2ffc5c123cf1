package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.view.ScanEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Part 5: returns (by return order, pre-stock-in, quick) and their settings. */
public class P5ReturnsTest extends AppTestBase {

    /** 退货入库: the waiting return orders; one is opened, its goods scanned and stocked in. */
    @Test
    public void returnOrderIsStockedIn() {
        logIn();
        InstockGoodsReturnActivity screen = launch(InstockGoodsReturnActivity.class);
        ListView orders = screen.findViewById(R.id.lv_instock_order);
        waitFor(() -> list(orders).getCount() == 3);
        assertEquals("TH2405001", text(row(orders, 0), R.id.tv_OrderID));
        orders.performItemClick(null, 1, 0);
        InstockReturnActivity detail = started(screen, InstockReturnActivity.class);
        ListView goods = detail.findViewById(R.id.lv_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);

        scan(detail.findViewById(R.id.et_barcode), "6901000000118");
        waitFor(() -> "退货量不能大于应退量".equals(ShadowToast.getTextOfLatestToast()));
        scan(detail.findViewById(R.id.et_barcode), "6901000000011");
        waitFor(() -> "1".equals(text(row(goods, 0), R.id.et_goods_ChkNum)));
        scan(detail.findViewById(R.id.et_barcode), "6901000000011");
        waitFor(() -> "2".equals(text(row(goods, 0), R.id.et_goods_ChkNum)));
        scan(detail.findViewById(R.id.et_barcode), "6901000000028");
        waitFor(() -> "1".equals(text(row(goods, 1), R.id.et_goods_ChkNum)));
        click(detail, R.id.btn_save);
        waitFor(detail::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        JSONObject order = ErpServer.find(erp.data().getJSONArray("sellbacks"), "sellback_id", "7001");
        assertEquals("3", order.getString("status"));
        assertEquals(22, stock("101", "11"), 0);
        assertEquals(9, stock("102", "12"), 0);
    }

    // ---- helpers ----

    private double stock(String goodsId, String positionId) {
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject st = (JSONObject) o;
            if (st.getString("goods_id").equals(goodsId) && st.getString("position_id").equals(positionId)) {
                return st.getDoubleValue("count");
            }
        }
        return 0;
    }

    private static Adapter list(ListView view) {
        Adapter a = view.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Row i of the list as its adapter draws it (a list lays out only the rows that fit). */
    private static View row(ListView view, int i) {
        return list(view).getView(i, null, view);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What the scanner does: types the code and sends its Enter. */
    private static void scan(View box, String code) {
        ScanEditText field = (ScanEditText) box;
        field.setText(code);
        field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(getMainLooper()).idle();
    }
}

package com.df.cloud;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.view.ScanEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Part 6: the stock-out check of an order, with its serial numbers and settings. */
public class P6StockOutTest extends AppTestBase {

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

    /** The goods lines the check screen shows. */
    @SuppressWarnings("unchecked")
    private List<TradeGoods> lines(Activity screen) {
        ListView list = screen.findViewById(R.id.lv_goods);
        return ((BaseListAdapter<TradeGoods>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getList();
    }

    private JSONObject trade(String tradeNo) {
        return ErpServer.find(erp.data().getJSONArray("trades"), "trade_no", tradeNo);
    }

    private void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void checkAnOrderByScanningItsGoods() {
        logIn();
        StockoutCheckActivity screen = launch(StockoutCheckActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> text(screen, R.id.tv_OrderNO).equals("订单号：T1001"));
        assertEquals(2, lines(screen).size());
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> lines(screen).get(0).getGoods_downcount() == 1);
        scan(screen, R.id.et_barcode, "6909999999999");
        waitForToast("货品不存在: 6909999999999");
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> lines(screen).get(0).getGoods_downcount() == 2);
        for (int i = 1; i <= 3; i++) {
            scan(screen, R.id.et_barcode, "6901000000035");
            int count = i;
            waitFor(() -> lines(screen).isEmpty() || lines(screen).get(1).getGoods_downcount() == count);
        }
        waitForToast("验货完成");
        assertEquals("1", trade("T1001").getString("bstockout"));
        assertEquals("已验货单量：1", text(screen, R.id.tv_inspection_num));
        assertEquals(0, lines(screen).size());
    }
}

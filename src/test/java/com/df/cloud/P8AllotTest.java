package com.df.cloud;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.view.ScanEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Part 8: other stock in/out, transfer orders and allots. */
public class P8AllotTest extends AppTestBase {

    @Test
    public void otherStockOutTakesTheScannedGoods() {
        logIn();
        OtherStockActivity screen = start(OtherStockActivity.class, new Intent().putExtra("stocktype", "0"));
        click(screen, R.id.ll_cause);
        pick(R.id.lv_operator, 1);
        assertEquals("领用出库", text(screen, R.id.tv_cause));
        scan(screen, R.id.et_goodsbarcode, "6901000000011");
        waitFor(() -> ((ListView) screen.findViewById(R.id.lv_goods)).getCount() == 1);
        scan(screen, R.id.et_goodsbarcode, "6901000000042");
        waitFor(() -> ((ListView) screen.findViewById(R.id.lv_goods)).getCount() == 2);
        scan(screen, R.id.et_goodsbarcode, "6901000000042");
        waitFor(() -> text(screen, R.id.tv_verify_num).equals("出库量：3"));
        click(screen, R.id.btn_handin);
        waitFor(() -> "直接出库成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(19, count(1, "101", "11"));
        assertEquals(13, count(1, "104", "15"));
    }

    // ---- helpers ----

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        T screen = Robolectric.buildActivity(cls, intent.setClass(context, cls)).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    /** Types the code into the scan box and ends it with the scanner's Enter. */
    private void scan(Activity screen, int id, String code) {
        ScanEditText box = screen.findViewById(id);
        box.setText(code);
        box.onEditorAction(0);
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the item of the list in the dialog that shows it (once the dialog is there). */
    private void pick(int listId, int position) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(listId) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The count of the goods at the position in the stand-in's data. */
    private int count(int warehouseId, String goodsId, String positionId) {
        for (Object o : erp.data().getJSONArray("stock")) {
            JSONObject row = (JSONObject) o;
            if (row.getIntValue("warehouse_id") == warehouseId && row.getString("goods_id").equals(goodsId)
                    && row.getString("position_id").equals(positionId)) {
                return row.getIntValue("count");
            }
        }
        return -1;
    }
}

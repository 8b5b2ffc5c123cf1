package com.df.cloud;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.df.cloud.view.ScanEditText;

import android.app.Dialog;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Part 3: goods, position, batch, serial-number and order queries, shortages and freezing. */
public class P3QueriesTest extends AppTestBase {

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

    @Test
    public void goodsQueryShowsScannedGoodsInTheWarehouse() {
        logIn();
        HPQueryActivity screen = launch(HPQueryActivity.class);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("保温杯"));
        assertEquals("A-01-01", text(screen, R.id.tv_goods_position));
        assertEquals("25", text(screen, R.id.tv_goods_totalnum));
        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("帆布包"));
        assertEquals("8", text(screen, R.id.tv_goods_totalnum));
        scan(screen, R.id.et_barcode, "6909999999999");
        waitFor(() -> "货品不存在: 6909999999999".equals(ShadowToast.getTextOfLatestToast()));
    }

    private JSONObject goods(String goodsId) {
        return ErpServer.find(erp.data().getJSONArray("goods"), "goods_id", goodsId);
    }

    /** Types text into the field of the dialog shown last and clicks its button. */
    private void answerDialog(int field, String text, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(field)).setText(text);
        dialog.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void goodsQueryEditsAreStoredAndShownByTheNextQuery() {
        logIn();
        HPQueryActivity screen = launch(HPQueryActivity.class);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(screen, R.id.tv_flag).equals("无"));
        click(screen, R.id.tv_update_weight);
        answerDialog(R.id.et_weight, "420", R.id.btn_ok);
        waitFor(() -> "420".equals(goods("101").getString("weight")));
        click(screen, R.id.tv_update_remark);
        answerDialog(R.id.et_count, "易碎轻放", R.id.btn_ok);
        click(screen, R.id.tv_positionremark_edit);
        answerDialog(R.id.et_count, "靠墙一层", R.id.btn_ok);
        click(screen, R.id.tv_update_flag);
        ListView flags = ShadowDialog.getLatestDialog().findViewById(R.id.lv_goods);
        flags.performItemClick(null, 0, 0);
        waitFor(() -> "1".equals(goods("101").getString("flagid")));

        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("帆布包"));
        assertEquals("", text(screen, R.id.tv_remark));
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(screen, R.id.tv_flag).equals("热销"));
        assertEquals("420g", text(screen, R.id.tv_weight));
        assertEquals("易碎轻放", text(screen, R.id.tv_remark));
        assertEquals("靠墙一层", text(screen, R.id.tv_goods_positionremark));
    }
}

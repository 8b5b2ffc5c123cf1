package com.df.cloud;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.df.cloud.bean.GoodsPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import erp.ErpServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Part 7, shipping: shipping confirmation (发货确认) with its weights, packages and printing. */
public class P7ShippingTest extends AppTestBase {

    @Test
    public void confirmsOneOrderWithTypedWeight() {
        logIn();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> screen.findViewById(R.id.tv_refresh_weight).getVisibility() == View.VISIBLE);
        assertEquals("订单号：T1001", text(screen, R.id.tv_list));
        scan(screen, R.id.edit_packageweight, "900");
        waitFor(() -> text(screen, R.id.tv_postprice).equals("8"));
        click(screen, R.id.btn_sure);
        waitFor(() -> text(screen, R.id.tv_package_num).endsWith("1"));
        JSONObject trade = trade("T1001");
        assertEquals(8, trade.getIntValue("tradestatus"));
        assertEquals("900", trade.getString("weight"));
        assertEquals("8", trade.getString("postage"));
    }

    @Test
    public void shipsAWaveWithEstimatedWeightsChosenInTheSettings() {
        logIn();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        click(screen, R.id.top_btn_right);
        HPSendSettingActivity settings = started(screen, HPSendSettingActivity.class);
        click(settings, R.id.ll_packageweight);
        choose("估算重量");
        assertEquals("估算重量", text(settings, R.id.tv_packageweight));
        click(settings, R.id.top_btn_left);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        scan(screen, R.id.et_barcode, "BC2001");
        waitFor(() -> text(screen, R.id.tv_list).equals("波次号：BC2001"));
        click(screen, R.id.btn_sure);
        waitFor(() -> text(screen, R.id.tv_package_num).endsWith("2"));
        for (String no : new String[]{"T1007", "T1008"}) {
            assertEquals(8, trade(no).getIntValue("tradestatus"));
        }
        assertEquals("350", trade("T1007").getString("weight"));
        assertEquals("100", trade("T1008").getString("weight"));
    }

    // ---- helpers ----

    /** Picks the option from the list of the dialog shown last. */
    private void choose(String option) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_pick);
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (option.equals(((GoodsPicker) list.getAdapter().getItem(i)).getName())) {
                shadowOf(list).performItemClick(i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }


    /** Types the code and fires the scanner's Enter (the keyboard's action for plain fields). */
    private void scan(Activity screen, int id, String code) {
        TextView field = screen.findViewById(id);
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private JSONObject trade(String no) {
        return ErpServer.find(erp.data().getJSONArray("trades"), "trade_no", no);
    }
}

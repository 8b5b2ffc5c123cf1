package com.df.cloud;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.view.ScanEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Part 12: prepack checks, assembly and disassembly, serial numbers in and out. */
public class P12AssemblyTest extends AppTestBase {

    /** A prepacked order's prepack is checked against the position it is kept at. */
    @Test
    public void prepackCheckByOrderThenPosition() {
        logIn();
        PrepackagedHwCheckActivity check = launch(PrepackagedHwCheckActivity.class);
        scan(check, R.id.et_barcode, "T1001");
        waitFor(() -> "订单不属于预包：T1001".equals(ShadowToast.getTextOfLatestToast()));
        scan(check, R.id.et_barcode, "YT1014");
        waitFor(() -> adapter(check, R.id.lv_order).getCount() == 1);
        assertEquals("扫描要校验的货位", hint(check, R.id.et_barcode));
        scan(check, R.id.et_barcode, "B-02-01");
        waitFor(() -> "预包核对错误".equals(ShadowToast.getTextOfLatestToast()));
        scan(check, R.id.et_barcode, "A-01-02");
        waitFor(() -> adapter(check, R.id.lv_order).getCount() == 0);
        assertEquals("扫描订单号/物流单号", hint(check, R.id.et_barcode));
    }

    /** The prepacks kept at a position are listed; a scanned order must belong to one of them. */
    @Test
    public void prepackCheckByPositionThenOrder() {
        logIn();
        PrepackagedHwCheckActivity other = launch(PrepackagedHwCheckActivity.class);
        click(other, R.id.top_btn_right);
        PrepackagedOrderCheckActivity check = started(other, PrepackagedOrderCheckActivity.class);
        scan(check, R.id.et_barcode, "C-09");
        waitFor(() -> "货位上没有预包：C-09".equals(ShadowToast.getTextOfLatestToast()));
        scan(check, R.id.et_barcode, "A-01-02");
        waitFor(() -> adapter(check, R.id.lv_order).getCount() == 2);
        scan(check, R.id.et_barcode, "T1015");
        waitFor(() -> "预包核对错误".equals(ShadowToast.getTextOfLatestToast()));
        scan(check, R.id.et_barcode, "SF1011");
        waitFor(() -> adapter(check, R.id.lv_order).getCount() == 0);
        assertEquals("扫描货位号", hint(check, R.id.et_barcode));
    }

    private static String hint(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getHint());
    }

    private static ListAdapter adapter(Activity screen, int id) {
        ListAdapter a = ((ListView) screen.findViewById(id)).getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** What the scanner does: types the code and sends its Enter. */
    private static void scan(Activity screen, int id, String code) {
        scan(screen.findViewById(id), code);
    }

    private static void scan(View box, String code) {
        ScanEditText field = (ScanEditText) box;
        field.setText(code);
        field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(getMainLooper()).idle();
    }
}

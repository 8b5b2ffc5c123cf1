package com.df.cloud;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.df.cloud.view.xlistview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Part 11: wave single picking (分单汇总) and the light-tag cart. */
public class P11WaveSingleTest extends AppTestBase {

    /** The summary screen as WaveManageActivity.waveDetail starts it for a wave of type 0. */
    private WaveSinglePickingActivity summary(String status) {
        Intent intent = new Intent(context, WaveSinglePickingActivity.class);
        intent.putExtra("waveID", "501");
        intent.putExtra("waveNo", "BC0501");
        intent.putExtra("wavestatus", status);
        intent.putExtra("tradeNum", 3);
        intent.putExtra("wellentype", "0");
        intent.putExtra("logstic", "顺丰");
        intent.putExtra("passageways", "");
        intent.putExtra("waveschemaname", "");
        WaveSinglePickingActivity screen = Robolectric.buildActivity(WaveSinglePickingActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return screen;
    }

    @Test
    public void summaryListsTheWaveGoods() {
        logIn();
        WaveSinglePickingActivity screen = summary("1");
        XListView list = screen.findViewById(R.id.lv_order);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        assertEquals("波次号：BC0501", ((TextView) screen.findViewById(R.id.tv_list)).getText().toString());
        dump(screen.getWindow().getDecorView(), "");
        click(screen, R.id.btn_confirm);
        waitFor(() -> screen.isFinishing());
        WaveSingleActivity pick = started(screen, WaveSingleActivity.class);
        dump(pick.getWindow().getDecorView(), "");
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickingTheWaveFinishesIt() {
        logIn();
        WaveSinglePickingActivity screen = summary("1");
        XListView list = screen.findViewById(R.id.lv_order);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
        click(screen, R.id.btn_confirm);
        waitFor(() -> screen.isFinishing());
        WaveSingleActivity pick = started(screen, WaveSingleActivity.class);
        scan(pick, R.id.et_barcode, "6900000000000");
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (String barcode : new String[]{"6901000000011", "6901000000011", "6901000000011", "6901000000028", "6901000000028", "6901000000028", "6901000000035"}) {
            String before = text(pick, R.id.et_goods_downnum) + text(pick, R.id.tv_goods_name);
            scan(pick, R.id.et_barcode, barcode);
            waitFor(() -> !before.equals(text(pick, R.id.et_goods_downnum) + text(pick, R.id.tv_goods_name)) || pick.isFinishing());
            System.out.println(barcode + " -> " + text(pick, R.id.tv_goods_name) + " " + text(pick, R.id.et_goods_downnum) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> pick.isFinishing());
        System.out.println(erp.data().getJSONArray("waves"));
    }

    private void scan(android.app.Activity screen, int id, String code) {
        com.df.cloud.view.ScanEditText box = screen.findViewById(id);
        box.setText(code);
        box.onKeyDown(android.view.KeyEvent.KEYCODE_ENTER, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        shadowOf(getMainLooper()).idle();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void dump(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        String t = v instanceof TextView ? ((TextView) v).getText() + "" : "";
        System.out.println(ind + v.getClass().getSimpleName() + (v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "") + " " + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }
}

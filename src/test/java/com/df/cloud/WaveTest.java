/*
 * Drives the wave screens under Robolectric against the ERP data reached through erp.data(). Each
 * test logs in, sets preference switches, opens a screen or follows one screen to the next, and
 * scans barcodes, types values and answers dialogs. It then checks both the views and the JSON
 * records of waves, trades and printers that those actions changed on the server side. The next
 * screen is taken from the shadowed activity's started intents. Results are handed back by hand
 * with receiveResult, because activities built one by one don't deliver them to each other.
 * Several tests spoil the stored session key to check that requests are repeated after a new
 * login.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.adapter.PickingAdapter;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.LogisticsCollectingInfo;
import com.df.cloud.bean.WaveContent;
import com.df.cloud.bean.WavesRelevanceBean;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import erp.ErpServer;
import erp.PcHelper;
import erp.WaveMethods;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wave management, wave creation, wave picking and list picking. */
public class WaveTest extends AppTestBase {

    /** The wave list: tabs by status with their counts; a waiting wave with a frozen trade is claimed by binding a cart, then picked. */
    @Test
    public void waveManageClaimsAWaveByCart() {
        logIn();
        // With this switch on, claiming the wave also sets the logged-in user as picker of its
        // trades, which is checked below on T1011.
        PreferenceUtils.setPrefBoolean(context, "business_set_auto_picker", true);
        WaveManageActivity screen = launch(WaveManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.lv_wave);
        // The list starts with three waves. The tab counts that follow must add up to it: two
        // waiting plus one finished make the three under "all".
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("(3)", text(screen, R.id.tv_all_num));
        assertEquals("(2)", text(screen, R.id.tv_waitting_num));
        assertEquals("(1)", text(screen, R.id.tv_over_num));

        // On the waiting tab only the two waiting waves remain, so index 1 is the second of them.
        click(screen, R.id.ll_waitting);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.getChildAt(1).performClick();
        // Claiming this wave first warns about a frozen trade. The positive answer goes on to the
        // cart dialog.
        answer("T1012已冻结", DialogInterface.BUTTON_POSITIVE);

        // The cart barcode field lives in the dialog, not in the activity's own layout.
        TextView cart = inDialog(R.id.et_barcode);
        scan(cart, "LJC09");
        // An unknown cart only raises a toast and leaves the dialog open, so a second scan can go
        // into the same field.
        waitForToast("拣货车LJC09不存在");
        scan(cart, "LJC01");
        // A started activity is the sign that the claim went through. The server-side checks below
        // are only safe after this.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // The JSONObject returned here is read again much later. The status check after picking
        // only passes because the server updates this same object in place.
        JSONObject wave = WaveMethods.wave(erp.data(), "9002");
        assertEquals("LJC01", wave.getString("cart"));
        assertEquals("0", wave.getString("status"));
        assertEquals("admin", trade("T1011").getString("picker")); // the auto-picker setting
        WavePickingActivity picking = started(screen, WavePickingActivity.class);
        PickingAdapter lines = (PickingAdapter) adapter(picking, R.id.lv_order);
        waitFor(() -> lines.getCount() == 2);
        // Opening the picking screen also takes the frozen trade out of the wave, so trade 5012
        // heads the wave's removed list.
        assertEquals("5012", WaveMethods.wave(erp.data(), "9002").getJSONArray("removed").getJSONObject(0).getString("trade_id"));
        assertEquals("A-01-01", lines.getList().get(0).getPosition_name());
        assertEquals("(2)×1", lines.getList().get(0).getGoodslayout());
        // Confirming moves on to the operation screen, which begins at the first listed position.
        click(picking, R.id.btn_confirm);
        WavePickingOperationActivity operation = started(picking, WavePickingOperationActivity.class);
        assertEquals("当前货位:A-01-01", text(operation, R.id.tv_goods_position));
        scan(operation.findViewById(R.id.et_barcode), "6901999999999");
        // The toast is read without waiting, so the unmatched barcode must be refused at once,
        // with no server round trip.
        assertEquals("条码不存在，没有匹配的货品", toast());
        scan(operation.findViewById(R.id.et_barcode), "6901000000011");
        // A matching scan completes the first goods and moves the screen to the next position.
        waitFor(() -> text(operation, R.id.tv_goods_position).equals("当前货位:B-02-01"));
        scan(operation.findViewById(R.id.et_barcode), "6901000000035");
        waitForToast("该配货单已完成");
        // The screen closes on a delayed task. Advancing the paused main looper by one second lets
        // it run, so isFinishing can become true.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(operation::isFinishing);
        // The wave fetched before picking now reads status 2. This shows that the finished picking
        // was posted to the server.
        assertEquals("2", wave.getString("status"));
        // Trade 5011 stayed in the wave and is marked as picked up, unlike 5012, which was taken
        // out earlier.
        assertEquals("1", ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5011").getString("ispickup"));
    }

    /** The wave list filtered by shop, then by strategy, and searched by an order's logistics number; an unknown number shows nothing. */
    @Test
    public void waveManageFiltersAndSearch() {
        logIn();
        // This switch makes the strategy filter available in the filter menu used further down.
        PreferenceUtils.setPrefBoolean(context, "wave_strategy_to_filter", true);
        WaveManageActivity screen = launch(WaveManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.lv_wave);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        menu(screen, R.id.tv_shop);
        click(screen, R.id.ll_shop);
        // The popup is polled until it holds a RecyclerView with both shops. The shop list arrives
        // asynchronously.
        waitFor(() -> popup() instanceof RecyclerView && ((RecyclerView) popup()).getAdapter().getItemCount() == 2);
        RecyclerView shops = (RecyclerView) popup();
        // A RecyclerView creates no child views until it is measured and laid out. The popup's
        // list is therefore sized by hand (480 wide, at most 800 high) so that getChildAt(0)
        // returns a row.
        shops.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        shops.layout(0, 0, 480, shops.getMeasuredHeight());
        shops.getChildAt(0).performClick();
        // The popup is closed through the application shadow's latest popup window, since picking
        // a shop doesn't close it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertEquals("天猫旗舰店", text(screen, R.id.tv_shop));
        click(screen, R.id.iv_shop_search);
        // Searching by the chosen shop leaves two of the three waves. The all-tab count follows
        // the filtered list.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("(2)", text(screen, R.id.tv_all_num));
        menu(screen, R.id.tv_shop);
        // The shop filter is removed here, so the strategy search that follows starts without it.
        click(screen, R.id.iv_shop_del);

        menu(screen, R.id.tv_strategy_filter);
        click(screen, R.id.ll_strategy);
        waitFor(() -> popup().findViewById(R.id.listview) != null);
        ListView schemas = popup().findViewById(R.id.listview);
        // The strategy popup is a plain ListView, so its first entry is clicked through the
        // ListView shadow instead of a child view.
        shadowOf(schemas).performItemClick(0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertEquals("多品波次", text(screen, R.id.tv_strategy));
        click(screen, R.id.iv_strategy_search);
        // The strategy alone narrows the list to one wave, and the all-tab count drops to 1 with
        // it.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("(1)", text(screen, R.id.tv_all_num));

        menu(screen, R.id.ll_sort);
        // The search field takes an order's logistics number. The one wave holding that order is
        // listed.
        scan(screen.findViewById(R.id.et_wavebarcode), "YT1007");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The adapter is read as a BaseQuickAdapter to reach its data and check which wave
        // matched.
        assertEquals("BC2001", ((WaveContent) ((BaseQuickAdapter) list.getAdapter()).getData().get(0)).getWellenno());
        scan(screen.findViewById(R.id.et_wavebarcode), "YT9999");
        // A number that belongs to no order empties the list and shows the no-data toast. It does
        // not keep the last result.
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals("暂无数据", toast());
    }

    /** Without cart binding a waiting wave is claimed by its status (and its picker registered); one another user claimed meanwhile is refused and the list reloaded. */
    @Test
    public void waveManageRefusesAWaveClaimedMeanwhile() {
        logIn();
        // With cart binding off, tapping a waiting wave claims it at once by its status, without
        // the cart dialog.
        PreferenceUtils.setPrefBoolean(context, "wave_single_car_bind", false);
        WaveManageActivity screen = launch(WaveManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.lv_wave);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        JSONObject wave = WaveMethods.wave(erp.data(), "9001");
        // The server record is changed after the list has loaded. The row on screen still shows
        // the wave as waiting while the server has it claimed by cang1.
        wave.put("status", "0");
        wave.put("operator", "cang1");
        list.getChildAt(0).performClick();
        // The claim is refused with a toast naming the other user.
        waitForToast("波次BC2001已被cang1领取");
        // After the refusal the list is reloaded from the server, so row 0 now shows the claimed
        // status "0".
        waitFor(() -> "0".equals(((WaveContent) ((BaseQuickAdapter) list.getAdapter()).getData().get(0)).getWavestatus()));
        // No screen may open for a refused claim.
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());

        // Turning this switch on before the second claim registers the user as picker of the
        // wave's trades. The registration toast and the picker field are checked below.
        PreferenceUtils.setPrefBoolean(context, "autorelatedeliverier", true);
        list.getChildAt(1).performClick();
        answer("T1012已冻结", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("登记成功", toast());
        assertEquals("admin", WaveMethods.wave(erp.data(), "9002").getString("operator"));
        assertEquals("admin", ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5011").getString("picker"));
        // The started picking screen gets the claimed wave's number as its waveNo extra.
        assertEquals("BC2002", shadowOf(screen).peekNextStartedActivity().getStringExtra("waveNo"));
    }

    /** A full page of waves kept for the all tab: back on it, scrolling to its end keeps the rows shown. */
    @Test
    public void waveManageCachedTabKeepsItsRowsOnLoadMore() {
        logIn();
        // Seven clones of wave 9003 are added, for i = 4 to 10. For example, i = 4 gives wave_id
        // "90" + 14 = "9014" and wave_no "BC1914". Together with the three seeded waves this gives
        // ten, one full page.
        for (int i = 4; i <= 10; i++) {
            // The record is cloned before it is changed, so wave 9003 itself keeps its id and
            // number.
            JSONObject wave = (JSONObject) WaveMethods.wave(erp.data(), "9003").clone();
            wave.put("wave_id", "90" + (i + 10));
            wave.put("wave_no", "BC19" + (i + 10));
            erp.data().getJSONArray("waves").add(wave);
        }
        WaveManageActivity screen = launch(WaveManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.lv_wave);
        BaseQuickAdapter rows = (BaseQuickAdapter) list.getAdapter();
        // The first page holds all ten waves. The waiting tab then replaces the adapter's data
        // with its two waves.
        waitFor(() -> rows.getData().size() == 10);
        click(screen, R.id.ll_waitting);
        waitFor(() -> rows.getData().size() == 2);
        // Back on the all tab the ten rows come from what was kept for that tab, not from a new
        // load. This is the case the final check guards.
        click(screen, R.id.ll_all);
        // Position 10 is one past the last index (9), so scrolling there reaches the end and asks
        // for the next page.
        list.scrollToPosition(10);
        laidOut(list);
        // The next page is empty and only raises the no-data toast. The size check then proves
        // that the ten kept rows weren't cleared.
        waitForToast("暂无数据");
        assertEquals(10, rows.getData().size());
    }

    /** Wave creation from chosen goods of one logistics company (the order summary shows what waits), then the batch's carts bound one by one and its goods sorted to the waves. */
    @Test
    public void createdWavesGetCartsAndSortedGoods() {
        logIn();
        WaveManageActivity manage = launch(WaveManageActivity.class);
        // This button on the wave list opens wave creation, as the started check confirms.
        click(manage, R.id.iv_print);
        WaveCreatActivity creat = started(manage, WaveCreatActivity.class);
        click(creat, R.id.top_btn_right);
        // The summary appears in a dialog after the top-right button. Its entry at position 1 is
        // read as the first company's row.
        ListView summary = inDialog(R.id.lv_collecting);
        LogisticsCollectingInfo first = (LogisticsCollectingInfo) summary.getItemAtPosition(1);
        // Logistics name, then the single-goods count and then the multi-goods count are joined
        // with spaces into one string for a single assertion.
        assertEquals("圆通快递 1 3", first.getLogisticname() + " " + first.getSinglecount() + " " + first.getMulticount());
        shadowOf(summary).performItemClick(1);
        click(creat, R.id.ll_logistics_type);
        ListView logistics = inDialog(R.id.lv_pick);
        // The logistics choices load asynchronously. The third one (index 2) is clicked once all
        // three are present.
        waitFor(() -> logistics.getCount() == 3);
        shadowOf(logistics).performItemClick(2);
        assertEquals("顺丰速运", text(creat, R.id.tv_logistics_type));
        click(creat, R.id.btn_confirm);
        // Confirming runs checks in order: first the upper limits must be filled, then goods must
        // have been scanned. The next steps satisfy them one by one.
        assertEquals("上限数量不能为空", toast());
        type(creat, R.id.edit_wavegoods_limit, "5");
        type(creat, R.id.edit_wave_limit, "1");
        click(creat, R.id.btn_confirm);
        assertEquals("请先扫描货品条码", toast());
        scan(creat.findViewById(R.id.edt_goods_code), "6901999999999");
        // An unknown goods barcode is refused by the server with a toast that repeats the barcode.
        waitForToast("货品不存在: 6901999999999");
        scan(creat.findViewById(R.id.edt_goods_code), "6901000000028");
        // One goods row in the list means the scanned goods was accepted.
        waitFor(() -> ((ListView) creat.findViewById(R.id.lv_goods)).getCount() == 1);
        click(creat, R.id.btn_confirm);
        // The result dialog reports one wave. Its negative button leads on to cart binding, as the
        // started check on the next line shows.
        answer("已成功生成1个波次", DialogInterface.BUTTON_NEGATIVE);
        WavesRelevanceVanActivity van = started(creat, WavesRelevanceVanActivity.class);
        ListView waves = van.findViewById(R.id.lv_goods);
        waitFor(() -> waves.getCount() == 1);
        // The cart screen gets the batch key as its waveLogo extra. That key is stored as the
        // wave's client field, which is how the new wave is found among all waves.
        String client = van.getIntent().getStringExtra("waveLogo");
        JSONObject wave = ErpServer.find(erp.data().getJSONArray("waves"), "client", client);
        assertEquals("1", ((WavesRelevanceBean) waves.getItemAtPosition(0)).getTradenum());
        // The order taken into the new wave is T1002, found through the trade whose wave_id points
        // at it.
        assertEquals("T1002", ErpServer.find(erp.data().getJSONArray("trades"), "wave_id", wave.getString("wave_id")).getString("trade_no"));
        scan(van.findViewById(R.id.et_barcode), "LJC02");
        waitFor(() -> shadowOf(van).peekNextStartedActivity() != null);
        // The cart scan binds LJC02 to the new wave. The sorting screen is started only
        // afterwards.
        assertEquals("LJC02", wave.getString("cart"));

        CheckGoodToWavesActivity sorting = started(van, CheckGoodToWavesActivity.class);
        // The sorting screen loads its batch asynchronously, so the scans wait for it to settle.
        settle();
        scan(sorting.findViewById(R.id.et_barcode), "6901000000035");
        // A barcode outside the batch is refused at once with a toast.
        assertEquals("条码不存在，没有匹配的货品", toast());
        scan(sorting.findViewById(R.id.et_barcode), "6901000000028");
        assertEquals("1 号位", text(sorting, R.id.tv_goods_describe));
        scan(sorting.findViewById(R.id.et_barcode), "6901000000028");
        // A second scan of goods that is already sorted is refused. The wave stays at status 0
        // until every goods is sorted.
        assertEquals("当前货品已拣货完成", toast());
        assertEquals("0", wave.getString("status"));
        scan(sorting.findViewById(R.id.et_barcode), "6901000000011");
        waitForToast("状态更新成功");
        // Once the last goods is sorted, the screen posts the wave's status and it reads 2.
        assertEquals("2", wave.getString("status"));
    }

    /** A cart bound to another wave is bound by force, with the scanned cart. */
    @Test
    public void cartOfAnotherWaveIsBoundByForce() {
        logIn();
        // Wave 9002 is given cart LJC02 first, so the scan below hits a cart that is already bound
        // elsewhere.
        WaveMethods.wave(erp.data(), "9002").put("cart", "LJC02");
        // The cart screen is opened straight on the summary batch by its waveLogo extra. That
        // batch lists two waves.
        WavesRelevanceVanActivity van = launch(WavesRelevanceVanActivity.class, new Intent().putExtra("waveLogo", "K2405010900"));
        waitFor(() -> ((ListView) van.findViewById(R.id.lv_goods)).getCount() == 2);
        scan(van.findViewById(R.id.et_barcode), "LJC02");
        // Scanning a cart held by another wave asks before binding. The positive answer forces the
        // binding.
        answer("是否强制绑定", DialogInterface.BUTTON_POSITIVE);
        waitForToast("绑定成功");
        assertEquals("LJC02", WaveMethods.wave(erp.data(), "9001").getString("cart"));
        // Forcing moves the cart: wave 9001 gets LJC02, and wave 9002's cart is cleared to an
        // empty string.
        assertEquals("", WaveMethods.wave(erp.data(), "9002").getString("cart"));
    }

    /** Sorting a batch's goods ended early takes the orders not sorted in full out of their waves. */
    @Test
    public void sortingEndedEarlyTakesUnsortedOrdersOut() {
        logIn();
        CheckGoodToWavesActivity sorting = sortingBatch();
        scan(sorting.findViewById(R.id.et_barcode), "6901000000011");
        // The same barcode scanned twice goes to two different wave positions, 1 and then 2, one
        // unit each.
        assertEquals("1 号位", text(sorting, R.id.tv_goods_describe));
        scan(sorting.findViewById(R.id.et_barcode), "6901000000011");
        assertEquals("2 号位", text(sorting, R.id.tv_goods_describe));
        click(sorting, R.id.top_btn_right);
        // Ending sorting early asks for confirmation. The positive answer closes the screen and
        // takes unsorted orders out.
        answer("结束分拣将会从波次中剔除未拣货的订单", DialogInterface.BUTTON_POSITIVE);
        waitFor(sorting::isFinishing);
        for (String id : new String[]{"5008", "5010", "5012"}) {
            // The loop variable is a new final variable on each pass, so each lambda polls its own
            // trade until the server has cleared its wave_id.
            waitFor(() -> "".equals(ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", id).getString("wave_id")));
        }
        // The trades that were sorted in full stay in their waves: 5007 in 9001 and 5011 in 9002.
        assertEquals("9001", ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5007").getString("wave_id"));
        assertEquals("9002", ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5011").getString("wave_id"));
        // The order taken out of wave 9002 is recorded in its removed list with type "1".
        assertEquals("1", WaveMethods.wave(erp.data(), "9002").getJSONArray("removed").getJSONObject(0).getString("type"));
    }

    /** The session ended when a goods picture was asked for: after the new login the picture is asked for again. */
    @Test
    public void goodsPictureAskedForAgainAfterTheSessionEnded() {
        logIn();
        CheckGoodToWavesActivity sorting = sortingBatch();
        scan(sorting.findViewById(R.id.et_barcode), "6901000000011");
        // The wave's status is recorded before the session is spoiled. The final check shows that
        // the new login and the repeated picture request left it as it was.
        String status = WaveMethods.wave(erp.data(), "9001").getString("status");
        // Overwriting the stored session key makes the next request go out with the ended session.
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        click(sorting, R.id.tv_check_pic);
        // The no-picture toast can only come from the repeated request after the new login.
        waitForToast("该货品没有图片");
        assertEquals(status, WaveMethods.wave(erp.data(), "9001").getString("status"));
    }

    /** The goods to make waves of taken from the inspection orders chosen by their registration time and operator. */
    @Test
    public void waveGoodsFromInspectionOrders() {
        logIn();
        WaveCreatActivity creat = launch(WaveCreatActivity.class);
        click(creat, R.id.tv_examine_orders);
        // The launch intent is kept before started takes it, because receiveResult needs the same
        // intent to match the result to the request.
        Intent pick = shadowOf(creat).peekNextStartedActivity();
        CheckOrderSelectActivity orders = started(creat, CheckOrderSelectActivity.class);
        // With no filter set the selection screen finds no inspection orders and says so on
        // opening.
        waitForToast("没有符合条件的验货单");
        click(orders, R.id.btn_confirm);
        assertEquals("请先选择验货单", toast());
        // A registration start time and an operator from the popup (second entry) narrow the
        // search. Two orders match, with YH2405050001 listed second.
        type(orders, R.id.start_time, "2024-05-01 00:00");
        click(orders, R.id.ll_operator);
        waitFor(() -> popup().findViewById(R.id.listview) != null);
        shadowOf((ListView) popup().findViewById(R.id.listview)).performItemClick(1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertEquals("仓管一", text(orders, R.id.tv_operator));
        click(orders, R.id.search);
        waitFor(() -> orders.mCheckOrderAdapter.getCount() == 2);
        assertEquals("YH2405050001", orders.mCheckOrderAdapter.getList().get(1).getOrderNO());
        // A later start time leaves one order. Picking the operator entry again before the next
        // search brings the count back to two.
        type(orders, R.id.start_time, "2024-05-06 00:00");
        click(orders, R.id.search);
        waitFor(() -> orders.mCheckOrderAdapter.getCount() == 1);
        click(orders, R.id.ll_operator);
        shadowOf((ListView) popup().findViewById(R.id.listview)).performItemClick(1);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        click(orders, R.id.search);
        waitFor(() -> orders.mCheckOrderAdapter.getCount() == 2);
        click(orders, R.id.top_btn_right);
        // The right top button is clicked before confirming. The earlier confirm with nothing
        // chosen was refused, while this one finishes the screen.
        click(orders, R.id.btn_confirm);
        assertTrue(orders.isFinishing());
        // The selection screen's result code and intent are delivered to the creation screen by
        // hand, as Android would do on return.
        shadowOf(creat).receiveResult(pick, shadowOf(orders).getResultCode(), shadowOf(orders).getResultIntent());
        ListView goods = creat.findViewById(R.id.lv_goods);
        // Two inspection orders give three goods rows. The third row (index 2) has barcode
        // 6901000000035.
        assertEquals(3, goods.getCount());
        assertEquals("6901000000035", ((GoodsWarehouse) goods.getItemAtPosition(2)).getBarcode());
    }

    /** Area allocation: shelves scanned or chosen on the heat map, waves of the orders picked only from them. */
    @Test
    public void wavesOfTheChosenShelves() {
        logIn();
        WaveCreatActivity creat = launch(WaveCreatActivity.class);
        click(creat, R.id.ll_wave_creat_type);
        ListView modes = inDialog(R.id.lv_pick);
        // The fourth creation mode (index 3) is area allocation, as its label confirms.
        shadowOf(modes).performItemClick(3);
        assertEquals("区域配货", text(creat, R.id.tv_creat_type));
        // In this mode the code field takes shelf positions, and an unknown one is refused by the
        // server.
        scan(creat.findViewById(R.id.edt_goods_code), "X-09-09");
        waitForToast("货位X-09-09不存在");
        // In area allocation this button opens the shelf map. In chosen-goods mode the same button
        // quotes the last goods instead, as a later test shows.
        click(creat, R.id.tv_last_goods);
        Intent open = shadowOf(creat).peekNextStartedActivity();
        WaveAllocationMapActivity map = started(creat, WaveAllocationMapActivity.class);
        RecyclerView shelves = map.findViewById(R.id.rel_recyclerview);
        // The map's list is polled until its adapter is set and two shelves are laid out. A is
        // never read before it is filled.
        waitFor(() -> shelves.getAdapter() != null && shelves.getChildCount() == 2);
        assertEquals("A-01", ((TextView) shelves.getChildAt(0).findViewById(R.id.tv_storage_name)).getText().toString());
        shelves.getChildAt(0).performClick();
        click(map, R.id.btn_sure);
        // The map's choice comes back through its result, delivered by hand with the intent
        // captured before started took it.
        shadowOf(creat).receiveResult(open, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        type(creat, R.id.edit_wavegoods_limit, "5");
        // Only the goods upper limit is typed here. In this mode it is enough for the wave to be
        // made.
        click(creat, R.id.btn_confirm);
        waitForToast("波次生成成功");
        JSONObject trade = ErpServer.find(erp.data().getJSONArray("trades"), "trade_no", "T1002");
        // T1002 and T1004 end up in the same wave, while T1001 stays out of every wave.
        assertEquals(trade.getString("wave_id"), ErpServer.find(erp.data().getJSONArray("trades"), "trade_no", "T1004").getString("wave_id"));
        assertEquals("", ErpServer.find(erp.data().getJSONArray("trades"), "trade_no", "T1001").getString("wave_id"));
    }

    /** The goods of the last chosen-goods wave quoted after the screen, opened in another mode, is switched to chosen goods. */
    @Test
    public void lastGoodsQuotedAfterSwitchingToChosenGoods() {
        logIn();
        // A goods record saved locally with single_no "1" becomes the last chosen-goods wave,
        // because the stored single_no preference is also 1.
        GoodsWarehouse last = new GoodsWarehouse("101", "1011", "保温杯", "", "6901000000011");
        last.setSingle_no("1");
        last.save();
        PreferenceUtils.setPrefInt(context, "single_no", 1);
        // The screen opens in another creation mode, so the quote below only works after switching
        // to chosen goods (index 2).
        PreferenceUtils.setPrefString(context, "create_type", "订单上限");
        WaveCreatActivity creat = launch(WaveCreatActivity.class);
        click(creat, R.id.ll_wave_creat_type);
        shadowOf((ListView) inDialog(R.id.lv_pick)).performItemClick(2);
        click(creat, R.id.tv_last_goods);
        // One goods row shows that the saved record was quoted.
        assertEquals(1, ((ListView) creat.findViewById(R.id.lv_goods)).getCount());
    }

    /** Wave list picking: waves scanned by number or an order's logistics number into baskets, picked together, then done. */
    @Test
    public void waveListPicking() {
        logIn();
        WaveListPickActivity screen = launch(WaveListPickActivity.class);
        ListView baskets = screen.findViewById(R.id.lv_wave);
        scan(screen.findViewById(R.id.et_wavebarcode), "BC2001");
        // A wave number fills one basket. A logistics number fills a second one with that order's
        // wave.
        waitFor(() -> "总篮子：1".equals(text(screen, R.id.tv_total_count)));
        scan(screen.findViewById(R.id.et_wavebarcode), "SF1011");
        waitFor(() -> "总篮子：2".equals(text(screen, R.id.tv_total_count)));
        scan(screen.findViewById(R.id.et_wavebarcode), "BC2001");
        // Each refusal is checked by its toast: a wave already scanned, a wave already picked, and
        // an unknown number.
        waitForToast("该波次已扫描！");
        scan(screen.findViewById(R.id.et_wavebarcode), "BC1903");
        waitForToast("该波次已拣货！");
        scan(screen.findViewById(R.id.et_wavebarcode), "BC9999");
        waitForToast("没有找到对应波次信息！");
        click(screen, R.id.btn_confirm);
        // Confirming claims every scanned wave before the detail screen starts, so both waves
        // already read status "0".
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("0", WaveMethods.wave(erp.data(), "9001").getString("status"));
        assertEquals("0", WaveMethods.wave(erp.data(), "9002").getString("status"));

        // The detail screen is built from the intent after it has passed through a parcel, so its
        // extras must survive that trip.
        WaveListPickDetailActivity detail = startedAcross(screen, WaveListPickDetailActivity.class);
        // The position line carries more text after the position. Its first 12 characters are the
        // five-character prefix plus the seven-character position.
        assertEquals("当前货位:A-01-01", text(detail, R.id.tv_goods_position).substring(0, 12));
        scan(detail.findViewById(R.id.et_barcode), "6901000000035");
        // The first position expects other goods, so this barcode is refused at once.
        assertEquals("条码与当前货品不匹配", toast());
        // Six scans cover every unit of both waves, and the last one brings the completion toast.
        for (String code : new String[]{"6901000000011", "6901000000011", "6901000000028",
                "6901000000035", "6901000000035", "6901000000035"}) {
            scan(detail.findViewById(R.id.et_barcode), code);
        }
        waitForToast("配货已完成");
        // Completion closes the screen on a delayed task. One second on the main looper runs it
        // and the status post before it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(detail::isFinishing);
        assertEquals("2", WaveMethods.wave(erp.data(), "9001").getString("status"));
        assertEquals("2", WaveMethods.wave(erp.data(), "9002").getString("status"));
    }

    /** The session ended before the picked wave's status was sent: after the new login it is sent and the screen closes. */
    @Test
    public void waveListPickingSendsTheStatusAfterTheSessionEnded() {
        logIn();
        WaveListPickActivity screen = launch(WaveListPickActivity.class);
        scan(screen.findViewById(R.id.et_wavebarcode), "BC2001");
        waitFor(() -> "总篮子：1".equals(text(screen, R.id.tv_total_count)));
        click(screen, R.id.btn_confirm);
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        WaveListPickDetailActivity detail = startedAcross(screen, WaveListPickDetailActivity.class);
        // Wave 9001 alone needs these three scans to complete.
        for (String code : new String[]{"6901000000011", "6901000000035", "6901000000035"}) {
            scan(detail.findViewById(R.id.et_barcode), code);
        }
        waitForToast("配货已完成");
        // The session is spoiled after the completion toast but before the delayed status post.
        // The post must then log in again and be repeated.
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(detail::isFinishing);
        // Status 2 shows that the repeated post reached the server before the screen closed.
        assertEquals("2", WaveMethods.wave(erp.data(), "9001").getString("status"));
    }

    /** Order list picking with its settings: orders scanned into baskets (a shipped one only once outbound orders are allowed), picked together, logged. */
    @Test
    public void orderListPickingWithSettings() {
        logIn();
        WaveListPickActivity screen = launch(WaveListPickActivity.class);
        // This menu entry turns the screen to order picking, as the new title shows.
        menu(screen, R.id.tv_finish_replenishment);
        assertEquals("订单汇总配货", text(screen, R.id.top_title));
        scan(screen.findViewById(R.id.et_wavebarcode), "T1005");
        // Before outbound orders are allowed, a shipped order is refused with a toast.
        waitForToast("订单已出库");
        menu(screen, R.id.tv_sort);
        // The settings intent is kept for receiveResult before started takes it.
        Intent open = shadowOf(screen).peekNextStartedActivity();
        WaveListPickingSettingActivity settings = started(screen, WaveListPickingSettingActivity.class);
        // The outbound switch is toggled and the screen is left with its top-left button. Its
        // result is then delivered by hand.
        click(settings, R.id.ll_outbound_order_picking);
        click(settings, R.id.top_btn_left);
        shadowOf(screen).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        scan(screen.findViewById(R.id.et_wavebarcode), "T1005");
        // Once allowed, the shipped order asks whether to go on. The negative answer leaves it
        // out, so the next order makes the first basket.
        answer("当前订单已拣货，是否继续？", DialogInterface.BUTTON_NEGATIVE);

        scan(screen.findViewById(R.id.et_wavebarcode), "T1001");
        waitFor(() -> "总篮子：1".equals(text(screen, R.id.tv_total_count)));
        scan(screen.findViewById(R.id.et_wavebarcode), "T1004");
        // An order with refunded goods asks for confirmation in a dialog naming the goods.
        // Cancelling keeps T1004 out, so the next scan makes only the second basket.
        assertEquals("订单T1004存在退款货品：保温杯确认继续吗？", ((TextView) inDialog(R.id.tv_order_des)).getText().toString());
        inDialog(R.id.tv_cancle).performClick();
        // The logistics number adds its order, T1006, which is checked below together with T1001.
        scan(screen.findViewById(R.id.et_wavebarcode), "YT1006");
        waitFor(() -> "总篮子：2".equals(text(screen, R.id.tv_total_count)));
        scan(screen.findViewById(R.id.et_wavebarcode), "T1001");
        // A second scan of an order already in a basket is refused.
        waitForToast("该订单号已扫描");
        click(screen, R.id.btn_confirm);

        OrderListPickDetailActivity detail = startedAcross(screen, OrderListPickDetailActivity.class);
        // Eight scans cover every unit of T1001 and T1006 together, and the last one brings the
        // completion toast.
        for (String code : new String[]{"6901000000011", "6901000000011", "6901000000028", "6901000000028",
                "6901000000035", "6901000000035", "6901000000035", "6901000000035"}) {
            scan(detail.findViewById(R.id.et_barcode), code);
        }
        waitForToast("配货已完成");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(detail::isFinishing);
        for (String no : new String[]{"T1001", "T1006"}) {
            JSONObject trade = ErpServer.find(erp.data().getJSONArray("trades"), "trade_no", no);
            // Each picked order gets a log entry, and the check reads its first one.
            assertEquals("PDA已配货", trade.getJSONArray("log").getJSONObject(0).getString("content"));
        }
    }

    /** Going back to the one goods left unpicked, while a later one is complete, says it is the last goods. */
    @Test
    public void orderListPickingBackToTheOnlyUnpickedGoodsSaysItIsTheLast() {
        logIn();
        // With this switch off, completing a goods does not move on by itself, so the position
        // buttons below move between goods by hand.
        PreferenceUtils.setPrefBoolean(context, "wave_picking_over_next", false);
        WaveListPickActivity screen = launch(WaveListPickActivity.class);
        menu(screen, R.id.tv_finish_replenishment);
        scan(screen.findViewById(R.id.et_wavebarcode), "T1001");
        waitFor(() -> "总篮子：1".equals(text(screen, R.id.tv_total_count)));
        scan(screen.findViewById(R.id.et_wavebarcode), "YT1006");
        waitFor(() -> "总篮子：2".equals(text(screen, R.id.tv_total_count)));
        click(screen, R.id.btn_confirm);
        OrderListPickDetailActivity detail = startedAcross(screen, OrderListPickDetailActivity.class);
        // Switch position, complete it by count, and do it again. This leaves one goods unpicked
        // before a later one that is complete.
        click(detail, R.id.tv_hw_change);
        click(detail, R.id.tv_tocount);
        click(detail, R.id.tv_hw_change);
        click(detail, R.id.tv_tocount);
        // Toasts from the earlier clicks are cleared, so the assertion can only see one from the
        // last click.
        ShadowToast.reset();
        click(detail, R.id.tv_hw_change);
        assertEquals("已经是最后一个货品", toast());
    }

    /** 只拣缺货货品: an order with no shortage registered is refused, one with a shortage takes a basket. */
    @Test
    public void orderListPickingOfShortGoodsOnly() {
        logIn();
        // With this switch on, order picking takes only orders that have a shortage registered.
        PreferenceUtils.setPrefBoolean(context, "pick_lacking_goods", true);
        WaveListPickActivity screen = launch(WaveListPickActivity.class);
        menu(screen, R.id.tv_finish_replenishment);
        scan(screen.findViewById(R.id.et_wavebarcode), "T1014");
        waitForToast("该订单不存在缺货货品！");
        scan(screen.findViewById(R.id.et_wavebarcode), "T1015");
        waitFor(() -> "总篮子：1".equals(text(screen, R.id.tv_total_count)));
    }

    /** Precise position stock: a goods marked short takes its order out of the wave; the rest is confirmed, leaves its positions and is shipped. */
    @Test
    public void precisePickingTakesShortOrdersOut() {
        logIn();
        // Precise position stock and automatic shipping are both on. Marking a shortage then takes
        // the order out, and completion asks to ship.
        PreferenceUtils.setPrefBoolean(context, "Precise_open", true);
        PreferenceUtils.setPrefBoolean(context, "wave_auto_post", true);
        Intent intent = new Intent(context, WavePickingActivity.class);
        intent.putExtra("waveID", "9001");
        intent.putExtra("waveNo", "BC2001");
        intent.putExtra("wavestatus", "1");
        intent.putExtra("waveschemaname", "多品波次");
        // setup() runs the activity through create, start and resume, so the goods rows load as on
        // a real launch.
        WavePickingActivity picking = Robolectric.buildActivity(WavePickingActivity.class, intent).setup().get();
        PickingAdapter lines = (PickingAdapter) adapter(picking, R.id.lv_order);
        waitFor(() -> lines.getCount() == 2);
        assertEquals("策略：多品波次", text(picking, R.id.tv_waveschemaname));
        click(picking, R.id.btn_confirm);
        WavePickingOperationActivity operation = started(picking, WavePickingOperationActivity.class);
        scan(operation.findViewById(R.id.et_barcode), "6901000000011");
        waitFor(() -> text(operation, R.id.tv_goods_position).equals("当前货位:B-02-01"));
        click(operation, R.id.tv_stockout);
        answer("确定标记该货品缺货？", DialogInterface.BUTTON_POSITIVE);
        // showedToast looks through every toast shown so far, so the deletion toast is found even
        // though others follow it.
        waitFor(() -> ShadowToast.showedToast("删除成功"));
        waitForToast("该配货单已完成");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the one-second delay the shipping question comes up. Its positive answer ships the
        // remaining orders.
        answer("波次配货完成，确认将波次中订单自动发货？", DialogInterface.BUTTON_POSITIVE);
        waitFor(operation::isFinishing);
        // Trade 5007, still in the wave, reads tradestatus 8 after shipping.
        assertEquals(8, ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5007").getIntValue("tradestatus"));
        JSONObject wave = WaveMethods.wave(erp.data(), "9001");
        assertEquals("2", wave.getString("status"));
        assertEquals("5008", wave.getJSONArray("removed").getJSONObject(0).getString("trade_id"));
        // The short trade 5008 has lost its wave and keeps tradestatus 5, so it was not shipped.
        assertEquals("", ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5008").getString("wave_id"));
        // stock is compared as a number with a delta of 0, so the left stock must match exactly.
        assertEquals(19, stock("101", "11"), 0);
        assertEquals(50, stock("103", "13"), 0);
        assertEquals(5, ErpServer.find(erp.data().getJSONArray("trades"), "trade_id", "5008").getIntValue("tradestatus"));
    }

    /** Tapping an unpicked goods row of the wave opens picking at that goods. */
    @Test
    public void tappingAGoodsRowStartsPickingAtIt() {
        logIn();
        WavePickingActivity picking = wavePicking("9001", "BC2001", "1");
        String second = ((PickingAdapter) adapter(picking, R.id.lv_order)).getList().get(1).getPosition_name();
        // Tapping list position 2 must open the entry found at index 1 of the adapter's list, the
        // second goods.
        tap(picking.findViewById(R.id.lv_order), 2);
        WavePickingOperationActivity operation = started(picking, WavePickingOperationActivity.class);
        assertEquals("当前货位:" + second, text(operation, R.id.tv_goods_position));
    }

    /** The session ended when a claimed wave was opened: after the new login its frozen trade is still taken out. */
    @Test
    public void frozenTradeTakenOutAfterTheSessionEnded() {
        logIn();
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        // Status "0" opens a claimed wave. Taking out its frozen trade is repeated after the new
        // login forced by the spoiled key.
        wavePicking("9002", "BC2002", "0");
        assertEquals("5012", WaveMethods.wave(erp.data(), "9002").getJSONArray("removed").getJSONObject(0).getString("trade_id"));
    }

    /** Without moving on by itself, the last goods completed by its count while the first still waits leaves the wave open. */
    @Test
    public void wavePickingLastGoodsByCountLeavesTheWaveOpen() {
        // The helper logs in itself, with auto-advance off here.
        WavePickingOperationActivity operation = pickWave9001(false);
        // The right top button moves to the second position by hand, as the check confirms.
        click(operation, R.id.top_btn_right);
        assertEquals("当前货位:B-02-01", text(operation, R.id.tv_goods_position));
        click(operation, R.id.et_goods_downnum);
        // Entering a count of 2 completes the goods at the current position without scanning.
        enterCount("2");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The next-position line points back to the first goods, which still waits, and the wave
        // stays at status 1.
        assertEquals("下一货位：A-01-01X 1", text(operation, R.id.tv_next_position));
        assertEquals("1", WaveMethods.wave(erp.data(), "9001").getString("status"));
    }

    /** A session ended during automatic shipping: the progress closes and the shipping is offered again. */
    @Test
    public void waveShippingAfterTheSessionEnded() {
        // Set before the helper runs, so automatic shipping is on when picking completes.
        PreferenceUtils.setPrefBoolean(context, "wave_auto_post", true);
        WavePickingOperationActivity operation = pickWave9001(true);
        scan(operation.findViewById(R.id.et_barcode), "6901000000011");
        // After the scan, completing by count finishes the wave. The delay then brings up the
        // shipping question.
        click(operation, R.id.tv_tocount);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog ship = question("自动发货");
        // The session is spoiled after the question appears but before it is answered, so the
        // shipping request meets the ended session.
        PreferenceUtils.setPrefString(context, "sessionkey", "ended");
        ship.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The shipping progress dialog must close even though the request failed on the ended
        // session.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        back(operation);
        // Going back offers shipping again, which shows the wave was not shipped.
        question("自动发货");
    }

    /** Sorting of the summary batch K2405010900, once it has loaded. */
    private CheckGoodToWavesActivity sortingBatch() {
        Intent intent = new Intent(context, CheckGoodToWavesActivity.class);
        // The batch key goes in the WaveId extra. It is the same key the cart screen takes as
        // waveLogo.
        intent.putExtra("WaveId", "K2405010900");
        CheckGoodToWavesActivity sorting = Robolectric.buildActivity(CheckGoodToWavesActivity.class, intent).setup().get();
        // Waits for the batch to load, so callers can scan at once.
        settle();
        return sorting;
    }

    /**
     * Logs in, turns precise stock off and sets auto-advance from next. It then opens wave 9001 at
     * status "1", confirms, and returns the operation screen that the confirmation started.
     * Because it logs in itself, callers set any other switch before calling it, as the shipping
     * test does.
     */
    private WavePickingOperationActivity pickWave9001(boolean next) {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "Precise_open", false);
        PreferenceUtils.setPrefBoolean(context, "wave_picking_over_next", next);
        WavePickingActivity picking = wavePicking("9001", "BC2001", "1");
        click(picking, R.id.btn_confirm);
        return started(picking, WavePickingOperationActivity.class);
    }

    /** Wave picking of the given wave, once its two goods rows are listed. */
    private WavePickingActivity wavePicking(String waveId, String waveNo, String status) {
        Intent intent = new Intent(context, WavePickingActivity.class);
        intent.putExtra("waveID", waveId);
        intent.putExtra("waveNo", waveNo);
        intent.putExtra("wavestatus", status);
        WavePickingActivity picking = Robolectric.buildActivity(WavePickingActivity.class, intent).setup().get();
        PickingAdapter lines = (PickingAdapter) adapter(picking, R.id.lv_order);
        // Waits for exactly two goods rows, so the helper only fits waves with two rows, such as
        // 9001 and 9002.
        waitFor(() -> lines.getCount() == 2);
        return picking;
    }

    /** With printing by hand, wave picking asks for the printer's barcode and prints the wave number on that PC's helper. */
    @Test
    public void wavePickingPrintsTheWaveNumber() throws Exception {
        logIn();
        // Manual printing makes the picking screen ask for a printer barcode before anything else.
        PreferenceUtils.setPrefString(context, "business_set_print_pattern", "手动打单");
        PcHelper helper = pcHelper();
        // The first printer's srvport is pointed at the helper's port, so a print for that printer
        // reaches the helper, where printed() can read it.
        erp.data().getJSONArray("printers").getJSONObject(0).put("srvport", String.valueOf(helper.port()));
        Intent intent = new Intent(context, WavePickingActivity.class);
        intent.putExtra("waveID", "9002");
        intent.putExtra("waveNo", "BC2002");
        intent.putExtra("wavestatus", "0");
        WavePickingActivity picking = Robolectric.buildActivity(WavePickingActivity.class, intent).setup().get();
        assertEquals("打印波次号", ((TextView) inDialog(R.id.tv_wave_code)).getText().toString());
        TextView printer = inDialog(R.id.et_barcode);
        scan(printer, "DB09");
        // A barcode with no printer set up is refused with a toast.
        waitForToast("条码DB09未配置打印机");
        // The print icon is clicked before the second scan, and the scan goes into the same
        // barcode field.
        click(picking, R.id.iv_print);
        scan(printer, "DB01");
        // Printing reaches the helper asynchronously, so the test polls until one job has arrived.
        // Its id is the wave number and its printtype is 4.
        waitFor(() -> helper.printed().size() == 1);
        assertEquals("BC2002", helper.printed().get(0).getString("id"));
        assertEquals(4, helper.printed().get(0).getIntValue("printtype"));
    }

    /** The screen that from started last, its intent's extras carried across as Android carries them (in a parcel). */
    private <T extends Activity> T startedAcross(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position is reset to 0, so createFromParcel reads from the start of what
        // writeToParcel wrote.
        parcel.setDataPosition(0);
        // The rebuilt intent holds copies of the extras taken from the parcel. An extra that
        // cannot be parcelled fails here, as it would on a device.
        Intent carried = Intent.CREATOR.createFromParcel(parcel);
        // Returns the parcel to Android's pool once it has been read.
        parcel.recycle();
        T activity = Robolectric.buildActivity(screen, carried).setup().get();
        // Runs the work the new screen posted to the main looper while it started, so callers see
        // its first load.
        shadowOf(getMainLooper()).idle();
        return activity;
    }
}

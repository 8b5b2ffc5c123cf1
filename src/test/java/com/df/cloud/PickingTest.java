/*
 * Robolectric tests that drive the warehouse picking screens (summary, single, cart, sorting and
 * by-order picking) against the in-process `erp` fixture. Each test logs in, sets preferences,
 * launches a screen, scans barcodes and clicks views, then checks the views, the toasts and the
 * ERP data the screens wrote back. Answers from the fixture arrive asynchronously, so checks that
 * depend on them go through `waitFor` or `waitForToast`, and a later screen is reached with
 * `started`. The `cartPicking` helper fixes an order of steps: enable Bluetooth, connect the cart
 * to the socket, scan the cart's address, then wait for `BloothCarUtil.checkOver`. The `box`
 * helper clears recorded toasts after each boxing step.
 */
package com.df.cloud;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.df.cloud.adapter.PickingAdapter;
import com.df.cloud.adapter.SingleAdapter;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.BloothCarUtil;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.UUID;
import java.util.stream.Collectors;

import erp.ErpServer;
import erp.LightTagCart;
import erp.TradeMethods;
import erp.WaveMethods;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Order picking (summary, single), sorting and picking by order. */
public class PickingTest extends AppTestBase {

    /** The summary batch lists its goods by position; picking them one by one ends the batch. */
    @Test
    public void pickingSummaryPicksTheBatchByGoods() {
        logIn();
        PickingActivity summary = launch(PickingActivity.class);
        // An unknown batch comes first, so the not-found toast is checked before HZ01 fills the
        // list.
        scan(summary, R.id.et_barcode, "HZ99");
        waitForToast("汇总单批次不存在：HZ99");
        scan(summary, R.id.et_barcode, "HZ01");
        PickingAdapter lines = (PickingAdapter) adapter(summary, R.id.lv_order);
        // HZ01 has three lines, and the list fills only after the fixture answers, so the test
        // waits rather than asserting at once.
        waitFor(() -> lines.getCount() == 3);
        assertEquals("汇总单批次：HZ01", text(summary, R.id.tv_list));
        assertEquals("A-01-01", lines.getList().get(0).getPosition_name());
        // The three-argument assertEquals compares numbers with a delta of 0, so the first
        // position must need exactly 3 goods.
        assertEquals(3, lines.getList().get(0).getGoods_count(), 0);

        click(summary, R.id.btn_confirm);
        PickingOperationActivity picking = started(summary, PickingOperationActivity.class);
        assertEquals("当前货位：A-01-01", text(picking, R.id.tv_goods_position));
        // 0028 is not the goods at A-01-01, so the scan is refused and nothing is counted.
        scan(picking, R.id.et_barcode, "6901000000028");
        assertEquals(context.getString(R.string.no_match_goods), toast());
        scan(picking, R.id.et_barcode, "6901000000011");
        // One matching scan of 0011 gives a picked count of 1, which leaves 3 − 1 = 2 still
        // needed, as the next line checks.
        waitFor(() -> "1".equals(text(picking, R.id.et_goods_downnum)));
        assertEquals("2", text(picking, R.id.tv_goods_needs_num));
        // tv_tocount moves to the next position even though A-01-01 is not finished.
        click(picking, R.id.tv_tocount);
        assertEquals("当前货位：A-01-02", text(picking, R.id.tv_goods_position));
        scan(picking, R.id.et_barcode, "6901000000028");
        // A single scan of 0028 at A-01-02 is enough to move the screen on to B-02-01.
        waitFor(() -> text(picking, R.id.tv_goods_position).endsWith("B-02-01"));
        click(picking, R.id.tv_tocount);
        assertEquals("该配货单已完成", toast());
        // Advancing the clock one second lets the delayed return to the summary screen run before
        // `started` looks for it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        PickingActivity done = started(picking, PickingActivity.class);
        assertEquals("汇总批次号 HZ01 的配货已完成", text(done, R.id.tv_list));
    }

    /** Picking by position, with the picker registered on the batch's orders first. */
    @Test
    public void pickingSummaryPicksTheBatchByPosition() {
        logIn();
        // These preferences switch the confirm button to picking by position and register the
        // logged-in picker on the batch's orders.
        PreferenceUtils.setPrefString(context, "picking_type", "按货位拣货");
        PreferenceUtils.setPrefBoolean(context, "autorelatedeliverier", true);
        PickingActivity summary = launch(PickingActivity.class);
        scan(summary, R.id.et_barcode, "HZ01");
        waitFor(() -> adapter(summary, R.id.lv_order).getCount() == 3);
        click(summary, R.id.btn_confirm);
        // Registration is answered before the position screen opens. It is checked on the
        // fixture's copy of order T1002.
        waitForToast("登记成功");
        assertEquals("admin", TradeMethods.trade(erp.data(), "T1002").getString("picker"));
        PickingOperationAsPositionActivity picking = started(summary, PickingOperationAsPositionActivity.class);
        RecyclerView goods = picking.findViewById(R.id.lv_position_goods);
        assertEquals("当前货位：A-01-01", text(picking, R.id.tv_goods_position));
        // Only one goods is stored at A-01-01, so the position list has a single row.
        assertEquals(1, goods.getAdapter().getItemCount());
        scan(picking, R.id.et_barcode, "6901000000035");
        assertEquals("当前货位不存在该货品！", toast());
        // Three scans of 0011 use up the 3 needed at A-01-01. 0028 then clears A-01-02, leaving
        // B-02-01 current.
        for (String code : new String[]{"6901000000011", "6901000000011", "6901000000011", "6901000000028"}) {
            scan(picking, R.id.et_barcode, code);
        }
        assertEquals("当前货位：B-02-01", text(picking, R.id.tv_goods_position));
    }

    /** Single picking: each goods shows the orders' slots it goes to; a typed count ends a goods. */
    @Test
    public void singleSummaryPicksIntoTheOrdersSlots() {
        logIn();
        SingleActivity summary = launch(SingleActivity.class);
        scan(summary, R.id.et_barcode, "HZ01");
        SingleAdapter lines = (SingleAdapter) adapter(summary, R.id.lv_order);
        waitFor(() -> lines.getCount() == 3);
        // The layout reads as slot 1 taking two and slot 2 taking one, three in all for the first
        // goods.
        assertEquals("(1)×2,(2)×1", lines.getList().get(0).getGoodslayout());
        click(summary, R.id.btn_confirm);
        SingleOperationActivity picking = started(summary, SingleOperationActivity.class);
        // On the operation screen, a count of one is shown without its "×1".
        assertEquals("(1)×2,(2)", text(picking, R.id.tv_goods_layout));
        // Three scans match the 2 + 1 in the layout. The first goods ends, and the second goods'
        // layout "(2)" is shown.
        for (int i = 0; i < 3; i++) {
            scan(picking, R.id.et_barcode, "6901000000011");
        }
        assertEquals("(2)", text(picking, R.id.tv_goods_layout));
        // A barcode outside the batch gives the no-match toast and changes nothing.
        scan(picking, R.id.et_barcode, "6909999999999");
        assertEquals(context.getString(R.string.no_match), toast());
        scan(picking, R.id.et_barcode, "6901000000028");
        // Scanning 0028 ends the second goods, and the third goods puts all three of its items
        // into slot 1.
        assertEquals("(1)×3", text(picking, R.id.tv_goods_layout));
        click(picking, R.id.et_goods_downnum);
        Dialog count = ShadowDialog.getLatestDialog();
        // Typing 5 is above the 3 still to pick for this goods, so it is refused. Typing 3 then
        // ends the goods and the batch.
        type(count, R.id.et_count, "5");
        count.findViewById(R.id.btn_ok).performClick();
        assertEquals("输入数量不能大于待配货量", toast());
        type(count, R.id.et_count, "3");
        count.findViewById(R.id.btn_ok).performClick();
        assertEquals("该配货单已完成", toast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        SingleActivity done = started(picking, SingleActivity.class);
        assertEquals("汇总批次号 HZ01 的配货已完成", text(done, R.id.tv_list));
    }

    /** The picker's registration answered in XML opens the picking screens as a JSON answer does. */
    @Test
    public void registrationAnsweredInXmlOpensThePickingScreens() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "autorelatedeliverier", true);
        // The operator upload method is answered in XML. Each of the three screens must still open
        // after registration.
        erp.answerInXml("wdgj.pda.operator.upload");
        SingleActivity single = launch(SingleActivity.class);
        scan(single, R.id.et_barcode, "HZ01");
        waitFor(() -> adapter(single, R.id.lv_order).getCount() == 3);
        click(single, R.id.btn_confirm);
        waitForToast("登记成功");
        // The picker is written to the fixture's order even though the answer came as XML.
        assertEquals("admin", TradeMethods.trade(erp.data(), "T1002").getString("picker"));
        started(single, SingleOperationActivity.class);

        PickingActivity summary = launch(PickingActivity.class);
        scan(summary, R.id.et_barcode, "HZ01");
        waitFor(() -> adapter(summary, R.id.lv_order).getCount() == 3);
        click(summary, R.id.btn_confirm);
        started(summary, PickingOperationActivity.class);

        TradeActivity trade = launch(TradeActivity.class);
        scan(trade, R.id.et_barcode, "T1002");
        waitFor(() -> "订单号：T1002".equals(text(trade, R.id.tv_list)));
        click(trade, R.id.btn_confirm);
        started(trade, TradeOperationActivity.class);
    }

    /**
     * Single picking with a light-tag cart in a warehouse of precise positions: each scan lights
     * the slots of its goods, and the picked counts leave their positions at the end.
     */
    @Test
    public void singleSummaryPicksWithTheLightTagCart() throws IOException {
        ErpServer.find(erp.data().getJSONArray("warehouses"), "warehouse_id", 1).put("bforcepositionstock", "1");
        // The argument is the number of tags. Two tags cover both slots of HZ01, while the one-tag
        // cart in the next test leaves slot 2 silent.
        LightTagCart cart = new LightTagCart(2);
        SingleOperationBloothActivity picking = cartPicking(cart);
        scan(picking, R.id.et_barcode, "6901000000035");
        // 0035 is not the current goods, so no tag is lit.
        assertEquals(context.getString(R.string.no_match_goods), toast());
        scan(picking, R.id.et_barcode, "6901000000011");
        // The first goods lights slot 1 with 2 and slot 2 with 1, matching its layout
        // "(1)×2,(2)×1".
        waitFor(() -> cart.count(1) == 2 && cart.count(2) == 1);
        for (String code : new String[]{"6901000000011", "6901000000011", "6901000000028"}) {
            scan(picking, R.id.et_barcode, code);
        }
        cart.hold(); // the last goods is scanned faster than the cart answers: its counts go up once
        for (int scans = 0; scans < 3; scans++) {
            scan(picking, R.id.et_barcode, "6901000000035");
        }
        cart.answer();
        // After the held scans are answered, slot 1 shows 3, the count the third goods needs.
        waitFor(() -> cart.count(1) == 3);
        waitFor(() -> {
            // The clock moves only after the cart has answered everything, so the screen's timers
            // never run ahead of replies still in flight.
            if (cartAnswered()) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            return picking.isFinishing();
        });
        assertEquals(5, cart.color(2)); // no lamp tap: slot 2 went out when the cable lit slot 1
        assertEquals(17, stock("101", "11"), 0);
        assertEquals(7, stock("102", "12"), 0);
        assertEquals(47, stock("103", "13"), 0);
        started(picking, SingleActivity.class);
    }

    /** A tag the cart lacks doesn't light: the scan is taken back. */
    @Test
    public void cartTagThatDoesNotLightTakesTheScanBack() throws IOException {
        // The self-check of a one-tag cart reports slot 2 as silent before any scan.
        SingleOperationBloothActivity picking = cartPicking(new LightTagCart(1));
        assertEquals("以下格子的标签无响应：2", toast());
        scan(picking, R.id.et_barcode, "6901000000011");
        waitFor(() -> {
            if (cartAnswered()) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            return "标签亮灯失败，请重新扫描".equals(toast());
        });
        // The picked count stays 0 and the need stays 3 (2 + 1), showing that the failed lighting
        // undid the scan.
        assertEquals("0", text(picking, R.id.et_goods_downnum));
        assertEquals("3", text(picking, R.id.tv_goods_needs_num));
    }

    /**
     * The cart screen of summary HZ01, as the single summary opens it with picking by cart set:
     * Bluetooth switched on at its request, the cart's address scanned, its self-check over.
     */
    private SingleOperationBloothActivity cartPicking(LightTagCart cart) throws IOException {
        logIn();
        // With this preference the single summary's confirm button opens the cart screen, as the
        // button text checks.
        PreferenceUtils.setPrefBoolean(context, "wave_single_blooth", true);
        SingleActivity summary = launch(SingleActivity.class);
        assertEquals("电子标签小车拣货", text(summary, R.id.btn_confirm));
        scan(summary, R.id.et_barcode, "HZ01");
        waitFor(() -> adapter(summary, R.id.lv_order).getCount() == 3);
        click(summary, R.id.btn_confirm);
        SingleOperationBloothActivity picking = started(summary, SingleOperationBloothActivity.class);
        // The cart screen asks for Bluetooth through an activity result. The adapter must be
        // enabled before RESULT_OK is delivered.
        ShadowActivity.IntentForResult enable = shadowOf(picking).getNextStartedActivityForResult();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(picking).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // The socket is kept in `cartSocket` and is made for the same address that is scanned
        // below.
        cartSocket = bluetooth.getRemoteDevice("00:11:22:AA:BB:CC").createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The cart reads what the app writes to the socket and feeds its replies into the socket's
        // input.
        cart.connect(shadowOf(cartSocket).getOutputStreamSink(), shadowOf(cartSocket).getInputStreamFeeder());
        // Scanning the address into the Bluetooth dialog starts the connection and the cart's
        // self-check.
        scan(picking.bloothDialog.findViewById(R.id.et_barcode), "00:11:22:AA:BB:CC");
        // the clock moves once the cart has answered all it was sent (a cart answers at once)
        waitFor(() -> {
            if (cartAnswered()) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            return BloothCarUtil.checkOver;
        });
        return picking;
    }

    /** Sorting a summary batch: each scanned goods is told the slot of the order it goes to. */
    @Test
    public void sortingTellsEachGoodsItsOrdersSlot() {
        logIn();
        SortingActivity sorting = launch(SortingActivity.class);
        // An unknown batch or cart number gives the not-found toast first.
        scan(sorting, R.id.et_barcode1, "HZ09");
        waitForToast("汇总单批次或拣货车不存在：HZ09");
        scan(sorting, R.id.et_barcode1, "HZ01");
        waitFor(() -> "汇总批次：HZ01".equals(text(sorting, R.id.tv_list)));
        // Each row lists the goods scanned, the slot expected and the order it belongs to. 0011
        // goes to T1001 twice and then to T1002, so T1001 takes two of 0011.
        String[][] scans = {{"6901000000011", "1 号位", "T1001"}, {"6901000000028", "2 号位", "T1002"},
                {"6901000000011", "1 号位", "T1001"}, {"6901000000011", "2 号位", "T1002"}};
        for (String[] s : scans) {
            scan(sorting, R.id.et_barcode2, s[0]);
            assertEquals(s[1], text(sorting, R.id.tv_goods_printpos));
            assertEquals(s[2], text(sorting, R.id.tv_goods_tradeno));
        }
        // All of 0028 is already sorted, so another scan only gives a toast.
        scan(sorting, R.id.et_barcode2, "6901000000028");
        assertEquals("当前货品已拣货完成", toast());
        // Three scans of 0035 end the batch. The last order sorted shows the logistics number
        // YT1001.
        for (int i = 0; i < 3; i++) {
            scan(sorting, R.id.et_barcode2, "6901000000035");
        }
        assertEquals("分拣已完成", text(sorting, R.id.tv_list));
        assertEquals("YT1001", text(sorting, R.id.tv_goods_postid));
    }

    /** Sorting a wave's cart with shipping on: each order sorted in full is shipped. */
    @Test
    public void sortingAWaveCartShipsEachSortedOrder() {
        logIn();
        // Attaching cart LJC01 to wave 9001 lets the cart's number be scanned to open the wave.
        WaveMethods.wave(erp.data(), "9001").put("cart", "LJC01");
        // Shipping after sorting is switched on, with printing after the second sort.
        PreferenceUtils.setPrefBoolean(context, "wave_sort_post_type", true);
        PreferenceUtils.setPrefString(context, "business_set_twice_print_opp", "二次分拣完成后打印");
        SortingActivity sorting = launch(SortingActivity.class);
        scan(sorting, R.id.et_barcode1, "LJC01");
        waitFor(() -> "拣货车：LJC01".equals(text(sorting, R.id.tv_list)));
        // Loading the cart changes the wave's status in the fixture, and the test waits for that
        // change.
        waitFor(() -> "3".equals(WaveMethods.wave(erp.data(), "9001").getString("status")));
        scan(sorting, R.id.et_barcode2, "6901000000011");
        assertEquals("1 号位", text(sorting, R.id.tv_goods_printpos));
        // One scan of 0011 completes T1007, which is shipped and reaches status 8. T1008 stays at
        // 5.
        waitForToast("发货成功");
        assertEquals(8, TradeMethods.trade(erp.data(), "T1007").getIntValue("tradestatus"));
        assertEquals(5, TradeMethods.trade(erp.data(), "T1008").getIntValue("tradestatus"));
        // 0028 is not in this wave.
        scan(sorting, R.id.et_barcode2, "6901000000028");
        assertEquals(context.getString(R.string.no_match), toast());
        scan(sorting, R.id.et_barcode2, "6901000000035");
        // Two scans of 0035 fill slot 2 and complete T1008, which is then shipped as well.
        scan(sorting, R.id.et_barcode2, "6901000000035");
        assertEquals("2 号位", text(sorting, R.id.tv_goods_printpos));
        waitFor(() -> TradeMethods.trade(erp.data(), "T1008").getIntValue("tradestatus") == 8);
        assertEquals("分拣已完成", text(sorting, R.id.tv_list));
    }

    /**
     * Picking by order with boxing set on its settings screen: a refunded order is held back, a
     * logistics number opens its order, the picked goods go into numbered boxes; with simple split
     * set, goods registered short in full are left out.
     */
    @Test
    public void tradePickingBoxesTheOrdersGoods() {
        logIn();
        TradeActivity trade = launch(TradeActivity.class);
        // The menu item opens the settings screen, and its changes apply to the screens opened
        // afterwards.
        menu(trade, R.id.ll_picking_car);
        TradeInstallActivity settings = started(trade, TradeInstallActivity.class);
        click(settings, R.id.ll_to_boxbussiness);
        click(settings, R.id.ll_box_format);
        ListView formats = ShadowDialog.getLatestDialog().findViewById(R.id.lv_pick);
        // The second format generates box codes from the order number and a sequence number, as in
        // T1001-1.
        shadowOf(formats).performItemClick(1);
        assertEquals("订单号-序号（自动生成）", text(settings, R.id.tv_box_format));
        click(settings, R.id.ll_order_split);
        click(settings, R.id.cb_simple_split);

        scan(trade, R.id.et_barcode, "T9999");
        waitForToast("订单不存在：T9999");
        // Order T1004 has a refunded goods, so confirming asks first. Cancelling clears the list.
        scan(trade, R.id.et_barcode, "T1004");
        waitFor(() -> adapter(trade, R.id.lv_order).getCount() == 2);
        click(trade, R.id.btn_confirm);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_des) != null);
        assertEquals("订单T1004存在退款货品：保温杯确认继续吗？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_des)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
        assertEquals(0, adapter(trade, R.id.lv_order).getCount());

        // Scanning the logistics number opens order T1001.
        scan(trade, R.id.et_barcode, "YT1001");
        waitFor(() -> "单号：YT1001".equals(text(trade, R.id.tv_list)));
        click(trade, R.id.btn_confirm);
        TradeOperationActivity picking = started(trade, TradeOperationActivity.class);
        scan(picking, R.id.et_barcode, "6901000000011");
        // Two scans of 0011 finish the first position and move the screen to B-02-01.
        scan(picking, R.id.et_barcode, "6901000000011");
        assertEquals("当前货位:B-02-01", text(picking, R.id.tv_goods_position));
        // Passing null keeps the suggested code, which becomes T1001-1 as the log later shows.
        box(picking, null, "装箱成功");
        click(picking, R.id.tv_tocount);
        assertEquals("该物流单号已配货完成", toast());
        // A box code that was already used is refused, while T1001-3 is accepted.
        box(picking, "T1001-1", "箱码T1001-1已使用");
        box(picking, "T1001-3", "装箱成功");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TradeActivity done = started(picking, TradeActivity.class);
        JSONObject t = TradeMethods.trade(erp.data(), "T1001");
        // The order's log gains its entries asynchronously, so the test waits for all four before
        // reading them.
        waitFor(() -> t.getJSONArray("log").size() == 4);
        assertEquals("[开始按单拣货（PDA）, PDA装箱：T1001-1, PDA装箱：T1001-3, PDA已配货]",
                String.valueOf(t.getJSONArray("log").stream().map(e -> ((JSONObject) e).getString("content")).collect(Collectors.toList())));
        // The second box, T1001-3, holds 3 of its first goods.
        assertEquals(3, t.getJSONArray("boxes").getJSONObject(1).getJSONArray("goods").getJSONObject(0).getIntValue("num"));
        // simple split (set above, read by the next screen): the goods registered short in full (帆布包) are left out
        scan(done, R.id.et_barcode, "T1002");
        // Of T1002's two goods, only one is left once the short goods is dropped.
        waitFor(() -> adapter(done, R.id.lv_order).getCount() == 1);
    }

    /** An order found by its logistics number, a goods marked picked, then reset: the mark is gone. */
    @Test
    public void tradeResetForgetsTheMarksOfAnOrderFoundByItsLogisticsNumber() {
        logIn();
        TradeActivity trade = launch(TradeActivity.class);
        scan(trade, R.id.et_barcode, "YT1001");
        waitFor(() -> "单号：YT1001".equals(text(trade, R.id.tv_list)));
        ListView list = trade.findViewById(R.id.lv_order);
        // A long click on the row opens the goods menu, where tv_mark marks the goods as picked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_mark).performClick();
        // Marking sets the first goods' picked count to its full 2.
        assertEquals(2, ((TradeGoods) adapter(list).getItem(0)).getGoods_downcount(), 0);
        // The menu item clears the loaded order. Scanning it again shows picked counts back at 0.
        menu(trade, R.id.ll_picking_car);
        assertEquals(0, adapter(list).getCount());
        scan(trade, R.id.et_barcode, "YT1001");
        waitFor(() -> adapter(list).getCount() == 2);
        assertEquals(0, ((TradeGoods) adapter(list).getItem(0)).getGoods_downcount(), 0);
    }

    /** Picking by order from its goods list, shipped when picked in full. */
    @Test
    public void tradeListPickingShipsThePickedOrder() {
        logIn();
        // With scanned-goods picking off, confirm opens the list screen, and finishing the picking
        // ships the order.
        PreferenceUtils.setPrefBoolean(context, "trade_scaned_goods_picking", false);
        PreferenceUtils.setPrefBoolean(context, "TRADE_POST_BY_FINISH", true);
        TradeActivity trade = launch(TradeActivity.class);
        scan(trade, R.id.et_barcode, "T1002");
        waitFor(() -> "订单号：T1002".equals(text(trade, R.id.tv_list)));
        click(trade, R.id.btn_confirm);
        TradeListPickingActivity picking = started(trade, TradeListPickingActivity.class);
        assertEquals(2, adapter(picking, R.id.lv_order).getCount());
        // 0035 is not in T1002, so it is refused.
        scan(picking, R.id.et_barcode, "6901000000035");
        assertEquals("该货品不属于当前订单", toast());
        scan(picking, R.id.et_barcode, "6901000000028");
        // One scan each of T1002's two goods completes the order.
        scan(picking, R.id.et_barcode, "6901000000011");
        assertEquals("该订单已配货完成", toast());
        // After the clock moves, the order is shipped and the fixture's T1002 reaches status 8.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForToast("发货成功");
        assertEquals(8, TradeMethods.trade(erp.data(), "T1002").getIntValue("tradestatus"));
        started(picking, TradeActivity.class);
    }

    /** With the goods flag shown, the flag has its own line and leaves the batch line alone. */
    @Test
    public void tradeListPickingShowsTheGoodsFlagOnItsOwnLine() {
        logIn();
        PreferenceUtils.setPrefBoolean(context, "trade_scaned_goods_picking", false);
        // With the goods flag preference on, each row shows the goods' flag.
        PreferenceUtils.setPrefBoolean(context, "goods_flag", true);
        TradeActivity trade = launch(TradeActivity.class);
        scan(trade, R.id.et_barcode, "T1001");
        waitFor(() -> adapter(trade, R.id.lv_order).getCount() == 2);
        click(trade, R.id.btn_confirm);
        TradeListPickingActivity picking = started(trade, TradeListPickingActivity.class);
        // Row 1 is the cable (数据线). Its flag appears on its own line and its batch line stays
        // hidden.
        View cable = row(picking.findViewById(R.id.lv_order), 1);
        assertEquals("数据线", text(cable, R.id.tv_goods_name));
        assertEquals("货品标记：热销", text(cable, R.id.tv_goods_flag));
        assertEquals(View.GONE, cable.findViewById(R.id.tv_batch).getVisibility());
    }

    /** A goods marked short is registered and skipped; the order marked short is frozen and held back. */
    @Test
    public void tradePickingMarksGoodsShortAndFreezesTheOrder() {
        logIn();
        TradeActivity trade = launch(TradeActivity.class);
        scan(trade, R.id.et_barcode, "T1001");
        waitFor(() -> adapter(trade, R.id.lv_order).getCount() == 2);
        click(trade, R.id.btn_confirm);
        TradeOperationActivity picking = started(trade, TradeOperationActivity.class);
        click(picking, R.id.tv_stockout);
        // Marking the goods registers it short, uploads the shortage and moves the screen to the
        // next position.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_sign_goods).performClick();
        waitForToast("缺货上传成功！");
        assertEquals("当前货位:B-02-01", text(picking, R.id.tv_goods_position));
        JSONArray lacks = erp.data().getJSONArray("lacktrades");
        // The last entry of lacktrades is the one just uploaded, for spec 1011 with 2 short.
        JSONObject lack = lacks.getJSONObject(lacks.size() - 1);
        assertEquals("T1001", lack.getString("tradeno"));
        assertEquals("1011", lack.getJSONArray("goodslist").getJSONObject(0).getString("specid"));
        assertEquals(2, lack.getJSONArray("goodslist").getJSONObject(0).getIntValue("lackcount"));

        click(picking, R.id.tv_stockout);
        // Marking the order short freezes it, with the reason shown below.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_delete_goods).performClick();
        waitForToast("订单冻结成功");
        assertEquals("PDA标记缺货", TradeMethods.trade(erp.data(), "T1001").getString("freezereason"));
        TradeActivity again = started(picking, TradeActivity.class);
        scan(again, R.id.et_barcode, "T1001");
        waitFor(() -> adapter(again, R.id.lv_order).getCount() == 2);
        click(again, R.id.btn_confirm);
        // Reopening the frozen order asks for confirmation and shows the freeze reason.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_des) != null);
        assertEquals("订单T1001已冻结：PDA标记缺货确认继续吗？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_order_des)).getText().toString());
    }

    /** Boxes what was picked since the last box, under the suggested code or the one given. */
    private void box(Activity picking, String code, String answer) {
        // Confirm opens the box dialog. A null code leaves the suggested code in place.
        click(picking, R.id.btn_confirm);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (code != null) {
            type(dialog, R.id.et_barcode, code);
        }
        dialog.findViewById(R.id.tv_sure).performClick();
        waitForToast(answer);
        // Clearing the recorded toasts keeps this answer from satisfying the next toast check.
        ShadowToast.reset();
    }

}

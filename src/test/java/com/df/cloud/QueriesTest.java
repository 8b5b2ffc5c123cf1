/*
 * Drives the goods, position, batch, serial-number and order query screens, the shortage
 * statistics and order freezing under Robolectric, checking what each screen shows and what the
 * server data holds. Each test logs in, launches a screen, feeds codes through scan() or dialogs,
 * and waits for the asynchronous result before asserting. Server-side effects are read through
 * erp.data(), goods() and trade(). Settings screens are changed and then applied by pausing and
 * resuming the query screen's own controller.
 */
package com.df.cloud;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.df.cloud.adapter.WarehouseGoodsRecycAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.bean.OrderBean;
import com.df.cloud.bean.RecordFlagInfos;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.SnInfoBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.capture.OpenCameraActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Goods, position, batch, serial-number and order queries, shortages and freezing. */
public class QueriesTest extends AppTestBase {

    @Test
    public void goodsQueryShowsScannedGoodsInTheWarehouse() {
        // Uses the default login and warehouse; 101 has 25 in stock there and no alias, so the
        // alias label stays empty after its colon.
        logIn();
        HPQueryActivity screen = launch(HPQueryActivity.class);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("保温杯"));
        assertEquals("A-01-01", text(screen, R.id.tv_goods_position));
        assertEquals("25", text(screen, R.id.tv_goods_totalnum));
        assertEquals("别名:", text(screen, R.id.tv_goods_name2));
        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("帆布包"));
        // The second scan replaces the first goods, so the stock, name and alias show goods 102.
        assertEquals("8", text(screen, R.id.tv_goods_totalnum));
        assertEquals("别名:手提帆布袋", text(screen, R.id.tv_goods_name2));
        scan(screen, R.id.et_barcode, "6909999999999");
        waitForToast("货品不存在: 6909999999999");
    }

    /** Types text into the field of the dialog shown last and clicks its button. */
    private void answerDialog(int field, String text, int button) {
        // Writes straight into the dialog's field and clicks the given button, then idles the main
        // looper so the posted work and any following toast run before the caller asserts.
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
        // The flag reads 无 until a flag is chosen; waiting on it makes sure the goods has loaded
        // before editing.
        waitFor(() -> text(screen, R.id.tv_flag).equals("无"));
        click(screen, R.id.tv_update_weight);
        answerDialog(R.id.et_weight, "420", R.id.btn_ok);
        // The new weight is sent to the server and stored as the string 420 on goods 101.
        waitFor(() -> "420".equals(goods("101").getString("weight")));
        click(screen, R.id.tv_update_remark);
        answerDialog(R.id.et_count, "易碎轻放", R.id.btn_ok);
        click(screen, R.id.tv_positionremark_edit);
        answerDialog(R.id.et_count, "靠墙一层", R.id.btn_ok);
        click(screen, R.id.tv_update_flag);
        ListView flags = ShadowDialog.getLatestDialog().findViewById(R.id.lv_goods);
        // Flag row 0 is stored as flagid 1 and shows as 热销 on the next query.
        flags.performItemClick(null, 0, 0);
        waitFor(() -> "1".equals(goods("101").getString("flagid")));

        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("帆布包"));
        // Goods 102 shows an empty remark, so the remark typed for 101 belongs to that goods alone
        // and is not left over on screen.
        assertEquals("", text(screen, R.id.tv_remark));
        scan(screen, R.id.et_barcode, "6901000000011");
        // Querying 101 again shows everything read back from the server: the weight with a g
        // suffix, the flag, the remark and the position remark.
        waitFor(() -> text(screen, R.id.tv_weight).equals("420g") && text(screen, R.id.tv_flag).equals("热销"));
        assertEquals("易碎轻放", text(screen, R.id.tv_remark));
        assertEquals("靠墙一层", text(screen, R.id.tv_goods_positionremark));
    }

    @Test
    public void goodsQueryAddsAnAuxiliaryBarcodeThatThenFindsTheGoods() {
        logIn();
        HPQueryActivity screen = launch(HPQueryActivity.class);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("保温杯"));
        click(screen, R.id.ll_add_fzbarcode);
        // A barcode already used by another goods is refused, and the toast names it.
        answerDialog(R.id.et_barcode, "6901000000028", R.id.tv_sure);
        waitForToast("条码已存在: 6901000000028");
        click(screen, R.id.ll_add_fzbarcode);
        // The add dialog shows the goods' unit, 个.
        assertEquals("个", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_unit)).getText().toString());
        answerDialog(R.id.et_barcode, "A101", R.id.tv_sure);
        waitForToast("新增成功");

        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("帆布包"));
        // The lowercase a101 still finds goods 101, whose auxiliary barcode was stored as A101.
        scan(screen, R.id.et_barcode, "a101");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("保温杯"));
        assertEquals("6901000000118,A101", text(screen, R.id.tv_goods_fzbarcode));
    }

    @Test
    public void goodsQueryTakesAPictureThatTheGoodsThenShows() {
        logIn();
        // upload_goods_picture enables the camera button; taking a picture before any goods is
        // found is refused.
        com.df.cloud.util.PreferenceUtils.setPrefBoolean(context, "upload_goods_picture", true);
        HPQueryActivity screen = launch(HPQueryActivity.class);
        click(screen, R.id.tv_take_picture);
        assertEquals("请先定位货品！", toast());
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("保温杯"));
        click(screen, R.id.iv_goods_image);
        waitForToast("该货品没有图片");

        click(screen, R.id.tv_take_picture);
        OpenCameraActivity camera = started(screen, OpenCameraActivity.class);
        // The camera screen starts the system image capture for a result; the test answers it with
        // an 8 by 8 bitmap in the data extra, where capture intents put their thumbnail.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, photo);
        waitForToast("上传成功！");
        // The upload stores a non-empty picture reference on goods 101.
        assertEquals(true, goods("101").getString("pic").length() > 0);

        // Clicking the image while the upload's loading dialog is still the latest dialog would
        // find the wrong dialog, so the test waits for it to close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(screen, R.id.iv_goods_image);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.iv_goods) != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("保温杯", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void goodsQuerySettingsChooseTheSearchTypeAndTheShownBlocks() {
        logIn();
        // The controller is kept so the same screen can be paused and resumed after the settings
        // change; the resume applies the new settings.
        ActivityController<HPQueryActivity> query = Robolectric.buildActivity(HPQueryActivity.class).setup();
        HPQueryActivity screen = query.get();
        click(screen, R.id.top_btn_right);
        HpQueryInstallActivity settings = started(screen, HpQueryInstallActivity.class);
        click(settings, R.id.ll_seach_type);
        // Picks search by goods name, so the field's hint changes and a typed name such as 帆布
        // finds the goods.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_goods_name).performClick();
        RecyclerView groups = settings.findViewById(R.id.goodsInfoRecycleview);
        // Toggling the checkbox of group 1 hides the weight block while the flag block stays
        // shown.
        groups.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkBox).performClick();
        assertEquals("货品名称", text(settings, R.id.tv_searchtype));
        settings.finish();

        query.pause().resume();
        assertEquals("输入货品名称", ((TextView) screen.findViewById(R.id.et_barcode)).getHint().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_weight).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_flag).getVisibility());
        scan(screen, R.id.et_barcode, "帆布");
        waitFor(() -> text(screen, R.id.tv_goods_name).contains("帆布包"));
        assertEquals("G102", text(screen, R.id.tv_goods_no));
    }

    @Test
    public void goodsQueryShowsEveryWarehouseWhenSetTo() {
        logIn();
        ActivityController<HPQueryActivity> query = Robolectric.buildActivity(HPQueryActivity.class).setup();
        HPQueryActivity screen = query.get();
        click(screen, R.id.top_btn_right);
        HpQueryInstallActivity settings = started(screen, HpQueryInstallActivity.class);
        // ll_check_position turns on the per-warehouse list, so a query shows one row for each
        // warehouse that holds the goods.
        click(settings, R.id.ll_check_position);
        settings.finish();
        query.pause().resume();
        scan(screen, R.id.et_barcode, "6901000000011");
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("主仓库", ((TextView) first.itemView.findViewById(R.id.tv_warehouse_name)).getText().toString());
        assertEquals("25", ((TextView) first.itemView.findViewById(R.id.tv_goods_totalnum)).getText().toString());
        // The second row is read from the adapter data rather than a view, since it may not have
        // been laid out.
        GoodsWarehouse second = ((WarehouseGoodsRecycAdapter) list.getAdapter()).getData().get(1);
        assertEquals("二号仓", second.getWarehouse_name());
        assertEquals(12, second.getStock(), 0);
    }

    @Test
    public void positionQueryShowsTheGoodsThereAndReleasesAndSetsCapacity() {
        logIn();
        HWQueryActivity screen = launch(HWQueryActivity.class);
        scan(screen, R.id.et_barcode, "Z-99");
        waitForToast("货位不存在: Z-99");
        scan(screen, R.id.et_barcode, "A-01-02");
        waitFor(() -> text(screen, R.id.tv_list).equals("当前货位：A-01-02"));
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        assertEquals(2, goods.getAdapter().getCount());
        // A-01-02 is a picking position holding two goods; row 0 is 帆布包.
        assertEquals("拣货货位", text(screen, R.id.tv_goods_goodstype));
        assertEquals("帆布包", ((TextView) row(goods, 0).findViewById(R.id.tv_goods_name)).getText().toString());

        click(screen, R.id.top_btn_right);
        // Release needs at least one selected row.
        assertEquals("请先选择要释放的货品", toast());
        row(goods, 0).findViewById(R.id.ll_item).performClick();
        click(screen, R.id.top_btn_right);
        // Row 0 still has stock, so its release is refused by the server.
        waitForToast("货位上还有库存，不能释放");
        // Clicking row 0 again clears its selection, and row 1, with no stock left, is selected
        // alone.
        row(goods, 0).findViewById(R.id.ll_item).performClick();
        row(goods, 1).findViewById(R.id.ll_item).performClick();
        int stockRows = erp.data().getJSONArray("stock").size();
        click(screen, R.id.top_btn_right);
        waitForToast("释放货位成功");
        assertEquals(1, goods.getAdapter().getCount());
        // Releasing removes that goods' stock record for the position, so the stock array shrinks
        // by one.
        assertEquals(stockRows - 1, erp.data().getJSONArray("stock").size());

        row(goods, 0).findViewById(R.id.ll_slide).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog capacity = ShadowDialog.getLatestDialog();
        // The lower bound goes in et_down_count and the upper in et_up_count, then the dialog is
        // confirmed.
        type(capacity, R.id.et_down_count, "2");
        answerDialog(R.id.et_up_count, "30", R.id.btn_ok);
        waitForToast("库容设置成功！");
        JSONObject bound = erp.data().getJSONArray("stock").getJSONObject(1);
        assertEquals("12", bound.getString("position_id"));
        assertEquals("30", bound.getString("maxcapacity"));
        // The stock record at index 1, for position 12, gets 30 as its maximum and 2 as its
        // warning capacity.
        assertEquals("2", bound.getString("warningcapacity"));
    }

    /** A position that is not found drops the goods of the position before. */
    @Test
    public void positionQueryDropsTheGoodsOfThePositionBefore() {
        logIn();
        HWQueryActivity screen = launch(HWQueryActivity.class);
        scan(screen, R.id.et_barcode, "A-01-02");
        ListView goods = screen.findViewById(R.id.lv_hw_goods);
        waitFor(() -> goods.getAdapter().getCount() == 2);
        scan(screen, R.id.et_barcode, "Z-99");
        assertEquals("货位不存在: Z-99", toast());
        // A failed position lookup empties the list instead of leaving the goods of A-01-02
        // showing.
        assertEquals(0, goods.getAdapter().getCount());
    }

    @Test
    public void batchQueryListsTheBatchesOfTheGoodsInTheWarehouse() {
        logIn();
        HpBatchQueryActivity screen = launch(HpBatchQueryActivity.class);
        scan(screen, R.id.et_barcode, "6909999999999");
        waitForToast("货品不存在: 6909999999999");
        scan(screen, R.id.et_barcode, "6901000000035");
        waitFor(() -> text(screen, R.id.tv_goods_name).equals("数据线"));
        RecyclerView list = screen.findViewById(R.id.recycleview_goods_sn);
        java.util.List<?> batches = ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
        // Goods 103 has two batches here; the second is B2403 with 20 in stock, kept as a string.
        assertEquals(2, batches.size());
        assertEquals("B2403", ((BatchinfoBean) batches.get(1)).getBatchNo());
        assertEquals("20", ((BatchinfoBean) batches.get(1)).getBatchStock());
        assertEquals("G103", text(screen, R.id.tv_goods_no));
    }

    @Test
    public void serialNumberQueryListsTheSerialsOfTheGoodsOrOfTheScannedSerial() {
        logIn();
        HpSnQueryActivity screen = launch(HpSnQueryActivity.class);
        scan(screen, R.id.et_barcode, "SN404");
        waitForToast("货品或序列号不存在: SN404");
        // A serial number finds its goods, and the list then shows every serial of that goods, not
        // only the scanned one.
        scan(screen, R.id.et_barcode, "SN1021002");
        waitFor(() -> text(screen, R.id.tv_goods_name).equals("帆布包"));
        assertEquals("6901000000028", text(screen, R.id.tv_goods_barcode));
        assertEquals("A-01-02", text(screen, R.id.tv_position));
        RecyclerView list = screen.findViewById(R.id.recycleview_goods_sn);
        java.util.List<?> serials = ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData();
        assertEquals(2, serials.size());
        assertEquals("SN1021001", ((SnInfoBean) serials.get(0)).getSn());
        assertEquals("样品", ((SnInfoBean) serials.get(1)).getRemark());
    }

    @Test
    public void orderQueryShowsTheOrderFoundByItsNumberOrWaybill() {
        logIn();
        TradeQueryActivity screen = launch(TradeQueryActivity.class);
        scan(screen, R.id.et_barcode, "T9999");
        waitForToast("订单不存在：T9999");
        scan(screen, R.id.et_barcode, "T1002");
        // An order number fills the header with 订单号, while a waybill number below fills it with
        // 单号.
        waitFor(() -> text(screen, R.id.tv_list).equals("订单号：T1002"));
        assertEquals("收件人：李四", text(screen, R.id.tv_recipient));
        assertEquals("客服备注：送礼品袋", text(screen, R.id.tv_customer_servicer_mark));
        ListView lines = screen.findViewById(R.id.lv_order);
        assertEquals(2, adapter(lines).getCount());
        scan(screen, R.id.et_barcode, "YT1003");
        waitFor(() -> text(screen, R.id.tv_list).equals("单号：YT1003"));
        assertEquals("已冻结", text(screen, R.id.tv_trade_tag));
        // The ListView's adapter includes its header views, so the first goods line sits after
        // getHeaderViewsCount positions.
        TradeGoods first = (TradeGoods) lines.getAdapter().getItem(lines.getHeaderViewsCount());
        assertEquals("数据线", first.getGoods_name());
    }

    /** An order of twelve goods lines: the first page shows ten, load-more the other two, a new scan the first ten again. */
    @Test
    public void orderQueryLoadsTheNextPageOfGoodsLines() {
        logIn();
        JSONArray goods = trade("T1002").getJSONArray("goods");
        while (goods.size() < 12) {
            goods.add(goods.getJSONObject(0).clone());
        }
        goods.getJSONObject(11).put("count", 7);
        TradeQueryActivity screen = launch(TradeQueryActivity.class);
        scan(screen, R.id.et_barcode, "T1002");
        ListView lines = screen.findViewById(R.id.lv_order);
        // The first page holds 10 lines; the last adapter item is a footer whose first child loads
        // the next page.
        assertEquals(10, adapter(lines).getCount());
        View footer = lines.getAdapter().getView(lines.getAdapter().getCount() - 1, null, lines);
        ((ViewGroup) footer).getChildAt(0).performClick();
        settle();
        // The load-more adds the other 2 lines, giving 12.
        assertEquals(12, adapter(lines).getCount());
        click(screen, R.id.top_btn_right);
        // After top_btn_right the line given a count of 7, last before, is first.
        assertEquals(7, ((TradeGoods) adapter(lines).getItem(0)).getGoods_count(), 0);
        scan(screen, R.id.et_barcode, "T1002");
        // A new scan of the same order starts again from the first page of 10.
        assertEquals(10, adapter(lines).getCount());
    }

    private LackTradeBean.GoodslistBean lackRow(ListView list, int position) {
        // Adds the header count so position 0 is the first data row and not a header.
        return (LackTradeBean.GoodslistBean) list.getAdapter().getItem(list.getHeaderViewsCount() + position);
    }

    @Test
    public void shortageStatisticsListTheOrdersAndTheGoodsShort() {
        logIn();
        LackStatisticsByOrderActivity screen = launch(LackStatisticsByOrderActivity.class);
        ListView orders = screen.findViewById(R.id.lv_instock_order);
        waitFor(() -> adapter(orders).getCount() == 2);
        type(screen, R.id.et_barcode, "T1002");
        // With text still in the search field, clicking the order starts no detail screen; once
        // the field is cleared, the same click opens it.
        orders.performItemClick(null, 2, 0);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        type(screen, R.id.et_barcode, "");
        orders.performItemClick(null, 2, 0);
        LackOrderDetailActivity detail = started(screen, LackOrderDetailActivity.class);
        assertEquals("单号：T1002", text(detail, R.id.tv_OrderNO));
        ListView lines = detail.findViewById(R.id.lv_goods);
        waitFor(() -> adapter(lines).getCount() == 2);
        assertEquals("帆布包", lackRow(lines, 0).getGoodsname());
        assertEquals("A-01-02", lackRow(lines, 0).getPositionsname());

        menu(screen, R.id.ll_sort);
        LackGoodsActivity byGoods = started(screen, LackGoodsActivity.class);
        ListView goods = byGoods.findViewById(R.id.lv_goods);
        waitFor(() -> adapter(goods).getCount() == 2);
        assertEquals("数据线", lackRow(goods, 0).getGoodsname());
        // The goods view sums the shortage of each goods over the orders: 3 for 数据线 and 1 for the
        // other.
        assertEquals(3, lackRow(goods, 0).getLackcount());
        assertEquals(1, lackRow(goods, 1).getLackcount());
    }

    /** A scanned order number narrows the shortage list to that order. */
    @Test
    public void shortageStatisticsFindTheScannedOrder() {
        logIn();
        LackStatisticsByOrderActivity screen = launch(LackStatisticsByOrderActivity.class);
        ListView orders = screen.findViewById(R.id.lv_instock_order);
        waitFor(() -> adapter(orders).getCount() == 2);
        scan(screen, R.id.et_barcode, "T1002");
        // Scanning an order number narrows the list from two orders to the one scanned.
        assertEquals(1, adapter(orders).getCount());
        assertEquals("T1002", ((OrderBean) adapter(orders).getItem(0)).getTradeno());
    }

    @Test
    public void orderFreezingFreezesOrFlagsTheScannedOrderWithTheChosenReason() {
        logIn();
        OrderfreezeActivity screen = launch(OrderfreezeActivity.class);
        scan(screen, R.id.edt_goods_code, "T1001");
        // Scanning before any reason is picked is refused at once, with no server call.
        assertEquals("标记或者冻结原因不能为空", toast());
        click(screen, R.id.ll_freezed_reason);
        pickInDialog(R.id.lv_pick, 0);
        assertEquals("缺货待补", text(screen, R.id.tv_freezed_reason));
        scan(screen, R.id.edt_goods_code, "T9999");
        waitForToast("订单不存在：T9999");
        scan(screen, R.id.edt_goods_code, "T1001");
        waitForToast("订单冻结成功");
        // Freezing stores the chosen reason text on the order.
        assertEquals("缺货待补", trade("T1001").getString("freezereason"));

        click(screen, R.id.ll_operation_type);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_order_sign).performClick();
        // Switching to marking clears the reason, because the mark reasons are a separate list.
        assertEquals("", text(screen, R.id.tv_freezed_reason));
        click(screen, R.id.ll_freezed_reason);
        // The mark reasons are fetched from the server, so the test waits until the picker holds
        // them, with 加急 first.
        waitFor(() -> {
            ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.lv_pick);
            return reasons != null && ((RecordFlagInfos) reasons.getAdapter().getItem(0)).getFlagname().equals("加急");
        });
        pickInDialog(R.id.lv_pick, 0);
        scan(screen, R.id.edt_goods_code, "T1002");
        waitForToast("订单标记成功");
        assertEquals("11", trade("T1002").getString("flag"));
        // Marking sets the order's flag and leaves its freeze reason empty.
        assertEquals("", trade("T1002").getString("freezereason"));
    }

    /** Back on freezing after the mark reasons were fetched, the picker offers the freeze reasons again. */
    @Test
    public void orderFreezingOffersFreezeReasonsAgainAfterMarking() {
        logIn();
        OrderfreezeActivity screen = launch(OrderfreezeActivity.class);
        click(screen, R.id.ll_freezed_reason);
        pickInDialog(R.id.lv_pick, 0);
        click(screen, R.id.ll_operation_type);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_order_sign).performClick();
        click(screen, R.id.ll_freezed_reason);
        pickInDialog(R.id.lv_pick, 0);
        // Once the mark reasons have been fetched, index 0 gives 加急; switching back to freezing
        // must give 缺货待补 again and not the mark list.
        assertEquals("加急", text(screen, R.id.tv_freezed_reason));
        click(screen, R.id.ll_operation_type);
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_order_freeze).performClick();
        click(screen, R.id.ll_freezed_reason);
        pickInDialog(R.id.lv_pick, 0);
        assertEquals("缺货待补", text(screen, R.id.tv_freezed_reason));
    }

    @Test
    public void queriesOfGoodsNotHeldInTheWarehouseSaySo() {
        // Warehouse 2 holds goods 101 with 12 in stock but not goods 102 or 103.
        logIn("admin", 2);
        HPQueryActivity goods = launch(HPQueryActivity.class);
        scan(goods, R.id.et_barcode, "6901000000028");
        waitForToast("当前仓库不存在该货品");
        // When the goods is not in this warehouse the goods panel stays hidden.
        assertEquals(View.GONE, goods.findViewById(R.id.ll_goods_panel).getVisibility());
        scan(goods, R.id.et_barcode, "6901000000011");
        waitFor(() -> text(goods, R.id.tv_warehouse_name).equals("二号仓"));
        assertEquals("12", text(goods, R.id.tv_goods_totalnum));

        // Earlier toasts are cleared so the same message from the next screen is not matched by
        // the one already shown.
        ShadowToast.reset();
        HpBatchQueryActivity batches = launch(HpBatchQueryActivity.class);
        scan(batches, R.id.et_barcode, "6901000000035");
        waitForToast("当前仓库不存在该货品");
        ShadowToast.reset();
        HpSnQueryActivity serials = launch(HpSnQueryActivity.class);
        scan(serials, R.id.et_barcode, "SN1021001");
        waitForToast("当前仓库不存在该货品");
        // The serial query also hides its goods info when the goods is not held in this warehouse.
        assertEquals(View.GONE, serials.findViewById(R.id.ll_goods_info).getVisibility());
    }
}

/*
 * Robolectric tests that drive the shipping screens end to end: shipping confirmation, goods
 * weighing, parcel weighing, job registration, printing after picking and JIT boxing. Each test
 * logs in and launches a screen. It then feeds barcodes and weights through the screen's fields
 * and waits for the asynchronous answers. Finally it checks toasts and views, and the order and
 * goods records read back through trade and goods. Preferences set before launch, or chosen in a
 * settings screen and handed back by closeSettings, pick the mode a screen works in. Scales are
 * simulated by pairing an address and feeding readings into the socket BluetoothUtil opens, and
 * printing is checked against the jobs the connected PcHelper records.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.TextView;

import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.df.cloud.adapter.JitTradeAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.JitTradeGoods;
import com.df.cloud.bean.Operater;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

import erp.BluetoothScale;
import erp.PcHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shipping: shipping confirmation (发货确认) with its weights, packages and printing. */
public class ShippingTest extends AppTestBase {

    @Test
    public void confirmsOneOrderWithTypedWeight() {
        logIn();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        // The refresh-weight link only becomes visible once the order has been located, so it
        // serves as the signal that the lookup answer has arrived.
        waitFor(() -> screen.findViewById(R.id.tv_refresh_weight).getVisibility() == View.VISIBLE);
        assertEquals("订单号：T1001", text(screen, R.id.tv_list));
        scan(screen, R.id.edit_packageweight, "900");
        // The postage is filled in asynchronously from the typed weight: 900 for T1001 gives 8,
        // and confirming before it arrives would ship without it.
        waitFor(() -> text(screen, R.id.tv_postprice).equals("8"));
        click(screen, R.id.btn_sure);
        waitFor(() -> text(screen, R.id.tv_package_num).endsWith("1"));
        JSONObject trade = trade("T1001");
        // Status 8 is what every shipped order reaches in these tests; weight and postage are
        // stored as strings, exactly as the screen sent them.
        assertEquals(8, trade.getIntValue("tradestatus"));
        assertEquals("900", trade.getString("weight"));
        assertEquals("8", trade.getString("postage"));
    }

    @Test
    public void shipsAWaveWithEstimatedWeightsChosenInTheSettings() {
        logIn();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        // The right top button opens the settings screen for a result; the chosen weight mode only
        // reaches the shipping screen once closeSettings delivers that result.
        click(screen, R.id.top_btn_right);
        HPSendSettingActivity settings = started(screen, HPSendSettingActivity.class);
        click(settings, R.id.ll_packageweight);
        choose("估算重量");
        assertEquals("估算重量", text(settings, R.id.tv_packageweight));
        closeSettings(settings, screen);

        scan(screen, R.id.et_barcode, "BC2001");
        waitFor(() -> text(screen, R.id.tv_list).equals("波次号：BC2001"));
        // No weight is typed for the wave: in estimated-weight mode each order gets its own
        // estimate, so T1007 is stored with 350 and T1008 with 100.
        click(screen, R.id.btn_sure);
        waitFor(() -> text(screen, R.id.tv_package_num).endsWith("2"));
        for (String no : new String[]{"T1007", "T1008"}) {
            assertEquals(8, trade(no).getIntValue("tradestatus"));
        }
        assertEquals("350", trade("T1007").getString("weight"));
        assertEquals("100", trade("T1008").getString("weight"));
    }

    @Test
    public void reportsTheOrdersOfAWaveThatCouldNotShip() {
        logIn();
        // Setting the preference directly has the same effect as choosing estimated weight in the
        // settings screen, and freezing T1008 beforehand makes exactly one order of wave 9001
        // fail.
        PreferenceUtils.setPrefString(context, "package_weight_select", "估算重量");
        trade("T1008").put("freezereason", "客户改地址");
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        scan(screen, R.id.et_barcode, "9001");
        waitFor(() -> text(screen, R.id.tv_list).equals("波次号：9001"));
        click(screen, R.id.btn_sure);
        // The summary arrives as a message dialog. It counts one success and one failure, and
        // names the failed order by its position in the wave (2), not by its number.
        waitFor(() -> String.valueOf(message()).startsWith("成功"));
        assertEquals("成功1单,失败1单。序号[2]的订单状态异常，发货失败。", message());
        assertEquals(8, trade("T1007").getIntValue("tradestatus"));
        // The frozen order is left at status 5 while its sibling in the wave still ships.
        assertEquals(5, trade("T1008").getIntValue("tradestatus"));
    }

    @Test
    public void addsAParcelPrintsItsLabelAndShipsIt() throws IOException {
        logIn();
        // The connected helper records each print job as JSON, so the test can check what was sent
        // for printing.
        PcHelper helper = connectedPcHelper();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> screen.findViewById(R.id.tv_add_package).getVisibility() == View.VISIBLE);
        // Adding a parcel prints a label at once: the label number is the logistics number
        // followed by "-2", sent with printtype 6.
        click(screen, R.id.tv_add_package);
        waitFor(() -> helper.printed().size() == 1);
        assertEquals("YT1001-2", helper.printed().get(0).getString("id"));
        assertEquals(6, helper.printed().get(0).getIntValue("printtype"));
        scan(screen, R.id.edit_packageweight, "900");
        waitFor(() -> text(screen, R.id.tv_postprice).equals("8"));
        click(screen, R.id.btn_sure);
        // the screen's reset after the answer must come before the next scan
        waitFor(() -> text(screen, R.id.tv_package_num).endsWith("1"));
        assertEquals(8, trade("T1001").getIntValue("tradestatus"));

        // Scanning the extra parcel's label locates the same order by that logistics number, and
        // the weight then goes to the parcel rather than to the order.
        scan(screen, R.id.et_barcode, "YT1001-2");
        waitFor(() -> text(screen, R.id.tv_list).equals("物流单号：YT1001-2"));
        scan(screen, R.id.edit_packageweight, "880");
        waitFor(() -> text(screen, R.id.tv_postprice).equals("8"));
        click(screen, R.id.btn_sure);
        JSONObject parcel = trade("T1001").getJSONArray("packages").getJSONObject(0);
        // The parcel's weight is saved after the confirm click returns, hence the wait; the order
        // keeps its own 900 from the first shipment.
        waitFor(() -> "880".equals(parcel.getString("weight")));
        assertEquals("8", parcel.getString("postage"));
        assertEquals("900", trade("T1001").getString("weight"));
    }

    @Test
    public void weighsOnTheBluetoothScaleAndShipsAtOnce() throws IOException {
        logIn();
        // Automatic scale weighing together with goods_auto_post ships as soon as a reading
        // arrives, with no confirm click.
        PreferenceUtils.setPrefString(context, "package_weight_select", "电子秤自动称重");
        PreferenceUtils.setPrefBoolean(context, "goods_auto_post", true);
        scaleAt("00:11:22:33:AA:BB");
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        scan(screen, R.id.et_barcode, "SF1002");
        // The socket only exists once the screen has connected to the paired scale after the scan,
        // so readings cannot be fed before this point.
        waitFor(() -> BluetoothUtil.socket != null);
        assertEquals("物流单号：SF1002", text(screen, R.id.tv_list));
        // The scale reports kilograms: 0.560 is stored as 560, which also gives postage 12 for
        // T1002.
        new BluetoothScale(shadowOf(BluetoothUtil.socket).getInputStreamFeeder()).weigh("0.560");
        waitFor(() -> trade("T1002").getIntValue("tradestatus") == 8);
        assertEquals("560", trade("T1002").getString("weight"));
        assertEquals("12", trade("T1002").getString("postage"));
    }

    @Test
    public void recordsThePickerThePackerAndTheScannedPackage() {
        logIn();
        // In scan-to-choose package mode the package is picked by scanning its code into the
        // package field rather than from a list.
        PreferenceUtils.setPrefString(context, "PACKAGE_SELECT", "扫码选择");
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        click(screen, R.id.rl_pick);
        choose("张拣货");
        click(screen, R.id.rl_package);
        choose("李打包");
        assertEquals("张拣货", text(screen, R.id.tv_picker));
        assertEquals("李打包", text(screen, R.id.tv_packager));

        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> screen.findViewById(R.id.tv_refresh_weight).getVisibility() == View.VISIBLE);
        scan(screen, R.id.edt_package, "BZ99");
        // An unknown package code is refused with a toast; the package field is only replaced by
        // the package name once a known code such as BZ01 is scanned.
        waitForToast("该包装不存在");
        scan(screen, R.id.edt_package, "BZ01");
        waitFor(() -> text(screen, R.id.edt_package).equals("小纸箱"));
        // Choosing the package changes the estimated weight shown to 950, which the typed 960
        // stays close to.
        assertEquals("950", text(screen, R.id.tv_estimated_weight));
        scan(screen, R.id.edit_packageweight, "960");
        waitFor(() -> text(screen, R.id.tv_postprice).equals("8"));
        click(screen, R.id.btn_sure);
        waitFor(() -> trade("T1001").getIntValue("tradestatus") == 8);
        JSONObject trade = trade("T1001");
        // Picker, packer and package chosen on the screen are sent along with the shipment and
        // stored on the order.
        assertEquals("张拣货", trade.getString("picker"));
        assertEquals("李打包", trade.getString("packager"));
        assertEquals("小纸箱", trade.getString("package"));
    }

    @Test
    public void freezesAnOrderWithARefundOrTakesItOutOfItsWave() {
        logIn();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        scan(screen, R.id.et_barcode, "T1004");
        // Locating an order with refunded goods opens a question dialog instead of making the
        // order ready to ship.
        Dialog question = dialogWith(R.id.tv_order_des);
        assertTrue(((TextView) question.findViewById(R.id.tv_order_des)).getText().toString()
                .startsWith("订单T1004存在退款货品：保温杯"));
        // The cancel button of the refund question freezes the order with reason "冻结:退款" and
        // status 5.
        question.findViewById(R.id.tv_cancle).performClick();
        waitForToast("冻结成功");
        assertEquals("冻结:退款", trade("T1004").getString("freezereason"));
        assertEquals(5, trade("T1004").getIntValue("tradestatus"));

        // an order of a wave is taken out of the wave as well
        trade("T1007").getJSONArray("goods").getJSONObject(0).put("refund", "1");
        scan(screen, R.id.et_barcode, "T1007");
        waitFor(() -> ((TextView) dialogWith(R.id.tv_order_des).findViewById(R.id.tv_order_des)).getText().toString()
                .startsWith("订单T1007存在退款货品"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
        waitForToast("删除成功");
        // Taking the order out of its wave empties wave_id, and the order is frozen for the refund
        // as well.
        assertEquals("", trade("T1007").getString("wave_id"));
        assertEquals("冻结:退款", trade("T1007").getString("freezereason"));
    }

    /**
     * What the screen refuses: an unknown number, a frozen order, one not yet to ship, no weight, a
     * weight too far from the estimate.
     */
    @Test
    public void refusesWhatCannotShip() {
        logIn();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        // Each refused scan is answered by a toast that quotes the number, the freeze reason or
        // the current state.
        scan(screen, R.id.et_barcode, "NOPE");
        waitForToast("单号不存在：NOPE");
        scan(screen, R.id.et_barcode, "T1003");
        waitForToast("T1003订单被冻结，冻结原因：客户要求暂缓发货");
        scan(screen, R.id.et_barcode, "T1006");
        waitForToast("该订单当前状态为：待审核，定位失败！");
        scan(screen, R.id.et_barcode, "T1002");
        waitFor(() -> screen.findViewById(R.id.tv_refresh_weight).getVisibility() == View.VISIBLE);
        // Confirming with an empty weight is refused immediately, so the toast is read without
        // waiting.
        click(screen, R.id.btn_sure);
        assertEquals("包裹重量不能为空", toast());
        // 2000 for T1002 gives postage 17, but it lies further from the estimate than the cloud
        // setting allows, so confirming asks first.
        scan(screen, R.id.edit_packageweight, "2000");
        waitFor(() -> text(screen, R.id.tv_postprice).equals("17"));
        click(screen, R.id.btn_sure);
        Dialog deviation = dialogWith(R.id.tv_order_des);
        assertEquals("T1002该订单包裹重量偏差大于云端设置,确定继续发货吗？",
                ((TextView) deviation.findViewById(R.id.tv_order_des)).getText().toString());
        // Declining the deviation question clears the typed weight and ships nothing.
        deviation.findViewById(R.id.tv_cancle).performClick();
        assertEquals("", text(screen, R.id.edit_packageweight));
        // bstockout stays 0 on every refused order, showing that none of the refusals stocked
        // anything out.
        for (String no : new String[]{"T1002", "T1003", "T1006"}) {
            assertEquals(0, trade(no).getIntValue("bstockout"));
        }
    }

    @Test
    public void refreshesTheEstimateFromTheGoodsWeights() {
        logIn();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        scan(screen, R.id.et_barcode, "T1002");
        waitFor(() -> screen.findViewById(R.id.tv_refresh_weight).getVisibility() == View.VISIBLE);
        // The estimate comes from the goods weights held by the ERP; changing goods 102 to 260 and
        // refreshing raises it from 550 to 610.
        assertEquals("550", text(screen, R.id.tv_estimated_weight));
        goods("102").put("weight", "260");
        click(screen, R.id.tv_refresh_weight);
        waitFor(() -> text(screen, R.id.tv_estimated_weight).equals("610"));
        assertEquals("预估重量刷新成功！", toast());
    }

    @Test
    public void printsOnLocatingAndAsksTheReprintPassword() throws IOException {
        logIn();
        // With printing on locating, each located order is printed at once: T1001 goes out as job
        // 5001 with ordertype 1.
        PreferenceUtils.setPrefString(context, "post_print_opp", "定位订单后打印");
        PcHelper helper = connectedPcHelper();
        NewHPSendSureActivity screen = launch(NewHPSendSureActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> helper.printed().size() == 1);
        assertEquals("5001", helper.printed().get(0).getString("id"));
        assertEquals(1, helper.printed().get(0).getIntValue("ordertype"));

        // For T1002 the screen does not print straight away; it asks for the reprint password in a
        // dialog with a barcode panel.
        scan(screen, R.id.et_barcode, "T1002");
        Dialog reprint = dialogWith(R.id.ll_hpcx_barcode_panel);
        assertEquals(View.VISIBLE, reprint.findViewById(R.id.ll_hpcx_barcode_panel).getVisibility());
        type(reprint, R.id.et_barcode, "1111");
        reprint.findViewById(R.id.tv_sure).performClick();
        // A wrong password is refused with a toast and prints nothing; only 8888 lets job 5002
        // through.
        assertEquals("密码错误!", toast());
        type(reprint, R.id.et_barcode, "8888");
        reprint.findViewById(R.id.tv_sure).performClick();
        waitFor(() -> helper.printed().size() == 2);
        assertEquals("5002", helper.printed().get(1).getString("id"));
    }

    // ---- goods weighing (货品称重) ----

    @Test
    public void savesATypedGoodsWeight() {
        logIn();
        HPWeightActivity screen = launch(HPWeightActivity.class);
        scan(screen, R.id.et_barcode, "6909999999999");
        // An unknown barcode is refused with a toast; a known one shows the goods name and spec.
        waitForToast("货品不存在: 6909999999999");
        scan(screen, R.id.et_barcode, "6901000000028");
        waitFor(() -> text(screen, R.id.tv_goodsName).equals("品名：帆布包"));
        assertEquals("规格：大号 蓝色", text(screen, R.id.tv_spec));
        click(screen, R.id.btn_sure);
        assertEquals("请先输入重量", toast());
        type(screen, R.id.edit_packageweight, "210");
        click(screen, R.id.btn_sure);
        // Saving stores the typed weight on goods 102 and clears the goods name, leaving the
        // screen ready for the next barcode.
        waitForToast("保存成功");
        assertEquals("210", goods("102").getString("weight"));
        assertEquals("", text(screen, R.id.tv_goodsName));
    }

    @Test
    public void savesTheScaleReadingOnceTheScaleIsChosen() throws IOException {
        logIn();
        scaleAt("00:11:22:33:AA:BB");
        HPWeightActivity screen = launch(HPWeightActivity.class);
        click(screen, R.id.top_btn_right);
        // Picking the electronic scale option stores HpParcelType 3; the default of 2 in the read
        // only applies when nothing has been stored.
        dialogWith(R.id.ll_electronic).findViewById(R.id.ll_electronic).performClick();
        assertEquals(3, PreferenceUtils.getPrefInt(context, "HpParcelType", 2));
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> BluetoothUtil.socket != null);
        // The goods screen stores the reading in grams with two decimals: 0.345 becomes 345.00,
        // unlike the whole grams the parcel screens store.
        new BluetoothScale(shadowOf(BluetoothUtil.socket).getInputStreamFeeder()).weigh("0.345");
        waitForToast("保存成功");
        assertEquals("345.00", goods("101").getString("weight"));
    }

    // ---- package weighing (包裹称重) ----

    @Test
    public void weighsAParcelOnTheScale() throws IOException {
        logIn();
        scaleAt("00:11:22:33:AA:BB");
        PackageWeightActivity screen = launch(PackageWeightActivity.class);
        // A logistics number locates its order, here T1001, and a reading on the scale saves the
        // weight without a click.
        scan(screen, R.id.et_barcode, "YT1001");
        waitFor(() -> BluetoothUtil.socket != null);
        assertEquals("物流单号：YT1001", text(screen, R.id.tv_list));
        new BluetoothScale(shadowOf(BluetoothUtil.socket).getInputStreamFeeder()).weigh("0.920");
        waitForToast("保存成功");
        assertEquals("920", trade("T1001").getString("weight"));
        // The parcel counter counts the weighings saved in this screen, starting at zero.
        assertEquals("称重包裹数：1", text(screen, R.id.tv_package_num));
    }

    @Test
    public void weighsWithTheScalesNewestReading() throws IOException {
        logIn();
        scaleAt("00:11:22:33:AA:BB");
        PackageWeightActivity screen = launch(PackageWeightActivity.class);
        scan(screen, R.id.et_barcode, "YT1001");
        waitFor(() -> BluetoothUtil.socket != null);
        // a scale that keeps sending: the parcel's weight came after an older reading
        new BluetoothScale(shadowOf(BluetoothUtil.socket).getInputStreamFeeder()).weigh("0.300", "0.920");
        waitForToast("保存成功");
        assertEquals("920", trade("T1001").getString("weight"));
    }

    @Test
    public void weighsByHandWithPostageAndAsksBeforeReplacingAWeight() {
        logIn();
        PackageWeightActivity screen = launch(PackageWeightActivity.class);
        click(screen, R.id.top_btn_right);
        PackageWeightSettingActivity settings = started(screen, PackageWeightSettingActivity.class);
        click(settings, R.id.ll_packageweight);
        // Manual input with automatically calculated postage: the weight is typed in kilograms and
        // stored in grams.
        choose("手工输入");
        click(settings, R.id.ll_postprice);
        choose("自动计算");
        closeSettings(settings, screen);

        // A weight before any order is located is refused at once, so the toast is read without
        // waiting.
        scan(screen, R.id.edit_packageweight, "1.2");
        assertEquals("请先扫描单号", toast());
        scan(screen, R.id.et_barcode, "T1003");
        waitForToast("订单被冻结，请检查");
        scan(screen, R.id.et_barcode, "T1004");
        waitFor(() -> screen.findViewById(R.id.btn_sure).getVisibility() == View.VISIBLE);
        // The first weight for T1004 is saved as soon as it is entered: 1.2 becomes 1200.
        scan(screen, R.id.edit_packageweight, "1.2");
        waitForToast("保存成功");
        assertEquals("1200", trade("T1004").getString("weight"));

        // Scanning the same order again offers to replace the 1200 already stored; 2.5 gives
        // postage 12 and then raises the overwrite question.
        scan(screen, R.id.et_barcode, "T1004");
        waitFor(() -> screen.findViewById(R.id.btn_sure).getVisibility() == View.VISIBLE);
        scan(screen, R.id.edit_packageweight, "2.5");
        waitFor(() -> text(screen, R.id.tv_postprice).equals("12"));
        waitFor(() -> "订单T1004已称重1200克，是否覆盖？".equals(message()));
        // button1 is the dialog's positive button, which keeps the new 2500.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> "2500".equals(trade("T1004").getString("weight")));
        // The counter stays at 1 after the overwrite because the same order was weighed twice.
        assertEquals("称重包裹数：1", text(screen, R.id.tv_package_num));
    }

    // ---- job registration (岗位登记) ----

    @Test
    public void registersWhoDeliveredPackedAndBoxedAnOrder() {
        logIn();
        TradePackageReg screen = launch(TradePackageReg.class);
        // Submitting before a number is scanned is refused with a toast.
        click(screen, R.id.btn_submit);
        assertEquals("请扫描单号", toast());
        click(screen, R.id.ll_delivery);
        // Each of the three operator rows opens a dialog listing the operators, and the package
        // row opens a popup listing the packages.
        pick(inDialog(R.id.lv_operator), "张拣货");
        click(screen, R.id.ll_picker);
        pick(inDialog(R.id.lv_operator), "李打包");
        click(screen, R.id.ll_boxer);
        pick(inDialog(R.id.lv_operator), "王装箱");
        click(screen, R.id.tv_package);
        waitFor(() -> popup().findViewById(R.id.listview) != null);
        pick(popup().findViewById(R.id.listview), "大纸箱");
        assertEquals("大纸箱", text(screen, R.id.tv_package));

        scan(screen, R.id.et_trade, "NOPE");
        waitForToast("单据不存在：NOPE");
        // Scanning the logistics number SF1002 registers T1002 at once, with no submit click,
        // storing all four choices on that order.
        scan(screen, R.id.et_trade, "SF1002");
        waitForToast("登记成功");
        JSONObject trade = trade("T1002");
        assertEquals("张拣货", trade.getString("picker"));
        assertEquals("李打包", trade.getString("packager"));
        assertEquals("王装箱", trade.getString("boxer"));
        assertEquals("大纸箱", trade.getString("package"));
    }

    // ---- printing after picking (后置打单) ----

    @Test
    public void checksOutAndPrintsEachSingleItemOrderAsItsGoodsAreScanned() throws IOException {
        logIn();
        PcHelper helper = connectedPcHelper();
        PostOrderPrintActivity screen = launch(PostOrderPrintActivity.class);
        scan(screen, R.id.et_barcode, "NOPE");
        // Only orders still waiting to be stocked out can be loaded: a wave number lists its
        // orders, here two for BC2001.
        waitForToast("没有待出库的订单：NOPE");
        scan(screen, R.id.et_barcode, "BC2001");
        waitFor(() -> text(screen, R.id.tv_list).equals("单号：BC2001"));
        assertEquals(2, ((ListView) screen.findViewById(R.id.lv_order_logstic)).getAdapter().getCount());
        // A barcode that fits none of the wave's orders is refused at once with a toast.
        scan(screen, R.id.et_barcode, "6901000000028");
        assertEquals("匹配不到订单！", toast());
        scan(screen, R.id.et_barcode, "6901000000035");
        // Scanning the only goods of single-item order T1008 prints it as job 5008 and marks it
        // stocked out, while T1007 stays at "0".
        waitFor(() -> helper.printed().size() == 1);
        assertEquals("5008", helper.printed().get(0).getString("id"));
        assertEquals("1", trade("T1008").getString("bstockout"));
        assertEquals("0", trade("T1007").getString("bstockout"));
        // the next goods once the helper reports the print done
        waitFor(() -> ((ListView) screen.findViewById(R.id.lv_goods)).getAdapter().getCount() == 0);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> helper.printed().size() == 2);
        assertEquals("1", trade("T1007").getString("bstockout"));
    }

    @Test
    public void printsAsTheOrderTypeChosenInTheSettings() throws IOException {
        logIn();
        PcHelper helper = connectedPcHelper();
        PostOrderPrintActivity screen = launch(PostOrderPrintActivity.class);
        // The sort menu entry opens the settings screen for a result, handed back through
        // closeSettings.
        menu(screen, R.id.ll_sort);
        RearOrderSettingActivity settings = started(screen, RearOrderSettingActivity.class);
        click(settings, R.id.ll_order_type);
        choose("多品出库");
        closeSettings(settings, screen);

        // In multi-item mode HZ01 is loaded, and each goods scan adds to a list that is matched to
        // an order only on confirm.
        scan(screen, R.id.et_barcode, "HZ01");
        waitFor(() -> screen.findViewById(R.id.btn_confirm).getVisibility() == View.VISIBLE);
        for (String barcode : new String[]{"6901000000011", "6901000000011", "6901000000035", "6901000000035"}) {
            scan(screen, R.id.et_barcode, barcode);
        }
        // Two of each goods match no order; after a third 6901000000035 the two goods rows match
        // T1001, which prints as 5001 while T1002 stays unstocked.
        click(screen, R.id.btn_confirm);
        assertEquals("匹配不到订单", toast());
        scan(screen, R.id.et_barcode, "6901000000035");
        assertEquals(2, ((ListView) screen.findViewById(R.id.lv_goods)).getAdapter().getCount());
        click(screen, R.id.btn_confirm);
        waitFor(() -> helper.printed().size() == 1);
        assertEquals("5001", helper.printed().get(0).getString("id"));
        assertEquals("1", trade("T1001").getString("bstockout"));
        assertEquals("0", trade("T1002").getString("bstockout"));

        // 不指定 and 按订单打印: every order of the scanned goods, one after another
        menu(screen, R.id.ll_sort);
        settings = started(screen, RearOrderSettingActivity.class);
        click(settings, R.id.ll_order_type);
        choose("不指定");
        click(settings, R.id.ll_print_by_order);
        closeSettings(settings, screen);
        // With no order type and printing by order, one scan of 6901000000011 and a confirm print
        // three more orders, bringing the job count from 1 to 4.
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> screen.findViewById(R.id.btn_confirm).getVisibility() == View.VISIBLE);
        click(screen, R.id.btn_confirm);
        waitFor(() -> helper.printed().size() == 4);
        for (String tradeNo : new String[]{"T1007", "T1011", "T1014"}) {
            assertEquals("1", trade(tradeNo).getString("bstockout"));
        }
    }

    // ---- JIT boxing (扫描装箱) ----

    @Test
    public void boxesAnOrderInTwoBoxes() {
        logIn();
        JitTradeBoxUpActivity screen = launch(JitTradeBoxUpActivity.class);
        scan(screen, R.id.et_barcode, "T1005");
        // An order already stocked out is refused; T1001 lists two goods rows to box.
        waitForToast("订单已出库");
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> boxRows(screen).size() == 2);
        assertEquals("订单号：T1001", text(screen, R.id.tv_list));
        scan(screen, R.id.et_barcode, "6901000000028");
        assertEquals(context.getString(R.string.no_match), toast());
        // Each scan of 6901000000035 raises row 1 by one, waited for before the next scan, up to
        // its three pieces; a fourth scan is refused as over-picking.
        for (int i = 1; i <= 3; i++) {
            scan(screen, R.id.et_barcode, "6901000000035");
            int scanned = i;
            waitFor(() -> boxRows(screen).get(1).getGoods_downcount() == scanned);
        }
        scan(screen, R.id.et_barcode, "6901000000035");
        assertEquals("当前货品已全部扫描，请确认是否多拣！", toast());
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> boxRows(screen).get(0).getGoods_downcount() == 1);
        // Confirming closes the first box: row 1 is complete and drops out, and row 0 stays with
        // one piece still to box.
        click(screen, R.id.btn_confirm);
        waitFor(() -> boxRows(screen).size() == 1);
        assertEquals("1.0", boxRows(screen).get(0).getGoodscount());

        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> boxRows(screen).get(0).getGoods_downcount() == 1);
        click(screen, R.id.btn_confirm);
        // The second box takes that last piece; with nothing left the order line is hidden.
        waitFor(() -> boxRows(screen).isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_list).getVisibility());
        JSONArray boxes = trade("T1001").getJSONArray("boxes");
        assertEquals(2, boxes.size());
        assertEquals(2, boxes.getJSONObject(0).getJSONArray("goods").size());
        // The first box holds both goods: row 0 only partly (bfit 0) and row 1 in full (bfit 1);
        // the second box gets number ZX7002.
        assertEquals("0", boxes.getJSONObject(0).getJSONArray("goods").getJSONObject(0).getString("bfit"));
        assertEquals("1", boxes.getJSONObject(0).getJSONArray("goods").getJSONObject(1).getString("bfit"));
        assertEquals("ZX7002", boxes.getJSONObject(1).getString("billno"));
    }

    @Test
    public void boxesUnderAScannedBoxNumberChosenInTheSettings() {
        logIn();
        JitTradeBoxUpActivity screen = launch(JitTradeBoxUpActivity.class);
        menu(screen, R.id.ll_picking_car);
        JitTradeBoxUpSettingActivity settings = started(screen, JitTradeBoxUpSettingActivity.class);
        click(settings, R.id.ll_box_creat_type);
        // In scan-entry mode the box number is not generated: the first scan after the order
        // leaves it empty, and the next scan becomes the box number.
        choose("扫描录入");
        closeSettings(settings, screen);

        scan(screen, R.id.et_barcode, "YT1008");
        waitFor(() -> text(screen, R.id.tv_box_no).equals("装箱单号："));
        scan(screen, R.id.et_barcode, "XB01");
        waitFor(() -> text(screen, R.id.tv_box_no).equals("装箱单号：XB01"));
        scan(screen, R.id.et_barcode, "6901000000035");
        waitFor(() -> boxRows(screen).get(0).getGoods_downcount() == 1);
        scan(screen, R.id.et_barcode, "6901000000035");
        waitFor(() -> boxRows(screen).get(0).getGoods_downcount() == 2);
        click(screen, R.id.btn_confirm);
        waitFor(() -> boxRows(screen).isEmpty());
        // The scanned box number XB01 is stored as the billno of the order's box.
        assertEquals("XB01", trade("T1008").getJSONArray("boxes").getJSONObject(0).getString("billno"));
    }

    @Test
    public void boxesAfterTheSessionEndedAndALoginAgain() {
        logIn();
        JitTradeBoxUpActivity screen = launch(JitTradeBoxUpActivity.class);
        scan(screen, R.id.et_barcode, "T1001");
        waitFor(() -> boxRows(screen).size() == 2);
        scan(screen, R.id.et_barcode, "6901000000011");
        waitFor(() -> boxRows(screen).get(0).getGoods_downcount() == 1);
        // Clearing the sessions in the ERP data ends the login, so the confirm has to get through
        // a new login before the box is saved.
        erp.data().getJSONObject("sessions").clear();
        click(screen, R.id.btn_confirm);
        waitFor(() -> "1.0".equals(boxRows(screen).get(0).getGoodscount()));
        // The box is saved once, leaving one piece of row 0 to box.
        assertEquals(1, trade("T1001").getJSONArray("boxes").size());
    }

    // ---- helpers ----

    /** The goods rows the boxing screen lists. */
    private static List<JitTradeGoods> boxRows(JitTradeBoxUpActivity screen) {
        // Reads the rows straight from the list adapter, so tests see the counts the screen is
        // working with.
        return ((JitTradeAdapter) adapter(screen, R.id.lv_order)).getList();
    }

    /** A scale paired before (its stored address), Bluetooth on. */
    private void scaleAt(String address) {
        // The stored address is the scale a screen connects to; enabling the shadow adapter lets
        // that connection go ahead.
        PreferenceUtils.setPrefString(context, "BlueToothAddress", address);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Leaves the settings screen by its back button and hands its result to the screen that opened it. */
    private void closeSettings(Activity settings, Activity screen) {
        // The back button finishes the settings screen with its result code and intent.
        click(settings, R.id.top_btn_left);
        // Robolectric does not hand that result back by itself, so it is delivered to the opening
        // screen against the intent that started the settings screen.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    /** Picks the option from the list of the dialog shown last. */
    private void choose(String option) {
        pick(inDialog(R.id.lv_pick), option);
    }

    /** Clicks the row of the list that names the option (a setting, an operator or a package). */
    private void pick(ListView list, String option) {
        // Goes row by row through the adapter and clicks the first row whose name equals the
        // option.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Pickers and operators are matched by their name; every other item is read as a
            // PreciseInfo and matched by its value.
            String name = item instanceof GoodsPicker ? ((GoodsPicker) item).getName()
                    : item instanceof Operater ? ((Operater) item).getName() : ((PreciseInfo) item).getValue();
            if (option.equals(name)) {
                shadowOf(list).performItemClick(i);
                // Running the main looper lets the click handler finish before the test reads the
                // views.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        // A missing option fails the test here instead of leaving the old choice in place.
        throw new AssertionError("no option " + option);
    }
}

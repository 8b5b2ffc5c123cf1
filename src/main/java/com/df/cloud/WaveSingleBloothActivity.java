/*
 * Runs one picking pass over a wave's goods list, one item at a time, and drives a Bluetooth light
 * car that marks where picked units go. The goods list comes from the launching Intent. A scan
 * that matches the current item either completes the whole item or is turned into a quantity by
 * the server. The new picked count goes into the list, the LitePal rows for this picking number,
 * the screen and the car's lights. getNext and setNextPosition pick the next unfinished item in
 * circular order. When nothing is left, the main-thread handler's message 1 prints, uploads or
 * updates the wave status, then deletes the local rows. Side paths handle stock-out marking (which
 * removes orders from the list), scan-to-print with an optional repeat-print password, and a back
 * key that is blocked while the status update runs.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.BloothCarUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elsatix.canblue.service.CANBlueAPI;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 波次单行操作
 * 控制蓝牙电子灯
 */
public class WaveSingleBloothActivity extends BaseActivity {

    /**
     * The activity itself, used as the Context for preferences, dialogs, toasts and every server
     * request.
     */
    private Context mContext;

    private ScanEditText et_barcode;

    private ImageView iv_camera;

    private TextView tv_goods_position;//货位名称
    private TextView tv_goods_barcode;//商品条码
    private TextView tv_goods_spec;//商品规格
    private TextView tv_goods_name;//商品名称
    private TextView tv_goods_unit;//商品单位
    private TextView tv_goods_needs_num;//待拣数
    private TextView et_goods_downnum;//已拣数
    private TextView tv_goods_layout;//商品货位位置堆数
    private LinearLayout ll_goods_layout;
    private TextView tv_check_pic;//查看图片
    private TextView tv_stockout;//缺货
    private TextView tv_tocount;//按件数
    private TextView tv_next_position;//下一货位
    private GridView gv_goods;//货位及数量
    private ImageView iv_print;
    private TextView tv_goods_code;//商品编号
    private TextView tv_same_position;//相同货位

    private LinearLayout ll_wave_goods, ll_wave_spec, ll_barcode, ll_unit, ll_position_remark,ll_goods_code;

    /**
     * Set only after the precise-mode upload succeeds; onKeyDown reads it to warn before leaving
     * with counts that were never uploaded.
     */
    private boolean upNumFlag;
    /**
     * Set by handler message 1 once the wave is complete; it decides the back-key path and whether
     * the overflow menu's finish entry does anything.
     */
    private boolean isFinshed;
    /**
     * In precise mode, completion uploads the picked quantities through newUpPickNum instead of
     * only changing the wave status.
     */
    private boolean preciseFlag;//精准模式

    /**
     * Replaced in onCreate by the parcelable list from the Intent; stock-out handling can remove
     * entries from it, so indexes can shift during a pass.
     */
    private List<SingleGoods> mGoodsList = new ArrayList<>();//单拣商品列表
    /**
     * Main barcodes taken once in onCreate, before any item can be removed; used only to choose
     * which mismatch toast verify shows.
     */
    private List<String> mBarcodes = new ArrayList<>();//条码列表
    /**
     * Normally the same object as mGoodsList.get(mSelectPosition); changes are made on it and then
     * written back into the list and into the local rows.
     */
    private SingleGoods mGoods;//当前拣货商品
    /**
     * Index into mGoodsList. getNext increments it before reading, uses -1 while wrapping around,
     * and leaves it equal to the list size once every item is done, which verify checks first.
     */
    private int mSelectPosition;//拣货商品的位置
    /**
     * mLastBarCode holds the previous non-empty scan. sound_type compares each scan with it: 0
     * when equal, 1 otherwise.
     */
    private String mBarcode, mLastBarCode = "";
    /**
     * Only ever set to true in this class. It is passed to every openLights call and stops the
     * forward search loop in setNextPosition.
     */
    private boolean lastGoods = false;//是否为最后一种商品,false表示非最后一种，true表示最后一种

    /**
     * Counts status-update attempts. The failure handlers retry through message 77 while it is
     * below 2, so the update is tried at most twice.
     */
    private int update = 0;
    /**
     * False while a status update is in flight; onKeyDown swallows the back key until a success or
     * the final failure sets it back to true.
     */
    private boolean updateFlag = true;
    private ProgressDialog updateDialog;

    /**
     * Blocks a second upload while the request from newUpPickNum is pending; every response path
     * clears it again.
     */
    private boolean numPickUp;

    /**
     * Bound to the main looper, so delayed messages run on the UI thread. Message 1 completes the
     * wave: optional auto-print, then an upload in precise mode or a status change to "2"
     * otherwise, then deletion of this picking number's local rows. Message 77 is the delayed
     * retry of the status update.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    isFinshed = true;
                    // Auto-print needs a wave id that is neither empty nor "0", and both print
                    // preferences set to print-after-sorting by timing. No printer address is
                    // passed, so the check prints over the existing connection.
                    if (!waveid.equals("0") && !waveid.equals("") && printOportunity.equals("分拣完成后打印") && printPattern.equals("按时机自动打单")) {
                        VerifyPrintingRepeat(waveid, "4", 1, null, 0, Util.getSinglePrintType());
                    }
                    // tv_car only exists after the overflow popup has been opened once, hence the
                    // null checks before relabelling it.
                    if (preciseFlag) {
                        if (tv_car != null)
                            tv_car.setText("上传");
                        newUpPickNum();//精准模式直接上传数量
                    } else {
                        if (tv_car != null)
                            tv_car.setText("完成");
                        UpdateWiveStatus(waveid, "2");
                    }

                    //清空本地数据
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);
                    break;
                case 77:
                    UpdateWiveStatus(waveid, "2");
                    break;
            }
        }
    };

    /**
     * Created in initView only when windowFlag is true; setPickingGoods writes to it, so that
     * method may run only in grid mode.
     */
    private SingleWindowAdapter windowAdapter;
    /**
     * True when the goods-distribution preference is anything other than the text description; it
     * replaces the layout text with a grid of numbered cells.
     */
    private boolean windowFlag = false;

    /**
     * Reused buffer rebuilt on each getTotalHw call; cells are labelled "1" to N and start with
     * zero counts.
     */
    private List<SingleGoods> totalHW = new ArrayList<>();//所有货位的数量
    private List<SingleGoods> singleGoods = new ArrayList<>();//单拣货位堆数数量
    /**
     * Index of the next unfinished item, written by setNextPosition. Verify's auto-next path reads
     * it to accept a scan of that item. Starts at -1 until setNextPosition has run.
     */
    private int nextPosition = -1;//下一个货位的位置

    /**
     * Print preferences are loaded in onCreate. convertCode keeps the last conversion factor the
     * server returned and starts at "1".
     */
    private String printOportunity, printPattern, convertCode = "1";

    /**
     * Key of this pass's local rows in the single_no column; the initial query and every delete
     * use it.
     */
    private String picking_no;
    private PopupWindow mPopupWindow;
    private TextView tv_car, top_btn_right;
    private TextView tv_sort;
    private String waveid;
    /**
     * picking_next advances automatically when an item completes. auto_next accepts a scan of the
     * next item once the current one is done. singleScan makes one scan complete a whole item.
     * bDeliverySound announces positions. voice announces remaining quantities.
     */
    private boolean picking_next, auto_next, singleScan, bDeliverySound, voice;
    private ProgressDialog mDialog;
    /**
     * Rows loaded once in onCreate. saveGoods only updates these objects, so goods without a
     * matching row are never written.
     */
    private List<SingleGoods> sqliteGoods;//本地数据库商品列表
    private String goods_distribution;
    /**
     * Car mode flag. When it is set, getNext and setNextPosition do not post completion message 1;
     * setNum does it instead.
     */
    private boolean single_blooth;
    private BluetoothAdapter mBluetoothAdapter = null;
    public Dialog bloothDialog, printDialog, aginPrintDialog;
    public ProgressDialog bloothConnectDialog;
    /**
     * Created in showBloothDialog, the last call in onCreate; the scan handlers, the count button
     * and onDestroy all use it.
     */
    private BloothCarUtil bloothCar;
    /**
     * Read from the Intent and passed to the BloothCarUtil constructor.
     */
    private int tradeNum;
    /**
     * Set when getPrinterInfo drops a connection to a different PC; print() consumes it once.
     */
    private boolean connectNewIp;
    private String goods_name;
    /**
     * Whether the repeat-print dialog requires a password; recomputed on every showMyDialog call.
     */
    private boolean printInputPassword;
    private ScanEditText et_print_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * Address and port of the PC print service last chosen in getPrinterInfo; print() reuses them.
     */
    private String ip;
    private int port;
    private int sound_type;
    /**
     * Picture name of the current item, refreshed by initGoodsView and sent by getGoodspic.
     */
    private String picname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_operation);
        mContext = this;
        // All settings are read before any view work, because initView, getNext and initGoodsView
        // consult them.
        printOportunity = PreferenceUtils.getPrefString(mContext, "business_set_print_singleopp", "分拣开始时打印");
        printPattern = PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "按时机自动打单");
        auto_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false);
        dialogFlag = true;
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        picking_no = getIntent().getStringExtra("order_no");
        mSelectPosition = getIntent().getIntExtra("selectposition", 0);
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        picking_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_over_next", true);
        singleScan = PreferenceUtils.getPrefBoolean(mContext, "single_scan_full", false);
        // Loads the locally stored rows for this picking number; saveGoods later updates these
        // objects in place.
        sqliteGoods = DataSupport.where("single_no = ? ", picking_no).find(SingleGoods.class);
        single_blooth = PreferenceUtils.getPrefBoolean(mContext, "wave_single_blooth", false);
        voice = PreferenceUtils.getPrefBoolean(mContext, "single_picking_voice", false);

        Bundle extras = getIntent().getExtras();
        // The list must be non-empty and selectposition must be in range, because the item at that
        // index is read right below.
        mGoodsList = extras.getParcelableArrayList("checkorder_no");
        waveid = getIntent().getStringExtra("waveid_tosingle");

        tradeNum = getIntent().getIntExtra("tradeNum", 0);

        // The barcode snapshot covers the full list as received, before stock-out handling can
        // remove any item.
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }
        mGoods = mGoodsList.get(mSelectPosition);//开始的商品
        goods_distribution = PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述");
        // Any distribution setting other than the text description switches on grid mode.
        if (!goods_distribution.equals("文字描述")) {
            windowFlag = true;
        }
        // initView must come first. It finds the views and, in grid mode, builds windowAdapter,
        // which getNext, initGoodsView and setPickingGoods write to.
        initView();
        initTitle();

        // If the starting item's picked count already reaches its required count, getNext moves on
        // instead of showing it.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            //拣货结束，下一个货位
            getNext();
        } else {
            initGoodsView();//加载视图

        }
        // Fills the grid for mGoods, which getNext may already have replaced with a later item.
        if (windowFlag) {
            setPickingGoods(mGoods);
        }
        setSingleSetting();
        // Connects the light car last. The dialog is modal, and its cancel button closes this
        // screen.
        showBloothDialog();

    }

    //根据设置显示单品拣货内容
    private void setSingleSetting() {
        // Each detail row is hidden only when its preference is false. The goods-code row works
        // the other way and is shown only when its preference is true.
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true)) {
            ll_wave_goods.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true)) {
            ll_wave_spec.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true)) {
            ll_barcode.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true)) {
            ll_unit.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true)) {
            ll_position_remark.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true)) {
            tv_next_position.setVisibility(View.GONE);
        }

        if (PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false)) {
            ll_goods_code.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取所有货位的个数
     *
     * @return
     */
    private List<SingleGoods> getTotalHw() {
        totalHW.clear();
        int winNum = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        // Cell count is the row count from sortNum times the window count. Example: layout
        // "(1)×2,(5)×1" with 4 windows gives 2 rows, so cells "1" to "8".
        int count = sortNum(mGoods) * winNum;
        for (int i = 1; i < count + 1; i++) {
            SingleGoods singleGoods = new SingleGoods("" + i, 0d);
            totalHW.add(singleGoods);
        }
        return totalHW;
    }

    /**
     * 排序计算有多少堆货位
     *
     * @param goods
     * @return
     */
    private int sortNum(SingleGoods goods) {
        // Takes the number between each entry's first character and its last ')', sorts the
        // numbers and divides the largest by the window count, rounding up.
        String GoodsLayout = goods.getGoodslayout();
        List<Integer> sortList = new ArrayList<>();
        int winNum;
        double count;
        // An empty layout adds no numbers, and the get on the empty list below then fails, so the
        // layout needs at least one entry.
        if (!TextUtils.isEmpty(GoodsLayout)) {
            String GoodsLayouts[] = GoodsLayout.split(",");
            for (int i = 0; i < GoodsLayouts.length; i++) {
                sortList.add(Integer.valueOf(GoodsLayouts[i].substring(1, GoodsLayouts[i].lastIndexOf(")"))));
            }
        }
        Collections.sort(sortList);
        double winows = Double.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        // Only the largest stack number matters. Example: stacks 1 and 5 with 4 windows: 5 / 4 =
        // 1.25.
        double maxPosition = sortList.get(sortList.size() - 1);//获取单拣商品货位的最大堆数
        count = maxPosition / winows;//计算列数
        winNum = (int) count;
        // Manual ceiling: 1.25 truncates to 1 and is raised to 2, while an exact 8 / 4 = 2.0 stays
        // 2.
        if (count > winNum) {
            winNum = (int) count + 1;
        }
        return winNum;
    }


    /**
     * 将此货位所在货位的数量设置在对应的格子里面
     *
     * @param goods
     */
    private void setPickingGoods(SingleGoods goods) {

        // Every cell is rebuilt at zero first, so nothing from the previous item stays in the
        // grid.
        String GoodsLayout = goods.getGoodslayout();

        // Then each layout entry writes its needed count, and a share of the item's picked count,
        // into the cell whose label equals its stack number.
        singleGoods = getTotalHw();
        if (!TextUtils.isEmpty(GoodsLayout)) {
            String GoodsLayouts[] = GoodsLayout.split(",");

            double count = 0;
            for (int i = 0; i < GoodsLayouts.length; i++) {
                String goodsposition = GoodsLayouts[i];
                int position = -1;
                for (int j = 0; j < singleGoods.size(); j++) {
                    String warehouseposition = singleGoods.get(j).getGoodslayout();
                    // Stack number is the text after the first character up to the last ')' before
                    // the '×', matched by exact string. With no matching cell, position stays -1
                    // and the entry is skipped.
                    if (warehouseposition.equals(goodsposition.split("×")[0].substring(1, goodsposition.lastIndexOf(")")))) {
                        position = j;
                        break;
                    }
                }
                if (position > -1) {
                    SingleGoods singleGoods1 = singleGoods.get(position);
                    singleGoods1.setGoods_count(Double.valueOf(goodsposition.split("×")[1]));
                    // The picked count is spread over the entries in layout order, filling each
                    // one up to its needed count. Example: picked 2 with "(1)×2,(5)×1" gives cell
                    // 1 two of 2 and cell 5 zero of 1.
                    Double subtration = goods.getGoods_downcount() - count;
                    if (Double.valueOf(goodsposition.split("×")[1]) > subtration) {
                        singleGoods1.setGoods_downcount(subtration);
                    } else {
                        singleGoods1.setGoods_downcount(Double.valueOf(goodsposition.split("×")[1]));
                    }
                    count += singleGoods1.getGoods_downcount();
                    singleGoods.set(position, singleGoods1);
                }
            }
        }
        // Hands the new list to the adapter, then asks Util to recompute the grid height from its
        // children.
        windowAdapter.setList(singleGoods);
        Util.setGridViewHeightBasedOnChildren(gv_goods);
    }

    /*
     *  显示当前货位
     */
    private void setPositionName(String position_name) {
        // Called by initGoodsView for every item shown.
        tv_goods_position.setText("当前货位:" + position_name);
        // The position is spoken only when delivery sound is on, the name is not empty, and the
        // current item still has quantity left.
        if (!position_name.equals("") && bDeliverySound) {
            if (mGoods.getGoods_downcount() < mGoods.getGoods_count()) {
                //有数量的情况下播报货位
                speak("当前货位：" + position_name);
            }
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);//货位位置
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);//商品条码
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);//商品规格
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);//商品名称
        tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit);//商品单位
        tv_goods_needs_num = (TextView) findViewById(R.id.tv_goods_needs_num);//待拣数
        et_goods_downnum = (TextView) findViewById(R.id.et_goods_downnum);//已拣数
        ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
        // The layout-text row is forced visible here; grid mode hides it again below.
        ll_goods_layout.setVisibility(View.VISIBLE);
        tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout);//商品货位位置堆数
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);//查看图片
        tv_stockout = (TextView) findViewById(R.id.tv_stockout);//缺货
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);//按件数
        // The fill-to-count button is always visible on this screen.
        tv_tocount.setVisibility(View.VISIBLE);
        tv_next_position = (TextView) findViewById(R.id.tv_next_position);//下一货位
        gv_goods = (GridView) findViewById(R.id.gv_goods);//货位及数量
        // Grid columns equal the window count, matching the row calculation in sortNum.
        gv_goods.setNumColumns(Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4")));
        iv_print = (ImageView) findViewById(R.id.iv_print);
        tv_goods_code = (TextView) findViewById(R.id.tv_goods_code);//商品编号
        tv_same_position = (TextView) findViewById(R.id.tv_same_position);//相同货位

        ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
        ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
        ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
        ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
        ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);//生产日期和备注
        ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);//商品编号


        //针对货位用数字和字母表示的单独布局
        if (windowFlag) {
            // Grid mode: the adapter starts with empty cells sized for the starting item.
            ll_goods_layout.setVisibility(View.GONE);
            findViewById(R.id.ll_window).setVisibility(View.VISIBLE);
            windowAdapter = new SingleWindowAdapter(mContext, getTotalHw());
            gv_goods.setAdapter(windowAdapter);//摆货有序
        }

        // Hardware scan handler: the code is cut down by Util.barcodeIntercept, empty input is
        // rejected, sound_type is set by comparing with the previous scan, then verify runs.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcodeStr = et_barcode.getText().toString();
                mBarcode = Util.barcodeIntercept(barcodeStr);
                // An empty result clears the field and plays error code 2 without changing
                // mLastBarCode.
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // Example: scans A, A, B give sound_type 0, 0, 1, and mLastBarCode ends as B.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {//是否为同一商品的不同位置
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
                return false;
            }
        });

        // The camera button does not open a camera here. It re-reads the text already in the field
        // and repeats the scan handler's steps.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcodeStr = et_barcode.getText().toString();
                mBarcode = Util.barcodeIntercept(barcodeStr);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {//是否为同一商品的不同位置
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });

        //按件数
        tv_tocount.setOnClickListener(new View.OnClickListener() {
            // Marks the whole current item as picked in one tap, saves it and lights the car with
            // the full flag set to true. It then either advances or refreshes the counts, grid and
            // next-position label in place.
            @Override
            public void onClick(View v) {

                //将当前货品拣满并保存
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                saveGoods(mGoods);
                bloothCar.openLights(mGoods, true, lastGoods);
                mGoodsList.set(mSelectPosition, mGoods);
                speak(0);
                // With picking_next off, the screen stays on the finished item and shows 0 still
                // needed.
                if (picking_next) {
                    getNext();
                } else {
                    tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
                    et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }

                    setNextPosition();
                }
            }
        });

        //缺货提示（双向弹框，首先提示是否确定有缺货，如果选择是，请删除配货单，模块同库存不足）
        tv_stockout.setOnClickListener(new View.OnClickListener() {
            // Asks for confirmation first; only OK reaches deleOrder and the server-side delete.
            @Override
            public void onClick(View v) {
                showSignDialog();
            }
        });

        //打印
        iv_print.setOnClickListener(new View.OnClickListener() {
            // Opens the scan-to-print dialog. getNext makes this icon visible only in the
            // scan-to-print pattern, once the last item is reached.
            @Override
            public void onClick(View v) {
                showPrintDialogs();
            }
        });
    }

    //单个返回提示是否打印弹框
    private void showPrintDialogs() {
        // Built once and cached in printDialog, so later taps reopen the same view, whose field is
        // cleared after each use.
        if (printDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View cancleView = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);

            final ScanEditText et_carbarcode = (ScanEditText) cancleView.findViewById(R.id.et_barcode);
            TextView tv_cancle = (TextView) cancleView.findViewById(R.id.tv_cancle);
            TextView tv_sure = (TextView) cancleView.findViewById(R.id.tv_sure);
            TextView tv_wave_code = (TextView) cancleView.findViewById(R.id.tv_wave_code);

            tv_wave_code.setText("扫码打单");
            et_carbarcode.setHint("扫描打印条码");
            tv_sure.setText("连接");
            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printDialog.cancel();
                }
            });

            tv_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String barcode_modifier = et_carbarcode.getText().toString();
                    // Nothing happens without a wave id. With one, an empty field gets a toast;
                    // otherwise the dialog closes and the code goes to getPrinterInfo.
                    if (!TextUtils.isEmpty(waveid)) {
                        if (TextUtils.isEmpty(barcode_modifier)) {
                            CustomToast.showToast(mContext, "条码不能为空");
                        } else {
                            printDialog.cancel();
                            et_carbarcode.setText("");
                            //连接pc端(请求数据)
                            getPrinterInfo(barcode_modifier);
                        }
                    }
                }
            });

            //点击扫描
            et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    // A scan bypasses the confirm button: any non-empty code goes straight to
                    // getPrinterInfo, even without a wave id.
                    String barcode_modifier = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(barcode_modifier)) {
                        printDialog.cancel();
                        et_carbarcode.setText("");
                        //连接pc端(请求数据)
                        getPrinterInfo(barcode_modifier);
                    }
                    return false;
                }
            });

            builder.setView(cancleView);
            printDialog = builder.create();
        }
        printDialog.show();
    }

    /****
     * 获取打印机信息
     *
     * @param barcode
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPrinterInfo(String barcode) {
        // Asks the server which PC print services the scanned code maps to; the printlist in the
        // reply is parsed with fastjson.
        final ProgressDialog mDialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.print.configure");
        map.put("barcode", barcode);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Activity.isDestroyed needs API 17, hence the TargetApi annotation on each
                // request method. It stops the dialog being cancelled after the screen is gone.
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }

                int error_code = response.optInt("error_code");
                // Like every request in this class, error code -2 hands over to
                // LoginOutUtil.logout.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mDialog);
                    return;
                }

                if (error_code == 0) {
                    String printList = response.optString("printlist");
                    if (!TextUtils.isEmpty(printList)) {
                        List<PcInfo> pcInfos = JSON.parseArray(printList, PcInfo.class);
                        if (pcInfos != null && pcInfos.size() > 0) {
                            speak(0);
                            //默认选择最后一项
                            PcInfo pcInfo = pcInfos.get(pcInfos.size() - 1);
                            ip = pcInfo.getSrvip();
                            port = Integer.valueOf(pcInfo.getSrvport());

                            // If the open socket already goes to this PC (checked against the
                            // stored pc_ip), the print uses that connection with no address.
                            // Otherwise the old socket is dropped, connectNewIp is set for
                            // print(), and the check runs with the new address and port.
                            if (Util.socketClient != null && Util.socketClient.isConnected()) {
                                if (pcInfo.getSrvip().equals(PreferenceUtils.getPrefString(mContext, "pc_ip", ""))) {
                                    VerifyPrintingRepeat(waveid, "4", 1, null, 0, Util.getSinglePrintType());
                                    return;
                                }
                                //断开原有的连接
                                Util.connectFlag = false;
                                connectNewIp = true;
                                Util.socketClient.disconnect();
                            }
                            //连接新的服务器信息
                            VerifyPrintingRepeat(waveid, "4", 1, ip, port, Util.getSinglePrintType());
                        }
                    }
                } else {
                    // On a server error the error sound, a toast and speech all use the server's
                    // error_info.
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
                speak(2);
            }
        });
    }


    /**
     * 保存商品拣货数据到本地数据库
     *
     * @param goods
     */
    private void saveGoods(SingleGoods goods) {
        //结束当前商品的拣货
        for (SingleGoods sqlGoods : sqliteGoods) {
            // Matches by barcode against the rows loaded in onCreate and copies the counts and
            // layout; every matching row is saved.
            if (sqlGoods.getBarcode().equals(goods.getBarcode())) {//barcode是唯一的
                sqlGoods.setGoods_downcount(goods.getGoods_downcount());
                sqlGoods.setGoods_count(goods.getGoods_count());
                sqlGoods.setGoodslayout(goods.getGoodslayout());
                sqlGoods.save();
            }
        }
    }

    //缺货弹框
    private void showSignDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Only a confirmation; cancel just closes the dialog.
        builder.setMessage("确定标记该货品缺货？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleOrder();
            }
        });

        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 缺货标记
     */
    private void deleOrder() {
        // mtradelist.split +(集合的个数-(开始为1)) 获取最后一个订单
        //判断 集合的个数>1
        //判断 计算拣货数量-实时拣货数量>最后一个订单的数量，
        //满足以上条件，删除订单，模块同库存不足
        String Tradelist = mGoods.getTradeid();
        // tradeid is a ';' list of "order:quantity". The last order is always sent. Earlier orders
        // are added from the end backwards while the remaining quantity exceeds their sum.
        // Example: "A:1;B:2;C:1" with 4 left: 4 > 1 adds B, 4 > 3 adds A, 4 > 4 fails, so C, B, A.
        String tradeString[] = Tradelist.split(";");
        List<String> tradeId = new ArrayList<>();//订单号
        List<Double> tradeCount = new ArrayList<>();//数量

        tradeId.add(tradeString[tradeString.length - 1].split(":")[0]);
        tradeCount.add(Double.valueOf(tradeString[tradeString.length - 1].split(":")[1]));
        // Quantity still to pick on the current item; it is compared with the order quantities.
        double goodsnum = mGoods.getGoods_count() - mGoods.getGoods_downcount();

        // With a single order, or when the last order alone covers the remaining quantity, only
        // that order is sent.
        if (tradeString.length > 1 && goodsnum > tradeCount.get(0)) {
            for (int i = tradeString.length - 1; i >= 0; i--) {
                double tradeNum = 0;
                for (int j = 0; j < tradeCount.size(); j++) {
                    tradeNum += tradeCount.get(j);
                }
                if (goodsnum > tradeNum) {
                    tradeCount.add(Double.valueOf(tradeString[i - 1].split(":")[1]));
                    tradeId.add(tradeString[i - 1].split(":")[0]);
                } else {
                    break;
                }
            }
        }

        //波次缺货标记
        deleOrderRequst(tradeId, mGoods.getGoods_id(), mGoods.getSpec_id());
    }

    /**
     * 波次缺货标记订单修改请求
     *
     * @param tradeId    订单号
     * @param specID     商品ID
     * @param goodsSpeID 规格ID
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void deleOrderRequst(final List<String> tradeId, String specID, String goodsSpeID) {
        // Joins the order ids with commas in list order. The argument named specID is sent as
        // Goods_ID and goodsSpeID as Spec_ID.
        String trade = "";
        for (String s : tradeId) {
            if (TextUtils.isEmpty(trade)) {
                trade = s;
            } else {
                trade = trade + "," + s;
            }
        }

        // This request stores its progress dialog in the shared mDialog field, unlike the local
        // dialogs of the other requests.
        mDialog = DialogUtil.showProgressDialog(mContext, "订单删除中", true);

        HashMap<String, String> orderMap = HttpUtil.getBasicMap(this);
        orderMap.put("method", "wdgj.com.delete.wavesorder");
        orderMap.put("id", waveid);
        orderMap.put("tradeno", trade);
        orderMap.put("OperationType", "0");
        orderMap.put("Goods_ID", specID);
        orderMap.put("Spec_ID", goodsSpeID);
        orderMap.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams params = HttpUtil.getMapToRequestParams(orderMap);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }

                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mDialog);
                } else if (errorCode == 0) {
                    // Only a successful delete changes local data; the failure handlers only close
                    // the progress dialog.
                    CustomToast.showToast(mContext, "删除成功");
                    modulList(tradeId);//模块修改数据

                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }
        });

    }

    /**
     * 模块数据修改
     *
     * @param tradeId
     */
    private void modulList(List<String> tradeId) {
        // For each deleted order, every item containing it is adjusted. If it was the item's only
        // order, the item leaves the list and is saved with picked count -1. Otherwise the order's
        // quantity is taken off the needed count and its trade and layout entries are removed.
        for (String s : tradeId) {

            for (int i = 0; i < mGoodsList.size(); i++) {
                SingleGoods goods = mGoodsList.get(i);
                //删除后
                List<String> trade = new ArrayList<String>(Arrays.asList(goods.getTradeid().split(";")));
                List<String> layout = new ArrayList<String>(Arrays.asList(goods.getGoodslayout().split(",")));
                int index = -1;
                for (int j = 0; j < trade.size(); j++) {//单拣商品中含有就说明有删除订单
                    if (trade.get(j).split(":")[0].equals(s)) {
                        index = j;
                        break;
                    }
                }
                if (index != -1) {//单拣商品中含有订单
                    if (trade.size() <= 1) {//最后一个订单缺货，GoodsDownCount赋值为-1
                        mGoodsList.remove(i);
                        goods.setGoods_downcount(-1);
                        // Stepping i back after removal keeps the element that slid into slot i
                        // from being skipped.
                        i--;
                        saveGoods(goods);

                    } else {
                        //Count-deleNum
                        goods.setGoods_count(goods.getGoods_count() - Double.valueOf(trade.get(index).split(":")[1]));
                        // Example: tradeid "A:2;B:1" with count 3 and A deleted leaves count 1 and
                        // tradeid "B:1".
                        trade.remove(index);
                        layout.remove(index);

                        String tradeid = null;
                        for (String id : trade) {
                            if (TextUtils.isEmpty(tradeid)) {
                                tradeid = id;
                            } else {
                                tradeid += ";" + id;
                            }
                        }
                        String goodsLayout = null;
                        for (String layout_count : layout) {
                            if (TextUtils.isEmpty(goodsLayout)) {
                                goodsLayout = layout_count;
                            } else {
                                goodsLayout += "," + layout_count;
                            }
                        }

                        //GoodsLayoutCount直接赋值为null,
                        goods.setTradeid(tradeid);
                        goods.setGoodslayout(goodsLayout);
                        // The per-stack count layout is set to null rather than recomputed.
                        goods.setGoodscountlayout(null);
                        mGoodsList.set(i, goods);
                        saveGoods(goods);
                    }
                }
            }
        }

        // getNext increments before reading, so subtracting 2 makes it look at the index just
        // before the current item; a negative result is clamped to 0 there.
        mSelectPosition -= 2;
        getNext();

    }

    //显示货品图片
    protected void showPicDialog(String url) {
        // Passes the current item's name and the value 2 on to BaseActivity's picture dialog.
        super.showPicDialog(url, goods_name, 2);
    }

    /**
     * 获取图片
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // Requests the picture for picname. On success the error_info field carries the value
        // handed to showPicDialog.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        map.put("picflag", "1");

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                int errorCode = response.optInt("error_code");

                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    String info = response.optString("error_info");
                    speak(0);
                    showPicDialog(info);
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /****
     * 分拣操作
     * 根据精准模式修改数字操作
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {

        // The input is cleared first, so the field ends empty whatever the outcome; the scanned
        // code is already in mBarcode.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        // mSelectPosition reaches the list size only after everything is done, so later scans only
        // get a toast.
        if (mSelectPosition >= mGoodsList.size()) {//拣货位置超出单拣列表的位置
            CustomToast.showToast(mContext, "该配货单已完成");
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {

            //判断是否是同一位置不同商品的二维码
            if (mGoods.getFzbarcode() == null) {
                // A null auxiliary-barcode list is normalised to empty so the split below works.
                mGoods.setFzbarcode("");
            }

            // Auxiliary barcodes are comma-separated and must match exactly, while the main
            // barcode comparison ignores case.
            List<String> fzbarcodeArr = Arrays.asList(mGoods.getFzbarcode().split(","));
            boolean isExist = true;
            // When isbaseunit is "0", no barcode comparison is made here, and every non-empty scan
            // goes on to the conversion request unless the item is already complete.
            if (mGoods.getIsbaseunit() == null || !mGoods.getIsbaseunit().equals("0")) {
                if (!mBarcode.equalsIgnoreCase(mGoods.getBarcode())//条码
                        && !fzbarcodeArr.contains(mBarcode)) {//副单位条码
                    isExist = false;
                } else {//条码验证无误的情况下
                    // A matching scan on an item that is already complete is refused with the
                    // error sound.
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {//当前拣货数量等于实际拣货数量
                        clear();
                        speak(2);
                        return;
                    }
                }
            } else if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                clear();
                speak(2);
                return;
            }
            if (isExist) {
                // singleScan: no server call. The item is completed at once, and the car is lit
                // with the full flag set to true.
                if (singleScan) {
                    //扫描即可,结束当前拣货,去盒+保存数据,进入下一个货位
                    speak(0);
                    bloothCar.openLights(mGoods, true, lastGoods);
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                    mGoodsList.set(mSelectPosition, mGoods);
                    saveGoods(mGoods);
                    if (picking_next) {
                        getNext();
                    } else {
                        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
                        et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
                        if (windowFlag) {
                            setPickingGoods(mGoods);
                        }

                        setNextPosition();
                    }

                    clear();
                    return;
                }

                // Otherwise the server converts the scanned code into a quantity. The async HTTP
                // client delivers the reply back on the main thread.
                final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

                HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
                map.put("method", "wdgj.com.quantity.conversion");
                map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
                map.put("barcode", mBarcode);

                RequestParams params = HttpUtil.getMapToRequestParams(map);
                RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }

                        int errorCode = response.optInt("error_code");
                        if (errorCode == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                        } else if (errorCode == 0) {
                            convertCode = response.optString("error_info");
                            // Items whose isbaseunit is "1" always count 1 per scan; others use
                            // the factor from error_info, which must parse as a number.
                            double convert = mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("1") ? 1 : Double.parseDouble(convertCode);
                            // Example: needed 6, picked 2. A factor of 4 leaves 0 and completes
                            // the item; 6 leaves -2 and is refused; 1 leaves 3 and picked becomes
                            // 3.
                            double subtraction = mGoods.getGoods_count() - mGoods.getGoods_downcount() - convert;
                            //如果新的待拣数等于0 则当前货品拣货完成
                            if (subtraction == 0) {
                                speak(sound_type);
                                // Conversion scans light the car with the full flag set to false,
                                // unlike singleScan and the count button.
                                bloothCar.openLights(mGoods, false, lastGoods);
                                mGoods.setGoods_downcount(mGoods.getGoods_count());
                                saveGoods(mGoods);
                                mGoodsList.set(mSelectPosition, mGoods);
                                if (picking_next) {
                                    getNext();
                                } else {
                                    tv_goods_needs_num.setText("0");
                                    et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
                                    if (windowFlag) {
                                        setPickingGoods(mGoods);
                                    }
                                    setNextPosition();
                                }
                            } else if (subtraction < 0) {
                                // Over-picking is refused; no count or light changes.
                                speak(2);
                                CustomToast.showToast(mContext, "配货数量大于货品数量");

                            } else {
                                speak(sound_type);
                                bloothCar.openLights(mGoods, false, lastGoods);
                                // Partial pick: the counts, local row and grid are updated, but
                                // the screen stays on this item.
                                double goods_downcount = mGoods.getGoods_downcount() + convert;

                                mGoods.setGoods_downcount(goods_downcount);
                                tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - goods_downcount)));
                                et_goods_downnum.setText(Util.removeZero(String.valueOf(goods_downcount)));

                                saveGoods(mGoods);
                                mGoodsList.set(mSelectPosition, mGoods);
                                if (windowFlag) {
                                    setPickingGoods(mGoods);
                                }
                            }
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }
                });
            } else {
                // Barcode did not match. With auto_next, a scan of the next unfinished item is
                // accepted only if the current item is complete and not the last. mSelectPosition
                // then jumps to nextPosition and the pick is counted there.
                if (auto_next) {
                    if (!lastGoods) {
                        if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                            // nextPosition comes from the last setNextPosition call for the
                            // current item.
                            SingleGoods goods = mGoodsList.get(nextPosition);
                            //判断是不是相同货位的其他商品
                            if (goods.getFzbarcode() == null)
                                goods.setFzbarcode("");
                            List<String> fzbarcodeArrs = Arrays.asList(goods.getFzbarcode().split(","));
                            if (mBarcode.equals(goods.getBarcode())//条码
                                    || fzbarcodeArrs.contains(mBarcode))
                            {//结束当前商品拣货，进入下一个商品拣货
                                if (voice) {
                                    speak(Util.removeZero("" + (goods.getGoods_count() - goods.getGoods_downcount())) + "个");
                                }
                                mSelectPosition = nextPosition;
                                mGoods = goods;
                                speak(sound_type);
                                if (singleScan) {
                                    bloothCar.openLights(mGoods, true, lastGoods);
                                    goods.setGoods_downcount(mGoods.getGoods_count());
                                    mGoodsList.set(mSelectPosition, mGoods);
                                    saveGoods(mGoods);

                                    if (picking_next) {
                                        getNext();
                                    } else {
                                        initGoodsView();//加载视图
                                        if (windowFlag) {
                                            setPickingGoods(mGoods);
                                        }
                                    }
                                } else {
                                    // Outside singleScan the jump counts exactly one unit, not a
                                    // conversion factor, and lights the car with the full flag set
                                    // to false.
                                    double goods_downcount = mGoods.getGoods_downcount() + 1;
                                    bloothCar.openLights(mGoods, false, lastGoods);
                                    mGoods.setGoods_downcount(goods_downcount);
                                    mGoodsList.set(mSelectPosition, mGoods);
                                    saveGoods(mGoods);
                                    // Advances only when that one unit completed the item and
                                    // picking_next is on; otherwise the new item is shown.
                                    if (goods_downcount >= goods.getGoods_count() && picking_next) {
                                        //进下一个货位
                                        getNext();
                                    } else {
                                        //继续当前货位分拣
                                        initGoodsView();//加载视图
                                        if (windowFlag) {
                                            setPickingGoods(mGoods);
                                        }
                                    }
                                }
                                clear();
                            } else {
                                CustomToast.showToast(mContext, "下一个货位不包含该货品");
                                speak(2);
                                clear();
                            }
                        } else {//继续当前货位的分拣或结束当前分拣
                            clear();
                            speak(2);

                        }
                    } else {
                        clear();
                        speak(2);
                    }
                    return;
                } else {
                    // Without auto_next the error sound plays. The toast tells a known barcode at
                    // the wrong position apart from an unknown barcode.
                    speak(2);
                    if (mBarcodes.contains(mBarcode)) {//存在此条码则不做提示，仅提示货品不在当前货位
                        CustomToast.showToast(mContext, R.string.no_match_goods);
                    } else {
                        CustomToast.showToast(mContext, R.string.no_match);
                    }
                }
            }
            clear();
        }

    }


    /**
     * 跳到下一货位分拣
     */
    private void getNext() {
        //判断 如果拣货完成的商品，则提示 最后一个货品
        int nubmer = 0;
        // Unfinished items are counted before moving. One or none left means the item about to be
        // shown is the last, so lastGoods is set, and the print icon appears in the scan-to-print
        // pattern.
        for (SingleGoods good : mGoodsList) {
            if (good.getGoods_count() > good.getGoods_downcount()) {
                nubmer++;
            }
        }
        if (nubmer <= 1) {//已经是最后一个商品
            CustomToast.showToast(mContext, "已经是最后一个货品");
            lastGoods = true;
            if (printPattern.equals("扫码打单")) {
                iv_print.setVisibility(View.VISIBLE);
            }
        }
        // Step one index. Past the end, the search restarts at 0 for the first unfinished item.
        mSelectPosition++;
        if (mSelectPosition >= mGoodsList.size()) {
            // -1 survives only for an empty list, which ends the screen below with the
            // all-orders-deleted toast.
            mSelectPosition = -1;//从最初的位置开始
            //重新寻找数量不为0的位置
            for (int i = 0; i < mGoodsList.size(); i++) {
                // Each finished item sets the index one past itself; the first unfinished item
                // stops the loop at its own index. Example: done, open, open gives index 1.
                mGoods = mGoodsList.get(i);
                if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
                    mSelectPosition = i;
                    mSelectPosition++;
                } else {
                    mSelectPosition = i;
                    break;
                }
            }
            // Everything is done. mGoods is now the last element; it is forced complete and shown
            // with 0 needed, and the stock-out and count controls are disabled.
            if (mSelectPosition >= mGoodsList.size()) {//如果无分拣数数据
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                saveGoods(mGoods);
                tv_goods_needs_num.setText("0");
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }

                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
                // Outside car mode, completion message 1 is posted after one second along with the
                // toast; in car mode setNum posts it.
                if (!single_blooth) {
                    //蓝牙小车模式不提示
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                    CustomToast.showToast(mContext, "该配货单已完成");
                }
                initGoodsView();
                tv_stockout.setVisibility(View.GONE);
                tv_tocount.setClickable(false);
                et_goods_downnum.setClickable(false);
            } else {
                if (mSelectPosition >= 0) {
                    mGoods = mGoodsList.get(mSelectPosition);
                    initGoodsView();
                    if (voice) {
                        speak(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())) + "个");
                    }
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }
                } else {
                    CustomToast.showToast(mContext, "该波次的订单已全部删除");
                    finish();
                }

            }
        } else {
            // A negative index, which modulList can produce, is clamped to 0.
            if (mSelectPosition < 0) {
                mSelectPosition = 0;
            }
            if (mGoodsList.size() < 1) {
                CustomToast.showToast(mContext, "该波次已没有数据");
                finish();
            } else {
                mGoods = mGoodsList.get(mSelectPosition);
                // A finished item recurses into getNext. The recursion ends at an unfinished item
                // or at the wrap-around above, which handles the all-done case.
                if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
                    //拣货结束
                    getNext();
                } else {

                    initGoodsView();//加载视图
                    if (voice) {
                        speak(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())) + "个");
                    }
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 1001 returns a barcode from another screen; it is shown and verified as if
                // scanned, without recomputing sound_type.
                case 1001:
                    mBarcode = data.getStringExtra("barcode");
                    et_barcode.setText(mBarcode);
                    et_barcode.setSelection(et_barcode.length());
                    verify();
                    break;

                // 13 is the Bluetooth enable request from showBloothDialog; the car link is set up
                // only once Bluetooth has been turned on.
                case 13:
                    bloothCar.setupChat();
                    break;
            }
        } else {
            // Any result other than RESULT_OK shows the Bluetooth-unavailable toast, whatever the
            // request code.
            Toast.makeText(this, "蓝牙设备不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 清空控件
     */
    private void clear() {
        // Resets the scan field and returns focus there so the next scan lands in it.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }


    /**
     * 初始化商品信息
     */
    private void initGoodsView() {
        //单品拣货和波次一样
        setPositionName(mGoods.getPosition_name());
        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
        et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
        // Builds the compact layout text. Each entry's stack label (text between the first
        // character and the last ')') goes through Util.verifyNumber and keeps its "×n" suffix
        // unless n is 1. Example: "(3)×1,(5)×2" gives the label for 3, a comma, then the label for
        // 5 followed by "×2".
        String goodslayout[] = mGoods.getGoodslayout().split(",");
        StringBuilder layOutStr = new StringBuilder();
        String dot;
        for (String goodlayout : goodslayout) {
            dot = ",";
            // The separator is empty before the first entry and a comma after that.
            if (TextUtils.isEmpty(layOutStr.toString())) {
                dot = "";
            }
            if (goodlayout.substring(goodlayout.lastIndexOf("×") + 1, goodlayout.length()).equals("1")) {
                //数量为1时不显示数量
                String design = goodlayout.substring(0, goodlayout.lastIndexOf("×"));
                String design_str = design.substring(1, design.lastIndexOf(")"));
                layOutStr.append(dot).append(Util.verifyNumber(design_str));
            } else {
                String design = goodlayout.substring(0, goodlayout.lastIndexOf("×"));
                String design_str = design.substring(1, design.lastIndexOf(")"));
                layOutStr.append(dot).append(Util.verifyNumber(design_str)).append(goodlayout.substring(goodlayout.lastIndexOf("×")));
            }
        }

        String str = layOutStr.toString();
        // The compact text in a 45sp font is used only when the layout-type preference is on;
        // otherwise the raw layout string is shown.
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false)) {
            tv_goods_layout.setText(str);
            tv_goods_layout.setTextSize(45f);
        } else {
            tv_goods_layout.setText(mGoods.getGoodslayout());
        }

        tv_goods_code.setText(mGoods.getGoodsno());
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        // The picture link shows when either a picture name or a URL exists. Its listener is set
        // again on every call.
        if (TextUtils.isEmpty(mGoods.getPicname()) && TextUtils.isEmpty(mGoods.getPicurl())) {
            tv_check_pic.setVisibility(View.GONE);
        } else {
            tv_check_pic.setVisibility(View.VISIBLE);
        }
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //查看图片
                getGoodspic();
            }
        });

        //下一货位
        setNextPosition();
    }

    //获取下一货位
    private void setNextPosition() {
        // A position at or past the list end means everything is done, and nothing is updated.
        int position = this.mSelectPosition;
        if (position >= mGoodsList.size()) {
            return;
        }
        //在设置下一货位之前，首先判断有没有相同分布的货品并提示
        speakNum();

        SingleGoods goods = null;//获取最后一个商品

        int number = 0;
        // Counts the unfinished items and keeps the last one found.
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (mGoodsList.get(i).getGoods_count() > mGoodsList.get(i).getGoods_downcount()) {
                goods = mGoodsList.get(i);
                number++;
            }
        }

        // After the loop, goods is the last unfinished element, so the single-remaining test compares
        // that element's goods id with the current item's.
        if (number == 0 || (number == 1 && goods.getGoods_id().equals(mGoods.getGoods_id()))) {//已经是最后一个商品
            CustomToast.showToast(mContext, "已经是最后一个货品");
            lastGoods = true;
        }

        // With a single item there is no next position, so the label is hidden; the lastGoods
        // check above has already run.
        if (mGoodsList.size() == 1) {
            tv_next_position.setVisibility(View.GONE);
            return;
        }

        // Walks forward circularly from the current index to the next unfinished item. It runs
        // only when lastGoods is false, and then another unfinished item exists, so the walk ends.
        // Example: 4 items, current 3, item 0 unfinished: the walk wraps to 0.
        while (!lastGoods) {
            if (position < mGoodsList.size() - 1) {
                position++;
            } else {
                position = 0;
            }
            if (mGoodsList.get(position).getGoods_count() > mGoodsList.get(position).getGoods_downcount()) {
                break;
            }
        }
        // When lastGoods is true, position is still the current index. If that item is done too,
        // the completion steps run once, since the while exits at its break: message 1 outside car
        // mode, then the stock-out and count controls are disabled.
        if (lastGoods) {
            boolean flag = mGoodsList.get(position).getGoods_count() <= mGoodsList.get(position).getGoods_downcount();
            while (flag) {
                if (!single_blooth) {
                    //蓝牙小车模式不提示
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                    CustomToast.showToast(mContext, "该配货单已完成");
                }
                tv_stockout.setVisibility(View.GONE);
                tv_tocount.setClickable(false);
                et_goods_downnum.setClickable(false);
                break;
            }
        }
        // nextPosition then points at the item found, or at the current one when it is the last.
        nextPosition = position;
        tv_next_position.setText("下一货位：" + mGoodsList.get(position).getPosition_name());
        tv_next_position.setVisibility(PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * 根据下一货号
     * 提示后续货位分布相同的货品个数
     */
    private void speakNum() {
        if (mGoodsList.size() <= 1) {//拣货商品小于2种
            return;
        }

        // This local variable shadows the field, so the method only counts and never changes the
        // stored next index.
        int nextPosition = mSelectPosition;
        //相同分布的货品个数，货位位置包括一个和相同的堆数均相同
        int samePosition = 0;
        //区分不同堆数的货位

        String bufferstring = mGoodsList.get(mSelectPosition).getGoodslayout();
        // The current layout's stack prefixes (each entry up to and including its last ')') are
        // joined into one key; quantities take no part. Example: "(2)×1" gives "(2)".
        String arri[] = bufferstring.split(",");
        StringBuilder currentPosition = new StringBuilder();
        for (String aArri : arri) {
            currentPosition.append(aArri.substring(0, aArri.lastIndexOf(")") + 1));
        }

        // Scans forward circularly and skips finished items. Consecutive unfinished items with the
        // same key are counted; the first different one stops the scan. Example: current "(2)×1",
        // then unfinished "(2)×3" and "(4)×1" gives 1.
        while (true) {
            nextPosition++;

            if (nextPosition >= mGoodsList.size()) {
                nextPosition = 0;
            }
            if (mGoodsList.get(nextPosition).getGoods_downcount() < mGoodsList.get(nextPosition).getGoods_count()) {
                //获取下一商品的货位
                String position = mGoodsList.get(nextPosition).getGoodslayout();
                String arr[] = position.split(",");

                // An item spread over more than one stack never gets the same-position marker.
                if (mGoods.getGoodslayout().split(",").length > 1) {//如果当前货位数量有多个,就不存在相同的情况,
                    tv_same_position.setVisibility(View.GONE);
                    return;
                }
                //按照货位全名的前缀获取是否相同
                StringBuilder prefix = new StringBuilder();
                for (String anArr : arr) {
                    prefix.append(anArr.substring(0, anArr.lastIndexOf(")") + 1));
                }

                if (currentPosition.toString().equals(prefix.toString())) {//相同，判断有几个相同

                    samePosition++;
                    // Extra stop for the case where the current item is first and every other item
                    // matched.
                    if (mSelectPosition == 0 && samePosition == mGoodsList.size() - 1) {//当前货位为第一个，并且除去第一个外后面分布的货品均相同全部相同
                        break;
                    }
                } else {
                    break;
                }
            }
            // Stops at the index just before the current one, so each other index is visited at
            // most once.
            if (nextPosition == (mSelectPosition + mGoodsList.size() - 1) % mGoodsList.size()) {//除掉当前位置之后的货位只有这一个还未分拣，就停止循环
                break;
            }
        }
        // A positive count shows a red marker; clicking it reports how many following items share
        // this layout.
        if (samePosition > 0) {
            tv_same_position.setVisibility(View.VISIBLE);
            tv_same_position.setText("同");
            tv_same_position.setTextColor(getResources().getColor(R.color.red_d0));
            final int finalNum = samePosition;
            tv_same_position.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomToast.showToast(mContext, "提示：后续还存在" + finalNum + "个相同分布的货品");
                }
            });
        } else {
            tv_same_position.setVisibility(View.GONE);
        }
    }


    /**
     * Overload with no arguments; plays code 2, the code this class uses on its error paths.
     */
    public void speak() {
        speak(2);
    }

    /**
     * 初始化title视图
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);//返回
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);//整单
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setText("• • •");
        top_title.setText("分单汇总");

        // The back arrow sends a made-up back event to onKeyDown, so it follows the same blocking
        // and confirmation rules as the hardware key.
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //配置分拣货位数
                popUpMyOverflow();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is handled here; held-key repeats go to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (!updateFlag) {//波次状态更新中按返回键无效
                return true;
            }
            // After completion the screen closes at once, except in precise mode before a
            // successful upload, where a warning comes first. Before completion, the exit dialog
            // asks for confirmation.
            if (isFinshed) {
                if (preciseFlag && !upNumFlag) {
                    showNoticeDialog();
                } else {
                    finish();
                }
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 未上传数量的提示框，（重要）
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // OK leaves without uploading; onDestroy deletes this pass's local rows either way.
        builder.setMessage("拣货数量尚未上传，退出则本次拣货无效，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * 右上角溢出
     */
    private void popUpMyOverflow() {
        // The popup sits below the title bar: y offset = status bar height (top of the visible
        // frame) + the right button's height.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int yOffset = statusBarHeight + top_btn_right.getHeight();

        // Built once and cached; tv_car and tv_sort exist only after this first build, which is
        // why handler message 1 checks them for null.
        if (mPopupWindow == null) {
            // 获取自定义布局文件的视图
            View customView = getLayoutInflater().inflate(R.layout.pw_wave_select, null, false);

            // 创建PopupWindow实例
            mPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // 设置背景
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            // 点击其他地方消失
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

            customView.findViewById(R.id.ll_sort)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, SingleBloothCarSettingActivity.class);
                            startActivity(intent);
                            mPopupWindow.dismiss();
                        }
                    });
            customView.findViewById(R.id.ll_picking_car)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The finish entry does nothing before completion. After it, precise
                            // mode runs the upload and other modes close the screen.
                            if (preciseFlag && isFinshed) {
                                newUpPickNum();
                            } else if (isFinshed) {
                                finish();
                            }
                        }
                    });

            customView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            customView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            tv_car = (TextView) customView.findViewById(R.id.tv_car);
            tv_sort = (TextView) customView.findViewById(R.id.tv_sort);
            tv_sort.setText("配置");
            tv_car.setText("结束配货");
        }

        mPopupWindow.showAtLocation(top_btn_right, Gravity.TOP | Gravity.RIGHT, 0, yOffset);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void UpdateWiveStatus(final String waveid, String status) {
        // Each call counts an attempt and blocks the back key. The dialog cannot be cancelled, so
        // the user waits for a reply.
        update++;
        updateFlag = false;

        updateDialog = DialogUtil.showProgressDialog(mContext, "波次状态更新中...", true);
        updateDialog.setCancelable(false);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.updata.wavestatus");
        map.put("id", waveid);
        map.put("trade_status", status);

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }

                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 77, updateDialog);
                } else if (errorCode == 0) {
                    // Success re-enables the back key. With picking_next off the screen stays
                    // open; otherwise it finishes.
                    updateFlag = true;
                    //关闭该页面
                    if (!picking_next) {
                        return;
                    }
                    finish();

                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    // The first failure retries after one second through message 77. The second
                    // gives up, re-enables back and asks the user to change the wave status in the
                    // cloud.
                    if (update < 2) {
                        mHandler.sendEmptyMessageDelayed(77, 1000);
                    } else {
                        updateFlag = true;
                        CustomToast.showToast(mContext, "网络错误，请至云端改变该波次状态");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }
                if (update < 2) {
                    mHandler.sendEmptyMessageDelayed(77, 1000);
                } else {
                    updateFlag = true;
                    CustomToast.showToast(mContext, "网络错误，请至云端改变该波次状态");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }

                if (update < 2) {
                    mHandler.sendEmptyMessageDelayed(77, 1000);
                } else {
                    updateFlag = true;
                    CustomToast.showToast(mContext, "网络错误，请至云端改变该波次状态");
                }
            }
        });
    }

    /**
     * 整单时删除数据的弹框
     **/
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // In precise or car mode the message warns that data will be cleared, and OK deletes this
        // picking number's rows before finishing.
        if (preciseFlag || single_blooth) {
            builder.setMessage("当前波次正在拣货中，退出将清除相关数据，请确认是否退出？");
        } else {
            builder.setMessage("当前波次正在拣货中，请确认是否退出？");
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (preciseFlag || single_blooth) {
                    //清空本地数据
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);
                }
                finish();
            }
        });

        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * 数量上传时再次验证是否已经打印过
     *
     * @param waveId
     * @param scroll_id
     * @param printType
     * @param ip
     * @param port_print
     * @param orderType
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String waveId, String scroll_id, final int printType, final String ip, final int port_print, final int orderType) {
        final ProgressDialog progressDialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        // scroll_id is sent as SearchType and the wave id as tradeno; every caller here passes
        // "4".
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.wellen.isprint");
        map.put("SearchType", scroll_id);
        map.put("tradeno", waveId);

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, progressDialog);
                    return;
                }
                // Code 1 prints directly only when error_info matches the order type ("1" with 1,
                // "2" with 2). Otherwise datalist goes to the password dialog.
                if (error_code == 1) {
                    String data = response.optString("datalist");
                    String errorMsg = response.optString("error_info");

                    if ((errorMsg.equals("1") && orderType == 1) || (errorMsg.equals("2") && orderType == 2)) {
                        //无需输入密码
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(waveId, printType, orderType);
                        } else {
                            Util.getInstance().print(waveId, printType, ip, port_print, orderType);
                        }
                    } else {
                        //输入密码
                        showMyDialog(data, waveId, printType, ip, port_print, orderType);
                    }
                } else if (error_code == -1) {
                    // Code -1 is shown as an error; any other code prints directly. An empty ip
                    // prints over the existing connection, otherwise to the given address and
                    // port.
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                } else {
                    //直接打印
                    if (TextUtils.isEmpty(ip)) {
                        Util.getInstance().print(waveId, printType, orderType);
                    } else {
                        Util.getInstance().print(waveId, printType, ip, port_print, orderType);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                speak(2);
            }
        });
    }

    @Override
    protected void print() {
        // Repeats the print check once for the PC picked in getPrinterInfo. The flag is cleared
        // first, so later calls do nothing until another PC is chosen.
        if (connectNewIp) {
            connectNewIp = false;
            VerifyPrintingRepeat(waveid, "4", 1, ip, port, Util.getSinglePrintType());
        }
    }

    /**
     * 判断弹框中的数据是否需要密码
     *
     * @param date
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String date, final String waveId, final int scroll_id, final String ip, final int port_print, final int orderType) {
        printInputPassword = true;
        // datalist holds password entries. Index 0 is checked for order type 1 and index 1 for
        // type 2; type 3 accepts either.
        List<PrinterPasswordBean> printerPasswordBeanList = JSON.parseArray(date, PrinterPasswordBean.class);
        // No password is needed when the list is missing, both values are empty, or the value for
        // this order type is empty.
        if (printerPasswordBeanList == null
                || ((TextUtils.isEmpty(printerPasswordBeanList.get(0).getValue()) && TextUtils.isEmpty(printerPasswordBeanList.get(1).getValue()))
                || (orderType == 1 && TextUtils.isEmpty(printerPasswordBeanList.get(0).getValue()))
                || (orderType == 2 && TextUtils.isEmpty(printerPasswordBeanList.get(1).getValue())))) {
            //不需要密码
            printInputPassword = false;
        }

        // The dialog is built again on every call, so its confirm listener uses this call's
        // passwords, printer and order type.
        if (aginPrintDialog != null && aginPrintDialog.isShowing()) {
            aginPrintDialog.dismiss();
        }
        aginPrintDialog = null;
        if (null == aginPrintDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_print_barcode = (ScanEditText) dialogView.findViewById(R.id.et_barcode);
            et_print_barcode.setInputType(129);
            TextView tv_wave_code = (TextView) dialogView.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = (LinearLayout) dialogView.findViewById(R.id.ll_hpcx_barcode_panel);

            tv_wave_code.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            dialogView.findViewById(R.id.tv_cancle)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            aginPrintDialog.dismiss();
                        }
                    });
            dialogView.findViewById(R.id.tv_sure)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean brush = true;
                            if (printInputPassword) {
                                String code = et_print_barcode.getText().toString();
                                if (TextUtils.isEmpty(code)) {
                                    CustomToast.showToast(mContext, "请输入重复打印密码");
                                    return;
                                } else if ((orderType == 1 && code.equals(printerPasswordBeanList.get(0).getValue()))
                                        || (orderType == 2 && code.equals(printerPasswordBeanList.get(1).getValue()))
                                        || (orderType == 3 && (code.equals(printerPasswordBeanList.get(0).getValue())
                                        || code.equals(printerPasswordBeanList.get(1).getValue())))) {
                                    brush = true;
                                } else {
                                    CustomToast.showToast(mContext, "密码错误!");
                                    brush = false;
                                    speak(2);
                                }
                            }
                            // The field is cleared after every attempt; a wrong password leaves
                            // the dialog open for another try.
                            et_print_barcode.setText("");
                            if (brush) {
                                aginPrintDialog.dismiss();
                                if (TextUtils.isEmpty(ip)) {
                                    Util.getInstance().print(waveId, scroll_id, orderType);
                                } else {
                                    Util.getInstance().print(waveId, scroll_id, ip, port_print, orderType);
                                }
                            }
                        }
                    });
            builder.setView(dialogView);
            aginPrintDialog = builder.create();
        }
        // When no password is needed the panel is hidden, and the confirm button prints at once.
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        // Shown only while the activity is alive, since this is reached from a network callback.
        if (!isDestroyed()) {
            aginPrintDialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void newUpPickNum() {
        if (numPickUp) {
            CustomToast.showToast(mContext, "库存处理中，请勿重复提交");
            return;
        }
        numPickUp = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "上传中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.newpick.confirm");
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        map.put("id", waveid);
        // Trade_ID lists every distinct order id in the goods list, built by getTradeId.
        map.put("Trade_ID", getTradeId());

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                // Cleared on every response path, so a failed upload can be sent again.
                numPickUp = false;
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                } else if (errorCode == 0) {
                    speak(0);
                    // Success marks the upload as done, shows completion on the title button and
                    // deletes the local rows.
                    upNumFlag = true;
                    top_btn_right.setText("完成");
                    top_btn_right.setVisibility(View.VISIBLE);
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);
                    if (!picking_next) {
                        return;
                    }
                    // With picking_next on, the screen closes unless both print settings select
                    // automatic printing after sorting; in that case it stays open.
                    if (!printOportunity.equals("分拣完成后打印") || !printPattern.equals("按时机自动打单")) {
                        finish();
                    }
                } else {
                    // On a server error the title button offers the upload again.
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }
        });
    }

    /**
     * 获取所有订单信息
     *
     * @return
     */
    private String getTradeId() {
        // Takes the id before ':' in each entry, in first-seen order, and drops duplicates.
        // Example: "A:1;B:2" and "B:1;C:3" give "A,B,C".
        List<String> tradeids = new ArrayList<>();
        //获取集合中所有的订单，去重拼接
        for (SingleGoods goods : mGoodsList) {
            String[] trades = goods.getTradeid().split(";");
            for (String trade : trades) {
                String tradesinfo = trade.split(":")[0];
                if (!tradeids.contains(tradesinfo)) {
                    tradeids.add(tradesinfo);
                }
            }
        }

        StringBuilder trades = new StringBuilder();
        for (String tradeid : tradeids) {
            if (TextUtils.isEmpty(trades.toString())) {
                trades.append(tradeid);
            } else {
                trades.append(",").append(tradeid);
            }
        }

        return trades.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped so a delayed completion or status retry cannot run after
        // the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);//清空临时数据
        // Turns every car light off when the screen closes.
        bloothCar.turnOFFAll();
    }

    private void showBloothDialog() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The car helper is created before the enable check, so onActivityResult can call
        // setupChat on it.
        bloothCar = new BloothCarUtil(mContext, tradeNum);
        // 如果本地蓝牙没有开启，则开启
        if (!mBluetoothAdapter.isEnabled()) {
            // With Bluetooth off, the system enable dialog opens with request code 13, and the car
            // setup waits for its result.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 13);
            // 否则直接初始化小车连接
        } else {
            bloothCar.setupChat();
        }

        // The car dialog is built once. Its cancel button finishes the screen, so picking cannot
        // go on without a car.
        if (null == bloothDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View cancleView = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);

            final ScanEditText et_carbarcode = (ScanEditText) cancleView.findViewById(R.id.et_barcode);
            TextView tv_cancle = (TextView) cancleView.findViewById(R.id.tv_cancle);
            TextView tv_sure = (TextView) cancleView.findViewById(R.id.tv_sure);
            TextView tv_wave_code = (TextView) cancleView.findViewById(R.id.tv_wave_code);

            tv_wave_code.setText("扫描电子小车蓝牙地址");
            et_carbarcode.setHint("扫描电子小车条码");
            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bloothDialog.cancel();
                    finish();
                }
            });

            tv_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String barcode_modifier = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(waveid)) {
                        if (TextUtils.isEmpty(barcode_modifier)) {
                            CustomToast.showToast(mContext, "条码不能为空");
                        } else {
                            try {
                                // getRemoteDevice throws for text that is not a valid Bluetooth
                                // hardware address; the catch reports it as a wrong address and
                                // clears the field.
                                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(barcode_modifier);

                                CANBlueAPI.connectDevice(device);
                                bloothConnectDialog = DialogUtil.showProgressDialog(mContext, "连接中...", true);
                            } catch (Exception e) {
                                speak(2);
                                CustomToast.showToast(mContext, "不是正确的蓝牙地址");
                                et_carbarcode.setText("");
                            }

                        }
                    }
                }
            });

            //点击扫描
            et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    BluetoothDevice device;
                    String barcode_modifier = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(barcode_modifier)) {
                        try {
                            device = mBluetoothAdapter.getRemoteDevice(barcode_modifier);
                        } catch (Exception e) {
                            speak(2);
                            CustomToast.showToast(mContext, "不是可连接的蓝牙地址");
                            et_carbarcode.setText("");
                            return false;
                        }

                        CANBlueAPI.connectDevice(device);
                        bloothConnectDialog = DialogUtil.showProgressDialog(mContext, "连接中...", true);
                    }
                    return false;
                }
            });

            builder.setView(cancleView);
            bloothDialog = builder.create();
        }
        // Not cancelable, so the back key cannot dismiss it.
        bloothDialog.setCancelable(false);
        bloothDialog.show();
    }

    /**
     * Public entry that receives a finished or not-finished result for the current item. With
     * false, the last pick is undone: back to 0 in singleScan mode, otherwise one unit less, and
     * the counts on screen follow. With true and lastGoods set, it checks for unfinished items and
     * either completes the wave or reports it unfinished.
     */
    public void setNum(boolean isFinish){
        if(!isFinish){
            if (singleScan) {
                mGoods.setGoods_downcount(0);
                tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
                et_goods_downnum.setText("0");
            } else {
                // Example: picked 3 of 5 becomes 2, and the screen shows 3 still needed.
                mGoods.setGoods_downcount(mGoods.getGoods_downcount() - 1);
                tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - mGoods.getGoods_downcount())));
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_downcount())));
            }
            mGoodsList.set(mSelectPosition, mGoods);
        }else {
            // With lastGoods false, a true result changes nothing.
            if (lastGoods) {
                int nubmer = 0;
                for (SingleGoods good : mGoodsList) {
                    if (good.getGoods_count() > good.getGoods_downcount()) {
                        nubmer++;
                    }
                }
                if (nubmer <= 0) {
                    // This is the completion path in Bluetooth car mode; getNext and
                    // setNextPosition do not send message 1 in that mode. Only the first answer after
                    // the last scan sends it: later ones must not finish the wave again.
                    if (!isFinshed && !mHandler.hasMessages(1)) {
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    CustomToast.showToast(mContext, "该配货单已完成");
                    tv_stockout.setVisibility(View.GONE);
                    tv_tocount.setClickable(false);
                    et_goods_downnum.setClickable(false);
                } else CustomToast.showToast(mContext, "波次未完成");
            }
        }
    }
}

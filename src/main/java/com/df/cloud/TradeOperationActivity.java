/*
 * Runs the pick-by-order screen: it walks a picker through the goods of one order, one item at a
 * time, counting each barcode scan against the quantity still to pick. The goods list arrives as
 * an intent extra, and the picked count of each item is mirrored into local database rows
 * (sqliteGoods) through saveGoods. verify and verifyFzBarcode update mGoods, and getNext then
 * moves mSelectPosition and mGoods to the next unfinished, unmarked item. When none remain, a
 * delayed handler message either posts a shipping confirmation or returns to TradeActivity. An
 * optional boxing flow collects per-item goods_boxcount and posts each box, and a stock-out dialog
 * can mark the current item short or freeze the whole order.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Also acts as the click listener for tv_stockout, tv_tocount and the two rows of the stock-out
 * dialog; onClick tells them apart by view id.
 */
public class TradeOperationActivity extends BaseActivity implements View.OnClickListener {
    private TextView top_btn_right;
    /**
     * Goods of the order, in the order they are picked, taken from the "checkorder_no" parcelable
     * extra; onCreate resets every item's goods_boxcount to 0, so boxing starts empty each time
     * the screen opens.
     */
    private List<TradeGoods> mGoodsList;
    /**
     * Barcode from the most recent scan, camera tap or camera result, after Util.barcodeIntercept;
     * verify reads it and compares it with the current goods.
     */
    private String mBarcode;
    /**
     * Index of mGoods in mGoodsList; getNext may leave it equal to mGoodsList.size() (or size-1 in
     * the boxing case) once everything is picked, and verify and the quantity dialog check it
     * against the list size before acting.
     */
    private int mSelectPosition;
    private TextView tv_goods_position;
    private TextView tv_goods_barcode, tv_tocount;
    private ScanEditText et_barcode, et_carbarcode;
    /**
     * Quantity one scan adds, as text: "1" unless usefzBarcodeUnit is on, in which case verify
     * takes it from the server's error_info and parses it with Double.parseDouble.
     */
    private String convertCode = "1";
    /**
     * Order id sent in the box, log, freeze and stock-out payloads.
     */
    private String tradeid;
    /**
     * Order number used as the prefix of box barcodes and as the tradeno in the shipping
     * confirmation.
     */
    private String tradeno;
    /**
     * Base text size as a string; initGoodsView parses it with Integer.parseInt and multiplies by
     * 1.3, so the default "12" gives 15.6 for each goods text view.
     */
    private String textSize;
    private boolean voice;
    private boolean unitVoice;
    /**
     * Main barcode of every goods in the order; verify uses it only to pick between the "belongs
     * to another goods" and "not in this order" toasts.
     */
    private List<String> mBarcodes = new ArrayList<>();
    private boolean trade_auto_post;
    /**
     * Box barcode format preference; showDialogs compares it by exact string to choose an empty
     * field, an auto-numbered barcode or the plain order-number prefix.
     */
    private String box_format;
    private boolean box_print;
    private TextView tv_hw_count;
    /**
     * Handler on the main looper that acts only on what == 1, which getNext or a successful final
     * box sends with a 1000 ms delay. Other codes, such as the 100 and 200 passed to LoginOutUtil,
     * fall through unhandled here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {//以主线程创建
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Set before leaving, so the back key and the right title button treat the order
                // as done and the flag is passed on to TradeActivity.
                isFinshed = true;
                //发送配货日志
                getWriteLog();
                //发货
                if (trade_auto_post) {
                    // With auto posting on, the order is confirmed to the server first, and the
                    // screen closes from goodsPostConfirm's callbacks rather than here.
                    goodsPostConfirm(tradeno);
                } else {
                    // Drops the local copies of this order's rows, since picking is finished,
                    // before returning to the order list with the finished flag.
                    DataSupport.deleteAll(TradeGoods.class, "trade_no = ? ", picking_no);
                    Intent intent = new Intent(mContext, TradeActivity.class);
                    intent.putExtra("isFinshed", isFinshed);
                    intent.putExtra("order_no", picking_no);
                    intent.putExtra("isorder", isOrderType);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    /**
     * Chooses between the order and logistics-number wording of the completion toast, and is
     * passed back to TradeActivity.
     */
    private boolean isOrderType;
    /**
     * Key of this order's local rows in the trade_no column; used to load sqliteGoods and to
     * delete them on completion.
     */
    private String picking_no;
    private Context mContext;
    private TextView tv_goods_name, tv_goods_no, tv_goods_positionremark, tv_goods_unit, tv_goods_spec, tv_goods_needs_num, et_goods_downnum, tv_check_pic, tv_goods_tem_position, tv_goods_batch, tv_goods_flag, tv_goods_alias;
    /**
     * Local rows loaded once in onCreate; null when the query threw, in which case saveGoods
     * writes nothing locally.
     */
    private List<TradeGoods> sqliteGoods;
    private LinearLayout ll_barcode;
    private LinearLayout ll_unit;
    private LinearLayout ll_position_remark;
    private LinearLayout ll_goods_code;
    private LinearLayout ll_picked;
    private LinearLayout ll_wave_goods;
    private LinearLayout ll_wave_spec;
    private LinearLayout ll_tem_position;
    private LinearLayout ll_goods_alias;
    /**
     * Starts empty, so the first scan on this screen always gives sound_type 0.
     */
    private String mLastBarCode = "";
    private ImageView iv_camera;
    private boolean scanVoice, showAlias, scanBarcodeFirst;
    private boolean bDeliverySound, tradeScan, usefzBarcodeUnit, limitManualInput;
    private ImageView iv_goods_img;
    /**
     * Manual quantity entry is allowed when limitManualInput is off, or when this value is above
     * -1 and the goods count exceeds it. For example, with a limit of 5, a goods count of 8 allows
     * entry and a count of 3 hides it.
     */
    private int limitManualInputCount;
    /**
     * Captured from mGoods by initGoodsView so that getGoodspic shows or queries the picture of
     * the goods currently displayed.
     */
    private String picname, goods_name, picurl;
    /**
     * Working value shared by the quantity dialog's plus and minus buttons; reseeded from the
     * displayed picked count each time showDialog opens.
     */
    private int count;
    /**
     * Box barcode dialog; GotoBox dismisses it only after the server accepts the box.
     */
    private Dialog thisDialog;
    private Button btn_ToBox;
    /**
     * Set by getNext when the last goods is picked while boxing is enabled, so the finishing
     * message is sent only after the next successful box post instead of immediately.
     */
    private boolean bFinishBox = false;
    /**
     * Count of box dialogs opened on this screen; with the auto-numbered format the box barcode is
     * tradeno + "-" + boxNum, e.g. order T100's second box gives "T100-2".
     */
    private int boxNum = 0;
    /**
     * Success sound chosen by the scan listeners: 0 for a repeat of the last barcode, 1 for a new
     * one. speak(2) plays the failure cue.
     */
    private int sound_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_by_trade);
        mContext = this;

        Intent intent = getIntent();
        // Missing extras default to order mode and to the first goods position.
        isOrderType = intent.getBooleanExtra("isorder", true);
        picking_no = intent.getStringExtra("order_no");
        mSelectPosition = intent.getIntExtra("selectposition", 0);
        tradeid = intent.getStringExtra("intent_tradeid");
        tradeno = intent.getStringExtra("intent_tradeno");
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        tradeScan = PreferenceUtils.getPrefBoolean(mContext, "trade_scan_full", false);
        usefzBarcodeUnit = PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false);
        trade_auto_post = PreferenceUtils.getPrefBoolean(mContext, "TRADE_POST_BY_FINISH", false);
        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context, "bPDAForbidInputGoodsCount_TradePicked", false);
        limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context, "PDACount", -1);
        scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);
        textSize = PreferenceUtils.getPrefString(mContext, "goods_by_trade_text_size", "12");
        voice = PreferenceUtils.getPrefBoolean(mContext, "single_picking_voice", false);
        unitVoice = PreferenceUtils.getPrefBoolean(mContext, "single_unit_voice", false);
        showAlias = PreferenceUtils.getPrefBoolean(mContext, "TRADE_SHOW_GOODS_ALIAS", false);
        scanBarcodeFirst = PreferenceUtils.getPrefBoolean(mContext, "TRADE_SCANED_BARCODE_FIRST", false);
        // A failed local query is not fatal; picking then proceeds with counts held only in
        // memory.
        try {
            sqliteGoods = DataSupport.where("trade_no = ? ",
                    picking_no
            ).find(TradeGoods.class);
        } catch (Exception e) {
            sqliteGoods = null;
        }
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        // With no goods, the screen returns before any view is bound or listener set, leaving only
        // the toast.
        if (null == mGoodsList || 0 == mGoodsList.size()) {
            CustomToast.showToast(mContext, "暂无数据,请尝试重新打开");
            return;
        }
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
            mGoodsList.get(i).setGoods_boxcount(0);
        }
        // An out-of-range starting position falls back to the first goods.
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = 0;
        }
        mGoods = mGoodsList.get(mSelectPosition);
        initView();
        initTitle();
        initGoodsView();

        // A starting goods that is already fully picked, or has a negative picked count, is
        // skipped at once; getNext treats both as done.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount() || mGoods.getGoods_downcount() < 0) {
            getNext();
        }
        setSingleSetting();
        box_format = PreferenceUtils.getPrefString(mContext, "box_barcode_format", "订单号-x（x为用户自己输入）");
        box_print = PreferenceUtils.getPrefBoolean(mContext, "trade_box_print", false);
        dialogFlag = true;
    }

    private boolean preciseFlag = false;
    private boolean upNumFlag;

    private TradeGoods mGoods;//当前要操作的商品
    private boolean isFinshed;


    /**
     * 选择的货位发生变化
     */
    private void setPositionName(String strPositionName) {
        tv_goods_position.setText("当前货位:" + strPositionName);
        // With an empty position or delivery sound off, only the remaining quantity is spoken, and
        // only if voice is on. E.g. count 5, picked 2, unitVoice on and no unit gives "3个".
        if (TextUtils.isEmpty(strPositionName) || !bDeliverySound) {
            if (voice) {
                speakPickCount("" + Util.removeZero(mGoods.getGoods_count() - mGoods.getGoods_downcount() + "") + (unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : ""));
            }
        } else {
            // With a position and delivery sound on, voice adds "共" and the remaining count after
            // the position name, e.g. "A-01共3个"; without voice only the position is spoken.
            if (voice) {
                speakPickCount(strPositionName + "共" + Util.removeZero(mGoods.getGoods_count() - mGoods.getGoods_downcount() + "") + (unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : ""));
            } else {
                speakPickCount(strPositionName);
            }
        }
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);
        tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark);
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
        tv_goods_no = (TextView) findViewById(R.id.tv_goods_no);
        tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit);
        tv_goods_needs_num = (TextView) findViewById(R.id.tv_goods_needs_num);
        et_goods_downnum = (TextView) findViewById(R.id.et_goods_downnum);
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        tv_goods_tem_position = (TextView) findViewById(R.id.tv_goods_tem_position);
        tv_goods_batch = (TextView) findViewById(R.id.tv_goods_batch);
        tv_goods_flag = (TextView) findViewById(R.id.tv_goods_flag);
        iv_goods_img = (ImageView) findViewById(R.id.iv_goods_img);
        tv_goods_alias = (TextView) findViewById(R.id.tv_goods_alias);
        tv_hw_count = (TextView) findViewById(R.id.tv_hw_count);
        // Opens the stock-out choice dialog through this activity's onClick.
        findViewById(R.id.tv_stockout).setOnClickListener(this);

        findViewById(R.id.tv_tocount).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_tocount).setOnClickListener(this);
        //修改数量
        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule that decides tv_tocount's visibility in initGoodsView, so tapping the
                // picked count does nothing when manual entry is restricted.
                if (!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount)) {
                    //先扫描才能输入数量
                    if (scanBarcodeFirst && !mGoods.isScaned()) {
                        CustomToast.showToast(mContext, "请先扫描条码，再输入数量！");
                        speak(2);
                        return;
                    }
                    showDialog();
                }

            }
        });

        ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
        ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
        ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
        ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
        ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);
        ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_no);
        ll_tem_position = (LinearLayout) findViewById(R.id.ll_tem_position);
        ll_picked = (LinearLayout) findViewById(R.id.ll_picked);
        ll_goods_alias = (LinearLayout) findViewById(R.id.ll_goods_alias);

        //装箱按钮
        btn_ToBox = (Button) findViewById(R.id.btn_confirm);
        // The box button stays hidden unless the boxing preference is on; the back-button warning
        // and getNext's finish path read the same preference.
        boolean tobox_bussiness = PreferenceUtils.getPrefBoolean(mContext, "tobox_bussiness", false);
        if (tobox_bussiness) {
            btn_ToBox.setVisibility(View.VISIBLE);
        }
        // Handles a scanner-completed entry: filter, intercept, set the sound type, then verify.
        // Returning false hands the event back to ScanEditText unconsumed.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String strBarcode = et_barcode.getText().toString();
                // Filtering runs before interception here; the camera-button path below skips the
                // filtering step.
                strBarcode = Util.getFiltrationBarcode(strBarcode);
                mBarcode = Util.barcodeIntercept(strBarcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    return false;
                }
                // mLastBarCode holds the previous barcode scanned on this screen, and each scan is
                // compared with it. The same barcode gives sound_type 0
                // and a different one gives 1. speak(sound_type) is the success cue, and speak(2)
                // is the failure cue used throughout.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }

                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
                return false;
            }
        });

        // Treats the text already in the barcode field as a scan, with the same repeat/new sound
        // choice, but without Util.getFiltrationBarcode.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strBarcode = et_barcode.getText().toString();
                mBarcode = Util.barcodeIntercept(strBarcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }

                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }

            }
        });
        //箱子条码
        btn_ToBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean NoZero = false;
                for (int i = 0; i < mGoodsList.size(); i++) {
                    if (mGoodsList.get(i).getGoods_boxcount() > 0) {
                        NoZero = true;
                        break;
                    }
                }
                if (NoZero) {
                    boxNum++;
                    showDialogs();
                } else {
                    CustomToast.showToast(mContext, "新增验货数为空");
                }
            }
        });
        //点击条码复制
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoods != null && !TextUtils.isEmpty(mGoods.getBarcode())) {
                    boolean trade_copy_not_allowed = PreferenceUtils.getPrefBoolean(mContext, "trade_copy_not_allowed", false);
                    if (trade_copy_not_allowed) {
                        CustomToast.showToast(mContext, "条码复制功能已关闭！");
                    } else {
                        ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // 将文本内容放到系统剪贴板里。
                        cm.setText(mGoods.getBarcode());
                        CustomToast.showToast(mContext, "复制成功");
                    }
                }
            }
        });
        //图片查看
        iv_goods_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getGoodspic();

            }
        });
    }

    /**
     * Applies display preferences: most rows are shown unless their preference is turned off,
     * while goods code and per-warehouse stock stay hidden unless turned on. The next-position row
     * is hidden in all cases.
     */
    private void setSingleSetting() {
        findViewById(R.id.tv_next_position).setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true))
            ll_wave_goods.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true))
            ll_wave_spec.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true))
            ll_barcode.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true))
            ll_unit.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true))
            ll_position_remark.setVisibility(View.GONE);
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false))
            ll_goods_code.setVisibility(View.VISIBLE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true))
            ll_picked.setVisibility(View.GONE);
        //分仓库存
        if(PreferenceUtils.getPrefBoolean(mContext,"goods_stock", false)){
            tv_hw_count.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Copies the current picked count to every local row whose barcode equals mGoods' barcode
     * ignoring case, so two rows sharing a barcode both receive the same count.
     */
    private void saveGoods() {
        //在本地同步修改
        if (null != sqliteGoods) {
            for (TradeGoods sqliteGood : sqliteGoods) {
                if (sqliteGood.getBarcode().equalsIgnoreCase(mGoods.getBarcode())) {
                    sqliteGood.setGoods_downcount(mGoods.getGoods_downcount());
                    sqliteGood.save();
                }
            }
        }
    }

    /**
     * Dialog for typing the picked quantity of the current goods. Confirming updates
     * goods_downcount and goods_boxcount, saves locally and advances when the full count is
     * reached.
     */
    private void showDialog() {
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // An AlertDialog window blocks the soft keyboard for its EditText by default; clearing
        // this flag lets the count field take typed input.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        final String str = et_goods_downnum.getText().toString().trim();

        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(str);
        // The seed is the displayed picked count truncated to an int, e.g. "2.5" seeds 2.
        if (TextUtils.isEmpty(str) || "0".equals(str)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(str);
        }
        et_count.setSelection(et_count.length());
        // Takes the typed value if it is numeric, otherwise keeps the last count, then adds one;
        // e.g. typed "4" becomes 5.
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });

        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The minus button never goes below 1, so a shown 1 stays 1; a 0 can still be
                // typed directly.
                if (count <= 1) {
                    return;
                }
                count--;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String inputStr = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(inputStr) || !Util.isNumeric(inputStr)) {
                    CustomToast.showToast(mContext, "输入数量不能为0");
                    return;
                }
                // New count is rejected when above the goods count; equal to it completes the
                // goods, and below it only updates the display.
                double newCount = Double.parseDouble(inputStr);//输入数量
                //旧数量
                double oldcount = Double.parseDouble(str);
                double to_Box_count = mGoods.getGoods_count();

                if (newCount > to_Box_count) {
                    CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                    return;
                }

                // Covers the state after getNext has run off the end of the list, where there is
                // no valid current goods to update.
                if (mSelectPosition >= mGoodsList.size()) {
                    dlg.cancel();
                    return;
                }

                if (newCount == to_Box_count) {
                    // goods_boxcount grows by the increase only; a lower or equal entry resets it
                    // to 0. E.g. old 2, new 5, box 0 gives box 3, while old 5, new 3 gives box 0.
                    if (newCount - oldcount > 0) {
                        mGoods.setGoods_boxcount(mGoods.getGoods_boxcount() + newCount - oldcount);
                    } else {
                        mGoods.setGoods_boxcount(0.0);
                    }
                    mGoods.setGoods_downcount(mGoods.getGoods_count());//已经配货数量
                    saveGoods();
                    getNext();
                } else {
                    if (newCount - oldcount > 0) {
                        mGoods.setGoods_boxcount(mGoods.getGoods_boxcount() + newCount - oldcount);
                    } else {
                        mGoods.setGoods_boxcount(0.0);
                    }
                    // A partial count only refreshes the two numbers and the local row; the screen
                    // stays on this goods.
                    et_goods_downnum.setText(Util.removeZero(newCount + ""));
                    tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - newCount)));
                    mGoods.setGoods_downcount(newCount);
                    saveGoods();
                }
                //隐藏键盘
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });

        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏键盘
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });

    }

    /**
     * Builds the box barcode dialog. The field is prefilled with tradeno + "-", cleared for the
     * "为空" format, or given the auto-numbered tradeno-boxNum; confirming or scanning both call
     * GotoBox.
     */
    private void showDialogs() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_box_barcode, null);
        et_carbarcode = (ScanEditText) view.findViewById(R.id.et_barcode);
        TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
        TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
        String s = tradeno + "-";
        et_carbarcode.setText(s);
        // Formats other than the two compared here keep the tradeno + "-" prefix for the user to
        // complete.
        if (box_format.equals("为空")) {
            et_carbarcode.setText("");
        } else if (box_format.equals("订单号-序号（自动生成）")) {
            String string = tradeno + "-" + boxNum;
            et_carbarcode.setText(string);
            et_carbarcode.setSelection(string.length());
        }
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thisDialog.cancel();
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strBoxBarcode = et_carbarcode.getText().toString();
                if (TextUtils.isEmpty(strBoxBarcode)) {
                    CustomToast.showToast(mContext, "箱子条码不能为空");
                    return;
                }
                Util.hideInput(mContext, et_carbarcode);
                // The entered barcode is captured before this reset, so GotoBox receives it while
                // the field is readied with the prefix for the next box.
                et_carbarcode.setText(tradeno + "-");
                et_carbarcode.setSelection(et_carbarcode.getText().length());
                GotoBox(strBoxBarcode);
            }
        });
        et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String strBoxBarcode = et_carbarcode.getText().toString();
                if (TextUtils.isEmpty(strBoxBarcode)) {
                    CustomToast.showToast(mContext, "箱子条码不能为空");
                    return false;
                }
                Util.hideInput(mContext, et_carbarcode);
                et_carbarcode.setText(tradeno + "-");
                et_carbarcode.setSelection(et_carbarcode.getText().length());
                GotoBox(strBoxBarcode);
                return false;
            }
        });


        builder.setView(view);
        thisDialog = builder.create();
        thisDialog.show();
    }

    //装箱逻辑
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void GotoBox(String s) {
        final ProgressDialog Load_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        //访问服务器
        final Map<String, String> basic_data = HttpUtil.getBasicMap(mContext);
        basic_data.put("method", "wdgj.pda.box.goods");
        basic_data.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        //拼接goods
        List<InnerBoxGoods> goods = new ArrayList<>();
        for (int i = 0; i < mGoodsList.size(); i++) {
            // Items with nothing boxed since the last box are left out of the payload.
            if(mGoodsList.get(i).getGoods_boxcount()>0) {
                InnerBoxGoods o = new InnerBoxGoods();
                o.setGoodsid(mGoodsList.get(i).getGoods_id());
                o.setSpecid(mGoodsList.get(i).getSpec_id());
                o.setGoodsname(mGoodsList.get(i).getGoods_name());
                o.setNum(String.valueOf(mGoodsList.get(i).getGoods_boxcount()));
                goods.add(o);
            }
        }
        // Builds a JSON object by hand, e.g.
        // {"operater":"u1","tradeid":"7","boxbarcode":"T100-1","goods":[...]}; num is
        // String.valueOf of a double, so 3 boxed units are sent as "3.0".
        String goods_toJson = JSONArray.toJSONString(goods);
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        final String boxbarcode = s;
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\"operater\"")
                .append(":")
                .append("\"")
                .append(loginname)
                .append("\",")
                .append("\"tradeid\"")
                .append(":")
                .append("\"")
                .append(tradeid)
                .append("\",")
                .append("\"boxbarcode\"")
                .append(":")
                .append("\"")
                .append(s)
                .append("\",")
                .append("\"goods\"")
                .append(":")
                .append(goods_toJson)
                .append("}");

        Logger.d(sb.toString());
        basic_data.put("content", sb.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(basic_data);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (null != Load_dialog && Load_dialog.isShowing()) {
                        Load_dialog.cancel();
                    }
                }
                int errorcode = response.optInt("error_code");
                // -2 goes to LoginOutUtil; 0 accepts the box; any other code plays the failure
                // cue, shows error_info and clears the box field.
                if (errorcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, Load_dialog);
                } else if (errorcode == 0) {
                    speak(sound_type);
                    // Box counts are zeroed only after the server accepts the box, so a failed
                    // post keeps them for a retry.
                    for (int i = 0; i < mGoodsList.size(); i++) {
                        mGoodsList.get(i).setGoods_boxcount(0);
                    }
                    thisDialog.dismiss();
                    Util.hideInput(mContext, et_barcode);
                    CustomToast.showToast(mContext, "装箱成功");
                    if (box_print) {
                        Util.getInstance().print(boxbarcode, 5, Util.getPrintType());
                    }
                    //如果是结束装箱
                    if (bFinishBox) {
                        bFinishBox = false;
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                } else {
                    speak(2);
                    String strInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, strInfo);
                    et_carbarcode.setText("");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (null != Load_dialog && Load_dialog.isShowing()) {
                        Load_dialog.cancel();
                    }
                }
                speak(2);
                et_carbarcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != Load_dialog && Load_dialog.isShowing()) {
                        Load_dialog.cancel();
                    }
                }
                speak(2);
                et_carbarcode.setText("");
            }
        });
    }

    /**
     * Matches mBarcode against the current goods. A non-base-unit goods with usefzBarcodeUnit on
     * accepts only auxiliary barcodes and counts them locally in verifyFzBarcode. Otherwise the
     * main or an auxiliary barcode triggers a server quantity conversion before the picked count
     * changes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        //隐藏输入法
        Util.hideInput(mContext, et_barcode);

        // The input is emptied and refocused before any check, so every scan leaves the field
        // clear even when it is rejected.
        clear();
        // Drops scans while a conversion request is in flight; each of the three callbacks resets
        // the flag.
        if (goodsConverting) {
            return;
        }
        if (mSelectPosition >= mGoodsList.size()) {
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {
            // A null auxiliary list becomes "", which splits to a single empty entry.
            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }
            // Auxiliary barcodes are comma separated and matched exactly by List.contains, while
            // the main barcode is compared ignoring case.
            List<String> vcBarCodeList = Arrays.asList(mGoods.getFzbarcode().split(","));
            if (!TextUtils.isEmpty(mGoods.getIsbaseunit()) && mGoods.getIsbaseunit().equals("0") && usefzBarcodeUnit) {
                if (vcBarCodeList.contains(mBarcode)) {
                    verifyFzBarcode();
                } else {
                    speak(2);
                    CustomToast.showToast(mContext, "未找到对应的货品");
                }
            } else {
                if (mBarcode.equalsIgnoreCase(mGoods.getBarcode()) || vcBarCodeList.contains(mBarcode)) {
                    // A goods already at its full count rejects further scans before any request
                    // is sent.
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        speak(2);
                        CustomToast.showToast(mContext, "配货数量大于货品数量");
                        return;
                    }
                    goodsConverting = true;
                    final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
                    HashMap<String, String> basic_data = HttpUtil.getBasicMap(mContext);
                    basic_data.put("method", "wdgj.com.quantity.conversion");
                    basic_data.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
                    basic_data.put("barcode", mBarcode);
                    RequestParams params = HttpUtil.getMapToRequestParams(basic_data);
                    String address = PreferenceUtils.getPrefString(mContext, "address", "");
                    RestClient.post(address, params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Logger.json(response.toString());
                            Util.hideInput(mContext, et_barcode);
                            goodsConverting = false;
                            if (!isDestroyed()) {
                                if (null != dialog && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                            int errorcode = response.optInt("error_code");
                            if (errorcode == -2) {
                                LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                            } else if (errorcode == 0) {
                                // Success marks the goods scanned, which unlocks manual entry when
                                // scanBarcodeFirst is on.
                                mGoods.setScaned(true);
                                // With full-scan mode one scan completes the goods, setting both
                                // the picked and the box count to the goods count.
                                if (tradeScan) {//扫描一次配完货品
                                    speak(sound_type);//扫描成功
                                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                                    mGoods.setGoods_boxcount(mGoods.getGoods_count());
                                    saveGoods();
                                    getNext();
                                    return;
                                }
                                if (usefzBarcodeUnit) {
                                    convertCode = response.optString("error_info");
                                } else {
                                    convertCode = "1";
                                }
                                // Remaining after this scan = count - picked - sub. E.g. count 10,
                                // picked 4: sub 6 gives 0 and completes, sub 12 gives -2 and is
                                // rejected, and sub 2 leaves picked 6 and needed 4.
                                double sub = Double.parseDouble(convertCode);
                                double num = mGoods.getGoods_count() - mGoods.getGoods_downcount() - sub;
                                if (num == 0) {//配货完成
                                    speak(sound_type);//扫描成功
                                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                                    mGoods.setGoods_boxcount(mGoods.getGoods_boxcount()+sub);
                                    saveGoods();
                                    getNext();
                                } else if (num < 0) {
                                    speak(2);
                                    CustomToast.showToast(mContext, "配货数量大于货品数量");
                                } else {
                                    speak(sound_type);//扫描成功
                                    double downnum = mGoods.getGoods_downcount() + sub;
                                    mGoods.setGoods_downcount(downnum);
                                    mGoods.setGoods_boxcount(mGoods.getGoods_boxcount()+sub);
                                    tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - downnum)));
                                    et_goods_downnum.setText(Util.removeZero(String.valueOf(downnum)));
                                    saveGoods();
                                }
                            } else if (errorcode == 1) {
                                mGoods.setScaned(true);
                                if (mGoods.getGoods_downcount() + 1 > mGoods.getGoods_count()) {
                                    speak(2);
                                    CustomToast.showToast(mContext, "配货数量大于货品数量");
                                } else {
                                    speak(sound_type);//扫描成功
                                    double downnum = mGoods.getGoods_downcount() + 1;
                                    mGoods.setGoods_downcount(downnum);
                                    mGoods.setGoods_boxcount(mGoods.getGoods_boxcount()+1);
                                    tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - downnum)));
                                    et_goods_downnum.setText(Util.removeZero(String.valueOf(downnum)));
                                    saveGoods();
                                    // Reaching the goods count here moves on to the next goods.
                                    if (downnum >= mGoods.getGoods_count()) {
                                        getNext();
                                    }
                                }
                            } else {
                                //失败
                                speak(2);
                                String strInfo = response.optString("error_info");
                                CustomToast.showToast(mContext, strInfo);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (!isDestroyed()) {
                                if (null != dialog && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                            goodsConverting = false;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (!isDestroyed()) {
                                if (null != dialog && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                            goodsConverting = false;
                        }

                    });
                } else {
                    //未找到匹配的货品
                    speak(2);
                    // A barcode belonging to another goods in this order gets a different toast
                    // from one not in the order at all.
                    if (mBarcodes.contains(mBarcode)) {
                        CustomToast.showToast(mContext, R.string.no_match_goods);
                    } else {
                        CustomToast.showToast(mContext, R.string.no_match);
                    }
                }
            }

        }
    }

    /**
     * Counts an auxiliary-barcode scan for a non-base-unit goods locally, one unit per scan and
     * without a server call, following the same complete, overshoot and partial rules as verify's
     * conversion success.
     */
    private void verifyFzBarcode() {
        if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
            speak(2);
            CustomToast.showToast(mContext, "配货数量大于货品数量");
            return;
        }
        mGoods.setScaned(true);
        if (tradeScan) {//扫描一次配完货品
            speak(sound_type);//扫描成功
            mGoods.setGoods_downcount(mGoods.getGoods_count());
            mGoods.setGoods_boxcount(mGoods.getGoods_count());
            saveGoods();
            getNext();
            return;
        }
        // Fixed step of one unit; e.g. count 3 with picked 2 gives a remaining 0, which completes
        // the goods and advances.
        double sub = 1.0;
        double num = mGoods.getGoods_count() - mGoods.getGoods_downcount() - sub;
        if (num == 0) {//配货完成
            speak(sound_type);//扫描成功
            mGoods.setGoods_downcount(mGoods.getGoods_count());
            mGoods.setGoods_boxcount(mGoods.getGoods_boxcount()+1);
            saveGoods();
            getNext();
        } else if (num < 0) {
            speak(2);
            CustomToast.showToast(mContext, "配货数量大于货品数量");
        } else {
            speak(sound_type);//扫描成功
            double downnum = mGoods.getGoods_downcount() + sub;
            mGoods.setGoods_downcount(downnum);
            mGoods.setGoods_boxcount(mGoods.getGoods_boxcount()+1);
            tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - downnum)));
            et_goods_downnum.setText(Util.removeZero(String.valueOf(downnum)));
            saveGoods();
        }
    }

    /**
     * 获取下一个货品
     */
    private void getNext() {
        mSelectPosition++;
        // Past the end, the loop picks the first unfinished, unmarked goods; when there is none,
        // the index ends equal to the list size, because each skipped item sets it to i + 1.
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                if (!(mGoods.getGoods_count() <= mGoods.getGoods_downcount()) && !(mGoods.getGoods_downcount() < 0) && mGoods.getIsmarked() != 1) {
                    mSelectPosition = i;
                    break;
                }
                mSelectPosition = i;
                mSelectPosition++;
            }
            // All goods done: the goods left in mGoods by the loop (the last in the list) is shown
            // as fully picked and saved, and the count button is disabled.
            if (mSelectPosition >= mGoodsList.size()) {
                String tips = isOrderType ? "该订单已配货完成" : "该物流单号已配货完成";
                tv_tocount.setClickable(false);
                CustomToast.showToast(mContext, tips);
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                saveGoods();
                tv_goods_needs_num.setText("0");
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
                // With boxing on, finishing waits for the last box: bFinishBox is set and the
                // index steps back to size-1, so the quantity dialog and verify do not stop at
                // their size checks.
                if (PreferenceUtils.getPrefBoolean(mContext, "tobox_bussiness", false)) {
                    //手动装箱完成
                    bFinishBox = true;
                    mSelectPosition--;
                } else {
                    // Without boxing, the order-done message fires after 1000 ms.
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }

                return;
            }
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView();
        } else {
            mGoods = mGoodsList.get(mSelectPosition);
            // Recurses until it finds an unfinished goods or passes the end. E.g. with 3 goods,
            // where index 1 is marked and index 2 is open, a call from index 0 skips 1 and shows
            // 2.
            if (mGoods.getGoods_count() <= mGoods.getGoods_downcount() || mGoods.getGoods_downcount() < 0 || mGoods.getIsmarked() == 1) {
                getNext();
            } else {
                initGoodsView();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of request 1001 carries the barcode in the "barcode" extra; sound_type is not
        // recomputed on this path, so the previous value is used.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * 扫描条码后清空
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 显示商品信息
     */
    private void initGoodsView() {
        setPositionName(mGoods.getPosition_name());
        tv_goods_name.setText("货品名称：" + mGoods.getGoods_name());
        tv_goods_no.setText("货品编号：" + mGoods.getGoods_code());
        tv_goods_spec.setText("规格：" + mGoods.getSpec_name());
        tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
        tv_goods_unit.setText("单位：" + mGoods.getUnit());
        // needs = count - picked, e.g. 5 - 2 = 3, shown through Util.removeZero.
        tv_goods_needs_num.setText(Util.removeZero((mGoods.getGoods_downcount() < 0 ? 0 : mGoods.getGoods_count() - mGoods.getGoods_downcount()) + ""));
        et_goods_downnum.setText(Util.removeZero((mGoods.getGoods_downcount() < 0 ? mGoods.getGoods_count() : mGoods.getGoods_downcount()) + ""));
        tv_goods_positionremark.setText("货位备注：" + mGoods.getPosition_remark());
        if (showAlias) {
            ll_goods_alias.setVisibility(View.VISIBLE);
        }
        tv_goods_alias.setText("货品别名：" + Util.stringVal(mGoods.getGoodsAlias()));
        tv_hw_count.setText("分仓库存："+Util.removeZero(""+ Util.StringToDouble(mGoods.getStock())));
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        picurl = mGoods.getPicurl();
        //加载商品缩略图
        if (!this.isFinishing()) {
            Glide.with(this).load(picurl).error(R.drawable.icon_default_image).placeholder(R.drawable.icon_default_image).into(
                    iv_goods_img);
        }
        //暂存货位
        if (!TextUtils.isEmpty(mGoods.getTemp_position()) && PreferenceUtils.getPrefBoolean(mContext, "wave_tem_position_is_show", false)) {
            ll_tem_position.setVisibility(View.VISIBLE);
            tv_goods_tem_position.setText("暂存货位：" + mGoods.getTemp_position());
        } else {
            ll_tem_position.setVisibility(View.GONE);
        }
        //查看图片
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
        //批次信息
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false) && !TextUtils.isEmpty(mGoods.getBatchinfo())) {
            tv_goods_batch.setVisibility(View.VISIBLE);
            tv_goods_batch.setText("批次：" + mGoods.getBatchinfo());
        } else {
            tv_goods_batch.setVisibility(View.GONE);
        }
        //标记
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false) && !TextUtils.isEmpty(mGoods.getGoods_flag())) {
            tv_goods_flag.setVisibility(View.VISIBLE);
            tv_goods_flag.setText("货品标记：" + mGoods.getGoods_flag());
        } else {
            tv_goods_flag.setVisibility(View.GONE);
        }

        // Same manual-entry rule as the picked-count tap in initView, applied to the missed-item
        // button.
        tv_tocount.setVisibility((!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount)) ? View.VISIBLE : View.GONE);
        // TextView.setTextSize(float) uses sp, so a textSize of "12" gives 15.6 sp.
        tv_goods_name.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_spec.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_unit.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_barcode.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_no.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_positionremark.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_batch.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_flag.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_alias.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_goods_tem_position.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
        tv_hw_count.setTextSize((float) (Integer.parseInt(textSize) * 1.3));
    }

    /**
     * Shows a server-returned picture URL for the current goods through the base class, with
     * display mode 1.
     */
    protected void showPicDialog(String url) {
        super.showPicDialog(url, goods_name, 1);
    }


    /**
     * Shows the goods picture: a known picurl is shown at once in mode 2; otherwise the server is
     * queried by picname and the returned URL is shown.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {

        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        //访问服务器
        //显示加载进度条
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

        Map<String, String> basic_data = HttpUtil.getBasicMap(mContext);
        basic_data.put("method", "wdgj.pda.picture.query");
        basic_data.put("picname", picname);
        // picflag is 2 only for one specific stored login name and 1 for all others.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_user01")) {
            basic_data.put("picflag", "2");//图片返回格式
        } else {
            basic_data.put("picflag", "1");//图片返回格式
        }

        RequestParams params = HttpUtil.getMapToRequestParams(basic_data);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int errorcode = response.optInt("error_code");
                if (errorcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorcode == 0) {
                    // On success the picture URL arrives in error_info.
                    String imgUrl = response.optString("error_info");
                    speak(0);//浏览图片
                    showPicDialog(imgUrl);
                } else {
                    speak(2);//有误
                    String strInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, strInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);//有误
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != dialog && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);//有误
            }
        });
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView centerTitle = (TextView) findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setText("下个货品");
        centerTitle.setText("按单拣货");

        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //手动装箱
                if (PreferenceUtils.getPrefBoolean(mContext, "tobox_bussiness", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("直接返回将无法对已配货品进行装箱，是否确认要退出？（已装箱则忽略）")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Back is simulated through onKeyDown so the finished or
                                    // exit-confirmation logic there applies.
                                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                                    onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
                }
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion, the right button closes the screen instead of searching again.
                if (isFinshed) {
                    finish();
                } else {
                    getNext();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, with no key repeat, is handled; the key is consumed whether
        // or not the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isFinshed) {
                // preciseFlag starts false and is not set elsewhere in this class, so a finished
                // order goes straight back to TradeActivity.
                if (preciseFlag && !upNumFlag) {
                    showNoticeDialog();
                    return true;
                }
                // The intent here carries no extras, unlike the completion paths.
                Intent intent = new Intent(mContext, TradeActivity.class);
                startActivity(intent);
                finish();
            } else {
                showExitDialog();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Asks before leaving when picked counts are still to be uploaded.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("拣货数量尚未上传，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, TradeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * Asks before leaving an order that is not finished; unlike clearDataAndFinish, it leaves the
     * local rows for picking_no in place.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在配货中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, TradeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * 标记缺货相关
     */
    private Dialog signTypeDialog;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_stockout:
                showSignTypeDialogs();
                break;
            case R.id.ll_sign_goods:
                // Both lists are cleared first, so the request carries exactly one order with the
                // current goods; the goods count is cast to int, e.g. 2.0 gives 2.
                lackTrades.clear();
                goodsList.clear();
                goodsList.add(new LackTradeBean.GoodslistBean(mGoods.getGoods_id(), mGoods.getSpec_id(), (int) mGoods.getGoods_count()));
                lackTrades.add(new LackTradeBean(tradeid, "1", "", "", goodsList));
                upLackTradeData();
                break;
            case R.id.ll_delete_goods:
                freezingOrder();
                break;
            // Missed-item shortcut: the goods is set to fully picked and its box count to the full
            // count, replacing any partial box count, then the screen advances.
            case R.id.tv_tocount://漏配
                //先扫描才能输入数量
                if (scanBarcodeFirst && !mGoods.isScaned()) {
                    CustomToast.showToast(mContext, "请先扫描条码！");
                    speak(2);
                    return;
                }
                double to_Box_count = mGoods.getGoods_count();
                mGoods.setGoods_downcount(to_Box_count);//配货数量
                mGoods.setGoods_boxcount(to_Box_count);
                saveGoods();
                getNext();
                break;
        }
    }

    /**
     * 显示选择标记类型弹窗
     */
    private void showSignTypeDialogs() {
        if (signTypeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_signtype, null);
            TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
            TextView tv_freeze_order = (TextView) view.findViewById(R.id.tv_freeze_order);
            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signTypeDialog.cancel();
                }
            });
            view.findViewById(R.id.ll_sign_goods).setOnClickListener(this);
            view.findViewById(R.id.ll_delete_goods).setOnClickListener(this);
            builder.setView(view);
            tv_freeze_order.setText("冻结订单");
            signTypeDialog = builder.create();
        }
        signTypeDialog.show();
    }

    /**
     * 写入日志
     */
    private void getWriteLog() {
        HashMap<String, String> basic_data = HttpUtil.getBasicMap(mContext);
        basic_data.put("method", "wdgj.pda.writelog");
        basic_data.put("OrderType", "订单");
        basic_data.put("Trade_ID", tradeid);
        basic_data.put("Content", "PDA已配货");
        RequestParams params = HttpUtil.getMapToRequestParams(basic_data);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int errorcode = response.optInt("error_code");
                if (errorcode != 0) {
                    speak(2);
                    String strInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, strInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
            }

        });
    }

    /**
     * Confirms shipping for the order. 0 clears local data and returns; a positive code offers a
     * retry dialog; -2 is reported as a clock mismatch rather than a logout.
     */
    private void goodsPostConfirm(String order_no) {
        HashMap<String, String> basic_data = HttpUtil.getBasicMap(mContext);
        basic_data.put("method", "wdgj.pda.newtrade.confirm");
        basic_data.put("SearchType", "1");
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        Map<String, String> data = new HashMap<>();
        data.put("tradeno", order_no);
        data.put("operater", loginname);
        data.put("picker", loginname);
        // Unused shipping fields are put in the map as null before HttpUtil.map2xml turns it into
        // the content string.
        data.put("packagename", null);
        data.put("weight", null);
        data.put("postprice", null);
        data.put("isgoodsweight", null);
        data.put("isautomaticpostprice", null);
        String xml = HttpUtil.map2xml(data);
        basic_data.put("content", xml);
        RequestParams params = HttpUtil.getMapToRequestParams(basic_data);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int errcode = response.optInt("error_code");

                if (errcode == -2) {
                    speak(2);
                    CustomToast.showToast(mContext, "与服务器时间不一致，请重新设置本地时间");
                } else if (errcode == 0) {
                    CustomToast.showToast(mContext, "发货成功");
                    clearDataAndFinish();
                } else if (errcode > 0) {
                    String strInfo = response.optString("error_info");
                    showPostDialog(strInfo);
                    speak(2);
                } else {
                    String strInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, strInfo);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CustomToast.showToast(mContext, order_no + "发货失败");
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                CustomToast.showToast(mContext, order_no + "发货失败");
                speak(2);
            }

        });
    }


    private Dialog noticeDialog;
    private AlertDialog.Builder pBuilder;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPostDialog(String content) {
        pBuilder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
        TextView tv_order_des = (TextView) view.findViewById(R.id.tv_order_des);
        TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
        TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);

        pBuilder.setView(view);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        tv_order_des.setText(content);
        noticeDialog = pBuilder.create();

        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticeDialog.cancel();
                clearDataAndFinish();
            }
        });

        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticeDialog.cancel();
                goodsPostConfirm(tradeno);
            }
        });
        // The dialog is not shown if the response arrives after the activity is destroyed.
        if (!this.isDestroyed()) {
            noticeDialog.show();
        }

    }

    /**
     * Deletes this order's local rows and returns to TradeActivity with the finished flag, order
     * number and mode.
     */
    private void clearDataAndFinish() {
        DataSupport.deleteAll(TradeGoods.class, "trade_no = ? ", picking_no);
        Intent intent = new Intent(mContext, TradeActivity.class);
        intent.putExtra("isFinshed", isFinshed);
        intent.putExtra("order_no", picking_no);
        intent.putExtra("isorder", isOrderType);
        startActivity(intent);
        finish();
    }

    /**
     * Reused payload lists for the stock-out upload; cleared and refilled on each tap.
     */
    private List<LackTradeBean> lackTrades = new ArrayList<>();
    private List<LackTradeBean.GoodslistBean> goodsList = new ArrayList<>();
    /**
     * True while a quantity-conversion request from verify is outstanding.
     */
    private boolean goodsConverting = false;

    /**
     * Freezes the whole order with a note naming the current goods code and spec; on success it
     * returns to TradeActivity without deleting local rows.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void freezingOrder() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

        Map<String, String> basic_data = HttpUtil.getBasicMap(mContext);
        basic_data.put("method", "wdgj.com.freeze.order");
        basic_data.put("Trade_ID", tradeid);
        basic_data.put("OperationType", "1");
        basic_data.put("Content", "PDA标记缺货");
        basic_data.put("reservedword", "自动冻结：PDA标记缺货，缺货货品："
                + mGoods.getGoods_code() + "(" + mGoods.getSpec_name() + ")");

        RequestParams params = HttpUtil.getMapToRequestParams(basic_data);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int errorcode = response.optInt("error_code");
                if (errorcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorcode == 0) {
                    CustomToast.showToast(mContext, "订单冻结成功");
                    speak(0);
                    signTypeDialog.cancel();
                    Intent intent = new Intent(mContext, TradeActivity.class);
                    intent.putExtra("isFinshed", isFinshed);
                    intent.putExtra("order_no", picking_no);
                    intent.putExtra("isorder", isOrderType);
                    startActivity(intent);
                    finish();
                } else {
                    speak(2);
                    clear();
                    String strInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, strInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

        });
    }

    /**
     * Uploads a stock-out mark for the current goods. On success the goods gets ismarked 1, so
     * getNext and the wrap-around search skip it from then on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void upLackTradeData() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> basic_data = HttpUtil.getBasicMap(mContext);
        basic_data.put("method", "wdgj.pda.wave.traderemark");

        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        String goods_toJson = JSONArray.toJSONString(lackTrades);
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\"waveid\"")
                .append(":")
                .append("\"")
                .append("")
                .append("\",")
                .append("\"operater\"")
                .append(":")
                .append("\"")
                .append(loginname + "（PDA）")
                .append("\",")
                .append("\"reservedword\"")
                .append(":")
                .append(JSONObject.quote("按单拣货PDA标记缺货,"+"缺货货品："
                        + mGoods.getGoods_code() + "(" + mGoods.getSpec_name() + ")"))
                .append(",")
                .append("\"tradelist\":")
                .append(goods_toJson)
                .append("}");

        Logger.d(sb.toString());
        basic_data.put("content", sb.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(basic_data);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int errorcode = response.optInt("error_code");
                if (errorcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorcode == 0) {
                    CustomToast.showToast(mContext, "缺货上传成功！");
                    signTypeDialog.cancel();
                    mGoods.setIsmarked(1);
                    getNext();
                } else {
                    String strInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, strInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
            }

        });
    }

    /**
     * Box payload entry; fastjson serializes it through its getters as goodsid, specid, goodsname
     * and num.
     */
    class InnerBoxGoods{
        private String goodsid;
        private String specid;
        private String goodsname;
        private String num;

        public String getGoodsid() {
            return goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public String getNum() {
            return num;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public void setNum(String num) {
            this.num = num;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending delayed message 1, so a destroyed screen does not later start
        // TradeActivity or post shipping.
        mHandler.removeCallbacksAndMessages(null);
    }
}

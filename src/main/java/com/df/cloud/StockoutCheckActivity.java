package com.df.cloud;

import android.os.Handler;
import android.os.Bundle;
import android.os.Looper;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.adapter.PackageAdapter;
import com.df.cloud.adapter.PackageOperatorAdapter;
import com.df.cloud.adapter.SelectHPGoodsAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.Operater;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Message;
import com.df.cloud.bean.CompleteGoods;
import com.df.cloud.bean.FitGoods;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
import org.litepal.tablemanager.Connector;
import android.app.Dialog;
import android.widget.ListView;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.OrderListAdapter;
import com.df.cloud.bean.OrderBean;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.view.ViewGroup;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.util.GsonUtil;
import com.df.cloud.view.BatchSelectDialog;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RelativeLayout;
import android.view.KeyEvent;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PrinterPasswordBean;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.PopupWindow;
import com.df.cloud.adapter.StockOutTemporaryTradeAdapter;
import org.litepal.crud.DataSupport;
import android.content.BroadcastReceiver;
import android.content.Context;
import com.df.cloud.bean.GoodsPic;
import com.df.cloud.bean.PicDataBean;
import java.text.DecimalFormat;

/**
 * Outbound check screen. A scanned barcode is looked up as an order; if that fails and lookup by
 * goods is allowed, it is looked up as a goods barcode instead. A usable order then goes through a
 * refund check before its goods are shown.
 *
 * 出库校验
 *
 * pda通用 销售出库校验
 *
 * 出库验货
 */
public class StockoutCheckActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * 101, 99 and 102 come from getCacheOrder with the barcodes of the suspended orders: 101 and
     * 102 show them under 取单, 99 looks the scanned order up unless it is suspended. The other
     * codes are those given to LoginOutUtil.logout and rerun the request that met the session
     * end (99 without barcodes: the quantity conversion).
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                case 102:
                    // The list is rebuilt rather than appended to, and repeats are dropped because
                    // the query returns one barcode per stored goods row: rows for an order A with
                    // two lines and an order B with one give [A, A, B], which becomes [A, B] and
                    // the badge 取单【2】.
                    tradelist = new ArrayList<>();
                    for (String barcode : (List<String>) msg.obj) {
                        if (!tradelist.contains(barcode)) {
                            tradelist.add(barcode);
                        }
                    }
                    if (tradelist.size() == 0) {
                        tv_get_temporarytrade.setVisibility(View.GONE);
                    } else {
                        tv_get_temporarytrade.setVisibility(View.VISIBLE);
                        tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                    }
                    break;
                case 99:
                    // tradeScanBarcode was set just before getCacheOrder(1) ran, so this compares
                    // the current scan with the suspended barcodes; a match is refused so the same
                    // order is not opened a second time while its rows still sit in the local
                    // table.
                    if (msg.obj == null) {
                        verify(mBarCode);
                    } else if (((List<String>) msg.obj).contains(tradeScanBarcode)) {
                        CustomToast.showToast(mContext, "该订单已挂起，请取单后验货");
                        speak(2);
                    } else {
                        getOrderInfo();
                    }
                    break;
                case 100:
                    // Code 100 comes from getOrderInfo, getOrderInfoByGoods, getGoodsCodeInfo and
                    // VerifyPrintingRepeat, and only status_tag tells them apart: in order mode
                    // the order query is rerun with mBarCode, in goods mode the goods-code lookup
                    // is rerun with mBarCode.
                    if (status_tag == 0) {
                        getOrderInfo();
                    } else {
                        getGoodsCodeInfo(mBarCode);
                    }
                    break;
                case 199:
                    StockOutCHKConfirm();
                    break;
                case 200:
                    // Code 200 is shared by getRefund and getStaffList and is told apart only by
                    // status_tag: in order mode the refund check is rerun for tradeno, in goods
                    // mode the staff list is fetched again for the last typeoperator.
                    if (status_tag == 0) {
                        getRefund(tradeno);
                    } else {
                        getStaffList(typeoperator);
                    }
                    break;
                // 300 reruns getSerial with mBarCode rather than with the value it was first
                // given, 400 reruns the batch fetch for mSelectGoods, and 500 reruns the freeze of
                // tradeid.
                case 300:
                    getSerial(mBarCode);
                    break;
                case 400:
                    getGoodsInfo();
                    break;
                case 500:
                    freezingOrder();
                    break;
            }
        }
    };
    private ImageView iv_hide;
    private ImageView iv_show;
    private Activity mContext;
    private ImageView iv_camera;
    private ScanEditText et_barcode;
    private Button btn_confirm;
    private TextView tv_OrderNO;
    private TextView tv_customer_remark;
    private TextView tv_customer_servicer_remark;
    private TextView tv_add_to_remark;
    private TextView tv_processing_time;
    private LinearLayout ll_remark;
    private NewGoodsOutstockAdapter mGoodsOutstockAdapter;
    /**
     * Goods lines of the open order: goods_count is the planned quantity and goods_downcount the
     * quantity checked so far, and the order is complete when the two are equal on every line.
     * getOrderInfo and showTemporaryTrade replace this list object, so each new list is handed to
     * the adapter with setList, while reset() clears it in place.
     */
    private List<TradeGoods> mGoodsList = new ArrayList<>();
    private XListView lv_goods;
    private TextView tv_material;
    private LinearLayout ll_material;
    private LinearLayout ll_deliverier;
    private LinearLayout ll_picker;

    /**
     * Previous scan, kept only to choose sound_type: the same code again gives sound 0, a
     * different code gives sound 1 and becomes the new previous code.
     */
    private String mLastBarCode = "";
    private View view;

    private TextView tv_deliverier;
    private TextView tv_picker;
    private LinearLayout ll_processing_time;//时间
    private TextView tv_inspection_num;//已验货单量
    private TextView tv_clear_count;//清除数量
    /**
     * Orders checked today: raised by each successful submit, saved with today's date in
     * onDestroy, and started again at 0 by setInspectionCount when the saved date is not today.
     */
    public int inspectionOrderNum;//验货单量
    private LinearLayout ll_weight;//重量
    private EditText editGoodsWeight;


    private PackageOperatorAdapter operaterAdapter;
    private SpinerPopWindow mmaterialPopWindow;
    /**
     * 0 selects the list in mDeliveriers, shown in tv_deliverier and saved as stock_out_picker; 1
     * selects mPickers, shown in tv_picker and saved as stock_out_packager. It is set before
     * getStaffList or showDialogs, and the dialog's item listener reads it when a row is picked.
     */
    public int typeoperator;

    public int status_tag = 0;//0为单号查询，1为商品查询
    /**
     * When true, an order number the server does not recognise is looked up again as a goods
     * barcode, and the input hint mentions goods barcodes.
     */
    private boolean allowOrderByGoods;
    /**
     * Row highlight index for the adapter, -1 for none; it is cleared whenever non-blank text is
     * typed. It is a different field from mSelectPosion, which the scan paths set to the line they
     * changed.
     */
    private int mSelectPosition = -1;
    private SelectHPGoodsAdapter mSelGoodsPDAdapter;
    private List<GoodsWarehouse> mSearchGoods = new ArrayList<>();
    /**
     * The barcode being processed. In order mode it is the order or logistics number that later
     * labels tv_OrderNO; in goods mode it is the intercepted goods code. reset() empties it.
     */
    private String mBarCode;
    private List<Operater> mDeliveriers = new ArrayList<>();
    private List<Operater> mPickers = new ArrayList<>();
    private List<PreciseInfo> packageTypes = new ArrayList<>();

    /**
     * Sound played for a successful scan when spoken text is off: 0 for a repeat of the last code,
     * 1 for a new one; error paths pass 2 instead.
     */
    private int sound_type;
    /**
     * With this on, onItemClick allows a row's count to be typed by hand only when
     * limitManualInputCount is above -1 and the row's planned count exceeds it.
     */
    private boolean limitManualInput;
    private int limitManualInputCount;
    private String picker_setting_type;
    private String packager_setting_type;

    /**
     * Key under which the current order's rows are suspended in the local table, compared with the
     * stored trade_scan_barcode values; it is set from the scan, from an order chosen in the goods
     * lookup, or from the 取单 list.
     */
    private String tradeScanBarcode;

    /**
     * Line sent to the serial entry screen (request 88). onActivityResult writes the returned
     * serials into this same object, so it has to be the instance held in mGoodsList.
     */
    private TradeGoods snGoods;

    /**
     * Line that the batch dialogs, the batch fetch and the quantity dialog work on; each entry
     * point sets it before opening its dialog.
     */
    private TradeGoods mSelectGoods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stockout_check);
        mContext = this;
        // Settings are read here once. onActivityResult reads most of them again after the
        // settings screen returns, but scanVoice, limitManualInput, limitManualInputCount,
        // goodsCodeScanAble, detect_ignore_shipped, orderAutoFreeze and showMaterial keep the
        // values read here for the life of the screen.
        scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);
        limitManualInput = PreferenceUtils.getPrefBoolean(mContext, "bPDAForbidInputGoodsCount_TradeChecked", false);
        limitManualInputCount = PreferenceUtils.getPrefInt(mContext, "PDACount", -1);
        remark_show = PreferenceUtils.getPrefBoolean(mContext, "ORDER_CUSTOM_MARK_SHOW", false);
        // Either of the two stored flags turns on serial entry: serial lines then go to the serial
        // screen instead of being counted by a barcode, are skipped by the complete code, and
        // cannot be given a count by hand.
        goodsVerifyBySerial = PreferenceUtils.getPrefBoolean(mContext, "outstock_verify_flag", false) || PreferenceUtils.getPrefBoolean(mContext, "outstock_in_seriz", false);
        goodsCodeScanAble = PreferenceUtils.getPrefBoolean(mContext, "stock_out_goods_code", true);
        universalBarcode = PreferenceUtils.getPrefString(mContext, "OUTSTOCK_UNIVERSAL_BARCODE", "");
        universalBarcodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_UNIVERSAL_BARCODE_SWITCH", false);
        completeCodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_COMPLETE_CODE_SWITCH", false);
        completeCode = PreferenceUtils.getPrefString(mContext, "OUTSTOCK_COMPLETE_CODE", "");
        allowOrderByGoods = PreferenceUtils.getPrefBoolean(mContext, "allow_order_by_goods", true);
        goodsWeightType = PreferenceUtils.getPrefString(mContext, "stock_out_goods_weight", "忽略");
        detect_ignore_shipped = PreferenceUtils.getPrefBoolean(mContext, "detect_ignore_shipped", false);
        orderAutoFreeze = PreferenceUtils.getPrefBoolean(mContext, "refund_order_auto_freeze", false);
        showMaterial = PreferenceUtils.getPrefBoolean(mContext, "stock_out_show_material", false);
        // InitView has to run first, because InitTitle, setInspectionCount and the handler use the
        // views it binds. InitTitle starts getCacheOrder(0), whose result fills the 取单 badge that
        // InitTitle binds before that call.
        InitView();
        InitTitle();
        // The receiver registered here is the one onDestroy unregisters, so registration happens
        // exactly once per instance.
        initBroadcast();
        setInspectionCount();
        Util.setModuleUseNum("出库验货");
    }

    public void InitView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_customer_remark = (TextView) findViewById(R.id.tv_customer_remark);
        tv_customer_servicer_remark = (TextView) findViewById(R.id.tv_customer_servicer_mark);
        tv_add_to_remark = (TextView) findViewById(R.id.tv_add_to_mark);
        tv_processing_time = (TextView) findViewById(R.id.tv_processing_time);
        ll_remark = (LinearLayout) findViewById(R.id.ll_remark);
        lv_goods = (XListView) findViewById(R.id.lv_goods);
        ll_deliverier = (LinearLayout) findViewById(R.id.ll_delivery);
        ll_picker = (LinearLayout) findViewById(R.id.ll_picker);
        tv_deliverier = (TextView) findViewById(R.id.tv_deliverier);
        tv_picker = (TextView) findViewById(R.id.tv_picker);
        ll_processing_time = (LinearLayout) findViewById(R.id.ll_processing_time);
        tv_inspection_num = (TextView) findViewById(R.id.tv_inspection_num);
        tv_clear_count = (TextView) findViewById(R.id.tv_clear_count);
        ll_weight = (LinearLayout) findViewById(R.id.ll_weight);
        editGoodsWeight = (EditText) findViewById(R.id.edit_goods_weight);
        ll_material = (LinearLayout) findViewById(R.id.ll_material);
        tv_material = (TextView) findViewById(R.id.tv_material);

        iv_hide = (ImageView) findViewById(R.id.iv_hide);
        iv_show = (ImageView) findViewById(R.id.iv_show);
        iv_show.setOnClickListener(this);
        iv_hide.setOnClickListener(this);

        // Pull-to-refresh and load-more are off; the list only ever shows the lines of one order.
        lv_goods.setPullLoadEnable(false);
        lv_goods.setPullRefreshEnable(false);
        // The adapter receives the manual-input limits and this activity. It reports serial,
        // batch-header and batch-row taps back through the three listeners set below.
        mGoodsOutstockAdapter = new NewGoodsOutstockAdapter(mContext, mGoodsList, limitManualInput, limitManualInputCount, this);
        mSelGoodsPDAdapter = new SelectHPGoodsAdapter(mContext, mSearchGoods);
        lv_goods.setAdapter(mGoodsOutstockAdapter);
        lv_goods.setOnItemClickListener(this);

        iv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera icon acts on whatever text is in the input rather than on a scanner
                // event; the steps mirror the scan listener below.
                mBarCode = et_barcode.getText().toString();
                // mLastBarCode holds the previous code. Each scan is compared against it: the
                // same code gives sound_type 0, any other code gives 1.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }

                // Order mode: the code may lose a trailing suffix for some logins, is remembered
                // as tradeScanBarcode, and is checked against suspended orders first; the
                // handler's case 99 then runs getOrderInfo. Goods mode goes to
                // getGoodsInfo(String) after interception.
                if (!TextUtils.isEmpty(mBarCode)) {
                    if (status_tag == 0) {
                        JDLogsitcNoSplitAsUserName();
                        tradeScanBarcode = mBarCode;
                        getCacheOrder(1);
                    } else {
                        if (status_tag == 1) {
                            // This path applies only Util.barcodeIntercept, while the scan
                            // listener runs Util.getFiltrationBarcode first; an empty result is
                            // treated as a failed scan and plays the error sound.
                            mBarCode = Util.barcodeIntercept(mBarCode);
                            if (TextUtils.isEmpty(mBarCode)) {
                                et_barcode.setText("");
                                speak(2);
                            } else {
                                et_barcode.setText("");
                                getGoodsInfo(mBarCode);
                            }

                        }
                    }
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                // Same handling as the camera icon, except that the scanned text is trimmed and,
                // in goods mode, passed through Util.getFiltrationBarcode before interception.
                mBarCode = et_barcode.getText().toString().trim();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    if (status_tag == 0) {
                        JDLogsitcNoSplitAsUserName();
                        tradeScanBarcode = mBarCode;
                        getCacheOrder(1);
                    } else {
                        if (status_tag == 1) {
                            mBarCode = Util.getFiltrationBarcode(mBarCode);
                            mBarCode = Util.barcodeIntercept(mBarCode);
                            if (TextUtils.isEmpty(mBarCode)) {
                                et_barcode.setText("");
                                speak(2);
                            } else {
                                et_barcode.setText("");
                                getGoodsInfo(mBarCode);
                            }
                        }

                    }
                }
                return false;
            }
        });
        et_barcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any new non-blank input removes the row highlight, so the next result is not
                // shown against the old selection.
                if (s.toString().trim().length() > 0) {
                    mSelectPosition = -1;
                    mGoodsOutstockAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button does not submit directly: verifyAllGoodsChecked first checks serial
                // lines, weight and count mismatches.
                verifyAllGoodsChecked();
            }
        });
        mGoodsOutstockAdapter.setOnItemSerizChangeClick(new NewGoodsOutstockAdapter.ItemSerizChangeClick() {
            @Override
            public void setOnSerizChangeClick(int position) {
                // Tapping a line's serial control opens the serial screen for it, together with
                // the serials already held by every other serial line, so the same serial cannot
                // end up on two lines.
                snGoods = mGoodsList.get(position);
                // serial_numbers is stored as one comma-separated string per line, hence the split
                // into single serials.
                List<String> allSerialList = new ArrayList<>();
                for (TradeGoods goods : mGoodsList) {
                    if (goods != snGoods) {
                        if ("1".equals(goods.getBsn())) {
                            if (!TextUtils.isEmpty(goods.getSerial_numbers())) {
                                allSerialList.addAll(Arrays.asList(goods.getSerial_numbers().split(",")));
                            }
                        }
                    }
                }
                Intent it = new Intent(mContext, StockOutBySerialActivity.class);
                it.putStringArrayListExtra("allSerialList", (ArrayList<String>) allSerialList);
                it.putExtra("serialGoods", snGoods);
                startActivityForResult(it, 88);
            }
        });
        mGoodsOutstockAdapter.setOnGoodsBatchClick(new NewGoodsOutstockAdapter.GoodsBatchClick() {
            @Override
            public void setOnGoodsBatchClick(TradeGoods tradeGoods) {
                // A line whose batches were fetched before reuses that list; otherwise
                // getGoodsInfo() fetches batches with stock and opens the dialog when they arrive.
                mSelectGoods = tradeGoods;
                if (mSelectGoods.getBatchList() != null) {
                    showBatchSelectDialog();
                } else {
                    getGoodsInfo();
                }
            }
        });
        mGoodsOutstockAdapter.setOnItemBatchClick(new NewGoodsOutstockAdapter.ItemBatchClick() {
            @Override
            public void setOnItemBatchClick(BatchinfoBean itemBatch) {
                // Tapping a batch row edits that batch's count. Whether the batches together
                // exceed the planned count is only checked at submit, in judgeBatchCountIsMore.
                showBatchCountInputDialog(itemBatch);
            }
        });
        // The values tested in this code are 忽略 (hide the field), 手动选择 (cleared on reset) and 记住选择
        // (restore the last chosen name from preferences).
        picker_setting_type = PreferenceUtils.getPrefString(mContext, "stock_out_picker_type", "忽略");
        packager_setting_type = PreferenceUtils.getPrefString(mContext, "stock_out_packager_type", "忽略");

        operaterAdapter = new PackageOperatorAdapter(mContext, mDeliveriers);
        String deliverier = PreferenceUtils.getPrefString(mContext, "stock_out_picker", "");
        // Only 记住选择 restores the saved name at start. setOrderInfoHideOrShow later overwrites
        // tv_deliverier with the order's assigned picker under 手动选择, or when no name is saved.
        if (picker_setting_type.equals("记住选择")) {
            tv_deliverier.setText(deliverier);
        }
        String picker = PreferenceUtils.getPrefString(mContext, "stock_out_packager", "");
        if (packager_setting_type.equals("记住选择")) {
            tv_picker.setText(picker);
        }

        ll_deliverier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                typeoperator = 0;
                operaterAdapter.setOperateType(typeoperator);
                // The staff lists are fetched on the first tap. One fetch fills both lists, so
                // later taps on either field reuse them.
                if (mDeliveriers.size() > 0) {
                    operaterAdapter.setList(mDeliveriers);
                    showDialogs();
                } else {
                    getStaffList(0);
                }
            }
        });
        ll_picker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                typeoperator = 1;
                operaterAdapter.setOperateType(typeoperator);
                if (mPickers.size() > 0) {
                    operaterAdapter.setList(mPickers);
                    showDialogs();
                } else {
                    getStaffList(1);
                }
            }
        });
        ll_material.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Package types are fetched on the first tap; getPackageInfo opens the popup
                // itself when a non-empty list arrives.
                if (packageTypes != null && packageTypes.size() > 0) {
                    showSpinWindow();
                } else {
                    getPackageInfo();
                }
            }
        });

        tv_clear_count.setOnClickListener(this);

        // The hint mentions goods barcodes only when an order can be found by goods; reset() and
        // onActivityResult set the same text again.
        et_barcode.setHint("物流单号/订单号" + (allowOrderByGoods ? "/货品条码" : ""));

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showSpinWindow() {
        // The popup and its adapter are built once. The popup is first built only after
        // packageTypes holds a non-empty list, and getPackageInfo runs only while that list is
        // empty, so the adapter holds the fetched list.
        if (mmaterialPopWindow == null) {
            mmaterialPopWindow = new SpinerPopWindow(this.mContext);
            PackageAdapter adapter = new PackageAdapter(this.mContext, packageTypes);
            mmaterialPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mmaterialPopWindow.dismiss();
                    PreciseInfo type = packageTypes.get(position);
                    tv_material.setText(type.getValue());

                }
            });
            mmaterialPopWindow.setAdapter(adapter);
            mmaterialPopWindow.setWidth(tv_material.getWidth());
        }
        if (!isDestroyed()) {
            // From API 24 the popup height is the space below ll_material, and the popup is shown
            // 200 px under tv_material; older versions use the default drop-down. Example: with a
            // 1920 px tall display and ll_material's visible bottom at 1200 px, h is 720 px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Rect rect = new Rect();
                ll_material.getGlobalVisibleRect(rect);
                int h = ll_material.getResources().getDisplayMetrics().heightPixels-rect.bottom;
                mmaterialPopWindow.setHeight(h);
                mmaterialPopWindow.showAsDropDown(tv_material,0,200);
            } else {
                mmaterialPopWindow.showAsDropDown(tv_material);
            }
        }
    }

    private void getPackageInfo() {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.package.list");
        // OperationType is sent as 0. The reply's datalist is parsed into PreciseInfo entries, and
        // an entry's value is what tv_material shows once it is picked.
        map.put("OperationType", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                // Only error_code 0 with a non-empty list opens the popup; an empty list and an
                // error code both play the error sound and show a message.
                int code = response.optInt("error_code");
                if (code == 0) {
                    String list = response.optString("datalist");
                    if (!TextUtils.isEmpty(list)) {
                        packageTypes = JSON.parseArray(list, PreciseInfo.class);
                        if (packageTypes != null && packageTypes.size() > 0) {
                            speak(0);
                            showSpinWindow();
                        } else {
                            speak(2);
                            CustomToast.showToast(mContext, "包装不存在");
                        }
                    } else {
                        speak(2);
                        CustomToast.showToast(mContext, "包装不存在");
                    }
                } else {
                    speak(2);
                    CustomToast.showToast(mContext, response.optString("error_info"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable
                    throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
            }
        });
    }

    /**
     * 获取或者设置验货单量
     */
    private void setInspectionCount() {
        Date date = new Date();
        // The saved date defaults to today, so on a first run the saved count (default 0) is used.
        // Both dates go through yyyy-MM-dd text, so only the day is compared, and a parse failure
        // also starts the count at 0.
        String inspectionDate = PreferenceUtils.getPrefString(mContext, "inspectionDate", getCurrentDate());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = dateFormat.parse((dateFormat.format(date)));
            if (date.getTime() != dateFormat.parse(inspectionDate).getTime()) {
                inspectionOrderNum = 0;
            } else {
                inspectionOrderNum = PreferenceUtils.getPrefInt(mContext, "inspectionOrderNum", 0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            inspectionOrderNum = 0;
        }
        tv_inspection_num.setText("已验货单量：" + inspectionOrderNum);
    }

    /**
     * 当前日期，格式 yyyy-MM-dd
     */
    private String getCurrentDate() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 清除已验货单量
     */
    private void showInspectionCountClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前操作将清除已验货单量，确定删除？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        tv_inspection_num.setText("已验货单量：0");
                        // The zero is saved at once; onDestroy saves the field's value again when
                        // the screen closes.
                        PreferenceUtils.setPrefInt(mContext, "inspectionOrderNum", 0);
                        inspectionOrderNum = 0;
                        CustomToast.showToast(mContext, "清除成功！");
                    }
                }
                ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Order number from the order query or from restored rows. It is used by the refund check, the
     * serial lookup and the submit, and compared with mBarCode to choose between the order label
     * and the logistics label.
     */
    private String tradeno;
    private ProgressDialog mPD_dialog;
    private String statusName;

    /**
     * Index of the line a scan last changed, or -1; initSelectGoods scrolls to it and highlights
     * it.
     */
    private int mSelectPosion;
    private MyBroadcast myBroadcast;
    private boolean scanVoice;
    private boolean goodsCodeScanAble;// 是否允许货品编号扫描
    private String completeCode;//套件条码
    private String universalBarcode;//通用条码
    private boolean universalBarcodeSwith;
    private boolean completeCodeSwith;
    private boolean goodsVerifyBySerial;


    /**
     * 货品信息
     *
     * @param barcode
     */
    private void getGoodsInfo(String barcode) {
        // Complete code: every unfinished line is filled to its planned count in one scan, except
        // serial lines while serial entry is on, and the order is submitted if that completes it.
        // Example: lines at 1/3 and 0/2 become 3/3 and 2/2. This path never reaches the server and
        // plays no sound.
        if (completeCodeSwith && !TextUtils.isEmpty(completeCode) && completeCode.equalsIgnoreCase(barcode)) {//判断是否开启，当前条码和之前存储的条码是否相同

            for (TradeGoods g : mGoodsList) {
                if (g.getGoods_downcount() < g.getGoods_count()) {
                    if (g.getBsn().equals("1") && goodsVerifyBySerial) {//需要录入序列号的商品不能直接补满
                        continue;
                    }
                    // mSelectPosion ends as the last line filled, which initSelectGoods then
                    // scrolls to.
                    mSelectPosion = mGoodsList.indexOf(g);
                    g.setGoods_downcount(g.getGoods_count());
                }
            }
            initSelectGoods();
            if (GoodsCountCHK()) {
                StockOutCHKConfirm();//判断校验数量是否与商品数量相同
            }
            return;
        }

        // Universal code: only the first line with room for one more unit is counted, and the
        // method then returns. Example: lines at 2/2 and 1/3 leave the first unchanged and make
        // the second 2/3. A serial line under serial entry opens the serial screen instead. If no
        // line has room, the code is sent to the server like any other barcode.
        if (universalBarcodeSwith && !TextUtils.isEmpty(universalBarcode) && universalBarcode.equalsIgnoreCase(barcode)) {//判断是否开启，当前条码和之前存储的条码是否相同
            for (TradeGoods g : mGoodsList) {
                if (g.getGoods_downcount() + 1 <= g.getGoods_count()) {//校验数量不能大于计划数
                    mSelectPosion = mGoodsList.indexOf(g);
                    if (g.getBsn().equals("1") && goodsVerifyBySerial) {//是序列号并且勾选了扫描序号
                        snGoods = g;
                        List<String> allSerialList = new ArrayList<>();
                        for (TradeGoods goods : mGoodsList) {
                            if (goods != g) {
                                //如果该货品有序列号，则需要全部加入列表传入验证界面查重;
                                if ("1".equals(goods.getBsn()) && !TextUtils.isEmpty(goods.getSerial_numbers())) {
                                    String[] serialSplit = goods.getSerial_numbers().split(",");
                                    allSerialList.addAll(Arrays.asList(serialSplit));
                                }
                            }
                        }

                        Intent intent = new Intent(mContext, StockOutBySerialActivity.class);
                        intent.putStringArrayListExtra("allSerialList", (ArrayList<String>) allSerialList);
                        intent.putExtra("serialGoods", g);
                        startActivityForResult(intent, 88);
                    } else {
                        g.setGoods_downcount(g.getGoods_downcount() + 1);
                        initSelectGoods();
                        if (GoodsCountCHK()) {
                            StockOutCHKConfirm();//判断校验数量是否与商品数量相同
                        }
                    }
                    // The success sound plays even when the serial screen was opened; in that case
                    // the count changes later in onActivityResult.
                    if (scanVoice) {
                        speak("正确");
                    } else {
                        speak(sound_type);
                    }
                    return;
                }
            }
        }

        // Any other code is first asked for as a kit; the reply lists kits whose components are
        // matched against the order's lines.
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.goods.list.fit");
        params.put("BarCode", barcode);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
                requestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        int error_code = response.optInt("error_code");
                        // On this request -2 only clears the input.
                        if (error_code == -2) {
                            clear();
                        } else if (error_code == 0) {
                            // error_info is read as a number here: a value above 0 together with a
                            // non-empty list means the code is a kit; otherwise the code goes to
                            // verify as a single goods barcode.
                            int error_info = response.optInt("error_info");
                            clear();
                            String fitgoods_list = response.optString("fitgoods_list");
                            if (!TextUtils.isEmpty(fitgoods_list) && error_info > 0) {
                                List<FitGoods> goodsList = JSON.parseArray(fitgoods_list, FitGoods.class);
                                if (goodsList != null && goodsList.size() > 0) {
                                    if (!TextUtils.isEmpty(goodsList.get(0).getGoods_list())) {
                                        List<CompleteGoods> completeGoodsList = JSON.parseArray(goodsList.get(0).getGoods_list(), CompleteGoods.class);
                                        List<Integer> indexLists = new ArrayList<>();
                                        List<Double> counts = new ArrayList<>();
                                        boolean checkGoods = false;
                                        // For each component, the first line with the same goods
                                        // and spec whose remaining quantity (goods_count minus
                                        // goods_downcount) covers the component count is taken,
                                        // and its new checked count is recorded without changing
                                        // the line yet. Only the first kit in the reply is used.
                                        for (CompleteGoods comp : completeGoodsList) {
                                            for (int j = 0; j < mGoodsList.size(); j++) {
                                                TradeGoods g = mGoodsList.get(j);
                                                if (comp.getGoodsid().equals(g.getGoods_id()) && comp.getSpecid().equals(g.getSpec_id())
                                                        && g.getGoods_count() - g.getGoods_downcount() >= Double.valueOf(comp.getGoodscount())) {
                                                    indexLists.add(j);
                                                    counts.add(Util.doubleAdd(g.getGoods_downcount(), NumberUtil.parseDouble(comp.getGoodscount())));
                                                    checkGoods = true;
                                                    break;
                                                }
                                                // checkGoods ends false when a component's search
                                                // reached the last line without a match.
                                                checkGoods = false;
                                            }
                                        }
                                        // All components have to match before any line changes, so
                                        // a kit is applied whole or not at all. Example: a kit of
                                        // 2 of A and 1 of B against lines A 0/4 and B 1/1 matches
                                        // A but not B (remaining 0); indexLists then has 1 entry
                                        // for 2 components, and the code falls back to verify.
                                        if (checkGoods && indexLists.size() == completeGoodsList.size()) {//套件内每个商品的待校验数量都足够时才按套件校验，否则按普通条码校验
                                            int index = 0;
                                            for (int j = 0; j < indexLists.size(); j++) {
                                                index = indexLists.get(j);
                                                TradeGoods goods = mGoodsList.get(index);
                                                goods.setGoods_downcount(counts.get(j));
                                            }
                                            // index is the last line applied, so the list scrolls
                                            // to the line of the last component.
                                            lv_goods.smoothScrollToPosition(index);
                                            mGoodsOutstockAdapter.notifyDataSetChanged();
                                            if (GoodsCountCHK()) {
                                                StockOutCHKConfirm();//判断校验数量是否与商品数量相同
                                            }
                                            if (scanVoice) {
                                                speak("正确");
                                            } else {
                                                speak(sound_type);
                                            }
                                        } else {
                                            // A kit that the remaining quantities cannot cover is
                                            // treated as a plain goods barcode.
                                            verify(barcode);
                                        }
                                    }
                                }
                            } else {
                                verify(barcode);
                            }
                        } else {
                            // Any other error code clears the input and shows the server's
                            // message.
                            clear();
                            if (scanVoice) {
                                speak("错误");
                            } else {
                                speak(2);
                            }
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        clear();
                        if (scanVoice) {
                            speak("错误");
                        } else {
                            speak(2);
                        }
                    }

                    //请求异常后的回调方法
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        clear();
                        if (scanVoice) {
                            speak("错误");
                        } else {
                            speak(2);
                        }
                    }
                });
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSerial(final String serial) {
        // Asks the server whether the code is a serial number of this order in the order's
        // warehouse; the reply names the goods and spec the serial belongs to.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.serialnumber.stockout");
        params.put("WareHouse_ID", getWarehouseId());
        params.put("barcode", serial);
        params.put("TradeNO", tradeno);
        params.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
                requestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                        } else if (error_code == 0) {//验证成功
                            String goodsid = response.optString("goodsid");
                            String specid = response.optString("specid");
                            // A positive goodsid means the serial was recognised; an empty or
                            // non-positive one sends the code on to the goods-code lookup.
                            if (!TextUtils.isEmpty(goodsid) && Integer.parseInt(goodsid) > 0) {
                                for (int i = 0; i < mGoodsList.size(); i++) {
                                    TradeGoods goods = mGoodsList.get(i);
                                    if (goods.getGoods_id().equals(goodsid) && goods.getSpec_id().equals(specid)) {
                                        // Even a recognised serial cannot push its line past the
                                        // planned count.
                                        if (goods.getGoods_downcount() >= goods.getGoods_count()) {
                                            CustomToast.showToast(mContext, "校验量不能大于数量");
                                            if (scanVoice) {
                                                speak("错误");
                                            } else {
                                                speak(2);
                                            }
                                            return;
                                        }

                                        // Serials are held as one comma-separated string per line,
                                        // and a serial already in it is refused. Example: with
                                        // "S1" stored, scanning S2 stores "S1,S2" and adds 1 to
                                        // the checked count.
                                        if (TextUtils.isEmpty(goods.getSerial_numbers())) {
                                            goods.setSerial_numbers(serial);
                                        } else {
                                            List<String> serialList = Arrays.asList(goods.getSerial_numbers().split(","));
                                            if (serialList.contains(serial)) {
                                                CustomToast.showToast(mContext, "当前序列号已扫描！");
                                                if (scanVoice) {
                                                    speak("错误");
                                                } else {
                                                    speak(2);
                                                }
                                                return;
                                            }
                                            goods.setSerial_numbers(goods.getSerial_numbers() + "," + serial);
                                        }

                                        goods.setGoods_downcount(goods.getGoods_downcount() + 1);
                                        mGoodsOutstockAdapter.setSelectPosition(i);
                                        mGoodsOutstockAdapter.notifyDataSetChanged();
                                        lv_goods.smoothScrollToPosition(i);
                                        if (scanVoice) {
                                            speak("正确");
                                        } else {
                                            speak(sound_type);
                                        }

                                        if (GoodsCountCHK()) {
                                            StockOutCHKConfirm();//判断校验数量是否与商品数量相同
                                        }
                                        return;
                                    }
                                }

                                // The serial belongs to goods that no line of this order has.
                                if (scanVoice) {
                                    speak("错误");
                                } else {
                                    speak(2);
                                }
                                CustomToast.showToast(mContext, "该订单不包含该商品");
                            } else {
                                getGoodsCodeInfo(serial);
                            }
                        } else {
                            if (scanVoice) {
                                speak("错误");
                            } else {
                                speak(2);
                            }
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

                    //请求异常后的回调方法
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }
                });
    }

    private void clear() {
        // Empties the input and puts focus back on it, so the next scan lands there.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    private void setToGoodsStatus() {
        // Switches to goods mode; reset() switches back. The extra hint for goods codes follows
        // goodsCodeScanAble, the same flag getGoodsCodeInfo checks.
        status_tag = 1;
        if (goodsCodeScanAble) {
            et_barcode.setHint("货品条码/序列号/货品编号");
        } else {
            et_barcode.setHint("货品条码/序列号");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPD_dialog = null;
        unregisterReceiver(myBroadcast);
        BluetoothUtil.getInstance().clear();
        // The date is saved with the count so that setInspectionCount can tell whether the count
        // belongs to today.
        PreferenceUtils.setPrefInt(mContext, "inspectionOrderNum", inspectionOrderNum);
        PreferenceUtils.setPrefString(mContext, "inspectionDate", getCurrentDate());
    }


    /**
     * Maps an order status code to its label. An unknown code leaves statusName unchanged, so the
     * previous label, or null, is returned.
     */
    private String getStatusName(String tradestatus) {
        // Codes 5 and 13 have no label here because getOrderInfo calls this only for other
        // statuses.
        switch (tradestatus) {
            case "10":
                statusName = "委外发货";
                break;
            case "2":
                statusName = "待审核";
                break;
            case "9":
                statusName = "代销发货";
                break;
            case "6":
                statusName = "生产等待";
                break;
            case "7":
                statusName = "待发货";
                break;
            case "3":
                statusName = "预订单";
                break;
            case "8":
                statusName = "发货在途";
                break;
            case "0":
                statusName = "被取消";
                break;
            case "1":
                statusName = "等待单";
                break;
            case "4":
                statusName = "待结算";
                break;
            case "11":
                statusName = "已完成";
                break;
        }
        return statusName;
    }


    private void getCacheOrder(final int from) {
        // The input is cleared before the query, so from here the scan survives only in mBarCode
        // and tradeScanBarcode.
        et_barcode.setText("");
        // The table is read on a worker thread; the result goes to mHandler, which runs on the
        // main looper and may therefore update views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> localBarcode = new ArrayList<>();
                try {
                    // The query returns one row per suspended goods line, so an order's barcode
                    // appears once per line, and mHandler removes the repeats. A SQLException
                    // leaves the list empty, which reads as no suspended orders.
                    Cursor cursor = Connector.getDatabase().rawQuery("select trade_scan_barcode from tradegoods", null);
                    while (cursor.moveToNext()) {
                        String trade_scan_barcode = cursor.getString(cursor.getColumnIndex("trade_scan_barcode"));
                        localBarcode.add(trade_scan_barcode);
                    }
                    cursor.close();
                } catch (SQLException e) {

                }
                //按来源设置消息类型，并去掉空条码
                Message msg = new Message();
                // from 0 is the start-up load, 1 a scan about to be looked up, and any other value
                // (2 here) a refresh after an order was refused.
                if (from == 0) {
                    msg.what = 101;
                } else if (from == 1) {
                    msg.what = 99;
                } else {
                    msg.what = 102;
                }
                // Empty values and the text "null" are dropped, so they neither match a scan nor
                // count in the badge.
                if (localBarcode.size() > 0) {
                    List<String> emptyBarcodes = new ArrayList<>();
                    for (String s : localBarcode) {
                        if (TextUtils.isEmpty(s) || s.equals("null")) {
                            emptyBarcodes.add(s);
                        }
                    }

                    if (emptyBarcodes.size() > 0) {
                        localBarcode.removeAll(emptyBarcodes);
                    }
                }
                msg.obj = localBarcode;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    //订单列表
    private ListView lv_order;
    //订单data
    private List<OrderBean> orderList;
    private String add_to_remark;
    private String assignedPicker;
    private AlertDialog.Builder builder;
    private String customer_remark;
    private String customer_servicer_remark;
    private boolean detect_ignore_shipped;
    private String estimateweight;
    private String isChkGift;
    /**
     * From refund_order_auto_freeze: a refund reply (code 1) then freezes the order instead of
     * asking the user.
     */
    private boolean orderAutoFreeze;
    private String orderPackagingMaterial;
    private String processing_time;
    private String tradeid;
    /**
     * Warehouse of the open order from the query; getWarehouseId prefers it over the stored login
     * warehouse.
     */
    private String warehouseid;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // mPD_dialog holds the dialog of whichever request opened one last, and the callbacks
        // cancel whatever it holds when they run.
        mPD_dialog = DialogUtil.showProgressDialog(mContext,
                R.string.dialog_loading, true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.checktrade.query");
        map.put("TradeNO", mBarCode);
        // Unless locating orders in another warehouse is allowed, the query is limited to the
        // stored login warehouse.
        if (!PreferenceUtils.getPrefBoolean(mContext, "allow_locate_another_warehouse", false)) {
            map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,
                    "warehouseid", 0) + "");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext,
                "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext,et_barcode);
                lv_goods.stopLoadMore();
                Logger.json(response.toString());
                // stopLoadMore and the dialog cancel run first, so the screen is released whatever
                // the outcome.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                int error_code = response.optInt("error_code");
                // Logs out with code 100; because status_tag is still 0, mHandler then reruns
                // getOrderInfo with mBarCode.
                if (error_code == -2) {// 超时或登录错误
                    LoginOutUtil.logout(mContext,mHandler,100,mPD_dialog);
                } else if (error_code == 0) {
                    String tradestatus = response.optString("tradestatus");
                    String bstockout = response.optString("bstockout");
                    String freezereason = response.optString("freezereason");
                    customer_remark = response.optString("CustomerRemark");//顾客备注
                    customer_servicer_remark = response.optString("remark");//客服备注
                    add_to_remark = response.optString("AppendRemark");// 追加备注
                    processing_time = response.optString("processtime");//加工要求
                    isChkGift = response.optString("bChkGift");//是否核对赠品 1核对  0不核对
                    estimateweight = response.optString("estimateweight");//预估重量
                    assignedPicker = response.optString("assignedPicker");
                    warehouseid = response.optString("warehouseid");
                    orderPackagingMaterial = response.optString("orderPackagingMaterial");//包材

                    // Only status 5 or 13 can be checked. Any other status is announced with its
                    // label (spoken when spoken text is on), and the order is not opened.
                    if (!(tradestatus.equals("5") || tradestatus.equals("13"))) {
                        CustomToast.showToast(mContext,"该订单状态为"+getStatusName(tradestatus)+",请确认！");
                        if (scanVoice) {
                            speak(getStatusName(tradestatus));
                        } else {
                            speak(2);
                        }
                        // from 2 makes mHandler refresh the 取单 badge from the local table.
                        getCacheOrder(2);
                        clear();
                    }else if(bstockout.equals("True")){
                        CustomToast.showToast(mContext, "该订单已出库，请检查");
                        if (scanVoice) {
                            speak("已出库");
                        } else {
                            speak(2);
                        }
                        clear();
                    }else if (!freezereason.equals("")) {
                        CustomToast.showToast(mContext,"订单被冻结，冻结原因：" + freezereason);
                        if (scanVoice) {
                            speak("冻结");
                        } else {
                            speak(2);
                        }
                        clear();
                    }else {
                        // Order accepted: its goods replace mGoodsList, but nothing is shown until
                        // the refund check passes.
                        clear();
                        String childJson = response.optString("goods_list");
                        mGoodsList = JSONArray.parseArray(childJson, TradeGoods.class);

                        if (mGoodsList != null && mGoodsList.size() > 0) {
                            //不检测赠品，不出库赠品
                            if ("0".equals(isChkGift)) {
                                // When gifts are not checked, gift lines start as fully checked,
                                // so the equality test in GoodsCountCHK does not wait for them.
                                for (TradeGoods tradeGoods : mGoodsList) {
                                    if (!TextUtils.isEmpty(tradeGoods.getBgit()) && tradeGoods.getBgit().equals("1")) {
                                        tradeGoods.setGoods_downcount(tradeGoods.getGoods_count());
                                    }
                                }
                            }
                            //分离批次中的赠品
                            List<TradeGoods> clonedGoodsList = new ArrayList<>();
                            // Gift batches inside a batch-managed, non-gift line are split off
                            // into a line of their own. Example: a line of 10 with batches B1 (8)
                            // and B2 (2, gift) becomes a line of 8 with B1, plus a cloned gift
                            // line of 2 with B2 and bgit "1".
                            for (TradeGoods tradeGoods : mGoodsList) {
                                if ("true".equalsIgnoreCase(tradeGoods.getbBatch()) && tradeGoods.getBatchinfoList() != null && !"1".equals(tradeGoods.getBgit())) {
                                    List<BatchinfoBean> removeBatchList = new ArrayList<>();

                                    double giftCount = 0;

                                    for (BatchinfoBean batchinfoBean : tradeGoods.getBatchinfoList()) {
                                        if ("true".equalsIgnoreCase(batchinfoBean.getbGift())) {
                                            removeBatchList.add(batchinfoBean);
                                            giftCount += batchinfoBean.getBatchCount();
                                        }
                                    }

                                    //找到批次中的赠品
                                    if (removeBatchList.size() > 0) {
                                        tradeGoods.getBatchinfoList().removeAll(removeBatchList);
                                        // The planned count drops by the gift quantity, so the two
                                        // lines together keep the original total.
                                        tradeGoods.setGoods_count(tradeGoods.getGoods_count() - giftCount);

                                        // The clone is taken from the already reduced line; its
                                        // batch list and count are then replaced by the gift
                                        // batches and their total.
                                        TradeGoods giftGoods = tradeGoods.clone();
                                        giftGoods.setBatchinfoList(removeBatchList);
                                        giftGoods.setGoods_count(giftCount);
                                        giftGoods.setBgit("1");

                                        clonedGoodsList.add(giftGoods);
                                    }
                                }
                            }
                            //把批次拆分出来的赠品加到商品列表中
                            if(clonedGoodsList.size() > 0){
                                // Split-off gift lines go at the end, after all original lines.
                                mGoodsList.addAll(clonedGoodsList);
                            }

                            //订单号
                            tradeno = response.optString("tradeno");
                            //订单ID
                            tradeid = response.optString("tradeid");
                            // tradeno and tradeid are set before the refund check because
                            // setGoodsData stamps both onto every line.
                            getRefund(tradeno);
                        } else {
                            // An order without goods only hides the confirm button.
                            btn_confirm.setVisibility(View.GONE);
                        }
                    }
                } else {
                	String error = response.optString("error_info");
                    // With lookup by goods allowed, this request's error message is kept and shown
                    // only if the goods lookup also fails.
                    if (allowOrderByGoods) {
                        getOrderInfoByGoods(Util.stringVal(error));
                    } else {
                        if (scanVoice&&!TextUtils.isEmpty(error)&&error.contains("订单")) {
                            speak(error);
                        } else {
                            speak(2);
                        }
                        CustomToast.showToast(mContext, error);
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null ) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_confirm.setVisibility(View.GONE);
                et_barcode.setText("");
                lv_goods.setPullLoadEnable(false);
                lv_goods.stopLoadMore();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_confirm.setVisibility(View.GONE);
                et_barcode.setText("");
                lv_goods.setPullLoadEnable(false);
                lv_goods.stopLoadMore();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfoByGoods(String errorMsg) {
        mPD_dialog = DialogUtil.showProgressDialog(mContext,
                R.string.dialog_loading, true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        // Asks which orders contain the scanned goods barcode; only the first page, of up to 100
        // orders, is requested.
        map.put("method", "wdgj.pda.trade.getbybar");
        map.put("BarCode", mBarCode);
        map.put("Page_No", "1");
        map.put("Page_Size", "100");
        if (!PreferenceUtils.getPrefBoolean(mContext, "allow_locate_another_warehouse", false)) {
            map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,
                    "warehouseid", 0) + "");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext,
                "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext,et_barcode);
                lv_goods.stopLoadMore();
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 超时或登录错误
                    LoginOutUtil.logout(mContext,mHandler,100,mPD_dialog);
                } else if (error_code == 0) {
                    String childJson = response.optString("orders");
                    if (!TextUtils.isEmpty(childJson)) {
                        orderList = JSONArray.parseArray(childJson, OrderBean.class);
                        if (orderList.size() > 0) {
                            // A single order is handled as if its number had been scanned: it goes
                            // through the suspended check and then getOrderInfo. Several orders go
                            // to a choice dialog that does the same for the picked row.
                            if (orderList.size() == 1) {
                                OrderBean orderBean = orderList.get(0);
                                tradeScanBarcode = orderBean.getTradeno();
                                mBarCode = tradeScanBarcode;
                                getCacheOrder(1);
                            } else {//订单列表
                                showOrderListDialogs();
                            }
                        }
                    }
                } else {
                    // The message spoken and shown is the one from the order query, passed in as
                    // errorMsg, not this request's error_info.
                    btn_confirm.setVisibility(View.GONE);
                    clear();
                    lv_goods.setPullLoadEnable(false);
                    if (mGoodsOutstockAdapter != null) {
                        mGoodsList = new ArrayList<>();
	                    mGoodsOutstockAdapter.setList(mGoodsList);
                    }
                    if (scanVoice) {
                        speak(errorMsg);
                    } else {
                        speak(2);
                    }
                    CustomToast.showToast(mContext, errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_confirm.setVisibility(View.GONE);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_confirm.setVisibility(View.GONE);
                et_barcode.setText("");
            }
        });
    }

    /**
     * 退款检测POST
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getRefund(String tradeno) {
        dialogFlag = true;
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "退款检测...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.new.checkreturnorder");
        map.put("tradeno", tradeno);
        map.put("SearchType", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        System.out.print(response);
                        if (error_code == -2) {// 超时或登录错误
                            LoginOutUtil.logout(mContext,mHandler,200,mPD_dialog);
                        } else if (error_code == 0) {
                            // Code 0 means the check found nothing to report, and the goods are
                            // shown at once.
                            setGoodsData();
                        } else if (error_code > 0) {// 1:退款;2:已发货;3:退款和发货;4:冻结
                            String statusName = response.optString("error_info");
                            // With detect_ignore_shipped on, code 2 (already shipped) shows the
                            // goods as code 0 does, but the sound below still plays after the
                            // sound setGoodsData has already played.
                            if (error_code == 2 && detect_ignore_shipped) {
                                setGoodsData();
                            } else {
                                // The automatic freeze applies only to code 1. It returns before
                                // the sound and the clear below, and the goods are not shown.
                                if (orderAutoFreeze && error_code == 1) {//订单自动冻结
                                    freezingOrder();
                                    return;
                                }
                                // Other codes ask the user; confirming shows the goods and writes
                                // a log line with the message (see showNoticeDialog).
                                showNoticeDialog(statusName);
                            }
                            // The spoken word follows the code, with 异常 for any code outside 1 to
                            // 4.
                            if (scanVoice){
                                String voiceErrorInfo;
                                switch (error_code){
                                    case 1:
                                        voiceErrorInfo = "退款";
                                        break;
                                    case 2:
                                        voiceErrorInfo = "发货";
                                        break;
                                    case 3:
                                        voiceErrorInfo = "退款和发货";
                                        break;
                                    case 4:
                                        voiceErrorInfo = "冻结";
                                        break;
                                    default:
                                        voiceErrorInfo = "异常";
                                        break;
                                }
                                speak(voiceErrorInfo);
                            } else {
                                speak(2);
                            }
                        } else {
                            // Negative codes other than -2 hide the confirm button and show the
                            // server's message.
                            btn_confirm.setVisibility(View.GONE);
                            String statusName = response.optString("error_info");
                            speak(2);
                            CustomToast.showToast(mContext, statusName);
                        }
                        // Runs after every branch except the automatic freeze.
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null) {
                            mPD_dialog.cancel();
                        }
                        CustomToast.showToast(mContext, "连接服务器异常！");
                        speak(2);
                        btn_confirm.setVisibility(View.GONE);
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && mPD_dialog != null ) {
                            mPD_dialog.cancel();
                        }
                        speak(2);
                        btn_confirm.setVisibility(View.GONE);
                        clear();
                        CustomToast.showToast(mContext, "连接服务器异常！");
                    }
                });
    }

    //多订单列表弹窗
    private Dialog orderSelectDialog;
    /**
     * 显示订单列表
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showOrderListDialogs() {
        // The dialog is built on the first call and reused after that; the adapter takes the
        // current orderList on every call.
        if (orderSelectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_commonlist, null);
            builder.setView(view);
            lv_order = (ListView) view.findViewById(R.id.lv_operator);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText("货品匹配到的订单列表");
            tv_title.setVisibility(View.VISIBLE);
            orderSelectDialog = builder.create();
        }
        // A new adapter is made on each call so that it holds the current orderList, which
        // getOrderInfoByGoods replaces on every lookup.
        OrderListAdapter orderAdapter = new OrderListAdapter(mContext, orderList);
        lv_order.setAdapter(orderAdapter);
        if (!isFinishing()) {
            orderSelectDialog.show();
        }
        lv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Ignores any position beyond the end of orderList.
                if (position < orderList.size()) {
                    OrderBean orderBean = orderList.get(position);
                    tradeScanBarcode = orderBean.getTradeno();
                    mBarCode = tradeScanBarcode;
                    getCacheOrder(1);
                    orderSelectDialog.cancel();
                }
            }
        });
    }
	private BatchSelectDialog batchSelectDialog;
	private Dialog blueTooth_dialog;
	/**
	 * The values tested in this code: any value other than 忽略 makes a weight mandatory at submit,
	 * 估算重量 prefills the order's estimated weight, and 电子秤自动称重 reads the Bluetooth scale.
	 */
	private String goodsWeightType;
	/**
	 * True once any line of the shown order is a serial line. verify then tries unknown codes as
	 * serials before goods codes, and verifyAllGoodsChecked insists on complete serial lines;
	 * reset() clears it.
	 */
	private boolean containSerial;
    /**
     * Set when a weight is requested. The receiver takes one reading only while it is true and
     * clears it, so readings that were not asked for are ignored.
     */
    private boolean weightFlag = false;

	private void setGoodsData() {
		// Goods mode starts before the order is shown, so the next scan is read as a goods code.
		setToGoodsStatus();
		//定位订单后打印
		if (PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印").equals("定位订单后打印")) {
			VerifyPrintingRepeat(tradeid, "3", 3, Util.getStockPrintType());
		}
		tv_OrderNO.setVisibility(View.VISIBLE);
		top_btn_right.setVisibility(View.VISIBLE);
		// A scan equal to the order number labels it as an order, anything else as a logistics
		// number. Example: scanning logistics code L for order T shows 物流单号：L, while an order
		// found by goods barcode has mBarCode set to its own number and shows 订单号.
		if (TextUtils.isEmpty(mBarCode)) {//不是仓库条码
			tv_OrderNO.setText("订单号：" + tradeno);
		} else {//仓库条码
			if (tradeno.equalsIgnoreCase(mBarCode)) {//仓库条码==订单号
				tv_OrderNO.setText("订单号：" + mBarCode);
			} else {//扫的物流单
				tv_OrderNO.setText("物流单号：" + mBarCode);
			}
		}
		mGoodsOutstockAdapter.setList(mGoodsList);
		mGoodsOutstockAdapter.setIsChkGift(isChkGift);
		// Pictures load in the background; getPic fills them into the lines and redraws the list
		// only in big-picture mode.
		getPic();
		if (scanVoice) {
			speak("正确");
		} else {
			speak(sound_type);
		}
		btn_confirm.setVisibility(View.VISIBLE);
		// Order-level fields are copied onto every line so that a suspended order can be rebuilt
		// from its goods rows alone; showTemporaryTrade reads them back from the first row.
		for (TradeGoods goods : mGoodsList) {
			goods.setTrade_id(tradeid);
			goods.setTrade_no(tradeno);
			goods.setCustomer_remark(customer_remark);
			goods.setCustomer_servicer_remark(customer_servicer_remark);
			goods.setAdd_to_remark(add_to_remark);
			goods.setProcessing_time(processing_time);
			goods.setIsChkGift(isChkGift);
			goods.setEstimateweight(estimateweight);
			goods.setAssignedPicker(assignedPicker);
			if ("1".equals(goods.getBsn())) {
				containSerial = true;
			}
			// Batches are also kept as a JSON string, the form in which they survive suspension;
			// showTemporaryTrade turns the string back into the list.
			if (goods.getBatchinfoList() != null && goods.getBatchinfoList().size() > 0) {
				goods.setSelectBatchListJsonStr(GsonUtil.gsonString(goods.getBatchinfoList()));
			}
		}
		setOrderInfoHideOrShow();
		if ("电子秤自动称重".equals(goodsWeightType)) {//需要自动称重时，通过蓝牙电子秤称重
			getWeightByBlueTooth();
		}
	}

	//通过连接蓝牙电子称称重
	private void getWeightByBlueTooth() {
        weightFlag = true;
		// No saved scale address: the device search screen opens first (request 49).
		if (TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
			Intent intent = new Intent(this, SearchDeviceActivity.class);
			startActivityForResult(intent,49);
		} else {
			// Bluetooth off: the system enable request starts with code 99, and onActivityResult
			// opens the device search when that request returns OK.
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//打开蓝牙
				startActivityForResult(enabler, 99);
				CustomToast.showToast(mContext, "请先打开蓝牙");
				return;
			} else {
				// The dialog text only reflects whether a socket was already connected at this
				// point. The weight arrives later through MyBroadcast, which closes
				// blueTooth_dialog.
				BluetoothUtil.getInstance().connect();
				String message = "蓝牙连接中...";
				if (BluetoothUtil.getInstance().socket != null) {
					if (BluetoothUtil.getInstance().socket.isConnected()) {
						message = "重量获取中...";
					} else {
						message = "蓝牙连接中...";
					}
				}
				blueTooth_dialog = DialogUtil.showDialog(mContext, message, true);
				if (blueTooth_dialog != null) {
					blueTooth_dialog.show();
				}
			}
		}

	}

	/***************
	 * 获取蓝牙电子称广播
	 ***************/
	private void initBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		myBroadcast = new StockoutCheckActivity.MyBroadcast();
		intentFilter.addAction(BluetoothUtil.BLUETOOTH_DISCONNECT);
		intentFilter.addAction(BluetoothUtil.BLUETOOTH_WEIGHT);
		// Disconnect and weight broadcasts both go to MyBroadcast; onDestroy unregisters it.
		registerReceiver(myBroadcast, intentFilter);
	}
    private TextView top_btn_right;

    //获取批次信息
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.positiongoods.list");
        map.put("WareHouse_ID", getWarehouseId());
        // Batches are looked up by the line's barcode2 in the order's warehouse.
        map.put("BarCode", mSelectGoods.getBarcode2());
        map.put("SearchType", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resonse) {
                super.onSuccess(statusCode, headers, resonse);
                Logger.json(resonse.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int code = resonse.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 400, dialog);
                } else if (code == 0) {
                    List<StockInOutGoods> goodsList = JSONArray.parseArray(resonse.optString("goods_list"), StockInOutGoods.class);
                    if (goodsList != null && goodsList.size() > 0) {
                        // Only batches with stock above 0 are offered. Example: batch stocks 3, 0
                        // and -1 leave one batch. A reply without a batch list does nothing.
                        if (goodsList.get(0).getBatchList() != null) {
                            List<BatchinfoBean> temp = new ArrayList<BatchinfoBean>();
                            for (BatchinfoBean bean : goodsList.get(0).getBatchList()) {
                                if (NumberUtil.parseDouble(bean.getBatchStock()) > 0) {
                                    temp.add(bean);
								}
							}
                            if (temp.size() > 0) {
                                mSelectGoods.setBatchList(temp);
                                showBatchSelectDialog();
                            } else {
                                CustomToast.showToast(mContext, "不存在库存大于0的可用批次");
                                speak(2);
                            }
                        }

                    }
                } else {
                    speak(2);
                    String info = resonse.optString("error_info");
                    CustomToast.showToast(mContext, info);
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

    }

    //显示选择批次弹框
    private void showBatchSelectDialog() {
        // The dialog is built once with the first line's batches and reused through setBatchList
        // for later lines. Its item listener reads mSelectGoods when a tap happens, so it always
        // adds to the current line.
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchList(), this);
            batchSelectDialog.initPope();
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean bean) {
                    // A batch already on the line is not added again; a new one starts with count
                    // 1, which can then be changed from the batch row.
                    boolean flag = false;
                    for (BatchinfoBean temp : mSelectGoods.getBatchinfoList()) {
                        if (bean.getBatchNo().equals(temp.getBatchNo())) {
                            flag = true;
                        }
                    }
                    if (!flag) {
                        List<BatchinfoBean> batchList = mSelectGoods.getBatchinfoList();
                        bean.setBatchCount(1);
                        batchList.add(bean);
                        mSelectGoods.setBatchinfoList(batchList);
                        mGoodsOutstockAdapter.notifyDataSetChanged();
                    }
                }
            });
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchList());
        }
        batchSelectDialog.show();
    }

    private Dialog noticeDialog;
    private TextView tv_des;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showNoticeDialog(final String error_info) {
        // The builder, the view and the sure listener are made only in the first call, and that
        // listener keeps the first call's error_info for its log line. Later calls only change the
        // text.
        if (noticeDialog == null) {
            builder = new AlertDialog.Builder(this);
            view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des = (TextView) view.findViewById(R.id.tv_order_des);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeDialog.cancel();
                    setGoodsData();
                    getWriteLog(error_info);
                }
            });
            builder.setView(view);
        }
        // An inflated view can have only one parent; taking it out of the previous dialog's
        // container lets the same view go into the new dialog created below.
        ViewGroup v = (ViewGroup) view.getParent();
        if (v != null) {
            v.removeAllViews();
        }
        tv_des.setText(error_info + "\r\n确认继续吗？");
        // A fresh dialog is created from the same builder on each call.
        noticeDialog = builder.create();
        // Activity.isDestroyed() needs API 17, which is why the method is marked with TargetApi.
        // Showing a dialog on a destroyed activity would throw.
        if (!mContext.isDestroyed()) {
            noticeDialog.show();
        }
    }

    private Dialog postDialog;
    private AlertDialog.Builder pBuilder;
    private TextView tv_des2;
    private TextView tv_cancle, tv_sure;
    private View postView;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPostDialog(String des) {
        // Shown when the submit returns a positive code: cancel resets the screen, and sure sends
        // the same submit again.
        if (postDialog == null) {
            pBuilder = new AlertDialog.Builder(this);
            postView = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des2 = (TextView) postView.findViewById(R.id.tv_order_des);
            tv_cancle = (TextView) postView.findViewById(R.id.tv_cancle);
            tv_sure = (TextView) postView.findViewById(R.id.tv_sure);
            pBuilder.setView(postView);
        }
        ViewGroup v = (ViewGroup) postView.getParent();
        if (v != null) {
            v.removeAllViews();
        }
        // The listeners are set on every call, so they always cancel the dialog created in this
        // call.
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postDialog.cancel();
                reset();
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postDialog.cancel();
                StockOutCHKConfirm();
            }
        });
        tv_des2.setText(des);
        postDialog = pBuilder.create();
        if (!mContext.isDestroyed()) {
            postDialog.show();
        }
    }


    /**
     * Values the plus and minus buttons of the quantity dialog step from.
     */
    private double count;
    private double totalCount;
    private TextView tv_cancle2, tv_sure2;
    private Dialog dialog;
    private EditText et_count;
    private double batchCount;
    private EditText et_total_count;
    private RelativeLayout rl_total_count;
    /**
     * These flags stop the two watchers in showDialog from feeding each other: each watcher raises
     * its flag before setting the other field's text, and the other watcher skips that one change.
     */
    private boolean totalFlag;
    private boolean countFlag;

    private void showDialog(final int position, final TextView et_goods_ChkNum) {
        // 核对数量输入对话框
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        // The dialog is shown first, and its content view is then replaced with
        // dialog_another_count, which provides the fields below.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_another_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the text fields in this dialog bring up the soft
        // keyboard.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button ok = (Button) window.findViewById(R.id.btn_ok);
        String preCount = et_goods_ChkNum.getText().toString().trim();
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        et_count = (EditText) window.findViewById(R.id.et_count);
        TextView tv_total_add = (TextView) window.findViewById(R.id.tv_total_add);
        TextView tv_total_minus = (TextView) window.findViewById(R.id.tv_total_minus);
        et_total_count = (EditText) window.findViewById(R.id.et_total_count);
        rl_total_count = (RelativeLayout) window.findViewById(R.id.rl_total_count);

        // position is already a list index, because onItemClick passes position - 1.
        mSelectGoods = mGoodsList.get(position);
        boolean outstock_single_inputtype = PreferenceUtils.getPrefBoolean(mContext, "outstock_single_inputtype", true);
        // The total row starts hidden when single-input mode is saved, which is the default; the
        // switch button toggles the row and saves the choice.
        rl_total_count.setVisibility(outstock_single_inputtype ? View.GONE : View.VISIBLE);
        window.findViewById(R.id.tv_switch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // On switching, the total is recomputed as the added count plus the current
                // checked count. Example: checked 3 with 2 typed gives 5.
                rl_total_count.setVisibility(rl_total_count.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                double count_t = TextUtils.isEmpty(et_count.getText().toString()) ? 0.0 : Double.parseDouble(et_count.getText().toString());
                et_total_count.setText(Util.removeZero(Util.doubleAdd(count_t, mSelectGoods.getGoods_downcount()) + ""));
                et_count.setSelection(et_count.length());
                PreferenceUtils.setPrefBoolean(mContext, "outstock_single_inputtype", rl_total_count.getVisibility() != View.VISIBLE);
            }
        });
        // et_count starts at 0 (nothing added), and et_total_count starts at the count shown on
        // the row.
        et_count.setText("0");
        totalCount = Double.parseDouble(preCount);
        et_total_count.setText(Util.removeZero(totalCount + ""));
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons step from the typed text, so manual edits are kept; minus stops at
                // 0.
                count = TextUtils.isEmpty(et_count.getText().toString()) ? 0.0 : Double.parseDouble(et_count.getText().toString());
                count++;
                et_count.setText(Util.removeZero(count + ""));
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                count = TextUtils.isEmpty(et_count.getText().toString()) ? 0.0 : Double.parseDouble(et_count.getText().toString());
                if (count <= 0)
                    return;
                count--;
                et_count.setText(Util.removeZero(count + ""));
                et_count.setSelection(et_count.length());
            }
        });
        tv_total_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                totalCount = TextUtils.isEmpty(et_total_count.getText().toString()) ? 0.0 : Double.parseDouble(et_total_count.getText().toString());
                totalCount++;
                et_total_count.setText(Util.removeZero(totalCount + ""));
                et_total_count.setSelection(et_total_count.length());
            }
        });
        tv_total_minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                totalCount = TextUtils.isEmpty(et_total_count.getText().toString()) ? 0.0 : Double.parseDouble(et_total_count.getText().toString());
                if (totalCount <= 0)
                    return;
                totalCount--;
                et_total_count.setText(Util.removeZero(totalCount + ""));
                et_total_count.setSelection(et_total_count.length());
            }
        });
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK reads the total field while it is shown, and et_count otherwise; in both
                // cases the value read becomes the new checked count as it stands.
                String countCHK = rl_total_count.getVisibility() == View.VISIBLE ? et_total_count.getText().toString().trim() : et_count.getText().toString().trim();
                if (TextUtils.isEmpty(countCHK) || !Util.isNumeric(countCHK)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // The list may have shrunk while the dialog was open, for example after a reset.
                if (mGoodsList.size() <= position) {
                    dlg.cancel();
                    return;
                }
                // The checked count may not exceed the planned count.
                if (Double.parseDouble(countCHK) > mSelectGoods.getGoods_count()) {
                    CustomToast.showToast(mContext, "验货数量不能大于货品数量");
                    return;
                }
                // A serial line's count may not drop below the number of serials entered. Example:
                // with "S1,S2" stored, entering 1 is refused.
                if ("1".equals(mSelectGoods.getBsn())
                        && !TextUtils.isEmpty(mSelectGoods.getSerial_numbers())
                        && Double.parseDouble(countCHK) < mSelectGoods.getSerial_numbers().split((",")).length) {
                    CustomToast.showToast(mContext, "数量不能小于已录入序列号数量");
                    return;
                }
                et_goods_ChkNum.setText(Util.removeZero(countCHK));
                mSelectGoods.setGoods_downcount(Double.valueOf(countCHK));
                Util.hideInput(mContext, et_count);
                dlg.cancel();
                if (GoodsCountCHK())
                    StockOutCHKConfirm();
            }
        });
        Button cancel = (Button) window.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        et_count.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, so clearing the field leaves the total as it is; when
                // totalFlag is set, this change came from the total watcher and is skipped once.
                if (TextUtils.isEmpty(s.toString()) || totalFlag) {
                    totalFlag = false;
                    return;
                }
                if (Util.StringToDouble(s.toString(), -1.0) < 0) {
                    CustomToast.showToast(mContext, "请输入有效数值！");
                    speak(2);
                    et_count.setText("");
                    return;
                }
                // Raised before the total is set, so the total watcher skips this change. Example:
                // checked 3 and 2 typed give a total of 5.
                countFlag = true;
                et_total_count.setText(Util.removeZero((Util.doubleAdd(mSelectGoods.getGoods_downcount(), Double.parseDouble(s.toString()))) + ""));
                et_total_count.setSelection(et_total_count.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_total_count.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString()) || countFlag) {
                    countFlag = false;
                    return;
                }
                if (Util.StringToDouble(s.toString(), -1.0) < 0) {
                    CustomToast.showToast(mContext, "请输入有效数值！");
                    speak(2);
                    et_total_count.setText("");
                    return;
                }
                // Raised before et_count is set, so the count watcher skips this change. Example:
                // checked 3 and a total of 7 put 4 into et_count.
                totalFlag = true;
                et_count.setText(Util.removeZero(Util.sub(Double.parseDouble(s.toString()), mSelectGoods.getGoods_downcount()) + ""));
                et_count.setSelection(et_count.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 显示批次数量输入对话框
     *
     * @param batch 批次信息
     */
    private void showBatchCountInputDialog(final BatchinfoBean batch) {
        final AlertDialog dlg = new AlertDialog.Builder(StockoutCheckActivity.this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);

        // The dialog starts from the batch's current count.
        et_count.setText(Util.removeZero(batch.getBatchCount() + ""));
        batchCount = batch.getBatchCount();
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps from the typed text, so manual edits are kept.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    batchCount = NumberUtil.parseDouble(typed);
                }
                batchCount++;
                et_count.setText(Util.removeZero(batchCount + ""));
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    batchCount = NumberUtil.parseDouble(typed);
                }
                if (batchCount <= 0) return;
                batchCount--;
                et_count.setText(Util.removeZero(batchCount + ""));
                et_count.setSelection(et_count.length());
            }
        });
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String countCHK = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(countCHK) || !Util.isNumeric(countCHK)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // Each batch is limited by its own stock; the sum over all batches is checked
                // against the planned count only at submit.
                double count = Double.parseDouble(countCHK);
                if (count > NumberUtil.parseDouble(batch.getBatchStock())) {
                    CustomToast.showToast(mContext, "输入数量不能大于批次库存量");
                    return;
                }
                // The count is written straight into the batch object that the adapter shows.
                batch.setBatchCount(count);
                mGoodsOutstockAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        Button cancel = (Button) window.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    private void verifyAllGoodsChecked() {
        // 验证是否全部商品已验货
        if (goodsVerifyBySerial && containSerial) {
            // With serial entry on, every serial line has to be exactly complete before a submit,
            // whatever the other settings say.
            for (TradeGoods goods : mGoodsList) {
                if ("1".equals(goods.getBsn()) && goods.getGoods_downcount() != goods.getGoods_count()) {
                    CustomToast.showToast(mContext, "开启序列号货品必须录入序列号时，确认序列号货品应验量等于已验量！");
                    speak(2);
                    return;
                }
            }
        }

        // 数量校验判断是否是电子秤
        if (("电子秤自动称重".equals(goodsWeightType))
                && TextUtils.isEmpty(editGoodsWeight.getText().toString())) {
            // With automatic weighing and no weight yet, confirm starts weighing instead. The
            // receiver submits by itself once a valid reading arrives and all counts match.
            getWeightByBlueTooth();
            return;
        }

        // 循环所有货品，判断验货量是否与货品数量一致
        boolean hasMismatch = false;
        // Checked and planned counts are compared as exact doubles.
        for (int i = 0; i < mGoodsList.size(); i++) {
            // hasMismatch becomes true when any item's checked quantity differs from its goods
            // quantity.
            if (mGoodsList.get(i).getGoods_downcount() != mGoodsList.get(i).getGoods_count()) {

                hasMismatch = true;
                break;
            }
        }

        if (hasMismatch) {// 有不同，判断情况
            // Strict mode blocks any mismatch.
            if (PreferenceUtils.getPrefBoolean(mContext, "bforbidetrade", false)) {// 严格控制
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                CustomToast.showToast(mContext, "校验失败，出库被阻止");
                return;
            }
            // With bnodialog on, a mismatch is submitted without asking.
            if (PreferenceUtils.getPrefBoolean(mContext, "bnodialog", false)) {// 不提示---直接出库
                StockOutCHKConfirm();
            } else {
                // The confirmation dialog is built once, and its listeners are set again on each
                // call.
                if (dialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    View view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
                    TextView tv_order_des = (TextView) view.findViewById(R.id.tv_order_des);
                    tv_cancle2 = (TextView) view.findViewById(R.id.tv_cancle);
                    tv_sure2 = (TextView) view.findViewById(R.id.tv_sure);
                    tv_order_des.setText("校验量与货品数量不一致，是否确认继续出库?");
                    builder.setView(view);
                    dialog = builder.create();
                }
                tv_cancle2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                tv_sure2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        StockOutCHKConfirm();
                    }
                });
                dialog.show();
            }

        } else {// 全部相等，直接出库
            // All counts match, so the order is submitted at once.
            StockOutCHKConfirm();
        }
    }
    /**
     * Quantity that one scan of a barcode stands for, as returned in error_info by the conversion
     * request; 1 until the first reply.
     */
    private String convertCode = "1";
    private Dialog goodsDialog;
    private ListView lv_selectgoods;

    /**
     * 验证条码
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify(final String barcode) {
        // An empty code is ignored without any sound.
        if (!TextUtils.isEmpty(barcode)) {
            String reservedword = null;
            // Finds the unit of the first line whose fzbarcode list, plus barcode2 passed through
            // Util.getSubCode, holds the scan compared in upper case. The unit is sent as
            // reservedword and stays null when no line matches.
            for (int i = 0; i < mGoodsList.size(); i++) {
                if(mGoodsList.get(i).getFzbarcode()==null){
                    mGoodsList.get(i).setFzbarcode("");
                }
                if (mGoodsList.get(i).getBarcode2() == null) {
                    mGoodsList.get(i).setBarcode2("");
                }
                List<String> list = Util.barcodesToList(mGoodsList.get(i).getFzbarcode());
                list.add(Util.getSubCode(mGoodsList.get(i).getBarcode2().toUpperCase()));
                if (list.contains(barcode.toUpperCase())) {
                    reservedword = mGoodsList.get(i).getUnit();
                    break;
                }
            }
            // Stays -1 until the reply handler finds a matching line.
            mSelectPosion = -1;
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.com.quantity.conversion");
            String username = PreferenceUtils.getPrefString(mContext, "name", "");
            // For one specific login name the warehouse id is left out of the request.
            if (!username.equals("exampleuser")) {
                map.put("WareHouse_ID", getWarehouseId());
            }
            map.put("barcode", barcode);
            map.put("reservedword", reservedword);
            RequestParams params = HttpUtil.getMapToRequestParams(map);
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.json(response.toString());
                    clear();
                    // isDestroyed needs API 17, hence the TargetApi annotation. The progress dialog is only
                    // cancelled while the activity is alive.
                    if (!mContext.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                    int error_code = response.optInt("error_code");
                    if (error_code == -2) {
                        LoginOutUtil.logout(mContext, mHandler, 99, dialog);
                    } else if (error_code == 0) {
                        TradeGoods tempGoods = null;
                        // The reply's error_info carries the converted quantity. Example: a case
                        // barcode converting to 6 turns a line at 0/12 into 6/12.
                        convertCode = response.optString("error_info");
                        boolean check = false;
                        for (int i = 0; i < mGoodsList.size(); i++) {
                            if(mGoodsList.get(i).getFzbarcode()==null){
                                mGoodsList.get(i).setFzbarcode("");
                            }
                            if (mGoodsList.get(i).getBarcode2() == null) {
                                mGoodsList.get(i).setBarcode2("");
                            }
                            List<String> list = Util.barcodesToList(mGoodsList.get(i).getFzbarcode());
                            list.add(Util.getSubCode(mGoodsList.get(i).getBarcode2().toUpperCase()));
                            if (list.contains(barcode.toUpperCase())) {
                                check = true;

                                mSelectPosion = i;
                                // The first matching line with room for the whole converted
                                // quantity is used; check records that some line matched even if
                                // none had room.
                                if (mGoodsList.get(i).getGoods_downcount() + Double.valueOf(convertCode) <= mGoodsList.get(i).getGoods_count()) {
                                    tempGoods = mGoodsList.get(i);
                                    break;
                                }
                            }
                        }
                        if (tempGoods == null) {
                            // Matched but without room: the scan would exceed the planned count
                            // and is refused.
                            if (check) {
                                //数量超过限制
                                if (scanVoice) {
                                    speak("错误");
                                } else {
                                    speak(2);
                                }
                                CustomToast.showToast(mContext, R.string.error_count);
                            } else {
                                // No line matched: orders with serial lines try the code as a
                                // serial, other orders as a goods code.
                                if (containSerial) {
                                    //查询序列号
                                    getSerial(barcode);
                                } else {
                                    //查询商品编码
                                    getGoodsCodeInfo(barcode);
                                }
                            }

                        } else {
                            // A serial line is not counted here: the serial screen gets the line
                            // plus the serials of every other serial line, and onActivityResult
                            // updates the count.
                            if (tempGoods.getBsn().equals("1") && goodsVerifyBySerial) {
                                //需要序列号且并且开启扫序列号开关
                                snGoods = tempGoods;
                                //跳往扫序列号页面
                                List<String> allSerialList = new ArrayList<>();
                                for (TradeGoods tradeGoods : mGoodsList) {
                                    if (tradeGoods != tempGoods && "1".equals(tradeGoods.getBsn())) {
                                        if (!TextUtils.isEmpty(tradeGoods.getSerial_numbers())){
                                            allSerialList.addAll(Arrays.asList(tradeGoods.getSerial_numbers().split(",")));
                                        }
                                    }
                                }
                                Intent intent = new Intent(mContext, StockOutBySerialActivity.class);
                                intent.putStringArrayListExtra("allSerialList",(ArrayList<String>)allSerialList);
                                intent.putExtra("serialGoods", tempGoods);
                                startActivityForResult(intent, 88);
                            } else {
                                // A non-serial line gains the converted quantity, and
                                // initSelectGoods scrolls to mSelectPosion.
                                tempGoods.setGoods_downcount(tempGoods.getGoods_downcount() + Double.valueOf(convertCode));
                                initSelectGoods();
                                if (GoodsCountCHK()) {
                                    //提示所有商品校验完毕
                                    StockOutCHKConfirm();
                                }
                            }
                            if (scanVoice) {
                                speak("正确");                            } else {
                                speak(sound_type);
                            }
                        }
                    } else if (error_code > 0) {
                        // A positive code sends the scan down the same serial or goods-code path
                        // as an unmatched barcode.
                        if (containSerial) {
                            //查询序列号
                            getSerial(barcode);
                        } else {
                            //查询商品编码
                            getGoodsCodeInfo(barcode);
                        }
                    } else {
                        //错误
                        if (scanVoice) {
                            speak("错误");                        } else {
                            speak(2);
                        }
                        String message = response.optString("error_info");
                        CustomToast.showToast(mContext, message);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (!mContext.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (!mContext.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }
            });
        }
    }

    /**
     * 货品编号查询
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsCodeInfo(final String barcode) {
        // With goods-code scanning off, the code is reported as not belonging to the order.
        if (!goodsCodeScanAble) {
            CustomToast.showToast(mContext, "该订单不包含该商品");
            if (scanVoice) {
                speak("错误");
            } else {
                speak(2);
            }
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "货品编号查询", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.list");
        map.put("WareHouse_ID", getWarehouseId());
        map.put("BarCode", barcode);
        // ID is sent as 1; the reply lists the goods found for the code, one entry per warehouse.
        map.put("ID", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    //查询成功
                    clear();
                    String warehouselist = response.optString("warehouselist");
                    mSearchGoods.clear();
                    if (!TextUtils.isEmpty(warehouselist)) {
                        List<GoodsWarehouse> goodsWarehouselist = JSON.parseArray(warehouselist, GoodsWarehouse.class);
                        if (goodsWarehouselist != null && goodsWarehouselist.size() > 0) {
                            TradeGoods tempGoods = null;
                            String warehouse_id = getWarehouseId();
                            // Only entries in the order's warehouse that match an unfinished line
                            // become candidates, and tempGoods ends as the last matching line.
                            for (GoodsWarehouse goodsWarehouse : goodsWarehouselist) {
                                if (goodsWarehouse.getWarehouseid().equals(warehouse_id)) {
                                    for (int i = 0; i < mGoodsList.size(); i++) {
                                        TradeGoods goods = mGoodsList.get(i);
                                        if (goodsWarehouse.getGoods_id().equals(goods.getGoods_id()) && goodsWarehouse.getSpec_id().equals(goods.getSpec_id())) {
                                            if (goods.getGoods_downcount() < goods.getGoods_count()) {
                                                mSearchGoods.add(goodsWarehouse);
                                                mSelectPosition = i;
                                                tempGoods = goods;
                                            }
                                        }
                                    }
                                }
                            }
                            if (mSearchGoods.size() > 0) {
                                if (mSearchGoods.size() == 1) {
                                    // One candidate: that line gains 1.
                                    if (tempGoods.getGoods_downcount() + 1.0 <= tempGoods.getGoods_count()) {
                                        tempGoods.setGoods_downcount(tempGoods.getGoods_downcount() + 1.0);
                                        mSelectPosion = mGoodsList.indexOf(tempGoods);
                                        lv_goods.setSelection(mSelectPosion);
                                        lv_goods.smoothScrollToPosition(mSelectPosion);
                                        mGoodsOutstockAdapter.setSelectPosition(mSelectPosion);
                                        if (GoodsCountCHK()) {
                                            //提示所有商品校验完毕
                                            StockOutCHKConfirm();
                                        }
                                        if (scanVoice) {
                                            speak("正确");
                                        } else {
                                            speak(sound_type);
                                        }

                                    } else {
                                        if (scanVoice) {
                                            speak("错误");
                                        } else {
                                            speak(2);
                                        }
                                        CustomToast.showToast(mContext, R.string.error_count);
                                    }
                                } else {
                                    // Several candidates: the user picks one in showGoodsDialogs,
                                    // which adds 1 to the chosen line.
                                    showGoodsDialogs();
                                }
                            } else {
                                CustomToast.showToast(mContext, "该订单不包含该商品");
                                if (scanVoice) {
                                    speak("错误");
                                } else {
                                    speak(2);
                                }
                            }
                        }
                    }

                } else {
                    clear();
                    if (scanVoice) {
                        speak("错误");
                    } else {
                        speak(2);
                    }
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clear();
                speak(2);
            }
        });
    }

    public void showGoodsDialogs() {
        // Built once around mSelGoodsPDAdapter; the adapter gets the current mSearchGoods on each
        // call.
        if (goodsDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_select_goods, null);
            builder.setView(view);
            lv_selectgoods = (ListView) view.findViewById(R.id.lv_goods);
            goodsDialog = builder.create();
            lv_selectgoods.setAdapter(mSelGoodsPDAdapter);
        }
        mSelGoodsPDAdapter.setList(mSearchGoods);
        goodsDialog.show();
        lv_selectgoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked entry is matched to the first line with the same goods and spec. A
                // full line is refused, and the dialog stays open.
                GoodsWarehouse goodsWarehouse = mSelGoodsPDAdapter.getList().get(position);
                for (int i = 0; i < mGoodsList.size(); i++) {
                    TradeGoods goods = mGoodsList.get(i);
                    if (goods.getGoods_id().equals(goodsWarehouse.getGoods_id()) && goods.getSpec_id().equals(goodsWarehouse.getSpec_id())) {
                        if (goods.getGoods_downcount() + 1.0 <= goods.getGoods_count()) {
                            mSelectPosion = i;
                            goods.setGoods_downcount(goods.getGoods_downcount() + 1.0);
                            lv_goods.setSelection(mSelectPosion);
                            lv_goods.smoothScrollToPosition(mSelectPosion);
                            mGoodsOutstockAdapter.setSelectPosition(mSelectPosion);
                            if (GoodsCountCHK()) {
                                //提示所有商品校验完毕
                                StockOutCHKConfirm();
                            }
                            if (scanVoice) {
                                speak("正确");
                            } else {
                                speak(sound_type);
                            }
                        } else {
                            if (scanVoice) {
                                speak("错误");
                            } else {
                                speak(2);
                            }
                            CustomToast.showToast(mContext, "该货品已完成校验，校验量不能大于货品数量！");
                            return;
                        }
                        break;
                    }
                }
                goodsDialog.cancel();
            }
        });
    }

    private void initSelectGoods() {
        // Clears the input, hands the adapter the current list, and scrolls to and highlights
        // mSelectPosion.
        clear();
        if (mGoodsOutstockAdapter != null) {
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsOutstockAdapter.setList(mGoodsList);
            mGoodsOutstockAdapter.setSelectPosition(mSelectPosion);
        }
    }


    /**
     * 判断是否全部校验完毕
     */
    private boolean GoodsCountCHK() {
        // True when every line's checked count equals its planned count, compared as exact
        // doubles; an empty list gives true.
        boolean result = true;
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (mGoodsList.get(i).getGoods_count() != mGoodsList.get(i).getGoods_downcount()) {
                result = false;
                break;
            }
        }
        return result;
    }


    private LinearLayout ll_hpcx_barcode_panel;
    private TextView tv_get_temporarytrade;
    private boolean printInputPassword;
    private ScanEditText et_print_barcode;
    private Dialog printDialog;
    private PostPlayPrintBean printOrderBean;

    /**
     * Serial entries sent with the submit, rebuilt on each submit.
     */
    private List<SerialGoods> SerialGoodsList = new ArrayList<SerialGoods>();

    /**
     * One entry per line that has serials. fastjson writes it through its getters as goodsid,
     * specid and sn, where sn is the line's comma-separated serial string.
     */
    class SerialGoods {
        private String goodsid;
        private String specid;
        private String sn;

        public SerialGoods(String goodsid, String specid, String sn) {
            this.goodsid = goodsid;
            this.specid = specid;
            this.sn = sn;
        }

        public String getGoodsid() {
            return goodsid;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }
    }

    /**
     * Lines with batches sent as goodslist, rebuilt on each submit.
     */
    private List<Goods> saveGoodsList = new ArrayList<Goods>();
    /**
     * Batch entries of the line being serialized; a new list is made for each line, so each Goods
     * keeps its own.
     */
    private List<GoodsBatch> saveGoodsBatchList;

    /**
     * One batch with its counted quantity, serialized through its getters into a line's batchlist.
     */
    class GoodsBatch {
        private String goodsid;
        private String specid;
        private String batchno;
        private double goodscount;

        public GoodsBatch(String goodsid, String specid, String batchno, double goodscount) {
            this.goodsid = goodsid;
            this.specid = specid;
            this.batchno = batchno;
            this.goodscount = goodscount;
        }

        public String getGoodsid() {
            return goodsid;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public String getBatchno() {
            return batchno;
        }

        public void setBatchno(String batchno) {
            this.batchno = batchno;
        }

        public double getGoodscount() {
            return goodscount;
        }

        public void setGoodscount(double goodscount) {
            this.goodscount = goodscount;
        }
    }

    // 出库验货接口
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void StockOutCHKConfirm() {
         //当前已开启货品重量录入，货品重量不能空！
        if (!"忽略".equals(goodsWeightType) && TextUtils.isEmpty(editGoodsWeight.getText().toString())) {
            // Any weight mode other than 忽略 requires a weight before submitting.
            CustomToast.showToast(mContext, "当前已开启货品重量录入，货品重量不能空！");
            speak(2);
            return;
        }
        // 遍历判断是否有输入过多的批次数量
        for (TradeGoods tradeGoods : mGoodsList) {
            // A batch-managed line whose batch counts add up to more than its planned count blocks
            // the submit.
            if ("true".equalsIgnoreCase(tradeGoods.getbBatch())) {
                if (tradeGoods.getBatchinfoList() != null && tradeGoods.getBatchinfoList().size() > 0) {
                    if (judgeBatchCountIsMore(tradeGoods)) {
                        //批次数量大于应验量！
                        CustomToast.showToast(mContext, tradeGoods.getGoods_name() + "的批次数量大于应验量！");
                        speak(2);
                        return;
                    }
                }
            }
        }

        // The progress dialog opens only after the local checks have passed.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "出库中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.trade.check");
        params.put("TradeNO", tradeno);
        params.put("weight", editGoodsWeight.getText().toString());
        params.put("SearchType", "1");
        params.put("WareHouse_ID", getWarehouseId());
        params.put("Trade_ID", tradeid);
        // The picker is the name in tv_deliverier, and the packer is the name in tv_picker, sent
        // only while that field is shown.
        params.put("picker", tv_deliverier.getText().toString());
        params.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        // 验货包装材料
        if (ll_material.getVisibility() == View.VISIBLE) {
            // The packaging material is sent only while its row is visible.
            params.put("packagingMaterial", tv_material.getText().toString());
        } else {
            params.put("packagingMaterial", null);
        }
        // Both lists are cleared so that a repeated submit from showPostDialog does not send
        // entries twice.
        SerialGoodsList.clear();
        saveGoodsList.clear();

        for (TradeGoods bean : mGoodsList) {
            if (!TextUtils.isEmpty(bean.getSerial_numbers())) {
                SerialGoods serialGoods = new SerialGoods(bean.getGoods_id(), bean.getSpec_id(), bean.getSerial_numbers());
                SerialGoodsList.add(serialGoods);
            }
            if (bean.getBatchinfoList() != null && bean.getBatchinfoList().size() > 0) {
                // A line goes into goodslist only when it has a batch list, and only batches with
                // a count above 0 are included.
                saveGoodsBatchList = new ArrayList<>();
                for (BatchinfoBean b : bean.getBatchinfoList()) {
                    if (b.getBatchCount() > 0) {
                        GoodsBatch goodsBatch = new GoodsBatch(bean.getGoods_id(), bean.getSpec_id(), b.getBatchNo(), b.getBatchCount());
                        saveGoodsBatchList.add(goodsBatch);
                    }
                }
                Goods g = new Goods(bean.getGoods_id(), bean.getSpec_id(), bean.getBgit(), bean.getRecID(), saveGoodsBatchList);
                saveGoodsList.add(g);
            }

        }
        // Without serial entries the list is sent as [{}].
        String serialListJson = "[{}]";
        if (SerialGoodsList.size() > 0) {
            serialListJson = JSONArray.toJSONString(SerialGoodsList);
        }
        String goodsListJson = "";
        if (saveGoodsList.size() > 0) {
            goodsListJson = JSONArray.toJSONString(saveGoodsList);
        }
        String packageOperator = "";
        if (ll_picker.getVisibility() == View.VISIBLE) {
            packageOperator = tv_picker.getText().toString();
        }
        // content is joined as text into
        // {"PackageOperator":"name","goodslist":[...],"list":[...]}, where goodslist and list are
        // fastjson arrays.
        params.put("content", "{" + "\"PackageOperator\":" + "\"" + packageOperator + "\"" + "," + "\"goodslist\":" + goodsListJson + "," + "\"list\":" + serialListJson + "}");
        RequestParams reqParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), reqParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }

                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Logs out with code 199, and mHandler reruns the whole submit.
                    LoginOutUtil.logout(mContext, mHandler, 199, mPD_dialog);
                } else if (error_code == 0) {
                    // Only a successful submit counts towards today's total.
                    inspectionOrderNum++;
                    tv_inspection_num.setText("已验货单量：" + inspectionOrderNum);
                    String string = response.optString("error_info");
                    if (TextUtils.isEmpty(string)) {
                        CustomToast.showToast(mContext, "验货完成");
                    } else {
                        CustomToast.showToast(mContext, string);
                    }
                    speak("验货完成");
                    // reset() keeps tradeid, so the print check that follows still has the order
                    // id.
                    reset();
                    // 出库验货完成
                    String stockPrintOpp = PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印");
                    int printType = 3;
                    if (stockPrintOpp.equals("出库验货完成时打印")) {
                        VerifyPrintingRepeat(tradeid, "3", printType, Util.getStockPrintType());
                    }
                } else if (error_code > 0) {
                    String string = response.optString("error_info");
                    // A positive code shows the message with a choice to cancel or to submit
                    // again.
                    showPostDialog(string);
                } else {
                    //调接口失败
                    String string = response.optString("error_info");
                    CustomToast.showToast(mContext, string);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

  

    // 验证重复打印
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(String tradeid, final String SearchType, final int printType, final int orderType) {
        // Asks whether the order was printed before; the order id is sent under the tradeno key.
        final ProgressDialog loadDialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.wellen.isprint");
        params.put("SearchType", SearchType);
        params.put("tradeno", tradeid);
        RequestParams reqParams = HttpUtil.getMapToRequestParams(params);
        final String finalTradeid = tradeid;
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), reqParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // Kept for showMyDialog, whose sure button prints from it.
                printOrderBean = new PostPlayPrintBean(finalTradeid, printType, orderType);

                if (!isDestroyed()) {

                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, loadDialog);
                } else if (error_code == 1) {
                    String datalist = response.optString("datalist");
                    String error = response.optString("error_info");

                    // With code 1, error_info "1" with order type 1, or "2" with order type 2,
                    // prints at once; any other combination opens the reprint dialog with
                    // datalist.
                    if (error.equals("1")) {
                        if (orderType == 1) {
                            Util.getInstance().print(finalTradeid, printType, orderType);
                            return;
                        }
                    } else if (error.equals("2")) {
                        if (orderType == 2) {
                            Util.getInstance().print(finalTradeid, printType, orderType);
                            return;
                        }
                    }
                    showMyDialog(datalist);
                } else if (error_code == -1) {
                    speak(2);
                    String string = response.optString("error_info");
                    CustomToast.showToast(mContext, string);
                } else {
                    // 未返回重复打印状态时直接打印
                    Util.getInstance().print(finalTradeid, printType, orderType);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (!isDestroyed()) {

                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (!isDestroyed()) {

                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String datalist) {
        // A password is required by default. It is waived when the reply holds no list, when both
        // values are empty, or when the value for the order's type is empty (entry 0 for type 1,
        // entry 1 for type 2).
        printInputPassword = true;

        final List<PrinterPasswordBean> parseArray = JSON.parseArray(datalist, PrinterPasswordBean.class);

        if (parseArray == null || (TextUtils.isEmpty(parseArray.get(0).getValue()) && (TextUtils.isEmpty(parseArray.get(1).getValue())))) {
            printInputPassword = false;
        }

        if (parseArray != null && printOrderBean != null && printOrderBean.getOrderType() == 1 && TextUtils.isEmpty(parseArray.get(0).getValue())) {
            printInputPassword = false;
        }
        if (parseArray != null && printOrderBean != null && printOrderBean.getOrderType() == 2 && TextUtils.isEmpty(parseArray.get(1).getValue())) {
            printInputPassword = false;
        }

        if (printDialog != null && printDialog.isShowing()) {
            printDialog.dismiss();
        }
        // The dialog is rebuilt on every call, so its listeners use this call's parseArray.
        printDialog = null;
        if (printDialog == null) {

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            View view1 = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_print_barcode = view1.findViewById(R.id.et_barcode);
            et_print_barcode.setInputType(129);
            TextView tv_wave_code = (TextView) view1.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = view1.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_wave_code.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            view1.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printDialog.dismiss();
                }
            });
            view1.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    boolean flag = true;

                    if (printInputPassword) {
                        String barcode = et_print_barcode.getText().toString();
                        if (TextUtils.isEmpty(barcode)) {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return;
                        } else {
                            // Type 1 accepts entry 0, type 2 accepts entry 1, and type 3 accepts
                            // either; other input is refused and the dialog stays open.
                            if (printOrderBean != null && printOrderBean.getOrderType() == 1 && barcode.equals(parseArray.get(0).getValue())) {

                            } else if (printOrderBean != null && printOrderBean.getOrderType() == 2 && barcode.equals(parseArray.get(1).getValue())) {

                            } else if (printOrderBean != null && printOrderBean.getOrderType() == 3 && (barcode.equals(parseArray.get(0).getValue()) || barcode.equals(parseArray.get(1).getValue()))) {

                            } else {
                                CustomToast.showToast(mContext, "密码错误!");

                                speak(2);
                                flag = false;
                            }
                        }
                    }
                    // The field is emptied after every attempt.
                    et_print_barcode.setText("");
                    if (flag) {
                        printDialog.dismiss();
                        Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(), printOrderBean.getOrderType());
                    }
                }
            });
            b.setView(view1);
            printDialog = b.create();

        }

        // The input panel shows only when a password is needed.
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }

        if (!isDestroyed()) {
            printDialog.show();
        }
    }

    // 初始化标题栏
    public void InitTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        tv_get_temporarytrade = (TextView) findViewById(R.id.tv_right1);
        top_btn_right.setText("···");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setTextSize(25);
        top_title.setText("出库验货");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title's back button replays a back key, so it goes through the same exit
                // check as the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
        // Loads the suspended orders for the 取单 badge; tv_get_temporarytrade was bound just above.
        getCacheOrder(0);
        tv_get_temporarytrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTemporaryTrade();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, not key repeats.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //当前正在验货中，请确认是否退出？
            if (mGoodsList != null && mGoodsList.size() > 0) {
                // Leaving asks for confirmation if any line has been counted. Gift lines count
                // only when gifts are checked, since unchecked gifts were filled in automatically.
                // Example: with isChkGift "0", a gift line at 2/2 alone lets the screen close.
                for (TradeGoods tradeGoods : mGoodsList) {
                    if (tradeGoods.getGoods_downcount() > 0) {
                        if ("1".equals(tradeGoods.getBgit())) {
                            if ("1".equals(tradeGoods.getBgit()) && "1".equals(isChkGift)) {
                                showExitDialog();
                                return true;
                            }
                            continue;
                        } else {
                            showExitDialog();
                            return true;
                        }
                    }
                }
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在验货中，请确认是否退出？");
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
        builder.create().show();
    }

    private ImageView  iv_pc;
    /**
     * Whether the order info panel is expanded; the state is kept across orders and settings
     * changes by clicking iv_show or iv_hide again.
     */
    private boolean showOrderInfo = true;
    private ListView lv_temporaryTrade;
    private PopupWindow mPopupWindow;
    /**
     * True once pictures have loaded; the big-picture toggle then only redraws the list instead of
     * fetching again.
     */
    private boolean picGet;
    private boolean remark_show;
    private boolean showMaterial;
    private StockOutTemporaryTradeAdapter temporaryTradeAdapter;
    private Dialog temporaryTradeDialog;
    private TextView tv_temporary;
    /**
     * Barcodes of suspended orders, one entry per order, shown as 取单【n】.
     */
    private List<String> tradelist = new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showTemporaryTrade() {
        // Built once; the adapter is given tradelist again on each call because mHandler replaces
        // that list object.
        if (temporaryTradeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_commonlist, null);
            builder.setView(view);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setVisibility(View.VISIBLE);
            lv_temporaryTrade = (ListView) view.findViewById(R.id.lv_operator);

            temporaryTradeDialog = builder.create();
            temporaryTradeAdapter = new StockOutTemporaryTradeAdapter(mContext, tradelist);
            lv_temporaryTrade.setAdapter(temporaryTradeAdapter);
        }
        temporaryTradeAdapter.setList(tradelist);
        if (!isDestroyed()) temporaryTradeDialog.show();

        lv_temporaryTrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty entry is removed from the list, and the dialog closes.
                tradeScanBarcode = tradelist.get(position);
                if (TextUtils.isEmpty(tradeScanBarcode)) {  //如果编号为空删除列表指定位置的数据
                    tradelist.remove(position);
                    if (tradelist.size() == 0)
                        tv_get_temporarytrade.setVisibility(View.GONE);
                    else
                        tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                    temporaryTradeDialog.cancel();
                    temporaryTradeAdapter.notifyDataSetChanged();
                    return;
                }
                // Rows saved under the barcode are read back. If none are found, the order cannot
                // be restored and its entry is dropped.
                mGoodsList = DataSupport.where("trade_scan_barcode = ? ", tradeScanBarcode).find(TradeGoods.class);
                if (mGoodsList == null || mGoodsList.size() == 0) {
                    CustomToast.showToast(mContext, "订单暂存失败");
                    tradelist.remove(tradeScanBarcode);
                    if (tradelist.size() == 0) {
                        tv_get_temporarytrade.setVisibility(View.GONE);
                    } else {
                        tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                    }
                    speak(2);
                    temporaryTradeAdapter.notifyDataSetChanged();
                    return;
                }

                // Order-level fields come from the first row, where setGoodsData copied them.
                tradeno = mGoodsList.get(0).getTrade_no();
                tradeid = mGoodsList.get(0).getTrade_id();
                customer_remark = mGoodsList.get(0).getCustomer_remark();
                customer_servicer_remark = mGoodsList.get(0).getCustomer_servicer_remark();
                add_to_remark = mGoodsList.get(0).getAdd_to_remark();
                processing_time = mGoodsList.get(0).getProcessing_time();
                isChkGift = mGoodsList.get(0).getIsChkGift();
                estimateweight = mGoodsList.get(0).getEstimateweight();
                assignedPicker = mGoodsList.get(0).getAssignedPicker();

                // Without an order number nothing is restored, and the rows stay stored.
                if (TextUtils.isEmpty(tradeno)) return;

                //反序列化已选批次信息
                for (TradeGoods goods : mGoodsList) {
                    if (!TextUtils.isEmpty(goods.getSelectBatchListJsonStr())) {
                        goods.setBatchinfoList(GsonUtil.jsonToList(goods.getSelectBatchListJsonStr(), BatchinfoBean.class));
                    }
                }
                // Same labelling rule as in setGoodsData, based on the suspended barcode.
                if (tradeno.equalsIgnoreCase(tradeScanBarcode)) {
                    tv_OrderNO.setText("订单号：" + tradeScanBarcode);
                } else {
                    tv_OrderNO.setText("物流单号：" + tradeScanBarcode);
                }

                //设置商品状态
                setToGoodsStatus();

                if (PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印").equals("定位订单后打印"))
                    VerifyPrintingRepeat(tradeid, "3", 3, Util.getStockPrintType());

                tv_OrderNO.setVisibility(View.VISIBLE);
                top_btn_right.setVisibility(View.VISIBLE);

                mGoodsOutstockAdapter.setList(mGoodsList);

                setOrderInfoHideOrShow();

                if ("电子秤自动称重".equals(goodsWeightType)) getWeightByBlueTooth();

                // Once the order is restored, its entry and rows are removed, so it can be
                // suspended again under the same barcode.
                tradelist.remove(tradeScanBarcode);
                DataSupport.deleteAll(TradeGoods.class, "trade_scan_barcode = ? ", tradeScanBarcode);
                if (tradelist.size() == 0) {
                    tv_get_temporarytrade.setVisibility(View.GONE);
                } else {
                    tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                }
                temporaryTradeAdapter.notifyDataSetChanged();
                temporaryTradeDialog.cancel();
            }
        });
    }


    /**
     * 弹出更多菜单
     */
    public void popUpMyOverflow() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);// 获取状态栏高度
        // The y offset places the menu under the title bar, at the status bar top plus the button
        // height. Example: 50 px and 120 px give 170 px.
        int yoffset_status = frame.top + top_btn_right.getHeight();
        // The window is built and shown on the first call; later calls show the same window again.
        if (mPopupWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pw_stockout, null);
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, yoffset_status);
            //分配验货设置
            contentView.findViewById(R.id.tv_allocation).setOnClickListener(this);
            //重置
            contentView.findViewById(R.id.tv_reset).setOnClickListener(this);
            //大图模式
            contentView.findViewById(R.id.ll_pc_mode).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.ll_pc_mode).setOnClickListener(this);
            contentView.findViewById(R.id.tv_pc_devide).setVisibility(View.VISIBLE);

            contentView.findViewById(R.id.tv_devide).setVisibility(View.VISIBLE);
            tv_temporary = (TextView) contentView.findViewById(R.id.tv_direct);
            tv_temporary.setText("挂起");
            tv_temporary.setVisibility(View.VISIBLE);
            tv_temporary.setOnClickListener(this);
            iv_pc = (ImageView) contentView.findViewById(R.id.iv_pc);
            if (PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false))
                iv_pc.setImageResource(R.drawable.icon_open);
            else
                iv_pc.setImageResource(R.drawable.icon_close);
        } else {
            mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, yoffset_status);
        }

        // Suspending is offered only when some line has been counted.
        if (VerifyGoodsHasChecked()) {
            tv_temporary.setVisibility(View.VISIBLE);
        } else {
            tv_temporary.setVisibility(View.GONE);
        }
    }

    private boolean VerifyGoodsHasChecked() {
        // An empty order has nothing to suspend.
        if (mGoodsList.size() == 0) return false;
        // Has the side effect of filling unchecked gift lines to their planned count, as
        // getOrderInfo does.
        if ("0".equals(isChkGift)) {
            for (TradeGoods goods : mGoodsList) {
                if (!TextUtils.isEmpty(goods.getBgit()) && goods.getBgit().equals("1")) {
                    goods.setGoods_downcount(goods.getGoods_count());
                }
            }
        }
        // True for any counted non-gift line, or for a counted gift line when gifts are checked.
        for (TradeGoods goods : mGoodsList) {
            if (goods.getGoods_downcount() > 0) {
                if (!"1".equals(goods.getBgit())) return true;
                if (!TextUtils.isEmpty(goods.getBgit()) && goods.getBgit().equals("1") && !"0".equals(isChkGift)) return true;
            }
        }
        return false;
    }

    public void reset() {
        // Cleared in place, since the adapter holds the same list object.
        mGoodsList.clear();
        mGoodsOutstockAdapter.setList(mGoodsList);
        et_barcode.setHint("物流单号/订单号" + (allowOrderByGoods ? "/货品条码" : ""));
        btn_confirm.setVisibility(View.GONE);
        tv_OrderNO.setText("");
        mBarCode = "";
        // Back to order mode; tradeno, tradeid and tradeScanBarcode keep their values.
        status_tag = 0;
        SerialGoodsList.clear();

        ll_remark.setVisibility(View.GONE);
        // The names are cleared only under 手动选择; 记住选择 keeps the last choice.
        if (picker_setting_type.equals("手动选择")) tv_deliverier.setText("");
        if (packager_setting_type.equals("手动选择")) tv_picker.setText("");
        containSerial = false;

        ll_weight.setVisibility(View.GONE);
        editGoodsWeight.setText("");

        findViewById(R.id.ll_pick_and_package).setVisibility(View.GONE);

        ll_material.setVisibility(View.GONE);
        tv_material.setText("");

        ll_processing_time.setVisibility(View.GONE);

        iv_hide.setVisibility(View.GONE);
        iv_show.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                //重新读取验货设置
                remark_show = PreferenceUtils.getPrefBoolean(mContext, "ORDER_CUSTOM_MARK_SHOW", false);
                goodsVerifyBySerial = PreferenceUtils.getPrefBoolean(mContext, "outstock_verify_flag", false) || PreferenceUtils.getPrefBoolean(mContext, "outstock_in_seriz", false);
                picker_setting_type = PreferenceUtils.getPrefString(mContext, "stock_out_picker_type", "忽略");
                packager_setting_type = PreferenceUtils.getPrefString(mContext, "stock_out_packager_type", "忽略");

                universalBarcode = PreferenceUtils.getPrefString(mContext, "OUTSTOCK_UNIVERSAL_BARCODE", "");
                universalBarcodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_UNIVERSAL_BARCODE_SWITCH", false);
                completeCodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_COMPLETE_CODE_SWITCH", false);
                completeCode = PreferenceUtils.getPrefString(mContext, "OUTSTOCK_COMPLETE_CODE", "");

                allowOrderByGoods = PreferenceUtils.getPrefBoolean(mContext, "allow_order_by_goods", true);
                goodsWeightType = PreferenceUtils.getPrefString(mContext, "stock_out_goods_weight", "忽略");

                // Applies the panel again under the new settings while an order is open.
                if (mGoodsList.size() > 0) {
                    if (showOrderInfo) {
                        iv_show.performClick();
                    } else {
                        iv_hide.performClick();
                    }
                }

                if (mGoodsList == null || mGoodsList.size() == 0) {
                    et_barcode.setHint("物流单号/订单号" + (allowOrderByGoods ? "/货品条码" : ""));
                }
            } else if (requestCode == 88) {
                // serialArray holds the comma-separated serials returned by the serial screen.
                String serialArray = data.getStringExtra("serialArray");
                // The checked count becomes the number of serials when serial entry is on, or when
                // there are more serials than counted units. Example: "S1,S2,S3" on a line at 1
                // sets the count to 3.
                if (serialArray.split(",").length > snGoods.getGoods_downcount() || goodsVerifyBySerial) {//商品验货情况需要手动更新下架数量
                    snGoods.setGoods_downcount(serialArray.split(",").length);
                }
                snGoods.setSerial_numbers(serialArray);
                // mSelectPosion is found by object identity, which is why snGoods has to be the
                // instance held in mGoodsList.
                mSelectPosion = mGoodsList.indexOf(snGoods);
                initSelectGoods();
                // Submits only when this line and every other line are complete; otherwise plays
                // sound 0.
                if (snGoods.getGoods_count() == snGoods.getGoods_downcount() && GoodsCountCHK())
                    StockOutCHKConfirm();
                else
                    speak(0);
            } else if (requestCode == 99) { //添加蓝牙称
                // Bluetooth has been turned on, so the device search opens next.
                startActivity(new Intent(this, SearchDeviceActivity.class));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_hide:
                ll_remark.setVisibility(View.GONE);
                ll_processing_time.setVisibility(View.GONE);
                ll_weight.setVisibility(View.GONE);
                ll_picker.setVisibility(View.GONE);
                ll_deliverier.setVisibility(View.GONE);
                ll_material.setVisibility(View.GONE);
                iv_hide.setVisibility(View.GONE);
                iv_show.setVisibility(View.VISIBLE);
                showOrderInfo = false;
                break;
            case R.id.iv_show:
                // Remarks show only with the remark setting on and at least one remark present.
                if (remark_show) {
                    if (TextUtils.isEmpty(customer_remark) && TextUtils.isEmpty(customer_servicer_remark) && TextUtils.isEmpty(add_to_remark)) {
                        ll_remark.setVisibility(View.GONE);
                    } else {
                        ll_remark.setVisibility(View.VISIBLE);
                    }
                } else {
                    ll_remark.setVisibility(View.GONE);
                }
                if (PreferenceUtils.getPrefBoolean(mContext, "show_trade_processing_time", false) && !TextUtils.isEmpty(processing_time)) {
                    ll_processing_time.setVisibility(View.VISIBLE);
                } else {
                    ll_processing_time.setVisibility(View.GONE);
                }
                // The picker-and-packer row and each of its fields follow their settings, and 忽略
                // hides them.
                if (picker_setting_type.equals("忽略") && packager_setting_type.equals("忽略"))
                    findViewById(R.id.ll_pick_and_package).setVisibility(View.GONE);
                else
                    findViewById(R.id.ll_pick_and_package).setVisibility(View.VISIBLE);
                if (picker_setting_type.equals("忽略")) {
                    ll_deliverier.setVisibility(View.GONE);
                } else {
                    ll_deliverier.setVisibility(View.VISIBLE);
                }
                if (packager_setting_type.equals("忽略")) {
                    ll_picker.setVisibility(View.GONE);
                } else {
                    ll_picker.setVisibility(View.VISIBLE);
                }
                if (!"忽略".equals(goodsWeightType)) {
                    ll_weight.setVisibility(View.VISIBLE);
                }
                ll_material.setVisibility(showMaterial ? View.VISIBLE : View.GONE);

                showOrderInfo = true;
                // iv_hide stays hidden when nothing would be shown, so the collapse control never
                // appears without content.
                if (ll_remark.getVisibility() != View.VISIBLE && ll_processing_time.getVisibility() != View.VISIBLE && ll_weight.getVisibility() != View.VISIBLE
                        && ll_picker.getVisibility() != View.VISIBLE && ll_deliverier.getVisibility() != View.VISIBLE && ll_material.getVisibility() != View.VISIBLE) {
                    iv_hide.setVisibility(View.GONE);
                } else {
                    iv_hide.setVisibility(View.VISIBLE);
                }
                iv_show.setVisibility(View.GONE);
                break;
            case R.id.tv_allocation:
                startActivityForResult(new Intent(mContext, StockOutCHKInstallActivity.class), 1);
                mPopupWindow.dismiss();
                break;
            case R.id.tv_reset:
                reset();
                mPopupWindow.dismiss();
                break;
            case R.id.ll_pc_mode:
                if (PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false)) {
                    PreferenceUtils.setPrefBoolean(mContext, "big_pic_show", false);
                    iv_pc.setImageResource(R.drawable.icon_close);
                } else {
                    PreferenceUtils.setPrefBoolean(mContext, "big_pic_show", true);
                    iv_pc.setImageResource(R.drawable.icon_open);
                }
                if (mGoodsList != null && mGoodsList.size() > 0) {
                    if (picGet) {
                        mGoodsOutstockAdapter.setList(mGoodsList);
                    } else {
                        getPic();
                    }
                }
                mPopupWindow.dismiss();
                break;
            // Suspending saves the rows under tradeScanBarcode when there are lines, adds the
            // barcode to tradelist, and resets to order mode.
            case R.id.tv_direct: //挂起并暂存当前订单
                if (mGoodsList != null && mGoodsList.size() > 0) {
                    CustomToast.showToast(mContext, "暂存成功");
                    save();
                }
                if (tradelist == null) tradelist = new ArrayList<>();
                tradelist.add(tradeScanBarcode);
                tv_get_temporarytrade.setVisibility(View.VISIBLE);
                tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                if (temporaryTradeAdapter != null) temporaryTradeAdapter.notifyDataSetChanged();

                reset();

                mPopupWindow.dismiss();
                break;
            case R.id.tv_clear_count:
                showInspectionCountClearDialog();
                break;
            case R.id.tv_cancle:
                // tv_cancle of the notice dialog: the notice from the refund check was declined,
                // so the order is dropped.
                noticeDialog.cancel();
                reset();
                break;
            default:
                break;
        }
    }

    /**
     * 订单信息显示隐藏设置定义
     */
    private void setOrderInfoHideOrShow() {
        // Fills the panel's texts, then re-runs iv_show or iv_hide so that visibility follows the
        // current settings.
        tv_customer_remark.setText("客户备注：" + customer_remark);
        tv_customer_servicer_remark.setText("客服备注：" + customer_servicer_remark);
        tv_add_to_remark.setText("追加备注：" + add_to_remark);
        tv_processing_time.setText("处理时间：" + processing_time);
        tv_material.setText(Util.stringVal(orderPackagingMaterial));
        // Under 手动选择 the order's assigned picker always fills the field; under other settings only
        // when no name is saved.
        if (picker_setting_type.equals("手动选择")) {
            tv_deliverier.setText(Util.stringVal(assignedPicker));
        } else {
            if (TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "stock_out_picker", ""))) {
                tv_deliverier.setText(Util.stringVal(assignedPicker));
            }
        }

        // 估算重量 prefills the weight with the order's estimated weight.
        if ("估算重量".equals(goodsWeightType)) {
            editGoodsWeight.setText(Util.removeZero(estimateweight));
        }

        btn_confirm.setVisibility(View.VISIBLE);

        if (showOrderInfo) {
            iv_show.performClick();
        } else {
            iv_hide.performClick();
        }
    }
	private Dialog pickDialog;
	private List<Operater> mOperator_Infos = new ArrayList<Operater>();
	private ListView lv_operater;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are one ahead of mGoodsList indexes; position 0 and positions past the last
		// line are ignored.
		if(position > mGoodsList.size() || position < 1){
			return;
		}
		if(mGoodsList.size() > 0){
			// Example: with a limit of 5, a line of 8 can be edited and a line of 5 cannot; with a
			// limit of -1, no line can.
			if (limitManualInput) {	
				if(!(limitManualInputCount > -1 && mGoodsList.get(position -1).getGoods_count() > limitManualInputCount)){
					return;
				}
			}
			
			final TradeGoods goods = mGoodsList.get(position - 1);
			// Gift lines cannot be edited while gifts are not checked.
			if (!TextUtils.isEmpty(goods.getBgit()) && goods.getBgit().equals("1") && !TextUtils.isEmpty(isChkGift) && isChkGift.equals("0")) {
				return;
			}
			// Under serial entry, serial lines are counted only through serials.
			if("1".equals(goods.getBsn())&&goodsVerifyBySerial){
				CustomToast.showToast(mContext, "序列号货品开启必须录入序列号，禁止手输数量！");
				speak(2);
				return;
			}
			// The dialog writes the new count into this row's text view as well as into the line.
			TextView tv_num = (TextView) view.findViewById(R.id.et_goods_ChkNum);
			if (null != tv_num) {
				showDialog(position - 1, tv_num);
			}
		}
		
		
	}
	
	// 读取商品图片
	private void getPic() {
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.goodspic.list");
		// Sends the spec and goods ids of every line.
		List<GoodsPic> goodlist = new ArrayList<GoodsPic>();
		for (TradeGoods goods : mGoodsList) {
			goodlist.add(new GoodsPic(goods.getSpec_id(), goods.getGoods_id()));
		}
		params.put("content", "{\"goodlist\":" + JSONArray.toJSONString(goodlist) + "}");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
		
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
				new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);

					int errorCode = response.optInt("error_code");

					if (errorCode == 0) {
						String orders = response.optString("orders");
						// Set on success even when no pictures come back, so the big-picture
						// toggle does not fetch again.
						picGet = true;

						if (!TextUtils.isEmpty(orders)) {
							List<PicDataBean> picDataBeans = JSONArray.parseArray(orders, PicDataBean.class);
							for (PicDataBean picDataBean : picDataBeans) {
								if (picDataBean.getPiclist() != null && picDataBean.getPiclist().size() > 0) {
									// Each matching line takes the first picture of its entry.
									for (TradeGoods goods : mGoodsList) {
										if (picDataBean.getGoods_id().equals(goods.getGoods_id())
												&& picDataBean.getSpec_id().equals(
												goods.getSpec_id())) {
											goods.setPicurl(picDataBean.getPiclist().get(0).getPicurl());
											goods.setPic(picDataBean.getPiclist().get(0).getPic());
										}
									}
								}
							}

							// The list is redrawn only in big-picture mode.
							if(PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false)) {
								mGoodsOutstockAdapter.notifyDataSetChanged();
							}
						}
					} else {
						if(PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false)) {
							CustomToast.showToast(mContext, response.optString("error_info"));
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					picGet = false;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					picGet = false;
				}
			});
	}
	
	/**
	 * 对话框
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void showDialogs() {
		if (pickDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_commonlist, null);
			builder.setView(view);
			lv_operater = (ListView) view.findViewById(R.id.lv_operator);
			pickDialog = builder.create();
			lv_operater.setAdapter(operaterAdapter);
		}

		// The adapter receives both current names before the dialog is shown.
		operaterAdapter.setPickerName(tv_deliverier.getText().toString());
		operaterAdapter.setPackagerName(tv_picker.getText().toString());
		operaterAdapter.notifyDataSetChanged();

		if(!this.isDestroyed()) {
			pickDialog.show();
		}

		// The item listener reads typeoperator when a row is picked, so it writes to the field
		// whose tap opened the dialog.
		lv_operater.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Operater item = operaterAdapter.getList().get(position);
				if (typeoperator == 0) {
					PreferenceUtils.setPrefString(mContext, "stock_out_picker", item.getName());
					tv_deliverier.setText(item.getName());
				} else if (typeoperator == 1) {
					PreferenceUtils.setPrefString(mContext, "stock_out_packager", item.getName());
					tv_picker.setText(item.getName());
				}

				pickDialog.cancel();
			}
		});

	}

	/**
	 * 获取操作人员列表
	 * 
	 * @param operater 用来作为区分到底是抓取打包员，还是拣货员
	 */
	private void getStaffList(final int operater) {
		// Stored so mHandler can repeat this request after a session end (code 200 in goods mode).
		typeoperator = operater;
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.operater.list");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());
						int errorCode = response.optInt("error_code");

						if (errorCode == -2) {
							// Logs out with code 200; mHandler reruns getStaffList only in goods
							// mode, and the refund check in order mode.
							LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
						} else if (errorCode == 0) {
							if (null != mPD_dialog && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}

							mOperator_Infos.clear();
							String operaters = response.optString("operaters");
							if (!TextUtils.isEmpty(operaters)) {
								mOperator_Infos = JSONArray.parseArray(operaters, Operater.class);
							}

							// Each list starts with a 忽略 entry; staff flagged as pickers then go
							// into mDeliveriers, and staff flagged as packers into mPickers.
							mDeliveriers.add(new Operater("忽略", "0", "0"));
							mPickers.add(new Operater("忽略", "0", "0"));

							for (int i = 0; i < mOperator_Infos.size(); i++) {
								if (mOperator_Infos.get(i).getIspicker().equals("True")) {
									mDeliveriers.add(new Operater(mOperator_Infos.get(i).getName(), "0", "0"));
								}
								if (mOperator_Infos.get(i).getIspackager().equals("True")) {
									mPickers.add(new Operater(mOperator_Infos.get(i).getName(), "0", "0"));
								}
							}

							// For 0 the adapter is only notified; it was given mDeliveriers when
							// it was built.
							if(operater == 0){
								operaterAdapter.notifyDataSetChanged();
							}else{
								operaterAdapter.setList(mPickers);
							}
							showDialogs();
						} else {
							if (null != mPD_dialog && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
							String errorinfo = response.optString("error_info");
							CustomToast.showToast(mContext, errorinfo);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						if (null != mPD_dialog) {
							mPD_dialog.cancel();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if (null != mPD_dialog) {
							mPD_dialog.cancel();
						}
					}
				});
	}
	
	/**
	 * 冻结订单
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void freezingOrder() {
		// Freezes tradeid with a fixed reason; called when automatic freezing is on and the refund
		// check returns code 1.
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.com.freeze.order");
		params.put("Trade_ID", tradeid);
		params.put("OperationType", "1");
		params.put("Content", "PDA检测到退款冻结订单");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());

						if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}

						int errorCode = response.optInt("error_code");
						String errorinfo = response.optString("error_info");
						// Logs out with code 500, and mHandler reruns the freeze.
						if (errorCode == -2) {
							// Session Id错误
							LoginOutUtil.logout(mContext, mHandler, 500, mPD_dialog);
						} else if (errorCode == 0) {
							// The goods of a frozen order are never shown.
							CustomToast.showToast(mContext, "订单冻结成功");

							speak(0);
						} else {
							speak(2);

							clear();

							CustomToast.showToast(mContext, errorinfo);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);

						if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}

						speak(2);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}

						speak(2);
					}
				});
	}

	/**
	 * One batch-managed line in the submit's goodslist, written by fastjson through its getters
	 * together with its batch entries.
	 */
	class Goods {
		private String goodsid;
		private String specid;
		private String bgift;
		private String recID;
		private List<GoodsBatch> batchlist;

		public Goods(String goodsid, String specid, String bgift, String recID, List<GoodsBatch> batchlist) {
			super();
			this.goodsid = goodsid;
			this.specid = specid;
			this.batchlist = batchlist;
			this.bgift = bgift;
			this.recID = recID;
		}

		public String getGoodsid() {
			return goodsid;
		}

		public void setGoodsid(String goodsid) {
			this.goodsid = goodsid;
		}

		public String getSpecid() {
			return specid;
		}

		public void setSpecid(String specid) {
			this.specid = specid;
		}

		public String getBgift() {
			return bgift;
		}

		public void setBgift(String bgift) {
			this.bgift = bgift;
		}

		public List<GoodsBatch> getBatchlist() {
			return batchlist;
		}

		public void setBatchlist(List<GoodsBatch> batchlist) {
			this.batchlist = batchlist;
		}

		public String getRecID() {
			return recID;
		}

		public void setRecID(String recID) {
			this.recID = recID;
		}
	}

	/**
	 * 写日志
	 */
	private void getWriteLog(String info) {
		// Logs against tradeid that the user chose to continue past the message shown in the
		// notice dialog.
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.writelog");
		params.put("OrderType", "订单");
		params.put("Trade_ID", tradeid);
		params.put("Content", info + "，手动确认继续");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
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
	 * 对指定用户，去掉条码末尾的“-1-1-”
	 */
	private void JDLogsitcNoSplitAsUserName() {
		// For two specific login names, a trailing -1-1- is cut from the scanned order code.
		// Example: ABC-1-1- becomes ABC, while other logins keep the code unchanged.
		String username = PreferenceUtils.getPrefString(mContext, "name", "");
		if(TextUtils.isEmpty(mBarCode)) {
			return;
		}

		if (mBarCode.endsWith("-1-1-") && (username.equalsIgnoreCase("sample_user_a") || username
				.equalsIgnoreCase("sample_user_b"))) {
			int index = mBarCode.lastIndexOf("-1-1-");
			mBarCode = mBarCode.substring(0, index);
		}
	}

	/**
	 * 判断有批次信息的商品数量是否 大于 总数量
	 */
	private boolean judgeBatchCountIsMore(TradeGoods good) {
		// Example: batches of 3 and 4 on a line of 6 total 7, so the submit is blocked.
		double total = 0;
		for (BatchinfoBean bean : good.getBatchinfoList()) {
			total = total + bean.getBatchCount();
		}
		if (total > good.getGoods_count()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取仓库id
	 */
	private String getWarehouseId() {
		// The warehouse from the order query wins; before any order is opened, the stored login
		// warehouse is used.
		if (TextUtils.isEmpty(warehouseid)) {
			return PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)+"";
		}
		return warehouseid;
	}

	private void save() {
		// saveAll stores the rows. The loop then stamps each row with tradeScanBarcode and saves
		// it again, and that barcode is what getCacheOrder and showTemporaryTrade look up.
		DataSupport.saveAll(mGoodsList);

		for (int i = 0; i < mGoodsList.size(); i++) {
			TradeGoods tradeGoods = mGoodsList.get(i);
			tradeGoods.setTrade_scan_barcode(tradeScanBarcode);
			tradeGoods.save();
		}
	}

	/**
	 * 蓝牙广播接受器
	 */
	private class MyBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast closes the waiting dialog and clears the input.
			if (blueTooth_dialog != null && blueTooth_dialog.isShowing()) {
				blueTooth_dialog.cancel();
			}

			clear();

			String action = intent.getAction();
			// A disconnect clears the connection state, and no weight is taken.
			if (action.equals(BluetoothUtil.BLUETOOTH_DISCONNECT)) {
				CustomToast.showToast(mContext, "蓝牙连接失败");
				BluetoothUtil.getInstance().clear();
			} else {
				// A reading is used only when a weight was requested, and only once.
				if (weightFlag) {// 接受读取重量数据
					weightFlag = false;

					String bluetooth = intent.getStringExtra("bluetooth_msg");
					if (TextUtils.isEmpty(bluetooth)) {
						CustomToast.showToast(mContext, "没有接收到数据");

						speak(2);
					} else {
						// A non-numeric or zero reading is reported, and the weight field is left
						// unchanged.
						if (!Util.isNumeric(bluetooth)) {
							CustomToast.showToast(mContext,
									String.format(getResources().getString(
											R.string.blooth_data_error), bluetooth));

							speak(2);
						} else {
							// 重量为0时只提示，不自动确认
							if (NumberUtil.parseDouble(bluetooth) == 0){
								CustomToast.showToast(mContext,
										"重量为0，请确认是否已将货品放到电子秤上!");

								speak(2);
							}else{

								// When the text contains kg it is cut before the last kg, and any
								// plus sign is removed before parsing.
								if(bluetooth.replace("\\s", "").contains("kg")){
									bluetooth = bluetooth.substring(0,bluetooth.lastIndexOf("kg"));
								}

								if(bluetooth.contains("+")){
									bluetooth = bluetooth.replace("+","");
									bluetooth = bluetooth.trim();
								}

								// The reading is multiplied by 1000 and formatted with two
								// decimals before Util.removeZero. Example: 1.25 gives 1250.0,
								// formatted as 1250.00.
								Float valueF = Float.valueOf(bluetooth)*1000f;

								String value = new DecimalFormat("##0.00").format(valueF);
								if (!TextUtils.isEmpty(bluetooth) && valueF > 0 ) {
									CustomToast.showToast(mContext, "数据获取成功");
									editGoodsWeight.setText(Util.removeZero(value));
									// A valid weight submits at once when all counts already
									// match.
									if (GoodsCountCHK()) {
										StockOutCHKConfirm();
									}

								}
							}


						}
					}
				}
			}
		}
	}
}

/*
 * Runs a send-confirmation screen that locates a scanned order, logistics, wave or summary number
 * on the server and then confirms its shipment. A single order goes from getOrderInfo through
 * getRefund, or subOrderNumber for status 8, then to a package choice and a weight. After that,
 * priceAndWeightVerify, getPostPrice, verifyWeight and goodsPostConfirm run in turn. A wave or
 * summary batch is walked one order per server round trip by planPriceOrJudgeWeight, which shares
 * postNum, postedTotalNum, postSucessNum and postFialOrder with every callback until
 * showPostResult or reset. Nearly every branch is picked by preference strings that are re-read at
 * each step. Scale readings arrive through MyBroadcast or a device-search result, and reprints can
 * be gated by passwords returned with the print check.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.adapter.PackageAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ProductProgressBar;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;
import cz.msebera.android.httpclient.Header;
import org.json.JSONObject;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import java.util.Map;
import android.view.ViewGroup;
import android.view.LayoutInflater;
import android.graphics.Rect;
import com.alibaba.fastjson.JSON;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.content.BroadcastReceiver;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import com.df.cloud.bean.PrinterPasswordBean;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 发货确认包裹称重
 *
 * Delivery confirmation screen. A scanned number is either a single order (batchtype "0") or a
 * wave or summary batch. Only one batch may be posting at a time, and new scans and
 * back-navigation wait until it finishes.
 *
 * Shipping confirmation screen. Each order gets a postage query, then a confirm request. This
 * covers one scanned order, or in waveOrBatch mode every order in mOrders, one after another, with
 * the counters below tracking progress.
 *
 * 功    能：确认发货页面  新版
 *
 * Send-confirmation screen: the package type is chosen by scan or list, and the parcel weight
 * comes from manual entry, a Bluetooth scale or a fixed value, before postage and print checks.
 */
public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Main scan field for order, logistics, wave and summary numbers. Its scan listener and the
     * camera button both start getOrderInfo, and almost every path ends by emptying it and,
     * through clear or reset, giving it focus again.
     */
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private ImageView iv_package;
    /**
     * edit_packageweight holds the parcel weight, whose source depends on package_weight_select.
     * edt_package holds the chosen package type value. That text is also sent as the package field
     * of the confirm request unless it reads 忽略.
     */
    private ScanEditText edit_packageweight, edt_package;
    private TextView tv_list, tv_picker, tv_packager, tv_postprice, tv_clear_count;
    private Button btn_sure;
    /**
     * Goods weight of the located order, taken from estimateweight2 in the order response. In 估算重量
     * mode it is the base that the weight field shows, with a remembered or chosen package weight
     * added to it.
     */
    private String goodsTotalWeight;
    /**
     * Code currently being looked up. The scan listener stores it after Util.getFiltrationBarcode,
     * but the camera button stores the raw text. getOrderInfo sends it as TradeNO and compares it
     * with tradeno to tell order numbers from logistics numbers.
     */
    private String mBarCode;
    /**
     * Previous raw code, used only to choose sound_type. reset empties it, so the first scan after
     * a finished order always counts as new.
     */
    private String mLastBarCode = "";
    private Context mContext;
    private AlertDialog.Builder builder;
    private ProgressDialog tradeGetDialog, sendDialog;
    private RelativeLayout rl_packager, rl_pick, rl_weight, rl_postprice;
    private GoodsPickerAdapter adapter;
    private Dialog thisDialog;
    private View view;
    private SpinerPopWindow mSpinerPopWindow;
    private ListView lv_pick;
    private String warntype;
    private Dialog refurnDialog, printDialog;
    private List<PrinterPasswordBean> printPasswords;
    private String printOpp;
    private PackageAdapter mAdapter;
    /**
     * Voice switches: when scanVoice is on, spoken words replace the generic speak(2) error tone
     * across the response handlers.
     */
    private boolean scanVoice;//扫单声音提示开关(默认关闭)
    private boolean package_print;
    private boolean logsticVoice;//物流单声音语音提示
    private boolean detect_ignore_shipped; //识别物流单忽略已发货面单开关(默认关闭)
    /**
     * Set by both scan entry points to 0 when the code repeats the last one and to 1 when it
     * differs. It is spoken by getRefund on a passed refund check when scanVoice is off.
     */
    private int sound_type;

    /**
     * Registered in initView through initBroadcast and unregistered in onDestroy; it delivers
     * scale readings and disconnect notices from BluetoothUtil.
     */
    private NewHPSendSureActivity.MyBroadcast myBroadcast;

    private Dialog weightZeroDialog;//包裹称重为0警告
    private ProgressDialog refreshEstimatedWeightDialog;
    /**
     * True when the reprint dialog must ask for a password. showMyDialog(String) recomputes it
     * from the password list on each call, and the dialog's sure button reads it.
     */
    private boolean printInputPassword;
    private Dialog VerifyDialog;
    private View verifyView;
    private AlertDialog.Builder vBuilder;
    private View noticeView;
    private Dialog noticeDialog;
    private AlertDialog.Builder pBuilder;
    private ProgressDialog verifyPrintDialog;
    private ProgressDialog addPackageDialog;
    private ProgressDialog mPD_dialog;
    /**
     * Weight deviation check switch taken from the order (the first order for a batch). Only the
     * value 1 makes verifyWeight compare the real weight with the expected one.
     */
    private int bWeightChkNew;
    /**
     * Deviation unit for verifyWeight: 1 turns the difference into a percentage of the expected
     * weight, and any other value keeps it as a plain weight difference.
     */
    private int weightChkType;
    /**
     * Inclusive lower and upper bounds of the allowed deviation, in the unit chosen by
     * weightChkType. A deviation exactly on either bound still passes.
     */
    private double weightChkOffSetBeginNew;
    private double weightChkOffSetEndNew;
    /**
     * Number used for postage and confirmation of the single order in hand. It starts as the
     * server's trade number and is replaced by the scanned code when the two differ; reset empties
     * it, and onClick refuses to confirm while it is empty.
     */
    private String tradeno;
    /**
     * Server id of the located order, sent by addPackage, refreshEstimatedWeight,
     * FreezeOrderRequst, deleOrderRequst and the print check. refreshEstimatedWeight does nothing
     * while it is empty.
     */
    private String tradeid;
    /**
     * Wave id of the located order. When it is non-empty, cancelling the refund notice removes the
     * order from its wave; when it is empty, the order is frozen instead.
     */
    private String waveid;
    /**
     * batchtype from the lookup response. "0" marks a single order, "1" a summary batch whose
     * positions come from getPrintpos, and any other value uses wave positions. "2" is labelled as
     * a wave.
     */
    private String orderType;
    /**
     * Last postage returned by getPostPrice. It is sent in place of the postage label whenever
     * showPostPrice is false, because the label then only shows "xxx".
     */
    private String price;
    /**
     * Expected parcel weight shown as the estimate and passed to verifyWeight. Package weights are
     * added to it by the remember setting, the spinner and package scans, and the spinner
     * subtracts the previous package first.
     */
    private String estimateweight;
    private String scaleWeight;//电子秤称得的重量
    /**
     * Set in initView from lable_error_code and id_list. When false, the postage label is masked
     * and a non-empty server message on confirmation is replaced by a plain completion toast.
     */
    private boolean showPostPrice;
    /**
     * True while a wave or summary batch is being shipped. It switches getPostPrice,
     * goodsPostConfirm, verifyWeight and priceAndWeightVerify into batch behaviour; getOrderInfo
     * and reset clear it.
     */
    private boolean waveOrBatch;
    /**
     * Print request prepared by VerifyPrintingRepeat, kept so the reprint dialog's sure button can
     * print the same id, print type and order type after the password is checked.
     */
    private PostPlayPrintBean printOrderBean;

    private ProgressDialog blueTooth_dialog;
    /**
     * Goods weight from the order, copied into the weight field only in 引用货重 mode.
     */
    private String packageweight;
    private TextView tv_refresh_weight;
    private TextView tv_estimated_weight;
    private TextView tv_add_package;
    private TextView tv_sure, tv_cancle, tv_sure_v, tv_cancle_v;
    private TextView tv_des, tv_des2, tv_des3;
    private ScanEditText et_print_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    private LinearLayout layout_progress;
    private LinearLayout rl_pack_parent;
    private ProductProgressBar pb_progress;

    private TextView tv_package_num;
    /**
     * Whether the add-package link may be shown for a located single order. It is set once in
     * initView from lable_error_code and id_list.
     */
    private boolean addLogisticsPackages = false;
    private TextView top_btn_right;

    /**
     * Goods of the located single order. It is only checked for being non-empty before the refund
     * check runs.
     */
    private List<TradeGoods> mGoods = new ArrayList<>();
    /**
     * pickers and packagers are both filled from one operator list request, and an operator
     * flagged for both roles lands in both lists. The shared adapter is pointed at one of them
     * according to type.
     */
    private List<GoodsPicker> pickers = new ArrayList<>();
    private List<GoodsPicker> packagers = new ArrayList<>();
    /**
     * Package types from the latest package list request. An empty or single-entry list makes the
     * package icon fetch again instead of opening the spinner; refreshEstimatedWeight and the
     * spinner look weights up in it by value.
     */
    private List<PreciseInfo> packageTypes = new ArrayList<>();
    /**
     * Orders from the latest lookup, replaced on each successful response. For a batch, its size
     * is the target that postedTotalNum and postSucessNum are compared against.
     */
    private List<TradeBean> mOrders = new ArrayList<>();
    /**
     * Which list the picker dialog shows and which field a tap fills: 1 is picker and 2 is
     * packager. Handler message 101 also reloads with it.
     */
    private int type = 1;
    /**
     * Packages confirmed today. It is restored by setPackageCount, raised on each successful
     * confirmation, and saved with today's date in onDestroy.
     */
    private int packageNum = 0;

    /**
     * Bound to the main looper, so the queued lookups run on the UI thread. 100 reloads the order,
     * 101 reloads pickers for the current type, 102 repeats the deletion from the wave and 103 the
     * freeze.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The what values match the codes that getOrderInfo, getpicker, deleOrderRequst and
            // FreezeOrderRequst pass to LoginOutUtil.logout. Codes 99, 105 and 200 from the other
            // requests reach the default branch and do nothing here.
            switch (msg.what) {
                case 100:
                    getOrderInfo();
                    break;
                case 101:
                    getpicker(type);
                    break;
                case 102:
                    deleOrderRequst();
                    break;
                case 103:
                    FreezeOrderRequst();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set just before a scale reading is requested. MyBroadcast handles a weight broadcast only
     * while it is true and clears it at once, so one request uses at most one reading.
     */
    private boolean weightFlag = false;
    /**
     * When false, the next scan event on edt_package is ignored once and the flag goes back to
     * true. It is set false right before code writes a chosen package value into that field.
     */
    private boolean scanAble = true;
    /**
     * False while the refund notice, confirm error or weight warning dialog is open. While it is
     * false, the scan listener drops order codes; the camera button does not check it.
     */
    private boolean scanOrderAble = true;
    /**
     * Index in mOrders of the next batch order to process. It is raised together with
     * postedTotalNum on every outcome and reset to 0 when a batch is located.
     */
    private int postNum = 0;
    /**
     * Number of batch orders finished, successful or not. It reaching mOrders.size() means the
     * batch is over, and any value between 0 and that size blocks new scans and the back key.
     */
    private int postedTotalNum = 0;
    /**
     * Successful confirmations in the current batch. It drives the progress bar and the summary
     * counts, and reset sets it back to 0.
     */
    private int postSucessNum = 0;
    /**
     * Trade numbers that failed in the current batch. showPostResult turns them into position
     * numbers; getOrderInfo empties the list.
     */
    private List<String> postFialOrder = new ArrayList<>();
    /**
     * Expected weight stored under both the scanned code and the trade number, so goodsPostConfirm
     * finds it under either key. An existing key is never overwritten, and a key is removed once
     * it has been sent.
     */
    private HashMap<String, String> orderWeightMap = new HashMap<>();
    /**
     * Label ("汇总单" or "波次") chosen in showWaveOrBatchException. It is kept in a field so the
     * dialog's OK listener can build the header text.
     */
    private String orderTag = "";

    /**
     * True once a print check was started at locate time, and set false when getRefund begins.
     * goodsPostConfirm declares a local of the same name, which hides this field inside that
     * method.
     */
    public static boolean postFlag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView has to run before initDefaultData and setPackageCount, because they write into
        // the views it looks up. initView also registers the Bluetooth receiver that onDestroy
        // later unregisters.
        setContentView(R.layout.activity_deliveringgoods);
        mContext = this;
        initView();
        initTitle();
        initDefaultData();
        Util.setModuleUseNum("发货确认");
        printOpp = PreferenceUtils.getPrefString(mContext, "post_print_opp", "不打印");
        scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);
        package_print = PreferenceUtils.getPrefBoolean(mContext, "package_print", true);
        detect_ignore_shipped = PreferenceUtils.getPrefBoolean(mContext, "detect_ignore_shipped", false);
        logsticVoice = PreferenceUtils.getPrefBoolean(mContext, "logstic_voice", false);

        setPackageCount();
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_list = (TextView) findViewById(R.id.tv_list);
        tv_picker = (TextView) findViewById(R.id.tv_picker);
        tv_packager = (TextView) findViewById(R.id.tv_packager);
        edit_packageweight = (ScanEditText) findViewById(R.id.edit_packageweight);
        tv_postprice = (TextView) findViewById(R.id.tv_postprice);
        tv_package_num = (TextView) findViewById(R.id.tv_package_num);
        tv_clear_count = (TextView) findViewById(R.id.tv_clear_count);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        rl_pick = (RelativeLayout) findViewById(R.id.rl_pick);
        rl_packager = (RelativeLayout) findViewById(R.id.rl_package);
        rl_weight = (RelativeLayout) findViewById(R.id.rl_weight);
        rl_postprice = (RelativeLayout) findViewById(R.id.rl_postprice);
        layout_progress = (LinearLayout) findViewById(R.id.layout_progress);
        pb_progress = (ProductProgressBar) findViewById(R.id.pb_progress);

        btn_sure.setOnClickListener(this);
        findViewById(R.id.rl_pick).setOnClickListener(this);
        findViewById(R.id.rl_package).setOnClickListener(this);
        findViewById(R.id.ll_estimated_weight).setVisibility(View.VISIBLE);
        tv_estimated_weight = (TextView) findViewById(R.id.tv_estimated_weight);
        et_barcode.setHint("订单/物流单/波次/汇总单号");
        rl_pack_parent = (LinearLayout) findViewById(R.id.rl_pack_parent);
        edt_package = (ScanEditText) findViewById(R.id.edt_package);
        rl_pack_parent.setVisibility(View.VISIBLE);
        tv_add_package = (TextView) findViewById(R.id.tv_add_package);
        iv_package = (ImageView) findViewById(R.id.iv_package);
        tv_refresh_weight = (TextView) findViewById(R.id.tv_refresh_weight);
        iv_package.setOnClickListener(this);
        tv_add_package.setOnClickListener(this);
        tv_refresh_weight.setOnClickListener(this);
        // The adapter is created on the pickers list; later setList calls switch it between
        // pickers and packagers according to type.
        adapter = new GoodsPickerAdapter(mContext, pickers);

        initBroadcast();

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the scan listener, the camera button neither filters the code with
                // Util.getFiltrationBarcode nor checks scanOrderAble, so it can start a lookup
                // while a notice dialog is open.
                mBarCode = et_barcode.getText().toString();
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
                    getOrderInfo();
                }
            }
        });

        /**
         * 重量输入完成后等于EditText回车
         */
        edit_packageweight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action is handled. An empty field returns false so the
                // keyboard stays up; otherwise the keyboard is hidden, the barcode is cleared and
                // the normal postage and weight path runs for tradeno.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(edit_packageweight.getText())) {
                        CustomToast.showToast(mContext, "请输入包裹重量");
                        return false;
                    } else {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  //隐藏键盘
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        et_barcode.setText("");
                        priceAndWeightVerify(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });


        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                // mLastBarCode holds the previous code. Every code is compared against it: the
                // same code gives sound_type 0, a different one gives 1.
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
                // Filtering happens after sound_type is chosen, so the repeat check compares raw
                // scanner text, while the lookup uses the filtered code.
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                if (!TextUtils.isEmpty(mBarCode)) {
                    // A code scanned while a notice dialog blocks scanning is dropped silently,
                    // and the text is left in the field.
                    if (scanOrderAble) {
                        getOrderInfo();
                    }
                }
                return false;
            }
        });

        edt_package.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String packgeSelectCode = edt_package.getText().toString();
                // A false scanAble means the last value was written by code, not by a scan, so
                // only the flag is reset and no lookup is made.
                if (!scanAble) {
                    scanAble = true;
                } else {
                    // A lookup runs only when package selection is enabled. The field is emptied
                    // first, and getPackageInfo writes the matched value back into it.
                    if (!TextUtils.isEmpty(packgeSelectCode) && !PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("忽略")) {
                        edt_package.setText("");
                        getPackageInfo(packgeSelectCode);
                    }
                }
                return false;
            }
        });

        tv_clear_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPostCountClearDialog();
            }
        });

        // id_list is stored as comma-separated text with quotes. Quotes are stripped before
        // splitting, so "\"980\",\"2088\"" becomes the two ids 980 and 2088.
        List<String> idList = Arrays.asList(PreferenceUtils.getPrefString(mContext, "id_list", "").replace("\"", "").split(","));
        int errorCode = PreferenceUtils.getPrefInt(mContext, "lable_error_code", 1);
        // With lable_error_code 1 (the default), postage is shown and packages can be added. With
        // any other code, postage is hidden when id 980 is listed, and adding packages needs id
        // 2088. For example, code 0 with only 980 listed turns both off.
        if (errorCode != 1 && idList.contains("980")) {
            showPostPrice = false;
        } else {
            showPostPrice = true;
        }
        if (errorCode != 1 && !idList.contains("2088")) {
            addLogisticsPackages = false;
        } else {
            addLogisticsPackages = true;
        }
    }

    private void showPostCountClearDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前操作将清除发货包裹数，确定删除？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The shown count, the stored count and the field are all zeroed, so the
                        // cleared value also survives the save in onDestroy.
                        dialog.dismiss();
                        tv_package_num.setText("发货包裹数：0");
                        PreferenceUtils.setPrefInt(mContext, "packagePostNum", 0);
                        packageNum = 0;
                        CustomToast.showToast(mContext, "清除成功！");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Count and date are saved together so setPackageCount restores the count only on the same
        // calendar day.
        PreferenceUtils.setPrefInt(mContext, "packagePostNum", packageNum);
        PreferenceUtils.setPrefString(mContext, "packagePostDate", getCurrentDate());
        unregisterReceiver(myBroadcast);
        BluetoothUtil.getInstance().clear();
    }

    private void initBroadcast() {
        // Only BluetoothUtil's disconnect and weight actions are received; MyBroadcast tells them
        // apart by action.
        IntentFilter filter = new IntentFilter();
        myBroadcast = new NewHPSendSureActivity.MyBroadcast();
        filter.addAction(BluetoothUtil.BLUETOOTH_DISCONNECT);
        filter.addAction(BluetoothUtil.BLUETOOTH_WEIGHT);
        registerReceiver(myBroadcast, filter);
    }

    /**
     * Shown by MyBroadcast when a scale reading is zero or less. It is kept in a field so
     * getOrderInfo can refuse new scans while it is open; OK continues with the zero weight.
     */
    private void showWeightZeroDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("包裹重量为0，确定继续？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Continuing passes the weight field text, but in scale mode getPostPrice
                        // and goodsPostConfirm substitute scaleWeight.
                        priceAndWeightVerify(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        weightZeroDialog = builder.create();
        weightZeroDialog.show();
    }


    /**
     * Brings the weight field, package field, picker and packager rows and the confirm button into
     * line with the stored settings. It runs at start-up and again when the settings screen
     * returns with request code 13.
     */
    private void initDefaultData() {
        printOpp = PreferenceUtils.getPrefString(mContext, "post_print_opp", "不打印");
        rl_weight.setVisibility(View.VISIBLE);
        rl_postprice.setVisibility(View.VISIBLE);

        // A picker or packager setting of 忽略 makes the row show that word and stops it opening the
        // list. Otherwise the last chosen name is shown.
        if (PreferenceUtils.getPrefString(mContext, "picker_select", "").equals("忽略")) {
            tv_picker.setText("忽略");
            rl_pick.setClickable(false);
        } else {
            rl_pick.setClickable(true);
            tv_picker.setText(PreferenceUtils.getPrefString(mContext, "picker", ""));
        }
        if (PreferenceUtils.getPrefString(mContext, "packager_select", "").equals("忽略")) {
            tv_packager.setText("忽略");
            rl_packager.setClickable(false);
        } else {
            rl_packager.setClickable(true);
            tv_packager.setText(PreferenceUtils.getPrefString(mContext, "packager", ""));
        }

        // Weight modes: 忽略 disables the field and shows the word; 手工输入 and 固定重量 leave it editable
        // and blank; 引用货重 shows packageweight; 估算重量 shows the goods weight plus any remembered
        // package weight; 电子秤自动称重 shows the last scale weight. Any other value disables and
        // empties the field.
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("忽略")) {
            edit_packageweight.setText("忽略");
            edit_packageweight.clearFocus();
            edit_packageweight.setEnabled(false);
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入") || PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
            edit_packageweight.setEnabled(true);
            edit_packageweight.setText("");
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
            edit_packageweight.setEnabled(false);
            edit_packageweight.clearFocus();
            if (!TextUtils.isEmpty(packageweight)) {
                edit_packageweight.setText(packageweight);
            } else {
                edit_packageweight.setText("");
            }
            // In a batch, a weight taken from the order makes the weight and postage rows
            // irrelevant, so they are hidden.
            if (waveOrBatch) {
                rl_weight.setVisibility(View.GONE);
                rl_postprice.setVisibility(View.GONE);
            }
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("估算重量")) {
            edit_packageweight.setEnabled(false);
            edit_packageweight.clearFocus();
            if (!TextUtils.isEmpty(goodsTotalWeight)) {
                String packageSelectWeight = PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT_WEIGHT", "");
                // The remembered package weight is added only when package selection is 记住选择 and a
                // weight was actually stored.
                if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("记住选择") && !TextUtils.isEmpty(packageSelectWeight)) {
                    edit_packageweight.setText(Util.removeZero(Util.doubleAdd(goodsTotalWeight, packageSelectWeight) + ""));
                } else {
                    edit_packageweight.setText(Util.removeZero(goodsTotalWeight));
                }
            } else {
                edit_packageweight.setText("");
            }
            if (waveOrBatch) {
                rl_weight.setVisibility(View.GONE);
                rl_postprice.setVisibility(View.GONE);
            }
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
            edit_packageweight.setEnabled(false);
            edit_packageweight.clearFocus();
            if (!TextUtils.isEmpty(scaleWeight)) {
                edit_packageweight.setText(scaleWeight);
            } else {
                edit_packageweight.setText("");
            }
        } else {
            edit_packageweight.setEnabled(false);
            edit_packageweight.clearFocus();
            edit_packageweight.setText("");
        }

        // Package selection modes: 忽略 locks the field and shows the word; 扫码选择 starts blank for a
        // scan; any other value is editable and shows the remembered package name, which reset
        // keeps only under 记住选择.
        if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("忽略")) {
            edt_package.setEnabled(false);
            rl_pack_parent.setClickable(false);
            iv_package.setClickable(false);
            edt_package.setText("忽略");
        } else {
            rl_pack_parent.setClickable(true);
            edt_package.setEnabled(true);
            iv_package.setClickable(true);
            if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择")) {
                edt_package.setText("");
            } else {
                edt_package.setText(PreferenceUtils.getPrefString(mContext, "PackgeName", ""));
            }
        }

        // With automatic posting on, confirmation is started by the flow itself, so the manual
        // confirm button stays hidden.
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
            btn_sure.setVisibility(View.GONE);
        } else {
            btn_sure.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 99 comes from the system Bluetooth enable prompt. Once Bluetooth is on, the
        // device search screen is opened rather than connecting directly.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            startActivity(new Intent(NewHPSendSureActivity.this, SearchDeviceActivity.class));
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String scaleReading = data.getStringExtra("package_weight1");// 获取结果
            Float scaledWeight;
            // The scale result is multiplied by 1000 and kept to two decimals in scaleWeight. For
            // example, "1.25" becomes "1250.00". scaleWeight is assigned before the zero check, so
            // it holds the reading even when the reading is rejected.
            scaledWeight = TextUtils.isEmpty(scaleReading) ? 0f : Float.valueOf(scaleReading) * 1000;
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            scaleWeight = decimalFormat.format(scaledWeight);
            // The call passes the weight field text, but in scale mode getPostPrice replaces it
            // with the scaleWeight just stored, so the reading taken here is what gets priced.
            if (TextUtils.isEmpty(scaleReading) || scaledWeight <= 0) {
                CustomToast.showToast(mContext, "请把包裹放在蓝牙电子称上");
            } else {
                priceAndWeightVerify(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
            }
        }
        // Returning from the settings screen re-applies every setting and drops any order in hand.
        if (requestCode == 13 && resultCode == RESULT_OK) {
            initDefaultData();
            reset();
        }
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("发货确认");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setText("配置");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title back button goes through onKeyDown, so the same guard against leaving
                // during a batch applies to it.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, HPSendSettingActivity.class);
                // Request code 13 is handled in onActivityResult by re-applying settings and
                // resetting.
                startActivityForResult(intent, 13);

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Leaving is blocked only while a batch is part-way through. For example, with 10
            // orders, 4 finished blocks it, while 0 (not started) or 10 (done) lets the screen
            // close.
            if (waveOrBatch && (mOrders != null && mOrders.size() != postedTotalNum && postedTotalNum > 0)) {
                CustomToast.showToast(mContext, "当前正在进行批量发货，请稍后退出！");
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void getOrderInfo() {
        // The same part-way test as onKeyDown: a new lookup would replace mOrders under callbacks
        // that still index into it.
        if (waveOrBatch && postedTotalNum > 0 && mOrders.size() != postedTotalNum) {
            CustomToast.showToast(mContext, "当前波次正在发货中，请勿操作");
            et_barcode.setText("");
            speak(2);
            return;
        }
        //称重确认弹框未处理时不允许扫描新单号
        if (weightZeroDialog != null && weightZeroDialog.isShowing()) {
            CustomToast.showToast(mContext, "请先确认是否继续操作！");
            et_barcode.setText("");
            speak(2);
            return;
        }
        //指定账号扫码时保存单号数据
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_1")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_2")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_3")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_4")) {
            writeData(mBarCode);
        }
        // Batch state is cleared before the request, so the guard above sees an idle screen on the
        // next scan. postNum is reset only when a batch is found, and postSucessNum only in reset.
        waveOrBatch = false;
        et_barcode.setText("");
        postedTotalNum = 0;
        postFialOrder.clear();
        // The loading dialog is created once and shown again on later lookups. All three callbacks
        // cancel it unless the activity is finishing.
        if (tradeGetDialog == null) {
            tradeGetDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        } else {
            if (!tradeGetDialog.isShowing()) {
                tradeGetDialog.show();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.tradebatch.get");
        map.put("TradeNO", mBarCode);
        // The stored warehouse id is sent with the code; 0 is sent when none is stored.
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        // The batch progress bar is hidden until a batch is actually located.
        layout_progress.setVisibility(View.GONE);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                Logger.json(response.toString());
                if (!isFinishing() && tradeGetDialog != null) {
                    tradeGetDialog.cancel();
                }
                int code = response.optInt("error_code");
                // -2 means the session expired. LoginOutUtil.logout gets handler code 100, which
                // repeats getOrderInfo.
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, tradeGetDialog);
                } else if (code == 0) {
                    String tradeListSTR = response.optString("trade_list");
                    orderType = response.optString("batchtype");
                    // mOrders is replaced by the parsed list and may become null, which falls into
                    // the "数据异常" branch below.
                    mOrders = JSONArray.parseArray(tradeListSTR, TradeBean.class);
                    // In scan and manual package modes, the previous order's package is cleared so
                    // each order gets its own package choice.
                    if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择") || PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("手工选择")) {
                        edt_package.setText("");
                    }
                    if (mOrders != null && mOrders.size() > 0) {
                        // batchtype "0" is a single order and only the first entry is used; any
                        // other value is handled as a wave or summary batch below.
                        if (orderType.equals("0")) {
                            rl_weight.setVisibility(View.VISIBLE);
                            rl_postprice.setVisibility(View.VISIBLE);
                            TradeBean order = mOrders.get(0);
                            mGoods = order.getGoods_list();
                            tradeno = order.getTradeno();
                            int tradestatus = order.getTradestatus();
                            String freezereason = order.getFreezereason();
                            if (addLogisticsPackages) {
                                tv_add_package.setVisibility(View.VISIBLE);
                            }
                            // A non-empty freeze reason rejects the order before its status is
                            // examined.
                            if (!freezereason.equals("")) {
                                CustomToast.showToast(mContext, mBarCode + "订单被冻结，冻结原因：" + freezereason);
                                if (scanVoice) {
                                    speak("冻结");
                                } else {
                                    speak(2);
                                }
                                clear();
                            } else if (tradestatus == 5 || tradestatus == 13) {
                                packageweight = order.getGoodsweight();
                                estimateweight = order.getEstimateweight();
                                goodsTotalWeight = order.getEstimateweight2();
                                bWeightChkNew = order.getbWeightChkNew();
                                weightChkType = order.getWeightChkType();
                                weightChkOffSetBeginNew = order.getWeightChkOffSetBeginNew();   //允许偏差低值
                                weightChkOffSetEndNew = order.getWeightChkOffSetEndNew();   //允许偏差高值
                                warntype = order.getWarntype();
                                waveid = order.getWaveid();
                                tradeid = order.getTradeid();
                                String logisticName = order.getLogisticname();
                                tv_estimated_weight.setText(TextUtils.isEmpty(estimateweight) ? "" : Util.removeZero(estimateweight));
                                // Once more than 500 entries have built up, the whole cache is
                                // dropped rather than pruned. Both the scanned code and the trade
                                // number are stored, and an existing entry keeps the estimate from
                                // the first scan.
                                if (orderWeightMap.size() > 500){
                                    orderWeightMap.clear();
                                }
                                if (!orderWeightMap.containsKey(mBarCode)){
                                    orderWeightMap.put(mBarCode,estimateweight);
                                }
                                if (!orderWeightMap.containsKey(tradeno)){
                                    orderWeightMap.put(tradeno,estimateweight);
                                }

                                // An order without goods is rejected and the confirm button
                                // hidden. Otherwise the refund check decides whether shipping can
                                // go on.
                                if (mGoods != null && mGoods.size() > 0) {
                                    tv_list.setVisibility(View.VISIBLE);
                                    // The header says "订单号" when the scan equals the server's
                                    // trade number and "物流单号" otherwise, so a logistics label scan
                                    // is shown as such.
                                    if (!TextUtils.isEmpty(tradeno) && tradeno.equals(mBarCode)) {
                                        tv_list.setText("订单号：" + mBarCode);
                                    } else {
                                        tv_list.setText("物流单号：" + mBarCode);
                                    }
                                    if (logsticVoice && !TextUtils.isEmpty(logisticName)) {
                                        speak(logisticName);
                                    }
                                    getRefund(mBarCode, tradeno);
                                } else {
                                    CustomToast.showToast(mContext, "当前订单不存在货品，请至管家查看订单明细！");
                                    speak(2);
                                    btn_sure.setVisibility(View.GONE);
                                    clear();
                                }
                            } else {
                                // Other statuses can be shipped again only when the order is
                                // flagged with ispostno 1. Status 8 then skips the refund check;
                                // any other status still goes through it.
                                if (order.getIspostno() == 1) {
                                    packageweight = order.getGoodsweight();
                                    estimateweight = order.getEstimateweight();
                                    bWeightChkNew = order.getbWeightChkNew();
                                    weightChkType = order.getWeightChkType();
                                    weightChkOffSetBeginNew = order.getWeightChkOffSetBeginNew();   //允许偏差低值
                                    weightChkOffSetEndNew = order.getWeightChkOffSetEndNew();   //允许偏差高值
                                    warntype = order.getWarntype();
                                    waveid = order.getWaveid();
                                    tradeid = order.getTradeid();
                                    tv_estimated_weight.setText(
                                            TextUtils.isEmpty(estimateweight) ? "" : Util.removeZero(estimateweight));
                                    tv_list.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(tradeno) && tradeno.equals(mBarCode)) {
                                        tv_list.setText("订单号：" + mBarCode);
                                    } else {
                                        tv_list.setText("物流单号：" + mBarCode);
                                    }
                                    if (tradestatus == 8) {
                                        subOrderNumber(tradeno);
                                    } else {
                                        getRefund(mBarCode, tradeno);
                                    }
                                } else {
                                    // getOrderStatus turns the numeric status into its label for
                                    // the failure toast.
                                    CustomToast.showToast(mContext, "该订单当前状态为：" + getOrderStatus(tradestatus) + "，定位失败！");
                                    if (scanVoice) {
                                        speak("错误");
                                    } else {
                                        speak(2);
                                    }
                                    btn_sure.setVisibility(View.GONE);
                                }
                                clear();
                            }
                        } else {//波次 汇总单
                            tv_add_package.setVisibility(View.GONE);
                            postNum = 0;
                            int ordernum = 0;
                            StringBuffer position = new StringBuffer();
                            // Collects the positions of orders that are not in status 5 or 13.
                            // Summary batches use print positions and waves use wave positions;
                            // for example, bad orders at positions 2 and 5 give "[2][5]" and
                            // ordernum 2.
                            for (TradeBean order : mOrders) {
                                int tradestate = order.getTradestatus();
                                if (tradestate != 5 && tradestate != 13) {
                                    String pos;
                                    if ("1".equals(orderType)) {
                                        pos = order.getPrintpos();
                                    } else {
                                        pos = order.getWaveorderpos();
                                    }
                                    position.append("[").append(pos).append("]");
                                    ordernum++;
                                }
                            }
                            // The weight check settings of the first order apply to every order of
                            // the batch.
                            bWeightChkNew = mOrders.get(0).getbWeightChkNew();
                            weightChkType = mOrders.get(0).getWeightChkType();
                            weightChkOffSetBeginNew = mOrders.get(0).getWeightChkOffSetBeginNew();   //允许偏差低值
                            weightChkOffSetEndNew = mOrders.get(0).getWeightChkOffSetEndNew();   //允许偏差高值
                            // No bad orders starts the batch at once, all bad orders aborts it,
                            // and a mix asks the user whether to skip the bad ones.
                            if (TextUtils.isEmpty(position.toString())) {
                                if ("1".equals(orderType)){
                                    tv_list.setText("汇总单号：" + mBarCode);
                                }else if ("2".equals(orderType)){
                                    tv_list.setText("波次号：" + mBarCode);
                                }
                                waveOrBatch = true;
                                layout_progress.setVisibility(View.VISIBLE);
                                // With printing at locate time, only the print check starts here;
                                // the weight steps in verifyWeightType are not run on this path.
                                if (printOpp.equals("定位订单后打印")) {
                                    VerifyPrintingRepeat(mOrders.get(0).getWaveid(), "4", 1, Util.getPostPrintType());
                                    postFlag = true;
                                } else {
                                    verifyWeightType();
                                }
                            } else if (ordernum == mOrders.size()) {
                                CustomToast.showToast(mContext, "波次或者汇总单所有订单状态异常！");
                                speak(2);
                            } else {
                                showWaveOrBatchException(orderType, position.toString());
                            }
                        }
                    } else {
                        if (scanVoice) {
                            speak("错误");
                        } else {
                            speak(2);
                        }
                        CustomToast.showToast(mContext, "数据异常，请重新扫描！");
                    }
                } else {
                    if (scanVoice) {
                        speak("错误");
                    } else {
                        speak(2);
                    }
                    btn_sure.setVisibility(View.GONE);
                    clear();
                    String error = response.optString("error_info");
                    CustomToast.showToast(mContext, error);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On network or parse failure the barcode is cleared but not refocused, and the
                // confirm button is hidden.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isFinishing() && tradeGetDialog != null) {
                    tradeGetDialog.cancel();
                }
                speak(2);
                btn_sure.setVisibility(View.GONE);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isFinishing() && tradeGetDialog != null) {
                    tradeGetDialog.cancel();
                }
                speak(2);
                btn_sure.setVisibility(View.GONE);
                et_barcode.setText("");
            }
        });
    }


    /**
     * Continues a status 8 order that may be re-shipped. It follows the same steps as getRefund's
     * success path, without the refund check.
     */
    private void subOrderNumber(String barcode ) {
        // When the scan was a logistics number, tradeno becomes the scanned code, so postage and
        // confirmation use that code.
        if (!barcode.equalsIgnoreCase(mBarCode)) {
            tradeno = mBarCode;
        }

        if (addLogisticsPackages) {
            tv_add_package.setVisibility(View.VISIBLE);
        }
        // Printing at locate time ends the step here; weight and package steps are not started.
        if (printOpp.equals("定位订单后打印")){
            VerifyPrintingRepeat(tradeid, "3", 3, Util.getPostPrintType());
            postFlag=true;
            return;
        }


        if (!TextUtils.isEmpty(packageweight)) {
            if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("引用货重")) {
                edit_packageweight.setText(packageweight);
            }
        }

        String weightText = PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT_WEIGHT","");
        // Under 记住选择, the remembered package weight is added to the estimate just loaded from the
        // order.
        if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("记住选择")){
            if (!TextUtils.isEmpty(weightText)){
                estimateweight=Util.removeZero(""+ Util.doubleAdd(estimateweight,weightText));
                tv_estimated_weight.setText(Util.removeZero(estimateweight));
            }

        }

        if (!TextUtils.isEmpty(goodsTotalWeight)) {
            if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("估算重量")) {

                if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("记住选择")&&!TextUtils.isEmpty(weightText)){
                    edit_packageweight.setText(Util.removeZero(""+Util.doubleAdd(goodsTotalWeight,weightText)));
                }else {
                    edit_packageweight.setText(Util.removeZero(goodsTotalWeight));
                }

            }
        }



        // Only one input step starts here: a package scan, typing the weight, a scale reading, or
        // a fixed weight that is already filled in. Each waiting branch returns, and that input
        // later continues the flow.
        if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("扫码选择")){
            edt_package.requestFocus();
            return;
       }else if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("手工输入")){
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);
            et_barcode.setText("");
            if (!PreferenceUtils.getPrefBoolean(mContext,"goods_auto_post", false))
                btn_sure.setVisibility(View.VISIBLE);
            return;
        }else if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("电子秤自动称重")){
            weightFlag=true;
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);

            // With a saved scale address and Bluetooth on, a connection is started and a waiting
            // dialog shown; the reading arrives in MyBroadcast because weightFlag is set. Without
            // an address, the device search screen returns the weight as request 1.
            if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enabler, 99);
                    CustomToast.showToast(mContext, "请先打开蓝牙");
                    return;
                }
                BluetoothUtil.getInstance().connect();
                String msg="";

                // The dialog text depends on whether the socket already reports a connection right
                // after connect is called.
                if(BluetoothUtil.socket!=null&&BluetoothUtil.getInstance().socket.isConnected()){
                    msg="数据获取中...";
                }else {
                    msg="蓝牙连接中...";
                }

                blueTooth_dialog = DialogUtil.showDialog(mContext, msg, true);
                if (blueTooth_dialog != null) blueTooth_dialog.show();

            } else {

                Intent intent = new Intent(this, SearchDeviceActivity.class);
                startActivityForResult(intent, 1);
            }
            return;
        }else if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("固定重量")){

            // A fixed weight continues only when the field already holds a value. Without
            // automatic posting, the confirm button is also shown so the user can post manually.
            if (PreferenceUtils.getPrefBoolean(mContext,"goods_auto_post", false)){
                if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    et_barcode.setText("");
                    return;
                }
            }else {

                btn_sure.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    et_barcode.setText("");
                    return;
                }
            }


        }else {
            clear();
        }

            // Modes that do not wait for input reach this point and go straight to postage and
            // weight verification for the scanned code.
            priceAndWeightVerify(mBarCode, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
            et_barcode.setText("");

    }

    /**
     * Asks whether to ship a batch that has some non-shippable orders. The bad orders stay in
     * mOrders, and planPriceOrJudgeWeight records them as failures when it reaches them. Cancel
     * leaves waveOrBatch false, so no batch starts.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showWaveOrBatchException(String waveflag, String bars) {
        // The lookup response can arrive after the activity is gone, and showing a dialog then
        // would fail, so nothing is built.
        if (!this.isDestroyed()) {
            if ("1".equals(waveflag)) {
                orderTag = "汇总单";
            } else if ("2".equals(waveflag)) {
                orderTag = "波次";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示").setMessage("当前" + orderTag + "中序号" + bars + "的订单状态异常，无法执行发货确认，确认忽略该订单并继续？").
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            tv_list.setText(orderTag +"号："+ mBarCode);
                            waveOrBatch = true;
                            layout_progress.setVisibility(View.VISIBLE);

                            if (printOpp.equals("定位订单后打印")) {
                                VerifyPrintingRepeat(mOrders.get(0).getWaveid(), "4", 1, Util.getPostPrintType());
                                postFlag = true;
                                return;
                            } else {
                                verifyWeightType();
                            }
                        }
                    }).setNeutralButton((R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }


    private void getRefund(final String scanedBarcode, final String tradeno) {

        // postFlag is cleared at the start of each refund check, so a print-at-locate flag from an
        // earlier order does not carry over.
        dialogFlag = true;
        postFlag = false;
        if (mPD_dialog == null)
            mPD_dialog = DialogUtil.showProgressDialog(mContext, "退款检测中...", true);
        else if (!mPD_dialog.isShowing()&&!isFinishing()){
            mPD_dialog.show();
        }

        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.pda.new.checkreturnorder";
        basicMap.put("method", method);
        basicMap.put("tradeno", tradeno);
        // The refund check sends the trade number from the lookup, not the scanned code.
        basicMap.put("SearchType", "2");

        RequestParams mParams = HttpUtil.getMapToRequestParams(basicMap);
        final String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isFinishing()&&mPD_dialog != null) mPD_dialog.cancel();
                int error_code = response.optInt("error_code");
                System.out.print(response);
                if (error_code == -2) {
                    // Logout code 200 has no branch in mHandler, so the check is not repeated
                    // after logging in again.
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0 || detect_ignore_shipped && error_code == 2) {
                    // error_code 2 (already shipped) is treated as success when shipped orders are ignored

                    if (scanVoice) {
                        speak("正确");
                    }else {
                        speak(sound_type);
                    }

                    // The parameter tradeno hides the field, so the field is updated through
                    // NewHPSendSureActivity.this when a logistics code was scanned.
                    if (!tradeno.equalsIgnoreCase(scanedBarcode) && !TextUtils.isEmpty(scanedBarcode)) {
                        NewHPSendSureActivity.this.tradeno = scanedBarcode;
                    }
                    if (addLogisticsPackages) {
                        tv_add_package.setVisibility(View.VISIBLE);
                    }
                    // Refreshing the estimate only makes sense once an order has passed the check,
                    // so the link appears here and reset hides it.
                    tv_refresh_weight.setVisibility(View.VISIBLE);
                    // Printing at locate time stops the flow after the print check, as in
                    // subOrderNumber.
                    if (printOpp.equals("定位订单后打印")){
                        VerifyPrintingRepeat(tradeid, "3", 3, Util.getPostPrintType());
                        postFlag=true;
                        return;
                    }
                    if (!TextUtils.isEmpty(packageweight)) {
                        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
                            edit_packageweight.setText(packageweight);
                        }
                    }
                    String weightText = PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT_WEIGHT","");
                    // The estimate gains the remembered package weight each time this success path
                    // runs for the order just loaded.
                    if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("记住选择")&&!TextUtils.isEmpty(weightText)){
                        estimateweight=Util.removeZero(""+ Util.doubleAdd(estimateweight,weightText));

                        tv_estimated_weight.setText(Util.removeZero(estimateweight));

                    }


                    if (!TextUtils.isEmpty(goodsTotalWeight)) {
                        if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("估算重量")) {
                            if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("记住选择")&&!TextUtils.isEmpty(weightText)){

                                edit_packageweight.setText(Util.removeZero(""+Util.doubleAdd(goodsTotalWeight,weightText)));
                            }else {
                                edit_packageweight.setText(Util.removeZero(goodsTotalWeight));
                            }
                        }

                    }
                    // Each input mode either returns to wait for user or scale input, or falls
                    // through to price the order at once, using the same rules as subOrderNumber.
                    if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("扫码选择")){
                        edt_package.requestFocus();
                        return;
                    }else if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("手工输入")){
                        edit_packageweight.requestFocus();
                        edit_packageweight.setEnabled(true);
                        et_barcode.setText("");

                        if (!PreferenceUtils.getPrefBoolean(mContext,"goods_auto_post", false))
                            btn_sure.setVisibility(View.VISIBLE);
                        return;
                    }else if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("电子秤自动称重")){
                        weightFlag=true;
                        edit_packageweight.requestFocus();
                        edit_packageweight.setEnabled(true);

                        if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext,"BlueToothAddress",""
                        ))){
                            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                                    .getDefaultAdapter();
                            if (!mBluetoothAdapter.isEnabled()) {
                                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enabler, 99);
                                CustomToast.showToast(mContext, "请先打开蓝牙");
                                return;
                            }

                            BluetoothUtil.getInstance().connect();
                            String msg="";

                            if(BluetoothUtil.socket!=null&& BluetoothUtil.getInstance().socket.isConnected()){
                                msg="数据获取中...";
                            }else {
                                msg="蓝牙连接中...";
                            }
                            blueTooth_dialog = DialogUtil.showDialog(mContext, msg, true);

                            if(blueTooth_dialog!=null)blueTooth_dialog.show();


                        }else {
                            Intent intent=new Intent(NewHPSendSureActivity.this,SearchDeviceActivity.class);
                            startActivityForResult(intent,1);
                        }
                        return;
                    }else if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("固定重量")){
                        if (PreferenceUtils.getPrefBoolean(mContext,"goods_auto_post", false)){
                            if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                                edit_packageweight.requestFocus();
                                edit_packageweight.setEnabled(true);
                                et_barcode.setText("");
                                return;
                            }
                        }else {

                            btn_sure.setVisibility(View.VISIBLE);
                            if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                                edit_packageweight.requestFocus();
                                edit_packageweight.setEnabled(true);
                                et_barcode.setText("");
                                return;
                            }
                        }

                    }else {
                    clear();
                }



                    // This compares the parameter, not the field changed above, so a logistics
                    // scan is priced under the scanned code.
                    if (!tradeno.equalsIgnoreCase(scanedBarcode) && !TextUtils.isEmpty(scanedBarcode)) {
                        priceAndWeightVerify(scanedBarcode, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
                    } else {
                        priceAndWeightVerify(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
                    }
                    et_barcode.setText("");

                } else if (error_code > 0) {
                    if (!tradeno.equalsIgnoreCase(scanedBarcode)&&!TextUtils.isEmpty(scanedBarcode)){
                        NewHPSendSureActivity.this.tradeno=scanedBarcode;
                    }
                    String error_info = response.optString("error_info");
                    showNoticeDialog(error_code, error_info);
                    if (scanVoice) {
                        String des = "异常";
                        switch (error_code) {
                            case 1:
                                des = "退款";
                                break;
                            case 2:
                                des = "发货";
                                break;
                            case 3:
                                des = "退款和发货";
                                break;
                            case 4:
                                des = "冻结";
                                break;
                        }
                        speak(des);
                    }else {
                        speak(2);
                    }
                } else {
                    if (scanVoice) {
                        speak("错误");
                    }else {
                        speak(2);
                    }
                    btn_sure.setVisibility(View.GONE);
                    String errStr = response.optString("error_info");
                    CustomToast.showToast(mContext, errStr);
                    clear();

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable
                    t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isFinishing()&&mPD_dialog != null) mPD_dialog.cancel();
                if (scanVoice) {
                    speak("错误");
                }else {
                    speak(2);
                }
                btn_sure.setVisibility(View.GONE);
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isFinishing()&&mPD_dialog != null) mPD_dialog.cancel();
                if (scanVoice) {
                    speak("错误");
                }else {
                    speak(2);
                }
                btn_sure.setVisibility(View.GONE);
                clear();
            }
        });
    }

    /**
     * 获取邮资
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPostPrice(final String orderno, String weight, final String estimateWeight) {
        // For one account name each postage query is appended to the exception log file.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser")) {
            writeData2("执行邮资查询单号", orderno);
        }

        // For a single order the weight sent depends on the mode: the scale mode sends
        // scaleWeight, 忽略 sends null, and every other mode sends the weight field text through one
        // of the last two branches. In a batch, the passed order estimate is kept.
        if (!waveOrBatch) {
            if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").
                    equals("电子秤自动称重")) {
                weight = scaleWeight;
            } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                    .equals("忽略")) {
                weight = null;
            } else if (!PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").
                    equals("引用货重")) {
                weight = edit_packageweight.getText().toString();
            } else if (!PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").
                    equals("估算重量")) {
                weight = edit_packageweight.getText().toString();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.postage.calculate");
        map.put("TradeNO", orderno);
        map.put("weight", weight);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // The chosen weight is captured for the callback, where it becomes the real weight checked
        // by verifyWeight.
        final String finalWeight = weight;
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        int code = response.optInt("error_code");
                        if (code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 99, mPD_dialog);
                        } else if (code == 0) {
                            price = response.optString("error_info");
                            // With postage hidden, the label shows "xxx"; the real value stays in
                            // price for later confirmation.
                            if (showPostPrice) {
                                tv_postprice.setText(price);
                            } else {
                                tv_postprice.setText("xxx");
                            }
                            //判断是否自动发货
                            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false) || waveOrBatch) {
                                if (!TextUtils.isEmpty(orderno)) {
                                    verifyWeight(orderno, finalWeight, price, estimateWeight);
                                }
                            } else {
                                btn_sure.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A postage error counts as a finished order. In a batch it is
                            // recorded as failed and the next order starts, or the summary shows
                            // when it was the last one.
                            postNum++;
                            postedTotalNum++;
                            if (waveOrBatch) {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                    speak(2);
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                            } else {
                                String error_ino = response.optString("error_info");
                                CustomToast.showToast(mContext, error_ino);
                            }
                            speak(2);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // Counting and advancing happen only while the activity exists; a batch
                        // order that fails this way is also written to the exception log.
                        if (!isDestroyed()) {
                            postNum++;
                            postedTotalNum++;
                            if (waveOrBatch) {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                                writeData2("邮资查询异常单号", orderno);
                            }
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {

                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            postNum++;
                            postedTotalNum++;
                            if (waveOrBatch) {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                                writeData2("邮资查询异常单号", orderno);
                            }
                        }
                        speak(2);
                    }

                });
    }


    /**
     * 获取拣货员和打包员列表信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getpicker(final int t) {
        // The operator list reuses the refund check dialog and shows it only if that dialog was
        // created earlier.
        if (!isFinishing()) {
            if (mPD_dialog != null) {
                mPD_dialog.show();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.operater.list");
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

                        int code = response.optInt("error_code");

                        if (code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                        } else if (code == 0) {
                            String operaters = response.optString("operaters");
                            List<GoodsPicker> parseArray = JSONArray.parseArray(operaters, GoodsPicker.class);
                            pickers.clear();
                            packagers.clear();
                            if (parseArray != null && parseArray.size() > 0) {
                                for (GoodsPicker gPicker : parseArray) {
                                    // Role flags are compared with the text "True", so an operator
                                    // flagged for both roles is added to both lists.
                                    if (gPicker.getIspackager().equals("True")) {
                                        packagers.add(new GoodsPicker(gPicker.getName()));
                                    }
                                    if (gPicker.getIspicker().equals("True")) {
                                        pickers.add(new GoodsPicker(gPicker.getName()));
                                    }
                                }
                            }
                            // The freshly loaded list matching the requested role is shown; the
                            // other list is cached for the next tap.
                            if (t == 1) {
                                adapter.setList(pickers);
                            } else {
                                adapter.setList(packagers);
                            }
                            showMyDialog();
                        } else {
                            speak(2);
                            String error_ino = response.optString("error_info");
                            CustomToast.showToast(mContext, error_ino);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);

                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {

                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                    }
                });
    }

    private void goodsPostConfirm(final String orderno, String weight, String postPrice) {
        if (!isFinishing()) {
            if (sendDialog == null) {
                sendDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, true);
            } else if (!sendDialog.isShowing()) {
                sendDialog.show();
            }
        }

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.newtrade.confirm");
        // SearchType "1" confirms a single order and "0" confirms one order of a batch.
        if (!waveOrBatch) {
            map.put("SearchType", "1");
        } else {
            map.put("SearchType", "0");
        }
        String loginName = PreferenceUtils.getPrefString(mContext, "loginname", "");
        String picker;                //拣货员
        String packager;             //打包员
        String postFlag = "";        //自动邮资
        String goodsWeight = "";    //货重
        picker = tv_picker.getText().toString();
        packager = tv_packager.getText().toString();
        // isautomaticpostprice is "1" only when postage is calculated automatically, and empty
        // otherwise.
        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select",
                "自动计算").equals("自动计算")) {
            postFlag = "1";
        }


        // In 引用货重 mode, isgoodsweight is "1" and the weight is sent as passed. In other modes, an
        // empty weight is sent as "0".
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                .equals("引用货重")) {
            goodsWeight = "1";
        } else if (TextUtils.isEmpty(weight)) {
            weight = "0";
        }

        Map<String, String> Data = new HashMap<>();

        //判断是否启用 拣货员
        if (PreferenceUtils.getPrefString(mContext, "picker_select", "").equals("忽略")) {
            picker = null;
        }
        //判断是否启用 打包员
        if (PreferenceUtils.getPrefString(mContext, "packager_select", "").equals("忽略")) {
            packager = null;
        }
        //判断是否使用测重
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                .equals("忽略")) {
            weight = null;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").
                equals("电子秤自动称重")) {
            // In scale mode the last reading always replaces the passed weight.
            weight = scaleWeight;
        }

        //判断是否启用 邮资
        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").
                equals("忽略")) {
            postPrice = null;
        }
        String environmental_supplies = edt_package.getText().toString();
        // 判断是否启用包装 耗材
        if (environmental_supplies.equals("忽略")) {
            environmental_supplies = null;
        }
        Data.put("tradeno", orderno);
        Data.put("operater", loginName);
        Data.put("picker", picker);
        Data.put("packagename", packager);
        Data.put("weight", weight);
        Data.put("postprice", postPrice);
        Data.put("isgoodsweight", goodsWeight);
        Data.put("isautomaticpostprice", postFlag);
        Data.put("package", environmental_supplies);
        String estimateWeight;
        // The cached estimate is used once and removed. Without it, a single order sends the shown
        // estimate and a batch order sends an empty value.
        if (orderWeightMap.containsKey(orderno)) {
            estimateWeight = orderWeightMap.get(orderno);
            orderWeightMap.remove(orderno);
        } else {
            estimateWeight = !TextUtils.isEmpty(tv_estimated_weight.getText().toString()) && !waveOrBatch ? tv_estimated_weight.getText().toString() : "";
        }
        Data.put("estimateweight", estimateWeight);
        map.put("content", HttpUtil.map2xml(Data));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        //发货
        String path = PreferenceUtils.getPrefString(mContext, "address", "");
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser")) {
            writeData2("执行发货单号", orderno);
        }
        RestClient.post(path, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        int code = response.optInt("error_code");
                        //关闭进度框
                        if (!isFinishing()) {
                            if (sendDialog != null) {
                                sendDialog.cancel();
                            }
                        }
                        // Both counters go up for every response, including logout (-2). For a
                        // single order they are zeroed again by getOrderInfo or reset.
                        postNum++;
                        postedTotalNum++;
                        if (code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 105, sendDialog);
                        } else if (code == 0) {
                            String error_ino = response.optString("error_info");
                            if (!TextUtils.isEmpty(error_ino) && showPostPrice) {
                                CustomToast.showToast(mContext, error_ino);
                            } else {
                                CustomToast.showToast(mContext, "发货完成");
                            }
                            if (scanVoice) {
                                speak("发货完成");
                            }
                            // Success increases the day's package count. It is stored to
                            // preferences only in onDestroy or when the counter is cleared.
                            postSucessNum++;
                            packageNum++;
                            tv_package_num.setText("发货包裹数 ：" + packageNum);

                            // After a batch success the next order starts. If every order
                            // succeeded the screen resets at once; if some failed, the summary
                            // dialog is shown when the last one finishes.
                            if (waveOrBatch) {
                                //滚动百分比
                                setProgressBar(mOrders.size());
                                if (postSucessNum == mOrders.size()) {
                                    reset();
                                } else {
                                    if (postedTotalNum == mOrders.size()) {
                                        showPostResult();
                                    } else {
                                        planPriceOrJudgeWeight();
                                    }
                                }
                            } else {
                                reset();
                            }
                        } else if (code > 0) {
                            // For a single order, a positive code opens showPostDialog, where the
                            // user can confirm again or give up.
                            if (!waveOrBatch) {
                                String error_ino = response.optString("error_info");
                                showPostDialog(error_ino);
                                speak(2);
                            } else {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                    speak(2);
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                            }
                        } else {
                            // code < 0
                            if (waveOrBatch) {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                    speak(2);
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                            } else {
                                speak(2);
                                clear();
                                String error_info = response.optString("error_info");
                                CustomToast.showToast(mContext, error_info);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // In batch mode, a failed confirm request is logged and counted as failed,
                        // and the next order is started.
                        if (!isFinishing()) {
                            if (sendDialog != null) {
                                sendDialog.cancel();
                            }
                            if (waveOrBatch) {
                                writeData2("发货异常单号", orderno);
                                postNum++;
                                postedTotalNum++;
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                            }
                        }
                        // Every failure, single or batch, clears the barcode and returns focus to
                        // it.
                        speak(2);
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {

                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isFinishing()) {
                            if (sendDialog != null) {
                                sendDialog.cancel();
                            }
                            if (waveOrBatch) {
                                writeData2("发货异常单号", orderno);
                                postNum++;
                                postedTotalNum++;
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                            }
                        }
                        speak(2);
                        clear();
                    }
                });
    }
    /**
     * Entry after an order is located: a batch goes to verifyWeightType, and a single order
     * follows the same input-mode steps as subOrderNumber, pricing the given number at the end.
     */
    @Override
    public void postGoods(final String orderNo ) {
        //若是波次批量订单类型直接进行发货核对不需要校验包裹重量等步骤
        if(waveOrBatch){
            verifyWeightType();
            return;
        }
        if(!TextUtils.isEmpty(packageweight)&&
                (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重"))){
            edit_packageweight.setText(packageweight);
        }
        if(PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略")
                .equals("扫码选择") ){
            //"扫码选择"类型下订单号扫回后需要焦点跳到包裹号扫描框上
            edt_package.requestFocus();
            return;
        }else
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                .equals("手工输入")  ) {
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);
            et_barcode.setText("");
            if (!PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                btn_sure.setVisibility(View.VISIBLE);
            }
            return;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals(
                "电子秤自动称重")) {
            weightFlag = true;// 电子称自动赋值标记
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);
            // 若未保存蓝牙地址跳到设备搜索界面
            if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {// “蓝牙”开关未启动
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 99);
                    CustomToast.showToast(mContext,"请先打开蓝牙");
                } else {
                    BluetoothUtil.getInstance().connect();// 连接蓝牙
                    String msg = "";
                    if (BluetoothUtil.socket != null && BluetoothUtil.getInstance().socket.isConnected()) {
                        msg = "数据获取中...";
                    } else {
                        msg = "蓝牙连接中...";
                    }
                    blueTooth_dialog = DialogUtil.showDialog(mContext, msg, true);
                    if (null != blueTooth_dialog) {
                        blueTooth_dialog.show();
                    }
                }
            } else {
                startActivityForResult(new Intent(this, SearchDeviceActivity.class), 1);
            }
            return;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals(
                "固定重量")) {
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                if(TextUtils.isEmpty(edit_packageweight.getText().toString())){
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    et_barcode.setText("");
                return;
            }
            } else {
                btn_sure.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(edit_packageweight.getText().toString())){
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    et_barcode.setText("");
                    return;
                }
            }
        }else{
            clear();
        }
        priceAndWeightVerify(orderNo,edit_packageweight.getText().toString(), tv_postprice.getText().toString());
        et_barcode.setText("");
    }
    //称重检查
    private void verifyWeight(String orderNo,String realWeight,String postPrice,String expectWeight){
        // An empty real weight blocks confirmation unless the postage setting is 忽略. The weight
        // setting itself is not consulted here.
        if(TextUtils.isEmpty(realWeight) && !PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算"
        ).equals("忽略")){
            CustomToast.showToast(mContext,"包裹重量不能为空");
            return;
        }
        // Both weights must parse as numbers for the check to run. It is skipped when postage is
        // ignored, when the order has no check enabled, or when no expected weight is known.
        if(!PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算"
        ).equals("忽略") && bWeightChkNew == 1 && !TextUtils.isEmpty(expectWeight)){
            Float real = Float.valueOf(realWeight);
            Float expect = Float.valueOf(expectWeight);
            // Example: real 1.1 and expected 1.0 give a deviation of about 0.1; with weightChkType
            // 1 that becomes about 10 percent, which fails a range of -5 to 5. An expected weight
            // of 0 in percent mode gives an infinite or NaN deviation, which lies outside any
            // finite range.
            Float realRange = real-expect;
            if(1 == weightChkType )
                realRange = (realRange/expect)*100.0F;
            if((realRange.floatValue() >= weightChkOffSetBeginNew && realRange.floatValue() <= weightChkOffSetEndNew)){
                goodsPostConfirm(orderNo,realWeight,postPrice);
            }else{
                //波次批量发货时重量偏差超出范围直接跳过不发货
                if(waveOrBatch){
                    postNum++;
                    postedTotalNum++;
                    postFialOrder.add(orderNo);
                    if(postedTotalNum == mOrders.size()){
                        showPostResult();//显示批量发货结果
                    }else{
                        planPriceOrJudgeWeight();
                    }
                }else{
                    //是否可超越偏差值发货 0不可以
                    if (warntype.equals("0")) {
                        CustomToast.showToast(mContext,"实际称重与预估重量差距过大，操作被阻止！");
                        speak(2);
                    } else {
                        showWarningDialog();
                    }
                }
            }
        }else{
           goodsPostConfirm(orderNo,realWeight,postPrice);
        }
    }
    /**
     * Only the barcode field is touched; order, batch and dialog state are left as they are.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }
    /**
     * Returns the screen to idle after a finished order, a settings change, or a dialog cancel.
     * Counters, tradeno, the batch flag, the estimate and the progress bar are all cleared, and
     * new scans are allowed.
     */
    private void reset(){
        mLastBarCode = "";
        postedTotalNum = 0;
        scanOrderAble = true;//订单号可扫描
        et_barcode.setText("");
        et_barcode.requestFocus();
        btn_sure.setVisibility(View.GONE);
        //清空重量(忽略和固定重量除外)
        if(!(PreferenceUtils.getPrefString(mContext, "package_weight_select",
                "手工输入" ).equals("忽略")) &&
                !PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                        .equals("固定重量")){
            edit_packageweight.setText("");
        }
        if(PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略")
                .equals("扫码选择")|| PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略")
                .equals("手工选择")){
            //清空包裹
            edt_package.setText("");
        }
        // The remembered package name and weight survive only under 记住选择; any other mode forgets
        // them here.
        if(!PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略")
                .equals("记住选择")){
            PreferenceUtils.setPrefString(mContext,"PackgeName","");
            //手工选取重量记忆
            PreferenceUtils.setPrefString(mContext, "PACKAGE_SELECT_WEIGHT","");
        }
        tv_estimated_weight.setText("");//清空预估重量
        postSucessNum = 0;//发货成功数量
        // postSucessNum was just zeroed, so this draws 0 percent: 0 divided by 0 gives NaN, and
        // Math.round of NaN is 0.
        setProgressBar(0);
        tv_add_package.setVisibility(View.GONE);
        tradeno = "";
        waveOrBatch = false;
        tv_refresh_weight.setVisibility(View.GONE);
    }
    //提示弹窗
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showNoticeDialog(int type,String desString) {
    	// Order scans are blocked until tv_sure or tv_cancle in this dialog is handled by onClick.
    	scanOrderAble = false;
    	
        // The builder and inflated view are made on the first call and reused. A new dialog is
        // created from them on every call.
        if (refurnDialog == null) {
            builder = new AlertDialog.Builder(this);
            view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des = (TextView) view.findViewById(R.id.tv_order_des);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            builder.setView(view);
        }
        // The reused view still belongs to the previous dialog's container, so that container is
        // emptied before the view is attached again.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        tv_des.setText(desString+ "\r\n确认继续吗？");
		refurnDialog = builder.create();
		if (!isDestroyed())
			refurnDialog.show();
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPostDialog(String desString) {
    	scanOrderAble = false;
        if (noticeDialog == null) {
            pBuilder = new AlertDialog.Builder(this);
            noticeView = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des2 = (TextView) noticeView.findViewById(R.id.tv_order_des);
            tv_cancle = (TextView) noticeView.findViewById(R.id.tv_cancle);
            tv_sure = (TextView) noticeView.findViewById(R.id.tv_sure);
            pBuilder.setView(noticeView);
        }
        ViewGroup parent = (ViewGroup) noticeView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        // Listeners are set again on each call. Cancel gives up on the order, and sure sends the
        // confirmation again for tradeno.
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.cancel();
                reset();
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.cancel();
                // When postage is hidden the label holds "xxx", so the stored price is sent
                // instead.
                goodsPostConfirm(tradeno, edit_packageweight.getText().toString(), showPostPrice ? tv_postprice
                        .getText().toString() : price);
                scanOrderAble = true;
            }
        });
        tv_des2.setText(desString);
		noticeDialog = pBuilder.create();
		if (!isDestroyed())
			noticeDialog.show();
    }
    //偏差提醒
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showWarningDialog() {
    	scanOrderAble = false;
        if (VerifyDialog == null) {
        	vBuilder = new AlertDialog.Builder(this);
            verifyView = getLayoutInflater().inflate(R.layout.dialog_refured,  null);
            tv_des3 = (TextView) verifyView.findViewById(R.id.tv_order_des);
            tv_cancle_v = (TextView) verifyView.findViewById(R.id.tv_cancle);
            tv_sure_v = (TextView) verifyView.findViewById(R.id.tv_sure);
            vBuilder.setView(verifyView);
        }
        ViewGroup parent = (ViewGroup) verifyView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        // The message names the scanned code, which can differ from tradeno when a logistics
        // number was scanned.
        tv_des3.setText(mBarCode + "该订单包裹重量偏差大于云端设置,确定继续发货吗？");
        VerifyDialog = vBuilder.create();
        tv_cancle_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyDialog.cancel();
                scanOrderAble = true;
                // Outside manual entry the order is dropped; in manual mode only the weight is
                // cleared so it can be typed again.
                if (!PreferenceUtils.getPrefString(mContext, "package_weight_select",
                        "手工输入" ).equals("手工输入")){
                    //取消发货自动清空输入框焦点回到订单输入框上
                    clear();
                    reset();
                }else{
                    edit_packageweight.setText("");
                    edit_packageweight.requestFocus();
                }
            }
        });
        tv_sure_v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerifyDialog.cancel();
                scanOrderAble = true;
                goodsPostConfirm(tradeno,edit_packageweight.getText().toString(),showPostPrice ? tv_postprice.getText().toString() : price);
            }
        });
		if (!isDestroyed())
			VerifyDialog.show();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_package:
                // With at most one cached package type, the full list is fetched again (a null
                // key). With more, the cached list opens in the spinner.
                if (packageTypes.size() <= 1) {
                    getPackageInfo(null);
                } else {
                    showSpinWindow();
                }
                break;
            case R.id.btn_sure:
                // Modes whose weight comes from the field (typed, scale or fixed) cannot confirm
                // with an empty weight.
                if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入") || PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重") || PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
                    if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                        CustomToast.showToast(mContext, "包裹重量不能为空");
                        return;
                    }
                }
                // In a batch, the button resumes the order walk at postNum; a single order goes
                // straight to the weight check with the located trade number.
                if (waveOrBatch) {
                    planPriceOrJudgeWeight();
                } else {
                    if (!TextUtils.isEmpty(tradeno)) {
                        verifyWeight(tradeno, edit_packageweight.getText().toString(), showPostPrice ? tv_postprice.getText().toString() : price, estimateweight);
                    } else {
                        CustomToast.showToast(mContext, "请先定位订单！");
                        speak(2);
                    }
                }
                break;
            case R.id.rl_pick:
                type = 1;
                if (pickers == null || pickers.size() == 0) {
                    getpicker(type);
                } else {
                    adapter.setList(pickers);
                    showMyDialog();
                }
                break;
            case R.id.rl_package:
                type = 2;
                if (packagers == null || packagers.size() == 0) {
                    getpicker(type);
                } else {
                    adapter.setList(packagers);
                    showMyDialog();
                }
                break;
            // Cancel on the refund notice removes the order from its wave when it has a wave id,
            // and freezes it otherwise.
            case R.id.tv_cancle:
                scanOrderAble = true;
                refurnDialog.cancel();
                if (!TextUtils.isEmpty(waveid)) {
                    deleOrderRequst();
                } else {
                    FreezeOrderRequst();
                }
                break;
            // Sure on the refund notice continues as if the refund check had passed and repeats
            // the input-mode steps of getRefund.
            case R.id.tv_sure:
                tv_refresh_weight.setVisibility(View.VISIBLE);
                refurnDialog.cancel();
                scanOrderAble = true;
                if (addLogisticsPackages) {
                    tv_add_package.setVisibility(View.VISIBLE);
                }

                String packageSelectWeight = PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT_WEIGHT", "");
                if (!TextUtils.isEmpty(packageweight) && PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
                    edit_packageweight.setText(packageweight);
                }
                //记住包裹选择时，预估重量加上包裹重量
                if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("记住选择") && !TextUtils.isEmpty(packageSelectWeight)) {
                    estimateweight = Util.removeZero(Util.doubleAdd(estimateweight,packageSelectWeight)+"");
                    tv_estimated_weight.setText(Util.removeZero(estimateweight));
                }
                if (!TextUtils.isEmpty(goodsTotalWeight) && PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("估算重量")) {
                    if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("记住选择") && !TextUtils.isEmpty(packageSelectWeight)) {
                        edit_packageweight.setText(Util.removeZero(Util.doubleAdd(goodsTotalWeight,packageSelectWeight)+""));
                    } else {
                        edit_packageweight.setText(Util.removeZero(goodsTotalWeight));
                    }
                }
                if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择")) {
                    edt_package.requestFocus();
                    return;
                }
                if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入")) {
                    edit_packageweight.requestFocus();
                    et_barcode.setText("");
                    return;
                } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
                    weightFlag = true;
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    String address = PreferenceUtils.getPrefString(mContext, "BlueToothAddress", "");
                    if (!TextUtils.isEmpty(address)) {
                        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (!mBtAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 99);
                            CustomToast.showToast(mContext, "请先打开蓝牙");
                            return;
                        } else {
                            BluetoothUtil.getInstance().connect();
                            String message = "蓝牙连接中...";
                            // The message changes to "数据获取中..." only when an existing socket
                            // already reports a connection.
                            if (BluetoothUtil.socket != null) {
                                if (BluetoothUtil.getInstance().socket.isConnected()) {
                                    message = "数据获取中...";
                                }
                            }
                            blueTooth_dialog = DialogUtil.showDialog(mContext,
                                    message, true);
                            blueTooth_dialog.show();
                        }
                    } else {
                        Intent intent = new Intent(this, SearchDeviceActivity.class);
                        startActivityForResult(intent, 1);
                    }
                    return;
                } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
                    if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                        if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                            edit_packageweight.requestFocus();
                            edit_packageweight.setEnabled(true);
                            et_barcode.setText("");
                            return;
                        }
                    } else {
                        if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                            edit_packageweight.requestFocus();
                            edit_packageweight.setEnabled(true);
                            et_barcode.setText("");
                            return;
                        }
                        btn_sure.setVisibility(View.VISIBLE);
                    }
                } else {
                    clear();
                }
                // Ends like priceAndWeightVerify for a single order, but builds the call here.
                if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                    getPostPrice(tradeno, edit_packageweight.getText().toString(), estimateweight);
                } else {
                    if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                        if (!TextUtils.isEmpty(tradeno)) {
                            verifyWeight(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString(), estimateweight);
                        }
                    } else {
                        btn_sure.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.tv_refresh_weight:
                refreshEstimatedWeight();
                break;
            case R.id.tv_add_package:
                addPackage();
                break;
            default:
                break;
        }
    }

    /**
     * 物流包裹追加
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void addPackage() {
        if (addPackageDialog == null) {
            addPackageDialog = DialogUtil.showProgressDialog(mContext, "物流包裹追加中...", true);
        } else {
            if (!addPackageDialog.isShowing()) {
                addPackageDialog.show();
            }
        }
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.package.add");
        basicMap.put("id", tradeid);
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && addPackageDialog != null) {
                    if (addPackageDialog.isShowing()) {
                        addPackageDialog.cancel();
                    }
                }
                if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    if (package_print && !TextUtils.isEmpty(error_info)) {
                        VerifyPrintingRepeat(mOrders.get(0).getWaveid(), "4", 1, Util.getPostPrintType());
                        Util.getInstance().print(error_info, 6, 1);
                    }
                    CustomToast.showToast(mContext, "物流包裹追加成功！");
                    speak(0);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && addPackageDialog != null) {
                    if (addPackageDialog.isShowing()) {
                        addPackageDialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && addPackageDialog != null) {
                    if (addPackageDialog.isShowing()) {
                        addPackageDialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * 刷新预估重量
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void refreshEstimatedWeight() {
        // Without a located order there is nothing to refresh, so the tap is ignored.
        if (TextUtils.isEmpty(tradeid)) {
            return;
        }
        if (refreshEstimatedWeightDialog == null) {
            refreshEstimatedWeightDialog = DialogUtil.showProgressDialog(mContext, "刷新预估重量...", true);
        } else {
            if (!refreshEstimatedWeightDialog.isShowing()) {
                refreshEstimatedWeightDialog.show();
            }
        }
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.update.estimateWeight");
        basicMap.put("Trade_ID", tradeid);
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mapToRequestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && refreshEstimatedWeightDialog != null) {
                    if (refreshEstimatedWeightDialog.isShowing()) {
                        refreshEstimatedWeightDialog.cancel();
                    }
                }
                if (error_code == 0) {
                    // The new estimate comes back in error_info and replaces the current one
                    // before package weight is added again.
                    estimateweight = response.optString("error_info");
                    //记住包裹选择时的包裹重量
                    String packageSelectWeight = PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT_WEIGHT", "");
                    //已扫描包装时，查出该包装对应的重量并加上
                    if (!TextUtils.isEmpty(tradeno) && !TextUtils.isEmpty(edt_package.getText().toString()) && packageTypes.size() > 0) {
                        String edtPackage = edt_package.getText().toString();
                        String weight = "";
                        for (PreciseInfo p : packageTypes) {
                            if (edtPackage.equals(p.getValue())) {
                                weight = p.getWeight();
                                break;
                            }
                        }

                        estimateweight = Util.doubleAdd(estimateweight,weight)+"";
                    } else {
                        if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("记住选择") && !TextUtils.isEmpty(packageSelectWeight)) {
                            estimateweight = Util.removeZero(Util.doubleAdd(estimateweight,packageSelectWeight)+"");
                        }
                    }
                    tv_estimated_weight.setText(Util.removeZero(estimateweight));
                    CustomToast.showToast(mContext, "预估重量刷新成功！");
                    speak(0);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && refreshEstimatedWeightDialog != null) {
                    if (refreshEstimatedWeightDialog.isShowing()) {
                        refreshEstimatedWeightDialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && refreshEstimatedWeightDialog != null) {
                    if (refreshEstimatedWeightDialog.isShowing()) {
                        refreshEstimatedWeightDialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    /***
     * 从波次中删除订单
     */
    private void deleOrderRequst() {

        HashMap<String, String> basicMap = HttpUtil.getBasicMap(this);
        basicMap.put("method", "wdgj.com.newdelete.wavesorder");
        basicMap.put("tradeno", tradeid);
        basicMap.put("id", waveid);
        basicMap.put("OperationType", "1");
        basicMap.put("Content", "冻结:退款");
        basicMap.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), mapToRequestParams, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int error_code = response.optInt("error_code");
                // Error code -2 logs the user out. Failures show a message.
                if (error_code == -2) {
                    // Handler code 102 repeats this removal after logging in again.
                    LoginOutUtil.logout(mContext, mHandler, 102, null);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "删除成功");
                    if (!isDestroyed()) {
                        if (refurnDialog != null && refurnDialog.isShowing()) {
                            refurnDialog.cancel();
                        }
                    }
                    reset();
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CustomToast.showToast(mContext, "删除失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                CustomToast.showToast(mContext, "删除失败");
            }
        });
    }

    /**
     * The picker dialog is built once; the adapter is set again on each call, so it shows
     * whichever list was last given to it.
     */
    @TargetApi(17)
    private void showMyDialog() {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_picker, null);
            builder.setView(view);
            lv_pick = (ListView) view.findViewById(R.id.lv_pick);
            lv_pick.setOnItemClickListener(this);
            thisDialog = builder.create();
        }
        lv_pick.setAdapter(adapter);
        if (!isDestroyed()) {
            thisDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The choice is saved to preferences so initDefaultData shows it again on the next visit.
        if (type == 1) {
            tv_picker.setText(pickers.get(position).getName());
            PreferenceUtils.setPrefString(mContext, "picker", pickers.get(position).getName());
        } else {
            tv_packager.setText(packagers.get(position).getName());
            PreferenceUtils.setPrefString(mContext, "packager", packagers.get(position).getName());
        }
        thisDialog.cancel();
    }

    /**
     * Drives a batch one order at a time: every callback raises the counters and calls this again
     * for the order at postNum. Orders that are not shippable are counted as failed right away,
     * and the method calls itself for the next one. For example, with 3 orders where the first is
     * status 8, it moves on to the second within the same call.
     */
    private void planPriceOrJudgeWeight() {
        if (mOrders.size() >= 1 &&
                postNum < mOrders.size() && postedTotalNum < mOrders.size()) {
            final TradeBean bean = mOrders.get(postNum);
            if (bean.getTradestatus() == 5 || bean.getTradestatus() == 13) {
                if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                    // A batch order is priced with its own estimate as weight. Without automatic
                    // postage, the estimate is both real and expected weight, so the deviation is
                    // 0 and passes any range that includes 0.
                    getPostPrice(bean.getTradeno(), bean.getEstimateweight(), bean.getEstimateweight());
                } else {
                    verifyWeight(bean.getTradeno(), bean.getEstimateweight(), price, bean.getEstimateweight());
                }
            } else {
                postedTotalNum++;
                postNum++;
                postFialOrder.add(bean.getTradeno());
                if (postedTotalNum == mOrders.size()) {
                    showPostResult();
                    speak(2);
                } else {
                    planPriceOrJudgeWeight();
                }
            }
        }
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showSpinWindow() {

        // A new popup and adapter are built on every call, from the current packageTypes.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        mAdapter = new PackageAdapter(mContext,packageTypes);
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                final PreciseInfo info=packageTypes.get(position);
                // With an order located, the weight of the package already shown is taken off the
                // estimate before the new package's weight is added, so switching packages does
                // not add up weights.
                if(!TextUtils.isEmpty(tradeno)){
                    if(!TextUtils.isEmpty(edt_package.getText().toString())){
                        String packageValue=edt_package.getText().toString();
                        String weight="";
                        for(PreciseInfo packageInfo:packageTypes){
                            if(packageValue.equals(packageInfo.getValue())){
                                weight=packageInfo.getWeight();
                                break;
                            }
                         }
                        estimateweight= Util.doubleSub(estimateweight,weight)+"";
                      }
                    if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("估算重量")){
                        edit_packageweight.setText(Util.removeZero(Util.doubleAdd(goodsTotalWeight,info.getWeight())+""));
                     }
                    estimateweight=Util.removeZero(Util.doubleAdd(estimateweight,info.getWeight())+"");
                    tv_estimated_weight.setText(Util.removeZero(estimateweight));
                    if (PreferenceUtils.getPrefString(mContext,"package_post_price_select","自动计算").equals("自动计算")){
                        getPostPrice(tradeno,edit_packageweight.getText().toString(),estimateweight);
                     }
                 }
                // The value about to be written should not start a package lookup, so the scan
                // listener is told to skip it.
                scanAble = false;
                edt_package.setText(info.getValue());
                if(PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT","忽略").equals("记住选择")){
                    PreferenceUtils.setPrefString(mContext,"PackgeName",info.getValue());            //将选中的包装类型存起来
                    PreferenceUtils.setPrefString(mContext,"PACKAGE_SELECT_WEIGHT",info.getWeight());
                }



            }
        });
        mSpinerPopWindow.setAdapter(mAdapter);

        mSpinerPopWindow.setWidth(edt_package.getWidth());  //设置和包装输入框等宽的宽度


        if (!isDestroyed()){
            // On Android N and later, the popup is given the screen height below the package row.
            // For example, a 1920-pixel screen with the row ending at 800 gives a height of 1120.
            // It is shown 200 pixels below the field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                Rect rect = new Rect();
                rl_pack_parent.getGlobalVisibleRect(rect);
                int h = rl_pack_parent.getResources().getDisplayMetrics().heightPixels - rect.bottom;
                mSpinerPopWindow.setHeight(h);
                mSpinerPopWindow.showAsDropDown(edt_package, 0, 200);
            } else {
                mSpinerPopWindow.showAsDropDown(edt_package);
            }
        }



    }
    /**
     * Looks package types up by key: a non-empty key without CJK characters is sent as a code
     * lookup (OperationType 1); a null key or a name fetches by name or all (OperationType 0).
     */
    private void getPackageInfo(final String packageName ){
        HashMap<String, String> par = HttpUtil.getBasicMap(mContext);
        par.put("method", "wdgj.pda.package.list");
        par.put("SearchKey", packageName);
        if (!TextUtils.isEmpty(packageName) && !isContainChinese(packageName)){
            par.put("OperationType", "1");
         }else{
            par.put("OperationType", "0");
         }
        RequestParams requestParams = HttpUtil.getMapToRequestParams(par);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);
                Logger.json(json.toString());
                Util.hideInput(mContext,et_barcode);
                int err = json.optInt("error_code");
                if (err == 0) {
                    final String datalist=json.optString("datalist");
                    if (!TextUtils.isEmpty(datalist)){
                        packageTypes =JSON.parseArray(datalist,PreciseInfo.class);           //获取所有的包装类型
                        if (packageTypes != null && packageTypes.size() > 0){
                            speak(0);
                            // A scanned key matching exactly one type fills the field directly. A
                            // null key or several matches opens the spinner.
                            if (packageName!=null && packageTypes.size() <= 1){
                                scanAble = false;
                                edt_package.setText(packageTypes.get(0).getValue());

                                if (!TextUtils.isEmpty(tradeno)){
                                    // Once an order is located, the package weight is added to the
                                    // estimate, and in 估算重量 mode the weight field and postage are
                                    // refreshed too.
                                    estimateweight= Util.removeZero(Util.doubleAdd(estimateweight,packageTypes.get(0).getWeight())+"");
                                    tv_estimated_weight.setText(Util.removeZero(estimateweight));

                                    if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("估算重量")){
                                        edit_packageweight.setText(Util.removeZero(Util.doubleAdd(goodsTotalWeight,packageTypes.get(0).getWeight())+""));

                                        if (PreferenceUtils.getPrefString(mContext,"package_post_price_select","自动计算").equals("自动计算")){
                                            getPostPrice(tradeno,edit_packageweight.getText().toString(),estimateweight);
                                          }
                                       }

                                 }


                                if(PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("记住选择")){
                                    PreferenceUtils.setPrefString(mContext,"PackgeName",packageTypes.get(0).getValue());            //将选中的包装类型存起来
                                    PreferenceUtils.setPrefString(mContext,"PACKAGE_SELECT_WEIGHT",packageTypes.get(0).getWeight());
                                }
                            } else {
                                showSpinWindow();
                             }

                            // In scan-select mode the package scan was the step the order flow was
                            // waiting for, so it continues with the weight step.
                            if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("扫码选择")){
                                WeightRequestFocus();
                             }

                        } else {
                            speak(2);
                            CustomToast.showToast(mContext, "该包装不存在");
                        }
                    } else {
                        speak(2);
                        CustomToast.showToast(mContext, "该包装不存在");
                    }
                } else {
                    speak(2);
                    CustomToast.showToast(mContext, json.optString("error_info"));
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
     * Continues the order flow after a package scan. It starts the same weight-mode steps as
     * subOrderNumber and prices tradeno when no further input is needed.
     */
    private void WeightRequestFocus(){
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入")) {
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);
            et_barcode.setText("");
            if (!PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                btn_sure.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
            weightFlag = true;
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);

            if (TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {

                Intent intent = new Intent(this, SearchDeviceActivity.class);
                startActivityForResult(intent, 1);
            } else {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, 99);
                    CustomToast.showToast(mContext, "请先打开蓝牙");
                } else {

                    BluetoothUtil.getInstance().connect();
                    String tip = "蓝牙连接中...";
                    if (BluetoothUtil.getInstance().socket != null && BluetoothUtil.getInstance().socket.isConnected()) {
                        tip = "数据获取中...";
                    }
                    blueTooth_dialog = DialogUtil.showDialog(mContext, tip, true);
                    if (blueTooth_dialog != null) {
                        blueTooth_dialog.show();
                    }
                }
            }
            return;
        }
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                if (TextUtils.isEmpty(edit_packageweight.getText().toString())){
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    et_barcode.setText("");
                    return;
                }

            } else {
                if (TextUtils.isEmpty(edit_packageweight.getText().toString())){
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    et_barcode.setText("");
                    return;
                }
                btn_sure.setVisibility(View.VISIBLE);
            }


        }else{
            clear();
        }
        priceAndWeightVerify(tradeno,edit_packageweight.getText().toString(),tv_postprice.getText().toString());
        et_barcode.setText("");
    }
    /**
     * Freezes the located order by trade id. Success closes the refund notice and resets the
     * screen; network failures are not reported.
     */
    private void FreezeOrderRequst(){
        HashMap<String, String> par = HttpUtil.getBasicMap(this);
        par.put("method", "wdgj.com.freeze.order");
        par.put("Trade_ID", tradeid);
        par.put("Content", "冻结:退款");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(par);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    // Handler code 103 repeats the freeze after logging in again.
                    LoginOutUtil.logout(mContext, mHandler, 103, null);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "冻结成功");
                    if (!isDestroyed()){
                        if (refurnDialog != null && refurnDialog.isShowing()) {
                            refurnDialog.cancel();
                         }
                    }
                     reset();
                } else {
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                 }
             }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
             }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
             }

        });

    }

    private boolean isContainChinese(String str){


        // Matches any character in the basic CJK range U+4E00 to U+9FA5. For example, "纸箱01"
        // contains one and "BX01" does not.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");

        Matcher m = p.matcher(str);

        if (m.find()) {

            return true;

        }

        return false;

    }

    /**
     * Asks the server whether the id was printed before. Note the parameter named tradeno is sent
     * as SearchType, and id is sent as tradeno. printOrderBean is stored first so the reprint
     * dialog can print the same job.
     */
    private void VerifyPrintingRepeat(final String id, String tradeno, final int printType, final int orderType) {
        if (verifyPrintDialog == null){
            verifyPrintDialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        } else {
            if (!verifyPrintDialog.isShowing() && !isFinishing()) {
                verifyPrintDialog.show();
            }
        }
        HashMap<String, String> par= HttpUtil.getBasicMap(mContext);
        par.put("method", "wdgj.pda.wellen.isprint");
        par.put("SearchType",tradeno);
        par.put("tradeno", id);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(par);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                printOrderBean = new PostPlayPrintBean(id, printType, orderType);
                int errorCode = response.optInt("error_code");
                if (verifyPrintDialog != null){
                    verifyPrintDialog.cancel();
                }
                // Code 1 means already printed. If error_info is "1" with order type 1, or "2"
                // with order type 2, it prints directly; otherwise the password dialog opens with
                // the password list from datalist.
                if (errorCode == 1) {
                    String data = response.optString("datalist");
                    String errorInfo = response.optString("error_info");
                    if (errorInfo.equals("1") && orderType == 1 || errorInfo.equals("2") && orderType == 2) {
                        Util.getInstance().print(id, printType, orderType);
                    } else {
                        showMyDialog(data);
                     }
                } else if (errorCode == -1) {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                } else {
                    // Any code other than 1 and -1 prints without asking.
                    Util.getInstance().print(id, printType, orderType);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (verifyPrintDialog != null){
                    verifyPrintDialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (verifyPrintDialog != null){
                    verifyPrintDialog.cancel();
                }
                speak(2);

            }
        });
    }
    // 发货包裹弹框重新打印弹框



    private void showMyDialog(String psw) {

        // Password entry is required unless the list is missing, both passwords are empty, or the
        // password for this order type (index 0 for type 1, index 1 for type 2) is empty.
        printInputPassword = true;

        final List<PrinterPasswordBean> list = JSON.parseArray(psw, PrinterPasswordBean.class);
        printPasswords = list;
        if (list == null || TextUtils.isEmpty(list.get(0).getValue()) && TextUtils.isEmpty(list.get(1).getValue()) || printOrderBean != null && printOrderBean.getOrderType() == 1 && TextUtils.isEmpty(list.get(0).getValue()) ||
                printOrderBean != null && printOrderBean.getOrderType() == 2 && TextUtils.isEmpty(list.get(1).getValue())) {
            printInputPassword = false;
        }


        // The dialog and its listeners are built once and reused; the check in tv_sure reads the
        // list stored on the latest call.
        if (printDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_bind_van, null);
            et_print_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            // The input is masked, and the hint asks for the reprint password.
            et_print_barcode.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_wave_code.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");


            TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);


            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printDialog.dismiss();
                }
            });
            TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
            tv_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean printAllowed = true;
                    if (printInputPassword) {
                        String pswStr = et_print_barcode.getText().toString();
                        if (!TextUtils.isEmpty(pswStr)) {
                            // The password must match the one for the order type (type 3 accepts either)
                            if (!(printOrderBean != null && printOrderBean.getOrderType() == 1 && pswStr.equals(printPasswords.get(0).getValue()))
                                    && !(printOrderBean != null && printOrderBean.getOrderType() == 2 && pswStr.equals(printPasswords.get(1).getValue()))
                                    && !(printOrderBean != null && printOrderBean.getOrderType() == 3 && (pswStr.equals(printPasswords.get(0).getValue()) || pswStr.equals(printPasswords.get(1).getValue())))) {
                                CustomToast.showToast(mContext, "密码错误!");
                                printAllowed = false;
                                speak(2);
                            }

                        } else {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return;
                        }
                    }
                    // The field is emptied after every attempt, so a wrong password has to be
                    // typed again.
                    et_print_barcode.setText("");

                    if (printAllowed) {
                        printDialog.dismiss();
                        Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(), printOrderBean.getOrderType());
                    }
                }
            });
            builder.setView(view);
            printDialog = builder.create();
        }

        // The password panel is shown or hidden on each call, because the dialog itself is reused.
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        if (!isFinishing()) {
            printDialog.show();
        }
    }


    /**
     * Receives scale broadcasts. Any broadcast dismisses the waiting dialog and clears the
     * barcode; a weight message is only used while weightFlag is set.
     */
    private class MyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (blueTooth_dialog != null) {
                if (blueTooth_dialog.isShowing()) {
                    blueTooth_dialog.cancel();
                }
            }
            clear();
            if (intent.getAction().equals(BluetoothUtil.BLUETOOTH_DISCONNECT)) {
                CustomToast.showToast(mContext, "蓝牙连接失败");
                // After a disconnect, BluetoothUtil's state is cleared so the next request
                // connects again.
                BluetoothUtil.getInstance().clear();
            } else {
                if (weightFlag) {
                    weightFlag = false;
                    String jsonStr = intent.getStringExtra("bluetooth_msg");
                    if (TextUtils.isEmpty(jsonStr)) {
                        speak(2);
                        CustomToast.showToast(mContext, "没有接收到数据");
                        return;
                    }
                    // Strips the unit and sign before parsing. For example, "+ 1.250kg" becomes "+
                    // 1.250", then "1.250", which gives 1250.00.
                    if (jsonStr.replace("\\s", "").contains("kg")) {
                        jsonStr = jsonStr.substring(0, jsonStr.lastIndexOf("kg"));
                    }
                    if (jsonStr.contains("+")) {
                        jsonStr = jsonStr.replace("+", "");
                        jsonStr = jsonStr.trim();
                    }
                    if (!Util.isNumeric(jsonStr)) {
                        speak(2);
                        CustomToast.showToast(mContext, String.format(getResources().getString(R.string.blooth_data_error), jsonStr));
                        return;
                    }

                    // The reading is multiplied by 1000 and kept as scaleWeight, which
                    // getPostPrice and goodsPostConfirm use in place of the field text.
                    Float scaledWeight = Float.valueOf(jsonStr) * 1000;

                    DecimalFormat decimalFormat = new DecimalFormat("##0.00");
                    scaleWeight = decimalFormat.format(scaledWeight);
                    edit_packageweight.setText(scaleWeight);

                    CustomToast.showToast(mContext, "数据获取成功");
                    // A positive weight goes straight to pricing; zero or less needs confirmation
                    // through showWeightZeroDialog.
                    if (!TextUtils.isEmpty(jsonStr) && scaledWeight > 0) {
                        priceAndWeightVerify(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
                    } else {
                        speak(2);
                        showWeightZeroDialog();
                    }
                }
            }
        }
    }


    private String getCurrentDate() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(date);
        return today;
    }

    /**
     * The saved count is restored only when the saved date is today. With no saved date, today is
     * assumed and the saved count (default 0) is used; a date that cannot be parsed gives 0.
     */
    private void setPackageCount() {
        Date date = new Date();
        String pakagePostDate = PreferenceUtils.getPrefString(mContext, "packagePostDate", getCurrentDate());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            if (sdf.parse(sdf.format(date)).getTime() != sdf.parse(pakagePostDate).getTime()) {
                packageNum = 0;
            } else {
                packageNum = PreferenceUtils.getPrefInt(mContext, "packagePostNum", 0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            packageNum = 0;
        }


        tv_package_num.setText("发货包裹数：" + packageNum);
    }

    /**
     * Dispatches pricing. A single order is priced when postage is automatic, weight-checked when
     * posting is automatic, and otherwise waits for the button. A batch ignores the arguments and
     * continues planPriceOrJudgeWeight when posting is automatic.
     */
    private void priceAndWeightVerify(String tradeno, String weight, String postPrice) {
        if (!waveOrBatch) {//不是波次发货
            if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                getPostPrice(tradeno, weight, estimateweight);
            } else {
                if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                    if (!TextUtils.isEmpty(tradeno)) {
                        verifyWeight(tradeno, weight, postPrice, estimateweight);
                    } else {
                        CustomToast.showToast(mContext, "单号不能为空!");
                    }
                } else {
                    btn_sure.setVisibility(View.VISIBLE);
                }
            }
        } else {//波次发货
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                planPriceOrJudgeWeight();
            } else {
                btn_sure.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the input steps for a batch. In scan-select mode it only focuses the package field,
     * and the package scan continues through WeightRequestFocus. The other modes wait for input or
     * go on to the order walk.
     */
    private void verifyWeightType() {
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
            edit_packageweight.setText(packageweight);
            rl_weight.setVisibility(View.GONE);
            rl_postprice.setVisibility(View.GONE);
        }

        if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择")) {
            edt_package.requestFocus();
        } else {

            if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入")) {
                edit_packageweight.requestFocus();
                edit_packageweight.setEnabled(true);
                et_barcode.setText("");
                if (!PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                    btn_sure.setVisibility(View.VISIBLE);
                }
                return;
            } else {

                if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
                    weightFlag = true;
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    if (TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                        Intent serverIntent = new Intent(this, SearchDeviceActivity.class);
                        startActivityForResult(serverIntent, 1);
                    } else {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent mIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(mIntent, 99);
                            CustomToast.showToast(mContext, "请先打开蓝牙");
                            return;
                        }
                        BluetoothUtil.getInstance().connect();
                        String msg = "蓝牙连接中...";
                        if (BluetoothUtil.socket != null) {
                            if (BluetoothUtil.socket.isConnected() == true) {
                                msg = "数据获取中...";
                            }
                        }
                        blueTooth_dialog = DialogUtil.showDialog(mContext, msg, true);
                        if (blueTooth_dialog != null) {
                            blueTooth_dialog.show();
                        }
                    }
                    return;
                } else {
                    if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
                        if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                            if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                                edit_packageweight.requestFocus();
                                edit_packageweight.setEnabled(true);
                                et_barcode.setText("");
                                return;
                            }
                        } else {
                            btn_sure.setVisibility(View.VISIBLE);
                            if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                                edit_packageweight.requestFocus();
                                edit_packageweight.setEnabled(true);
                                et_barcode.setText("");
                                return;
                            }
                        }
                    } else {
                        clear();
                    }

                }

            }
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                // The nulls are harmless because waveOrBatch is true here, so priceAndWeightVerify
                // goes straight to planPriceOrJudgeWeight.
                priceAndWeightVerify(null, null, tv_postprice.getText().toString());
            } else {
                et_barcode.setText("");
                btn_sure.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setProgressBar(int orderNum) {

        // Percentage of successful orders, rounded. For example, 3 of 8 gives 37.5, which rounds
        // to 38.
        int count = Math.round(Float.valueOf(String.valueOf(postSucessNum)) / Float.valueOf(String.valueOf(orderNum)) * 100);

        pb_progress.setProgress(count)
                .setProgressListener(new ProductProgressBar.ProgressListener() {
                    @Override
                    public void currentProgressListener(float currentProgress) {
                        Log.e("allen", "currentProgressListener: " + currentProgress);
                    }
                });
    }


    @TargetApi(17)
    private void showPostResult() {
        // Callbacks can finish the batch after the activity is gone, so no dialog is built then.
        if (!isDestroyed()) {
            StringBuffer stringBuffer = new StringBuffer();
            if (postFialOrder.size() > 0 && mOrders != null && mOrders.size() > 0) {
                // Failed trade numbers are matched back to their positions, using print positions
                // for summary batches and wave positions otherwise.
                for (String tradeNo : postFialOrder) {
                    for (TradeBean tradeBean : mOrders) {
                        if (tradeNo.equals(tradeBean.getTradeno())) {
                            String pos = "";
                            if ("1".equals(orderType)) {
                                pos = tradeBean.getPrintpos();
                            } else {
                                pos = tradeBean.getWaveorderpos();
                            }
                            stringBuffer.append("[").append(pos).append("]");

                        }
                    }
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示");
            // Failures are counted as orders minus successes. For example, 10 orders with 7
            // successes reports 3 failures. OK resets the screen for the next scan.
            builder.setMessage("成功" + postSucessNum + "单,失败" + (mOrders.size() - postSucessNum) + "单。序号" + stringBuffer.toString() + "的订单状态异常，发货失败。")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            reset();
                        }
                    });

            if (!isDestroyed()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }


    }

    /**
     * Cuts a list into groups of groupSize, with a shorter last group. For example, 7 orders in
     * groups of 3 give sizes 3, 3 and 1. Each group is a subList view of the given list; an empty
     * list or a size below 1 gives null.
     */
    private static List<List<TradeBean>> splitList(List<TradeBean> list, int groupSize) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        if (groupSize < 1) {
            return null;
        }

        int length = list.size();
        // 计算可以分成多少组
        int num = (length / groupSize);
        List<List<TradeBean>> newList = new ArrayList<List<TradeBean>>();
        for (int index = 0; index < num; index++) {
            // 开始位置
            int fromIndex = index * groupSize;
            // 结束位置
            int toIndex = (index + 1) * groupSize;
            List<TradeBean> cutList = list.subList(fromIndex, toIndex);
            newList.add(cutList);
        }
        int remainder = (length % groupSize);
        if (remainder != 0) {
            int fromIndex = num * groupSize;
            int toIndex = length;
            List<TradeBean> cutList = list.subList(fromIndex, toIndex);
            newList.add(cutList);
        }
        return newList;
    }


    /**
     * Appends a time-stamped scanned code to a log file in the external download folder. Once the
     * file is over 512000 bytes (500 × 1024), it is deleted and started again. Write errors are
     * only printed.
     */
    private void writeData(String tradeNo) {

        String sdPath = Environment.getExternalStorageDirectory() + "/";
        String downloadPath = sdPath + "download";
        File file = new File(downloadPath, "发货扫描日志.txt");
        long fileLength = file.length();
        if (fileLength > 500 * 1024) {
            file.delete();
            file = new File(downloadPath, "发货扫描日志.txt");
        }
        FileWriter fw = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = df.format(new Date());
            fw = new FileWriter(downloadPath + "/发货扫描日志.txt", true);
            fw.write(date + ",单号==" + tradeNo + "\r\n");
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rotation as writeData, for the exception log. The first argument is the label and the
     * second the number, written as "time,label==number".
     */
    private void writeData2(String tradeNo, String data) {

        String sdPath = Environment.getExternalStorageDirectory() + "/";
        String downloadPath = sdPath + "download";
        File file = new File(downloadPath, "发货异常订单.txt");
        long fileLength = file.length();
        if (fileLength > 500 * 1024) {
            file.delete();
            file = new File(downloadPath, "发货异常订单.txt");
        }
        FileWriter fw = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = df.format(new Date());
            fw = new FileWriter(downloadPath + "/发货异常订单.txt", true);
            fw.write(date + "," + tradeNo + "==" + data + "\r\n");
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only reached for statuses other than 5 and 13. Codes above 11, and 5 itself, give an empty
     * label.
     */
    private String getOrderStatus(int orderstatus) {
        String status = "";
        switch (orderstatus) {
            case 0: {
                status = "被取消";
                break;
            }
            case 1: {
                status = "等待单";
                break;
            }
            case 2: {
                status = "待审核";
                break;
            }
            case 3: {
                status = "预订单";
                break;
            }
            case 4: {
                status = "待结算";
                break;
            }
            case 5: {
                status = "";
                break;
            }
            case 6: {
                status = "生产等待";
                break;
            }
            case 7: {
                status = "待发货";
                break;
            }
            case 8: {
                status = "发货在途";
                break;
            }
            case 9: {
                status = "代销发货";
                break;
            }
            case 10: {
                status = "委外发货";
                break;
            }
            case 11: {
                status = "已完成";
                break;
            }
        }


        return status;
    }
}

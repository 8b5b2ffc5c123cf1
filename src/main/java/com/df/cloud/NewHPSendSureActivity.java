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

/**
 * 发货确认包裹称重
 */
public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private ImageView iv_package;
    private ScanEditText edit_packageweight, edt_package;
    private TextView tv_list, tv_picker, tv_packager, tv_postprice, tv_clear_count;
    private Button btn_sure;
    private String goodsTotalWeight;
    private String mBarCode;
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
    private String printOpp;
    private PackageAdapter mAdapter;
    private boolean scanVoice;//扫单声音提示开关(默认关闭)
    private boolean package_print;
    private boolean logsticVoice;//物流单声音语音提示
    private boolean detect_ignore_shipped; //识别物流单忽略已发货面单开关(默认关闭)
    private int sound_type;

    private NewHPSendSureActivity.MyBroadcast myBroadcast;

    private Dialog weightZeroDialog;//包裹称重为0警告
    private ProgressDialog refreshEstimatedWeightDialog;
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
    private int bWeightChkNew;
    private int weightChkType;
    private double weightChkOffSetBeginNew;
    private double weightChkOffSetEndNew;
    private String tradeno;
    private String tradeid;
    private String waveid;
    private String orderType;
    private String price;
    private String estimateweight;
    /**
     * The weight from the electronic scale, scaled by 1000 and kept to two decimals.
     */
    private String w;//电子秤称得的重量
    private boolean showPostPrice;
    private boolean waveOrBatch;
    private PostPlayPrintBean printOrderBean;

    private ProgressDialog blueTooth_dialog;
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
    private boolean addLogisticsPackages = false;
    private TextView top_btn_right;

    private List<TradeGoods> mGoods = new ArrayList<>();
    private List<GoodsPicker> pickers = new ArrayList<>();
    private List<GoodsPicker> packagers = new ArrayList<>();
    private List<PreciseInfo> packageTypes = new ArrayList<>();
    private List<TradeBean> mOrders = new ArrayList<>();
    private int type = 1;
    private int packageNum = 0;

    /**
     * Bound to the main looper, so the queued lookups run on the UI thread. 100 reloads the order
     * and 101 reloads pickers for the current type.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getOrderInfo();
                    break;
                case 101:
                    getpicker(type);
                    break;
                default:
                    break;
            }
        }
    };

    private boolean weightFlag = false;
    /**
     * Cleared elsewhere to make the package field ignore one scan. The package scan listener sets
     * it back to true.
     */
    private boolean scanAble = true;
    /**
     * Gates order lookups from the barcode scanner only.
     */
    private boolean scanOrderAble = true;
    private int postNum = 0;
    private int postedTotalNum = 0;
    private int postSucessNum = 0;
    private List<String> postFialOrder = new ArrayList<>();
    /**
     * Maps an order to its weight.
     */
    private HashMap<String, String> orderWeightMap = new HashMap<>();
    private String orderTag = "";

    public static boolean postFlag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveringgoods);
        mContext = this;
        // Views must exist before initDefaultData writes into them. setPackageCount runs last,
        // after the preferences are read.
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
        adapter = new GoodsPickerAdapter(mContext, pickers);

        initBroadcast();

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBarCode = et_barcode.getText().toString();
                // Same sound_type rule as the scan listener. This path uses the unfiltered text
                // and does not check scanOrderAble.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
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
                // Only the Done action submits. Returning false on empty input lets the keyboard
                // handle the key as usual and keeps the field open.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(edit_packageweight.getText())) {
                        CustomToast.showToast(mContext, "请输入包裹重量");
                        return false;
                    } else {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  //隐藏键盘
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        // The barcode box is cleared before verification, so the next scan starts
                        // empty.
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
                // mLastBarCode is set only while it is empty. Every later code is compared against
                // that first stored code: the same code gives sound_type 0, a different one gives
                // 1.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                    }
                }
                // sound_type is decided on the raw text. The lookup uses the filtered code and
                // runs only while scanOrderAble allows order scans.
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                if (!TextUtils.isEmpty(mBarCode)) {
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
                // When scanAble is false, this scan is swallowed and the flag is re-armed, so only
                // the next scan looks up a package.
                if (!scanAble) {
                    scanAble = true;
                } else {
                    // Package lookup runs only when package selection is not set to "忽略". The
                    // field is cleared first so the next scan starts from an empty box.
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

        // Permission switches. With lable_error_code at its default of 1, both features stay on
        // whatever id_list holds. Otherwise "980" in the list hides the post price, and a missing
        // "2088" turns off adding logistics packages. For example, errorCode 0 and id_list
        // "980,2088" gives showPostPrice false and addLogisticsPackages true. An empty id_list
        // splits to a single empty entry, so neither id matches.
        List<String> idList = Arrays.asList(PreferenceUtils.getPrefString(mContext, "id_list", "").split(","));
        int errorCode = PreferenceUtils.getPrefInt(mContext, "lable_error_code", 1);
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
                        dialog.dismiss();
                        // The on-screen count, the stored packagePostNum and packageNum are all
                        // reset. Without resetting packageNum, onDestroy would write the old count
                        // back.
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
        // Saves the shipped package count and the current date for the next session.
        PreferenceUtils.setPrefInt(mContext, "packagePostNum", packageNum);
        PreferenceUtils.setPrefString(mContext, "packagePostDate", getCurrentDate());
        // Matches the registration done in initBroadcast during onCreate.
        unregisterReceiver(myBroadcast);
        BluetoothUtil.getInstance().clear();
    }

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        myBroadcast = new NewHPSendSureActivity.MyBroadcast();
        filter.addAction(BluetoothUtil.BLUETOOTH_DISCONNECT);
        filter.addAction(BluetoothUtil.BLUETOOTH_WEIGHT);
        registerReceiver(myBroadcast, filter);
    }

    private void showWeightZeroDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("包裹重量为0，确定继续？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming a zero weight runs the same verification as a normal submit.
                        dialog.dismiss();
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


    private void initDefaultData() {
        printOpp = PreferenceUtils.getPrefString(mContext, "post_print_opp", "不打印");
        rl_weight.setVisibility(View.VISIBLE);
        rl_postprice.setVisibility(View.VISIBLE);

        // A picker or packager set to "忽略" makes its row unclickable, so no selection list can
        // open.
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

        // Every branch reads package_weight_select with the default "手工输入". Only manual input and
        // fixed weight leave the field editable. Any unrecognised value disables and empties it.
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
            // For wave or batch orders using the referenced or estimated weight, the weight and
            // post price rows are hidden.
            if (waveOrBatch) {
                rl_weight.setVisibility(View.GONE);
                rl_postprice.setVisibility(View.GONE);
            }
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("估算重量")) {
            edit_packageweight.setEnabled(false);
            edit_packageweight.clearFocus();
            if (!TextUtils.isEmpty(goodsTotalWeight)) {
                String packageSelectWeight = PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT_WEIGHT", "");
                // In estimated-weight mode, the remembered package weight is added to the goods
                // weight only when package selection is "记住选择" and a package weight is stored.
                // Otherwise the goods weight is shown alone.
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
            if (!TextUtils.isEmpty(w)) {
                edit_packageweight.setText(w);
            } else {
                edit_packageweight.setText("");
            }
        } else {
            edit_packageweight.setEnabled(false);
            edit_packageweight.clearFocus();
            edit_packageweight.setText("");
        }

        // "忽略" disables package entry. "扫码选择" leaves the box empty for scanning. Any other mode
        // shows the remembered PackgeName.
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

        // With automatic posting on, the confirm button is hidden.
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
            btn_sure.setVisibility(View.GONE);
        } else {
            btn_sure.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 99 opens device search. Result 1 carries a scale weight. Result 13 reloads the
        // settings and then resets the screen.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            startActivity(new Intent(NewHPSendSureActivity.this, SearchDeviceActivity.class));
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String M_earwith = data.getStringExtra("package_weight1");// 获取结果
            Float weight3;
            // The scale result is multiplied by 1000 and kept to two decimals in w. For example,
            // "1.25" becomes "1250.00". w is assigned before the zero check, so it holds the
            // reading even when the reading is rejected.
            weight3 = Float.valueOf(M_earwith) * 1000;
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            w = decimalFormat.format(weight3);
            // A reading of zero or less means nothing is on the scale, so verification is not
            // started.
            if (TextUtils.isEmpty(M_earwith) || weight3 <= 0) {
                CustomToast.showToast(mContext, "请把包裹放在蓝牙电子称上");
            } else {
                priceAndWeightVerify(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
            }
        }
        if (requestCode == 13 && resultCode == RESULT_OK) {
            // Settings are reapplied before reset so the reset sees the new modes.
            initDefaultData();
            reset();
        }
    }


}

/*
 * Drives a shipment-confirmation screen. A scanned order or logistics barcode is looked up by
 * getOrderInfo and checked for refunds by getRefund. The package is then weighed according to the
 * "package_weight_select" preference, optionally priced by getPostPrice, compared with the
 * server's estimated weight in verifyWeight and finally confirmed by goodsPostConfirm. Each step
 * is an asynchronous RestClient post whose success callback starts the next one, so order state
 * lives in fields such as tradeno, tradeid, waveid, packageweight, estimateweight and scaleWeight
 * that earlier responses fill and later steps read. Preferences are re-read at every branch, and
 * scale readings arrive through MyBroadcast. Login expiry passes LoginOutUtil a message code that
 * mHandler maps back to the failed request.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.adapter.PackageAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HPSendSureActivity extends BaseActivity implements OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Public and static, so code outside this class can set it. getRefund clears it at the start
     * of every refund check. It sets it only after the "定位订单后打印" option has sent the order to
     * VerifyPrintingRepeat instead of the weighing flow.
     */
    public static boolean postFlag = false;
    private TextView tv_des, tv_des2, tv_des3;
    private TextView tv_list;
    private TextView tv_postprice;
    private TextView tv_picker;
    private TextView tv_packager;
    private TextView tv_sure, tv_sure_v;
    private TextView tv_cancle,tv_cancle_v;
    private TextView tv_package_num;
    private Button btn_sure;

    private Context mContext;
    private ScanEditText et_barcode;
    private ScanEditText edit_packageweight;
    private ImageView iv_camera;
    private ProgressDialog mPD_dialog, blueTooth_dialog, sendDialog;
    /**
     * Barcode of the current lookup, sent as TradeNO by getOrderInfo. It also labels the list
     * header and the weight-deviation warning, so it keeps the scan even after the input field is
     * emptied.
     */
    private String mBarCode;
    /**
     * Previous barcode, used only to choose sound_type. reset clears it, so the first scan after a
     * finished shipment counts as new.
     */
    private String mLastBarCode = "";
    private Dialog refurnDialog, noticeDialog, printDialog, VerifyDialog;
    private View view, noticeView, verifyView;
    private Dialog thisDialog;
    private ListView lv_pick;
    private List<TradeGoods> mOrders = new ArrayList<TradeGoods>();
    private List<GoodsPicker> pickers = new ArrayList<GoodsPicker>();
    private List<GoodsPicker> packagers = new ArrayList<GoodsPicker>();
    private List<PreciseInfo> packageTypes = new ArrayList<>();
    private AlertDialog.Builder builder;
    private AlertDialog.Builder pBuilder;
    private AlertDialog.Builder vBuilder;
    private GoodsPickerAdapter adapter;
    private RelativeLayout rl_pick;
    private RelativeLayout rl_packager;
    private LinearLayout rl_pack_parent;
    private TextView tv_clear_count;
    private ScanEditText edt_package;
    private PackageAdapter mAdapter;
    private SpinerPopWindow mSpinerPopWindow;
    private ImageView iv_package;
    /**
     * Chooses which operator list the picker dialog shows and where a tapped name is stored: 1 for
     * pickers, any other value for packagers. The handler retry for code 101 uses the value
     * current at retry time.
     */
    private int type = 1;
    /**
     * Goods weight from the order lookup. It is written into the weight field only in "引用货重" mode.
     */
    private String packageweight;
    /**
     * Order id from the lookup, used by the print check and by the delete and freeze requests.
     * tradeno drives the refund, price and confirm requests instead.
     */
    private String tradeid;
    private String tradeno;
    /**
     * A non-empty waveid makes the refund notice's cancel button delete the wave order instead of
     * freezing the order.
     */
    private String waveid;
    /**
     * Last postage text from the server, taken from the error_info field of the price and confirm
     * responses.
     */
    private String price;
    private MyBroadcast myBroadcast;
    /**
     * Scale reading after the ×1000 scaling, formatted with two decimals. In "电子秤自动称重" mode the
     * price and confirm requests send this value rather than the field text.
     */
    private String scaleWeight;
    /**
     * Set just before a Bluetooth connect. MyBroadcast handles a weight broadcast only while this
     * is set and clears it on the first one, so later readings are ignored until the flow sets it
     * again.
     */
    private boolean weightFlag = false;
    /**
     * One-shot guard for the package field. getPackageInfo sets it to false before writing a
     * matched name into edt_package, and the next onScan call only sets it back to true and
     * returns without a lookup.
     */
    private boolean scanAble = true;
    /**
     * 0 when the barcode repeats the previous one or is the first, 1 when it differs. getRefund
     * passes it to speak on success when voice prompts are off.
     */
    private int sound_type;
    /**
     * Chooses between the word form and the numeric form of speak at most outcomes. Several
     * failure paths call speak(2) whatever this is.
     */
    private boolean scanVoice;
    /**
     * Print option read from preferences. Only "定位订单后打印" changes the flow, in getRefund.
     */
    private String printOpp;
    /**
     * Order held for the repeat-print dialog. VerifyPrintingRepeat creates it before the dialog
     * can appear, and the dialog's confirm button reads it.
     */
    private PostPlayPrintBean printOrderBean;
    /**
     * Whether the repeat-print dialog asks for a password. It is recomputed on every
     * showMyDialog(String) call.
     */
    private boolean printInputPassword;
    private List<PrinterPasswordBean> printPasswordList;
    private ScanEditText et_print_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * Packages shipped today. It goes up by one per successful confirmation and is saved together
     * with the date in onDestroy.
     */
    private int packageNum = 0;
    /**
     * Message codes are the retry targets handed to LoginOutUtil.logout. 100 reruns getOrderInfo,
     * 101 reruns getpicker with the current type, 99 reruns getPostPrice, 200 reruns getRefund,
     * 102 reruns deleOrderRequst and 103 FreezeOrderRequst.
     * Any other code passed to logout, such as 105, has no case here and repeats nothing.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getOrderInfo();
                    break;
                case 101:
                    getpicker(type);
                    break;
                case 99:
                    getPostPrice(tradeno);
                    break;
                case 102:
                    deleOrderRequst();
                    break;
                case 103:
                    FreezeOrderRequst();
                    break;
                case 200:
                    getRefund(tradeno);
                default:
                    break;
            }

        }
    };
    /**
     * Estimated order weight from the lookup; verifyWeight measures the deviation against it.
     */
    private String estimateweight;
    /**
     * Allowed deviation from the lookup. A plain number is an absolute limit and a value ending in
     * "%" is a percentage of the estimate. An empty value, or one starting with "%", turns the
     * test off.
     */
    private String deviateweight;
    /**
     * Warning level for an over-limit deviation. "0" opens a confirmation dialog; any other value
     * only shows a toast and posts anyway.
     */
    private String warntype;
    /**
     * False while a refund notice, post-error or weight-warning dialog is open, so the scanner
     * listener starts no lookup. A dialog button or reset sets it back to true.
     */
    private boolean scanOrderAble = true;
  
    /**
     * Views are bound before initDefaultData reads preferences into them. setPackageCount runs
     * last because it writes to tv_package_num.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveringgoods);
        mContext = this;
        initView();
        initTitle();
        initDefaultData();
        Util.setModuleUseNum("发货确认");

        printOpp = PreferenceUtils.getPrefString(mContext, "post_print_opp", "不打印");
        scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);
        
        // Restores today's count, or zero if the stored date belongs to another day.
        setPackageCount();
    }

    /**
     * Binds the views, registers the Bluetooth receiver and attaches the barcode, weight, package
     * and counter listeners.
     */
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
        btn_sure.setOnClickListener(this);
        findViewById(R.id.rl_pick).setOnClickListener(this);
        findViewById(R.id.rl_package).setOnClickListener(this);
        rl_pack_parent = (LinearLayout) findViewById(R.id.rl_pack_parent);
        edt_package = (ScanEditText) findViewById(R.id.edt_package);
        rl_pack_parent.setVisibility(View.VISIBLE);
        iv_package = (ImageView) findViewById(R.id.iv_package);
        iv_package.setOnClickListener(this);
        // The adapter starts on the pickers list. getpicker and the row clicks swap its list with
        // setList before each display.
        adapter = new GoodsPickerAdapter(mContext, pickers);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        initBroadcast();
        //判断上次扫码的条码是否与本次相同
        iv_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sound choice, for example: a first scan "A" with no previous barcode gives 0,
                // "A" again gives 0, and then "B" gives 1 and becomes the new previous barcode.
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
                // This camera-button path sends the field text unfiltered and does not check
                // scanOrderAble, unlike the scanner listener below.
                if (!TextUtils.isEmpty(mBarCode)) {
                    getOrderInfo();
                }
            }
        });
        edit_packageweight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action is handled; returning false for other actions leaves them
                // to the default editor behaviour.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	// An empty weight stops here with a toast and leaves the keyboard open.
                	if(TextUtils.isEmpty(edit_packageweight.getText())){
                		CustomToast.showToast(mContext, "请输入包裹重量");	
                		return false;
                	}
                    ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The same three-way step follows every weight source. With automatic pricing,
                    // getPostPrice runs and then posts or shows the button. Otherwise auto-post
                    // verifies the weight directly, and without auto-post the confirm button is
                    // shown.
                    if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                        getPostPrice(tradeno);
                    } else {
                        if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                            if (!TextUtils.isEmpty(tradeno)) {
                                verifyWeight(tradeno);
                            }
                        } else {
                            btn_sure.setVisibility(View.VISIBLE);
                        }
                    }
                    // Empties the barcode field once the weight is accepted, so the next scan
                    // starts clean.
                    et_barcode.setText("");
                    return true;
                }
                return false;
            }
        });

        // Hardware-scan path for order barcodes.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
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
                // Filtering runs after the sound comparison, so sound_type compares the raw field
                // text while the lookup uses the filtered code.
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                // Scans are dropped while a blocking dialog has cleared scanOrderAble.
                if (!TextUtils.isEmpty(mBarCode) && scanOrderAble) {
                    getOrderInfo();
                }
                // Always returns false to the ScanEditText callback.
                return false;
            }
        });

        // Package-barcode scans; only "扫码选择" mode starts a lookup.
        edt_package.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = edt_package.getText().toString();
                // An empty field, or the single scan after a programmatic fill, sets scanAble back
                // to true and stops here.
                if (!scanAble || TextUtils.isEmpty(barcode)) {
                    scanAble = true;
                    return false;
                }
                if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择")) {
                    // The field is emptied before the request, and getPackageInfo fills it with
                    // the matched package name.
                    edt_package.setText("");
                    getPackageInfo(barcode);
                }
                return false;
            }
        });

        // Resets today's counter in memory and in preferences at once, not only in onDestroy.
        tv_clear_count.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_package_num.setText("发货包裹数：0");
                PreferenceUtils.setPrefInt(mContext, "packagePostNum", 0);
                packageNum = 0;
                CustomToast.showToast(mContext, "清除成功！");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * The count is saved with today's date so that setPackageCount can discard it on another day.
     * The receiver registered in initBroadcast is released, and BluetoothUtil's clear is called.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceUtils.setPrefInt(mContext, "packagePostNum", packageNum);
        PreferenceUtils.setPrefString(mContext, "packagePostDate", getCurrentDate());
        unregisterReceiver(myBroadcast);
        BluetoothUtil.getInstance().clear();
    }

    /**
     * Listens for the two Bluetooth actions, disconnect and weight, that MyBroadcast tells apart.
     */
    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        myBroadcast = new MyBroadcast();
        filter.addAction(BluetoothUtil.BLUETOOTH_DISCONNECT);
        filter.addAction(BluetoothUtil.BLUETOOTH_WEIGHT);
        registerReceiver(myBroadcast, filter);
    }

    /**
     * Confirmation shown when a scale reading is zero or below. Continuing runs the same price,
     * auto-post or button step as a positive reading; cancelling only closes the dialog.
     */
    private void showWeightZeroDialog(){
    	 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("包裹重量为0，确定继续？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
            getPostPrice(tradeno);
        } else {
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                if (!TextUtils.isEmpty(tradeno)) {
                    verifyWeight(tradeno);
                }
            } else {
                btn_sure.setVisibility(View.VISIBLE);
            }
        }
		}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		}
		});
		builder.create().show();
    }
    
    /**
     * Maps the stored settings onto the form. It runs in onCreate and again, before reset, when
     * the settings page returns.
     */
    private void initDefaultData() {
        printOpp = PreferenceUtils.getPrefString(mContext, "post_print_opp", "不打印");
        // "忽略" locks the picker row and shows that word; otherwise the last chosen picker name is
        // shown. The packager row below follows the same rule.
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

        // Weight modes. "忽略" writes that word into a disabled field; verifyWeight treats that text
        // as no weight, and goodsPostConfirm sends null.
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("忽略")) {
            edit_packageweight.setText("忽略");
            edit_packageweight.clearFocus();
            edit_packageweight.setEnabled(false);
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入") || PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
            edit_packageweight.setEnabled(true);
            edit_packageweight.setText("");
        } else {
            // Goods-weight mode shows packageweight read-only. In onCreate packageweight is still
            // null, so the field starts empty.
            if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
                edit_packageweight.setEnabled(false);
                edit_packageweight.clearFocus();
                if (!TextUtils.isEmpty(packageweight)) {
                    edit_packageweight.setText(packageweight);
                } else {
                    edit_packageweight.setText("");
                }
            }else if(PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")){
            	edit_packageweight.setEnabled(false);
                edit_packageweight.clearFocus();
                if (!TextUtils.isEmpty(scaleWeight)) {
                    edit_packageweight.setText(scaleWeight);
                } else {
                    edit_packageweight.setText("");
                }
            }else {
                edit_packageweight.setEnabled(false);
                edit_packageweight.clearFocus();
                edit_packageweight.setText("");
            }
        }

        // Package modes. "忽略" fills the field with that word, which goodsPostConfirm turns into
        // null. "扫码选择" leaves it empty for a scan, and other values show the saved PackgeName.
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
    }


    /**
     * Request codes: 1001 brings a barcode to look up, 99 is the Bluetooth-enable request started
     * by the weighing steps, 1 is the device-search screen returning a weight, and 13 is the
     * settings page.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A barcode result is shown in the field and looked up at once, without checking
        // scanOrderAble.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            mBarCode = data.getStringExtra("barcode");
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
            getOrderInfo();
        }
        // Once Bluetooth is on, the device search opens with startActivity, not for a result, so
        // on this path no weight comes back through request 1.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(this, SearchDeviceActivity.class);
            startActivity(intent);
        }

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
        	String weight = data.getStringExtra("package_weight1");
        	// Same scaling as the Bluetooth receiver: "1.5" becomes "1500.00" in scaleWeight. A
        	// reading of 0 or less asks the user to put the package on the scale.
        	Float grams = TextUtils.isEmpty(weight) ? 0f : (Float.valueOf(weight) )* 1000;
        	DecimalFormat df = new DecimalFormat("##0.00");
			scaleWeight = df.format(grams);
            edit_packageweight.setText(scaleWeight);
            if (!TextUtils.isEmpty(weight) && grams > 0) {
                if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                    getPostPrice(tradeno);
                } else {
                    if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                        if (!TextUtils.isEmpty(tradeno)) {
                            verifyWeight(tradeno);
                        }
                    } else {
                        btn_sure.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                CustomToast.showToast(mContext, "请把包裹放在蓝牙电子秤上");
            }
        }
        //设置页后，重新设置默认配置
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            // Settings are re-applied before reset, so reset reads the new weight and package
            // modes.
            initDefaultData();
            reset();
        }
    }

    /**
     * Title bar: the left button closes the screen, and the right button opens the settings page
     * with request code 13.
     */
    private void initTitle() {
        TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("发货确认");
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setText("配置");
        btn_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HPSendSettingActivity.class);
                startActivityForResult(intent, 13);

            }
        });

    }

    //根据扫码条码获取订单信息
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // The barcode is already held in mBarCode, so the field is emptied before the request; the
        // response's tradeno is later compared with mBarCode.
        et_barcode.setText("");
        // This progress dialog is kept in mPD_dialog, which getRefund and getPostPrice also close
        // if it is still showing.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        Map<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.trade.get");
        params.put("TradeNO", mBarCode);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // -2 passes retry code 100 to LoginOutUtil, and mHandler maps that code back to
                // getOrderInfo.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    int tradestatus = response.optInt("tradestatus");
                    String freezereason = response.optString("freezereason");
                    // A non-empty freeze reason rejects the order before its status is checked.
                    if (!freezereason.equals("")) {
                        CustomToast.showToast(mContext, "订单被冻结，冻结原因：" + freezereason);
                        if (scanVoice) {
                            speak("冻结");
                        } else {
                            speak(2);
                        }
                        clear();
                    } else {
                        // Only statuses 5 and 13 continue; any other status is reported through
                        // getOrderStatus.
                        if (tradestatus == 5 || tradestatus == 13) {
                            String goodslist = response.optString("goods_list");
                            packageweight = response.optString("goodsweight");
                            estimateweight=response.optString("estimateweight");
                            deviateweight=response.optString("deviateweight");
                            warntype=response.optString("warntype");
                            waveid=response.optString("waveid");
                            tradeid = response.optString("tradeid");
                            // The weight fields, waveid and tradeid are stored before the goods
                            // check, so they change even when an empty goods list ends the flow.
                            mOrders = JSONArray.parseArray(goodslist, TradeGoods.class);
                            if (mOrders != null && mOrders.size() > 0) {
                                tv_list.setVisibility(View.VISIBLE);
                                // tradeno changes only for an order that has goods, and that value
                                // drives the rest of the chain.
                                tradeno = response.optString("tradeno");
                                tradeid = response.optString("tradeid");
                                // The header reads order number when the scanned code equals the
                                // returned tradeno, and logistics number otherwise.
                                if (!TextUtils.isEmpty(tradeno) && tradeno.equals(mBarCode)) {
                                    tv_list.setText("订单号：" + mBarCode);
                                } else {
                                    tv_list.setText("物流单号：" + mBarCode);
                                }
                                // Next link of the chain; getRefund starts either the weighing
                                // flow or the print check.
                                getRefund(tradeno);
                            } else {
                                btn_sure.setVisibility(View.GONE);
                                clear();
                            }
                        } else {
                            String status = getOrderStatus(tradestatus);
                            CustomToast.showToast(mContext, "该订单当前状态为：" + status + "，定位失败！");
                            if (scanVoice) {
                                speak("错误");
                            } else {
                                speak(2);
                            }
                            btn_sure.setVisibility(View.GONE);
                            clear();
                        }

                    }

                } else {
                    // Any other non-zero code is an error: sound, hide the confirm button, clear
                    // the field and show the server's error_info.
                    if (scanVoice) {
                        speak("错误");
                    } else {
                        speak(2);
                    }
                    btn_sure.setVisibility(View.GONE);
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
                btn_sure.setVisibility(View.GONE);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
                btn_sure.setVisibility(View.GONE);
                et_barcode.setText("");
            }
        });
    }

    //获取订单退款状态
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getRefund(final String id) {
    	dialogFlag = true;
    	// Reset here so that postFlag describes only this order.
    	postFlag = false;
        Map<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.new.checkreturnorder");
        params.put("tradeno", id);
        params.put("SearchType", "2");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                System.out.print(response);
                if (error_code == -2) {
                    // Retry code 200 reruns getRefund with the current tradeno.
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    if (scanVoice) {
                        speak("正确");
                    } else {
                        // With voice prompts off, the success sound is sound_type: 0 for a
                        // repeated barcode, 1 for a new one.
                        speak(sound_type);
                    }
                    // With print-on-locate, the print check replaces the weighing flow and the
                    // method returns here, so no weight step starts from this call.
                    if(printOpp.equals("定位订单后打印")){
                    	VerifyPrintingRepeat(tradeid, "3", 3, Util.getPostPrintType());
                    	postFlag = true;
                    	return;
                    }
                    // In goods-weight mode the lookup weight is copied into the field before any
                    // later step reads it.
                    if (!TextUtils.isEmpty(packageweight) && PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
                        edit_packageweight.setText(packageweight);
                    }
                    // Package-scan mode stops at the package field; getPackageInfo later calls
                    // WeightRequestFocus to resume the weight step.
                    if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择")) {
                        edt_package.requestFocus();
                    } else {
                        // Manual mode waits for the Done action or the confirm button. The button
                        // is shown only when auto-post is off.
                        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入")) {
                            edit_packageweight.requestFocus();
                            edit_packageweight.setEnabled(true);
                            et_barcode.setText("");
                            if (!PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                                btn_sure.setVisibility(View.VISIBLE);
                            }
                            return;
                        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
                            weightFlag = true;
                            edit_packageweight.requestFocus();
                            edit_packageweight.setEnabled(true);
                            if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableBtIntent, 99);
                                    CustomToast.showToast(mContext, "请先打开蓝牙");
                                    return;
                                }
                                BluetoothUtil.getInstance().connect();
                                String blueToothMsg = "蓝牙连接中...";
                                if (BluetoothUtil.socket != null && BluetoothUtil.socket.isConnected()) {
                                    blueToothMsg = "数据获取中...";
                                }
                                blueTooth_dialog = DialogUtil.showDialog(mContext, blueToothMsg, true);
                                if (blueTooth_dialog != null) {
                                    blueTooth_dialog.show();
                                }
                            } else {
                                Intent intent = new Intent(HPSendSureActivity.this, SearchDeviceActivity.class);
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
                                btn_sure.setVisibility(View.VISIBLE);
                                if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                                    edit_packageweight.requestFocus();
                                    edit_packageweight.setEnabled(true);
                                    et_barcode.setText("");
                                    return;
                                }
                            }
                        } else {
                            // The remaining modes, "引用货重" and "忽略", need no input and go straight
                            // on.
                            clear();
                        }
                        // Same three-way step as elsewhere; auto-post with an empty id does
                        // nothing.
                        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                            getPostPrice(id);
                        } else {
                            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                                if (!TextUtils.isEmpty(id)) {
                                    verifyWeight(id);
                                }
                            } else {
                                btn_sure.setVisibility(View.VISIBLE);
                            }
                        }
                        et_barcode.setText("");
                    }
                } else if (error_code > 0) {
                    String error_info = response.optString("error_info");
                    showNoticeDialog(error_code, error_info);
                    if (scanVoice) {
                        String sound_msg = "异常";
                        switch (error_code) {
                            case 1:
                                sound_msg = "退款";
                                break;
                            case 2:
                                sound_msg = "发货";
                                break;
                            case 3:
                                sound_msg = "退款和发货";
                                break;
                            case 4:
                                sound_msg = "冻结";
                                break;

                        }
                        speak(sound_msg);
                    } else {
                        speak(2);
                    }
                } else {
                    // Negative codes other than -2 hide the confirm button, clear the field and
                    // show the server message.
                    if (scanVoice) {
                        speak("错误");
                    } else {
                        speak(2);
                    }
                    btn_sure.setVisibility(View.GONE);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    clear();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_sure.setVisibility(View.GONE);
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_sure.setVisibility(View.GONE);
                clear();
            }
        });
    }

    //获取发货价格

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPostPrice(String orderNo) {
        // The weight source follows the mode. Scale mode sends scaleWeight rather than the field
        // text, "忽略" sends null, and every other mode sends the field text.
        String weight = edit_packageweight.getText().toString();
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
            weight = scaleWeight;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("忽略")) {
            weight = null;
        }
        Map<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.postage.calculate");
        params.put("TradeNO", orderNo);
        // In "忽略" mode the weight entry is null.
        params.put("weight", weight);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Closes mPD_dialog if a lookup's dialog is still open.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                System.out.print(response);
                if (error_code == -2) {
                    // Retry code 99 reruns getPostPrice with tradeno, not the orderNo passed here.
                    LoginOutUtil.logout(mContext, mHandler, 99, mPD_dialog);
                } else if (error_code == 0) {
                    // On success the postage is carried in error_info.
                    price = response.optString("error_info");
                    tv_postprice.setText(price);
                    // After pricing, auto-post verifies and confirms at once; otherwise the
                    // confirm button is shown. Non-zero codes other than -2 change nothing on
                    // screen.
                    if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                        if (!TextUtils.isEmpty(orderNo)) {
                            verifyWeight(orderNo);
                        }
                    } else {
                        btn_sure.setVisibility(View.VISIBLE);
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures only close the dialog; the flow waits for the user.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }

    //获取打包员与揀货员
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getpicker(final int type) {
        // mPD_dialog is reused here and stays null until the first order lookup; until then no
        // progress is shown.
        if (mPD_dialog != null) {
            mPD_dialog.show();
        }
        Map<String, String> param = HttpUtil.getBasicMap(mContext);
        param.put("method", "wdgj.pda.operater.list");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(param);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                } else if (error_code == 0) {
                    String datalist = response.optString("operaters");
                    List<GoodsPicker> list = JSONArray.parseArray(datalist, GoodsPicker.class);
                    // Both lists are cleared and refilled on every call, so one request serves
                    // both the picker row and the packager row.
                    pickers.clear();
                    packagers.clear();
                    if (list != null && list.size() > 0) {
                        for (GoodsPicker goodsPicker : list) {
                            // The flags are compared with the exact string "True"; an operator
                            // with both flags goes into both lists.
                            if (goodsPicker.getIspackager().equals("True")) {
                                packagers.add(new GoodsPicker(goodsPicker.getName()));
                            }
                            if (goodsPicker.getIspicker().equals("True")) {
                                pickers.add(new GoodsPicker(goodsPicker.getName()));
                            }
                        }
                    }
                    if (type == 1) {
                        adapter.setList(pickers);
                    } else {
                        adapter.setList(packagers);
                    }
                    showMyDialog();
                } else {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }

    //订单发货确认
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsPostConfirm(final String orderNo) {
        if (!isDestroyed()) {
            // The send dialog is created on first use and shown again afterwards.
            if (sendDialog == null) {
                sendDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, true);
            } else {
                sendDialog.show();
            }
        }

        Map<String, String> params = HttpUtil.getBasicMap(mContext);

        params.put("method", "wdgj.pda.newtrade.confirm");

        params.put("SearchType", "1");

        // The operator sent is the stored login name, not the picker.
        String operater = PreferenceUtils.getPrefString(mContext, "loginname", "");

        String picker = tv_picker.getText().toString();
        String packageName = tv_packager.getText().toString();
        String weight = edit_packageweight.getText().toString();
        String postPrice = tv_postprice.getText().toString();
        // isgoodsweight is "1" only in goods-weight mode, and isautomaticpostprice is "1" only
        // with automatic pricing; otherwise both are empty strings.
        String isgoodsweight = "";
        String isautomaticpostprice = "";
        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
            isautomaticpostprice = "1";
        }
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
            isgoodsweight = "1";
        } else {
            // Outside goods-weight mode an empty weight becomes "0" before the mode overrides
            // below.
            if (TextUtils.isEmpty(weight)) {
                weight = "0";
            }
        }
        Map<String, String> content = new HashMap<>();
        // Ignored picker or packager settings send null instead of the "忽略" label shown in the
        // rows.
        if (PreferenceUtils.getPrefString(mContext, "picker_select", "").equals("忽略")) {
            picker = null;
        }
        if (PreferenceUtils.getPrefString(mContext, "packager_select", "").equals("忽略")) {
            packageName = null;
        }
        // These overrides run after the "0" default. "忽略" sends no weight at all, and scale mode
        // always sends scaleWeight, whatever the field shows.
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("忽略")) {
            weight = null;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
            weight = scaleWeight;
        }
        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("忽略")) {
            postPrice = null;
        }
        // The literal "忽略" in the package field becomes null; any other text, including an empty
        // field, is sent as it is.
        String packageTxt = edt_package.getText().toString();
        if (packageTxt.equals("忽略")) {
            packageTxt = null;
        }
        content.put("tradeno", orderNo);
        content.put("operater", operater);
        content.put("picker", picker);
        content.put("packagename", packageName);
        content.put("weight", weight);
        content.put("postprice", postPrice);
        content.put("isgoodsweight", isgoodsweight);
        content.put("isautomaticpostprice", isautomaticpostprice);
        content.put("package", packageTxt);
        // HttpUtil.map2xml turns the fields into the single "content" parameter. In scale mode
        // with automatic pricing, for example, weight is "750.00", isautomaticpostprice "1" and
        // isgoodsweight "".
        params.put("content", HttpUtil.map2xml(content));
        System.out.print(params.toString());
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing()) {
                    sendDialog.cancel();
                }
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 105, sendDialog);
                } else if (error_code == 0) {
                    // Success shows the final postage from error_info, resets for the next order
                    // and raises the counter on screen.
                    CustomToast.showToast(mContext, "发货成功");
                    price = response.optString("error_info");
                    tv_postprice.setText(price);
                    reset();
                    packageNum++;
                    tv_package_num.setText("发货包裹数：" + packageNum);
                } else if (error_code > 0) {
                    String error_info = response.optString("error_info");
                    showPostDialog(error_info);
                    speak(2);
                } else {
                    speak(2);
                    clear();

                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing()) {
                    sendDialog.cancel();
                }
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing()) {
                    sendDialog.cancel();
                }
                clear();
            }
        });
    }

    @Override
    public void postGoods(String order_id) {
        if (!TextUtils.isEmpty(packageweight) && PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
            edit_packageweight.setText(packageweight);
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
            } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
                weightFlag = true;
                edit_packageweight.requestFocus();
                edit_packageweight.setEnabled(true);
                if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 99);
                        CustomToast.showToast(mContext, "请先打开蓝牙");
                        return;
                    }
                    BluetoothUtil.getInstance().connect();
                    String blueToothMsg = "蓝牙连接中...";
                    if (BluetoothUtil.socket != null && BluetoothUtil.socket.isConnected()) {
                        blueToothMsg = "数据获取中...";
                    }
                    blueTooth_dialog = DialogUtil.showDialog(mContext, blueToothMsg, true);
                    if (blueTooth_dialog != null) {
                        blueTooth_dialog.show();
                    }
                } else {
                    Intent intent = new Intent(HPSendSureActivity.this, SearchDeviceActivity.class);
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
                        btn_sure.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                            edit_packageweight.requestFocus();
                            edit_packageweight.setEnabled(true);
                            et_barcode.setText("");
                            return;
                        }
                    }
            } else {
                // The remaining modes need no input and continue to pricing or posting.
                clear();
            }


            if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                getPostPrice(order_id);
            } else {
                if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                    if (!TextUtils.isEmpty(order_id)) {
                        verifyWeight(order_id);
                    }
                } else {
                    btn_sure.setVisibility(View.VISIBLE);
                }
            }
            et_barcode.setText("");
        }

    }
    
    /**
     * Compares the entered weight with estimateweight. Depending on deviateweight and warntype, it
     * then confirms directly, shows a toast and confirms, or asks in a dialog.
     */
    private void verifyWeight(String orderNo){
    	 String weight = edit_packageweight.getText().toString();
    	 // An empty field stops with a toast, and no request is sent.
    	 if(TextUtils.isEmpty(weight)){								//检查是否为空
    		 CustomToast.showToast(mContext, "包裹重量不能为空");
    		 return;
    	 }
    	 boolean weightTip=false;
    	 // The test runs only for a real weight and a deviation limit that is present and does not
    	 // start with "%".
    	 if(!weight.equals("忽略") && !TextUtils.isEmpty(deviateweight) && !deviateweight.startsWith("%")){	//判断重量和偏差
    		
    		 String deviateLimit = deviateweight;
    		 Float weightEdit = Float.valueOf(weight);
    		 Float weightEstimate = Float.valueOf(estimateweight);
    		 // deviate is the signed difference; with a "%" limit it becomes a percentage of the
    		 // estimate. Example: estimate 500 and weight 560 give 60. Against "10%" that is 12,
    		 // over 10, so weightTip is set; against "80" it stays under the limit.
    		 Float deviate = weightEdit - weightEstimate;
    		 if(deviateLimit.endsWith("%") ){
    			 deviateLimit = deviateLimit.split("%")[0];
    			 deviate = ((deviate/weightEstimate)*100);
    		 }
    		 // The limit is compared with the deviation's absolute value, strictly greater than,
    		 // so a deviation equal to the limit passes.
    		 if(deviate > 0){
    			 if(deviate > Float.valueOf(deviateLimit)){
    				 weightTip = true;
    			 }
    		 }else{
    			 if(-deviate > Float.valueOf(deviateLimit)){
    				 weightTip = true;
    			 }
    		 }
    		
    	 }
    	

    	 // Over the limit, warntype "0" asks first, and any other warntype posts with a toast.
    	 // Within the limit the post is sent directly.
    	 if(weightTip){							//判断重量和偏差有没有超过设定的值
    		 if(!warntype.equals("0")){								//判断告警等级，0-弹框确认
    			 CustomToast.showToast(mContext, "重量偏差大于云端设置");
    			 goodsPostConfirm(orderNo);
    		 }else{
    			 showWarningDialog();
    		 }
    	 }else{
    		 goodsPostConfirm(orderNo);
    	 }
    }

    /**
     * Light reset between steps: only the barcode field is emptied and focused, and the order
     * fields and weight stay.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Full reset after a finished or abandoned order. The sound comparison restarts, scanning is
     * allowed again, the confirm button is hidden, and the weight and package fields are emptied
     * unless their mode keeps a value.
     */
    private void reset() {
        mLastBarCode = "";
        scanOrderAble = true;
        et_barcode.setText("");
        et_barcode.requestFocus();
        btn_sure.setVisibility(View.GONE);
        // "忽略" and "固定重量" keep the weight field, so a fixed weight carries over to the next order.
        if (!PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("忽略") && !PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
            edit_packageweight.setText("");
        }
        if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择")) {
            edt_package.setText("");
        }
    }

    //显示已退货完成信息
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showNoticeDialog(final int error_code, String message) {
        // Scanning stays blocked until one of the buttons is pressed.
        scanOrderAble = false;
        // The builder and view are created once, and each call builds a new dialog from them.
        if (refurnDialog == null) {
            builder = new AlertDialog.Builder(this);
            view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des = (TextView) view.findViewById(R.id.tv_order_des);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            builder.setView(view);
        }
        // The reused view may still sit in the previous dialog's layout, so that parent's children
        // are removed before the builder attaches the view again.
        ViewGroup p = (ViewGroup) view.getParent();
        if (p != null) {
            p.removeAllViews();
        }
        // The server message is followed by a prompt asking whether to continue.
        tv_des.setText(message + "确认继续吗？");
        refurnDialog = builder.create();

        if (!isDestroyed()) {
            refurnDialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPostDialog(String message) {
        scanOrderAble = false;
        if (noticeDialog == null) {
            pBuilder = new AlertDialog.Builder(this);
            noticeView = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des2 = (TextView) noticeView.findViewById(R.id.tv_order_des);
            tv_cancle = (TextView) noticeView.findViewById(R.id.tv_cancle);
            tv_sure = (TextView) noticeView.findViewById(R.id.tv_sure);
            pBuilder.setView(noticeView);
        }
        ViewGroup p = (ViewGroup) noticeView.getParent();
        if (p != null) {
            p.removeAllViews();
        }
        // The buttons are found once with the view, but their listeners are attached again on
        // every call.
        tv_cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.cancel();
                reset();
            }
        });
        tv_sure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.cancel();
                goodsPostConfirm(tradeno);
                scanOrderAble = true;
            }
        });
        tv_des2.setText(message);
        noticeDialog = pBuilder.create();
        if (!isDestroyed()) {
            noticeDialog.show();
        }
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showWarningDialog(){									//提示包裹重量
    	scanOrderAble = false;
        if(VerifyDialog == null){
        	vBuilder = new AlertDialog.Builder(this);
        	verifyView = getLayoutInflater().inflate(R.layout.dialog_refured, null);
        	tv_des3 = (TextView) verifyView.findViewById(R.id.tv_order_des);
        	tv_cancle_v = (TextView) verifyView.findViewById(R.id.tv_cancle);
    		tv_sure_v = (TextView) verifyView.findViewById(R.id.tv_sure); 
        	vBuilder.setView(verifyView);
        }
        ViewGroup p = (ViewGroup) verifyView.getParent();
        if (p != null) {
            p.removeAllViews();
        }
        // The message names mBarCode, the scanned code, which may be a logistics number rather
        // than tradeno.
        tv_des3.setText(mBarCode+"该订单包裹重量偏差大于云端设置,确定继续发货吗？");
        VerifyDialog = vBuilder.create();
        // Cancel in manual mode clears the weight and refocuses the field for weighing again while
        // keeping the order. In other modes it abandons the order with clear and reset.
        tv_cancle_v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	VerifyDialog.cancel();
            	scanOrderAble = true;
            	if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入")) {
            		edit_packageweight.setText("");
                    edit_packageweight.requestFocus();
                }else {
                	clear();
                	reset();
                }
            }
        });
        // Continue allows scanning again and confirms without checking the weight a second time.
        tv_sure_v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {					//继续发货，则发货请求
            	VerifyDialog.cancel();
            	scanOrderAble = true;
                goodsPostConfirm(tradeno);
            }
        });
        if (!isDestroyed()) {
        	VerifyDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                // Cancel on the refund notice: when the stored "name" preference is empty, the
                // order is deleted from its wave if waveid is present and frozen otherwise. When
                // "name" is set, only the display is cleared.
                scanOrderAble = true;
                refurnDialog.cancel();
                if (PreferenceUtils.getPrefString(mContext, "name", "").equals("")) {
                    if(!TextUtils.isEmpty(waveid)){
                        deleOrderRequst();
                    }else {
                        FreezeOrderRequst();
                    }

                } else {
                    btn_sure.setVisibility(View.GONE);
                    et_barcode.setText("");
                    tv_list.setText("");
                }
                break;
            // Continue on the refund notice runs the weight step as getRefund does, but this
            // branch never calls getPostPrice. After the mode step it goes straight to auto-post
            // or to the confirm button.
            case R.id.tv_sure:
                refurnDialog.cancel();
                scanOrderAble = true;
                if (!TextUtils.isEmpty(packageweight) && PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
                    edit_packageweight.setText(packageweight);
                }
                if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入")) {
                    edit_packageweight.requestFocus();
                    et_barcode.setText("");
                } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
                    weightFlag = true;
                    edit_packageweight.requestFocus();
                    edit_packageweight.setEnabled(true);
                    if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 99);
                            CustomToast.showToast(mContext, "请先打开蓝牙");
                            return;
                        }
                        BluetoothUtil.getInstance().connect();
                        String blueToothMsg = "蓝牙连接中...";
                        if (BluetoothUtil.socket != null && BluetoothUtil.socket.isConnected()) {
                            blueToothMsg = "数据获取中...";
                        }
                        blueTooth_dialog = DialogUtil.showDialog(mContext, blueToothMsg, true);
                        blueTooth_dialog.show();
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

                if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                    if (!TextUtils.isEmpty(tradeno)) {
                        verifyWeight(tradeno);
                    }
                } else {
                    btn_sure.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_sure:
                // The confirm button demands a weight in the modes that take one; "引用货重" and "忽略"
                // skip this check.
                if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入") || PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重") || PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
                    if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                        CustomToast.showToast(mContext, "包裹重量不能为空");
                        return;
                    }
                }
                // Nothing is sent until a tradeno has been located.
                if (!TextUtils.isEmpty(tradeno)) {
                    verifyWeight(tradeno);
                }
                break;
            case R.id.rl_package:
                // Operator rows use the cached list when it has entries and fetch from the server
                // only when it is empty.
                type = 2;
                if (packagers == null || packagers.size() == 0) {
                    getpicker(type);
                } else {
                    adapter.setList(packagers);
                    showMyDialog();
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
            case R.id.iv_package:
                // With at most one known package type the full list is fetched with a null key;
                // with more, the cached dropdown opens.
                if (packageTypes.size() <= 1) {
                    getPackageInfo(null);
                } else {
                    showSpinWindow();
                }
                break;
        }
    }

    //显示打包员与揀货员列表对话框
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog() {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_picker, null);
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
     * Receives Bluetooth broadcasts: a disconnect ends weighing, and a weight message completes
     * the scale step.
     */
    private class MyBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast closes the connecting dialog and clears the barcode field, whichever
            // action it carries.
            if (blueTooth_dialog != null && blueTooth_dialog.isShowing()) {
                blueTooth_dialog.cancel();
            }
            clear();
            if (intent.getAction().equals(BluetoothUtil.BLUETOOTH_DISCONNECT)) {
                CustomToast.showToast(mContext, "蓝牙连接失败");
                BluetoothUtil.getInstance().clear();
            } else {
                // A reading is taken only while weightFlag is set. The flag is cleared first, so a
                // second broadcast is ignored.
                if (weightFlag) {
                    weightFlag = false;
                    String weight = intent.getStringExtra("bluetooth_msg");
                    // Empty or non-numeric messages (per Util.isNumeric) stop with a toast after
                    // weightFlag is already cleared, so weighing must be started again.
                    if (TextUtils.isEmpty(weight)) {
                        CustomToast.showToast(mContext, "没有接收到数据");
                        return;
                    }
                    if (!Util.isNumeric(weight)) {
                        CustomToast.showToast(mContext, String.format(getResources().getString(R.string.blooth_data_error), weight));
                        return;
                    }
                    // Text from the last "kg" onward is removed before parsing.
                    if(weight.replace("\\s","").contains("kg")){
                    	weight = weight.substring(0,weight.lastIndexOf("kg"));
                    } 
                    if(weight.contains("+")){
                    	weight.replace("+", "");
                    	weight = weight.trim();
                    }
                    // The scale value is multiplied by 1000 and kept with two decimals in
                    // scaleWeight. For example, "0.75" becomes "750.00". The other weight paths
                    // read scaleWeight instead of the field whenever the mode is "电子秤自动称重".
                    Float grams = (Float.valueOf(weight) )* 1000;
                    DecimalFormat df = new DecimalFormat("##0.00");
        			scaleWeight = df.format(grams);
                    edit_packageweight.setText(scaleWeight);
                    CustomToast.showToast(mContext, "数据获取成功");


                    // Positive readings continue with pricing or posting; a zero or negative
                    // reading opens showWeightZeroDialog.
                    if (!TextUtils.isEmpty(weight) && grams > 0) {
                        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                            getPostPrice(tradeno);
                        } else {
                            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                                if (!TextUtils.isEmpty(tradeno)) {
                                    verifyWeight(tradeno);
                                }
                            } else {
                                btn_sure.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        showWeightZeroDialog();
                    }


                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void deleOrderRequst() {
        Map<String, String> map = HttpUtil.getBasicMap(HPSendSureActivity.this);
        map.put("method", "wdgj.com.newdelete.wavesorder");
        map.put("tradeno", tradeid);
        map.put("id", waveid);
        map.put("OperationType", "1");
        map.put("Content", "冻结:退款");
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(HPSendSureActivity.this, "address", ""), params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Closes the refund notice if it is still showing, although onClick has already
                // cancelled it.
                if (!isDestroyed() && refurnDialog != null && refurnDialog.isShowing()) {
                    refurnDialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Retry code 102; there is no dialog to close.
                    LoginOutUtil.logout(mContext, mHandler, 102, null);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "删除成功");
                    // Success resets the screen for the next order, and errors only show the
                    // message. Transport failures do nothing beyond the base handler.
                    reset();
                } else {
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void FreezeOrderRequst() {
        Map<String, String> map = HttpUtil.getBasicMap(HPSendSureActivity.this);
        map.put("method", "wdgj.com.freeze.order");
        map.put("Trade_ID", tradeid);
        map.put("Content", "冻结:退款");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(HPSendSureActivity.this, "address", ""), params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && refurnDialog != null && refurnDialog.isShowing()) {
                    refurnDialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Retry code 103; there is no dialog to close.
                    LoginOutUtil.logout(mContext, mHandler, 103, null);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "冻结成功");
                    reset();
                } else {
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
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

    /**
     * Dropdown of package types under the package field. It is created once, with the width the
     * field has at that moment.
     */
    private void showSpinWindow() {
        if (mSpinerPopWindow == null) {
            mSpinerPopWindow = new SpinerPopWindow(mContext);
            mAdapter = new PackageAdapter(mContext, packageTypes);
            mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // A pick is saved as PackgeName, which initDefaultData restores outside scan
                    // mode.
                    mSpinerPopWindow.dismiss();
                    PreciseInfo preciseInfo = packageTypes.get(position);
                    PreferenceUtils.setPrefString(mContext, "PackgeName", preciseInfo.getValue());
                    edt_package.setText(preciseInfo.getValue());
                }
            });
            mSpinerPopWindow.setAdapter(mAdapter);
            mSpinerPopWindow.setWidth(edt_package.getWidth());
        }
        // getPackageInfo replaces packageTypes with a new list, so the adapter is handed the
        // current list before each display.
        mAdapter.setList(packageTypes);
        mSpinerPopWindow.showAsDropDown(edt_package);
    }

    /**
     * Looks up package types by key. A single match for a scanned key fills the field directly;
     * several matches, or a full listing, open the dropdown.
     */
    private void getPackageInfo(final String packageName) {
        Map<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.package.list");
        params.put("SearchKey", packageName);
        // A null or empty key, or one containing Chinese characters, is sent with OperationType
        // "0"; any other key is sent with "1". A code such as "A01", for example, gives "1".
        if (TextUtils.isEmpty(packageName) || isContainChinese(packageName)) {
            params.put("OperationType", "0");
        } else {
            params.put("OperationType", "1");
        }
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    String packageInfo = response.optString("datalist");
                    if (!TextUtils.isEmpty(packageInfo)) {
                        // The response list replaces packageTypes, which the icon click and the
                        // dropdown read.
                        packageTypes = JSON.parseArray(packageInfo, PreciseInfo.class);
                        if (packageTypes != null && packageTypes.size() > 0) {
                            speak(0);
                            // A single result for a scanned key fills the field and sets scanAble
                            // to false, so the next onScan call is skipped. A full listing with a
                            // null key shows the dropdown even for one result.
                            if (packageName != null && packageTypes.size() <= 1) {
                                scanAble = false;
                                edt_package.setText(packageTypes.get(0).getValue());
                            } else {
                                showSpinWindow();
                            }
                            // In scan mode the flow moves on to the weight step once a package is
                            // found.
                            if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择")) {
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
                    CustomToast.showToast(mContext, response.optString("error_info"));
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
     * Weight step after a package scan. It matches the success branch of getRefund and postGoods
     * but reads tradeno.
     */
    private void WeightRequestFocus() {
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入")) {
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);
            et_barcode.setText("");
            if (!PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                btn_sure.setVisibility(View.VISIBLE);
            }
            return;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重")) {
            weightFlag = true;
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);
            if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 99);
                    CustomToast.showToast(mContext, "请先打开蓝牙");
                    return;
                }
                BluetoothUtil.getInstance().connect();
                String blueToothMsg = "蓝牙连接中...";
                if (BluetoothUtil.socket != null && BluetoothUtil.socket.isConnected()) {
                    blueToothMsg = "数据获取中...";
                }
                blueTooth_dialog = DialogUtil.showDialog(mContext, blueToothMsg, true);
                if (blueTooth_dialog != null) {
                    blueTooth_dialog.show();
                }
            } else {
                Intent intent = new Intent(HPSendSureActivity.this, SearchDeviceActivity.class);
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
        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
            getPostPrice(tradeno);
        } else {
            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false)) {
                if (!TextUtils.isEmpty(tradeno)) {
                    verifyWeight(tradeno);
                }
            } else {
                btn_sure.setVisibility(View.VISIBLE);
            }
        }
        et_barcode.setText("");
    }

    /**
     * Returns true when at least one character in the range U+4E00..U+9FA5 appears anywhere in the
     * string.
     */
    private boolean isContainChinese(String str) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }
    
  //检查是否已经打印
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String id, String type, final int printType,final int orderType) {
    	final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        Map<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.wellen.isprint");
        params.put("SearchType", type);
        params.put("tradeno", id);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int error_code = response.optInt("error_code");
                // The bean is stored before the result is handled, so the password dialog prints
                // this order.
                printOrderBean = new PostPlayPrintBean(id, printType,orderType);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (error_code == -2) {
                    // Code 100 reruns getOrderInfo, not this check.
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 1) {
                    String datalist = response.optString("datalist");
                    String error_info = response.optString("error_info");
                    // With error_code 1, an error_info of "1" for order type 1, or "2" for order
                    // type 2, prints at once. Any other combination opens the password dialog with
                    // datalist.
                    if ((error_info.equals("1") && orderType == 1) || (error_info.equals("2") && orderType ==2)) {
                        Util.getInstance().print(id, printType,orderType);
                    } else {
                        showMyDialog(datalist);
                    }
                } else if (error_code == -1) {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                } else {
                    Util.getInstance().print(id, printType,orderType);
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
    
  //显示密码输入框dialog
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String dataList) {
        printInputPassword = true;
        final List<PrinterPasswordBean> list = JSON.parseArray(dataList, PrinterPasswordBean.class);
        printPasswordList = list;
        // No password is asked when the list is null, when both entries are empty, or when the
        // entry for type 1 (index 0) or for type 2 (index 1) is empty.
        if ((list == null || (TextUtils.isEmpty(list.get(0).getValue()) && TextUtils.isEmpty(list.get(1).getValue())))
                || (printOrderBean != null && printOrderBean.getOrderType() == 1 && TextUtils.isEmpty(list.get(0).getValue()))
                || (printOrderBean != null && printOrderBean.getOrderType() == 2 && TextUtils.isEmpty(list.get(1).getValue()))) {
            printInputPassword = false;
        }
        if (printDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_print_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            // 129 is TYPE_CLASS_TEXT (1) plus TYPE_TEXT_VARIATION_PASSWORD (128), so the input is
            // masked.
            et_print_barcode.setInputType(129);
            TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_wave_code.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            view.findViewById(R.id.tv_cancle).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    printDialog.dismiss();

                }
            });
            // The dialog is built once, so this listener reads printInputPassword,
            // printPasswordList and printOrderBean when clicked rather than keeping the values
            // from when it was made.
            view.findViewById(R.id.tv_sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean print = true;
                    if (printInputPassword) {
                        String barcode = et_print_barcode.getText().toString();
                        if (TextUtils.isEmpty(barcode)) {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            // Accepted passwords: index 0 for type 1, index 1 for type 2, and
                            // either one for type 3.
                            return;
                        } else if (printOrderBean != null && printOrderBean.getOrderType() == 1 && barcode.equals(printPasswordList.get(0).getValue()) || (printOrderBean != null && printOrderBean.getOrderType() == 2 && barcode.equals(printPasswordList.get(1).getValue())) || (printOrderBean != null && printOrderBean.getOrderType() == 3 && (barcode.equals(printPasswordList.get(0).getValue()) || barcode.equals(printPasswordList.get(1).getValue())))) {

                        } else {
                            CustomToast.showToast(mContext, "密码错误!");
                            speak(2);
                            print = false;
                        }
                    }
                    // The entry is cleared on every confirm, including a wrong password that keeps
                    // the dialog open.
                    et_print_barcode.setText("");
                    if (print) {
                        printDialog.dismiss();
                        Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(),printOrderBean.getOrderType());
                    }
                }
            });
            builder.setView(view);
            printDialog = builder.create();
        }
        // The password row's visibility follows the current call, even though the dialog is
        // reused.
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        if (!isDestroyed()) {
            printDialog.show();
        }
    }
    
    /**
     * Today's date as yyyy-MM-dd, the format setPackageCount parses back.
     */
    private String getCurrentDate(){
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }
    
    private void setPackageCount(){
    	
    	 Date date = new Date();
         // The stored date defaults to today, so with nothing saved the count is read from
         // preferences, 0 by default.
         String local_date = PreferenceUtils.getPrefString(mContext, "packagePostDate", getCurrentDate());
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        
         try {
			// Both strings are parsed to midnight instants and compared. A different day resets
			// the count to zero, and so does an unparsable stored date.
			if(sdf.parse(sdf.format(date)).getTime() != sdf.parse(local_date).getTime()) {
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
     * Labels order status codes for the rejection toast. Codes without a case, such as 12, return
     * an empty string.
     */
    private String getOrderStatus(int status) {
        String st = "";
        switch (status) {
            case 0:
                st = "被取消";
                break;
            case 1:
                st = "等待单";
                break;
            case 2:
                st = "待审核";
                break;
            case 3:
                st = "预订单";
                break;
            case 4:
                st = "待结算";
                break;
            case 6:
                st = "生产等待";
                break;
            case 7:
                st = "待发货";
                break;
            case 8:
                st = "发货在途";
                break;
            case 9:
                st = "代销发货";
                break;
            case 10:
                st = "委外发货";
                break;
            case 11:
                st = "已完成";
                break;
            default:
                break;
        }
        return st;
    }
}

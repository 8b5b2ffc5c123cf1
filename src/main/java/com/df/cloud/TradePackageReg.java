/*
 * Records which staff handled a scanned order: a deliverer, a picker and a boxer, plus an optional
 * package type, are uploaded against the order number. A scan stores the filtered code in mBarCode
 * and starts a chain of posts to the address saved in preferences. getOrderInfo checks the order,
 * getRefund checks it for refund, shipment or freeze states when needed, and tradeRegister uploads
 * the operators. The chosen names live in their TextViews and in preferences, so they carry over
 * from one scan and launch to the next. typeoperator decides which role the shared operator dialog
 * and its search filter work on. Server error -2 goes to LoginOutUtil with mHandler, whose codes
 * 100 and 200 rerun the registration or the staff fetch.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.PackageAdapter;
import com.df.cloud.adapter.PackageOperatorAdapter;
import com.df.cloud.bean.Operater;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.bean.TradePackageBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.widget.TextWatcherImpl;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 岗位登记
 */
public class TradePackageReg extends BaseActivity {

    /**
     * The three operator TextViews double as state. tradeRegister reads their text, and the label
     * "忽略" there is sent as no operator for that role.
     */
    private TextView tv_picker;
    private TextView tv_deliverier;
    private TextView tv_package;
    private TextView tv_boxer;
    private LinearLayout ll_pack_parent;

    private EditText et_search;
    private ListView lv_operater;
    private ScanEditText et_barcode;

    /**
     * getStaffList rebuilds mDeliveriers, mPickers and mBoxers together, each headed by a "忽略"
     * entry. mOperator_Infos holds the raw parsed staff list they are built from.
     */
    private List<Operater> mOperator_Infos = new ArrayList<>();
    private List<Operater> mDeliveriers = new ArrayList<>();
    private List<Operater> mPickers = new ArrayList<>();
    private List<Operater> mBoxers = new ArrayList<>();

    private ProgressDialog orderDialog;
    private ProgressDialog refundDialog;
    private ProgressDialog packageDialog;
    private Dialog thisDialog;
    private Button btn_confirm;

    /**
     * mBarCode keeps the filtered last scan. clear() empties the input box but leaves this field,
     * so tradeRegister still uses it, including when it is called from the notice dialog's confirm
     * button or from mHandler.
     */
    private String mBarCode;
    private Activity mContext;
    private PackageOperatorAdapter operaterAdapter;

    private PackageAdapter mAdapter;
    private SpinerPopWindow mSpinerPopWindow;

    private int sound_type;
    private boolean scanVoice;
    private String mLastBarCode = "";
    /**
     * Selects the operator role: 0 deliverer, 1 picker, any other value boxer. It chooses the
     * list, the preference key and the TextView used by showDialogs, getStaffList and textWatcher.
     */
    public int typeoperator;
    /**
     * Stays empty until getPackageInfo fills it. Tapping tv_package fetches from the server only
     * while it is empty.
     */
    private List<PreciseInfo> packageTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_packagereg);
        mContext = TradePackageReg.this;

        initView();
        initTitle();
        // Read after initView. scanVoice chooses between spoken words and the plain error sound in
        // getRefund, and defaults to false.
        scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);

        Util.setModuleUseNum("岗位登记");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        LinearLayout ll_delivery = (LinearLayout) findViewById(R.id.ll_delivery);
        LinearLayout ll_picker = (LinearLayout) findViewById(R.id.ll_picker);
        tv_deliverier = (TextView) findViewById(R.id.tv_deliverier);
        tv_picker = (TextView) findViewById(R.id.tv_picker);
        btn_confirm = (Button) findViewById(R.id.btn_submit);
        et_barcode = (ScanEditText) findViewById(R.id.et_trade);
        tv_package = (TextView) findViewById(R.id.tv_package);
        tv_boxer = (TextView) findViewById(R.id.tv_boxer);
        ll_pack_parent = (LinearLayout) findViewById(R.id.ll_pack_parent);
        LinearLayout ll_boxer = (LinearLayout) findViewById(R.id.ll_boxer);
        operaterAdapter = new PackageOperatorAdapter(mContext, mDeliveriers);
        // Names are restored under the same keys showDialogs writes, so a selection survives
        // restarts. With no saved value, each role shows "忽略".
        String deliveriername = PreferenceUtils.getPrefString(mContext, "deliveriername", "忽略");
        tv_deliverier.setText(deliveriername);
        String pickername = PreferenceUtils.getPrefString(mContext, "pickername", "忽略");
        tv_picker.setText(pickername);
        String boxername = PreferenceUtils.getPrefString(mContext, "BOXERNAME", "忽略");
        tv_boxer.setText(boxername);

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // The raw text goes through Util.getFiltrationBarcode before any check. An empty
                // result skips the lookup but still passes through the mLastBarCode comparison:
                // with a previous code present, sound_type becomes 1 and mLastBarCode becomes
                // empty.
                mBarCode = et_barcode.getText().toString();
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                // mLastBarCode holds the previous scan, so sound_type compares each scan with it:
                // 0 when it is the first scan or equal to it, 1 otherwise.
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
                // Only a non-empty code starts the getOrderInfo → getRefund → tradeRegister chain.
                if (!TextUtils.isEmpty(mBarCode)) {
                    getOrderInfo();
                }
                return false;
            }
        });

        ll_delivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each role click sets typeoperator first, so the adapter, the search filter and
                // the item click all act on this role. The staff list is fetched only while the
                // cached list is empty.
                typeoperator = 0;
                operaterAdapter.setOperateType(typeoperator);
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
            public void onClick(View view) {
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

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button needs a prior scan. It skips the order and refund checks and
                // registers directly.
                if (TextUtils.isEmpty(mBarCode)) {
                    speak(2);
                    CustomToast.showToast(mContext, "请扫描单号");
                    return;
                }
                tradeRegister();
            }
        });

        tv_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (packageTypes != null && packageTypes.size() > 0) {
                    showSpinWindow();
                } else {
                    getPackageInfo();
                }
            }
        });

        ll_boxer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Role 2 fills the boxer TextView and the "BOXERNAME" preference when an item is
                // picked.
                typeoperator = 2;
                operaterAdapter.setOperateType(typeoperator);
                if (mPickers.size() > 0) {
                    operaterAdapter.setList(mBoxers);
                    showDialogs();
                } else {
                    getStaffList(2);
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        //查询该出库单是否存在
        orderDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        // HttpUtil.getBasicMap supplies the shared parameters. Each request adds its own method
        // name and posts to the "address" preference.
        HashMap<String, String> publicParams = HttpUtil.getBasicMap(mContext);
        publicParams.put("method", "wdgj.pda.trade.get");
        publicParams.put("TradeNO", mBarCode);
        publicParams.put("WareHouse_ID",
                "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams requestParams = HttpUtil.getMapToRequestParams(publicParams);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                Logger.json(response.toString());
                // Dialogs are only touched while the activity is alive, since the reply can arrive
                // after it is gone.
                if (!isDestroyed()) {
                    if (null != orderDialog && orderDialog.isShowing()) {
                        orderDialog.cancel();
                    }
                }
                // The box is emptied here, but mBarCode still holds the number for the next step.
                clear();
                int error_code = response.optInt("error_code");
                // Registration goes ahead directly when bstockout is "1", and also when the lookup
                // returns any non-zero error_code. Only error_code 0 with bstockout other than "1"
                // goes through the refund check. For example, 0 with "0" calls getRefund, while 5
                // with anything calls tradeRegister.
                if (error_code == 0) {
                    String bstockOut = response.optString("bstockout");
                    if (!TextUtils.isEmpty(bstockOut) && bstockOut.equals("1")) {
                        tradeRegister();
                    } else {
                        getRefund();
                    }
                } else {
                    tradeRegister();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed()) {
                    if (null != orderDialog && orderDialog.isShowing()) {
                        orderDialog.cancel();
                    }
                }
                // On a failed lookup the scan is dropped: the input is emptied and nothing is
                // registered.
                speak(2);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != orderDialog && orderDialog.isShowing()) {
                        orderDialog.cancel();
                    }
                }
                speak(2);
                et_barcode.setText("");
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getRefund() {
        // Asks the server whether the order has a blocking state before it is registered.
        // SearchType is fixed at "2".
        refundDialog = DialogUtil.showProgressDialog(mContext, "退款检测中...", true);
        HashMap<String, String> publicParams = HttpUtil.getBasicMap(mContext);
        publicParams.put("method", "wdgj.pda.new.checkreturnorder");
        publicParams.put("tradeno", mBarCode);
        publicParams.put("SearchType", "2");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(publicParams);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    // Unlike getOrderInfo, this cancels without checking isShowing.
                    if (null != refundDialog) {
                        refundDialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                // error_code 0 registers at once. A positive code opens showNoticeDialog so the
                // user can choose whether to go on. A negative code only sounds the error.
                if (error_code == 0) {
                    tradeRegister();
                } else if (error_code > 0) {
                    String error_info = response.optString("error_info");
                    showNoticeDialog(error_info);
                    if (scanVoice) {
                        String type = "异常";
                        // With scanVoice on, codes 1 to 4 pick the spoken word, and any other
                        // positive code keeps "异常". For example, code 3 speaks "退款和发货". With
                        // scanVoice off, every positive code uses speak(2).
                        switch (error_code) {
                            case 1:
                                type = "退款";
                                break;
                            case 2:
                                type = "发货";
                                break;
                            case 3:
                                type = "退款和发货";
                                break;
                            case 4:
                                type = "冻结";
                                break;
                        }
                        speak(type);
                    } else {
                        speak(2);
                    }
                } else {
                    speak(2);
                }
                // clear() runs after the dialog opens. mBarCode stays set, so the dialog's confirm
                // button still registers this order.
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed()) {
                    if (null != refundDialog) {
                        refundDialog.cancel();
                    }
                }
                speak(2);
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != refundDialog) {
                        refundDialog.cancel();
                    }
                }
                speak(2);
                clear();
            }
        });
    }

    /**
     * view, builder and tv_des are built once and reused for every notice. noticeDialog is
     * recreated on each call.
     */
    private Dialog noticeDialog;
    private View view;
    private AlertDialog.Builder builder;
    private TextView tv_des;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showNoticeDialog(String text) {
        // The first call inflates the layout and wires both buttons. Cancel only empties the
        // input; confirm runs tradeRegister with the current mBarCode.
        if (noticeDialog == null) {
            builder = new AlertDialog.Builder(this);
            view =  getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des = (TextView) view.findViewById(R.id.tv_order_des);
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noticeDialog.cancel();
                    clear();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noticeDialog.cancel();
                    tradeRegister();
                }
            });
            builder.setView(view);
        }
        // A View can have only one parent, so the reused view is detached from the previous
        // dialog's container before builder.create() attaches it again. Without this, the second
        // notice would fail when the view is added.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        // The server's error_info is shown with the "确认继续吗？" suffix appended.
        tv_des.setText(text + "确认继续吗？");
        noticeDialog = builder.create();
        if (!isDestroyed()) {
            noticeDialog.show();
        }
    }

    private void getPackageInfo() {
        // The progress dialog is created on first use and only reshown later, and never while the
        // activity is finishing.
        if (!isFinishing()) {
            if (packageDialog == null) {
                packageDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
            } else {
                if (!packageDialog.isShowing()) {
                    packageDialog.show();
                }
            }
        }
        HashMap<String, String> publicParams = HttpUtil.getBasicMap(mContext);
        publicParams.put("method", "wdgj.pda.package.list");
        publicParams.put("OperationType", "0");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(publicParams);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (null != packageDialog && !isFinishing()) {
                    packageDialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    String mData = response.optString("datalist");
                    if (!TextUtils.isEmpty(mData)) {
                        // fastjson replaces packageTypes with a new list. An empty "datalist"
                        // string and an empty array both end in the same "该包装不存在" toast.
                        packageTypes = JSON.parseArray(mData, PreciseInfo.class);
                        if (packageTypes != null && packageTypes.size() > 0) {
                            speak(0);
                            showSpinWindow();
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
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                speak(2);
                CustomToast.showToast(mContext, "查询失败，请检查网络！");
                if (null != packageDialog && !isFinishing()) {
                    packageDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
                CustomToast.showToast(mContext, "查询失败，请检查网络！");
                if (null != packageDialog && !isFinishing()) {
                    packageDialog.cancel();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showSpinWindow() {
        // The pop window and its adapter are built once, bound to the packageTypes list that
        // exists at that moment. The click handler reads the packageTypes field afresh.
        if (null == mSpinerPopWindow) {
            mSpinerPopWindow = new SpinerPopWindow(mContext);
            mAdapter = new PackageAdapter(mContext, packageTypes);
            mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mSpinerPopWindow.dismiss();
                    PreciseInfo info = packageTypes.get(position);
                    // The chosen entry's value becomes tv_package's text, which tradeRegister
                    // later sends as packageid.
                    tv_package.setText(info.getValue());
                }
            });

            mSpinerPopWindow.setAdapter(mAdapter);
            mSpinerPopWindow.setWidth(tv_package.getWidth());
        }
        if (!isFinishing()) {
            // On API 24 and up, the window height is set to the screen height below
            // ll_pack_parent. For example, a 1920 px screen with the container ending at y=700
            // gives 1220 px. The window then opens 200 px below tv_package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Rect rect = new Rect();
                ll_pack_parent.getGlobalVisibleRect(rect);
                int h = ll_pack_parent.getResources().getDisplayMetrics().heightPixels - rect.bottom;
                mSpinerPopWindow.setHeight(h);
                mSpinerPopWindow.showAsDropDown(tv_package, 0, 200);
            } else {
                mSpinerPopWindow.showAsDropDown(tv_package);
            }
        }
    }

    /**
     * Uploads the three operators and the package for mBarCode. It ends with a success or error
     * sound and toast, or with the logout flow for error -2.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void tradeRegister() {
        clear();
        // mBarCode must be non-null here, and every caller sets it first. A code of "0" is refused
        // before any request.
        if (mBarCode.equals("0")) {
            CustomToast.showToast(mContext, "单号不能为0");
            speak(2);
            return;
        }
        String delivery = tv_deliverier.getText().toString();
        String pickName = tv_picker.getText().toString();
        String boxName = tv_boxer.getText().toString();
        // Only two combinations are refused: both names blank, or both "忽略". One blank and one
        // "忽略" passes, and the boxer is not checked. For example, deliverer "忽略" with picker ""
        // goes on to the upload.
        if ((delivery.equals("") && pickName.equals("")) || (delivery.equals("忽略") && pickName.equals("忽略"))) {
            CustomToast.showToast(mContext, "打包员和配送员不能同时为空或忽略");
            speak(2);
            return;
        }
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "登记中...", true);
        HashMap<String, String> publicParams = HttpUtil.getBasicMap(mContext);
        publicParams.put("method", "wdgj.pda.operator.upload");
        // This request replaces the default "format" entry with "xml". Its "content" is the data
        // map turned into XML by HttpUtil.mapToX.
        publicParams.remove("format");
        publicParams.put("format", "xml");
        Map<String, String> data = new HashMap<String, String>();
        data.put("tradeno", mBarCode);
        String deliveriername = delivery;
        String picker = pickName;
        String boxer = boxName;
        // A role left at "忽略" is sent as a null value, so it counts as not set.
        if (delivery.equals("忽略")) {
            deliveriername = null;
        }
        if (pickName.equals("忽略")) {
            picker = null;
        }
        if (boxName.equals("忽略")) {
            boxer = null;
        }

        // The deliverer name goes under "pickname", the picker name under "packagename" and the
        // boxer under "encasementoperator".
        data.put("pickname", deliveriername);
        data.put("packagename", picker);
        data.put("encasementoperator", boxer);
        data.put("ordertype", "1");
        data.put("packageid", tv_package.getText().toString());
        publicParams.put("content", HttpUtil.mapToX(data));

        RequestParams requestParams = HttpUtil.getMapToRequestParams(publicParams);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }

                int error_code = response.optInt("error_code");
                // Error -2 hands the session to LoginOutUtil with what=100, which mHandler maps
                // back to tradeRegister.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    clear();
                    speak(0);
                    CustomToast.showToast(mContext, "登记成功");
                    et_barcode.setText("");
                    et_barcode.requestFocus();
                } else {
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                // Replies the JSON handler cannot turn into a JSON object arrive here as a raw
                // string. That includes the XML this request asks for, so success and failure are
                // decided by parsing that body into TradePackageBean.
                if (!TextUtils.isEmpty(res)) {
                    TradePackageBean bean = null;
                    try {
                        bean = HttpUtil.xml2obj(res, new TypeToken<TradePackageBean>() {
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A parsed bean with a response gets the same three-way handling as onSuccess.
                    // An unparsable or empty body is treated as a plain failure.
                    if (bean != null && bean.getResponse() != null) {
                        int error_code = bean.getResponse().getError_code();
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        } else if (error_code == 0) {
                            clear();
                            speak(0);
                            CustomToast.showToast(mContext, "登记成功");
                            et_barcode.setText("");
                            et_barcode.requestFocus();
                        } else {
                            clear();
                            String error_info = bean.getResponse().getError_info();
                            speak(2);
                            CustomToast.showToast(mContext, error_info);
                        }
                    } else {
                        clear();
                        speak(2);
                    }
                } else {
                    clear();
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (null != mPD_dialog && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                clear();
                speak(2);
            }
        });
    }

    /**
     * Empties the scan box and returns focus to it for the next scan. mBarCode is left as it is.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Shows the shared operator picker for the role in typeoperator. The dialog and its views are
     * built on the first call and reused afterwards.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showDialogs() {
        if (null == thisDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_commonlist, null);
            builder.setView(view);
            lv_operater = (ListView) view.findViewById(R.id.lv_operator);
            et_search = (EditText) view.findViewById(R.id.et_search);
            thisDialog = builder.create();
            lv_operater.setAdapter(operaterAdapter);
            et_search.addTextChangedListener(textWatcher);
        }
        // The adapter receives all three current names before each refresh.
        operaterAdapter.setPickerName(tv_deliverier.getText().toString());
        operaterAdapter.setPackagerName(tv_picker.getText().toString());
        operaterAdapter.setBoxerName(tv_boxer.getText().toString());
        operaterAdapter.notifyDataSetChanged();
        if (!isDestroyed()) {
            thisDialog.show();
        }
        // Emptying the search box fires textWatcher, which on empty text resets the adapter to the
        // full list for the current role. Without this, a filter left from the last opening would
        // carry over.
        et_search.setText("");
        // position indexes the adapter's current list, so a pick from a filtered view still maps
        // to the right operator.
        lv_operater.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Operater operater = operaterAdapter.getList().get(position);
                // The choice is saved under the same key initView reads, then shown in the
                // matching TextView.
                if (typeoperator == 0) {
                    PreferenceUtils.setPrefString(mContext, "deliveriername",
                            operater.getName());
                    tv_deliverier.setText(operater.getName());
                } else if (typeoperator == 1) {
                    PreferenceUtils.setPrefString(mContext, "pickername",
                            operater.getName());
                    tv_picker.setText(operater.getName());
                } else {
                    PreferenceUtils.setPrefString(mContext, "BOXERNAME",
                            operater.getName());
                    tv_boxer.setText(operater.getName());
                }
                thisDialog.cancel();
            }
        });
    }

    /**
     * Fetches all staff, splits them into the three role lists and opens the picker. No progress
     * dialog is shown.
     */
    private void getStaffList(final int operaterType) {
        // typeoperator is set here so the list and picker match the requested role. A rerun from
        // mHandler's code 200 passes the same role back in.
        typeoperator = operaterType;
        HashMap<String, String> publicParams = HttpUtil.getBasicMap(mContext);
        publicParams.put("method", "wdgj.pda.operater.list");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(publicParams);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    mOperator_Infos.clear();
                    String data = response.optString("operaters");
                    // An empty "operaters" string leaves the old role lists untouched and opens no
                    // dialog.
                    if (!TextUtils.isEmpty(data)) {
                        mOperator_Infos = JSONArray.parseArray(data, Operater.class);
                        mDeliveriers.clear();
                        mPickers.clear();
                        mBoxers.clear();
                        mDeliveriers.add(new Operater("忽略", "0", "0"));
                        mPickers.add(new Operater("忽略", "0", "0"));
                        mBoxers.add(new Operater("忽略", "0", "0"));
                        // A named operator may land in several lists. ispicker "True" adds it to
                        // deliverers, ispackager "True" to pickers, and isstuffer "1" to boxers,
                        // and each copy keeps only the name. For example, flags True, False and
                        // "1" put the name in the deliverer and boxer lists.
                        for (Operater operater : mOperator_Infos) {
                            if (!TextUtils.isEmpty(operater.getName())) {
                                if (operater.getIspicker().equals("True")) {
                                    mDeliveriers.add(new Operater(operater.getName(), "0", "0"));
                                }
                                if (operater.getIspackager().equals("True")) {
                                    mPickers.add(new Operater(operater.getName(), "0", "0"));
                                }
                                if (operater.getIsstuffer().equals("1")) {
                                    mBoxers.add(new Operater(operater.getName(), "0", "0"));
                                }
                            }
                        }
                        // For role 0 the adapter only gets a refresh. Roles 1 and 2 hand their
                        // list to the adapter before the dialog opens.
                        if (operaterType == 0) {
                            operaterAdapter.notifyDataSetChanged();
                        } else if (operaterType == 1) {
                            operaterAdapter.setList(mPickers);
                        } else {
                            operaterAdapter.setList(mBoxers);
                        }
                        showDialogs();
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            // Network failures only call the superclass: no message, sound or retry.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Runs on the main looper. Codes 100 and 200 match the what values passed to
     * LoginOutUtil.logout and rerun the request that met error -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    tradeRegister();
                    break;
                case 200:
                    getStaffList(typeoperator);
                    break;

            }
        }
    };

    /**
     * 初始化头部导航条
     */
    private void initTitle() {
        TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_top_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        tv_top_right.setVisibility(View.GONE);
        top_title.setText("岗位登记");
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A synthetic KEYCODE_BACK down event goes through this activity's onKeyDown, so
                // the title bar's back button follows the same path as the hardware key.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);
            }
        });
    }

    /**
     * Reused for each filtered view. It is cleared on every non-empty keystroke and then handed to
     * the adapter.
     */
    private List<Operater> searchOperaterList = new ArrayList<>();

    /**
     * Filters the current role's list as the user types. The match is a case-insensitive substring
     * test on the trimmed text, and empty text restores the full list.
     */
    private final TextWatcher textWatcher = new TextWatcherImpl() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String content = et_search.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                if (typeoperator == 0) {
                    operaterAdapter.setList(mDeliveriers);
                } else if (typeoperator == 1) {
                    operaterAdapter.setList(mPickers);
                } else {
                    operaterAdapter.setList(mBoxers);
                }
            } else {
                searchOperaterList.clear();
                if (typeoperator == 0) {
                    for (Operater operator : mDeliveriers) {
                        // Both sides are upper-cased, so typing "ab" keeps a name "Cab". The "忽略"
                        // entry stays only when it contains the typed text.
                        if (operator.getName().toUpperCase().contains(content.toUpperCase())) {
                            searchOperaterList.add(operator);
                        }
                    }
                } else if (typeoperator == 1) {
                    for (Operater operater : mPickers) {
                        if (operater.getName().toUpperCase().contains(content.toUpperCase())) {
                            searchOperaterList.add(operater);
                        }
                    }
                } else {
                    for (Operater operater : mBoxers) {
                        if (operater.getName().toUpperCase().contains(content.toUpperCase())) {
                            searchOperaterList.add(operater);
                        }
                    }
                }
                operaterAdapter.setList(searchOperaterList);
            }
        }
    };

}

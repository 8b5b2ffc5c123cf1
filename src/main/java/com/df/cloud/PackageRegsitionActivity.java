/*
 * Package-registration screen: the operator chooses a logistics method and optionally a registrar,
 * then scans logistics numbers. Each number is checked on the server with
 * wdgj.pda.packlist.getbylogistic, and on success it is appended to mList, which the list adapter
 * also displays. The confirm button sends the whole batch with wdgj.pda.packlist.back and empties
 * the list once the server accepts it. A logistics method must be chosen before scanning, because
 * the chosen logisticsInfo supplies the name of each new row and the logisticid of the submission.
 * An error_code of -2 hands off to LoginOutUtil with a handler code, and the handler reacts to
 * codes 100 and 300 by repeating the lookup or the logistics fetch.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.EmployeeAccountAdapter;
import com.df.cloud.adapter.PackageRegsitionAdapter;
import com.df.cloud.adapter.WaveCreatAdapter;
import com.df.cloud.bean.LogisticsInfo;
import com.df.cloud.bean.Operater;
import com.df.cloud.bean.PackageBean;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.TimeUtil;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps all batch state in fields shared by the scan listener, the network callbacks and the
 * dialogs; all of them run on the main thread.
 */
public class PackageRegsitionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The previous code scanned since the last failed lookup; a failed lookup resets it to "".
     */
    private String mLastBarCode = "";
    /**
     * Packages scanned but not yet registered; this same list is passed to mAdapter, so each
     * change must be followed by notifyDataSetChanged.
     */
    private List<PackageBean> mList = new ArrayList<>();
    private Context mContext;
    private TextView tv_warehousenow;
    private ScanEditText et_goodsbarcode;
    private Button btn_confirm;
    private String mBarCode;
    private int sound_type;
    private ListView lv_goods;
    private StockInOutGoods mSelectGoods;
    private TextView tv_verify_num;
    private TextView tv_mark;
    private Dialog markUpdateDialog;
    private ScanEditText edt_new_mark;
    /**
     * Row whose remark the remark dialog edits; the adapter's remark callback sets it before the
     * dialog opens.
     */
    private PackageBean packageBean;
    /**
     * Message 100 re-runs the order lookup for the current mBarCode and 300 re-runs the logistics
     * fetch; other "what" values, such as the 200 passed to LoginOutUtil below, do nothing in this
     * handler.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getOrderInfo(mBarCode);
            } else if (msg.what == 300) {
                getLogisticInfo();
            }
        }
    };
    /**
     * Read once in onCreate; packageRegist reads the warehouse id from preferences again when it
     * builds the request.
     */
    private int mWarehouseID = 0;
    /**
     * Logistics methods whose bBlockUp is "False"; refilled by getLogisticInfo and shown by the
     * dialog in showDialogs.
     */
    private List<LogisticsInfo> lInfos = new ArrayList<>();
    private TextView tv_logstic;
    private PackageRegsitionAdapter mAdapter;
    private ListView lv_logstic;
    /**
     * Chosen logistics method; null until a row is picked in the logistics dialog, and the rest of
     * the screen relies on the non-empty tv_logstic text to know it is set.
     */
    private LogisticsInfo logisticsInfo;
    private WaveCreatAdapter adapter;
    private TextView tv_register;
    private ListView lv_register;
    private Dialog registerDialog;
    private Dialog thisDialog;
    private EmployeeAccountAdapter registerAdapter;
    /**
     * Replaced with a new list object on each staff fetch, so showRegisterDialogs passes it to the
     * adapter again.
     */
    private List<Operater> registerList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_registion);
        mContext = this;
        // Falls back to 0 when no warehouse id is stored.
        mWarehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        initTitle();
        InitView();
        Util.setModuleUseNum("包裹登记");
    }

    /**
     * Binds the views, starts with the confirm button hidden until a package is added, and wires
     * the scan, confirm, delete and remark callbacks.
     */
    private void InitView() {
        tv_warehousenow = (TextView) findViewById(R.id.tv_warehousename);
        String warehousename = PreferenceUtils.getPrefString(mContext, "warehousename", "");
        tv_warehousenow.setText(warehousename);
        et_goodsbarcode = (ScanEditText) findViewById(R.id.et_goodsbarcode);

        tv_logstic = (TextView) findViewById(R.id.tv_logstic);
        btn_confirm = (Button) findViewById(R.id.btn_handin);
        tv_verify_num = (TextView) findViewById(R.id.tv_verify_num);
        tv_register = (TextView) findViewById(R.id.tv_register);
        findViewById(R.id.ll_register).setOnClickListener(this);
        findViewById(R.id.ll_logstic).setOnClickListener(this);

        lv_goods = (ListView) findViewById(R.id.lv_goods);
        btn_confirm.setVisibility(View.GONE);
        mAdapter = new PackageRegsitionAdapter(mContext, mList);
        lv_goods.setAdapter(mAdapter);

        et_goodsbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String BareCode = et_goodsbarcode.getText().toString();
                Util.hideInput(mContext, et_goodsbarcode);
                // The raw scan is run through the shared barcode filter first; the emptiness test
                // below applies to the filtered value.
                mBarCode = Util.getFiltrationBarcode(BareCode);

                // An empty filtered code is rejected with the error sound and never reaches
                // verifyBarcode.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_goodsbarcode.setText("");
                    speak(2);
                    return false;
                }
                // Trace: with mLastBarCode "", scanning A stores A and sets sound_type 0; scanning
                // A again keeps 0; scanning B then sets 1 and stores B.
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
                // The field is cleared after the check starts; verifyBarcode works from mBarCode,
                // not from the field text.
                verifyBarcode();   //输入条码的校验
                et_goodsbarcode.setText("");
                return false;
            }
        });
        // The registrar defaults to the logged-in name, so a batch can be sent without opening the
        // registrar dialog.
        tv_register.setText(PreferenceUtils.getPrefString(mContext, "loginname", ""));
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept as a guard even though the button is hidden while the list is empty.
                if (mList.size() < 1) {
                    speak(2);
                    CustomToast.showToast(mContext, "请扫描物流单号");
                    return;
                }
                packageRegist(false);
            }
        });
        // The delete callback only opens a confirmation dialog; the row is removed in
        // showDelDialog.
        mAdapter.setOnItemDelClick(new PackageRegsitionAdapter.ItemDelClick() {
            @Override
            public void setOnItemDelClick(int position) {
                if (mList.size() > 0) {
                    showDelDialog(position);
                }
            }
        });
        // Records the tapped row before showing the dialog, since showMarkUpdateDialog reads
        // packageBean without checking it.
        mAdapter.setOnRemarkUpdateClick(new PackageRegsitionAdapter.ItemRemarkUpdateClick() {
            @Override
            public void setOnRemarkUpdateClick(int position) {
                packageBean = mList.get(position);
                showMarkUpdateDialog();
            }
        });
    }

    /**
     * Sends every row in mList in one request; Force true sets OperationType to "1", which the
     * already-registered dialog uses to resubmit.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void packageRegist(boolean Force) {
        if (TextUtils.isEmpty(tv_logstic.getText().toString())) {
            speak(2);
            CustomToast.showToast(mContext, "请选择物流方式！");
            return;
        }
        // Blocks repeat taps while the request is in flight; every callback below turns clicking
        // back on.
        btn_confirm.setClickable(false);
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "包裹登记中...", true);
        HashMap<String, String> mapParams = HttpUtil.getBasicMap(mContext);
        mapParams.put("method", "wdgj.pda.packlist.back");
        mapParams.put("OperationType", Force ? "1" : "0");
        // The registrar is read from the label, so it is either the login name or the name picked
        // in the registrar dialog.
        mapParams.put("login_name", tv_register.getText().toString());
        // Each row is reduced to logistics number, remark and registration time for the request
        // body.
        List<PackageRegistReqBean> list = new ArrayList<>();
        for (PackageBean bean : mList) {
            PackageRegistReqBean registReqBean = new PackageRegistReqBean(bean.getLogsticNo(),
                    bean.getRemark(), bean.getRegsitTime());
            list.add(registReqBean);
        }
        // fastjson serialises the request beans through their getters, so each element becomes
        // {"postid":…,"remark":…,"regtime":…}.
        String goodsJson = JSONArray.toJSONString(list);
        String warehouseid = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        // Example: two rows, warehouse 3 and logistic id 7 give
        // {"goodslist":[{…},{…}],"warehouseid":3,"logisticid":7}; logisticsInfo is non-null here
        // because tv_logstic has text.
        mapParams.put("content", "{\"goodslist\":" + goodsJson + ",\"warehouseid\":" + warehouseid +
                ",\"logisticid\":" + logisticsInfo.getLogistic_id() + "}");

        RequestParams params = HttpUtil.getMapToRequestParams(mapParams);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                btn_confirm.setClickable(true);
                // The progress dialog is only cancelled while the activity is alive and the dialog
                // is still showing.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                //非法令牌，重新登录
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    // Success resets the batch: the list, its view, the count label and the
                    // confirm button all go back to the empty state.
                    btn_confirm.setClickable(true);
                    btn_confirm.setVisibility(View.GONE);
                    mList.clear();
                    mAdapter.notifyDataSetChanged();
                    speak(0);
                    tv_verify_num.setText("包裹数量：" + 0);
                } else if (error_code == 1) {
                    // Code 1 means some numbers were already registered; the dialog offers to
                    // resubmit with Force set.
                    showPackageIsRegistedDialog(response.optString("error_info"));
                }else {
                    String error_info = response.optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                btn_confirm.setClickable(true);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                btn_confirm.setClickable(true);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * 物流单号登记过
     */
    private void showPackageIsRegistedDialog(String errorInfo) {
        // Confirming calls packageRegist(true); per the message shown, rows already registered are
        // then left out.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setMessage(errorInfo + "确定继续提交？继续则不提交已登记的包裹！");
        // 点击确定，强制提交
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                packageRegist(true);
            }
        });
        // 点击取消
        alertDialog.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Request body shape for one package; field names become the JSON keys postid, remark and
     * regtime.
     */
    class PackageRegistReqBean {
        private String postid;
        private String remark;
        private String regtime;

        public PackageRegistReqBean(String postid, String remark, String regtime) {
            this.postid = postid;
            this.remark = remark;
            this.regtime = regtime;
        }

        public String getPostid() {
            return postid;
        }

        public void setPostid(String postid) {
            this.postid = postid;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getRegtime() {
            return regtime;
        }

        public void setRegtime(String regtime) {
            this.regtime = regtime;
        }
    }

    /**
     * Fetches the logistics methods, keeps only the enabled ones and opens the picker if at least
     * one remains.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getLogisticInfo() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> mapParams = HttpUtil.getBasicMap(mContext);
        mapParams.put("method", "wdgj.erp.logistic.list");
        RequestParams params = HttpUtil.getMapToRequestParams(mapParams);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                //非法令牌，重新登录
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 300, mPD_dialog);
                } else if (error_code == 0) {
                    // An empty or missing logistic_list leaves lInfos as it was and shows no
                    // dialog.
                    String logistics_list = response.optString("logistic_list");
                    if (!TextUtils.isEmpty(logistics_list)) {
                        lInfos.clear();
                        List<LogisticsInfo> logisticsInfos = JSON.parseArray(logistics_list, LogisticsInfo.class);
                        for (LogisticsInfo l : logisticsInfos) {
                            // The check is an exact, case-sensitive string match, so only the
                            // value "False" counts as enabled.
                            if (l.getbBlockUp().equals("False")) {
                                lInfos.add(l);
                            }
                        }
                        // If every method is blocked, lInfos stays empty and no dialog opens; the
                        // next tap on the row fetches again.
                        if ((lInfos != null) && (lInfos.size() > 0)) {
                            showDialogs();
                        }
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
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    //物流方式
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showDialogs() {
        // The dialog and its adapter are built only on first use and then reused, while the item
        // listener is set again on each call.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_commonlist, null);
            builder.setView(v);
            lv_logstic = (ListView) v.findViewById(R.id.lv_operator);
            ((TextView) v.findViewById(R.id.tv_title)).setText("物流方式");

            thisDialog = builder.create();
            adapter = new WaveCreatAdapter(mContext, lInfos);
            adapter.setType(1);
            lv_logstic.setAdapter(adapter);
        }
        // Showing a dialog after the activity is destroyed is skipped, since this can run from a
        // network callback.
        if (!isDestroyed()) {
            thisDialog.show();
        }
        //物流方式列表项监听器
        lv_logstic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a row sets logisticsInfo and the label together, which unlocks scanning
                // and submission.
                logisticsInfo = lInfos.get(position);
                tv_logstic.setText(logisticsInfo.getLogistic_name());
                adapter.setLogPosition("" + position);
                thisDialog.cancel();
            }
        });
    }

    /**
     * Loads the staff list for the registrar picker; failures and empty lists leave registerList
     * empty so a later tap fetches again.
     */
    private void getStaffList() {
        HashMap<String, String> mapParams = HttpUtil.getBasicMap(mContext);
        mapParams.put("method", "wdgj.pda.userlist.get");
        RequestParams params = HttpUtil.getMapToRequestParams(mapParams);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                //非法令牌，重新登录
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    String userlist = response.optString("userlist");
                    if (!TextUtils.isEmpty(userlist)) {
                        // Replaces registerList with a new list, which showRegisterDialogs then
                        // hands to the adapter.
                        registerList = JSONArray.parseArray(userlist, Operater.class);
                        showRegisterDialogs();
                    } else {
                        CustomToast.showToast(mContext, "员工目录为空，没有可选的登记人！");
                        speak(2);
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                }
            }

            // Neither failure callback shows feedback, and no progress dialog is opened by this
            // request.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    //登记人
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showRegisterDialogs() {
        // Built once like the logistics dialog; setList below keeps the adapter on the newest
        // registerList.
        if (registerDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_commonlist, null);
            builder.setView(v);
            lv_register = (ListView) v.findViewById(R.id.lv_operator);
            ((TextView) v.findViewById(R.id.tv_title)).setText("登记人");

            registerDialog = builder.create();
            registerAdapter = new EmployeeAccountAdapter(mContext, registerList);
            lv_register.setAdapter(registerAdapter);
        }
        registerAdapter.setList(registerList);
        if (!isDestroyed()) {
            registerDialog.show();
        }
        //登记人列表项监听器
        lv_register.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads registerList at click time, so positions match the list most recently
                // given to the adapter.
                Operater operater = registerList.get(position);
                tv_register.setText(operater.getAccountname());
                registerAdapter.setPackagerName(operater.getAccountname());
                registerDialog.cancel();
            }
        });
    }

    /**
     * 登记单号校验
     */
    private void verifyBarcode() {
        // Rejects scans until a logistics method is chosen, because a successful lookup needs
        // logisticsInfo for the row.
        if (TextUtils.isEmpty(tv_logstic.getText().toString())) {
            CustomToast.showToast(mContext, "请先选择物流方式！");
            speak(2);
            return;
        }
        if (mList.size() > 0) {
            for (PackageBean l : mList) {
                // The duplicate test ignores case, so "sf123" is rejected when "SF123" is already
                // listed.
                if (mBarCode.equalsIgnoreCase(l.getLogsticNo())) {
                    CustomToast.showToast(mContext, "该物流单号已扫描，请勿重复扫描！");
                    speak(2);
                    return;
                }
            }
        }
        // The handler's message 100 calls getOrderInfo directly, without this duplicate check.
        getOrderInfo(mBarCode);
    }

    /**
     * Looks up one logistics number on the server and, on success, appends it to mList with the
     * method name and the current time.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo(final String tradeNo) {
        // Empties the scan field and puts focus back on it for the next scan.
        clear();
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

        HashMap<String, String> mapParams = HttpUtil.getBasicMap(mContext);
        mapParams.put("method", "wdgj.pda.packlist.getbylogistic");
        mapParams.put("TradeNO", tradeNo);

        RequestParams params = HttpUtil.getMapToRequestParams(mapParams);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                //非法令牌，重新登录
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    // Uses the current logistics method and the device time as the row's
                    // registration time.
                    PackageBean bean = new PackageBean(tradeNo, logisticsInfo.getLogistic_name(),
                            TimeUtil.stampToDate(System.currentTimeMillis()));
                    mList.add(bean);
                    mAdapter.notifyDataSetChanged();
                    tv_verify_num.setText("包裹数量：" + mList.size());
                    btn_confirm.setVisibility(View.VISIBLE);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    // Every failed lookup clears mLastBarCode, so the next scan is treated as the
                    // first.
                    mLastBarCode = "";
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                super.onFailure(statusCode, headers, res, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                mLastBarCode = "";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                mLastBarCode = "";
            }
        });
    }

    /**
     * Public helper that empties the scan field and returns focus to it.
     */
    public void clear() {
        et_goodsbarcode.setText("");
        et_goodsbarcode.requestFocus();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        // Sets the title and routes the top-left button through onKeyDown as a back press, so both
        // paths share the exit check.
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("包裹登记");
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a held back key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // A non-empty batch needs confirmation before leaving, because unsent rows exist only
            // in memory.
            if (mList.size() != 0) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming closes the activity and drops the unsent rows; cancelling keeps the batch.
     */
    private void showExitDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setMessage("当前正在包裹登记中，请确认是否退出");
        // 点击确定退出
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        // 点击取消
        alertDialog.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * 提示是否要删除数据
     */
    private void showDelDialog(final int position) {
        // The position is fixed when the dialog opens and removed only if the user confirms.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setMessage("确定要删除该包裹？");
        // 点击确定删除该包裹
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Removal is followed by updating the count, refreshing the list and hiding the
                // confirm button once the list is empty.
                mList.remove(position);
                tv_verify_num.setText("包裹数量：" + mList.size());
                mAdapter.notifyDataSetChanged();
                if (mList.size() == 0) {
                    btn_confirm.setVisibility(View.GONE);
                }
            }
        });
        // 点击取消
        alertDialog.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Both picker rows fetch from the server only while their list is empty and otherwise reuse
     * the cached list.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_register:
                if ((registerList == null) || (registerList.size() == 0)) {
                    getStaffList();
                } else {
                    showRegisterDialogs();
                }
                break;
            case R.id.ll_logstic:
                if ((lInfos == null) || (lInfos.size() == 0)) {
                    getLogisticInfo();
                } else {
                    showDialogs();
                }
                break;
            // This path relies on packageBean having been set already by the remark callback.
            case R.id.tv_mark_update:
                showMarkUpdateDialog();
                break;
        }
    }

    /**
     * Edits the remark of packageBean in place; since the bean is the same object held in mList,
     * the next submission sends the new remark.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMarkUpdateDialog() {
        if (markUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_update_mark, null);
            edt_new_mark = (ScanEditText) view.findViewById(R.id.edt_new_mark);
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newMark = edt_new_mark.getText().toString();
                    // Any text is accepted, including an empty string, which replaces the old
                    // remark.
                    packageBean.setRemark(newMark);
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            builder.setView(view);
            markUpdateDialog = builder.create();
        }

        if (!isDestroyed()) {
            markUpdateDialog.show();
        }
        // Fills the shared field with this row's remark each time, because the dialog is reused
        // for every row.
        edt_new_mark.setText(TextUtils.isEmpty(packageBean.getRemark()) ? "" : packageBean.getRemark());
        // After 300 ms, once the dialog is up, the cursor moves to the end of the text, the field
        // takes focus and the keyboard opens.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != edt_new_mark) {
                    if (!TextUtils.isEmpty(edt_new_mark.getText().toString())) {
                        edt_new_mark.setSelection(edt_new_mark.getText().toString().length());
                    }
                    edt_new_mark.setFocusable(true);
                    edt_new_mark.setFocusableInTouchMode(true);
                    edt_new_mark.requestFocus();
                    Util.showInput(edt_new_mark);
                }
            }
        }, 300);
    }
}

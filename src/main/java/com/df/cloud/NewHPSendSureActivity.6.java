package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 功    能：确认发货页面  新版
 **/
public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ProgressDialog blueTooth_dialog;// 蓝牙连接，称重数据获取
    private ProgressDialog refreshEstimatedWeightDialog;// 刷新预估重量
    private ProgressDialog addPackageDialog;// 物流包裹追加
    private Context mContext;
    private View view;
    private TextView tv_picker;
    private TextView tv_packager;
    private List<GoodsPicker> pickers = new ArrayList<>();
    private List<GoodsPicker> packagers = new ArrayList<>();
    private List<PreciseInfo> packageTypes = new ArrayList<>();
    private ListView lv_pick;
    private GoodsPickerAdapter adapter;
    private AlertDialog.Builder builder;
    private Dialog thisDialog;
    private Dialog refurnDialog;
    private ScanEditText et_barcode, edit_packageweight, edt_package;
    private TextView tv_postprice;// 物流收费
    private TextView tv_refresh_weight;// 刷新重量
    private TextView tv_add_package;// 物流包裹追加
    private String price;
    private TextView tv_estimated_weight;
    private Button btn_sure;
    /**
     * 1 selects the picker list and 2 the packager list, for the shared dialog.
     */
    private int type = 1;
    private boolean weightFlag = false;
    private boolean scanOrderAble = true;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_package:
                // With zero or one package types, the list is fetched again instead of showing the
                // selector.
                if (packageTypes.size() <= 1) {
                    getPackageInfo(null);
                } else {
                    showSpinWindow();
                }
                break;
            case R.id.btn_sure:
                // Every read uses the same default of manual input, so an unset preference counts
                // as manual. Only the manual, scale and fixed-weight modes require a typed weight.
                // Other weight modes pass through with an empty field.
                if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("手工输入") || PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("电子秤自动称重") || PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
                    if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                        CustomToast.showToast(mContext, "包裹重量不能为空");
                        return;
                    }
                }
                // This path ignores the typed weight and uses each order's estimate.
                if (waveOrBatch) {
                    planPriceOrJudgeWeight();
                } else {
                    if (!TextUtils.isEmpty(tradeno)) {
                        verifyWeight(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString(), estimateweight);
                    } else {
                        CustomToast.showToast(mContext, "请先定位订单！");
                        speak(2);
                    }
                }
                break;
            case R.id.rl_pick:
                // type must be set before the dialog opens, because onItemClick reads it to choose
                // between pickers and packagers. An empty list is fetched instead of shown.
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
            case R.id.tv_cancle:
                // Scanning is re-enabled before the request. The order is deleted from the wave
                // when waveid is set, and frozen otherwise.
                scanOrderAble = true;
                refurnDialog.cancel();
                if (!TextUtils.isEmpty(waveid)) {
                    deleOrderRequst();
                } else {
                    FreezeOrderRequst();
                }
                break;
            case R.id.tv_sure:
                tv_refresh_weight.setVisibility(View.VISIBLE);
                refurnDialog.cancel();
                scanOrderAble = true;
                if (addLogisticsPackages) {
                    tv_add_package.setVisibility(View.VISIBLE);
                }

                // Empty when no package weight has been remembered.
                String s = PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT_WEIGHT", "");
                if (!TextUtils.isEmpty(packageweight) && PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
                    edit_packageweight.setText(packageweight);
                }
                //记住包裹选择时，预估重量加上包裹重量
                if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("记住选择") && !TextUtils.isEmpty(s)) {
                    // Adds the remembered package weight to the estimate. For example, an estimate
                    // of "1.2" and a remembered "0.3" give 1.5 before removeZero. This adds to the
                    // current estimateweight each time the branch runs.
                    estimateweight = Util.removeZero(Util.doubleAdd(estimateweight,s)+"");
                    tv_estimated_weight.setText(Util.removeZero(estimateweight));
                }
                // In estimated-weight mode the field is filled from goodsTotalWeight. The
                // remembered package weight is added on top when remembering is enabled.
                if (!TextUtils.isEmpty(goodsTotalWeight) && PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("估算重量")) {
                    if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("记住选择") && !TextUtils.isEmpty(s)) {
                        edit_packageweight.setText(Util.removeZero(Util.doubleAdd(goodsTotalWeight,s)+""));
                    } else {
                        edit_packageweight.setText(Util.removeZero(goodsTotalWeight));
                    }
                }
                // With scan selection the flow stops at the package field, and no postage price is
                // requested here.
                if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择")) {
                    edt_package.requestFocus();
                    return;
                }
                // Manual mode stops here. The user types the weight and confirms through btn_sure.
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
                        // If Bluetooth is off, enabling is requested with code 99 and nothing is
                        // connected on this click.
                        if (!mBtAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 99);
                            CustomToast.showToast(mContext, "请先打开蓝牙");
                            return;
                        } else {
                            BluetoothUtil.getInstance().connect();
                            String message = "蓝牙连接中...";
                            // connect() is called first. The dialog text then depends on whether
                            // the socket is already connected at this moment.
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
                        // With no saved scale address, a device is picked with request code 1, and
                        // no weight is read on this click.
                        Intent intent = new Intent(this, SearchDeviceActivity.class);
                        startActivityForResult(intent, 1);
                    }
                    return;
                } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("固定重量")) {
                    // In fixed-weight mode an empty field always stops the flow. btn_sure is shown
                    // only when goods_auto_post is off.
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
                    // Any other weight mode calls clear() and then continues to the pricing step
                    // below.
                    clear();
                }
                // With automatic price calculation the price is fetched first. Otherwise,
                // auto-post verifies at once, and only when tradeno is set. Without auto-post the
                // confirm button is shown.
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
        // The progress dialog is created on first use and reshown later, so one instance serves
        // repeated clicks.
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
                // Dismissal is skipped once the activity is destroyed. isDestroyed needs API 17,
                // hence the TargetApi annotation.
                if (!isDestroyed() && addPackageDialog != null) {
                    if (addPackageDialog.isShowing()) {
                        addPackageDialog.cancel();
                    }
                }
                if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    if (package_print && !TextUtils.isEmpty(error_info)) {
                        // This reads the first order's wave id, so mOrders must hold at least one
                        // order whenever package labels are printed. The label content is taken
                        // from error_info and printed only when it is non-empty.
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
        // Without a trade id there is nothing to refresh, so no request is sent.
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
                    // On success the server returns the new estimate in error_info, replacing the
                    // old value. The package weight is then added again from scratch rather than
                    // on top of the old sum.
                    estimateweight = response.optString("error_info");
                    //记住包裹选择时的包裹重量
                    String s = PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT_WEIGHT", "");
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

                        // A scanned package takes precedence over the remembered package weight,
                        // so the two are never both added. When no package type matches the
                        // scanned value, weight stays empty. This sum is not passed through
                        // removeZero, but the displayed text is.
                        estimateweight = Util.doubleAdd(estimateweight,weight)+"";
                    } else {
                        if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("记住选择") && !TextUtils.isEmpty(s)) {
                            estimateweight = Util.removeZero(Util.doubleAdd(estimateweight,s)+"");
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
        // The tradeno parameter carries tradeid, not tradeno.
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
                // Error code -2 logs the user out. Failures only call the superclass, so no
                // message is shown.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, null);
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
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    @TargetApi(17)
    private void showMyDialog() {
        // The dialog and lv_pick are built once and reused on later opens.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_picker, null);
            builder.setView(view);
            lv_pick = (ListView) view.findViewById(R.id.lv_pick);
            lv_pick.setOnItemClickListener(this);
            thisDialog = builder.create();
        }
        // The adapter is attached on every show because its list is swapped between pickers and
        // packagers.
        lv_pick.setAdapter(adapter);
        // isDestroyed needs API 17, and showing a dialog on a destroyed activity is avoided.
        if (!isDestroyed()) {
            thisDialog.show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
        // position indexes the list chosen by type. That list must be the one given to the adapter
        // in onClick, or the wrong name is stored.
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
     * postNum is the index of the next order to handle. postedTotalNum counts orders handled so
     * far.
     */
    private int postNum = 0;
    private int postedTotalNum = 0;

    /**
     * Batch or wave shipping walks mOrders one order at a time, with postNum as the index. Only
     * status 5 or 13 orders are priced or verified, and each order's estimated weight stands in as
     * its package weight. Any other status is counted as failed and the next order is tried at
     * once. An eligible order sends its request and returns without moving either counter.
     */
    private void planPriceOrJudgeWeight() {
        if (mOrders.size() >= 1 &&
                postNum < mOrders.size() && postedTotalNum < mOrders.size()) {
            final TradeBean bean = mOrders.get(postNum);
            if (bean.getTradestatus() == 5 || bean.getTradestatus() == 13) {
                if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").equals("自动计算")) {
                    getPostPrice(bean.getTradeno(), bean.getEstimateweight(), bean.getEstimateweight());
                } else {
                    verifyWeight(bean.getTradeno(), bean.getEstimateweight(), price, bean.getEstimateweight());
                }
            } else {
                // Both counters move together here, so skipped orders still count toward
                // completion. With 3 orders of which 2 are skipped, postedTotalNum reaches 2 and
                // the loop continues. When it reaches 3, the result is shown.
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

    private boolean package_print;//是否打印包裹标签
    private boolean waveOrBatch;// 批量或波次发货
    private boolean addLogisticsPackages = false;// 是否是物流包裹追加标识
    private List<String> postFialOrder = new ArrayList<>();

    //包裹重量、预估重量、货品总重量
    private String packageweight, estimateweight, goodsTotalWeight;
    private String tradeno, waveid, tradeid;
    private List<TradeBean> mOrders = new ArrayList<>();


}

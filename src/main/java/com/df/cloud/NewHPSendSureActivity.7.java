package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.PackageAdapter;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PreciseInfo;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Send-confirmation screen: the package type is chosen by scan or list, and the parcel weight
 * comes from manual entry, a Bluetooth scale or a fixed value, before postage and print checks.
 */
public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private LinearLayout rl_pack_parent;
    private ScanEditText edt_package;
    /**
     * Replaced wholesale by each package search, so the list popup and the old-package lookup
     * below always work on the latest search result.
     */
    private List<PreciseInfo> packageTypes = new ArrayList<PreciseInfo>();
    private SpinerPopWindow mSpinerPopWindow;
    private PackageAdapter mAdapter;
    private Context mContext;
    private PostPlayPrintBean printOrderBean;

    private boolean weightFlag = false;
    private boolean scanAble = true;
    private ScanEditText et_barcode, edit_packageweight;
    private View view;
    private String estimateweight;
    private String goodsTotalWeight;
    private TextView tv_estimated_weight, tv_postprice;
    private ProgressDialog blueTooth_dialog;
    private ProgressDialog verifyPrintDialog;

    private String tradeid;
    private String tradeno;

    private Button btn_sure;
    private Dialog refurnDialog;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showSpinWindow() {

        mSpinerPopWindow = new SpinerPopWindow(mContext);
        mAdapter = new PackageAdapter(mContext,packageTypes);
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                mSpinerPopWindow.dismiss();
                final PreciseInfo info=packageTypes.get(position);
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
                        // Takes the previously chosen package's weight back out before the new one
                        // is added, so switching packages does not stack weights. With estimate
                        // 2.5, old package 0.3 and new 0.5, it becomes 2.2 and then 2.7. If the
                        // old value is not in the current list, weight stays "".
                        estimateweight= Util.doubleSub(estimateweight,weight)+"";
                      }
                    if (PreferenceUtils.getPrefString(mContext,"package_weight_select","手工输入").equals("估算重量")){
                        // Gross weight is goods total plus package weight, only in the "估算重量"
                        // mode. With goods 1.2 and package 0.3 the field shows 1.5.
                        edit_packageweight.setText(Util.removeZero(Util.doubleAdd(goodsTotalWeight,info.getWeight())+""));
                     }
                    estimateweight=Util.removeZero(Util.doubleAdd(estimateweight,info.getWeight())+"");
                    tv_estimated_weight.setText(Util.removeZero(estimateweight));
                    if (PreferenceUtils.getPrefString(mContext,"package_post_price_select","自动计算").equals("自动计算")){
                        getPostPrice(tradeno,edit_packageweight.getText().toString(),estimateweight);
                     }
                 }
                // Cleared just before edt_package is filled by code rather than by a scan.
                scanAble = false;
                edt_package.setText(info.getValue());
                if(PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT","忽略").equals("记住选择")){
                    // The key is spelled "PackgeName"; anything reading the remembered package
                    // must use the same spelling.
                    PreferenceUtils.setPrefString(mContext,"PackgeName",info.getValue());            //将选中的包装类型存起来
                    PreferenceUtils.setPrefString(mContext,"PACKAGE_SELECT_WEIGHT",info.getWeight());
                }



            }
        });
        mSpinerPopWindow.setAdapter(mAdapter);

        // Matches the popup to the input's width, so edt_package must already be laid out or the
        // width is 0.
        mSpinerPopWindow.setWidth(edt_package.getWidth());  //设置和包装输入框等宽的宽度


        // Showing a popup on a destroyed activity's window fails, so nothing is shown once it is
        // gone.
        if (!isDestroyed()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                Rect rect = new Rect();
                rl_pack_parent.getGlobalVisibleRect(rect);
                // Limits the popup to the space below the parent. On a 1920 px screen with
                // rect.bottom 600, h is 1320.
                int h = rl_pack_parent.getResources().getDisplayMetrics().heightPixels - rect.bottom;
                mSpinerPopWindow.setHeight(h);
                mSpinerPopWindow.showAsDropDown(edt_package, 0, 200);
            } else {
                mSpinerPopWindow.showAsDropDown(edt_package);
            }
        }



    }
    /**
     * Searches package types by name or code. One result is selected on its own; several open the
     * list for the user to pick.
     */
    private void getPackageInfo(final String packageName ){
        HashMap<String, String> par = HttpUtil.getBasicMap(mContext);
        par.put("method", "wdgj.pda.package.list");
        par.put("SearchKey", packageName);
        // Non-empty keys with no Chinese characters send OperationType 1; empty keys or keys
        // containing Chinese send 0.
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
                            // Only a single match is auto-selected and added to the estimate. A
                            // larger list waits for the user's pick in showSpinWindow.
                            if (packageName!=null && packageTypes.size() <= 1){
                                scanAble = false;
                                edt_package.setText(packageTypes.get(0).getValue());

                                if (!TextUtils.isEmpty(tradeno)){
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

                            // In scan-select mode the flow moves on to the weight step whether the
                            // package was auto-selected or the list was opened.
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
     * Moves to the weight step according to "package_weight_select". Manual and scale modes return
     * early. Fixed weight falls through to price and weight verification unless the weight field
     * is empty. Any other mode clears and still verifies.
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
            // Marks that the weight is expected from the scale.
            weightFlag = true;
            edit_packageweight.requestFocus();
            edit_packageweight.setEnabled(true);

            if (TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {

                // With no saved scale address, the user picks a device first (request code 1).
                Intent i = new Intent(this, SearchDeviceActivity.class);
                startActivityForResult(i, 1);
            } else {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 99 lets the result handler tell a Bluetooth-enable reply from
                    // the device pick.
                    startActivityForResult(intent, 99);
                    CustomToast.showToast(mContext, "请先打开蓝牙");
                } else {

                    BluetoothUtil.getInstance().connect();
                    String tip = "蓝牙连接中...";
                    // connect() is called first; the tip then shows whether a socket was already
                    // connected.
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
            // Both branches stop for input when no weight is entered. The confirm button is shown
            // only without auto post.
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
     * Freezes the current trade with a refund note. On success it closes the refund dialog and
     * resets the screen.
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
                // -2 means the session is no longer valid, so the user is logged out instead of
                // shown an error.
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, null);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "冻结成功");
                    // isDestroyed needs API 17, hence the TargetApi annotation; the dialog is only
                    // touched while the activity lives.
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

    /**
     * True if at least one character falls in U+4E00–U+9FA5; a single character is enough.
     */
    private boolean isContainChinese(String str){


        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");

        Matcher m = p.matcher(str);

        if (m.find()) {

            return true;

        }

        return false;

    }

    /**
     * Asks the server whether this order was already printed before printing. The tradeno argument
     * is sent as SearchType and id as tradeno.
     */
    private void VerifyPrintingRepeat(final String id, String tradeno, final int printType, final int orderType) {
        // The first call creates the dialog; later calls reshow it unless it is already showing or
        // the activity is finishing.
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
                // Stored before the error code is checked, so it is set even when the confirmation
                // dialog is shown instead of printing.
                printOrderBean = new PostPlayPrintBean(id, printType, orderType);
                int errorCode = response.optInt("error_code");
                if (verifyPrintDialog != null){
                    verifyPrintDialog.cancel();
                }
                if (errorCode == 1) {
                    String data = response.optString("datalist");
                    String errorInfo = response.optString("error_info");
                    // && binds tighter than ||. The order prints directly when error_info is "1"
                    // for orderType 1 or "2" for orderType 2. Otherwise the user confirms through
                    // showMyDialog with datalist.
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
                    // Any code other than 1 or -1 prints without asking.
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

}

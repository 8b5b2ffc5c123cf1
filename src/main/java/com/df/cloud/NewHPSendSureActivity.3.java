package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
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
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String tradeno;
    private String tradeid;
    private String printOpp;
    private ScanEditText edit_packageweight;
    private ScanEditText edt_package;
    private ScanEditText et_barcode;
    private TextView tv_postprice;
    private String packageweight;
    private Button btn_sure;
    private TextView tv_refresh_weight;
    private boolean scanVoice;
    private ProgressDialog mPD_dialog;

    private Context mContext;
    private TextView tv_add_package;
    private TextView tv_estimated_weight;
    private String estimateweight;
    private String mBarCode;
    private AlertDialog.Builder builder;
    private String goodsTotalWeight;
    public static boolean postFlag;
    private List<TradeBean> mOrders = new ArrayList<>();
    private String orderTag = "";
    private ProgressDialog blueTooth_dialog;
    private boolean weightFlag = false;
    private LinearLayout layout_progress;
    private TextView tv_list;
    private boolean waveOrBatch;
    private int sound_type;
    private boolean detect_ignore_shipped;
    private boolean addLogisticsPackages = false;


    /**
     * Takes the same path as the success branch of getRefund, but without a server check. The
     * argument is only compared with mBarCode; when they differ, tradeno takes mBarCode.
     */
    private void subOrderNumber(String barcode ) {
        if (!barcode.equalsIgnoreCase(mBarCode)) {
            tradeno = mBarCode;
        }

        if (addLogisticsPackages) {
            tv_add_package.setVisibility(View.VISIBLE);
        }
        // Print-after-locate mode starts the print check with type "3" and sets postFlag, then
        // returns before any weight is filled in or verified.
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
        if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("记住选择")){
            if (!TextUtils.isEmpty(weightText)){
                // This runs on every call, so each pass adds the remembered package weight onto
                // estimateweight again instead of adding it to a fresh base.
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



        // The "扫码选择" package mode is tested first, so it wins over every weight mode and returns
        // without verifying.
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

            // With a saved scale address the app connects at once. Without one,
            // SearchDeviceActivity is opened with request code 1 to pick a device.
            if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Request code 99 asks the user to enable Bluetooth. This returns before
                // connect(), so weighing has to be started again after the adapter is on.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enabler, 99);
                    CustomToast.showToast(mContext, "请先打开蓝牙");
                    return;
                }
                BluetoothUtil.getInstance().connect();
                String msg="";

                // The dialog text reflects the socket state right after connect() is called.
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

            // Fixed weight goes on to verification only when the field already holds a value; an
            // empty field gets focus and the flow stops. Without auto-post, the confirm button is
            // shown either way.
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

            priceAndWeightVerify(mBarCode, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
            et_barcode.setText("");

    }

    /**
     * isDestroyed needs API 17. The check keeps the dialog from being shown on a destroyed
     * activity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showWaveOrBatchException(String waveflag, String bars) {
        if (!this.isDestroyed()) {
            // Only "1" and "2" set orderTag. Any other flag leaves the previous value in place,
            // which starts as "".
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
                                // Uses the wave id of the first order, so mOrders must hold at
                                // least one entry when this is confirmed.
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

        // postFlag is reset before the request, so it is true again only after a
        // print-after-locate path has run.
        dialogFlag = true;
        postFlag = false;
        // The progress dialog is created once and reused. It is shown again only if it is hidden
        // and the activity is not finishing.
        if (mPD_dialog == null)
            mPD_dialog = DialogUtil.showProgressDialog(mContext, "退款检测中...", true);
        else if (!mPD_dialog.isShowing()&&!isFinishing()){
            mPD_dialog.show();
        }

        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.pda.new.checkreturnorder";
        basicMap.put("method", method);
        basicMap.put("tradeno", tradeno);
        basicMap.put("SearchType", "2");

        RequestParams mParams = HttpUtil.getMapToRequestParams(basicMap);
        final String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isFinishing()&&mPD_dialog != null) mPD_dialog.cancel();
                // optInt yields 0 when error_code is absent or not a number, so a response without
                // that field takes the success branch below.
                int error_code = response.optInt("error_code");
                System.out.print(response);
                if (error_code == -2) {
                    // -2 ends the session; logout receives the progress dialog along with the
                    // handler.
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0 || detect_ignore_shipped && error_code == 2) {
                    // error_code 2 (already shipped) is treated as success when shipped orders are ignored

                    if (scanVoice) {
                        speak("正确");
                    }else {
                        speak(sound_type);
                    }

                    // The tradeno parameter hides the field. Only the field is overwritten here,
                    // so the parameter keeps the queried number and the check before
                    // priceAndWeightVerify below still sees the two values differ.
                    if (!tradeno.equalsIgnoreCase(scanedBarcode) && !TextUtils.isEmpty(scanedBarcode)) {
                        NewHPSendSureActivity.this.tradeno = scanedBarcode;
                    }
                    if (addLogisticsPackages) {
                        tv_add_package.setVisibility(View.VISIBLE);
                    }
                    tv_refresh_weight.setVisibility(View.VISIBLE);
                    // Print-after-locate mode hands over to the print check and skips every weight
                    // step below.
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
                    if (PreferenceUtils.getPrefString(mContext,"PACKAGE_SELECT","忽略").equals("记住选择")&&!TextUtils.isEmpty(weightText)){
                        // This runs on every successful check, so each pass adds the remembered
                        // package weight onto estimateweight again instead of adding it to a fresh
                        // base.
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
                    // The "扫码选择" package mode is tested before any weight mode, so it wins over
                    // every package_weight_select setting and returns without verifying; the order
                    // of these branches sets that priority.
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
                        // With fixed weight, verification happens only if the field already has a
                        // value; otherwise the user is sent to the field.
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
                    // Every mode not listed above, such as "引用货重" or "估算重量", lands here. It runs
                    // clear() and then goes straight on to verification with whatever the weight
                    // field now holds.
                    clear();
                }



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

            // loopj calls this overload when the error body is not JSON and the one below when it
            // is. Both must do the same cleanup so the dialog never stays up.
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


}

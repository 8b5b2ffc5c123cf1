package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ProductProgressBar;
import com.df.cloud.view.ScanEditText;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private List<TradeBean> mOrders = new ArrayList<>();
    private ProgressDialog blueTooth_dialog;
    private AlertDialog.Builder builder;
    private Context mContext;
    private ScanEditText et_barcode;
    private ScanEditText edt_package;
    private ScanEditText edit_packageweight;
    private RelativeLayout rl_weight;
    private String tradeno;

    private String packageweight;
    private int postSucessNum = 0;
    private List<String> postFialOrder = new ArrayList<>();

    private Dialog printDialog;

    private String estimateweight;

    private String orderType;

    private ScanEditText et_print_barcode;

    private LinearLayout ll_hpcx_barcode_panel;

    private boolean printInputPassword;

    private PostPlayPrintBean printOrderBean;
    private TextView tv_postprice;
    private RelativeLayout rl_postprice;
    private boolean waveOrBatch;
    private Button btn_sure;
    private TextView tv_sure;
    private TextView tv_cancle;
    private boolean weightFlag = false;
    private View view;
    private int packageNum = 0;
    private TextView tv_package_num;
    private ProductProgressBar pb_progress;
    // 发货包裹弹框重新打印弹框



    private void showMyDialog(String psw) {

        printInputPassword = true;

        final List<PrinterPasswordBean> list = JSON.parseArray(psw, PrinterPasswordBean.class);
        // && binds tighter than ||, so the password prompt is skipped when the list is null, when
        // both entries are empty, or when the entry for this order type is empty (index 0 for type
        // 1, index 1 for type 2). A non-null list needs at least two entries here.
        if (list == null || TextUtils.isEmpty(list.get(0).getValue()) && TextUtils.isEmpty(list.get(1).getValue()) || printOrderBean != null && printOrderBean.getOrderType() == 1 && TextUtils.isEmpty(list.get(0).getValue()) ||
                printOrderBean != null && printOrderBean.getOrderType() == 2 && TextUtils.isEmpty(list.get(1).getValue())) {
            printInputPassword = false;
        }


        // The dialog and its listeners are built once and reused, so the check in tv_sure uses the
        // list captured on the first call.
        if (printDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_bind_van, null);
            et_print_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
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
                    boolean isTrue = true;
                    if (printInputPassword) {
                        String pswStr = et_print_barcode.getText().toString();
                        // Empty input returns before the field is cleared; a wrong password clears
                        // it so the next try starts empty.
                        if (!TextUtils.isEmpty(pswStr)) {
                            // The password must match the one for the order type (type 3 accepts either)
                            if (!(printOrderBean != null && printOrderBean.getOrderType() == 1 && pswStr.equals(list.get(0).getValue()))
                                    && !(printOrderBean != null && printOrderBean.getOrderType() == 2 && pswStr.equals(list.get(1).getValue()))
                                    && !(printOrderBean != null && printOrderBean.getOrderType() == 3 && (pswStr.equals(list.get(0).getValue()) || pswStr.equals(list.get(1).getValue())))) {
                                CustomToast.showToast(mContext, "密码错误!");
                                isTrue = false;
                                speak(2);
                            }

                        } else {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return;
                        }
                    }
                    // Cleared before the result is checked, so a wrong password leaves the dialog
                    // open with an empty field.
                    et_print_barcode.setText("");

                    if (isTrue) {
                        printDialog.dismiss();
                        Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(), printOrderBean.getOrderType());
                    }
                }
            });
            builder.setView(view);
            printDialog = builder.create();
        }

        // printInputPassword is recomputed on every call, so the panel visibility is set each
        // time, not only when the dialog is built.
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        // Showing a dialog on a finishing activity raises a window token error.
        if (!isFinishing()) {
            printDialog.show();
        }
    }


    /**
     * Any broadcast first closes the Bluetooth progress dialog and clears the form. A weight is
     * read only while weightFlag is set, and the flag is reset at once so each request takes a
     * single reading.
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
                    if (!Util.isNumeric(jsonStr)) {
                        speak(2);
                        CustomToast.showToast(mContext, String.format(getResources().getString(R.string.blooth_data_error), jsonStr));
                        return;
                    }
                    if (jsonStr.replace("\\s", "").contains("kg")) {
                        jsonStr = jsonStr.substring(0, jsonStr.lastIndexOf("kg"));
                    }
                    if (jsonStr.contains("+")) {
                        jsonStr = jsonStr.replace("+", "");
                        jsonStr = jsonStr.trim();
                    }

                    // The scale reports kilograms, so the value is scaled by 1000, e.g. "1.25kg"
                    // -> "1.25" -> 1250.0 -> "1250.00", and "+0.50" -> "0.50" -> "500.00".
                    Float f = Float.valueOf(jsonStr) * 1000;

                    DecimalFormat df1 = new DecimalFormat("##0.00");
                    w = df1.format(f);
                    edit_packageweight.setText(w);

                    CustomToast.showToast(mContext, "数据获取成功");
                    // Zero or negative readings go to the zero-weight dialog instead of price and
                    // weight verification.
                    if (!TextUtils.isEmpty(jsonStr) && f > 0) {
                        priceAndWeightVerify(tradeno, edit_packageweight.getText().toString(), tv_postprice.getText().toString());
                    } else {
                        speak(2);
                        showWeightZeroDialog();
                    }
                }
            }
        }
    }


    private String w;


    /**
     * Local date as yyyy-MM-dd; setPackageCount compares stored dates in this format.
     */
    private String getCurrentDate() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(date);
        return today;
    }

    /**
     * The shipped-package count is kept per day. A stored date other than today resets it to 0.
     * With no stored date the default is today, so the stored count is read. A parse failure also
     * gives 0.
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
     * Single orders with "自动计算" fetch the postage first. Otherwise, with auto-post on, the weight
     * is verified directly. With auto-post off, the confirm button is shown instead. Wave shipping
     * skips the per-order postage lookup.
     */
    private void priceAndWeightVerify(String tradeno, String weight, String postPrice) {
        if (!waveOrBatch) {//不是波次发货
            // The default is "自动计算", so postage is calculated unless the user has chosen
            // otherwise.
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
     * Prepares input for the chosen weight mode. Scanning a package takes focus first. Manual and
     * scale modes return early. Fixed weight returns only while the weight field is empty;
     * otherwise it falls through to the auto-post check at the end.
     */
    private void verifyWeightType() {
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").equals("引用货重")) {
            // "引用货重" copies the goods weight and hides the weight and postage rows, then the
            // package and weight checks below still run.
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
                    // With no saved scale address, the device picker opens (request code 1)
                    // instead of connecting.
                    if (TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                        Intent serverIntent = new Intent(this, SearchDeviceActivity.class);
                        startActivityForResult(serverIntent, 1);
                    } else {
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // When Bluetooth is off, the system enable request (code 99) is raised and
                        // the connection is not attempted.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent mIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(mIntent, 99);
                            CustomToast.showToast(mContext, "请先打开蓝牙");
                            return;
                        }
                        BluetoothUtil.getInstance().connect();
                        String msg = "蓝牙连接中...";
                        // The message only tells the user whether the socket is already connected;
                        // the reading itself arrives through MyBroadcast.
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
                priceAndWeightVerify(null, null, tv_postprice.getText().toString());
            } else {
                et_barcode.setText("");
                btn_sure.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Success ratio as a rounded percent, e.g. 3 of 7 -> 42.857 -> 43. orderNum must be positive
     * for a meaningful value.
     */
    private void setProgressBar(int orderNum) {

        int count = Math.round(Float.valueOf(String.valueOf(postSucessNum)) / Float.valueOf(String.valueOf(orderNum)) * 100);

        pb_progress.setProgress(count)
                .setProgressListener(new ProductProgressBar.ProgressListener() {
                    @Override
                    public void currentProgressListener(float currentProgress) {
                        Log.e("allen", "currentProgressListener: " + currentProgress);
                    }
                });
    }


    /**
     * isDestroyed() needs API 17.
     */
    @TargetApi(17)
    private void showPostResult() {
        if (!isDestroyed()) {
            StringBuffer stringBuffer = new StringBuffer();
            // Failed orders are listed by their position: the print position when orderType is
            // "1", otherwise the wave order position. Each trade number matching several orders
            // adds one bracket per match.
            if (postFialOrder.size() > 0 && mOrders != null && mOrders.size() > 0) {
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
            // The failure count is the total minus successes, so it also includes orders that
            // never reached postFialOrder.
            builder.setMessage("成功" + postSucessNum + "单,失败" + (mOrders.size() - postSucessNum) + "单。序号" + stringBuffer.toString() + "的订单状态异常，发货失败。")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            reset();
                        }
                    });

            // Checked again because the activity can be destroyed while the message is built.
            if (!isDestroyed()) {
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }


    }

    /**
     * Splits into consecutive groups of groupSize, with the remainder as a shorter last group,
     * e.g. 7 items by 3 -> [0,3), [3,6), [6,7). Returns null for a null or empty list or a
     * groupSize below 1. The groups are subList views of the source, so structural changes to the
     * source invalidate them.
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
     * Appends one timestamped line per trade number to a log in the download folder. I/O errors
     * are only printed and never reach the caller.
     */
    private void writeData(String tradeNo) {

        String sdPath = Environment.getExternalStorageDirectory() + "/";
        String downloadPath = sdPath + "download";
        File file = new File(downloadPath, "发货扫描日志.txt");
        long fileLength = file.length();
        // Once the log passes 500 KB (512000 bytes) it is deleted, so the next write starts a new
        // file.
        if (fileLength > 500 * 1024) {
            file.delete();
            file = new File(downloadPath, "发货扫描日志.txt");
        }
        FileWriter fw = null;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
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
     * Same size-capped append as writeData, but for orders with abnormal data, recording the trade
     * number with its data.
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
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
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
     * Maps a status code to its label. Code 5 and any code outside 0-11 give an empty string.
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

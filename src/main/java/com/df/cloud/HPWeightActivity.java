/*
 * Looks up a product by scanned barcode in the current warehouse, shows its name and spec, and
 * saves a weight for it to the server. Barcodes come from the scanner field, the camera icon or a
 * scan result; each path ends in getGoodsInfo, which posts a goods query. The stored
 * "HpParcelType" mode then decides how the weight arrives. Mode 4 saves the weight from the query
 * response at once. Mode 3 connects a Bluetooth scale and lets MyBroadcast save the first reading.
 * Any other mode waits for the save button. goodsUpdateWeight posts the weight, and a successful
 * save calls reset so the screen is ready for the next product.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.bean.GoodsWarehouse;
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

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 货品称重--保存
 * <p/>
 * 实现接口：
 * wdgj.pda.goods.list 货品查询
 * wdgj.pda.goods.update 货品重量保存
 */

public class HPWeightActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private ScanEditText et_barcode;//扫码枪获取的到条形码
    private ImageView iv_camera;
    private ImageView iv_ignore;
    private ImageView iv_manual;
    private ImageView iv_electronic;
    private ImageView iv_goodsweight;
    private Button btn_sure;//提交按钮

    private Dialog thisDialog;//弹出框
    private String mBarCode; //条形码

    /**
     * Barcode of the previous scan since the last save; empty right after start or reset(), which
     * makes the next scan count as a first scan.
     */
    private String mLastBarCode = "";
    /**
     * Sound code passed to speak() once a lookup succeeds: 0 when the barcode matches the previous
     * scan, 1 when it differs. Failure paths use 2 directly instead.
     */
    private int sound_type;
    private TextView tv_goodsName;
    private TextView tv_spec;
    /**
     * Progress dialog shown while the Bluetooth scale connects or sends; MyBroadcast cancels it on
     * any broadcast it receives.
     */
    private ProgressDialog blueTooth_dialog;
    private MyBroadcast myBroadcast;
    private ProgressDialog sendDialog;
    private ScanEditText edit_packageweight;

    /**
     * Main-thread handler given to LoginOutUtil.logout when the server reports an expired session
     * (error_code -2).
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 100 is the code getGoodsInfo passes to logout, and receiving it reruns the product
            // lookup; 105, passed by goodsUpdateWeight, matches no branch and does nothing.
            if (msg.what == 100) {
                getGoodsInfo();
            }
        }
    };
    /**
     * Set only after a lookup succeeds in mode 3 and cleared by the first weight broadcast that
     * follows, so each lookup accepts at most one scale reading; readings arriving at other times
     * are ignored.
     */
    private boolean weightFlag = false;
    /**
     * Last Bluetooth reading converted to grams and formatted with two decimals.
     */
    private String scaleWeight;
    /**
     * Product entry for the current warehouse from the last lookup; goodsUpdateWeight reads its
     * goods and spec IDs, so a save needs a prior successful lookup.
     */
    private GoodsWarehouse mSearchGoods = null;
    private RelativeLayout rl_weight;
    /**
     * Weighing mode from the "HpParcelType" preference: 2 manual entry (the default), 3 Bluetooth
     * scale, 4 weight taken from the server response; the config dialog also marks a mode 1.
     */
    private int type;
    /**
     * "weight" field of the last lookup response; it is used only in mode 4.
     */
    private String packageweight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveringgoods);
        mContext = this;
        initView();
        initTitle();
        Util.setModuleUseNum("货品称重");
        // Mode read once here; getGoodsInfo and showMyDialog read it again, so a change made in
        // the config dialog applies from the next scan on.
        type = PreferenceUtils.getPrefInt(this, "HpParcelType", 2);
    }


    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goodsName = (TextView) findViewById(R.id.tv_goodsName);
        tv_spec = (TextView) findViewById(R.id.tv_spec);
        edit_packageweight = (ScanEditText) findViewById(R.id.edit_packageweight);
        et_barcode.setHint("扫描货品条码");
        rl_weight = (RelativeLayout) findViewById(R.id.rl_weight);
        findViewById(R.id.rl_package_parent).setVisibility(View.GONE);
        findViewById(R.id.rl_pick_parent).setVisibility(View.GONE);
        findViewById(R.id.tv_package_num).setVisibility(View.GONE);
        findViewById(R.id.rl_postprice).setVisibility(View.GONE);
        findViewById(R.id.rl_pack_parent).setVisibility(View.GONE);
        findViewById(R.id.tv_list).setVisibility(View.GONE);
        findViewById(R.id.ll_package_count).setVisibility(View.GONE);
        // The weight row stays hidden until a lookup finds the product in the current warehouse.
        rl_weight.setVisibility(View.GONE);
        btn_sure = (Button) findViewById(R.id.btn_sure);
        btn_sure.setText("保存");
        btn_sure.setOnClickListener(this);
        //注册广播
        initBroadcast();
        //点击图标时按输入框中的条码查询
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode.getText().toString();
                // An input that Util.barcodeIntercept reduces to empty is treated as a bad scan:
                // the field is cleared and the failure sound (2) plays, with no request sent.
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                } else {
                    // mLastBarCode holds the previous barcode, and reset() empties it after a
                    // save. The sound therefore compares each scan with the one before it since
                    // the last successful save: 0 for the same barcode, 1 for a different one.
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarCode;
                        sound_type = 0;
                    } else {
                        if (mLastBarCode.equals(mBarCode)) {
                            //相等播放
                            sound_type = 0;
                        } else {
                            //不相等,重新播放
                            sound_type = 1;
                            mLastBarCode = mBarCode;
                        }
                    }
                    //发送请求
                    if (!TextUtils.isEmpty(mBarCode)) {
                        getGoodsInfo();
                    }
                }
            }
        });
        //扫描枪扫描获取input内容
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Same flow as the camera icon, for text typed in by the hardware scanner: cut the
                // barcode, set sound_type against mLastBarCode, then query. The listener returns
                // false on both branches.
                String barcode = et_barcode.getText().toString();
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                } else {
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarCode;
                        sound_type = 0;
                    } else {
                        if (mLastBarCode.equals(mBarCode)) {
                            //相等播放
                            sound_type = 0;
                        } else {
                            //不相等,重新播放
                            sound_type = 1;
                            mLastBarCode = mBarCode;
                        }
                    }
                    //发送请求
                    if (!TextUtils.isEmpty(mBarCode)) {
                        getGoodsInfo();
                    }
                }
                return false;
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initBroadcast and releases the shared BluetoothUtil
        // instance's connection state, so a destroyed screen gets no more scale broadcasts.
        unregisterReceiver(myBroadcast);
        BluetoothUtil.getInstance().clear();
    }

    /**
     * 注册蓝牙断开和称重数据的广播
     */
    private void initBroadcast() {
        // 注册回传的广播
        IntentFilter filter = new IntentFilter();
        // The receiver listens for two BluetoothUtil actions, disconnection and a weight reading;
        // MyBroadcast tells them apart by action.
        myBroadcast = new HPWeightActivity.MyBroadcast();
        filter.addAction(BluetoothUtil.BLUETOOTH_DISCONNECT);
        filter.addAction(BluetoothUtil.BLUETOOTH_WEIGHT);
        registerReceiver(myBroadcast, filter);
    }

    /**
     * # 返回扫码结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // A barcode returned this way goes straight to getGoodsInfo without the mLastBarCode
            // comparison, so the sound played reuses whatever sound_type the previous scan left.
            mBarCode = data.getStringExtra("barcode");
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
            getGoodsInfo();
        }
        // 99 is the request code getGoodsInfo uses to ask the user to turn Bluetooth on; once it
        // is on, the device search screen opens so a scale can be chosen.
        if (requestCode == 99 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, SearchDeviceActivity.class));
        }
    }

    private void initTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("货品称重");
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("配置");

        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMyDialog();
            }
        });
    }

    /**
     * 按条码获取货品信息----展示信息
     */
    private void getGoodsInfo() {
        //准备发送请求--清空信息
        clear();
        weightFlag = false;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.list");
        // Warehouse ID is the stored int turned to text (default 0); the response is later
        // filtered against the same value.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", mBarCode);
        map.put("ID", "0");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        // Mode is re-read here so the branch taken after the response follows the current
        // preference.
        type = PreferenceUtils.getPrefInt(this, "HpParcelType", 2);
        RestClient.post(address, requestParams, new JsonHttpResponseHandler() {
            //isDestroyed 方法只适用于Android4.2之后的版本
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                // isDestroyed() guards against cancelling a dialog on an activity that has already
                // gone; the callback can arrive after the screen closes.
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                clear();
                // optInt gives 0 when the key is missing, so a response without error_code takes
                // the success branch.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    //登录时效过期
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    //获取货品成功
                    String warehouse = response.optString("warehouselist");
                    packageweight = response.optString("weight");
                    // An empty or missing warehouselist, or an empty parsed list, leaves the
                    // screen cleared with no toast or sound.
                    if (!TextUtils.isEmpty(warehouse)) {
                        List<GoodsWarehouse> goodsWarehouse = JSON.parseArray(warehouse, GoodsWarehouse.class);
                        if (null != goodsWarehouse && goodsWarehouse.size() > 0) {
                            String currentWarehouseId = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
                            mSearchGoods = null;
                            // The response can hold several warehouse entries. Each is compared as
                            // text with the current ID, for example stored 3 against "3", and when
                            // more than one matches the last one wins.
                            for (GoodsWarehouse goods : goodsWarehouse) {
                                if (goods.getWarehouseid().equals(currentWarehouseId)) {
                                    mSearchGoods = goods;
                                }
                            }
                            if (mSearchGoods != null) {
                                tv_goodsName.setText("品名：" + mSearchGoods.getGoods_name());
                                tv_goodsName.setVisibility(View.VISIBLE);
                                if (TextUtils.isEmpty(mSearchGoods.getSpec_name())) {
                                    tv_spec.setText("规格：");
                                } else {
                                    tv_spec.setText("规格：" + mSearchGoods.getSpec_name());
                                }
                                tv_spec.setVisibility(View.VISIBLE);
                                rl_weight.setVisibility(View.VISIBLE);
                                speak(sound_type);
                                // Mode 4 copies the server weight into the field and saves at
                                // once. The save is asynchronous, so the lines after this chain
                                // still run, and reset() tidies the screen once the save succeeds.
                                // With an empty server weight, mode 4 falls through to manual
                                // entry.
                                if (type == 4) {
                                    if (!TextUtils.isEmpty(packageweight)) {
                                        edit_packageweight.setText(packageweight);
                                        goodsUpdateWeight();
                                    }
                                } else if (type == 3) {
                                    // Mode 3 arms weightFlag so the next weight broadcast is
                                    // accepted; the early return below keeps the save button
                                    // hidden because MyBroadcast triggers the save itself.
                                    weightFlag = true;
                                    //蓝牙称重，直接连接蓝牙获取重量
                                    if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
                                        //连接蓝牙,直到连接成功
                                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        // If Bluetooth is off, the system enable request is
                                        // started with code 99 and no connection is tried;
                                        // onActivityResult continues from there.
                                        if (!mBluetoothAdapter.isEnabled()) {
                                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                            startActivityForResult(intent, 99);
                                            CustomToast.showToast(mContext, "请先打开蓝牙");
                                        } else {
                                            // 开启蓝牙
                                            String tip = "蓝牙连接中...";
                                            // The tip is chosen from the socket state read right
                                            // after connect(): "connecting" unless the shared
                                            // socket already reports a connection.
                                            BluetoothUtil.getInstance().connect();
                                            if (BluetoothUtil.getInstance().socket != null && BluetoothUtil.getInstance().socket.isConnected()) {
                                                tip = "数据获取中...";
                                            }
                                            blueTooth_dialog = DialogUtil.showDialog(mContext, tip, true);
                                            if (blueTooth_dialog != null) {
                                                blueTooth_dialog.show();
                                            }
                                        }
                                    } else {
                                        // Without a saved scale address, the device search screen
                                        // opens with request code 1, which onActivityResult does
                                        // not handle.
                                        startActivityForResult(new Intent(mContext, SearchDeviceActivity.class), 1);
                                    }
                                    return;
                                }
                                //回显成功，等待输入重量
                                btn_sure.setVisibility(View.VISIBLE);
                                et_barcode.setText("");
                                edit_packageweight.requestFocus();
                            } else {
                                // The barcode is known but has no entry for the current warehouse,
                                // so the button is hidden to prevent a save.
                                CustomToast.showToast(mContext, "当前仓库不存在该货品");
                                speak(2);
                                btn_sure.setVisibility(View.GONE);
                                clear();
                            }
                        }
                    }
                } else {
                    // Server-side error: the failure sound plays and the server's error_info is
                    // shown as a toast.
                    if (!isDestroyed() && dialog != null && dialog.isShowing())
                        dialog.cancel();
                    clear();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);

                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Both onFailure overloads handle transport or parse failures the same way: cancel
                // the dialog, clear the field and play the failure sound.
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                clear();
                speak(2);
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                clear();
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsUpdateWeight() {
        // The progress dialog is created on the first save and reused after that; on a destroyed
        // activity no dialog is shown, but the request is still sent.
        if (!isDestroyed()) {
            if (sendDialog == null) {
                sendDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, true);
            } else {
                sendDialog.show();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.update");
        // mSearchGoods must be set by a successful lookup before this runs; the mode 4 branch, the
        // save button and the armed weightFlag are the only ways here.
        map.put("Goods_ID", mSearchGoods.getGoods_id());
        // The weight sent is whatever text the weight field holds, whether typed, copied from the
        // server or converted from the scale.
        String weight = edit_packageweight.getText().toString();
        map.put("Spec_ID", mSearchGoods.getSpec_id());
        map.put("weight", weight);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing())
                    sendDialog.cancel();
                // The code 105 given to logout has no branch in mHandler, so an expired session
                // during a save does not retry it.
                if (error_code == -2) {
                    //登录时效过期
                    LoginOutUtil.logout(mContext, mHandler, 105, sendDialog);
                } else if (error_code == 0) {
                    //设置重量成功
                    CustomToast.showToast(mContext, "保存成功");
                    // Only a successful save resets the screen. On errors just the barcode field
                    // is cleared, so the product, weight and save button stay for another attempt.
                    reset();
                } else {
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing())
                    sendDialog.cancel();
                clear();
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing())
                    sendDialog.cancel();
                clear();
            }
        });
    }

    /**
     * 获得焦点、清空文本信息
     */
    private void clear() {
        // Lighter than reset(): only the barcode field is emptied and focused, and the shown
        // product, weight and barcode history stay.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 提交成功---重置页面
     */
    private void reset() {
        // Emptying mLastBarCode makes the next scan play sound 0 as a first scan. mSearchGoods and
        // the weight row are left as they are.
        mBarCode = "";
        mLastBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
        btn_sure.setVisibility(View.GONE);
        edit_packageweight.setText("");
        tv_goodsName.setText("");
        tv_spec.setText("");
        tv_spec.setVisibility(View.GONE);
        tv_goodsName.setVisibility(View.GONE);
    }

    /**
     * 弹出配置框
     */
    private void showMyDialog() {
        // The dialog is built once and then reused. Only the manual and Bluetooth rows get click
        // listeners; the remember, estimate, ignore and goods-weight rows are hidden.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(
                    R.layout.dialog_weightset, null);
            iv_ignore = (ImageView) view.findViewById(R.id.iv_ignore);
            iv_manual = (ImageView) view.findViewById(R.id.iv_manual);
            iv_electronic = (ImageView) view.findViewById(R.id.iv_electronic);
            iv_goodsweight = (ImageView) view.findViewById(R.id.iv_goodsweight);
            view.findViewById(R.id.ll_remember).setVisibility(View.GONE);
            view.findViewById(R.id.ll_estimate).setVisibility(View.GONE);
            view.findViewById(R.id.ll_ignore).setVisibility(View.GONE);
            view.findViewById(R.id.ll_manual).setOnClickListener(this);
            view.findViewById(R.id.ll_electronic).setOnClickListener(this);
            view.findViewById(R.id.ll_goodsweight).setVisibility(View.GONE);
            builder.setView(view);
            thisDialog = builder.create();
        }
        // Re-reads the stored mode so the check mark matches the preference each time the dialog
        // opens.
        type = PreferenceUtils.getPrefInt(this, "HpParcelType", 2);
        setSlectImgDefault();
        switch (type) {
            case 1:
                //记住上次选中状态
                iv_ignore.setVisibility(View.VISIBLE);
                break;
            case 2:
                iv_manual.setVisibility(View.VISIBLE);
                break;
            case 3:
                iv_electronic.setVisibility(View.VISIBLE);
                break;
            case 4:
                iv_goodsweight.setVisibility(View.VISIBLE);
                break;
        }
        thisDialog.show();
    }

    //点击弹出框
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                // Only emptiness is checked here before saving; the text is sent as typed.
                if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
                    CustomToast.showToast(mContext, "请先输入重量");
                    return;
                }
                goodsUpdateWeight();
                break;
            case R.id.ll_manual:
                // Each choice hides all marks, shows the chosen one, stores its mode code and
                // closes the dialog; the new mode applies from the next lookup.
                setSlectImgDefault();
                //人工称重
                iv_manual.setVisibility(View.VISIBLE);
                PreferenceUtils.setPrefInt(this, "HpParcelType", 2);
                thisDialog.cancel();
                break;
            case R.id.ll_ignore:
                setSlectImgDefault();
                //不称重
                iv_ignore.setVisibility(View.VISIBLE);
                PreferenceUtils.setPrefInt(this, "HpParcelType", 1);
                thisDialog.cancel();
                break;
            case R.id.ll_electronic:
                setSlectImgDefault();
                //蓝牙电子称重
                iv_electronic.setVisibility(View.VISIBLE);
                PreferenceUtils.setPrefInt(this, "HpParcelType", 3);
                thisDialog.cancel();
                break;
            case R.id.ll_goodsweight:
                setSlectImgDefault();
                //电子称重
                iv_goodsweight.setVisibility(View.VISIBLE);
                PreferenceUtils.setPrefInt(this, "HpParcelType", 4);
                thisDialog.cancel();
                break;
        }
    }

    /**
     * 全部隐藏
     */
    private void setSlectImgDefault(){
        // Uses the dialog's image views, so it can only run after showMyDialog has built the
        // dialog.
        iv_ignore.setVisibility(View.INVISIBLE);
        iv_manual.setVisibility(View.INVISIBLE);
        iv_electronic.setVisibility(View.INVISIBLE);
        iv_goodsweight.setVisibility(View.INVISIBLE);
    }

    /**
     * 蓝牙称重回调
     */
    private class MyBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast, disconnect or reading, ends the Bluetooth waiting dialog.
            if (blueTooth_dialog != null && blueTooth_dialog.isShowing()) {
                blueTooth_dialog.cancel();
            }
            if (intent.getAction().equals(BluetoothUtil.BLUETOOTH_DISCONNECT)) {
                CustomToast.showToast(mContext, "蓝牙连接失败");
                // On disconnect the shared connection state is cleared; weightFlag is left set, so
                // a reading after reconnection is still accepted.
                BluetoothUtil.getInstance().clear();
            } else {
                if (weightFlag) {
                    weightFlag = false;
                    // weightFlag is cleared before the reading is checked, so an empty or
                    // non-numeric reading also uses up this lookup's one chance; a new scan is
                    // needed to try again.
                    String reading = intent.getStringExtra("bluetooth_msg");
                    if (TextUtils.isEmpty(reading)) {
                        CustomToast.showToast(mContext, "没有接收到数据");

                    } else if (!Util.isNumeric(reading)) {
                        CustomToast.showToast(mContext, String.format(getResources().getString(R.string.blooth_data_error), reading));

                    } else {
                        //返回Kg,需要处理
                        Float grams = Float.valueOf(reading) * 1000;
                        DecimalFormat df = new DecimalFormat("##0.00");
                        scaleWeight = df.format(grams);
                        edit_packageweight.setText(scaleWeight);
                        // A zero or negative weight is still written into the field but not saved,
                        // and the user is asked to place the item on the scale.
                        if (TextUtils.isEmpty(reading) || grams <= 0.0f) {
                            CustomToast.showToast(mContext, "重量为0，请把包裹放在蓝牙电子秤上");

                        } else {
                            CustomToast.showToast(mContext, "数据获取成功");
                            // The save runs only if the current mode is still 3; otherwise the
                            // converted weight waits in the field for the save button.
                            if (type == 3) {
                                //蓝牙称重获取重量后，请求重量接口保存
                                goodsUpdateWeight();
                            }
                        }
                    }
                }
            }
        }
    }

}

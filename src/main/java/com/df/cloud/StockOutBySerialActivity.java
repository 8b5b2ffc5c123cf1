/*
 * Collects the serial numbers for one goods line that is being shipped out and hands them back to
 * the calling screen. The goods record comes in through the intent, and any serials it already
 * holds are loaded into serialList, which backs the list view. Each scan or camera-icon tap goes
 * through verify(), which runs local checks and fills qCodeList. VerifySerialCorrect() then sends
 * qCodeList to the server and appends the accepted ids to serialList. autoFinish() returns the
 * list to the caller as one comma-joined string, either from the save button, the back key, or
 * automatically once the count is reached and auto-save is on.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SerialNumberAdapter;
import com.df.cloud.bean.SerialGoodsBean;
import com.df.cloud.bean.SerialGoodsReponseBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class StockOutBySerialActivity extends BaseActivity implements View.OnClickListener {

    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private TextView tv_OrderNO;
    private String skuBarcode = "";
    private Button btn_save;
    private Activity mContext;
    private ListView lv_goods;
    /**
     * Holds the accepted serials for this goods line. mAdapter is built with this list in
     * initView, and every add or remove is followed by notifyDataSetChanged, so the list changes
     * in place after initView.
     */
    private List<String> serialList = new ArrayList<>();
    /**
     * Holds the ids the server accepted in a partial (error_code 0) response. VerifySerialCorrect
     * clears it at the start of each request.
     */
    private List<String> newAddSerialList = new ArrayList<>();
    /**
     * Holds the scanned serials that passed the local checks in verify(). These are the barcodes
     * sent in the next server request.
     */
    private List<String> qCodeList = new ArrayList<>();
    private SerialNumberAdapter mAdapter;
    private List<String> allSerialList;//来自其余商品的保存的序列号
    /**
     * Only used to fill the counter label once in initView; later updates use serialList.size().
     */
    private int scanCount;
    private TextView tv_examine_total;
    /**
     * Holds the expected quantity as text. It is parsed with Double or Float for every comparison
     * against serialList.size(), so a value such as "5.0" still compares equal to a size of 5.
     */
    private String totalCount;
    /**
     * Holds a comma-separated list of auxiliary barcodes; a single scanned serial may not match
     * any of them.
     */
    private String fzBarcode;
    private String mBarCode;
    private String mLastBarCode = "";
    private int sound_type;//是否单双响
    /**
     * Set while a confirm request is in flight and reset in every response callback.
     */
    private boolean scaning;
    private boolean autoSave;
    private TradeGoods serialGoods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;
        // The intent must carry a "serialGoods" parcelable, because its fields are read right
        // away.
        serialGoods = getIntent().getParcelableExtra("serialGoods");
        skuBarcode = serialGoods.getBarcode2();
        totalCount = serialGoods.getGoods_count() + "";
        fzBarcode = serialGoods.getFzbarcode();
        allSerialList = getIntent().getStringArrayListExtra("allSerialList");
        String serial_numbers = serialGoods.getSerial_numbers();
        if (!TextUtils.isEmpty(serial_numbers)) {
            // Wrapped in a new ArrayList because Arrays.asList is fixed-size and the list is later
            // added to and removed from. For example, "A,B" gives [A, B] and scanCount 2.
            serialList = new ArrayList<>(Arrays.asList(serial_numbers.split(",")));
            scanCount = serialList.size();
        }
        initView();
        initTitle();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume so that a change made in SerialOutSettingActivity takes effect on
        // return.
        autoSave = PreferenceUtils.getPrefBoolean(mContext, "serial_out_auto_save", false);
    }

    /**
     * 验证序列号是否可以使用
     */
    private void VerifySerialCorrect() {
        // Only one check request runs at a time. verify() rejects a scan that arrives while a
        // request is in flight, so qCodeList keeps the barcodes of that request.
        if (scaning) return;
        scaning = true;
        newAddSerialList.clear();
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.sninout.confirm");
        map.put("SearchType", "0");
        map.put("OrderType", "2");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        List<SerialGoodsBean> content = new ArrayList<>();
        for (String barcode : qCodeList) {
            SerialGoodsBean bean = new SerialGoodsBean(barcode, serialGoods.getGoods_id(), serialGoods.getSpec_id());
            content.add(bean);
        }
        // Sent as {"goodlist":[...]}, with one entry per barcode in qCodeList, each paired with
        // this goods line's goods id and spec id.
        map.put("content", "{\"goodlist\":" + JSONArray.toJSONString(content) + "}");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // Cleared before the branches so that every outcome, including the early returns,
                // lets the next scan through.
                scaning = false;
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    // Passes 100 as the message code; mHandler resends this check when it receives
                    // that code.
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 1) {//说明找到了
                    String orders = response.optString("orders");
                    List<SerialGoodsReponseBean> data = JSONArray.parseArray(orders, SerialGoodsReponseBean.class);
                    if (data != null && data.size() > 0) {
                        // The whole batch is rejected if it would overflow the count. For example,
                        // with totalCount "5", 4 serials held and 2 returned, 6 > 5, so nothing is
                        // added.
                        if (serialList.size() + data.size() > Double.parseDouble(totalCount)) {
                            CustomToast.showToast(mContext, "序列号数量不能大于应验量！");
                            speak(2);
                            return;
                        }
                        for (SerialGoodsReponseBean bean : data) {
                            serialList.add(bean.getId());
                        }
                        mAdapter.notifyDataSetChanged();
                        tv_examine_total.setText(serialList.size() + "/" + Util.removeZero(totalCount));
                        speak(0);
                        btn_save.setVisibility(View.VISIBLE);
                        // Finishes only when the count is hit exactly and the auto-save preference
                        // is on; otherwise the user presses save.
                        if (serialList.size() == Float.parseFloat(totalCount) && autoSave) {
                            autoFinish();
                        }
                    }
                } else if (errorCode == 0) {//说明部分序列号存在
                    String orders = response.optString("orders");
                    StringBuffer readyList = new StringBuffer();
                    if (!TextUtils.isEmpty(orders)) {
                        List<SerialGoodsReponseBean> data = JSONArray.parseArray(orders, SerialGoodsReponseBean.class);
                        if (data != null && data.size() > 0) {
                            for (SerialGoodsReponseBean bean : data) {
                                if (bean.getError_code().equals("0")) {
                                    newAddSerialList.add(bean.getId());
                                } else {
                                    if (!TextUtils.isEmpty(readyList.toString())) {
                                        readyList.append(",");
                                        readyList.append(bean.getId());
                                    } else {
                                        readyList.append(bean.getId());
                                    }
                                }
                            }
                        }
                        if (newAddSerialList.size() == 0) {
                            CustomToast.showToast(mContext, "序列号不可用");
                        } else {
                            if (serialList.size() + newAddSerialList.size() > Double.parseDouble(totalCount)) {
                                CustomToast.showToast(mContext, "序列号数量不能大于应验量！");
                                speak(2);
                                return;
                            }
                            serialList.addAll(newAddSerialList);
                            tv_examine_total.setText(serialList.size() + "/" + Util.removeZero(totalCount));
                            mAdapter.notifyDataSetChanged();
                            CustomToast.showToast(mContext, readyList.toString() + "序列号不可用");
                            if (serialList.size() == Float.parseFloat(totalCount) && autoSave) {
                                autoFinish();
                            }
                            btn_save.setVisibility(View.VISIBLE);

                        }
                        // Plays the error sound even when some serials were added, because at
                        // least part of the batch was refused. An empty "orders" value gives no
                        // sound and no toast.
                        speak(2);
                    }
                } else {
                    // Any other error code shows the server's error_info text.
                    String errorInfo = response.optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, errorInfo);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
                // Resets the flag on network or parse failure so that further scans are not
                // blocked.
                scaning = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
                scaning = false;
            }
        });
    }

    private void initView() {
        et_barcode = findViewById(R.id.et_barcode);
        iv_camera = findViewById(R.id.iv_camera);
        btn_save = findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        lv_goods = findViewById(R.id.lv_goods);
        // The adapter receives the list that onCreate may already have filled, so initView must
        // run after serialList is set up.
        mAdapter = new SerialNumberAdapter(mContext, serialList);
        lv_goods.setAdapter(mAdapter);
        btn_save.setOnClickListener(this);
        et_barcode.setHint("扫描序列号");
        tv_OrderNO.setText("货品条码：" + skuBarcode);
        // The save button stays hidden until at least one serial is held; the response handlers
        // show it after an add.
        if (serialList.size() <= 0) {
            btn_save.setVisibility(View.GONE);
        }
        findViewById(R.id.rl_total).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_goods_total).setVisibility(View.GONE);
        findViewById(R.id.tv_return).setVisibility(View.GONE);
        tv_examine_total = (TextView) findViewById(R.id.tv_examine_total);
        tv_examine_total.setText(scanCount + "/" + Util.removeZero(totalCount));

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the scanner path, the text is not passed through
                // Util.getFiltrationBarcode here.
                mBarCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // mLastBarCode holds the previous scan. sound_type is 0 when a scan matches it and 1
                // when it differs.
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
                verify();
            }
        });
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                mBarCode = Util.getFiltrationBarcode(mBarCode);


                Util.hideInput(mContext, et_barcode);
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
                verify();
                return false;
            }
        });
        // Delete requests from a row go through a confirm dialog before the serial is removed.
        mAdapter.setSerialDel(new SerialNumberAdapter.SerialDel() {
            @Override
            public void del(int position) {
                showDelDialog(position);
            }
        });
    }

    private void verify() {
        Util.hideInput(mContext, et_barcode);
        // A scan that arrives while a check is running is refused rather than queued, so qCodeList
        // is left unchanged for the request in flight.
        if (scaning) {
            CustomToast.showToast(mContext, "正在校验序列号，请稍后再扫描");
            speak(2);
            return;
        }
        // Clears the input field and qCodeList before the checks, so a rejected scan leaves
        // nothing behind.
        clear();
        qCodeList.clear();
        if (!TextUtils.isEmpty(mBarCode)) {
            // A "\r" inside the scan marks a QR code that carries several serials; without one,
            // the text is treated as a single serial.
            if (!mBarCode.contains("\r")) {//说明不是二维码
                // Single-serial checks run in order: count full, already held, held by other
                // goods, equal to the goods barcode, equal to an auxiliary barcode. The first
                // failure stops with a toast and the error sound.
                if (serialList.size() >= Float.parseFloat(totalCount)) {
                    CustomToast.showToast(mContext, "该货品序列号已全部录入");
                    speak(2);
                    return;
                }
                if (serialList.size() > 0 && serialList.contains(mBarCode)) {
                    CustomToast.showToast(mContext, "当前序列号已存在，请勿重复扫描");
                    speak(2);
                    return;
                }
                if (allSerialList != null && allSerialList.size() > 0 && allSerialList.contains(mBarCode)) {
                    CustomToast.showToast(mContext, "当前序列号已被其余货品录入，请勿重复扫描");
                    speak(2);
                    return;
                }
                if (!TextUtils.isEmpty(skuBarcode) && skuBarcode.equals(mBarCode)) {
                    CustomToast.showToast(mContext, "序列号不能跟条码重复");
                    speak(2);
                    return;
                }
                if (!TextUtils.isEmpty(fzBarcode)) {
                    List<String> fzBarCodeList = Arrays.asList(fzBarcode.split(","));
                    if (fzBarCodeList.contains(mBarCode)) {
                        CustomToast.showToast(mContext, "序列号不能跟辅助条码重复");
                        speak(2);
                        return;
                    }
                }
                qCodeList.add(mBarCode);
            } else {
                if (serialList.size() >= Float.parseFloat(totalCount)) {
                    CustomToast.showToast(mContext, "该货品已完成序列号录入");
                    speak(2);
                    return;
                }
                // Each QR segment is kept only if neither this list nor allSerialList holds it;
                // isReady is reset for every segment. For example, "A\rB\rC" with B already held
                // gives qCodeList [A, C].
                String[] split = mBarCode.split("\r");
                boolean isReady = false;
                for (String s : split) {
                    isReady = false;
                    if (allSerialList != null && allSerialList.size() > 0 && allSerialList.contains(s)) {
                        isReady = true;
                    }
                    if (serialList.contains(s)) {
                        isReady = true;
                    }
                    if (!isReady) {
                        qCodeList.add(s);
                    }
                }
                if (qCodeList.size() == 0) {
                    CustomToast.showToast(mContext, "该二维码已扫描");
                    speak(2);
                    return;
                } else if (qCodeList.size() != split.length) {
                    CustomToast.showToast(mContext, "该二维码中部分序列号不可用！");
                    speak(2);
                }
            }
            // Only a non-empty qCodeList reaches the server, so fully rejected scans make no
            // request.
            if (qCodeList.size() > 0) VerifySerialCorrect();
        }
    }

    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    private void showDelDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确定要删除该序列号？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Removes by the row position given by the adapter, then refreshes the counter and
                // the list.
                serialList.remove(position);
                tv_examine_total.setText(serialList.size() + "/" + Util.removeZero(totalCount));
                CustomToast.showToast(mContext, "删除成功");
                mAdapter.notifyDataSetChanged();
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 序列号验收完成，返回验收页
     */
    private void autoFinish() {
        // The intent only carries the result back through setResult; it does not start
        // StockoutCheckActivity.
        Intent intent = new Intent(mContext, StockoutCheckActivity.class);
        String serialString = getSerialListToString();
        intent.putExtra("serialArray", serialString);
        // The caller receives the serials as one comma-joined string under "serialArray".
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView middle_title = (TextView) findViewById(R.id.top_title);
        middle_title.setText("序列号出库");
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Routes the title-bar back button through onKeyDown with a fresh key-down event
                // whose repeat count is 0, so it takes the same path as the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        TextView tv_setting = (TextView) findViewById(R.id.top_btn_right);
        tv_setting.setText("配置");
        tv_setting.setVisibility(View.VISIBLE);
        tv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the settings screen; onResume re-reads the auto-save flag when it closes.
                startActivity(new Intent(mContext, SerialOutSettingActivity.class));
            }
        });
    }

    @Override


    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On back, any collected serials are returned with RESULT_OK through autoFinish. With an
        // empty list the screen closes without setting a result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (serialList.size() > 0) autoFinish();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Only the save button is registered with this listener.
        switch (view.getId()) {
            case R.id.btn_save:
                autoFinish();
                break;
            default:
                break;
        }
    }

    /**
     * Joins the serials with commas. For example, [A, B, C] gives "A,B,C", and an empty list gives
     * an empty string.
     */
    private String getSerialListToString() {
        StringBuilder string = new StringBuilder();
        for (String s : serialList) {
            if (TextUtils.isEmpty(string.toString())) {
                string.append(s);
            } else {
                string.append(",");
                string.append(s);
            }
        }
        return string.toString();
    }

    /**
     * Runs on the main looper so that the resent request and its UI updates happen on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 100 is the value passed to LoginOutUtil.logout in the response handler. On it
            // the check is sent again with the current qCodeList.
            if (msg.what == 100) {
                VerifySerialCorrect();
            }
        }
    };
}

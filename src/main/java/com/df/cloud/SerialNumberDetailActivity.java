/*
 * Collects serial numbers for one goods line of a stock-in or stock-out order. The screen is
 * started with that goods item, the full goods list and a direction flag. Each scan or typed entry
 * is checked locally against the serials already held, the serials of the other goods, the SKU
 * barcode and the auxiliary barcodes. Codes that pass are sent to the server for confirmation, and
 * confirmed ones are appended to serialList, which the list adapter displays. The serials are
 * joined with commas and returned to the caller as the activity result on save, on back, or when
 * the scanned count reaches the goods quantity.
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
import com.df.cloud.bean.SerialNumberGoods;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 序列号明细出入库
 */

public class SerialNumberDetailActivity extends BaseActivity implements View.OnClickListener {
    private Activity mContext;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private Button btn_save;
    private TextView tv_OrderNO;
    private ListView lv_goods;
    /**
     * The list adapter is built on this same list instance, so it is changed in place (add,
     * addAll, remove) and then notifyDataSetChanged is called. It is only reassigned in onCreate,
     * before initView creates the adapter.
     */
    private List<String> serialList = new ArrayList<String>();//序列号集合
    /**
     * Holds the serials the server accepted in a partial (error_code 0) reply. It is cleared at
     * the start of every confirmation request.
     */
    private List<String> newAddSerialList = new ArrayList<String>();//新增序列号集合
    private SerialNumberAdapter mAdapter;
    private TextView tv_examine_total;//共扫：
    /**
     * A numeric string that may carry decimals; it is parsed as a float or double for comparisons
     * and passed through Util.removeZero for display.
     */
    private String totalCount;//货品数量
    private SerialNumberGoods serialGoods;
    /**
     * Set while a confirmation request is in flight; VerifySerialCorrect returns at once while it
     * is true, and every response path resets it.
     */
    private boolean scaning;
    private String mBarCode;
    private String mLastBarCode = "";
    private int sound_type;
    private List<SerialNumberGoods> mGoodsList = new ArrayList<SerialNumberGoods>();
    private int scanCount;
    /**
     * Sent to the server as OrderType = pageStatus + 1, so the values are 1 for stock-in and 2 for
     * stock-out.
     */
    private int pageStatus;//0-入库，1-出库
    private String skuBarcode = "";
    private String fzBarcode;//辅助条码
    /**
     * Codes that passed the local checks in verify and are waiting for server confirmation; verify
     * rebuilds this list on each scan.
     */
    private List<String> qCodeList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;
        // The intent must carry serialGoods, because its getters are called directly on the next
        // lines.
        serialGoods = getIntent().getParcelableExtra("serialGoods");
        skuBarcode = serialGoods.getBarCode();
        totalCount = serialGoods.getGoodsCount();
        scanCount = serialGoods.getSerialScanCount();
        pageStatus = getIntent().getIntExtra("pageStatus", 0);
        fzBarcode = serialGoods.getFzBarCode();
        mGoodsList = getIntent().getParcelableArrayListExtra("serialGoodsList");
        // The existing serials arrive comma-joined: for example "A1,B2" becomes [A1, B2]. The list
        // is copied into an ArrayList because the fixed-size list from Arrays.asList would reject
        // the later add and remove calls.
        String serialArray = serialGoods.getSerialArray();
        if (!TextUtils.isEmpty(serialArray)) {
            serialList = new ArrayList<String>(Arrays.asList(serialArray.split(",")));
        }
        // initView must run after serialList is set, because the adapter it creates keeps a
        // reference to that list.
        initView();
        initTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the main thread. Code 100 is passed to LoginOutUtil.logout together with this
     * handler, and a message with that code re-sends the confirmation for the current qCodeList.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    VerifySerialCorrect();
                    break;
            }
        }
    };

    /**
     *验证条码正确性
     */
    private void VerifySerialCorrect() {
        if (scaning) {
            return;
        } else {
            scaning = true;
        }
        // The partial-accept list from the previous request must not leak into this one.
        newAddSerialList.clear();
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.sninout.confirm");
        map.put("SearchType", "0");
        // The values are 1 for stock-in and 2 for stock-out.
        map.put("OrderType", pageStatus + 1 + "");//出入库类型
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");//仓库ID
        List<SerialGoodsBean> qList = new ArrayList<SerialGoodsBean>();
        for (String serialNO : qCodeList) {
            qList.add(new SerialGoodsBean(serialNO, serialGoods.getGoodsID(), serialGoods.getSpecID()));
        }
        // The content JSON has the form {"goodlist":[...]}, with one entry per queued serial
        // carrying that serial and this goods item's goods ID and spec ID.
        map.put("content", "{\"goodlist\":" + JSONArray.toJSONString(qList) + "}");//content	前面传的列表集合
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The flag is reset before the reply is handled, so a new scan can start even if
                // handling below fails.
                scaning = false;
                int errorcode = response.optInt("error_code");
                // -2 triggers logout. 1 means every serial was accepted, and their ids in "orders"
                // are appended. 0 means a partial result: entries whose own error_code is "0" are
                // accepted and the rest are listed as unusable. Any other code shows error_info.
                if (errorcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorcode == 1) {
                    List<SerialGoodsReponseBean> list = JSONArray.parseArray(response.optString("orders"), SerialGoodsReponseBean.class);
                    if (list != null && list.size() > 0) {
                        for (SerialGoodsReponseBean s : list) {
                            serialList.add(s.getId());
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    tv_examine_total.setText(serialList.size() + "/" + Util.removeZero(totalCount));
                    speak(0);
                    btn_save.setVisibility(View.VISIBLE);
                    // This is a float comparison. For example, with totalCount "3.0" and three
                    // serials, 3 >= 3.0 holds and the screen returns its result.
                    if (serialList.size() >= Float.parseFloat(totalCount)) {
                        showFinishDialog();
                    }
                } else if (errorcode == 0) {
                    //获取有权序列号
                    String no_authority_orders = response.optString("orders");
                    // Rejected ids are comma-joined here so they can be named in one toast.
                    StringBuffer errorSerial = new StringBuffer();
                    if (!TextUtils.isEmpty(no_authority_orders)) {
                        List<SerialGoodsReponseBean> orders = JSONArray.parseArray(no_authority_orders, SerialGoodsReponseBean.class);
                        if (orders != null && orders.size() > 0) {
                            for (SerialGoodsReponseBean s : orders) {
                                if (s.getError_code().equals("0")) {
                                    newAddSerialList.add(s.getId());
                                } else {
                                    if (!TextUtils.isEmpty(errorSerial.toString())) {
                                        errorSerial.append(",").append(s.getId());
                                    } else {
                                        errorSerial.append(s.getId());
                                    }
                                }
                            }
                        }

                        // When none of the returned entries were accepted, nothing is added;
                        // otherwise the accepted ones are appended and the rejected ones are named
                        // in the toast.
                        if (newAddSerialList.size() == 0) {
                            CustomToast.showToast(mContext, "序列号不可用");
                        } else {
                            serialList.addAll(newAddSerialList);
                            tv_examine_total.setText(serialList.size() + "/" + Util.removeZero(totalCount));
                            mAdapter.notifyDataSetChanged();
                            CustomToast.showToast(mContext, errorSerial.toString() + "序列号不可用");
                            // In this branch the screen closes only when the count equals the
                            // quantity exactly.
                            if (serialList.size() == Float.parseFloat(totalCount)) {
                                showFinishDialog();
                            }
                            btn_save.setVisibility(View.VISIBLE);
                        }
                        speak(2);
                    }
                } else {
                    String msg = response.optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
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
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        // The adapter shares serialList, so later changes appear after notifyDataSetChanged.
        mAdapter = new SerialNumberAdapter(mContext, serialList);
        lv_goods.setAdapter(mAdapter);
        btn_save.setOnClickListener(this);
        et_barcode.setHint("扫描序列号");
        tv_OrderNO.setText("货品条码：" + skuBarcode);
        //有值了才显示
        if (serialList.size() <= 0) {
            btn_save.setVisibility(View.GONE);
        }
        findViewById(R.id.rl_total).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_goods_total).setVisibility(View.GONE);
        findViewById(R.id.tv_return).setVisibility(View.GONE);
        tv_examine_total = (TextView) findViewById(R.id.tv_examine_total);
        // The initial count comes from the goods item's stored scan count, not from
        // serialList.size().
        tv_examine_total.setText(scanCount + "/" + Util.removeZero(totalCount));
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera icon and the scanner listener run the same steps: read the field,
                // hide the keyboard, and set sound_type. sound_type is 0 on the first scan or a
                // repeat of the previous code, and 1 when the code differs, in which case the new
                // code is remembered.
                mBarCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                verify();
            }
        });
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Same handling as the camera icon click above.
                mBarCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                verify();
                return false;
            }
        });
        // A delete request from a list row opens a confirmation dialog for that position.
        mAdapter.setSerialDel(new SerialNumberAdapter.SerialDel() {
            @Override
            public void del(int position) {
                showDelDialog(position);
            }
        });
    }

    /**
     * 判断条码正确性
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        // The input field is emptied first; the scanned text has already been copied into
        // mBarCode.
        clear();
        qCodeList.clear();
        if (!TextUtils.isEmpty(mBarCode)) {
            // Text without a carriage return is treated as a single serial. Text with one is a
            // multi-serial code, which is split on "\r" in the else branch.
            if (!mBarCode.contains("\r")) {
                // Nothing more is accepted once the count has reached the goods quantity.
                if (serialList.size() >= Float.parseFloat(totalCount)) {
                    CustomToast.showToast(mContext, "该货品序列号已全部录入");
                    speak(2);
                    return;
                }
                if (serialList.size() > 0) {
                    if (serialList.contains(mBarCode)) {
                        CustomToast.showToast(mContext, "当前序列号已存在，请勿重复扫描");
                        speak(2);
                        return;
                    }
                }
                // Scans the saved serials of every goods entry. If the match belongs to the same
                // barcode it reports a repeat; otherwise it reports that another goods item
                // already holds the serial.
                for (SerialNumberGoods sng : mGoodsList) {
                    if (!TextUtils.isEmpty(sng.getSerialArray())) {
                        List<String> serialList = Arrays.asList(sng.getSerialArray().split(","));
                        if (serialList.size() > 0) {
                            //看各货品的记录是否重复了
                            if (serialList.contains(mBarCode)) {
                                if (!sng.getBarCode().equals(serialGoods.getBarCode())) {
                                    CustomToast.showToast(mContext, "当前序列号已被其余货品录入，请勿重复扫描");
                                } else {
                                    CustomToast.showToast(mContext, "当前序列号已存在，请勿重复扫描");
                                }
                                speak(2);
                                return;
                            }
                        }
                    }
                }

                // A serial may not equal the goods' own barcode or any of its comma-separated
                // auxiliary barcodes.
                if (!TextUtils.isEmpty(skuBarcode)) {
                    if (skuBarcode.equals(mBarCode)) {
                        CustomToast.showToast(mContext, "序列号不能跟条码重复");
                        speak(2);
                        return;
                    }
                }
                if (!TextUtils.isEmpty(fzBarcode)) {
                    List<String> fzList = Arrays.asList(fzBarcode.split(","));
                    if (fzList.contains(mBarCode)) {
                        CustomToast.showToast(mContext, "序列号不能跟辅助条码重复");
                        speak(2);
                        return;
                    }
                }

                // Exactly one code is queued in the single-scan path.
                qCodeList.add(mBarCode);
            } else {
                if (serialList.size() >= Float.parseFloat(totalCount)) {
                    CustomToast.showToast(mContext, "该货品序列号已全部录入");
                    speak(2);
                    return;
                }
                String[] splitCodes = mBarCode.split("\r");
                for (String s : splitCodes) {
                    // Each split code is checked without a message. The entry for the current
                    // barcode (compared ignoring case) is checked against serialList, and other
                    // entries against their saved serials. Matching the SKU or auxiliary barcodes
                    // also drops the code.
                    boolean no_scan = false;
                    //本地再次校验
                    for (SerialNumberGoods sng : mGoodsList) {
                        if (sng.getBarCode().equalsIgnoreCase(serialGoods.getBarCode())) {
                            if (serialList.contains(s)) {
                                no_scan = true;
                                break;
                            }
                        } else {
                            if (!TextUtils.isEmpty(sng.getSerialArray())) {
                                List<String> stringList = Arrays.asList(sng.getSerialArray().split(","));
                                if (stringList.contains(s)) {
                                    no_scan = true;
                                    break;//只要有一条不符，就直接过滤了
                                }
                            }
                        }
                    }
                    if (!no_scan) {
                        if (!TextUtils.isEmpty(skuBarcode)) {
                            if (skuBarcode.equals(s)) {
                                no_scan = true;
                            }
                        }
                        if (!TextUtils.isEmpty(fzBarcode)) {
                            List<String> fzList = Arrays.asList(fzBarcode.split(","));
                            if (fzList.contains(s)) {
                                no_scan = true;
                            }
                        }
                        if (!no_scan) {
                            qCodeList.add(s);
                        }
                    }
                }
                // Only as many serials as the goods still lacks are sent.
                while (serialList.size() + qCodeList.size() > Math.ceil(Float.parseFloat(totalCount))) {
                    qCodeList.remove(qCodeList.size() - 1);
                }
                // If nothing survives, the code counts as already scanned. If only some survive, a
                // warning is shown but the survivors are still sent.
                if (qCodeList.size() == 0) {
                    CustomToast.showToast(mContext, "该二维码已扫描");
                    speak(2);
                    return;
                } else if (qCodeList.size() != splitCodes.length) {
                    CustomToast.showToast(mContext, "该二维码中部分序列号不可用！");
                    speak(2);
                }
            }
            // The server request is made only when something is queued.
            if (qCodeList.size() > 0) {
                VerifySerialCorrect();
            }
        }
    }


    /**
     * The field is emptied and refocused so the next scan lands in it.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 删除
     */
    private void showDelDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确定要删除该序列号？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The serial is removed by list position, and the entry for this barcode in
                // mGoodsList is rewritten so that the duplicate checks in verify see the deletion.
                // Additions are not written back to mGoodsList in this class.
                serialList.remove(position);
                //关联更新mGoodsList中数据
                for (SerialNumberGoods sng : mGoodsList) {
                    if (sng.getBarCode().equals(serialGoods.getBarCode())) {
                        sng.setSerialArray(getSerialListToString());
                    }
                }
                // The counter and the list are refreshed after removal.
                tv_examine_total.setText(serialList.size() + "/" + Util.removeZero(totalCount));
                CustomToast.showToast(mContext, "删除成功");
                mAdapter.notifyDataSetChanged();
            }
        }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                })
        ;
        builder.create().show();
    }

    /**
     * 扫描完成
     */
    private void showFinishDialog() {
        // Returns the joined serials with RESULT_OK and closes the screen; no dialog is shown.
        Intent intent = new Intent(mContext, SerialNumberInOutDetailActivity.class);
        // The caller reads the deduplicated serials under the key "serialArray".
        intent.putExtra("serialArray", getSerialListToString());
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * 页面返回
     */

    private void initTitle() {
        final TextView top_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_center = (TextView) findViewById(R.id.top_title);
        if (pageStatus == 0) {
            top_center.setText("序列号扫描入库");
        } else {
            top_center.setText("序列号扫描出库");
        }
        top_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title's left button fakes a back key press so that it follows the same
                // result path as the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat events from a held key. A result is set only
        // when serials exist; otherwise the activity finishes without calling setResult, so the
        // caller receives RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (serialList.size() > 0) {
                Intent intent = new Intent(mContext, SerialNumberInOutDetailActivity.class);
                intent.putExtra("serialArray", getSerialListToString());
                setResult(RESULT_OK, intent);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // This blocks saving when more serials are held than the goods quantity, comparing
                // as doubles.
                if (serialList.size() > Double.parseDouble(totalCount)) {
                    speak(2);
                    CustomToast.showToast(mContext, "录入的序列号数量不能大于货品数量！");
                    return;
                }
                Intent intent = new Intent(mContext, SerialNumberInOutDetailActivity.class);
                intent.putExtra("serialArray", getSerialListToString());
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    private String getSerialListToString() {
        // Duplicates are dropped through a HashSet, so the order of the output is not kept. For
        // example, [B, A, B] gives "A,B" or "B,A". An empty list gives "".
        Set<String> set = new HashSet<String>();
        for (String s : serialList) {
            set.add(s);
        }
        StringBuilder sb = new StringBuilder();
        for (String s : set) {
            if (TextUtils.isEmpty(sb.toString())) {
                sb.append(s);
            } else {
                sb.append(",").append(s);
            }
        }
        return sb.toString();
    }
}

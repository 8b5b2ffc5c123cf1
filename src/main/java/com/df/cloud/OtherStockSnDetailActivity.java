/*
 * Lets the user scan serial numbers for one goods item, checks them with the server and returns
 * the accepted list to the calling screen. onCreate reads the goods, any serials already used
 * elsewhere and the mode from the Intent. A scan from the camera icon or the scan field goes
 * through verify, which splits and filters the codes into qCodeList. verify then calls one of two
 * server checks, chosen by activityMode. Accepted serials are appended to serialList, which the
 * adapter shows, and the count label and Save button are refreshed; Back or Save puts serialList
 * into the result Intent as "serialArray" and finishes.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SerialNumberRemarkAdapter;
import com.df.cloud.bean.OneKeyAllotSnBean;
import com.df.cloud.bean.SerialGoodsBean;
import com.df.cloud.bean.SerialGoodsReponseBean;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.bean.SnAndRemarkBean;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The scan listeners, the two network callbacks and the dialogs all work through the fields below,
 * chiefly serialList, qCodeList and the scaning flag.
 */
public class OtherStockSnDetailActivity extends BaseActivity implements View.OnClickListener {
    private Activity mContext;
    private ImageView iv_camera;
    private Button btn_save;
    private ListView lv_goods;
    private TextView tv_OrderNO, tv_examine_total;
    private String mBarCode;
    /**
     * Barcode of the goods item. verify rejects any serial equal to it.
     */
    private String skuBarcode = "";
    // 序列号商品对象
    private SerialNumberGoods serialGoods;
    private SerialNumberRemarkAdapter mAdapter;
    private ScanEditText et_barcode;
    /**
     * Serials shown and returned. It is the list handed to the adapter, so after initView it is
     * only changed in place and never reassigned.
     */
    private List<SnAndRemarkBean> serialList = new ArrayList<SnAndRemarkBean>();
    /**
     * Serials already taken elsewhere, passed in by the caller. They are used only to reject
     * duplicate scans and are never shown or returned.
     */
    private List<SnAndRemarkBean> allSerialList = new ArrayList<SnAndRemarkBean>();
    /**
     * Serials the server accepted in a mixed reply. They are gathered first, checked against
     * maxCount as one batch, and then appended to serialList.
     */
    private List<SnAndRemarkBean> newAddSerialList = new ArrayList<SnAndRemarkBean>();
    /**
     * Codes from the current scan that passed the local checks. verify rebuilds this list, and
     * both server checks read it, including when a re-login repeats the request.
     */
    private List<String> qCodeList = new ArrayList<String>();
    private String mLastBarCode;
    private int sound_type;
    private String activityMode;// 1.其他出入库 2.调拨
    private static final String OTHERSTOCKACTIVITY = "1";
    private static final String ONEKEYALLOTACTIVITY = "2";
    private String maxCount;// 调拨量 不能大于库存量
    private String warehouseinid;// 仓库
    private String otherStockType;
    /**
     * Handler on the main looper. The same handler and code 100 are passed to logout on error_code
     * -2, and a message 100 re-sends the current qCodeList through the check that matches
     * activityMode.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                if (activityMode.equals(OTHERSTOCKACTIVITY)) {
                    VerifySerialCorrect();
                } else {
                    oneKeyAllotVerifySerialCorrect();
                }
            }
        }
    };
    /**
     * True while a VerifySerialCorrect request is open, so a second scan is turned away until the
     * reply or failure clears it.
     */
    private boolean scaning;
    private EditText edt_new_mark;
    private Dialog markUpdateDialog;
    /**
     * Row whose remark the dialog edits. It is set from serialList before each showMarkDialog
     * call, so the bean that gets edited is the one inside the list.
     */
    private SnAndRemarkBean itemSnBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mLastBarCode = "";
        mContext = this;
        // serialGoods must be present, because its barcode is read right away.
        serialGoods = getIntent().getParcelableExtra("serialGoods");
        ArrayList<SnAndRemarkBean> allSerialExtra = getIntent().getParcelableArrayListExtra("allSerialList");
        activityMode = getIntent().getStringExtra("ActivityMode");
        maxCount = getIntent().getStringExtra("maxCount");
        warehouseinid = getIntent().getStringExtra("warehouseinid");
        skuBarcode = serialGoods.getBarCode();
        otherStockType = getIntent().getStringExtra("otherStockType");
        // When the goods already carry serials, serialList becomes that same list object, so
        // serials added here also land in the goods' list. Otherwise serialList keeps its own
        // empty list.
        List<SnAndRemarkBean> snBeanList = serialGoods.getSnBeanList();
        if (snBeanList != null) {
            serialList = snBeanList;
        }
        if (allSerialExtra != null) {
            allSerialList = allSerialExtra;
        }
        // initView hands serialList to the adapter, so the list must be chosen before this call.
        initView();
        initTitle();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 验证序列号
     */
    private void VerifySerialCorrect() {
        if (scaning) {
            CustomToast.showToast(mContext, "正在验证序列号，请稍后再扫描");
            speak(2);
            return;
        }
        scaning = true;
        newAddSerialList.clear();
        // Builds a wdgj.pda.sninout.confirm call. Each code becomes a SerialGoodsBean with this
        // goods' IDs, wrapped as {"goodlist":[...]}, with OrderType from otherStockType and the
        // warehouse from preferences (0 if unset).
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.sninout.confirm");
        map.put("SearchType", "0");
        map.put("OrderType", otherStockType);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        List<SerialGoodsBean> list = new ArrayList<SerialGoodsBean>();
        for (String barcode : qCodeList) {
            list.add(new SerialGoodsBean(barcode, serialGoods.getGoodsID(), serialGoods.getSpecID()));
        }
        map.put("content", "{\"goodlist\":" + JSONArray.toJSONString(list) + "}");
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The flag is cleared before the reply is read, so every branch below, early
                // returns included, lets the next scan through.
                scaning = false;
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 1) {
                    List<SerialGoodsReponseBean> array = JSONArray.parseArray(response.optString("orders"),
                            SerialGoodsReponseBean.class);
                    if (array != null && array.size() > 0) {
                        // The limit applies to the whole batch. With maxCount "5", 3 serials
                        // listed and 3 returned, 6 > 5, so none is added. An empty maxCount means
                        // no limit.
                        if (!TextUtils.isEmpty(maxCount) && (array.size() + serialList.size() > Double.parseDouble(maxCount))) {
                            CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                            speak(2);
                            return;
                        }
                        for (SerialGoodsReponseBean bean : array) {
                            serialList.add(new SnAndRemarkBean(bean.getId(),""));
                        }

                        mAdapter.notifyDataSetChanged();
                        tv_examine_total.setText("总数：" + serialList.size());
                        speak(0);
                        btn_save.setVisibility(View.VISIBLE);
                    }

                } else if (error_code == 0) {
                    // error_code 0 is a mixed reply. Entries whose own error_code is "0" go to
                    // newAddSerialList, and the ids of the others are joined with commas, e.g.
                    // "S2,S3", for the message.
                    String array = response.optString("orders");
                    StringBuffer stringBuffer = new StringBuffer();
                    if (!TextUtils.isEmpty(array)) {
                        List<SerialGoodsReponseBean> serialResults = JSONArray.parseArray(array, SerialGoodsReponseBean.class);
                        if (serialResults != null && serialResults.size() > 0) {
                            for (SerialGoodsReponseBean bean : serialResults) {
                                if (bean.getError_code().equals("0")) {
                                    newAddSerialList.add(new SnAndRemarkBean(bean.getId(),""));
                                } else {
                                    if (!TextUtils.isEmpty(stringBuffer.toString())) {
                                        stringBuffer.append(",");
                                        stringBuffer.append(bean.getId());
                                    } else {
                                        stringBuffer.append(bean.getId());
                                    }
                                }
                            }
                        }
                        // The accepted part goes through the same limit. Over the limit, the
                        // method returns before the rejected-serial message is shown.
                        if (newAddSerialList.size() > 0) {
                            if (!TextUtils.isEmpty(maxCount) && (newAddSerialList.size() + serialList.size() > Double.parseDouble(maxCount))) {
                                CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                                speak(2);
                                return;
                            }
                            serialList.addAll(newAddSerialList);
                            tv_examine_total.setText("总数：" + serialList.size());
                            mAdapter.notifyDataSetChanged();
                            btn_save.setVisibility(View.VISIBLE);
                        }
                        // The message depends on otherStockType: "1" reports the rejected serials
                        // as already in stock, and any other type reports them as not in stock or
                        // already out.
                        if (otherStockType.equals("1")) {
                            CustomToast.showToast(mContext, "序列号" + stringBuffer.toString() + "已在库！");
                        } else {
                            CustomToast.showToast(mContext, "序列号" + stringBuffer.toString() + "未入库或已出库！");
                        }

                        speak(2);
                    }

                } else {
                    // Any other code shows the server's error_info.
                    String errorInfo = response.optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                super.onFailure(statusCode, headers, response, e);
                speak(2);
                scaning = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, error, errorResponse);
                speak(2);
                scaning = false;
            }


        });
    }

    /**
     * 一键调拨验证序列号
     */
    private void oneKeyAllotVerifySerialCorrect() {
        // newAddSerialList is a field shared by both flows. It is emptied before each request and
        // again when a reply is read, so it holds only this reply's accepted serials.
        newAddSerialList.clear();
        // Builds a wdgj.pda.dbordersn.check call. Each code is sent with the target warehouseinid
        // and the current warehouse from preferences, wrapped as {"datalist":[...]}. This path
        // does not use the scaning flag.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.dbordersn.check");
        String warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
        List<OneKeyAllotSnBean> list = new ArrayList<OneKeyAllotSnBean>();
        for (String barcode : qCodeList) {
            list.add(new OneKeyAllotSnBean(barcode, warehouseinid, warehouseid));
        }
        map.put("content", "{\"datalist\":" + JSONArray.toJSONString(list) + "}");
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    List<SerialGoodsReponseBean> array = JSONArray.parseArray(response.optString("order"),
                            SerialGoodsReponseBean.class);
                    if (array != null && array.size() > 0) {
                        // Same whole-batch limit as VerifySerialCorrect: if the returned count
                        // plus the listed count exceeds maxCount, nothing is added.
                        if (!TextUtils.isEmpty(maxCount) && (array.size() + serialList.size() > Double.parseDouble(maxCount))) {
                            CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                            speak(2);
                            return;
                        }
                        for (SerialGoodsReponseBean bean : array) {
                            serialList.add(new SnAndRemarkBean(bean.getSn(),""));
                        }
                        mAdapter.notifyDataSetChanged();
                        tv_examine_total.setText("总数：" + serialList.size());
                        speak(0);
                        btn_save.setVisibility(View.VISIBLE);
                    }

                } else if (error_code == 1) {
                    // In a mixed reply, kept and rejected entries are split as in
                    // VerifySerialCorrect, but the message always reports the rejected ones as
                    // already in stock.
                    String array = response.optString("order");
                    newAddSerialList.clear();
                    StringBuffer stringBuffer = new StringBuffer();
                    if (!TextUtils.isEmpty(array)) {
                        List<SerialGoodsReponseBean> serialResults = JSONArray.parseArray(array, SerialGoodsReponseBean.class);
                        if (serialResults != null && serialResults.size() > 0) {
                            for (SerialGoodsReponseBean bean : serialResults) {
                                if (bean.getError_code().equals("0")) {
                                    newAddSerialList.add(new SnAndRemarkBean(bean.getSn(),""));
                                } else {
                                    if (!TextUtils.isEmpty(stringBuffer.toString())) {
                                        stringBuffer.append(",");
                                        stringBuffer.append(bean.getSn());
                                    } else {
                                        stringBuffer.append(bean.getSn());
                                    }
                                }
                            }
                        }
                        if (newAddSerialList.size() > 0) {
                            if (!TextUtils.isEmpty(maxCount) && (newAddSerialList.size() + serialList.size() > Double.parseDouble(maxCount))) {
                                CustomToast.showToast(mContext, "调拨量不能大于库存数量！");
                                speak(2);
                                return;
                            }
                            serialList.addAll(newAddSerialList);
                            tv_examine_total.setText("总数：" + serialList.size());
                            mAdapter.notifyDataSetChanged();
                            btn_save.setVisibility(View.VISIBLE);
                        }

                        CustomToast.showToast(mContext, "序列号" + stringBuffer.toString() + "已在库");
                        speak(2);
                    }

                } else {
                    String errorInfo = response.optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                super.onFailure(statusCode, headers, response, e);
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, error, errorResponse);
                speak(2);
            }


        });
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        // The adapter holds serialList itself, so notifyDataSetChanged after each change is enough
        // to redraw.
        mAdapter = new SerialNumberRemarkAdapter(mContext, serialList);
        lv_goods.setAdapter(mAdapter);

        btn_save.setOnClickListener(this);
        et_barcode.setHint("扫描序列号");
        tv_OrderNO.setText("货品条码：" + skuBarcode);
        // Save stays hidden until at least one serial is present. The server callbacks show it
        // after adding serials.
        if (serialList.size() <= 0) {
            btn_save.setVisibility(View.GONE);
        }
        // 序列号入库总数显示
        findViewById(R.id.rl_total).setVisibility(View.VISIBLE);
        // 隐藏货品总数
        findViewById(R.id.tv_goods_total).setVisibility(View.GONE);
        findViewById(R.id.tv_return).setVisibility(View.GONE);
        tv_examine_total = (TextView) findViewById(R.id.tv_examine_total);
        tv_examine_total.setText("总数：" + serialList.size());
        tv_examine_total.setTextColor(mContext.getResources().getColor(R.color.blue));
        //扫描监听事件
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBarCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // mLastBarCode holds the previous scan, and each scan is compared with it. Sound
                // type 0 means first or same as the previous, and 1 means different.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals((mBarCode))) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                verify();
            }
        });
        // Input from the scanner goes through the same steps as the camera icon.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals((mBarCode))) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                verify();
                return false;
            }
        });

        // 删除序列号
        mAdapter.setSerialDel(new SerialNumberRemarkAdapter.SerialDel() {

            @Override
            public void del(int position) {
                showDelDialog(position);
            }
        });
        //备注修改
        mAdapter.setItemRemarkClick(new SerialNumberRemarkAdapter.ItemRemarkClick() {
            @Override
            public void remarkClick(int position) {
                // Remembers the row's bean so that the dialog's OK button writes the remark
                // straight into it.
                itemSnBean = serialList.get(position);
                showMarkDialog();
            }
        });
    }

    private void verify() {
        Util.hideInput(mContext, et_barcode);
        // The input is cleared and qCodeList emptied before any check, so a rejected scan leaves
        // nothing behind.
        clear();
        qCodeList.clear();
        if (!TextUtils.isEmpty(mBarCode)) {
            // 判断条码是否合法
            if (mBarCode.contains("\r") || mBarCode.contains(",")) {// 二维码
                String[] qCodes;
                if (mBarCode.contains("\r")) {
                    qCodes = mBarCode.split("\r");
                } else {
                    qCodes = mBarCode.split(",");
                }
                // A part is dropped if it is already in allSerialList or serialList (ignoring
                // case) or equals the goods barcode. For "S1,S2,SKU" where SKU is the barcode,
                // qCodeList becomes [S1,S2].
                for (String cur : qCodes) {   // 跳过已扫描的序列号和与货品条码相同的序列号
                    if (!snIsContain(allSerialList, cur) && !snIsContain
                            (serialList, cur) && !cur.equals(skuBarcode)) {
                        qCodeList.add(cur);
                    }
                }
                if (qCodeList.size() == 0) {
                    CustomToast.showToast(mContext, "该二维码已扫描");
                    speak(2);
                    return;
                }

                // A partial drop only warns. The remaining codes are still sent, e.g. 2 of the 3
                // above.
                if (qCodeList.size() != qCodes.length) {
                    CustomToast.showToast(mContext, "该二维码中部分序列号不可用！");
                    speak(2);
                }

            } else {
                // A single code is rejected if it is already listed here, used elsewhere, or equal
                // to the goods barcode. The barcode test is case-sensitive, unlike snIsContain.
                if (serialList.size() > 0 && snIsContain(serialList, mBarCode)) {
                    CustomToast.showToast(mContext, "当前序列号已存在，请勿重复扫描");
                    speak(2);
                    return;
                } else if (snIsContain(allSerialList, mBarCode)) {
                    CustomToast.showToast(mContext, "当前序列号已存在，请勿重复扫描");
                    speak(2);
                    return;
                } else if (!TextUtils.isEmpty(skuBarcode) && skuBarcode.equals(mBarCode)) {
                    CustomToast.showToast(mContext, "序列号不能跟条码重复");
                    speak(2);
                    return;
                }
                qCodeList.add(mBarCode);
            }
            if (qCodeList.size() > 0) {
                // activityMode "1" uses the other-stock check, and any other value uses the
                // one-key allot check.
                if (activityMode.equals(OTHERSTOCKACTIVITY)) {
                    VerifySerialCorrect();
                } else {
                    oneKeyAllotVerifySerialCorrect();
                }
            }
        }
    }

    private void clear() {
        // Empties the scan field and gives it focus so it is ready for the next scan.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    // 提示删除
    private void showDelDialog(final int position) {
        // position is fixed when the dialog opens, and the row at that index is removed on OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确定要删除该序列号？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                serialList.remove(position);
                tv_examine_total.setText("总数：" + serialList.size());
                CustomToast.showToast(mContext, "删除成功");
                mAdapter.notifyDataSetChanged();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void initTitle() {
        TextView tv_title_left = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("序列号入库");

        // The title's left button sends a synthetic Back key-down, so it returns the list the same
        // way the hardware key does.
        tv_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down is handled, so holding Back does not finish twice. Back returns
        // the list with RESULT_OK, just like Save.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("serialArray", (ArrayList<? extends Parcelable>) serialList);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        // The key event still goes on to the base class after finish.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Save does the same as Back: the list goes back as "serialArray" with RESULT_OK.
            case R.id.btn_save:
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("serialArray", (ArrayList<? extends Parcelable>) serialList);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * 修改备注
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMarkDialog() {
        // The dialog and its views are built once and reused. The buttons read itemSnBean at click
        // time, so they act on whichever row opened the dialog last.
        if (markUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_mark, null);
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
                    // The remark is written into the bean inside serialList, so it is returned
                    // with the list.
                    itemSnBean.setRemark(edt_new_mark.getText().toString());
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            builder.setView(view);
            markUpdateDialog = builder.create();
        }
        // isDestroyed needs API 17, which the TargetApi note covers. If the activity is destroyed,
        // the dialog is not shown.
        if (!isDestroyed()) {
            markUpdateDialog.show();
        }
        // The field is reset on every open so that an earlier row's text does not carry over.
        if (!TextUtils.isEmpty(itemSnBean.getRemark())) {
            edt_new_mark.setText(itemSnBean.getRemark());
        } else {
            edt_new_mark.setText("");
        }
        // After 300 ms, once the dialog is up, the cursor moves to the end of the remark and the
        // keyboard is raised.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (edt_new_mark != null) {
                    if (!TextUtils.isEmpty(itemSnBean.getRemark())) {
                        edt_new_mark.setSelection(itemSnBean.getRemark().length()); //将光标移至文字末尾
                    }
                    edt_new_mark.setFocusable(true);
                    edt_new_mark.setFocusableInTouchMode(true);
                    edt_new_mark.requestFocus();
                    Util.showInput(edt_new_mark);
                }
            }
        }, 300);
    }

    /**
     * Linear, case-insensitive search by serial, so "ab12" matches "AB12". An empty list gives
     * false.
     */
    private boolean snIsContain(List<SnAndRemarkBean> list, String sn) {
        for (SnAndRemarkBean bean : list) {
            if (bean.getSn().equalsIgnoreCase(sn)) {
                return true;
            }
        }
        return false;
    }

}

package com.df.cloud;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.bean.TradeGoods;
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

/**
 * Delivery confirmation screen. A scanned number is either a single order (batchtype "0") or a
 * wave or summary batch. Only one batch may be posting at a time, and new scans and
 * back-navigation wait until it finishes.
 */
public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ProgressDialog tradeGetDialog;
    private LinearLayout layout_progress;
    private ScanEditText et_barcode, edt_package;
    private TextView tv_add_package, top_btn_right, tv_list;
    private Button btn_sure;
    private Context mContext;
    private List<TradeGoods> mGoods = new ArrayList<TradeGoods>();
    private List<TradeBean> mOrders = new ArrayList<TradeBean>();

    private String packageweight, estimateweight, waveid, tradeid, warntype,
            tradeno, printOpp, goodsTotalWeight,orderType;
    private int postNum = 0;
    private int postedTotalNum = 0;
    private boolean scanVoice;
    private boolean logsticVoice;
    private boolean addLogisticsPackages = false;
    private RelativeLayout rl_weight, rl_postprice;
    private TextView tv_estimated_weight;
    private List<String> postFialOrder = new ArrayList<>();
    public static boolean postFlag;
    private boolean waveOrBatch;

    private int bWeightChkNew;
    private int weightChkType;
    private double weightChkOffSetBeginNew;
    private double weightChkOffSetEndNew;
    private String mBarCode;
    private Dialog weightZeroDialog;
    private HashMap<String,String> orderWeightMap = new HashMap<>();

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("发货确认");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setText("配置");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title back button builds a first-press back event, so it passes the repeat
                // check in onKeyDown and gets the same batch guard as the hardware key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, HPSendSettingActivity.class);
                startActivityForResult(intent, 13);

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled, so holding the key does not fire repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Exit is blocked only while a batch has started posting but not finished. With 0
            // posted, or all orders posted, the screen closes. mOrders is null-checked because a
            // response can set it to null.
            if (waveOrBatch && (mOrders != null && mOrders.size() != postedTotalNum && postedTotalNum > 0)) {
                CustomToast.showToast(mContext, "当前正在进行批量发货，请稍后退出！");
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void getOrderInfo() {
        // This is the same in-progress rule as onKeyDown. A scan during batch posting is rejected
        // before any state is reset, so the running batch keeps its counters.
        if (waveOrBatch && postedTotalNum > 0 && mOrders.size() != postedTotalNum) {
            CustomToast.showToast(mContext, "当前波次正在发货中，请勿操作");
            et_barcode.setText("");
            speak(2);
            return;
        }
        //称重确认弹框未处理时不允许扫描新单号
        if (weightZeroDialog != null && weightZeroDialog.isShowing()) {
            CustomToast.showToast(mContext, "请先确认是否继续操作！");
            et_barcode.setText("");
            speak(2);
            return;
        }
        //指定账号扫码时保存单号数据
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_1")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_2")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_3")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_4")) {
            writeData(mBarCode);
        }
        // This reset must come after the guards above and before the request. Until a batch
        // response sets waveOrBatch again, the back key and new scans are no longer blocked.
        waveOrBatch = false;
        et_barcode.setText("");
        postedTotalNum = 0;
        postFialOrder.clear();
        // A single progress dialog is reused across scans and re-shown only if it is hidden.
        if (tradeGetDialog == null) {
            tradeGetDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        } else {
            if (!tradeGetDialog.isShowing()) {
                tradeGetDialog.show();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.tradebatch.get");
        map.put("TradeNO", mBarCode);
        // An unset warehouse is sent as "0".
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        layout_progress.setVisibility(View.GONE);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                Logger.json(response.toString());
                // The dialog is cancelled only while the activity is alive, so a late response
                // does not touch a finishing window.
                if (!isFinishing() && tradeGetDialog != null) {
                    tradeGetDialog.cancel();
                }
                int code = response.optInt("error_code");
                // Error code -2 ends the session through the logout helper, and nothing else in
                // the response is processed.
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, tradeGetDialog);
                } else if (code == 0) {
                    String tradeListSTR = response.optString("trade_list");
                    orderType = response.optString("batchtype");
                    // This replaces the list used by the batch progress checks. It can be null
                    // when trade_list is absent, which the size check below handles.
                    mOrders = JSONArray.parseArray(tradeListSTR, TradeBean.class);
                    // When the package is chosen by scan or by hand, the previous package entry is
                    // cleared for the new order. The default mode "忽略" keeps it.
                    if (PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("扫码选择") || PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略").equals("手工选择")) {
                        edt_package.setText("");
                    }
                    if (mOrders != null && mOrders.size() > 0) {
                        // optString returns "" for a missing batchtype, so such a response takes
                        // the wave/summary branch rather than throwing.
                        if (orderType.equals("0")) {
                            rl_weight.setVisibility(View.VISIBLE);
                            rl_postprice.setVisibility(View.VISIBLE);
                            TradeBean order = mOrders.get(0);
                            mGoods = order.getGoods_list();
                            tradeno = order.getTradeno();
                            int tradestatus = order.getTradestatus();
                            String freezereason = order.getFreezereason();
                            if (addLogisticsPackages) {
                                tv_add_package.setVisibility(View.VISIBLE);
                            }
                            // A non-empty freeze reason stops the flow before any weight or goods
                            // data is loaded.
                            if (!freezereason.equals("")) {
                                CustomToast.showToast(mContext, mBarCode + "订单被冻结，冻结原因：" + freezereason);
                                if (scanVoice) {
                                    speak("冻结");
                                } else {
                                    speak(2);
                                }
                                clear();
                            } else if (tradestatus == 5 || tradestatus == 13) {
                                packageweight = order.getGoodsweight();
                                estimateweight = order.getEstimateweight();
                                goodsTotalWeight = order.getEstimateweight2();
                                bWeightChkNew = order.getbWeightChkNew();
                                weightChkType = order.getWeightChkType();
                                weightChkOffSetBeginNew = order.getWeightChkOffSetBeginNew();   //允许偏差低值
                                weightChkOffSetEndNew = order.getWeightChkOffSetEndNew();   //允许偏差高值
                                warntype = order.getWarntype();
                                waveid = order.getWaveid();
                                tradeid = order.getTradeid();
                                String mString = order.getLogisticname();
                                tv_estimated_weight.setText(TextUtils.isEmpty(estimateweight) ? "" : Util.removeZero(estimateweight));
                                // This is a crude size cap: once the map exceeds 500 entries it is
                                // emptied completely. Up to two keys are added after the check, so
                                // it can briefly hold 502.
                                if (orderWeightMap.size() > 500){
                                    orderWeightMap.clear();
                                }
                                // The estimate is stored under both the scanned code and the trade
                                // number, so a later lookup works with either. Existing entries
                                // are kept, so the first estimate seen for a key wins.
                                if (!orderWeightMap.containsKey(mBarCode)){
                                    orderWeightMap.put(mBarCode,estimateweight);
                                }
                                if (!orderWeightMap.containsKey(tradeno)){
                                    orderWeightMap.put(tradeno,estimateweight);
                                }

                                // An order with no goods is refused and the confirm button hidden,
                                // even when its status is acceptable.
                                if (mGoods != null && mGoods.size() > 0) {
                                    tv_list.setVisibility(View.VISIBLE);
                                    // The label says order number when the scan equals the trade
                                    // number, and logistics number otherwise.
                                    if (!TextUtils.isEmpty(tradeno) && tradeno.equals(mBarCode)) {
                                        tv_list.setText("订单号：" + mBarCode);
                                    } else {
                                        tv_list.setText("物流单号：" + mBarCode);
                                    }
                                    if (logsticVoice && !TextUtils.isEmpty(mString)) {
                                        speak(mString);
                                    }
                                    getRefund(mBarCode, tradeno);
                                } else {
                                    CustomToast.showToast(mContext, "当前订单不存在货品，请至管家查看订单明细！");
                                    speak(2);
                                    btn_sure.setVisibility(View.GONE);
                                    clear();
                                }
                            } else {
                                // Other statuses are accepted only when ispostno is 1. Status 8
                                // goes to the sub-order lookup instead of the refund check.
                                if (order.getIspostno() == 1) {
                                    packageweight = order.getGoodsweight();
                                    estimateweight = order.getEstimateweight();
                                    bWeightChkNew = order.getbWeightChkNew();
                                    weightChkType = order.getWeightChkType();
                                    weightChkOffSetBeginNew = order.getWeightChkOffSetBeginNew();   //允许偏差低值
                                    weightChkOffSetEndNew = order.getWeightChkOffSetEndNew();   //允许偏差高值
                                    warntype = order.getWarntype();
                                    waveid = order.getWaveid();
                                    tradeid = order.getTradeid();
                                    tv_estimated_weight.setText(
                                            TextUtils.isEmpty(estimateweight) ? "" : Util.removeZero(estimateweight));
                                    tv_list.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(tradeno) && tradeno.equals(mBarCode)) {
                                        tv_list.setText("订单号：" + mBarCode);
                                    } else {
                                        tv_list.setText("物流单号：" + mBarCode);
                                    }
                                    if (tradestatus == 8) {
                                        subOrderNumber(tradeno);
                                    } else {
                                        getRefund(mBarCode, tradeno);
                                    }
                                } else {
                                    CustomToast.showToast(mContext, "该订单当前状态为：" + getOrderStatus(tradestatus) + "，定位失败！");
                                    if (scanVoice) {
                                        speak("错误");
                                    } else {
                                        speak(2);
                                    }
                                    btn_sure.setVisibility(View.GONE);
                                }
                                // clear() runs on this path whether or not the order was accepted.
                                clear();
                            }
                        } else {//波次 汇总单
                            tv_add_package.setVisibility(View.GONE);
                            postNum = 0;
                            int ordernum = 0;
                            StringBuffer position = new StringBuffer();
                            // This collects the positions of orders not in status 5 or 13. For
                            // example, two such orders at positions 3 and 7 give "[3][7]". Summary
                            // batches ("1") use the print position, and any other batch type uses
                            // the wave position.
                            for (TradeBean order : mOrders) {
                                int tradestate = order.getTradestatus();
                                if (tradestate != 5 && tradestate != 13) {
                                    String pos;
                                    if ("1".equals(orderType)) {
                                        pos = order.getPrintpos();
                                    } else {
                                        pos = order.getWaveorderpos();
                                    }
                                    position.append("[").append(pos).append("]");
                                    ordernum++;
                                }
                            }
                            // The weight-check settings come from the first order only and apply
                            // to the whole batch.
                            bWeightChkNew = mOrders.get(0).getbWeightChkNew();
                            weightChkType = mOrders.get(0).getWeightChkType();
                            weightChkOffSetBeginNew = mOrders.get(0).getWeightChkOffSetBeginNew();   //允许偏差低值
                            weightChkOffSetEndNew = mOrders.get(0).getWeightChkOffSetEndNew();   //允许偏差高值
                            // An empty string means every order is in status 5 or 13, so the batch
                            // can start. Setting waveOrBatch here is what turns on the in-progress
                            // guards.
                            if (TextUtils.isEmpty(position.toString())) {
                                if ("1".equals(orderType)){
                                    tv_list.setText("汇总单号：" + mBarCode);
                                }else if ("2".equals(orderType)){
                                    tv_list.setText("波次号：" + mBarCode);
                                }
                                waveOrBatch = true;
                                layout_progress.setVisibility(View.VISIBLE);
                                // With print-after-locating configured, the print-repeat check
                                // runs first and postFlag is raised. Otherwise the flow goes
                                // straight to the weight check.
                                if (printOpp.equals("定位订单后打印")) {
                                    VerifyPrintingRepeat(mOrders.get(0).getWaveid(), "4", 1, Util.getPostPrintType());
                                    postFlag = true;
                                } else {
                                    verifyWeightType();
                                }
                            } else if (ordernum == mOrders.size()) {
                                CustomToast.showToast(mContext, "波次或者汇总单所有订单状态异常！");
                                speak(2);
                            } else {
                                showWaveOrBatchException(orderType, position.toString());
                            }
                        }
                    } else {
                        if (scanVoice) {
                            speak("错误");
                        } else {
                            speak(2);
                        }
                        CustomToast.showToast(mContext, "数据异常，请重新扫描！");
                    }
                } else {
                    if (scanVoice) {
                        speak("错误");
                    } else {
                        speak(2);
                    }
                    btn_sure.setVisibility(View.GONE);
                    clear();
                    String error = response.optString("error_info");
                    CustomToast.showToast(mContext, error);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isFinishing() && tradeGetDialog != null) {
                    tradeGetDialog.cancel();
                }
                speak(2);
                btn_sure.setVisibility(View.GONE);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isFinishing() && tradeGetDialog != null) {
                    tradeGetDialog.cancel();
                }
                speak(2);
                btn_sure.setVisibility(View.GONE);
                et_barcode.setText("");
            }
        });
    }

}

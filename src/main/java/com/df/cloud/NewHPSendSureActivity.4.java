package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shipping confirmation screen. Each order gets a postage query, then a confirm request. This
 * covers one scanned order, or in waveOrBatch mode every order in mOrders, one after another, with
 * the counters below tracking progress.
 */
public class NewHPSendSureActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private Context mContext;
    private Button btn_sure;
    private boolean waveOrBatch;
    private ScanEditText edt_package;                        //包装耗材

    private ScanEditText edit_packageweight;
    private TextView tv_estimated_weight;               //估算重量
    private GoodsPickerAdapter adapter;
    private TextView tv_package_num;
    private TextView tv_picker;
    private TextView tv_packager;
    private boolean scanVoice;
    private boolean showPostPrice;
    private String w;
    private ProgressDialog mPD_dialog;
    private TextView tv_postprice;

    private List<GoodsPicker> pickers = new ArrayList<GoodsPicker>();        //拣货员集合
    private List<GoodsPicker> packagers = new ArrayList<GoodsPicker>();        //打包员集合

    private List<TradeBean> mOrders = new ArrayList<>();            // 订单集合

    private int packageNum = 0;
    private int postNum = 0;                  //邮资查询或发货次数
    /**
     * Counts every order whose postage query or confirm has finished, success or failure. A batch
     * ends when this equals mOrders.size().
     */
    private int postedTotalNum = 0;                //已处理的订单总数
    /**
     * When this reaches mOrders.size(), every order succeeded and the screen resets instead of
     * listing failures.
     */
    private int postSucessNum = 0;              //发货成功次数
    private List<String> postFialOrder = new ArrayList<>();    //处理失败的订单
    /**
     * Estimated weight per order number. goodsPostConfirm removes an entry when it uses it, so
     * each value is sent only once.
     */
    private HashMap<String, String> orderWeightMap = new HashMap<>();

    /**
     * Postage from the last successful query; every query overwrites it.
     */
    private String price;

    /**
     * 获取邮资
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPostPrice(final String orderno, String weight, final String estimateWeight) {
        // Order numbers are written to the log only for the login name sampleuser.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser")) {
            writeData2("执行邮资查询单号", orderno);
        }

        // In wave/batch mode the weight passed in is kept as is. In single mode the weight pref
        // decides: 电子秤自动称重 replaces it, 忽略 sends no weight, and every other mode, 引用货重 and 估算重量
        // included, reads the typed weight field.
        if (!waveOrBatch) {
            if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").
                    equals("电子秤自动称重")) {
                weight = w;
            } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                    .equals("忽略")) {
                weight = null;
            } else if (!PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").
                    equals("引用货重")) {
                weight = edit_packageweight.getText().toString();
            } else if (!PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").
                    equals("估算重量")) {
                weight = edit_packageweight.getText().toString();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.postage.calculate");
        map.put("TradeNO", orderno);
        map.put("weight", weight);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // Final copy so the callback passes on the same weight that was sent in the query.
        final String finalWeight = weight;
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // -2 logs out, 0 carries the postage in error_info, and any other code
                        // counts the order as handled and failed.
                        int code = response.optInt("error_code");
                        if (code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 99, mPD_dialog);
                        } else if (code == 0) {
                            price = response.optString("error_info");
                            // With the price hidden, the label shows xxx but the real price is
                            // still passed to verifyWeight.
                            if (showPostPrice) {
                                tv_postprice.setText(price);
                            } else {
                                tv_postprice.setText("xxx");
                            }
                            //判断是否自动发货
                            if (PreferenceUtils.getPrefBoolean(mContext, "goods_auto_post", false) || waveOrBatch) {
                                // An empty order number stops here without weight verification.
                                if (!TextUtils.isEmpty(orderno)) {
                                    verifyWeight(orderno, finalWeight, price, estimateWeight);
                                }
                            } else {
                                // Without auto post or batch mode, the user has to confirm with
                                // this button.
                                btn_sure.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A failed query still counts as handled, so the batch can finish or
                            // move to the next order.
                            postNum++;
                            postedTotalNum++;
                            if (waveOrBatch) {
                                postFialOrder.add(orderno);
                                // The last order ends the batch with the result list; otherwise
                                // the next order is started.
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                    speak(2);
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                            } else {
                                String error_ino = response.optString("error_info");
                                CustomToast.showToast(mContext, error_ino);
                            }
                            speak(2);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // isDestroyed needs API 17, which is why the method carries the TargetApi
                        // annotation. Callbacks that arrive after the screen is destroyed leave
                        // the counters and the batch alone.
                        if (!isDestroyed()) {
                            postNum++;
                            postedTotalNum++;
                            if (waveOrBatch) {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                                writeData2("邮资查询异常单号", orderno);
                            }
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable arg2, JSONObject errorResponse) {

                        super.onFailure(statusCode, headers, arg2, errorResponse);
                        if (!isDestroyed()) {
                            postNum++;
                            postedTotalNum++;
                            if (waveOrBatch) {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                                writeData2("邮资查询异常单号", orderno);
                            }
                        }
                        speak(2);
                    }

                });
    }


    /**
     * 获取拣货员和打包员列表信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getpicker(final int t) {
        // The loading dialog is shown only while the activity is not finishing.
        if (!isFinishing()) {
            if (mPD_dialog != null) {
                mPD_dialog.show();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.operater.list");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }

                        int code = response.optInt("error_code");

                        if (code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                        } else if (code == 0) {
                            String operaters = response.optString("operaters");
                            // One operator can land in both lists. The flags must equal the exact
                            // string True, and only the name is copied.
                            List<GoodsPicker> parseArray = JSONArray.parseArray(operaters, GoodsPicker.class);
                            pickers.clear();
                            packagers.clear();
                            if (parseArray != null && parseArray.size() > 0) {
                                for (GoodsPicker gPicker : parseArray) {
                                    if (gPicker.getIspackager().equals("True")) {
                                        packagers.add(new GoodsPicker(gPicker.getName()));
                                    }
                                    if (gPicker.getIspicker().equals("True")) {
                                        pickers.add(new GoodsPicker(gPicker.getName()));
                                    }
                                }
                            }
                            // t == 1 fills the adapter with pickers; any other value fills it with
                            // packagers.
                            if (t == 1) {
                                adapter.setList(pickers);
                            } else {
                                adapter.setList(packagers);
                            }
                            showMyDialog();
                        } else {
                            speak(2);
                            String error_ino = response.optString("error_info");
                            CustomToast.showToast(mContext, error_ino);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);

                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable arg2, JSONObject errorResponse) {

                        super.onFailure(statusCode, headers, arg2, errorResponse);

                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                    }
                });
    }

    private ProgressDialog sendDialog;

    private void goodsPostConfirm(final String orderno, String weight, String postPrice) {
        if (!isFinishing()) {
            // The dialog is created once and reused for later orders.
            if (sendDialog == null) {
                sendDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, true);
            } else if (!sendDialog.isShowing()) {
                sendDialog.show();
            }
        }

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.newtrade.confirm");
        // SearchType is 1 for a single scanned order and 0 for wave/batch mode.
        if (!waveOrBatch) {
            map.put("SearchType", "1");
        } else {
            map.put("SearchType", "0");
        }
        String loginName = PreferenceUtils.getPrefString(mContext, "loginname", "");
        String picker;                //拣货员
        String packager;             //打包员
        String postFlag = "";        //自动邮资
        String goodsWeight = "";    //货重
        picker = tv_picker.getText().toString();
        packager = tv_packager.getText().toString();
        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select",
                "自动计算").equals("自动计算")) {
            postFlag = "1";
        }


        // 引用货重 sends isgoodsweight 1 and leaves the weight as given; otherwise an empty weight
        // becomes 0. This runs before the 忽略 and scale checks below, which override the weight.
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                .equals("引用货重")) {
            goodsWeight = "1";
        } else if (TextUtils.isEmpty(weight)) {
            weight = "0";
        }

        // These keys are sent as XML in the content parameter.
        Map<String, String> Data = new HashMap<>();

        //判断是否启用 拣货员
        if (PreferenceUtils.getPrefString(mContext, "picker_select", "").equals("忽略")) {
            // A null value here means the field is not used for this order.
            picker = null;
        }
        //判断是否启用 打包员
        if (PreferenceUtils.getPrefString(mContext, "packager_select", "").equals("忽略")) {
            packager = null;
        }
        //判断是否使用测重
        if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入")
                .equals("忽略")) {
            weight = null;
        } else if (PreferenceUtils.getPrefString(mContext, "package_weight_select", "手工输入").
                equals("电子秤自动称重")) {
            weight = w;
        }

        //判断是否启用 邮资
        if (PreferenceUtils.getPrefString(mContext, "package_post_price_select", "自动计算").
                equals("忽略")) {
            postPrice = null;
        }
        String environmental_supplies = edt_package.getText().toString();
        // 判断是否启用包装 耗材
        if (environmental_supplies.equals("忽略")) {
            environmental_supplies = null;
        }
        Data.put("tradeno", orderno);
        Data.put("operater", loginName);
        Data.put("picker", picker);
        Data.put("packagename", packager);
        Data.put("weight", weight);
        Data.put("postprice", postPrice);
        Data.put("isgoodsweight", goodsWeight);
        Data.put("isautomaticpostprice", postFlag);
        Data.put("package", environmental_supplies);
        String estimateWeight;
        // A stored per-order estimate wins. Otherwise the estimate label is used only in single
        // mode, and an empty string is sent when neither applies.
        if (orderWeightMap.containsKey(orderno)) {
            estimateWeight = orderWeightMap.get(orderno);
            orderWeightMap.remove(orderno);
        } else {
            estimateWeight = !TextUtils.isEmpty(tv_estimated_weight.getText().toString()) && !waveOrBatch ? tv_estimated_weight.getText().toString() : "";
        }
        Data.put("estimateweight", estimateWeight);
        map.put("content", HttpUtil.map2xml(Data));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        //发货
        String path = PreferenceUtils.getPrefString(mContext, "address", "");
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser")) {
            writeData2("执行发货单号", orderno);
        }
        RestClient.post(path, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        int code = response.optInt("error_code");
                        //关闭进度框
                        if (!isFinishing()) {
                            if (sendDialog != null) {
                                sendDialog.cancel();
                            }
                        }
                        // Counted before the code is checked, so a logout response also advances
                        // the counters.
                        postNum++;
                        postedTotalNum++;
                        if (code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 105, sendDialog);
                        } else if (code == 0) {
                            String error_ino = response.optString("error_info");
                            if (!TextUtils.isEmpty(error_ino) && showPostPrice) {
                                CustomToast.showToast(mContext, error_ino);
                            } else {
                                CustomToast.showToast(mContext, "发货完成");
                            }
                            if (scanVoice) {
                                speak("发货完成");
                            }
                            // Only code 0 raises the success and package counts shown on screen.
                            postSucessNum++;
                            packageNum++;
                            tv_package_num.setText("发货包裹数 ：" + packageNum);

                            if (waveOrBatch) {
                                //滚动百分比
                                setProgressBar(mOrders.size());
                                // If every order succeeded, reset. If some failed and all are
                                // done, show the failure list. Otherwise continue with the next
                                // order.
                                if (postSucessNum == mOrders.size()) {
                                    reset();
                                } else {
                                    if (postedTotalNum == mOrders.size()) {
                                        showPostResult();
                                    } else {
                                        planPriceOrJudgeWeight();
                                    }
                                }
                            } else {
                                reset();
                            }
                        } else if (code > 0) {
                            // In single mode, a positive code shows the server message in a dialog
                            // instead of a toast.
                            if (!waveOrBatch) {
                                String error_ino = response.optString("error_info");
                                showPostDialog(error_ino);
                                speak(2);
                            } else {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                    speak(2);
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                            }
                        } else {
                            // code < 0
                            if (waveOrBatch) {
                                postFialOrder.add(orderno);
                                if (postedTotalNum == mOrders.size()) {
                                    showPostResult();
                                    speak(2);
                                } else {
                                    planPriceOrJudgeWeight();
                                }
                            } else {
                                speak(2);
                                clear();
                                String error_info = response.optString("error_info");
                                CustomToast.showToast(mContext, error_info);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // In batch mode, a failed confirm request is logged and the next order is
                        // started.
                        if (!isFinishing()) {
                            if (sendDialog != null) {
                                sendDialog.cancel();
                            }
                            if (waveOrBatch) {
                                writeData2("发货异常单号", orderno);
                                planPriceOrJudgeWeight();
                            }
                        }
                        speak(2);
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable arg2, JSONObject errorResponse) {

                        super.onFailure(statusCode, headers, arg2, errorResponse);
                        if (!isFinishing()) {
                            if (sendDialog != null) {
                                sendDialog.cancel();
                            }
                            if (waveOrBatch) {
                                writeData2("发货异常单号", orderno);
                                planPriceOrJudgeWeight();
                            }
                        }
                        speak(2);
                        clear();
                    }
                });
    }


}

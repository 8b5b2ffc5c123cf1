package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.adapter.OrderListAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.OrderBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Outbound check screen. A scanned barcode is looked up as an order; if that fails and lookup by
 * goods is allowed, it is looked up as a goods barcode instead. A usable order then goes through a
 * refund check before its goods are shown.
 */
public class StockoutCheckActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    //订单列表
    private ListView lv_order;
    //商品列表
    private XListView lv_goods;
    //商品adapter
    private NewGoodsOutstockAdapter mGoodsOutstockAdapter;
    //订单data
    private List<OrderBean> orderList;
    //商品data
    private List<TradeGoods> mGoodsList = new ArrayList<>();
    private String add_to_remark;
    private boolean allowOrderByGoods;
    private String assignedPicker;
    private Button btn_confirm;
    private AlertDialog.Builder builder;
    private String customer_remark;
    private String customer_servicer_remark;
    private boolean detect_ignore_shipped;
    private String estimateweight;
    private ScanEditText et_barcode;
    private String isChkGift;
    private String mBarCode;
    private Activity mContext;
    private ProgressDialog mPD_dialog;
    private boolean orderAutoFreeze;
    private String orderPackagingMaterial;
    private String processing_time;
    private boolean scanVoice;
    private String tradeScanBarcode;
    private String tradeid;
    private String tradeno;
    private View view;
    private String warehouseid;

    /**
     * isDestroyed() needs API 17, which is why this method and the other request methods carry
     * this annotation.
     */
    @TargetApi(17)
    private void getOrderInfo() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext,
                R.string.dialog_loading, true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.checktrade.query");
        map.put("TradeNO", mBarCode);
        // The warehouse filter is sent only when lookups in other warehouses are turned off. An
        // unset preference sends "0".
        if (!PreferenceUtils.getPrefBoolean(mContext, "allow_locate_another_warehouse", false)) {
            map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,
                    "warehouseid", 0) + "");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext,
                "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext,et_barcode);
                lv_goods.stopLoadMore();
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                // optInt gives 0 when error_code is missing, so a reply without it takes the
                // success path.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 超时或登录错误
                    LoginOutUtil.logout(mContext,mHandler,100,mPD_dialog);
                } else if (error_code == 0) {
                    String tradestatus = response.optString("tradestatus");
                    String bstockout = response.optString("bstockout");
                    String freezereason = response.optString("freezereason");
                    customer_remark = response.optString("CustomerRemark");//顾客备注
                    customer_servicer_remark = response.optString("remark");//客服备注
                    add_to_remark = response.optString("AppendRemark");// 追加备注
                    processing_time = response.optString("processtime");//加工要求
                    isChkGift = response.optString("bChkGift");//是否核对赠品 1核对  0不核对
                    estimateweight = response.optString("estimateweight");//预估重量
                    assignedPicker = response.optString("assignedPicker");
                    warehouseid = response.optString("warehouseid");
                    orderPackagingMaterial = response.optString("orderPackagingMaterial");//包材

                    // Checks run in a fixed order and the first failure wins: status must be 5 or
                    // 13, then the order must not be stocked out, then it must not be frozen. Only
                    // the status failure calls getCacheOrder(2).
                    if (!(tradestatus.equals("5") || tradestatus.equals("13"))) {
                        CustomToast.showToast(mContext,"该订单状态为"+getErrorInfo(tradestatus)+",请确认！");
                        if (scanVoice) {
                            speak(getErrorInfo(tradestatus));
                        } else {
                            speak(2);
                        }
                        getCacheOrder(2);
                        clear();
                    }else if(bstockout.equals("True")){
                        CustomToast.showToast(mContext, "该订单已出库，请检查");
                        if (scanVoice) {
                            speak("已出库");
                        } else {
                            speak(2);
                        }
                        clear();
                    }else if (!freezereason.equals("")) {
                        CustomToast.showToast(mContext,"订单被冻结，冻结原因：" + freezereason);
                        if (scanVoice) {
                            speak("冻结");
                        } else {
                            speak(2);
                        }
                        clear();
                    }else {
                        clear();
                        String childJson = response.optString("goods_list");
                        mGoodsList = JSONArray.parseArray(childJson, TradeGoods.class);

                        // A null or empty goods list hides the confirm button and skips the refund
                        // check.
                        if (mGoodsList != null && mGoodsList.size() > 0) {
                            //不检测赠品，不出库赠品
                            if ("0".equals(isChkGift)) {
                                for (TradeGoods tradeGoods : mGoodsList) {
                                    if (!TextUtils.isEmpty(tradeGoods.getBgit()) && tradeGoods.getBgit().equals("1")) {
                                        tradeGoods.setGoods_downcount(tradeGoods.getGoods_count());
                                    }
                                }
                            }
                            //分离批次中的赠品
                            List<TradeGoods> clonedGoodsList = new ArrayList<>();
                            for (TradeGoods tradeGoods : mGoodsList) {
                                // Only non-gift batch lines that have a batch list are split.
                                // Example: goods_count 10 with batches A=6 and B=4 (gift). The
                                // line keeps A with count 6, and a clone gets B with count 4 and
                                // is marked as a gift.
                                if ("true".equalsIgnoreCase(tradeGoods.getbBatch()) && tradeGoods.getBatchinfoList() != null && !"1".equals(tradeGoods.getBgit())) {
                                    List<BatchinfoBean> removeBatchList = new ArrayList<>();

                                    double giftCount = 0;

                                    for (BatchinfoBean batchinfoBean : tradeGoods.getBatchinfoList()) {
                                        if ("true".equalsIgnoreCase(batchinfoBean.getbGift())) {
                                            removeBatchList.add(batchinfoBean);
                                            giftCount += batchinfoBean.getBatchCount();
                                        }
                                    }

                                    //找到批次中的赠品
                                    if (removeBatchList.size() > 0) {
                                        // This changes the line's own batch list, so the gift
                                        // batches move to the clone and are no longer on the
                                        // original.
                                        tradeGoods.getBatchinfoList().removeAll(removeBatchList);
                                        tradeGoods.setGoods_count(tradeGoods.getGoods_count() - giftCount);

                                        // The clone starts as a copy of the line. Its batches,
                                        // count and gift flag are then set to the gift part only.
                                        TradeGoods giftGoods = tradeGoods.clone();
                                        giftGoods.setBatchinfoList(removeBatchList);
                                        giftGoods.setGoods_count(giftCount);
                                        giftGoods.setBgit("1");

                                        clonedGoodsList.add(giftGoods);
                                    }
                                }
                            }
                            //把批次拆分出来的赠品加到商品列表中
                            if(clonedGoodsList.size() > 0){
                                // The clones are added after the loop. Adding to mGoodsList while
                                // the for-each over it is running would throw
                                // ConcurrentModificationException.
                                mGoodsList.addAll(clonedGoodsList);
                            }

                            //订单号
                            tradeno = response.optString("tradeno");
                            //订单ID
                            tradeid = response.optString("tradeid");
                            // The goods are not shown yet. setGoodsData runs only after the refund
                            // check passes.
                            getRefund(tradeno);
                        } else {
                            btn_confirm.setVisibility(View.GONE);
                        }
                    }
                } else {
                	String error = response.optString("error_info");
                    // The order lookup error is passed on, so if the goods lookup also fails, the
                    // user still sees and hears the order error.
                    if (allowOrderByGoods) {
                        getOrderInfoByGoods(Util.stringVal(error));
                    } else {
                        // The error is spoken only when it mentions an order. Any other text plays
                        // tone 2 instead.
                        if (scanVoice&&!TextUtils.isEmpty(error)&&error.contains("订单")) {
                            speak(error);
                        } else {
                            speak(2);
                        }
                        CustomToast.showToast(mContext, error);
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null ) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_confirm.setVisibility(View.GONE);
                et_barcode.setText("");
                lv_goods.setPullLoadEnable(false);
                lv_goods.stopLoadMore();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_confirm.setVisibility(View.GONE);
                et_barcode.setText("");
                lv_goods.setPullLoadEnable(false);
                lv_goods.stopLoadMore();
            }
        });
    }

    @TargetApi(17)
    private void getOrderInfoByGoods(String errorMsg) {
        mPD_dialog = DialogUtil.showProgressDialog(mContext,
                R.string.dialog_loading, true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.trade.getbybar");
        map.put("BarCode", mBarCode);
        // Only the first page of up to 100 matching orders is fetched.
        map.put("Page_No", "1");
        map.put("Page_Size", "100");
        if (!PreferenceUtils.getPrefBoolean(mContext, "allow_locate_another_warehouse", false)) {
            map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,
                    "warehouseid", 0) + "");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext,
                "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext,et_barcode);
                lv_goods.stopLoadMore();
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 超时或登录错误
                    LoginOutUtil.logout(mContext,mHandler,100,mPD_dialog);
                } else if (error_code == 0) {
                    String childJson = response.optString("orders");
                    if (!TextUtils.isEmpty(childJson)) {
                        orderList = JSONArray.parseArray(childJson, OrderBean.class);
                        if (orderList.size() > 0) {
                            // One match loads that order directly, and several matches open a
                            // picker. An empty or missing list does nothing, with no toast and no
                            // sound.
                            if (orderList.size() == 1) {
                                OrderBean orderBean = orderList.get(0);
                                tradeScanBarcode = orderBean.getTradeno();
                                // mBarCode is replaced by the order number, so later steps work
                                // with the order and not the goods barcode.
                                mBarCode = tradeScanBarcode;
                                getCacheOrder(1);
                            } else {//订单列表
                                showOrderListDialogs();
                            }
                        }
                    }
                } else {
                    btn_confirm.setVisibility(View.GONE);
                    clear();
                    lv_goods.setPullLoadEnable(false);
                    // The list is reset only when an adapter exists.
                    if (mGoodsOutstockAdapter != null) {
                        mGoodsList = new ArrayList<>();
	                    mGoodsOutstockAdapter.setList(mGoodsList);
                    }
                    if (scanVoice) {
                        speak(errorMsg);
                    } else {
                        speak(2);
                    }
                    CustomToast.showToast(mContext, errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_confirm.setVisibility(View.GONE);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                btn_confirm.setVisibility(View.GONE);
                et_barcode.setText("");
            }
        });
    }

    /**
     * 退款检测POST
     */
    @TargetApi(17)
    private void getRefund(String tradeno) {
        dialogFlag = true;
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "退款检测...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.new.checkreturnorder");
        map.put("tradeno", tradeno);
        map.put("SearchType", "1");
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
                        int error_code = response.optInt("error_code");
                        System.out.print(response);
                        if (error_code == -2) {// 超时或登录错误
                            LoginOutUtil.logout(mContext,mHandler,200,mPD_dialog);
                        } else if (error_code == 0) {
                            setGoodsData();
                        } else if (error_code > 0) {// 1:退款;2:已发货;3:退款和发货;4:冻结
                            String errorInfo = response.optString("error_info");
                            // A shipped-only result is ignored when that setting is on. The goods
                            // still load, but "发货" is still spoken below.
                            if (error_code == 2 && detect_ignore_shipped) {
                                setGoodsData();
                            } else {
                                // Auto-freeze applies only to a pure refund (1), not to refund and
                                // shipped (3). The early return skips the voice prompt and
                                // clear().
                                if (orderAutoFreeze && error_code == 1) {//订单自动冻结
                                    freezingOrder();
                                    return;
                                }
                                showNoticeDialog(errorInfo);
                            }
                            // Every positive code reaches this point, including a shipped result
                            // that was ignored above.
                            if (scanVoice){
                                String voiceErrorInfo;
                                switch (error_code){
                                    case 1:
                                        voiceErrorInfo = "退款";
                                        break;
                                    case 2:
                                        voiceErrorInfo = "发货";
                                        break;
                                    case 3:
                                        voiceErrorInfo = "退款和发货";
                                        break;
                                    case 4:
                                        voiceErrorInfo = "冻结";
                                        break;
                                    default:
                                        voiceErrorInfo = "异常";
                                        break;
                                }
                                speak(voiceErrorInfo);
                            } else {
                                speak(2);
                            }
                        } else {
                            btn_confirm.setVisibility(View.GONE);
                            String errorInfo = response.optString("error_info");
                            speak(2);
                            CustomToast.showToast(mContext, errorInfo);
                        }
                        // Runs after every outcome except the auto-freeze return.
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null) {
                            mPD_dialog.cancel();
                        }
                        CustomToast.showToast(mContext, "连接服务器异常！");
                        speak(2);
                        btn_confirm.setVisibility(View.GONE);
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && mPD_dialog != null ) {
                            mPD_dialog.cancel();
                        }
                        speak(2);
                        btn_confirm.setVisibility(View.GONE);
                        clear();
                        CustomToast.showToast(mContext, "连接服务器异常！");
                    }
                });
    }

    //多订单列表弹窗
    private Dialog orderSelectDialog;
    /**
     * 显示订单列表
     */
    @TargetApi(17)
    private void showOrderListDialogs() {
        // The dialog and its adapter are built on the first call and reused after that.
        if (orderSelectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_commonlist, null);
            builder.setView(view);
            lv_order = (ListView) view.findViewById(R.id.lv_operator);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText("货品匹配到的订单列表");
            tv_title.setVisibility(View.VISIBLE);
            orderSelectDialog = builder.create();
            OrderListAdapter orderAdapter = new OrderListAdapter(mContext, orderList);
            lv_order.setAdapter(orderAdapter);
        }
        // Showing a dialog on a finishing activity can fail because its window is going away.
        if (!isFinishing()) {
            orderSelectDialog.show();
        }
        // Setting the listener again replaces the previous one, so each tap uses the current
        // orderList.
        lv_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // Positions beyond the current list are ignored.
                if (position < orderList.size()) {
                    OrderBean orderBean = orderList.get(position);
                    tradeScanBarcode = orderBean.getTradeno();
                    mBarCode = tradeScanBarcode;
                    getCacheOrder(1);
                    orderSelectDialog.cancel();
                }
            }
        });
    }

}

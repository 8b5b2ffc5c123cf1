/*
 * Looks up one order by an order or logistics number, typed or scanned into et_barcode, and shows
 * its header details and a paged list of its goods. A scan or the camera button sets mBarCode and
 * picks a sound. getGoodsInfos then resets to page 1 and calls getOrderInfo to post the query, and
 * each load-more raises mPageNum and calls getOrderInfo again. Its success handler replaces the
 * adapter list on page 1 and appends to it on later pages. When the server answers error_code -2,
 * mHandler and the code 100 go to LoginOutUtil.logout, and mHandler reruns getOrderInfo on a
 * message whose what is 100. Tapping a goods picture either shows its stored URL at once or first
 * asks the server for the picture.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.TradeAdapter;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 订单查询
 */

public class TradeQueryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate before initView runs, because the adapter, every preference
     * read and every request built here use it.
     */
    private Context mContext;
    private TextView tv_list; // 订单号
    private ScanEditText et_barcode; // 订单号/物流单号
    private ImageView iv_camera; // 相机,用于开启扫描
    private TextView tv_batch_no; // 汇总单批次
    private TextView tv_print_no; // 打印序
    private TextView tv_wave_no; // 波次号
    private TextView tv_wave_print_no; // 波次序
    /**
     * The next two fields are taken from the latest successful response and stamped onto the first
     * row of each loaded page.
     */
    private String tradeID; // 订单ID
    private String tradeno; // 订单号
    private XListView lv_instock_order; // 订单明细
    private TradeAdapter mInstockOrderAdapter; // 订单明细适配器
    /**
     * Reassigned to each parsed page, so it holds only the latest page's rows. The full list on
     * screen is read through the adapter's getList instead.
     */
    private List<TradeGoods> mOrders = new ArrayList<TradeGoods>(); // 订单信息
    /**
     * The code sent as TradeNO in every page request. It stays fixed while more pages load,
     * because clear only empties the input field, not this field.
     */
    private String mBarCode = ""; // 订单号/物流单号
    private ImageView iv_hide_or_show; // 显示隐藏交易详情
    private LinearLayout ll_more_trade_info; // 交易详情
    /**
     * A 1-based page index sent as Page_No. It is reset to 1 for each new code, raised by
     * onLoadMore, and lowered again when a request above page 1 fails, so the next load-more asks
     * for the same page.
     */
    private int mPageNum = 1; // 页码
    /**
     * Used only to choose sound_type. It is empty until the first non-empty code arrives, and it
     * stores the raw field text, not the filtered code.
     */
    private String mLastBarCode = ""; // 上次搜索的订单号
    private TextView tv_logstic_name; // 物流公司名
    private TextView tv_logstic_no; // 物流单号
    private RelativeLayout rl_batch; // 汇总批次
    private TextView tv_customer_remark; // 客户备注
    private TextView tv_customer_servicer_remark; // 客服备注
    private TextView tv_add_to_remark; // 追加备注
    private TextView tv_recipient; // 收件人
    private TextView tv_phone; // 电话
    private TextView tv_address; // 地址
    /**
     * These next picture fields are copied from the tapped row before getGoodspic runs, which
     * reads them instead of taking arguments.
     */
    private String picname; // 大图名称
    private TextView tv_right;
    /**
     * Passed to speak when an order query succeeds: 0 for a first or repeated code, 1 for a code
     * that differs from the last one. Error answers and failures pass 2 instead.
     */
    private int sound_type; // 声音类型
    /**
     * Replaced on each getOrderInfo call. The response handlers read this field, not a local, when
     * they cancel the dialog.
     */
    private ProgressDialog mPD_dialog; // 弹出框
    /**
     * Read once in onCreate from preferences. When true, every order query adds OperationType 1.
     */
    private boolean order_split; // 订单拆分
    private String picurl;
    private String goods_name;
    private TextView tv_trade_tag;
    /**
     * Bound to the main looper, so getOrderInfo, which updates views, runs on the UI thread when
     * the message arrives.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 收到100时重新查询订单
            if (msg.what == 100) {
                getOrderInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_query);
        mContext = TradeQueryActivity.this;
        initView();
        initTitle();
        Util.setModuleUseNum("订单查询");
        // Read after the views are bound but before any query can start, since queries begin only
        // from user input or a handler message.
        order_split = PreferenceUtils.getPrefBoolean(mContext, "order_split", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the views and builds the goods adapter over mOrders. It then registers the load-more,
     * camera, scan, picture and details-toggle listeners. mContext must already be set.
     */
    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list); // 订单号
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode); // 订单号/物流单号
        et_barcode.setHint("订单号/物流单号");
        iv_camera = (ImageView) findViewById(R.id.iv_camera); // 相机,用于开启扫描
        tv_batch_no = (TextView) findViewById(R.id.tv_batch_no); // 汇总单批次
        tv_print_no = (TextView) findViewById(R.id.tv_print_no); // 打印序
        tv_wave_no = (TextView) findViewById(R.id.tv_wave_no); // 波次号
        tv_wave_print_no = (TextView) findViewById(R.id.tv_wave_print_no); // 波次序
        lv_instock_order = (XListView) findViewById(R.id.lv_order); // 订单明细
        rl_batch = (RelativeLayout) findViewById(R.id.rl_batch); // 汇总批次(波次序)
        iv_hide_or_show = (ImageView) findViewById(R.id.iv_hide_or_show); // 显示隐藏
        ll_more_trade_info = (LinearLayout) findViewById(R.id.ll_more_trade_info); // 交易详情
        tv_logstic_no = (TextView) findViewById(R.id.tv_logstic_no); // 物流单号
        tv_logstic_name = (TextView) findViewById(R.id.tv_logstic_name); // 物流公司名
        tv_customer_remark = (TextView) findViewById(R.id.tv_customer_remark); // 客户备注
        tv_customer_servicer_remark = (TextView) findViewById(R.id.tv_customer_servicer_mark); // 客服备注
        tv_add_to_remark = (TextView) findViewById(R.id.tv_add_to_mark); // 追加备注
        tv_recipient = (TextView) findViewById(R.id.tv_recipient); // 收件人
        tv_phone = (TextView) findViewById(R.id.tv_phone); // 电话号码
        tv_address = (TextView) findViewById(R.id.tv_address); // 地址
        tv_trade_tag = (TextView) findViewById(R.id.tv_trade_tag); // TradeTag
        // Both pull gestures start off. Load-more is switched on only after a page returns at
        // least 10 rows, which matches the Page_Size sent.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new TradeAdapter(mContext, mOrders);
        // The size is stored as a string with "12" as the default, and is handed to the adapter
        // unconverted.
        String currentsize = PreferenceUtils.getPrefString(mContext, "goods_by_trade_text_size", "12");
        mInstockOrderAdapter.setTextSize(currentsize);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the query. getOrderInfo's failure handlers step it
                // back if the network request fails.
                mPageNum++;
                getOrderInfo();
            }
        });

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field returns at once, so sound_type and mLastBarCode keep their
                // earlier values.
                if (et_barcode.getText().toString().equals("")) {
                    return;
                }
                mBarCode = et_barcode.getText().toString();
                // Sound choice: the first scan, or a repeat of the remembered code, plays sound 0,
                // and a different code plays 1. mLastBarCode then remembers the code, so each scan
                // is compared with the previous one.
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
                    // Unlike onScan, this path sends the field text without passing it through
                    // Util.getFiltrationBarcode.
                    getGoodsInfos();
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Same sound selection as the camera button. The comparison runs on the raw text,
                // before filtering, so a scan that filters to the same code but differs in raw
                // text still counts as new.
                mBarCode = et_barcode.getText().toString();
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    // Filtering happens after the empty check, so mBarCode holds the filtered code
                    // that getOrderInfo sends and later shows in the order-number label.
                    mBarCode = Util.getFiltrationBarcode(mBarCode);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
                    getGoodsInfos();
                }
                return false;
            }
        });
        mInstockOrderAdapter.setOnItemPicClick(new TradeAdapter.ItemPicClick() {
            @Override
            public void setOnItemPicClick(int position) {
                // The row is read from the adapter's current list, not from mOrders. mOrders holds
                // only the latest page, while the adapter list holds every loaded page in its
                // shown order.
                picname = mInstockOrderAdapter.getList().get(position).getPicname();
                goods_name = mInstockOrderAdapter.getList().get(position).getGoods_name();
                picurl = mInstockOrderAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
        iv_hide_or_show.setOnClickListener(this);
    }

    /**
     * Starts a fresh search: it empties the input, returns to page 1 and queries. mBarCode was
     * captured beforehand, so clearing the field does not change what is sent.
     */
    private void getGoodsInfos() {
        clear();
        mPageNum = 1;
        getOrderInfo();
    }

    /**
     * Shows the tapped goods picture. A row that already has picurl is shown at once in mode 2.
     * Otherwise the server is asked by picname, and the returned error_info text is shown in mode
     * 1. The annotation covers isDestroyed, which needs API level 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
        } else {
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> baseMap = HttpUtil.getBasicMap(mContext);
            baseMap.put("method", "wdgj.pda.picture.query");
            baseMap.put("picname", picname);
            // picflag is 2 for one specific stored login name and 1 for every other name,
            // including an empty one.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user01")) {
                baseMap.put("picflag", "2");
            } else {
                baseMap.put("picflag", "1");
            }
            RequestParams params = HttpUtil.getMapToRequestParams(baseMap);
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Logger.json(response.toString());
                            // The response arrives asynchronously, so isDestroyed keeps the dialog
                            // from being touched after the activity is gone.
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            int error_code = response.optInt("error_code");
                            if (error_code == -2) {
                                // The session has ended. Here logout gets the code 200, and
                                // mHandler acts only on 100, so nothing is rerun through mHandler
                                // from this path.
                                LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                            } else if (error_code == 0) {
                                // On success, error_info carries the picture reference that
                                // showPicDialog displays, not an error message.
                                String error_info = response.optString("error_info");
                                speak(0);
                                // 显示大图
                                showPicDialog(error_info, goods_name, 1);
                            } else {
                                // Any other error_code plays sound 2 and shows the server's
                                // error_info as a toast.
                                speak(2);
                                String error_info = response.optString("error_info");
                                CustomToast.showToast(mContext, error_info);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString,
                                    throwable);
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            // Both failure overloads only close the dialog and play sound 2. The
                            // picture fields keep their values for another tap.
                            speak(2);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            speak(2);
                        }
                    });
        }
    }

    /**
     * The back button finishes the activity, and the right button goes to onClick's sort branch,
     * starting with the label 排序.
     */
    private void initTitle() {
        TextView tv_back = (TextView) findViewById(R.id.top_btn_left); // 返回
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title); // 标题
        tv_right.setText("排序");
        tv_title.setText("订单查询"); // 标题

        // 单击,返回
        tv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TradeQueryActivity.this.finish();
            }
        });
        tv_right.setOnClickListener(this);
    }

    /**
     * Empties the input and refocuses it for the next scan. It leaves mBarCode, the page index and
     * the list untouched.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Posts one page query for mBarCode with a page size of 10 and the stored warehouse id, which
     * defaults to 0. It then updates the screen from the response. The annotation covers
     * isDestroyed, which needs API level 17.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // 页码
        String pageNum = mPageNum + "";
        // 显示进度条对话框
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

        HashMap<String, String> baseMap = HttpUtil.getBasicMap(mContext);
        baseMap.put("method", "wdgj.pda.trade.get");
        baseMap.put("Page_No", pageNum + "");
        baseMap.put("Page_Size", "10");
        baseMap.put("TradeNO", mBarCode);
        if (order_split) {
            baseMap.put("OperationType", "1");
        }
        baseMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(baseMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Util.hideInput(mContext, et_barcode);
                        // stopLoadMore runs for every answer, so a pending load-more footer ends
                        // whether the page brought rows or an error.
                        lv_instock_order.stopLoadMore();
                        Logger.json(response.toString());
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            // If a message with what 100 reaches mHandler, it reruns this method
                            // with the current mBarCode and mPageNum.
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        } else if (error_code == 0) {
                            speak(sound_type);
                            // clear empties only the input field. mBarCode still holds the
                            // searched code, which the header label and later pages use.
                            clear();
                            String goods_list = response.optString("goods_list");
                            // The size check below covers both a null result and an empty page.
                            mOrders = JSONArray.parseArray(goods_list, TradeGoods.class);
                            String bstockout = response.optString("bstockout");
                            String info = null; // tradetag
                            String tradestatus = response.optString("tradestatus");
                            String freezereason = response.optString("freezereason");
                            // Tag precedence: 已出库 for status 5 or 13 with bstockout 1, replaced by
                            // 已冻结 whenever freezereason is non-empty, otherwise the status name.
                            // For example, status 13 with bstockout 1 and no freezereason gives
                            // 已出库, and adding a freezereason gives 已冻结.
                            if ((tradestatus.equals("5") || tradestatus.equals("13")) && !TextUtils.isEmpty(bstockout) && bstockout.equals("1")) {
                                info = "已出库";
                            }
                            if (!TextUtils.isEmpty(freezereason)) {
                                info = "已冻结";
                            }
                            if (TextUtils.isEmpty(info)) {
                                // Status codes that getStatusName does not list give null, which
                                // leaves the tag text empty.
                                info = getStatusName(tradestatus);
                            }
                            // A successful answer with no rows changes nothing on screen beyond
                            // clearing the input and playing the sound. Load-more and the sort
                            // button keep their earlier states.
                            if (mOrders != null && mOrders.size() > 0) {
                                tv_list.setVisibility(View.VISIBLE); // 订单号
                                rl_batch.setVisibility(View.VISIBLE); // 显示批次号
                                // The label is reset to 排序 on every page that has rows, load-more
                                // pages included. The next press then always starts at 排序↑.
                                tv_right.setText("排序");
                                tv_right.setVisibility(View.VISIBLE);
                                tradeno = response.optString("tradeno"); // 订单号
                                tradeID = response.optString("tradeid"); // 订单ID
                                String PrintCollect = response.optString("PrintCollect");
                                String PrintPos = response.optString("PrintPos");
                                String wave_no = response.optString("waveno");
                                String wave_print_no = response.optString("waveorderpos");
                                String CustomerRemark = response.optString("CustomerRemark");
                                String remark = response.optString("remark");
                                String AppendRemark = response.optString("AppendRemark");
                                String logisticname = response.optString("logisticname"); // 物流公司
                                String PostID = response.optString("PostID"); // 物流单号
                                String recipients = response.optString("sndto");
                                String phone = response.optString("tel");
                                String address = response.optString("adr");
                                tv_batch_no.setText("汇总单批次：" + PrintCollect); // 查询到的汇总单批次
                                tv_print_no.setText("打印序：" + PrintPos); // 查询到的打印序
                                // The wave number and wave position are shown together, and only
                                // when waveno is non-empty. waveorderpos is not checked on its
                                // own.
                                if (TextUtils.isEmpty(wave_no)) {
                                    tv_wave_no.setVisibility(View.GONE);
                                    tv_wave_print_no.setVisibility(View.GONE);
                                } else {
                                    tv_wave_no.setVisibility(View.VISIBLE);
                                    tv_wave_print_no.setVisibility(View.VISIBLE);
                                    tv_wave_no.setText("波次号：" + wave_no);
                                    tv_wave_print_no.setText("波次序：" + wave_print_no);
                                }
                                tv_logstic_name.setText("物流公司：" + Util.stringVal(logisticname)); // 物流公司
                                tv_logstic_no.setText("物流单号：" + Util.stringVal(PostID)); // 物流单号
                                tv_customer_remark.setText("客户备注：" + Util.stringVal(CustomerRemark));
                                tv_customer_servicer_remark.setText("客服备注：" + Util.stringVal(remark));
                                tv_add_to_remark.setText("追加备注：" + Util.stringVal(AppendRemark));
                                tv_recipient.setText("收件人：" + Util.stringVal(recipients));
                                tv_phone.setText("电话：" + Util.stringVal(phone));
                                tv_address.setText("地址：" + Util.stringVal(address));
                                // The order id and number arrive once per response, so they are
                                // copied onto the first row of each page. Other rows keep what
                                // parsing gave them.
                                TradeGoods tradeGoods = mOrders.get(0);
                                tradeGoods.setTrade_id(tradeID);
                                tradeGoods.setTradeNo(tradeno);
                                mOrders.set(0, tradeGoods);
                                // The label reads 订单号 when the searched code equals the returned
                                // order number ignoring case, and 单号 otherwise, such as for a
                                // logistics number.
                                if (!TextUtils.isEmpty(tradeno) && tradeno.equalsIgnoreCase(mBarCode)) {
                                    tv_list.setText("订单号：" + mBarCode);
                                } else {
                                    tv_list.setText("单号：" + mBarCode);
                                }
                                tv_trade_tag.setText(info);
                                // A full page of 10 rows may be followed by more, so load-more is
                                // enabled. A shorter page leaves the setting as it was.
                                if (mOrders.size() >= 10) {
                                    lv_instock_order.setPullLoadEnable(true);
                                }
                                // Page 1 replaces the list and later pages append to it. For
                                // example, 10 rows on page 1 then 4 on page 2 leave 14 rows shown.
                                if (mPageNum == 1) { // 如果是首页
                                    mInstockOrderAdapter.setList(mOrders);
                                } else if (mPageNum > 1) {
                                    mInstockOrderAdapter.addAll(mOrders);
                                }
                            }
                        } else {
                            speak(2);
                            clear();
                            lv_instock_order.setPullLoadEnable(false);
                            tv_right.setVisibility(View.GONE);
                            // 当页码是1时
                            if (mPageNum == 1) {
                                if (mInstockOrderAdapter != null) {
                                    mOrders = new ArrayList<TradeGoods>();
                                    mInstockOrderAdapter.setList(mOrders);
                                }
                            }
                            // The server's error_info is shown whatever the page number, after
                            // load-more and the sort button have been turned off.
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        speak(2);
                        tv_right.setVisibility(View.GONE);
                        et_barcode.setText("");
                        lv_instock_order.setPullLoadEnable(false);
                        lv_instock_order.stopLoadMore();
                        // Step back so the next load-more asks again for the page that failed.
                        // Page 1 is never lowered.
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                    }


                    // loopj calls this overload when the failed response body parsed as JSON, and
                    // the one above when it did not. Both turn off load-more and sort, clear the
                    // input and roll back the page the same way.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        speak(2);
                        et_barcode.setText("");
                        lv_instock_order.setPullLoadEnable(false);
                        tv_right.setVisibility(View.GONE);
                        lv_instock_order.stopLoadMore();
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                    }
                });
    }

    /**
     * Handles the details toggle and the sort button. Any other view id does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_hide_or_show) {
            // The arrow icon turns 180 degrees while the details are shown and back to 0 when they
            // are hidden.
            if (ll_more_trade_info.getVisibility() == View.VISIBLE) {
                ll_more_trade_info.setVisibility(View.GONE);
                iv_hide_or_show.setRotation(0);
            } else {
                ll_more_trade_info.setVisibility(View.VISIBLE);
                iv_hide_or_show.setRotation(180);
            }
        } else if (id == R.id.top_btn_right) {
            // The first press after a new result turns "排序" into "排序↑", and later presses toggle
            // between the two arrows. Every press reverses the shown rows, every page loaded, in place,
            // so the order is relative to the last reversal, not a fixed sort key.
            if (tv_right.getText().equals("排序")) {
                tv_right.setText("排序↑");
            } else if (tv_right.getText().equals("排序↓")) {
                tv_right.setText("排序↑");
            } else if (tv_right.getText().equals("排序↑")) {
                tv_right.setText("排序↓");
            }
            // The reversal works on the adapter's own list. Rows that load-more appends later are
            // added after the reversed rows, not sorted among them.
            if (mInstockOrderAdapter.getList().size() > 0) {
                Collections.reverse(mInstockOrderAdapter.getList());
                mInstockOrderAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps the codes "0" to "11" to names and returns null for any other code, including 13.
     * tradestatus comes from optString, which gives an empty string rather than null for a missing
     * key, so the switch always gets a non-null value.
     */
    private String getStatusName(String tradestatus) {
        String info = null;
        switch (tradestatus) {
            case "0":
                info = "已取消";
                break;
            case "1":
                info = "等待单";
                break;
            case "2":
                info = "待审核";
                break;
            case "3":
                info = "预订单";
                break;
            case "4":
                info = "待结算";
                break;
            case "5":
                info = "打单出库";
                break;
            case "6":
                info = "生产等待";
                break;
            case "7":
                info = "待发货";
                break;
            case "8":
                info = "发货在途";
                break;
            case "9":
                info = "代销发货";
                break;
            case "10":
                info = "委外发货";
                break;
            case "11":
                info = "已完成";
                break;
        }
        return info;
    }
}

/*
 * Shows a paged list of stock-transfer orders, either outbound or inbound depending on the type
 * passed in the starting intent, and opens a detail screen when a row is tapped. Every load goes
 * through GetStockDBOrders, which posts a paged query and merges the parsed orders into the
 * adapter in its response callbacks. The fields mPageNum, mIsRefreshing and mIsNeedFind are shared
 * between the list listeners and those callbacks, so each load's callback decides what to do from
 * the values set before the request was sent. Pull-to-refresh, load-more, a successful detail
 * screen and the handler all reload through that same method.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.StockDBAdapter;
import com.df.cloud.bean.StockDBOrder;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class StockDB_Orders extends BaseActivity {

    private Context mContext;

    private ProgressDialog mPD_dialog;
    public StockDBAdapter mStockDBAdapter;
    private XListView lv_stockDBOrders;

    private List<StockDBOrder> mOrders = new ArrayList<>();
    private int mPageNum = 1;//新请求的订单列表是第几页
    private boolean mIsRefreshing;//是否向下刷新

    /**
     * Holds the intent extra; "0" selects the outbound query and title, and any other value
     * selects inbound.
     */
    public String StockDBType;

    private int mSelectPosition = -1;//用户选择的item 位置

    private boolean mIsNeedFind;//是否为扫码查询


    /**
     * Runs on the main thread and reruns the query when a message with code 100 arrives, the same
     * code handed to LoginOutUtil.logout when the server reports error_code -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                GetStockDBOrders();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stockdb_orders);
        mContext = this;
        //获取调拨类型
        StockDBType = getIntent().getStringExtra("stockdb_type_main");
        // initTitle and the module counter below both call equals on StockDBType, so the extra
        // must be present in the intent; a missing one throws a NullPointerException here.
        initTitle();
        initView();
        Util.setModuleUseNum(StockDBType.equals("0")?"调拨出库":"调拨入库");
        mPageNum = 1;
        GetStockDBOrders();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void initView() {
        lv_stockDBOrders = (XListView) findViewById(R.id.lv_stockdb_order);
        mStockDBAdapter = new StockDBAdapter(mContext, mOrders);
        lv_stockDBOrders.setAdapter(mStockDBAdapter);
        // Load-more stays off until a response returns a full page of 10 orders.
        lv_stockDBOrders.setPullLoadEnable(false);

        //初始化ListView
        lv_stockDBOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is skipped and the rest are shifted down by one, so tapping position
                // 3 opens the adapter entry at index 2.
                if (position > 0) {
                    mSelectPosition = position - 1;
                    StockDBOrder order = mStockDBAdapter.getList().get(mSelectPosition);
                    startDetail(order);
                }
            }
        });
        // 集成下拉刷新和上拉加载
        lv_stockDBOrders.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1, and the flag makes the callback replace the list
                // and then release the touch block below.
                mPageNum = 1;
                mIsRefreshing = true;
                GetStockDBOrders();
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request; both failure callbacks step it back, so
                // a failed load of page 3 leaves mPageNum at 2 and the next pull asks for page 3
                // again.
                mPageNum++;
                GetStockDBOrders();
            }
        });

        lv_stockDBOrders.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch while a refresh is in flight, so rows cannot
                // be tapped against a list that is about to be replaced.
                if (mIsRefreshing) {
                    return true;
                }
                return false;
            }
        });
    }

    private void startDetail(StockDBOrder order) {
        // Uses request code 99, but onActivityResult reloads on any RESULT_OK without checking the
        // code.
        Intent intent = new Intent(mContext, AllotStockDetailActivity.class);
        intent.putExtra("stockdb_type", StockDBType);   //单据类型
        intent.putExtra("stockdb_id", String.valueOf(order.getBillID()));  //单据id
        intent.putExtra("stockdb_no", order.getBillNO());   //单据编号
        startActivityForResult(intent, 99);
    }

    /**
     * 获取订单列表
     */
    private void GetStockDBOrders() {

        // A find query always asks for page 1 and leaves mPageNum unchanged.
        String pageNo = "1";
        if (mIsNeedFind) {
            //扫描加载中
            mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle,
                    false);
        } else {
            pageNo = mPageNum + ""; //代表第几页
            // Only a first-page load shows the loading dialog; later pages rely on the list's own
            // load-more state.
            if (mPageNum == 1) {
                //显示'加载中'dialog
                mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading,
                        true );
            }
        }
        HashMap params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.dborder.query");
        params.put("Page_No", pageNo);
        // Must match the size check in onSuccess: a response of exactly 10 orders is taken to mean
        // more pages may exist.
        params.put("Page_Size", "10");
        // Reads the stored warehouse id, falling back to 0 when none has been saved.
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

        if (StockDBType.equals("0"))
            params.put("SearchType", "out");
        else
            params.put("SearchType", "in");

        // The query window runs from a fixed start time up to the current moment, formatted in the
        // same pattern as the start.
        params.put("Begin_Time", "2000-01-01 0:00:00");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        params.put("End_Time", date);
        RequestParams rp = HttpUtil.getMapToRequestParams(params);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), rp, new
                JsonHttpResponseHandler() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        lv_stockDBOrders.stopLoadMore();
                        lv_stockDBOrders.stopRefresh();
                        Logger.json(response.toString());
                        // isDestroyed needs API 17, which is why each callback carries the
                        // TargetApi annotation; the check avoids cancelling a dialog whose
                        // activity has already been destroyed.
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }

                        if (mPageNum == 1 && mIsRefreshing) {
                            //刷新成功
                            mIsRefreshing = false;
                        }

                        // optInt returns 0 when error_code is absent, so a response without it
                        // takes the success branch.
                        int status_id = response.optInt("error_code");
                        if (status_id == -2) LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        else if (status_id == 0) {
                            String result = response.optString("orders");


                            // An empty "orders" returns early, clearing the adapter's rows on a
                            // paged first-page load and skipping the mIsNeedFind reset at the end.
                            if (TextUtils.isEmpty(result)) {
                                // A find query leaves the current rows in place; only a normal
                                // first-page load is cleared.
                                if (mPageNum == 1 && !mIsNeedFind) {
                                    mOrders = new ArrayList<>();
                                    mStockDBAdapter.setList(mOrders);
                                }
                                CustomToast.showToast(mContext, "暂无调拨单");
                                return;
                            } else {
                                // The parsed page replaces mOrders, so after a later-page load the
                                // field holds only that page while the adapter holds all pages
                                // appended.
                                mOrders = JSONArray.parseArray(result, StockDBOrder.class);

                                // In find mode the adapter is not updated; only speak(0) runs, and
                                // only when at least one order came back.
                                if (mIsNeedFind) {
                                    if (mOrders.size() > 0) {
                                        speak(0);
                                    }

                                } else {
                                    // For example, 10 orders enable load-more and 7 disable it, so
                                    // paging stops after the first short page.
                                    if (mOrders.size() >= 10)
                                        lv_stockDBOrders.setPullLoadEnable(true);
                                    else
                                        lv_stockDBOrders.setPullLoadEnable(false);
                                    // Page 1 replaces the rows and higher pages are appended.
                                    if (mPageNum == 1) {
                                        mStockDBAdapter.setList(mOrders);
                                    } else if (mPageNum > 1) {
                                        mStockDBAdapter.addAll(mOrders);
                                    }
                                    speak(0);
                                }


                            }
                        } else {
                            // On any other error_code load-more is switched off, a first page is
                            // emptied, and the server's error_info text is shown.
                            lv_stockDBOrders.setPullLoadEnable(false);
                            if (mPageNum == 1 && mStockDBAdapter != null) {
                                mOrders = new ArrayList<>();
                                mStockDBAdapter.setList(mOrders);
                            }
                            String errorInfo = response.optString("error_info");
                            CustomToast.showToast(mContext, errorInfo);
                            speak(2);
                        }
                        // Reached after a parsed list or a server error, but not after the early
                        // return for an empty result.
                        mIsNeedFind = false;
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String
                            responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        // Load-more stays available only for a failed paged load beyond page 1, so
                        // the user can pull again for the same page.
                        lv_stockDBOrders.setPullLoadEnable(mPageNum > 1 && !mIsNeedFind);
                        mIsNeedFind = false;
                        lv_stockDBOrders.stopLoadMore();
                        lv_stockDBOrders.stopRefresh();
                        // Undoes the increment made in onLoadMore so the failed page is requested
                        // again; page 1 is never decremented.
                        if (mPageNum > 1) {
                            mPageNum--;
                        }

                        mIsNeedFind = false;

                        // mPageNum is tested after the rollback, so a failed page 2 load that has
                        // just dropped back to 1 also clears a pending refresh flag.
                        if (mPageNum == 1 && mIsRefreshing) {
                            //刷新失败
                            mIsRefreshing = false;
                        }

                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable
                            throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        // Same recovery as the string-body failure callback, for failures that
                        // arrive with a JSON error body.
                        lv_stockDBOrders.setPullLoadEnable(mPageNum > 1 && !mIsNeedFind);
                        mIsNeedFind = false;
                        lv_stockDBOrders.stopRefresh();
                        lv_stockDBOrders.stopLoadMore();
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                        mIsNeedFind = false;

                        if (mPageNum == 1 && mIsRefreshing) {
                            //刷新失败
                            mIsRefreshing = false;
                        }

                    }
                });
    }

    /**
     * Hides the right button, sets the title from StockDBType, and makes the left button close the
     * screen.
     */
    public void initTitle() {
        TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);

        btn_right.setVisibility(View.GONE);

        if (StockDBType.equals("0"))
            top_title.setText("调拨出库");
        else
            top_title.setText("调拨入库");

        btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail screen that finishes with RESULT_OK triggers a reload from page 1 without
        // setting mIsRefreshing, so the rows are replaced while touches stay enabled.
        if (resultCode == RESULT_OK) {
            mPageNum = 1;
            GetStockDBOrders();
        }
    }

}

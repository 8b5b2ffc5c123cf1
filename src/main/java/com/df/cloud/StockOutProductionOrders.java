/*
 * Lists production pick orders fetched from the server page by page, and lets the user scan or
 * type an order number to open that order's details. Every query goes through getOrderInfo, which
 * reads shared fields set by the listeners: mBarCode and mIsNeedFind for a scan search, mPageNum
 * and mIsRefreshing for list paging. A scan search opens the first order returned. List paging
 * replaces the adapter rows on page 1 and appends them on later pages. An error_code of -2
 * restores the request state and starts a logout through the handler, which runs the query again
 * on message 100. Returning from the details screen with RESULT_OK resets the state and reloads
 * page 1.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.ProductionOrdersAdapter;
import com.df.cloud.bean.ProductionOrderBean;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 生产领料单列表
 */
public class StockOutProductionOrders extends BaseActivity {

    private TextView top_title;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private XListView lv_instock_order;
    /**
     * Replaced by each parsed response and handed to the adapter, so the adapter and this field
     * can point at the same list.
     */
    private List<ProductionOrderBean> mOrders = new ArrayList<>();
    private Context mContext;
    private String mBarCode = "";
    private ProgressDialog mPD_dialog;
    private ProductionOrdersAdapter mInstockOrderAdapter;
    /**
     * One-based page number. onLoadMore raises it before the request is sent, and empty or failed
     * responses lower it again.
     */
    private int mPageNum = 1;
    /**
     * Index into the adapter's list, one less than the list view position; -1 means no row is
     * selected.
     */
    private int mSelectPosition = -1;
    /**
     * Set just before a scan search and cleared at the end of every response, except on error -2,
     * where it is kept for the rerun.
     */
    private boolean mIsNeedFind;//是否需要查询
    private String mLastBarCode = "";
    /**
     * Passed to speak: 0 for the first code or a repeat of the last, 1 for a different code. Empty
     * results and failures use 2 instead.
     */
    private int sound_type;
    /**
     * Set by pull-to-refresh and cleared when a response arrives while on page 1. While it is set,
     * the touch listener swallows touches on the list.
     */
    private boolean mIsRefreshing;

    /**
     * Bound to the main looper so the rerun query touches views on the UI thread; what 100 matches
     * the value passed to LoginOutUtil.logout in the -2 branch.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 重新登录后再次查询
            if (msg.what == 100) {
                getOrderInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_examine);
        mContext = this;
        initView();
        initTitle();
        Util.setModuleUseNum("生产领料");
        initInfo();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化信息
     */
    private void initInfo() {
        // Resets paging and scan tracking and empties the input, then loads page 1 in list mode.
        // mIsNeedFind is normally false here because every finished response clears it.
        mPageNum = 1;
        mLastBarCode = "";
        sound_type = 0;
        mBarCode = "";
        et_barcode.setText("");
        mBarCode = "";
        getOrderInfo();
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_instock_order = (XListView) findViewById(R.id.lv_instock_order);
        // Load-more stays off until a response returns a full page of 10 rows.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(true);
        mInstockOrderAdapter = new ProductionOrdersAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        et_barcode.setHint("扫描生产单号");
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBarCode = et_barcode.getText().toString();
                // mLastBarCode holds the previous code scanned until initInfo clears it. Each code
                // is compared against it.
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
                // sound_type is updated even when the input is empty, but a query is sent only for
                // a non-empty code. Example: scanning A gives 0, A again gives 0, then B gives 1
                // and B becomes the new last code.
                if (!TextUtils.isEmpty(mBarCode)) {
                    mIsNeedFind = true;
                    getOrderInfo();
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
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
                    mIsNeedFind = true;
                    getOrderInfo();
                }
                // Returns false after starting the query; the result is handed back to
                // ScanEditText.
                return false;
            }
        });

        et_barcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-blank input clears the highlighted row, so a stale selection is not
                // shown during a search.
                String str = s.toString().trim();
                if (str.length() > 0) {
                    mSelectPosition = -1;
                    mInstockOrderAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });

        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is not a data row, so positions are shifted down by one to index the
                // adapter's list; a tap on position 0 does nothing.
                if (position > 0) {
                    mSelectPosition = position - 1;
                    ProductionOrderBean bean = mInstockOrderAdapter.getList().get(mSelectPosition);
                    startDetail(bean);
                }
            }
        });

        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                mPageNum = 1;
                mIsRefreshing = true;
                getOrderInfo();
            }

            @Override
            public void onLoadMore() {
                // The page is raised before the request; if the page comes back empty or fails,
                // the response handlers step it back so the same page can be asked for again.
                mPageNum++;
                getOrderInfo();
            }
        });

        lv_instock_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch while a refresh is pending, so the list cannot be tapped or
                // scrolled until a response clears the flag.
                if (mIsRefreshing){
                    return true;
                }
                return false;
            }
        });
    }

    private void startDetail(ProductionOrderBean bean) {
        Intent intent = new Intent(mContext, StockOutProdectionDetailsActivity.class);
        intent.putExtra("order_no", bean.getProduceid());
        // Request code 1 is the only one onActivityResult acts on.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the details screen reloads the list; cancelling back leaves
        // the list and page as they were.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                initInfo();
            }
        }
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("生产单列表");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 获取生产单号信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        RequestParams mRequestParams;
        String mPageNo;
        // Snapshots of the request inputs, because the success handler clears mBarCode before it
        // reads error_code; the -2 branch puts them back so the rerun after login sends the same
        // search.
        final String barCode = mBarCode;
        final boolean isNeedFind = mIsNeedFind;
        // A scan search always asks for page 1 and shows a dialog that cannot be cancelled. List
        // paging shows a cancellable dialog only for page 1, so load-more runs without a dialog.
        if (mIsNeedFind) {
            mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
            mPageNo = "1";
        } else {
            mPageNo = mPageNum + "";
            if (mPageNum == 1) {
                mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
            }
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        Date currentdate = new Date();
        // The time range runs from 1900 up to the current minute, so it covers every order created
        // up to the moment of the request.
        String mEndTime = sdf.format(currentdate);
        HashMap params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.processpick.query");
        params.put("Begin_Time", "1900/1/1 0:00:00");
        params.put("End_Time", mEndTime);
        params.put("Page_No", mPageNo + "");
        params.put("Page_Size", "10");
        // Empty in list mode, which the server is given as no order number filter.
        params.put("TradeNO", mBarCode);
        params.put("Time_Type", "1");
        // Falls back to warehouse 0 when no warehouse has been saved.
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        mRequestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mRequestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                et_barcode.setText("");
                mBarCode = "";
                // The refresh lock is released only when the current page is 1, which is always
                // true after onRefresh.
                if (mPageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }

                // isDestroyed needs API 17, hence the TargetApi annotation. The dialog is not cancelled once
                // the activity is destroyed.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // Session rejected: the snapshots are restored and logout is started with message
                // 100. The early return skips clearing mIsNeedFind, so the rerun keeps scan mode.
                if (error_code == -2) {
                    mBarCode = barCode;
                    mIsNeedFind = isNeedFind;
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                    return;
                } else if (error_code == 0) {
                    String list = response.optString("list");
                    if (!TextUtils.isEmpty(list)) {
                        mOrders = JSONArray.parseArray(list, ProductionOrderBean.class);
                        speak(sound_type);
                        // In scan mode the list is not redrawn; the first returned order, if there
                        // is one, opens its details screen directly.
                        if (mIsNeedFind) {
                            if (mOrders.size() > 0) {
                                ProductionOrderBean bean = mOrders.get(0);
                                startDetail(bean);
                            }
                        } else {
                            // A full page of 10 suggests more rows may follow. A shorter page
                            // leaves load-more as it was.
                            if (mOrders.size() >= 10) {
                                lv_instock_order.setPullLoadEnable(true);
                            }
                            // Page 1 replaces the rows and later pages append; for example, page 2
                            // adds its rows below the 10 rows from page 1.
                            if (mPageNum == 1) {
                                mInstockOrderAdapter.setList(mOrders);
                            } else if (mPageNum > 1) {
                                mInstockOrderAdapter.addAll(mOrders);
                            }
                        }
                    } else {
                        if (mIsNeedFind) {
                            CustomToast.showToast(mContext, "该生产单号不存在！");
                        } else {
                            // An empty page after the first steps the counter back. For example,
                            // an empty page 3 sets mPageNum to 2, so the next load-more asks for
                            // page 3 again. An empty page 1 clears the list.
                            if (mPageNum > 1) {
                                mPageNum--;
                            } else {
                                mOrders = new ArrayList<>();
                                mInstockOrderAdapter.setList(mOrders);
                            }
                            CustomToast.showToast(mContext, "已加载全部！");
                        }
                        speak(2);
                    }
                } else {
                    // Any other error code disables load-more, clears the rows if this was a
                    // page-1 list load, and shows the server's error_info.
                    speak(2);
                    lv_instock_order.setPullLoadEnable(false);
                    if (!mIsNeedFind && mPageNum == 1) {
                        if (mInstockOrderAdapter != null) {
                            mOrders = new ArrayList<>();
                            mInstockOrderAdapter.setList(mOrders);
                        }
                    }
                    if (!mIsNeedFind) {
                        mPageNum--;
                    }
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
                }
                // Reached by both the success path and the error path, which returns every request
                // except -2 to list mode.
                mIsNeedFind = false;//查询结束 改为 false
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                mBarCode = "";
                mIsNeedFind = false;
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                // Unlike the error branch in onSuccess, a network failure steps the page back only
                // above 1, so mPageNum never drops below 1 here.
                if (mPageNum > 1) {
                    mPageNum--;
                }
                if (mPageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
                speak(2);
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Same cleanup as the string failure above, for failures that deliver a JSON body.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                mBarCode = "";
                mIsNeedFind = false;
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                if (mPageNum > 1) {
                    mPageNum--;
                }

                if (mPageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
                speak(2);
            }
        });

    }
}

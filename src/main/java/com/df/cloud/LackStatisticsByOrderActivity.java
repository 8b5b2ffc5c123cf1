/*
 * Shows a paged list of orders with shortages, fetched ten at a time from the server method
 * "wdgj.pda.traderemarklist.get" and optionally filtered by an order number scanned or typed into
 * the barcode field. onResume resets paging and the filter, then loads page 1. Scans, the camera
 * button and load-more all go through getOrderInfo, whose response handler replaces the list on
 * page 1, appends on later pages and advances mPageNum. Tapping an order opens its detail screen,
 * and the overflow menu switches to the per-goods statistics screen and closes this one.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.LackOrderAdapter;
import com.df.cloud.bean.OrderBean;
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
 * 按单缺货统计
 */

public class LackStatisticsByOrderActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private XListView lv_instock_order;
    private LackOrderAdapter mInstockOrderAdapter;
    private TextView tv_right;
    private ProgressDialog mPD_dialog;
    /**
     * Backing list for the adapter. Page 1 assigns a new list and hands it over through setList,
     * while later pages add to it in place.
     */
    private List<OrderBean> mOrders = new ArrayList<>();
    /**
     * True from onResume until the page-1 response or failure arrives. While it is set, the touch
     * listener swallows every touch on the list.
     */
    private boolean mIsRefreshing;
    /**
     * Sent as TradeNO. onResume empties it, so the first load after resuming sends an empty
     * filter.
     */
    private String mBarCode = "";
    /**
     * Next page to request. It starts at 1 and only a successful, non-empty page moves it forward.
     */
    private int mPageNum = 1;
    /**
     * Adapter index of the last tapped order, which is the list position minus one.
     */
    private int mSelectPosition = -1;
    private String mLastBarCode = "";
    private PopupWindow mPopupWindow;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    /**
     * Set just before a scan or camera-button request and cleared at the end of every response or
     * failure. Only while it is set do error paths call speak(2).
     */
    private boolean mIsNeedFind;
    private int sound_type;

    /**
     * Bound to the main looper so getOrderInfo runs on the UI thread. Message 100 is the code
     * handed to LoginOutUtil.logout on error_code -2, and receiving it reloads the list.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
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
        Util.setModuleUseNum("缺货统计");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to this screen, including coming back from the detail screen, so the
        // list always restarts at page 1 with no filter.
        mPageNum = 1;
        mLastBarCode = "";
        sound_type = 0;
        mIsRefreshing = true;
        mBarCode = "";
        getOrderInfo();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        findViewById(R.id.ll_goods_panel).setVisibility(View.GONE);

        lv_instock_order = (XListView) findViewById(R.id.lv_instock_order);
        // Both pull gestures start disabled. Load-more is switched on only after a page returns 10
        // or more orders.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new LackOrderAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sound_type is 0 for the first barcode or a repeat, and 1 for a different one.
                // mLastBarCode holds the previous code since resume, and each code is compared
                // with it.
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
                    mPageNum = 1;
                    getOrderInfo();
                }
            }
        });
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // sound_type is worked out from the raw field text, before
                // Util.getFiltrationBarcode runs. The camera button skips that filtering step
                // entirely.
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
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                // Returns true only when a request was started. An empty result after filtering
                // sends nothing and returns false.
                if (!TextUtils.isEmpty(mBarCode)) {
                    mIsNeedFind = true;
                    mPageNum = 1;
                    getOrderInfo();
                    return true;
                }
                return false;
            }
        });

        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header
                if (TextUtils.isEmpty(et_barcode.getText().toString().trim()) && position > 0) {
                    mSelectPosition = position - 1;
                    OrderBean order = mInstockOrderAdapter.getList().get(mSelectPosition);
                    startDetail(order);
                }
            }
        });

        //监听上下拉动事件
        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Requests mPageNum, which the previous successful page already advanced. For
                // example, after page 1 it asks for page 2.
                getOrderInfo();
            }
        });


        lv_instock_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming events blocks scrolling and taps while the first page is loading.
                if (mIsRefreshing) {
                    return true;
                }
                return false;
            }
        });
    }

    private void startDetail(OrderBean order) {
        Intent intent = new Intent(mContext, LackOrderDetailActivity.class);
        intent.putExtra("order_id", order.getTradeid());
        intent.putExtra("order_no", order.getTradeno());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 1001 only fills the field and puts the cursor at the end. No
        // search runs until a scan or the camera button triggers one.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarCode = data.getStringExtra("barcode");
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
        }
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("• • •");
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
        tv_title.setText("按单缺货统计");
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 获取订单信息列表
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // Clears the input first; the filter was already copied into mBarCode by the caller. For
        // example, the first call after onResume sends Page_No "1", Page_Size "10" and TradeNO "".
        et_barcode.setText("");
        String pageNo = mPageNum + "";
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.traderemarklist.get");
        params.put("Page_No", pageNo + "");
        params.put("Page_Size", "10");
        params.put("TradeNO", mBarCode);

        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        // Server address comes from the "address" preference and defaults to an empty string.
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                lv_instock_order.stopLoadMore();
                // Only a page-1 response clears the refresh lock, and that lock is set only by
                // onResume.
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }

                // isDestroyed needs API 17, which is why the method carries the TargetApi
                // annotation. The check avoids cancelling the dialog on a destroyed activity.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int errcode = response.optInt("error_code");
                if (errcode == -2) {
                    // A -2 code logs the user out. The handler then receives message 100 and calls
                    // getOrderInfo again.
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errcode == 0) {
                    String tradelist = response.optString("tradelist");
                    if (!TextUtils.isEmpty(tradelist)) {

                        List<OrderBean> orders = JSONArray.parseArray(tradelist, OrderBean.class);
                        // Example: page 1 returns 10 orders, so load-more turns on and mPageNum
                        // becomes 2. Page 2 then returns 4, which are appended, load-more turns
                        // off and mPageNum becomes 3.
                        if (orders.size() >= 10) {
                            lv_instock_order.setPullLoadEnable(true);
                        } else {
                            lv_instock_order.setPullLoadEnable(false);
                        }
                        if (mPageNum == 1) {
                            mOrders = orders;
                            mInstockOrderAdapter.setList(mOrders);
                        } else if (mPageNum > 1) {
                            mOrders.addAll(orders);
                        }

                        mInstockOrderAdapter.notifyDataSetChanged();
                        mPageNum++;
                    } else {
                        // An empty or missing tradelist ends paging, shows a toast and plays
                        // speak(2) whether or not a scan started the request.
                        lv_instock_order.setPullLoadEnable(false);
                        CustomToast.showToast(mContext, "已加载全部");
                        speak(2);
                    }
                } else {
                    // Any other error code lands here. On page 1 the list is replaced with an
                    // empty one, while on later pages the orders already shown stay.
                    if (mIsNeedFind) {
                        speak(2);
                    }
                    et_barcode.setText("");
                    lv_instock_order.setPullLoadEnable(false);
                    if (mPageNum == 1 && mInstockOrderAdapter != null) {
                        mOrders = new ArrayList<>();
                        mInstockOrderAdapter.setList(mOrders);
                    }
                    String errtext = response.optString("error_info");
                    CustomToast.showToast(mContext, errtext);
                }
                mIsNeedFind = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                if (mIsNeedFind) {
                    speak(2);
                }
                mIsNeedFind = false;
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Same handling as the other failure callback, for error responses that carry a
                // JSON body.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                if (mIsNeedFind) {
                    speak(2);
                }
                mIsNeedFind = false;
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
            }

        });
    }

    /**
     * 弹出列表菜单
     */
    private void popUpMyOverflow() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The visible frame's top is the status bar height, so adding the title button height
        // places the popup just below the title bar.
        int offsetY = rect.top + tv_right.getHeight();
        // The popup is built once and reused on later taps. Its ll_sort row routes clicks to this
        // activity's onClick.
        if (mPopupWindow == null) {
            View contentView = getLayoutInflater().inflate(
                    R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            contentView.findViewById(R.id.ll_sort).setOnClickListener(this);
            contentView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            contentView.findViewById(R.id.ll_picking_car).setVisibility(View.GONE);
            contentView.findViewById(R.id.tv_line).setVisibility(View.GONE);
            TextView tv_sort = (TextView) contentView.findViewById(R.id.tv_sort);
            tv_sort.setText("按货统计");
        }

        mPopupWindow.showAtLocation(tv_right, Gravity.TOP | Gravity.RIGHT, 0, offsetY);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_sort) {
            // Opens the per-goods statistics screen and finishes this one, so pressing back does
            // not return here.
            startActivity(new Intent(mContext, LackGoodsActivity.class));
            mPopupWindow.dismiss();
            finish();
        }
    }
}

/*
 * Lists stock-in or stock-out orders from the server, lets the user scan or type an order number
 * to look one up directly, and opens a detail screen for the goods under serial number tracking.
 * pageStatus (0 for in, 1 for out) picks the query and detail methods, the titles and the hints.
 * getOrderInfo runs in two modes. List mode pages through results using mPageNum. Lookup mode is
 * switched on by mIsNeedFind, which the scan and camera handlers set just before calling it and
 * every response resets. A chosen order goes through getOrderDetail, which opens the detail screen
 * with request 99, and a RESULT_OK return reloads the list.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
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
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SerialOrderAdapter;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.model.Order;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 序列号出入库界面
 */
public class SerialNumberInOrOutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shared by all list requests and cancelled in each response. A new one is created only for a
     * lookup or for page 1, so later pages only cancel an older dialog if it is still showing.
     */
    private ProgressDialog mPD_dialog;
    private Context mContext;

    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private XListView lv_instock_order;
    private SerialOrderAdapter orderAdapter;
    /**
     * Reassigned to the parsed result of each successful response, so it holds the latest page
     * rather than everything shown in the list.
     */
    private List<Order> mOrders = new ArrayList<>();

    /**
     * The last entered order number. It is sent as tradeno only while mIsNeedFind is true.
     */
    private String mBarCode = "";
    /**
     * True only between a scan or camera tap and the response. While set, getOrderInfo asks for
     * page 1 with a non-cancelable dialog and opens the first matching order instead of filling
     * the list.
     */
    private boolean mIsNeedFind;

    /**
     * A 1-based page number. Load more raises it before the request and a failed request lowers it
     * again. Refresh and a type switch reset it to 1.
     */
    private int mPageNum = 1;
    /**
     * Set by pull-to-refresh. While true, the touch listener swallows touches on the list, and a
     * page-1 response clears it.
     */
    private boolean mIsRefreshing;

    //pop部分
    private TextView tv_right, top_title;
    private PopupWindow mPopupWindow;
    private TextView tv_sort;// 切换单据类型
    /**
     * Adapter index of the tapped row, which is the list position minus one.
     */
    private int mSelectPosition = -1;
    private String mLastBarCode = "";


    /**
     * LoginOutUtil.logout receives this handler together with what value 100, and message 100
     * repeats the list request.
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
    /**
     * Either 0 or 1, set by the scan handlers. It is played by speak in getOrderDetail once
     * serial-tracked goods are found, while error paths use speak(2).
     */
    private int sound_type;
    /**
     * 0 means stock-in and 1 means stock-out. It starts from the intent extra and is toggled from
     * the overflow popup.
     */
    private int pageStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_examine);
        if (getIntent() != null) {
            pageStatus = getIntent().getIntExtra("pageStatus", 0);
        }
        mContext = this;
        initView();
        initTitle();
        Util.setModuleUseNum("序列号出入库");
        getOrderInfo();

        if (pageStatus == 1) {
            top_title.setText("引用出库单");
            et_barcode.setHint("扫描出库单号");
        } else {
            top_title.setText("引用入库单");
            et_barcode.setHint("扫描入库单号");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Load more starts disabled. It is enabled only when a list response brings back a full page.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_instock_order = (XListView) findViewById(R.id.lv_instock_order);
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(true);
        orderAdapter = new SerialOrderAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(orderAdapter);
        et_barcode.setHint("扫描入库单号");
        //单号输入框按钮点击
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the scan path, the typed text is used without Util.getFiltrationBarcode.
                mBarCode = et_barcode.getText().toString();
                // mLastBarCode holds the previous text, and each scan is compared with it: the
                // same text gives sound 0 and a different one gives sound 1,
                // which is played once detail goods are found.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    mIsNeedFind = true;
                    getOrderInfo();
                }
            }
        });
        //扫描单号回调
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                // Filtering happens after the sound comparison, so mLastBarCode keeps the
                // unfiltered text.
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                if (!TextUtils.isEmpty(mBarCode)) {
                    mIsNeedFind = true;
                    getOrderInfo();
                    // Returns true only when a lookup was started. It returns false when the
                    // filtered text is empty.
                    return true;
                }
                return false;
            }
        });
        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is ignored and the rest are shifted down by one, so list position 3
                // reads adapter index 2.
                if (position > 0) {
                    mSelectPosition = position - 1;
                    Order order = orderAdapter.getList().get(mSelectPosition);
                    // Orders with this cause are refused here, just as in the lookup path of
                    // getOrderInfo.
                    if (order.getTheCause().equals("盘点入库")) {
                        speak(2);
                        CustomToast.showToast(mContext, "暂不支持该类型入库单！");
                    } else {
                        getOrderDetail(order.getOrderID(), order.getOrderNO());
                    }
                }
            }
        });
        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh empties the list at once, then reloads page 1 while touches are blocked.
                mPageNum = 1;
                mOrders.clear();
                orderAdapter.notifyDataSetChanged();
                mIsRefreshing = true;
                getOrderInfo();
            }

            @Override
            public void onLoadMore() {
                // The page is raised before the request. Both failure handlers undo this, so a
                // failed move from page 2 to 3 leaves mPageNum at 2.
                mPageNum++;
                getOrderInfo();
            }
        });
        lv_instock_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so rows can't be tapped or scrolled during a
                // refresh.
                if (mIsRefreshing) {
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code with RESULT_OK reloads the list. It uses the current mPageNum, which is
        // 99 when coming back from the detail screen.
        if (resultCode == Activity.RESULT_OK) {
            getOrderInfo();
        }
    }

    private void initTitle() {
        TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        top_title = (TextView) findViewById(R.id.top_title);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("\u2022 \u2022 \u2022");
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
        // Always starts as the stock-in title, and onCreate adjusts it for pageStatus 1.
        top_title.setText("引用入库单");
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 获取单据列表
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // Only the field is cleared. mBarCode keeps the last scanned number, but only a scan
        // lookup sends it as tradeno.
        et_barcode.setText("");
        String pageNo;
        // A lookup always asks for page 1. In list mode, only page 1 shows a cancelable loading
        // dialog, and later pages rely on the list's footer.
        if (mIsNeedFind) {
            mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
            pageNo = "1";
        } else {
            pageNo = mPageNum + "";
            if (mPageNum == 1) {
                mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
            }
        }
        // Begin_Time is a fixed early date and End_Time is the current minute, so the query covers
        // all past orders.
        String now = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        if(pageStatus == 0){
            map.put("method", "wdgj.pda.stockin.query");
        }else{
            map.put("method", "wdgj.pda.stockout.query");
        }
        map.put("Begin_Time", "1900/1/1 0:00:00");
        map.put("End_Time", now);
        map.put("Page_No", pageNo + "");
        map.put("Page_Size", "10");
        // An empty tradeno leaves the list unfiltered in list mode.
        map.put("tradeno", mIsNeedFind ? mBarCode : "");
        map.put("Trade_Status", "1");
        // Warehouse id comes from preferences and falls back to 0.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // The server endpoint is the "address" preference string.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                // The dialog is cancelled only while the activity still exists and the dialog is
                // showing.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // The refreshing flag is cleared only for page-1 responses, and refresh always
                // requests page 1.
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
                int error_code = response.optInt("error_code");
                // Error code -2 starts the logout flow, which can trigger the retry through
                // mHandler message 100.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String array = response.optString("orders");
                    // An empty orders value ends handling here, so mIsNeedFind is reset first.
                    if (TextUtils.isEmpty(array)) {
                        speak(2);
                        CustomToast.showToast(mContext, pageStatus == 1 ? "不存在可用的出库单！" : "不存在可用的入库单！");
                        mIsNeedFind = false;
                        return;
                    }
                    // Any value that parses to an empty array falls through here without a toast.
                    mOrders = JSONArray.parseArray(array, Order.class);
                    // In lookup mode only the first returned order is used. An empty result opens
                    // nothing and shows nothing.
                    if (mIsNeedFind) {
                        if (mOrders.size() > 0) {
                            Order order = mOrders.get(0);
                            if (order.getTheCause().equals("盘点入库")) {
                                speak(2);
                                CustomToast.showToast(mContext, "暂不支持该类型入库单！");
                                mIsNeedFind = false;
                                return;
                            }
                            // The detail request opens the detail screen only if serial-tracked
                            // goods come back.
                            getOrderDetail(order.getOrderID(), order.getOrderNO());
                        }
                    } else {
                        // A full page (Page_Size 10) means more may exist, so load more is turned
                        // on. A shorter page turns it off.
                        if (mOrders.size() >= 10) {
                            lv_instock_order.setPullLoadEnable(true);
                        } else {
                            lv_instock_order.setPullLoadEnable(false);
                        }
                        // Page 1 replaces the adapter list, and later pages are appended to it.
                        if (mPageNum == 1) {
                            orderAdapter.setList(mOrders);
                        } else if (mPageNum > 1) {
                            orderAdapter.addAll(mOrders);
                        }
                        speak(0);
                    }
                } else {
                    // Any other error code disables load more and empties the list if page 1 was
                    // requested, then shows the server's error_info.
                    speak(2);
                    et_barcode.setText("");
                    lv_instock_order.setPullLoadEnable(false);
                    if (mPageNum == 1) {
                        if (orderAdapter != null) {
                            mOrders = new ArrayList<>();
                            orderAdapter.setList(mOrders);
                        }
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
                // Reached by every success path that does not return early, so the next call
                // starts in list mode.
                mIsNeedFind = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                mIsNeedFind = false;
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                if (mPageNum > 1) {
                    mPageNum--;
                }
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                mIsNeedFind = false;
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                if (mPageNum > 1) {
                    mPageNum--;
                }
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * The popup is built once and reused. Its option clicks go to this activity's onClick, and
     * only the toggle label is updated on each call.
     */
    private void popUpMyOverflow() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The vertical offset is the top of the visible frame plus the button height. For example,
        // a top of 48 and a height of 96 place the popup 144 px down.
        int y = rect.top + tv_right.getHeight();
        if (mPopupWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            // A background drawable is set so that touches outside the popup can dismiss it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            contentView.findViewById(R.id.ll_sort).setOnClickListener(this);//出入库选择

            contentView.findViewById(R.id.ll_picking_car).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            contentView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            TextView tv_no_in = (TextView) contentView.findViewById(R.id.tv_finish_replenishment);
            TextView tv_no_out = (TextView) contentView.findViewById(R.id.tv_car);

            tv_sort = (TextView) contentView.findViewById(R.id.tv_sort);

            tv_no_out.setText("无单出库");
            tv_no_in.setText("无单入库");
            tv_no_out.setOnClickListener(this);
            tv_no_in.setOnClickListener(this);
            tv_no_in.setVisibility(View.VISIBLE);

        }
        // The label names the type that a tap will switch to, which is the opposite of pageStatus.
        if (pageStatus == 0) {
            tv_sort.setText("引用出库单");
        } else {
            tv_sort.setText("引用入库单");
        }

        mPopupWindow.showAtLocation(tv_right, Gravity.RIGHT | Gravity.TOP, 0, y);
    }

    @Override
    public void onClick(View v) {
        // The toggle reloads this screen for the other type. The two no-order options open
        // NoOrderSerialNumberInOutActivity with pageStatus 0 or 1 and finish this activity.
        switch (v.getId()) {
            case R.id.ll_sort:
                // 切换入库单/出库单
                if (pageStatus == 0) {
                    pageStatus = 1;
                    top_title.setText("引用出库单");
                    et_barcode.setHint("扫描出库单号");
                } else {
                    pageStatus = 0;
                    top_title.setText("引用入库单");
                    et_barcode.setHint("扫描入库单号");
                }

                // Paging is reset and rows are cleared before the reload, so the new type starts
                // from page 1.
                mPageNum = 1;
                mOrders.clear();

                // The adapter is told the new type so rows render for it.
                orderAdapter.setType(pageStatus);
                orderAdapter.notifyDataSetChanged();
                this.getOrderInfo();
                mPopupWindow.dismiss();
                break;
            case R.id.tv_finish_replenishment://无单入库
                Intent intent = new Intent(mContext, NoOrderSerialNumberInOutActivity.class);
                intent.putExtra("pageStatus", 0);
                startActivity(intent);
                mPopupWindow.dismiss();
                finish();
                break;
            case R.id.tv_car://无单出库
                Intent outIntent = new Intent(mContext, NoOrderSerialNumberInOutActivity.class);
                outIntent.putExtra("pageStatus", 1);
                startActivity(outIntent);
                mPopupWindow.dismiss();
                finish();
                break;
        }
    }

    /**
     * 获取单据商品详情
     *
     * @param mOrderId 单据 id
     * @param mOrderNo 单据 no
     */
    private void getOrderDetail(final String mOrderId, final String mOrderNo) {
        Map<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        if(pageStatus == 0){
            basicMap.put("method", "wdgj.pda.stockin.detail");
            basicMap.put("StockIn_ID", mOrderId);
        }else{
            basicMap.put("method", "wdgj.pda.stockout.detail");
            basicMap.put("StockOut_ID", mOrderId);
        }
        RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // The shared list dialog is passed along, though this request never shows one.
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String order_infos = response.optString("order_infos");
                    // An empty order_infos value ends handling with no sound or toast.
                    if (!TextUtils.isEmpty(order_infos)) {
                        List<SerialNumberGoods> serialNumberGoods = JSONArray.parseArray(order_infos, SerialNumberGoods.class);
                        List<SerialNumberGoods> serialNumberGoodsCur = new ArrayList<>();
                        // Goods whose bSN is not exactly "1" are collected and then removed. For
                        // example, bSN values "1", "0" and null leave one item.
                        for (SerialNumberGoods goods : serialNumberGoods) {
                            if (!"1".equals(goods.getbSN())) {
                                serialNumberGoodsCur.add(goods);
                            }
                        }
                        if (serialNumberGoodsCur.size() > 0) {
                            serialNumberGoods.removeAll(serialNumberGoodsCur);
                        }

                        // Only serial-tracked goods reach the detail screen. If none remain, the
                        // order is refused with a toast.
                        if (serialNumberGoods.size() > 0) {
                            speak(sound_type);
                            Intent intent = new Intent(mContext, SerialNumberInOutDetailActivity.class);
                            intent.putExtra("order_id", mOrderId);
                            intent.putExtra("order_no", mOrderNo);
                            intent.putExtra("pageStatus", pageStatus);
                            intent.putParcelableArrayListExtra("SerialGoods", (ArrayList<? extends Parcelable>) serialNumberGoods);
                            // Request code 99. A RESULT_OK return reloads the list in
                            // onActivityResult.
                            startActivityForResult(intent, 99);
                        } else {
                            speak(2);
                            CustomToast.showToast(mContext, "货品未纳入序列号管理！");
                        }
                    }
                } else {
                    // Other error codes show the server's error_info and play sound 2.
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Failures give only sound 2, with no toast and no change of state.
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
            }
        });
    }
}

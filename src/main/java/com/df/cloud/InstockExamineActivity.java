/*
 * Lists purchase orders awaiting arrival inspection for the warehouse saved in preferences, and
 * opens one when the user taps it or scans or types a code that matches it. getOrderInfo is the
 * only path to the server. Its callback either opens the detail screen for a lookup that matches
 * one order, replaces the list, or appends a page. Listeners set the shared state (mBarCode,
 * mPageNum, mIsNeedFind, mIsRefreshing) before calling it, and the callbacks clear that state or
 * roll it back. onResume resets everything and reloads page 1, and the title overflow menu opens
 * two other inspection screens.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.NewInstockOrderAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 到库验货
 */
public class InstockExamineActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private XListView lv_instock_order;
    private NewInstockOrderAdapter mInstockOrderAdapter;
    private ProgressDialog mPD_dialog;
    /**
     * Orders shown by the adapter. A page-1 response or a lookup with several matches replaces
     * this list; later pages are appended to it.
     */
    private List<Order> mOrders = new ArrayList<>();
    /**
     * Code sent as TradeNO in every query; onResume clears it and the scan listeners set it.
     */
    private String mBarCode = "";
    /**
     * Page requested by browse queries. Lookups always send page 1 and set this back to 1 only
     * when several orders match.
     */
    private int mPageNum = 1;
    /**
     * Index into the adapter list of the tapped order, or -1 for none; typing into the field
     * resets it.
     */
    private int mSelectPosition = -1;
    /**
     * Previous code entered since onResume, used only to decide sound_type.
     */
    private String mLastBarCode = "";
    /**
     * 0 when a code repeats the previous one or is the first, 1 when it differs.
     */
    private int sound_type;
    /**
     * True from onResume until the first page-1 response or failure; while true, the list's touch
     * listener swallows every touch.
     */
    private boolean mIsRefreshing;
    private PopupWindow mPopupWindow;
    private TextView tv_right;
    /**
     * True while a request is a code lookup rather than a page of the list; it changes the dialog,
     * page number and result handling, and both callbacks reset it.
     */
    private boolean mIsNeedFind;
    // Reloads the order list after a re-login (message 100)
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
        Util.setModuleUseNum("到库验货");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen reloads page 1 from scratch and blocks list touches until that
        // page arrives.
        mPageNum = 1;
        mLastBarCode = "";
        sound_type = 0;
        mIsRefreshing = true;
        mBarCode = "";
        getOrderInfo();
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_instock_order = (XListView) findViewById(R.id.lv_instock_order);
        // Both pull gestures start off; load-more is switched on only after a response fills a
        // full page of 10.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new NewInstockOrderAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon uses the field's raw text, while the scan path below also passes it
                // through Util.getFiltrationBarcode.
                mBarCode = et_barcode.getText().toString();
                // mLastBarCode holds the previous code since onResume. Later codes set
                // sound_type to 1 when they differ from it, and take its place.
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
                // An empty field does nothing; otherwise the code is sent as a lookup.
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
                // Filtering happens after the comparison with mLastBarCode, so that comparison
                // uses the unfiltered text. Returning true reports that a lookup started.
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                if (!TextUtils.isEmpty(mBarCode)) {
                    mIsNeedFind = true;
                    getOrderInfo();
                    return true;
                }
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
                // Any non-blank input clears the highlighted row, so a scan never leaves an old
                // selection shown.
                if (s.toString().trim().length() > 0) {
                    mSelectPosition = -1;
                    mInstockOrderAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });
        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps open an order only while the field is empty. Position 0 is treated as the
                // list's header, so position 1 maps to index 0.
                String barcode = et_barcode.getText().toString().trim();
                if (TextUtils.isEmpty(barcode)) {
                    if (position > 0) {
                        mSelectPosition = position - 1;
                        Order order = mInstockOrderAdapter.getList().get(mSelectPosition);
                        startDetail(order);
                    }
                }
            }
        });
        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Failure callbacks step this back down, so a failed page is asked for again on
                // the next pull.
                mPageNum++;
                getOrderInfo();
            }
        });
        lv_instock_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming touches during the initial load keeps the user from tapping or pulling
                // a list that is about to be replaced.
                if (mIsRefreshing) {
                    return true;
                }
                return false;
            }
        });
        et_barcode.setHint("扫描采购单/货品条码");
    }

    /**
     * 启动详情
     *
     * @param order 采购单
     */
    private void startDetail(Order order) {
        // Hands the detail screen the order's id, number, warehouse name and remark as extras.
        Intent intent = new Intent(mContext, InstockDetailActivity.class);
        intent.putExtra("order_id", order.getOrderID());
        intent.putExtra("order_no", order.getOrderNO());
        intent.putExtra("warehouse", order.getWareHouseName());
        intent.putExtra("remark", order.getRemark());
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned code for request 1001 is only written into the field. The TextWatcher then
        // clears the selection, but no query starts until the user scans or taps the camera icon.
        if ((resultCode == RESULT_OK) && (requestCode == 1001)) {
            mBarCode = data.getStringExtra("barcode");
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
        }
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("• • •");
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
        top_title.setText("到库验货");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 获取采购单信息
     */
    @TargetApi(17)
    private void getOrderInfo() {
        // The field is cleared before querying because mBarCode already holds the code; clearing
        // to empty leaves the selection untouched.
        et_barcode.setText("");
        String page_no;
        // Lookups always show a dialog and request page 1. Browsing shows one only for page 1, so
        // load-more fetches run without a dialog.
        if (mIsNeedFind) {
            mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
            page_no = "1";
        } else {
            page_no = mPageNum + "";
            if (mPageNum == 1) {
                mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
            }
        }
        // The query spans a fixed early Begin_Time up to the current minute, so it covers every
        // order up to now.
        String format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.purchaseList.query");
        map.put("Begin_Time", "1900/1/1 0:00:00");
        map.put("End_Time", format);
        map.put("Page_No", "" + page_no);
        // Page size 10 matches the 10-row thresholds that switch load-more on and off in the
        // callback.
        map.put("Page_Size", "10");
        map.put("TradeNO", mBarCode);
        map.put("Trade_Status", "1");
        // The warehouse id comes from preferences, defaulting to 0 when none is stored.
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        // The endpoint is the address saved in preferences.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                lv_instock_order.stopLoadMore();
                // Only a page-1 response ends the initial-load touch block.
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
                // isDestroyed needs API 17, hence the @TargetApi(17) on this method; it keeps the
                // dialog from being touched after the activity is gone.
                if (!isDestroyed()) {
                    if ((mPD_dialog != null) && (mPD_dialog.isShowing())) {
                        mPD_dialog.cancel();
                    }
                }
                // Code -2 hands mHandler and message 100 to LoginOutUtil; the handler reloads the
                // orders when it receives 100.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String orders = response.optString("orders");
                    if (!TextUtils.isEmpty(orders)) {
                        // fastjson maps the orders array onto Order objects. A value of "[]"
                        // parses to an empty list, which a lookup leaves without any visible
                        // change.
                        List<Order> orderList = JSONArray.parseArray(orders, Order.class);
                        if (mIsNeedFind) {
                            // A single match skips the list and opens its detail screen directly.
                            if (orderList.size() == 1) {
                                Order order = orderList.get(0);
                                startDetail(order);
                            } else if (orderList.size() > 1) {
                                // The matches are page 1 of the lookup and replace the list.
                                mPageNum = 1;
                                mOrders = orderList;
                                // Fewer than 10 matches means no further page, so load-more is
                                // turned off. Ten or more leaves the earlier setting unchanged.
                                if (orderList.size() < 10) {
                                    lv_instock_order.setPullLoadEnable(false);
                                }
                                mInstockOrderAdapter.setList(mOrders);
                                mInstockOrderAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // This check uses the page just received, so load-more turns on once
                            // a response has filled 10 rows.
                            if (orderList.size() >= 10) {
                                lv_instock_order.setPullLoadEnable(true);
                            }
                            // Page 1 hands a new list to the adapter, and later pages are appended
                            // to mOrders. For example, pages 1 and 2 of 10 rows each give 20 rows.
                            if (mPageNum == 1) {
                                mOrders = orderList;
                                mInstockOrderAdapter.setList(mOrders);
                            } else if (mPageNum > 1) {
                                mOrders.addAll(orderList);
                            }
                            mInstockOrderAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // An empty orders value gets an error sound and a message: for a lookup,
                        // the goods are already stocked or inspected; for browsing, there are no
                        // orders.
                        if (mIsNeedFind) {
                            speak(2);
                            CustomToast.showToast(mContext, "该条码货品在采购单中已入库/已到库验货！");
                        } else {
                            speak(2);
                            CustomToast.showToast(mContext, "暂无采购单信息！");
                        }
                    }
                } else {
                    if (mIsNeedFind) {
                        speak(2);
                    }
                    // Any other error code turns off load-more and, on page 1, empties the list
                    // before showing the server's error_info.
                    et_barcode.setText("");
                    lv_instock_order.setPullLoadEnable(false);
                    if ((mPageNum == 1) && (mInstockOrderAdapter != null)) {
                        mOrders = new ArrayList<>();
                        mInstockOrderAdapter.setList(mOrders);
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
                // Reset after every successful response, so the next request is treated as
                // browsing unless a listener sets the flag again.
                mIsNeedFind = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if ((mPD_dialog != null) && (mPD_dialog.isShowing())) {
                        mPD_dialog.cancel();
                    }
                }
                et_barcode.setText("");
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                // Rolls back the page that failed. If page 3 fails, mPageNum becomes 2, and the
                // next load-more asks for page 3 again.
                if (mPageNum > 1) {
                    mPageNum--;
                }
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
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if ((mPD_dialog != null) && (mPD_dialog.isShowing())) {
                        mPD_dialog.cancel();
                    }
                }
                et_barcode.setText("");
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                if (mPageNum > 1) {
                    mPageNum--;
                }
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
     * 弹出overflow
     */
    private void popUpMyOverflow() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int contentViewTop = frame.top;
        // The popup's top sits below the status area plus the height of the title's right button,
        // anchored to the top right.
        int y = contentViewTop + tv_right.getHeight();
        // The popup is built once and reused on later opens.
        if (mPopupWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pw_wave_select, null, false);
            mPopupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            // A background drawable is set together with outside touch so that tapping outside
            // dismisses the popup.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            contentView.findViewById(R.id.ll_sort).setOnClickListener(this);
            contentView.findViewById(R.id.ll_picking_car).setOnClickListener(this);
            // The shared popup layout is reused: its icons are hidden and its two rows are
            // relabelled for direct inspection and inspection with billing.
            contentView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            contentView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            TextView tv_sort = (TextView) contentView.findViewById(R.id.tv_sort);
            TextView tv_car = (TextView) contentView.findViewById(R.id.tv_car);
            tv_sort.setText("直接验货");
            tv_car.setText("验货开单");
            contentView.findViewById(R.id.ll_picking_car).setVisibility(View.VISIBLE);
        }
        mPopupWindow.showAtLocation(tv_right, Gravity.RIGHT | Gravity.TOP, 0, y);
    }

    @Override
    public void onClick(View v) {
        // Only the two popup rows send clicks here; each opens its screen and then closes the
        // popup.
        int id = v.getId();
        if (id == R.id.ll_picking_car) {
            startActivity(new Intent(mContext, InstockCreatBillActivity.class));
            mPopupWindow.dismiss();
        } else if (id == R.id.ll_sort) {
            startActivity(new Intent(mContext, InstockDirectDetailActivity.class));
            mPopupWindow.dismiss();
        }
    }
}

/*
 * Shows a paged list of inbound orders in one of two modes, purchase orders or inspection orders,
 * chosen by purchaseFlag and switched from an overflow popup menu. Each mode has its own loader,
 * getOrderInfo or getExamainOrderInfo, which posts a paged query to the server address stored in
 * preferences and fills the shared mOrders list behind a single adapter. Each mode keeps its own
 * page counter. A scan or camera-button lookup sets mIsNeedFind, so the next response can open a
 * detail screen directly instead of only listing rows. sound_type records whether the scanned code
 * differs from the previous one. onResume resets paging and search state and reloads the current
 * mode.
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
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.NewInstockOrderAdapter;
import com.df.cloud.bean.InspectionGoods;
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
 * Function:采购入库列表页
 */
public class InstockPurchaseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Scan input. Its text is cleared at the start of every load, so each request relies on the
     * code already copied into mBarCode.
     */
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private XListView lv_instock_order;
    private Context mContext;
    private ProgressDialog mPD_dialog;
    private TextView top_btn_right;
    private PopupWindow mPopupWindow;//弹出菜单
    private List<Order> mOrders = new ArrayList<>();//采购订单集合
    private NewInstockOrderAdapter mInstockOrderAdapter;
    /**
     * Sent as TradeNO in both queries. An empty value asks for the unfiltered list, which is why
     * pull-to-refresh clears it.
     */
    private String mBarCode = "";
    private int mPageNum = 1;// 页码,默认第一页
    private int mSelectPosition = -1;// 选中条目索引
    /**
     * Set only by the camera button and the scan listener. It forces page 1 and a non-cancelable
     * dialog, and lets a success response open a detail screen. It is cleared after every
     * response, success or failure.
     */
    private boolean mIsNeedFind;
    /**
     * Code of the previous lookup. Each new lookup is compared with it to choose sound_type.
     */
    private String mLastBarCode = "";
    /**
     * Is 0 for the first lookup or a repeat of the last code, and 1 for a different code. It is
     * passed to speak() on a successful response, while error paths use 2 instead.
     */
    private int sound_type;
    /**
     * True while a pull-to-refresh is in flight. The list's touch listener swallows touches while
     * it is set, and it is cleared once a response arrives while the active page counter is 1.
     */
    private boolean mIsRefreshing = false;
    private TextView top_title;
    /**
     * True selects purchase mode and false selects inspection mode. It decides which loader, which
     * page counter and which detail screen are used.
     */
    private boolean purchaseFlag;
    /**
     * Page counter for inspection mode. mPageNum serves purchase mode.
     */
    private int mPurchasePageNum = 1;
    /**
     * Bound to the main looper so the reload after relogin runs on the UI thread that owns the
     * views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 重新登录后重新加载采购单列表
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
        // Set before the first onResume, so the first load after creation is the purchase list.
        purchaseFlag = true;
        Util.setModuleUseNum("采购入库");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a detail screen, so the list always
        // reloads from page 1 with the search state cleared.
        initInfo();
    }

    /**
     * Resets both page counters and the scan comparison state, then loads page 1 of the current
     * mode. mIsNeedFind is left untouched, so it stays false unless a lookup response is still
     * pending.
     */
    private void initInfo() {
        mPageNum = 1;
        mPurchasePageNum = 1;
        mLastBarCode = "";
        sound_type = 0;
        mBarCode = "";
        et_barcode.setText("");
        if (purchaseFlag) { // 采购入库
            getOrderInfo();
        } else { // 验货订单入库
            getExamainOrderInfo();
        }
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_instock_order = (XListView) findViewById(R.id.lv_instock_order);

        et_barcode.setHint("采购单/货品条码/物流单号");
        // 初始化时不允许上拉加载
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(true);
        // The adapter is built on the current mOrders object. Later loads replace mOrders with a
        // new list, so every update calls setList to keep the adapter pointing at the live list.
        mInstockOrderAdapter = new NewInstockOrderAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);

        // Submits whatever text is in the input as a lookup. Unlike the scan listener, it does not
        // pass the text through Util.getFiltrationBarcode first.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBarCode = et_barcode.getText().toString();
                // 和上一次订单号一样
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    // Example: last code "A", new code "B" gives sound_type 1 and last becomes
                    // "B". Submitting "B" again then gives 0.
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }

                // Empty input starts no request, although the comparison state above has already
                // been updated.
                if (!TextUtils.isEmpty(mBarCode)) {
                    mIsNeedFind = true;
                    if (purchaseFlag) {
                        getOrderInfo();
                    } else {
                        getExamainOrderInfo();
                    }
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                // Filtering happens before the comparison, so repeats are detected on the filtered
                // code.
                mBarCode = Util.getFiltrationBarcode(mBarCode);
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
                    if (purchaseFlag) {
                        getOrderInfo();
                    } else {
                        getExamainOrderInfo();
                    }
                    // True is returned only when a non-empty code started a lookup. An empty code
                    // returns false.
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
                // Any non-blank text clears the highlighted row, with -1 meaning no selection.
                if (s.toString().trim().length() > 0) {
                    mSelectPosition = -1;
                    mInstockOrderAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });
        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row taps open details only while the input is blank, so a tap cannot race a
                // pending lookup of typed text.
                if (TextUtils.isEmpty(et_barcode.getText().toString().trim())) {
                    // Positions are offset by one because position 0 is not an order row. Taps on
                    // position 0 or past the end of the data are ignored, for example position 3
                    // opens mOrders.get(2).
                    if (position > 0 && position - 1 < mOrders.size()) {
                        mSelectPosition = position - 1;
                        Order order = mOrders.get(mSelectPosition);
                        startDetail(order);
                    }
                }
            }
        });

        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Clearing the code makes the refresh reload the full, unfiltered first page.
                mBarCode = "";
                mIsRefreshing = true;
                if (purchaseFlag) { // 采购入库刷洗
                    mPageNum = 1;
                    getOrderInfo();
                }else { // 验货订单入库刷线
                    mPurchasePageNum=1;
                    getExamainOrderInfo();
                }
            }

            @Override
            public void onLoadMore() {
                // The counter is incremented before the request. The failure handlers decrement it
                // again, so a retry asks for the same page.
                if (purchaseFlag) { // 采购入库加载更多
                    mPageNum++;
                    getOrderInfo();
                }else { // 验货订单入库加载更多
                    mPurchasePageNum++;
                    getExamainOrderInfo();
                }
            }
        });

        lv_instock_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the list while a refresh is running.
                if (mIsRefreshing)
                    return true;
                else
                    return false;
            }
        });

    }

    /**
     * Desc: 开始跳转到采购入库列表的明细页
     */
    private void startDetail(Order order) {
        if (purchaseFlag) { // 采购入库
            Intent detailIntent = new Intent(mContext,
                    InstockPurchaseDetailActivity.class);
            detailIntent.putExtra("order_id", order.getOrderID());
            detailIntent.putExtra("order_no", order.getOrderNO());
            detailIntent.putExtra("warehouse", order.getWareHouseName());
            detailIntent.putExtra("remark", order.getRemark());
            startActivity(detailIntent);
        }else { // 验货订单入库
            List<InspectionGoods> goodsList = JSONArray.parseArray(order.getOrder_infos().toString(),InspectionGoods.class);
            for (InspectionGoods goods : goodsList) {
                // The expected count is copied into the checked count, so a line with goods count
                // 5 starts at 5.0 checked. Its serial number also becomes the serial string.
                goods.setGoodsCHKCount(Double.valueOf(goods.getGoodsCount()));
                goods.setSerialString(goods.getSn());
            }
            Intent detailIntent = new Intent(mContext,
                    InstockExamineDetailActivity.class);
            detailIntent.putExtra("order_no", order.getOrderNO());
            Bundle bd = new Bundle();
            bd.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) goodsList);
            detailIntent.putExtras(bd);
            startActivity(detailIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 returns a scanned code, which is put into the input with the cursor at the
        // end. No lookup starts until the user submits it.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                mBarCode = data.getStringExtra("barcode");
                et_barcode.setText(mBarCode);
                et_barcode.setSelection(et_barcode.length());
            }
        }
    }

    /**
     * Desc: 初始化标题栏
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        top_title = (TextView) findViewById(R.id.top_title);
        // The right title button opens the mode-switching overflow menu.
        top_btn_right.setText("···");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setTextSize(25);
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });

        top_title.setText("采购入库");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * y is the top of the visible display frame (the status bar height) plus the button height, so
     * the popup sits just under the title bar at the right edge. Example: frame.top 50 and a
     * 100-pixel button give y = 150.
     */
    public void popUpMyOverflow() {
        //得到状态栏的高度
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int y = frame.top;
        //加上自己的高度
        y += top_btn_right.getHeight();

        // The popup is inflated once and reused. Its three items route clicks to this activity's
        // onClick.
        if (mPopupWindow == null) {
            View v = getLayoutInflater().inflate(R.layout.pw_stockout, null);
            mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background drawable is needed for setOutsideTouchable to dismiss the popup on
            // outside touches.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, y);

            TextView tv_allocation = (TextView) v.findViewById(R.id.tv_allocation);
            tv_allocation.setOnClickListener(this);
            // The layout's ids are reused with new labels: tv_allocation switches to inspection
            // mode, tv_reset to purchase mode, and tv_direct opens direct stock-in.
            tv_allocation.setText("验货单入库");

            TextView tv_reset = (TextView) v.findViewById(R.id.tv_reset);
            tv_reset.setOnClickListener(this);
            tv_reset.setText("采购单入库");

            TextView tv_direct = (TextView) v.findViewById(R.id.tv_direct);
            tv_direct.setOnClickListener(this);
            tv_direct.setText("直接入库");

            View tv_devide = v.findViewById(R.id.tv_devide);
            tv_devide.setVisibility(View.VISIBLE);

            tv_direct.setVisibility(View.VISIBLE);

        } else {
            mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, y);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reset: // 采购单入库
                mPopupWindow.dismiss();
                // The list is emptied before the request so rows from the other mode never show
                // while the new mode loads.
                mOrders.clear();
                mInstockOrderAdapter.notifyDataSetChanged();
                mPageNum = 1;
                mLastBarCode = "";
                sound_type = 0;
                mBarCode = "";
                et_barcode.setText("");
                top_title.setText("采购入库");
                et_barcode.setHint("采购单/货品条码/物流单号");
                purchaseFlag = true;
                getOrderInfo();
                break;
            case R.id.tv_allocation: // 验货单入库
                mLastBarCode = "";
                sound_type = 0;
                mBarCode = "";
                et_barcode.setText("");
                mPopupWindow.dismiss();
                mOrders.clear();
                mInstockOrderAdapter.notifyDataSetChanged();
                mPurchasePageNum=1;
                top_title.setText("验货单入库");
                et_barcode.setHint("扫描验货单");
                purchaseFlag=false;
                getExamainOrderInfo();
                break;
            case R.id.tv_direct: // 直接入库
                mPopupWindow.dismiss();
                startActivity(new Intent(mContext, StockInDirectActivity.class));
                break;
        }
    }

    /**
     * Desc: 获取入库订单列表信息
     */
    private void getOrderInfo() {
        // The input is cleared for the next scan, since the code to send was already copied into
        // mBarCode.
        et_barcode.setText("");
        String pageNum;
        // A lookup always asks for page 1 under a non-cancelable dialog. Plain paging shows a
        // cancelable dialog only for page 1, so load-more runs without one.
        if (mIsNeedFind) {
            mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
            pageNum = "1";
        } else {
            pageNum = mPageNum + "";
            if (mPageNum == 1) {
                mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
            }
        }
        // The end time is now and the begin time is a fixed early date, so the range covers every
        // order up to the moment of the request.
        String newDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);// 得到基本参数集合
        map.put("method", "wdgj.com.purchaseList.query");
        map.put("Begin_Time", "1900/1/1 0:00:00");
        map.put("End_Time", newDate);
        map.put("Page_No", pageNum + "");// 当前页
        map.put("Page_Size", "10");// 每页显示10条数据
        map.put("TradeNO", mBarCode);
        map.put("Trade_Status", "1");
        // The warehouse id comes from preferences and is 0 when none is stored.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");// 仓库编码
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                // The response can arrive after the activity is gone, so the dialog is cancelled
                // only while the activity is alive. isDestroyed needs API 17, hence the TargetApi
                // annotation.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (mPageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                int error_code = response.optInt("error_code");
                // Error code -2 starts a relogin with mHandler and code 100. The handler reloads
                // the purchase list when it receives message 100.
                if (error_code == -2) {//重新登录
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    // Row type 0 is set for purchase rows. The inspection loader sets 1.
                    mInstockOrderAdapter.setPurchaseType(0);
                    String orders = response.optString("orders");
                    // A success with an empty "orders" value leaves the current list unchanged.
                    if (!TextUtils.isEmpty(orders)) {
                        List<Order> orderList = JSONArray.parseArray(orders, Order.class);// 得到订单列表 load data from json
                        // The sound plays for every non-empty result, paging included, using the
                        // sound_type from the latest lookup.
                        speak(sound_type);
                        if (mIsNeedFind) {
                            // A single match opens the detail screen and leaves the list
                            // unchanged. Several matches are shown as a list instead, and an empty
                            // array does nothing.
                            if (orderList.size() == 1) {
                                Order order = orderList.get(0);
                                startDetail(order);
                            } else if (orderList.size() > 1) {
                                if (mPageNum == 1) {
                                    mOrders = orderList;
                                } else {
                                    mOrders.addAll(orderList);
                                }
                                // Fewer than 10 results means there is no further page, so pull-up
                                // loading is turned off. For example, 4 results disable it and 10
                                // leave it as it was.
                                if (orderList.size() < 10) {
                                    lv_instock_order.setPullLoadEnable(false);
                                }
                                mInstockOrderAdapter.setList(mOrders);
                                mInstockOrderAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // A full page of 10 suggests more rows may follow, so pull-up loading
                            // is enabled.
                            if (orderList.size() >= 10) {
                                lv_instock_order.setPullLoadEnable(true);
                            }
                            // Page 1 replaces the list object and later pages append to it.
                            // setList then hands the adapter whichever object is current.
                            if (mPageNum == 1) {
                                mOrders = orderList;
                            } else {
                                mOrders.addAll(orderList);
                            }
                            mInstockOrderAdapter.setList(mOrders);
                            mInstockOrderAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // For any other error code, a lookup plays error sound 2, load-more is
                    // disabled, page 1 shows an empty list, and the server's error_info is shown
                    // as a toast.
                    if (mIsNeedFind) speak(2);
                    lv_instock_order.setPullLoadEnable(false);
                    if (mPageNum == 1) {
                        if (mInstockOrderAdapter != null) {
                            mOrders = new ArrayList<>();
                            mInstockOrderAdapter.setList(mOrders);
                        }
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
                // Reset after every success response, so a later paging request is not treated as
                // a lookup.
                mIsNeedFind = false;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (mIsNeedFind) speak(2);
                mIsNeedFind = false;
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                // Undoes the load-more increment so the next pull retries the same page. For
                // example, a failed page 3 leaves the counter at 2, and page 1 is never
                // decremented.
                if (mPageNum > 1) {
                    mPageNum--;
                }
                // The refresh flag is cleared only while the counter is back at page 1.
                if (mPageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (mIsNeedFind) speak(2);
                mIsNeedFind = false;
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                if (mPageNum > 1) {
                    mPageNum--;
                }
                if (mPageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
            }
        });
    }

    /**
     * Does the same as getOrderInfo for inspection orders, using mPurchasePageNum, Trade_Status
     * "0" and row type 1. Two things differ: a lookup opens the first result whenever at least one
     * is returned, and the error branch leaves the load-more state as it is.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getExamainOrderInfo() {
        et_barcode.setText("");
        String pageNum;
        if (mIsNeedFind) {
            mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
            pageNum = "1";
        } else {
            // Paging here reads the inspection counter, not mPageNum.
            pageNum = mPurchasePageNum + "";
            if (mPurchasePageNum == 1) {
                mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
            }
        }
        String newDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);// 得到基本参数集合
        map.put("method", "wdgj.pda.inspection.get");
        map.put("Begin_Time", "1900/1/1 0:00:00");
        map.put("End_Time", newDate);
        map.put("Page_No", pageNum + "");// 当前页
        map.put("Page_Size", "10");// 每页显示10条数据
        map.put("TradeNO", mBarCode);
        map.put("Trade_Status", "0");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");// 仓库编码
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                if (mPurchasePageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {//重新登录
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    mInstockOrderAdapter.setPurchaseType(1);
                    String orders = response.optString("orders");
                    if (!TextUtils.isEmpty(orders)) {
                        List<Order> orderList = JSONArray.parseArray(orders, Order.class);// 得到订单列表 load data from json
                        speak(sound_type);
                        if (mIsNeedFind) {
                            // Any non-empty lookup result opens its first order, even when several
                            // orders match.
                            if (orderList.size() > 0) {
                                Order order = orderList.get(0);
                                startDetail(order);
                            }
                        } else {
                            if (orderList.size() >= 10) {
                                lv_instock_order.setPullLoadEnable(true);
                            }
                            // Page 1 replaces the list object and any higher page appends to it.
                            // The counter is not expected to fall below 1 because failures never
                            // decrement past 1.
                            if (mPurchasePageNum == 1) {
                                mOrders = orderList;
                            } else if (mPurchasePageNum > 1) {
                                mOrders.addAll(orderList);
                            }
                            mInstockOrderAdapter.setList(mOrders);
                            mInstockOrderAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    if (mIsNeedFind) speak(2);
                    // Only an error on page 1 empties the list. An error on a later page keeps the
                    // rows already loaded.
                    if (mPurchasePageNum == 1) {
                        if (mInstockOrderAdapter != null) {
                            mOrders = new ArrayList<>();
                            mInstockOrderAdapter.setList(mOrders);
                        }
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
                mIsNeedFind = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (mIsNeedFind) speak(2);
                mIsNeedFind = false;
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                // Rolls the inspection counter back after a failed load-more so the same page is
                // requested again.
                if (mPurchasePageNum > 1) {
                    mPurchasePageNum--;
                }
                if (mPurchasePageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, t, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (mIsNeedFind) speak(2);
                mIsNeedFind = false;
                lv_instock_order.stopRefresh();
                lv_instock_order.stopLoadMore();
                // The same rollback for failures that carry a JSON error body.
                if (mPurchasePageNum > 1) {
                    mPurchasePageNum--;
                }
                if (mPurchasePageNum == 1 && mIsRefreshing) {
                    mIsRefreshing = false;
                }
            }
        });
    }
}

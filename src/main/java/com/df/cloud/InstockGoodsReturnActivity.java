/*
 * Lists pending customer-return orders for the chosen warehouse, fetched page by page from a
 * server, and lets the user scan or type a trade number to open a matching order directly.
 * getOrderInfo is the single request path. onResume, pull-to-refresh, load-more, the scan and
 * search triggers and the relogin handler all call it, and the shared fields mBarCode, mPageNum
 * and mIsNeedFind decide whether it fills the list or does a lookup. A lookup that finds orders
 * opens InstockReturnActivity on the first one. A lookup answered with an error code other than 0,
 * 1 or -2 opens ReturnStorageActivity with the scanned number instead. The warehouse picker loads
 * warehouses on first use, filters them by typed text and reloads the order list when a different
 * warehouse is picked.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.InstockReturnOrderAdapter;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.bean.ReturnOrder;
import com.df.cloud.bean.Warehouse;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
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

//退货入库
public class InstockGoodsReturnActivity extends BaseActivity implements View.OnClickListener {
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private XListView lv_instock_order;
    /**
     * Holds only the most recent response page and is replaced on every success. On page 1 it is
     * passed to the adapter's setList, and on later pages to addAll.
     */
    private List<ReturnOrder> mOrders = new ArrayList<>();
    private InstockReturnOrderAdapter mInstockOrderAdapter;
    /**
     * Sent as the tradeno filter, where empty means an unfiltered list. getOrderInfo clears the
     * text field but not this value, so later refreshes keep filtering by it until initInfo resets
     * it. Row clicks are ignored while it is non-empty.
     */
    private String mBarCode = "";
    /**
     * A 1-based page number. The failure handlers decrement it when it is above 1, so a failed
     * load-more is asked for again next time.
     */
    private int mPageNum = 1;
    /**
     * An index into the adapter's list, where -1 means no row is selected.
     */
    private int mSelectPosition = -1;
    private Context mContext;
    private String mLastBarCode = "";
    /**
     * Passed to speak when a successful response carries orders.
     */
    private int sound_type;
    /**
     * Set true only by the scan and search triggers. The response handlers reset it in every
     * branch, so it marks a single request as a lookup.
     */
    private boolean mIsNeedFind;
    private TextView top_title;
    private TextView tv_return_warehouse_name;
    private SpinerPopWindow mWarehousePopWindow;
    private WarehouseAdapter mWarehouseAdapter;
    private List<Warehouse> mWarehouse_infos;
    private ProgressDialog warehousedialog;
    /**
     * The warehouse id in string form, compared and sent as WareHouse_ID. It becomes "0" when no
     * warehouseid preference is stored.
     */
    private String mWarehouseID;
    private ProgressDialog mPD_dialog;
    /**
     * Message 100 makes the list load again. This handler and the code 100 are passed to
     * LoginOutUtil.logout when the server answers -2.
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
        setContentView(R.layout.activity_instock_return);
        mContext = this;
        initView();
        initTitle();

        // This must be set before onResume, because the first getOrderInfo call, made from
        // onResume, sends this id.
        mWarehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
        Util.setModuleUseNum("退货入库");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads from page 1 each time the screen comes back to the front, including on
        // return from the screens started with request code 99.
        initInfo();
    }

    private void initInfo() {
        // Resets the paging and scan state. mIsNeedFind is left alone, so the request sent here is
        // a plain list load unless a lookup flag is still set.
        mPageNum = 1;
        mLastBarCode = "";
        sound_type = 0;
        mBarCode = "";
        et_barcode.setText("");
        getOrderInfo();
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_instock_order = (XListView) findViewById(R.id.lv_instock_order);
        tv_return_warehouse_name = (TextView) findViewById(R.id.tv_return_warehouse_name);

        // Load-more stays off until a full page of 10 orders arrives.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(true);
        mInstockOrderAdapter = new InstockReturnOrderAdapter(mContext,mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        iv_camera.setOnClickListener(new View.OnClickListener() {//点击查询按钮
            @Override
            public void onClick(View view) {
                mBarCode = et_barcode.getText().toString();
                // mLastBarCode records the previous value entered since initInfo. sound_type
                // becomes 1 only when a later value differs from it, and 0 otherwise.
                if (TextUtils.isEmpty(mLastBarCode)){
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                }else{
                    if (mLastBarCode.equals(mBarCode)){
                        sound_type = 0;
                    }else{
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                // An empty input sends no request, although the tracking above has already run.
                if (!TextUtils.isEmpty(mBarCode)){
                    mIsNeedFind = true;
                    getOrderInfo();
                }
            }
        });
        // Works the same as the search button, for input that arrives from the scanner.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {//扫描按钮
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)){
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                }else{
                    if (mLastBarCode.equals(mBarCode)){
                        sound_type = 0;
                    }else{
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                if (!TextUtils.isEmpty(mBarCode)){
                    mIsNeedFind = true;
                    getOrderInfo();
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
                // Any non-blank text clears the row highlight. getOrderInfo's setText("") also
                // fires this watcher, but since the text is empty it changes nothing.
                if (s.toString().trim().length() > 0) {
                    mSelectPosition = -1;
                    mInstockOrderAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });

        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 点击列表
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the XListView header, so list position 1 maps to adapter index 0.
                if (TextUtils.isEmpty(mBarCode) && position > 0) {
                    mSelectPosition = position - 1;
                    ReturnOrder order = mInstockOrderAdapter.getList().get(mSelectPosition);
                    startDetail(order);
                }
            }
        });
        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                mPageNum = 1;
                getOrderInfo();
            }

            @Override
            public void onLoadMore() {
                // Requests the next page, and the success handler appends it. If the request
                // fails, the failure handlers undo this increment.
                mPageNum = mPageNum + 1;
                getOrderInfo();
            }
        });
        // Shows the stored warehouse name. mWarehouseID is read from the matching warehouseid
        // preference in onCreate.
        tv_return_warehouse_name.setText(PreferenceUtils.getPrefString(mContext,"warehousename",""));
        tv_return_warehouse_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap fetches the warehouses, and the response opens the pop-up. Later
                // taps reuse the cached list.
                if (mWarehouse_infos == null || mWarehouse_infos.size()<=0){
                    getWarehouseInfo();
                }else{
                    showWarehouseSpinWindow();
                }
            }
        });
    }
    private void showWarehouseSpinWindow() {
        // A new pop-up and adapter are built on each call. textWatcher reads both fields, so it
        // always filters the one currently open.
        mWarehousePopWindow = new SpinerPopWindow(mContext,true);
        mWarehouseAdapter = new WarehouseAdapter(mContext,mWarehouse_infos);
        mWarehousePopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mWarehousePopWindow.dismiss();
                // The position indexes the adapter's current list, which may be the filtered list
                // rather than mWarehouse_infos.
                Warehouse warehouse = mWarehouseAdapter.getList().get(position);
                String warehouse_name = warehouse.getWarehouse_name();
                tv_return_warehouse_name.setText(warehouse_name);
                // The ids are compared as strings. Picking the warehouse already in use only
                // updates the label and does not reload.
                if (!mWarehouseID.equals(warehouse.getWarehouse_id() + "")){ //不等才执行
                    mWarehouseID = warehouse.getWarehouse_id() + "";

                    //重新获取数据,warehouseIDt变化
                    initInfo();
                }
            }
        });
        mWarehousePopWindow.setAdapter(mWarehouseAdapter);
        mWarehousePopWindow.setWidth(tv_return_warehouse_name.getWidth());
        mWarehousePopWindow.showAsDropDown(tv_return_warehouse_name);
        mWarehousePopWindow.getEditView().addTextChangedListener(textWatcher);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWarehouseInfo() {
        // The dialog is created as cancelable, so the user can dismiss it while the request runs.
        warehousedialog = DialogUtil
                .showProgressDialog(mContext, R.string.dialog_loading, true);
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        HashMap<String, String> paramsMap = HttpUtil.getBasicMap(mContext);
        paramsMap.put("method", "wdgj.erp.warehouse.detail");
        paramsMap.put("login_name", loginname);
        // Asks for warehouse details using the stored login name. The server address also comes
        // from preferences.
        paramsMap.put("SearchType", "1");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(paramsMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
                requestParams, new JsonHttpResponseHandler() {//第三个参数responseHandler
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // isDestroyed needs API 17, which is why the method carries @TargetApi.
                        // The check keeps the dialog from being cancelled after the activity is
                        // gone.
                        if (!isDestroyed() && warehousedialog != null && warehousedialog.isShowing())
                            warehousedialog.cancel();
                        int error_code = response.optInt("error_code");
                        if (error_code == 0) {
                            String warehouse_details = response.optString("warehouse_details");
                            // If warehouse_details is empty, mWarehouse_infos is left unchanged.
                            // While it is still null, the next tap asks the server again.
                            if (!TextUtils.isEmpty(warehouse_details)) {
                                mWarehouse_infos = JSONArray.parseArray(warehouse_details, Warehouse.class);
                                if (mWarehouse_infos != null && mWarehouse_infos.size() > 0) {
                                    showWarehouseSpinWindow();
                                }
                            }
                        } else {
                            // A non-zero error_code shows the server's error_info text and opens
                            // no pop-up.
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // On a transport failure or an error response, the dialog is only closed.
                        // Nothing is shown to the user, and the cached list stays as it was.
                        if (!isDestroyed() && warehousedialog != null && warehousedialog.isShowing())
                            warehousedialog.cancel();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && warehousedialog != null && warehousedialog.isShowing())
                            warehousedialog.cancel();
                    }
                });
    }
    /**
     * Filters the open pop-up's list as the user types.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String suggestion = mWarehousePopWindow.getEditView().getText()
                    .toString();
            // Empty search text puts the full list back. Any other text keeps the warehouses whose
            // names contain it, ignoring case, so "ab" matches "Main AB".
            if (TextUtils.isEmpty(suggestion)) {
                mWarehouseAdapter.setList(mWarehouse_infos);
            } else {
                // The one shared result list is emptied and refilled on each keystroke rather than
                // allocated anew.
                searcheWarehouseList.clear();
                for (Warehouse warehouse : mWarehouse_infos) {
                    if (warehouse.getWarehouse_name().toUpperCase().contains(suggestion.toUpperCase())) {
                        searcheWarehouseList.add(warehouse);
                    }
                }
                mWarehouseAdapter.setList(searcheWarehouseList);
            }
            mWarehouseAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };
    /**
     * This field is initialised when the activity is constructed, before any text change can reach
     * textWatcher.
     */
    private List<Warehouse> searcheWarehouseList = new ArrayList<>();

    private void startDetail(ReturnOrder order) {
        // Passes the order's id, number and remark, plus the current warehouse id, to the detail
        // screen.
        Intent intent = new Intent(mContext, InstockReturnActivity.class);
        intent.putExtra("order_id",order.getTrade_id());
        intent.putExtra("order_no",order.getTrade_no());
        intent.putExtra("order_remark",order.getTrade_remark());
        intent.putExtra("warehouseid", mWarehouseID);
        // onActivityResult does not handle request code 99. On return, the list reloads through
        // onResume instead.
        startActivityForResult(intent,99);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 with RESULT_OK is handled here. Its barcode is copied into
        // mBarCode and the input field, with the cursor at the end.
        if (resultCode == RESULT_OK && requestCode == 1001){
            mBarCode = data.getStringExtra("barcode");
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
        }
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) this.findViewById(R.id.top_btn_left);
        top_title = (TextView) this.findViewById(R.id.top_title);
        top_title.setText("退货入库");
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        
    }

    /**
     * 网络请求获取退货单列表
     */
    private void getOrderInfo() {
        // The input is cleared before the request, but mBarCode still holds the value to send.
        et_barcode.setText("");
        String pageno = "";
        // Lookup mode always asks for page 1 and shows a dialog that cannot be cancelled. List
        // mode shows a cancelable dialog only for page 1, so mPageNum 3 sends Page_No "3" with no
        // dialog.
        if (mIsNeedFind){
            mPD_dialog = DialogUtil.showProgressDialog(
                    mContext, R.string.dialog_handle, false);
            pageno = "1";
        }else{
            pageno = mPageNum + "";
            if (mPageNum == 1)
                mPD_dialog = DialogUtil.showProgressDialog(
                        mContext, R.string.dialog_loading, true);
        }

        // The date range runs from a fixed early date up to now, at minute precision in the device
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String end_time = sdf.format(new Date());
        HashMap<String, String> paramsMap = HttpUtil.getBasicMap(mContext);
        paramsMap.put("method", "wdgj.pda.sellback.list");
        paramsMap.put("Begin_Time", "1900/1/1 0:00:00");
        paramsMap.put("End_Time", end_time);
        paramsMap.put("Page_No", pageno + "");
        // The page size of 10 must match the size check against 10 below.
        paramsMap.put("Page_Size", "10");
        // This filters by trade number, and an empty value asks for all orders. Trade_Status is
        // fixed at "0".
        paramsMap.put("tradeno", mBarCode);
        paramsMap.put("Trade_Status", "0");
        paramsMap.put("WareHouse_ID", mWarehouseID);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(paramsMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
                requestParams, new JsonHttpResponseHandler() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // Hides the keyboard and closes the dialog and the pull indicators before
                        // looking at the result.
                        Util.hideInput(mContext,et_barcode);
                        if (!isDestroyed() && mPD_dialog != null
                                && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        lv_instock_order.stopLoadMore();
                        lv_instock_order.stopRefresh();
                        int error_code = response.optInt("error_code");
                        // -2 hands off to LoginOutUtil with mHandler and code 100 and skips the
                        // list update.
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext,mHandler,100,mPD_dialog);
                        }else if (error_code == 0) {//查询成功
                            // Sets the adapter's purchase type to 0 before the rows are set.
                            mInstockOrderAdapter.setPurchaseType(0);
                            String sellback_orders = response.optString("sellback_orders");
                            // When sellback_orders comes back empty, mOrders is emptied and no
                            // sound is played.
                            if (!TextUtils.isEmpty(sellback_orders)){
                                mOrders = JSONArray.parseArray(sellback_orders, ReturnOrder.class);
                                speak(sound_type);
                            } else {
                                mOrders = new ArrayList<>();
                            }
                            // A lookup that finds orders opens the first one and leaves the
                            // visible list as it was.
                            if (mIsNeedFind){ //扫描查询,
                                if (mOrders.size() > 0){ //直接进入第一条单据
                                    ReturnOrder order = mOrders.get(0);
                                    startDetail(order);
                                }
                            }else{
                                // A full page suggests more data. For example, 7 results turn
                                // load-more off, while exactly 10 keep it on, even when that was
                                // the last page.
                                if (mOrders.size() >= 10) { // 有加载更多.
                                    lv_instock_order.setPullLoadEnable(true);
                                } else {
                                    lv_instock_order.setPullLoadEnable(false);
                                }
                                // Page 1 replaces the adapter's rows, and later pages are appended
                                // to them.
                                if (mPageNum == 1) {
                                    mInstockOrderAdapter.setList(mOrders);
                                } else if (mPageNum > 1) {
                                    mInstockOrderAdapter.addAll(mOrders);
                                }
                            }
                        } else if (error_code == 1){//查询失败
                            // Error code 1 plays sound 2 and turns load-more off. It clears the
                            // rows only on page 1, so rows already shown survive a failed later
                            // page. mPageNum is not rolled back here.
                            speak(2);
                            et_barcode.setText("");
                            lv_instock_order.setPullLoadEnable(false);
                            if (mPageNum == 1 && mInstockOrderAdapter != null) {
                                mOrders = new ArrayList<>();
                                mInstockOrderAdapter.setList(mOrders);
                            }
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext,error_info);
                        } else {
                            // Any other code is handled like 1. In lookup mode, it also opens
                            // ReturnStorageActivity with the scanned number as logsticNum, under
                            // request code 99.
                            speak(2);
                            et_barcode.setText("");
                            lv_instock_order.setPullLoadEnable(false);
                            if (mPageNum == 1 && mInstockOrderAdapter != null){
                                mOrders = new ArrayList<>();
                                mInstockOrderAdapter.setList(mOrders);
                            }
                            String error_info = response.optString("error_info");
                            if (mIsNeedFind){
                                CustomToast.showToast(mContext,error_info + ",执行退货预入库！");
                                Intent intent = new Intent(mContext,ReturnStorageActivity.class);
                                intent.putExtra("logsticNum",mBarCode);
                                startActivityForResult(intent,99); //执行退货预入库
                            }else {
                                CustomToast.showToast(mContext, error_info);
                            }
                        }
                        // This is reset after every success branch, including -2, so the next
                        // refresh or load-more is a plain list load.
                        mIsNeedFind = false;
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null
                                && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        et_barcode.setText("");
                        mIsNeedFind = false;
                        lv_instock_order.setPullLoadEnable(false);
                        lv_instock_order.stopLoadMore();
                        lv_instock_order.stopRefresh();
                        if (mPageNum > 1){
                            mPageNum--;
                        }
                        speak(2);
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && mPD_dialog != null
                                && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        et_barcode.setText("");
                        mIsNeedFind = false;
                        lv_instock_order.setPullLoadEnable(false);
                        lv_instock_order.stopLoadMore();
                        lv_instock_order.stopRefresh();
                        if (mPageNum > 1){
                            mPageNum--;
                        }
                        speak(2);
                    }
                });
    }
}

/*
 * Shows a paged list of Inventory orders from the server and opens InventoryJZHWActivity for the
 * order the user picks or scans. Every load goes through getOrderInfo, which posts a list request
 * to the address kept in preferences and handles the reply in its callbacks. The fields mBarCode,
 * mPageNum, mIsNeedFind and mIsRefreshing carry the request mode from the trigger (scan, camera
 * button, pull-to-refresh, load-more, return from detail) to those callbacks. Each response path
 * clears the barcode and the lookup flag. Returning from the detail screen always reloads page 1.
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
import com.df.cloud.adapter.InventoryOrderAdapter;
import com.df.cloud.bean.Inventory;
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

public class InventoryHWListActivity extends BaseActivity {

    private XListView lv_instock_order;
    private Context mContext;
    private List<Inventory> mOrders = new ArrayList<>();
    private InventoryOrderAdapter mInstockOrderAdapter;
    private ProgressDialog mPD_dialog;
    private ImageView iv_camera;
    private ScanEditText et_barcode;
    /**
     * Sent as TradeNO; refresh, return from detail and every response set it to null, so later
     * list requests carry no barcode filter.
     */
    private String mBarCode = "";
    /**
     * One-based page index: load-more raises it before the request, and the failure handlers lower
     * it again when it is above 1.
     */
    private int mPageNum = 1;
    /**
     * True while a pull-to-refresh request is pending; the touch listener swallows list touches
     * until a page-1 response clears it.
     */
    private boolean mIsRefreshing;
    /**
     * Index into the adapter's list, with -1 meaning no selection; typing in the barcode field
     * resets it.
     */
    private int mSelectPosition = -1;
    /**
     * Lookup mode: the request always asks for page 1, and a successful reply opens its first
     * order instead of updating the list.
     */
    private boolean mIsNeedFind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_examine);
        mContext = this;
        initView();
        initTitle();
        Util.setModuleUseNum("货位盘点");
        // First load: page 1 with an empty barcode.
        getOrderInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_instock_order = (XListView) findViewById(R.id.lv_instock_order);
        // Load-more stays off until a successful reply returns at least 10 rows.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(true);
        mInstockOrderAdapter = new InventoryOrderAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        et_barcode.setHint("扫描/选择盘点单");
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBarCode = et_barcode.getText().toString();
                // An empty field sends no request.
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
                // Returns true only when a lookup request is sent for non-empty text.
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
                // Any non-blank text clears the highlighted row in the adapter.
                if (s.toString().trim().length() > 0) {
                    mSelectPosition = -1;
                    mInstockOrderAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });

        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str = et_barcode.getText().toString().trim();
                // Row 0 has no list entry, so row n maps to adapter item n-1; clicks are ignored
                // while the barcode field holds text.
                if (TextUtils.isEmpty(str) && position > 0) {
                    mSelectPosition = position - 1;
                    Inventory selectOrder = mInstockOrderAdapter.getList().get(mSelectPosition);
                    startDetail(selectOrder);
                }
            }
        });

        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh drops any barcode and starts again from page 1.
                mBarCode = null;
                mPageNum = 1;
                mIsRefreshing = true;
                getOrderInfo();
            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request; if it fails, the failure handler rolls
                // it back so the same page is retried.
                mPageNum++;
                getOrderInfo();
            }
        });

        lv_instock_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming touches while refreshing blocks scrolling and clicks until the reply
                // arrives.
                if (mIsRefreshing) {
                    return true;
                }
                return false;
            }
        });
    }

    private void startDetail(Inventory selectOrder) {
        Intent intent = new Intent(mContext, InventoryJZHWActivity.class);
        // The id is turned into a string by concatenating it with an empty string.
        intent.putExtra("order_id", "" + selectOrder.getInventory_id());
        intent.putExtra("order_no", selectOrder.getInventory_no());
        intent.putExtra("warehouse", selectOrder.getWarehouse_name());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores requestCode, resultCode and data and reloads page 1 after any return from the
        // detail screen.
        mBarCode = null;
        mPageNum = 1;
        getOrderInfo();
    }

    private void initTitle() {
        TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        btn_right.setVisibility(View.GONE);
        tv_title.setText("货位盘点");
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This handler and the value 100 are passed to LoginOutUtil.logout; a message with what 100
     * sends the list request again on the main thread.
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        String page = "";
        // A lookup always asks for page 1 whatever mPageNum holds; for list loads, a progress
        // dialog is shown only for page 1, so load-more pages fetch without one.
        if (mIsNeedFind) {
            page = "1";
            mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        } else {
            page = "" + mPageNum;
            if (mPageNum == 1) {
                mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
            }
        }

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.pdpositions.list");
        map.put("TradeNO", mBarCode);
        map.put("Page_No", "" + page);
        // The page size of 10 matches the check that turns on load-more when a reply has at least
        // 10 rows.
        map.put("Page_Size", "10");
        // Warehouse id comes from preferences and is 0 when none is stored.
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String mUrl = PreferenceUtils.getPrefString(mContext, "address", "");
        Util.hideInput(mContext, et_barcode);
        RestClient.post(mUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                Logger.json(response.toString());
                // The refresh flag is cleared only on page 1, the page every refresh requests.
                if (mPageNum == 1 && mIsRefreshing) mIsRefreshing = false;
                // The callback can arrive after the activity is gone; isDestroyed needs API 17,
                // which is why the method is annotated with TargetApi.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // error_code -2 logs the user out, 0 is success, and any other value shows
                // error_info as a toast.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String orderList = response.optString("inventory_list");
                    if (!TextUtils.isEmpty(orderList)) {
                        // The parsed page replaces mOrders; when inventory_list is empty, mOrders
                        // keeps what it held before.
                        mOrders = JSONArray.parseArray(orderList, Inventory.class);
                        speak(0);
                    }

                    if (mIsNeedFind) {
                        if (mOrders.size() > 0) {
                            Inventory selectOrder = mOrders.get(0);
                            startDetail(selectOrder);
                        }
                    } else {
                        // Example: a full page of 10 turns load-more on; a later short page does
                        // not turn it off here.
                        if (mOrders.size() >= 10) {
                            lv_instock_order.setPullLoadEnable(true);
                        }
                        // Page 1 replaces the adapter's rows and later pages append, so page 3
                        // adds rows 21 to 30.
                        if (mPageNum == 1) {
                            mInstockOrderAdapter.setList(mOrders);
                        } else if (mPageNum > 1) {
                            mInstockOrderAdapter.addAll(mOrders);
                        }
                    }
                } else {
                    et_barcode.setText("");
                    lv_instock_order.setPullLoadEnable(false);
                    // Only a failed page-1 list load empties the list; a failed lookup or
                    // load-more keeps the rows already shown.
                    if (!mIsNeedFind) {
                        if (mPageNum == 1) {
                            if (mInstockOrderAdapter != null) {
                                mOrders = new ArrayList<>();
                                mInstockOrderAdapter.setList(mOrders);
                            }
                        }
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                }
                // Reset after every reply so the next request is a plain list load without a
                // barcode.
                et_barcode.setText("");
                mBarCode = null;
                mIsNeedFind = false;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                mIsNeedFind = false;
                mBarCode = null;
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                // Example: load-more raised the page from 2 to 3; the failure brings it back to 2,
                // so the next load-more asks for 3 again.
                if (mPageNum > 1) {
                    mPageNum--;
                }
                if (mPageNum == 1 && mIsRefreshing) mIsRefreshing = false;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // This variant receives a JSON error body and runs the same cleanup as the variant
                // that receives a string body.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                mIsNeedFind = false;
                mBarCode = null;
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                lv_instock_order.stopRefresh();
                if (mPageNum > 1) {
                    mPageNum--;
                }
                if (mPageNum == 1 && mIsRefreshing) mIsRefreshing = false;
            }
        });

    }
}

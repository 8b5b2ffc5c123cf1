/*
 * Shows a paged list of stock-count orders for the configured warehouse and lets the user open
 * one, either by tapping a row or by scanning or typing an order number. Every load goes through
 * getOrderInfo, which posts a list request to the stored server address. Its callbacks then
 * replace or append adapter rows, or, in search mode, jump straight to the detail screen of the
 * first match. mPageNum, mIsNeedFind and mIsRefreshing are shared between the listeners and the
 * callbacks. Search mode always asks for page 1 and is cleared after every response; load-more
 * advances the page and a failure steps it back. onResume reloads from page 1, so coming back from
 * the detail screen refreshes the list.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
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

public class InventoryListActivity extends BaseActivity {
    private LinearLayout ll_goods_panel;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private XListView lv_instock_order;
    private InventoryOrderAdapter mInstockOrderAdapter;
    private List<Inventory> mOrders = new ArrayList<>();
    private Context mContext;
    /**
     * Holds the last text taken from the barcode field; it is sent as the TradeNO filter only
     * while mIsNeedFind is set.
     */
    private String mBarCode = "";

    /**
     * True while a scanned or typed search is pending. It makes getOrderInfo request page 1 with
     * the TradeNO filter, and makes a successful response open the first match instead of filling
     * the list.
     */
    private boolean mIsNeedFind;
    /**
     * 1-based page index used in list mode; onLoadMore increments it and a failed request
     * decrements it again.
     */
    private int mPageNum = 1;
    /**
     * -1 means no row is selected; a row click stores the adapter index (not the list position)
     * here.
     */
    private int mSelectPosition = -1;
    private ProgressDialog mPD_dialog;
    /**
     * Set by onResume and cleared when the first-page response or failure arrives; the touch
     * listener swallows list touches while it is true.
     */
    private boolean mIsRefreshing;

    /**
     * Message 100 re-runs getOrderInfo on the main thread; 100 is also the code handed to
     * LoginOutUtil.logout when the server answers with error -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getOrderInfo();
                    break;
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
        Util.setModuleUseNum("货品盘点");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume restarts from page 1 in refreshing mode, so the list is rebuilt with
        // setList rather than appended to.
        mPageNum = 1;
        mIsRefreshing = true;
        getOrderInfo();
    }

    private void initView() {

        ll_goods_panel = (LinearLayout) findViewById(R.id.ll_goods_panel);
        // The layout's goods panel is hidden because this screen only shows the order list.
        ll_goods_panel.setVisibility(View.GONE);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_instock_order = (XListView) findViewById(R.id.lv_instock_order);
        // Both pull gestures start off; load-more is switched on only after a page comes back with
        // 10 or more rows.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new InventoryOrderAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera icon acts as a search button on the current text; an empty field does
                // nothing.
                mBarCode = et_barcode.getText().toString();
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    mIsNeedFind = true;
                    getOrderInfo();
                    return true;
                } else {
                    return false;
                }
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
                // Any non-blank text clears the row selection, so no order stays highlighted while
                // a search is being entered.
                if (s.toString().trim().length() > 0) {
                    mSelectPosition = -1;
                    mInstockOrderAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });

        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String barcode = et_barcode.getText().toString().trim();
                // Rows open only when the barcode field is empty. Position 0 is not an order, so
                // position 3 maps to adapter index 2.
                if (TextUtils.isEmpty(barcode) && position > 0) {
                    mSelectPosition = position - 1;
                    Inventory inventory = mInstockOrderAdapter.getList().get(mSelectPosition);
                    startDetail(inventory);
                }
            }
        });

        lv_instock_order.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Asks for the next page; on success the rows are appended, and on failure
                // mPageNum is stepped back so the same page is retried.
                mPageNum++;
                getOrderInfo();
            }
        });

        lv_instock_order.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean intercept;
                // Returning true consumes the touch, so the list ignores taps and scrolls until
                // the first page has loaded.
                if (mIsRefreshing) {
                    intercept = true;
                } else {
                    intercept = false;
                }
                return intercept;
            }
        });
    }

    private void startDetail(Inventory inventory) {
        Intent detail = new Intent(mContext, InventoryDetailActivity.class);
        detail.putExtra("order_id", inventory.getInventory_id());
        detail.putExtra("order_no", inventory.getInventory_no());
        detail.putExtra("warehouse", inventory.getWarehouse_name());
        startActivity(detail);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK reply to request 1001 puts the returned barcode into the field and moves the
        // cursor to its end.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarCode = data.getStringExtra("barcode");
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
        }
    }

    private void initTitle() {
        TextView tv_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_btn_right.setVisibility(View.GONE);
        tv_title.setText("货品盘点");

        tv_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds and posts one list request. Search mode asks for page 1 filtered by mBarCode, and
     * list mode asks for mPageNum with a blank filter. The JSON callbacks then update the adapter
     * or open a detail screen. TargetApi 17 covers the isDestroyed calls in the callbacks.
     */
    @TargetApi(17)
    private void getOrderInfo() {

        String pageNo;
        // Search mode shows a non-cancelable dialog. List mode shows a cancelable one only for
        // page 1, because later pages use the list footer, which stopLoadMore closes.
        if (mIsNeedFind) {
            mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
            pageNo = "1";
        } else {
            pageNo = mPageNum + "";
            if (mPageNum == 1) {
                mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
            }
        }
        HashMap paramsMap = HttpUtil.getBasicMap(mContext);
        paramsMap.put("method", "wdgj.pda.inventory.list");
        paramsMap.put("Page_No",pageNo + "");
        paramsMap.put("Page_Size","10");
        paramsMap.put("TradeNO", mIsNeedFind ? mBarCode : "");
        // The warehouse id comes from preferences and defaults to 0 when none was saved.
        paramsMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(paramsMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                lv_instock_order.stopLoadMore();
                Logger.json(response.toString());
                // A first-page answer ends the refreshing state and unblocks touches on the list.
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
                // The dialog is cancelled only if the activity still exists and the dialog is
                // still up, since the response can arrive after the screen is gone.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                // Error -2 leads to LoginOutUtil.logout with this handler and code 100; the
                // handler re-runs getOrderInfo when it receives that message.
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 0) {
                    String inventory_list = response.optString("inventory_list");
                    if (!TextUtils.isEmpty(inventory_list)) {
                        // mOrders is replaced by the parsed page rather than merged; merging
                        // across pages is left to the adapter through setList or addAll.
                        mOrders = JSONArray.parseArray(inventory_list, Inventory.class);
                        speak(0);
                    }

                    // In search mode the adapter is left untouched and the first returned order is
                    // opened directly; an empty result opens nothing.
                    if (mIsNeedFind) {
                        if (mOrders.size() > 0) {
                            Inventory inventory = mOrders.get(0);
                            startDetail(inventory);
                        }
                    } else {
                        // A full page of 10 rows suggests more may follow, so pull-to-load is
                        // enabled. For example, 10 rows enables it and 7 rows leaves it as it was.
                        if (mOrders.size() >= 10) {
                            lv_instock_order.setPullLoadEnable(true);
                        }
                        // Page 1 replaces the adapter contents; any later page appends to them.
                        if (mPageNum == 1) {
                            mInstockOrderAdapter.setList(mOrders);
                        } else if (mPageNum > 1) {
                            mInstockOrderAdapter.addAll(mOrders);
                        }
                    }
                } else {
                    // Any other error code clears the field, stops load-more, empties the list if
                    // on page 1, shows error_info and plays sound 2.
                    et_barcode.setText("");
                    lv_instock_order.setPullLoadEnable(false);
                    if (mPageNum == 1 && mInstockOrderAdapter != null) {
                        mOrders = new ArrayList<>();
                        mInstockOrderAdapter.setList(mOrders);
                    }
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    speak(2);
                }
                // Search mode lasts for one response only, whatever its outcome.
                mIsNeedFind = false;
            }

            @Override
            @TargetApi(17)
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                mIsNeedFind = false;
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                // Undoes the increment from onLoadMore. For example, if page 3 fails, mPageNum
                // returns to 2, and the next load-more asks for page 3 again.
                if (mPageNum > 1) {
                    mPageNum--;
                }
                speak(2);
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                super.onFailure(statusCode, headers, responseBody, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_barcode.setText("");
                mIsNeedFind = false;
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
                if (mPageNum > 1) {
                    mPageNum--;
                }
                speak(2);
                if (mPageNum == 1) {
                    if (mIsRefreshing) {
                        mIsRefreshing = false;
                    }
                }
            }
        });
    }

}

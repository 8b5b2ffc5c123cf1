/*
 * Lets the user pick a warehouse from a list fetched from the server, stores the choice in
 * preferences and then opens the main screen. onCreate calls getWarehouseInfo, which preselects a
 * warehouse and shows its name in tv_warehouse. Tapping the panel opens a searchable dropdown
 * whose item clicks overwrite mWarehouseID and mWarehouseName. Confirming saves both values,
 * starts the next screen and calls getPreciseHW, whose reply sets "Precise_open" before the
 * activity finishes. On error code -2, LoginOutUtil is passed mHandler and code 100, and mHandler
 * reruns the list request when it gets message 100.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.bean.Warehouse;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WarehouseSelectActivity extends BaseActivity {

    private Context mContext;
    private ProgressDialog dialog;
    private TextView tv_warehouse;
    private LinearLayout ll_warehouse, ll_warehouse_panel;
    private Button btn_confirm;
    private SpinerPopWindow mSpinerPopWindow;
    private WarehouseAdapter mWarehouseAdapter;
    private List<Warehouse> mWarehouse_infos = new ArrayList<>();
    private List<Warehouse> searcheWarehouseList = new ArrayList<>();
    /**
     * Id of the chosen warehouse. It stays 0 until a fetch or a dropdown click sets it, and the
     * confirm button treats 0 or less as "nothing selected".
     */
    private int mWarehouseID;
    private String mWarehouseName;
    /**
     * Runs on the main thread. Message 100 repeats getWarehouseInfo; this is the handler and code
     * given to LoginOutUtil when the server asks for a new login.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getWarehouseInfo();
            }
        }
    };
    /**
     * Becomes true only when the server answers with an error code other than 0 or -2; HTTP
     * failures leave it false. Each new fetch resets it. While it is true, the title back button
     * opens LoginActivity first.
     */
    private boolean getWarehouseInfoFailed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_warehouse);
        mContext = this;
        initView();
        initTitle();
        getWarehouseInfo();

        isCanShowFloatBall = false;
    }

    private void initView() {
        tv_warehouse = (TextView) findViewById(R.id.tv_warehouse);
        ll_warehouse = (LinearLayout) findViewById(R.id.ll_warehouse);
        ll_warehouse_panel = (LinearLayout) findViewById(R.id.ll_warehouse_panel);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        ll_warehouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpinWindow();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the list came back empty or the fetch failed, the id is still 0, so only the
                // toast is shown and nothing is saved.
                if (mWarehouseID > 0) {
                    PreferenceUtils.setPrefInt(mContext, "warehouseid", mWarehouseID);
                    PreferenceUtils.setPrefString(mContext, "warehousename", mWarehouseName);
                    // The preference defaults to true, so MainActivity opens unless
                    // "main_page_big" was explicitly stored as false.
                    Intent intent = PreferenceUtils.getPrefBoolean(mContext, "main_page_big", true) ? new Intent(mContext, MainActivity.class) : new Intent(mContext, FullFunctionActivity.class);
                    startActivity(intent);
                    // getPreciseHW reads the warehouse id back from preferences, so it must run
                    // after the setPrefInt above. This activity finishes in that request's
                    // callbacks, not here.
                    getPreciseHW();
                } else {
                    CustomToast.showToast(mContext, R.string.please_select_warehouse);
                }
            }
        });
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText(R.string.select_warehouse);
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getWarehouseInfoFailed) {
                    startActivity(new Intent(mContext, LoginActivity.class));
                }
                // Builds a back key press by hand so the title button takes the same onKeyDown
                // path as the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    /**
     * 获取仓库列表
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWarehouseInfo() {
        getWarehouseInfoFailed = false;
        // A new dialog replaces the field on each call; the callbacks below cancel whatever the
        // field holds when they run.
        dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        String loginName = PreferenceUtils.getPrefString(mContext, "loginname", "");
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.erp.warehouse.detail");
        params.put("login_name", loginName);
        params.put("SearchType", "1");

        RequestParams paras = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), paras,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // isDestroyed needs API 17, hence the TargetApi note. The check keeps the
                        // dialog from being touched after the activity is gone.
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int errorCode = response.optInt("error_code");
                        //呼叫重新登陆
                        if (errorCode == -2) {
                            // Returning here leaves the list and the selection as they were; the
                            // handler reruns this request once message 100 arrives.
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                            return;
                        }
                        if (errorCode == 0) {
                            //成功
                            String warehouseDetails = response.optString("warehouse_details");
                            if (!TextUtils.isEmpty(warehouseDetails)) {
                                // Replaces the list reference. The dropdown adapter is built from
                                // this field each time it opens, so later openings see the new
                                // list.
                                mWarehouse_infos = JSONArray.parseArray(warehouseDetails, Warehouse.class);
                                String warehousename = PreferenceUtils.getPrefString(mContext, "warehousename", "");
                                // The saved name is reused only when it is non-empty and equals
                                // the name of a listed warehouse. Otherwise the first
                                // warehouse is taken.
                                if (!TextUtils.isEmpty(warehousename) && isListedWarehouseName(warehousename)) {
                                    mWarehouseName = warehousename;
                                    // The id comes from preferences, not from the list entry whose
                                    // name matched.
                                    mWarehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
                                } else if (mWarehouse_infos != null && !mWarehouse_infos.isEmpty()) {
                                    mWarehouseName = mWarehouse_infos.get(0).getWarehouse_name();
                                    mWarehouseID = mWarehouse_infos.get(0).getWarehouse_id();
                                    PreferenceUtils.setPrefInt(mContext, "warehouseid", mWarehouseID);
                                    PreferenceUtils.setPrefString(mContext, "warehousename", mWarehouseName);
                                }
                                // If the list is empty and no saved name matched, the name shown
                                // is whatever the field held before.
                                tv_warehouse.setText(mWarehouseName);
                            }
                        } else {
                            // Only server-reported errors reach here; the HTTP failure callbacks
                            // below only close the dialog.
                            getWarehouseInfoFailed = true;
                            PreferenceUtils.setPrefBoolean(mContext, "changeName", true);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    }
                });
    }

    /**
     * Exact, case-sensitive linear search by name; a null list gives false.
     */
    private boolean isListedWarehouseName(String name) {
        if (mWarehouse_infos == null) {
            return false;
        }
        for (Warehouse warehouse : mWarehouse_infos) {
            if (name.equals(warehouse.getWarehouse_name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters the dropdown as the user types, matching the filter anywhere in the warehouse name
     * without regard to case.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the popup's edit box, not s. An empty filter restores the full list. Example:
            // "ab" matches "Main AB Store", because both sides are compared in upper case.
            String filter = mSpinerPopWindow.getEditView().getText().toString();
            if (TextUtils.isEmpty(filter)) {
                mWarehouseAdapter.setList(mWarehouse_infos);
            } else {
                // The same list object is reused for every search and handed to the adapter, so it
                // is cleared before each refill.
                searcheWarehouseList.clear();
                //这里需要进行要搜索的字符串与实体bean中参数的bean逐个匹配，有一个匹配成功则将该个item数据加入显示列表
                for (Warehouse aWarehouse_infos : mWarehouse_infos) {
                    if (aWarehouse_infos.getWarehouse_name().toUpperCase().contains(filter.toUpperCase())) {
                        searcheWarehouseList.add(aWarehouse_infos);
                    }
                }
                mWarehouseAdapter.setList(searcheWarehouseList);
            }
            mWarehouseAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    //显示popupwindow
    private void showSpinWindow() {
        // A new popup and adapter are built on every tap, so a previous filter is not kept and the
        // full list shows again.
        mSpinerPopWindow = new SpinerPopWindow(mContext, true);
        mWarehouseAdapter = new WarehouseAdapter(mContext, mWarehouse_infos);
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                mSpinerPopWindow.dismiss();
                // Indexes the adapter's current list, which may be the filtered one, so pos points
                // to the entry the user actually saw.
                Warehouse warehouse = mWarehouseAdapter.getList().get(pos);
                mWarehouseID = warehouse.getWarehouse_id();
                mWarehouseName = warehouse.getWarehouse_name();
                // The choice exists only in these fields until confirm writes it to preferences.
                tv_warehouse.setText(mWarehouseName);
            }
        });
        mSpinerPopWindow.getEditView().addTextChangedListener(textWatcher);
        mSpinerPopWindow.setAdapter(mWarehouseAdapter);
        // The panel must already be laid out; before layout getWidth returns 0.
        final int width = ll_warehouse_panel.getWidth();
        mSpinerPopWindow.setWidth(width);
        mSpinerPopWindow.showAsDropDown(ll_warehouse_panel);
    }

    /**
     * 获取是否精准货位
     */
    private void getPreciseHW() {
        HashMap<String, String> params;
        RequestParams paras;
        params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.bforcepositionstock.query");
        // Sends the id just saved by the confirm handler, read back from preferences; the default
        // is 0.
        params.put("WareHouse_ID", String.valueOf(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)));

        paras = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), paras,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        int errorCode = response.optInt("error_code");
                        if (errorCode == 0) {
                            //成功
                            String errorInfo = response.optString("error_info");
                            // Only the exact string "1" turns the flag on. "0", an empty value or
                            // any other text stores false.
                            if (!TextUtils.isEmpty(errorInfo) && errorInfo.equals("1")) {
                                //精准货位打开
                                PreferenceUtils.setPrefBoolean(mContext, "Precise_open", true);
                            } else {
                                //异常或0 精准货位关闭
                                PreferenceUtils.setPrefBoolean(mContext, "Precise_open", false);
                            }
                        } else {
                            // On a server error the toast is shown and "Precise_open" keeps its
                            // earlier value.
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                        // The activity finishes whatever the outcome, so the screen started by
                        // confirm remains.
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        finish();
                    }
                });
    }

}

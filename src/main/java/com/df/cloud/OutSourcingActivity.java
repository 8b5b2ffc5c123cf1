/*
 * Runs the outsourcing-document print screen: the user picks a warehouse, scans an original order
 * number, and the activity asks the server for that order and then starts a print for it. The
 * first order's ID goes to VerifyPrintingRepeat, which asks whether it was already printed and
 * either prints at once or opens a reprint dialog that may demand a password. The warehouse list
 * is fetched at start-up, and the chosen warehouse's ID and name are kept in fields and in
 * preferences. getOrderInfo refuses to run until a warehouse name is set. When a request reports
 * error -2, LoginOutUtil.logout receives mHandler and a message code, and the handler maps that
 * code back to the call to retry.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.bean.OrderBean;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PrinterPasswordBean;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OutSourcingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Points at this activity; the network callbacks and popups use it as their Context.
     */
    private Activity mContext;
    /**
     * Last scanned or typed text; getOrderInfo clears the input field but reads this value, so a
     * retry from mHandler (code 200) can reuse it.
     */
    private String mBarCode;
    private ScanEditText et_barcode;
    private TextView tv_OrderNO;
    private ImageView iv_camera;
    private XListView lv_goods;
    /**
     * Progress dialog for the order query; onDestroy sets it to null, so callbacks that arrive
     * later skip the cancel.
     */
    private ProgressDialog mPD_dialog;
    /**
     * Handles the retry codes passed to LoginOutUtil.logout: 200 reruns the order query with the
     * current mBarCode, 100 reloads warehouses without the dropdown, and 101 reloads them and
     * opens the dropdown.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                getOrderInfo();
            } else if (msg.what == 100 || msg.what == 101) {
                getWarehouseInfo(msg.what == 101);
            }
        }
    };

    /**
     * Selected warehouse ID, sent with each order query; it is saved under "out_warehouse_ID"
     * whenever the selection changes.
     */
    private int mWarehouseID;
    /**
     * Selected warehouse name; while it is empty, getOrderInfo stops with a toast, so a warehouse
     * must be loaded or picked first.
     */
    private String mWarehouseName;
    /**
     * Warehouse selection dialog, built lazily once by showMyDialog() and reused on each later
     * open.
     */
    private Dialog thisDialog;
    private LinearLayout ll_warehouse_panel;
    private TextView tv_warehouse;
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Warehouses from the last successful load, replaced as a whole on each load; while it is
     * empty, tapping the panel fetches the list again instead of opening the dropdown.
     */
    private List<Warehouse> mWarehouse_infos = new ArrayList<Warehouse>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_sourcing);
        mContext = this;
        InitTitle();
        InitView();
        // Loads warehouses without opening the dropdown, so a saved or default warehouse is
        // selected before the first scan.
        getWarehouseInfo(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Wires the scan field and camera icon; both read the current text and start an order query
     * only when it is not empty.
     */
    public void InitView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        et_barcode.setHint("扫描原始单号");
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        lv_goods = (XListView) findViewById(R.id.lv_goods);
        // The goods list starts hidden, and nothing in this activity fills or shows it.
        lv_goods.setVisibility(View.GONE);
        iv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The camera icon works as a manual submit for text typed into the field.
                mBarCode = et_barcode.getText().toString();
                if (!TextUtils.isEmpty(mBarCode))
                    getOrderInfo();
            }
        });
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                if (!TextUtils.isEmpty(mBarCode))
                    getOrderInfo();
                return false;
            }
        });
    }

    /**
     * Empties the scan field and gives it focus, so the next scan lands there.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes the mPD_dialog null checks in pending callbacks skip the
        // cancel.
        mPD_dialog = null;
    }

    /**
     * The API level 17 target matches the isDestroyed() calls in the callbacks. The method queries
     * the order for mBarCode in the selected warehouse and hands the first order's ID to the
     * reprint check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // The field is emptied before the request, so the code stays only in mBarCode.
        et_barcode.setText("");
        if (TextUtils.isEmpty(mWarehouseName)) {
            CustomToast.showToast(mContext, "请先选择仓库");
            return;
        }
        mPD_dialog = DialogUtil.showProgressDialog(mContext,
                R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.outsourcing.query");
        params.put("TradeNO2", mBarCode);
        // The ID goes out as a decimal string, so for example 12 becomes "12".
        params.put("WareHouse_ID", mWarehouseID + "");
        RequestParams req = HttpUtil.getMapToRequestParams(params);
        // The server address comes from the "address" preference, with an empty string as the
        // default.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
                req, new JsonHttpResponseHandler() {
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // The dialog is cancelled only if the activity still exists and the dialog
                        // is showing, so a late response does not touch a closed window.
                        if (!isDestroyed() && mPD_dialog != null
                                && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        System.out.print(response);
                        if (error_code == -2) {
                            // Code 200 makes the handler call getOrderInfo again after re-login.
                            LoginOutUtil.logout(mContext, mHandler, 200,
                                    mPD_dialog);
                        } else if (error_code == 0) {
                            // An empty "orders" value, an empty array, or a first order with no ID
                            // leads to no print, only the field reset below.
                            String ordersStr = response.optString("orders");
                            if (!TextUtils.isEmpty(ordersStr)) {
                                List<OrderBean> ordersList = JSONArray
                                        .parseArray(ordersStr, OrderBean.class);
                                if (ordersList.size() > 0) {
                                    if (!TextUtils.isEmpty(ordersList.get(0).getOrderID())) {
                                        dialogFlag = true;
                                        tv_OrderNO.setVisibility(View.VISIBLE);
                                        // Search type "3", print type 3 and order type 1 are
                                        // always passed here, so the reprint check compares the
                                        // server flag with order type 1.
                                        VerifyPrintingRepeat(ordersList.get(0).getOrderID(),
                                                "3",
                                                3,
                                                1);

                                        clear();
                                    }
                                }
                            }
                        } else {
                            String errorInfo = response.optString("error_info");
                            speak(2);
                            CustomToast.showToast(mContext, errorInfo);
                        }
                        // Every success path ends here, so the field is empty and focused whatever
                        // the server returned.
                        clear();
                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        if (!isDestroyed() && mPD_dialog != null
                                && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        // Transport and parse failures show no toast, only speak(2) and a field
                        // reset.
                        speak(2);
                        clear();
                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (!isDestroyed() && mPD_dialog != null
                                && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        speak(2);
                        clear();
                    }
                });
    }


    //----------------------------------------------------------打印----------------------------------------------------
    private PostPlayPrintBean printOrderBean;
    /**
     * Whether the reprint dialog requires a password; showMyDialog(String) sets it again on each
     * call.
     */
    private boolean printInputPassword;
    private ScanEditText et_print_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    private Dialog printDialog;
    /**
     * Reprint passwords from the server: index 0 is checked for order type 1, index 1 for order
     * type 2, and type 3 accepts either.
     */
    private List<PrinterPasswordBean> printerpasswordBeans;

    /**
     * 验证是否重复打印
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String tradeId, String searchType,
                                      final int printType, final int orderType) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
                "获取打印信息中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.wellen.isprint");
        params.put("SearchType", searchType);
        params.put("tradeno", tradeId);
        RequestParams req = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""),
                req, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Created before any branch, so the reprint dialog always works on the
                        // order from this response.
                        printOrderBean = new PostPlayPrintBean(tradeId, printType, orderType);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int errorCode = response.optInt("error_code");
                        if (errorCode == -2) {
                            LoginOutUtil
                                    .logout(mContext, mHandler, 100, dialog);
                        } else if (errorCode == 1) {
                            String datalist = response.optString("datalist");
                            String errorInfo = response
                                    .optString("error_info");
                            // 已打印标记与单据类型一致时直接打印，否则弹出重复打印确认框
                            if (errorInfo.equals("1") && orderType == 1
                                    || errorInfo.equals("2") && orderType == 2) {
                                Util.getInstance().print(tradeId, printType, orderType);
                            } else {
                                showMyDialog(datalist);
                            }
                        } else if (errorCode == -1) {
                            speak(2);
                            String errorInfo = response
                                    .optString("error_info");
                            CustomToast.showToast(mContext, errorInfo);
                        } else {
                            // Any other code prints straight away with the arguments of this call.
                            Util.getInstance().print(tradeId, printType, orderType);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        // On failure nothing is printed; only the progress dialog is closed and
                        // speak(2) runs.
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String datalist) {
        printInputPassword = true;
        printerpasswordBeans = JSON.parseArray(datalist, PrinterPasswordBean.class);
        // No password is needed when the list is null, when both passwords are empty, or when the
        // password for the current order type is empty. For example, order type 1 with values ["",
        // "x"] prints without a password.
        if (printerpasswordBeans == null || TextUtils.isEmpty(printerpasswordBeans.get(0).getValue()) && TextUtils.isEmpty(printerpasswordBeans.get(1).getValue())
                || printOrderBean != null && printOrderBean.getOrderType() == 1 && TextUtils.isEmpty(printerpasswordBeans.get(0).getValue())
                || printOrderBean != null && printOrderBean.getOrderType() == 2 && TextUtils.isEmpty(printerpasswordBeans.get(1).getValue())) {
            printInputPassword = false;
        }
        // Built only once; the click handlers read printInputPassword, printOrderBean and
        // printerpasswordBeans when clicked, so the reused dialog acts on the newest order.
        if (printDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(
                    R.layout.dialog_bind_van, null);
            et_print_barcode = (ScanEditText) dialogView.findViewById(R.id.et_barcode);
            // Masks the typed password.
            et_print_barcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            TextView tv_wave_code = (TextView) dialogView.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = (LinearLayout) dialogView.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_wave_code.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            dialogView.findViewById(R.id.tv_cancle).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            printDialog.dismiss();
                        }
                    });
            dialogView.findViewById(R.id.tv_sure).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean printFlag = true;
                            // If no password is required, confirming prints at once.
                            if (printInputPassword) {
                                String barcode = et_print_barcode.getText().toString();
                                if (TextUtils.isEmpty(barcode)) {
                                    CustomToast.showToast(mContext, "请输入重复打印密码");
                                    return;
                                } else {
                                    // The empty branches accept the password: type 1 must match
                                    // index 0, type 2 must match index 1, and type 3 may match
                                    // either. Any other input shows an error and keeps the dialog
                                    // open.
                                    if (printOrderBean != null && printOrderBean.getOrderType() == 1 && barcode.equals(printerpasswordBeans.get(0).getValue())) {
                                    } else if (printOrderBean != null && printOrderBean.getOrderType() == 2 && barcode.equals(printerpasswordBeans.get(1).getValue())) {
                                    } else if (printOrderBean != null && printOrderBean.getOrderType() == 3 && (barcode.equals(printerpasswordBeans.get(0).getValue())
                                            || barcode.equals(printerpasswordBeans.get(1).getValue()))) {
                                    } else {
                                        printFlag = false;
                                        CustomToast.showToast(mContext, "密码错误!");
                                        speak(2);
                                    }
                                }
                            }
                            // The field is cleared after each attempt, right or wrong, so a wrong
                            // password has to be typed again.
                            et_print_barcode.setText("");
                            if (printFlag) {
                                printDialog.dismiss();
                                // The print uses the values held in printOrderBean, the order from
                                // the latest isprint response.
                                Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(), printOrderBean.getOrderType());
                            }

                        }
                    });
            builder.setView(dialogView);
            printDialog = builder.create();
        }
        // The password panel is shown only when a password is required; otherwise the dialog is
        // only a reprint confirmation.
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        // The dialog is shown only if the activity still exists.
        if (!isDestroyed()) {
            printDialog.show();
        }
    }
    //----------------------------------------------------------打印----------------------------------------------------

    public void InitTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        top_btn_right.setText("选择仓库");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMyDialog();
            }
        });
        top_title.setText("委外单据打印");
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                finish();
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                thisDialog.cancel();
                break;
            case R.id.tv_sure:
                thisDialog.cancel();
                break;
        }
    }

    /**
     * Builds a new dropdown on each call, sized to the warehouse panel's width and anchored below
     * it. Picking an entry updates the fields, the dialog label and the saved preferences right
     * away.
     */
    private void showSpinWindow() {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        final WarehouseAdapter mWarehouseAdapter = new WarehouseAdapter(mContext, mWarehouse_infos);
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                // The adapter wraps mWarehouse_infos as it was when this dropdown was built.
                Warehouse warehouse = mWarehouseAdapter.getList().get(position);
                mWarehouseID = warehouse.getWarehouse_id();
                mWarehouseName = warehouse.getWarehouse_name();
                // tv_warehouse belongs to the warehouse dialog; this path is reached only from
                // that dialog's panel, so the view exists by then.
                tv_warehouse.setText(mWarehouseName);
                PreferenceUtils.setPrefInt(mContext, "out_warehouse_ID", mWarehouseID);
                PreferenceUtils.setPrefString(mContext, "out_warehouse_NAME", mWarehouseName);
            }
        });
        mSpinerPopWindow.setAdapter(mWarehouseAdapter);
        mSpinerPopWindow.setWidth(ll_warehouse_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_warehouse_panel);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWarehouseInfo(final boolean showSpin) {
        // A local progress dialog, so each call cancels only its own.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage("加载中...");
        dialog.show();
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.erp.warehouse.detail");
        params.put("login_name", loginname);
        params.put("SearchType", "2");
        RequestParams req = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), req, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && dialog.isShowing())
                    dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // The retry code keeps the dropdown request: 101 reopens it after re-login and
                    // 100 does not.
                    LoginOutUtil.logout(mContext, mHandler, showSpin ? 101 : 100, dialog);
                } else if (error_code == 0) {
                    String orders = response.optString("warehouse_details");
                    if (!TextUtils.isEmpty(orders)) {
                        mWarehouse_infos = JSONArray.parseArray(orders, Warehouse.class);
                        // The saved selection is kept only if its name appears in the new list;
                        // otherwise the first warehouse is chosen and saved. For example, saved
                        // "A" with list [B, C] selects B. With an empty list, the earlier
                        // selection stays.
                        String preWarehouseName = PreferenceUtils.getPrefString(mContext, "out_warehouse_NAME", "");
                        boolean listed = false;
                        for (Warehouse warehouse : mWarehouse_infos) {
                            listed |= preWarehouseName.equals(warehouse.getWarehouse_name());
                        }
                        if (listed && !TextUtils.isEmpty(preWarehouseName)) {
                            mWarehouseName = preWarehouseName;
                            // The ID comes from preferences, not from the matching list entry; a
                            // missing preference gives 0.
                            mWarehouseID = PreferenceUtils.getPrefInt(mContext, "out_warehouse_ID", 0);
                        } else if (mWarehouse_infos.size() > 0) {
                            mWarehouseName = mWarehouse_infos.get(0).getWarehouse_name();
                            mWarehouseID = mWarehouse_infos.get(0).getWarehouse_id();
                            PreferenceUtils.setPrefInt(mContext, "out_warehouse_ID", mWarehouseID);
                            PreferenceUtils.setPrefString(mContext, "out_warehouse_NAME", mWarehouseName);
                        }
                        // The dropdown opens only when the load came from a panel tap or a 101
                        // retry, and only when the response held a warehouse list.
                        if (showSpin) showSpinWindow();
                    }
                } else {
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failures only close the progress dialog; this variant does not call speak(2),
                // while the string variant below does.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog.isShowing())
                    dialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog.isShowing())
                    dialog.cancel();
                speak(2);
            }
        });
    }


    /**
     * Builds the warehouse dialog on first use and wires its buttons to onClick. On each open it
     * shows the current warehouse name.
     */
    private void showMyDialog() {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_warehouse_select, null);
            ll_warehouse_panel = (LinearLayout) dialogView.findViewById(R.id.ll_warehouse_panel);
            tv_warehouse = (TextView) dialogView.findViewById(R.id.tv_warehouse);
            dialogView.findViewById(R.id.tv_cancle).setOnClickListener(this);
            dialogView.findViewById(R.id.tv_sure).setOnClickListener(this);
            ll_warehouse_panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no warehouses loaded yet, a tap fetches them and opens the dropdown
                    // after loading; otherwise it opens right away.
                    if (mWarehouse_infos.size() < 1) {
                        getWarehouseInfo(true);
                    } else {
                        showSpinWindow();
                    }
                }
            });
            builder.setView(dialogView);
            thisDialog = builder.create();
        }
        tv_warehouse.setText(mWarehouseName);
        thisDialog.show();
    }
}

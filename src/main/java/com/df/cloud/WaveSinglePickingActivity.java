/*
 * Shows the goods summary of one picking wave and is the entry point for picking it, binding a
 * picking cart, printing its orders and reviewing lacking goods. onCreate reads the wave from the
 * launching intent and calls getAllOrderid, which reads the cached single_no column on a worker
 * thread and posts message 99 to mHandler. The handler either shows the LitePal rows cached for
 * waveno or loads goods_list from the server through getOrderInfo; for waves whose status is not
 * "2" it first calls delWaveFreezedOrder. Picking persists mOrders to the local table and hands
 * the list to WaveSingleActivity or WaveSingleBloothActivity, then closes this screen. Printing
 * runs getPrinterInfo, then VerifyPrintingRepeat, then Util's print, with isCheckPrint guarding
 * against overlapping requests and connectNewIp deferring the print until the printer connection
 * is switched.
 */
package com.df.cloud;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SingleAdapter;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DataHolder;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.OnClickUtils;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * 波次单拣汇总
 */

public class WaveSinglePickingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static flag shared with other screens; onDestroy resets it to false, and nothing in this
     * class sets it to true.
     */
    public static boolean waveFlag;
    private Context mContext;
    private TextView tv_list;
    private TextView tv_right;
    private TextView tv_sort;
    private TextView tv_logstic;
    private TextView tv_passageways;
    private TextView tv_single_hp;
    private TextView tv_waveschemaname;
    private ImageView iv_pickcar;
    private Button btn_pick;
    private XListView lv_instock_order;
    /**
     * Wave status string from the intent. "0" and "1" allow picking, "2" marks an already picked
     * wave (print asks for confirmation, exit needs none), and getOrderInfo sets it to null when
     * the server returns no goods.
     */
    private String wavestatus;
    /**
     * Order count of the wave, defaulting to 0. It is appended to the logistics line and compared
     * with the blooth_car_columns preference before the label-cart flow is started.
     */
    private int tradeNum;
    private String passageways;
    private String wellentype;
    private String goods_name;
    private String waveschemaname;
    private ProgressDialog bloothConnectDialog;

    private ProgressDialog mPD_dialog;
    public ProgressDialog updateDialog;
    private PopupWindow mPopupWindow;
    private String waveid;
    private String waveno;
    private String logstic;
    /**
     * Goods rows on screen. The reference is replaced by the handler (rows from the database) and
     * by getOrderInfo (rows parsed from JSON). It is reversed in place by the sort action, and
     * every replacement is pushed to the adapter with setList.
     */
    private List<SingleGoods> mOrders = new ArrayList<>();
    private SingleAdapter mInstockOrderAdapter;
    /**
     * Index into mOrders, not a list position. XListView puts a header at position 0, so list
     * position 3 is stored here as index 2.
     */
    private int mSelectPosition = -1;
    private String picname;
    private String picurl;
    /**
     * From the Precise_open preference; decides whether one-key picking confirms by trade IDs
     * (newUpPickNum) or just sets the wave status (UpdateWiveStatus).
     */
    private boolean preciseFlag;
    /**
     * Message code given to LoginOutUtil after an expired session (error_code -2); mHandler
     * reloads the wave with getOrderInfo when it receives it.
     */
    private static final int RELOGIN = 100;
    /**
     * Flag returned by the wellendetail query. When it is nonzero and the status is not "0", the
     * bottom button shows lacking goods instead of starting to pick.
     */
    private int ismarked;
    /**
     * Persisted in the positionRemarkToName preference, toggled from the overflow menu and passed
     * to WaveSingleActivity as an extra.
     */
    private boolean positionRemarkToName;

    private Dialog thisDialog;
    private Dialog lackGoodsLayoutDialog;
    private TextView tv_lack_goods;
    private GridView gv_goodsLayout;
    private SingleWindowAdapter lackGoodsWindowAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are read in a set order: printPattern must be set before InitTitle compares it,
        // and InitView must create the adapter before getAllOrderid's message can reach mHandler.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_singlepicking);
        mContext = this;
        printPattern = PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "按时机自动打单");
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        // All wave data comes from intent extras; tradeNum defaults to 0 and each string extra may
        // be null when the caller leaves it out.
        waveid = getIntent().getStringExtra("waveID");
        waveno = getIntent().getStringExtra("waveNo");
        wavestatus = getIntent().getStringExtra("wavestatus");
        logstic = getIntent().getStringExtra("logstic");
        wellentype = getIntent().getStringExtra("wellentype");
        tradeNum = getIntent().getIntExtra("tradeNum", 0);
        passageways = getIntent().getStringExtra("passageways");
        waveschemaname = getIntent().getStringExtra("waveschemaname");
        positionRemarkToName = PreferenceUtils.getPrefBoolean(mContext, "positionRemarkToName",
                false);
        dialogFlag = true;
        InitTitle();
        InitView();
        getAllOrderid();
        // With a non-default print pattern and an unfinished wave, the scan-to-print dialog opens
        // immediately; the default pattern leaves printing to the print icon, which InitTitle
        // hides in that case.
        if (wavestatus != null && !wavestatus.equals("2")
                && !printPattern.equals("按时机自动打单")) {
            showPrintDialogs();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the intent that launched the activity is checked; when it carries
        // singleintent_isfinished=true the screen shows the completion toast for
        // singleintent_order_no and closes without loading anything else.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("singleintent_isfinished", false)) {
                String order_no = getIntent().getStringExtra("singleintent_order_no");
                tv_list.setVisibility(View.VISIBLE);
                CustomToast.showToast(mContext, "波次号 " + order_no + " 的配货已完成");
                finish();
            }
        }
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 99:
                    // Holds every single_no value read from the singlegoods table, one per row, so
                    // one wave appears many times and the list may be empty after a read error.
                    List<String> mOnlyList = (List<String>) msg.obj;
                    // The wave is already cached locally, so its rows are read back instead of
                    // being fetched again.
                    if (mOnlyList != null && mOnlyList.size() > 0 && mOnlyList.contains(waveno)) {
                        List<SingleGoods> isEnoughlist = new ArrayList<>();
                        mOrders = DataSupport.where("single_no = ? ", waveno).find(SingleGoods.class);
                        for (SingleGoods mPickingOrder : mOrders) {
                            // Rows whose downcount is negative are left out of the display; a row
                            // with downcount -1 is removed while one with 0 stays.
                            if (mPickingOrder.getGoods_downcount() < 0) {
                                isEnoughlist.add(mPickingOrder);
                            }
                        }
                        tv_list.setText("波次号：" + waveno);
                        if (!TextUtils.isEmpty(logstic)) {
                            tv_logstic.setText("物流：" + logstic + "   x" + tradeNum);
                            tv_logstic.setVisibility(View.VISIBLE);
                        } else {
                            tv_logstic.setVisibility(View.GONE);
                        }
                        if (isEnoughlist.size() > 0) {
                            mOrders.removeAll(isEnoughlist);
                        }
                        tv_right.setVisibility(View.VISIBLE);
                        // The pick button appears only for status "0" or "1". This branch calls
                        // equals on wavestatus, so it relies on the intent having supplied a
                        // status.
                        if (wavestatus.equals("0") || wavestatus.equals("1")) {
                            btn_pick.setVisibility(View.VISIBLE);
                        }
                        mInstockOrderAdapter.setList(mOrders);
                        // Wave type "1" triggers verifySingleHp, which shows tv_single_hp when
                        // every row has the same goods and spec.
                        if (wellentype != null) {
                            if (wellentype.equals("1")) {
                                verifySingleHp();
                            }
                        }
                        if (!TextUtils.isEmpty(passageways)) {
                            tv_passageways.setText("通道：" + passageways);
                            tv_passageways.setVisibility(View.VISIBLE);
                        } else {
                            tv_passageways.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(waveschemaname)) {
                            tv_waveschemaname.setText("策略：" + waveschemaname);
                            tv_waveschemaname.setVisibility(View.VISIBLE);
                        } else {
                            tv_waveschemaname.setVisibility(View.GONE);
                        }
                    } else {
                        // Nothing is cached for this wave. A picked wave ("2") is fetched
                        // directly; any other status first calls the delete endpoint, whose
                        // success handler then fetches the goods.
                        if (wavestatus.equals("2")) {
                            getOrderInfo();
                        } else {
                            delWaveFreezedOrder();
                        }
                    }
                    break;
                case RELOGIN: {
                    // Reached after LoginOutUtil finishes a relogin with code RELOGIN; reloads the
                    // wave from the server.
                    getOrderInfo();
                }
                break;
            }
        }
    };

    private void InitView() {
        iv_pickcar = (ImageView) findViewById(R.id.iv_pickcar);
        tv_list = (TextView) findViewById(R.id.tv_list);
        btn_pick = (Button) findViewById(R.id.btn_confirm);
        lv_instock_order = (XListView) findViewById(R.id.lv_order);
        tv_logstic = (TextView) findViewById(R.id.tv_logstic);
        tv_passageways = (TextView) findViewById(R.id.tv_passageways);
        tv_single_hp = (TextView) findViewById(R.id.tv_single_hp);
        tv_waveschemaname = (TextView) findViewById(R.id.tv_waveschemaname);

        // Both pull gestures are disabled because the whole wave arrives in one response and is
        // never paged.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new SingleAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        iv_pickcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogs();
            }
        });
        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With wave_picking_over_next turned off, item taps do nothing; the preference
                // defaults to true.
                if (!PreferenceUtils.getPrefBoolean(mContext, "wave_picking_over_next", true)) {
                    return;
                }
                if (!wavestatus.equals("2")) {
                    // The bounds check also rejects the footer position past the last row; for 4
                    // rows only positions 1 to 4 pass.
                    if (position > 0 && position - 1 < mOrders.size()) {
                        mSelectPosition = position - 1;
                        SingleGoods PickingOrder = mOrders.get(mSelectPosition);
                        // A row with count 5 and downcount 5 counts as fully picked, so picking
                        // cannot start from it; count 5 with downcount 3 goes on to save.
                        if (PickingOrder.getGoods_count() <= PickingOrder.getGoods_downcount()) {
                            CustomToast.showToast(mContext, "当前货品已经配货完成");
                            return;
                        }
                        // save caches the rows when needed and then opens the picking screen at
                        // this index.
                        save(mSelectPosition);
                    }
                }
            }
        });
        lv_instock_order.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on a row opens the picked or unpicked toggle; the header is
                // ignored, and the event is always consumed so no click follows.
                if (position > 0) {
                    mSelectPosition = position - 1;
                    showMyDialog();
                }
                return true;
            }
        });
        mInstockOrderAdapter.setItemPicClick(new SingleAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The adapter reports its own row index here, with no header offset, so it indexes
                // mOrders directly.
                if (position >= 0 && position < mOrders.size()) {
                    picname = mOrders.get(position).getPicname();
                    goods_name = mOrders.get(position).getGoods_name();
                    picurl = mOrders.get(position).getPicurl();
                    getGoodspic();
                }
            }
        });
        btn_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOrders.size() > 0) {
                    // A flagged wave past status "0" shows its lacking goods; for status "2"
                    // getOrderInfo has already relabelled this button for that purpose.
                    if (ismarked != 0 && !wavestatus.equals("0")) {
                        getLackTradeData();
                    } else {
                        if (single_blooth) {
                            // The label cart is used only when its column count (default 25)
                            // covers every order of the wave. With 30 orders and 25 columns the
                            // code speaks, shows a toast and falls back to normal picking from
                            // index 0.
                            if (PreferenceUtils.getPrefInt(mContext, "blooth_car_columns", 25) >= tradeNum) {
                                startBloothOperation();
                            } else {
                                CustomToast.showToast(mContext, "波次订单数大于电子标签规格，波次配货无法使用电子标签车拣货，将转为正常方式拣货!");
                                speak(2);
                                save(0);
                            }
                        } else {
                            save(0);
                        }
                    }
                }
            }
        });
        // The assignment inside the condition stores the preference in single_blooth, which the
        // click listener above reads at click time, and relabels the button when it is true.
        if (single_blooth = PreferenceUtils.getPrefBoolean(mContext, "wave_single_blooth", false)) {
            btn_pick.setText("电子标签小车拣货");
        }
    }

    /**
     * Built once, the first time showPrintDialogs runs, and reused afterwards.
     */
    private Dialog printDialog;
    private ScanEditText et_barcode;
    /**
     * Set by printing() for certain user names; while it is true the print icon shows a warning
     * instead of opening the print dialog.
     */
    private boolean isPrinting;
    /**
     * True while a printer lookup is running, so a second scan during the request is rejected with
     * a toast.
     */
    private boolean isCheckPrint;
    private String printPattern;
    /**
     * Address taken from the last printlist entry. It is set to null when it matches the open
     * socket, which makes VerifyPrintingRepeat use the print overload without an address.
     */
    private String ip;
    private int port;
    private Dialog againPrintDialog;
    private boolean single_blooth;
    /**
     * Set when getPrinterInfo drops a socket to reach a different printer; print() consumes it
     * once and starts the repeat check.
     */
    private boolean connectNewIp;
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * Whether the repeat-print dialog needs a password; showMyDialog recomputes it from the
     * server's password list on every call.
     */
    private boolean printInputPassword;

    private void showDialogs() {
        // The cart-binding dialog is inflated once and kept, so the scanned text stays in the
        // field between openings.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            final ScanEditText et_carbarcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
            TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    thisDialog.cancel();
                }
            });
            tv_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String carbarcode = et_carbarcode.getText().toString();
                    // Nothing happens without a wave ID; an empty barcode is rejected before any
                    // request is sent.
                    if (!TextUtils.isEmpty(waveid)) {
                        if (TextUtils.isEmpty(carbarcode)) {
                            CustomToast.showToast(mContext, "货车条码不能为空");
                            return;
                        } else {
                            bindWave(carbarcode, "");
                        }
                    }
                }
            });

            // A scan binds at once with a normal (empty) order type; returning false hands the
            // event back to ScanEditText.
            et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String carbarcode = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(carbarcode)) {
                        bindWave(carbarcode, "");
                    }
                    return false;
                }
            });
            builder.setView(view);
            thisDialog = builder.create();
        }
        thisDialog.show();
    }

    /**
     * Overload used after a server lookup; it passes the stored goods_name and mode 1, while
     * getGoodspic passes mode 2 when the row already has a URL.
     */
    protected void showPicDialog(String path) {
        super.showPicDialog(path, goods_name, 1);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a picture URL is shown without a request; otherwise the picture
        // is looked up by picname.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
        } else {
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.pda.picture.query");
            map.put("picname", picname);
            // The picflag value depends on the logged-in name: user_alpha sends 2, everyone else
            // sends 1.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("user_alpha")) {
                map.put("picflag", "2");
            } else {
                map.put("picflag", "1");
            }
            RequestParams params = HttpUtil.getMapToRequestParams(map);
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new
                    JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Logger.json(response.toString());
                            if (!isDestroyed()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                            int error_code = response.optInt("error_code");
                            if (error_code == -2) {
                                LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                            } else if (error_code == 0) {
                                // On success the server returns the picture path in error_info
                                // rather than in a separate field.
                                String picpath = response.optString("error_info");
                                speak(0);
                                showPicDialog(picpath);
                            } else {
                                speak(2);
                                String error_info = response.optString("error_info");
                                CustomToast.showToast(mContext, error_info);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String
                                responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (!isDestroyed()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                            speak(2);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable
                                throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (!isDestroyed()) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                            speak(2);
                        }
                    });
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void bindWave(String carbarcode, String ordertype) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "绑定中...", true);
        String searchtype = "";
        if (PreferenceUtils.getPrefBoolean(mContext, "business_set_auto_picker", false)) {
            searchtype = "1";
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.wellencode.binding");
        map.put("id", waveid);
        map.put("BarCode", carbarcode);
        map.put("SearchType", searchtype);
        map.put("OrderType", ordertype);
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                // Result codes: -2 means the session expired (relogin, then reload), 0 means the
                // cart is bound and the dialog closes, 1 means the cart belongs to another wave
                // and the user is asked to force it, and anything else is shown as a toast.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, RELOGIN, dialog);
                } else if (error_code == 0) {
                    thisDialog.dismiss();
                    CustomToast.showToast(mContext, "绑定成功");
                } else if (error_code == 1) {
                    showNoticeDialog(carbarcode);
                } else {
                    speak(2);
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
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * Confirming resends the same barcode with order type "1"; cancelling leaves the cart unbound
     * and the binding dialog open.
     */
    private void showNoticeDialog(final String carbarcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该拣货车已经关联其他波次,是否强制绑定");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                bindWave(carbarcode, "1");
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showMyDialog() {
        // The dialog is shown before setContentView, because AlertDialog builds its window content
        // only after show().
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_mark);
        TextView tv_mark = (TextView) window.findViewById(R.id.tv_mark);
        final SingleGoods info = mOrders.get(mSelectPosition);
        final boolean isOver;
        // Toggles a row's picked state locally. A fully picked row (count 4, downcount 4) resets
        // to downcount 0; any other row (count 4, downcount 1) jumps to downcount 4.
        if (info.getGoods_count() <= info.getGoods_downcount()) {
            tv_mark.setText("取消拣货标记");
            isOver = true;
        } else {
            tv_mark.setText("标记为已拣货");
            isOver = false;
        }
        tv_mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
                if (isOver) {
                    info.setGoods_downcount(0);
                    // info.save writes the change through LitePal, so the local copy of this wave
                    // keeps the new downcount.
                    info.save();
                } else {
                    info.setGoods_downcount(info.getGoods_count());
                    info.save();
                }
                // Passes the toggled index to the adapter so the row is redrawn with its new
                // state.
                mInstockOrderAdapter.setSelectPosition(mSelectPosition);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void startOperation(SingleGoods order, int selectposition) {
        // Sends the adapter's list, which is mOrders in whatever order the sort action left it, so
        // selectposition indexes that same order.
        List<SingleGoods> orders = mInstockOrderAdapter.getList();
        Intent intent = new Intent(mContext, WaveSingleActivity.class);
        Bundle bundle = new Bundle();
        // The extra keys, including "postion", must match exactly what WaveSingleActivity reads.
        intent.putExtra("postion", order.getPosition_name());
        intent.putExtra("order_no", waveno);
        intent.putExtra("selectposition", selectposition);
        intent.putExtra("waveid_tosingle", waveid);
        intent.putExtra("positionRemarkToName", positionRemarkToName);
        // A list of more than 200 rows travels through the DataHolder singleton under
        // checkorder_no instead of the Bundle; at 200 rows or fewer it goes in the Bundle under
        // the same key.
        if (orders.size() > 200) {
            DataHolder.getInstance().setData("checkorder_no", orders);
        } else {
            bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>)
                    orders);
        }
        intent.putExtras(bundle);
        // The picking screen is started only while this activity is alive, and this screen then
        // closes so Back does not return to it.
        if (!isDestroyed()) {
            startActivity(intent);
            finish();
        }
    }

    /**
     * Label-cart picking always starts at row 0 and always passes the list in the Bundle, with
     * tradeNum so the cart screen knows the order count. It needs a non-empty list, which the pick
     * button checks first.
     */
    public void startBloothOperation() {
        List<SingleGoods> orders = mInstockOrderAdapter.getList();
        Intent intent = new Intent(mContext, WaveSingleBloothActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("postion", orders.get(0).getPosition_name());
        intent.putExtra("order_no", waveno);
        intent.putExtra("selectposition", 0);
        intent.putExtra("waveid_tosingle", waveid);
        intent.putExtra("tradeNum", tradeNum);
        bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) orders);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void delWaveFreezedOrder() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.tradewavelist.delete");
        map.put("id", waveid);
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                lv_instock_order.stopLoadMore();
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, RELOGIN, mPD_dialog);
                } else if (error_code == 0) {
                    getOrderInfo();
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // The progress dialog is stored in the shared mPD_dialog field, so a later request that
        // replaces it changes which dialog these callbacks cancel.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.wellendetail.query");
        map.put("id", waveid);
        map.put("SearchType", "0");
        // The warehouse preference defaults to 0, which is sent as "0".
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                lv_instock_order.stopLoadMore();
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, RELOGIN, mPD_dialog);
                } else if (error_code == 0) {
                    // The raw goods_list JSON is appended to the local log file before it is
                    // parsed.
                    String glist = response.optString("goods_list");
                    String message = "波次号==" + glist;
                    writeData(message);
                    ismarked = response.optInt("ismarked");
                    // Replaces mOrders with the parsed rows; the adapter sees them only at the
                    // setList call below.
                    mOrders = JSONArray.parseArray(glist, SingleGoods.class);
                    if (mOrders != null && mOrders.size() > 0) {
                        // An unfinished wave gets the pick button and the overflow menu. A picked
                        // wave with ismarked 1 gets the same button relabelled, with a different
                        // background, for viewing lacking goods.
                        if (!wavestatus.equals("2")) {
                            btn_pick.setVisibility(View.VISIBLE);
                            tv_right.setVisibility(View.VISIBLE);
                        } else if (wavestatus.equals("2") && ismarked == 1) {
                            btn_pick.setVisibility(View.VISIBLE);
                            btn_pick.setText("查看缺货");
                            btn_pick.setBackground(getResources().getDrawable(R.drawable.btn_logout_normal_shape));
                        }
                        if (!TextUtils.isEmpty(passageways)) {
                            tv_passageways.setText("通道：" + passageways);
                            tv_passageways.setVisibility(View.VISIBLE);
                        } else {
                            tv_passageways.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(waveschemaname)) {
                            tv_waveschemaname.setText("策略：" + waveschemaname);
                            tv_waveschemaname.setVisibility(View.VISIBLE);
                        } else {
                            tv_waveschemaname.setVisibility(View.GONE);
                        }
                        tv_list.setVisibility(View.VISIBLE);
                        tv_list.setText("波次号：" + waveno);
                        if (!TextUtils.isEmpty(logstic)) {
                            tv_logstic.setText("物流：" + logstic + "   x" + tradeNum);
                            tv_logstic.setVisibility(View.VISIBLE);
                        } else {
                            tv_logstic.setVisibility(View.GONE);
                        }
                        mInstockOrderAdapter.setList(mOrders);
                        if (wellentype != null) {
                            if (wellentype.equals("1")) {
                                verifySingleHp();
                            }
                        }
                    } else {
                        btn_pick.setVisibility(View.GONE);
                        // With no rows, the status is cleared to null; after that, Back and the
                        // title's back button close without asking, and the print icon does
                        // nothing.
                        wavestatus = null;
                        CustomToast.showToast(mContext, "没有数据");
                    }
                } else {
                    // Any other server error empties the list and hides the pick button, so no
                    // stale rows stay on screen.
                    speak(2);
                    btn_pick.setVisibility(View.GONE);
                    lv_instock_order.setPullLoadEnable(false);
                    if (mInstockOrderAdapter != null) {
                        mOrders.clear();
                        mInstockOrderAdapter.setList(mOrders);
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
                btn_pick.setVisibility(View.GONE);
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
                btn_pick.setVisibility(View.GONE);
                lv_instock_order.setPullLoadEnable(false);
                lv_instock_order.stopLoadMore();
            }
        });
    }

    private void save(final int position) {
        // Runs on a worker thread so the database scan does not block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> columnList = new ArrayList<>();
                try {
                    // Reads the wave tag of every cached row to decide whether this wave was saved
                    // before.
                    SQLiteDatabase db = Connector.getDatabase();
                    Cursor cursor = db.rawQuery("select " + "single_no" + " from singlegoods",
                            null);
                    while (cursor.moveToNext()) {
                        String column = cursor.getString(cursor.getColumnIndex("single_no"));
                        columnList.add(column);
                    }
                    cursor.close();
                    // Rows are inserted only when this wave is not cached yet, so reopening a
                    // cached wave never duplicates it. saveAll inserts the rows first, then each
                    // row is tagged with waveno and saved again.
                    if (columnList.size() == 0 || !columnList.contains(waveno)) {
                        DataSupport.saveAll(mOrders);
                        for (int i = 0; i < mOrders.size(); i++) {
                            SingleGoods goods = mOrders.get(i);
                            goods.setSingle_no(waveno);
                            goods.save();
                        }
                    }
                } catch (Exception e) {

                }
                // Any database error is swallowed, so navigation still goes ahead with the
                // in-memory rows.
                SingleGoods order = mOrders.get(position);
                startOperation(order, position);
            }
        }).start();
    }

    private void getAllOrderid() {
        // The single_no scan runs off the UI thread; the result always goes to mHandler as message
        // 99, even when the read fails and the list is empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> mOnlyList = new ArrayList<>();
                try {
                    SQLiteDatabase db = Connector.getDatabase();
                    Cursor cursor = db.rawQuery("select " + "single_no" + " from singlegoods",
                            null);
                    while (cursor.moveToNext()) {
                        String column = cursor.getString(cursor.getColumnIndex("single_no"));
                        mOnlyList.add(column);
                    }
                    cursor.close();
                } catch (Exception e) {

                }
                final Message message = new Message();
                message.what = 99;
                message.obj = mOnlyList;
                mHandler.sendMessage(message);
            }
        }).start();
    }


    /**
     * 加载标题栏
     */
    private void InitTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        findViewById(R.id.iv_print).setOnClickListener(this);
        // The print icon appears only for a non-default print pattern, the same condition that
        // opens the print dialog in onCreate.
        if (!printPattern.equals("按时机自动打单")) {
            findViewById(R.id.iv_print).setVisibility(View.VISIBLE);
        }
        // The right-hand title button opens the overflow menu; getOrderInfo and the handler make
        // it visible only once rows are loaded.
        tv_right.setText("• • •");
        tv_title.setText("波次分单汇总");
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same exit rules as the hardware Back key: an unfinished wave asks for
                // confirmation, while a picked wave or a cleared status closes directly.
                if (wavestatus != null) {
                    if (!wavestatus.equals("2")) {
                        showExitDialog();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUpMyOverflow();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled (repeat count 0). The event is consumed so the
        // default finish does not run on top of the confirmation dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (wavestatus != null) {
                if (!wavestatus.equals("2")) {
                    showExitDialog();
                } else {
                    finish();
                }
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void popUpMyOverflow() {
        // The popup is placed below the status bar and title button; with a 48 px status bar and a
        // 56 px button it appears 104 px from the top of the screen.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int xOffset = statusBarHeight + tv_right.getHeight();
        // The popup is built once, so its visibility and labels reflect the preferences and user
        // name at the first opening only.
        if (mPopupWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, true);
            // A background drawable is set along with outside touch, so tapping outside the popup
            // dismisses it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            contentView.findViewById(R.id.ll_sort).setOnClickListener(this);
            contentView.findViewById(R.id.ll_picking_car).setOnClickListener(this);
            TextView tv_finish_replenishment = (TextView) contentView.findViewById(R.id.tv_finish_replenishment);
            TextView tv_strategy_filter = (TextView) contentView.findViewById(R.id.tv_strategy_filter);
            tv_finish_replenishment.setOnClickListener(this);
            // One-key picking appears only when showFastWavePicked is on; the strategy switch
            // appears only for the user names user_beta and user_gamma.
            if (PreferenceUtils.getPrefBoolean(mContext, "showFastWavePicked", false)) {
                tv_finish_replenishment.setVisibility(View.VISIBLE);
            }
            tv_finish_replenishment.setText("一键拣货");
            tv_sort = (TextView) contentView.findViewById(R.id.tv_sort);
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("user_beta") ||
                    PreferenceUtils.getPrefString(mContext, "name", "").equals("user_gamma")) {
                tv_strategy_filter.setVisibility(View.VISIBLE);
                tv_strategy_filter.setOnClickListener(this);
            }
            if (positionRemarkToName) {
                tv_strategy_filter.setText("货位备注→货位");
            } else {
                tv_strategy_filter.setText("货位→货位备注");
            }
        }
        mPopupWindow.showAtLocation(tv_right, Gravity.RIGHT | Gravity.TOP, 0, xOffset);
    }

    /**
     * Shown only while the wave is unfinished; confirming closes the screen and leaves any local
     * rows in the database.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前波次正在拣货中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * For an already picked wave, printing first needs this confirmation before the scan-to-print
     * dialog opens.
     */
    private void showOverDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前波次已拣货，请确认是否继续扫码打单？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showPrintDialogs();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_print:
                // Without a status (the server returned no goods) the print icon does nothing.
                if (wavestatus == null) {
                    return;
                }
                if (isPrinting) {
                    CustomToast.showToast(mContext, "波次正在打印中，请勿重复打印！");
                } else {
                    if (wavestatus.equals("2")) {
                        showOverDialog();
                    } else {
                        showPrintDialogs();
                    }
                }
                break;
            case R.id.ll_picking_car:
                showDialogs();
                mPopupWindow.dismiss();
                break;
            case R.id.ll_sort:
                // The label cycles: the plain label becomes up, then up and down alternate. Every
                // tap reverses mOrders in place, so two taps restore the original order whatever
                // the label shows.
                if (tv_sort.getText().equals("排序")) {
                    tv_sort.setText("排序↑");
                } else if (tv_sort.getText().equals("排序↓")) {
                    tv_sort.setText("排序↑");
                } else if (tv_sort.getText().equals("排序↑")) {
                    tv_sort.setText("排序↓");
                }
                if (mOrders.size() > 0) {
                    Collections.reverse(mOrders);
                    mInstockOrderAdapter.notifyDataSetChanged();
                }
                mPopupWindow.dismiss();
                break;
            case R.id.tv_finish_replenishment:
                // One-key picking confirms by trade IDs when precise mode is on; otherwise it just
                // sets the wave status to "2". Both paths delete the cached rows and close the
                // screen on success.
                if (preciseFlag) {
                    newUpPickNum();
                } else {
                    UpdateWiveStatus(waveid, "2");
                }
                mPopupWindow.dismiss();
                break;
            case R.id.tv_strategy_filter:
                // The toggle is saved right away, so later picking screens and later launches both
                // see the new value.
                positionRemarkToName = !positionRemarkToName;
                CustomToast.showToast(mContext, "货位数据替换为货位备注完成！");
                PreferenceUtils.setPrefBoolean(mContext, "positionRemarkToName", positionRemarkToName);
                speak(0);
                mPopupWindow.dismiss();
                break;
            default:
                break;
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void newUpPickNum() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "上传中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.newpick.confirm");
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        map.put("id", waveid);
        map.put("Trade_ID", getTradeId());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    speak(0);
                    // The cached rows of this wave are deleted before closing, so the next time
                    // the wave opens it is loaded fresh from the server.
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", waveno);
                    finish();
                } else {
                    speak(2);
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
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * Builds the distinct trade IDs of all rows. Each tradeid holds entries split by ";" and each
     * entry is split on ":", keeping the part before it. Rows "101:2;102:1" and "102:3" give
     * "101,102", in order of first appearance.
     */
    private String getTradeId() {
        List<String> tradeIds = new ArrayList<>();
        String ids = "";

        for (SingleGoods goods : mOrders) {
            String[] split = goods.getTradeid().split(";");
            for (String id : split) {
                String[] s = id.split(":");
                // List.contains makes the removal of duplicates quadratic in the number of IDs,
                // which is fine for the size of one wave.
                if (!tradeIds.contains(s[0])) {
                    tradeIds.add(s[0]);
                }
            }
        }

        for (String a : tradeIds) {
            // The first ID is written without a leading comma; every later ID is preceded by one.
            if (TextUtils.isEmpty(ids.toString())) {
                ids += a;
            } else {
                ids += ",";
                ids += a;
            }
        }
        return ids;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void UpdateWiveStatus(String waveid, String ststus) {
        // The dialog cannot be dismissed, so the user waits for the status update; if DialogUtil
        // returns null, no request is sent.
        updateDialog = DialogUtil.showProgressDialog(mContext, "波次状态更新中...", true);
        if (updateDialog == null)
            return;
        updateDialog.setCancelable(false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.updata.wavestatus");
        map.put("id", waveid);
        map.put("trade_status", ststus);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new
                JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed()) {
                            if (updateDialog != null && updateDialog.isShowing()) {
                                updateDialog.cancel();
                            }
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            // A session failure here passes code 77 to LoginOutUtil, which
                            // mHandler does not handle, so no reload follows the relogin.
                            LoginOutUtil.logout(mContext, mHandler, 77, updateDialog);
                        } else if (error_code == 0) {
                            // On success the local rows of this wave are removed and the screen
                            // closes; failures only dismiss the dialog, without a sound or a
                            // toast.
                            DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", waveno);
                            finish();
                        } else {
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (updateDialog != null && updateDialog.isShowing()) {
                                updateDialog.cancel();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (updateDialog != null && updateDialog.isShowing()) {
                                updateDialog.cancel();
                            }
                        }
                    }
                });
    }

    @Override
    public void printing() {
        if (PreferenceUtils.getPrefString(mContext, "name", "").equalsIgnoreCase("user_delta") ||
                PreferenceUtils.getPrefString(mContext, "name", "").equalsIgnoreCase("user_gamma")) {
            isPrinting = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPrintDialogs() {
        // Reuses the cart-binding layout, relabelled for scanning a print barcode, and builds it
        // only once.
        if (printDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            final ScanEditText et_carbarcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
            TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
            TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
            tv_wave_code.setText("扫码打单");
            et_carbarcode.setHint("扫描打印条码");
            tv_sure.setText("连接");
            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printDialog.cancel();
                }
            });
            tv_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String carbarcode = et_carbarcode.getText().toString();
                    // As with cart binding, nothing happens without a wave ID; the field is
                    // cleared before the lookup so the next scan starts empty.
                    if (!TextUtils.isEmpty(waveid)) {
                        if (TextUtils.isEmpty(carbarcode)) {
                            CustomToast.showToast(mContext, "条码不能为空");
                            return;
                        } else {
                            printDialog.cancel();
                            et_carbarcode.setText("");
                            getPrinterInfo(carbarcode);
                        }
                    }
                }
            });
            et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    // OnClickUtils.isFirstClick filters repeated scan events fired in quick
                    // succession before the field is read.
                    if (!OnClickUtils.isFirstClick()) return false;
                    String barcode = et_carbarcode.getText().toString();
                    et_carbarcode.setText("");
                    if (!TextUtils.isEmpty(barcode)) {
                        printDialog.cancel();
                        getPrinterInfo(barcode);
                    }
                    return false;
                }
            });
            builder.setView(view);
            printDialog = builder.create();
        }
        if (!isDestroyed()) {
            printDialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPrinterInfo(String barcode) {
        // The guard is set before the request and cleared in every callback, so at most one
        // printer lookup runs at a time.
        if (isCheckPrint) {
            CustomToast.showToast(mContext, "请勿重复打印！");
            speak(2);
            return;
        }
        if (TextUtils.isEmpty(barcode)) {
            return;
        }
        isCheckPrint = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.print.configure");
        map.put("barcode", barcode);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    isCheckPrint = false;
                    LoginOutUtil.logout(mContext, mHandler, RELOGIN, dialog);
                } else if (error_code == 0) {
                    isCheckPrint = false;
                    String printlist = response.optString("printlist");
                    if (!TextUtils.isEmpty(printlist)) {
                        List<PcInfo> infos = JSON.parseArray(printlist, PcInfo.class);
                        if (infos != null && infos.size() > 0) {
                            speak(0);
                            // When several printers are configured, the last entry in printlist is
                            // the one used.
                            PcInfo pcInfo = infos.get(infos.size() - 1);
                            ip = pcInfo.getSrvip();
                            port = Integer.valueOf(pcInfo.getSrvport());
                            // With an open socket to the same address, ip is cleared so printing
                            // reuses the connection. With no open socket, ip and port stay set so
                            // Util connects to them when it prints.
                            if (Util.socketClient != null && Util.socketClient.isConnected()) {
                                if (ip.equals(Util.socketClient.getRemoteIP())) {
                                    ip = null;
                                    VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
                                } else {
                                    // a different printer was returned: drop the current connection and print once reconnected
                                    Util.connectFlag = false;
                                    connectNewIp = true;
                                    try {
                                        Util.socketClient.disconnect();
                                    } catch (Exception e) {

                                    }
                                }
                            } else {
                                VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
                            }
                        }
                    }
                } else {
                    isCheckPrint = false;
                    speak(2);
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
                isCheckPrint = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                isCheckPrint = false;
                speak(2);
            }
        });
    }

    @Override
    protected void print() {
        if (connectNewIp) {
            connectNewIp = false;
            VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String task_id, String type, final int num, final int orderType) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.wellen.isprint");
        map.put("SearchType", type);
        map.put("tradeno", task_id);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, RELOGIN, dialog);
                } else if (error_code == 1) {
                    String printerJson = response.optString("datalist");
                    String printerStatus = response.optString("error_info");
                    if ((printerStatus.equals("1") && orderType == 1) || (printerStatus.equals("2") && orderType == 2)) {
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(task_id, num, orderType);
                        } else {
                            Util.getInstance().print(task_id, num, ip, port, orderType);
                        }
                    } else {
                        showMyDialog(printerJson, task_id, num, ip, port, orderType);
                    }
                } else if (error_code == -1) {
                    // Only code -1 stops printing with a toast. Any code other than -2, 1 or -1,
                    // including 0, prints directly.
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    isCheckPrint = false;
                } else {
                    // An empty ip means printing through the current connection; otherwise Util
                    // also gets the address and port from getPrinterInfo.
                    if (TextUtils.isEmpty(ip)) {
                        Util.getInstance().print(task_id, num, orderType);
                    } else {
                        Util.getInstance().print(task_id, num, ip, port, orderType);
                    }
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
                isCheckPrint = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                isCheckPrint = false;
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String printerJson, final String task_id, final int num, final String ip, final int port, final int orderType) {
        printInputPassword = true;
        final List<PrinterPasswordBean> printerPasswordBeans = JSON.parseArray(printerJson, PrinterPasswordBean.class);
        // No password is asked when the list is missing, when both passwords are empty, or when
        // the one for this type is empty. For type 1 with an empty first password, the panel is
        // hidden and confirming prints at once.
        if (printerPasswordBeans == null || (TextUtils.isEmpty(printerPasswordBeans.get(0).getValue()) && TextUtils.isEmpty(printerPasswordBeans.get(1).getValue())) || (orderType == 1 && TextUtils.isEmpty(printerPasswordBeans.get(0).getValue())) || (orderType == 2 && TextUtils.isEmpty(printerPasswordBeans.get(1).getValue()))) {
            printInputPassword = false;
        }

        // The dialog is rebuilt on every call, so the listeners always hold this request's task,
        // type, address and passwords.
        againPrintDialog = null;
        if (againPrintDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            // The field is switched to password input, which masks the typed characters.
            et_barcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_wave_code.setText("重复打印");
            et_barcode.setHint("输入重复打印密码");
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling releases the print guard, so a new scan can start another lookup.
                    againPrintDialog.dismiss();
                    isCheckPrint = false;
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isPrint = true;
                    if (printInputPassword) {
                        String password = et_barcode.getText().toString();
                        if (!TextUtils.isEmpty(password)) {
                            // A wrong password keeps the dialog open and clears the field; an
                            // empty one shows a toast and returns before the field is cleared.
                            if ((orderType == 1 && password.equals(printerPasswordBeans.get(0).getValue())) || (orderType == 2 && password.equals(printerPasswordBeans.get(1).getValue())) || (orderType == 3 && (password.equals(printerPasswordBeans.get(0).getValue()) || password.equals(printerPasswordBeans.get(1).getValue())))) {
                                isPrint = true;
                            } else {
                                isPrint = false;
                                CustomToast.showToast(mContext, "密码错误!");
                                speak(2);
                            }
                        } else {
                            isPrint = false;
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return;
                        }
                    }
                    et_barcode.setText("");
                    if (isPrint) {
                        againPrintDialog.dismiss();
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(task_id, num, orderType);
                        } else {
                            Util.getInstance().print(task_id, num, ip, port, orderType);
                        }
                    }
                }
            });
            builder.setView(view);
            againPrintDialog = builder.create();
        }
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        if (!isDestroyed()) {
            againPrintDialog.show();
        }
    }

    /**
     * Shows tv_single_hp when every row has the same goods_id and spec_id as the first row, for
     * example (A,1),(A,1); with (A,1),(B,1) the loop stops and the label stays hidden. It needs at
     * least one row in the adapter and never hides the label again.
     */
    private void verifySingleHp() {
        boolean isWave = false;
        SingleGoods previousObj = mInstockOrderAdapter.getList().get(0);
        for (SingleGoods singleGoods : mInstockOrderAdapter.getList()) {
            if (previousObj.getGoods_id().equals(singleGoods.getGoods_id())
                    && previousObj.getSpec_id().equals(singleGoods.getSpec_id())) {
                isWave = true;
            } else {
                isWave = false;
                break;
            }
        }
        if (isWave) {
            tv_single_hp.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getLackTradeData() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle,
                false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.traderemark.get");
        map.put("ID", waveid);
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, RELOGIN, mPD_dialog);
                } else if (error_code == 0) {
                    String tradelist = response.optString("tradelist");
                    List<LackTradeBean> lackTradeBeanList = JSONArray.parseArray
                            (tradelist, LackTradeBean.class);
                    // An empty or unparsable tradelist shows a "no lacking data" toast instead of
                    // opening the layout grid.
                    if (lackTradeBeanList != null && lackTradeBeanList.size() > 0) {
                        speak(0);
                        showLackGoodsLayout(lackTradeBeanList);
                    } else {
                        CustomToast.showToast(mContext, "不存在缺货数据！");
                        speak(2);
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showLackGoodsLayout(final List<LackTradeBean> lackTradeBeanList) {
        // Builds one synthetic SingleGoods whose goodslayout string lists "(layout)×count" entries
        // separated by commas, which getTotalHw and setPickingGoods then parse.
        SingleGoods goods = new SingleGoods();
        for (LackTradeBean data : lackTradeBeanList) {
            double count = 0;
            if (data.getGoodslist() != null && data.getGoodslist().size() > 0) {
                for (LackTradeBean.GoodslistBean childData : data.getGoodslist()) {
                    // count is a running total inside one layout, and an entry is appended for
                    // every goods line. Lack counts 1 and 2 on layout 3 add "(3)×1,(3)×3", and the
                    // later entry wins in setPickingGoods, so the cell shows the total 3.
                    count = Util.doubleAdd(count, childData.getLackcount());
                    if (TextUtils.isEmpty(goods.getGoodslayout())) {
                        goods.setGoodslayout("(" + data.getLayout() + ")" + "×" + Util.removeZero(count + ""));
                    } else {
                        goods.setGoodslayout(goods.getGoodslayout() + "," + "(" + data.getLayout() + ")" + "×" + Util.removeZero(count + ""));
                    }
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_lack_goods_layout, null);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        gv_goodsLayout = (GridView) view.findViewById(R.id.gv_goods);
        tv_lack_goods = (TextView) view.findViewById(R.id.tv_lack_goods);
        btn_confirm.setText("确认");
        // The grid starts with the empty cells from getTotalHw; setPickingGoods then fills in the
        // counts and resizes the grid.
        lackGoodsWindowAdapter = new SingleWindowAdapter(mContext, getTotalHw(goods));
        lackGoodsWindowAdapter.setLackGoodsType(true);
        gv_goodsLayout.setAdapter(lackGoodsWindowAdapter);
        setPickingGoods(goods);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lackGoodsLayoutDialog.dismiss();
            }
        });
        lackGoodsWindowAdapter.setOnItemClick(new SingleWindowAdapter.ItemClick() {
            @Override
            public void setOnClick(int position) {
                for (LackTradeBean data : lackTradeBeanList) {
                    // Grid cells are numbered from 1, so tapping index 2 shows the trade whose
                    // layout is "3". Its lines read goods number, position and lack count; a tap
                    // with no matching trade clears the text.
                    if (data.getLayout().equals("" + (position + 1))) {
                        StringBuilder sb = new StringBuilder();
                        for (LackTradeBean.GoodslistBean itemData : data.getGoodslist()) {
                            if (TextUtils.isEmpty(sb.toString())) {
                                sb.append("缺货货品>>");
                                sb.append("\n");
                                sb.append(itemData.getGoodsno());
                                sb.append(":");
                                sb.append(TextUtils.isEmpty(itemData.getPositionsname()) ? "" : itemData.getPositionsname());
                                sb.append("x");
                                sb.append(itemData.getLackcount());
                            } else {
                                sb.append(",");
                                sb.append("\n");
                                sb.append(itemData.getGoodsno());
                                sb.append(":");
                                sb.append(TextUtils.isEmpty(itemData.getPositionsname()) ? "" : itemData.getPositionsname());
                                sb.append("x");
                                sb.append(itemData.getLackcount());
                            }
                        }
                        tv_lack_goods.setText(sb.toString());
                        return;
                    }
                }
                tv_lack_goods.setText("");
            }
        });
        builder.setView(view);
        lackGoodsLayoutDialog = builder.create();
        if (!isDestroyed()) {
            lackGoodsLayoutDialog.show();
        }
    }


    /**
     * Creates one empty cell per window, labelled "1" to "n", where n = sortNum × rows. With a
     * highest layout of 6 and 4 rows (the default of business_set_window_num) that is 8 cells; it
     * returns null when a layout is not an integer.
     */
    private List<SingleGoods> getTotalHw(SingleGoods order) {
        List<SingleGoods> totalHw = new ArrayList<>();
        if (sortNum(order) == -1) {
            return null;
        }
        int rows = Integer.valueOf(PreferenceUtils.getPrefString(mContext,
                "business_set_window_num", "4"));
        for (int i = 1; i < sortNum(order) * rows + 1; i++) {
            SingleGoods hw = new SingleGoods("" + i, 0);
            totalHw.add(hw);
        }
        return totalHw;
    }

    /**
     * 设置每个窗口上的拣货数量
     */
    private void setPickingGoods(SingleGoods order) {
        // Fills the empty cells. Each entry's count becomes the cell's goods count, and its
        // downcount is capped by what is left of the order's downcount after the earlier cells.
        String yourHW = order.getGoodslayout();
        double count = 0;
        List<SingleGoods> totalHW = getTotalHw(order);
        if (totalHW == null) {
            return;
        }
        if (!TextUtils.isEmpty(yourHW)) {
            String hwtPicking[] = yourHW.split(",");
            for (int i = 0; i < hwtPicking.length; i++) {
                String hw = hwtPicking[i];
                int index = -1;
                for (int j = 0; j < totalHW.size(); j++) {
                    SingleGoods hw1 = totalHW.get(j);
                    // Takes the text between "(" and ")". For "(12)×3" the prefix is "(12)" and
                    // lastIndexOf on the whole entry is still 3, giving "12", which matches the
                    // cell labelled "12".
                    String nuLayout = hw.split("×")[0].substring(1, hw.lastIndexOf(")"));
                    if (hw1.getGoodslayout().equals(nuLayout)) {
                        index = j;
                        break;
                    }
                }
                if (index > -1) {
                    SingleGoods hw1 = totalHW.get(index);
                    hw1.setGoods_count(Double.valueOf(hw.split("×")[1]));
                    double downcount = order.getGoods_downcount() - count;
                    if (Double.valueOf(hw.split("×")[1]) <= downcount) {
                        hw1.setGoods_downcount(Double.valueOf(hw.split("×")[1]));
                    } else {
                        hw1.setGoods_downcount(downcount);
                    }
                    count += hw1.getGoods_downcount();
                    totalHW.set(index, hw1);
                }
            }
        }
        lackGoodsWindowAdapter.setList(totalHW);
        // The grid sits inside a dialog, so its height is set from its children so that every
        // window cell is shown.
        Util.setGridViewHeightBasedOnChildren(gv_goodsLayout);
    }

    private int sortNum(SingleGoods order) {
        // Returns how many window rows the highest layout number needs, or -1 when any entry's
        // layout is not an integer.
        String yourHW = order.getGoodslayout();
        List<Integer> hwList = new ArrayList<>();
        boolean isBreak = false;
        if (!TextUtils.isEmpty(yourHW)) {
            String hwtPicking[] = yourHW.split(",");
            for (String hw : hwtPicking) {
                try {
                    String layout_name = hw.substring(1, hw.lastIndexOf(")"));
                    hwList.add(Integer.valueOf(layout_name));
                } catch (Exception e) {
                    isBreak = true;
                    break;
                }
            }
        }
        if (isBreak) {
            return -1;
        }
        // After sorting, the last element is the largest layout, which alone decides the row
        // count.
        Collections.sort(hwList);
        double rows = Double.valueOf(PreferenceUtils.getPrefString(mContext,
                "business_set_window_num", "4"));
        // number of window rows needed for the highest layout, rounded up
        double sortnum = Double.valueOf(hwList.get(hwList.size() - 1)) / rows;
        // Rounds up: layout 9 with 4 rows gives 2.25, which becomes 3, and layout 8 gives exactly
        // 2.
        if ((sortnum - (int) sortnum) > 0) {
            sortnum = (int) sortnum + 1;
        } else {
            sortnum = (int) sortnum;
        }
        return (int) sortnum;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared here so other screens see that no wave summary is open.
        WaveSinglePickingActivity.waveFlag = false;
    }

    private void writeData(String info) {
        // Appends a timestamped line to download/wavesinglepicking.txt on external storage, in
        // append mode.
        String path = Environment.getExternalStorageDirectory() + "/";
        String folderPath = path + "download";
        File file = new File(folderPath, "wavesinglepicking.txt");
        // Once the log passes 52428800 bytes (50 × 1024 × 1024) it is deleted, and the writer
        // below starts a new file.
        if (file.length() > 52428800) {
            file.delete();
            file = new File(folderPath, "wavesinglepicking.txt");
        }
        FileWriter fw = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = format.format(new Date());
            fw = new FileWriter(folderPath + "/" + "wavesinglepicking.txt", true);
            fw.write(date + " " + info + "\r\n");
            fw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

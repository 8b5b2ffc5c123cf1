/*
 * Drives a post-order printing screen on which the operator scans a summary, wave or picking-cart
 * code, or a goods barcode in the "不指定" mode. The screen fetches the matching order lines, matches
 * scanned goods against them, and starts a chain of server calls for the chosen trade: getRefund,
 * then StockOutCHKConfirm unless onlyPrint is set, then VerifyPrintingRepeat, and finally Util's
 * print. mOrders holds every fetched line, orderGoods the lines matched so far, orderList one line
 * per trade, and allNeedPrintOrders the trades queued for printing. orderPrinting blocks new
 * single-item scans until a chain ends, and postGoods receives each printed trade ID and continues
 * the queue.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.OrderLogisticsAdapter;
import com.df.cloud.adapter.PostOrderPrintAdapter;
import com.df.cloud.bean.PostOrderGoods;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.util.ViewUtil;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the confirm button and both rows of the overflow popup
 * share one onClick, which dispatches on the view ID.
 */
public class PostOrderPrintActivity extends BaseActivity implements View.OnClickListener {
    private ListView lv_goods;
    private ListView lv_order_logstic;
    private ScanEditText et_barcode;
    private PostOrderPrintAdapter goodsAdapter;
    private OrderLogisticsAdapter logisticsAdapter;
    /**
     * Every line from the last fetch. getOrderInfo replaces this reference with a freshly parsed
     * list, which may be cut down to a subList view. Unlike the two adapter lists below, it is not
     * bound to an adapter.
     */
    private List<PostOrderGoods> mOrders = new ArrayList<>();
    /**
     * Backing list of goodsAdapter, so it is changed only in place and followed by
     * notifyDataSetChanged. It holds the same objects as mOrders, so pickedCount and selected
     * changes made through either list show in both.
     */
    private List<PostOrderGoods> orderGoods = new ArrayList<>();
    /**
     * Backing list of logisticsAdapter: one representative line per distinct TradeID, whose
     * selected flag marks the trades already matched.
     */
    List<PostOrderGoods> orderList = new ArrayList<>();

    private boolean printSeriesByOrder;//按订单打印波次
    private boolean onlyPrint;//完成匹配后只打印（勾选后就不验货了）
    private boolean fixGoodsScan;//指定货品匹配模糊查找
    private boolean scanVoice;
    /**
     * Shared by getOrderInfo, getRefund and StockOutCHKConfirm. Each call overwrites it, and the
     * callbacks cancel whichever dialog is current.
     */
    private ProgressDialog mPD_dialog;
    private Button btn_pick;
    private ImageView iv_camera;
    private TextView tv_list;
    private int mPageNum = 1;
    /**
     * Runs on the main looper and is passed to LoginOutUtil.logout with request codes 100, 199 and
     * 200 when the server answers error_code -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rear_order);
        mContext = this;
        // Settings are read before InitView because InitView already branches on str_order_type.
        // The type defaults to "单品出库" and the print option to "匹配到订单后打印".
        printSeriesByOrder =   PreferenceUtils.getPrefBoolean(mContext, "rear_order_print_by_order", false);
        onlyPrint = PreferenceUtils.getPrefBoolean(mContext, "rear_order_only_print", false);
        fixGoodsScan = PreferenceUtils.getPrefBoolean(mContext, "rear_order_fix_goods", false);
        scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);
        str_order_type = PreferenceUtils.getPrefString(mContext, "rear_order_type", "单品出库");
        str_print_opp = PreferenceUtils.getPrefString(mContext, "rear_order_print_opp", "匹配到订单后打印");

        initTitle();
        InitView();
        Util.setModuleUseNum("后置打单");
        SortingActivity.waveFlag = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the views and attaches the adapters. It installs the same scan logic on both the
     * scanner and the camera icon, and lets list rows open the count editor only in print-by-order
     * mode.
     */
    private void InitView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        btn_pick = (Button) findViewById(R.id.btn_confirm);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        lv_order_logstic = (ListView) findViewById(R.id.lv_order_logstic);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_pick.setOnClickListener(this);

        // The adapters get the list objects themselves, so orderList and orderGoods must never be
        // reassigned. Reassigning them would leave the lists on screen showing stale data.
        logisticsAdapter = new OrderLogisticsAdapter(mContext, orderList);
        goodsAdapter = new PostOrderPrintAdapter(mContext, orderGoods);
        lv_order_logstic.setAdapter(logisticsAdapter);
        lv_goods.setAdapter(goodsAdapter);


        // While scanGoodsBarcode is false, a scan counts as an order, wave or cart code and goes
        // to getOrderInfo. After a successful fetch in the single-item or multi-item modes it
        // counts as a goods barcode. Every branch returns false.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                if (TextUtils.isEmpty(barcode)) {
                    return false;
                }
                Util.hideInput(mContext, et_barcode);
                if (!scanGoodsBarcode) {
                    getOrderInfo(barcode);
                    return false;
                }
                // The raw scan is first filtered and then cut by barcodeIntercept. An empty result
                // is rejected with the error sound before any matching is done.
                String filtrationBarcode = Util.getFiltrationBarcode(barcode);
                mBarcode = Util.barcodeIntercept(filtrationBarcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // sound_type is 0 for the first scan or a repeat of the last barcode, and 1 when
                // the barcode changes. For scans A, A, B it goes 0, 0, 1, and mLastBarCode ends as
                // B.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verifyGoods();
                }
                return false;
            }
        });
        // The camera icon reuses the text already in the field and mirrors the scan listener. It
        // skips getFiltrationBarcode, so only barcodeIntercept is applied here.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode.getText().toString();
                if (TextUtils.isEmpty(barcode)) {
                    return;
                }
                Util.hideInput(mContext, et_barcode);
                if (!scanGoodsBarcode) {
                    getOrderInfo(barcode);
                    return;
                }
                mBarcode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verifyGoods();
                }
            }
        });

        // In "不指定" mode the order label is hidden. The first scan is a goods barcode sent to
        // getOrderInfo with OperationType 2.
        if (str_order_type.equals("不指定")) {
            tv_list.setVisibility(View.GONE);
            et_barcode.setHint("扫描货品条码");
        }

        // Counts can be edited only in print-by-order mode, where one row gathers several picks of
        // the same goods.
        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (printSeriesByOrder) {
                    showDialog(orderGoods.get(position));
                }
            }
        });
    }

    /**
     * count is shared by the plus, minus and OK handlers of the current dialog. Each press
     * re-reads the text first, so a typed edit takes priority over the last button value.
     */
    private AlertDialog dlg;
    private int count;

    /**
     * Opens a small quantity editor for one shown line. The line's pickedCount is written back
     * only when OK is pressed with numeric text, and the goods list is then refreshed.
     */
    private void showDialog(final PostOrderGoods goods) {
        dlg = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window content is replaced. An AlertDialog installs its
        // own layout when it is first shown, which would overwrite an earlier setContentView.
        dlg.show();
        final Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside a
        // custom AlertDialog window.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button button = (Button) window.findViewById(R.id.btn_ok);
        TextView add = (TextView) window.findViewById(R.id.tv_add);
        TextView minus = (TextView) window.findViewById(R.id.tv_minus);
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(Util.removeZero(goods.getPickedCount() + ""));
        // pickedCount is a double, so the cast drops any fraction. A count of 2.0 becomes 2.
        count = (int) goods.getPickedCount();
        et_count.setSelection(et_count.length());
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    // Parsing through double and casting truncates. Typed "3.7" becomes 3, so plus
                    // shows 4.
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The minus button stops at 1. Pressing it at 1 leaves the text unchanged.
                if (count <= 1) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                // The typed text is stored exactly as parsed. The lower bound of 1 therefore
                // applies only to the minus button and not to typed values.
                if (TextUtils.isEmpty(typed) || !Util.isNumeric(typed)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                goods.setPickedCount(Double.parseDouble(typed));
                goodsAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        Button cancelButton = (Button) window.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * Fetches the order lines for a scanned code. On success it fills mOrders, sets the screen up
     * for the current order type, and rebuilds the per-trade logistics list.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo(final String barcode) {
        // The field is cleared at once so the next scan starts from an empty input, even if this
        // fetch is rejected.
        et_barcode.setText("");
        // A second fetch is refused while the logistics list still holds orders. Only resetAll,
        // from the overflow menu or after settings, empties it.
        if (logisticsAdapter.getList().size() > 0) {
            CustomToast.showToast(mContext, "当前已加载订单，加载新订单前请先重置页面！");
            speak(2);
            return;
        }
        // Any print queue left over from a previous load is dropped before the new request.
        allNeedPrintOrders.clear();
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.singleout.get");
        map.put("TradeNO", barcode);
        // OperationType is "2" when the scan is a goods barcode ("不指定") and "1" when it is an
        // order, wave or cart code.
        map.put("OperationType", str_order_type.equals("不指定") ? "2" : "1");
        map.put("WareHouse_ID",
                "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        //单次合并打印，后置打单取单,多品出库,SingleBeat,PrintCollectMulti

        boolean isBM = str_order_type.equals("多品出库") ? true : false;
        // The content JSON is built by hand with every value quoted. With fixGoodsScan on,
        // print-by-order off and "多品出库" it reads
        // {"shopid":"","LogisticID":"","SupportFitGoods":"1","SingleBeat":"0","PrintCollectMulti":"1"}.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{")
                .append("\"shopid\"")
                .append(":")
                .append("\"")
                .append("")
                .append("\",")
                .append("\"LogisticID\"")
                .append(":")
                .append("\"")
                .append("")
                .append("\",")
                .append("\"SupportFitGoods\"")
                .append(":")
                .append("\"")
                .append(fixGoodsScan ? "1" : "0")
                .append("\",")
                .append("\"SingleBeat\"")
                .append(":")
                .append("\"")
                .append(printSeriesByOrder ? "1" : "0")
                .append("\",")
                .append("\"PrintCollectMulti\"")
                .append(":")
                .append("\"")
                .append(isBM ? "1" : "0")
                .append("\"")
                .append("}");

        Logger.d(stringBuilder.toString());
        map.put("content", stringBuilder.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // The progress dialog is touched only while the activity is alive, because
                        // the response can arrive after the screen has closed.
                        if (!isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                        int errorcode = response.optInt("error_code");
                        // -2 logs the user out, 0 carries the order array under "orders", and any
                        // other code shows error_info.
                        if (errorcode == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        } else if (errorcode == 0) {
                            String datalist = response.optString("orders");
                            // fastjson parses the array into a new list, so mOrders no longer
                            // refers to the list that was cleared before.
                            mOrders = JSONArray.parseArray(datalist,
                                    PostOrderGoods.class);
                            if (mOrders != null && 0 < mOrders.size()) {
                                if (str_order_type.equals("不指定")) {
                                    if (printSeriesByOrder) {
                                        // In "不指定" print-by-order mode only the first 100 lines
                                        // are kept. The goods list stays hidden, and the confirm
                                        // button later queues all of them.
                                        if (mOrders.size() > 100) {
                                            mOrders = mOrders.subList(0, 100);
                                        }
                                        lv_goods.setVisibility(View.GONE);
                                        btn_pick.setVisibility(View.VISIBLE);
                                    } else {
                                        // In "不指定" mode without print-by-order, every line is
                                        // shown at once and the refund check starts right away for
                                        // the first line's trade.
                                        orderGoods.clear();
                                        orderGoods.addAll(mOrders);
                                        goodsAdapter.notifyDataSetChanged();
                                        if (lv_goods.getVisibility() == View.GONE) {
                                            lv_goods.setVisibility(View.VISIBLE);
                                        }
                                        // The condition is false only when the print option is
                                        // "不打印" and onlyPrint is set as well. In that one case no
                                        // chain is started.
                                        if (!str_print_opp.equals("不打印") || !onlyPrint) {
                                            getRefund(mOrders.get(0).getTradeNO(), mOrders.get(0).getTradeID());
                                        }

                                    }
                                } else {
                                    // In the single-item and multi-item modes the fetched code
                                    // becomes the current list. From now on the scanner matches
                                    // goods barcodes.
                                    et_barcode.setHint("扫描货品条码");
                                    scanGoodsBarcode = true;
                                    // The confirm button appears for print-by-order or "多品出库",
                                    // except when the option is "不打印" and onlyPrint is set
                                    // together.
                                    if (!str_print_opp.equals("不打印") || !onlyPrint) {
                                        if (printSeriesByOrder || str_order_type.equals("多品出库")) {
                                            btn_pick.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    tv_list.setText("单号：" + barcode);
                                    tv_list.setVisibility(View.VISIBLE);
                                }
                                // The per-trade list is rebuilt for every non-empty result. Its
                                // height is then set from its children so it shows in full.
                                setOrderLogsticData();
                                ViewUtil.setListViewHeightBasedOnChildren(lv_order_logstic);
                                speak(0);
                            } else {
                                // An empty or unparsable result hides the confirm button and plays
                                // the error sound.
                                btn_pick.setVisibility(View.GONE);
                                CustomToast.showToast(mContext, "没有数据");
                                speak(2);
                            }
                        } else {
                            speak(2);
                            btn_pick.setVisibility(View.GONE);
                            String info = response.optString("error_info");
                            CustomToast.showToast(mContext, info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String errorResponse, Throwable throwable) {
                        super.onFailure(statusCode, headers, errorResponse, throwable);
                        if (!isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                        speak(2);
                        btn_pick.setVisibility(View.GONE);
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                                mPD_dialog.cancel();
                            }
                        }
                        speak(2);
                        btn_pick.setVisibility(View.GONE);
                        if (mPageNum > 1) {
                            mPageNum--;
                        }
                    }
                });
    }

    /**
     * A scratch set of distinct TradeIDs, refilled by both setOrderLogsticData and the multi-item
     * confirm.
     */
    Set<String> orderSet = new HashSet<>();

    /**
     * Keeps one line per TradeID from mOrders. Lines T1, T1, T2 give two entries, each being the
     * first line found for its trade. The HashSet decides the order of the entries, not the
     * server.
     */
    private void setOrderLogsticData() {
        orderSet.clear();
        for (PostOrderGoods p : mOrders) {
            orderSet.add(p.getTradeID());
        }
        orderList.clear();
        for (String id : orderSet) {
            for (PostOrderGoods p : mOrders) {
                if (id.equals(p.getTradeID())) {
                    orderList.add(p);
                    break;
                }
            }
        }
        logisticsAdapter.setList(orderList);
    }

    /**
     * The confirm button's action depends on the order type, and the two popup rows open the
     * settings screen or reset the page.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // Single-item confirm prints one order per picked unit of the single goods kind
                // shown in the first row.
                if (str_order_type.equals("单品出库")) {
                    if (orderGoods.size() == 0) {
                        CustomToast.showToast(mContext, "请先扫描货品");
                        speak(2);
                        return;
                    }
                    // When the queue size differs from the picked count, the queue is topped up
                    // with unprinted lines of the same barcode. With a count of 3, one queued line
                    // and four matching lines, two more are added. The contains check stops the
                    // first line from being added twice.
                    if (allNeedPrintOrders.size() != orderGoods.get(0).getPickedCount()) {
                        PostOrderGoods order = orderGoods.get(0);
                        for (PostOrderGoods postOrder : mOrders) {
                            if (postOrder.getBarCode().equals(order.getBarCode()) && !postOrder.isPrinted()) {
                                if (!allNeedPrintOrders.contains(postOrder) && allNeedPrintOrders.size() < order.getPickedCount()) {
                                    allNeedPrintOrders.add(postOrder);
                                }
                            }
                        }
                        // If there are too few unprinted lines, for example a count of 5 with only
                        // 3 matching, the queue is reset to the shown line alone and nothing is
                        // sent.
                        if (allNeedPrintOrders.size() < order.getPickedCount()) {
                            CustomToast.showToast(mContext, "数量不能大于该货品订单总数量！");
                            speak(2);
                            allNeedPrintOrders.clear();
                            allNeedPrintOrders.add(order);
                            return;
                        }
                        // Queued lines are marked selected for display. Only the first queued
                        // trade starts the refund, check and print chain here, and postGoods
                        // starts each next unprinted one when print-by-order is on.
                        for (PostOrderGoods p : allNeedPrintOrders) {
                            if (!p.isSelected()) {
                                p.setSelected(true);
                            }
                        }
                        logisticsAdapter.notifyDataSetChanged();
                        //检查退款
                        getRefund(allNeedPrintOrders.get(0).getTradeNO(), allNeedPrintOrders.get(0).getTradeID());
                    } else {
                        //检查退款
                        getRefund(allNeedPrintOrders.get(0).getTradeNO(), allNeedPrintOrders.get(0).getTradeID());
                    }
                } else if (str_order_type.equals("多品出库")) {
                    // Multi-item confirm groups mOrders by TradeID and looks for a trade that
                    // covers every scanned row.
                    if (orderGoods.size() == 0) {
                        CustomToast.showToast(mContext, "请先扫描货品");
                        speak(2);
                        return;
                    }
                    orderSet.clear();
                    for (PostOrderGoods p : mOrders) {
                        orderSet.add(p.getTradeID());
                    }
                    List<List<PostOrderGoods>> list = new ArrayList<>();
                    for (String id : orderSet) {
                        List<PostOrderGoods> tradeGoods = new ArrayList<>();
                        for (PostOrderGoods p : mOrders) {
                            if (id.equals(p.getTradeID())) {
                                tradeGoods.add(p);
                            }
                        }
                        list.add(tradeGoods);
                    }

                    // A trade matches when each scanned row has an unprinted line with the same
                    // barcode whose SellCount equals the picked count exactly. With scans A×2 and
                    // B×1, a trade with A 2, B 1 and C 1 matches, while a trade with A 1 does not.
                    // Extra lines in the trade are not required to be scanned.
                    for (List<PostOrderGoods> postOrders : list) {
                        boolean isPrintedOrder = true;
                        for (PostOrderGoods pickedgoods : orderGoods) {
                            boolean found = false;
                            for (PostOrderGoods postOrder : postOrders) {
                                if (!postOrder.isPrinted() && !TextUtils.isEmpty(postOrder.getBarCode())) {
                                    if (pickedgoods.getBarCode().equals(postOrder.getBarCode())
                                            && pickedgoods.getPickedCount() == Double.parseDouble(postOrder.getSellCount())) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                isPrintedOrder = false;
                                break;
                            }
                        }
                        // The first matching trade, in HashSet order, is marked in the logistics
                        // list and sent to the refund check. Any later matches are ignored.
                        if (isPrintedOrder) {
                            for (PostOrderGoods p : orderList) {
                                if (p.getTradeID().equals(postOrders.get(0).getTradeID())) {
                                    p.setSelected(true);
                                }
                            }
                            logisticsAdapter.notifyDataSetChanged();
                            getRefund(postOrders.get(0).getTradeNO(), postOrders.get(0).getTradeID());
                            return;
                        }
                    }
                    CustomToast.showToast(mContext, "匹配不到订单");
                    speak(2);
                } else {
                    // In "不指定" print-by-order mode every fetched line is queued and the chain
                    // starts with the first unprinted one. postGoods marks all lines of a printed
                    // trade, so lines sharing a trade are skipped after that.
                    if (str_order_type.equals("不指定")) {
                        if (printSeriesByOrder) {
                            allNeedPrintOrders.clear();
                            allNeedPrintOrders.addAll(mOrders);
                            for (PostOrderGoods p : allNeedPrintOrders) {
                                if (!p.isPrinted()) {
                                    getRefund(p.getTradeNO(), p.getTradeID());
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            // Request code 11 is handled in onActivityResult, which re-reads the settings and
            // resets the page.
            case R.id.ll_sort:
                startActivityForResult(new Intent(mContext, RearOrderSettingActivity.class), 11);
                mPopupWindow.dismiss();
                break;
            case R.id.ll_picking_car:
                resetAll();
                mPopupWindow.dismiss();
                break;
        }
    }

    private TextView tv_car, tv_sort;
    private TextView iv_back;
    private TextView top_title;
    private Activity mContext;
    /**
     * Compared against "单品出库", "多品出库" and "不指定" throughout. Each value selects its own scan and
     * confirm branch.
     */
    private String str_order_type = "";//拣货方式
    /**
     * The value "不打印" stops printing after a successful stock-out check.
     */
    private String str_print_opp = "";
    private String str_print_type = "";
    private TextView tv_des;
    private PopupWindow mPopupWindow;
    private TextView tv_right;
    private View view;
    private View popView;
    private Dialog noticeDialog;
    private AlertDialog.Builder builder;


    /**
     * Sets up the title bar. The right-hand "• • •" button opens the overflow popup.
     */
    private void initTitle() {

        iv_back = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        top_title = (TextView) findViewById(R.id.top_title);

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("• • •");
        top_title.setText("后置打单");
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                popUpMyOverflow();
            }
        });
    }


    /**
     * 自定义弹窗
     */
    private void popUpMyOverflow() {
        // The popup is placed just below the title button. With a visible frame top of 48 px and a
        // button height of 96 px, yOffset is 144 px from the top.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int yOffset = frame.top + tv_right.getHeight();

        // The popup and its view are built once and reused. Both rows route clicks to this
        // activity's onClick.
        if (null == mPopupWindow) {
            popView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            // 设置弹出窗体动画效果
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            popView.findViewById(R.id.ll_sort).setOnClickListener(this);
            popView.findViewById(R.id.ll_picking_car).setOnClickListener(this);
            tv_car = (TextView) popView.findViewById(R.id.tv_car);
            tv_sort = (TextView) popView.findViewById(R.id.tv_sort);

            popView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            popView.findViewById(R.id.iv_sort).setVisibility(View.GONE);

            tv_sort.setText("配置");
            tv_car.setText("重置");

        }

        // Visibility is decided on each show, so the reset row appears only while orders are
        // loaded.
        if (mOrders.size() > 0) {
            popView.findViewById(R.id.ll_picking_car).setVisibility(View.VISIBLE);
        } else {
            popView.findViewById(R.id.ll_picking_car).setVisibility(View.GONE);
        }

        mPopupWindow.showAtLocation(tv_right, Gravity.RIGHT
                | Gravity.TOP, 0, yOffset);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a first press of back, with repeat count 0, finishes the activity. Held-key repeats
        // go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only a RESULT_OK from the settings screen (request 11) re-reads the settings. Any other
     * result leaves the current state untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11:
                    printSeriesByOrder = PreferenceUtils.getPrefBoolean(mContext, "rear_order_print_by_order", false);
                    onlyPrint = PreferenceUtils.getPrefBoolean(mContext, "rear_order_only_print", false);
                    fixGoodsScan = PreferenceUtils.getPrefBoolean(mContext, "rear_order_fix_goods", false);

                    // The order type is taken over, and the scanner returned to order-code mode,
                    // when the type changed or nothing is loaded. scanVoice is not re-read here.
                    if (!str_order_type.equals(PreferenceUtils.getPrefString(mContext, "rear_order_type", "单品出库"))
                            || mOrders.size() == 0) {
                        str_order_type = PreferenceUtils.getPrefString(mContext, "rear_order_type", "单品出库");
                        scanGoodsBarcode = false;
                        if (str_order_type.equals("不指定")) {
                            et_barcode.setHint("扫描货品条码");
                            btn_pick.setVisibility(View.GONE);
                        } else {
                            et_barcode.setHint("扫描汇总单/波次/拣货车");
                        }
                    }
                    str_print_opp = PreferenceUtils.getPrefString(mContext, "rear_order_print_opp", "匹配到订单后打印");
                    str_print_type = PreferenceUtils.getPrefString(mContext, "rear_order_print_type", "仅打印货运单");

                    if (str_order_type.equals("不指定")) {
                        tv_list.setVisibility(View.GONE);
                    } else {
                        tv_list.setVisibility(View.VISIBLE);
                    }


                    // The page is always reset after settings are saved, discarding any loaded
                    // orders even when the type stayed the same.
                    resetAll();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The previous goods barcode, used only to set sound_type. It starts empty so the first scan
     * counts as a repeat.
     */
    private String mLastBarCode = "";
    private String mBarcode;
    /**
     * Set when a single-item scan claims a line. It is cleared on a failed match, a server error,
     * a request failure, a cancel in a dialog, postGoods or resetAll. While it is set and
     * print-by-order is off, verifyGoods ignores scans.
     */
    private boolean orderPrinting = false;
    private Dialog printDialog;
    private int sound_type;//播放什么声音


    /**
     * Queue of lines whose trades must still be printed. It is filled by verifyGoods or confirm
     * and worked off through postGoods.
     */
    private List<PostOrderGoods> allNeedPrintOrders = new ArrayList<>();
    private boolean scanGoodsBarcode;//是否扫描货品条码

    /**
     * Matches the scanned goods barcode in mBarcode against the loaded lines, according to the
     * order type.
     */
    private void verifyGoods() {
        et_barcode.setText("");
        // The field is cleared before the guard, so even an ignored scan leaves an empty input.
        if (orderPrinting && !printSeriesByOrder)
            return;
        if (str_order_type.equals("单品出库")) {
            // Single-item mode allows one goods kind per round. Once a row exists, a barcode that
            // does not match it is rejected without the error sound.
            if (orderGoods.size() > 0 && !isContain(orderGoods.get(0))) {
                CustomToast.showToast(mContext, "单品出库一次只允许操作一种货品！");
                return;
            }
            orderPrinting = true;
            PostOrderGoods goods = null;
            //匹配未打印的商品
            for (PostOrderGoods o : mOrders) {
                if (!TextUtils.isEmpty(o.getBarCode()) && isContain(o) && !o.isPrinted() && !o.isSelected()) {
                    goods = o;
                    allNeedPrintOrders.add(goods);
                    break;
                }
            }

            if (goods != null) {
                PostOrderGoods order = null;
                for (PostOrderGoods o : orderGoods) {
                    if (isContain(o)) {
                        order = o;
                        break;
                    }
                }
                // Without print-by-order, each scan adds its claimed line as a new row. With it,
                // the existing row for the barcode gains one picked unit and the claimed line is
                // only queued.
                if (order == null || !printSeriesByOrder) {
                    orderGoods.add(goods);
                } else {
                    order.setPickedCount(order.getPickedCount() + 1);
                }
                goods.setSelected(true);
                // Every logistics entry of the claimed trade is marked, so the per-trade list
                // shows which orders have been matched.
                for (PostOrderGoods o : orderList) {
                    if (o.getTradeID().equals(goods.getTradeID())) {
                        o.setSelected(true);
                    }
                }
                goodsAdapter.notifyDataSetChanged();
                if (lv_goods.getVisibility() == View.GONE) {
                    lv_goods.setVisibility(View.VISIBLE);
                }
                logisticsAdapter.notifyDataSetChanged();
                ViewUtil.setListViewHeightBasedOnChildren(lv_goods);
                // Without print-by-order the chain starts at once, unless the option is "不打印" and
                // onlyPrint is set. With print-by-order, printing waits for the confirm button.
                if (!printSeriesByOrder) {
                    if (!str_print_opp.equals("不打印") || !onlyPrint) {
                        getRefund(goods.getTradeNO(), goods.getTradeID());
                    }
                }
            } else {
                orderPrinting = false;
                CustomToast.showToast(mContext, "匹配不到订单！");
                speak(2);
            }
        } else if (str_order_type.equals("多品出库")) {
            // Multi-item mode only counts units here. A known barcode adds one to its row, and a
            // new barcode appends the first matching line from mOrders, printed or not. Matching
            // against order quantities happens at confirm.
            PostOrderGoods goods = null;
            for (PostOrderGoods o : orderGoods) {
                if (isContain(o)) {
                    goods = o;
                    goods.setPickedCount(goods.getPickedCount() + 1);
                    break;
                }
            }
            if (goods != null) {
                goodsAdapter.notifyDataSetChanged();
                if (lv_goods.getVisibility() == View.GONE) {
                    lv_goods.setVisibility(View.VISIBLE);
                }
                return;
            }

            for (PostOrderGoods o : mOrders) {
                if (isContain(o)) {
                    goods = o;
                    break;
                }
            }
            if (goods != null) {
                orderGoods.add(goods);
                goodsAdapter.notifyDataSetChanged();
                if (lv_goods.getVisibility() == View.GONE) {
                    lv_goods.setVisibility(View.VISIBLE);
                }
                ViewUtil.setListViewHeightBasedOnChildren(lv_goods);
            } else {
                CustomToast.showToast(mContext, "不存在包含该商品的订单！");
                speak(2);
            }
        }
    }

    /**
     * Scratch list refilled on each isContain call that has an ExtCode.
     */
    private List<String> fzBarcodes = null;

    /**
     * Matches mBarcode against the line's barcode ignoring case, or against any comma-separated
     * ExtCode entry after upper-casing both. ExtCode "ab1,Cd2" with scan "cd2" gives [AB1, CD2],
     * which contains CD2. Entries are not trimmed, so "AB1, CD2" holds " CD2".
     */
    private boolean isContain(PostOrderGoods goods) {
        if (!TextUtils.isEmpty(goods.getBarCode())) {
            if (goods.getBarCode().equalsIgnoreCase(mBarcode)) {
                return true;
            }
        }
        if (!TextUtils.isEmpty(goods.getExtCode())) {
            fzBarcodes = Arrays.asList(goods.getExtCode().toUpperCase().split(","));
            if (fzBarcodes.size() > 0) {
                if (fzBarcodes.contains(mBarcode.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the server whether the trade has refund or other flags. This is the first step of every
     * print chain and leads either to a confirm dialog or to the next step.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getRefund(final String orderNo, final String tradeId) {
        dialogFlag = true;
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "退款检测中", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.new.checkreturnorder");
        map.put("tradeno", orderNo);
        map.put("SearchType", "1");

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }

                int errorCode = response.optInt("error_code");
                System.out.print(response);
                // -2 logs out with code 200. 0 skips the stock-out check when onlyPrint is set and
                // goes straight to the repeat-print check with search type "3" and print type 3.
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (errorCode == 0) {
                    if (onlyPrint) {
                        VerifyPrintingRepeat(tradeId, "3", 3, Util.getPostOrderPrintType());
                    } else {
                        StockOutCHKConfirm(orderNo, tradeId);
                    }
                } else if (errorCode > 0) {
                    String info = response.optString("error_info");
                    //显示弹框，是否继续拣货
                    showNoticeDialog(info, orderNo, tradeId);

                    if (scanVoice) {
                        String tips = "异常";
                        switch (errorCode) {
                            case 1:
                                tips = "退款";
                                break;
                            case 2:
                                tips = "发货";
                                break;
                            case 3:
                                tips = "退款和发货";
                                break;
                            case 4:
                                tips = "冻结";
                                break;
                            default:
                                break;
                        }
                        speak(tips);
                    } else {
                        speak(2);
                    }

                } else {
                    speak(2);
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                    orderPrinting = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
                // A request failure also releases orderPrinting, ending the chain for this trade.
                orderPrinting = false;

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
                orderPrinting = false;

            }
        });
    }

    /**
     * Shows the refund warning for one trade. Sure continues exactly like error_code 0, and cancel
     * ends the chain.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showNoticeDialog(String msg, final String tradeNo, final String tradeId) {
        // The builder and its view are made once and reused. The click listeners are set again on
        // every call so they capture the current tradeNo and tradeId.
        if (null == noticeDialog) {
            builder = new AlertDialog.Builder(this);
            view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des = (TextView) view.findViewById(R.id.tv_order_des);
            builder.setView(view);
        }
        view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.cancel();
                orderPrinting = false;
            }
        });
        view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//确定检验
                if (onlyPrint) {
                    VerifyPrintingRepeat(tradeId, "3", 3, Util.getPostOrderPrintType());
                } else {
                    StockOutCHKConfirm(tradeNo, tradeId);
                }
                noticeDialog.cancel();
            }
        });
        // A View can have only one parent, so it is detached from the previous dialog before the
        // builder creates a new one with the same view.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        tv_des.setText(msg + "确认继续吗？");
        //谈提示框
        noticeDialog = builder.create();
        // The dialog cannot be dismissed by back or by touching outside, so the operator must
        // choose sure or cancel.
        noticeDialog.setCancelable(false);
        if (!mContext.isDestroyed())
            noticeDialog.show();
    }

    /**
     * Sends the stock-out check for the trade with the logged-in operator's name. On success it
     * prints unless the option is "不打印".
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void StockOutCHKConfirm(String tradeNo, final String tradeId) {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.trade.check");
        map.put("TradeNO", tradeNo);
        map.put("SearchType", "1");
        map.put("operater", PreferenceUtils.getPrefString(mContext,
                "loginname", ""));

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();

                    }
                }
                int errorCode = response.optInt("error_code");
                // -2 logs out with code 199. Any other non-zero code shows error_info and releases
                // orderPrinting.
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 199, mPD_dialog);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "出库验货成功");
                    //执行打印
                    if (!str_print_opp.equals("不打印")) {
                        VerifyPrintingRepeat(tradeId, "3", 3, Util.getPostOrderPrintType());
                    }

                } else {
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                    orderPrinting = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();

                    }
                }
                speak(2);
                orderPrinting = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();

                    }
                }
                speak(2);
                orderPrinting = false;
            }
        });
    }

    /**
     * Asks the server whether the trade was printed before, then prints directly or opens the
     * repeat-print dialog. The bean is kept in printOrderBean for that dialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String id, String type, final int printType, final int orderType) {
        dialogFlag = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.wellen.isprint");
        map.put("SearchType", type);
        map.put("tradeno", id);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // the response carries the reprint passwords, so it is not logged

                printOrderBean = new PostPlayPrintBean(id, printType, orderType);
                // This method uses its own local progress dialog, so cancelling it does not affect
                // mPD_dialog.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorCode == 1) {
                    String datalist = response.optString("datalist");
                    String info = response.optString("error_info");
                    if (info.equals("1") && orderType == 1 || info.equals("2") && orderType == 2) {
                        Util.getInstance().print(id, printType, orderType);
                    } else {
                        showMyDialog(datalist);
                    }
                } else if (errorCode == -1) {
                    speak(2);
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                    orderPrinting = false;
                } else {
                    Util.getInstance().print(id, printType, orderType);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                // A request failure only dismisses the dialog and plays the error sound.
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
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

    private ScanEditText et_print_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * True when the reprint dialog must check a password before printing.
     */
    private boolean printInputPassword = false;
    private PostPlayPrintBean printOrderBean;
    /**
     * Index 0 holds the password for order type 1 and index 1 the password for type 2. Type 3
     * accepts either.
     */
    private List<PrinterPasswordBean> printPasswords;

    /**
     * Parses the reprint password list and shows the reprint dialog, with the password panel only
     * when a matching password exists.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String datalist) {
        printInputPassword = true;
        final List<PrinterPasswordBean> list = JSON.parseArray(datalist, PrinterPasswordBean.class);
        printPasswords = list;
        // No password is asked when the list is null, when both values are empty, or when the
        // value for the bean's order type is empty. For example, order type 1 with an empty first
        // value confirms without a password.
        if (null == list
                || ((TextUtils.isEmpty(list.get(0).getValue()) && TextUtils.isEmpty(list.get(1).getValue())))
                || (printOrderBean != null && printOrderBean.getOrderType() == 1 && TextUtils.isEmpty(list.get(0).getValue()))
                || (printOrderBean != null && printOrderBean.getOrderType() == 2 && TextUtils.isEmpty(list.get(1).getValue()))
                ) {
            printInputPassword = false;
        }
        // The dialog is built once, and only if a bean exists. Its sure handler reads
        // printOrderBean and printPasswords when clicked, so later calls reuse it with the latest
        // values.
        if (null == printDialog) {
            if (printOrderBean != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
                et_print_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
                // 129 is InputType TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_VARIATION_PASSWORD
                // (128), so the typed password is masked.
                et_print_barcode.setInputType(129);
                TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
                ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
                tv_wave_code.setText("重复打印");
                et_print_barcode.setHint("输入重复打印密码");
                view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        printDialog.dismiss();
                        orderPrinting = false;
                    }
                });
                view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isAllow = true;
                        if (printInputPassword) {
                            String pwd = et_print_barcode.getText().toString();
                            if (TextUtils.isEmpty(pwd)) {
                                CustomToast.showToast(mContext, "请输入重复打印密码");
                                return;
                            }
                            // The empty branch means the password was accepted. Type 1 checks
                            // index 0, type 2 checks index 1, and type 3 accepts either.
                            if ((printOrderBean.getOrderType() == 1 && pwd.equals(printPasswords.get(0).getValue()))
                                    || (printOrderBean.getOrderType() == 2 && pwd.equals(printPasswords.get(1).getValue()))
                                    || (printOrderBean.getOrderType() == 3 && (pwd.equals(printPasswords.get(0).getValue()) || pwd.equals(printPasswords.get(1).getValue())))
                                    ) {

                            } else {
                                isAllow = false;
                                CustomToast.showToast(mContext, "密码错误!");
                                speak(2);

                            }
                        }
                        // The field is cleared after every attempt. A wrong password keeps the
                        // dialog open for another try.
                        et_print_barcode.setText("");
                        if (isAllow) {
                            printDialog.dismiss();
                            Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(), printOrderBean.getOrderType());

                        }
                    }
                });
                builder.setView(view);
                printDialog = builder.create();
            }
        }
        // The panel's visibility is set on every call, since the reused dialog may need a password
        // for one trade and not for the next.
        printDialog.setCancelable(false);
        if (!printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        }
        if (!isDestroyed()) {
            printDialog.show();
        }
    }

    /**
     * Marks every line of the printed trade, since one trade can have several lines, then either
     * starts the next queued trade or ends the round.
     */
    @Override
    public void postGoods(String id) {
        //打印成功的订单（回调带回所发的订单ID）
        for (PostOrderGoods p : mOrders) {
            if (p.getTradeID().equals(id)) {
                p.setPrinted(true);
            }
        }
        // In print-by-order mode the next unprinted queued trade goes to the refund check. When
        // none remain, the shown goods and the queue are cleared.
        if (allNeedPrintOrders.size() > 0 && printSeriesByOrder) {
            for (PostOrderGoods p : allNeedPrintOrders) {
                if (!p.isPrinted()) {
                    getRefund(p.getTradeNO(), p.getTradeID());
                    return;
                }
            }
            orderGoods.clear();
            goodsAdapter.notifyDataSetChanged();
            allNeedPrintOrders.clear();
        }
        // The round is closed only when the queue is empty or holds one entry. A larger queue
        // leaves orderGoods and orderPrinting as they are. In "不指定" mode the whole page is reset
        // for the next goods scan.
        if (allNeedPrintOrders.size() == 0 || allNeedPrintOrders.size() == 1) {
            orderGoods.clear();
            allNeedPrintOrders.clear();
            goodsAdapter.notifyDataSetChanged();
            orderPrinting = false;
            if (str_order_type.equals("不指定")) {
                resetAll();
            }
        }
    }

    /**
     * Clears all lists in place, so both adapters stay bound to the same objects. It hides the
     * confirm button and goods list, returns the scanner to order-code mode and releases
     * orderPrinting.
     */
    private void resetAll() {
        btn_pick.setVisibility(View.GONE);
        tv_list.setText("");
        tv_list.setVisibility(View.GONE);
        mOrders.clear();
        orderGoods.clear();
        orderList.clear();
        allNeedPrintOrders.clear();
        goodsAdapter.notifyDataSetChanged();
        logisticsAdapter.notifyDataSetChanged();
        if (!str_order_type.equals("不指定")) {
            // In "不指定" mode the goods-barcode hint is kept, because there the first scan is always
            // a goods barcode.
            et_barcode.setHint("扫描汇总单/波次/拣货车");
        }
        scanGoodsBarcode = false;
        lv_goods.setVisibility(View.GONE);
        orderPrinting = false;
    }
}

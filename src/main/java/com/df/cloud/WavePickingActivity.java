/*
 * Shows the goods lines of one picking wave, taken from intent extras, and lets the user pick line
 * by line, mark lines as picked, bind a picking cart, confirm the whole wave, and print wave
 * documents. On start, getAllOrderid reads the wave numbers cached in the local pickinggoods table
 * on a worker thread and posts them to mHandler as message 99. If this wave is cached, its rows
 * are loaded from the database; otherwise delWaveFreezedOrder calls the server and then
 * getOrderInfo fetches the goods list. Opening a line caches the list under the wave number and
 * hands it to WavePickingOperationActivity. Printing flows getPrinterInfo, then
 * VerifyPrintingRepeat and the repeat-password dialog, through the shared ip, port, wave,
 * printType and orderType fields.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.PickingAdapter;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.bean.PickingGoods;
import com.df.cloud.bean.PrinterPasswordBean;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * 波次拣货
 */
public class WavePickingActivity extends BaseActivity implements OnClickListener, ScanEditText.OnScanListener {
    /**
     * Goods list whose first row is a header, so click positions are one higher than adapter
     * indexes.
     */
    private XListView lv_instock_order;

    private Context mContext;
    /**
     * Current goods lines of the wave. It is replaced wholesale by the server parse, by the
     * database query in mHandler or by an empty list on error, then pushed to the adapter with
     * setList; save writes it to the local table.
     */
    private List<PickingGoods> mOrders = new ArrayList<>();
    private PickingAdapter mInstockOrderAdapter;
    private ImageView iv_van, iv_voice;
    private ScanEditText et_barcode;
    /**
     * Barcode last read from the cart input, either by scan in onScan or from the scanner result
     * in onActivityResult.
     */
    private String mBarCode = "";
    /**
     * Adapter index (list position minus the header row) of the row last tapped or long-pressed;
     * the mark dialog reads it.
     */
    private int mSelectPosition = -1;
    /**
     * Previous scanned barcode, compared in onScan to choose sound_type.
     */
    private String mLastBarCode = "";
    /**
     * Cart-binding dialog, built once in showBindDialog and dismissed when bindWave succeeds.
     */
    private Dialog thisDialog;
    /**
     * Cart barcode last sent to bindWave; showNoticeDialog resends it when the user forces the
     * binding.
     */
    private String code;
    /**
     * mPD_dialog is shared by getOrderInfo and delWaveFreezedOrder; updateDialog belongs to
     * UpdateWiveStatus only.
     */
    private ProgressDialog mPD_dialog, updateDialog;
    /**
     * 0 when a scan is the first or repeats the previous barcode, 1 when it differs.
     */
    private int sound_type;
    private TextView tv_right, tv_sort, tv_list;
    private Button btn_pick;
    /**
     * Wave data from the intent. wavestatus "2" turns off picking, marking and the exit prompt.
     * getOrderInfo sets wavestatus to null when the wave has no goods, which also makes the print
     * icon do nothing.
     */
    private String waveNo, wavestatus, waveID, passageways,  waveschemaname;
    private TextView tv_single_hp;
    /**
     * Chooses the one-key pick path: newUpPickNum when true, otherwise UpdateWiveStatus.
     */
    private boolean preciseFlag;
    /**
     * Set when a printer socket connected to a different IP is dropped, so that print() sends the
     * pending job once.
     */
    private boolean connectNewIp;

    /**
     * Drop-down for choosing the print type, created lazily in popUpMyOverflow.
     */
    private PopupWindow mPopupWindow;
    /**
     * Label in the print dialog that holds the chosen print type. getPrinterInfo reads its text to
     * set printType and orderType, so showPrintDialogs must have created it first.
     */
    private TextView tv_wave_code;

    /**
     * Set only in printing() for two fixed login names; once set it blocks the print icon from
     * reopening the dialog.
     */
    private boolean isPrinting;
    /**
     * picurl, picname and goods_name come from the row whose picture was tapped, just before
     * getGoodspic runs.
     */
    private String picurl;
    private String picname;
    private String goods_name;
    private TextView tv_passageways;
    /**
     * Password panel and input of the repeat-print dialog, reassigned each time that dialog is
     * rebuilt.
     */
    private LinearLayout ll_hpcx_barcode_panel;
    private ScanEditText et_print_barcode;
    private TextView tv_waveschemaname;

    /**
     * Static flag that onDestroy resets to false; no code in this class sets it to true.
     */
    public static boolean waveFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_picking);
        // Every later request keys on these extras: waveID for server calls and waveNo for local
        // rows.
        waveID = getIntent().getStringExtra("waveID");
        waveNo = getIntent().getStringExtra("waveNo");
        wavestatus = getIntent().getStringExtra("wavestatus");
        passageways = getIntent().getStringExtra("passageways");
        waveschemaname = getIntent().getStringExtra("waveschemaname");
        mContext = this;
        // Read before initView and initTitle because initTitle decides from it whether the print
        // icon shows.
        printPattern = PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "按时机自动打单");
        preciseFlag = PreferenceUtils.getPrefBoolean(this, "Precise_open", false);
        initView();
        initTitle();
        // Starts the load: cache check first, then the server fetch if needed.
        getAllOrderid();
        // When the wave is not finished and printing is not automatic, the print dialog opens
        // straight away.
        if (wavestatus != null && !wavestatus.equals("2")) {
            if (!printPattern.equals("按时机自动打单")) {
                showPrintDialogs();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the wave number in the list header, refreshed on every resume.
        tv_list.setText("波次号 " + waveNo);
    }

    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        tv_sort = (TextView) findViewById(R.id.tv_sort);
        iv_van = (ImageView) findViewById(R.id.iv_van);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        btn_pick = (Button) findViewById(R.id.btn_confirm);
        lv_instock_order = (XListView) findViewById(R.id.lv_order);
        // Both pull gestures are off; the list is loaded once and not paged.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new PickingAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        iv_voice.setOnClickListener(this);
        iv_van.setOnClickListener(this);
        tv_single_hp = (TextView) findViewById(R.id.tv_single_hp);
        tv_passageways = (TextView) findViewById(R.id.tv_passageways);
        tv_waveschemaname = (TextView) findViewById(R.id.tv_waveschemaname);

        if (wavestatus.equals("0")) {
            iv_van.setVisibility(View.VISIBLE);
        } else {
            iv_van.setVisibility(View.GONE);
        }

        lv_instock_order.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position 0 is the header, and finished waves (status "2") are read-only.
                if (!wavestatus.equals("2") && position > 0) {
                    mSelectPosition = position - 1;//因为这里多了一个头布局
                    PickingGoods order = mInstockOrderAdapter.getList()
                            .get(mSelectPosition);
                    // Fully picked lines cannot be reopened. For example, goods_count 5 with
                    // goods_downcount 5 shows the toast.
                    if (order.getGoods_count() <= order.getGoods_downcount()) {
                        CustomToast.showToast(mContext, "当前货品已经配货完成");
                        return;
                    }
                    // save caches the list and then opens the operation screen at this index.
                    save(mSelectPosition);
                }
            }
        });

        // This position comes from the adapter itself, so no header offset is subtracted.
        mInstockOrderAdapter.setItemPicClick(new PickingAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                picname = mInstockOrderAdapter.getList().get(position).getPicname();
                goods_name = mInstockOrderAdapter.getList().get(position).getGoods_name();
                picurl = mInstockOrderAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
        lv_instock_order.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long-press on a goods row opens the mark/unmark dialog for that row.
                if (position > 0) {
                    mSelectPosition = position - 1;
                    showMyDialog();
                }
                // Returning true consumes the long-press, so the normal click handler does not
                // also fire.
                return true;
            }
        });
        btn_pick.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pick button always starts the operation screen at the first line.
                save(0);
            }
        });
        iv_van.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View v) {
        // Shared handler for the activity's own views, the bind dialog's buttons (registered in
        // showBindDialog) and the print-type popup rows (registered in popUpMyOverflow).
        switch (v.getId()) {
            case R.id.iv_voice:
                break;
            case R.id.iv_van:
                showBindDialog();
                break;
            // Only the bind dialog routes its cancel button here; the print dialogs set their own
            // listeners.
            case R.id.tv_cancle:
                thisDialog.cancel();
                break;
            case R.id.tv_sure:
                code = et_barcode.getText().toString();
                // With no waveID the confirm does nothing; an empty barcode shows a toast instead
                // of calling bindWave.
                if (!TextUtils.isEmpty(waveID)) {
                    if (!TextUtils.isEmpty(code)) {
                        bindWave(code, "");
                    } else {
                        CustomToast.showToast(mContext, "货车条码不能为空");
                    }
                }
                break;
            case R.id.iv_print:
                // wavestatus is null after getOrderInfo finds no goods, so the print icon does
                // nothing then.
                if (wavestatus == null) {
                    return;
                }
                if (isPrinting) {
                    CustomToast.showToast(mContext, "波次正在打印中，请勿重复打印！");
                    return;
                }
                showPrintDialogs();
                break;

            // Each popup row writes its label into tv_wave_code and into the "wave_picking_print"
            // preference, so the next print dialog opens with the same choice.
            case R.id.tv_finish_replenishment:
                tv_wave_code.setText("打印货运单");
                PreferenceUtils.setPrefString(mContext, "wave_picking_print", "打印货运单");
                mPopupWindow.dismiss();
                break;
            case R.id.ll_sort:
                tv_wave_code.setText("打印波次号");
                PreferenceUtils.setPrefString(mContext, "wave_picking_print", "打印波次号");
                mPopupWindow.dismiss();
                break;
            case R.id.ll_picking_car:
                tv_wave_code.setText("打印发货单");
                PreferenceUtils.setPrefString(mContext, "wave_picking_print", "打印发货单");
                mPopupWindow.dismiss();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPrinterInfo(String code) {
        //获取打印信息
        if (isCheckPrint) {
            CustomToast.showToast(mContext, "请勿重复打印！");
            speak(2);
            return;
        }
        if (TextUtils.isEmpty(code)) {
            return;
        }
        isCheckPrint = true;
        // The label text picks the print type. By default printType is 1, wave is "" and orderType
        // is 1; "打印发货单" gives printType 1, wave = waveID and orderType 2.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);

        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.print.configure");
        params.put("barcode", code);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // error_code -2 logs out, 0 carries the printer list, and anything else shows
                // error_info as a toast and speaks it.
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    isCheckPrint = false;
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    String printList = response.optString("printlist");
                    if (!TextUtils.isEmpty(printList)) {
                        List<PcInfo> pcInfos = JSON.parseArray(printList, PcInfo.class);
                        if (pcInfos != null && pcInfos.size() > 0) {
                            speak(0);
                            // When several printers are returned, the last entry's IP and port are
                            // used.
                            PcInfo pcInfo = pcInfos.get(pcInfos.size() - 1);
                            ip = pcInfo.getSrvip();
                            port = Integer.valueOf(pcInfo.getSrvport());

                            printType = 1;
                            wave = "";
                            orderType = 1;
                            String print = tv_wave_code.getText().toString();
                            switch (print) {
                                case "打印波次号":
                                    printType = 4;
                                    wave = waveNo;
                                    orderType = 1;
                                    break;
                                case "打印发货单":
                                    printType = 1;
                                    wave = waveID;
                                    orderType = 2;
                                    break;
                                case "打印货运单":
                                    printType = 1;
                                    wave = waveID;
                                    orderType = 1;
                                    break;


                            }
                            // Wave-number prints (type 4) go straight to the printer; the other
                            // types first ask the server whether they were already printed.
                            if (printType == 4) {
                                // When the socket is connected to another IP, the code disconnects
                                // it and leaves connectNewIp set, so print() sends the job later;
                                // otherwise it prints at once.
                                if (Util.socketClient != null && Util.socketClient.isConnected() && !ip.equals(Util.socketClient.getRemoteIP())) {
                                    Util.connectFlag = false;
                                    connectNewIp = true;
                                    try {
                                        Util.socketClient.disconnect();
                                    } catch (Exception e) {
                                        //不做任何处理
                                    }
                                } else {
                                    Util.getInstance().print(wave, printType, ip, port, orderType);
                                }
                            } else {
                                // SearchType "4" and printType 1 are fixed for the repeat check;
                                // wave and orderType come from the chosen label.
                                VerifyPrintingRepeat(wave, "4", 1, orderType);
                            }
                        } else {
                            isCheckPrint = false;
                        }
                    } else {
                        isCheckPrint = false;
                    }
                } else {
                    isCheckPrint = false;
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                    speak(errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                isCheckPrint = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                isCheckPrint = false;
                speak(2);
            }
        });
    }

    @Override
    protected void print() {
        // One-shot: the flag is cleared before printing, so each pending job is sent once.
        if (connectNewIp) {
            connectNewIp = false;
            Util.getInstance().print(wave, printType, ip, port, orderType);
        }
    }

    @Override
    public void printing() {
        // Only these two login names mark the activity as printing.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equalsIgnoreCase("user_alpha") ||
                PreferenceUtils.getPrefString(mContext, "name", "").equalsIgnoreCase("user_beta")) {
            isPrinting = true;
        }
    }

    private void showPrintDialogs() {
        // The dialog is built once and reused. Its label keeps the last choice and its input is
        // cleared after each submit.
        if (printDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View inflate = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            final ScanEditText et_carbarcode = (ScanEditText) inflate.findViewById(R.id.et_barcode);
            TextView tv_cancle = (TextView) inflate.findViewById(R.id.tv_cancle);
            TextView tv_sure = (TextView) inflate.findViewById(R.id.tv_sure);
            tv_wave_code = (TextView) inflate.findViewById(R.id.tv_wave_code);
            ImageView iv_pull = (ImageView) inflate.findViewById(R.id.iv_pull);
            iv_pull.setVisibility(View.VISIBLE);
            tv_wave_code.setTextColor(getResources().getColor(R.color.blue));
            // The label starts from the saved preference and falls back to the wave-number print.
            tv_wave_code.setText(PreferenceUtils.getPrefString(mContext, "wave_picking_print",
                    "打印波次号"));
            et_carbarcode.setHint("扫描打印条码");
            tv_sure.setText("连接");

            tv_cancle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    printDialog.cancel();
                }
            });
            tv_sure.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = et_carbarcode.getText().toString();
                    // An empty waveNo silently ignores the confirm.
                    if (!TextUtils.isEmpty(waveNo)) {
                        if (!TextUtils.isEmpty(code)) {
                            // The dialog closes and the input clears before the request, so a new
                            // scan starts fresh.
                            printDialog.cancel();
                            et_carbarcode.setText("");
                            getPrinterInfo(code);
                        } else {
                            CustomToast.showToast(mContext, "条码不能为空");
                        }
                    }
                }
            });
            et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String code = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(code)) {
                        printDialog.cancel();
                        et_carbarcode.setText("");
                        getPrinterInfo(code);
                    }
                    return false;
                }
            });
            // The arrow opens the print-type drop-down anchored under the label.
            iv_pull.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popUpMyOverflow();
                }
            });
            builder.setView(inflate);
            printDialog = builder.create();
        }
        printDialog.show();

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String wave, String printcount, final int printType, final int orderType) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);

        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.wellen.isprint");
        params.put("SearchType", printcount);
        params.put("tradeno", wave);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // error_code 1 means the document was printed before. Then error_info says which
                // kind ("1" or "2"), and datalist holds the repeat-print passwords.
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 102, dialog);
                } else if (errorCode == 1) {
                    String errorInfo = response.optString("datalist");
                    String error_info = response.optString("error_info");
                    // Parsed as (error_info "1" and orderType 1) or (error_info "2" and orderType
                    // 2); a match prints without a password, and any other case asks for one.
                    if (error_info.equals("1") && orderType == 1 || (error_info.equals("2") && orderType == 2)) {
                        if (Util.socketClient != null && Util.socketClient.isConnected() && !ip.equals(Util.socketClient.getRemoteIP())) {
                            Util.connectFlag = false;
                            connectNewIp = true;
                            try {
                                Util.socketClient.disconnect();
                            } catch (Exception e) {
                                //不做任何处理
                            }
                        } else {
                            Util.getInstance().print(wave, printType, ip, port, orderType);
                        }
                    } else {
                        showMyDialog(errorInfo, wave, printType, orderType);
                    }
                } else if (errorCode == -1) {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                    isCheckPrint = false;
                } else {
                    // Any other code prints directly, with the same socket-switch handling as
                    // above.
                    if (Util.socketClient != null && Util.socketClient.isConnected() && !ip.equals(Util.socketClient.getRemoteIP())) {
                        Util.connectFlag = false;
                        connectNewIp = true;
                        try {
                            Util.socketClient.disconnect();
                        } catch (Exception e) {
                            //不做任何处理
                        }
                    } else {
                        Util.getInstance().print(wave, printType, ip, port, orderType);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                isCheckPrint = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                isCheckPrint = false;
                speak(2);
            }
        });

    }

    private boolean printInputPassword;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String errorInfo, final String no, final int printcount, final int type) {
        //errorInfo输入打印密码的信息
        printInputPassword = true;
        // Entry 0 holds the password for type 1 and entry 1 the password for type 2.
        final List<PrinterPasswordBean> list = JSON.parseArray(errorInfo, PrinterPasswordBean.class);
        if (list != null) {
            // No password is asked when both passwords are empty or the one for this type is
            // empty. For example, type 2 with entries ["abc", ""] prints without a prompt; a null
            // list also skips the prompt.
            if ((TextUtils.isEmpty(list.get(0).getValue()) && TextUtils.isEmpty(list.get(1).getValue())) ||
                    (type == 1 && TextUtils.isEmpty(list.get(0).getValue())) ||
                    (type == 2 && TextUtils.isEmpty(list.get(1).getValue()))) {
                printInputPassword = false;
            }
        } else {
            printInputPassword = false;
        }

        // Rebuilt on every call so that the listeners capture this call's list, number, print type
        // and order type.
        printAgainDialog = null;
        if (printAgainDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View inflate = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_print_barcode = (ScanEditText) inflate.findViewById(R.id.et_barcode);
            // Masks the typed repeat-print password.
            et_print_barcode.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            TextView tv_barcode_code = (TextView) inflate.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = (LinearLayout) inflate.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_barcode_code.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            inflate.findViewById(R.id.tv_cancle).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling abandons the print and releases the isCheckPrint guard.
                    printAgainDialog.dismiss();
                    isCheckPrint = false;
                }
            });
            inflate.findViewById(R.id.tv_sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCan = true;
                    if (printInputPassword) {
                        String et_barcode = et_print_barcode.getText().toString();
                        if (TextUtils.isEmpty(et_barcode)) {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return;
                        } else {
                            isCan = false;
                            // Type 3 accepts either password. The callers in this class pass
                            // orderType, which is 1 or 2.
                            if ((type == 1 && et_barcode.equals(list.get(0).getValue()))
                                    || (type == 2 && et_barcode.equals(list.get(1).getValue()))
                                    || (type == 3 && (et_barcode.equals(list.get(0).getValue()) || et_barcode.equals(list.get(1).getValue())))) {
                                isCan = true;
                            } else {
                                CustomToast.showToast(mContext, "密码错误!");
                                et_print_barcode.setText("");
                                speak(2);
                                isCan = false;
                            }
                        }
                    }
                    // The input is cleared on every path, so a failed attempt cannot be
                    // resubmitted unchanged.
                    et_print_barcode.setText("");
                    if (isCan) {
                        printAgainDialog.dismiss();
                        if (Util.socketClient != null && Util.socketClient.isConnected() && !ip.equals(Util.socketClient.getRemoteIP())) {
                            Util.connectFlag = false;
                            connectNewIp = true;
                            try {
                                Util.socketClient.disconnect();
                            } catch (Exception e) {
                                //不做任何处理
                            }
                        } else {
                            // no is sent as the wave, printcount as printType and type as
                            // orderType.
                            Util.getInstance().print(no, printcount, ip, port, type);
                        }
                    }
                }
            });
            builder.setView(inflate);
            printAgainDialog = builder.create();
        }
        // The panel is hidden when no password is required; then confirm prints directly.
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        // This runs from a network callback, so the dialog is shown only while the activity is
        // alive.
        if (!isDestroyed()) {
            printAgainDialog.show();
        }
    }

    private void popUpMyOverflow() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int height = tv_right.getHeight();
        // Created once; its rows call this activity's onClick, which updates the label and the
        // preference.
        if (mPopupWindow == null) {
            View view = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager
                    .LayoutParams.WRAP_CONTENT, true);
            // 设置PopupWindow的背景
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            // 设置PopupWindow是否能响应外部点击事件
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            view.findViewById(R.id.ll_sort).setOnClickListener(WavePickingActivity.this);
            view.findViewById(R.id.ll_picking_car).setOnClickListener(WavePickingActivity.this);
            view.findViewById(R.id.tv_finish_replenishment).setOnClickListener(WavePickingActivity.this);
            TextView tv_finish_replenishment = (TextView) view.findViewById(R.id.tv_finish_replenishment);
            ((TextView) view.findViewById(R.id.tv_sort)).setText("打印波次号");
            view.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.tv_car)).setText("打印发货单");
            view.findViewById(R.id.iv_car).setVisibility(View.GONE);
            tv_finish_replenishment.setText("打印货运单");
            tv_finish_replenishment.setVisibility(View.VISIBLE);
        }
        // Drops down under the print-type label inside the print dialog.
        mPopupWindow.showAsDropDown(tv_wave_code);
    }

    private void showMyDialog() {
        // The dialog is shown before its content is set, and the custom layout then replaces the
        // window content.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_mark);
        TextView tv_mark = (TextView) window.findViewById(R.id.tv_mark);
        final PickingGoods info = mInstockOrderAdapter.getList().get(mSelectPosition);
        // A line counts as picked when its picked count reaches the required count.
        final boolean isOver = info.getGoods_count() <= info.getGoods_downcount();
        if (isOver) {
            tv_mark.setText("取消拣货标记");
        } else {
            tv_mark.setText("标记为已拣货");
        }
        tv_mark.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.cancel();
                // Toggles the line. A picked line goes back to 0; otherwise the picked count
                // becomes the full count, for example 1 of 3 becomes 3 of 3. Each change is saved
                // to the local table.
                if (isOver) {
                    info.setGoods_downcount(0);
                    info.save();
                } else {
                    info.setGoods_downcount(info.getGoods_count());
                    info.save();
                }
                mInstockOrderAdapter.setSelectPosition(mSelectPosition);
            }
        });
    }

    private void startOperation(PickingGoods order, int selectposition) {
        // The whole adapter list is passed as a parcelable ArrayList, so the list must be an
        // ArrayList of PickingGoods.
        List<PickingGoods> checkorder_no = mInstockOrderAdapter.getList();
        Intent intent = new Intent(mContext, WavePickingOperationActivity.class);
        Bundle mBundle = new Bundle();
        intent.putExtra("postion", order.getPosition_name());
        intent.putExtra("order_no", waveNo);
        intent.putExtra("selectposition", selectposition);
        intent.putExtra("waveID", waveID);
        intent.putExtra("wavestatus", wavestatus);
        mBundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) checkorder_no); //传递参数
        intent.putExtras(mBundle);
        startActivity(intent);
        // This screen finishes, so the operation screen replaces it instead of stacking on top of
        // it.
        finish();
    }

    /**
     * Used when the URL came from the server (mode 1); getGoodspic uses mode 2 when the row
     * already has a URL.
     */
    protected void showPicDialog(String url) {
        super.showPicDialog(url, goods_name, 1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A known URL opens at once; otherwise the picture is looked up by name.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
        } else {
            //获取图片连接
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
            params.put("method", "wdgj.pda.picture.query");
            params.put("picname", picname);
            // One fixed login name sends picflag 2; all others send 1.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("user_gamma")) {
                params.put("picflag", "2");
            } else {
                params.put("picflag", "1");
            }
            RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.json(response.toString());
                    if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    int errorCode = response.optInt("error_code");
                    if (errorCode == -2) {
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (errorCode == 0) {
                        // On success, error_info carries the picture URL.
                        String errorInfo = response.optString("error_info");
                        speak(0);
                        showPicDialog(errorInfo);
                    } else {
                        speak(2);
                        String errorInfo = response.optString("error_info");
                        CustomToast.showToast(mContext, errorInfo);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    speak(2);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    speak(2);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 returns a scanned barcode, which is put into the cart input before the
        // goods list reloads.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarCode = data.getStringExtra("barcode");// 条码
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
            getOrderInfo();
        }
    }

    private void initTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);

        // This local title view hides the tv_list field, which shows the wave number in the list
        // header.
        TextView tv_list = (TextView) findViewById(R.id.top_title);

        tv_right.setText("一键拣货");
        tv_list.setText("波次配货汇总");

        tv_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow simulates a back key press so that it goes through the same exit
                // confirmation in onKeyDown.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        tv_right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // "一键拣货" confirms the whole wave in one step.
                if (preciseFlag) {
                    newUpPickNum();
                } else {
                    UpdateWiveStatus(waveID, "2");
                }
            }
        });

        tv_sort.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first tap turns "排序" into "排序↑", and each later tap flips the arrow. Every
                // tap reverses mOrders in place.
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
            }
        });
        findViewById(R.id.iv_print).setOnClickListener(this);
        // The print icon is shown only when printing is not the automatic pattern.
        if (!printPattern.equals("按时机自动打单")) {
            findViewById(R.id.iv_print).setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void delWaveFreezedOrder() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.tradewavelist.delete");
        params.put("id", waveID);
        params.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Called even though paging is off; it only resets the footer state.
                lv_instock_order.stopLoadMore();
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int errorCode = response.optInt("error_code");

                if (errorCode == -2) {
                    // Code 101 makes mHandler rerun this method after the login is restored.
                    LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                } else if (errorCode == 0) {
                    getOrderInfo();
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();

                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();

                }
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.wellendetail.query");
        // SearchType "0" with the stored warehouse id; the warehouse id falls back to 0 when it is
        // unset.
        params.put("SearchType", "0");
        params.put("id", waveID);
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int errorCode = response.optInt("error_code");

                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 0) {
                    String goodslist = response.optString("goods_list");
                    // The parse can yield null or an empty list; both take the "no data" branch
                    // below.
                    mOrders = JSONArray.parseArray(goodslist, PickingGoods.class);
                    if (mOrders != null && mOrders.size() > 0) {
                        // Actions appear only for unfinished waves, and the one-key pick button
                        // also needs the showFastWavePicked preference.
                        if (!wavestatus.equals("2")) {
                            btn_pick.setVisibility(View.VISIBLE);
                            boolean showFastWavePicked = PreferenceUtils.getPrefBoolean(mContext, "showFastWavePicked", false);
                            if (showFastWavePicked) {
                                tv_right.setVisibility(View.VISIBLE);
                            }
                            tv_sort.setVisibility(View.VISIBLE);
                        }
                        mInstockOrderAdapter.setList(mOrders);
                        // Runs after setList so the single-goods label reflects the new list.
                        verifySingleHp();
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
                        btn_pick.setVisibility(View.GONE);
                        // With no goods the wave is treated as having no status, so back exits
                        // without a prompt and printing is off.
                        wavestatus = null;
                        CustomToast.showToast(mContext, "没有数据");
                    }
                    // A finished wave never shows the pick button, even when it has goods.
                    if (wavestatus != null && wavestatus.equals("2")) {
                        btn_pick.setVisibility(View.GONE);
                    }
                } else {
                    btn_pick.setVisibility(View.GONE);
                    // On a server error the list is emptied so that stale lines are not left on
                    // screen.
                    mOrders = new ArrayList<>();
                    mInstockOrderAdapter.setList(mOrders);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // On a network failure only the pick button is hidden; the list keeps what it had.
                btn_pick.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                btn_pick.setVisibility(View.GONE);
            }
        });
    }


    private void save(final int position) {
        // Runs on a worker thread because of the database work; startOperation is then called from
        // that thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<String> idlist = new ArrayList<String>();
                try {
                    SQLiteDatabase db = Connector.getDatabase();
                    // Reads every cached wave number to tell whether this wave was already stored.
                    Cursor cursor = db.rawQuery("select picking_no from pickinggoods", null);
                    while (cursor.moveToNext()) {
                        idlist.add(cursor.getString(cursor.getColumnIndex("picking_no")));
                    }
                    cursor.close();
                    // Caches the list only the first time for this wave. saveAll inserts the rows,
                    // then each row is tagged with waveNo and saved again so that later lookups by
                    // picking_no find it.
                    if (idlist.size() == 0 || !idlist.contains(waveNo)) {
                        DataSupport.saveAll(mOrders);
                        for (int i = 0; i < mOrders.size(); i++) {
                            PickingGoods bean = mOrders.get(i);
                            bean.setPicking_no(waveNo);
                            bean.save();
                        }
                    }
                } catch (SQLException e) {
                }

                // The operation screen opens at the line the caller chose: 0 for the pick button,
                // or the tapped row.
                PickingGoods order = mOrders.get(position);
                startOperation(order, position);
            }
        }).start();
    }

    private void getAllOrderid() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<String> idlist = new ArrayList<String>();
                try {
                    SQLiteDatabase db = Connector.getDatabase();
                    Cursor cursor = db.rawQuery("select picking_no from pickinggoods", null);
                    while (cursor.moveToNext()) {
                        idlist.add(cursor.getString(cursor.getColumnIndex("picking_no")));
                    }
                    cursor.close();
                } catch (SQLException e) {
                }
                // Posts the cached wave numbers to mHandler, which runs on the main looper, so the
                // UI is updated on the main thread.
                Message message = new Message();
                message.what = 99;
                message.obj = idlist;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void newUpPickNum() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "上传中...", true);

        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.newpick.confirm");
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        params.put("id", waveID);
        // The trade ids are collected from every line by getTradeId.
        params.put("Trade_ID", getTradeId());
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    // Once the server confirms, the wave's local cache is deleted so that
                    // reopening it fetches fresh data.
                    DataSupport.deleteAll(PickingGoods.class, "picking_no = ? ", waveNo);
                    speak(0);
                    finish();
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * Builds the distinct trade ids as a comma list. Each tradeid has the form "id:x;id:y". For
     * example, "101:2;102:1" and "102:3" give "101,102", keeping the order in which ids are first
     * seen.
     */
    private String getTradeId() {
        List<String> tradeIds = new ArrayList<>();
        for (PickingGoods goods : mOrders) {
            String[] tradeId = goods.getTradeid().split(";");
            for (String s : tradeId) {
                String id = s.split(":")[0];
                if (!tradeIds.contains(id)) {
                    tradeIds.add(id);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String tradeId : tradeIds) {
            // The first id is added without a leading comma.
            if (TextUtils.isEmpty(sb.toString())) {
                sb.append(tradeId);
            } else {
                sb.append(",");
                sb.append(tradeId);
            }
        }
        return sb.toString();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void UpdateWiveStatus(final String id, String tradeStatus) {
        updateDialog = DialogUtil.showProgressDialog(mContext, "波次状态更新中...", true);
        // With no progress dialog the update is not sent at all.
        if (updateDialog == null) {
            return;
        }
        // Not cancellable, so the user cannot leave while the status change is pending.
        updateDialog.setCancelable(false);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.updata.wavestatus");
        params.put("id", id);
        params.put("trade_status", tradeStatus);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                // Code 77 on logout reruns nothing; success drops the local cache and closes the
                // screen.
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 77, updateDialog);
                } else if (errorCode == 0) {
                    DataSupport.deleteAll(PickingGoods.class, "picking_no = ? ", waveNo);
                    finish();
                } else {
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }
            }
        });
    }

    /**
     * Codes handed to LoginOutUtil.logout: 100 reruns getOrderInfo, 101 delWaveFreezedOrder and
     * 102 VerifyPrintingRepeat. Other codes (200, 77) rerun nothing. 99 brings the saved wave numbers.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 99 carries the cached wave numbers; 100, 101 and 102 rerun a request after
            // the login is restored.
            List<String> idlist = new ArrayList<String>();
            switch (msg.what) {
                case 100:
                    getOrderInfo();
                    break;
                case 101:
                    delWaveFreezedOrder();
                    break;
                case 102:
                    VerifyPrintingRepeat(wave, "4", 1, orderType);
                    break;
                case 99:
                    idlist = (List<String>) msg.obj;
                    // The wave is cached, so its rows load from the database by picking_no instead
                    // of the server.
                    if (idlist != null && idlist.size() > 0 && idlist.contains(waveNo)) {
                        List<PickingGoods> mList = new ArrayList<>();
                        mOrders = DataSupport.where("picking_no = ? ", waveNo).find(PickingGoods.class);
                        for (PickingGoods order : mOrders) {
                            // Rows with a negative picked count are dropped before display.
                            if (order.getGoods_downcount() < 0) {
                                mList.add(order);
                            }
                        }
                        if (mList.size() > 0) {
                            mOrders.removeAll(mList);
                        }
                        mInstockOrderAdapter.setList(mOrders);
                        // Same visibility rules as the server path, except the sort label stays
                        // hidden here.
                        if (!wavestatus.equals("2")) {
                            btn_pick.setVisibility(View.VISIBLE);
                            boolean showFastWavePicked = PreferenceUtils.getPrefBoolean(mContext, "showFastWavePicked", false);
                            if (showFastWavePicked) {
                                tv_right.setVisibility(View.VISIBLE);
                            }
                        }
                        verifySingleHp();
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
                        // The wave is not cached, so the server path runs.
                        delWaveFreezedOrder();
                    }
                    break;
            }
        }
    };
    /**
     * State of the current print job, filled by getPrinterInfo and read by VerifyPrintingRepeat,
     * print() and message 102.
     */
    private String ip;
    private int printType;
    private String wave;
    private int port;
    private int orderType;
    private Dialog printDialog;
    private String printPattern;
    private Dialog printAgainDialog;
    /**
     * Guard against overlapping printer-info requests; getPrinterInfo refuses to run while it is
     * true.
     */
    private boolean isCheckPrint = false;


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void bindWave(String hpbarcode, String SearchType) {
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "绑定中...", true);
        // SearchType is "1" when the auto-picker preference is on and empty otherwise; OrderType
        // carries the caller's flag, which is "1" only when forcing the binding.
        boolean auto_picker = PreferenceUtils.getPrefBoolean(mContext, "business_set_auto_picker", false);
        String Helpcarpick = "";
        if (auto_picker) {
            Helpcarpick = "1";
        }
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.wellencode.binding");
        params.put("id", waveID);
        params.put("BarCode", hpbarcode);
        params.put("SearchType", Helpcarpick);
        params.put("OrderType", SearchType);
        params.put("operater", loginname);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                // error_code 1 means the cart is already linked to another wave, so the user is
                // asked whether to force the binding.
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    // Success closes the bind dialog; other errors leave it open and show
                    // error_info.
                    thisDialog.dismiss();
                    CustomToast.showToast(mContext, "绑定成功");
                } else if (errorCode == 1) {
                    showNoticeDialog();
                } else {
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    private void showBindDialog() {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View inflate = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_barcode = (ScanEditText) inflate.findViewById(R.id.et_barcode);
            inflate.findViewById(R.id.tv_cancle).setOnClickListener(this);
            inflate.findViewById(R.id.tv_sure).setOnClickListener(this);
            et_barcode.setOnScanListener(WavePickingActivity.this);
            builder.setView(inflate);
            thisDialog = builder.create();
        }
        thisDialog.show();
    }

    @Override
    public boolean onScan() {
        mBarCode = et_barcode.getText().toString();// 条码

        // For example, the first scan of A gives 0, A again gives 0, and then B gives 1 and makes
        // B the last barcode.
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
        // A non-empty scan is remembered in code for a possible forced rebind and bound at once.
        if (!TextUtils.isEmpty(mBarCode)) {
            code = mBarCode;
            bindWave(mBarCode, "");
        }
        return false;
    }

    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该拣货车已经关联其他波次,是否强制绑定");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Resends the same barcode with "1" as the OrderType to force the binding.
                bindWave(code, "1");
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, so holding the key does not stack dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Unfinished waves ask for confirmation; finished or empty ones close at once.
            if (wavestatus != null && !wavestatus.equals("2")) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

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
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 判断单货品波次
     */
    private void verifySingleHp() {
        // An empty list leaves the label untouched.
        if (mOrders.size() == 0) {
            return;
        }
        PickingGoods pickingGoods = mOrders.get(0);
        boolean flag = false;
        // The wave counts as single-goods when every line has the same goods_id and spec_id as the
        // first; a one-line wave always does. The label is shown only here and is never hidden
        // again.
        for (PickingGoods goods : mOrders) {
            if (pickingGoods.getGoods_id().equals(goods.getGoods_id()) && pickingGoods.getSpec_id().equals
                    (goods.getSpec_id())) {
                flag = true;
            } else {
                flag = false;
                break;
            }
        }
        if (flag) {
            tv_single_hp.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the static flag when the screen is destroyed.
        waveFlag = false;
    }
}

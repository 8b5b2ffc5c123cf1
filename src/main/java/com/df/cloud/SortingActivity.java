/*
 * Drives a two-step sorting screen. A first scan loads the goods lines of a picking cart or
 * summary batch from the server. Each later item scan is matched against those lines, counted, and
 * announced with its slot number. The loaded list mGoodsList, the current waveid and the print and
 * shipping preferences read in onCreate are shared by every step, so getGoodsPosition must succeed
 * before verify can count anything. Finishing an order or the whole list can start a refund check,
 * shipping confirmation, a repeat-print check and printing, each an asynchronous request whose
 * callbacks chain to the next. A main-thread handler finishes the wave after a delay and reissues
 * status or load requests when posted the codes handed to LoginOutUtil.logout.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SorttingOrderAdapter;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.bean.SortingGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnClickListener so the overflow popup rows and the exit dialog buttons can all route
 * to the single onClick switch further down.
 */
public class SortingActivity extends BaseActivity implements OnClickListener {

    private PopupWindow mPopupWindow;
    private TextView tv_title;

    private Dialog thisDialog;

    private LinearLayout ll_goods_position_panel;
    private LinearLayout ll_goods_barcode_panel;
    private LinearLayout ll_goods_position_info_panel;
    private ImageView iv_camera1;
    private ImageView iv_camera2;
    private ScanEditText et_barcode1;
    private ScanEditText et_barcode2;

    /**
     * Barcodes from the first (cart or batch) field and the second (item) field. mBarcode1 is sent
     * as print_collect when loading, and mBarcode2 is matched against the goods lines.
     */
    private String mBarcode1;
    private String mBarcode2;
    /**
     * Last barcode seen from either field. A scan equal to it, or the very first scan, sets
     * sound_type 0, and a different one sets 1; that value picks the feedback sound on a
     * successful load or match.
     */
    private String mLastBarCode = "";
    private TextView tv_list;
    private TextView tv_goods_waves_no;
    private TextView tv_goods_result;
    private TextView tv_goods_printpos;
    private TextView tv_goods_tradeno;
    private TextView tv_goods_postid;
    /**
     * Goods lines of the loaded cart or batch, replaced on each successful load. verify increments
     * their down counts in place and saves each counted line.
     */
    private List<SortingGoods> mGoodsList;
    /**
     * Index of the line the last item scan counted, or -1 after a scan with no usable line. It
     * starts at 0, so an empty list makes verify return early.
     */
    private int mSelectPosion;
    private SortingGoods mSelectGoods;
    private Context mContext;
    private TextView top_btn_right;
    private AlertDialog.Builder builder;
    private String tradeID;
    private boolean postType;//波次分拣后是否发货
    private boolean detect_ignore_shipped;//多单验证忽略已发货

    private int sound_type;
    /**
     * Set only by handler message 1 once every line is complete; when true, Back finishes without
     * asking.
     */
    private boolean isFinshed;

    private Dialog refurnDialog;
    /**
     * Wave id taken from the first loaded line. Empty or "0" means a batch without a wave, which
     * turns off status updates and automatic printing.
     */
    private String waveid;
    /**
     * Static, so it outlives this instance and is visible outside the class. Cleared on create and
     * on each load, and set when a wave is loaded under the print-after-sorting timing.
     */
    public static boolean waveFlag;

    private ImageView iv_print;

    private String ip;
    private int port;
    /**
     * Set when a printer lookup finds the socket connected to a different IP and disconnects it.
     * The print() override then re-sends the wave print to the new ip and port; reset clears it.
     */
    private boolean connectNewIp;

    /**
     * Print timing and pattern preferences. Automatic printing here only happens when printPattern
     * is the auto-by-timing value. printOportunity then picks start of sorting, order completion,
     * or completion of the whole list.
     */
    private String printOportunity;
    private String printPattern;
    private Dialog printDialog;
    /**
     * Whether the repeat-print dialog must ask for a password, decided anew for each dialog in
     * showMyDialog.
     */
    private boolean printInputPassword = false;
    private LinearLayout ll_hpcx_barcode_panel;
    private ScanEditText et_barcode;

    /**
     * Id, print type and order type of the last repeat-print check, read back by the password
     * dialog when it finally prints.
     */
    private PostPlayPrintBean printOrderBean;

    /**
     * Unfinished lines grouped by barcode for the end-sorting dialog. It holds the same
     * SortingGoods objects as mGoodsList, not copies.
     */
    private List<SortingGoods> remainList = new ArrayList<>();
    private Dialog exitDialog;
    private TextView tv_cancle;
    private TextView tv_sure;
    private ListView list_order;
    private SorttingOrderAdapter remainAdapter;

    /**
     * Runs on the main looper so delayed and re-posted work can touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted with a 1000 ms delay when all lines are complete. It marks the screen
                // finished and, for a real wave not set to ship after sorting, moves the wave to
                // status 4.
                case 1:
                    isFinshed = true;
                    if (!TextUtils.isEmpty(waveid) && !waveid.equals("0") && !postType)
                        UpdateWiveStatus(waveid, "4");
                    speak("已完成");
                    break;
                // Codes 100, 103 and 104 are the ones getGoodsPosition and UpdateWiveStatus pass
                // with this handler to LoginOutUtil.logout. Each one reissues the matching
                // request: 100 reloads the list, 103 sets status 3 and 104 sets status 4.
                case 100:
                    getGoodsPosition();
                    break;
                case 103:
                    UpdateWiveStatus(waveid, "3");
                    break;
                case 104:
                    UpdateWiveStatus(waveid, "4");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorting);
        mContext = this;
        // Defaults apply when the preferences were never stored: print after sorting, automatic
        // printing by timing, no shipping after sorting, and shipped orders not ignored.
        printOportunity = PreferenceUtils.getPrefString(mContext, "business_set_twice_print_opp", "分拣完成后打印");
        printPattern = PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "按时机自动打单");
        postType = PreferenceUtils.getPrefBoolean(mContext, "wave_sort_post_type", false);
        detect_ignore_shipped = PreferenceUtils.getPrefBoolean(mContext, "detect_ignore_shipped", false);
        initView();
        initTitle();
        // Cleared on every creation because the field is static and may still hold a value set by
        // an earlier instance.
        waveFlag = false;

        Util.setModuleUseNum("二次分拣");
        CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));
    }

    private void initView() {
        ll_goods_position_panel = (LinearLayout) findViewById(R.id.ll_goods_position_panel);
        ll_goods_barcode_panel = (LinearLayout) findViewById(R.id.ll_goods_barcode_panel);
        ll_goods_position_info_panel = (LinearLayout) findViewById(R.id.ll_goods_position_info_panel);
        iv_camera1 = (ImageView) findViewById(R.id.iv_camera1);
        iv_camera2 = (ImageView) findViewById(R.id.iv_camera2);
        et_barcode1 = (ScanEditText) findViewById(R.id.et_barcode1);
        et_barcode2 = (ScanEditText) findViewById(R.id.et_barcode2);
        tv_list = (TextView) findViewById(R.id.tv_list);
        tv_goods_waves_no = (TextView) findViewById(R.id.tv_goods_waves_no);
        tv_goods_result = (TextView) findViewById(R.id.tv_goods_result);
        tv_goods_printpos = (TextView) findViewById(R.id.tv_goods_printpos);
        tv_goods_tradeno = (TextView) findViewById(R.id.tv_goods_tradeno);
        tv_goods_postid = (TextView) findViewById(R.id.tv_goods_postid);
        // First step. A scan of the cart or batch code hides the entry panel, shows the item panel
        // and loads the goods lines. An empty scan changes nothing but the sound state.
        et_barcode1.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarcode1 = et_barcode1.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode1;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode1)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode1;
                }
                if (!TextUtils.isEmpty(mBarcode1)) {
                    ll_goods_position_panel.setVisibility(View.GONE);
                    ll_goods_barcode_panel.setVisibility(View.VISIBLE);
                    getGoodsPosition();
                }
                return false;
            }
        });
        // Second step. The item barcode is filtered and trimmed by Util before matching. If
        // nothing remains, the field is cleared and the error sound plays, and mLastBarCode is
        // left untouched.
        et_barcode2.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode2.getText().toString();
                barcode = Util.getFiltrationBarcode(barcode);
                mBarcode2 = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode2)) {
                    et_barcode2.setText("");
                    speak(2);
                    return false;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode2;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode2)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode2;
                }
                // Always true at this point because the empty case returned above; verify does the
                // matching and counting.
                if (!TextUtils.isEmpty(mBarcode2)) {
                    verify();
                }
                return false;
            }
        });
        // The camera icon for the first field repeats the scan handler using the field's current
        // text.
        iv_camera1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBarcode1 = et_barcode1.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode1;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode1)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode1;
                }
                if (!TextUtils.isEmpty(mBarcode1)) {
                    ll_goods_position_panel.setVisibility(View.GONE);
                    ll_goods_barcode_panel.setVisibility(View.VISIBLE);
                    getGoodsPosition();
                }
            }
        });
        // Same as the item scan handler, except that only Util.barcodeIntercept is applied, not
        // Util.getFiltrationBarcode.
        iv_camera2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode2.getText().toString();
                mBarcode2 = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode2)) {
                    et_barcode2.setText("");
                    speak(2);
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode2;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode2)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode2;
                }
                if (!TextUtils.isEmpty(mBarcode2)) {
                    verify();
                }
            }
        });
    }

    /**
     * Counts one unit of the scanned item against the first still-open goods line with that
     * barcode. It then checks whether that line's order and the whole list are complete, and
     * starts refund checks, shipping or printing as configured. Nothing is counted in four cases:
     * printing at sorting start with shipping on and no successful print yet, no list loaded, a
     * barcode that matches no line, or every matching line already full.
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode2);
        et_barcode2.setText("");
        // isPrinted is inherited state. Under start-of-sorting printing with shipping after
        // sorting, counting waits until that print has happened.
        if (printOportunity.equals("开始分拣时打印") && postType && !isPrinted) {
            CustomToast.showToast(mContext, "请打印成功后再开始拣货");
            et_barcode2.setText("");
            speak(2);
            return;
        }
        // Returns when no list is loaded. Because mSelectPosion starts at 0, an empty list also
        // stops here.
        if (mGoodsList == null || mSelectPosion >= mGoodsList.size()) return;

        //先确认条码是否属于当前货品列表
        int matchIndex = -1;
        // A line matches when the sub-code of its main barcode equals the scan ignoring case, or
        // when the scan exactly equals one of its comma-separated auxiliary barcodes. A null
        // auxiliary list is set to an empty string so split works.
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (mGoodsList.get(i).getFzbarcode() == null) {
                mGoodsList.get(i).setFzbarcode("");
            }
            List fzbarLis = Arrays.asList(mGoodsList.get(i).getFzbarcode().split(","));
            if (Util.getSubCode(mGoodsList.get(i).getBarcode()).equalsIgnoreCase(mBarcode2) || fzbarLis.contains(mBarcode2)) {
                matchIndex = i;
                break;
            }
        }

        // Selection is reset before the search, so a failed scan leaves -1 and no selected goods
        // instead of the previous line.
        mSelectPosion = -1;
        mSelectGoods = null;
        boolean isAlldone = false;
        try {
            if (matchIndex == -1) {
                speak(2);
                CustomToast.showToast(mContext, R.string.no_match);
                return;
            }

            for (int i = 0; i < mGoodsList.size(); i++) {
                mSelectGoods = mGoodsList.get(i);
                if (mGoodsList.get(i).getFzbarcode() == null) {
                    mGoodsList.get(i).setFzbarcode("");
                }
                String[] fzbar = mGoodsList.get(i).getFzbarcode().split(",");
                List fzbarLis = Arrays.asList(fzbar);
                if (Util.getSubCode(mSelectGoods.getBarcode()).equalsIgnoreCase(mBarcode2) || fzbarLis.contains(mBarcode2)) {
                    if (mSelectGoods.getGoods_count() <= mSelectGoods.getGoods_downcount()) {
                        isAlldone = true;
                        mSelectPosion = i;
                        continue;
                    }
                    mSelectPosion = i;
                    isAlldone = false;
                    break;
                }
            }

            // Reached only when every matching line was already full, so the scan is rejected with
            // the error sound.
            if (isAlldone) {
                CustomToast.showToast(mContext, "当前货品已拣货完成");
                speak(2);
                return;
            }
            // sound_type comes from the scan handler: 0 for a repeated or first barcode, 1 for a
            // changed one.
            speak(sound_type);
            // Adds exactly one unit and saves the line right away, before any order or print
            // request starts.
            mSelectGoods.setGoods_downcount(mSelectGoods.getGoods_downcount() + 1.0);
            mSelectGoods.save();

            // Shows and speaks the slot number of the counted line, so the operator knows where
            // the item goes.
            setWaveno();

            // Order check: true only when every line sharing the counted line's trade id is full.
            boolean isAllFinsh = false;
            if (mSelectPosion > -1) {
                tradeID = mGoodsList.get(mSelectPosion).getTradeid();
                String tradeNo = mGoodsList.get(mSelectPosion).getTradeno();

                isAllFinsh = true;
                for (int i = 0; i < mGoodsList.size(); i++) {
                    if (mGoodsList.get(i).getTradeid().equals(tradeID)) {
                        if (mGoodsList.get(i).getGoods_count() > mGoodsList.get(i).getGoods_downcount()) {
                            isAllFinsh = false;
                            break;

                        }
                    }
                }

                // Applies only to a real wave under automatic printing. With print-after-sorting,
                // a finished order is printed as print type 2 with SearchType 3, after a refund
                // check when shipping after sorting is on. With any other timing and shipping on,
                // the refund check leads straight to shipping.
                if (!TextUtils.isEmpty(waveid) && !waveid.equals("0") && isAllFinsh && printPattern.equals("按时机自动打单")) {
                    if (printOportunity.equals("分拣完成后打印")) {
                        dialogFlag = true;
                        if (postType)
                            getRefund(tradeNo, tradeID, 1);
                        else
                            VerifyPrintingRepeat(tradeID, "3", 2, null, 0, Util.getPrintType());
                    } else {
                        if (postType) {
                            getRefund(tradeNo, tradeID, 2);
                        }

                    }
                }
            }

            // Same toast as the full-line case, shown here for a finished order.
            if (isAllFinsh) {
                CustomToast.showToast(mContext, "当前货品已拣货完成");
            }

            // List check: reuses the flag to test whether every line in the list is full,
            // regardless of order.
            isAllFinsh = true;
            for (int i = 0; i < mGoodsList.size(); i++) {
                SortingGoods mSortingGoods = mGoodsList.get(i);
                if (mSortingGoods.getGoods_count() > mSortingGoods.getGoods_downcount()) {
                    isAllFinsh = false;
                    break;
                }
            }
            if (isAllFinsh) {
                // Under the print-when-secondary-sorting-completes timing, the whole wave is
                // printed once, with SearchType 4 and print type 1.
                if (!TextUtils.isEmpty(waveid) && !waveid.equals("0") && printPattern.equals("按时机自动打单")
                        && printOportunity.equals("二次分拣完成后打印")) {
                    dialogFlag = true;
                    VerifyPrintingRepeat(waveid, "4", 1, null, 0, Util.getPrintType());
                }

                CustomToast.showToast(mContext, R.string.sorting_finsh);
                // Delayed so the completion toast and sound come first. Message 1 then sets
                // isFinshed and may update the wave status.
                mHandler.sendEmptyMessageDelayed(1, 1000);
                tv_list.setText("分拣已完成");
            }
        } finally {
            // Runs on every exit path, including the early returns, so the item field is always
            // empty and focused for the next scan.
            et_barcode2.setText("");
            et_barcode2.requestFocus();
        }
    }

    /**
     * Asks the server to take an order out of the current wave with OperationType 1. The reason
     * text depends on error_code: 1 gives a refund freeze reason, 4 an already-frozen reason, and
     * any other value sends an empty Content.
     */
    private void deleOrderRequst(String tradeno, int error_code) {
        Map<String, String> maps = HttpUtil.getBasicMap(SortingActivity.this);
        maps.put("method", "wdgj.com.newdelete.wavesorder");
        maps.put("id", waveid);
        maps.put("tradeno", tradeno);
        maps.put("OperationType", "1");
        String reason = "";
        if (error_code == 1) {
            reason = "冻结:" + "退款";
        } else if (error_code == 4) {
            reason = "订单已经冻结";
        }
        maps.put("Content", reason);
        maps.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));

        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(SortingActivity.this, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, null);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "删除成功");
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Base-class hook; ships the order only when shipping after sorting is enabled.
     */
    @Override
    public void postGoods(String tradeno) {
        if (postType) {
            goodsPostConfirm(tradeno);
        }
    }

    /**
     * Checks an order for returns or refunds before it is printed (playType 1) or shipped
     * (playType 2). A clean result goes on with that action, and error 2 with
     * detect_ignore_shipped also goes on after a toast. Other positive errors open a notice dialog
     * that can remove the order from the wave. Negative errors other than -2 only sound and clear
     * the item field.
     */
    private void getRefund(final String tradeno, final String tradeId, final int playType) {
        Map<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.new.checkreturnorder");
        maps.put("tradeno", tradeno);
        maps.put("SearchType", "2");

        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // Closes the inherited progress dialog if one is showing; this method opens none
                // of its own.
                if (mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                System.out.print(response);
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, null);
                } else if (error_code == 0) {
                    if (playType == 1) {
                        VerifyPrintingRepeat(tradeId, "3", 2, null, 0, Util.getPrintType());
                    } else {
                        goodsPostConfirm(tradeno);
                    }
                } else if (error_code > 0) {
                    String error_info = response.optString("error_info");
                    if (error_code == 2 && detect_ignore_shipped) {
                        CustomToast.showToast(mContext, error_info);
                        if (playType == 1) {
                            VerifyPrintingRepeat(tradeId, "3", 2, null, 0, Util.getPrintType());
                        } else {
                            goodsPostConfirm(tradeno);
                        }
                    } else
                        showNoticeDialog(tradeno, tradeId, error_code, error_info);

                    // The error sound plays on both positive-error branches, including the one
                    // that goes on to print or ship.
                    speak(2);

                } else {
                    speak(2);
                    goodsBarcodeClear();
                }
            }

            // Failures only close the progress dialog and clear the item field; nothing is printed
            // or shipped.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                goodsBarcodeClear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                goodsBarcodeClear();
            }
        });

    }

    /**
     * Shows the server's refund message for an order; acknowledging it calls deleOrderRequst with
     * the trade id and the error code. The builder field is reused and is only recreated while no
     * refund dialog exists yet, so its button and message are overwritten on each call.
     */
    private void showNoticeDialog(final String tradeno, final String tradeId, final int error_code, String error_info) {
        if (refurnDialog == null) {
            builder = new AlertDialog.Builder(this);
        }
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleOrderRequst(tradeId, error_code);
            }
        });
        builder.setMessage("订单" + tradeno + "," + error_info);
        refurnDialog = builder.create();
        refurnDialog.show();
    }

    /**
     * Confirms shipment of one order. The operator is sent as both shipper and picker, and the
     * package, weight and freight fields are left null in the XML content built by
     * HttpUtil.map2xml.
     */
    private void goodsPostConfirm(final String tradeno) {
        Map<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.newtrade.confirm");
        maps.put("SearchType", "1");

        String loginName = PreferenceUtils.getPrefString(mContext, "loginname", "");
        Map<String, String> map = new HashMap<String, String>();
        map.put("tradeno", tradeno);
        map.put("operater", loginName);//发货人
        map.put("picker", loginName);
        map.put("packagename", null);//外包装
        map.put("weight", null);//重量
        map.put("postprice", null);//运费
        map.put("isgoodsweight", null);//获取计量重量
        map.put("isautomaticpostprice", null);//系统自动计算运费
        String content = HttpUtil.map2xml(map);
        maps.put("content", content);

        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                // Here -2 is reported as a clock mismatch with the server, not handled by logout
                // as in the other requests.
                if (error_code == -2) {
                    speak(2);
                    CustomToast.showToast(mContext, "与服务器时间不一致，请重新设置本地时间");
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "发货成功");
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                CustomToast.showToast(mContext, tradeno + "发货失败");
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                CustomToast.showToast(mContext, tradeno + "发货失败");
                speak(2);
            }
        });

    }

    /**
     * Returns the screen to the first step after sorting ends. It clears both barcodes, hides the
     * item and info panels, hides the overflow button and drops any pending new-IP print.
     * mGoodsList and waveid stay until the next load replaces them.
     */
    private void reset() {
        mBarcode1 = "";
        mBarcode2 = "";
        ll_goods_position_panel.setVisibility(View.VISIBLE);
        ll_goods_barcode_panel.setVisibility(View.GONE);
        ll_goods_position_info_panel.setVisibility(View.GONE);
        tv_goods_waves_no.setText("");
        et_barcode1.setText("");
        et_barcode1.requestFocus();
        top_btn_right.setVisibility(View.GONE);
        connectNewIp = false;
    }

    /**
     * Fills the info panel from mSelectGoods, so verify must call it only after a line has been
     * selected and counted.
     */
    private void setWaveno() {
        ll_goods_position_info_panel.setVisibility(View.VISIBLE);
        tv_goods_waves_no.setText(mSelectGoods.getPrintpos() + " 号位");
        speak(mSelectGoods.getPrintpos() + "号位");
        tv_goods_result.setText(mBarcode2);
        tv_goods_printpos.setText(mSelectGoods.getPrintpos() + " 号位");
        tv_goods_tradeno.setText(mSelectGoods.getTradeno());
        tv_goods_postid.setText(mSelectGoods.getPostid());
        et_barcode2.setText("");
        et_barcode2.requestFocus();
    }

    /**
     * The API target matches isDestroyed(), which the callbacks use to avoid cancelling dialogs of
     * a destroyed activity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        et_barcode1.setText("");
        // Loads the goods lines for the cart or batch in mBarcode1. The field is cleared and
        // waveFlag reset before the request. On success the list replaces mGoodsList and the item
        // field gets focus; for a real wave the status moves to 3 and start-of-sorting printing
        // may run.
        waveFlag = false;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        Map<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.collect.sorting");
        maps.put("print_collect", mBarcode1);
        //指定账户使用操作类型0，其余使用1
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_a") || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_b"))
            maps.put("OperationType", "0");
        else
            maps.put("OperationType", "1");
        // Warehouse id from preferences, sent as text; 0 when none is stored.
        maps.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode1);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // Passing code 100 with this handler lets handler message 100 reload the list.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    speak(sound_type);
                    String goods_list = response.optString("goods_list");
                    if (!TextUtils.isEmpty(goods_list)) {
                        // An empty goods_list string keeps the previous mGoodsList. An empty
                        // parsed array replaces it with an empty list but changes no views.
                        mGoodsList = JSONArray.parseArray(goods_list, SortingGoods.class);
                        if (mGoodsList != null && mGoodsList.size() > 0) {

                            top_btn_right.setVisibility(View.VISIBLE);
                            ll_goods_position_panel.setVisibility(View.GONE);
                            ll_goods_barcode_panel.setVisibility(View.VISIBLE);
                            et_barcode2.requestFocus();

                            // The first line's wave id stands for the whole list; verify and every
                            // print request use this value.
                            waveid = mGoodsList.get(0).getWaveid();
                            if (!TextUtils.isEmpty(waveid) && !waveid.equals("0")) {

                                // Outside automatic printing, the print icon is shown so the
                                // operator can start a wave print by scanning a printer code.
                                if (!printPattern.equals("按时机自动打单")) {
                                    iv_print.setVisibility(View.VISIBLE);
                                }

                                tv_list.setText("拣货车：" + mBarcode1);

                                // Marks the wave as in sorting (status 3) on every successful load
                                // of a real wave.
                                UpdateWiveStatus(waveid, "3");

                                // Start-of-sorting printing prints the whole wave now with
                                // SearchType 4 and print type 1. Print-after-sorting only raises
                                // waveFlag here.
                                if (printPattern.equals("按时机自动打单") && printOportunity.equals("开始分拣时打印")) {//开始分拣时打印

                                    dialogFlag = true;
                                    VerifyPrintingRepeat(waveid, "4", 1, null, 0, Util.getPrintType());

                                } else if (printPattern.equals("按时机自动打单") && printOportunity.equals("分拣完成后打印")) {//分拣完成后打印
                                    waveFlag = true;
                                }

                            } else {
                                // Without a wave, the header labels the code as a summary batch,
                                // and no status or print request is made.
                                tv_list.setText("汇总批次：" + mBarcode1);
                            }
                        }
                    }
                } else {
                    // Server errors send the screen back to the first step with the error sound
                    // and message.
                    clear();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }
        });
    }

    /**
     * Returns to the first step after a failed load. Unlike reset, it keeps the overflow button,
     * the barcodes and connectNewIp.
     */
    private void clear() {
        et_barcode1.setText("");
        et_barcode1.requestFocus();
        ll_goods_position_panel.setVisibility(View.VISIBLE);
        ll_goods_barcode_panel.setVisibility(View.GONE);
        ll_goods_position_info_panel.setVisibility(View.GONE);
    }

    /**
     * Clears and refocuses the item field after a failed refund check, so the next item can be
     * scanned.
     */
    private void goodsBarcodeClear() {
        et_barcode2.setText("");
        et_barcode2.requestFocus();
    }

    /**
     * Scanner results arrive with a "barcode" extra: request 1001 feeds the first step and 1002
     * the item step. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    mBarcode1 = data.getStringExtra("barcode");
                    et_barcode1.setText(mBarcode1);
                    et_barcode1.setSelection(et_barcode1.length());
                    ll_goods_position_panel.setVisibility(View.GONE);
                    ll_goods_barcode_panel.setVisibility(View.VISIBLE);
                    et_barcode2.requestFocus();
                    getGoodsPosition();
                    break;
                // Unlike the scan handlers, this path updates neither mLastBarCode nor sound_type
                // before verify, and does not trim the barcode.
                case 1002:
                    mBarcode2 = data.getStringExtra("barcode");
                    et_barcode2.setText(mBarcode2);
                    et_barcode2.setSelection(et_barcode2.length());
                    verify();
                    break;
            }
        }
    }

    /**
     * 初始化title
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);

        top_btn_right.setVisibility(View.GONE);
        top_btn_right.setText("• • •");
        top_title.setText("二次分拣");
        iv_print = (ImageView) findViewById(R.id.iv_print);

        // The back arrow sends a synthetic Back key-down event, so it follows the same
        // finish-or-confirm logic as the hardware key.
        top_btn_left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });

        iv_print.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogs();
            }
        });
    }

    /**
     * Shows the overflow menu at the top right, just under the title bar. The popup is built once
     * and reused; only the end-sorting row stays visible, and its clicks go to this activity's
     * onClick.
     */
    private void popUpMyOverflow() {

        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        View parentView = top_btn_right;
        int x = 0;
        // y is the top of the visible window frame plus the button height. Example: a 48 px top
        // offset and a 96 px button place the popup 144 px from the top.
        int y = rect.top + top_btn_right.getHeight();
        if (mPopupWindow == null) {
            View inflate = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(inflate, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

            inflate.findViewById(R.id.ll_sort).setOnClickListener(this);
            inflate.findViewById(R.id.ll_picking_car).setOnClickListener(this);
            ImageView iv_sort = (ImageView) inflate.findViewById(R.id.iv_sort);
            iv_sort.setImageDrawable(getResources().getDrawable(R.drawable.icon_about_us));
            inflate.findViewById(R.id.iv_car).setVisibility(View.GONE);
            TextView sort = (TextView) inflate.findViewById(R.id.tv_sort);
            TextView car = (TextView) inflate.findViewById(R.id.tv_car);
            inflate.findViewById(R.id.ll_picking_car).setVisibility(View.GONE);
            inflate.findViewById(R.id.tv_line).setVisibility(View.GONE);
            sort.setText("结束分拣");
            car.setText("扫码打单");
        }

        mPopupWindow.showAtLocation(parentView, Gravity.TOP | Gravity.RIGHT, x, y);
    }

    /**
     * Confirmation before leaving while sorting is unfinished. With no wave loaded, it opens
     * PickingActivity before finishing.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在分拣中，确定退出二次分拣？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (TextUtils.isEmpty(waveid))
                            startActivity(new Intent(mContext, PickingActivity.class));
                        SortingActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event is handled, so a held key does not open several dialogs; other
        // keys get default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isFinshed) {
                if (TextUtils.isEmpty(waveid))
                    startActivity(new Intent(mContext, PickingActivity.class));
                SortingActivity.this.finish();
            } else {
                showNoticeDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets the wave's status on the server: 3 when a wave list is loaded, 4 when sorting ends
     * without shipping. On -2 the status picks handler code 104 or 103, so the same status is
     * retried.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void UpdateWiveStatus(final String waveid, String trade_status) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        Map<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.com.updata.wavestatus");
        maps.put("id", waveid);
        maps.put("trade_status", trade_status);

        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, "4".equals(trade_status) ? 104 : 103, dialog);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "波次状态已更新");
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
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

    /**
     * Builds the end-sorting dialog once, then refreshes remainList. getNotSortingOrder decides
     * whether the dialog is shown or the screen resets directly.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new Dialog(this, R.style.dialog);
            View inflate = getLayoutInflater().inflate(R.layout.dialog_sortting_exit, null);
            exitDialog.setContentView(inflate);
            tv_title = (TextView) inflate.findViewById(R.id.tv_title);
            list_order = (ListView) inflate.findViewById(R.id.list_order);
            tv_cancle = (TextView) inflate.findViewById(R.id.tv_cancle);
            tv_sure = (TextView) inflate.findViewById(R.id.tv_sure);
            exitDialog.setCanceledOnTouchOutside(true);

            remainAdapter = new SorttingOrderAdapter(mContext, remainList);
            list_order.setAdapter(remainAdapter);

            tv_cancle.setOnClickListener(this);
            tv_sure.setOnClickListener(this);
        }
        getNotSortingOrder();


    }

    /**
     * 扫码打单弹框
     */
    private void showDialogs() {
        // Printer-scan dialog, built once; a scanned or typed printer code closes it and looks up
        // the printer. The confirm button requires a loaded wave and a non-empty code, while the
        // scan path checks only the code.
        if (thisDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // 获取dialog_bind_van.xml视图
            final View layout = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            final ScanEditText et_carbarcode = (ScanEditText) layout.findViewById(R.id.et_barcode);
            TextView tv_cancle = (TextView) layout.findViewById(R.id.tv_cancle);
            TextView tv_sure = (TextView) layout.findViewById(R.id.tv_sure);
            TextView tv_wave_code = (TextView) layout.findViewById(R.id.tv_wave_code);

            tv_wave_code.setText("扫码打单");
            et_carbarcode.setHint("扫描打印条码");
            tv_sure.setText("连接");

            tv_cancle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    thisDialog.cancel();
                }
            });
            tv_sure.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String printCode = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(waveid)) {
                        if (TextUtils.isEmpty(printCode)) {
                            CustomToast.showToast(mContext, "条码不能为空");
                            return;
                        }
                        thisDialog.cancel();
                        et_carbarcode.setText("");
                        getPrinterInfo(printCode);
                    }
                }
            });
            et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String printCode = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(printCode)) {
                        thisDialog.cancel();
                        et_carbarcode.setText("");
                        getPrinterInfo(printCode);
                    }
                    return false;
                }
            });
            builder.setView(layout);

            thisDialog = builder.create();
        }
        thisDialog.show();
    }

    /**
     * Shared click handler for the exit dialog buttons and the overflow rows. Confirming the exit
     * dialog resets the screen even though some lines remain open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancle:
                exitDialog.cancel();
                break;
            case R.id.tv_sure:
                exitDialog.cancel();
                reset();
                break;
            case R.id.ll_sort:
                showExitDialog();
                mPopupWindow.dismiss();
                break;
            case R.id.ll_picking_car://扫码打印
                showDialogs();
                mPopupWindow.dismiss();
                break;
        }
    }

    /**
     * Rebuilds remainList from lines whose down count is below their count, merging lines with the
     * same barcode (ignoring case) into the first one seen. That first line gets its remaining
     * amount and a distribution text of "(slot)x" plus the remainder; each later line appends
     * another such part after a comma and adds to remain_count. Example: barcode A at slot 3
     * (count 2, down 1) and slot 5 (count 3, down 0) gives one entry with remain 1 + 3 = 4 and
     * both slots listed.
     */
    private void getNotSortingOrder() {
        remainList.clear();
        for (SortingGoods goods : mGoodsList) {
            if(goods.getGoods_count() > goods.getGoods_downcount()){
               if(remainList.size() > 0){
                   boolean isExist = false;
                   for (SortingGoods rist:remainList){
                       if(rist.getBarcode().equalsIgnoreCase(goods.getBarcode())){
                           rist.setDistribution(rist.getDistribution() + "," +"(" + goods.getPrintpos() + ")"+ "x" + (goods.getGoods_count() - goods.getGoods_downcount()));
                           rist.setRemain_count(rist.getRemain_count() + goods.getGoods_count() - goods.getGoods_downcount());
                           isExist = true;
                           break;
                       }
                   }
                   if(!isExist){
                       // The remaining count is set afresh when a line is first added, because
                       // these are the mGoodsList objects themselves; adding onto the old value
                       // would grow the totals on every call.
                       goods.setDistribution("(" + goods.getPrintpos() + ")"+ "x" + (goods.getGoods_count() - goods.getGoods_downcount()));
                       goods.setRemain_count(goods.getGoods_count() - goods.getGoods_downcount());
                       remainList.add(goods);
                   }
               }else {
                   goods.setDistribution("(" + goods.getPrintpos() + ")"+ "x" + (goods.getGoods_count() - goods.getGoods_downcount()));
                   goods.setRemain_count(goods.getGoods_count() - goods.getGoods_downcount());
                   remainList.add(goods);
               }
            }
        }
        // With nothing left, the screen resets at once without showing the dialog.
        if (remainList.size() < 1) {
            reset();
        } else {
            exitDialog.show();
            remainAdapter.setList(remainList);
        }
    }

    /**
     * Guards getPrinterInfo so a second scan while a lookup is running is ignored; each of the
     * three callbacks clears it.
     */
    private boolean isGettingIp = false;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPrinterInfo(final String printCode) {
        if (isGettingIp) return;
        isGettingIp = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        Map<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.com.print.configure");
        maps.put("barcode", printCode);

        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                isGettingIp = false;
                Logger.json(response.toString());
                System.out.print("response===" + response);
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    String printlist = response.optString("printlist");
                    if (!TextUtils.isEmpty(printlist)) {
                        List<PcInfo> parseArray = JSON.parseArray(printlist, PcInfo.class);
                        if (parseArray != null && parseArray.size() > 0) {
                            speak(0);
                            // Uses the last entry of printlist as the printer.
                            PcInfo pcInfo = parseArray.get(parseArray.size() - 1);
                            ip = pcInfo.getSrvip();
                            port = Integer.valueOf(pcInfo.getSrvport());

                            // Three cases. A live socket to another IP is disconnected and
                            // connectNewIp is set, so the print() override re-sends the job with
                            // the new address when it runs. A socket already on this IP sends the
                            // job without an address, using the existing connection. No connection
                            // sends the job with the looked-up ip and port.
                            if (Util.socketClient != null && Util.socketClient.isConnected()) {
                                if (!ip.equals(Util.socketClient.getRemoteIP())) {
                                    Util.connectFlag = false;
                                    connectNewIp = true;
                                    try {
                                        Util.socketClient.disconnect();
                                    } catch (Exception e) {
                                    }
                                } else {
                                    VerifyPrintingRepeat(waveid, "4", 1, null, 0, Util.getPrintType());
                                }
                            } else {
                                VerifyPrintingRepeat(waveid, "4", 1, ip, port, Util.getPrintType());
                            }
                        }
                    }
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                isGettingIp = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                isGettingIp = false;
            }
        });

    }

    /**
     * Asks the server whether id was printed before, then prints it or asks for a repeat-print
     * password. The wave id goes with SearchType 4 and print type 1, and a trade id with
     * SearchType 3 and print type 2; orderType comes from Util.getPrintType(). Without ip, the
     * print uses Util's current connection; otherwise it uses the given ip and port.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String id, String SearchType, final int printType, final String ip, final int port, final int orderType) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "效验重复打印中...", true);
        Map<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.wellen.isprint");
        maps.put("SearchType", SearchType);
        maps.put("tradeno", id);

        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // Saved before the result is read, so the password dialog can print the same job
                // later.
                printOrderBean = new PostPlayPrintBean(id, printType, orderType);
                int error_code = response.optInt("error_code");

                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // error_code 1 leads to the password dialog with datalist, unless error_info is
                // "1" with orderType 1 or "2" with orderType 2, which prints straight away. -1 is
                // an error and prints nothing; any other code prints directly.
                if (error_code == 1) {
                    String datalist = response.optString("datalist");
                    String error_info = response.optString("error_info");
                    if ((error_info.equals("1") && orderType == 1) || (error_info.equals("2") && orderType == 2)) {
                        if (TextUtils.isEmpty(ip))
                            Util.getInstance().print(id, printType, orderType);
                        else
                            Util.getInstance().print(id, printType, ip, port, orderType);
                    } else {
                        showMyDialog(datalist, ip, port);
                    }
                } else if (error_code == -1) {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                } else {
                    if (TextUtils.isEmpty(ip))
                        Util.getInstance().print(id, printType, orderType);
                    else
                        Util.getInstance().print(id, printType, ip, port, orderType);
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
     * Repeat-print dialog. datalist is parsed into passwords: entry 0 applies to order type 1,
     * entry 1 to order type 2, and either one to type 3. A password is asked for unless both
     * entries are empty or the entry for the current order type is empty; without one, confirming
     * simply prints.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String datalist, final String ip, final int port) {
        printInputPassword = true;

        final List<PrinterPasswordBean> passwords = JSON.parseArray(datalist, PrinterPasswordBean.class);

        if (passwords == null || (TextUtils.isEmpty(passwords.get(0).getValue()) && TextUtils.isEmpty(passwords.get(1).getValue()))
                || (printOrderBean != null && printOrderBean.getOrderType() == 1 && TextUtils.isEmpty(passwords.get(0).getValue()))
                || (printOrderBean != null && printOrderBean.getOrderType() == 2 && TextUtils.isEmpty(passwords.get(1).getValue()))) {
            printInputPassword = false;
        }

        if (printDialog != null && printDialog.isShowing())
            printDialog.dismiss();
        // Rebuilt on every call because the click handler captures this call's passwords, ip and
        // port.
        printDialog = null;
        if (printDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // 获取dialog_bind_van.xml视图
            final View layout = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_barcode = (ScanEditText) layout.findViewById(R.id.et_barcode);
            // Masks the typed password.
            et_barcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            TextView tv_wave_code = (TextView) layout.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = (LinearLayout) layout.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_wave_code.setText("重复打印");
            et_barcode.setHint("输入重复打印密码");
            layout.findViewById(R.id.tv_cancle).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    printDialog.dismiss();
                }
            });
            layout.findViewById(R.id.tv_sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean flag = true;
                    if (printInputPassword) {
                        String printcode = et_barcode.getText().toString();
                        if (TextUtils.isEmpty(printcode)) {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return;
                        }
                        // Rejects the code unless it matches the entry for printOrderBean's order
                        // type. A wrong code keeps the dialog open and plays the error sound.
                        if (!(printOrderBean != null && printOrderBean.getOrderType() == 1 && printcode.equals(passwords.get(0).getValue()))
                                && !(printOrderBean != null && printOrderBean.getOrderType() == 2 && printcode.equals(passwords.get(1).getValue()))
                                && !(printOrderBean != null && printOrderBean.getOrderType() == 3 && (printcode.equals(passwords.get(0).getValue()) || printcode.equals(passwords.get(1).getValue())))) {
                            CustomToast.showToast(mContext, "密码错误!");
                            speak(2);
                            flag = false;
                        }
                    }
                    // The field is cleared on every confirm, right or wrong, so each attempt
                    // starts empty.
                    et_barcode.setText("");
                    if (flag) {
                        printDialog.dismiss();
                        if (TextUtils.isEmpty(ip))
                            Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(), printOrderBean.getOrderType());
                        else
                            Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(), ip, port, printOrderBean.getOrderType());
                    }
                }
            });
            builder.setView(layout);
            printDialog = builder.create();
        }

        // The password row is shown or hidden after building, from the flag computed above.
        if (printInputPassword)
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        else
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        // Skipped once the activity is destroyed, since the response can arrive late.
        if (!isDestroyed())
            printDialog.show();

    }

    /**
     * Base-class hook. It only acts after getPrinterInfo has switched to a new printer IP, and
     * then re-runs the wave print check with that address.
     */
    @Override
    protected void print() {
        if (connectNewIp) {
            VerifyPrintingRepeat(waveid, "4", 1, ip, port, Util.getPrintType());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the delayed completion message and any queued handler messages, so they cannot run
        // against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }

}

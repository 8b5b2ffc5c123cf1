/*
 * Runs a picking screen for one order or logistics number: the goods list arrives in the launching
 * Intent, and each barcode scan, typed count or fill-row tap raises a row's picked count
 * (goods_downcount) toward its required count (goods_count). Scans go through verify, which picks
 * the first unfinished row whose main or secondary barcode matches, then either adds one unit
 * locally or asks the server for a unit conversion first. Each change is copied into the locally
 * stored TradeGoods rows for the same number by saveGoods, and verifyFinish then checks whether
 * any row is still open. When none is, a delayed handler message either posts the shipment
 * confirmation or deletes the stored rows and returns to TradeActivity.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.adapter.TradeListPickingAdapter;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.ScanEditText.OnScanListener;
import com.df.cloud.view.xlistview.XListView;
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
import org.litepal.crud.DataSupport;

public class TradeListPickingActivity extends BaseActivity implements OnClickListener {

    private Context mContext;

    /**
     * Rows shown by the adapter; the adapter is built on this same list in initView, so changes to
     * its TradeGoods objects show up after notifyDataSetChanged.
     */
    private List<TradeGoods> mGoodsList = new ArrayList<>();
    private List<String> mBarcodes = new ArrayList<>();
    private XListView lv_instock_order;
    private TradeListPickingAdapter mInstockOrderAdapter;
    private ImageView iv_camera;
    /**
     * mLastBarCode holds the previous accepted barcode; comparing it with mBarcode decides the
     * sound_type used for the next speak call.
     */
    private String mBarcode, mLastBarCode = "";

    private TextView tv_list;
    private String tradeid;
    private String tradeno = "";
    /**
     * isOrderType starts from the Intent extra but onCreate overwrites it from the
     * tradeno/picking_no comparison; the other flags are settings read once in onCreate.
     */
    private boolean isOrderType, scanBarcodeFirst, usefzBarcodeUnit, tradeScan, trade_auto_post; // 判断是订单还是物流单号
    private TradeGoods mGoods;
    private int mSelectPosition;
    /**
     * Passed to the inherited speak method on accepted scans; rejections call speak(2) directly.
     */
    private int sound_type;
    private String picname;
    private String picurl;
    private boolean scanVoice, limitManualInput;
    private String textSize;
    private boolean bDeliverySound;
    private String goods_name;
    private Dialog noticeDialog;
    private Builder pBuilder;
    /**
     * Conversion factor as text; it stays "1" unless secondary-unit barcodes are enabled and the
     * server returns a factor.
     */
    private String convertCode = "1";
    /**
     * Current value of the plus/minus stepper in the count dialog, reset to the row's picked count
     * each time the dialog opens.
     */
    private int count;
    /**
     * Defaults to -1 when the setting is absent, which with limitManualInput on blocks manual
     * count entry for every row.
     */
    private int limitManualInputCount;
    private ScanEditText et_barcode;
    /**
     * Set only when the completion message is handled; it lets the back key leave without the exit
     * confirmation.
     */
    private boolean isFinshed;
    private String picking_no;
    /**
     * Locally stored copies of the rows for picking_no, loaded once in onCreate and updated in
     * place by saveGoods.
     */
    private List<TradeGoods> sqliteGoods;
    private boolean bFinishBox = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking);
        mContext = this;
        isOrderType = getIntent().getBooleanExtra("isorder", true);
        picking_no = getIntent().getStringExtra("order_no");
        mSelectPosition = getIntent().getIntExtra("selectposition", 0);
        tradeid = getIntent().getStringExtra("intent_tradeid");
        tradeno = getIntent().getStringExtra("intent_tradeno");
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        tradeScan = PreferenceUtils.getPrefBoolean(mContext, "trade_scan_full", false);
        usefzBarcodeUnit = PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false);
        trade_auto_post = PreferenceUtils.getPrefBoolean(mContext, "TRADE_POST_BY_FINISH", false);
        // Loads every stored row whose trade_no equals picking_no; saveGoods later matches these
        // to list rows by barcode, so an empty result means nothing is written back.
        sqliteGoods = DataSupport.where("trade_no = ? ", picking_no).find(TradeGoods.class);

        // Both limit settings are read through MyApplication.context rather than this activity,
        // unlike the neighbouring settings.
        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context, "bPDAForbidInputGoodsCount_TradePicked", false);
        limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context, "PDACount", -1);
        scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);
        scanBarcodeFirst = PreferenceUtils.getPrefBoolean(mContext, "TRADE_SCANED_BARCODE_FIRST", false);
        textSize = PreferenceUtils.getPrefString(mContext, "goods_by_trade_text_size", "12");
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        List<TradeGoods> removeGoodsList = new ArrayList<>();
        // mBarcodes collects the barcode of every incoming row, including rows removed below.
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
            // A negative picked count marks a finished row: saveGoods writes -1 to a stored row
            // once it reaches its required count, so rows carrying that marker are left out of the
            // list.
            if (mGoodsList.get(i).getGoods_downcount() < 0) {
                removeGoodsList.add(mGoodsList.get(i));
            }
        }
        // Removal happens after the loop so the list is not modified while it is being indexed.
        if (removeGoodsList.size() > 0) {
            mGoodsList.removeAll(removeGoodsList);
        }
        initView();
        initTitle();
        // The header shows the order number only when tradeno is non-empty and equals picking_no;
        // otherwise picking_no is treated as a logistics number, e.g. tradeno null gives the
        // logistics label.
        if (!TextUtils.isEmpty(tradeno) && tradeno.equals(picking_no)) {
            tv_list.setText("订单号：" + tradeno);
            isOrderType = true;
        } else {
            tv_list.setText("物流单号：" + picking_no);
            isOrderType = false;
        }
        dialogFlag = true;
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_list = (TextView) findViewById(R.id.tv_list);
        lv_instock_order = (XListView) findViewById(R.id.lv_order);
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false); // 下拉刷新
        mInstockOrderAdapter = new TradeListPickingAdapter(mContext, mGoodsList);
        mInstockOrderAdapter.setTextSize(textSize);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        et_barcode.setHint("扫描货品条码");
        et_barcode.setOnScanListener(new OnScanListener() {
            @Override
            public boolean onScan() {
                String input = et_barcode.getText().toString();
                // Input is first filtered and then cut down by barcodeIntercept; an empty result
                // clears the field and plays the rejection sound without touching any row.
                input = Util.getFiltrationBarcode(input);
                mBarcode = Util.barcodeIntercept(input);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // sound_type is 0 when the barcode equals the remembered one or is the first, and
                // 1 when it differs. Rejections use 2. mLastBarCode then remembers this barcode.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                    }
                }
                mLastBarCode = mBarcode;
                // mBarcode was already checked non-empty above, so this test always passes here;
                // verify runs for every accepted scan.
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
                // Returning false is the value handed back to ScanEditText for every scan,
                // accepted or not.
                return false;
            }
        });

        // 右侧的拍照图标
        iv_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查输入是否是正确的条码数据
                String input = et_barcode.getText().toString();
                // Unlike the scan listener, this path calls barcodeIntercept on the raw text
                // without Util.getFiltrationBarcode, then follows the same sound_type and verify
                // steps.
                mBarcode = Util.barcodeIntercept(input);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                    }
                }
                mLastBarCode = mBarcode;
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });
        mInstockOrderAdapter.setOnItemPicClick(new TradeListPickingAdapter.ItemPicClick() {

            @Override
            public void setOnItemPicClick(int position) {
                // Row data is taken from the adapter's own list at the clicked position;
                // getGoodspic reads these three fields afterwards, so they must be set first.
                picname = mInstockOrderAdapter.getList().get(position).getPicname();
                goods_name = mInstockOrderAdapter.getList().get(position).getGoods_name();
                picurl = mInstockOrderAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
        mInstockOrderAdapter.setOnItemEdtClick(new TradeListPickingAdapter.ItemEdtClick() {
            @Override
            public void setOnItemEdtClick(TradeGoods goods) {
                // With the limit on, manual entry is silently refused when no threshold is set
                // (-1) or the required count is at or below it; e.g. threshold 5 blocks a row
                // needing 3 but allows one needing 8.
                if (limitManualInput && (limitManualInputCount < 0 || goods.getGoods_count() <= limitManualInputCount)) {
                    return;
                }
                // isScaned is set only by a successful server conversion or a secondary-barcode
                // match, so this forces a scan of the row before any typed count.
                if (scanBarcodeFirst && !goods.isScaned()) {
                    CustomToast.showToast(mContext, "请先扫描条码，再输入数量！");
                    speak(2);
                    return;
                }
                showEdtDialog(goods);
            }
        });
        mInstockOrderAdapter.setOnItemToCountClick(new TradeListPickingAdapter.ItemToCountClick() {
            @Override
            public void setOnItemToCountClick(TradeGoods goods) {
                if (limitManualInput && (limitManualInputCount < 0 || goods.getGoods_count() <= limitManualInputCount)) {
                    return;
                }
                if (scanBarcodeFirst && !goods.isScaned()) {
                    CustomToast.showToast(mContext, "请先扫描条码！");
                    speak(2);
                    return;
                }
                // Fills the row in one step by copying the required count into the picked count,
                // then persists and checks for completion.
                goods.setGoods_downcount(goods.getGoods_count());
                saveGoods(goods);
                verifyFinish();
            }
        });
    }

    private void showEdtDialog(final TradeGoods mGoods) {
        // The dialog is shown before setContentView so its window exists; the custom layout then
        // replaces the default AlertDialog content.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside an
        // AlertDialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
        // The picked count is a double but the stepper works in whole numbers, so 2.5 starts the
        // stepper at 2.
        count = (int) mGoods.getGoods_downcount();
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus and minus buttons step from the number currently shown in et_count.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    // Typed text is truncated toward zero, so 3.7 becomes 3 before adding one,
                    // giving 4.
                    count = (int) Double.parseDouble(typed);
                }
                count += 1;
                et_count.setText(Util.removeZero("" + count));
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The minus button stops at 1: from 1 it does nothing, from 2 it goes to 1, so it
                // never reaches 0 or below.
                if (count <= 1) {
                    return;
                }
                count -= 1;
                et_count.setText(Util.removeZero("" + count));
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = et_count.getText().toString().trim();
                // Only the OK button writes back; the typed value may be fractional and is stored
                // as given.
                if (!TextUtils.isEmpty(str) && Util.isNumeric(str)) {
                    double iAmout = Double.parseDouble(str);
                    // A value above the required count is refused and the dialog stays open, e.g.
                    // required 10 and typed 12 shows the toast and changes nothing.
                    if (iAmout > mGoods.getGoods_count()) {
                        CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                        return;
                    }
                    mGoods.setGoods_downcount(iAmout);
                    saveGoods(mGoods);
                    verifyFinish();
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                }
            }
        });
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    private void saveGoods(TradeGoods goods) {
        // Every stored row whose barcode matches ignoring case is updated, so duplicate barcodes
        // in storage all receive the same value.
        for (TradeGoods tradeGoods : sqliteGoods) {
            if (tradeGoods.getBarcode().equalsIgnoreCase(goods.getBarcode())) {
                tradeGoods.setGoods_downcount(goods.getGoods_downcount());
                // A partly picked row keeps its count in storage, while a complete one gets -1,
                // e.g. 4 of 10 stores 4 and 10 of 10 stores -1.
                if (goods.getGoods_downcount() < goods.getGoods_count()) {
                    tradeGoods.setGoods_downcount(goods.getGoods_downcount());
                } else {
                    tradeGoods.setGoods_downcount(-1);
                }
                // Each matching stored row is saved on its own, so storage follows every single
                // change, not just the final state.
                tradeGoods.save();
            }
        }
        // When delivery sound is on and the row has a location name, that location is spoken after
        // each update.
        if (bDeliverySound && !TextUtils.isEmpty(goods.getPosition_name())) {
            speak("拣货货位：" + goods.getPosition_name());
        }
        // Scrolls to the updated row (index plus one) and highlights it; a row not found in
        // mGoodsList only triggers the refresh below.
        int position = mGoodsList.indexOf(goods);
        if (position > -1) {
            lv_instock_order.smoothScrollToPosition(position + 1);
            mInstockOrderAdapter.setSelectPosition(position);
        }
        mInstockOrderAdapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        // The input field is cleared here, but mBarcode already holds the value, so the matching
        // below still works.
        Util.hideInput(mContext, et_barcode);
        clear();
        // 先匹配副单位条码，再匹配货品条码
        boolean bValid = false;
        boolean isFzCodeMatch = false;
        for (TradeGoods goods : mGoodsList) {
            // A null secondary barcode string is replaced by an empty one so split does not fail;
            // an empty string splits into one empty element, which a non-empty barcode never
            // matches.
            if (goods.getFzbarcode() == null) {
                goods.setFzbarcode("");
            }
            List<String> fzBarcodeList = Arrays.asList(goods.getFzbarcode().split(","));
            // First branch: a non-base-unit row ("0") whose secondary barcodes contain the scan,
            // with secondary units enabled, counts one unit locally without calling the server.
            if (!TextUtils.isEmpty(goods.getIsbaseunit()) && goods.getIsbaseunit().equals("0")
                    && usefzBarcodeUnit && fzBarcodeList.contains(mBarcode)
                    && goods.getGoods_downcount() < goods.getGoods_count()) {
                mGoods = goods;
                bValid = true;
                isFzCodeMatch = true;
                break;
            } else if ((mBarcode.equalsIgnoreCase(goods.getBarcode()) || fzBarcodeList.contains(mBarcode))
                    && goods.getGoods_downcount() < goods.getGoods_count()) {
                mGoods = goods;
                bValid = true;
                isFzCodeMatch = false;
                break;
            }
        }
        // If no unfinished row matched, the scan is rejected with the same message whether the
        // barcode is foreign or its rows are all complete.
        if (bValid) {
            if (isFzCodeMatch) {
                verifyFzBarcode();
            } else {
                final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "单位换算中...", true);
                HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
                map.put("method", "wdgj.com.quantity.conversion");
                // The server needs the warehouse id from settings (0 if none) and the barcode to
                // return a conversion factor for this item.
                final int nWarehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
                map.put("WareHouse_ID", "" + nWarehouseID);
                map.put("barcode", mBarcode);
                RequestParams params = HttpUtil.getMapToRequestParams(map);
                RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Logger.json(response.toString());
                                Util.hideInput(mContext, et_barcode);
                                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                                int error_code = response.optInt("error_code");
                                // -2 hands the progress dialog and mHandler to LoginOutUtil.logout
                                // with code 200.
                                if (error_code == -2) {
                                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                                } else if (error_code == 0) {
                                    mGoods.setScaned(true);
                                    // 如果开启了扫码全满的方式
                                    if (tradeScan) {
                                        speak(sound_type);
                                        mGoods.setGoods_downcount(mGoods.getGoods_count());
                                        saveGoods(mGoods);
                                        verifyFinish();
                                        return;
                                    }

                                    // The server's conversion factor is carried in error_info; it
                                    // is used only when secondary units are enabled, otherwise
                                    // each scan counts as one.
                                    if (usefzBarcodeUnit) {
                                        convertCode = response.optString("error_info");
                                    } else {
                                        convertCode = "1";
                                    }
                                    double codeNum = Double.parseDouble(convertCode);
                                    // Units left after this scan: e.g. required 10, picked 4,
                                    // factor 6 gives 0 and fills the row; factor 12 gives -2 and
                                    // is rejected; factor 1 gives 5 and raises the picked count to
                                    // 5.
                                    double remainder = mGoods.getGoods_count() - mGoods.getGoods_downcount() - codeNum;
                                    if (remainder == 0) {
                                        speak(sound_type);
                                        mGoods.setGoods_downcount(mGoods.getGoods_count());
                                        saveGoods(mGoods);
                                    } else if (remainder < 0) {
                                        speak(2);
                                        CustomToast.showToast(mContext, "配货数量大于货品数量");
                                        // Returning here skips saveGoods and verifyFinish, so an
                                        // overflowing scan changes no count.
                                        return;
                                    } else {
                                        speak(sound_type);
                                        double downcount = mGoods.getGoods_downcount()
                                                + codeNum;
                                        mGoods.setGoods_downcount(downcount);
                                        saveGoods(mGoods);
                                    }
                                    verifyFinish();
                                } else if (error_code == 1) {
                                    if (mGoods.getGoods_downcount() + 1 > mGoods.getGoods_count()) {
                                        speak(2);
                                        CustomToast.showToast(mContext, "配货数量大于货品数量");
                                        return;
                                    }
                                    speak(sound_type);
                                    double downcount = mGoods.getGoods_downcount() + 1;
                                    mGoods.setGoods_downcount(downcount);
                                    saveGoods(mGoods);
                                    verifyFinish();
                                } else {
                                    speak(2);
                                    String error_info = response.optString("error_info");
                                    CustomToast.showToast(mContext, error_info);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  String responseString, Throwable ee) {
                                super.onFailure(statusCode, headers, responseString, ee);
                                // A network failure dismisses the progress dialog and tells the
                                // picker that nothing was counted.
                                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                                speak(2);
                                CustomToast.showToast(mContext, "单位换算失败，请重新扫描");
                            }

                            // The JSON-error variant of failure handles the response the same way
                            // as the text variant above.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e,
                                                  JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, e, errorResponse);
                                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                    dialog.cancel();
                                }
                                speak(2);
                                CustomToast.showToast(mContext, "单位换算失败，请重新扫描");
                            }
                        });
            }
        } else {
            speak(2);
            CustomToast.showToast(mContext, "该货品不属于当前订单");
        }
    }

    private void verifyFzBarcode() {
        // Marked as scanned before any checks so scan-first mode allows manual entry afterwards,
        // even if this scan is then rejected for overflow.
        mGoods.setScaned(true);
        if (tradeScan) {
            speak(sound_type);
            mGoods.setGoods_downcount(mGoods.getGoods_count());
            saveGoods(mGoods);
            verifyFinish();
            return;
        }
        // Each secondary-barcode scan is one unit: required 3 and picked 2 gives 0 and fills the
        // row, picked 3 gives -1 and is rejected.
        double remainder = mGoods.getGoods_count() - mGoods.getGoods_downcount() - 1;
        if (remainder == 0) {
            speak(sound_type);
            mGoods.setGoods_downcount(mGoods.getGoods_count());
            saveGoods(mGoods);
        } else if (remainder < 0) {
            speak(2);
            CustomToast.showToast(mContext, "配货数量大于货品数量");
            return;
        } else {
            speak(sound_type);
            double downcount = mGoods.getGoods_downcount() + 1;
            mGoods.setGoods_downcount(downcount);
            saveGoods(mGoods);
        }
        verifyFinish();
    }

    private void verifyFinish() {
        // Resets to -1 and then stores the index of the first row still short of its required
        // count; -1 remaining means every row is complete.
        mSelectPosition = -1;
        for (int i = 0; i < mGoodsList.size(); i++) {
            TradeGoods goods = mGoodsList.get(i);
            if (goods.getGoods_count() > goods.getGoods_downcount()) {
                mSelectPosition = i;
                break;
            }
        }
        if (mSelectPosition < 0) {
            String result = isOrderType ? "该订单已配货完成" : "该物流单号已配货完成";
            CustomToast.showToast(mContext, result);
            // Completion is handled through mHandler after one second, so the toast can show
            // before the post or the return to TradeActivity.
            mHandler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 returns a barcode that goes straight to verify, without updating
        // mLastBarCode or sound_type, so the previous scan's sound is reused.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * Runs on the main looper so the completion work touches views on the UI thread; message 1 is
     * the only one handled here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Setting isFinshed before the post lets a later back press leave directly even if
                // the post fails.
                isFinshed = true;
                if (trade_auto_post) {
                    // Auto-post sends tradeno, the Intent extra, not picking_no.
                    goodsPostConfirm(tradeno);
                } else {
                    clearDataAndFinish();
                }
            }
        }
    };

    private void clear() {
        // Clearing the field and requesting focus readies the input for the next scan.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 显示货品图片
     */
    protected void showPicDialog(String picName) {
        // Shows a picture fetched by name from the server, passing the goods name from the last
        // clicked row and mode 1.
        super.showPicDialog(picName, goods_name, 1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a picture URL is shown directly in mode 2 without a server call.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        // 请求服务
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // picflag is "2" only for one specific saved login name and "1" for every other user.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_user01")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                        } else if (error_code == 0) {
                            // On success the picture name comes back in error_info and is shown
                            // through showPicDialog.
                            String picName = response.optString("error_info");
                            speak(0);
                            showPicDialog(picName);
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable ee) {
                        super.onFailure(statusCode, headers, responseString, ee);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                    }
                });
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("按单拣货");
        top_btn_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the box setting is on, the user must confirm before leaving; either way the
                // exit goes through onKeyDown, so the back button and the title button act the
                // same.
                if (PreferenceUtils.getPrefBoolean(mContext, "tobox_bussiness", false)) {
                    AlertDialog.Builder builder = new Builder(mContext);
                    builder.setMessage("直接返回将无法对已配货品进行装箱，是否确认要退出？（已装箱则忽略）").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                            onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                    onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, since repeats are passed to the superclass;
        // leaving this way keeps the stored rows for picking_no.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // After completion the activity returns to TradeActivity with no confirmation; before
            // completion it asks first.
            if (isFinshed) {
                Intent intent = new Intent(mContext, TradeActivity.class);
                startActivity(intent);
                finish();
            } else {
                showExitDialog();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new Builder(mContext);
        // Confirming starts TradeActivity without the extras that clearDataAndFinish adds.
        builder.setMessage("当前正在配货中，请确认是否退出？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, TradeActivity.class);
                startActivity(intent);
                finish();
            }
        }).setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 确认发货
     */
    private void goodsPostConfirm(final String tradeno) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        // Sends a shipment confirmation; the content field is an XML document built by
        // HttpUtil.map2xml.
        map.put("method", "wdgj.pda.newtrade.confirm");
        map.put("SearchType", "1");
        String loginName = PreferenceUtils.getPrefString(mContext, "loginname", "");
        Map<String, String> postContent = new HashMap<>();
        postContent.put("tradeno", tradeno);
        // The login name fills both operater and picker, and the remaining delivery fields are
        // sent as null.
        postContent.put("operater", loginName);
        postContent.put("picker", loginName);
        postContent.put("packagename", null);
        postContent.put("weight", null);
        postContent.put("postprice", null);
        postContent.put("isgoodsweight", null);
        postContent.put("isautomaticpostprice", null);
        map.put("content", HttpUtil.map2xml(postContent));
        System.out.print(map.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // No progress dialog is shown for this call, so the screen stays usable while it runs.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        int error_code = response.optInt("error_code");
                        // Here -2 is reported as a clock mismatch with the server, unlike the
                        // other calls in this class, which log out on -2.
                        if (error_code == -2) {
                            speak(2);
                            CustomToast.showToast(mContext, "与服务器时间不一致，请重新设置本地时间");
                        } else if (error_code == 0) {
                            CustomToast.showToast(mContext, "发货成功");
                            clearDataAndFinish();
                        } else if (error_code > 0) {
                            String error_info = response.optString("error_info");
                            showPostDialog(error_info);
                            speak(2);
                        } else {
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                            speak(2);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable ee) {
                        super.onFailure(statusCode, headers, responseString, ee);
                        // Both failure variants show the trade number with a failure toast and
                        // keep the activity open.
                        CustomToast.showToast(mContext, tradeno + "发货失败");
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        CustomToast.showToast(mContext, tradeno + "发货失败");
                        speak(2);
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPostDialog(String content) {
        pBuilder = new Builder(this);
        LayoutInflater factory = getLayoutInflater();
        View promptView = factory.inflate(R.layout.dialog_refured, null);
        TextView tv_order_des = (TextView) promptView.findViewById(R.id.tv_order_des);
        TextView tv_cancle = (TextView) promptView.findViewById(R.id.tv_cancle);
        TextView tv_sure = (TextView) promptView.findViewById(R.id.tv_sure);
        pBuilder.setView(promptView);
        // A view inflated with a null root has no parent, so this check only matters if promptView
        // were already attached.
        ViewGroup vg = (ViewGroup) promptView.getParent();
        if (vg != null) {
            vg.removeAllViews();
        }
        tv_order_des.setText(content);
        noticeDialog = pBuilder.create();
        // dialog的取消按钮
        tv_cancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog and leaves the screen without a successful post,
                // deleting the stored rows.
                noticeDialog.cancel();
                clearDataAndFinish();
            }
        });
        // dialog的确定按钮
        tv_sure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm sends the same confirmation again for tradeno; each further positive
                // code opens a new dialog.
                noticeDialog.cancel();
                goodsPostConfirm(tradeno);
            }
        });
        // The dialog is shown only while the activity is still alive, since the response can
        // arrive after it was destroyed.
        if (!isDestroyed()) {
            noticeDialog.show();
        }
    }

    private void clearDataAndFinish() {
        // Deletes every stored row for picking_no before returning, then passes the completion
        // flag, number and order type to TradeActivity.
        DataSupport.deleteAll(TradeGoods.class, "trade_no = ? ", picking_no);
        Intent mIntent = new Intent(mContext, TradeActivity.class);
        mIntent.putExtra("isFinshed", isFinshed);
        mIntent.putExtra("order_no", picking_no);
        mIntent.putExtra("isorder", isOrderType);
        startActivity(mIntent);
        finish();
    }

    /**
     * Plain holder for goods id, spec id, name and quantity, all kept as strings.
     */
    class InnerBoxGoods {

        private String goodsid;
        private String specid;
        private String goodsname;
        private String num;

        public String getGoodsid() {
            return goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public String getNum() {
            return num;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public void setNum(String num) {
            this.num = num;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all pending messages stops the delayed completion message from running after
        // the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }
}

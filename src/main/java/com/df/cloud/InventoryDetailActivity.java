/*
 * Runs the stock-count screen for one inventory order. It loads the order's goods rows from the
 * local LitePal table, or from the server when none are stored. Each scanned barcode is matched
 * against main and auxiliary barcodes, and the server converts it to a quantity that is added to
 * the matched row. Rows that share a barcode are told apart by per-row batch lock flags. Counts
 * can also be typed per row, then submitted as one JSON payload, or saved locally to resume later.
 * After a re-login, mHandler reruns the load, submit or scan that was interrupted.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.InventoryDetailAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.InventoryGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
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
import org.litepal.crud.DataSupport;

/**
 * Implements OnClickListener only for the two entries of the overflow popup built in
 * popUpMyOverflow; every other view gets its own anonymous listener.
 */
public class InventoryDetailActivity extends BaseActivity implements OnClickListener {

    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private Button btn_ok;
    private ListView lv_goods;
    /**
     * Rows of the open order. getData and getOrderDetail replace the list, and initSelectGoods
     * reorders it. The quantity dialog indexes it with list-view positions, so its order has to
     * match what the adapter shows.
     */
    private List<InventoryGoods> mGoodsList = new ArrayList<>();
    private InventoryDetailAdapter mAdapter;
    private ProgressDialog mPD_dialog;
    private Context mContext;
    /**
     * Taken from the "order_id" extra, or 0 when absent. It is the local database key for saved
     * rows and the billid sent on submit.
     */
    private int mOrderId;
    private String mOrderno = "";
    private TextView top_btn_right;

    /**
     * Barcode currently being processed. clear() empties it, so code that needs it after a network
     * round trip must copy it first.
     */
    private String mBarCode = "";
    private String mLastBarCode = "";
    /**
     * Barcode of a conversion request that got error_code -2. Handler code 300 puts it back into
     * mBarCode after re-login.
     */
    private String mRetryBarCode = "";
    /**
     * Shared scratch list. getOrderDetail uses it to group rows by barcode, verify collects
     * matching rows in it, and the batch dialog listener reads it when a batch is picked.
     */
    private List<InventoryGoods> batchGoodsList;

    private InventoryGoods mSelectGoods;
    private PopupWindow mPopupWindow;
    /**
     * Index in mGoodsList of the matched row. verify resets it to -1, which means no row matched.
     */
    private int mSelectPosion;
    private int sound_type;
    /**
     * Set to true once a scan resolves to a row, and nothing here sets it back. While true, the
     * back key asks for confirmation before leaving.
     */
    private boolean verifyFlag;
    private TextView tv_inventory_no;
    private TextView tv_inventory_count;
    /**
     * When true, a counted row is moved to the top of the list. It is re-read after the settings
     * screen returns.
     */
    private boolean smooth_to_top;
    /**
     * Working value of the quantity dialog, shared by its plus and minus buttons. It is always an
     * int, so fractional text is truncated.
     */
    private int count;

    /**
     * Filled from the tapped row just before getGoodspic runs, which reads them instead of taking
     * parameters.
     */
    private String picname, goods_name, picurl;

    /**
     * When true, submitting with uncounted rows first offers to count them as 0.
     */
    private boolean none_inventory_promote = false;

    /**
     * Created on first use and then reused, so its item listener is registered only once.
     */
    private BatchSelectDialog batchSelectDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_detail);
        mContext = this;
        // getIntExtra gives 0 when the extra is missing, so the order id 0 would then be used for
        // the local query and the server request.
        mOrderId = getIntent().getIntExtra("order_id", 0);
        mOrderno = getIntent().getStringExtra("order_no");
        smooth_to_top = PreferenceUtils.getPrefBoolean(mContext, "smooth_to_top", true);
        none_inventory_promote = PreferenceUtils.getPrefBoolean(mContext, "none_inventory_promote", false);
        // initView must run before getData, because getData calls mAdapter.setList and initView
        // creates mAdapter.
        initView();
        initTitle();
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void getData() {
        // Rows stored by save() under this order id. Their presence means a suspended count is
        // resumed instead of fetched again.
        mGoodsList = DataSupport.where("inventory_id = ?", mOrderId + "").find(InventoryGoods.class);
        if (mGoodsList == null || mGoodsList.size() == 0) {
            getOrderDetail();
        } else {
            mAdapter.setList(mGoodsList);
        }
    }

    /**
     * Fetches the order's rows from the server and marks barcodes that occur on more than one row.
     * isDestroyed is an API 17 call, which is what the TargetApi annotation covers. The check
     * keeps the progress dialog from being cancelled on a finished activity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderDetail() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, false);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.inventory.detail");
        basicMap.put("inventory_id", mOrderId + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if ((!isDestroyed()) && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // -2 triggers logout with message code 100, and mHandler answers that code by
                // calling this method again.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String goods_list = response.optString("goods_list");
                    if (!TextUtils.isEmpty(goods_list)) {
                        // The goods_list string is parsed by fastjson into InventoryGoods rows. An
                        // empty string leaves the adapter and mGoodsList untouched.
                        mGoodsList = JSONArray.parseArray(goods_list, InventoryGoods.class);

                        for (InventoryGoods inventoryGoods : mGoodsList) {
                            if (!TextUtils.isEmpty(inventoryGoods.getBarcode())) {
                                goodsSet.add(inventoryGoods.getBarcode());
                            }
                        }
                        // Groups rows by barcode. For barcode "A" on rows with batches B1 and B2,
                        // both get the batch lock icon and start locked, so a scan of "A" opens
                        // the batch picker. A barcode on a single row gets no icon.
                        for (String barcode : goodsSet) {
                            batchGoodsList.clear();
                            for (InventoryGoods inventoryGoods : mGoodsList) {
                                if (barcode.equals(inventoryGoods.getBarcode())) {
                                    batchGoodsList.add(inventoryGoods);
                                }
                            }
                            // A group can be empty only if no row carries that barcode, which
                            // leaves the flags unchanged.
                            if (batchGoodsList.size() == 1) {
                                batchGoodsList.get(0).setShowBatchLock(false);
                            } else if (batchGoodsList.size() > 1) {
                                for (InventoryGoods inventoryGoods : batchGoodsList) {
                                    inventoryGoods.setShowBatchLock(true);
                                    inventoryGoods.setBatchLocking(true);
                                }
                            }
                        }

                        mAdapter.setList(mGoodsList);
                    }
                } else {
                    // Any other code shows the server's error_info text and keeps the current
                    // list.
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            // The network failure overloads only close the progress dialog, so the list stays as
            // it was with no message.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if ((!isDestroyed()) && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if ((!isDestroyed()) && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_inventory_no = (TextView) findViewById(R.id.tv_inventory_no);
        tv_inventory_no.setText("盘点单号：" + mOrderno);
        tv_inventory_count = (TextView) findViewById(R.id.tv_inventory_count);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        mAdapter = new InventoryDetailAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mAdapter);
        iv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the scanner callback below, except that the text is not passed
                // through Util.getFiltrationBarcode first.
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // mLastBarCode holds the previous non-empty scan. sound_type is 0 for that barcode
                // and 1 for any other. speak(2) is the code every failure path here uses.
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

                verify();
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // Scanner input is filtered and then trimmed by barcodeIntercept. An empty result
                // is reported with speak(2) and goes no further.
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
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
                verify();
                // Returns false in every path; the result is handed back to ScanEditText.
                return false;
            }
        });

        btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's own count view is passed along so the dialog can update it directly,
                // without waiting for the adapter to redraw.
                TextView et_goods_chkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_chkNum);

            }
        });

        mAdapter.setItemPicClick(new InventoryDetailAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {

                // The three values are copied from the adapter's list at the tapped position
                // before getGoodspic reads them.
                picname = mAdapter.getList().get(position).getPicname();
                goods_name = mAdapter.getList().get(position).getGoods_name();
                picurl = mAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });

        mAdapter.setItemBatchClick(new InventoryDetailAdapter.ItemBatchClick() {
            @Override
            public void setItemBatchClick(int position) {
                // Locks every row with the tapped row's barcode, then unlocks the tapped one. For
                // rows B1 and B2 of barcode "A", tapping B2 leaves only B2 unlocked, so later
                // scans of "A" go straight to B2 in verify.
                InventoryGoods curGoods = mAdapter.getList().get(position);
                for (InventoryGoods inventoryGoods : mAdapter.getList()) {
                    if (inventoryGoods.getBarcode().equals(curGoods.getBarcode())) {
                        inventoryGoods.setBatchLocking(true);
                    }
                }
                curGoods.setBatchLocking(false);
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Edits one row's count by hand. The confirmed value replaces the row's downnum rather than
     * adding to it, which differs from a scan.
     */
    private void showDialog(final int position, final TextView et_goods_chkNum) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when built without focusable content. Clearing it
        // lets et_count, added through setContentView, raise the soft keyboard.
        dlg.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        final TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String chkNum = et_goods_chkNum.getText().toString().trim();

        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(chkNum);
        // The starting count comes from the row's text. Empty or "0" gives 0, and "2.5" parses to
        // 2.5 and truncates to 2.
        if (TextUtils.isEmpty(chkNum) || "0".equals(chkNum)) {
            this.count = 0;
        } else {
            this.count = (int) Double.parseDouble(chkNum);
        }

        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Typed text is read back first, so the step starts from what the user typed.
                // Non-numeric text is ignored and the last count is kept.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The count never goes below zero through the minus button. A negative typed value
                // is left as typed, and the click does nothing.
                if (count <= 0)
                    return;
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only numeric input is accepted. The value goes through removeZero to both the
                // row view and the model, so "3.0" is stored as written by removeZero, not as the
                // raw double text.
                String count = et_count.getText().toString().trim();
                if (!TextUtils.isEmpty(count) && Util.isNumeric(count)) {
                    double tempCount = Double.parseDouble(count);
                    et_goods_chkNum.setText(Util.removeZero(tempCount + ""));
                    mSelectGoods = mGoodsList.get(position);
                    mSelectGoods.setDownnum(Util.removeZero(tempCount + ""));
                    // Rows with a batch number get the same lock pattern as the batch icon: this
                    // batch stays unlocked and its siblings are locked. The next scan of the
                    // barcode then counts into this batch.
                    if (!TextUtils.isEmpty(mSelectGoods.getBatchNo())) {
                        for (InventoryGoods inventoryGoods : mAdapter.getList()) {
                            if (inventoryGoods.getBarcode().equals(mSelectGoods.getBarcode())) {
                                inventoryGoods.setBatchLocking(true);
                            }
                        }
                        mSelectGoods.setBatchLocking(false);
                    }
                    mAdapter.setSelectPosition(position);
                    // The total is recomputed from mGoodsList, so it picks up the new downnum
                    // straight away.
                    setTotalInventoryCount();
                    Util.hideInput(mContext,et_count);
                    dlg.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                }
            }
        });
        window.findViewById(R.id.btn_cancel).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Util.hideInput(mContext,et_count);
                        dlg.cancel();
                    }
                });
    }

    /**
     * Resolves mBarCode to one row. No match plays speak(2) and shows an error. One match, or one
     * unlocked row among several, goes to goodsConvert. Several rows that are all locked open the
     * batch picker.
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        if (TextUtils.isEmpty(mBarCode)) {
            return;
        }
        mSelectGoods = null;
        mSelectPosion = -1;
        batchGoodsList.clear();
        for (int i = 0; i < mGoodsList.size(); i++) {
            // A null auxiliary barcode is stored back on the row as "" so the split below cannot
            // fail.
            if (mGoodsList.get(i).getFzbarcode() == null) {
                mGoodsList.get(i).setFzbarcode("");
            }
            // Auxiliary barcodes are comma separated, so "111,222" gives ["111", "222"]. An empty
            // string gives [""], which a non-empty scan never matches.
            List<String> fzBarcodeList = Arrays.asList(mGoodsList.get(i).getFzbarcode().split(","));
            // The main barcode matches regardless of case, but auxiliary barcodes must match
            // exactly.
            if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarcode()) || fzBarcodeList.contains(mBarCode)) {
                mSelectPosion = i;
                batchGoodsList.add(mGoodsList.get(i));
            }
        }
        // Clearing the input here also drops the rejected barcode from mBarCode.
        if (mSelectPosion == -1) {
            speak(2);
            CustomToast.showToast(mContext, R.string.error_barcode);
            clear();
            return;
        }
        // A single match is used as is, whatever its lock flag.
        if (batchGoodsList.size() == 1) {
            verifyFlag = true;
            speak(sound_type);
            mSelectGoods = mGoodsList.get(mSelectPosion);
            goodsConvert(mSelectGoods);
        } else {
            // The first unlocked row in list order wins. With B1 locked and B2 unlocked for the
            // same barcode, B2 is counted and mSelectPosion is moved to its index.
            for (InventoryGoods inventoryGoods : batchGoodsList) {
                if (!inventoryGoods.isBatchLocking()) {
                    verifyFlag = true;
                    speak(sound_type);
                    mSelectGoods = inventoryGoods;
                    mSelectPosion = mGoodsList.indexOf(inventoryGoods);
                    goodsConvert(mSelectGoods);
                    return;
                }
            }
            // All matching rows are locked, so the user must pick. Only the batch number is filled
            // in each BatchinfoBean offered.
            List<BatchinfoBean> tempBatchInfoList = new ArrayList<>();
            for (InventoryGoods inventoryGoods : batchGoodsList) {
                BatchinfoBean batchinfoBean = new BatchinfoBean("", inventoryGoods.getBatchNo(), "", "");
                tempBatchInfoList.add(batchinfoBean);
            }
            showBatchSelectDialog(tempBatchInfoList);
        }

    }

    /**
     * The dialog is built once. Later calls only swap its data, so the first listener stays in
     * place and reads the current batchGoodsList field at click time.
     */
    private void showBatchSelectDialog(List<BatchinfoBean> data) {
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(data, InventoryDetailActivity.this);
            batchSelectDialog.initPope();
            // The picker's add-batch entry is hidden here, so only existing batches can be chosen.
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean bb) {
                    // Every row whose batch number equals the picked one is unlocked and sent to
                    // goodsConvert, and all the others are locked. The picked batch then stays the
                    // default for later scans of this barcode.
                    for (InventoryGoods ig : batchGoodsList) {
                        if (bb.getBatchNo().equals(ig.getBatchNo())) {
                            ig.setBatchLocking(false);
                            verifyFlag = true;
                            speak(sound_type);
                            mSelectGoods = ig;
                            mSelectPosion = mGoodsList.indexOf(ig);
                            goodsConvert(mSelectGoods);
                        } else {
                            ig.setBatchLocking(true);
                        }
                    }
                }
            });
        } else {
            batchSelectDialog.setBatchList(data);
        }
        batchSelectDialog.show();
    }

    /**
     * Runs after a successful conversion. It highlights the counted row, optionally moves it to
     * index 0, and refreshes the total.
     */
    private void initSelectGoods(InventoryGoods selectGoods) {
        clear();
        if ((mAdapter != null) && (selectGoods != null) && (mGoodsList != null) && (mGoodsList.size() > 0)) {
            int selectPos = mGoodsList.indexOf(selectGoods);
            // With smooth_to_top on, a row at index 5 moves to 0 and rows 0 to 4 shift down by
            // one. Otherwise the list only scrolls to index 5.
            if (smooth_to_top) {
                mGoodsList.remove(selectPos);
                mGoodsList.add(0, selectGoods);
                lv_goods.smoothScrollToPosition(0);
                mAdapter.setSelectPosition(0);
            } else {
                lv_goods.smoothScrollToPosition(selectPos);
                mAdapter.setSelectPosition(selectPos);
            }
        }
        setTotalInventoryCount();

    }

    /**
     * Asks the server how many units this barcode stands for in the stored warehouse, then adds
     * that to the row's count.
     */
    private void goodsConvert(final InventoryGoods goods) {
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.com.quantity.conversion");
        basicMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        // mBarCode is copied because clear() in the callback, or a newer scan, changes it before
        // the response arrives. The copy is what a retry after re-login replays.
        final String barcode = mBarCode;
        basicMap.put("barcode", mBarCode);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // clear() runs on entry and again at the end, so the input is empty and focused
                // whatever branch is taken.
                clear();
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                // After re-login, message code 300 restores this barcode and calls verify again,
                // so the scan is not lost.
                if (error_code == -2) {
                    mRetryBarCode = barcode;
                    LoginOutUtil.logout(mContext, mHandler, 300, null);
                } else if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    // On success, error_info holds the unit quantity. With downnum "3" and
                    // error_info "12", the row gets 3.0 + 12.0 = 15.0, stored as the string
                    // "15.0".
                    double chkCount = Double.parseDouble(error_info);
                    goods.setDownnum((Util.StringToDouble(goods.getDownnum()) + chkCount) + "");
                    initSelectGoods(goods);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                clear();
            }

        });
    }

    /**
     * Confirmation step before submission; only the OK button goes on to the uncounted-goods
     * check.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要提交盘点？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                JudgmentNoneInventoryGoods();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * With the preference off, or with every row counted, this submits at once. Otherwise it shows
     * the zero-stock prompt first.
     */
    private void JudgmentNoneInventoryGoods() {
        if (!none_inventory_promote) {
            goodsConfirm();
        } else {
            for (int i = 0; i < mGoodsList.size(); i++) {
                if (TextUtils.isEmpty(mGoodsList.get(i).getDownnum())) {
                    showNoneInventoryGoodsPromoteDialog();
                    return;
                }
            }
            goodsConfirm();
        }

    }

    /**
     * Both buttons submit. OK sets uncounted rows to "0" so they are sent. Cancel leaves them
     * empty, and goodsConfirm then skips them.
     */
    private void showNoneInventoryGoodsPromoteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前盘点单部分货品未盘点，是否将其盘点为0库存？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                for (int i = 0; i < mGoodsList.size(); i++) {
                    if (TextUtils.isEmpty(mGoodsList.get(i).getDownnum())) {
                        mGoodsList.get(i).setDownnum("0");
                    }
                }
                goodsConfirm();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                goodsConfirm();
            }
        });
        builder.create().show();
    }

    /**
     * Posts every counted row as one inventory bill. It removes the local copy and closes the
     * screen only when the server returns 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.order.inventory");
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");

        final List<InnerGoods> tempList = new ArrayList<>();
        // Only rows with a non-empty downnum are sent, so a row counted as "0" is included but an
        // untouched row is not.
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (!TextUtils.isEmpty(mGoodsList.get(i).getDownnum())) {
                InnerGoods g = new InnerGoods();
                g.setGoodsid(mGoodsList.get(i).getGoods_id());
                g.setChkcount(Double.parseDouble(mGoodsList.get(i).getDownnum()));
                g.setSpecid(mGoodsList.get(i).getSpec_id());
                g.setStockcount(mGoodsList.get(i).getStock());
                g.setBatchno(mGoodsList.get(i).getBatchNo());
                tempList.add(g);
            }
        }

        // Nothing counted means no request. The progress dialog just opened is closed again, and
        // the user gets a toast and speak(2).
        if (tempList.size() == 0) {
            if (mPD_dialog != null && mPD_dialog.isShowing()) {
                mPD_dialog.cancel();
            }
            CustomToast.showToast(mContext, "请先盘点货品！");
            speak(2);
            return;
        }

        // fastjson serializes InnerGoods through its getters. The keys in infos are therefore
        // goodsid, specid, stockcount, chkcount and batchno, wrapped in a hand-built object with
        // billid, operater, summary and opera_type.
        String goodsJsonString = JSONArray.toJSONString(tempList);
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"" + "billid" + "\"").append(":").append("\"").append(mOrderId + "").append("\",");
        sb.append("\"" + "operater" + "\"").append(":").append("\"").append(loginname + "（PDA）")
                .append("\",");
        sb.append("\"" + "summary" + "\"").append(":").append("\"")
                .append("PDA盘点").append("\",");
        // opera_type carries a marker only when more than 300 rows are sent. For example, 301 rows
        // set it, and the success toast then tells the user to look up the result later.
        sb.append("\"" + "opera_type" + "\"").append(":").append("\"").append((tempList.size()>300? "异步":"")).append("\",");
        sb.append("\"infos\":").append(goodsJsonString);
        sb.append("}");
        Logger.d(sb.toString());
        basicMap.put("content", sb.toString());
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if ((!isDestroyed()) && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // -2 logs out with code 200, and mHandler resubmits through goodsConfirm after
                // re-login.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    // Deleting the saved rows for this order means a later visit fetches fresh
                    // data from the server.
                    DataSupport.deleteAll(InventoryGoods.class, "inventory_id = ? ",
                            String.valueOf(mOrderId));
                    if(tempList.size()>300){
                        CustomToast.showToast(mContext, "盘点上传成功，因货品过多，请稍后在管家查询该盘点单结果！");
                    }else{
                        CustomToast.showToast(mContext, "提交盘点成功");
                    }
                    finish();
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if ((!isDestroyed()) && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // Only this failure overload plays speak(2); the other one just closes the dialog.
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if ((!isDestroyed()) && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }

    /**
     * Sums the positive counts; empty, zero and negative values are skipped. With "2", "0", "1.5"
     * and "", the label shows the removeZero form of 3.5.
     */
    private void setTotalInventoryCount() {
        double total_inventory_count = 0;
        for (InventoryGoods inventoryGoods : mGoodsList) {
            if (!TextUtils.isEmpty(inventoryGoods.getDownnum())
                    && Double.parseDouble(inventoryGoods.getDownnum()) > 0) {
                total_inventory_count = Util.doubleAdd(total_inventory_count, Double.parseDouble(inventoryGoods.getDownnum()));
            }

        }
        tv_inventory_count.setText("盘点量：" + Util.removeZero(total_inventory_count + ""));
    }

    /**
     * 查询并显示货品图片
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a picture URL skips the query and shows the picture directly,
        // with display type 2.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.picture.query");
        basicMap.put("picname", picname);
        // picflag depends on the stored login name: one specific name sends "2", every other name
        // sends "1".
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user01")) {
            basicMap.put("picflag", "2");
        } else {
            basicMap.put("picflag", "1");
        }
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Logger.json(response.toString());
                if ((!isDestroyed()) && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    // On success the picture URL comes back in the error_info field and is shown
                    // with display type 1.
                    String picurl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picurl, goods_name, 1);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if ((!isDestroyed()) && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if ((!isDestroyed()) && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }


    /**
     * Resets the scan state and returns focus to the barcode field, so the next hardware scan
     * lands there.
     */
    private void clear() {
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after any returned activity, including the settings screen opened with request code
        // 1, so a changed smooth_to_top applies straight away.
        smooth_to_top = PreferenceUtils.getPrefBoolean(mContext, "smooth_to_top", true);
    }

    /**
     * Saves the rows on a background thread. saveAll stores them first, then each row gets this
     * order's id and is saved again, so getData's inventory_id query finds them next time.
     */
    private void save() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSupport.saveAll(mGoodsList);
                for (int i = 0; i < mGoodsList.size(); i++) {
                    InventoryGoods g = mGoodsList.get(i);
                    g.setInventory_id(mOrderId);
                    g.save();
                }
            }
        }).start();
    }

    /**
     * Sets up the title bar. The left button goes through the same back handling as the hardware
     * key, and the right button opens the overflow popup.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("货品盘点");
        top_btn_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic back press goes through onKeyDown, so the exit confirmation also
                // applies to the title bar button.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        top_btn_right.setText("• • •");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
    }

    /**
     * Shows the overflow menu. It reuses the pw_wave_select layout, hiding the entries this screen
     * does not use and relabelling the rest as suspend/save and settings.
     */
    private void popUpMyOverflow() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        // The popup's top offset is the status bar height plus the title button height, so the
        // menu opens just below the button.
        int subtitleTop = statusBarHeight + top_btn_right.getHeight();
        View popupUview;
        if (mPopupWindow == null) {
            LayoutInflater inflater = getLayoutInflater();
            popupUview = inflater.inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(popupUview, ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, true);
            // The background drawable and outside-touchable flag let a tap outside the popup close
            // it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            popupUview.findViewById(R.id.ll_sort).setOnClickListener(this);
            TextView tv_finish_replenishment = (TextView) popupUview.findViewById(R.id.tv_finish_replenishment);
            tv_finish_replenishment.setOnClickListener(this);
            tv_finish_replenishment.setText("挂起/暂存");
            TextView tv_sort = (TextView) popupUview.findViewById(R.id.tv_sort);
            tv_sort.setText("配置");
            popupUview.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            tv_finish_replenishment.setVisibility(View.VISIBLE);
            popupUview.findViewById(R.id.ll_picking_car).setVisibility(View.GONE);
        }
        mPopupWindow.showAtLocation(top_btn_right, Gravity.TOP | Gravity.RIGHT, 0, subtitleTop);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled. Repeats from a held key fall through to super.
        // Once a scan has matched, leaving needs confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (verifyFlag) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Confirming exits without saving, so counts made since the last suspend are lost.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在盘点中，请确认是否退出");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Handles the two popup entries. Settings opens with request code 1, which onActivityResult
     * answers by re-reading smooth_to_top.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sort:
                startActivityForResult(new Intent(mContext, InventoryHpSettingActivity.class), 1);
                mPopupWindow.dismiss();
                break;
            case R.id.tv_finish_replenishment:
                mPopupWindow.dismiss();
                // save() writes on its own thread, so finish() does not wait for the write to
                // complete.
                save();
                finish();
                break;
        }
    }


    /**
     * Bound to the main looper so the codes below can act on views. 1 closes the screen, 100
     * reloads the order, 200 submits it and 300 repeats the last scan.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    finish();
                    break;
                case 100:
                    getOrderDetail();
                    break;
                case 200:// 提交盘点
                    goodsConfirm();
                    break;
                case 300:
                    // mBarCode was emptied by clear() in goodsConvert's callback, so the copy
                    // taken before the request is put back before verify runs again.
                    mBarCode = mRetryBarCode;
                    verify();
                    break;
            }
        }
    };
    /**
     * Distinct non-empty barcodes from the fetched list, used by getOrderDetail to group rows that
     * share a barcode.
     */
    private Set<String> goodsSet = new HashSet<>();

    {
        // The instance initializer creates batchGoodsList before onCreate, so verify and the
        // grouping code can clear it without a null check.
        batchGoodsList = new ArrayList<>();
    }

    /**
     * One counted row in the submit payload. fastjson names each JSON key after a getter, so
     * renaming a getter changes what the server receives.
     */
    class InnerGoods {
        private String goodsid;
        private String specid;
        private double stockcount;
        private double chkcount;
        private String batchno;

        public String getGoodsid() {
            return goodsid;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public double getStockcount() {
            return stockcount;
        }

        public void setStockcount(double stockcount) {
            this.stockcount = stockcount;
        }

        public double getChkcount() {
            return chkcount;
        }

        public void setChkcount(double chkcount) {
            this.chkcount = chkcount;
        }

        public String getBatchno() {
            return batchno;
        }

        public void setBatchno(String batchno) {
            this.batchno = batchno;
        }
    }
}

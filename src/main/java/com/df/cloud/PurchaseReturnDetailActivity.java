/*
 * Runs the purchase-return screen for one purchase order. It loads the order's lines from the
 * server, counts returned units from barcode scans or typed quantities, and tracks batches and, in
 * precise mode, a stock position per line. It also collects optional logistics data and submits
 * one confirm request. getOrderDetail fills mGoodsList and the adapter. Scans then pass through
 * verify, which raises a row's goodsCHKCount and batch counts, and setReturnCount sums all rows
 * into num, which verifyReturnGoods checks before returnGoods serializes each row. The fields
 * mSelectGoods and mSelectPosion carry the current row between the scan handler, the quantity
 * dialog, the batch dialog and onActivityResult.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.PurchaseReturnAdapter;
import com.df.cloud.adapter.WaveCreatAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.LogisticsInfo;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.model.InstockGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Implements View.OnClickListener only for the logistics dialog: its cancel, confirm and pull-down
 * views register this activity, and onClick tells them apart by view id.
 */
public class PurchaseReturnDetailActivity extends BaseActivity implements View.OnClickListener {

    private Activity mContext;
    private ImageView iv_camera;
    private Button btn_save;
    private TextView tv_examine_total, tv_OrderNO;
    private ScanEditText et_barcode;
    private ListView lv_goods;
    private RelativeLayout rl_total;

    /**
     * mOrderId is sent as ID in the detail query and used to delete local InstockGoods rows after
     * a successful return. mOrderno is shown in the header and sent as billid. mBarCode holds the
     * current normalized scan until clear() empties it.
     */
    private String mOrderId = "", mOrderno = "", mBarCode;
    /**
     * Starts as an empty list so the adapter can be built in initView before the order arrives.
     * getOrderDetail then replaces it with the parsed list and hands that new list to the adapter.
     */
    private List<InstockGoods> mGoodsList = new ArrayList<>();
    /**
     * mSelectPosion is the index in mGoodsList of the row last hit by a scan or tap, or -1 when
     * verify found no match. sound_type is the value handed to speak after a successful count.
     */
    private int mSelectPosion, sound_type;
    /**
     * The row that the quantity dialog, batch dialog, batch-add result and goods lookup act on.
     * verify sets it to null before each search.
     */
    private InstockGoods mSelectGoods;
    private PurchaseReturnAdapter mGoodsInstockAdapter;
    private String mLastBarCode = "";
    /**
     * Built on first use with the current row's batch list. Later calls only swap in the new row's
     * list.
     */
    private BatchSelectDialog batchSelectDialog;
    /**
     * Working integer of the quantity dialog. The +1 and -1 buttons keep it in step with the text
     * field.
     */
    private int count;
    /**
     * Logistics dialog. It is built once and reused, so its fields keep what was typed between
     * openings.
     */
    private Dialog thisDialog;
    private ScanEditText et_logistic_barcode;
    private EditText edt_logistic_company, edt_postage;
    /**
     * Logistics companies whose bBlockUp is "False". Entries are appended on each successful load,
     * and the dropdown that shows them is created after the first non-empty load.
     */
    private List<LogisticsInfo> logisticInfo = new ArrayList<>();
    private SpinerPopWindow mSpinerPopWindow;
    private WaveCreatAdapter mAdapter;
    private LinearLayout ll_logistic_company;
    /**
     * Logistics values sent with the return. A null is replaced by "" just before the request body
     * is built.
     */
    private String logisticBarcode, logisticId, postage;
    /**
     * Copied from the tapped row so getGoodspic and its response handler can read them.
     */
    private String picname, goods_name, picurl;
    /**
     * Progress dialog shared by the logistics, trade and return requests. Each request stores a
     * new dialog here, so a callback cancels whichever was stored last.
     */
    private ProgressDialog mPD_dialog;
    private SpinerPopWindow mHwPopWindow;

    private HwAdapter hwAdapter;
    private ScanEditText et_hw_barcode;
    /**
     * Positions of the row being edited, parsed from that row's positionlist JSON each time its
     * change-position button is tapped. The position dialog and the dropdown both read this field,
     * not a copy.
     */
    List<PositionInfo> pList = new ArrayList<>();
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * Position dialog, built once. Its listeners read pList and itemGoods at click time, so they
     * act on the row chosen most recently.
     */
    private Dialog hwDialog;
    private PositionInfo outPosition;
    /**
     * Read once in onCreate and used by returnGoods. verifyReturnGoods reads the same preference
     * again instead of this field.
     */
    private boolean preciseFlag;
    /**
     * itemPosiiton and itemGoods name the row whose position is being changed. They are set only
     * by the row's change-position callback.
     */
    private int itemPosiiton;
    private InstockGoods itemGoods;
    /**
     * Bound to the main looper so the reload runs on the UI thread. what=100 reloads the order,
     * 101 repeats the goods lookup, 102 the logistics order lookup and 103 the return.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getOrderDetail();
                    break;
                case 101:
                    getGoodsInfo();
                    break;
                case 102:
                    getOrderInfo();
                    break;
                case 103:
                    returnGoods();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;
        // The extras must be read before initView, which writes the order number into the header.
        mOrderId = getIntent().getStringExtra("order_id");
        mOrderno = getIntent().getStringExtra("order_no");
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        // initView must run before getOrderDetail, because the response handler calls setList on
        // the adapter that initView creates.
        initView();
        initTitle();
        getOrderDetail();
    }


    @Override
    protected void onResume() {
        // Does nothing beyond the base class.
        super.onResume();
    }

    /**
     * 获取采购详情
     */
    private void getOrderDetail() {
        // Posts the detail query for mOrderId without a progress dialog. On error_code 0 the
        // "orders" array replaces the row list. Other codes show error_info, and -2 goes to
        // LoginOutUtil.logout with what=100.
        final HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.purchaseDetailList.query");
        map.put("ID", mOrderId);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 0) {
                    String orders = response.optString("orders");
                    if (!TextUtils.isEmpty(orders)) {
                        // fastjson builds fresh InstockGoods objects. The adapter still holds the
                        // old list, so setList must follow, or the ListView keeps showing the
                        // previous rows.
                        mGoodsList = JSONArray.parseArray(orders, InstockGoods.class);
                        if (mGoodsList != null && mGoodsList.size() > 0) {
                            mGoodsInstockAdapter.setList(mGoodsList);
                            for (InstockGoods goods : mGoodsList) {
                                // Batch rows drop batches whose stock, parsed by
                                // Util.StringToDouble, is zero or below. For example, stocks "3",
                                // "0" and "-2" leave only the first. Matches are collected first
                                // and removed afterwards, because removing inside the for-each
                                // would throw ConcurrentModificationException.
                                if (goods.getbBatch() == 1 && goods.getBatchlist().size() > 0) {
                                    List<BatchinfoBean> banklist = new ArrayList<>();
                                    for (BatchinfoBean batchinfoBean : goods.getBatchlist()) {
                                        if (Util.StringToDouble(batchinfoBean.getBatchStock()) <= 0) {
                                            banklist.add(batchinfoBean);
                                        }
                                    }
                                    if (banklist.size() > 0) {
                                        goods.getBatchlist().removeAll(banklist);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    String errorMsg = response.optString("error_info");
                    CustomToast.showToast(mContext, errorMsg);
                }
            }

            // Transport failures only call super: the list stays as it was and no message is
            // shown.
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
     * Binds the order views and wires the scan input, the camera button, row taps, the
     * change-position button and the picture button. The adapter is created over the still-empty
     * mGoodsList.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_OrderNO.setText("采购单号：" + mOrderno);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        mGoodsInstockAdapter = new PurchaseReturnAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        rl_total = (RelativeLayout) findViewById(R.id.rl_total);
        // The total panel starts at "0". Only setReturnCount updates it, and it sums goodsCHKCount
        // over all rows.
        rl_total.setVisibility(View.VISIBLE);
        TextView tv_return = (TextView) findViewById(R.id.tv_return);
        tv_return.setText("退货数量：");
        tv_examine_total = (TextView) findViewById(R.id.tv_examine_total);
        tv_examine_total.setText("0");
        // The camera icon handles whatever text is in the scan field as if it were a scan. Unlike
        // the scanner path, it skips Util.getFiltrationBarcode and passes the raw text straight to
        // Util.barcodeIntercept.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(barCode);
                // An input that reduces to an empty barcode is dropped: the field is emptied and
                // speak(2) plays.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }

                // mLastBarCode holds the previous barcode scanned since the last reset.
                // sound_type is 0 when the scan matches it and 1 otherwise.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                verify();
            }
        });
        // Hardware-scanner path: the text is filtered by Util.getFiltrationBarcode, then reduced
        // by Util.barcodeIntercept, before the shared matching in verify. It returns false in both
        // outcomes.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                barCode = Util.getFiltrationBarcode(barCode);
                mBarCode = Util.barcodeIntercept(barCode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // Same rule as the camera path. Scanning A, A, B gives sound_type 0, 0, 1 and
                // leaves mLastBarCode at B. A failed goods lookup resets it to "", so the next
                // scan counts as a first scan.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                verify();
                return false;
            }
        });
        // A tap selects the row for the quantity dialog. A batch row must already hold at least
        // one batch in InBatchlist and at least one unlocked batch, because the dialog pours the
        // typed quantity into the unlocked batch.
        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectGoods = mGoodsList.get(position);
                mSelectPosion = position;
                if (mSelectGoods.getbBatch() == 1) {
                    if (mSelectGoods.getInBatchlist().size() == 0) {
                        CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
                        speak(2);
                        return;
                    }
                    boolean isLock = true;
                    for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                        if (!bean.isBatchLocking()) {
                            isLock = false;
                            break;
                        }
                    }
                    if (isLock) {
                        CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                        speak(2);
                        return;
                    }
                }

                // The dialog is prefilled from the count the row shows, read through the row
                // view's et_goods_ChkNum.
                TextView tv_chk_count = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, tv_chk_count);
            }
        });
        mGoodsInstockAdapter.setOnItemHwChangeClick(new PurchaseReturnAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                // Records the row whose position will change. The dialogs read these fields later,
                // instead of receiving the row as an argument.
                itemPosiiton = position;
                itemGoods = mGoodsList.get(position);
                // pList is replaced for each row. The position dialog, once built, reads the
                // field, so it sees the new row's positions.
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });
        mGoodsInstockAdapter.setItemPicClick(new PurchaseReturnAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // Reads from the adapter's list, which after getOrderDetail holds the same objects
                // as mGoodsList.
                picname = mGoodsInstockAdapter.getList().get(position).getPicname();
                goods_name = mGoodsInstockAdapter.getList().get(position).getGoodsName();
                picurl = mGoodsInstockAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
    }

    /**
     * Opens the position dropdown only when the row has a positionlist string and it parsed to at
     * least one entry. An empty positionlist string does nothing at all, while a non-empty one
     * that parses to no entries shows a toast.
     */
    private void setPosition() {
        if (!TextUtils.isEmpty(itemGoods.getPositionlist())) {
            if (pList != null && pList.size() > 0) {
                showHwWindow();
            } else {
                CustomToast.showToast(mContext, "该货品不存在货位");
            }
        }
    }

    /**
     * Builds the position dialog on first use. A position can be typed and confirmed, scanned, or
     * picked from the dropdown. Each path stores the position name and id on itemGoods and
     * refreshes the list.
     */
    private void showUpdatePosition() {
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hwDialog.cancel();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm button rejects empty text with a toast. The scan listener below
                    // ignores empty text without a message.
                    String position_name = et_hw_barcode.getText().toString();
                    if (TextUtils.isEmpty(position_name)) {
                        CustomToast.showToast(mContext, "货位不能为空");
                        return;
                    }
                    if (pList != null && pList.size() > 0) {
                        for (PositionInfo info : pList) {
                            // A typed position is accepted only on an exact name match whose stock
                            // covers the current return count. Its name and id are stored.
                            if (info.getPosition_name().equals(position_name) && Float.parseFloat(info.getStock()) >= itemGoods.getGoodsCHKCount()) {
                                itemGoods.setRecommendPostion(position_name);
                                itemGoods.setOutPosition_id(info.getPosition_id());
                                mGoodsInstockAdapter.notifyDataSetChanged();
                                hwDialog.cancel();
                                return;
                            }
                        }
                    }
                    CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                }
            });
            // The arrow opens a dropdown of the row's positions, as an alternative to typing a
            // name.
            view.findViewById(R.id.iv_pull_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPosition();
                }
            });
            // Scan path with the same match rule as the confirm button. On a mismatch it also
            // plays speak(2) before the toast.
            et_hw_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String position_name = et_hw_barcode.getText().toString();
                    if (!TextUtils.isEmpty(position_name)) {
                        if (pList != null && pList.size() > 0) {
                            for (PositionInfo info : pList) {
                                if (info.getPosition_name().equals(position_name) && Float.parseFloat(info.getStock()) >= itemGoods.getGoodsCHKCount()) {
                                    itemGoods.setRecommendPostion(position_name);
                                    itemGoods.setOutPosition_id(info.getPosition_id());
                                    mGoodsInstockAdapter.notifyDataSetChanged();
                                    hwDialog.cancel();
                                    return false;
                                }
                            }
                        }
                        speak(2);
                        CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                    }
                    return false;
                }
            });
            builder.setView(view);
            // Created once. Every later call only shows the existing dialog.
            hwDialog = builder.create();
        }
        hwDialog.show();
    }


    /**
     * Creates the dropdown and its adapter on first use, taking its width from the dialog's
     * barcode panel, so the dialog must already be laid out. The item listener is set again on
     * each call, and the adapter is given the current pList before the dropdown opens.
     */
    private void showHwWindow() {
        if (mHwPopWindow == null) {
            mHwPopWindow = new SpinerPopWindow(mContext);
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
            mHwPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        }
        mHwPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                outPosition = pList.get(position);
                // A position with too little stock cannot be picked. For example, stock "2" with a
                // count of 3 shows a toast and keeps the dropdown open.
                if (Float.parseFloat(outPosition.getStock()) < itemGoods.getGoodsCHKCount()) {
                    CustomToast.showToast(mContext, "该货位库存不足");
                    return;
                }
                mHwPopWindow.dismiss();
                // Stores the choice on the row, marks it in the dropdown adapter, refreshes the
                // goods list, then closes both the dropdown and the position dialog.
                itemGoods.setRecommendPostion(outPosition.getPosition_name());
                itemGoods.setOutPosition_id(outPosition.getPosition_id());
                hwAdapter.setPosition(outPosition.getPosition_name());
                // itemGoods is already the object at itemPosiiton, so this set puts back the same
                // reference.
                mGoodsList.set(itemPosiiton, itemGoods);
                mGoodsInstockAdapter.notifyDataSetChanged();
                hwDialog.cancel();
            }
        });
        hwAdapter.setList(pList);
        mHwPopWindow.setAdapter(hwAdapter);
        mHwPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }


    /**
     * Total return quantity, recomputed only by setReturnCount. verifyReturnGoods refuses to
     * submit while it is 0 or less.
     */
    private double num = 0;

    /**
     * Recomputes the sum from scratch on each change rather than adjusting it. For example, rows
     * counting 2 and 1.5 give 3.5. The total is shown as text through Util.removeZero.
     */
    private void setReturnCount() {
        num = 0;
        for (InstockGoods goods : mGoodsList) {
            num += goods.getGoodsCHKCount();
        }
        tv_examine_total.setText(Util.removeZero(num + ""));
    }

    /**
     * Quantity editor for the row selected by the tap, which set mSelectGoods. The dialog is shown
     * before its content view is set on its window. Clearing FLAG_ALT_FOCUSABLE_IM lets the
     * EditText raise the soft keyboard inside an AlertDialog.
     */
    private void showDialog(final int position, final TextView tv_chk_count) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String tv_count = tv_chk_count.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(tv_count);
        // The starting count is truncated to an integer: "2.5" starts at 2. Empty text and "0"
        // both start at 0.
        if (!TextUtils.isEmpty(tv_count) && !"0".equals(tv_count)) {
            count = (int) Double.parseDouble(tv_count);
        } else {
            count = 0;
        }
        et_count.setSelection(et_count.length());
        //加1
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        //减1
        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The minus button stops at 0 and never produces a negative count.
                if (count < 1) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String etCount = et_count.getText().toString().trim();
                // The typed value must be numeric and at most the row's arrived quantity,
                // getChkNum. With chkNum "10", typing 12 is refused.
                if (!TextUtils.isEmpty(etCount) && Util.isNumeric(etCount)) {
                    if (Double.valueOf(etCount) > Double.valueOf(mSelectGoods.getChkNum())) {
                        CustomToast.showToast(mContext, "退货量不能大于到库量");
                        speak(2);
                        return;
                    }
                    // For batch rows, the locked batches keep their counts, and the remainder goes
                    // to the last unlocked batch in InBatchlist. Example: locked batches hold 2
                    // and 3; typing 8 sets the unlocked batch to 3, while typing 4 is refused
                    // because 5 > 4.
                    if (mSelectGoods.getbBatch() == 1) {
                        double batchTotal = 0;
                        BatchinfoBean bean = null;
                        for (BatchinfoBean batch : mSelectGoods.getInBatchlist()) {
                            if (!batch.isBatchLocking()) {
                                bean = batch;
                            } else {
                                batchTotal = Util.doubleAdd(batchTotal, batch.getBatchCount());
                            }
                        }
                        if (batchTotal > Double.parseDouble(etCount)) {
                            CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                            speak(2);
                            return;
                        } else {
                            bean.setBatchCount(Util.sub(Double.parseDouble(etCount), batchTotal));
                        }
                    }
                    // Unlike the +1 and -1 buttons, confirming stores the typed value as is, so it
                    // may be fractional. The header total is then recomputed.
                    mSelectGoods.setGoodsCHKCount(Double.valueOf(etCount));
                    mGoodsInstockAdapter.notifyDataSetChanged();
                    Util.hideInput(mContext, et_count);
                    setReturnCount();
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

    /**
     * 验证是否匹配
     */
    private void verify() {
        // Matches mBarCode against each row's main barcode, ignoring case, and against its
        // comma-separated extra barcodes, matched exactly. The first matching row gets one more
        // returned unit. Batch rows count against an unlocked batch or open the batch picker.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        if (TextUtils.isEmpty(mBarCode)) {
            return;
        }
        // The selection is reset so a failed scan leaves no stale row for the steps below.
        mSelectPosion = -1;
        mSelectGoods = null;
        for (int i = 0; i < mGoodsList.size(); i++) {
            // A null extra-barcode string becomes "", which splits to [""]. mBarCode is non-empty
            // here, so it cannot match. "A1,A2" splits to A1 and A2.
            if (mGoodsList.get(i).getFzBarCode() == null) mGoodsList.get(i).setFzBarCode("");
            List<String> fz = Arrays.asList(mGoodsList.get(i).getFzBarCode().split(","));
            if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarCode()) || fz.contains(mBarCode)) {
                mSelectPosion = i;
                mSelectGoods = mGoodsList.get(i);
                // Only the first matching row is considered. If it is already full, for example
                // count 5 with chkNum "5", the scan is refused even if a later row carries the
                // same barcode.
                if (mSelectGoods.getGoodsCHKCount() >= Double.valueOf(mSelectGoods.getChkNum())) {
                    CustomToast.showToast(mContext, "退货量不能大于到库量");
                    clear();
                    speak(2);
                    return;
                } else {
                    break;
                }
            }
        }
        // Empties the scan field and mBarCode but keeps mSelectGoods for the counting below.
        clear();

        if (mSelectGoods == null) {
            speak(2);
            CustomToast.showToast(mContext, R.string.error_barcode);
            return;
        }
        // The first unlocked batch already in InBatchlist takes the unit. If there is none, or the
        // list is empty, the batch picker opens and the count waits for a choice.
        if (mSelectGoods.getbBatch() == 1) {
            if (mSelectGoods.getInBatchlist().size() > 0) {
                for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                    if (!bean.isBatchLocking()) {
                        bean.setBatchCount(Util.doubleAdd(bean.getBatchCount(), 1));
                        double count = mSelectGoods.getGoodsCHKCount();
                        mSelectGoods.setGoodsCHKCount(count + 1);
                        setReturnCount();
                        speak(sound_type);
                        initSelectGoods();
                        return;
                    }
                }
            }
            showBatchSelectDialog();
        } else {
            // A non-batch row just gains one unit, then the total, sound and list highlight are
            // updated.
            double count = mSelectGoods.getGoodsCHKCount();
            mSelectGoods.setGoodsCHKCount(count + 1);
            setReturnCount();
            speak(sound_type);
            initSelectGoods();
        }
    }

    /**
     * 显示批次选择弹窗
     */
    private void showBatchSelectDialog() {
        // The picker shows the row's batches, which getOrderDetail filtered to those with stock.
        // Its add-batch view is hidden, but its click handler is still wired.
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchlist(), PurchaseReturnDetailActivity.this);
            batchSelectDialog.initPope();
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean bean) {
                    // The chosen batch in Batchlist is unlocked and gains one unit, the row gains
                    // one unit, and every other batch is locked. That leaves exactly one batch
                    // open for later scans.
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchlist()) {
                        if (bean.equals(batchinfoBean)) {
                            batchinfoBean.setBatchLocking(false);
                            speak(sound_type);
                            double count = mSelectGoods.getGoodsCHKCount();
                            mSelectGoods.setGoodsCHKCount(count + 1);
                            batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), 1));
                        } else {
                            batchinfoBean.setBatchLocking(true);
                        }
                    }
                    // Membership uses BatchinfoBean.equals. A batch that is already present keeps
                    // its single entry, with the count raised in place.
                    if (!mSelectGoods.getInBatchlist().contains(bean)) {
                        List<BatchinfoBean> batchlist = mSelectGoods.getInBatchlist();
                        batchlist.add(bean);
                        mSelectGoods.setInBatchlist(batchlist);
                    }
                    setReturnCount();
                    speak(sound_type);
                    initSelectGoods();
                }
            });
            // When the shelf-life fields are empty, getGoodsInfo fetches them and then opens the
            // batch-add screen. Otherwise the screen opens at once. Both paths use request code
            // 199, which onActivityResult handles.
            batchSelectDialog.getAddBatchView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(mSelectGoods.getShelfLife())) {
                        getGoodsInfo();
                    } else {
                        Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                        intent.putExtra("goodsId", mSelectGoods.getGoodsID());
                        intent.putExtra("specId", mSelectGoods.getSpecID());
                        intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                        intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                        intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife());
                        startActivityForResult(intent, 199);
                    }
                    batchSelectDialog.cancleDialog();
                }
            });
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchlist());
        }
        batchSelectDialog.show();
    }


    /**
     * 获取货品信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        // Looks up the selected row's barcode in the warehouse stored under "warehouseid" (0 when
        // unset). The first result's shelf-life fields are copied onto mSelectGoods and carried to
        // the batch-add screen. -2 goes to LoginOutUtil.logout with what=101.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        final HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.positiongoods.list");
        int warehouseId = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        map.put("WareHouse_ID", warehouseId + "");
        map.put("BarCode", mSelectGoods.getBarCode());
        map.put("SearchType", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed() needs API 17, which is why the request methods are marked
                // @TargetApi(JELLY_BEAN_MR1). The check avoids cancelling a dialog whose activity is already
                // gone.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 101, dialog);
                } else if (errorCode == 0) {
                    String goods_list = response.optString("goods_list");
                    List<StockInOutGoods> list = JSONArray.parseArray(goods_list, StockInOutGoods.class);
                    // An empty result only closes the progress dialog: nothing opens and no
                    // message is shown.
                    if (list != null && list.size() > 0) {
                        mSelectGoods.setShelfLife(list.get(0).getShelfLife());
                        mSelectGoods.setShelfLifeType(list.get(0).getShelfLifeType());
                        mSelectGoods.setbShelfLife(list.get(0).getbShelfLife());
                        Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                        intent.putExtra("goodsId", mSelectGoods.getGoodsID());
                        intent.putExtra("specId", mSelectGoods.getSpecID());
                        intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                        intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                        intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife());
                        startActivityForResult(intent, 199);
                    }
                } else {
                    speak(2);
                    clear();
                    String errorMsg = response.optString("error_info");
                    CustomToast.showToast(mContext, errorMsg);
                    mLastBarCode = "";
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
                speak(2);
                clear();
                mLastBarCode = "";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
                speak(2);
                clear();
                mLastBarCode = "";
            }
        });
    }

    /**
     * Scrolls to the selected row and highlights it in the adapter. Both are skipped only while
     * the adapter does not exist yet.
     */
    private void initSelectGoods() {
        if (mGoodsInstockAdapter != null) {
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsInstockAdapter.setSelectPosition(mSelectPosion);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a confirmed result from the batch-add screen started with code 199. Other
        // results and cancellations are ignored.
        if (resultCode == RESULT_OK && requestCode == 199) {
            String batchNo = data.getStringExtra("batchNo");
            String creatDate = data.getStringExtra("creatDate");
            String expirationDate = data.getStringExtra("expirationDate");
            BatchinfoBean bean = null;
            if (mSelectGoods.getBatchlist().size() > 0) {
                for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchlist()) {
                    // Batch numbers are compared ignoring case, so "b1" matches an existing "B1".
                    // A match is unlocked and gains one unit, the other batches are locked, and
                    // the row gains one unit.
                    if (batchNo.equalsIgnoreCase(batchinfoBean.getBatchNo())) {
                        batchinfoBean.setBatchLocking(false);
                        mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                        batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), 1));
                        bean = batchinfoBean;
                    } else {
                        batchinfoBean.setBatchLocking(true);
                    }
                }
            }
            // Without a match, a new batch with count 1, unlocked, is appended to Batchlist with
            // an empty first constructor argument, and the row gains one unit.
            if (bean == null) {
                bean = new BatchinfoBean("", batchNo, creatDate, expirationDate);
                bean.setBatchLocking(false);
                bean.setBatchCount(1);
                mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                List<BatchinfoBean> batchlist = mSelectGoods.getBatchlist();
                batchlist.add(bean);
                mSelectGoods.setBatchlist(batchlist);
            }
            // The batch joins InBatchlist once, so returnGoods can send its count. Then the total,
            // sound and list highlight are updated.
            if (!mSelectGoods.getInBatchlist().contains(bean)) {
                List<BatchinfoBean> list = mSelectGoods.getInBatchlist();
                list.add(bean);
                mSelectGoods.setInBatchlist(list);
            }
            setReturnCount();
            speak(sound_type);
            initSelectGoods();
        }
    }

    /**
     * 清理
     */
    private void clear() {
        // Resets the current scan and returns focus to the scan field. mSelectGoods and
        // mLastBarCode are left unchanged.
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 自定义对话框
     */
    private void showDialog() {
        // Confirmation before submitting. Only the positive button continues, to
        // verifyReturnGoods.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要提交退货单？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                verifyReturnGoods();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("采购退货");

        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back button builds a back-key event, so it follows the same path as
                // the hardware key in onKeyDown.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setText("物流配置");
        top_btn_right.setVisibility(View.VISIBLE);
        // The right header button toggles the logistics dialog: it closes the dialog when showing
        // and otherwise opens or builds it.
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thisDialog != null && thisDialog.isShowing()) {
                    thisDialog.cancel();
                } else {
                    showBindDialog();
                }
            }
        });
    }

    private void showBindDialog() {
        // Built once. The three buttons route to this activity's onClick. A scan in the logistics
        // field stores the number and checks it through getOrderInfo.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View outerView = getLayoutInflater().inflate(R.layout.dialog_input_logstic, null);
            et_logistic_barcode = (ScanEditText) outerView.findViewById(R.id.et_barcode);
            ((View) outerView.findViewById(R.id.tv_cancle)).setOnClickListener(this);
            ((View) outerView.findViewById(R.id.tv_sure)).setOnClickListener(this);
            ((View) outerView.findViewById(R.id.iv_pull_down)).setOnClickListener(this);
            edt_logistic_company = (EditText) outerView.findViewById(R.id.edt_logistic_company);
            ll_logistic_company = (LinearLayout) outerView.findViewById(R.id.ll_logistic_company);
            edt_postage = (EditText) outerView.findViewById(R.id.edt_postage);
            et_logistic_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    logisticBarcode = et_logistic_barcode.getText().toString();
                    getOrderInfo();
                    return false;
                }
            });
            builder.setView(outerView);
            thisDialog = builder.create();
        }
        thisDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Confirm copies the number and postage from the fields. logisticId is set only when a
        // company is picked from the dropdown. Cancel keeps whatever was stored before.
        switch (v.getId()) {
            case R.id.tv_cancle:
                thisDialog.cancel();
                break;
            case R.id.tv_sure:
                logisticBarcode = et_logistic_barcode.getText().toString();
                postage = edt_postage.getText().toString();
                thisDialog.cancel();
                break;
            case R.id.iv_pull_down:
                // The company list is fetched only while the dropdown does not exist. Once built,
                // it is reopened without a new request.
                if (mSpinerPopWindow == null) {
                    getLogisticInfo();
                } else {
                    mSpinerPopWindow.showAsDropDown(ll_logistic_company);
                }
                break;
        }
    }

    /**
     * 显示物流弹窗
     */
    private void showSpinWindow() {
        // Creates the company dropdown over logisticInfo. A choice fills the company field, stores
        // its id in logisticId and marks the position in the adapter.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                edt_logistic_company.setText(logisticInfo.get(position).getLogistic_name());
                logisticId = logisticInfo.get(position).getLogistic_id();
                mAdapter.setLogPosition(position + "");
            }
        });
        mAdapter = new WaveCreatAdapter(mContext, logisticInfo);
        mSpinerPopWindow.setAdapter(mAdapter);
        mSpinerPopWindow.setWidth(ll_logistic_company.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_logistic_company);
    }

    /**
     * 获取所有物流信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getLogisticInfo() {
        // Loads the company list and keeps entries whose bBlockUp equals "False" exactly. The
        // dropdown opens only when at least one entry was kept. Any non-zero error code shows
        // error_info.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.erp.logistic.list");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                int errorCode = response.optInt("error_code");
                if (errorCode == 0) {
                    String logistic_list = response.optString("logistic_list");
                    if (!TextUtils.isEmpty(logistic_list)) {
                        List<LogisticsInfo> list = JSON.parseArray(logistic_list, LogisticsInfo.class);
                        for (LogisticsInfo info : list) {
                            if (info.getbBlockUp().equals("False")) {
                                logisticInfo.add(info);
                            }
                        }
                        if (logisticInfo != null && logisticInfo.size() > 0) {
                            showSpinWindow();
                        }
                    }
                } else {
                    speak(2);
                    String errorMsg = response.optString("error_info");
                    CustomToast.showToast(mContext, errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
            }
        });
    }

    /**
     * 获取订单信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // Checks the typed or scanned logistics number with a trade lookup. Success only plays a
        // sound and moves focus to the company field, and nothing from the response is stored. -2
        // goes to LoginOutUtil.logout with what=102.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.trade.get");
        map.put("TradeNO", logisticBarcode);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 102, mPD_dialog);
                } else if (errorCode == 0) {
                    speak(0);
                    edt_logistic_company.requestFocus();
                } else {
                    // A rejected number is cleared from both the field and logisticBarcode, so it
                    // cannot be sent with the return.
                    et_logistic_barcode.setText("");
                    logisticBarcode = "";
                    et_logistic_barcode.requestFocus();
                    speak(2);
                    clear();
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
                et_barcode.setText("");
            }
        });
    }

    private void clearLogistic() {
        // Resets the logistics number and postage, and the number field. logisticId and the
        // company text are kept.
        logisticBarcode = null;
        postage = null;
        if (et_logistic_barcode != null) {
            et_logistic_barcode.setText("");
            et_logistic_barcode.requestFocus();
        }
    }

    private void verifyReturnGoods() {
        // Refuses to submit while num is 0 or less. num changes only through setReturnCount, so it
        // reflects counts made on this screen.
        if (num <= 0) {
            CustomToast.showToast(mContext, "退货总量不能为0");
        } else {
            if (!PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false)) {
                returnGoods();
            } else {
                // In precise mode every row needs a position name. The loop index is declared
                // outside the loop so that, after break, it names the first row without one. For
                // example, if rows 0 and 1 have positions and row 2 does not, row 2 is
                // highlighted.
                boolean allHavePosition = true;
                int i = 0;
                for (i = 0; i < mGoodsList.size(); i++) {
                    if (TextUtils.isEmpty(mGoodsList.get(i).getRecommendPostion())) {
                        allHavePosition = false;
                        break;
                    }
                }
                if (allHavePosition) {
                    returnGoods();
                } else {
                    mGoodsInstockAdapter.setSelectPosition(i);
                    lv_goods.setSelection(i);
                    lv_goods.smoothScrollToPosition(i);
                    CustomToast.showToast(mContext, "货位不能为空");
                }
            }
        }
    }

    /**
     * 出库
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void returnGoods() {
        // Builds the confirm request from every row, including rows counting 0. It posts once and
        // closes the screen on success. Its progress dialog gets false where the lookups pass
        // true.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.quick.purbackconfirm");
        List<InnerInstockGoods> infos = new ArrayList<>();
        for (int i = 0; i < mGoodsList.size(); i++) {
            String goodsbarcode;
            // In precise mode the row's stored position id is used first. Without one, the id is
            // looked up by exact name in the row's positionlist. If several entries share the
            // name, the last one wins. If none matches, the id stays empty.
            if (preciseFlag) {
                goodsbarcode = mGoodsList.get(i).getOutPosition_id();
                if (TextUtils.isEmpty(goodsbarcode)) {
                    List<PositionInfo> list = JSONArray.parseArray(mGoodsList.get(i).getPositionlist(), PositionInfo.class);
                    if (list != null && list.size() > 0) {
                        for (PositionInfo info : list) {
                            if (info.getPosition_name().equals(mGoodsList.get(i).getRecommendPostion())) {
                                goodsbarcode = info.getPosition_id();
                            }
                        }
                    }
                }
            } else {
                // Outside precise mode the row's stored position id is sent as is, which may be
                // null or empty.
                goodsbarcode = mGoodsList.get(i).getOutPosition_id();
            }
            // The count is a double turned into a string, so 3 units are sent as "3.0".
            InnerInstockGoods instockGoods = new InnerInstockGoods(mGoodsList.get(i).getGoodsName(), mGoodsList.get(i).getGoodsID(), mGoodsList.get(i).getSpecID(), mGoodsList.get(i).getGoodsCHKCount() + "", goodsbarcode);
            // Only batches with a positive count are sent. Rows with an empty InBatchlist keep a
            // null batchlist, which fastjson leaves out of the output by default.
            if (mGoodsList.get(i).getInBatchlist().size() > 0) {
                List<BatchinfoBean> batchlist = new ArrayList<>();
                for (BatchinfoBean bean : mGoodsList.get(i).getInBatchlist()) {
                    if (bean.getBatchCount() > 0) {
                        batchlist.add(bean);
                    }
                }
                instockGoods.setBatchlist(batchlist);
            }
            infos.add(instockGoods);
        }
        // fastjson serializes each InnerInstockGoods through its getters, so the getter names
        // become the keys of the infos entries.
        String infoJson = JSONArray.toJSONString(infos);
        String operator = PreferenceUtils.getPrefString(mContext, "loginname", "");

        // Empty strings replace nulls, so JSON.toJSONString below writes "" instead of null.
        if (logisticBarcode == null) logisticBarcode = "";
        if (logisticId == null) logisticId = "";
        if (postage == null) postage = "";
        // The body is assembled by hand. The operator, logistics number, logistics id and postage
        // go through JSON.toJSONString, which adds the quotes and escapes them. infos is appended
        // as the JSON array built above.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"" + "billid" + "\"");
        builder.append(":");
        builder.append("\"" + mOrderno + "\",");
        builder.append("\"" + "operater" + "\"");
        builder.append(":");
        builder.append(JSON.toJSONString(operator) + ",");
        builder.append("\"" + "postid" + "\"");
        builder.append(":");
        builder.append(JSON.toJSONString(logisticBarcode) + ",");
        builder.append("\"" + "summary" + "\"");
        builder.append(":");
        builder.append("\"" + "PDA采购退货" + "\",");
        builder.append("\"" + "logisticid" + "\"");
        builder.append(":");
        builder.append(JSON.toJSONString(logisticId) + ",");
        builder.append("\"" + "postage" + "\"");
        builder.append(":");
        builder.append(JSON.toJSONString(postage) + ",");
        builder.append("\"" + "infos" + "\"");
        builder.append(":");
        builder.append(infoJson);
        builder.append("}");
        Logger.d(builder.toString());
        // The assembled body travels as the single "content" parameter, next to the basic
        // parameters from HttpUtil.getBasicMap.
        map.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    // On -2 the return is handed to LoginOutUtil.logout with what=103, which
                    // mHandler maps back to returnGoods.
                    LoginOutUtil.logout(mContext, mHandler, 103, mPD_dialog);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "退货成功");
                    // After success the locally stored InstockGoods rows for this order are
                    // deleted through LitePal, and the caller gets RESULT_OK.
                    DataSupport.deleteAll(InstockGoods.class, "inventory_id = ? ", mOrderId);
                    speak(0);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // A rejected return clears the logistics number and postage, but keeps the
                    // counts and positions, so the operator can re-enter them and submit again.
                    clearLogistic();
                    String errorMsg = response.optString("error_info");
                    CustomToast.showToast(mContext, errorMsg);
                    speak(2);
                    clear();
                }
            }

            // Transport failures only close the progress dialog and clear the scan field. No
            // message or sound is given.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                clear();
            }
        });
    }

    /**
     * 获取商品图片
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a picture URL is shown at once with mode 2. Otherwise the picture
        // is queried by picname, with picflag "2" for one specific login name and "1" for the
        // rest. On success error_info is passed to showPicDialog with mode 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleacct01")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    String error_info = response.optString("error_info");
                    speak(0);
                    showPicDialog(error_info, goods_name, 1);
                } else {
                    speak(2);
                    String errorMsg = response.optString("error_info");
                    CustomToast.showToast(mContext, errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
                speak(2);
            }
        });
    }

    /**
     * 重写返回按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes the screen at once, without a confirmation, and the counts
        // made here are not saved. Repeated key events and other keys go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One entry of the infos array sent by returnGoods. positionid comes from the position rules
     * there, and batchlist stays null unless the row has counted batches.
     */
    class InnerInstockGoods {
        private String goodsname;
        private String goodsid;
        private String specid;
        private String chkcount;
        private String positionid;
        private List<BatchinfoBean> batchlist;

        /**
         * Every value is passed in as a string, including the count, so the request carries them
         * as JSON strings.
         */
        public InnerInstockGoods(String goodsname, String goodsid, String specid, String chkcount, String positionid) {
            this.goodsname = goodsname;
            this.goodsid = goodsid;
            this.specid = specid;
            this.chkcount = chkcount;
            this.positionid = positionid;
        }

        public InnerInstockGoods() {

        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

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

        public String getChkcount() {
            return chkcount;
        }

        public void setChkcount(String chkcount) {
            this.chkcount = chkcount;
        }

        public String getPositionid() {
            return positionid;
        }

        public void setPositionid(String positionid) {
            this.positionid = positionid;
        }

        public List<BatchinfoBean> getBatchlist() {
            return batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> batchlist) {
            this.batchlist = batchlist;
        }
    }
}

/*
 * Runs the return stock-in screen for one sales-return order: it loads the order's lines from the
 * server, lets the operator count goods by scanning or typing, and posts the counted quantities
 * back. A scan is resolved in a fixed order. verify first matches the main or extra barcodes of
 * the lines, then getSerial asks the server whether the code is a serial number, and CheckPosition
 * finally treats it as a position code. Scan handlers, dialogs and server callbacks share mutable
 * state: mBarCode, mSelectGoods/mSelectPosion for the line hit by a scan or tap, itemGoods for the
 * line a dialog edits, and the setting flags. Saving goes through verifyNum, then the mismatch
 * dialog if needed, then goodsConfirm, which builds the JSON content and finishes the activity on
 * success.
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
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsReturnInstockAdapter;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.SerialNumberGoods;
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

//退货入库操作
public class InstockReturnActivity extends BaseActivity implements View.OnClickListener {
    private Activity mContext;
    private TextView tv_OrderNO, tv_mark, tv_mark_update;
    private ScanEditText et_barcode, et_hw_barcode, et_hw_check, edt_new_mark;
    private ImageView iv_camera;
    private Button btn_save;
    private ListView lv_goods;
    private LinearLayout ll_goods_mark, ll_hpcx_barcode_panel;
    private ProgressDialog dialog;

    private GoodsReturnInstockAdapter mGoodsInstockAdapter;
    private ProgressDialog mPD_dialog;
    /**
     * mBarCode is the normalized current scan read by verify, getSerial and CheckPosition, and
     * clear() empties it. mark keeps the remark that came with the intent; goodsConfirm and the
     * remark dialog compare edits against it, so it is never overwritten here.
     */
    private String mOrderId = "", mOrderno = "", mBarCode, mark, picurl, goods_name;
    private List<InstockGoods> mGoodsList = new ArrayList<>();
    /**
     * Setting flags read from preferences. return_count, printLabel, serialInput and
     * position_by_scan are read again when the settings screen returns OK under request 153.
     * partialStorage is read in onResume. preciseFlag is read only in onCreate, and goodsConfirm
     * reads the same preference again itself.
     */
    private boolean return_count, printLabel, serialInput, partialStorage, preciseFlag, position_by_scan;
    /**
     * count is the working figure of the quantity dialog. sound_type is chosen on each scan and
     * passed to speak when that scan succeeds. itemPosiiton is the row whose position-change
     * button was pressed.
     */
    private int count, sound_type, itemPosiiton;

    private String picname;
    private Dialog hwCheckDialog;
    private HwAdapter mAdapter;
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Positions parsed from the positionlist string of the line being re-positioned. The position
     * dialog, its dropdown and onClick all read this field; the local pList in goodsConfirm is a
     * different list.
     */
    private List<PositionInfo> pList;
    /**
     * Both dialogs are built lazily on first use and then reused. thisDialog is the
     * position-change dialog, and its sure, cancel and dropdown views route to this activity's
     * onClick.
     */
    private Dialog markUpdateDialog, thisDialog = null;
    /**
     * Line that the position-change, position-check and serial-entry flows act on. It is set by
     * the adapter callbacks, or by verify before serial entry, and read later by dialog listeners
     * and onActivityResult 299.
     */
    private InstockGoods itemGoods;
    private String mLastBarCode = "";
    /**
     * Index of the line chosen by the last scan or tap. verify resets it to -1 before matching,
     * and initSelectGoods uses it to scroll to and highlight the row.
     */
    private int mSelectPosion;
    /**
     * Created once with the first batch line's candidates; later calls to showBatchSelectDialog
     * only swap its list.
     */
    private BatchSelectDialog batchSelectDialog;
    /**
     * Line matched by the current scan or tapped in the list. The batch, quantity-dialog and
     * add-batch paths all modify this object in place.
     */
    private InstockGoods mSelectGoods;
    private String mWarehouseID;
    private boolean mark_show;
    /**
     * Bound to the main looper so that posted work touches views safely. A message with what 100
     * reloads the order detail, and showMyDialog also uses this handler for a delayed focus.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getOrderDetail();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_instock_detail);
        mContext = this;

        // The warehouseid extra is sent by the serial, batch, position and save requests, while
        // getOrderDetail sends the warehouseid preference instead.
        mOrderId = getIntent().getStringExtra("order_id");
        mOrderno = getIntent().getStringExtra("order_no");
        mark = getIntent().getStringExtra("order_remark");
        mWarehouseID = getIntent().getStringExtra("warehouseid");

        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);

        return_count = PreferenceUtils.getPrefBoolean(mContext, "return_count", false);
        mark_show = PreferenceUtils.getPrefBoolean(mContext, "mark_show", false);

        position_by_scan = PreferenceUtils.getPrefBoolean(mContext, "position_by_scan", false);

        printLabel = PreferenceUtils.getPrefBoolean(mContext, "instock_return_print_Label", false);
        serialInput = PreferenceUtils.getPrefBoolean(mContext, "instock_return_serial_input", false);

        // initView must run first because it binds tv_mark, the adapter and btn_save.
        // getOrderDetail's callback writes to all three.
        initView();
        initTitle();
        tv_mark.setText(TextUtils.isEmpty(mark) ? "" : mark);
        getOrderDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume so that a change made on the settings screen shows at once;
        // getOrderDetail uses the mark_show field captured in onCreate.
        if (PreferenceUtils.getPrefBoolean(mContext, "mark_show", false)) {
            ll_goods_mark.setVisibility(View.VISIBLE);
        } else {
            ll_goods_mark.setVisibility(View.GONE);
        }

        // Read only here, so goodsConfirm sends whatever value was current at the last resume.
        partialStorage = PreferenceUtils.getPrefBoolean(mContext, "instock_return_partial_storage", false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderDetail() {
        // The progress dialog is kept in a field and shown again when the detail is reloaded
        // through mHandler's message 100.
        if (dialog == null) {
            dialog = DialogUtil.showProgressDialog(mContext, "获取中...", false);
        } else {
            dialog.show();
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.sellback.detail");
        map.put("ID", mOrderId);
        // getPrefInt defaults to 0 and is turned into a string here, so a missing preference is
        // sent as "0".
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // The reply can arrive after the activity is gone, so the dialog is
                        // cancelled only while the activity is alive and the dialog is still
                        // showing.
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        // On error_code -2 the call passes mHandler and code 100 to
                        // LoginOutUtil.logout; handleMessage reloads this detail when it receives
                        // what 100.
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        } else if (error_code == 0) {
                            String orders = response.optString("orders");
                            // An empty orders string leaves the list, the save button and the
                            // sound unchanged.
                            if (!TextUtils.isEmpty(orders)) {
                                // fastjson builds a new list that replaces mGoodsList. setList
                                // points the adapter at it, so later code must always index
                                // mGoodsList rather than an older reference.
                                mGoodsList = JSONArray.parseArray(orders, InstockGoods.class);
                                // When return_count is on, each line starts with its check count
                                // equal to Count1. For example, Count1 "4" gives a count of 4.0.
                                // Count1 is parsed with parseDouble, so a non-numeric value throws
                                // here.
                                if (return_count) {
                                    for (InstockGoods goods : mGoodsList) {
                                        goods.setGoodsCHKCount(Double.parseDouble(goods.getCount1()));
                                        goods.setBatchlist(null);
                                    }
                                }
                                // Drops whatever batch list the detail reply gave batch-managed
                                // lines (bBatch == 1), so their candidate batches come later from
                                // dealGoodsBatch's own flow.
                                for (InstockGoods goods : mGoodsList) {
                                    if (goods.getbBatch() == 1) {
                                        goods.setBatchlist(null);
                                    }
                                }
                                mGoodsInstockAdapter.setList(mGoodsList);
                                if (mark_show) {
                                    ll_goods_mark.setVisibility(View.VISIBLE);
                                    tv_mark.setText(TextUtils.isEmpty(mark) ? "" : mark);
                                }

                                speak(0);
                                // Saving becomes possible only after a non-empty order list has
                                // loaded; initView keeps the button hidden until then.
                                btn_save.setVisibility(View.VISIBLE);
                            }
                        } else {
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                            speak(2);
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

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_OrderNO.setText("退换单号：" + mOrderno);
        lv_goods = (ListView) findViewById(R.id.lv_goods);

        ll_goods_mark = (LinearLayout) findViewById(R.id.ll_goods_mark);
        tv_mark = (TextView) findViewById(R.id.tv_mark);
        tv_mark_update = (TextView) findViewById(R.id.tv_mark_update);
        tv_mark_update.setOnClickListener(this);

        // The adapter starts on the initial empty list; getOrderDetail swaps in the parsed list.
        mGoodsInstockAdapter = new GoodsReturnInstockAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyNum();
            }
        });
        btn_save.setVisibility(View.GONE);

        //条码输入
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(barCode);

                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                } else {
                    // mLastBarCode holds the previous non-empty scan. Later scans are compared
                    // with that barcode: the same barcode plays sound 0 and a different one plays
                    // sound 1.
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
                }
                verify();
            }
        });
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // A hardware scan is filtered and then intercepted before matching. Like the
                // camera path, it then updates the last-barcode tracking described above and calls
                // verify.
                barCode = Util.getFiltrationBarcode(barCode);
                mBarCode = Util.barcodeIntercept(barCode);

                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                } else {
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
                }
                verify();
                return false;
            }
        });

        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row's count view supplies the starting figure of the quantity dialog.
                TextView tv = (TextView) view.findViewById(R.id.et_goods_ChkNum);

                mSelectPosion = position;
                mSelectGoods = mGoodsList.get(mSelectPosion);
                // For a batch line whose batch total does not exceed its check count, a manual
                // edit needs at least one batch and at least one unlocked batch. For example,
                // check count 3 with batches 1 and 2 both locked is refused. When the batch total
                // is above the check count, the dialog opens with no batch check.
                if (mSelectGoods.getbBatch() == 1) {
                    if (getGoodsAllBatchCount(mSelectGoods) <= mSelectGoods.getGoodsCHKCount()) {
                        if (mSelectGoods.getInBatchlist().size() == 0) {
                            CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
                            speak(2);
                            return;
                        }
                        boolean isAllClose = true;
                        for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                            if (!bean.isBatchLocking()) {
                                isAllClose = false;
                                break;
                            }
                        }
                        if (isAllClose) {
                            CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                            speak(2);
                            return;
                        }
                    }
                } else {
                    // A serial line under forced serial input cannot be typed in, because its
                    // count must come from the serial entry screen.
                    if ("true".equalsIgnoreCase(mSelectGoods.getbSN()) && serialInput) {
                        CustomToast.showToast(mContext, "序列号货品，配置已开启“序列号货品必须录入序列号”，请录入序列号！");
                        speak(2);
                        return;
                    }
                }

                showDialog(tv);
            }
        });

        mGoodsInstockAdapter.setOnItemHwChangeClick(new GoodsReturnInstockAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                itemPosiiton = position;
                itemGoods = mGoodsList.get(itemPosiiton);
                // Positions are parsed again on each press from the line's positionlist JSON, so
                // the dialog always lists the current line's positions.
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });

        mGoodsInstockAdapter.setItemPicClick(new GoodsReturnInstockAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The picture name, goods name and URL are kept in fields because getGoodspic and
                // its reply read them later.
                picname = mGoodsInstockAdapter.getList().get(position).getPicname();
                goods_name = mGoodsInstockAdapter.getList().get(position).getGoodsName();
                picurl = mGoodsInstockAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });

        mGoodsInstockAdapter.setItemHwCheckClick(new GoodsReturnInstockAdapter.ItemHwCheckClick() {
            @Override
            public void setItemHwCheckClick(int position) {
                // The check dialog opens only for lines whose position is not yet confirmed;
                // tapping an already confirmed line does nothing.
                itemGoods = mGoodsList.get(position);
                if (!itemGoods.isPositionChecked()) {
                    showPositionCheck();
                }
            }
        });

        mGoodsInstockAdapter.setItemSnInputClick(new GoodsReturnInstockAdapter.ItemSnInputClick() {
            @Override
            public void setItemSnInputClick(int position) {
                itemGoods = mGoodsList.get(position);
                goInputSerialsActivity();
            }
        });

        // The hint tells the operator whether position codes are accepted; CheckPosition only
        // matches them when position_by_scan is on.
        if (position_by_scan) {
            et_barcode.setHint("货品条码/序列号/货位号");
        } else {
            et_barcode.setHint("货品条码/序列号");
        }
    }

    //入库单，入库，具体货品，序列号录入
    private void goInputSerialsActivity() {
        // Builds a comma-joined string of the serials already entered on every line, so the entry
        // screen sees serials taken elsewhere. For example, lines holding "A,B", "" and "C" give
        // "A,B,C". The line's Count1 goes as maxCount, and the reply comes back to
        // onActivityResult under 299.
        SerialNumberGoods goods = new SerialNumberGoods(itemGoods.getBarCode(), itemGoods.getSpecID(), itemGoods.getGoodsID(), itemGoods.getSerialString());
        StringBuilder allSerial = new StringBuilder();
        for (InstockGoods g : mGoodsList) {
            if (!TextUtils.isEmpty(g.getSerialString())) {
                if (TextUtils.isEmpty(allSerial.toString())) {
                    allSerial.append(g.getSerialString());
                } else {
                    allSerial.append(",");
                    allSerial.append(g.getSerialString());
                }
            }
        }
        Intent intent = new Intent(mContext, InstockPurchaseSerialNumberDetailActivity.class);
        intent.putExtra("serialGoods", goods);
        intent.putExtra("allSerialList", allSerial.toString());
        intent.putExtra("maxCount", itemGoods.getCount1());
        startActivityForResult(intent, 299);
    }

    /**
     * The dialog and its listeners are built once. They read itemGoods and pList when an event
     * fires, so they always act on the line whose change button was pressed last.
     */
    private void showUpdatePosition() {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);

            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            view.findViewById(R.id.iv_pull_down).setOnClickListener(this);

            et_hw_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String positionName = et_hw_barcode.getText().toString();
                    et_hw_barcode.setText("");

                    // A position from the line's own list is applied locally with no request.
                    // Moving to a different position (compared ignoring case) clears the checked
                    // flag, so the new position has to be verified again.
                    if (!TextUtils.isEmpty(positionName)) {
                        for (PositionInfo info : pList != null ? pList : new ArrayList<PositionInfo>()) {
                            if (info.getPosition_name().equals(positionName)) {
                                if (!positionName.equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                                    itemGoods.setPositionChecked(false);
                                }
                                itemGoods.setRecommendPostion(positionName);
                                mGoodsInstockAdapter.notifyDataSetChanged();
                                thisDialog.cancel();
                                Util.hideInput(mContext, et_hw_barcode);
                                return false;
                            }
                        }

                        // A position not in the line's list is checked with the server first;
                        // getGoodsPosition then binds it through bindGoodsPosition.
                        Util.hideInput(mContext, et_hw_barcode);
                        getGoodsPosition(positionName);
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
     * Reuses the position layout as a check-only dialog with the dropdown hidden. The sure button
     * and the scan both compare the entry with the line's recommended position, ignoring case, and
     * mark it checked on a match.
     */
    private void showPositionCheck() {
        if (hwCheckDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            et_hw_check = (ScanEditText) view.findViewById(R.id.et_barcode);
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.hideInput(mContext, et_hw_check);
                    et_hw_check.setText("");
                    hwCheckDialog.cancel();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String barCode = et_hw_check.getText().toString();
                    et_hw_check.setText("");

                    // An empty entry on the button gives a toast and a sound, while an empty scan
                    // below is ignored silently.
                    if (TextUtils.isEmpty(barCode)) {
                        CustomToast.showToast(mContext, "效验货位不能为空！");
                        speak(2);
                        return;
                    }
                    if (barCode.equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                        //校验货位且添加到表格中
                        itemGoods.setPositionChecked(true);
                        mGoodsInstockAdapter.notifyDataSetChanged();
                        //关闭弹框
                        Util.hideInput(mContext, et_hw_check);
                        hwCheckDialog.cancel();
                    } else {
                        CustomToast.showToast(mContext, "当前货位非退货货位！");
                        speak(2);
                    }
                }
            });
            view.findViewById(R.id.iv_pull_down).setVisibility(View.GONE);

            et_hw_check.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String barCode = et_hw_check.getText().toString();
                    et_hw_check.setText("");

                    if (!TextUtils.isEmpty(barCode)) {
                        if (barCode.equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                            //校验货位且添加到表格中
                            itemGoods.setPositionChecked(true);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            //关闭弹框
                            Util.hideInput(mContext, et_hw_check);
                            hwCheckDialog.cancel();
                        } else {
                            CustomToast.showToast(mContext, "当前货位非退货货位！");
                            speak(2);
                        }
                    }

                    return false;
                }
            });

            builder.setView(view);
            hwCheckDialog = builder.create();
        }
        hwCheckDialog.show();
    }

    //点击，设置数量弹框
    private void showDialog(final TextView tv) {
        // A new dialog is built on every tap. Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in
        // this custom-content AlertDialog raise the soft keyboard.
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String chkCount = tv.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(chkCount);
        // The starting figure is the row text truncated to an int. For example, "2.5" starts the
        // count at 2, and an empty or "0" text starts it at 0.
        if (TextUtils.isEmpty(chkCount) || "0".equals(chkCount)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(chkCount);
        }
        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plus and minus buttons first take any numeric text typed in the box as their
                // base, so a manual edit followed by "+" adds to the edited value. Text that is
                // not numeric keeps the previous count.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count = count + 1;
                et_count.setText(count + "");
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
                // Minus stops at zero. For example, with 0 in the box a press changes nothing.
                if (count <= 0) {
                    return;
                }
                count = count - 1;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks are made in this order: the entry must be numeric, must not exceed
                // Count1, must not fall below the number of scanned serials, and must fit the
                // batch split. Only after all of them is the check count written.
                String given_count = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(given_count) || !Util.isNumeric(given_count)) {
                    CustomToast.showToast(mContext, "请输入数量");
                } else {
                    if (Double.parseDouble(given_count) > Double.parseDouble(mSelectGoods.getCount1())) {
                        CustomToast.showToast(mContext, "退货量不能大于应退量");
                        return;
                    }
                    if (!TextUtils.isEmpty(mSelectGoods.getSerialString())) {
                        // The serial count is the number of comma-separated entries. For example,
                        // "A,B,C" counts 3, so entering 2 is refused.
                        double serialCount = mSelectGoods.getSerialString().split(",").length;
                        if (Double.parseDouble(given_count) < serialCount) {
                            CustomToast.showToast(mContext, "校验量不能小于已扫描的序列号数量！");
                            speak(2);
                            return;
                        }
                    }
                    // With several batches, the locked ones keep their counts and the unlocked one
                    // takes the rest. For example, locked 2 and 3 with entry 8 gives the unlocked
                    // batch 3, while entry 4 is refused because 5 > 4. If more than one batch is
                    // unlocked, the last one in list order receives the rest.
                    if (mSelectGoods.getInBatchlist().size() > 1) {
                        //校验数量和批次货品数量一致
                        double allBatchCount = 0.0;
                        BatchinfoBean changeLockBean = null;
                        for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                            if (!bean.isBatchLocking()) {
                                changeLockBean = bean;
                            } else {
                                allBatchCount = Util.doubleAdd(allBatchCount, bean.getBatchCount());
                            }
                        }
                        if (allBatchCount > Double.parseDouble(given_count)) {
                            CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                            speak(2);
                            return;
                        }
                        changeLockBean.setBatchCount(Util.sub(Double.parseDouble(given_count), allBatchCount));
                    }
                    // A single batch simply takes the whole entered figure.
                    if (mSelectGoods.getInBatchlist().size() == 1) {
                        mSelectGoods.getInBatchlist().get(0).setBatchCount(Double.valueOf(given_count));
                    }
                    mSelectGoods.setGoodsCHKCount(Double.valueOf(given_count));
                    initSelectGoods();

                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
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


    //条码输入框逻辑
    private void verify() {
        // The input box is emptied at once, but mBarCode keeps the code for the server callbacks
        // that follow.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        if (!TextUtils.isEmpty(mBarCode)) {
            mSelectPosion = -1;
            mSelectGoods = null;
            //       先找是否有相同的主,条码
            for (int i = 0; i < mGoodsList.size(); i++) {
                if (mGoodsList.get(i).getFzBarCode() == null) {
                    mGoodsList.get(i).setFzBarCode("");
                }
                List<String> fzbarcodes = Arrays.asList(mGoodsList.get(i).getFzBarCode().split(","));

                if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarCode())
                        || fzbarcodes.contains(mBarCode)) {
                    mSelectPosion = i;
                    mSelectGoods = mGoodsList.get(i);
                    break;
                }
            }
            //      没有相同的条码，然后先去匹配序列号去，匹配不到序列号再去扫描货位号
            if (mSelectGoods == null) {
                //去匹配序列号,看绑定了那个货品
                getSerial();
            } else {
                //主条码或者附加条码有相同的处理流程
                if (mSelectGoods.getbBatch() == 1) {
                    //批次货品再加一个就超过应退量，且批次总数和校验量相等，不允许
                    if (Util.doubleAdd(mSelectGoods.getGoodsCHKCount(), 1) > Double.parseDouble(mSelectGoods.getCount1())
                            && getGoodsAllBatchCount(mSelectGoods) == mSelectGoods.getGoodsCHKCount()) {
                        CustomToast.showToast(mContext, "退货量不能大于应退量！");
                        speak(2);
                        return;
                    }
                    //批次总数不大于校验量，走批次累加
                    if (getGoodsAllBatchCount(mSelectGoods) <= mSelectGoods.getGoodsCHKCount()) {
                        //自动批次累加
                        dealGoodsBatch();
                        return;
                    }
                } else {
                    //序列号货品，选中的货品必须录入序列号
                    if ("true".equalsIgnoreCase(mSelectGoods.getbSN()) && serialInput) {
                        itemGoods = mSelectGoods;
                        goInputSerialsActivity();
                        return;
                    }
                }

                // The line is captured before the request, and the converted quantity is added to
                // its count when the reply comes. Example: count 2, server reply 6, Count1 10
                // gives 8. A reply that would pass Count1 is refused.
                final InstockGoods scanGoods = mSelectGoods;
                HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
                // The server's reply carries the converted quantity as a number string in
                // error_info, and the callback parses it with parseDouble.
                map.put("method", "wdgj.com.quantity.conversion");
                map.put("barcode", mBarCode);
                RequestParams params = HttpUtil.getMapToRequestParams(map);
                RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Logger.json(response.toString());
                                Util.hideInput(mContext, et_barcode);
                                int error_code = response.optInt("error_code");
                                if (error_code == -2) {
                                    LoginOutUtil.logout(mContext, mHandler, 200, null);
                                } else if (error_code == 0) {
                                    if (mSelectGoods != null) {
                                        String error_info = response.optString("error_info");
                                        double endCount = Double.parseDouble(error_info);
                                        if (scanGoods.getGoodsCHKCount() + endCount > Double.parseDouble(scanGoods.getCount1())) {
                                            CustomToast.showToast(mContext, "退货量不能大于应退量");
                                            return;
                                        }
                                        scanGoods.setGoodsCHKCount(scanGoods.getGoodsCHKCount() + endCount);
                                        speak(sound_type);
                                        initSelectGoods();
                                    }
                                } else {
                                    speak(2);
                                    String error_info = response.optString("error_info");
                                    CustomToast.showToast(mContext, error_info);
                                }
                                // The input is reset after both success and server error; the two
                                // transport-failure handlers reset it without a sound.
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


        }
    }

    //序列号货品的处理，优先于货位号的处理
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSerial() {
        // Asks the server whether the scanned code is a serial number (sent as TradeNO). A missing
        // or non-positive goodsid, or a non-zero error code, sends the code on to CheckPosition.
        // goodsid is parsed with Integer.parseInt, so a non-numeric value throws.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "查询中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.snstatus.query");
        map.put("WareHouse_ID", mWarehouseID);
        map.put("TradeNO", mBarCode);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                        } else if (error_code == 0) {
                            String goodsId = response.optString("goodsid");
                            String specId = response.optString("specid");
                            if (TextUtils.isEmpty(goodsId) || Integer.parseInt(goodsId) <= 0) {
                                //表示没有这个序列号
                                CheckPosition();
                            } else {
                                //表示有这个序列号并且返回了对应的goodsId和specId
                                for (int i = 0; i < mGoodsList.size(); i++) {
                                    if (goodsId.equalsIgnoreCase(mGoodsList.get(i).getGoodsID())
                                            && specId.equalsIgnoreCase(mGoodsList.get(i).getSpecID())) {
                                        mSelectPosion = i;
                                        mSelectGoods = mGoodsList.get(i);
                                        // A line that is already full refuses the serial. For
                                        // example, Count1 3 with check count 3 is refused.
                                        if (mSelectGoods.getGoodsCHKCount() >= Double.parseDouble(mSelectGoods.getCount1())) {
                                            CustomToast.showToast(mContext, "退货量不能大于应退量");
                                            speak(2);
                                            clear();
                                        } else {
                                            // The duplicate test is an exact match against the
                                            // entries of the comma-joined serial string of this line only.
                                            if (!TextUtils.isEmpty(mSelectGoods.getSerialString())
                                                    && Arrays.asList(mSelectGoods.getSerialString().split(",")).contains(mBarCode)) {
                                                CustomToast.showToast(mContext, mBarCode + "序列号已扫描");
                                                speak(2);
                                                clear();
                                            } else {
                                                // A new serial is appended and counts one unit. For
                                                // example, "A" plus scan "B" becomes "A,B", and the
                                                // check count goes from 1 to 2.
                                                if (TextUtils.isEmpty(mSelectGoods.getSerialString())) {
                                                    mSelectGoods.setSerialString(mBarCode);
                                                } else {
                                                    mSelectGoods.setSerialString(mSelectGoods.getSerialString() + "," + mBarCode);
                                                }
                                                mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                                                speak(sound_type);
                                                initSelectGoods();
                                                clear();
                                            }
                                        }
                                        return;
                                    }
                                }
                                //序列号对应的货品不在当前单据中
                                CheckPosition();
                            }
                        } else {
                            //表示没有这个序列号
                            CheckPosition();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        speak(2);
                        clear();
                    }
                });

    }

    /**
     * The first unlocked batch gets +1. The check count grows only when the batch total passes it.
     * For example, check count 3 with a locked 2 and an unlocked 1 gives 2+2 = 4 > 3, so the count
     * becomes 4. If the count was typed as 5, it stays 5.
     */
    private void dealGoodsBatch() {
        if (mSelectGoods.getInBatchlist().size() > 0) {
            //先处理已添加的批次
            for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                if (!bean.isBatchLocking()) {
                    bean.setBatchCount(Util.doubleAdd(bean.getBatchCount(), 1));
                    if (getGoodsAllBatchCount(mSelectGoods) > mSelectGoods.getGoodsCHKCount()) {
                        mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                    }
                    speak(0);
                    initSelectGoods();
                    return;
                }
            }
        }

        //没有解锁状态的批次才走下面的流程
        if (mSelectGoods.getBatchlist().size() > 0) {
            showBatchSelectDialog();
        } else {
            //调用获取批次接口
            getGoodsInfo();
        }
    }

    /**
     * The item listener reads mSelectGoods when it is clicked, so one dialog instance serves
     * whichever line opened it last. A pick unlocks the chosen batch and adds 1 to it, and locks
     * every other batch of the line. A batch not yet in the line is appended with count 1.
     */
    private void showBatchSelectDialog() {
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchlist(), this);
            batchSelectDialog.initPope();
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean bean) {
                    boolean flag = false;

                    for (BatchinfoBean b : mSelectGoods.getInBatchlist()) {
                        if (bean.getBatchNo().equals(b.getBatchNo())) {
                            b.setBatchLocking(false);
                            b.setBatchCount(Util.doubleAdd(b.getBatchCount(), 1));
                            flag = true;
                        } else {
                            b.setBatchLocking(true);
                        }
                    }
                    if (!flag) {
                        List<BatchinfoBean> batches = mSelectGoods.getInBatchlist();
                        bean.setBatchCount(1);
                        bean.setBatchLocking(false);
                        batches.add(bean);
                        mSelectGoods.setInBatchlist(batches);
                    }

                    // The check count rule is the same as in dealGoodsBatch: it rises by one only
                    // when the batch total now exceeds it.
                    if (getGoodsAllBatchCount(mSelectGoods) > mSelectGoods.getGoodsCHKCount()) {
                        mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                    }
                    initSelectGoods();
                    speak(sound_type);
                }
            });

            // Opens the batch-add screen with the line's ids and shelf-life data; its result
            // returns under request 199.
            batchSelectDialog.getAddBatchView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                    intent.putExtra("goodsId", mSelectGoods.getGoodsID());
                    intent.putExtra("specId", mSelectGoods.getSpecID());
                    intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                    intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                    intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife());
                    startActivityForResult(intent, 199);
                    batchSelectDialog.cancleDialog();
                }
            });
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchlist());
        }
        batchSelectDialog.show();
    }

    /**
     * 获取货品所有匹配的批次数量
     *
     * @param goods
     * @return
     */
    private double getGoodsAllBatchCount(InstockGoods goods) {
        double allBatchCount = 0.0;
        for (BatchinfoBean bean : goods.getInBatchlist()) {
            allBatchCount = Util.doubleAdd(allBatchCount, bean.getBatchCount());
        }
        return allBatchCount;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.positiongoods.list");
        map.put("WareHouse_ID", mWarehouseID);
        map.put("BarCode", mSelectGoods.getBarCode());    //货品条码
        map.put("SearchType", "0");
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
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code == 0) {
                            String goods_list = response.optString("goods_list");
                            List<StockInOutGoods> goodsBins = JSONArray.parseArray(goods_list, StockInOutGoods.class);
                            if (goodsBins != null && goodsBins.size() > 0) {
                                mSelectGoods.setShelfLife(goodsBins.get(0).getShelfLife());
                                mSelectGoods.setShelfLifeType(goodsBins.get(0).getShelfLifeType());
                                mSelectGoods.setbShelfLife(goodsBins.get(0).getbShelfLife());

                                // A null batch list in the reply leaves the line's cached
                                // candidates unchanged before the dialog opens.
                                if (goodsBins.get(0).getBatchList() != null) {
                                    mSelectGoods.setBatchlist(goodsBins.get(0).getBatchList());
                                }
                                showBatchSelectDialog();
                            }
                        } else {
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

    //条码没有匹配到货品，这走校验货位走的界面
    private void CheckPosition() {
        if (position_by_scan) {
            //如果扫描的货位码和单里需要退货的货位码一致，那么就检验成功，然后在把状态保存下
            for (int i = 0; i < mGoodsList.size(); i++) {
                if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getRecommendPostion())
                        && !mGoodsList.get(i).isPositionChecked()) {
                    mGoodsList.get(i).setPositionChecked(true);
                    mSelectPosion = i;
                    initSelectGoods();
                    return;
                }
            }

            speak(2);
            CustomToast.showToast(mContext, R.string.error_barcode);
            clear();
        } else {
            speak(2);
            CustomToast.showToast(mContext, R.string.error_barcode);
            clear();
        }
    }

    private void initSelectGoods() {
        if (mGoodsInstockAdapter != null) {
            // Scrolls to and highlights the line chosen by the last scan or tap, then refreshes
            // the adapter with the current list.
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsInstockAdapter.setList(mGoodsList);
            mGoodsInstockAdapter.setSelectPosition(mSelectPosion);
        }
    }

    /**
     * Resets the scan state and puts focus back in the barcode box for the next scan.
     */
    private void clear() {
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }


    /**
     * Confirmation shown when some line's quantity differs from Count1. OK saves with
     * goodsConfirm(false), so partialStorage decides the partial_storage flag.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String msg;
        if (partialStorage) {
            msg = "应退量和入库数量不一致，确认部分入库？";
        } else {
            msg = "应退量和入库数量不一致，是否继续？";
        }
        builder.setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goodsConfirm(false);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    //保存时候判断入库量和应退量相等
    private void verifyNum() {
        // isFullStorage is set true when any line is zero or differs from Count1. For example,
        // Count1 5 with check count 3 sets it, while 5 with 5 leaves it. isZeroStorage stays true
        // only if every line is zero.
        boolean isFullStorage = false, isZeroStorage = true;
        for (InstockGoods goods : mGoodsList) {
            if (goods.getGoodsCHKCount() != 0) {
                isZeroStorage = false;
            }
            if (goods.getGoodsCHKCount() == 0 || (goods.getGoodsCHKCount() > 0 && Double.valueOf(goods.getCount1()).doubleValue() != goods.getGoodsCHKCount())) {
                isFullStorage = true;
            }
            // A batch line's batch total must equal its check count. For example, a count of 4
            // with batches summing to 3 stops the save and names the goods.
            if (goods.getbBatch() == 1) {
                //判断批次总数和入库总数一致
                if (getGoodsAllBatchCount(goods) != goods.getGoodsCHKCount()) {
                    CustomToast.showToast(mContext, goods.getGoodsName() + "的批次货品数量跟货品退货量不一致！");
                    speak(2);
                    return;
                }
            }
            if ("true".equalsIgnoreCase(goods.getbSN()) && serialInput) {
                //序列号货品，且校验量大于0（当校验量等于0时，序列号应该是空的字符串），序列号货品且配置强制录入,且有序列号
                if (goods.getGoodsCHKCount() > 0 && (TextUtils.isEmpty(goods.getSerialString()) || goods.getSerialString().split(",").length != goods.getGoodsCHKCount())) {
                    CustomToast.showToast(mContext, goods.getGoodsName() + "的退货量跟录入的序列号数量不一致！");
                    speak(2);
                    return;
                }
            }
        }
        // Outcomes: nothing counted gives an error, all lines matching Count1 saves at once as
        // full stock-in, and any difference asks for confirmation first.
        if (isZeroStorage) {
            CustomToast.showToast(mContext, "入库数量不能为0");
            speak(2);
        } else if (!isFullStorage) {
            goodsConfirm(true);
        } else {
            showDialog();
        }
    }

    private void initTitle() {
        TextView tv = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("退货入库");
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends a synthetic back key with repeat count 0 through onKeyDown, so the
                // top-left button finishes the screen.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        TextView tv_right = (TextView) findViewById(R.id.top_btn_right);
        tv_right.setText("• • •");
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, InstockReturnSettingActivity.class);
                startActivityForResult(intent, 153);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 153) {
                //打印标签
                printLabel = PreferenceUtils.getPrefBoolean(mContext, "instock_return_print_Label", false);
                //强制录入
                serialInput = PreferenceUtils.getPrefBoolean(mContext, "instock_return_serial_input", false);
                return_count = PreferenceUtils.getPrefBoolean(mContext, "return_count", false);
                // Turning on return_count fills each line's count with Count1 but skips serial
                // lines under forced input; batch lists are left untouched. Turning it off keeps
                // the counts that are already entered.
                if (return_count) {
                    for (InstockGoods goods : mGoodsList) {
                        //配置强制录入序列号,跳过设置入库量为应入量,也可理解为跳过设置校验量为应退量
                        if ("true".equalsIgnoreCase(goods.getbSN()) && serialInput) {
                            continue;
                        }
                        goods.setGoodsCHKCount(Double.parseDouble(goods.getCount1()));
                    }
                }
                position_by_scan = PreferenceUtils.getPrefBoolean(mContext, "position_by_scan", false);
                if (position_by_scan) {
                    et_barcode.setHint("货品条码/序列号/货位号");
                } else {
                    et_barcode.setHint("货品条码/序列号");
                }
                mGoodsInstockAdapter.setList(mGoodsList);
                mGoodsInstockAdapter.notifyDataSetChanged();
            } else if (requestCode == 199) {
                //添加批次之后回调
                String batchNumber = data.getStringExtra("batchNo");
                String productData = data.getStringExtra("creatDate");
                String validityData = data.getStringExtra("expirationDate");
                boolean flag = false;
                BatchinfoBean batchinfoBean = null;
                for (BatchinfoBean bat : mSelectGoods.getInBatchlist()) {
                    if (batchNumber.equalsIgnoreCase(bat.getBatchNo())) {
                        bat.setBatchLocking(false);
                        bat.setBatchCount(Util.doubleAdd(bat.getBatchCount(), 1));
                        flag = true;
                        batchinfoBean = bat;
                    } else {
                        //其他批次全部锁住
                        bat.setBatchLocking(true);
                    }
                }

                if (!flag) {
                    batchinfoBean = new BatchinfoBean("", batchNumber, productData, validityData);
                    batchinfoBean.setBatchLocking(false);
                    batchinfoBean.setBatchCount(1);
                    List<BatchinfoBean> batches = mSelectGoods.getInBatchlist();
                    batches.add(batchinfoBean);
                    mSelectGoods.setInBatchlist(batches);

                    for (BatchinfoBean b : mSelectGoods.getBatchlist()) {
                        if (batchNumber.equalsIgnoreCase(b.getBatchNo())) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        List<BatchinfoBean> batchinfoBeanList = mSelectGoods.getBatchlist();
                        batchinfoBeanList.add(batchinfoBean);
                        mSelectGoods.setBatchlist(batchinfoBeanList);
                    }
                }
                // The check count rises by one only when the batch total now exceeds it.
                if (getGoodsAllBatchCount(mSelectGoods) > mSelectGoods.getGoodsCHKCount()) {
                    mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                }
                speak(sound_type);
                initSelectGoods();
            } else if (requestCode == 299) {
                //序列号录入
                String allSerial = data.getStringExtra("serialArray");
                itemGoods.setSerialString(allSerial);
                // The serial string is replaced by the returned one. The count follows the serials
                // when the old count is not higher, or always under forced input. For example,
                // count 5 with 3 serials stays 5 when forced input is off, and becomes 3 when it
                // is on.
                int count = TextUtils.isEmpty(allSerial) ? 0 : allSerial.split(",").length;
                if (itemGoods.getGoodsCHKCount() <= count || serialInput) {
                    itemGoods.setGoodsCHKCount(count);
                }
                mGoodsInstockAdapter.notifyDataSetChanged();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm(boolean isFullStorage) {
        // Read again from preferences. Under this setting every counted line needs a position name
        // before saving.
        boolean isPrecise = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        if (isPrecise) {
            for (int i = 0; i < mGoodsList.size(); i++) {
                if (mGoodsList.get(i).getGoodsCHKCount() > 0 && TextUtils.isEmpty(mGoodsList.get(i).getRecommendPostion())) {
                    CustomToast.showToast(mContext, "精准库存下" + mGoodsList.get(i).getGoodsName() + "货品货位不能为空！");
                    speak(2);
                    return;
                }
            }
        }

        //如果开启了货位自动推荐，那么所有检验的货位都得通过，然后才能入库
        if (position_by_scan) {
            for (int i = 0; i < mGoodsList.size(); i++) {
                if (mGoodsList.get(i).getGoodsCHKCount() > 0 && !mGoodsList.get(i).isPositionChecked()) {
                    CustomToast.showToast(mContext, "存在未确认退货货位的货品！");
                    speak(2);
                    return;
                }
            }
        }

        // One entry is added per line, including lines counted as zero. Only batches with a
        // positive count are sent, and positionsid is never set here.
        List<InnerInstockGoods> pList = new ArrayList<>();
        for (int i = 0; i < mGoodsList.size(); i++) {
            InnerInstockGoods innerGoods = new InnerInstockGoods();
            innerGoods.setGoods_id(mGoodsList.get(i).getGoodsID());
            innerGoods.setGoodsname(mGoodsList.get(i).getGoodsName());
            innerGoods.setChkcount(String.valueOf(mGoodsList.get(i).getGoodsCHKCount()));
            innerGoods.setSpec_id(mGoodsList.get(i).getSpecID());
            innerGoods.setGoods_count(mGoodsList.get(i).getCount1());
            innerGoods.setPositions_name(mGoodsList.get(i).getRecommendPostion());
            innerGoods.setSN(mGoodsList.get(i).getSerialString());
            if (mGoodsList.get(i).getInBatchlist().size() > 0) {
                List<BatchinfoBean> tempBatchBean = new ArrayList<>();
                for (BatchinfoBean bean : mGoodsList.get(i).getInBatchlist()) {
                    if (bean.getBatchCount() > 0) {
                        tempBatchBean.add(bean);
                    }
                }
                innerGoods.setBatchlist(tempBatchBean);
            }
            pList.add(innerGoods);
        }

        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.sellback.stockin");
        map.put("id", mOrderId);
        map.put("WareHouse_ID", mWarehouseID);
        // "1" is sent only on the confirm-dialog path with partialStorage on. For example, a
        // direct save from verifyNum always sends "0".
        map.put("partial_storage", (isFullStorage || !partialStorage) ? "0" : "1");

        // fastjson serializes InnerInstockGoods through its getters, so the getter names decide
        // the JSON keys of each line.
        String jsonString = JSONArray.toJSONString(pList);

        StringBuilder jsonBuilder = new StringBuilder();
        // The remark is sent only when the text on screen differs from the remark that came with
        // the order; otherwise newremark goes out empty. mark itself is kept, so a later save
        // still compares against the original.
        String newRemark;
        if (tv_mark != null && !tv_mark.getText().toString().equalsIgnoreCase(mark)) {
            newRemark = tv_mark.getText().toString();
        } else {
            newRemark = "";
        }
        // The content is assembled by hand as {"newremark":"...","goodlist":[...]}, with the goods
        // array inserted as already serialized JSON.
        jsonBuilder.append("{");
        jsonBuilder.append("\"newremark\"");
        jsonBuilder.append(":");
        //备注按JSON字符串转义
        jsonBuilder.append(JSONObject.quote(newRemark));
        jsonBuilder.append(",");
        jsonBuilder.append("\"goodlist\"");
        jsonBuilder.append(":");
        jsonBuilder.append(jsonString);
        jsonBuilder.append("}");

        Logger.d(jsonBuilder.toString());
        map.put("content", jsonBuilder.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        } else if (error_code == 0) {
                            CustomToast.showToast(mContext, "保存成功");
                            // On success the screen closes first, and then, if label printing is
                            // on, the string in the reply's error_info is passed to the printer.
                            finish();
                            if (printLabel) {
                                String barcode = response.optString("error_info");
                                Util.getInstance().print(barcode, 7, 7);
                            }
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                            clear();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        clear();
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        clear();
                        speak(2);
                    }
                });
    }

    /**
     * Payload of one line inside the save content. Its fields come from the order line: the id,
     * spec, Count1 as goods_count, the counted chkcount, the position name, the serial string and
     * the non-empty batches.
     */
    class InnerInstockGoods {
        private String goods_id;
        private String goodsname;
        private String spec_id;
        private String goods_count;
        private String chkcount;
        private String positions_name;
        private String positionsid;
        private String SN;
        private List<BatchinfoBean> batchlist;

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getGoods_id() {
            return goods_id;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public String getSpec_id() {
            return spec_id;
        }

        public void setSpec_id(String spec_id) {
            this.spec_id = spec_id;
        }

        public String getGoods_count() {
            return goods_count;
        }

        public void setGoods_count(String goods_count) {
            this.goods_count = goods_count;
        }

        public String getChkcount() {
            return chkcount;
        }

        public void setChkcount(String chkcount) {
            this.chkcount = chkcount;
        }

        public String getPositions_name() {
            return positions_name;
        }

        public void setPositions_name(String positions_name) {
            this.positions_name = positions_name;
        }

        public String getPositionsid() {
            return positionsid;
        }

        public void setPositionsid(String positionsid) {
            this.positionsid = positionsid;
        }

        public String getSN() {
            return SN;
        }

        public void setSN(String SN) {
            this.SN = SN;
        }

        public List<BatchinfoBean> getBatchlist() {
            return batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> inBatchlist) {
            this.batchlist = inBatchlist;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
        } else {
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.pda.picture.query");
            map.put("picname", picname);
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user01")) {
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
                                String picUrl = response.optString("error_info");
                                speak(0);
                                showPicDialog(picUrl, goods_name, 1);
                            } else {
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mark_update:
                showMyDialog();
                break;
            case R.id.tv_sure:
                // Handles the position dialog's sure button. It matches the line's own positions
                // exactly, like the scan path does, and otherwise checks the code with the server.
                // An empty entry only shows a toast.
                String code = et_hw_barcode.getText().toString();
                et_hw_barcode.setText("");

                if (TextUtils.isEmpty(code)) {
                    CustomToast.showToast(mContext, "请扫描或者输入货位号");
                    return;
                }

                Util.hideInput(mContext, et_hw_barcode);

                if (pList != null && pList.size() > 0) {
                    for (PositionInfo info : pList) {
                        if (info.getPosition_name().equals(code)) {
                            if (!code.equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                                itemGoods.setPositionChecked(false);
                            }
                            itemGoods.setRecommendPostion(code);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            thisDialog.cancel();
                            return;
                        }
                    }
                }
                getGoodsPosition(code);
                break;
            case R.id.tv_cancle:
                Util.hideInput(mContext, et_hw_barcode);
                et_hw_barcode.setText("");
                thisDialog.cancel();
                break;
            case R.id.iv_pull_down:
                if (pList != null && pList.size() > 0) {
                    showSpinWindow();
                } else {
                    CustomToast.showToast(mContext, "该货品不存在货位");
                }
                break;
        }
    }

    //弹出更新原因窗口
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog() {
        // The dialog is built once and refilled from tv_mark on each open. The new text replaces
        // tv_mark only when it differs from the original mark ignoring case; goodsConfirm later
        // decides whether to send it.
        if (markUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_mark, null);
            edt_new_mark = (ScanEditText) view.findViewById(R.id.edt_new_mark);
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String input = edt_new_mark.getText().toString();
                    if (!input.equalsIgnoreCase(mark)) {
                        tv_mark.setText(TextUtils.isEmpty(input) ? "" : input);
                    }
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            builder.setView(view);
            markUpdateDialog = builder.create();
        }

        if (!isDestroyed()) {
            markUpdateDialog.show();
        }
        // When tv_mark is empty, the edit box keeps whatever it held from its last use.
        if (!TextUtils.isEmpty(tv_mark.getText().toString())) {
            edt_new_mark.setText(tv_mark.getText().toString());
        }
        // Focus, cursor and keyboard are set 300 ms later through mHandler, and only while
        // edt_new_mark exists.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (edt_new_mark != null) {
                    if (!TextUtils.isEmpty(edt_new_mark.getText().toString())) {
                        edt_new_mark.setSelection(edt_new_mark.getText().toString().length());
                    }
                    edt_new_mark.setFocusable(true);
                    edt_new_mark.setFocusableInTouchMode(true);
                    edt_new_mark.requestFocus();
                    Util.showInput(edt_new_mark);
                }
            }
        }, 300);
    }

    private void showSpinWindow() {
        // A new popup is built on each open while the adapter is reused and refilled from pList. A
        // pick sets the position name and id, resets the checked flag when the position changes,
        // and closes both the popup and the dialog.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (mAdapter == null) {
            mAdapter = new HwAdapter(mContext, pList);
            mAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                PositionInfo info = pList.get(position);

                if (!info.getPosition_name().equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                    itemGoods.setPositionChecked(false);
                }
                itemGoods.setRecommendPostion(info.getPosition_name());
                itemGoods.setOutPosition_id(info.getPosition_id());
                mAdapter.setPosition(info.getPosition_name());
                mGoodsInstockAdapter.notifyDataSetChanged();
                thisDialog.cancel();
            }
        });
        mAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(mAdapter);
        // The popup is sized to the barcode panel of the position dialog, which must already have
        // been laid out and shown.
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * Confirms with the server that the position exists in the warehouse. Success plays a sound
     * and goes straight on to bind the line's barcode to it; this request has no logout branch.
     */
    private void getGoodsPosition(final String positionName) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", positionName);    //货位号
        map.put("WareHouse_ID", mWarehouseID);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_hw_barcode);
                        if (response.optInt("error_code") == 0) {
                            speak(0);
                            bindGoodsPosition(positionName);
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        speak(2);
                    }
                });
    }

    /**
     * Binds the current line's barcode to the position on the server. On success the line takes
     * that position and is always marked unchecked, so position checking must confirm it again.
     */
    private void bindGoodsPosition(final String positionName) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.update");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", mWarehouseID);
        map.put("BarCode", itemGoods.getBarCode());
        map.put("OperationType", null);
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_hw_barcode);
                        if (response.optInt("error_code") == 0) {
                            thisDialog.cancel();
                            itemGoods.setRecommendPostion(positionName);
                            itemGoods.setPositionChecked(false);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            speak(sound_type);
                            CustomToast.showToast(mContext, "绑定成功！");
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        speak(2);
                        CustomToast.showToast(mContext, "绑定失败");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        speak(2);
                        CustomToast.showToast(mContext, "绑定失败");
                    }
                });
    }
}

/*
 * Runs a quick-return screen in two stages. First the operator scans a logistics number, and
 * getReturnOrders loads that order's return lines into mGoodsList, which GoodsReturnAdapter shows.
 * Then goods barcodes (through verify) or serial numbers (through getSerial) raise each line's
 * checked quantity, down_count, up to its returnable quantity, goods_count. Batch goods send those
 * units into per-batch entries through dealGoodsBatch, the batch picker or the batch-add screen. A
 * position dialog can change a line's recommended position and, in precise mode, bind a new one on
 * the server. ReturnGoods submits the counts, and reset goes back to the first stage.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.df.cloud.adapter.GoodsReturnAdapter;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.ReturnGoods;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.bean.Warehouse;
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

/**
 * All working state lives in fields shared by the listeners and network callbacks: the loaded
 * lines, the selected line, the scan-sound state and dialogs built once and reused. A change in
 * one handler is seen by all the others.
 */
public class OrderQuickReturnActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private LinearLayout ll_goods_position_panel;
    private LinearLayout ll_goods_barcode_panel;
    /**
     * Replaced by a freshly parsed list on each successful order query, so setData must pass the
     * new object to the adapter. Its size also decides whether the warehouse may still be changed.
     */
    private List<ReturnGoods> mGoodsList;
    /**
     * One entry per goods id and spec id pair counted by serial number, whose sn holds the scanned
     * serials joined by commas. getSerial uses it to reject a serial scanned twice.
     */
    private List<SerialGoods> SerialGoodsList;
    private LinearLayout ll_return_reason;
    private LinearLayout ll_return_mark;
    private LinearLayout ll_return_warehouse_name;
    private TextView tv_return_reason;
    private TextView tv_return_mark;
    private TextView tv_return_warehouse_name;
    private TextView tv_list;
    private TextView tv_releaseHW;
    private ListView lv_hw_goods;
    private ScanEditText et_barcode1;
    private ScanEditText et_barcode2;
    private ImageView iv_camera1;
    private ImageView iv_camera2;
    private Button btn_confirm;
    private GoodsReturnAdapter adapter;

    /**
     * The line the next count change applies to, with its index in mSelectPosion (-1 when none is
     * chosen). Set by a list tap, by verify and by the serial paths, and read by the count dialog,
     * the batch handlers and onActivityResult.
     */
    private ReturnGoods mSelectGoods;
    private int mSelectPosion = -1;

    /**
     * Read from the "outstock_verify_flag" preference. When true, goods scans are looked up as
     * serial numbers through getSerial. When false, the barcode is trimmed by
     * Util.barcodeIntercept and counted through verify.
     */
    private boolean verifyFlag;
    /**
     * Last logistics number scanned. It is the query key in getReturnOrders, which handler message
     * 100 re-runs, and it is copied into every submitted Goods as its id.
     */
    private String mBarcode1;
    private String mBarcode2;
    /**
     * Warehouse id as text, first taken from the integer "warehouseid" preference and then changed
     * by the warehouse picker. Every request sends it as WareHouse_ID.
     */
    private String mWarehouseID;

    // 库位调整-----------------------------
    private LinearLayout ll_hpcx_barcode_panel;//库位扫描布局
    private ScanEditText et_hw_barcode;
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Positions of the line whose position is being changed, parsed from that line's positionlist
     * text. Scans in the position dialog, its OK button and the drop-down all match against it.
     */
    private List<PositionInfo> pList;
    private HwAdapter hwAdapter;
    /**
     * Built on first use and shown again later. Its listeners read itemGoods and pList when they
     * run, so they act on whichever line was tapped last.
     */
    private Dialog hWDialog;
    /**
     * Line picked for a position change and its index. bindGoodsPosition and the drop-down write
     * the updated line back at itemPosiiton.
     */
    private ReturnGoods itemGoods;
    private int itemPosiiton;

    /**
     * 备注弹窗
     */
    private Dialog markUpdateDialog;//备注弹窗
    private ScanEditText edt_new_mark;//备注编辑框

    /**
     * 仓库弹窗
     */
    private Dialog warehousedialog;//仓库弹窗
    /**
     * A new popup is created on every opening. textWatcher reads the edit view of the current one
     * to filter mWarehouseAdapter.
     */
    private SpinerPopWindow mWarehousePopWindow;
    private WarehouseAdapter mWarehouseAdapter;
    private List<Warehouse> mWarehouse_infos;

    /**
     * Working value of the count dialog. It starts at the line's down_count, and each plus or
     * minus press first reloads it from the field if the field holds a number.
     */
    private double count_num;
    /**
     * 0 means the same code as the previous scan, 1 means a different code, and 2 is used for
     * errors.
     */
    private int sound_type;
    private String mLastBarCode = "";//前一次的条码
    private BatchSelectDialog batchSelectDialog;//选择批次弹窗
    private boolean rebind;
    /**
     * Opaque value from the order query response, written back verbatim into the "comquick" key of
     * the submitted content.
     */
    private String comquick;
    /**
     * First line after setData filters the list; its positionremark is shown as the return reason.
     */
    private ReturnGoods mGoods;
    /**
     * Set only by the confirm button. It lets verifyNum open the mismatch prompt once per press;
     * verifyNum and ReturnGoods clear it, so later calls that are not a press submit complete
     * orders but show no prompt.
     */
    private boolean btnFlag = false;
    //精准模式：货位不在货品货位列表中时查询并绑定该货位
    private boolean preciseFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_return);
        mContext = this;
        // Both lists must exist before initView, which wraps mGoodsList in the adapter and whose
        // handlers read them.
        mGoodsList = new ArrayList<>();
        SerialGoodsList = new ArrayList<>();
        initView();
        initTitle();

        // Precise mode: a scanned position missing from the line's own list is checked with
        // getGoodsPosition and then bound with bindGoodsPosition, instead of being rejected.
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        // The integer preference becomes text, so with no stored warehouse the id sent is "0"
        // until one is picked.
        mWarehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
        Util.setModuleUseNum("快速退货");
        CustomToast.showToast(mContext, "目前仅支持淘宝/天猫/拼多多/抖音/京东退货单");
    }

    /**
     * Finds the views, builds the adapter on the current mGoodsList and attaches the scan, tap and
     * position-change listeners. Fields read here, such as verifyFlag, are read before onCreate
     * loads the preference flags that follow it.
     */
    private void initView() {
        ll_goods_position_panel = findViewById(R.id.ll_goods_position_panel);
        ll_goods_barcode_panel = findViewById(R.id.ll_goods_barcode_panel);
        lv_hw_goods = findViewById(R.id.lv_hw_goods);
        ll_return_reason = findViewById(R.id.ll_return_reason);
        ll_return_mark = findViewById(R.id.ll_return_mark);
        ll_return_warehouse_name = findViewById(R.id.ll_return_warehouse_name);
        tv_return_reason = findViewById(R.id.tv_return_reason);
        tv_return_mark = findViewById(R.id.tv_return_mark);
        tv_return_warehouse_name = findViewById(R.id.tv_return_warehouse_name);
        // These views go to onClick, which switches on the view id; only ids with a case there do
        // anything.
        ll_return_reason.setOnClickListener(this);
        ll_return_mark.setOnClickListener(this);
        // The warehouse text view itself, not its row layout, is registered, to match the
        // tv_return_warehouse_name case in onClick.
        tv_return_warehouse_name.setOnClickListener(this);
        tv_list = findViewById(R.id.tv_list);
        iv_camera1 = findViewById(R.id.iv_camera1);
        iv_camera2 = findViewById(R.id.iv_camera2);
        et_barcode1 = findViewById(R.id.et_barcode1);
        et_barcode2 = findViewById(R.id.et_barcode2);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);

        et_barcode1.setHint("扫描物流单号");
        tv_list.setVisibility(View.GONE);
        // The adapter is given the list object that exists at this point; setData hands it each
        // newly parsed list.
        adapter = new GoodsReturnAdapter(mContext, mGoodsList);
        lv_hw_goods.setAdapter(adapter);
        lv_hw_goods.setVisibility(View.GONE);
        tv_return_warehouse_name.setText(PreferenceUtils.getPrefString(mContext, "warehousename", ""));
        verifyFlag = PreferenceUtils.getPrefBoolean(mContext, "outstock_verify_flag", false);
        // Logistics-number field. The scanned text updates the sound state, and only non-empty
        // text starts an order query.
        et_barcode1.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarcode1 = et_barcode1.getText().toString();
                // mLastBarCode keeps the previous code scanned in this activity for both fields.
                // A later scan plays sound 0 when it equals that code and sound 1 when it differs.
                // Errors use sound 2.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode1;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode1)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode1;
                    }
                }
                // An empty scan still goes through the sound bookkeeping above, but no request is
                // sent.
                if (!TextUtils.isEmpty(mBarcode1)) {
                    getReturnOrders();
                }

                return false;
            }
        });
        // Goods field. Each scan is filtered, then sent to serial lookup or barcode conversion
        // depending on verifyFlag.
        et_barcode2.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode2.getText().toString();
                Util.hideInput(mContext, et_barcode2);
                // Filtering runs first in both modes. In serial mode the filtered text is used as
                // is; otherwise it is cut again by barcodeIntercept.
                String filtrationBarcode = Util.getFiltrationBarcode(barcode);

                if (verifyFlag) {
                    mBarcode2 = filtrationBarcode;
                } else {
                    mBarcode2 = Util.barcodeIntercept(filtrationBarcode);
                    // An empty intercepted barcode is rejected with sound 2 before the sound state
                    // is touched, so a rejected scan leaves mLastBarCode unchanged.
                    if (TextUtils.isEmpty(mBarcode2)) {
                        et_barcode2.setText("");
                        speak(2);
                        return false;
                    }
                }
                // mLastBarCode is shared with the logistics field. The first goods scan after a
                // logistics scan plays sound 1 because the codes differ.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode2;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode2)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode2;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode2)) {
                    if (verifyFlag) {
                        serialVerify();
                    } else {
                        verify();
                    }
                }
                return false;
            }
        });

        // Tapping the image runs the same steps as a scan of the logistics field, using whatever
        // text is in the field.
        iv_camera1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBarcode1 = et_barcode1.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode1;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode1)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode1;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode1)) {
                    getReturnOrders();
                }
            }
        });

        // Same as the goods scan listener, but the raw field text is used without
        // Util.getFiltrationBarcode.
        iv_camera2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String barcode = et_barcode2.getText().toString();
                Util.hideInput(mContext, et_barcode2);
                if (verifyFlag) {
                    mBarcode2 = barcode;
                } else {
                    mBarcode2 = Util.barcodeIntercept(barcode);
                    if (TextUtils.isEmpty(mBarcode2)) {
                        et_barcode2.setText("");
                        speak(2);
                        return;
                    }
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode2;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode2)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode2;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode2)) {
                    if (verifyFlag) {
                        serialVerify();
                    } else {
                        verify();
                    }
                }
            }
        });

        // Tapping a line selects it and opens the count dialog. For a batch line whose batch
        // counts already add up to down_count, the dialog is refused when there is no batch yet or
        // when every batch is locked, because the dialog puts the rest of a typed total into an
        // unlocked batch. Example: batches locked at 2 and 3 with down_count 5 are refused. With
        // no batches and down_count 0, the sum 0 equals 0 and the operator is asked to scan first.
        lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mSelectPosion = position;
                mSelectGoods = mGoodsList.get(mSelectPosion);
                //判断是否是批次商品
                if (mSelectGoods.getbBatch() == 1) {
                    if (getGoodsAllBatchCount(mSelectGoods) == mSelectGoods.getDown_count()) {
                        if (mSelectGoods.getInBatchlist().size() == 0) {
                            CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
                            speak(2);
                            return;
                        } else {
                            boolean bIsAllLock = true;
                            for (BatchinfoBean batchinfoBean : mSelectGoods.getInBatchlist()) {
                                //判断是否锁定
                                if (batchinfoBean.isBatchLocking() == false) {
                                    bIsAllLock = false;
                                    break;
                                }
                            }
                            if (bIsAllLock == true) {
                                CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                                speak(2);
                                return;
                            }
                        }
                    }
                }
                showCountDialog();
            }
        });

        // A tap on a line's position control parses that line's position list and opens the
        // position dialog for it.
        adapter.setOnItemHwChangeClick(new GoodsReturnAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                itemPosiiton = position;
                itemGoods = mGoodsList.get(position);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });

    }

    //修改校验数量弹窗
    private void showCountDialog() {
        // Edits the selected line's down_count by hand. Plus and minus step by 1 from the typed
        // value; OK checks the total against goods_count and spreads it over the line's batches. A
        // new dialog is built on every call, and nothing happens when no line is selected.
        if (mSelectGoods != null) {
            //修改数量Dialog
            final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
            dlg.show();
            Window window = dlg.getWindow();
            // The custom layout is set on the window after show(), and the view lookups below
            // search that window.
            window.setContentView(R.layout.dialog_count);
            //使软键盘全屏显示，方便输入
            dlg.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            final Button btnOk = (Button) window.findViewById(R.id.btn_ok);
            TextView tvAdd = (TextView) window.findViewById(R.id.tv_add);
            TextView tvMinus = (TextView) window.findViewById(R.id.tv_minus);
            // Starts from the current count. For 3.0 the text "3.0" goes through Util.removeZero
            // before display.
            double reel_num = mSelectGoods.getDown_count();
            final EditText et_count = (EditText) window.findViewById(R.id.et_count);
            et_count.setText(Util.removeZero(reel_num + ""));
            count_num = reel_num;
            et_count.setSelection(et_count.length());
            tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A numeric typed value replaces the running count before adding, so typing 4
                    // and pressing plus gives 5. No upper limit is applied here; OK checks it.
                    String typed = et_count.getText().toString().trim();
                    if (Util.isNumeric(typed)) {
                        count_num = Double.parseDouble(typed);
                    }
                    count_num = count_num + 1;
                    et_count.setText(Util.removeZero(count_num + ""));
                    et_count.setSelection(et_count.length());
                }
            });
            tvMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String typed = et_count.getText().toString().trim();
                    if (Util.isNumeric(typed)) {
                        count_num = Double.parseDouble(typed);
                    }
                    // Only a value above zero is lowered, by 1 per press.
                    if (count_num <= 0) {
                        return;
                    }
                    count_num = count_num - 1;
                    et_count.setText(Util.removeZero(count_num + ""));
                    et_count.setSelection(et_count.length());
                }
            });
            //确认
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty or non-numeric input is refused, and a total above goods_count is
                    // refused; for example 6 on a line with goods_count 5.
                    final String countStr = et_count.getText().toString().trim();
                    if (TextUtils.isEmpty(countStr) || !Util.isNumeric(countStr)) {
                        CustomToast.showToast(mContext, "请输入数量");
                        return;
                    }
                    double returnCount = Double.valueOf(countStr);
                    if (returnCount > mSelectGoods.getGoods_count()) {
                        CustomToast.showToast(mContext, "校验量不能大于应退量");
                    } else {

                        //修改批次
                        if (mSelectGoods.getInBatchlist().size() > 1) {
                            // With several batches, locked batches keep their counts and the
                            // unlocked batch found last takes the rest. Example: locked 2 and 3
                            // with a typed total of 8 gives the unlocked batch 3; a total of 4 is
                            // refused because 4 is below 5.
                            double count = 0;
                            BatchinfoBean bindBatchinfoBean = null;
                            for (BatchinfoBean batchinfoBean : mSelectGoods.getInBatchlist()) {
                                //判断是否锁定
                                if (batchinfoBean.isBatchLocking() == false)
                                    bindBatchinfoBean = batchinfoBean;
                                else
                                    count = Util.doubleAdd(count, batchinfoBean.getBatchCount());
                            }

                            if (count > Double.parseDouble(countStr)) {
                                CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                                speak(2);
                                return;
                            }

                            bindBatchinfoBean.setBatchCount(Util.sub(Double.parseDouble(countStr), count));
                        }
                        // A single batch receives the whole typed total. With no batches only
                        // down_count changes.
                        if (mSelectGoods.getInBatchlist().size() == 1) {
                            //当只有一个批次时赋值
                            mSelectGoods.getInBatchlist().get(0).setBatchCount(Double.valueOf(countStr));
                        }

                        // The line's count is stored and the adapter highlights the edited line.
                        mSelectGoods.setDown_count(returnCount);
                        adapter.setSelectPosition(mSelectPosion);
                        Util.hideInput(mContext, et_count);
                        dlg.cancel();
                    }
                }
            });
            //取消
            Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                }
            });
        }
    }

    /**
     * Shows the position dialog for itemGoods, building it on first use. A scanned position is
     * matched by exact, case-sensitive name against pList. A match only sets the line's
     * recommended position locally. Otherwise precise mode asks the server, and normal mode
     * refuses with sound 2.
     */
    private void showUpdatePosition() {
        if (hWDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View hpcxView = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            ll_hpcx_barcode_panel = hpcxView.findViewById(R.id.ll_hpcx_barcode_panel);
            et_hw_barcode = (ScanEditText) hpcxView.findViewById(R.id.et_barcode);
            hpcxView.findViewById(R.id.tv_cancle).setOnClickListener(this);
            hpcxView.findViewById(R.id.tv_sure).setOnClickListener(this);
            hpcxView.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            et_hw_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String positionName = et_hw_barcode.getText().toString();
                    if (!TextUtils.isEmpty(positionName)) {
                        if (pList != null && pList.size() > 0) {
                            for (PositionInfo p : pList) {
                                if (p.getPosition_name().equals(positionName)) {
                                    itemGoods.setRecommendpostion(positionName);
                                    adapter.notifyDataSetChanged();
                                    hWDialog.cancel();
                                    return false;
                                }
                            }
                        }
                        if(preciseFlag) {
                            getGoodsPosition(positionName);
                        }else{
                            CustomToast.showToast(mContext, "该货位不包含该货品");
                            speak(2);
                        }
                    }
                    return false;
                }
            });

            builder.setView(hpcxView);
            hWDialog = builder.create();
        }
        hWDialog.show();
    }

    /**
     * Serial mode starts from the barcode kept in mBarcode2.
     */
    private void serialVerify() {
        getSerial(mBarcode2);
    }

    /**
     * Counts one goods barcode. The server converts the barcode into a quantity, and that quantity
     * is added to the matching line. Every callback checks isDestroyed, an Activity method from
     * API 17, hence the annotation, before touching the progress dialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        Util.hideInput(mContext, et_barcode2);
        // The field and focus are reset before the request, so the next scan can be taken while
        // this one is pending.
        et_barcode2.setText("");
        clear();
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.quantity.conversion");
        map.put("WareHouse_ID", mWarehouseID);
        map.put("barcode", mBarcode2);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                Util.hideInput(mContext, et_barcode2);
                int errorCode = response.optInt("error_code");
                // Error code -2 logs out through LoginOutUtil with message 99 on mHandler.
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 99, dialog);
                } else if (errorCode == 0) {
                    mSelectPosion = -1;
                    mSelectGoods = null;
                    //换算后的数量通过error_info返回
                    String conversionCount = response.optString("error_info");
                    // Each line's barcode text is split on commas and compared without case. The
                    // break leaves only the inner loop, so when two lines share a barcode, the
                    // later line is selected.
                    for (int i = 0; i < mGoodsList.size(); i++) {
                        if (mGoodsList.get(i).getFzbarcode() == null) {
                            mGoodsList.get(i).setFzbarcode("");
                        } else {
                            mGoodsList.get(i).setFzbarcode(mGoodsList.get(i).getFzbarcode() + ",");
                        }
                        for (String goodsBarcode : mGoodsList.get(i).getBarcode().split(",")) {
                            if (mBarcode2.equalsIgnoreCase(goodsBarcode)) {
                                mSelectPosion = i;
                                mSelectGoods = mGoodsList.get(i);
                                break;
                            }
                        }
                    }
                    // No line holds the scanned barcode: error sound, nothing counted.
                    if (mSelectGoods == null) {
                        speak(2);
                        CustomToast.showToast(mContext, R.string.error_barcode);
                    } else {
                        // The converted amount is added to the current count and must not exceed
                        // goods_count. Example: down_count 2 plus 3 is 5, which is refused on a
                        // line with goods_count 4.
                        double down_count = mSelectGoods.getDown_count();
                        double count = Double.valueOf(conversionCount);
                        double goods_count = mSelectGoods.getGoods_count();
                        double newCount = down_count + count;
                        if (newCount > goods_count) {
                            speak(2);
                            CustomToast.showToast(mContext, "校验量不能大于应退数量");
                            return;
                        }
                        //批次货品且所有批次数量已等于实退数量时，按批次处理
                        if (mSelectGoods.getbBatch() == 1
                                && getGoodsAllBatchCount(mSelectGoods) == mSelectGoods.getDown_count()) {
                            // A batch line whose counted units all sit in batches goes to
                            // dealGoodsBatch, which adds 1 to a batch and to down_count. A batch
                            // line whose batch total differs from down_count is counted by the
                            // plain path below.
                            dealGoodsBatch();
                            return;
                        }
                        // Plain path: store the new total, scroll to and highlight the line, and
                        // play the same-or-different sound.
                        mSelectGoods.setDown_count(newCount);
                        initSelectGoods();
                        speak(sound_type);
                    }
                } else {
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            // Transport failures here only close the progress dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Looks up a scanned serial number. An empty goodsid in the reply means the code is not a
     * serial number, and verify counts it as a barcode instead. A known serial adds 1 to the first
     * order line with that goods id. A serial already recorded for the same goods and spec is
     * refused, and no line may pass goods_count.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSerial(final String barcode) {
        et_barcode2.setText("");
        //显示验证中对话框
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "查询中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.snstatus.query");
        map.put("WareHouse_ID", mWarehouseID);
        map.put("TradeNO", barcode);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode2);
                int errorCode = response.optInt("error_code");
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }

                if (errorCode == -2) {
                    // Error code -2 logs out with message 300.
                    LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                } else if (errorCode == 0) {
                    String goodsid = response.optString("goodsid");
                    String specid = response.optString("specid");
                    // In the reply, goodsid and specid name the product the serial belongs to.
                    if (!TextUtils.isEmpty(goodsid)) {
                        // With no serials recorded yet, updateList handles the first one.
                        if (SerialGoodsList.size() > 0) {
                            boolean isFlag = true;
                            int indexPosition = -1;
                            boolean isContinue = false;
                            // Finds the entry for this goods and spec pair. Its sn is split on
                            // commas, so with "A1,A2" a scan of A2 is refused as a repeat, while
                            // A3 marks the entry for appending at indexPosition.
                            for (int i = 0; i < SerialGoodsList.size(); i++) {
                                SerialGoods serialGoods = SerialGoodsList.get(i);
                                if (serialGoods.getGoodsid().equals(goodsid) && serialGoods.getSpecid().equals(specid)) {
                                    if (Arrays.asList(serialGoods.getSn().split(",")).contains(barcode)) {
                                        speak(2);
                                        CustomToast.showToast(mContext, "该序列号已扫描");
                                        clear();
                                        return;
                                    } else {
                                        isFlag = false;
                                        isContinue = true;
                                        indexPosition = i;
                                    }
                                }
                            }
                            // Known pair with a new serial. The order line is chosen by goods id
                            // alone, its count rises by 1 within goods_count, and the serial is
                            // appended both to the pair's sn (for example "A1,A2,A3") and to the
                            // line's serialString.
                            if (isContinue) {
                                for (int j = 0; j < mGoodsList.size(); j++) {
                                    if (mGoodsList.get(j).getGoods_id().equals(goodsid)) {
                                        mSelectPosion = j;
                                        break;
                                    }
                                }
                                double count = mGoodsList.get(mSelectPosion).getDown_count();
                                if (count < mGoodsList.get(mSelectPosion).getGoods_count()) {
                                    mGoodsList.get(mSelectPosion).setDown_count(count + 1);
                                } else {
                                    CustomToast.showToast(mContext, "校验量不能大于应退数量");
                                    speak(2);
                                    clear();
                                    return;
                                }
                                SerialGoods serialGoods = SerialGoodsList.get(indexPosition);
                                serialGoods.setSn(serialGoods.getSn() + "," + barcode);
                                SerialGoodsList.set(indexPosition, serialGoods);

                                if (TextUtils.isEmpty(mGoodsList.get(mSelectPosion).getSerialString())) {
                                    mGoodsList.get(mSelectPosion).setSerialString(barcode);
                                } else {
                                    mGoodsList.get(mSelectPosion).setSerialString(mGoodsList.get(mSelectPosion).getSerialString() + "," + barcode);
                                }

                                adapter.setSelectPosition(mSelectPosion);
                                speak(sound_type);
                                clear();
                                return;
                            }

                            // Pair not seen before. The first line with the goods id gets +1 and a
                            // new SerialGoods entry; when no line has that goods id the scan is
                            // refused.
                            if (isFlag) {
                                boolean isEmpty = true;
                                for (int i = 0; i < mGoodsList.size(); i++) {
                                    if (mGoodsList.get(i).getGoods_id().equals(goodsid)) {
                                        double count = mGoodsList.get(i).getDown_count();
                                        if (count < mGoodsList.get(i).getGoods_count()) {
                                            mGoodsList.get(i).setDown_count(count + 1);
                                        } else {
                                            CustomToast.showToast(mContext, "校验量不能大于应退量");
                                            speak(2);
                                            clear();
                                            return;
                                        }
                                        mGoodsList.set(i, mGoodsList.get(i));
                                        speak(sound_type);
                                        mSelectPosion = i;
                                        adapter.setSelectPosition(mSelectPosion);
                                        SerialGoodsList.add(new SerialGoods(goodsid, specid, barcode));
                                        isEmpty = false;
                                        break;
                                    } else {
                                        isEmpty = true;
                                    }
                                }
                                if (isEmpty) {
                                    CustomToast.showToast(mContext, "该订单不包含该商品");
                                    clear();
                                    speak(2);
                                    return;
                                }
                            }
                        } else {
                            updateList(goodsid, specid, barcode);
                        }
                    } else {
                        // verify reads mBarcode2, which still holds this scan.
                        verify();
                    }
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
                // Runs after the updateList, verify and server-error paths; the early-return paths
                // clear the field themselves.
                clear();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * Records the first serial scan when SerialGoodsList is empty. The first line with the goods
     * id gets +1 within goods_count and a new SerialGoods entry. The flag is reset to true on
     * every line that does not match, and the loop stops at a match, so it ends true only when no
     * line matches, which includes an empty mGoodsList.
     */
    private void updateList(String goodsid, String specid, String barcode) {
        boolean isContinue = true;
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (mGoodsList.get(i).getGoods_id().equals(goodsid)) {
                double down_count = mGoodsList.get(i).getDown_count();
                if (down_count < mGoodsList.get(i).getGoods_count()) {
                    mGoodsList.get(i).setDown_count(down_count + 1);
                } else {
                    CustomToast.showToast(mContext, "校验量不能大于应退数量");
                    speak(2);
                    clear();
                    return;
                }
                mGoodsList.set(i, mGoodsList.get(i));
                //播放声音

                adapter.setSelectPosition(i);
                speak(sound_type);
                SerialGoodsList.add(new SerialGoods(goodsid, specid, barcode));
                isContinue = false;
                break;
            } else {
                isContinue = true;
            }
        }
        if (isContinue) {
            speak(2);
            CustomToast.showToast(mContext, "该订单不包含该商品");
            clear();
            return;
        }
    }

    /**
     * Submits at once when every line has down_count at least goods_count, an empty list included.
     * Otherwise it plays sound 2 and asks for confirmation, but only for a press of the confirm
     * button, as btnFlag shows.
     */
    private void verifyNum() {
        //校验所有货品的数量和应退数量是否一直，一致提交，不一致需要弹框二次确认
        boolean goodsAllCheck = true;
        for (ReturnGoods goods : mGoodsList) {
            if (goods.getDown_count() < goods.getGoods_count()) {
                goodsAllCheck = false;
                break;
            }
        }
        if (goodsAllCheck) {
            ReturnGoods(true);
        } else {
            if (btnFlag) {
                btnFlag = false;
                speak(2);
                showNoticeDialog();
            }
        }
    }

    //数量不足弹窗提示
    private void showNoticeDialog() {
        //显示内容
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Confirming a partial return submits with bForcedSubmit true, the same as a complete one.
        builder.setMessage("退货数量和校验数量不一致，请确认是否提交？");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        ReturnGoods(true);
                    }
                });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Asks whether to go on with a return already done. isFlag true comes from the order query: OK
     * shows the lines through setData, and cancel resets the screen. isFlag false comes from a
     * submit answered with error code 1: OK resubmits with OperationType "0", and cancel only
     * closes the dialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showOperatedDialog(final boolean isFlag) {


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前售后单已快速退货，是否继续执行？");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (isFlag) {
                            setData();
                        } else {
                            ReturnGoods(false);
                        }
                    }
                });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (isFlag) {
                            reset();
                        }
                    }
                });
        Dialog noticeDialog = builder.create();
        // The dialog is shown only when the activity is still alive, since it may be built from a
        // network callback.
        boolean isDestroyed = isDestroyed();
        if (!isDestroyed) {
            noticeDialog.show();
        }
    }

    /**
     * Finds the selected line's index again through indexOf, then scrolls the list to it and
     * highlights it in the adapter.
     */
    private void initSelectGoods() {
        if (adapter != null && mSelectGoods != null) {
            mSelectPosion = mGoodsList.indexOf(mSelectGoods);
            lv_hw_goods.setSelection(mSelectPosion);
            lv_hw_goods.smoothScrollToPosition(mSelectPosion);
            adapter.setSelectPosition(mSelectPosion);
        }
    }

    /**
     * Adds one unit to a batch line. The first unlocked batch in inBatchlist gets +1, down_count
     * gets +1, and sound 0 plays. With no unlocked batch, the picker opens on the known batch
     * list, or getGoodsInfo first loads the product's batches when that list is empty.
     */
    private void dealGoodsBatch() {
        //如果已有选择的锁定批次，则+1
        if (mSelectGoods.getInBatchlist().size() > 0) {
            for (BatchinfoBean batchinfoBean : mSelectGoods.getInBatchlist()) {
                //判断是否锁定
                if (batchinfoBean.isBatchLocking() == false) {
                    //数量+1
                    batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), 1));
                    //维护实退数量
                    mSelectGoods.setDown_count(mSelectGoods.getDown_count() + 1);
                    speak(0);
                    initSelectGoods();
                    return;
                }
            }
        }
        //如果可选择的批次列表大于0，则弹框供用户选择批次
        if (mSelectGoods.getBatchlist().size() > 0) {
            showBatchSelectDialog();
        } else
            //获取当前货品的实时批次信息
            getGoodsInfo();
    }

    /**
     * Opens the batch picker, building it once around the selected line's batches; later calls
     * give it the currently selected line's batch list. The listener reads mSelectGoods when it
     * runs, so it works on the current line.
     */
    private void showBatchSelectDialog() {
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchlist(), this);
            batchSelectDialog.initPope();
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean batchinfo) {
                    // The picked batch is unlocked and gets +1, and every other batch is locked.
                    // Example: B1 unlocked at 2 and B2 locked at 1; picking B2 locks B1 and sets
                    // B2 to 2. A batch not in the list yet is added with count 1.
                    boolean isExist = false;
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getInBatchlist()) {
                        //判断是否已经添加了该批次
                        if (batchinfo.getBatchNo().equals(batchinfoBean.getBatchNo())) {
                            batchinfoBean.setBatchLocking(false);
                            batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), 1));
                            isExist = true;
                        } else
                            //锁定其它批次
                            batchinfoBean.setBatchLocking(true);
                    }
                    if (!isExist) {
                        List<BatchinfoBean> inBatchlist = mSelectGoods.getInBatchlist();
                        batchinfo.setBatchCount(1);
                        batchinfo.setBatchLocking(false);
                        inBatchlist.add(batchinfo);
                        //更新已选择的批次列表
                        mSelectGoods.setInBatchlist(inBatchlist);
                    }
                    //更新当前实退数量
                    mSelectGoods.setDown_count(mSelectGoods.getDown_count() + 1);
                    initSelectGoods();
                    speak(sound_type);
                }
            });
            //隐藏添加批次
            batchSelectDialog.getAddBatchView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the batch-add screen with request code 199. onActivityResult handles
                    // the result with the product's shelf-life settings passed in here.
                    Intent mIntent = new Intent(mContext, InstockBatchAddActivity.class);
                    mIntent.putExtra("goodsId", mSelectGoods.getGoods_id());
                    mIntent.putExtra("specId", mSelectGoods.getSpec_id());
                    mIntent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                    mIntent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                    mIntent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife());
                    startActivityForResult(mIntent, 199);
                    batchSelectDialog.cancleDialog();
                }
            });
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
        } else
            batchSelectDialog.setBatchList(mSelectGoods.getBatchlist());
        batchSelectDialog.show();
    }

    /**
     * Sums the line's batch counts with Util.doubleAdd; no batches gives 0. Callers compare the
     * sum with down_count to see whether every counted unit is in a batch.
     */
    private double getGoodsAllBatchCount(ReturnGoods goods) {
        double count = 0;
        for (BatchinfoBean batchinfoBean : goods.getInBatchlist()) {
            count = Util.doubleAdd(count, batchinfoBean.getBatchCount());
        }
        return count;
    }

    /**
     * Loads the selected line's product data by its barcode text with SearchType "0". Shelf-life
     * fields and any batch list are copied from the first result, and then the batch picker opens.
     * An empty result closes the progress dialog and does nothing else. Error code -2 logs out
     * with message 101, which mHandler answers by calling this method again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.positiongoods.list");
        map.put("WareHouse_ID", mWarehouseID);
        map.put("BarCode", mSelectGoods.getBarcode());
        map.put("SearchType", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 101, dialog);
                } else if (errorCode == 0) {
                    String json = response.optString("goods_list");
                    List<StockInOutGoods> goodsList = JSONArray.parseArray(json, StockInOutGoods.class);
                    if (goodsList != null && goodsList.size() > 0) {
                        mSelectGoods.setShelfLife(goodsList.get(0).getShelfLife());
                        mSelectGoods.setShelfLifeType(goodsList.get(0).getShelfLifeType());
                        mSelectGoods.setbShelfLife(goodsList.get(0).getbShelfLife());
                        if (goodsList.get(0).getBatchList() != null)
                            mSelectGoods.setBatchlist(goodsList.get(0).getBatchList());
                        showBatchSelectDialog();
                    }
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    private void clear() {
        et_barcode2.setText("");
        et_barcode2.requestFocus();
    }

    /**
     * Queries the return order for the logistics number in mBarcode1, with OperationType "1". On
     * success the parsed lines replace mGoodsList. When the reply marks the order as already
     * executed, the operator must confirm before the lines are shown. Every failure clears the
     * logistics field and plays the error sound.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getReturnOrders() {
        et_barcode1.setText("");
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.quick.sellbackquery");
        map.put("logistic_no", mBarcode1);
        map.put("OperationType", "1");
        map.put("WareHouse_ID", mWarehouseID);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode1);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorCode == 0) {
                    // tv_list is hidden in initView, so this label is set but not shown.
                    tv_list.setText("单号：" + mBarcode1);
                    clearPosition();

                    String goodlist = response.optString("goodlist");
                    String isexecuted = response.optString("isexecuted");
                    // Kept for ReturnGoods, which sends it back unchanged.
                    comquick = response.optString("comquick");
                    if (!TextUtils.isEmpty(goodlist)) {
                        // The new list is not yet shown; setData, called directly or after
                        // confirmation, gives it to the adapter. An empty goodlist leaves the
                        // previous list in place.
                        mGoodsList = JSONArray.parseArray(goodlist, ReturnGoods.class);
                        if (!TextUtils.isEmpty(isexecuted) && isexecuted.equals("1")) {
                            showOperatedDialog(true);
                        } else {
                            setData();
                        }
                    }
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                    clearPosition();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clearPosition();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clearPosition();
                speak(2);
            }
        });
    }

    /**
     * Shows the loaded order. Lines whose goods_count is exactly 0 are removed first, so counts 2,
     * 0 and 1 leave two lines. When no line remains, an error is shown and the screen stays in the
     * logistics stage.
     */
    private void setData() {
        if (mGoodsList != null && mGoodsList.size() > 0) {
            List<ReturnGoods> goodsArray = new ArrayList<>();
            for (ReturnGoods goods : mGoodsList) {
                if (goods.getGoods_count() == 0)
                    goodsArray.add(goods);
            }
            if (goodsArray.size() > 0)
                mGoodsList.removeAll(goodsArray);

            if (mGoodsList.size() == 0) {
                speak(2);
                CustomToast.showToast(mContext, "该退货单不存在可退数量大于0的货品！");
                return;
            }
            lv_hw_goods.setVisibility(View.VISIBLE);
            ll_return_reason.setVisibility(View.VISIBLE);
            ll_return_mark.setVisibility(View.VISIBLE);
            speak(sound_type);
            // The return-reason label shows the first remaining line's positionremark.
            mGoods = mGoodsList.get(0);
            ll_goods_position_panel.setVisibility(View.GONE);
            ll_goods_barcode_panel.setVisibility(View.VISIBLE);
            btn_confirm.setVisibility(View.VISIBLE);
            tv_return_reason.setText(mGoods.getPositionremark());

            et_barcode2.setText("");
            et_barcode2.requestFocus();//获取焦点
            // Needed because mGoodsList is a new object after each query.
            adapter.setList(mGoodsList);
        }
    }

    private void clearPosition() {
        et_barcode1.setText("");
        et_barcode1.requestFocus();//获取焦点
    }

    /**
     * Handles the batch-add screen (code 199) for the selected line. The returned batch number is
     * matched without case; a match is unlocked with +1 and every other batch is locked. An
     * unknown number becomes a new batch with count 1, added to the line's chosen batches and, if
     * missing there, to its available batches. down_count rises by 1 either way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 199) {
                String batchNo = data.getStringExtra("batchNo");
                String creatDate = data.getStringExtra("creatDate");
                String expirationDate = data.getStringExtra("expirationDate");
                BatchinfoBean batchinfo = null;
                for (BatchinfoBean batchinfoBean : mSelectGoods.getInBatchlist()) {
                    if (batchNo.equalsIgnoreCase(batchinfoBean.getBatchNo())) {
                        batchinfo = batchinfoBean;
                        batchinfoBean.setBatchLocking(false);
                        batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), 1));
                    } else
                        //锁定其它批次
                        batchinfoBean.setBatchLocking(true);
                }
                if (batchinfo == null) {
                    //之前不存在的批次
                    BatchinfoBean infoBean = new BatchinfoBean("", batchNo, creatDate, expirationDate);
                    infoBean.setBatchLocking(false);
                    infoBean.setBatchCount(1);
                    //直接添加到选择的批次列表
                    List<BatchinfoBean> inBatchlist = mSelectGoods.getInBatchlist();
                    inBatchlist.add(infoBean);
                    mSelectGoods.setInBatchlist(inBatchlist);
                    //添加到可用批次列表，不然切换批次就没有新增的了
                    boolean isExist = false;
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchlist()) {
                        if (batchNo.equalsIgnoreCase(batchinfoBean.getBatchNo())) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        List<BatchinfoBean> batchlist = mSelectGoods.getBatchlist();
                        batchlist.add(infoBean);
                        mSelectGoods.setBatchlist(batchlist);
                    }
                }
                //更新当前实退数量
                mSelectGoods.setDown_count(mSelectGoods.getDown_count() + 1);
                speak(sound_type);
                initSelectGoods();
            }
        }
    }

    /**
     * Sets the title bar: the left control closes the screen, and the right one is labelled as
     * reset and calls reset.
     */
    private void initTitle() {
        TextView tv_left = findViewById(R.id.top_btn_left);
        tv_releaseHW = findViewById(R.id.top_btn_right);
        TextView tv_title = findViewById(R.id.top_title);
        tv_releaseHW.setText("重置");
        tv_title.setText("快速退货");
        tv_releaseHW.setVisibility(View.VISIBLE);
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tv_releaseHW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });
    }

    /**
     * Shared click handler for the confirm button, the position dialog controls, the remark row
     * and the warehouse label.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // Marks this verifyNum call as a button press so a partial count may show the
                // confirmation prompt.
                btnFlag = true;
                verifyNum();
                break;
            // The position list opens only when the tapped line has positions.
            case R.id.iv_pull_down:
                /**
                 * 显示货位下拉列表
                 */
                if (pList != null && pList.size() > 0)
                    showSpinWindow();
                else
                    CustomToast.showToast(mContext, "该货品不存在货位");
                break;
            case R.id.tv_cancle:
                hWDialog.cancel();
                break;
            // Same matching as a scan in the position dialog: an exact name in pList sets the
            // position locally; otherwise precise mode checks and binds it on the server, and
            // normal mode refuses. A null pList is treated as empty.
            case R.id.tv_sure:
                String positionName = et_hw_barcode.getText().toString();
                if (TextUtils.isEmpty(positionName)) {
                    CustomToast.showToast(mContext, "请扫描或者输入货位号");
                    return;
                }
                for (PositionInfo p : pList != null ? pList : new ArrayList<PositionInfo>()) {
                    if (p.getPosition_name().equals(positionName)) {
                        itemGoods.setRecommendpostion(positionName);
                        adapter.notifyDataSetChanged();
                        hWDialog.cancel();
                        return;
                    }
                }
                if(preciseFlag) {
                    getGoodsPosition(positionName);
                }else{
                    CustomToast.showToast(mContext, "该货位不包含该货品");
                    speak(2);
                }
                break;
            case R.id.ll_return_mark:
                showMarkDialog();
                break;
            // The warehouse is fixed once lines are loaded; reset empties the list and allows a
            // change again. The list is fetched from the server only while none is cached.
            case R.id.tv_return_warehouse_name:
                if (mGoodsList.size() > 0) {
                    CustomToast.showToast(mContext, "已加载订单数据，禁止切换仓库！");
                    return;
                }
                if (mWarehouse_infos != null && mWarehouse_infos.size() > 0)
                    showWarehouseSpinWindow();
                else
                    getWarehouseInfo();

                break;
        }
    }

    //备注弹窗
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMarkDialog() {
        // Edits the remark that ReturnGoods sends as newremark. The dialog is built once; OK
        // copies the text to tv_return_mark and empties the editor. The editor is filled from the
        // current remark on each opening.
        if (markUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View hpcxView = getLayoutInflater().inflate(R.layout.dialog_update_mark, null);

            edt_new_mark = (ScanEditText) hpcxView.findViewById(R.id.edt_new_mark);

            hpcxView.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            hpcxView.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String mark = edt_new_mark.getText().toString();
                    tv_return_mark.setText(TextUtils.isEmpty(mark) ? "" : mark);

                    edt_new_mark.setText("");
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });

            builder.setView(hpcxView);
            markUpdateDialog = builder.create();
        }
        boolean isDestroyed = isDestroyed();
        if (!isDestroyed) {
            markUpdateDialog.show();
        }
        if (!TextUtils.isEmpty(tv_return_mark.getText().toString())) {
            edt_new_mark.setText(tv_return_mark.getText().toString());
        }
        // Focus and the soft keyboard are requested 300 ms later on mHandler, after show() has
        // been called.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (edt_new_mark != null) {
                    if (!TextUtils.isEmpty(tv_return_mark.getText().toString())) {
                        edt_new_mark.setSelection(tv_return_mark.getText().toString().length());
                    }
                    edt_new_mark.setFocusable(true);
                    edt_new_mark.setFocusableInTouchMode(true);
                    edt_new_mark.requestFocus();
                    Util.showInput(edt_new_mark);
                }
            }
        }, 300);
    }

    //仓库下拉
    private void showWarehouseSpinWindow() {
        // Shows the cached warehouses under the label. Picking one sets mWarehouseID, which later
        // requests send, and the label text; typing in the popup's edit view filters the list
        // through textWatcher.
        mWarehousePopWindow = new SpinerPopWindow(mContext, true);
        mWarehouseAdapter = new WarehouseAdapter(mContext, mWarehouse_infos);
        mWarehousePopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mWarehousePopWindow.dismiss();
                Warehouse warehouse = mWarehouseAdapter.getList().get(position);
                mWarehouseID = warehouse.getWarehouse_id() + "";
                String warehouse_name = warehouse.getWarehouse_name();
                tv_return_warehouse_name.setText(warehouse_name);
            }
        });
        mWarehousePopWindow.setAdapter(mWarehouseAdapter);
        mWarehousePopWindow.setWidth(tv_return_warehouse_name.getWidth());
        mWarehousePopWindow.showAsDropDown(tv_return_warehouse_name);
        mWarehousePopWindow.getEditView().addTextChangedListener(textWatcher);
    }

    /**
     * Shows the tapped line's positions under the dialog's scan panel. hwAdapter is made once and
     * given the current pList on every call. Picking one sets the line's recommended position
     * locally, writes the line back at itemPosiiton and closes the position dialog.
     */
    private void showSpinWindow() {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                PositionInfo p = pList.get(position);
                itemGoods.setRecommendpostion(p.getPosition_name());
                hwAdapter.setPosition(p.getPosition_name());
                mGoodsList.set(itemPosiiton, itemGoods);
                adapter.notifyDataSetChanged();
                hWDialog.cancel();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);

    }

    /**
     * 获取仓库信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWarehouseInfo() {
        // Fetches the warehouses for the logged-in user with SearchType "1", caches them and opens
        // the picker. Any non-zero error code shows error_info; -2 gets no separate handling here.
        warehousedialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        String userName = PreferenceUtils.getPrefString(mContext, "loginname", "");
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.erp.warehouse.detail");
        map.put("login_name", userName);
        map.put("SearchType", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (warehousedialog != null && warehousedialog.isShowing()) {
                        warehousedialog.cancel();
                    }
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == 0) {
                    String warehouse_details = response.optString("warehouse_details");
                    if (!TextUtils.isEmpty(warehouse_details)) {
                        mWarehouse_infos = JSONArray.parseArray(warehouse_details, Warehouse.class);
                        if (mWarehouse_infos != null && mWarehouse_infos.size() > 0)
                            showWarehouseSpinWindow();
                    }
                } else {
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (warehousedialog != null && warehousedialog.isShowing()) {
                        warehousedialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (warehousedialog != null && warehousedialog.isShowing()) {
                        warehousedialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * 查询货位信息，查询成功后将该货位绑定到当前货品
     *
     * @param positionName 货位号
     */
    private void getGoodsPosition(final String positionName) {
        // Checks the scanned position on the server and binds it only when the reply has error
        // code 0. No progress dialog is shown during this request.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", mWarehouseID);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_hw_barcode);
                int errorCode = response.optInt("error_code");
                if (errorCode == 0) {
                    speak(0);
                    bindGoodsPosition(positionName);
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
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
     * Binds the position to itemGoods on the server by its barcode. On success the position dialog
     * closes and the line shows the new recommended position.
     */
    private void bindGoodsPosition(final String positionName) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.update");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", mWarehouseID);
        map.put("BarCode", itemGoods.getBarcode());
        map.put("OperationType", null);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_hw_barcode);
                int errorCode = response.optInt("error_code");
                if (errorCode == 0) {
                    hWDialog.cancel();
                    itemGoods.setRecommendpostion(positionName);
                    mGoodsList.set(itemPosiiton, itemGoods);
                    adapter.notifyDataSetChanged();
                    speak(sound_type);
                    CustomToast.showToast(mContext, "绑定成功！");
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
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


    /**
     * Filters the warehouse popup as the user types. Names are compared in upper case, so "ab"
     * matches "Main AB". An empty keyword gives back the full cached list.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String keyword = mWarehousePopWindow.getEditView().getText().toString();
            if (TextUtils.isEmpty(keyword)) {
                mWarehouseAdapter.setList(mWarehouse_infos);
            } else {
                // The same buffer is cleared and refilled on each change, and the adapter is given
                // that same list object.
                searcheWarehouseList.clear();
                for (Warehouse mItemBean : mWarehouse_infos) {
                    if (mItemBean.getWarehouse_name().toUpperCase().contains(keyword.toUpperCase())) {

                        searcheWarehouseList.add(mItemBean);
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

    /**
     * Declared after textWatcher, but the watcher reads it only when text changes, after
     * construction.
     */
    private List<Warehouse> searcheWarehouseList = new ArrayList<Warehouse>();

    /**
     * Submits the return. Each line becomes a Goods whose counts are text (2.0 becomes "2.0") and
     * whose id is the logistics number. The content sent is
     * {"comquick":"<value>","goodlist":[...]} with comquick inserted verbatim between quotes.
     * OperationType is "1" for a forced submit and "0" otherwise. Reply codes: 0 resets the
     * screen, 1 asks whether to continue, -2 logs out with message 102, and any other shows
     * error_info.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReturnGoods(final boolean bForcedSubmit) {
        btnFlag = false;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "保存中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.quick.sellback");
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        map.put("WareHouse_ID", mWarehouseID);
        map.put("OperationType", bForcedSubmit == true ? "1" : "0");
        map.put("newremark", tv_return_mark.getText().toString());
        List<Goods> list = new ArrayList<>();
        for (ReturnGoods goods : mGoodsList) {
            Goods returnGoods = new Goods(goods.getGoodsname(), goods.getGoods_count() + "", goods.getDown_count() + "", goods.getGoods_id(), mBarcode1, goods.getSpec_id(), goods.getPrice(), goods.getDiscount_fee());
            // Batch lines send only batches whose count is above 0, so a batch moved to 0 in the
            // count dialog is left out.
            if (goods.getbBatch() == 1 && goods.getInBatchlist().size() > 0) {
                returnGoods.setBatchlist(goods.getInBatchlist());
                List<BatchinfoBean> batchlist = new ArrayList<>();
                for (BatchinfoBean batchinfoBean : goods.getInBatchlist()) {
                    if (batchinfoBean.getBatchCount() > 0)
                        batchlist.add(batchinfoBean);
                }
                returnGoods.setBatchlist(batchlist);
            }

            list.add(returnGoods);
        }
        String goodlist = JSONArray.toJSONString(list);

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"comquick\"");
        builder.append(":");
        builder.append("\"" + comquick + "\",");
        builder.append("\"goodlist\"");
        builder.append(":");

        builder.append(goodlist);
        builder.append("}");
        Logger.d(builder.toString());
        map.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode2);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int errorCode = response.optInt("error_code");

                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 102, dialog);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "退货成功");
                    reset();
                } else if (errorCode == 1) {
                    showOperatedDialog(false);
                } else {
                    clear();
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                boolean isDestroyed = isDestroyed();
                if (!isDestroyed) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clear();
                speak(2);
            }
        });
    }


    /**
     * Payload row for one return line. fastjson's JSONArray.toJSONString reads it through its
     * getters, so the property names become the JSON keys: goods_count carries the returnable
     * quantity and chkcount the checked count.
     */
    private class Goods {
        private String goodsname;
        private String goods_count;
        private String chkcount;
        private String goods_id;
        private String id;
        private String spec_id;
        private String price;
        private String discount_fee;
        private List<BatchinfoBean> batchlist;

        public Goods(String goodsname, String goods_count, String chkcount, String goods_id, String id, String spec_id, String price,
                     String discount_fee) {
            this.goodsname = goodsname;
            this.goods_count = goods_count;
            this.chkcount = chkcount;
            this.goods_id = goods_id;
            this.id = id;
            this.spec_id = spec_id;
            this.price = price;
            this.discount_fee = discount_fee;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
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

        public String getGoods_id() {
            return goods_id;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getSpec_id() {
            return spec_id;
        }

        public void setSpec_id(String spec_id) {
            this.spec_id = spec_id;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getDiscount_fee() {
            return discount_fee;
        }

        public void setDiscount_fee(String discount_fee) {
            this.discount_fee = discount_fee;
        }

        public List<BatchinfoBean> getBatchlist() {
            return batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> batchlist) {
            this.batchlist = batchlist;
        }
    }

    /**
     * Serial numbers scanned for one goods id and spec id pair, kept in sn and joined by commas.
     */
    private class SerialGoods {
        private String goodsid;
        private String specid;
        private String sn;


        public SerialGoods(String goodsid, String specid, String sn) {
            this.goodsid = goodsid;
            this.specid = specid;
            this.sn = sn;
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

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }
    }

    /**
     * Goes back to the logistics-number stage: shows the scan panel, hides the lines, reason,
     * remark and confirm button, and empties the remark, the order lines and the serial records.
     * Called after a successful submit, by the title-bar button and when the operator declines a
     * repeated order.
     */
    private void reset() {
        ll_goods_position_panel.setVisibility(View.VISIBLE);
        ll_goods_barcode_panel.setVisibility(View.GONE);
        et_barcode1.setText("");
        et_barcode1.requestFocus();
        lv_hw_goods.setVisibility(View.GONE);
        ll_return_reason.setVisibility(View.GONE);
        ll_return_mark.setVisibility(View.GONE);
        btn_confirm.setVisibility(View.GONE);
        et_barcode1.setText("");
        et_barcode1.requestFocus();//获取焦点
        tv_return_mark.setText("");
        mGoodsList.clear();
        SerialGoodsList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the main looper so its work can touch views. Message 100 re-runs the order query
     * with the last logistic number in mBarcode1; 101 re-runs the goods lookup.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // Only message numbers with a case below do anything; the handler just passes other
        // numbers to the base class.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 100:
                    //重新获取
                    getReturnOrders();
                    break;
                case 101:
                    getGoodsInfo();
                    break;
                case 200:
                    break;
            }
        }
    };

}

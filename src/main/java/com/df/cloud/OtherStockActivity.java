/*
 * Runs the direct stock-out screen (intent extra stocktype "0") and the direct stock-in screen
 * ("1") over one shared list of scanned rows, mList. A scan either raises the count of a batch row
 * already in the list, locally in verifyBarcode, or asks the server for the goods in getGoodsInfo.
 * Batch goods then pass through BatchSelectDialog or the new-batch screen (request 199) before a
 * row is added. Quantity, serials (request 11), storage position and, for stock-in, supplier and
 * remark are edited through dialogs that act on whichever row was last stored in mSelectGoods or
 * itemGoods, so those fields must be set before the dialog or result handler runs. On confirm,
 * rows with the same goods_id and spec_id are merged into stockgoods entries and posted as one
 * JSON "content" string; a success clears the list.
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
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.CommonAdapter;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.StockAdapter;
import com.df.cloud.adapter.SupplierAdapter;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.CommonInfo;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.bean.SnAndRemarkBean;
import com.df.cloud.bean.SnAndRemarkReqBean;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.bean.SupplierInfo;
import com.df.cloud.bean.Warehouse;
import com.df.cloud.model.Goods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * 直接出入库
 */
public class OtherStockActivity extends BaseActivity implements OnClickListener {
    private Context mContext;
    /**
     * et_barcode is created inside the position dialog and edt_new_mark inside the remark dialog,
     * so both stay null until those dialogs are first shown; et_goodsbarcode is the main scan
     * field.
     */
    private ScanEditText et_barcode, et_goodsbarcode, edt_new_mark;
    private EditText edt_supplier;
    private TextView tv_verify_num, tv_causename, tv_cause, tv_right, tv_warehousenow, tv_car, tv_mark, tv_mark_update, tv_supplier;
    private LinearLayout ll_select_thecause, ll_supplier;
    private Button btn_confirm;
    private ListView lv_cause, lv_goods;
    private SpinerPopWindow mSpinerPopWindow, wSpinerPopWindow;// 仓位弹窗
    /**
     * mLastBarCode starts empty, so the first scan of a session counts as a repeat (sound 0).
     * goods_name, picname and picurl hold the row picked for the picture dialog between the tap
     * and getGoodspic.
     */
    private String mBarCode, mLastBarCode = "", goods_name, picname, picurl;
    private StockAdapter mAdapter;
    private HwAdapter hwAdapter;
    /**
     * mSelectGoods is the row that the quantity dialog, batch dialog, serial screen and
     * onActivityResult change. itemGoods is the row whose storage position is being edited. mGoods
     * is the first goods from the latest lookup.
     */
    private StockInOutGoods mGoods, itemGoods, mSelectGoods;
    private SupplierAdapter sAdapter;
    /**
     * mList is both what the adapter shows and what the confirm methods submit, with new rows
     * inserted at index 0. mGoodsList only holds the parsed result of the latest lookup.
     */
    private List<StockInOutGoods> mGoodsList = new ArrayList<StockInOutGoods>(), mList = new ArrayList<StockInOutGoods>();
    /**
     * After getCause, mCommon refers to the same list object as mOutcause or mIncause depending on
     * stockType, so later changes to the selection flags are seen by the cause adapter.
     */
    private List<CommonInfo> mCause_Infos = new ArrayList<CommonInfo>(), mIncause = new ArrayList<CommonInfo>(),
            mOutcause = new ArrayList<CommonInfo>(), mCommon = new ArrayList<CommonInfo>();
    /**
     * pList holds the positions parsed from itemGoods' positionlist JSON when its position button
     * is tapped. The scan handler, spinner and bind callback all read it later, so it always
     * belongs to the row being edited.
     */
    private List<PositionInfo> pList = new ArrayList<>();
    private CommonAdapter mCommonAdapter;
    /**
     * When preciseFlag is on, stock-out confirm goes through verifyHW, which requires every row to
     * have an out position, and that position is sent. userFzBarcode sends SearchType 1 and, when
     * merging rows, also compares the unit.
     */
    private boolean preciseFlag, userFzBarcode;
    /**
     * Read from the intent and compared with equals throughout, so it must be present; "0" is
     * stock-out and "1" is stock-in, and InitView also passes it to Integer.parseInt.
     */
    public String stockType;
    /**
     * count is the working integer of the quantity dialog, shared with its +/- handlers.
     * sound_type is passed to speak after a successful scan: 0 for a repeat of the last barcode, 1
     * for a new one; errors use 2. itemPosiiton stays -1 until a row's position button is tapped,
     * and bindGoodsPosition indexes mList with it.
     */
    private int count, sound_type, itemPosiiton = -1;
    private View popView;
    private Dialog thisDialog, suppliersDialog, markUpdateDialog;
    private PopupWindow mPopupWindow;
    private ProgressDialog hwBindDialog;
    private Dialog hwDialog;
    private BatchSelectDialog batchSelectDialog;
    private LinearLayout ll_hpcx_barcode_panel;
    private Gson gson;
    /**
     * Bound to the main looper, so the retried requests and the delayed focus runnable posted by
     * showMarkUpdateDialog run on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 100 is the code getGoodsInfo passes to LoginOutUtil.logout. Getting it re-runs the
            // barcode lookup with the current mBarCode, and 98 from getWarehouseInfo reloads the
            // warehouses. Codes 200 and 97 get no handling here.
            if (msg.what == 100) {
                getGoodsInfo();
            } else if (msg.what == 98) {
                getWarehouseInfo();
            }
        }
    };

    /**
     * Reads stockType before initTitle and InitView because both branch on it. mWarehouseID starts
     * from the stored warehouse and may later be changed only through the warehouse popup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_stock);
        mContext = this;
        stockType = getIntent().getStringExtra("stocktype");
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        userFzBarcode = PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false);
        mWarehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        gson = new Gson();
        initTitle();
        InitView();
        String module = "";
        // Any stockType other than "0" or "1" leaves the module name empty when the use count is
        // recorded.
        if (stockType.equals("0")) {
            module = "直接出库";
        } else if (stockType.equals("1")) {
            module = "直接入库";
        }
        Util.setModuleUseNum(module);
    }

    /**
     * Binds the views and installs every listener for the list, scan field, cause row, confirm
     * button and optional warehouse row; the branch on stockType decides which labels and extra
     * rows appear.
     */
    private void InitView() {
        tv_causename = (TextView) findViewById(R.id.tv_causename);
        tv_warehousenow = (TextView) findViewById(R.id.tv_warehousename);
        String warehousenow = PreferenceUtils.getPrefString(mContext, "warehousename", "");
        tv_warehousenow.setText(warehousenow);

        et_goodsbarcode = (ScanEditText) findViewById(R.id.et_goodsbarcode);

        ll_select_thecause = (LinearLayout) findViewById(R.id.ll_cause);
        ll_supplier = (LinearLayout) findViewById(R.id.ll_supplier);
        tv_cause = (TextView) findViewById(R.id.tv_cause);
        btn_confirm = (Button) findViewById(R.id.btn_handin);
        tv_verify_num = (TextView) findViewById(R.id.tv_verify_num);
        tv_supplier = (TextView) findViewById(R.id.tv_supplier);
        //直接入库
        if (stockType.equals("1")) {
            tv_causename.setText("入库原因");
            // The stored "in_cause" is written only after a successful stock-in, so the last cause
            // that was actually submitted is preset here.
            String in_cause = PreferenceUtils.getPrefString(mContext, "in_cause", "");
            tv_cause.setText(in_cause);
            tv_verify_num.setText("入库量：0");
            // The remark and supplier rows, tv_mark and tv_mark_update are set up only in the
            // stock-in branch, so tv_mark stays null on the stock-out screen.
            findViewById(R.id.ll_goods_mark).setVisibility(View.VISIBLE);
            ll_supplier.setVisibility(View.VISIBLE);
            tv_mark = (TextView) findViewById(R.id.tv_mark);
            tv_mark_update = (TextView) findViewById(R.id.tv_mark_update);
            tv_mark_update.setOnClickListener(this);
            ll_supplier.setOnClickListener(this);
        } else {//直接出库
            String out_cause = PreferenceUtils.getPrefString(mContext, "out_cause", "");
            tv_cause.setText(out_cause);
            tv_verify_num.setText("出库量：0");
        }

        lv_goods = (ListView) findViewById(R.id.lv_goods);
        mAdapter = new StockAdapter(mContext, mList);
        lv_goods.setAdapter(mAdapter);
        // The row's position button parses that row's positionlist JSON into pList and remembers
        // the row and its index before opening the position dialog, because the dialog's handlers
        // read those fields rather than parameters.
        mAdapter.setOnItemHwChangeClick(new StockAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                itemPosiiton = position;
                itemGoods = mList.get(position);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });
        // The adapter receives the type as an int, so stockType must be a numeric string here.
        mAdapter.setStockType(Integer.parseInt(stockType));
        // Each scan is filtered and cut by the Util helpers before use. An empty result plays the
        // error sound and clears the field. The listener returns false on every path.
        et_goodsbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_goodsbarcode.getText().toString();
                Util.hideInput(mContext, et_goodsbarcode);
                String filtrationBarcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(filtrationBarcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_goodsbarcode.setText("");
                    speak(2);
                    return false;
                }
                // sound_type is 0 for the first scan or a repeat of the remembered barcode, and 1
                // for a different one. The remembered barcode is the previous scan; a failed
                // lookup clears it.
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
                // The field is cleared after verifyBarcode starts; getGoodsInfo also clears it
                // through clear() before its request.
                verifyBarcode();
                et_goodsbarcode.setText("");
                return false;
            }
        });
        // The causes are fetched from the server only while mCommon is empty; after a successful
        // load the dialog reuses the cached list.
        ll_select_thecause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommon.size() == 0) {
                    getCause();
                } else {
                    showDialogs();
                }

            }
        });
        lv_goods.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StockInOutGoods goods = mList.get(position);
                // For batch goods the manual quantity is assigned to an unlocked batch, so tapping
                // a row is refused when no batch has been scanned yet or when every scanned batch
                // is locked.
                if (goods.getBatchList() != null && goods.getBatchList().size() > 0) {
                    if (goods.getbBatch() == 1) {
                        if (goods.getInBatchList() == null || goods.getInBatchList().size() == 0) {
                            CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
                            speak(2);
                            return;
                        }
                        boolean locking = true;
                        for (BatchinfoBean batch : goods.getInBatchList()) {
                            if (!batch.isBatchLocking()) {
                                locking = false;
                                break;
                            }
                        }
                        if (locking) {
                            CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                            speak(2);
                            return;
                        }
                    }
                }
                // The dialog is seeded from the row's displayed count text, not from the model, so
                // it opens with what the user sees.
                TextView tv_count = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, tv_count);
            }
        });
        mAdapter.setItemPicClick(new StockAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The picture fields are taken from the adapter's list at the tapped position and
                // kept in fields for getGoodspic and its callback.
                picname = mAdapter.getList().get(position).getPicname();
                goods_name = mAdapter.getList().get(position).getGoods_name();
                picurl = mAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
        mAdapter.setItemGoodsSnInputClick(new StockAdapter.ItemGoodsSnInputClick() {
            @Override
            public void setItemGoodsSnInputClick(int position) {
                // mSelectGoods must be set here because the request-11 result is applied to it
                // when the serial screen returns.
                mSelectGoods = mAdapter.getList().get(position);
                SerialNumberGoods serialNumberGoods = new SerialNumberGoods(mSelectGoods.getBarcode(), mSelectGoods.getSpec_id(), mSelectGoods.getGoods_id(), mSelectGoods.getSnBeanList());
                List<SnAndRemarkBean> snBeans = new ArrayList<>();
                // Serials from every row are collected, so the serial screen receives all serials
                // entered in this session, not just the selected row's.
                for (StockInOutGoods goods : mList) {
                    if (goods.getSnBeanList().size() > 0) {
                        snBeans.addAll(goods.getSnBeanList());
                    }
                }
                mAdapter.setSelectPosition(position);
                Intent intent = new Intent(mContext, OtherStockSnDetailActivity.class);
                intent.putExtra("serialGoods", serialNumberGoods);
                intent.putExtra("ActivityMode", "1");
                // The serial screen's type is the reverse of stockType: stock-out sends "2" and
                // stock-in sends "1".
                if (stockType.equals("0")) {//直接出库
                    intent.putExtra("otherStockType", "2");
                } else if (stockType.equals("1")) {//直接入库
                    intent.putExtra("otherStockType", "1");
                }
                intent.putParcelableArrayListExtra("allSerialList", (ArrayList) snBeans);
                startActivityForResult(intent, 11);
            }
        });
        // Confirm rejects an empty list. Stock-out goes through verifyHW only when preciseFlag is
        // on, and stock-in always goes straight to stockInOver.
        btn_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mList.size() < 1) {
                    speak(2);
                    CustomToast.showToast(mContext, "请扫描货品");
                    return;
                }
                if (stockType.equals("0")) {//直接出库
                    if (!preciseFlag) {
                        stockOutOver();
                    } else {
                        verifyHW();
                    }
                } else {//直接入库
                    stockInOver();
                }
            }
        });
        // Warehouse switching is wired only for one specific hard-coded login name. The list is
        // fetched once, and later taps reuse mWarehouse_infos.
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        if (name.equals("sample_account_one")) {
            findViewById(R.id.ll_warehousenow).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWarehouse_infos.size() > 0) {
                        showWareHouseSpinWindow();
                    } else {
                        getWarehouseInfo();
                    }
                }
            });
        }
    }

    /**
     * Sums goodscount over all rows with Util.doubleAdd, without multiplying by num, so the label
     * shows scanned units rather than the submitted quantity. Example: rows with counts 2 and 1.5
     * show 3.5 after Util.removeZero.
     */
    private void setVerifyNum() {
        double totalnum = 0;
        for (StockInOutGoods goods : mList) {
            totalnum = Util.doubleAdd(goods.getGoodscount(), totalnum);
        }
        if (stockType.equals("1")) {
            tv_verify_num.setText("入库量：" + Util.removeZero(totalnum + ""));
        } else {
            tv_verify_num.setText("出库量：" + Util.removeZero(totalnum + ""));
        }
    }

    /**
     * For stock-out, finds the first row whose out position is empty. If there is one, it selects
     * and scrolls to that row instead of submitting; for example, if rows 0 and 2 lack a position,
     * row 0 is shown.
     */
    private void verifyHW() {
        if (stockType.equals("1")) {//直接入库
            stockInOver();
            return;
        }
        boolean flag = true;
        int index = 0;
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.isEmpty(mList.get(i).getOutPosition())) {
                index = i;
                flag = false;
                break;
            }
        }
        if (flag) {
            stockOutOver();
        } else {
            CustomToast.showToast(mContext, "货位不能为空");
            mAdapter.setSelectPosition(index);
            lv_goods.setSelection(index);
            lv_goods.smoothScrollToPosition(index);
        }
    }

    /**
     * Posts a stock-in order. The cause is required. The confirm button stays unclickable until a
     * callback runs, so a second tap cannot send the order twice. isDestroyed needs API 17, hence
     * the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void stockInOver() {
        final String thecause = tv_cause.getText().toString();
        if (thecause.equals("")) {
            speak(2);
            CustomToast.showToast(mContext, "请选择入库原因");
            return;
        }
        btn_confirm.setClickable(false);
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "入库保存中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.stockin.create");
        List<stockgoods> stocks = new ArrayList<>();
        boolean flag = false;
        // flag is reset for each row, and the inner loop looks for an earlier stockgoods entry
        // with the same goods_id and spec_id.
        for (int i = 0; i < mList.size(); i++) {
            flag = false;
            for (Iterator<stockgoods> iterator = stocks.iterator(); iterator.hasNext(); ) {
                stockgoods goods = (stockgoods) iterator.next();
                if (goods.getGoods_id().equals(mList.get(i).getGoods_id()) && goods.getSpec_id().equals(mList.get(i).getSpec_id())) {
                    flag = true;
                    // Merging adds goodscount*num to the entry and appends serials. Example: rows
                    // of one goods and spec with count 2, num 1 and count 3, num 6 give sell_count
                    // 2 + 18 = 20. Batches and position come only from the first row of the group.
                    goods.setSell_count(goods.getSell_count() + mList.get(i).getGoodscount() * mList.get(i).getNum());
                    if (mList.get(i).getSnBeanList().size() > 0) {
                        List<SnAndRemarkReqBean> snList = goods.getSn_infos() == null ? new ArrayList<>() : goods.getSn_infos();
                        snList.addAll(snListToSnReqList(mList.get(i).getSnBeanList()));
                        goods.setSn_infos(snList);
                    }
                    break;
                }
            }
            if (!flag) {
                stockgoods goods = new stockgoods();
                goods.setGoodsName(mList.get(i).getGoods_name());
                goods.setGoods_id(mList.get(i).getGoods_id());
                goods.setSpec_id(mList.get(i).getSpec_id());
                goods.setSell_count((mList.get(i).getGoodscount() * mList.get(i).getNum()));
                goods.setRemark("");
                // Stock-in sends the row's recommended position, which the position dialog or
                // bindGoodsPosition sets.
                goods.setPostion(mList.get(i).getRecommendpostion());
                //组装批次号
                if (mList.get(i).getInBatchList() != null) {
                    List<BatchInfo> batchList = new ArrayList<>();
                    for (BatchinfoBean batchinfoBean : mList.get(i).getInBatchList()) {
                        if (batchinfoBean.getBatchCount() > 0) {
                            batchList.add(new BatchInfo(batchinfoBean.getBatchNo(), batchinfoBean.getProductionDate(), batchinfoBean.getExpirationDate(), batchinfoBean.getBatchCount() + ""));
                        }
                    }
                    goods.setBatch_infos(batchList);
                }
                if (mList.get(i).getSnBeanList().size() > 0) {
                    List<SnAndRemarkReqBean> snList = new ArrayList<>();
                    snList.addAll(snListToSnReqList(mList.get(i).getSnBeanList()));
                    goods.setSn_infos(snList);
                }
                stocks.add(goods);
            }
        }
        // fastjson builds the keys from the getters of stockgoods and leaves out null lists, so
        // renaming a getter changes the request field names.
        String order_infos = JSONArray.toJSONString(stocks);
        String warehousenow = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
        // Stock-in uses mWarehouseID, which the warehouse popup can change. stockOutOver instead
        // reads the stored preference.
        String warehouseId = mWarehouseID + "";
        // 备注为自由输入，按 JSON 字符串转义
        map.put("content", "{\"warehouse_id\":\"" + warehouseId + "\",\"operator_pers\":\"" + PreferenceUtils.getPrefString(mContext, "loginname", "") + "\",\"providerid\":\"" + providerid + "\",\"summary\":\"\",\"operationtype\":\"0\",\"thecause\":\"" + thecause + "\",\"keytype\":\"2\",\"remark\":" + JSONObject.quote(tv_mark.getText().toString()) + ",\"order_infos\":" + order_infos + "}");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                btn_confirm.setClickable(true);
                // A response that arrives after the activity is destroyed skips cancelling the
                // dialog.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                int error_code = response.optInt("error_code");
                // Error code -2 hands off to LoginOutUtil with code 200, which mHandler does not
                // act on, so the order is not resent automatically.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    // On success the rows and total are reset and the cause is stored under
                    // "in_cause" for the next session. The remark text and the chosen supplier are
                    // kept.
                    mList.clear();
                    mAdapter.notifyDataSetChanged();
                    PreferenceUtils.setPrefString(mContext, "in_cause", thecause);
                    speak(0);
                    CustomToast.showToast(mContext, "直接入库成功");
                    tv_verify_num.setText("入库量：0");
                } else {
                    String error_info = response.optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                btn_confirm.setClickable(true);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                btn_confirm.setClickable(true);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * Converts each entered serial into the request form, keeping only its serial and remark, and
     * returns a new list in the same order.
     */
    private List<SnAndRemarkReqBean> snListToSnReqList(List<SnAndRemarkBean> snListString) {
        List<SnAndRemarkReqBean> snAndRemarkBeans = new ArrayList<>();
        for (SnAndRemarkBean snAndRemarkBean : snListString) {
            snAndRemarkBeans.add(new SnAndRemarkReqBean(snAndRemarkBean.getSn(), snAndRemarkBean.getRemark()));
        }
        return snAndRemarkBeans;
    }

    /**
     * A row that already has a picture URL is shown at once in mode 2. Otherwise the picture is
     * queried by picname, and on success the server returns the URL in error_info, which is shown
     * in mode 1.
     */
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // picflag is 2 for one specific hard-coded login name and 1 for every other account.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_account_two")) {
            map.put("picflag", 2 + "");
        } else {
            map.put("picflag", 1 + "");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Error code -2 hands off to LoginOutUtil with code 200, which mHandler does
                    // not act on, so the picture query is not repeated.
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    String picturl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picturl, goods_name, 1);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * Posts a stock-out order with the same grouping as stockInOver. It differs in sending the out
     * position only when preciseFlag is on and the batches as whole BatchinfoBean objects under
     * batchlist. The content carries no supplier or remark.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void stockOutOver() {
        final String thecause = tv_cause.getText().toString();
        if (thecause.equals("")) {
            speak(2);
            CustomToast.showToast(mContext, "请选择出库原因");
            return;
        }
        btn_confirm.setClickable(false);
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "出库保存中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.stockout.create");
        List<stockgoods> stocks = new ArrayList<>();
        boolean flag = false;
        for (int i = 0; i < mList.size(); i++) {
            flag = false;
            for (Iterator<stockgoods> iterator = stocks.iterator(); iterator.hasNext(); ) {
                stockgoods goods = (stockgoods) iterator.next();
                if (goods.getGoods_id().equals(mList.get(i).getGoods_id()) && goods.getSpec_id().equals(mList.get(i).getSpec_id())) {
                    flag = true;
                    goods.setSell_count(goods.getSell_count() + mList.get(i).getGoodscount() * mList.get(i).getNum());
                    if (mList.get(i).getSnBeanList().size() > 0) {
                        List<SnAndRemarkReqBean> snList = goods.getSn_infos() == null ? new ArrayList<>() : goods.getSn_infos();
                        snList.addAll(snListToSnReqList(mList.get(i).getSnBeanList()));
                        goods.setSn_infos(snList);
                    }
                    break;
                }
            }
            if (!flag) {
                stockgoods goods = new stockgoods();
                goods.setGoodsName(mList.get(i).getGoods_name());
                goods.setGoods_id(mList.get(i).getGoods_id());
                goods.setSpec_id(mList.get(i).getSpec_id());
                goods.setSell_count((mList.get(i).getGoodscount() * mList.get(i).getNum()));
                goods.setRemark("");
                // With preciseFlag off, the position is left null and fastjson omits it from the
                // entry.
                if (preciseFlag) {
                    goods.setPostion(mList.get(i).getOutPosition());
                }
                if (mList.get(i).getSnBeanList().size() > 0) {
                    List<SnAndRemarkReqBean> snList = new ArrayList<>();
                    snList.addAll(snListToSnReqList(mList.get(i).getSnBeanList()));
                    goods.setSn_infos(snList);
                }
                // Batches with count zero are skipped, so a batch that was selected but never
                // counted is not sent.
                if (mList.get(i).getInBatchList() != null) {
                    List<BatchinfoBean> batchList = new ArrayList<>();
                    for (BatchinfoBean batchinfoBean : mList.get(i).getInBatchList()) {
                        if (batchinfoBean.getBatchCount() > 0) {
                            batchList.add(batchinfoBean);
                        }
                    }
                    goods.setBatchlist(batchList);
                }
                stocks.add(goods);
            }
        }
        String order_infos = JSONArray.toJSONString(stocks);
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // The warehouse here is the stored preference, so a warehouse chosen in the popup affects
        // lookups and stock-in but not this request.
        builder.append("\"warehouse_id\"").append(":").append("\"").append(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "").append("\",");
        builder.append("\"operator_pers\"").append(":").append("\"").append(PreferenceUtils.getPrefString(mContext, "loginname", "")).append("\",");
        builder.append("\"operationtype\"").append(":").append("\"").append(0 + "").append("\",");
        builder.append("\"thecause\"").append(":").append("\"").append(thecause).append("\",");
        builder.append("\"keytype\"").append(":").append("\"").append(2 + "").append("\",");
        builder.append("\"order_infos\"").append(":").append(order_infos);
        builder.append("}");
        Logger.d(builder.toString());
        map.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                btn_confirm.setClickable(true);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // Error code -2 hands off to LoginOutUtil with code 200, which mHandler does not
                // act on, so the order is not resent automatically.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    mList.clear();
                    mAdapter.notifyDataSetChanged();
                    // On success the cause is stored under "out_cause" so the next session presets
                    // it; this key is separate from the "outcause" key that marks the choice in
                    // the cause list.
                    PreferenceUtils.setPrefString(mContext, "out_cause", thecause);
                    CustomToast.showToast(mContext, "直接出库成功");
                    tv_verify_num.setText("出库量：0");
                    speak(0);
                } else {
                    String error_info = response.optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                btn_confirm.setClickable(true);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                btn_confirm.setClickable(true);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * 直接出入库原因
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getCause() {
        // Loads every cause and splits them by listtype: "7" goes to stock-out and "8" to
        // stock-in. Each CommonInfo is rebuilt so that its listtype becomes a selected flag, "1"
        // for the stored last choice and "0" for the rest. The list for the current stockType is
        // then shown in the cause dialog.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.thecause.query");
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "查询中...", true);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Error code -2 hands off to LoginOutUtil with code 200, which mHandler does
                    // not act on, so the cause list is not reloaded automatically.
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    mCause_Infos.clear();
                    mCommon.clear();
                    mOutcause.clear();
                    mIncause.clear();
                    String causes = response.optString("causes");
                    if (!TextUtils.isEmpty(causes)) {
                        mCause_Infos = JSONArray.parseArray(causes, CommonInfo.class);
                        String outcause = PreferenceUtils.getPrefString(mContext, "outcause", "");//出库原因
                        String incause = PreferenceUtils.getPrefString(mContext, "incause", "");//入库原因
                        mOutcause.clear();
                        mIncause.clear();
                        for (int i = 0; i < mCause_Infos.size(); i++) {
                            if (mCause_Infos.get(i).getListtype().equals("7")) {//出库
                                CommonInfo info;
                                if (mCause_Infos.get(i).getListvalue().equals(outcause)) {
                                    info = new CommonInfo("1", mCause_Infos.get(i).getListvalue());
                                } else {
                                    info = new CommonInfo("0", mCause_Infos.get(i).getListvalue());
                                }
                                mOutcause.add(info);
                            } else if (mCause_Infos.get(i).getListtype().equals("8")) {//入库
                                CommonInfo info;
                                if (mCause_Infos.get(i).getListvalue().equals(incause)) {
                                    info = new CommonInfo("1", mCause_Infos.get(i).getListvalue());
                                } else {
                                    info = new CommonInfo("0", mCause_Infos.get(i).getListvalue());
                                }
                                mIncause.add(info);
                            }
                        }
                        // mCommon is pointed at the typed list rather than copied, and a new
                        // adapter is made over it before showDialogs runs.
                        if (stockType.equals("0")) {//直接出库
                            mCommon = mOutcause;
                        } else if (stockType.equals("1")) {//直接入库
                            mCommon = mIncause;
                        }
                        mCommonAdapter = new CommonAdapter(mContext, mCommon);
                        showDialogs();
                    } else {
                        CustomToast.showToast(mContext, "暂无出库原因");
                        speak(2);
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

    /**
     * 弹出出入库原因
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showDialogs() {
        // The dialog and its list view are built only once and keep the adapter that existed at
        // that time. The item listener is set again on every call.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.dialog_commonlist, null);
            builder.setView(v);
            lv_cause = (ListView) v.findViewById(R.id.lv_operator);
            thisDialog = builder.create();
            lv_cause.setAdapter(mCommonAdapter);
        }
        if (!isDestroyed()) {
            thisDialog.show();
        }
        lv_cause.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a cause clears the flag on every entry, sets "1" on the chosen one,
                // shows it, and saves it under "outcause" or "incause" so getCause can mark it
                // next time.
                CommonInfo myInfos = mCommon.get(position);
                for (CommonInfo infos : mCommon) {
                    infos.setListtype("0");
                }
                myInfos.setListtype("1");
                if (stockType.equals("0")) {//直接出库
                    PreferenceUtils.setPrefString(mContext, "outcause", myInfos.getListvalue());
                    tv_cause.setText(myInfos.getListvalue());
                } else if (stockType.equals("1")) {//直接入库
                    PreferenceUtils.setPrefString(mContext, "incause", myInfos.getListvalue());//记录选择后的入库原因
                    tv_cause.setText(myInfos.getListvalue());
                }

                mCommonAdapter.notifyDataSetChanged();
                thisDialog.cancel();
            }
        });
    }

    /**
     * Opens a quantity dialog for row position. The start value comes from the row's count text
     * and is cut to an int, so "2.5" starts the counter at 2. OK validates the number, checks the
     * serial and batch rules, and then writes the count to the row.
     */
    private void showDialog(final int position, final TextView count_tv) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();

        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText in this AlertDialog bring up the soft
        // keyboard.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String count = count_tv.getText().toString().trim();

        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(count);
        if (TextUtils.isEmpty(count) || "0".equals(count)) {
            this.count = 0;
        } else {
            this.count = (int) Double.parseDouble(count);
        }
        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is read first so that "+" continues from a manual entry; for
                // example, typing 7 and then tapping "+" gives 8. Text that is not numeric keeps
                // the previous counter.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    OtherStockActivity.this.count = (int) Double.parseDouble(typed);
                }
                OtherStockActivity.this.count++;
                et_count.setText(OtherStockActivity.this.count + "");
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    OtherStockActivity.this.count = (int) Double.parseDouble(typed);
                }
                // "-" stops at 0, so the counter never goes negative.
                if (OtherStockActivity.this.count > 0) {
                    OtherStockActivity.this.count--;
                    et_count.setText(OtherStockActivity.this.count + "");
                    et_count.setSelection(et_count.length());
                }
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String count_str = et_count.getText().toString().trim();
                if (!TextUtils.isEmpty(count_str) && Util.isNumeric(count_str)) {
                    if (mList.size() < 1) {
                        dlg.cancel();
                        return;
                    }
                    mSelectGoods = mList.get(position);
                    float count = Float.parseFloat(count_str);
                    // For serial goods (bSN "1"), the quantity may not be lower than the number of
                    // serials already entered, for example 2 when 3 serials exist.
                    if ("1".equals(mSelectGoods.getbSN()) && count < mSelectGoods.getSnBeanList().size()) {//序列号货品
                        CustomToast.showToast(mContext, "数量不可小于已录序列号数量！");
                        speak(2);
                        return;
                    }
                    /** 根据数量判断批号 **/
                    StockInOutGoods bgoods = mSelectGoods;
                    // With more than one batch, the sum of the locked batches' counts is fixed,
                    // and the rest goes to the last unlocked batch found. Example: locked batches
                    // of 3 and 2 with an entered 10 leave 5 for the unlocked batch; entering 4 is
                    // refused because 4 is less than 5.
                    if ((bgoods.getBatchList() != null && bgoods.getBatchList().size() > 1)) {
                        double lockcount = 0;
                        BatchinfoBean selectBatch = null;
                        for (BatchinfoBean infoBean : bgoods.getInBatchList()) {
                            if (!infoBean.isBatchLocking()) {
                                selectBatch = infoBean;
                                continue;
                            }
                            lockcount = Util.doubleAdd(lockcount, infoBean.getBatchCount());
                        }
                        if (lockcount > Double.parseDouble(count_str)) {
                            CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                            speak(2);
                            return;
                        }
                        if (selectBatch != null) {
                            selectBatch.setBatchCount(Util.sub(Double.parseDouble(count_str), lockcount));
                        }
                    }
                    // With exactly one batch, the first entered batch takes the whole amount; the
                    // row-tap check has made sure such a batch exists.
                    if ((bgoods.getBatchList() != null && bgoods.getBatchList().size() == 1)) {
                        bgoods.getInBatchList().get(0).setBatchCount(Double.valueOf(count_str));
                    }
                    mSelectGoods.setGoodscount(count);
                    mAdapter.notifyDataSetChanged();
                    setVerifyNum();
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                }
            }
        });
        Button btn_cancle = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * 直接出入库
     */
    private void verifyBarcode() {
        StockInOutGoods selectGoods = null;
        if (mList.size() > 0) {
            for (StockInOutGoods goods : mList) {
                if (goods.getBarcode().equalsIgnoreCase(mBarCode) && goods.getbBatch() == 1) {
                    selectGoods = goods;
                    break;
                }
            }
        }
        if (selectGoods != null) {
            mSelectGoods = selectGoods;
            List<BatchinfoBean> list = mSelectGoods.getInBatchList() == null ? new ArrayList<>() : mSelectGoods.getInBatchList();
            for (BatchinfoBean bean : list) {
                if (!bean.isBatchLocking()) {
                    bean.setBatchCount(bean.getBatchCount() + 1);
                    mSelectGoods.setGoodscount(mSelectGoods.getGoodscount() + 1);
                    mAdapter.setSelectPosition(getGoodsPosition());
                    setVerifyNum();
                    speak(sound_type);
                    return;
                }
            }
            showBatchSelectDialog();
        } else {
            getGoodsInfo();
        }
    }

    /**
     * 根据条码获取货品信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        clear();
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.positiongoods.list");
        map.put("WareHouse_ID", mWarehouseID + "");
        map.put("BarCode", mBarCode);
        if (userFzBarcode) {
            map.put("SearchType", "1");
        } else {
            map.put("SearchType", "0");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    String goods_list = response.optString("goods_list");
                    mGoodsList = JSONArray.parseArray(goods_list, StockInOutGoods.class);
                    if (mGoodsList != null && mGoodsList.size() > 0) {
                        mGoods = mGoodsList.get(0);
                        //由批次来确定入库数量
                        if (mGoods.getbBatch() == 1) {
                            mSelectGoods = mGoods;
                            if (mSelectGoods.getBatchList() == null) {
                                mSelectGoods.setBatchList(new ArrayList<BatchinfoBean>());
                            }
                            //直接出库的情况下
                            if (stockType.equals("0")) {
                                List<BatchinfoBean> list = new ArrayList<>();
                                for (BatchinfoBean bean : mGoods.getBatchList()) {
                                    if (Util.StringToDouble(bean.getBatchStock()) <= 0) {
                                        list.add(bean);
                                    }
                                }
                                if (list.size() > 0) {
                                    mGoods.getBatchList().removeAll(list);
                                }
                            }
                            showBatchSelectDialog();
                            return;
                        } else if (!userFzBarcode) {
                            //如果找到，若没有开启辅助条码设置就增加一个设置一个数量
                            mGoods.setNum(1);
                        }
                        String isFirstGoods = "1";
                        int index = -1;
                        for (int i = 0; i < mList.size(); i++) {
                            if (mList.get(i).getGoods_id().equals(mGoods.getGoods_id()) && mList.get(i).getSpec_id().equals(mGoods.getSpec_id())) {
                                isFirstGoods = "0";
                                index = i;
                                break;
                            }
                        }
                        // isFirstGoods is "1" only when no row has the same goods_id and spec_id.
                        if (isFirstGoods.equals("1")) {
                            speak(sound_type);
                            mGoods.setIsfirstgoods(isFirstGoods);
                            mGoods.setGoodscount(1);
                            mList.add(0, mGoods);
                            mAdapter.setSelectPosition(0);
                            setVerifyNum();
                        } else {
                            // In auxiliary-barcode mode a row must also have the same unit to be
                            // raised; the same goods in a different unit gets its own new row at
                            // the top.
                            if (userFzBarcode) {
                                for (int i = 0; i < mList.size(); i++) {
                                    if (mList.get(i).getGoods_id().equals(mGoods.getGoods_id()) && mList.get(i).getSpec_id().equals(mGoods.getSpec_id()) && mList.get(i).getUnit().equals(mGoods.getUnit())) {
                                        mList.get(i).setGoodscount(mList.get(i).getGoodscount() + 1);
                                        mAdapter.setSelectPosition(i);
                                        lv_goods.smoothScrollToPosition(i);
                                        setVerifyNum();
                                        speak(sound_type);
                                        return;
                                    }
                                }
                                mGoods.setGoodscount(1);
                                mList.add(0, mGoods);
                                mAdapter.setSelectPosition(0);
                                setVerifyNum();
                                speak(sound_type);
                            } else {
                                if (index > -1) {
                                    mList.get(index).setGoodscount(mList.get(index).getGoodscount() + 1);
                                    mAdapter.setSelectPosition(index);
                                    lv_goods.smoothScrollToPosition(index);
                                    setVerifyNum();
                                    speak(sound_type);
                                }
                            }
                        }
                    }
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    mLastBarCode = "";
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                mLastBarCode = "";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                mLastBarCode = "";
            }
        });
    }

    /**
     * 获取选择货品的位置
     */
    private int getGoodsPosition() {
        // Returns the index of the first row whose goods_id and spec_id equal mSelectGoods',
        // compared without case, or -1 when none does; callers use -1 to decide whether to insert
        // the row.
        int index = -1;
        for (StockInOutGoods goods : mList) {
            if (goods.getGoods_id().equalsIgnoreCase(mSelectGoods.getGoods_id()) && goods.getSpec_id().equalsIgnoreCase(mSelectGoods.getSpec_id())) {
                index = mList.indexOf(goods);
                break;
            }
        }
        return index;
    }

    //清空数据
    public void clear() {
        // Empties the scan field and gives it focus so the next scan lands there.
        et_goodsbarcode.setText("");
        et_goodsbarcode.requestFocus();
    }

    private void initTitle() {
        TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        // The overflow button, with reset and settings, is shown only on the stock-in screen.
        if (stockType.equals("0")) {//直接出库
            tv_title.setText("直接出库");
            tv_right.setVisibility(View.GONE);
        } else if (stockType.equals("1")) {//直接入库
            tv_title.setText("直接入库");
            tv_right.setVisibility(View.VISIBLE);
        }
        // 顶部返回键的点击监听
        btn_left.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The title back button sends a synthetic BACK key event with repeat count 0, so
                // it takes the same exit-confirmation path as the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                OtherStockActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        // The overflow button text is three bullet characters separated by spaces.
        tv_right.setText("\u2022 \u2022 \u2022");
        tv_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
    }

    /**
     * 后退事件检测
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按的是后退键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // A non-empty list asks before leaving, so scanned rows are not lost by accident. A
            // held key, whose repeat count is above 0, falls through to the default handling.
            if (mAdapter.getList().size() != 0) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出对话框
     */
    private void showExitDialog() {
        // The message names stock-out for "0" and stock-in for any other type. OK finishes the
        // activity and cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String mess = "";
        if (stockType.equals("0")) {//直接出库
            mess = "当前正在出库中，请确认是否退出";
        } else {//直接入库
            mess = "当前正在入库中，请确认是否退出";
        }
        builder.setMessage(mess);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * 弹出下拉框
     */
    private void popUpMyOverflow() {
        // Places the menu below the title bar. Its y offset is the top of the visible frame (the
        // status bar height) plus the height of the overflow button; for example, 48 + 56 gives
        // 104 px.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int popY = statusBarHeight + tv_right.getHeight();
        // The popup is inflated once. Its two rows route to onClick in this class: ll_sort,
        // labelled "配置", opens settings, and ll_picking_car, labelled "重置", clears the list.
        if (mPopupWindow == null) {
            popView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            popView.findViewById(R.id.ll_sort).setOnClickListener(this);
            popView.findViewById(R.id.ll_picking_car).setOnClickListener(this);
            tv_car = (TextView) popView.findViewById(R.id.tv_car);
            TextView tv_sort = (TextView) popView.findViewById(R.id.tv_sort);
            popView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            popView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            tv_sort.setText("配置");
            tv_car.setText("重置");
        }
        // The reset row is offered only while there are rows to clear.
        if (mList.size() > 0) {
            popView.findViewById(R.id.ll_picking_car).setVisibility(View.VISIBLE);
        } else {
            popView.findViewById(R.id.ll_picking_car).setVisibility(View.GONE);
        }
        mPopupWindow.showAtLocation(tv_right, Gravity.TOP | Gravity.RIGHT, 0, popY);
    }

    //修改货位弹窗
    private void showUpdatePosition() {
        // The dialog is built once, and its handlers read itemGoods and pList when they run, so
        // the row chosen when it is later reopened is the one edited.
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            ll_hpcx_barcode_panel = (LinearLayout) v.findViewById(R.id.ll_hpcx_barcode_panel);
            et_barcode = (ScanEditText) v.findViewById(R.id.et_barcode);
            v.findViewById(R.id.tv_cancle).setOnClickListener(this);
            v.findViewById(R.id.tv_sure).setOnClickListener(this);
            v.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String positionName = et_barcode.getText().toString();
                    et_barcode.setText("");
                    if (!TextUtils.isEmpty(positionName)) {
                        // On stock-out, a scanned position must be one of the row's positions and
                        // hold at least goodscount*num; for example, a count of 3 with num 2 needs
                        // a stock of 6 or more.
                        if (stockType.equals("0")) {
                            if (pList != null && pList.size() > 0) {
                                for (PositionInfo info : pList) {
                                    if (info.getPosition_name().equals(positionName) && Float.parseFloat(info.getStock()) >= itemGoods.getGoodscount() * itemGoods.getNum()) {
                                        itemGoods.setOutPosition(positionName);
                                        mAdapter.notifyDataSetChanged();
                                        hwDialog.cancel();
                                        return false;
                                    }
                                }
                            }
                            speak(2);
                            CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                        } else {
                            if (pList != null && pList.size() > 0) {
                                for (PositionInfo info : pList) {
                                    if (info.getPosition_name().equals(positionName)) {
                                        itemGoods.setRecommendpostion(positionName);
                                        mAdapter.notifyDataSetChanged();
                                        hwDialog.cancel();
                                        return false;
                                    }
                                }
                            }
                            getGoodsPosition(positionName);
                        }
                    }
                    return false;
                }
            });
            builder.setView(v);
            hwDialog = builder.create();
        }
        hwDialog.show();
    }

    private void showBatchSelectDialog() {
        // Created once with the batch list of the current mSelectGoods. Later calls only swap in
        // the new goods' batch list, so the listeners must keep reading mSelectGoods at click
        // time.
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchList(), this);
            batchSelectDialog.initPope();
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean bean) {
                    //扫描批号确认入库数量
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchList()) {
                        if (bean.equals(batchinfoBean)) {
                            batchinfoBean.setBatchLocking(false);
                            speak(sound_type);
                            mSelectGoods.setGoodscount(mSelectGoods.getGoodscount() + 1);
                            batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), 1));
                        } else {
                            batchinfoBean.setBatchLocking(true);
                        }
                    }
                    // The picked batch joins the in-batch list only once. The in-batch list is
                    // what the row tap checks and what submit sends.
                    if (mSelectGoods.getInBatchList() == null || !mSelectGoods.getInBatchList().contains(bean)) {
                        List<BatchinfoBean> list = mSelectGoods.getInBatchList() == null ? new ArrayList<>() : mSelectGoods.getInBatchList();
                        list.add(bean);
                        mSelectGoods.setInBatchList(list);
                    }
                    // A goods that is not yet in mList is inserted at the top; otherwise the
                    // existing row is selected and scrolled to.
                    if (getGoodsPosition() < 0) {
                        mList.add(0, mSelectGoods);
                        mAdapter.setSelectPosition(0);
                        lv_goods.smoothScrollToPosition(0);
                    } else {
                        mAdapter.setSelectPosition(getGoodsPosition());
                        lv_goods.smoothScrollToPosition(getGoodsPosition());
                    }
                    setVerifyNum();
                    speak(sound_type);
                }
            });
            // Opens the new-batch screen for the current goods with request 199; onActivityResult
            // adds or increments the returned batch.
            batchSelectDialog.getAddBatchView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                    intent.putExtra("goodsId", mSelectGoods.getGoods_id());
                    intent.putExtra("specId", mSelectGoods.getSpec_id());
                    intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                    intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                    intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife());
                    startActivityForResult(intent, 199);
                    batchSelectDialog.cancleDialog();
                }
            });
            // Creating a new batch is hidden on stock-out, so only existing batches can be issued.
            if (stockType.equals("0")) {//直接出库
                batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
            }
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchList());
        }
        batchSelectDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Shared click handler for the overflow menu rows, the position dialog buttons, the
        // supplier row and the remark edit link.
        switch (v.getId()) {
            case R.id.iv_pull_down:
                setPosition();
                break;
            case R.id.ll_picking_car:
                // Reset empties the rows, the total and the remark; tv_mark is set only on the
                // stock-in screen, where the overflow menu is shown.
                mList.clear();
                mAdapter.notifyDataSetChanged();
                setVerifyNum();
                tv_mark.setText("");
                mPopupWindow.dismiss();
                break;
            case R.id.ll_sort:
                // Request 99 only refreshes the list when the settings screen returns OK.
                startActivityForResult(new Intent(mContext, OtherStockInSettingActivity.class), 99);
                mPopupWindow.dismiss();
                break;
            case R.id.tv_cancle:
                hwDialog.cancel();
                break;
            case R.id.tv_sure:
                // The OK button applies the typed position with the same rules as the position
                // scan handler, and an empty entry is refused.
                String positionName = et_barcode.getText().toString();
                et_barcode.setText("");
                if (TextUtils.isEmpty(positionName)) {
                    CustomToast.showToast(mContext, "货位不能为空");
                    return;
                }
                if (stockType.equals("0")) {
                    if (pList != null && pList.size() > 0) {
                        for (PositionInfo info : pList) {
                            if (info.getPosition_name().equals(positionName) && Float.parseFloat(info.getStock()) >= itemGoods.getGoodscount() * itemGoods.getNum()) {
                                itemGoods.setOutPosition(positionName);
                                mAdapter.notifyDataSetChanged();
                                hwDialog.cancel();
                                return;
                            }
                        }
                    }
                    speak(2);
                    CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                } else {
                    if (pList != null && pList.size() > 0) {
                        for (PositionInfo info : pList) {
                            if (info.getPosition_name().equals(positionName)) {
                                itemGoods.setRecommendpostion(positionName);
                                mAdapter.notifyDataSetChanged();
                                hwDialog.cancel();
                                return;
                            }
                        }
                    }
                    getGoodsPosition(positionName);
                }
                break;
            case R.id.ll_supplier:
                // Once suppliers are loaded, the filter is cleared and the cached dialog is
                // reopened. Clearing the text fires the watcher, which restores the full list.
                if (sAdapter != null && sAdapter.getList().size() > 0) {
                    edt_supplier.setText("");
                    suppliersDialog.show();
                } else {
                    getSupplierInfo();
                }
                break;
            case R.id.tv_mark_update:
                showMarkUpdateDialog();
                break;
        }
    }


    /**
     * Starts from the stored warehouse in onCreate and changes only through the warehouse popup.
     * getGoodsInfo and stockInOver send it.
     */
    private int mWarehouseID = 0;

    //供应商信息
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSupplierInfo() {
        // Fetches the suppliers, drops those whose bBlockUp is "True", and opens the supplier
        // dialog. An empty provider list shows nothing.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.providerList.query");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Error code -2 hands off to LoginOutUtil with code 97, which mHandler does
                    // not act on.
                    LoginOutUtil.logout(mContext, mHandler, 97, dialog);
                } else if (error_code == 0) {
                    String str = response.optString("provider_info_list");
                    if (!TextUtils.isEmpty(str)) {
                        supplierInfos = JSONArray.parseArray(str, SupplierInfo.class);
                        List<SupplierInfo> infos = new ArrayList<>();
                        for (SupplierInfo supplierInfo : supplierInfos) {
                            if (supplierInfo.getbBlockUp().equals("True")) {
                                infos.add(supplierInfo);
                            }
                        }
                        if (infos.size() > 0) {
                            supplierInfos.removeAll(infos);
                        }
                        showMyDialog();
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog() {
        // Built once over supplierInfos. A tap reads from the adapter's current list, so the
        // position matches the filtered list on screen, and it sets providerid for stock-in.
        if (suppliersDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.dialog_suppliers, null);
            builder.setView(v);
            ListView lv_pick = (ListView) v.findViewById(R.id.lv_pick);
            edt_supplier = (EditText) v.findViewById(R.id.edt_supplier);
            lv_pick.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    providerid = sAdapter.getList().get(position).getProvider_id();
                    tv_supplier.setText(sAdapter.getList().get(position).getProvider_name());
                    sAdapter.setSelectSupplier(sAdapter.getList().get(position).getProvider_name());
                    suppliersDialog.cancel();
                }
            });
            suppliersDialog = builder.create();
            sAdapter = new SupplierAdapter(mContext, supplierInfos);
            lv_pick.setAdapter(sAdapter);
            edt_supplier.addTextChangedListener(textWatcher);
        }
        if (!isDestroyed()) {
            suppliersDialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMarkUpdateDialog() {
        // Built once. OK copies the typed text into tv_mark, which stockInOver sends as the
        // remark. Cancel leaves tv_mark unchanged.
        if (markUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.dialog_update_mark, null);
            edt_new_mark = (ScanEditText) v.findViewById(R.id.edt_new_mark);
            v.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            v.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String new_Mark = edt_new_mark.getText().toString();
                    tv_mark.setText(TextUtils.isEmpty(new_Mark) ? "" : new_Mark);
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            builder.setView(v);
            markUpdateDialog = builder.create();
        }
        if (!isDestroyed()) {
            markUpdateDialog.show();
        }
        // The edit field is prefilled only when a remark exists; an empty remark leaves whatever
        // was last typed in the field.
        if (!TextUtils.isEmpty(tv_mark.getText().toString())) {
            edt_new_mark.setText(tv_mark.getText().toString());
        }
        // Focus and the keyboard are requested 300 ms later on mHandler, after the dialog window
        // is showing. The cursor is moved to the end of any existing text.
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


    /**
     * 搜索供应商
     */
    private List<SupplierInfo> searchSupplierInfos = new ArrayList<>(), supplierInfos = new ArrayList<>();
    /**
     * Sent as providerid in the stock-in content; it is empty until a supplier is picked.
     */
    private String providerid = "";
    /**
     * Filters suppliers by a substring match that ignores case, so "ab" matches "LAB Co".
     * searchSupplierInfos is reused and refilled on each change, and an empty query restores the
     * full list.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String storeStr = edt_supplier.getText().toString();
            if (TextUtils.isEmpty(storeStr)) {
                sAdapter.setList(supplierInfos);
            } else {
                searchSupplierInfos.clear();
                for (SupplierInfo myInfos : supplierInfos) {
                    if (myInfos.getProvider_name().toUpperCase().contains(storeStr.toUpperCase())) {
                        searchSupplierInfos.add(myInfos);
                    }
                }
                sAdapter.setList(searchSupplierInfos);
            }
            sAdapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 仓位
     */
    private void showSpinWindow() {
        // A new spinner is made on each call, while hwAdapter is created once and given the
        // current pList each time.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PositionInfo info = pList.get(position);
                // On stock-out, a position with empty stock or less stock than goodscount*num is
                // refused and the spinner stays open. On stock-in, any listed position becomes the
                // recommended position.
                if (stockType.equals("0")) {// 直接出库
                    if (TextUtils.isEmpty(info.getStock())
                            || Float.parseFloat(info.getStock()) < itemGoods.getGoodscount()
                            * itemGoods.getNum()) {
                        CustomToast.showToast(mContext, "该货位库存不足");
                        return;
                    }
                    itemGoods.setOutPosition(info.getPosition_name());
                } else {
                    itemGoods.setRecommendpostion(info.getPosition_name());
                }
                mSpinerPopWindow.dismiss();
                // A valid choice closes both the spinner and the position dialog and marks the
                // chosen name in the adapter.
                hwDialog.cancel();
                hwAdapter.setPosition(info.getPosition_name());
                mAdapter.notifyDataSetChanged();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        // The dropdown is sized to the position dialog's input panel and anchored under it.
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    // 显示货位
    private void setPosition() {
        // Nothing happens when the row has no positionlist text; a parsed list that is empty shows
        // a message instead of the spinner.
        if (!TextUtils.isEmpty(itemGoods.getPositionlist())) {
            if (pList != null && pList.size() > 0) {
                showSpinWindow();
            } else {
                CustomToast.showToast(mContext, "该货品不存在货位");
            }
        }
    }

    /**
     * 获取货品位置
     */
    private void getGoodsPosition(final String positionName) {
        // Looks up a typed position in the stored warehouse, then binds it using the first
        // result's status. A status of 0 becomes operation type 1, or 2 for one specific
        // hard-coded login name, and any other status is sent as it is.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    String goods_list = response.optString("goods_list");
                    if (!TextUtils.isEmpty(goods_list)) {
                        List<Goods> goods = JSONArray.parseArray(goods_list, Goods.class);
                        // An empty or unparsable goods list ends the lookup silently, with no
                        // sound or message.
                        if (goods == null || goods.isEmpty()) {
                            return;
                        }
                        int curstatus = goods.get(0).getCurstatus();//货位状态
                        int type = 1;
                        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_account_three")) {
                            type = 2;
                        }
                        bindGoodsPosition(positionName, curstatus == 0 ? type + "" : curstatus + "");
                    }
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    et_barcode.setText("");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                et_barcode.setText("");
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                et_barcode.setText("");
                speak(2);
            }
        });
    }

    //绑定货品货位
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void bindGoodsPosition(final String positionName, final String type) {
        // Binds the row's barcode to the position. On success, the row at itemPosiiton gets it as
        // the recommended position.
        hwBindDialog = DialogUtil.showProgressDialog(mContext, "绑定中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.update");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", itemGoods.getBarcode());
        map.put("OperationType", type);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && hwBindDialog != null && hwBindDialog.isShowing())
                    hwBindDialog.cancel();
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    StockInOutGoods goods = mList.get(itemPosiiton);
                    goods.setRecommendpostion(positionName);
                    // Only when the row had no position list is a one-entry list built and written
                    // back as JSON, so the next position dialog for that row offers the new
                    // position.
                    if (pList == null) {
                        pList = new ArrayList<>();
                        PositionInfo info = new PositionInfo();
                        info.setPosition_name(positionName);
                        info.setPosition_status(type);
                        pList.add(info);
                        goods.setPositionlist(gson.toJson(pList));
                    }
                    hwDialog.cancel();
                    mAdapter.notifyDataSetChanged();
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
                if (!isDestroyed() && hwBindDialog != null && hwBindDialog.isShowing()) {
                    hwBindDialog.cancel();
                }
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && hwBindDialog != null && hwBindDialog.isShowing())
                    hwBindDialog.cancel();
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }
        });
    }

    private List<Warehouse> mWarehouse_infos = new ArrayList<Warehouse>();

    //获取仓库信息
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWarehouseInfo() {
        // Loads the warehouses with SearchType 3 for the login name and then opens the warehouse
        // popup. Error code -2 asks LoginOutUtil to post 98, which mHandler handles by running
        // this again.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage("加载中...");
        dialog.show();
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.erp.warehouse.detail");
        map.put("login_name", loginname);
        map.put("SearchType", "3");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && dialog.isShowing())
                    dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 98, dialog);
                } else if (error_code == 0) {
                    String warehouse_details = response.optString("warehouse_details");
                    if (!TextUtils.isEmpty(warehouse_details)) {
                        mWarehouse_infos = JSONArray.parseArray(warehouse_details, Warehouse.class);
                        showWareHouseSpinWindow();
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog.isShowing()) {
                    dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    //选择仓库弹窗
    private void showWareHouseSpinWindow() {
        // Picking a warehouse changes only mWarehouseID and the label; the stored preference is
        // not changed.
        wSpinerPopWindow = new SpinerPopWindow(mContext);
        final WarehouseAdapter mWarehouseAdapter = new WarehouseAdapter(mContext, mWarehouse_infos);
        wSpinerPopWindow.setOnItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                wSpinerPopWindow.dismiss();
                Warehouse warehouse = mWarehouseAdapter.getList().get(position);
                mWarehouseID = warehouse.getWarehouse_id();
                String mWarehouseName = warehouse.getWarehouse_name();
                tv_warehousenow.setText(mWarehouseName);
            }
        });
        wSpinerPopWindow.setAdapter(mWarehouseAdapter);
        wSpinerPopWindow.setWidth(tv_warehousenow.getWidth());
        wSpinerPopWindow.showAsDropDown(tv_warehousenow);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 199 returns a batch number. A matching batch, compared without case, is
            // unlocked and incremented and the others are locked. An unknown number becomes a new
            // unlocked batch with count 1, and the row count also goes up by 1.
            if (requestCode == 199) {
                String batchNo = data.getStringExtra("batchNo");
                String creatDate = data.getStringExtra("creatDate");
                String expirationDate = data.getStringExtra("expirationDate");
                BatchinfoBean selectBean = null;
                if (mSelectGoods.getBatchList() != null && mSelectGoods.getBatchList().size() > 0) {
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchList()) {
                        if (batchNo.equalsIgnoreCase(batchinfoBean.getBatchNo())) {
                            batchinfoBean.setBatchLocking(false);
                            speak(sound_type);
                            mSelectGoods.setGoodscount(mSelectGoods.getGoodscount() + 1);
                            batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), 1));
                            selectBean = batchinfoBean;
                        } else {
                            batchinfoBean.setBatchLocking(true);
                        }
                    }
                }
                if (selectBean == null) {
                    selectBean = new BatchinfoBean("", batchNo, creatDate, expirationDate);
                    selectBean.setBatchLocking(false);
                    selectBean.setBatchCount(1.0);
                    mSelectGoods.setGoodscount(mSelectGoods.getGoodscount() + 1);
                    List<BatchinfoBean> list = mSelectGoods.getBatchList() == null ? new ArrayList<>() : mSelectGoods.getBatchList();
                    list.add(selectBean);
                    mSelectGoods.setBatchList(list);
                }
                // The chosen batch is added to the in-batch list once, and the row is inserted or
                // selected, as in the batch dialog.
                if (mSelectGoods.getInBatchList() == null || !mSelectGoods.getInBatchList().contains(selectBean)) {
                    List<BatchinfoBean> list = mSelectGoods.getInBatchList() == null ? new ArrayList<>() : mSelectGoods.getInBatchList();
                    list.add(selectBean);
                    mSelectGoods.setInBatchList(list);
                }
                if (getGoodsPosition() < 0) {
                    mList.add(0, mSelectGoods);
                    mAdapter.setSelectPosition(0);
                    lv_goods.smoothScrollToPosition(0);
                } else {
                    mAdapter.setSelectPosition(getGoodsPosition());
                    lv_goods.smoothScrollToPosition(getGoodsPosition());
                }
                setVerifyNum();
                speak(sound_type);
            } else if (requestCode == 99) {
                mAdapter.notifyDataSetChanged();
            } else if (requestCode == 11) {
                // Request 11 returns the full serial list. When its size differs from the previous
                // list, the row count becomes the serial count; for example, 3 serials before and
                // 5 returned set the count to 5.
                List<SnAndRemarkBean> snList = data.getParcelableArrayListExtra("serialArray");
                if (snList.size() != mSelectGoods.getSnBeanList().size()) {
                    mSelectGoods.setGoodscount(snList.size());
                    setVerifyNum();
                }
                mSelectGoods.setSnBeanList(snList);
                mAdapter.notifyDataSetChanged();
                speak(sound_type);
            }
        }
    }

    /**
     * One merged request line per goods_id and spec_id, serialized by fastjson into order_infos.
     * sell_count is the sum of goodscount*num over the merged rows.
     */
    class stockgoods {
        private String GoodsName;
        private float sell_count, goodscount, num;
        private String goods_id, spec_id, remark, postion;
        /**
         * Stock-in fills batch_infos, stock-out fills batchlist, and both fill sn_infos; fastjson
         * omits whichever list stays null.
         */
        private List<BatchInfo> batch_infos;
        private List<SnAndRemarkReqBean> sn_infos;
        private List<BatchinfoBean> batchlist;

        public stockgoods() {

        }

        public void setGoodsName(String GoodsName) {
            this.GoodsName = GoodsName;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public void setSpec_id(String spec_id) {
            this.spec_id = spec_id;
        }

        public void setSell_count(float sell_count) {
            this.sell_count = sell_count;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getGoodsName() {
            return GoodsName;
        }

        public String getGoods_id() {
            return goods_id;
        }

        public String getSpec_id() {
            return spec_id;
        }

        public float getSell_count() {
            return sell_count;
        }

        public String getRemark() {
            return remark;
        }

        public String getPostion() {
            return postion;
        }

        public void setPostion(String postion) {
            this.postion = postion;
        }

        public List<BatchInfo> getBatch_infos() {
            return batch_infos;
        }

        public void setBatch_infos(List<BatchInfo> batch_infos) {
            this.batch_infos = batch_infos;
        }

        public List<SnAndRemarkReqBean> getSn_infos() {
            return sn_infos;
        }

        public void setSn_infos(List<SnAndRemarkReqBean> sn_infos) {
            this.sn_infos = sn_infos;
        }

        public List<BatchinfoBean> getBatchlist() {
            return batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> batchlist) {
            this.batchlist = batchlist;
        }

        public float getGoodscount() {
            return goodscount;
        }

        public void setGoodscount(float goodscount) {
            this.goodscount = goodscount;
        }

        public float getNum() {
            return num;
        }

        public void setNum(float num) {
            this.num = num;
        }
    }

    /**
     * Stock-in batch entry in request form; batch_count holds the count as text, such as "2.0".
     */
    private class BatchInfo {
        private String batchno;
        private String productiondate;
        private String expirationdate;
        private String batch_count;

        public BatchInfo(String batchno, String productiondate, String expirationdate, String batch_count) {
            this.batchno = batchno;
            this.productiondate = productiondate;
            this.expirationdate = expirationdate;
            this.batch_count = batch_count;
        }

        public String getBatchno() {
            return batchno;
        }

        public void setBatchno(String batchno) {
            this.batchno = batchno;
        }

        public String getProductiondate() {
            return productiondate;
        }

        public void setProductiondate(String productiondate) {
            this.productiondate = productiondate;
        }

        public String getExpirationdate() {
            return expirationdate;
        }

        public void setExpirationdate(String expirationdate) {
            this.expirationdate = expirationdate;
        }

        public String getBatch_count() {
            return batch_count;
        }

        public void setBatch_count(String batch_count) {
            this.batch_count = batch_count;
        }
    }
}

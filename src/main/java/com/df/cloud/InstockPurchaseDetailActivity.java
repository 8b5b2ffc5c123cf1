/*
 * Runs the receiving screen for one purchase order. It loads the order's lines from the server,
 * drops lines already fully received, and lets the operator add quantities by scanning barcodes or
 * typing counts. Operators can also pick or create batches, bind and confirm shelf positions, and
 * attach serial numbers before submitting a settlement. A scan passes through verify, which finds
 * the row and stores it in mSelectPosion/mSelectGoods, then through goodsConvert, which asks the
 * server for the quantity and adds it. Adapter callbacks set itemGoods/itemPosiiton, which the
 * position dialogs and the serial result read. Every request posts to the "address" preference,
 * and an error_code of -2 triggers logout.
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
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.InstockPurchaseDetailAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.model.InstockGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.GsonUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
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
 * 采购入库的单据明细
 */
public class InstockPurchaseDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The order id comes from the "order_id" intent extra and is sent as ID in the detail query.
     * The order number is shown in the header and submitted as OrderNO.
     */
    private String mOrderId = "";
    private String mOrderno = "";

    private ScanEditText et_barcode;
    private Button btn_save;
    private ImageView iv_camera;
    private TextView tv_OrderNO;

    private ListView lv_goods;
    private InstockPurchaseDetailAdapter mGoodsInstockAdapter;
    /**
     * Each successful detail load replaces this list, and the adapter is pointed at the new list
     * through setList. Indexes from the adapter and from verify refer to positions in this list.
     */
    private List<InstockGoods> mGoodsList = new ArrayList<>();

    private Activity mContext;

    /**
     * Progress dialog shown while the settlement is submitted; it is also handed to the logout
     * helper on error_code -2.
     */
    private ProgressDialog mPD_dialog;
    /**
     * Working value for the +/- buttons in the count dialog, kept as a whole number: "2.5" in the
     * field becomes 2.
     */
    private int count;
    /**
     * Created on the first batch selection and reused afterwards; later calls only replace its
     * batch list.
     */
    private BatchSelectDialog batchSelectDialog;

    /**
     * mBarCode is the normalized barcode of the latest scan and is the value sent for quantity
     * conversion. mLastBarCode is compared with it to choose the sound, and it is cleared after a
     * failed goods-info lookup.
     */
    private String mLastBarCode = "";
    private String mBarCode;
    /**
     * Passed to speak after a successful conversion or binding: 0 for a first or repeated barcode,
     * 1 for a new one. Errors always use speak(2).
     */
    private int sound_type;
    /**
     * Index in mGoodsList of the row matched by the last scan, or -1 while verify finds none.
     * Batch selection and the new-batch result reuse it.
     */
    private int mSelectPosion;
    private InstockGoods mSelectGoods;

    /**
     * Only goodsConvert sets it, after a successful conversion, and nothing resets it. While true,
     * back shows an exit confirmation instead of closing.
     */
    private boolean verifyFlag = false; //是否已有扫描校验过的货品
    /**
     * Refreshed from preferences in onResume and after the settings screen returns. When true,
     * verify also accepts position barcodes and goodsConfirm refuses rows whose position is
     * unconfirmed.
     */
    private boolean positionByScan;
    /**
     * When true, a successful settlement sends the server's error_info text to the printer helper.
     */
    private boolean printLabel;

    private SpinerPopWindow mSpinerPopWindow;
    private ScanEditText et_hw_barcode;
    /**
     * The position-change dialog is built once in showUpdatePosition and then reshown; its cancel
     * and confirm buttons are handled by this activity's onClick.
     */
    private Dialog hwDialog;

    /**
     * The logout helper receives this handler together with a what code. Code 100 reloads the
     * order detail; code 200, used by the scan and picture requests, triggers nothing here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 100) {
                getOrderDetail();
            }
        }
    };
    /**
     * Anchor for the position drop-down; the popup takes this panel's width.
     */
    private LinearLayout ll_hpcx_barcode_panel;
    private HwAdapter hwAdapter;
    /**
     * Positions known for the row being edited, parsed from its positionlist JSON. The scan
     * listener, the confirm button, the drop-down and a successful binding all read or extend this
     * same list.
     */
    private List<PositionInfo> pList = new ArrayList<PositionInfo>();
    /**
     * Set together with itemGoods when a row's position-change button is tapped; bindGoodsPosition
     * writes back to the row at this index.
     */
    private int itemPosiiton = -1;
    /**
     * Row targeted by the position dialogs, the position check and the serial-number result; each
     * adapter callback overwrites it.
     */
    private InstockGoods itemGoods;

    /**
     * Read once in onCreate. When true, submission first goes through verifyHW, which requires a
     * position on every counted row.
     */
    private boolean preciseFlag;

    /**
     * Separate lazily built dialog that confirms a row's recommended position. It reuses the
     * position layout with the drop-down hidden.
     */
    private Dialog hwCheckDialog;

    private ScanEditText et_hw_check;

    /**
     * Captured from the tapped row so that getGoodspic and its response handler know which picture
     * and title to show.
     */
    private String goods_name;
    private String picname;
    private String picurl;


    /**
     * Reads the extras before initView because initView writes the order number into the header.
     * getData runs last so that the adapter already exists when the response arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;

        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);

        mOrderId = getIntent().getStringExtra("order_id");
        mOrderno = getIntent().getStringExtra("order_no");

        initView();

        initTitle();

        getData();

    }

    /**
     * Preferences are reread on every resume, so changes made on the settings screen take effect
     * here. The barcode hint then reflects whether position barcodes are accepted.
     */
    @Override
    protected void onResume() {
        super.onResume();

        positionByScan = PreferenceUtils.getPrefBoolean(mContext, "instock_purchase_sure_position", false);
        if (positionByScan) {
            et_barcode.setHint("扫描货品/货位条码");
        } else {
            et_barcode.setHint("扫描货品条码");
        }

        printLabel = PreferenceUtils.getPrefBoolean(mContext, "instock_purchase_print_Label", false);

    }

    private void getData() {
        getOrderDetail();
    }

    /**
     * Fetches the order lines for this order and the current warehouse (the warehouse id defaults
     * to 0 when unset). Only a response with error_code 0 and a non-empty "orders" string changes
     * the list. Network failures only run the library's default handling, so the list stays as it
     * was.
     */
    private void getOrderDetail() {
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.com.purchaseDetailList.query");
        requestMap.put("ID", mOrderId);
        String warehouseID = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        requestMap.put("WareHouse_ID", warehouseID);


        RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                int errorCode = response.optInt("error_code");
                // The handler code 100 means that mHandler reloads this detail when the helper
                // sends it back.
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);

                } else if (errorCode == 0) {
                    String orders = response.optString("orders");
                    // An "ischecked" value of 1 turns on the adapter's price-check permission; any
                    // other value turns it off.
                    int MustCheckFlag = response.optInt("ischecked");
                    if (!TextUtils.isEmpty(orders)) {
                        mGoodsList = JSONArray.parseArray(orders, InstockGoods.class);

                        //移除已完成的条码
                        List<InstockGoods> mTempList = new ArrayList<>();
                        // A line counts as finished when its ordered quantity is not above the
                        // checked plus already-received amounts. For example, count1 10, chkcount
                        // 6 and chkNum 4 gives 10 <= 10, so the line is removed; with chkNum 3 it
                        // stays with 1 outstanding. Empty counts become "0" first so that
                        // Double.valueOf can parse them.
                        for (int i = 0; i < mGoodsList.size(); i++) {
                            InstockGoods instockGoods = mGoodsList.get(i);
                            if (TextUtils.isEmpty(instockGoods.getChkcount())) {
                                instockGoods.setChkcount("0");
                            }
                            if (TextUtils.isEmpty(instockGoods.getChkNum())) {
                                instockGoods.setChkNum("0");
                            }
                            if (Double.valueOf(instockGoods.getCount1()) <= Double.valueOf(instockGoods.getChkcount()) + Double.valueOf(instockGoods.getChkNum())) {
                                mTempList.add(instockGoods);
                            }
                        }

                        //展示待入库的条码
                        if (mTempList.size() > 0) {
                            // Finished lines are collected first and removed afterwards, so the
                            // loop's indexes stay valid while it runs.
                            mGoodsList.removeAll(mTempList);
                        }
                        if (MustCheckFlag == 1) {
                            mGoodsInstockAdapter.setHasCheckPriceJurisdiction(true);
                        } else {
                            mGoodsInstockAdapter.setHasCheckPriceJurisdiction(false);
                        }
                        mGoodsInstockAdapter.setList(mGoodsList);
                    }

                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
            }
        });
    }

    /**
     * Binds the views and registers every listener. The adapter starts on the current list and is
     * later fed new lists through setList.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_OrderNO.setText("采购单号：" + mOrderno);

        //商品ListView
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        mGoodsInstockAdapter = new InstockPurchaseDetailAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);

        // Opens the no-argument confirmation dialog, which shows totals before submitting.
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDialog();
            }
        });

        // Handles the camera button. It runs the same path as a hardware scan but skips
        // Util.getFiltrationBarcode and uses the field text only through barcodeIntercept. An
        // empty result clears the field and plays the error sound.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // sound_type is 0 for the first scan or a repeat of the remembered barcode, and 1
                // for a different one. mLastBarCode holds the previous scan since the last reset.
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

        // Reached when the scanner finishes writing into the field. The text is filtered and then
        // intercepted before matching, and every path returns false.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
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

                return false;
            }
        });

        // A row tap opens the manual count dialog. For batch goods the row must already have a
        // scanned batch, and at least one of its batches must be unlocked, so that the typed
        // amount has a batch to land in.
        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                InstockGoods instockGoods = mGoodsList.get(position);
                if (instockGoods.getbBatch() == 1) {
                    boolean lock = true;
                    if (instockGoods.getInBatchlist().size() == 0) {
                        CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
                        speak(2);
                        return;
                    } else {
                        for (BatchinfoBean batchinfoBean : instockGoods.getInBatchlist()) {
                            if (!batchinfoBean.isBatchLocking()) {
                                lock = false;
                                break;
                            }
                        }
                        if (lock) {
                            CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                            speak(2);
                            return;
                        }
                    }
                }

                // The dialog starts from the count currently shown in this row's view.
                TextView et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_ChkNum);
            }
        });

        // Prepares the position dialog for the tapped row. Its stored position JSON is parsed into
        // pList, and an empty or missing value leaves an empty list instead of null.
        mGoodsInstockAdapter.setOnItemHwChangeClick(new InstockPurchaseDetailAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                itemPosiiton = position;
                itemGoods = mGoodsList.get(position);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                if (pList == null) {
                    pList = new ArrayList<PositionInfo>();
                }

                showUpdatePosition();
            }
        });

        // Reads the picture fields from the adapter's list, then either shows the cached URL or
        // queries the server.
        mGoodsInstockAdapter.setItemPicClick(new InstockPurchaseDetailAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                picname = mGoodsInstockAdapter.getList().get(position).getPicname();
                goods_name = mGoodsInstockAdapter.getList().get(position).getGoodsName();
                picurl = mGoodsInstockAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });

        // Opens serial-number entry for the row, with result code 299. The serial strings of all
        // rows are joined with commas, so "A,B" and "C" become "A,B,C". This lets the entry screen
        // see serials already used on other lines.
        mGoodsInstockAdapter.setItemInputSnClick(new InstockPurchaseDetailAdapter.ItemInputSnClick() {
            @Override
            public void setItemInputSnClick(int position) {
                itemGoods = mGoodsList.get(position);
                SerialNumberGoods serialGooods = new SerialNumberGoods(itemGoods.getBarCode(), itemGoods.getSpecID(), itemGoods.getGoodsID(), itemGoods.getSerialString());
                Intent intent = new Intent(mContext, InstockPurchaseSerialNumberDetailActivity.class);
                intent.putExtra("serialGoods", serialGooods);

                StringBuilder allSerialList = new StringBuilder();
                for (InstockGoods instockGoods : mGoodsList) {
                    if (!TextUtils.isEmpty(instockGoods.getSerialString())) {
                        if (TextUtils.isEmpty(allSerialList.toString())) {
                            allSerialList.append(instockGoods.getSerialString());
                        } else {
                            allSerialList.append(",");
                            allSerialList.append(instockGoods.getSerialString());
                        }
                    }
                }
                intent.putExtra("allSerialList", allSerialList.toString());

                //入库数量不能大于应收货数量
                if (!PreferenceUtils.getPrefBoolean(mContext, "instock_purchase_more_in", true)) {
                    intent.putExtra("maxCount", "" + Double.valueOf(Double.valueOf(itemGoods.getCount1())
                            - NumberUtil.parseDouble(itemGoods.getChkNum()) - Double.parseDouble(itemGoods.getChkcount())));
                }

                startActivityForResult(intent, 299);

            }
        });

        // The confirmation dialog opens only for rows whose position is not yet confirmed; a
        // confirmed row ignores the tap.
        mGoodsInstockAdapter.setItemHwCheckClick(new InstockPurchaseDetailAdapter.ItemHwCheckClick() {
            @Override
            public void setItemHwCheckClick(int position) {
                itemGoods = mGoodsList.get(position);
                if (!itemGoods.isPositionChecked()) {

                    showPositionCheck();
                }
            }
        });

    }


    /**
     * 货位修改
     */
    private void showUpdatePosition() {
        // Builds the dialog on first use. A scanned name that exactly matches a known position
        // becomes the row's position. Choosing a different position (ignoring case) clears the
        // row's confirmed flag, so it must be confirmed again. An unknown name goes to
        // getGoodsPosition, which checks it on the server and binds it.
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            view.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            et_hw_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String positionName = et_hw_barcode.getText().toString();
                    if (TextUtils.isEmpty(positionName) || pList == null) {
                        return false;
                    }
                    for (PositionInfo positionInfo : pList) {
                        if (positionInfo.getPosition_name().equals(positionName)) {
                            if (!positionName.equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                                itemGoods.setPositionChecked(false);
                            }
                            itemGoods.setRecommendPostion(positionName);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            hwDialog.cancel();

                            return false;
                        }
                    }
                    getGoodsPosition(positionName);
                    return false;
                }
            });
            builder.setView(view);
            hwDialog = builder.create();
        }
        hwDialog.show();

    }

    /**
     * Confirms that the operator is at the row's recommended position. The typed or scanned text
     * must equal it, ignoring case, and the input is cleared before the comparison. A match marks
     * the row confirmed and closes the dialog; a mismatch keeps the dialog open with an error.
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
                    String hwBarcode = et_hw_check.getText().toString();
                    et_hw_check.setText("");
                    if (TextUtils.isEmpty(hwBarcode)) {
                        CustomToast.showToast(mContext, "效验货位不能为空！");
                        speak(2);
                        return;
                    }
                    if (hwBarcode.equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                        //确认
                        itemGoods.setPositionChecked(true);
                        mGoodsInstockAdapter.notifyDataSetChanged();
                        Util.hideInput(mContext, et_hw_check);
                        hwCheckDialog.cancel();
                    } else {
                        //不是推荐货位
                        CustomToast.showToast(mContext, "当前货位非入库货位！");
                        speak(2);
                        return;
                    }
                }
            });
            view.findViewById(R.id.iv_pull_down).setVisibility(View.GONE);

            et_hw_check.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String hwBarcode = et_hw_check.getText().toString();
                    et_hw_check.setText("");

                    if (!TextUtils.isEmpty(hwBarcode)) {
                        if (hwBarcode.equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                            //确认
                            itemGoods.setPositionChecked(true);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            Util.hideInput(mContext, et_hw_check);
                            hwCheckDialog.cancel();
                        } else {
                            //不是推荐货位
                            CustomToast.showToast(mContext, "当前货位非入库货位！");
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

    /**
     * Receives clicks from the position-change dialog's drop-down arrow, cancel button and confirm
     * button. Confirm repeats the scan listener's logic, except that empty input shows a toast
     * here.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_pull_down:
                showSpinWindow();
                break;
            case R.id.tv_cancle:
                hwDialog.cancel();
                break;
            case R.id.tv_sure:
                String positionName = et_hw_barcode.getText().toString();
                if (TextUtils.isEmpty(positionName)) {
                    CustomToast.showToast(mContext, "货位不能为空");
                    return;
                }

                // Known positions are applied locally without a server call. Only names missing
                // from pList are sent for validation.
                if (pList != null && pList.size() > 0) {
                    for (PositionInfo positionInfo : pList) {
                        if (positionInfo.getPosition_name().equals(positionName)) {
                            if (!positionName.equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                                itemGoods.setPositionChecked(false);
                            }
                            itemGoods.setRecommendPostion(positionName);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            hwDialog.cancel();

                            return;
                        }
                    }
                }

                //校验该货位是否存在
                getGoodsPosition(positionName);

                break;
        }

    }

    /**
     * 显示货位下拉列表
     */
    private void showSpinWindow() {
        // A new popup is created on each open, but the adapter is created once and then refreshed
        // with the current pList. Picking an entry sets it as the row's position and closes the
        // whole position dialog.
        mSpinerPopWindow = new SpinerPopWindow(mContext);

        if (hwAdapter == null) {

            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }

        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();

                PositionInfo positionInfo = pList.get(position);
                if (!positionInfo.getPosition_name().equalsIgnoreCase(itemGoods.getRecommendPostion())) {
                    itemGoods.setPositionChecked(false);
                }
                itemGoods.setRecommendPostion(positionInfo.getPosition_name());
                hwAdapter.setPosition(positionInfo.getPosition_name());
                mGoodsInstockAdapter.notifyDataSetChanged();
                hwDialog.cancel();

            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);

        // The popup is sized to the input panel so the list lines up under the field.
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());

        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * 获取货位是否存在
     */
    private void getGoodsPosition(final String positionName) {

        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.pda.position.list");
        requestMap.put("PostionName", positionName);
        requestMap.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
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
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    et_hw_barcode.setText("");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                et_hw_barcode.setText("");
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                et_hw_barcode.setText("");
                speak(2);
            }
        });

    }

    /**
     * 设置货品货位绑定
     */
    private void bindGoodsPosition(final String positionName) {
        // Binds the position to itemGoods's barcode on the server, with OperationType left null.
        // On success the row at itemPosiiton takes the new position as unconfirmed, and the
        // position is appended to pList. pList is then serialized back into the row's
        // positionlist, so the next open of the dialog lists it.
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.pda.position.update");
        requestMap.put("PostionName", positionName);

        requestMap.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        requestMap.put("BarCode", itemGoods.getBarCode());
        requestMap.put("OperationType", null);
        RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_hw_barcode);
                int errorCode = response.optInt("error_code");
                if (errorCode == 0) {
                    InstockGoods instockGoods = mGoodsList.get(itemPosiiton);
                    instockGoods.setRecommendPostion(positionName);
                    itemGoods.setPositionChecked(false);
                    pList.add(new PositionInfo(positionName));
                    instockGoods.setPositionlist(GsonUtil.gsonString(pList));
                    mGoodsInstockAdapter.notifyDataSetChanged();
                    hwDialog.cancel();
                    speak(sound_type);
                    CustomToast.showToast(mContext, "绑定成功！");
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }
        });

    }


    /**
     * Manual count dialog for one row. The confirmed value replaces the row's checked count
     * instead of adding to it, and the amount is then recomputed. The +/- buttons first reread the
     * field when it is numeric, so typed edits are not lost. Minus stops at 0.
     */
    private void showDialog(final int position, final TextView et_goods_ChkNum) {

        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        // 设置显示数量
        String countStr = et_goods_ChkNum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(countStr);
        // Empty or "0" starts at 0; other values are truncated, so "3.7" starts the counter at 3.
        if (TextUtils.isEmpty(countStr) || "0".equals(countStr)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(countStr);
        }
        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) NumberUtil.parseDouble(typed);
                }
                count += 1;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });

        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) NumberUtil.parseDouble(typed);
                }
                if (count <= 0) {
                    return;
                }
                count -= 1;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String et_count_text = et_count.getText().toString().trim();

                mSelectGoods = mGoodsList.get(position);

                if (TextUtils.isEmpty(et_count_text) || !Util.isNumeric(et_count_text)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }

                // 启用序列号时不能小于已录入的序列号数量
                if ("1".equals(mSelectGoods.getbSN())) {
                    if (!TextUtils.isEmpty(mSelectGoods.getSerialString()) && mSelectGoods.getSerialString().split(",").length > Double.parseDouble(et_count_text)) {
                        CustomToast.showToast(mContext, "数量不能小于已录入的序列号数量！");
                        speak(2);
                        return;
                    }
                }

                // 入库数量不能大于应收货数量
                Double sub = Double.valueOf(mSelectGoods.getCount1()) - NumberUtil.parseDouble(mSelectGoods.getChkNum()) - Double.parseDouble(mSelectGoods.getChkcount());
                if (!PreferenceUtils.getPrefBoolean(mContext, "instock_purchase_more_in", true)) {
                    if (Double.parseDouble(et_count_text) > sub) {
                        CustomToast.showToast(mContext, "校验量不能大于应到量");
                        speak(2);
                        return;
                    }
                }

                //批次货品校验批次数量
                if (mSelectGoods.getbBatch() == 1) {
                    double lockQuantity = 0;
                    BatchinfoBean unLockBatchInfo = null;
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getInBatchlist()) {
                        if (!batchinfoBean.isBatchLocking()) {
                            unLockBatchInfo = batchinfoBean;
                            continue;
                        }
                        lockQuantity = Util.doubleAdd(lockQuantity, batchinfoBean.getBatchCount());
                    }

                    if (lockQuantity > Double.parseDouble(et_count_text)) {
                        CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                        speak(2);
                        return;
                    }

                    //用户输入数量大于锁定批次数量之和，更新未锁定批次的数量
                    unLockBatchInfo.setBatchCount(Util.sub(Double.parseDouble(et_count_text), lockQuantity));

                }

                mSelectGoods.setGoodsCHKCount(Double.parseDouble(et_count_text));
                mSelectGoods.setAmount(getTotalAmout(mSelectGoods));
                mGoodsInstockAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                dlg.cancel();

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
     * 校验条码
     */
    private void verify() {
        // Matches the scanned barcode to a row and then starts quantity conversion. Batch rows
        // first resolve a batch, and when none is open the batch dialog opens instead.
        Util.hideInput(mContext, et_barcode);
        if (TextUtils.isEmpty(mBarCode)) {
            return;
        }

        mSelectPosion = -1;

        //校验是否在待入库货品的条码或辅助条码中
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (mGoodsList.get(i).getFzBarCode() == null) {
                mGoodsList.get(i).setFzBarCode("");
            }
            List<String> fzBarCodeLists = Arrays.asList(mGoodsList.get(i).getFzBarCode().toUpperCase().split(","));
            if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarCode()) || fzBarCodeLists.contains(mBarCode.toUpperCase())) {
                mSelectPosion = i;
                mSelectGoods = mGoodsList.get(i);
                break;
            }
        }

        // With position scanning on, an unmatched barcode is tried as a position: the first
        // unconfirmed row recommending it becomes confirmed and selected. Rows already confirmed
        // are skipped, so if every such row is confirmed the scan counts as an error.
        if (mSelectPosion < 0) {

            //可能是货位条码
            if (positionByScan) {
                for (int i = 0; i < mGoodsList.size(); i++) {
                    if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getRecommendPostion())) {
                        if (!mGoodsList.get(i).isPositionChecked()) {
                            mGoodsList.get(i).setPositionChecked(true);
                            mSelectPosion = i;
                            initSelectGoods(mSelectPosion);
                            clear();
                            return;
                        }
                    }
                }
            }

            speak(2);
            CustomToast.showToast(mContext, R.string.error_barcode);
            clear();
            return;
        }

        // A batch row adds the scan to the first unlocked batch it has already received. If it has
        // none, the batch dialog lets the operator pick or create one, and verify returns without
        // converting.
        if (mSelectGoods.getbBatch() == 1) {

            boolean showBatchDialog = true;

            if (mSelectGoods.getInBatchlist().size() > 0) {

                for (BatchinfoBean batchinfoBean : mSelectGoods.getInBatchlist()) {
                    if (!batchinfoBean.isBatchLocking()) {
                        showBatchDialog = false;
                        goodsConvert(mSelectPosion, mSelectGoods, batchinfoBean);
                        break;
                    }
                }

            }

            if (showBatchDialog) {
                //选择批次
                showBatchSelectDialog();
            }

            return;
        }

        goodsConvert(mSelectPosion, mSelectGoods, null);
    }


    /**
     * 选择批次dialog
     */
    private void showBatchSelectDialog() {
        // The dialog is built once from the selected goods' batches; later calls pass the current
        // row's list. Picking a batch unlocks only that batch, so later scans of this row go to
        // it. Adding a batch needs the shelf-life settings, so they are fetched first when they
        // are missing.
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchlist(), this);
            batchSelectDialog.initPope();
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean batchinfoBean) {

                    for (BatchinfoBean batchinfoBean1 : mSelectGoods.getBatchlist()) {
                        if (batchinfoBean.equals(batchinfoBean1)) {
                            batchinfoBean1.setBatchLocking(false);
                        } else {
                            batchinfoBean1.setBatchLocking(true);
                        }
                    }

                    goodsConvert(mSelectPosion, mSelectGoods, batchinfoBean);
                }
            });
            batchSelectDialog.getAddBatchView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (TextUtils.isEmpty(mSelectGoods.getShelfLife())) {
                        getGoodsInfo();
                    } else {
                        //去新增批次
                        Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                        intent.putExtra("goodsId", mSelectGoods.getGoodsID());
                        intent.putExtra("specId", mSelectGoods.getSpecID());
                        intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                        intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                        intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife()); //保质期是否启用 0未启用  1 启用

                        startActivityForResult(intent, 199);
                    }
                    // The selection dialog closes whether the add screen opens now or only after
                    // getGoodsInfo returns.
                    batchSelectDialog.cancleDialog();
                }
            });
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchlist());
        }
        batchSelectDialog.show();
    }


    /**
     * 货品数量增加
     */
    private void goodsConvert(final int position, final InstockGoods instockGoods, final BatchinfoBean batchinfoBean) {
        // Sends the scanned barcode and the row's unit to the server. On success the converted
        // quantity comes back as the error_info text and is added to the row and, if given, to the
        // batch. Every caller passes mSelectGoods, so the limit check and the update apply to the
        // same row. The input field is cleared before and after the response.
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.com.quantity.conversion");
        String warehouseID = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        requestMap.put("WareHouse_ID", warehouseID);
        requestMap.put("barcode", mBarCode);
        requestMap.put("reservedword", instockGoods.getUnit());

        RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                clear();
                Util.hideInput(mContext, et_barcode);
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    // Code 200 leaves mHandler without an action, so a scan interrupted by logout
                    // is not retried.
                    LoginOutUtil.logout(mContext, mHandler, 200, null);

                } else if (errorCode == 0) {
                    String error_info = response.optString("error_info");
                    double count = Double.parseDouble(error_info);
                    // 入库数量不能大于应收货数量
                    Double sub = Double.valueOf(mSelectGoods.getCount1()) - NumberUtil.parseDouble(mSelectGoods.getChkNum()) - Double.parseDouble(mSelectGoods.getChkcount());
                    if (!PreferenceUtils.getPrefBoolean(mContext, "instock_purchase_more_in", true)) {
                        if (instockGoods.getGoodsCHKCount() + count > sub) {
                            CustomToast.showToast(mContext, "校验量不能大于应到量");
                            speak(2);
                            return;
                        }
                    }

                    verifyFlag = true;
                    if (batchinfoBean != null) {
                        batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), count));
                        // The batch joins the row's received-batch list the first time it receives
                        // quantity. That list is what the row-tap checks and the submission read.
                        if (!instockGoods.getInBatchlist().contains(batchinfoBean)) {
                            List<BatchinfoBean> list = instockGoods.getInBatchlist();
                            list.add(batchinfoBean);
                            instockGoods.setInBatchlist(list);
                        }
                    }
                    instockGoods.setGoodsCHKCount(instockGoods.getGoodsCHKCount() + count);
                    instockGoods.setAmount(getTotalAmout(instockGoods));
                    speak(sound_type);
                    initSelectGoods(position);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }

                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                clear();
            }
        });
    }


    /**
     * Amount is price times checked count, with an empty price treated as 0. For example, "2.5"
     * times 4 gives 10.0 before Util.removeZero formats it.
     */
    private String getTotalAmout(InstockGoods mselectGoods) {
        double mPrice = TextUtils.isEmpty(mselectGoods.getPrice()) ? 0 : Double.parseDouble(mselectGoods.getPrice());
        double amount = Util.mul(mPrice, mselectGoods.getGoodsCHKCount());
        return Util.removeZero("" + amount);
    }


    /**
     * Scrolls to the row and highlights it. The list is handed to the adapter again, which
     * refreshes it.
     */
    private void initSelectGoods(int position) {
        if (mGoodsInstockAdapter != null) {
            lv_goods.setSelection(position);
            lv_goods.smoothScrollToPosition(position);
            mGoodsInstockAdapter.setList(mGoodsList);
            mGoodsInstockAdapter.setSelectPosition(position);
        }
    }

    /**
     * Empties the scan field and refocuses it so the next scan lands there.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * The confirmation message shows the checked total against the ordered total over the
     * remaining rows, for example 7/10. OK submits directly, or first checks positions when
     * preciseFlag is set.
     */
    private void showDialog() {
        Double total = 0.0, chkTotal = 0.0;
        for (int i = 0; i < mGoodsList.size(); i++) {
            total += Double.valueOf(mGoodsList.get(i).getCount1());
            chkTotal += mGoodsList.get(i).getGoodsCHKCount();
        }

        AlertDialog.Builder builer = new AlertDialog.Builder(mContext);
        builer.setMessage(
                "您确定要提交采购入库单？本次入库总数量：" + Util.removeZero("" + chkTotal) + "/" + Util.removeZero("" + total)).setPositiveButton(
                R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (!preciseFlag) {
                            goodsConfirm();
                        } else {
                            verifyHW();
                        }
                    }
                }).setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builer.create();
        noticeDialog.show();

    }


    /**
     * 校验入库货位是否为空
     */
    private void verifyHW() {
        // Finds the first row with a positive count but no position, highlights and scrolls to it,
        // and blocks submission. Otherwise it submits.
        boolean hwIsNull = false;
        int hwNullPotion = 0;
        for (int i = 0; i < mGoodsList.size(); i++) {
            InstockGoods instockGoods = mGoodsList.get(i);
            if (instockGoods.getGoodsCHKCount() > 0 && TextUtils.isEmpty(instockGoods.getRecommendPostion())) {
                hwIsNull = true;
                hwNullPotion = i;
                break;
            }
        }

        if (hwIsNull) {
            CustomToast.showToast(mContext, "货位不能为空");
            mGoodsInstockAdapter.setSelectPosition(hwNullPotion);
            lv_goods.setSelection(hwNullPotion);
            lv_goods.smoothScrollToPosition(hwNullPotion);
        } else {
            goodsConfirm();
        }
    }

    private void initTitle() {

        // The back arrow sends a synthetic back key so that it follows the same exit confirmation
        // as the hardware key.
        final TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);

        top_title.setText("采购入库（采购单）");

        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        top_btn_right.setText("配置");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Settings return with code 99, which rereads the position-scan preference.
                Intent intent = new Intent(mContext, InstockPurchaseInstallActivity.class);
                startActivityForResult(intent, 99);

            }
        });
    }


    /**
     * Builds one payload entry per row with a positive count. Each entry keeps only batches with a
     * positive count and attaches the serial string when one exists. With position scanning on,
     * any counted but unconfirmed row aborts the whole submission, even if entries were already
     * built. The isDestroyed calls require API 17, which the annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        List<InnerInstockGoods> mTempList = new ArrayList<>();
        for (int i = 0; i < mGoodsList.size(); i++) {

            if (mGoodsList.get(i).getGoodsCHKCount() > 0) {
                InnerInstockGoods innerInstockGoods = new InnerInstockGoods();
                innerInstockGoods.setGoodsID(mGoodsList.get(i).getGoodsID());
                innerInstockGoods.setGoodsName(mGoodsList.get(i).getGoodsName());
                innerInstockGoods.setCount1("" + mGoodsList.get(i).getGoodsCHKCount());
                innerInstockGoods.setSpecID(mGoodsList.get(i).getSpecID());
                innerInstockGoods.setPositionName(mGoodsList.get(i).getRecommendPostion());
                innerInstockGoods.setUnit(mGoodsList.get(i).getUnit());
                if (mGoodsList.get(i).getInBatchlist().size() > 0) {
                    List<BatchinfoBean> batchList = new ArrayList<>();
                    for (BatchinfoBean batchinfoBean : mGoodsList.get(i).getInBatchlist()) {
                        if (batchinfoBean.getBatchCount() > 0) {
                            batchList.add(batchinfoBean);
                        }
                    }
                    innerInstockGoods.setBatchlist(batchList);
                }
                if (!TextUtils.isEmpty(mGoodsList.get(i).getSerialString())) {
                    innerInstockGoods.setSid(mGoodsList.get(i).getSerialString());
                }
                mTempList.add(innerInstockGoods);

                //是否要求扫描入库货位
                if (positionByScan) {
                    if (mGoodsList.get(i).getGoodsCHKCount() > 0 && !mGoodsList.get(i).isPositionChecked()) {
                        CustomToast.showToast(mContext, "存在未确认入库货位的货品！");
                        speak(2);
                        return;
                    }
                }
            }
        }

        if (mTempList.size() == 0) {
            CustomToast.showToast(mContext, "入库数量不能为0");
            speak(2);
            return;
        }

        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.com.purchaseorder.settlement");

        // The content is built by hand as
        // {"OrderNO":…,"regOperator":…,"Type":"1","order_infos":[…]}, with only order_infos
        // produced by fastjson.
        String order_infos = JSONArray.toJSONString(mTempList);
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"OrderNO\"");
        builder.append(":");
        builder.append("\"");
        builder.append(mOrderno);
        builder.append("\",");
        builder.append("\"regOperator\"");
        builder.append(":");
        builder.append("\"");
        builder.append(loginname);
        builder.append("\",");
        builder.append("\"Type\"");
        builder.append(":");
        builder.append("\"");
        builder.append("1");
        builder.append("\",");
        builder.append("\"order_infos\"");
        builder.append(":");
        builder.append(order_infos);
        builder.append("}");

        Logger.d(builder.toString());
        requestMap.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);

                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "入库成功");
                    // On success the screen closes, and with label printing on, the server's
                    // error_info text goes to the print helper.
                    finish();
                    if (printLabel) {
                        String error_info = response.optString("error_info");
                        Util.getInstance().print(error_info, 7, 7);
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    clear();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                clear();
            }
        });
    }

    /**
     * Payload entry for one submitted row. fastjson serializes it through its getters, so renaming
     * a getter changes the key the server receives.
     */
    class InnerInstockGoods {

        private String GoodsID;
        private String GoodsName;
        private String SpecID;
        private String SpecName;
        private String Count1; //入库数量
        private String PositionName;  //货位
        private String BatchID;
        private String unit;//货品数量转换单位
        private List<BatchinfoBean> batchlist; //批次货品

        private String Sid;//序列号

        public String getGoodsName() {
            return GoodsName;
        }

        public void setGoodsName(String goodsName) {
            GoodsName = goodsName;
        }


        public String getGoodsID() {
            return GoodsID;
        }

        public void setGoodsID(String goodsID) {
            GoodsID = goodsID;
        }

        public String getSpecID() {
            return SpecID;
        }

        public void setSpecID(String specID) {
            SpecID = specID;
        }

        public String getSpecName() {
            return SpecName;
        }

        public void setSpecName(String specName) {
            SpecName = specName;
        }

        public String getCount1() {
            return Count1;
        }

        public void setCount1(String count1) {
            Count1 = count1;
        }

        public String getPositionName() {
            return PositionName;
        }

        public void setPositionName(String positionName) {
            PositionName = positionName;
        }

        public String getBatchID() {
            return BatchID;
        }

        public void setBatchID(String batchID) {
            BatchID = batchID;
        }


        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }


        public List<BatchinfoBean> getBatchlist() {
            return batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> batchlist) {
            this.batchlist = batchlist;
        }

        public String getSid() {
            return Sid;
        }

        public void setSid(String sid) {
            Sid = sid;
        }
    }


    /**
     * Consumes the first back press: it asks for confirmation once a scan has added stock, and
     * otherwise closes. Repeated key events go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            // The new-batch result finds the returned batch number among the row's batches,
            // ignoring case. That batch is unlocked and the others are locked; if it is missing,
            // an unlocked batch with a count of 0 is appended. The scanned barcode is then
            // converted into that batch, so the pending scan is not lost.
            if (requestCode == 99) {
                positionByScan = PreferenceUtils.getPrefBoolean(mContext, "instock_purchase_sure_position", false);
                mGoodsInstockAdapter.notifyDataSetChanged();
            } else if (requestCode == 199) {

                //新增批次返回，选中该批次并锁定其他批次
                String batchNo = data.getStringExtra("batchNo"); //生产批号
                String creatDate = data.getStringExtra("creatDate"); //生产时间
                String expirationDate = data.getStringExtra("expirationDate"); //过期时间

                BatchinfoBean batchInfo = null;
                if (mSelectGoods.getBatchlist().size() > 0) {

                    for (BatchinfoBean batchinfoBean1 : mSelectGoods.getBatchlist()) {
                        if (batchNo.equalsIgnoreCase(batchinfoBean1.getBatchNo())) {
                            batchinfoBean1.setBatchLocking(false);
                            batchInfo = batchinfoBean1;
                        } else {
                            batchinfoBean1.setBatchLocking(true);
                        }
                    }
                }

                if (batchInfo == null) {
                    batchInfo = new BatchinfoBean("", batchNo, creatDate, expirationDate);
                    batchInfo.setBatchLocking(false);//默认打开锁
                    batchInfo.setBatchCount(0);
                    List<BatchinfoBean> batchlist = mSelectGoods.getBatchlist();
                    batchlist.add(batchInfo);
                    mSelectGoods.setBatchlist(batchlist);
                }

                goodsConvert(mSelectPosion, mSelectGoods, batchInfo);
            } else if (requestCode == 299) {
                //记录序列号
                String serialArray = data.getStringExtra("serialArray");
                itemGoods.setSerialString(serialArray);

                if (itemGoods.getGoodsCHKCount() < serialArray.split(",").length) {
                    itemGoods.setGoodsCHKCount(serialArray.split(",").length);
                    mGoodsInstockAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Confirms leaving when scans have changed counts; the negative button only closes the prompt.
     */
    private void showExitDialog() {

        AlertDialog.Builder builer = new AlertDialog.Builder(mContext);
        builer.setMessage(
                "当前正在入库中，请确认是否退出").setPositiveButton(
                R.string.ok, new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setNegativeButton(R.string.soft_update_cancel, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builer.create();
        noticeDialog.show();

    }


    /**
     * Looks up the selected goods by barcode (SearchType "0") to get the shelf-life settings the
     * batch-add screen needs. The first result's values are copied onto mSelectGoods before that
     * screen opens. An empty result opens nothing, and any failure clears mLastBarCode so the next
     * scan sounds like a first scan.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.pda.positiongoods.list");
        String warehouseID = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        requestMap.put("WareHouse_ID", warehouseID);
        requestMap.put("BarCode", mSelectGoods.getBarCode());
        requestMap.put("SearchType", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);

                } else if (errorCode == 0) {
                    String goods_list = response.optString("goods_list");
                    List<StockInOutGoods> goodsList = JSONArray.parseArray(goods_list, StockInOutGoods.class);
                    if (goodsList != null && goodsList.size() > 0) {
                        mSelectGoods.setShelfLife(goodsList.get(0).getShelfLife());
                        mSelectGoods.setShelfLifeType(goodsList.get(0).getShelfLifeType());
                        mSelectGoods.setbShelfLife(goodsList.get(0).getbShelfLife());
                        Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                        intent.putExtra("goodsId", mSelectGoods.getGoodsID());
                        intent.putExtra("specId", mSelectGoods.getSpecID());
                        intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                        intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                        intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife()); //保质期是否启用 0未启用  1 启用

                        startActivityForResult(intent, 199);
                    }
                } else {
                    speak(2);
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    mLastBarCode = "";
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                clear();
                mLastBarCode = "";

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                speak(2);
                clear();
                mLastBarCode = "";
            }
        });

    }


    /**
     * A cached picture URL is shown at once with mode 2. Otherwise the server is queried by
     * picture name, and a successful response's error_info is shown with mode 1. The picflag is
     * "2" when the stored login name equals "demo_account", and "1" otherwise.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.pda.picture.query");
        requestMap.put("picname", picname);

        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account")) {
            requestMap.put("picflag", "2");
        } else {
            requestMap.put("picflag", "1");
        }

        RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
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
                    String error_info = response.optString("error_info");
                    speak(0);
                    showPicDialog(error_info, goods_name, 1);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });


    }
}

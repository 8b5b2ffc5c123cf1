/*
 * Drives the goods-inspection step of a purchase receipt: it shows the order's goods, counts
 * scanned barcodes against them, lets the user correct counts, batches, serial numbers and storage
 * positions, and posts the result to the server. The goods list arrives as a Parcelable extra, and
 * every flow edits those InspectionGoods objects in place, then tells InspectionOrderAdapter to
 * redraw. Shared fields such as mSelectGoods/mSelectPosion (scan, count and batch flows) and
 * itemGoods/itemPosiiton/pList (position and serial flows) must be set before their dialogs or
 * child screens act on them. Scans go through verify(), which either asks the server to convert
 * the barcode into a quantity or hands off to the batch path. Submission runs through
 * showDialog(), then verifyHW() in precise mode, then goodsConfirm().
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
import com.df.cloud.adapter.InspectionOrderAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.InspectionGoods;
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
import org.litepal.crud.DataSupport;

/**
 * Screen for one inspection order; it is its own View.OnClickListener only for the cancel, confirm
 * and drop-down views of the position dialog built in showUpdatePosition().
 */
public class InstockExamineDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate and used as the Context for toasts, dialogs, preferences and HTTP
     * parameter maps.
     */
    private Activity mContext;

    private Button btn_save;// 保存按钮
    private ImageView iv_camera;// 扫描或者输入物料条码
    private ScanEditText et_barcode;// 物料条码
    private ListView lv_goods;
    /**
     * Barcode after Util.barcodeIntercept; verify() matches it against the goods list, and clear()
     * empties it after each server round trip.
     */
    private String mBarCode;// 扫描到的条码
    private InspectionOrderAdapter mGoodsInstockAdapter;

    private TextView tv_OrderNO;
    private String mOrderId = "";
    private String mOrderno = "";

    /**
     * Starts empty so the adapter can be built in initView; getData replaces it with the order's
     * goods. Row positions reported by the ListView and adapter callbacks are used as indexes into
     * this list, so both must keep the same order.
     */
    private List<InspectionGoods> mGoodsList = new ArrayList<>();

    /**
     * mLastBarCode and sound_type are updated by both scan entry points; sound_type is later
     * passed to speak() on a successful scan, bind or batch pick, while speak(2) is used for every
     * error.
     */
    private String mLastBarCode = "";
    private int sound_type;

    /**
     * Working quantity shared by the plus, minus and OK handlers of the count dialog;
     * showDialog(int, TextView) resets it from the row's displayed value each time the dialog
     * opens.
     */
    private int count;
    /**
     * Index of the row matched by verify(), or -1 when none matched; initSelectGoods scrolls to
     * and highlights this row.
     */
    private int mSelectPosion;
    /**
     * Goods row that the scan, batch-selection, count dialog and batch-add result (request 199)
     * all operate on; verify() and the list click reassign it.
     */
    private InspectionGoods mSelectGoods;
    /**
     * Set to true only when a non-batch scan has been counted through the server; onKeyDown then
     * asks for confirmation before leaving.
     */
    private boolean verifyFlag = false;
    private ProgressDialog mPD_dialog;

    /**
     * Read once from the Precise_open preference. When true, submission requires a position on
     * every counted row, and a typed position that is not in the row's own list is looked up and
     * bound on the server.
     */
    private boolean preciseFlag;

    /**
     * Positions allowed for the row being edited, parsed from its positionlist JSON. itemPosiiton
     * and itemGoods name that row; the serial-number flow also reuses itemGoods.
     */
    private List<PositionInfo> pList = new ArrayList<>();
    private int itemPosiiton = -1;
    private InspectionGoods itemGoods;

    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Built once by showUpdatePosition and shown again on later calls, so its listeners must read
     * the current row from fields rather than capture it.
     */
    private Dialog hwDialog;
    private ScanEditText et_hw_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * Drop-down adapter, created on the first showSpinWindow call and given the current pList each
     * time.
     */
    private HwAdapter mAdapter;

    /**
     * Set by the picture click callback just before getGoodspic runs.
     */
    private String picname;
    private String goods_name;
    private String picurl;

    /**
     * Has no cases of its own; it is handed to LoginOutUtil.logout together with a what code of
     * 100 or 200 when the server reports error_code -2.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;
        // Read before initView because initView writes the order number into the title line.
        mOrderno = getIntent().getStringExtra("order_no");
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);


        // Order matters: initView creates mGoodsInstockAdapter, and getData then calls setList on
        // it.
        initView();
        initTitle();
        getData();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }



    /**
     * Replaces the empty list with the goods passed under the checkorder_no extra. setList is
     * needed because the adapter was built on the earlier empty list object.
     */
    private void getData() {
        mGoodsList =   getIntent().getExtras().getParcelableArrayList("checkorder_no");
        mGoodsInstockAdapter.setList(mGoodsList);
    }


    /**
     * 初始化试图
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_OrderNO.setText("验货单号："+mOrderno);

        lv_goods = (ListView) findViewById(R.id.lv_goods);
        // Built on the empty initial list; rows only appear once getData supplies the real goods.
        mGoodsInstockAdapter = new InspectionOrderAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);

        /**
         * 保存
         */
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The no-argument showDialog overload is the submit confirmation, not the count
                // editor.
                showDialog();
            }
        });

        /**
         * 扫描的条码
         */
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // Unlike the scan listener, this path does not call Util.getFiltrationBarcode; the
                // typed text goes straight to Util.barcodeIntercept. An empty result clears the
                // field and plays the error sound without touching mLastBarCode.
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // mLastBarCode holds the previous non-empty scan. Later scans are compared with
                // that barcode: the same barcode plays sound 0, a different one plays sound 1.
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

        /**
         * 监听自定义的EditText
         */
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // Scanner input is filtered first, then intercepted; an empty result gives the
                // error sound and stops here.
                String mCode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(mCode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // Same sound bookkeeping as the camera button. For example, scans A, A, B, B give
                // sound_type 0, 0, 1, 0, and mLastBarCode ends as B.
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
                // Returns false on both the error and normal paths.
                return false;
            }
        });

        /**
         * ListView的点击监听
         */
        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Batch-managed goods (bBatch 1) can only have their count edited once at least
                // one batch exists and at least one batch is unlocked, because the count dialog
                // gives the unlocked batch whatever remains after the locked batches.
                mSelectGoods = mGoodsList.get(position);
                if (mSelectGoods.getbBatch()==1){
                    // 商品支持批次管理
                    boolean isLock=true;
                    if (mSelectGoods.getBatchlist().size()==0){
                        CustomToast.showToast(mContext,"批次货品，请先扫描条码确认批次！");
                        speak(2);
                        return;
                    }
                    // isLock stays true only when every batch in the list is locked; the first
                    // unlocked batch ends the scan.
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchlist()) {
                        if (!batchinfoBean.isBatchLocking()){
                            isLock=false;
                            break;
                        }
                    }
                    if (isLock){
                        CustomToast.showToast(mContext,"批次货品，请先打开某个批次的锁！");
                        speak(2);
                        return;
                    }
                }
                // The count dialog starts from the number currently shown in this row's count
                // field.
                TextView tv=  (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position,tv);
            }
        });


        mGoodsInstockAdapter.setOnItemHwChangeClick(new InspectionOrderAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                // Records which row is being edited and parses its positionlist JSON into pList,
                // which the scan check, the confirm button and the drop-down all read.
                itemPosiiton = position;
                itemGoods = mGoodsList.get(position);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });

        mGoodsInstockAdapter.setItemPicClick(new InspectionOrderAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // Reads from the adapter's list rather than mGoodsList. Stored into fields because
                // getGoodspic and its response handler read them there.
                picname = mGoodsInstockAdapter.getList().get(position).getPicname();
                goods_name = mGoodsInstockAdapter.getList().get(position).getGoodsName();
                picurl = mGoodsInstockAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });

        mGoodsInstockAdapter.setItemInputSnClick(new InspectionOrderAdapter.ItemInputSnClick() {
            @Override
            public void setItemInputSnClick(int position) {
                itemGoods = mGoodsList.get(position);
                // Passes this row's current serial string to the serial screen, together with a
                // comma-joined string of every row's serials. For example, rows with "a,b", "" and
                // "c" give "a,b,c". Rows with empty serials are skipped, so no empty entries or
                // extra commas appear.
                SerialNumberGoods goods = new SerialNumberGoods(itemGoods.getBarCode(),itemGoods.getSpecID(),itemGoods.getGoodsID(),itemGoods.getSerialString());
                StringBuilder builder = new StringBuilder();
                for (InspectionGoods p : mGoodsList) {
                    if (!TextUtils.isEmpty(p.getSerialString())){
                        if (TextUtils.isEmpty(builder.toString())){
                            builder.append(p.getSerialString());
                        }else{
                            builder.append(",");
                            builder.append(p.getSerialString());
                        }
                    }
                }
                Intent intent = new Intent(mContext, InstockPurchaseSerialNumberDetailActivity.class);
                intent.putExtra("serialGoods",goods);
                intent.putExtra("allSerialList",builder.toString());
                // Request code 299 is handled in onActivityResult, which writes the returned
                // serials into itemGoods.
                startActivityForResult(intent,299);
            }
        });

    }

    /**
     * Builds the position dialog on the first call and only reshows it afterwards. Its buttons are
     * routed to onClick, and every handler works on the current itemGoods/itemPosiiton/pList set
     * by the row callback.
     */
    private void showUpdatePosition() {
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View root = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            et_hw_barcode = (ScanEditText) root.findViewById(R.id.et_barcode);
            ll_hpcx_barcode_panel = (LinearLayout) root.findViewById(R.id.ll_hpcx_barcode_panel);
            root.findViewById(R.id.tv_cancle).setOnClickListener(this);
            root.findViewById(R.id.tv_sure).setOnClickListener(this);
            root.findViewById(R.id.iv_pull_down).setOnClickListener(this);

            et_hw_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    // A scanned position that matches a name in pList is accepted locally: it
                    // becomes the row's recommended position, the list redraws and the dialog
                    // closes. Otherwise, precise mode asks the server (getGoodsPosition) and other
                    // modes show an error.
                    String position_code = et_hw_barcode.getText().toString();
                    if (!TextUtils.isEmpty(position_code)) {
                        if (pList!=null&&pList.size()>0){
                            for (PositionInfo info : pList) {
                                if (info.getPosition_name().equals(position_code)){
                                    itemGoods.setRecommendPostion(position_code);
                                    mGoodsList.set(itemPosiiton, itemGoods);
                                    mGoodsInstockAdapter.notifyDataSetChanged();
                                    hwDialog.cancel();
                                    return false;
                                }
                            }
                        }

                        if (preciseFlag){
                            getGoodsPosition(position_code);
                        }else{
                            CustomToast.showToast(mContext, "该货位不包含该货品");
                            speak(2);
                        }

                    }
                    return false;
                }
            });

            builder.setView(root);
            hwDialog = builder.create();

        }
        hwDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Handles only the three views of the position dialog wired in showUpdatePosition.
        switch (v.getId()) {
            case R.id.tv_cancle:
                hwDialog.cancel();
                break;

            // Same matching as the dialog's scan listener, but an empty field only shows a prompt,
            // with no sound.
            case R.id.tv_sure: {
                String position_code = et_hw_barcode.getText().toString();
                if (TextUtils.isEmpty(position_code)) {
                    CustomToast.showToast(mContext, "请扫描或者输入货位号");
                    return;
                }
                if (pList!=null&&pList.size()>0){
                    for (PositionInfo info : pList) {
                        if (info.getPosition_name().equals(position_code)){
                            itemGoods.setRecommendPostion(position_code);
                            mGoodsList.set(itemPosiiton, itemGoods);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            hwDialog.cancel();
                            return;
                        }
                    }
                }

                if (preciseFlag){
                    getGoodsPosition(position_code);
                }else{
                    CustomToast.showToast(mContext, "该货位不包含该货品");
                    speak(2);
                }

            }
                break;

            case R.id.iv_pull_down:
                showSpinWindow();
                break;
        }

    }


    /**
     * Creates a new popup on every call while reusing one HwAdapter (type 2) refilled with the
     * current pList. Picking an entry sets the row's recommended position, marks it in the adapter
     * and closes both the popup and the position dialog.
     */
    private void showSpinWindow() {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (mAdapter == null) {
            mAdapter = new HwAdapter(mContext, pList);
            mAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                PositionInfo p = pList.get(position);
                itemGoods.setRecommendPostion(p.getPosition_name());
                mAdapter.setPosition(p.getPosition_name());
                mGoodsList.set(itemPosiiton, itemGoods);
                mGoodsInstockAdapter.notifyDataSetChanged();
                hwDialog.cancel();
            }
        });
        mAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(mAdapter);
        // Matches the popup's width to the input panel it drops down from.
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }



    /**
     * Asks the server to bind the row's barcode to the given position in the warehouse stored in
     * preferences (0 if unset). On success it stores the name with setPositionName, a different
     * property from the setRecommendPostion used by local matches, then closes the dialog.
     */
    private void bindGoodsPosition(final String postionName) {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.position.update");
        params.put("PostionName", postionName);
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        params.put("BarCode", itemGoods.getBarCode());
        params.put("OperationType",null);

        RequestParams requestParams = HttpUtil.getMapToRequestParams(params
        );
        // Every request in this screen is posted to the server address kept in the address
        // preference.
        final String URL = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(URL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                // optInt gives 0 when error_code is absent, so such a response also takes the
                // success branch.
                int code = response.optInt("error_code");
                if (code == 0) {
                    itemGoods.setPositionName(postionName);
                    mGoodsList.set(itemPosiiton,itemGoods);
                    mGoodsInstockAdapter.notifyDataSetChanged();
                    hwDialog.cancel();

                    // Uses the sound chosen by the most recent barcode scan rather than a fixed
                    // success sound.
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

    /**
     * Checks on the server that a position with this name exists in the warehouse; success plays
     * sound 0 and chains straight into bindGoodsPosition with the same name. Failures only play
     * the error sound, with no toast.
     */
    private void getGoodsPosition(final String postionName) {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.position.list");
        params.put("PostionName", postionName);
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        RequestParams requestParams = HttpUtil.getMapToRequestParams(params
        );
        final String URL = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(URL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int code = response.optInt("error_code");
                if (code == 0) {
                    speak(0);
                    bindGoodsPosition(postionName);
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
     * Count editor for one row. It starts from the row's displayed value, lets plus and minus step
     * it, and on OK applies the total to the row and its batches after checking it against serials
     * and locked batches.
     */
    private void showDialog(final int position, final TextView tv) {
        mSelectGoods = mGoodsList.get(position);
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button ok = (Button) window.findViewById(R.id.btn_ok);
        TextView add = (TextView) window.findViewById(R.id.tv_add);
        TextView min = (TextView) window
                .findViewById(R.id.tv_minus);
        String oldCount = tv.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(oldCount);
        if (TextUtils.isEmpty(oldCount) || "0".equals(oldCount)) {
            count = 0;
        } else {
            // Fractions are cut off: a displayed "2.5" starts the counter at 2.
            count = (int) Double.parseDouble(oldCount);
        }
        et_count.setSelection(et_count.length());

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rereads the field first, so a typed number is kept: typing 7 then pressing plus
                // gives 8. Non-numeric text leaves the previous count in place before the
                // increment.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });

        min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The minus button does nothing at 0, so the counter never goes negative.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String con = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(con)||!Util.isNumeric(con)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }

                // For serial-tracked goods (bSN "1") the count may not drop below the number of
                // serials already entered. For example, serials "s1,s2,s3" with 2 entered is
                // rejected.
                if ("1".equals(mSelectGoods.getbSN())&&!TextUtils.isEmpty(mSelectGoods.getSerialString())&&mSelectGoods.getSerialString().split(",").length>Double.parseDouble(con)){
                    CustomToast.showToast(mContext, "数量不能小于已录入的序列号数量！");
                    speak(2);
                    return;
                }

                // With several batches, the locked batches' counts are summed and the entered
                // total must be at least that sum. For example, locked batches of 3 and 2 with 4
                // entered is rejected. The unlocked batch, or the last one found if several are
                // unlocked, then gets Util.sub of the entered total and the locked sum.
                if (mSelectGoods.getBatchlist()!=null&&mSelectGoods.getBatchlist().size()>1){

                    double allBatch=0;
                    BatchinfoBean unlockedBatch=null;
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchlist()) {
                        if (!batchinfoBean.isBatchLocking()){
                            unlockedBatch=batchinfoBean;
                        }else{
                            allBatch= Util.doubleAdd(allBatch,batchinfoBean.getBatchCount());
                        }
                    }
                    if (allBatch>Double.parseDouble(con)){
                        CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                        speak(2);
                        return;
                    }
                    unlockedBatch.setBatchCount(Util.sub(Double.parseDouble(con),allBatch));
                }

                // A single batch simply takes the entered total.
                if (mSelectGoods.getBatchlist()!=null&&mSelectGoods.getBatchlist().size()==1){
                    mSelectGoods.getBatchlist().get(0).setBatchCount(Double.valueOf(con));
                }

                // Stored as the string form of the parsed double after Util.removeZero, so the row
                // shows the normalised number rather than the raw text.
                mSelectGoods.setGoodsCount(Util.removeZero(""+Double.parseDouble(con)));
                mGoodsInstockAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });

        Button cancel = (Button) window
                .findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * 验证物料条码
     */
    private void verify() {

        // Clears the input field before any matching, so the field is already empty while a server
        // request is pending.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        if (TextUtils.isEmpty(mBarCode)) {
            return;
        }

        mSelectPosion = -1;
        mSelectGoods = null;
        for (int i = 0; i < mGoodsList.size(); ++i) {
            // A null secondary-barcode field is replaced with "" so the split below cannot fail.
            if (mGoodsList.get(i).getFzBarCode() == null) {
                mGoodsList.get(i).setFzBarCode("");
            }
            // The main barcode is compared case-insensitively, but secondary barcodes must match
            // exactly. For example, FzBarCode "A1,A2" matches scan "A2" but not "a2". The first
            // matching row wins.
            List<String> list = Arrays.asList(mGoodsList.get(i).getFzBarCode().split(","));
            if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarCode()) || list.contains(mBarCode)) {
                mSelectPosion = i;
                mSelectGoods = mGoodsList.get(i);
                break;
            }

        }

        // No row matched: error sound, toast and reset, with no request sent.
        if (mSelectGoods == null) {
            speak(2);
            CustomToast.showToast(mContext, R.string.error_barcode);
            clear();
            return;
        }

        // Batch-managed goods are counted locally through batches; no quantity conversion request
        // is made for them.
        if (mSelectGoods.getbBatch()==1){
            dealGoodsBatch();
            return;
        }

        // For other goods, the server converts the scanned barcode into a quantity for this
        // warehouse.
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.quantity.conversion");
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        params.put("barcode", mBarCode);

        RequestParams requestParams = HttpUtil.getMapToRequestParams(params
        );
        final String URL = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(URL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int code = response.optInt("error_code");
                // error_code -2 logs the user out; 0 means error_info carries the quantity to add.
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, null);
                } else if (code == 0) {
                    verifyFlag = true;
                    double number = Double.valueOf(mSelectGoods.getGoodsCount());
                    double addedCount = Double.parseDouble(response.optString("error_info"));
                    // For example, a count of "3" with error_info "12" becomes 15.0, stored as the
                    // string "15.0".
                    double total = number + addedCount;
                    mSelectGoods.setGoodsCount(String.valueOf(total));
                    speak(sound_type);
                    initSelectGoods();
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
                // Runs after every server response, including errors, so the next scan starts from
                // an empty field; the failure callbacks below also clear, but play no sound.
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
     * 处理商品批次
     */
    private void dealGoodsBatch() {
        // Adds one to the first unlocked batch. The goods count is raised by one only when the
        // batch total now exceeds it. For example, count 5 with batches summing to 5 becomes sum 6
        // and count 6.0; count 10 with batches at 5 stays 10.
        if (mSelectGoods.getBatchlist().size()>0){
            for (BatchinfoBean batchBean : mSelectGoods.getBatchlist()) {
                if (!batchBean.isBatchLocking()){
                    batchBean.setBatchCount(Util.doubleAdd(batchBean.getBatchCount(),1));
                    if (getGoodsAllBatchCount(mSelectGoods)>Double.parseDouble(mSelectGoods.getGoodsCount())){
                        mSelectGoods.setGoodsCount(""+(Double.parseDouble(mSelectGoods.getGoodsCount())+1));
                    }
                    speak(0);
                    initSelectGoods();
                    return;
                }
            }
        }


        // Reached when no batch is unlocked or none exist: the user picks a batch from the known
        // list, or the list is first fetched from the server.
        if (mSelectGoods.getAllBatchlist().size()>0){
            showBatchSelectDialog();
        }else{
            getGoodsInfo();
        }

    }

    /**
     * Created once for the first goods that needed it. The callbacks read mSelectGoods at click
     * time, and later calls only swap in the current goods' batch list.
     */
    private BatchSelectDialog batchSelectDialog;

    private void showBatchSelectDialog() {
        if(batchSelectDialog==null){
            batchSelectDialog=new BatchSelectDialog(mSelectGoods.getAllBatchlist(),this);
            batchSelectDialog.initPope();
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener(){
                @Override
                public void itemClick(BatchinfoBean item) {

                    // The chosen batch is unlocked and gains one while every other batch is
                    // locked. A batch not yet on the row is appended with count 1 and unlocked, so
                    // exactly one batch stays unlocked for later scans.
                    boolean isHave=false;

                    for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchlist()) {
                        if (item.getBatchNo().equals(batchinfoBean.getBatchNo())){
                            isHave=true;
                            batchinfoBean.setBatchLocking(false);
                            batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(),1));
                        }else{
                            batchinfoBean.setBatchLocking(true);
                        }
                    }

                    if (!isHave){
                        List<BatchinfoBean> batchlist = mSelectGoods.getBatchlist();
                        item.setBatchCount(1);
                        item.setBatchLocking(false);
                        batchlist.add(item);
                        mSelectGoods.setBatchlist(batchlist);
                    }

                    // Same rule as dealGoodsBatch: the goods count grows only when the batch total
                    // has passed it.
                    if (getGoodsAllBatchCount(mSelectGoods)>Double.parseDouble(mSelectGoods.getGoodsCount())){
                        mSelectGoods.setGoodsCount(""+(Double.parseDouble(mSelectGoods.getGoodsCount())+1));
                    }
                    initSelectGoods();
                    speak(sound_type);
                }
            });

            batchSelectDialog.getAddBatchView().setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Passes the goods' identifiers and shelf-life settings to the batch-creation
                    // screen; its result comes back under request code 199, and the picker is
                    // closed meanwhile.
                    Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                    intent.putExtra("goodsId",mSelectGoods.getGoodsID());
                    intent.putExtra("specId",mSelectGoods.getSpecID());
                    intent.putExtra("shelfLife",mSelectGoods.getShelfLife());
                    intent.putExtra("shelfLiftUnit",mSelectGoods.getShelfLifeType());
                    intent.putExtra("isPeriodManage",mSelectGoods.getbShelfLife());
                    startActivityForResult(intent,199);
                    batchSelectDialog.cancleDialog();
                }
            });

        }else{
            batchSelectDialog.setBatchList(mSelectGoods.getAllBatchlist());
        }
        batchSelectDialog.show();
    }

    /**
     * Fetches the goods record by barcode (SearchType 0) to get its shelf-life settings and full
     * batch list, then opens the batch picker. An empty goods_list closes the progress dialog and
     * shows nothing. The TargetApi level matches Activity.isDestroyed, which the callbacks use
     * before touching the dialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.positiongoods.list");
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        params.put("BarCode", mSelectGoods.getBarCode());
        params.put("SearchType", "0");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params
        );
        final String URL = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(URL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (code == 0) {
                    List<StockInOutGoods> list = JSONArray.parseArray(
                            response.optString("goods_list"), StockInOutGoods.class);
                    if (list != null && list.size() > 0) {
                        // Only the first returned goods record is used; the batch list is replaced
                        // only when the response includes one.
                        mSelectGoods.setShelfLife(list.get(0).getShelfLife());
                        mSelectGoods.setShelfLifeType(list.get(0).getShelfLifeType());
                        mSelectGoods.setbShelfLife(list.get(0).getbShelfLife());
                        if (list.get(0).getBatchList()!=null){
                            mSelectGoods.setAllBatchlist(list.get(0).getBatchList());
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
                if (!isDestroyed()) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * Scrolls to and highlights the matched row and resets the adapter to mGoodsList so the
     * changed counts are redrawn.
     */
    private void initSelectGoods() {
        if (mGoodsInstockAdapter != null) {
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsInstockAdapter.setList(mGoodsList);
            mGoodsInstockAdapter.setSelectPosition(mSelectPosion);

        }
    }


    /**
     * 清空界面
     */
    private void clear() {
        // Resets the scan state and gives the barcode field focus so the next scan can be typed or
        // received at once.
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 提交
     */
    private void showDialog() {
        // Sums the ordered (purCount) and counted (goodsCount) quantities across all rows for the
        // confirmation message, shown as counted/ordered.
        Double oldCount = 0.0;
        Double orderCount = 0.0;
        for (InspectionGoods p : mGoodsList) {
            orderCount += Double.valueOf(p.getPurCount());
            oldCount += Double.valueOf(p.getGoodsCount());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要提交验货单？本次入库总数量：" + Util.removeZero("" + oldCount) + "/" + Util.removeZero("" + orderCount))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();

                                // Without precise mode the order is submitted directly; with it,
                                // every counted row must first have a position.
                                if (preciseFlag==false) {
                                    goodsConfirm();
                                }else
                                    verifyHW();

                            }
                        }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Finds the first row with a positive count but no recommended position; if one exists,
     * submission stops, and that row is highlighted and scrolled into view.
     */
    private void verifyHW() {
        boolean flag = true;
        int position = 0;
        for (int i = 0; i < mGoodsList.size(); i++) {
            InspectionGoods p = mGoodsList.get(i);
            if ((Float.parseFloat(p.getGoodsCount()) > 0)
                    && TextUtils.isEmpty(p.getRecommendPostion())) {
                flag = false;
                position = i;
                break;
            }

        }
        if (flag) {
            goodsConfirm();
        } else {
            CustomToast.showToast(mContext, "货位不能为空");
            speak(2);
            mGoodsInstockAdapter.setSelectPosition(position);
            lv_goods.setSelection(position);
            lv_goods.smoothScrollToPosition(position);
        }
    }

    /**
     * The left title button builds a back-key event so it follows the same exit path as the
     * hardware back key. The right button is hidden but still wired to save and close.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("采购入库（验货单）");

        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 自带onkeydown 方法
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        top_btn_right.setVisibility(View.GONE);

        top_btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
                finish();
            }
        });
    }

    /**
     * 保存数据
     */
    private void save() {
        // Saves the rows with LitePal, then stamps each with mOrderId and saves it again.
        DataSupport.saveAll(mGoodsList);
        for (int i = 0; i < mGoodsList.size(); i++) {
            InspectionGoods p = mGoodsList.get(i);
            p.setInventory_id(mOrderId);
            p.save();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.purchaseorder.settlement");
        List<InnerInstockGoods> order_info = new ArrayList<>();

        for (int i = 0; i < mGoodsList.size(); i++) {
            if (Float.parseFloat(mGoodsList.get(i).getGoodsCount()) > 0) {
                InnerInstockGoods item = new InnerInstockGoods();
                item.setGoodsID(mGoodsList.get(i).getGoodsID());
                item.setGoodsName(mGoodsList.get(i).getGoodsName());
                item.setCount1(mGoodsList.get(i).getGoodsCount());
                item.setSpecID(mGoodsList.get(i).getSpecID());
                item.setSpecName(mGoodsList.get(i).getSpecName());
                item.setPositionName(mGoodsList.get(i).getRecommendPostion());
                item.setGoodsNo(mGoodsList.get(i).getGoodsNo());
                item.setUnit(mGoodsList.get(i).getUnit());

                if (!TextUtils.isEmpty(mGoodsList.get(i).getSerialString())){
                    item.setSid(mGoodsList.get(i).getSerialString());
                }

                if (mGoodsList.get(i).getBatchlist()!=null){
                    List<BatchinfoBean> batchList = new ArrayList<>();
                    for (BatchinfoBean batchinfoBean : mGoodsList.get(i).getBatchlist()) {
                        if (batchinfoBean.getBatchCount()>0){
                            batchList.add(batchinfoBean);
                        }
                    }
                    item.setBatchlist(batchList);
                }

                order_info.add(item);

                if (mGoodsList.get(i).getbBatch()==1){
                    if (getGoodsAllBatchCount(mGoodsList.get(i))!=Double.parseDouble(mGoodsList.get(i).getGoodsCount())){
                        CustomToast.showToast(mContext,mGoodsList.get(i).getGoodsName()+"的批次数量和货品数量不一致!");
                        speak(2);
                        return;
                    }

                }
            }

        }

        mPD_dialog = DialogUtil.showProgressDialog(mContext,
                R.string.dialog_handle, false);

        // The content parameter is a JSON object assembled by hand: OrderNO, regOperator (the
        // stored login name), Type "0" and order_infos holding the serialised item list.
        String JSON_INoder_Infos = JSONArray.toJSONString(order_info);
        String loginname = PreferenceUtils.getPrefString(mContext,
                "loginname", "");
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"" + "OrderNO" + "\"" + ":");
        sb.append("\"" + mOrderno + "\"" + ",");
        sb.append("\"" + "regOperator" + "\"" + ":");
        sb.append("\"" + loginname + "\"" + ",");
        sb.append("\"" + "Type" + "\"" + ":");
        sb.append("\"" + 0 + "\"" + ",");
        sb.append("\"" + "order_infos" + "\"" + ":");
        sb.append(JSON_INoder_Infos);
        sb.append("}");
        Logger.d(sb.toString());
        params.put("content", sb.toString());
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params
        );
        final String address = PreferenceUtils.getPrefString(mContext,
                "address", "");
        RestClient.post(address, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                if (!isDestroyed()) {
                    if (mPD_dialog != null) {
                        if (mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                    }
                }
                // On success the LitePal InstockGoods rows for mOrderId are deleted and the screen
                // closes; other codes show error_info and reset the scan field.
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (code == 0) {
                    CustomToast.showToast(mContext, "入库成功");
                    DataSupport.deleteAll(InstockGoods.class, "inventory_id = ? ",
                            mOrderId);
                    finish();

                } else {
                    String error_info = response
                            .optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    clear();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null) {
                        if (mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                    }
                }
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null) {
                        if (mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                    }
                }
                clear();
            }
        });
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a picture URL is shown straight away in mode 2. Otherwise the URL
        // is requested by picture name and shown in mode 1, with picflag "2" sent for one
        // particular login name and "1" for all others.
        if (!TextUtils.isEmpty(picurl)){
            showPicDialog( picurl,  goods_name, 2);
            return;
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.picture.query");
        params.put("picname", picname);
        if (PreferenceUtils.getPrefString(mContext,"name","").equals("demo_account01")){
            params.put("picflag","2");
        }else{
            params.put("picflag","1");
        }
        

        RequestParams requestParams = HttpUtil.getMapToRequestParams(params
        );
        final String URL = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(URL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (code == 0) {
                    // On success the error_info field carries the image URL.
                    String  image_url = response.optString("error_info");
                    speak(0);
                    showPicDialog( image_url,goods_name, 1);

                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }
                speak(2);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled child screen changes nothing.
        if (resultCode==RESULT_OK){
            if (requestCode==299){
                // Stores the returned serials on itemGoods and raises the count to the number of
                // serials when lower. For example, count "1" with "a,b,c" becomes "3". The list is
                // redrawn only in that case.
                String serialArray = data.getStringExtra("serialArray");
                itemGoods.setSerialString(serialArray);
                if (Double.parseDouble(itemGoods.getGoodsCount())<serialArray.split(",").length){
                    itemGoods.setGoodsCount(""+serialArray.split(",").length);
                    mGoodsInstockAdapter.notifyDataSetChanged();
                }

            }else if(requestCode==199){
                // A batch created on the add screen becomes the single unlocked batch: a matching
                // batch number (case-insensitive) gains one, or a new batch with count 1 is
                // appended, and every other batch is locked.
                String batchNo = data.getStringExtra("batchNo");
                String creatDate = data.getStringExtra("creatDate");
                String expirationDate = data.getStringExtra("expirationDate");
                boolean isHave=false;
                BatchinfoBean batch = null;

                for (BatchinfoBean batchinfoBean : mSelectGoods.getBatchlist()) {
                    if (batchNo.equalsIgnoreCase(batchinfoBean.getBatchNo())){
                        isHave=true;
                        batchinfoBean.setBatchLocking(false);
                        batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(),1));
                        batch=batchinfoBean;
                    }else{
                        batchinfoBean.setBatchLocking(true);
                    }
                }

                if (batch==null){
                    batch=new BatchinfoBean("",batchNo,creatDate,expirationDate);
                    batch.setBatchLocking(false);
                    batch.setBatchCount(1);
                    List<BatchinfoBean> batchlist = mSelectGoods.getBatchlist();
                    batchlist.add(batch);
                    mSelectGoods.setBatchlist(batchlist);

                    // isHave is reset on each pass but the loop breaks on a match, so after the
                    // loop it tells whether the new batch number is already in the full list; if
                    // not, the batch is appended there too.
                    for (BatchinfoBean batchinfoBean : mSelectGoods.getAllBatchlist()) {
                        isHave=false;
                        if (batchNo.equalsIgnoreCase(batchinfoBean.getBatchNo())){
                            isHave=true;
                            break;
                        }
                    }
                    if (!isHave){
                        List<BatchinfoBean> allBatchlist = mSelectGoods.getAllBatchlist();
                        allBatchlist.add(batch);
                        mSelectGoods.setAllBatchlist(allBatchlist);
                    }
                }

                // Same count rule as the other batch paths: the goods count rises by one only when
                // the batch total exceeds it.
                if (getGoodsAllBatchCount(mSelectGoods)>Double.parseDouble(mSelectGoods.getGoodsCount())){
                    mSelectGoods.setGoodsCount(""+(Double.parseDouble(mSelectGoods.getGoodsCount())+1));
                }
                speak(sound_type);
                initSelectGoods();


            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A first back press is always consumed: it asks for confirmation if a scan was counted
        // through the server, and otherwise closes at once. Repeated key events fall through to
        // the default handling.
        if (keyCode == event.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //判断是否有未提交数据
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
     * Leaves only if the user confirms; cancel just closes the prompt and keeps the screen.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在入库中，请确认是否退出");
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
        builder.create().show();
    }

    /**
     * Submission item serialised into order_infos: one per counted row, with Count1 holding the
     * row's goods count and batchlist holding only the batches with a positive count.
     */
    class InnerInstockGoods {
        private String GoodsName;
        private String GoodsID;
        private String SpecID;
        private String Count1;//要入库的数量
        private String PositionName;
        private String Sid;
        private String GoodsNo;
        private String unit;
        private String specName;

        private List<BatchinfoBean> batchlist;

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

        public String getSid() {
            return Sid;
        }

        public void setSid(String sid) {
            Sid = sid;
        }

        public String getGoodsNo() {
            return GoodsNo;
        }

        public void setGoodsNo(String goodsNo) {
            GoodsNo = goodsNo;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getSpecName() {
            return specName;
        }

        public void setSpecName(String specName) {
            this.specName = specName;
        }

        public List<BatchinfoBean> getBatchlist() {
            return batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> batchlist) {
            this.batchlist = batchlist;
        }
    }

    /**
     * Totals a goods row's batch counts with Util.doubleAdd; a row with no batches gives 0. The
     * batch paths compare this total with the goods count, and goodsConfirm requires the two to be
     * equal.
     */
    private double getGoodsAllBatchCount(InspectionGoods goods){
        double  count=0;
        for (BatchinfoBean b : goods.getBatchlist()) {
            count=Util.doubleAdd(count,b.getBatchCount());
        }
        return count;
    }

}

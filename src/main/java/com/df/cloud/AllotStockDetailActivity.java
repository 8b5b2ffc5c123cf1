/*
 * Drives a scan-and-count screen for one transfer order, working as an outbound pass when the
 * "stockdb_type" extra is "0" and as an inbound pass otherwise. getOrderInfo loads the order lines
 * into mGoodslist, drops lines with nothing left to move and sorts the rest by recommended
 * position. Scans then flow through verify into barcodeConvert, getSerial or the batch logic, each
 * raising a line's Goods_downcount within its outstanding limit, while showCountDialog and the
 * position dialog let a row's count and position be edited by hand. goodsConfirm checks every line
 * and posts the counted lines in one request, finishing with RESULT_OK on success. When a reply
 * carries error_code -2, LoginOutUtil.logout is handed mHandler and a code that can replay the
 * request.
 */
package com.df.cloud;

import android.annotation.TargetApi;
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.AllotGoodsAdapter;
import com.df.cloud.adapter.BatchAdapter;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.StockDBInAdapter;
import com.df.cloud.bean.AllotGoods;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the cancel, confirm and pull-down views inside the position
 * dialog built in showUpdatePosition.
 */
public class AllotStockDetailActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private XListView lv_goods;
    private ScanEditText et_barcode;
    /**
     * Scan field inside the position dialog; it stays null until showUpdatePosition first inflates
     * that dialog, and the tv_sure branch of onClick reads it.
     */
    private ScanEditText et_hw_barcode;
    private ImageView iv_camera;
    private Button btn_ok;
    private TextView tv_list;
    private TextView tv_total_count;
    private StockDBInAdapter mStockDBInAdapter; // 调拨入库adapter
    /**
     * Outbound rows adapter. Only one of the two adapters is attached to lv_goods, chosen by
     * stockdbType in initView, yet listeners are registered on both.
     */
    private AllotGoodsAdapter mGoodsPDAdapter;
    /**
     * Whole-number working value of the count dialog; the typed text is truncated into it before
     * each plus or minus step.
     */
    int count_num;
    /**
     * Barcode currently being checked, after interception; verify, getSerial and barcodeConvert
     * all read it, and getSerial appends it to a row's serial list.
     */
    private String mBarCode = "";
    /**
     * Previous accepted barcode, compared with the next scan to choose sound_type.
     */
    private String mLastBarCode = "";
    /**
     * Rows of the order. The adapters are built on this initial empty list in initView, and
     * getOrderInfo later replaces it with a new sorted list, so code must reread this field rather
     * than keep an old reference.
     */
    private List<AllotGoods> mGoodslist = new ArrayList<>();
    private ProgressDialog mPD_dialog;
    /**
     * Set together with mSelectPosion by verify, getSerial and row clicks; verify resets both to
     * null and -1 before each search.
     */
    private AllotGoods mSelectGoods;// 当前选择的货品

    /**
     * Compared with equals against "0" and "1" throughout, so the launching intent must supply it.
     */
    private String stockdbType; // 调拨类型 - 1:入库 - 0 出库
    /**
     * Order id sent as ID when loading the order and looking up serials, and as tradeid in the
     * save content.
     */
    private String stockdbid;
    private boolean verifyFlag = false; // 是否开始校验，为true时点击返回键给出提示
    /**
     * Read from the "Precise_open" preference, default false. When on, saving needs a position on
     * every counted row, and inbound position names not found locally are checked and bound on the
     * server.
     */
    private boolean preciseFlag; // 精准模式
    /**
     * From the "partAllot" preference, default true; when false goodsConfirm refuses to save any
     * row counted below its outstanding amount.
     */
    private boolean partAllot; // 是否启用部分出入库
    /**
     * Runs on the main thread. It re-runs the request after LoginOutUtil.logout: 100 reloads the
     * order, 200 retries the save and 400 retries the picture query.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getOrderInfo();
                    break;
                case 200:
                    goodsConfirm();
                    break;
                case 400:
                    getGoodspic();
                    break;
            }
        }
    };
    /**
     * Drop-down of the edited row's positions, recreated on every showSpinWindow call.
     */
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Created on the first showSpinWindow call and refilled with the current pList each time after
     * that.
     */
    private HwAdapter hwAdapter;
    /**
     * Position dialog, inflated once and reused for every row. Its listeners read itemGoods and
     * pList when an event fires, so those fields decide which row an edit lands on.
     */
    private Dialog hwDialog;
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * Positions parsed from the edited row's Positionlist JSON; the position-button handlers
     * replace a null parse with an empty list.
     */
    private List<PositionInfo> pList = new ArrayList<>();
    /**
     * Index into mGoodslist of the row whose position is being edited; bindGoodsPosition writes
     * the bound name back through it.
     */
    private int itemPosiiton = -1;
    private AllotGoods itemGoods;
    /**
     * Picture fields of the last row whose picture was tapped; getGoodspic reads them, including
     * when mHandler replays it after re-login.
     */
    private String picname, picurl, goods_name;
    /**
     * Index into mGoodslist of the current row, or -1 after verify finds no local match. Row
     * clicks subtract one from the list position to get it.
     */
    private int mSelectPosion;
    private SpinerPopWindow batchPopWindow;
    private List<BatchinfoBean> batchList;

    /**
     * Preferences and intent extras are read before initView because initView picks the adapter
     * from stockdbType; getOrderInfo runs last and fills the list asynchronously.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instock_operation);

        mContext = this;
        mLastBarCode = "";
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        partAllot = PreferenceUtils.getPrefBoolean(mContext, "partAllot", true);
        stockdbType = getIntent().getStringExtra("stockdb_type");
        stockdbid = getIntent().getStringExtra("stockdb_id");
        initView();
        initTitle();
        Util.setModuleUseNum(stockdbType.equals("0") ? "调拨出库" : "调拨入库");
        getOrderInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the main views and registers every list, scan and adapter callback; both adapters
     * start on the same empty mGoodslist.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        lv_goods = (XListView) findViewById(R.id.lv_goods);
        tv_list = (TextView) findViewById(R.id.tv_list);
        tv_total_count = (TextView) findViewById(R.id.tv_total_count);
        // The whole order comes from one getOrderInfo response, and both paging and
        // pull-to-refresh are turned off.
        lv_goods.setPullLoadEnable(false);
        lv_goods.setPullRefreshEnable(false);
        mGoodsPDAdapter = new AllotGoodsAdapter(mContext, mGoodslist);
        mStockDBInAdapter = new StockDBInAdapter(mContext, mGoodslist);
        if (stockdbType.equals("0")) {
            lv_goods.setAdapter(mGoodsPDAdapter);
        } else {
            lv_goods.setAdapter(mStockDBInAdapter);
        }
        // Save stays hidden until getOrderInfo has loaded rows and makes it visible.
        btn_ok.setVisibility(View.GONE);
        btn_ok.setText("保存");
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every save first goes through the confirmation dialog, which then picks verifyHW
                // or goodsConfirm.
                showDialog();
            }
        });

        // The camera icon submits whatever is typed in the barcode field; unlike the scan listener
        // it skips Util.getFiltrationBarcode.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = et_barcode.getText().toString();
                tv_list.setText(code);
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(code);
                // An empty intercepted code clears the field and plays the error sound without
                // touching mLastBarCode or the selection.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // sound_type is 0 for the first code or a repeat of the last one and 1 when the
                // code changed, e.g. scanning A, A, B gives 0, 0, 1; success paths pass it to
                // speak.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                    }
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    mLastBarCode = mBarCode;
                    // verify works from mBarCode, so clearing the input field afterwards does not
                    // affect the check.
                    verify();
                    clear();
                }
            }
        });

        // Scanner input follows the same flow as the camera icon, except the text is filtered
        // before interception; the listener returns false on each path.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String code = et_barcode.getText().toString();
                tv_list.setText(code);
                Util.hideInput(mContext, et_barcode);
                code = Util.getFiltrationBarcode(code);
                mBarCode = Util.barcodeIntercept(code);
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
                    }
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    mLastBarCode = mBarCode;
                    verify();
                    clear();
                }
                return false;
            }
        });

        // Row taps open the count dialog; the list reports positions one higher than the
        // mGoodslist index, hence the minus one.
        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectPosion = position - 1;
                mSelectGoods = mGoodslist.get(mSelectPosion);
                // An outbound batch row whose batch counts already exceed its row count can be
                // edited directly. Otherwise it needs at least one batch chosen by scan and at
                // least one unlocked batch, because the count dialog puts the difference on an
                // unlocked batch.
                if (stockdbType.equals("0") && mSelectGoods.getbBatch() == 1) { // 出库的批次货品
                    if (getGoodsAllBatchCount(mSelectGoods) > mSelectGoods.getGoods_downcount()) {
                        showCountDialog(mSelectPosion);
                    } else {
                        if (mSelectGoods.getDbBatchList().size() == 0) {
                            CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
                            speak(2);
                            return;
                        }
                        // batchLock starts true and is ANDed with each batch's lock, so it stays
                        // true only when every batch is locked; locks true and false give false,
                        // and the dialog opens.
                        boolean batchLock = true;
                        for (BatchinfoBean batch : mSelectGoods.getDbBatchList()) {
                            batchLock = (batchLock && batch.isBatchLocking());
                        }
                        if (batchLock) {
                            CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                            speak(2);
                            return;
                        }
                        showCountDialog(mSelectPosion);
                    }
                } else {
                    showCountDialog(mSelectPosion);
                }
            }
        });

        // Position buttons on either adapter load that row's Positionlist JSON into pList, turn a
        // null parse into an empty list, and open the shared position dialog.
        mGoodsPDAdapter.setOnItemHwChangeClick(new AllotGoodsAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int posiiton) {
                itemPosiiton = posiiton;
                itemGoods = mGoodslist.get(posiiton);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                if (pList == null) {
                    pList = new ArrayList<>();
                }
                showUpdatePosition();
            }
        });

        mStockDBInAdapter.setOnItemHwChangeClick(new StockDBInAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int posiiton) {
                itemPosiiton = posiiton;
                itemGoods = mGoodslist.get(posiiton);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                if (pList == null) {
                    pList = new ArrayList<>();
                }
                showUpdatePosition();
            }
        });

        // Picture taps copy the row's picture fields into the activity fields before getGoodspic,
        // so a replay through mHandler finds the same values.
        mStockDBInAdapter.setItemPicClick(new StockDBInAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                AllotGoods goods = mStockDBInAdapter.getList().get(position);
                picname = goods.getPicname();
                picurl = goods.getPicurl();
                goods_name = goods.getGoodsName();
                getGoodspic();
            }
        });

        mGoodsPDAdapter.setItemPicClick(new AllotGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                AllotGoods goods = mGoodsPDAdapter.getList().get(position);
                picname = goods.getPicname();
                picurl = goods.getPicurl();
                goods_name = goods.getGoodsName();
                getGoodspic();
            }
        });

        et_barcode.setHint("扫描货品条码/序列号");
    }

    /**
     * 获取图片
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A stored picture URL is shown at once in mode 2. Otherwise the server is asked by
        // picture name and the URL it returns is shown in mode 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // picflag is 2 for the login name "demo_account" and 1 for every other login.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account")) {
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
                        // The progress dialog is only touched while the activity is alive, since a
                        // reply can arrive after it has been destroyed.
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int errorCode = response.optInt("error_code");
                        // -2 hands the request to LoginOutUtil.logout with code 400, which
                        // mHandler maps back to getGoodspic.
                        if (errorCode == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 400, dialog);
                        } else if (errorCode == 0) {
                            // On success the picture URL travels in error_info, not in a field of
                            // its own.
                            String url = response.optString("error_info");// 货品图片网址
                            speak(0);
                            showPicDialog(url, goods_name, 1);
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }
                });
    }

    /**
     * 展示更改货位的dialog
     */
    private void showUpdatePosition() {
        // The dialog and its scan listener are built on first use only; later calls just show it
        // again, so any text left in the confirm-button path's field stays.
        if (hwDialog == null) {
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
                    // The field is emptied right after reading, so a refused scan leaves it blank
                    // for the next one.
                    String positionName = et_hw_barcode.getText().toString();
                    et_hw_barcode.setText("");
                    if (!TextUtils.isEmpty(positionName)) {
                        // Outbound needs a position listed for this row with stock at least the
                        // row's count: with stock "5", a count of 3 is accepted and 6 is refused.
                        if (stockdbType.equals("0")) {
                            for (PositionInfo positionInfo : pList) {
                                if (positionInfo.getPosition_name().equals(positionName)
                                        && Float.parseFloat(positionInfo.getStock()) >= itemGoods
                                        .getGoods_downcount()) {// 出库
                                    itemGoods.setRecommendPostion(positionName);
                                    mGoodsPDAdapter.notifyDataSetChanged();
                                    hwDialog.cancel();
                                    return false;
                                }
                            }
                            speak(2);
                            CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                        } else {
                            // Inbound accepts any listed position by name; an unknown name is
                            // checked on the server in precise mode and refused otherwise.
                            for (PositionInfo positionInfo : pList) {
                                if (positionInfo.getPosition_name().equals(positionName)) {
                                    itemGoods.setRecommendPostion(positionName);
                                    mStockDBInAdapter.notifyDataSetChanged();
                                    hwDialog.cancel();
                                    return false;
                                }
                            }
                            if (preciseFlag) {
                                // getGoodsPosition checks the name first, and only on success does
                                // bindGoodsPosition bind it and close the dialog.
                                getGoodsPosition(positionName);
                            } else {
                                CustomToast.showToast(mContext, "该货位不包含该货品");
                                speak(2);
                            }
                        }
                    }
                    return false;
                }
            });
            builder.setView(view);
            hwDialog = builder.create();
        }
        hwDialog.show();
    }

    /**
     * Sound used by successful scans, set by the scan listeners: 0 when the code matches the
     * previous one, 1 when it differs. Error paths pass 2 directly.
     */
    private int sound_type;

    /**
     * 出库的批次展开式
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showBatchWindow(View v) {
        // Builds a fresh drop-down from batchList anchored under v, returning early once the
        // activity has been destroyed.
        if (isDestroyed())
            return;
        batchPopWindow = new SpinerPopWindow(mContext);

        BatchAdapter batchAdapter = new BatchAdapter(mContext, batchList);

        batchPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                batchPopWindow.dismiss();
                // Picking a batch copies its number, id and stock onto itemGoods; a count above
                // the batch stock is reset to 1, e.g. count 8 with stock "5" becomes 1.
                BatchinfoBean batch = batchList.get(position);
                itemGoods.setBatchno(batch.getBatchNo());
                itemGoods.setBatchId(batch.getBatchID());
                itemGoods.setBatchStock(Util.removeZero(batch.getBatchStock()));
                if (itemGoods.getGoods_downcount() > Double.parseDouble(batch.getBatchStock()))
                    itemGoods.setGoods_downcount(1);
                mGoodsPDAdapter.notifyDataSetChanged();
            }
        });
        batchAdapter.setBatchNo(itemGoods.getBatchno());
        batchPopWindow.setAdapter(batchAdapter);
        batchPopWindow.setWidth(v.getWidth());
        batchPopWindow.showAsDropDown(v);

    }

    /**
     * Handles the position dialog's own buttons; the confirm button applies the same rules as a
     * position scan to the typed name.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                hwDialog.cancel();
                break;

            case R.id.tv_sure:
                // Unlike the scan path, the typed text is not cleared here.
                String positionName = et_hw_barcode.getText().toString();
                if (TextUtils.isEmpty(positionName)) {
                    CustomToast.showToast(mContext, "货位不能为空");
                    return;
                }
                if (stockdbType.equals("0")) {
                    // Outbound with an empty pList shows no message and leaves the dialog open.
                    if (pList != null && pList.size() > 0) {
                        for (PositionInfo positionInfo : pList) {
                            if (positionInfo.getPosition_name().equals(positionName)
                                    && Float.parseFloat(positionInfo.getStock()) >= itemGoods
                                    .getGoods_downcount()) {
                                itemGoods.setRecommendPostion(positionName);
                                mGoodsPDAdapter.notifyDataSetChanged();
                                hwDialog.cancel();
                                return;
                            }
                        }
                        speak(2);
                        CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                    }
                } else {
                    // Inbound falls through to the precise-mode check even when pList is empty, so
                    // a position the row has never had can still be bound.
                    if (pList != null && pList.size() > 0) {
                        for (PositionInfo positionInfo : pList) {
                            if (positionInfo.getPosition_name().equals(positionName)) {
                                itemGoods.setRecommendPostion(positionName);
                                mStockDBInAdapter.notifyDataSetChanged();
                                hwDialog.cancel();
                                return;
                            }
                        }
                    }
                    if (preciseFlag) {
                        getGoodsPosition(positionName);
                    } else {
                        CustomToast.showToast(mContext, "该货位不包含该货品");
                        speak(2);
                    }
                }
                break;

            case R.id.iv_pull_down:
                setPosition();
                break;
        }
    }

    /**
     * 弹出货位下拉项
     */
    private void showSpinWindow() {
        // The pop-up is recreated on each call while hwAdapter is kept and refilled with the
        // current pList; the pop-up takes the width of the barcode panel it drops under.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }

        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PositionInfo positionInfo = pList.get(position);
                // Outbound refuses a position whose stock is below the row's count; inbound takes
                // any listed position.
                if (stockdbType.equals("0")) {
                    if (Float.parseFloat(pList.get(position).getStock()) < itemGoods.getGoods_downcount()) {
                        CustomToast.showToast(mContext, "该货位库存不足");
                        return;
                    }
                    itemGoods.setRecommendPostion(positionInfo.getPosition_name());
                } else {
                    itemGoods.setRecommendPostion(positionInfo.getPosition_name());
                }
                // Both adapters are notified because this path does not branch on stockdbType; the
                // chosen name is marked in hwAdapter and the position dialog closes as well.
                mGoodsPDAdapter.notifyDataSetChanged();
                mStockDBInAdapter.notifyDataSetChanged();
                mSpinerPopWindow.dismiss();
                hwAdapter.setPosition(positionInfo.getPosition_name());
                hwDialog.cancel();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * 货品货位设置点击事件
     */
    private void setPosition() {
        // Needs a non-empty Positionlist string and a pList with entries. An empty string does
        // nothing, while a list that parsed to nothing shows a message.
        if (!TextUtils.isEmpty(itemGoods.getPositionlist())) {
            if (pList.size() > 0) {
                showSpinWindow();
            } else {
                CustomToast.showToast(mContext, "该货品不存在货位");
            }
        }
    }

    /**
     * 校验货位条码
     */
    private void getGoodsPosition(final String positionName) {
        // Asks the server whether the position name exists in the warehouse from the "warehouseid"
        // preference, 0 when unset. Only error_code 0 goes on to binding; anything else shows
        // error_info and empties the field.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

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
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        et_hw_barcode.setText("");
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        et_hw_barcode.setText("");
                        speak(2);
                    }
                });
    }

    /**
     * 绑定货位条码和货品条码
     */
    private void bindGoodsPosition(final String positionName) {
        // Binds positionName to itemGoods' barcode on the server with OperationType left null. On
        // success the row at itemPosiiton gets the name and only the inbound adapter is refreshed,
        // since only inbound branches reach this method.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.update");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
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
                        int errorCode = response.optInt("error_code");
                        if (errorCode == 0) {
                            mGoodslist.get(itemPosiiton).setRecommendPostion(positionName);
                            mStockDBInAdapter.notifyDataSetChanged();
                            hwDialog.cancel();
                            // Success plays the last scan's sound_type rather than a fixed sound.
                            speak(sound_type);
                            CustomToast.showToast(mContext, "绑定成功！");
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        speak(2);
                        CustomToast.showToast(mContext, "绑定失败");
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        speak(2);
                        CustomToast.showToast(mContext, "绑定失败");
                    }

                });
    }

    /**
     * 点击item上的数量 弹出选择数量的dialog
     */
    private void showCountDialog(final int posiiton) {
        // Opens a quantity editor for mSelectGoods, and posiiton only picks the row highlighted
        // afterwards; nothing opens when mSelectGoods is null.
        if (mSelectGoods != null) {
            final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
            dlg.show();
            Window window = dlg.getWindow();
            window.setContentView(R.layout.dialog_count);
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the EditText inside
            // the AlertDialog.
            dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
            TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
            TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
            double count = mSelectGoods.getGoods_downcount();// 获取当前已校验的数量
            final EditText et_count = (EditText) window.findViewById(R.id.et_count);
            // The field starts with the double's text, e.g. "3.0", while count_num keeps the
            // truncated 3.
            et_count.setText(String.valueOf(count));
            count_num = (int) count;
            et_count.setSelection(et_count.length());

            View.OnClickListener btnListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Typed text is parsed first so plus and minus start from what the user
                    // entered: typing 2.7 and then plus shows 3. Non-numeric text keeps the
                    // previous count_num.
                    String typed = et_count.getText().toString().trim();
                    if (Util.isNumeric(typed)) {
                        count_num = (int) Double.parseDouble(typed);
                    }
                    switch (v.getId()) {
                        // 增加数量
                        case R.id.tv_add:

                            count_num = count_num + 1;
                            et_count.setText(count_num + "");
                            et_count.setSelection(et_count.length());

                            break;

                        // 减少数量
                        case R.id.tv_minus:

                            // Minus stops at zero, so the buttons never produce a negative count.
                            if (count_num <= 0) {
                                return;
                            }

                            count_num = count_num - 1;
                            et_count.setText(count_num + "");
                            et_count.setSelection(et_count.length());

                            break;
                    }
                }
            };
            tv_add.setOnClickListener(btnListener);
            tv_minus.setOnClickListener(btnListener);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty or non-numeric input is refused. Then the limit for the current
                    // direction is checked, followed by the batch and serial rules, before the
                    // count is stored.
                    String mCount = et_count.getText().toString().trim();
                    if (TextUtils.isEmpty(mCount)) {
                        CustomToast.showToast(mContext, "请输入数量!");
                        speak(2);
                    } else {
                        boolean isNumberflag = Util.isNumeric(mCount);
                        if (!isNumberflag) {
                            CustomToast.showToast(mContext, "数据输入格式有误，请输入数值!");
                            speak(2);
                            return;
                        }
                        Double num = Double.parseDouble(mCount);
                        if (stockdbType.equals("0")) {
                            // The outbound limit is the CanStockOut that getOrderInfo derived for
                            // this row.
                            if (num > mSelectGoods.getCanStockOut()) {// 待出库
                                CustomToast.showToast(mContext, "校验量不能大于待出库量!");
                                return;
                            } else {// 处理批次信息
                                // With several batches, locked batches keep their counts and the
                                // last unlocked batch found, bean, takes the difference: locked
                                // counts 2 and 3 give lockSum 5, so entering 8 sets bean's count
                                // to 3, while entering 10 is refused if bean's stock is 4.
                                if (mSelectGoods.getDbBatchList() != null
                                        && mSelectGoods.getDbBatchList().size() > 1) {
                                    double lockSum = 0.0;
                                    BatchinfoBean bean = null;
                                    for (BatchinfoBean batch : mSelectGoods.getDbBatchList()) {
                                        if (!batch.isBatchLocking()) {
                                            bean = batch;
                                        } else {
                                            lockSum = Util.doubleAdd(lockSum, batch.getBatchCount());
                                        }
                                    }
                                    // Entering less than the locked sum is refused when that sum
                                    // equals the row's current count; otherwise bean's count drops
                                    // to 0.
                                    if (lockSum > Double.parseDouble(mCount)) {
                                        if (lockSum == mSelectGoods.getGoods_downcount()) {
                                            CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                                            speak(2);
                                            return;
                                        }
                                        if (bean != null) {
                                            bean.setBatchCount(0.0);
                                        }
                                    } else {
                                        if (bean != null) {
                                            if (Util.sub(Double.parseDouble(mCount), lockSum) > Double.parseDouble(bean
                                                    .getBatchStock())) {
                                                CustomToast.showToast(mContext, bean.getBatchNo() + "批次库存不足!");
                                                speak(2);
                                                return;
                                            } else {
                                                bean.setBatchCount(Util.sub(Double.parseDouble(mCount), lockSum));
                                            }
                                        }
                                    }
                                } else {
                                    // A single batch simply takes the entered count, refused if it
                                    // exceeds that batch's stock.
                                    if (mSelectGoods.getDbBatchList() != null
                                            && mSelectGoods.getDbBatchList().size() == 1) {
                                        if (Double.parseDouble(mCount) > Double.parseDouble(mSelectGoods
                                                .getDbBatchList().get(0).getBatchStock())) {
                                            CustomToast.showToast(mContext, mSelectGoods.getDbBatchList().get(0)
                                                    .getBatchNo() + "批次库存不足!");
                                            speak(2);
                                            return;
                                        } else {
                                            mSelectGoods.getDbBatchList().get(0)
                                                    .setBatchCount(Double.valueOf(mCount));// 只有一种批次的情况间接将货品批次数量和校验数量设置成一致
                                        }
                                    }
                                }
                            }
                        } else {// 调拨入库
                            // Inbound checks only the CanStockIn limit and has no batch handling.
                            if (num > mSelectGoods.getCanStockIn()) {// 待入库
                                CustomToast.showToast(mContext, "校验量不能大于待入库量");
                                return;
                            }
                        }

                        // The count cannot go below the number of serials recorded for the row:
                        // serials "A,B,C" make an entry of 2 refused.
                        if (!TextUtils.isEmpty(mSelectGoods.getSerialString())) {
                            if (num < mSelectGoods.getSerialString().split(",").length) {
                                CustomToast.showToast(mContext, "校验量不能小于已扫描的序列号数量！");
                                speak(2);
                                return;
                            }
                        }
                        // The new count is stored and the row is highlighted through the adapter
                        // that matches the direction.
                        mSelectGoods.setGoods_downcount(num);
                        if (stockdbType.equals("0")) {
                            mGoodsPDAdapter.setSelectPosition(posiiton);
                        } else {
                            mStockDBInAdapter.setSelectPosition(posiiton);
                        }
                        // 关闭软键盘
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
    }

    /**
     * 预检完成后需要保存按钮
     */
    private void showDialog() {
        // Confirmed saves go through verifyHW when precise mode is on and stockdbType is not "1",
        // otherwise straight to goodsConfirm.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要保存？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (preciseFlag && !stockdbType.equals("1")) {
                            verifyHW();
                        } else {
                            goodsConfirm();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 校验货位
     */
    private void verifyHW() {
        // Every row must have a recommended position. The loop keeps the last row without one in
        // selectPosition, e.g. rows 1 and 4 empty leave 4, which is highlighted and scrolled to
        // with a message instead of saving.
        boolean isCanSubmit = true;
        int selectPosition = 0;
        for (int i = 0; i < mGoodslist.size(); i++) {
            if (TextUtils.isEmpty(mGoodslist.get(i).getRecommendPostion())) {
                selectPosition = i;
                isCanSubmit = false;
            }
        }
        if (isCanSubmit) {
            goodsConfirm();
        } else {
            if (stockdbType.equals("0")) {
                mGoodsPDAdapter.setSelectPosition(selectPosition);
            } else {
                mStockDBInAdapter.setSelectPosition(selectPosition);
            }
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(selectPosition);
            CustomToast.showToast(mContext, "货位不能为空");
        }
    }

    /**
     * 验证条码
     */
    private void verify() {
        // Matches mBarCode to a row by main barcode ignoring case, or by an exact entry in the
        // comma-separated FzBarCode list; the first match wins.
        Util.hideInput(mContext, et_barcode);
        if (TextUtils.isEmpty(mBarCode)) {
            return;
        }
        // Reset first so that a miss leaves no stale selection for later callbacks.
        mSelectPosion = -1;
        mSelectGoods = null;
        for (int i = 0; i < mGoodslist.size(); i++) {
            // A null FzBarCode is stored back as an empty string so the split works; "" splits to
            // one empty entry, which a non-empty barcode never equals.
            if (mGoodslist.get(i).getFzBarCode() == null) {
                mGoodslist.get(i).setFzBarCode("");
            }
            List<String> fzBarCodeList = Arrays.asList(mGoodslist.get(i).getFzBarCode().split(","));
            if (mBarCode.equalsIgnoreCase(mGoodslist.get(i).getBarCode())
                    || fzBarCodeList.contains(mBarCode)) {
                mSelectPosion = i;
                mSelectGoods = mGoodslist.get(i);
                break;
            }
        }
        // With no row matching, the code is sent to getSerial as a possible serial number.
        if (mSelectGoods == null) {
            // 直接去服务端查序列号
            getSerial();
            return;
        }
        // From here on the back key asks before leaving.
        verifyFlag = true;
        // Outbound batch rows refuse a scan that would pass CanStockOut. If the batch counts are
        // already ahead of the row count, the scan raises only the row count through
        // barcodeConvert; otherwise dealGoodsBatch adds it to a batch.
        if (stockdbType.equals("0") && mSelectGoods.getbBatch() == 1) { // 出库的批次货品
            if (Util.doubleAdd(mSelectGoods.getGoods_downcount(), 1) > mSelectGoods.getCanStockOut()) { // 待出库
                CustomToast.showToast(mContext, "校验量不能大于待出库量！");
                speak(2);
                return;
            }
            if (getGoodsAllBatchCount(mSelectGoods) > mSelectGoods.getGoods_downcount()) {
                barcodeConvert();
            } else {
                dealGoodsBatch();
            }
        } else {
            barcodeConvert();
        }
    }

    /**
     * 序列号请求
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSerial() {
        // Looks the scanned code up as a serial number on this order; OperationType is "1" for
        // outbound and "0" for inbound, the reverse of stockdbType's values.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.dborderbysn.query");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("TradeNO", mBarCode);
        map.put("ID", stockdbid);
        map.put("OperationType", stockdbType.equals("0") ? "1" : "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int errorCode = response.optInt("error_code");
                        if (errorCode == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                        } else if (errorCode == 0) {
                            String goodsid = response.optString("goodsid");
                            String specid = response.optString("specid");
                            // The reply names a goods and spec; goodsid is parsed as an int, so it
                            // must be numeric, and must be positive. The first row matching both
                            // ids, ignoring case, takes the serial.
                            if (!TextUtils.isEmpty(goodsid) && Integer.parseInt(goodsid) > 0) {
                                // 扫描货品本地逐一对比
                                boolean verify = false;
                                for (int i = 0; i < mGoodslist.size(); i++) {
                                    if (goodsid.equalsIgnoreCase(mGoodslist.get(i).getGoodsID())
                                            && specid.equalsIgnoreCase(mGoodslist.get(i).getSpecID())) {
                                        verify = true;
                                        mSelectPosion = i;
                                        mSelectGoods = mGoodslist.get(i);
                                        // A serial already in the row's list is refused, so each
                                        // serial counts once.
                                        if (!TextUtils.isEmpty(mSelectGoods.getSerialString())) {
                                            if (Arrays.asList(mSelectGoods.getSerialString().split(",")).contains(mBarCode)) {
                                                CustomToast.showToast(mContext, mBarCode + "序列号已扫描");
                                                speak(2);
                                                return;
                                            }
                                        }
                                        double count = mSelectGoods.getGoods_downcount();// 获取当前已校验的数量
                                        if (stockdbType.equals("0")) {
                                            if (Util.doubleAdd(count, 1) > mSelectGoods.getCanStockOut()) { // 待出库
                                                CustomToast.showToast(mContext, "校验量不能大于待出库量！");
                                                speak(2);
                                                return;
                                            } else {
                                                // For an outbound row with a batch number, a count
                                                // already at or above the batch stock refuses one
                                                // more: with stock "5", count 5 is refused and count
                                                // 4 goes to 5.
                                                if (!TextUtils.isEmpty(mSelectGoods.getBatchno())) {
                                                    // 判断批次库存
                                                    if (count >= Double.parseDouble(mSelectGoods.getBatchStock())) {
                                                        CustomToast.showToast(mContext, "校验量不能大于批次库存数量！");
                                                        speak(2);
                                                        return;
                                                    }
                                                }
                                            }
                                        } else {// 调拨入库
                                            if (Util.doubleAdd(count, 1) > mSelectGoods.getCanStockIn()) {
                                                CustomToast.showToast(mContext, "校验量不能大于待入库量！");
                                                speak(2);
                                                return;
                                            }
                                        }
                                        // 记录序列号
                                        if (TextUtils.isEmpty(mSelectGoods.getSerialString())) {
                                            mSelectGoods.setSerialString(mBarCode);
                                        } else {
                                            mSelectGoods.setSerialString(mSelectGoods.getSerialString() + ","
                                                    + mBarCode);
                                        }
                                        // 语音播报
                                        speak(sound_type);
                                        // Each serial adds exactly 1 to the row count.
                                        mSelectGoods.setGoods_downcount(Util.doubleAdd(count, 1));
                                        initSelectGoods();
                                        break;
                                    }
                                }
                                // No matching row, a non-positive goodsid, or any other error code
                                // all end with the invalid-barcode message.
                                if (!verify) {
                                    speak(2);
                                    CustomToast.showToast(mContext, R.string.error_barcode);
                                }
                            } else {
                                speak(2);
                                CustomToast.showToast(mContext, R.string.error_barcode);
                            }
                        } else {
                            speak(2);
                            CustomToast.showToast(mContext, R.string.error_barcode);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

                });
    }

    /**
     * 条码转换请求
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void barcodeConvert() {
        // Asks the server how much the scanned barcode counts for and adds that quantity to
        // mSelectGoods.
        if (TextUtils.isEmpty(mBarCode))
            return;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.quantity.conversion");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("barcode", mBarCode);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int errorCode = response.optInt("error_code");
                        if (errorCode == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 99, dialog);
                        } else if (errorCode == 0) {
                            // 通过条码转换数量 返回值
                            String error_info = response.optString("error_info");
                            // The quantity arrives as text in error_info: "6" on a row at 4 with
                            // CanStockOut 8 gives 10 and is refused, while "3" raises the count to
                            // 7. The reply is dropped when mSelectGoods is null.
                            if (!TextUtils.isEmpty(error_info)) {
                                if (mSelectGoods == null)
                                    return;
                                double num = Double.parseDouble(error_info);
                                double count = mSelectGoods.getGoods_downcount();// 获取当前已校验的数量
                                if (stockdbType.equals("0")) {
                                    if (Util.doubleAdd(count, num) > mSelectGoods.getCanStockOut()) { // 待出库
                                        CustomToast.showToast(mContext, "校验量不能大于待出库量！");
                                        speak(2);
                                        return;
                                    }
                                    // The sound plays before the count is stored; both directions
                                    // add the same quantity and differ only in the limit checked.
                                    speak(sound_type);
                                    // 将扫描到的条码的值递增存储，方便和目标值作比较
                                    mSelectGoods.setGoods_downcount(Util.doubleAdd(count, num));
                                } else {
                                    if (Util.doubleAdd(count, num) > mSelectGoods.getCanStockIn()) {
                                        CustomToast.showToast(mContext, "校验量不能大于待入库量！");
                                        speak(2);
                                        return;
                                    }
                                    speak(sound_type);
                                    // 将扫描到的条码的值递增存储，方便和目标值作比较
                                    mSelectGoods.setGoods_downcount(Util.doubleAdd(count, num));
                                }
                                initSelectGoods();
                            } else {
                                speak(2);
                                CustomToast.showToast(mContext, R.string.error_barcode);
                            }
                        } else {
                            // Other error codes show error_info without a sound.
                            String error_infos = response.optString("error_info");
                            CustomToast.showToast(mContext, error_infos);
                        }
                    }

                    // Transport failures here only close the progress dialog, with no sound or
                    // message.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    }

                });
    }

    /**
     * 获取单据信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // Loads the order lines with SearchType "in" or "out" and rebuilds mGoodslist from them.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.dborder.detail");
        map.put("ID", stockdbid);
        if (stockdbType.equals("1")) {
            map.put("SearchType", "in");
        } else {
            map.put("SearchType", "out");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int errorCode = response.optInt("error_code");
                        if (errorCode == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (errorCode == 0) {
                            String orders = response.optString("order_infos");
                            if (!TextUtils.isEmpty(orders)) {
                                List<AllotGoods> glist = JSON.parseArray(orders, AllotGoods.class);
                                // An empty list returns without touching the screen.
                                if (glist == null || glist.size() <= 0) {
                                    return;
                                }
                                speak(0);
                                Double total_count = 0d;
                                mGoodslist = glist;
                                List<AllotGoods> finishedGoods = new ArrayList<>();
                                // Outstanding amounts: outbound is GoodsCount minus
                                // PreStockOutCount minus OutCount, inbound is OutCount minus
                                // PreStockinCount minus InCount. GoodsCount 10, PreStockOutCount 2
                                // and OutCount 3 leave 5 to ship; OutCount 3, PreStockinCount 1
                                // and InCount 1 leave 1 to receive.
                                for (int i = mGoodslist.size() - 1; i > -1; i--) {
                                    double count = Double.valueOf(mGoodslist.get(i).getGoodsCount());
                                    double preinstock = mGoodslist.get(i).getPreStockinCount();
                                    double preoutcount = mGoodslist.get(i).getPreStockOutCount();
                                    double instock = Double.valueOf(mGoodslist.get(i).getInCount());
                                    double outcount = Double.valueOf(mGoodslist.get(i).getOutCount());
                                    double intotal = Util.sub(Util.sub(outcount, preinstock), instock);
                                    double outtotal = Util.sub(Util.sub(count, preoutcount), outcount);
                                    if (stockdbType.equals("0")) { // 出库
                                        // Rows at or below zero are collected and removed after
                                        // the loop; the others get their limit, add to the total
                                        // and receive a default position.
                                        if (outtotal <= 0) {
                                            finishedGoods.add(mGoodslist.get(i));
                                        } else {
                                            mGoodslist.get(i).setCanStockOut(outtotal);
                                            total_count = Util.doubleAdd(total_count, outtotal);
                                            getRecommendPositionFromList(mGoodslist.get(i));
                                        }
                                    } else {
                                        if (intotal <= 0) {
                                            finishedGoods.add(mGoodslist.get(i));
                                        } else {
                                            mGoodslist.get(i).setCanStockIn(intotal);
                                            total_count = Util.doubleAdd(total_count, intotal);
                                            getRecommendPositionFromList(mGoodslist.get(i));
                                        }
                                    }
                                }
                                if (finishedGoods.size() > 0) {
                                    mGoodslist.removeAll(finishedGoods);
                                }
                                // When every row is already done, the screen closes right away.
                                if (mGoodslist.size() == 0) {
                                    CustomToast.showToast(mContext, "该调拨单待出入库数量为0，请检查");
                                    // The result is RESULT_OK, so the caller sees a normal
                                    // finish even though nothing was left to move.
                                    setResult(RESULT_OK);
                                    finish();
                                    return;
                                }
                                // Rows are sorted by recommended position text, then rows with an
                                // empty position are moved to the end, because the empty string
                                // would otherwise sort first.
                                AllotGoods[] array = new AllotGoods[mGoodslist.size()];
                                array = mGoodslist.toArray(array);
                                Arrays.sort(array, new PositionNameComparator());
                                List<AllotGoods> list = new ArrayList<>();
                                list.addAll(Arrays.asList(array));
                                // 单独将货位为空的排在最下面
                                List<AllotGoods> pisitionList = new ArrayList<>();
                                for (AllotGoods goods : list) {
                                    if (TextUtils.isEmpty(goods.getRecommendPostion())) {
                                        pisitionList.add(goods);
                                    }
                                }
                                if (pisitionList.size() > 0) {
                                    list.removeAll(pisitionList);
                                    list.addAll(pisitionList);
                                }
                                // The sorted list replaces mGoodslist and is handed to the active
                                // adapter, since the adapters still hold the list from initView.
                                mGoodslist = list;
                                if (stockdbType.equals("0")) {
                                    mGoodsPDAdapter.setList(mGoodslist);
                                } else {
                                    mStockDBInAdapter.setList(mGoodslist);
                                }
                                tv_total_count.setVisibility(View.VISIBLE);
                                btn_ok.setVisibility(View.VISIBLE);
                                tv_total_count.setText("总数量：" + Util.removeZero(total_count + ""));
                            }
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }
                });
    }

    /**
     * 批次货品的批次扫描
     */
    private void dealGoodsBatch() { // 批次货品
        // Adds one unit to the first unlocked batch in DbBatchList, refusing it if that would pass
        // the batch stock. The row count rises by one only when the batch sum then exceeds it:
        // count 2, batches summing 2, and an unlocked batch at 1 with stock "3" going to 2 make
        // the sum 3, so the count becomes 3.
        if (mSelectGoods.getDbBatchList().size() > 0) {
            for (BatchinfoBean batch : mSelectGoods.getDbBatchList()) {
                if (!batch.isBatchLocking()) {
                    if (Util.doubleAdd(batch.getBatchCount(), 1) > Double.parseDouble(batch.getBatchStock())) {
                        CustomToast.showToast(mContext, batch.getBatchNo() + "批次库存不足!");
                        speak(2);
                        return;
                    }
                    batch.setBatchCount(Util.doubleAdd(batch.getBatchCount(), 1));
                    if (getGoodsAllBatchCount(mSelectGoods) > mSelectGoods.getGoods_downcount()) {
                        mSelectGoods.setGoods_downcount(mSelectGoods.getGoods_downcount() + 1);
                    }
                    speak(0);
                    initSelectGoods();
                    return;
                }
            }
        }
        // With no unlocked batch to take the unit, the user picks one of the row's available
        // batches; none available ends with a message.
        if (mSelectGoods.getBatchList().size() > 0) {
            showBatchSelectDialog();
        } else {
            CustomToast.showToast(mContext, "不存在可用的批次!");
            speak(2);
        }
    }

    /**
     * Created once for the first batch row; later calls swap in the current row's batch list.
     */
    private BatchSelectDialog batchSelectDialog;

    /**
     * 批次集合不为空 选择批次
     */
    private void showBatchSelectDialog() {
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchList(), this);
            batchSelectDialog.initPope();
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean batchinfo) {
                    // The listener reads mSelectGoods at click time. The chosen batch is unlocked
                    // and raised by one and every other batch in DbBatchList is locked, so later
                    // scans go to the chosen batch through dealGoodsBatch.
                    boolean has = false;
                    for (BatchinfoBean batch : mSelectGoods.getDbBatchList()) {
                        if (batchinfo.getBatchNo().equals(batch.getBatchNo())) {
                            if (Util.doubleAdd(batch.getBatchCount(), 1) > Double.parseDouble(batch
                                    .getBatchStock())) {// 可扫描的批次库存不足
                                CustomToast.showToast(mContext, batch.getBatchNo() + "批次库存不足!");
                                speak(2);
                                return;
                            }

                            batch.setBatchLocking(false);
                            batch.setBatchCount(Util.doubleAdd(batch.getBatchCount(), 1));
                            has = true;
                        } else {
                            batch.setBatchLocking(true);
                        }
                    }
                    // A batch not yet on the row is appended with count 1, unlocked.
                    if (!has) {
                        List<BatchinfoBean> blist = mSelectGoods.getDbBatchList();
                        batchinfo.setBatchCount(1);
                        batchinfo.setBatchLocking(false);
                        blist.add(batchinfo);
                        mSelectGoods.setDbBatchList(blist);
                    }
                    // Same rule as dealGoodsBatch: the row count follows only when the batch sum
                    // gets ahead of it.
                    if (getGoodsAllBatchCount(mSelectGoods) > mSelectGoods.getGoods_downcount()) {
                        mSelectGoods.setGoods_downcount(mSelectGoods.getGoods_downcount() + 1);
                    }
                    initSelectGoods();
                    speak(sound_type);
                }
            });
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchList());
        }
        batchSelectDialog.show();
    }

    /**
     * 获取货品批次的总量
     */
    private double getGoodsAllBatchCount(AllotGoods goods) {
        // Sums BatchCount over DbBatchList with Util.doubleAdd, giving 0.0 for an empty list;
        // callers compare it with Goods_downcount to see whether batch counts are ahead of, or
        // equal to, the row count.
        double count = 0.0;
        for (BatchinfoBean batch : goods.getDbBatchList()) {
            count = Util.doubleAdd(count, batch.getBatchCount());
        }
        return count;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 returns a barcode in the "barcode" extra, which is shown and verified
        // directly; sound_type and mLastBarCode keep their earlier values.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarCode = data.getStringExtra("barcode");
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * Blocks a second save while one is in flight; it is set only after validation passes and
     * cleared in every response callback.
     */
    private boolean saveClick = false;

    /**
     * 单据完成
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // Validation runs over every row before anything is sent: at least one row needs a count
        // above 0, and outbound batch rows need batch counts that sum exactly to the row count.
        if (saveClick)
            return;
        boolean flag = false;
        for (AllotGoods tg : mGoodslist) {
            if (tg.getGoods_downcount() > 0) {
                flag = true;
            }
            // With partial moves disabled every row must reach its outstanding amount, so a row
            // with CanStockOut 5 counted to 4, or an uncounted row, blocks the save.
            if (!partAllot) {
                if (stockdbType.equals("0") && tg.getGoods_downcount() < tg.getCanStockOut()) {
                    CustomToast.showToast(mContext, "部分出入库已被禁止，可到本地设置查看相关设置！");
                    speak(2);
                    return;
                } else if (!stockdbType.equals("0") && tg.getGoods_downcount() < tg.getCanStockIn()) {
                    CustomToast.showToast(mContext, "部分出入库已被禁止，可到本地设置查看相关设置！");
                    speak(2);
                    return;
                }
            }
            // 批次货品扫描量和批次下面之和不相同
            if (stockdbType.equals("0") && tg.getbBatch() == 1
                    && getGoodsAllBatchCount(tg) != tg.getGoods_downcount()) {
                CustomToast.showToast(mContext, "批次数量和货品数量不一致！");
                speak(2);
                return;
            }
        }
        if (!flag) {
            CustomToast.showToast(mContext, "调拨数量不能为0！");
            speak(2);
            return;
        }
        // Only rows with a positive count go into the payload; num is the double's text, e.g.
        // "3.0".
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.dborder.stock");
        String loginName = PreferenceUtils.getPrefString(mContext, "loginname", "");
        InnerInstockGoods goods;
        List<InnerInstockGoods> goodsList = new ArrayList<>();
        for (int i = 0; i < mGoodslist.size(); i++) {
            if (mGoodslist.get(i).getGoods_downcount() > 0) {
                goods = new InnerInstockGoods();
                goods.setGoodsid(mGoodslist.get(i).getGoodsID());
                goods.setSpecid(mGoodslist.get(i).getSpecID());
                goods.setGoodsname(mGoodslist.get(i).getGoodsName());
                goods.setNum(String.valueOf(mGoodslist.get(i).getGoods_downcount()));
                goods.setPostionname(mGoodslist.get(i).getRecommendPostion());
                // Outbound rows also carry their single batch fields when a batch number is set,
                // plus the batches with a positive count.
                if (stockdbType.equals("0")) {
                    if (!TextUtils.isEmpty(mGoodslist.get(i).getBatchno())) {
                        goods.setBatchNo(mGoodslist.get(i).getBatchno());
                        goods.setBatchID(mGoodslist.get(i).getBatchId());
                        goods.setStock(mGoodslist.get(i).getBatchStock());
                    }
                    if (mGoodslist.get(i).getDbBatchList().size() > 0) {
                        List<BatchinfoBean> batchList_new = new ArrayList<>();
                        for (BatchinfoBean batch : mGoodslist.get(i).getDbBatchList()) {
                            if (batch.getBatchCount() > 0) {
                                batchList_new.add(batch);
                            }
                        }
                        goods.setBatchList(batchList_new);
                    }
                }
                if (!TextUtils.isEmpty(mGoodslist.get(i).getSerialString())) {
                    goods.setSN(mGoodslist.get(i).getSerialString());
                }
                // In precise mode any counted row without a position stops the save, before
                // saveClick is set.
                if (preciseFlag && TextUtils.isEmpty(goods.getPostionname())) {
                    CustomToast.showToast(mContext, "精准模式下，货品" + goods.getGoodsname() + "("
                            + mGoodslist.get(i).getSpecName() + ")入库时货位为空，禁止入库!");
                    speak(2);
                    return;
                }
                goodsList.add(goods);
            }
        }
        saveClick = true;
        // The goods list is serialized by fastjson and the outer object is assembled by hand
        // around it; type is "1" for outbound and "0" for inbound.
        String goodsJson = JSONArray.toJSONString(goodsList);
        String remark;
        String type;
        if (stockdbType.equals("0")) { // 调拨出库
            remark = "PDA调拨出库";
            type = "1";
        } else {
            remark = "PDA调拨入库";
            type = "0";
        }
        StringBuilder content = new StringBuilder();
        content.append("{");
        content.append("\"operater\"");
        content.append(":");
        // 登录名按JSON字符串转义
        content.append(JSON.toJSONString(loginName)).append(",");
        content.append("\"tradeid\"");
        content.append(":");
        content.append("\"").append(stockdbid).append("\",");
        content.append("\"type\"");
        content.append(":");
        content.append("\"").append(type).append("\",");
        content.append("\"remark\"");
        content.append(":");
        content.append("\"").append(remark).append("\",");
        content.append("\"goods\":");
        content.append(goodsJson);
        content.append("}");
        Logger.d(content.toString());
        map.put("content", content.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        // Kept in mPD_dialog so the -2 path can pass it to logout.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        RestClient.post(address, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                // saveClick is cleared before the result is handled, so the -2 replay through
                // mHandler code 200 can run goodsConfirm again.
                saveClick = false;
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "保存成功");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // 提交失败
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                saveClick = false;
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                saveClick = false;
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
            }

        });
    }

    /**
     * 选择数量时 如果列表有选中需要重新赋值
     */
    private void initSelectGoods() {
        // Scrolls to and highlights mSelectPosion on the adapter for the current direction;
        // callers must have set it to a valid index.
        if (stockdbType.equals("0") && mGoodsPDAdapter != null) {
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsPDAdapter.setSelectPosition(mSelectPosion);
        } else if (mStockDBInAdapter != null) {
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mStockDBInAdapter.setSelectPosition(mSelectPosion);
        }
    }

    /**
     * 清空条码信息
     */
    private void clear() {
        // Empties the barcode field and puts focus back on it for the next scan.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled. Once scans have been made the user must
        // confirm leaving, otherwise the screen closes with RESULT_OK; the event is consumed in
        // both cases.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { // 按下的如果是BACK，同时没有重复
            if (verifyFlag) {
                showExitDialog();
            } else {
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 弹出退出单据时的提示框
     */
    private void showExitDialog() {
        // Confirming closes with RESULT_OK and drops the counts, since nothing is saved on this
        // path.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在入库中，请确认是否退出");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 自定义ActionBar
     */
    private void initTitle() {
        // The title's back control sends a synthetic back key-down, whose repeat count is 0,
        // through onKeyDown so it follows the same exit rules.
        final TextView tv_store_oper = (TextView) findViewById(R.id.top_btn_left);// 返回
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        if (stockdbType.equals("0")) {
            tv_title.setText("调拨出库");
        } else {
            tv_title.setText("调拨入库");
        }
        tv_store_oper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }

    /**
     * One payload line of the save request, built in goodsConfirm and turned into JSON by fastjson
     * through its getters, so the getter names decide the keys sent.
     */
    class InnerInstockGoods {

        private String goodsid;
        private String specid;
        private String goodsname;
        private String num;
        private String postionname; // 货位名称
        private String BatchNo;
        private String BatchID;
        private String Stock;

        /**
         * Comma-separated serial numbers of the row, left unset when none were scanned.
         */
        private String SN;
        /**
         * Outbound batches with a positive count; left unset for inbound rows.
         */
        private List<BatchinfoBean> BatchList;

        public String getGoodsid() {
            return goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public String getGoodsname() {
            return goodsname;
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

        public String getNum() {
            return num;
        }

        public void setNum(String num) {
            this.num = num;
        }

        public String getPostionname() {
            return postionname;
        }

        public void setPostionname(String postionname) {
            this.postionname = postionname;
        }

        public String getBatchNo() {
            return BatchNo;
        }

        public void setBatchNo(String batchNo) {
            BatchNo = batchNo;
        }

        public String getBatchID() {
            return BatchID;
        }

        public void setBatchID(String batchID) {
            BatchID = batchID;
        }

        public String getStock() {
            return Stock;
        }

        public void setStock(String stock) {
            Stock = stock;
        }

        public String getSN() {
            return SN;
        }

        public void setSN(String sN) {
            this.SN = sN;
        }

        public List<BatchinfoBean> getBatchList() {
            return BatchList;
        }

        public void setBatchList(List<BatchinfoBean> batchList) {
            this.BatchList = batchList;
        }


    }

    /**
     * Orders rows by recommended position text using String.compareTo, so "A10" sorts before "A2".
     * Positions must be non-null; getRecommendPositionFromList turns null into "" for every row
     * that reaches the sort.
     */
    private class PositionNameComparator implements Comparator<AllotGoods> {

        @Override
        public int compare(AllotGoods lhs, AllotGoods rhs) {
            return lhs.getRecommendPostion().compareTo(rhs.getRecommendPostion());
        }
    }

    /**
     * Fills an empty recommended position with the first Positionlist entry whose status is "1",
     * or with "" when there is none, so the result is never null; a position already set is kept.
     */
    private void getRecommendPositionFromList(AllotGoods goods) {
        if (TextUtils.isEmpty(goods.getRecommendPostion())) {
            if (!TextUtils.isEmpty(goods.getPositionlist())) {
                // This local pList shadows the field of the same name, so the position dialog's
                // list is left untouched.
                List<PositionInfo> pList = JSONArray.parseArray(goods.getPositionlist(),
                        PositionInfo.class);
                for (PositionInfo positionInfo : pList) {
                    if (positionInfo.getPosition_status().equals("1")) {
                        goods.setRecommendPostion(positionInfo.getPosition_name());
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(goods.getRecommendPostion())) {
                goods.setRecommendPostion("");
            }
        }
    }
}

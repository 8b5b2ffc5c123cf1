/*
 * Runs a purchase stock-in screen: the user picks a supplier from a server-loaded list, scans
 * barcodes that are looked up against that supplier, and then submits the counted goods as one
 * stock-in request. Each successful lookup either adds one to a matching row in mSearchGoods or
 * adds a new row. Batch-managed goods go through BatchSelectDialog or the batch-add screen, serial
 * numbers come back from a detail screen, and storage positions are set in a position dialog. A
 * supplier must be chosen before any scan, because getGoodsInfo and StockInOver read supInfo. On
 * submit, rows are merged by goods and spec into InnerInstockGoods and posted as hand-built JSON.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.PurchaseDirectAdapter;
import com.df.cloud.adapter.PurchaseDirectAdapter.ItemHwChangeClick;
import com.df.cloud.adapter.PurchaseDirectAdapter.ItemInputSnClick;
import com.df.cloud.adapter.PurchaseDirectAdapter.ItemPicClick;
import com.df.cloud.adapter.SupplierAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.bean.SupplierInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.ScanEditText.OnScanListener;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 采购直接入库
 */
public class StockInDirectActivity extends BaseActivity implements
        OnItemClickListener, OnClickListener {

    private ListView lv_goods;
    private Context mContext;
    private ScanEditText et_barcode;
    private Button btn_confirm;
    private ImageView iv_search;
    private PurchaseDirectAdapter mPurchaseDirectAdapter;
    /**
     * Rows backing the list adapter, one per goods, spec and unit; new non-batch rows go in at
     * index 0 and new batch rows are appended at the end.
     */
    private List<GoodsWarehouse> mSearchGoods = new ArrayList<GoodsWarehouse>();
    private LinearLayout ll_select_supplier;
    private TextView tv_supplier;
    // 是否精控标志
    private boolean preciseFlag;

    private HwAdapter hwAdapter;
    /**
     * Created on first use only; later calls just swap in the batch list of the current goods.
     */
    private BatchSelectDialog batchSelectDialog;
    private SpinerPopWindow mSpinerPopWindow;
    private ScanEditText et_hw_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * The code of the previous scan; each scan is compared with it.
     */
    private String mLastBarCode = "";

    /**
     * picname, picurl and goods_name are set by the row picture click before getGoodspic runs, and
     * they stay set so a retry through handler code 200 queries the same picture.
     */
    private String picname;
    private String picurl;
    private String goods_name;
    /**
     * Replaced on every successful supplier query, with providers whose bBlockUp is "True"
     * removed; searchSupplierInfos holds the filtered subset shown while typing.
     */
    private List<SupplierInfo> supplierInfos = new ArrayList<SupplierInfo>();
    private SupplierAdapter sAdapter;
    private EditText edt_supplier;
    /**
     * Built once by showMyDialog; the supplier panel reopens it only when sAdapter already has
     * entries, otherwise it reloads the list from the server.
     */
    private Dialog thisDialog;
    /**
     * Cleaned barcode of the latest scan or search; getGoodsInfo sends it, so a retry through
     * handler code 100 resends the same code.
     */
    private String mBarCode;
    /**
     * Passed to speak after a successful scan: 0 when the barcode repeats the previous one or is
     * the first, 1 when it differs from it.
     */
    private int sound_type;
    private Dialog hwDialog;
    /**
     * Running value shared by the plus and minus buttons of the quantity dialog; it is reset each
     * time that dialog opens.
     */
    private int count;
    /**
     * Stays null until a supplier is picked in the supplier dialog; the provider id it holds goes
     * into both the goods lookup and the submission.
     */
    private SupplierInfo supInfo;
    /**
     * Row currently being worked on; it is set by a list click, a serial click, a batch scan or
     * the quantity OK button, and onActivityResult writes its results into whatever row it points
     * to then.
     */
    private GoodsWarehouse mSelectGoods;
    /**
     * Rebuilt from mSearchGoods by getmExistGoods just before each submission; it holds no state
     * between submissions.
     */
    private List<InnerInstockGoods> mExistGoods = new ArrayList<InnerInstockGoods>();

    /**
     * 选择货位时，要修改的商品
     */
    private GoodsWarehouse itemGoods;
    /**
     * Index of the row whose position dialog is open; bindGoodsPosition and the dropdown write
     * back to this index.
     */
    private int itemPosiiton = -1;
    /**
     * Index of the first row with an empty position, found by verifyHW so that row can be
     * highlighted.
     */
    private int mSelectPosion;

    /**
     * Code 100 re-runs the goods lookup, 200 the picture query and 300 the stock-in submission.
     * These are the what values
     * handed to LoginOutUtil.logout when the server answers error_code -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 100:
                getGoodsInfo();
                break;
            case 200:
                getGoodspic();
                break;
            case 300:
                StockInOver();
                break;
            }
        }
    };
    /**
     * Position choices for itemGoods, parsed from that row's positionlist JSON each time its
     * change-position action fires.
     */
    private List<PositionInfo> pList = new ArrayList<PositionInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Supplier loading starts straight away, and on success the supplier dialog pops up, so
        // the user picks a supplier before scanning.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_direct);
        mContext = this;
        // Preference is read only here; a change made elsewhere takes effect after the activity is
        // created again.
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext,
                "Precise_open", false);
        initTitle();
        initView();
        getSupplierInfo();
    }

    /**
     * Binds the views and wires the scan, search, confirm, supplier, position, picture and
     * serial-number handlers; the adapter is given mSearchGoods as its list.
     */
    private void initView() {
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        iv_search = (ImageView) findViewById(R.id.iv_search2);
        mPurchaseDirectAdapter = new PurchaseDirectAdapter(mContext,
                mSearchGoods);
        lv_goods.setAdapter(mPurchaseDirectAdapter);

        ll_select_supplier = (LinearLayout) findViewById(R.id.ll_select_supplier);
        tv_supplier = (TextView) findViewById(R.id.tv_supplier);

        // 查询按钮点击事件
        iv_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lookups need supInfo's provider id, so nothing is searched until a supplier name
                // is showing.
                if (TextUtils.isEmpty(tv_supplier.getText().toString())) {
                    CustomToast.showToast(mContext, "请先选择供应商");
                    return;
                }
                String mBarcode = et_barcode.getText().toString();
                // The manual search path only passes the text through barcodeIntercept, while the
                // scan path first runs getFiltrationBarcode as well.
                mBarCode = Util.barcodeIntercept(mBarcode);

                if(TextUtils.isEmpty(mBarCode)){
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // Example: first scan A gives sound 0 and A becomes the last code; A again gives
                // 0; then B gives 1 and B becomes the last code; B again gives 0.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    // 发声音
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        // 与上次条码相同
                        sound_type = 0;
                    } else {
                        // 与上次条码不同
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                // mBarCode is never empty here, since the empty case returned above.
                if (!TextUtils.isEmpty(mBarCode)) {
                    getGoodsInfo();
                }
            }
        });

        // 扫描条码事件
        et_barcode.setOnScanListener(new OnScanListener() {

            // Returns false in every branch, including the rejected ones.
            @Override
            public boolean onScan() {

                if (TextUtils.isEmpty(tv_supplier.getText().toString())) {
                    CustomToast.showToast(mContext, "请先选择供应商");
                    return false;
                }
                String barcode = et_barcode.getText().toString();
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);

                if(TextUtils.isEmpty(mBarCode)){
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }

                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    // 发声音
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        // 与上次条码相同
                        sound_type = 0;
                    } else {
                        // 与上次条码不同
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                if (!TextUtils.isEmpty(mBarCode) && mSearchGoods != null) {
                    getGoodsInfo();
                }
                return false;
            }
        });

        // 条目点击事件
        lv_goods.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // mSelectGoods is set before the batch check, so it changes even when the dialog
                // is refused.
                mSelectGoods = mSearchGoods.get(position);

                if (mSelectGoods.getbBatch() == 1) {
                    // 有批次管理
                    List<BatchinfoBean> list = mSelectGoods.getInBatchlist();
                    // Starts true, so a batch goods whose in-batch list is empty is also refused;
                    // one unlocked batch is enough to allow editing.
                    boolean isAllLock = true;
                    // 存在未锁定的批次时不提示
                    for (BatchinfoBean info : list) {
                        if (!info.isBatchLocking()) {
                            isAllLock = false;
                            break;
                        }
                    }

                    if (isAllLock) {
                        CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                        speak(2);
                        return;
                    }

                }

                // Current quantity text of the tapped row seeds the quantity dialog.
                TextView tv_num = (TextView) view
                        .findViewById(R.id.et_goods_ChkNum);
                showDialog(position, tv_num);

            }

        });

        btn_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting needs at least one scanned row.
                if (mSearchGoods.size() < 1) {
                    CustomToast.showToast(mContext, "请扫描货品");
                    return;
                }

                // Without precise control the confirm dialog opens straight away; with it,
                // verifyHW first checks that every row has a position.
                if (!preciseFlag) {
                    // 不是精控的
                    showDialog();
                } else {
                    verifyHW();
                }
            }
        });

        // 选择供应商
        ll_select_supplier.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the search text lets the text watcher restore the full supplier list
                // before the dialog reopens.
                if (sAdapter != null && sAdapter.getList().size() > 0) {
                    edt_supplier.setText("");
                    thisDialog.show();
                } else {
                    getSupplierInfo();
                }
            }
        });
        mPurchaseDirectAdapter
                .setOnItemHwChangeClick(new ItemHwChangeClick() {

                    @Override
                    public void setOnHwChangeClick(int position) {
                        // itemPosiiton, itemGoods and pList must all be set before
                        // showUpdatePosition, since the dialog's scan, OK and dropdown handlers
                        // read them when they fire.
                        itemPosiiton = position;
                        itemGoods = mPurchaseDirectAdapter
                                .getList().get(position);
                        pList = JSONArray
                                .parseArray(itemGoods.getPositionlist(),
                                        PositionInfo.class);
                        showUpdatePosition();
                    }
                });

        /**
         * 设置图片点击事件
         */
        mPurchaseDirectAdapter.setItemPicClick(new ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The picture fields are filled from the tapped row before getGoodspic reads them.
                picname = mPurchaseDirectAdapter.getList().get(position)
                        .getPicname();
                goods_name = mPurchaseDirectAdapter.getList().get(position)
                        .getGoods_name();
                picurl = mPurchaseDirectAdapter.getList().get(position)
                        .getPicurl();
                getGoodspic();
            }
        });

        mPurchaseDirectAdapter
                .setItemInputSnClick(new ItemInputSnClick() {
                    @Override
                    public void setItemInputSnClick(int position) {

                        // mSelectGoods marks the row that the request-code 99 result will update.
                        mSelectGoods = mSearchGoods.get(position);
                        SerialNumberGoods goods = new SerialNumberGoods(
                                mSelectGoods.getBarcode(),
                                mSelectGoods.getSpec_id(),
                                mSelectGoods.getGoods_id(),
                                mSelectGoods.getSnListStr());

                        // Joins the serials of every row, not just this one. Example: rows with
                        // "a,b", empty and "c" give "a,b,c", so the detail screen can see which
                        // serials are already used.
                        StringBuilder sb = new StringBuilder();
                        for (GoodsWarehouse g : mSearchGoods) {
                            if (!TextUtils.isEmpty(g.getSnListStr())) {
                                if (TextUtils.isEmpty(sb.toString())) {
                                    sb.append(g.getSnListStr());
                                } else {
                                    sb.append(",").append(g.getSnListStr());
                                }
                            }
                        }

                        Intent intent = new Intent(mContext,
                                InstockPurchaseSerialNumberDetailActivity.class);
                        intent.putExtra("serialGoods", goods);
                        intent.putExtra("allSerialList", sb.toString());
                        startActivityForResult(intent, 99);
                    }
                });
    }

    /**
     * Highlights and scrolls to the first row with an empty recommended position and blocks
     * submission; if every row has one, the confirm dialog opens.
     */
    private void verifyHW() {
        boolean haveGoodsPosition = true;
        mSelectPosion = 0;
        for (int i = 0; i < mSearchGoods.size(); i++) {

            if (TextUtils.isEmpty(mSearchGoods.get(i).getRecommendpostion())) {
                // 有空的，显示adapter，提示
                haveGoodsPosition = false;
                mSelectPosion = i;
                break;
            }
        }

        if (haveGoodsPosition) {
            showDialog();
        } else {
            mPurchaseDirectAdapter.setSelectPosition(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            CustomToast.showToast(mContext, "货位不能为空!");
        }
    }

    // 选择货位-----------------------
    private void showUpdatePosition() {

        // Views and listeners are built on the first call only; the listeners read itemGoods and
        // pList when they fire, so a reused dialog acts on the row chosen last.
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(
                    R.layout.dialog_update_position, null);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            view.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            ll_hpcx_barcode_panel = (LinearLayout) view
                    .findViewById(R.id.ll_hpcx_barcode_panel);
            et_hw_barcode.setOnScanListener(new OnScanListener() {

                @Override
                public boolean onScan() {

                    // A scanned name that exactly matches an entry in pList is set on the row
                    // locally with no server call. Otherwise, in precise mode it goes to
                    // getGoodsPosition and then on to binding; in other modes it is rejected.
                    String hwbarcode = et_hw_barcode.getText().toString();
                    if (!TextUtils.isEmpty(hwbarcode)) {
                        if (pList != null && pList.size() > 0) {
                            // 有下拉列表的情况
                            for (PositionInfo po : pList) {
                                if (po.getPosition_name().equals(hwbarcode)) {
                                    itemGoods.setRecommendpostion(hwbarcode);
                                    mPurchaseDirectAdapter.notifyDataSetChanged();
                                    hwDialog.cancel();
                                    return false;
                                }
                            }
                        }

                        if (preciseFlag) {
                            getGoodsPosition(hwbarcode);
                        } else {
                            CustomToast.showToast(mContext, "该货位不包含该货品");
                            speak(2);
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

    /** 货位弹框按钮点击 */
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
            String hwbarcode = et_hw_barcode.getText().toString();
            if (TextUtils.isEmpty(hwbarcode)) {
                CustomToast.showToast(mContext, "货位不能为空");
                return;
            }
            if (pList != null && pList.size() > 0) {
                // 有下拉列表的情况
                for (PositionInfo po : pList) {
                    if (po.getPosition_name().equals(hwbarcode)) {
                        itemGoods.setRecommendpostion(hwbarcode);
                        mPurchaseDirectAdapter.notifyDataSetChanged();
                        hwDialog.cancel();
                        return;
                    }
                }
            }

            if (preciseFlag) {
                getGoodsPosition(hwbarcode);
            } else {
                CustomToast.showToast(mContext, "该货位不包含该货品");
                speak(2);
            }

            break;

        default:
            break;
        }

    }

    /**
     * 货位下拉列表
     */
    private void showSpinWindow() {
        // A new popup is made on each call, but hwAdapter is created once and refreshed with
        // setList so it shows the current pList.
        mSpinerPopWindow = new SpinerPopWindow(mContext);

        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }

        mSpinerPopWindow.setOnItemListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                mSpinerPopWindow.dismiss();
                // Sets the chosen name on the row, writes the row back at itemPosiiton and closes
                // the position dialog without a server call.
                PositionInfo p = pList.get(position);
                itemGoods.setRecommendpostion(p.getPosition_name());
                hwAdapter.setPosition(p.getPosition_name());
                mSearchGoods.set(itemPosiiton, itemGoods);
                mPurchaseDirectAdapter.notifyDataSetChanged();
                hwDialog.cancel();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        // Sized to the barcode panel so the dropdown lines up under it; the panel exists only
        // after showUpdatePosition has built the dialog.
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * 货品根据货位条码获取对应货位信息
     */
    private void getGoodsPosition(final String positionName) {

        // 构建请求参数
        Map<String, String> par = HttpUtil.getBasicMap(mContext);
        par.put("method", "wdgj.pda.position.list");
        par.put("PostionName", positionName);
        par.put("WareHouse_ID",
                PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

        RequestParams params = HttpUtil.getMapToRequestParams(par);

        RestClient.post(
                PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());

                        // 收起软键盘
                        Util.hideInput(mContext, et_hw_barcode);

                        // optInt returns 0 when the key is missing, so a response with no
                        // error_code takes the success branch.
                        int error_code = response.optInt("error_code");
                        if (error_code == 0) {
                            // 能获取到信息则为正确条码
                            speak(0);
                            bindGoodsPosition(positionName);
                        } else {
                            speak(2);
                            String error_info = response
                                    .optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                            et_hw_barcode.setText("");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        et_hw_barcode.setText("");
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        et_hw_barcode.setText("");
                        speak(2);
                    }

                });
    }

    /**
     * 为货品绑定货位
     */
    private void bindGoodsPosition(final String positionName) {

        // 构建请求参数
        Map<String, String> par = HttpUtil.getBasicMap(mContext);
        par.put("method", "wdgj.pda.position.update");
        par.put("PostionName", positionName);
        par.put("WareHouse_ID",
                PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        par.put("BarCode", itemGoods.getBarcode());
        par.put("OperationType", null);

        RequestParams params = HttpUtil.getMapToRequestParams(par);

        RestClient.post(
                PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        Logger.json(response.toString());

                        // 收起软键盘
                        Util.hideInput(mContext, et_hw_barcode);

                        int error_code = response.optInt("error_code");
                        if (error_code == 0) {

                            GoodsWarehouse g = mPurchaseDirectAdapter.getList()
                                    .get(itemPosiiton);
                            g.setRecommendpostion(positionName);
                            mPurchaseDirectAdapter.getList().set(itemPosiiton,
                                    g);
                            mPurchaseDirectAdapter.notifyDataSetChanged();

                            hwDialog.cancel();
                            // Reuses the sound chosen by the latest goods scan rather than a fixed
                            // success sound.
                            speak(sound_type);
                            CustomToast.showToast(mContext, "绑定成功！");
                        } else {
                            speak(2);
                            String error_info = response
                                    .optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        speak(2);
                        CustomToast.showToast(mContext, "绑定失败");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        speak(2);
                        CustomToast.showToast(mContext, "绑定失败");
                    }

                });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSupplierInfo() {

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
                "加载中...", true);
        Map<String, String> banMap = HttpUtil.getBasicMap(mContext);
        banMap.put("method", "wdgj.com.providerList.query");
        RequestParams params = HttpUtil.getMapToRequestParams(banMap);

        RestClient.post(
                PreferenceUtils.getPrefString(StockInDirectActivity.this,
                        "address", ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // The progress dialog is only touched while the activity is alive, since
                        // the response can arrive after it is destroyed.
                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                        int error_code = response.optInt("error_code");
                        // A -2 error hands control to LoginOutUtil.logout with message code 97 and
                        // stops processing of this response.
                        if (error_code == -2) {
                            LoginOutUtil.logout(StockInDirectActivity.this,
                                    mHandler, 97, dialog);
                            return;
                        }
                        if (error_code == 0) {

                            String json_info = response.optString(
                                    "provider_info_list");
                            if(!TextUtils.isEmpty(json_info)){
                                supplierInfos = JSONArray.parseArray(json_info,
                                        SupplierInfo.class);
                                List<SupplierInfo> dList = new ArrayList<SupplierInfo>();
                                for (SupplierInfo sp : supplierInfos) {
                                    // The match is case-sensitive against the exact text "True";
                                    // any other value keeps the provider.
                                    if (sp.getbBlockUp().equals("True")) {
                                        dList.add(sp);
                                    }
                                }
                                if (dList.size() > 0) {
                                    supplierInfos.removeAll(dList);
                                }
                                // When provider_info_list is empty, the dialog is not opened and
                                // supplierInfos keeps its previous value.
                                showMyDialog();
                            }
                        } else {
                            String error_info = response
                                    .optString("error_info");
                            CustomToast.showToast(
                                    StockInDirectActivity.this, error_info);
                        }
                    }

                    // Only the JSON failure variant is overridden here, and it only dismisses the
                    // progress dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                    }

                });
    }

    /**
     * 将已扫描货品按商品和规格合并
     */
    private void getmExistGoods() {
        mExistGoods.clear();
        for (GoodsWarehouse g : mSearchGoods) {
            // 单位换算数量，未设置时按1计
            double u = 1;
            if (!TextUtils.isEmpty(g.getNum())) {
                // getNum must be empty or text that Double.valueOf can parse.
                u = Double.valueOf(g.getNum());
            }
            // flag ends true only when the last entry compared did not match; a match clears it
            // and breaks, so the new entry below is added only when no match was found.
            boolean flag = false;
            for (int i = 0; i < mExistGoods.size(); i++) {
                InnerInstockGoods e = mExistGoods.get(i);
                if (e.getGoodsid().equals(g.getGoods_id())
                        && e.getSpecid().equals(g.getSpec_id())) {

                    // Later rows with the same goods and spec add only their scaled count and
                    // their serials; the position and batch list of the first row are kept.
                    e.setChkcount(e.getChkcount() + u * g.getChkCount());

                    if (!TextUtils.isEmpty(g.getSnListStr())) {
                        if (!TextUtils.isEmpty(e.getSid())) {
                            e.setSid(e.getSid() + "," + g.getSnListStr());
                        } else {
                            e.setSid(g.getSnListStr());
                        }
                    }

                    flag = false;
                    break;
                }
                flag = true;
            }

            if ((mExistGoods.size() == 0) || flag) {
                InnerInstockGoods e = new InnerInstockGoods(g.getGoods_name(),
                        g.getGoods_id(), g.getSpec_id(), u * g.getChkCount());
                e.setPositionname(g.getRecommendpostion());
                // Only batches with a positive count go into the submission.
                if (g.getbBatch() == 1 && g.getInBatchlist() != null) {
                    // 拥有批次管理
                    List<BatchinfoBean> list = new ArrayList<BatchinfoBean>();
                    for (BatchinfoBean info : g.getInBatchlist()) {
                        if (info.getBatchCount() > 0) {
                            list.add(info);
                        }
                    }
                    e.setBatchlist(list);
                }
                if (!TextUtils.isEmpty(g.getSnListStr())) {
                    e.setSid(g.getSnListStr());
                }
                mExistGoods.add(e);
            }

        }
    }

    /**
     * Asks for confirmation and then calls StockInOver.
     */
    private void showDialog() {

        // Sums raw row counts without the unit factor, so the total shown can differ from the
        // submitted quantities; the rows in the merge example show 5 but submit 27.
        double yrk = 0;
        for (GoodsWarehouse g : mSearchGoods) {
            yrk += g.getChkCount();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setMessage("您确定要保存本次入库？本次入库总数量："
                + Util.removeZero(yrk + "")).setPositiveButton(
                R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        StockInOver();
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 提交入库
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void StockInOver() {

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
                "加载中...", true);
        Map<String, String> banMap = HttpUtil.getBasicMap(mContext);
        banMap.put("method", "wdgj.com.purchase.stockin");

        // Must run before serialization, since infos is taken from mExistGoods.
        getmExistGoods();

        // fastjson serializes each InnerInstockGoods through its getters, so the fields come out
        // as goodsname, goodsid, specid, chkcount, positionname, sid and batchlist.
        String Goods_list = JSONArray.toJSONString(mExistGoods);

        // Builds the JSON object by hand: warehouse id, provider id, summary and operator as
        // quoted strings, and infos as the array built above; supInfo must be non-null by now.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"warehouseid\"").append(":")
                .append("\"")
                .append(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0))
                .append("\",");
        sb.append("\"providerid\"").append(":").append("\"")
                .append(supInfo.getProvider_id()).append("\",");
        sb.append("\"summary\"").append(":").append("\"").append("PDA采购直接入库")
                .append("\",");
        sb.append("\"operater\"").append(":").append("\"")
                .append(PreferenceUtils.getPrefString(mContext, "loginname", ""))
                .append("\",");

        sb.append("\"infos\"").append(":").append(Goods_list);
        sb.append("}");

        Logger.d(sb.toString());
        banMap.put("content", sb.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(banMap);

        RestClient.post(
                PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // 收起软键盘
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }

                            }
                        }
                        int error_code = response.optInt("error_code");
                        // Logs out with code 300 so the handler can run StockInOver again.
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                            return;
                        }
                        // Success empties both lists, so the next stock-in starts from an empty
                        // screen.
                        if (error_code == 0) {
                            mSearchGoods.clear();
                            mExistGoods.clear();
                            mPurchaseDirectAdapter.notifyDataSetChanged();
                            CustomToast.showToast(mContext, "入库成功");
                        } else {
                            // On a server error the scanned rows are kept, so the same goods can
                            // be submitted again.
                            clear();
                            speak(2);
                            String error_info = response
                                    .optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                        clear();
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                        clear();
                        speak(2);
                    }

                });
    }

    /**
     * 获取商品信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {

        // 输入后清空
        et_barcode.setText("");

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
                "加载中...", true);
        Map<String, String> banMap = HttpUtil.getBasicMap(mContext);
        banMap.put("method", "wdgj.com.existed.purchasegood");
        banMap.put(
                "WareHouse_ID",
                PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        banMap.put("BarCode", mBarCode);
        // The provider id narrows the lookup to the chosen supplier, so supInfo must be set before
        // this runs.
        banMap.put("ID", supInfo.getProvider_id());
        RequestParams params = HttpUtil.getMapToRequestParams(banMap);

        RestClient.post(
                PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());

                        // 收起软键盘
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                            return;
                        }
                        // Only the first goods in goods_list is used; an empty or missing list
                        // changes nothing apart from clearing the input.
                        if (error_code == 0) {
                            clear();
                            // 能获取到信息则为正确条码
                            String mJsonInfo = response
                                    .optString("goods_list");
                            if (!TextUtils.isEmpty(mJsonInfo)) {
                                List<GoodsWarehouse> list = JSON.parseArray(
                                        mJsonInfo, GoodsWarehouse.class);
                                if (list != null && list.size() > 0) {
                                    final GoodsWarehouse g = list.get(0);
                                    int index = -1;
                                    for (int i = 0; i < mSearchGoods.size(); i++) {
                                        if (mSearchGoods.get(i).getFzbarcode() == null) {
                                            mSearchGoods.get(i).setFzbarcode(
                                                    "");
                                        } else {
                                            mSearchGoods
                                                    .get(i)
                                                    .setFzbarcode(
                                                            mSearchGoods
                                                                    .get(i)
                                                                    .getFzbarcode()
                                                                    + ",");
                                        }
                                        // A row matches when goods id and spec id are equal and
                                        // the row's unit list contains the scanned unit, so the
                                        // same goods scanned in another unit gets a row of its
                                        // own.
                                        if (mSearchGoods.get(i).getGoods_id()
                                                .equals(g.getGoods_id())
                                                && mSearchGoods.get(i)
                                                        .getSpec_id()
                                                        .equals(g.getSpec_id())
                                                && mSearchGoods.get(i)
                                                        .getUnitList()
                                                        .contains(g.getUnit())) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    // For non-batch goods a match adds one to that row; otherwise
                                    // the goods goes in at the top with count 1, its unit, and the
                                    // server's position as the recommended one.
                                    if (g.getbBatch() != 1) {
                                        speak(sound_type);
                                        if (index >= 0) {
                                            // Example: a row with count 4 becomes 5.
                                            Double b = Double
                                                    .valueOf(mSearchGoods.get(index)
                                                            .getChkCount()) + 1;
                                            mSearchGoods.get(index).setChkCount(
                                                    b);

                                            mPurchaseDirectAdapter
                                                    .setSelectPosition(index);
                                            lv_goods.smoothScrollToPosition(index);
                                        } else {
                                            g.setChkCount(1);
                                            g.setUnitList(g.getUnit());
                                            g.setRecommendpostion(g.getPosition_name());
                                            mSearchGoods.add(0, g);
                                            mPurchaseDirectAdapter
                                                    .setList(mSearchGoods);
                                            // 新货品插在列表首位
                                            mPurchaseDirectAdapter
                                                    .setSelectPosition(0);
                                            lv_goods.smoothScrollToPosition(0);
                                        }
                                        btn_confirm.setVisibility(View.VISIBLE);
                                    } else {
                                        // 有批次

                                        // 找到已经扫描的对象
                                        if (index >= 0) {
                                            mSelectGoods = mSearchGoods
                                                    .get(index);
                                            List<BatchinfoBean> inbatch = mSelectGoods
                                                    .getInBatchlist() == null ? new ArrayList<BatchinfoBean>()
                                                    : mSelectGoods
                                                            .getInBatchlist();
                                            for (BatchinfoBean info : inbatch) {
                                                if (!info.isBatchLocking()) {
                                                    mSelectGoods
                                                            .setChkCount(mSelectGoods
                                                                    .getChkCount() + 1);
                                                    info.setBatchCount(Util
                                                            .doubleAdd(
                                                                    info.getBatchCount(),
                                                                    1));
                                                    // 发声音
                                                    speak(0);

                                                    mPurchaseDirectAdapter
                                                            .setSelectPosition(index);
                                                    lv_goods.smoothScrollToPosition(index);
                                                    return;
                                                }
                                            }

                                        } else {
                                            // A new batch goods becomes mSelectGoods with a
                                            // non-null batch list and is added to the list only
                                            // after a batch is picked.
                                            mSelectGoods = g;
                                            if (mSelectGoods.getBatchList() == null) {
                                                mSelectGoods
                                                        .setBatchList(new ArrayList<BatchinfoBean>());
                                            }
                                        }

                                        // index is -1 for goods not yet in the list, which tells
                                        // the dialog's click handler to append it.
                                        showBatchSelectDialog(index);
                                    }
                                }
                            }
                        } else {
                            clear();
                            speak(2);
                            String error_info = response
                                    .optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                        clear();
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                        clear();
                        speak(2);
                    }

                });
    }

    /**
     * 显示批次选择框
     */
    private void showBatchSelectDialog(final int goodsIndex) {
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(
                    mSelectGoods.getBatchList(), StockInDirectActivity.this);
            batchSelectDialog.initPope();
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchList());
        }

        batchSelectDialog
                .setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {

                    @Override
                    public void itemClick(BatchinfoBean info) {

                        // Unlocks the picked batch, locks every other one and adds one to that
                        // batch and to the goods, so after a pick exactly that batch takes further
                        // scans.
                        for (BatchinfoBean batch : mSelectGoods.getBatchList()) {
                            if (info.equals(batch)) {
                                batch.setBatchLocking(false);
                                speak(sound_type);
                                mSelectGoods.setChkCount(mSelectGoods
                                        .getChkCount() + 1);
                                batch.setBatchCount(Util.doubleAdd(
                                        batch.getBatchCount(), 1));

                            } else {
                                batch.setBatchLocking(true);
                            }
                        }

                        // The picked batch is added to the in-batch list only when an equal one is
                        // not already there, so repeated picks do not duplicate it.
                        if (mSelectGoods.getInBatchlist() != null
                                && mSelectGoods.getInBatchlist().contains(info)) {
                        } else {
                            List<BatchinfoBean> bList = mSelectGoods
                                    .getInBatchlist() == null ? new ArrayList<BatchinfoBean>()
                                    : mSelectGoods.getInBatchlist();
                            bList.add(info);
                            mSelectGoods.setInBatchlist(bList);
                        }

                        if (goodsIndex >= 0) {
                            mPurchaseDirectAdapter
                                    .setSelectPosition(goodsIndex);
                            lv_goods.smoothScrollToPosition(goodsIndex);
                        } else {
                            // A new goods starts at count 1 whatever the loop above set, and it is
                            // appended at the end of the list, unlike non-batch goods.
                            mSelectGoods.setChkCount(1);
                            mSelectGoods.setUnitList(mSelectGoods.getUnit());
                            mSelectGoods.setRecommendpostion(mSelectGoods.getPosition_name());
                            mSearchGoods.add(mSelectGoods);
                            mPurchaseDirectAdapter.setList(mSearchGoods);
                            mPurchaseDirectAdapter.setSelectPosition(mSearchGoods.size() - 1);
                            lv_goods.smoothScrollToPosition(mSearchGoods.size() - 1);
                        }

                        btn_confirm.setVisibility(View.VISIBLE);
                    }
                });

        // Opens the batch-add screen with goods, spec and shelf-life settings under request code
        // 199 and closes the picker; the new batch arrives in onActivityResult.
        batchSelectDialog.getAddBatchView().setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext,
                                InstockBatchAddActivity.class);
                        intent.putExtra("goodsId", mSelectGoods.getGoods_id());
                        intent.putExtra("specId", mSelectGoods.getSpec_id());
                        // 保质期信息
                        intent.putExtra("shelfLife",
                                mSelectGoods.getShelfLife());
                        intent.putExtra("shelfLiftUnit",
                                mSelectGoods.getShelfLifeType());
                        intent.putExtra("isPeriodManage",
                                mSelectGoods.getbShelfLife());
                        startActivityForResult(intent, 199);
                        batchSelectDialog.cancleDialog();
                    }
                });

        batchSelectDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 199) {
                // 新批次返回
                String batchNum = data.getStringExtra("batchNo");
                String productionDate = data.getStringExtra("creatDate");// 生产日期
                String validUntil = data.getStringExtra("expirationDate");// 到期日期

                BatchinfoBean oldBatch = null;
                if (mSelectGoods.getBatchList() != null
                        && mSelectGoods.getBatchList().size() > 0) {
                    for (BatchinfoBean batch : mSelectGoods.getBatchList()) {
                        // Batch numbers are compared case-insensitively; a match is unlocked and
                        // gets one more, and all other batches are locked.
                        if (batchNum.equalsIgnoreCase(batch.getBatchNo())) {
                            batch.setBatchLocking(false);
                            mSelectGoods
                                    .setChkCount(mSelectGoods.getChkCount() + 1);
                            batch.setBatchCount(Util.doubleAdd(
                                    batch.getBatchCount(), 1));
                            oldBatch = batch;
                        } else {
                            batch.setBatchLocking(true);
                        }
                    }
                }

                // With no matching batch a new one is made with count 1 and unlocked; the loop
                // above has already locked the others.
                if (oldBatch == null) {
                    BatchinfoBean bean = new BatchinfoBean("", batchNum,
                            productionDate, validUntil);
                    bean.setBatchLocking(false);
                    bean.setBatchCount(1);
                    mSelectGoods.setChkCount(mSelectGoods.getChkCount() + 1);
                    List<BatchinfoBean> bList = mSelectGoods.getBatchList() == null ? new ArrayList<BatchinfoBean>()
                            : mSelectGoods.getBatchList();
                    bList.add(bean);
                    mSelectGoods.setBatchList(bList);

                    oldBatch = bean;
                }

                if (mSelectGoods.getInBatchlist() != null
                        && mSelectGoods.getInBatchlist().contains(oldBatch)) {

                } else {
                    List<BatchinfoBean> bList = mSelectGoods.getInBatchlist() == null ? new ArrayList<BatchinfoBean>()
                            : mSelectGoods.getInBatchlist();
                    bList.add(oldBatch);
                    mSelectGoods.setInBatchlist(bList);
                }

                // A goods already in the list is only highlighted; otherwise it is appended with
                // its unit and position and keeps the count that was just raised.
                if (mSearchGoods.contains(mSelectGoods)) {
                    mPurchaseDirectAdapter.setSelectPosition(mSearchGoods
                            .indexOf(mSelectGoods));
                    lv_goods.smoothScrollToPosition(mSearchGoods
                            .indexOf(mSelectGoods));
                } else {
                    mSelectGoods.setUnitList(mSelectGoods.getUnit());
                    mSelectGoods.setRecommendpostion(mSelectGoods.getPosition_name());
                    mSearchGoods.add(mSelectGoods);
                    mPurchaseDirectAdapter.setList(mSearchGoods);
                    mPurchaseDirectAdapter
                            .setSelectPosition(mSearchGoods.size() - 1);
                    lv_goods.smoothScrollToPosition(mSearchGoods.size() - 1);
                }

                speak(sound_type);

                btn_confirm.setVisibility(View.VISIBLE);
            } else if (requestCode == 99) {
                // The count is raised to the number of serials but never lowered. Example: count 2
                // with "a,b,c" becomes 3, while count 5 stays 5.
                String serialArray = data.getStringExtra("serialArray");
                mSelectGoods.setSnListStr(serialArray);
                if (mSelectGoods.getChkCount() < serialArray.split(",").length) {
                    mSelectGoods.setChkCount(serialArray.split(",").length);
                    mPurchaseDirectAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** 供应商弹出框 */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog() {

        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.dialog_suppliers, null);
            builder.setView(view);
            ListView lv_pick = (ListView) view.findViewById(R.id.lv_pick);
            edt_supplier = (EditText) view.findViewById(R.id.edt_supplier);
            lv_pick.setOnItemClickListener(this);
            thisDialog = builder.create();
            sAdapter = new SupplierAdapter(mContext, supplierInfos);
            lv_pick.setAdapter(sAdapter);
            edt_supplier.addTextChangedListener(textWatcher);
        }
        if (!isDestroyed()) {
            thisDialog.show();
        }
    }

    /**
     * Filters suppliers by a case-insensitive substring of the provider name, so "ab" matches
     * "xAbY"; an empty key restores the full list.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            String key = edt_supplier.getText().toString();
            if (TextUtils.isEmpty(key)) {
                sAdapter.setList(supplierInfos);
            } else {
                // The filtered list is reused and refilled on each change, so the adapter always
                // shows the latest filter.
                searchSupplierInfos.clear();
                for (SupplierInfo info : supplierInfos) {
                    if (info.getProvider_name().toUpperCase()
                            .contains(key.toUpperCase())) {
                        searchSupplierInfos.add(info);
                    }
                }
                sAdapter.setList(searchSupplierInfos);
            }
            sAdapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private List<SupplierInfo> searchSupplierInfos = new ArrayList<SupplierInfo>();

    // 点击供应商弹出框条目
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        supInfo = sAdapter.getList().get(position);
        sAdapter.setSelectSupplier(supInfo.getProvider_name());
        tv_supplier.setText(supInfo.getProvider_name());
        thisDialog.cancel();
        mSearchGoods.clear();
        mPurchaseDirectAdapter.setList(mSearchGoods);

    }

    // 编辑数量弹框-----------------------------
    private void showDialog(final int position, final TextView tv_num) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing this flag lets the soft keyboard appear for the EditText in this custom-content
        // dialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        final Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        final TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);

        final String num = tv_num.getText().toString().trim();

        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(num);
        // The seed is truncated to an int, so "2.5" starts the buttons at 2.
        if (!TextUtils.isEmpty(num) && !"0".equals(num)) {
            count = (int) Double.parseDouble(num);
        } else {
            count = 0;
        }
        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed value is read first, so the buttons continue from manual edits instead
                // of the last button value.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count += 1;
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
                // The minus button stops at 0 and never goes below it.
                if (count <= 0) {
                    return;
                }
                count -= 1;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local String hides the count field inside the OK handler.
                String count = et_count.getText().toString().trim();
                if (!TextUtils.isEmpty(count) && Util.isNumeric(count)) {
                    mSelectGoods = mSearchGoods.get(position);

                    Double c = Double.parseDouble(count);

                    if ("1".equals(mSelectGoods.getbSN())
                            && !TextUtils.isEmpty(mSelectGoods.getSnListStr())) {
                        // For serial-managed goods the quantity cannot drop below the number of
                        // serials entered; for example, three serials block a quantity of 2.
                        if (mSelectGoods.getSnListStr().split(",").length > c) {
                            CustomToast.showToast(mContext, "数量不能小于已录入的序列号数量！");
                            speak(2);
                            return;
                        }
                    }

                    // With several batches, the new quantity minus the sum of the locked batches
                    // goes to the unlocked batch (the last one found if there are several).
                    // Example: locked 3 and 2, typed 10, so the unlocked batch gets 5, while typed
                    // 4 is refused.
                    if (mSelectGoods.getInBatchlist() != null
                            && mSelectGoods.getInBatchlist().size() > 1) {
                        // 多于一个批次，则需要判断逻辑
                        BatchinfoBean operationBatch = null;
                        double lockedCount = 0;
                        for (BatchinfoBean batch : mSelectGoods.getInBatchlist()) {
                            if (batch.isBatchLocking()) {
                                lockedCount = Util.doubleAdd(lockedCount,
                                        batch.getBatchCount());
                            } else {
                                operationBatch = batch;
                            }
                        }
                        if (lockedCount > c) {
                            CustomToast.showToast(mContext,
                                    "手动输入数量不能小于锁定批次的数量之和！");
                            speak(2);
                            return;
                        } else {
                            if (operationBatch != null) {
                                operationBatch
                                        .setBatchCount(Util.sub(c, lockedCount));
                            }
                        }
                    }

                    // A single batch takes the whole quantity, locked or not.
                    if (mSelectGoods.getInBatchlist() != null
                            && mSelectGoods.getInBatchlist().size() == 1) {
                        // 只有一个批次
                        mSelectGoods.getInBatchlist().get(0).setBatchCount(c);
                    }

                    mSelectGoods.setChkCount(c);

                    mPurchaseDirectAdapter.notifyDataSetChanged();
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                    speak(2);
                }
            }
        });

        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * Empties the barcode field and refocuses it for the next scan.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /** 获取图片信息 */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {

        // 已有图片地址时直接显示
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
                "加载中...", true);
        Map<String, String> banMap = HttpUtil.getBasicMap(mContext);
        banMap.put("method", "wdgj.pda.picture.query");
        banMap.put("picname", picname);
        // One particular login name sends picflag "2"; every other login sends "1".
        if (PreferenceUtils.getPrefString(mContext, "name", "")
                .equals("sampleuser01")) {
            banMap.put("picflag", "2");
        } else {
            banMap.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(banMap);

        RestClient.post(
                PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());

                        if (!isDestroyed()) {
                            if (dialog != null) {
                                if (dialog.isShowing()) {
                                    dialog.cancel();
                                }
                            }
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                            return;
                        }
                        if (error_code == 0) {
                            // The picture address is read from the error_info field of a
                            // successful reply.
                            String picurl = response.optString("error_info");
                            speak(0);
                            // 弹出图片
                            showPicDialog(picurl);
                        } else {
                            speak(2);
                            String error_info = response
                                    .optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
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
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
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
     * 显示图片弹框
     */
    protected void showPicDialog(String path) {
        super.showPicDialog(path, goods_name, 1);
    }

    /**
     * Sets the title and hides the right button; the back button sends a synthetic back key so it
     * shares the exit confirmation below.
     */
    private void initTitle() {
        TextView mBack = (TextView) findViewById(R.id.top_btn_left);
        TextView mZtlb = (TextView) findViewById(R.id.top_btn_right);
        TextView mTitle = (TextView) findViewById(R.id.top_title);
        mZtlb.setVisibility(View.GONE);
        mTitle.setText("采购直接入库");
        mBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mPurchaseDirectAdapter.getList().size() == 0) {
                finish();
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirms leaving while rows are on screen; the scanned rows are discarded on exit.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setMessage("当前正在入库中，请确认是否退出")
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.soft_update_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * One submitted line per goods and spec, built by getmExistGoods and serialized into the infos
     * array.
     */
    class InnerInstockGoods {
        private String goodsname;
        private String goodsid;
        private String specid;
        /**
         * Holds scaled units: each row's count multiplied by its unit factor, summed over the
         * merged rows.
         */
        private double chkcount;
        private String positionname;

        // 序列号
        private String sid;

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

        public double getChkcount() {
            return chkcount;
        }

        public void setChkcount(double chkcount) {
            this.chkcount = chkcount;
        }

        public String getPositionname() {
            return positionname;
        }

        public void setPositionname(String positionname) {
            this.positionname = positionname;
        }

        public String getSid() {
            return sid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        /**
         * Batches with a positive count, taken from the first merged row only; null for goods
         * without batch management.
         */
        private List<BatchinfoBean> batchlist;

        public List<BatchinfoBean> getBatchlist() {
            return batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> batchlist) {
            this.batchlist = batchlist;
        }

        /**
         * Position, serials and batches are set after construction.
         */
        public InnerInstockGoods(String goodsname, String goodsid, String specid,
                double chkcount) {
            this.goodsname = goodsname;
            this.goodsid = goodsid;
            this.specid = specid;
            this.chkcount = chkcount;
        }

    }

}

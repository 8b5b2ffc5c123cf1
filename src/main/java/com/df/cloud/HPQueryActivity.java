/*
 * Looks up one goods item from a scanned or typed value and shows its stock, positions, sales,
 * weight, flag, remark and cost for the warehouse stored in preferences. A scan, or a tap on
 * iv_camera, sets mBarCode and sound_type. getGoodsInfo then posts "wdgj.pda.goods.list" to the
 * stored address and picks which returned warehouse row becomes mInfo, either directly or through
 * the spec selection dialog. initData fills the panel and sets goodsBarcode, which the edit
 * actions check before they run. Flag, weight, remark, position remark and auxiliary barcode
 * edits, label printing and the picture view all take goods and spec ids from mInfo, so each
 * depends on an earlier successful query. On error_code -2 a request passes mHandler and a code to
 * LoginOutUtil.logout, and EventBus messages from the picture upload screen drive a progress
 * dialog and a fresh query.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.adapter.GoodsFlagAdapter;
import com.df.cloud.adapter.GoodsLayoutAdapter;
import com.df.cloud.adapter.HwListAdapter;
import com.df.cloud.adapter.SelectHPGoodsAdapter;
import com.df.cloud.adapter.WarehouseGoodsRecycAdapter;
import com.df.cloud.adapter.WarehouseStockAdapter;
import com.df.cloud.bean.EventMsg;
import com.df.cloud.bean.FlagBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.UnitBean;
import com.df.cloud.cache.GroupBean;
import com.df.cloud.cache.GroupCache;
import com.df.cloud.capture.OpenCameraActivity;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.RecycleViewDivider;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.XLinearLayoutManager;
import com.df.cloud.view.widget.SwipeMenuLayout;
import com.df.cloud.view.xlistview.XListView;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Builds on BaseActivity, which supplies speak, dialogFlag and the three-argument showPicDialog
 * used here. speak(2) marks rejected input and many failed requests, while speak(0) and speak(1)
 * follow successful lookups and several successful edits.
 */
public class HPQueryActivity extends BaseActivity {

    private ImageView iv_camera, iv_goods_image, iv_pull_down;
    private TextView tv_goods_spec, tv_goods_name, tv_djc_totalnum, tv_goods_supplier,
            tv_goods_barcode, tv_goods_position, tv_goods_temp_position,
            tv_goods_totalnum, tv_goods_ordernum, tv_goods_ontheway, tv_warehouse_name,
            tv_goods_plannum, tv_check_all, tv_goods_no, tv_weight, tv_update_weight, tv_goods_name2,
            tv_show_all_field, tv_flag, tv_update_flag, tv_take_picture,
            tv_seven_days_sales, tv_thirty_days_sales, tv_goods_dbincount, tv_goods_dboutcount, tvCheckAllStock,
            tv_unit, tv_positionremark_edit, tv_all_spec, tv_goods_cost, tv_remark, tv_update_remark, tv_goods_positionremark,
            tv_goods_fzbarcode, tv_custom_field;
    /**
     * The warehouse row now shown and edited. A single-match query, a choice in the spec dialog or
     * a child click in the recycler sets it, and it stays null until one of these happens. Flag,
     * weight, print, remark and add-barcode requests read their goods and spec ids from it.
     */
    private GoodsWarehouse mInfo;
    /**
     * Every warehouse row from the last successful query. Each query replaces it with a new list
     * rather than editing it in place, and in show-all mode a choice in the spec dialog narrows it
     * to the rows of one spec. The recycler and the all-warehouse stock dialog both display it.
     */
    private List<GoodsWarehouse> allWarehouseGoodsList;
    private WarehouseGoodsRecycAdapter goodsRecycAdapter;
    private SpinerPopWindow mSpinerPopWindow;
    private GoodsLayoutAdapter unitAdapter;
    /**
     * Except weightUpdateDialog's input values, these dialogs are built once on first use and
     * reused; later calls only refresh their adapters and show them again.
     */
    private Dialog flagDialog, thisDialog, weightUpdateDialog, warehouseStockDialog, hwDialog;
    private ListView lv_selectgoods, lv_flag;
    private ScanEditText et_barcode;
    private EditText et_fzbarcode, edt_mark, et_weight;
    private LinearLayout ll_djc, ll_flag, ll_weight, ll_add_fzbarcode, ll_print_label, ll_goods_cost, ll_goods_panel,
            ll_goods_info, ll_remark, ll_goods_fzbarcode, ll_supplier, ll_custom_field;
    private Context mContext;
    private SelectHPGoodsAdapter mSelGoodsPDAdapter;
    private WarehouseStockAdapter warehouseStockAdapter;
    /**
     * picurl is the picture URL of the shown row; when it is non-empty, tapping the image shows it
     * without a request. goodsBarcode is written only by initData, so a non-empty value means a
     * row has been displayed. Most of the other strings copy header fields from the last goods
     * response.
     */
    private String mBarCode, weight, provider, picurl,
            goodsBarcode, flagid, scanType, goods_name, spec_name, picname, customField1, customField2, customField3, customField4;
    /**
     * Candidate rows from the last query: either the rows for the current warehouse or, in
     * show-all barcode mode, one row per distinct spec. showDialogs copies it into mMoreGoods.
     */
    private List<GoodsWarehouse> mSearchGoods = new ArrayList<>();
    /**
     * Backs mSelGoodsPDAdapter; showDialogs empties it and refills it from mSearchGoods each time
     * the spec dialog opens, so the adapter keeps the same list object.
     */
    private List<GoodsWarehouse> mMoreGoods = new ArrayList<>();
    /**
     * serialFlag true means the input is sent as typed (code or name mode) instead of passing
     * through Util.barcodeIntercept. modifyGoodsInfo hides the flag, remark and weight edit
     * buttons when false. isUploadPicture turns true after a successful upload and makes onDestroy
     * clear Glide caches. uploadPicture mirrors the "upload_goods_picture" preference.
     */
    private boolean serialFlag, modifyGoodsInfo, isUploadPicture, uploadPicture;
    private SwipeMenuLayout swipe;
    private ProgressDialog addBarcodeDialog, sendDialog, upLoadPictureDialog;
    private List<FlagBean> flagList;
    /**
     * The flag whose update met an expired session; mHandler code 400 sends it again after login.
     */
    private FlagBean pendingFlag;
    private RecyclerView recyclerView;
    private GoodsFlagAdapter goodsFlagAdapter;
    /**
     * Passed as the request code when the settings screen opens from the title bar.
     */
    private static final int TAKE_PICTURE_CODE = 111;
    private HwListAdapter hwListAdapter;
    private List<PositionInfo> hwList;
    private List<String> unitList;
    /**
     * sound_type is 0 when the code matches the previous scan and 1 when it differs, and
     * getGoodsInfo passes it to speak once rows for the current warehouse are found. count is the
     * working value of the number dialog.
     */
    private int sound_type, count;
    private String mLastBarCode = "";
    /**
     * Read from the "show_all_goods" preference in onResume; only in barcode mode does it make a
     * query fill the recycler with every warehouse row instead of the single-row panel.
     */
    private boolean showAllGoods = false;
    /**
     * LoginOutUtil.logout receives this handler with a message code. 100 runs the goods query
     * again, 200 the picture query, 300 the flag lookup and 400 the last flag update; any other
     * code is ignored. The main looper keeps
     * these retries on the UI thread.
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
                    getGoodFlag();
                    break;

                case 400:
                    // updateGoodFlag stores pendingFlag just before calling logout, so this retry
                    // resends the flag that failed.
                    updateGoodFlag(pendingFlag);
                    break;
            }
        }
    };
    /**
     * When false, initData hides the cost row; onCreate sets it from the same permission rules as
     * modifyGoodsInfo.
     */
    private boolean showPrice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hp_query);
        mContext = this;
        hwList = new ArrayList<>();
        allWarehouseGoodsList = new ArrayList<>();
        unitList = new ArrayList<>();
        // Read here as well as in onResume because initTitle, called below, uses it to decide
        // whether the camera button shows.
        uploadPicture = PreferenceUtils.getPrefBoolean(mContext, "upload_goods_picture", false);
        // An empty preference splits into a list holding one empty entry, so neither "206" nor
        // "251" can match and only lable_error_code decides.
        String storedIds = PreferenceUtils.getPrefString(mContext, "id_list", "");
        List<String> idList = Arrays.asList(storedIds.replace("\"", "").split(","));
        // lable_error_code defaults to 1, and 1 allows editing and shows cost whatever id_list
        // holds. Any other value lets id_list decide: "206" in the list allows editing, and "251"
        // in the list hides the cost. Entries, with quotes stripped, must match exactly after
        // splitting on commas.
        // Example: code 0 with id_list "206,251" allows editing but hides cost.
        int lableErrorCode = PreferenceUtils.getPrefInt(mContext, "lable_error_code", 1);
        if (lableErrorCode == 1) {
            modifyGoodsInfo = true;
        } else {
            if (idList.contains("206")) {
                modifyGoodsInfo = true;
            } else {
                modifyGoodsInfo = false;
            }
        }
        if (lableErrorCode == 1) {
            showPrice = true;
        } else {
            if (idList.contains("251")) {
                showPrice = false;
            } else {
                showPrice = true;
            }
        }
        // Set on the BaseActivity field before the views are built.
        dialogFlag = true;
        // Must run after the permission checks above, because initView hides the edit buttons when
        // modifyGoodsInfo is false. initTitle runs next and assigns tv_take_picture, which
        // onResume then uses.
        initView();
        initTitle();
        // Lets onMainEventBus receive the upload events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        Util.setModuleUseNum(getResources().getString(R.string.query_goods));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Both preferences are read on every resume, so changes made on the settings screen
            // opened from the title bar apply as soon as this screen returns.
            showAllGoods = PreferenceUtils.getPrefBoolean(mContext, "show_all_goods", false);
            String type = PreferenceUtils.getPrefString(mContext, "goods_search_query_type", "条码");
            // Barcode mode is the only one that passes input through barcodeIntercept and the only
            // one in which showAllGoods can switch to the recycler.
            if (type.equals("条码")) {
                et_barcode.setHint("扫描货品条码");
                serialFlag = false;
                if (showAllGoods) {
                    recyclerView.setVisibility(View.VISIBLE);
                    ll_goods_info.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    ll_goods_info.setVisibility(View.VISIBLE);
                }
            } else if (type.equals("货品编号")) {
                et_barcode.setHint("扫描货品编号");
                serialFlag = true;
                recyclerView.setVisibility(View.GONE);
                ll_goods_info.setVisibility(View.VISIBLE);
            } else {
                et_barcode.setHint("输入货品名称");
                serialFlag = true;
                recyclerView.setVisibility(View.GONE);
                ll_goods_info.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            boolean barcodeMode = PreferenceUtils.getPrefBoolean(mContext, "goods_search_query_type", true);
            if (barcodeMode) {
                et_barcode.setHint("扫描货品条码");
                serialFlag = false;
                PreferenceUtils.setPrefString(mContext, "goods_search_query_type", "条码");
                if (showAllGoods) {
                    recyclerView.setVisibility(View.VISIBLE);
                    ll_goods_info.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    ll_goods_info.setVisibility(View.VISIBLE);
                }
            } else {
                et_barcode.setHint("扫描货品编号");
                serialFlag = true;
                PreferenceUtils.setPrefString(mContext, "goods_search_query_type", "货品编号");
                recyclerView.setVisibility(View.GONE);
                ll_goods_info.setVisibility(View.VISIBLE);
            }
        }
        // Re-read so the camera button follows a change made on the settings screen.
        uploadPicture = PreferenceUtils.getPrefBoolean(mContext, "upload_goods_picture", false);
        if (uploadPicture) {
            tv_take_picture.setVisibility(View.VISIBLE);
        } else {
            tv_take_picture.setVisibility(View.GONE);
        }
        // With the preference on, each cached group whose name matches one of the five labels
        // shows or hides its row by its checked state. Groups with other names are ignored, and a
        // row with no matching group keeps its current visibility. With the preference off, all
        // five rows are hidden.
        boolean show_goods_info = PreferenceUtils.getPrefBoolean(mContext, "show_goods_info", true);
        List<GroupBean> groupList = GroupCache.getGroupList();
        if (show_goods_info) {
            for (GroupBean bean : groupList) {
                if ("供应商".equals(bean.getGroupName())) {
                    ll_supplier.setVisibility(bean.isCheck() ? View.VISIBLE : View.GONE);
                } else if ("重量".equals(bean.getGroupName())) {
                    ll_weight.setVisibility(bean.isCheck() ? View.VISIBLE : View.GONE);
                } else if ("标记".equals(bean.getGroupName())) {
                    ll_flag.setVisibility(bean.isCheck() ? View.VISIBLE : View.GONE);
                } else if ("备注".equals(bean.getGroupName())) {
                    ll_remark.setVisibility(bean.isCheck() ? View.VISIBLE : View.GONE);
                } else if ("自定义".equals(bean.getGroupName())) {
                    ll_custom_field.setVisibility(bean.isCheck() ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            ll_supplier.setVisibility(View.GONE);
            ll_weight.setVisibility(View.GONE);
            ll_flag.setVisibility(View.GONE);
            ll_remark.setVisibility(View.GONE);
            ll_custom_field.setVisibility(View.GONE);
        }
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        // Focus starts in the scan field so scanner input lands there without a tap.
        et_barcode.requestFocus();
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        ll_goods_panel = (LinearLayout) findViewById(R.id.ll_goods_panel);
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
        tv_goods_no = (TextView) findViewById(R.id.tv_goods_no);
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
        ll_djc = (LinearLayout) findViewById(R.id.ll_djc);
        tv_djc_totalnum = (TextView) findViewById(R.id.tv_djc_totalnum);
        tv_goods_supplier = (TextView) findViewById(R.id.tv_goods_supplier);
        tv_warehouse_name = (TextView) findViewById(R.id.tv_warehouse_name);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);
        tv_goods_temp_position = (TextView) findViewById(R.id.tv_goods_temp_position);
        tv_goods_totalnum = (TextView) findViewById(R.id.tv_goods_totalnum);
        tv_goods_ordernum = (TextView) findViewById(R.id.tv_goods_ordernum);
        tv_goods_plannum = (TextView) findViewById(R.id.tv_goods_plannum);
        tv_goods_ontheway = (TextView) findViewById(R.id.tv_goods_ontheway);
        tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark);
        tv_positionremark_edit = (TextView) findViewById(R.id.tv_positionremark_edit);
        tv_show_all_field = (TextView) findViewById(R.id.tv_show_all_field);
        tv_check_all = (TextView) findViewById(R.id.tv_check_all);
        tv_flag = (TextView) findViewById(R.id.tv_flag);
        tv_update_flag = (TextView) findViewById(R.id.tv_update_flag);
        tv_goods_dbincount = (TextView) findViewById(R.id.tv_goods_dbincount);
        tv_goods_dboutcount = (TextView) findViewById(R.id.tv_goods_dboutcount);
        ll_flag = findViewById(R.id.ll_flag);
        //初始化数据
        mSelGoodsPDAdapter = new SelectHPGoodsAdapter(mContext, mMoreGoods);
        tv_all_spec = (TextView) findViewById(R.id.tv_all_spec);
        hwListAdapter = new HwListAdapter(mContext, hwList);
        warehouseStockAdapter = new WarehouseStockAdapter(mContext, mSearchGoods);
        //重量
        tv_weight = (TextView) findViewById(R.id.tv_weight);
        tv_update_weight = (TextView) findViewById(R.id.tv_update_weight);
        tv_goods_name2 = (TextView) findViewById(R.id.tv_goods_name2);
        ll_add_fzbarcode = (LinearLayout) findViewById(R.id.ll_add_fzbarcode);
        swipe = (SwipeMenuLayout) findViewById(R.id.swipe);
        tvCheckAllStock = (TextView) findViewById(R.id.tv_check_all_stock);
        recyclerView = findViewById(R.id.recyclerView);
        ll_goods_info = findViewById(R.id.ll_goods_info);
        tv_seven_days_sales = findViewById(R.id.tv_seven_days_sales);
        tv_thirty_days_sales = findViewById(R.id.tv_thirty_days_sales);
        iv_goods_image = findViewById(R.id.iv_goods_image);
        tv_remark = findViewById(R.id.tv_remark);
        tv_update_remark = findViewById(R.id.tv_update_remark);
        tv_goods_cost = findViewById(R.id.tv_goods_cost);
        // The goods panel stays hidden until a query or a selection shows a row.
        ll_goods_panel.setVisibility(View.GONE);
        ll_goods_fzbarcode = findViewById(R.id.ll_goods_fzbarcode);
        tv_goods_fzbarcode = findViewById(R.id.tv_goods_fzbarcode);
        ll_supplier = findViewById(R.id.ll_supplier);
        ll_weight = findViewById(R.id.ll_weight);
        ll_remark = findViewById(R.id.ll_remark);
        tv_custom_field = findViewById(R.id.tv_custom_field);
        ll_custom_field = findViewById(R.id.ll_custom_field);
        ll_print_label = findViewById(R.id.ll_print_label);
        ll_goods_cost = findViewById(R.id.ll_goods_cost);
        // Without edit permission the flag, remark and weight edit buttons are hidden. The
        // position remark edit and the swipe actions are not affected by this check.
        if (!modifyGoodsInfo) {
            tv_update_flag.setVisibility(View.GONE);
            tv_update_remark.setVisibility(View.GONE);
            tv_update_weight.setVisibility(View.GONE);
        }
        // Runs the same lookup as a scan, but takes the raw field text without
        // Util.getFiltrationBarcode.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调用查询货品明细
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                if (serialFlag) {//序列号
                    mBarCode = barcode;
                } else {//条码
                    // In barcode mode the text passes through barcodeIntercept, and an empty
                    // result clears the field and stops here. So in this mode mBarCode is never
                    // empty below; in code or name mode an empty field reaches the check further
                    // down.
                    mBarCode = Util.barcodeIntercept(barcode);
                    if (TextUtils.isEmpty(mBarCode)) {//输入框清空
                        et_barcode.setText("");
                        speak(2);
                        return;
                    }
                }
                // mLastBarCode holds the previous code, so every code is compared with the one
                // before it. The same code gives sound 0 and a different one gives sound 1.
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
                // An empty value sends no request. When the stored login name equals "customer_a",
                // a second query for warehouse "1006" runs alongside the main one.
                if (!TextUtils.isEmpty(mBarCode)) {
                    getGoodsInfo();
                    String name = PreferenceUtils.getPrefString(mContext, "name", "");
                    if (name.equals("customer_a")) {
                        getDJCGoodsInfo();
                    }
                }
            }
        });
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);

                // Scanner input is filtered before the mode split, unlike the iv_camera path, so
                // both branches work on the filtered text.
                String filtered = Util.getFiltrationBarcode(barcode);
                if (serialFlag) {//序列号
                    mBarCode = filtered;
                } else {//条码
                    mBarCode = Util.barcodeIntercept(filtered);
                    if (TextUtils.isEmpty(mBarCode)) {//输入框清空
                        et_barcode.setText("");
                        speak(2);
                        return false;
                    }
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    getGoodsInfo();
                    String name = PreferenceUtils.getPrefString(mContext, "name", "");
                    if (name.equals("customer_a")) {
                        getDJCGoodsInfo();
                    }
                }
                // Every path returns false, including the early return for an empty barcode.
                return false;
            }
        });
        initGoodsAdapter();
        initClickListener();
    }

    private void initGoodsAdapter() {
        goodsRecycAdapter = new WarehouseGoodsRecycAdapter(allWarehouseGoodsList);
        // The recycler is used only in show-all barcode mode; it shows one item per warehouse row.
        recyclerView.setLayoutManager(new XLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        RecycleViewDivider recycleViewDivider = new RecycleViewDivider(mContext, LinearLayoutManager.HORIZONTAL, 5, getResources().getColor(R.color.gray_f5));
        recyclerView.addItemDecoration(recycleViewDivider);
        recyclerView.setAdapter(goodsRecycAdapter);
        // Plain item taps do nothing; all actions go through the child views handled below.
        goodsRecycAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });
        goodsRecycAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The tapped row becomes mInfo before any action, so a later print, weight or flag
                // change acts on that warehouse row, not on the one first shown.
                mInfo = allWarehouseGoodsList.get(position);
                if (view.getId() == R.id.tv_check_all) {//货位详情
                    // Positions come from the tapped row's own position list, and the result also
                    // replaces the field used by the panel's position button.
                    hwList = JSONArray.parseArray(mInfo.getPositionlist(), PositionInfo.class);
                    showHwListDialog(hwList);
                } else if (view.getId() == R.id.tv_positionremark_edit) {//修改货位备注
                    // goodsBarcode is checked rather than mInfo, so these actions stay blocked
                    // until initData has shown at least one row.
                    if (!TextUtils.isEmpty(goodsBarcode)) {
                        showDialog(mInfo.getPositionremark());
                    } else {
                        CustomToast.showToast(mContext, "请先查询货品！");
                        speak(2);
                    }
                } else if (view.getId() == R.id.tv_check_all_stock) {//查看仓库库存
                    if (!TextUtils.isEmpty(goodsBarcode)) {
                        showGoodsAllWarehouseStock();
                    } else {
                        CustomToast.showToast(mContext, "请先查询货品！");
                        speak(2);
                    }
                } else if (view.getId() == R.id.tv_goods_position) {//复制货位
                    // Copies the tapped row's position name, not the panel text, which may show
                    // another row.
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(mInfo.getPosition_name());
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
    }

    private void initClickListener() {
        tv_positionremark_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(goodsBarcode)) {
                    // Starts from the panel's remark text; the dialog sends a request only if the
                    // text changes.
                    showDialog(tv_goods_positionremark.getText().toString());
                } else {
                    CustomToast.showToast(mContext, "请先查询货品！");
                    speak(2);
                }
            }
        });
        iv_goods_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the cached picture when initData found a URL, otherwise asks the server
                // for one.
                getGoodspic();
            }
        });
        tv_all_spec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the spec choice with the candidates of the last query. It passes a null
                // unit list, so a choice made here leaves unitList empty and the add-barcode
                // dialog with no unit preset.
                showDialogs(null);
            }
        });
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {//复制条码
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        tv_goods_temp_position.setOnClickListener(new View.OnClickListener() {//复制货位
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(tv_goods_temp_position.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        tv_goods_position.setOnClickListener(new View.OnClickListener() {//复制货位
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(tv_goods_position.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        tv_update_flag.setOnClickListener(new View.OnClickListener() {//更新标记
            @Override
            public void onClick(View v) {
                // No goodsBarcode check here; the dialog lists flagList as loaded by the
                // getGoodFlag call in initData.
                showFlagDialogs();
            }
        });
        tv_update_weight.setOnClickListener(new View.OnClickListener() {//更新商品重量
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(goodsBarcode)) {
                    showWeightUpdateDialogs();
                } else {
                    CustomToast.showToast(mContext, "请先定位货品！");
                    speak(2);
                }

            }
        });
        // Hidden until initData shows a row, because adding a barcode needs mInfo's ids.
        ll_add_fzbarcode.setVisibility(View.GONE);
        ll_add_fzbarcode.setOnClickListener(new View.OnClickListener() {//新增辅助码
            @Override
            public void onClick(View v) {
                swipe.smoothClose();
                showAddFzbarcodeDialog();
            }
        });
        tvCheckAllStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(goodsBarcode)) {
                    showGoodsAllWarehouseStock();
                } else {
                    CustomToast.showToast(mContext, "请先定位货品！");
                    speak(2);
                }
            }
        });
        // The underline marks the name as tappable; a tap shows the full goods_name in a toast,
        // useful when the view cuts it short.
        tv_goods_name.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);   // 设置下划线
        tv_goods_name.getPaint().setAntiAlias(true);   //抗锯齿
        tv_goods_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomToast.showToast(mContext, goods_name);
            }
        });
        tv_update_remark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(goodsBarcode)) {
                    showGoodsRemarkDialog(tv_remark.getText().toString());
                } else {
                    CustomToast.showToast(mContext, "请先定位货品！");
                    speak(2);
                }
            }
        });
        tv_show_all_field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGoodsCustomField();
            }
        });
        // Hidden like the add-barcode action until a row is shown, since printing reads mInfo.
        ll_print_label.setVisibility(View.GONE);
        ll_print_label.setOnClickListener(new View.OnClickListener() {//打印标签
            @Override
            public void onClick(View v) {
                swipe.smoothClose();
               showPrintLabelDialog();
            }
        });
    }

    private void showAddFzbarcodeDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口里的内容,编辑框、按钮、textView的 id 要相同
        window.setContentView(R.layout.dialog_add_fzbarcode);
        // An AlertDialog window sets FLAG_ALT_FOCUSABLE_IM by default, which keeps the soft
        // keyboard away from its EditTexts; clearing the flag lets the fields take typing.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView tvSure = (TextView) window.findViewById(R.id.tv_sure);
        // Stored in activity fields because addFzBarcode reads barcode, remark and unit from them.
        et_fzbarcode = (EditText) window.findViewById(R.id.et_barcode);
        tv_unit = (TextView) window.findViewById(R.id.tv_unit);
        iv_pull_down = (ImageView) window.findViewById(R.id.iv_pull_down);
        edt_mark = (EditText) window.findViewById(R.id.edt_mark);
        // initData puts the unit marked as default first, so the dialog starts on that unit.
        if (unitList.size() > 0) {
            tv_unit.setText(unitList.get(0));
        }
        tvSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the barcode is required; remark and unit may be empty.
                if (TextUtils.isEmpty(et_fzbarcode.getText().toString())) {
                    CustomToast.showToast(mContext, "辅助条码不能为空！");
                    speak(2);
                    return;
                }
                // addFzBarcode reads the field values at once, so cancelling the dialog afterwards
                // does not affect the request.
                addFzBarcode();
                Util.hideInput(mContext, et_fzbarcode);
                dlg.cancel();
            }
        });
        TextView tvCancle = (TextView) window.findViewById(R.id.tv_cancle);
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_fzbarcode);
                dlg.cancel();
            }
        });
        iv_pull_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit dropdown opens only when the shown row brought units.
                if (unitList.size() > 0) {
                    showSpinWindow();
                }
            }
        });
    }

    private void showPrintLabelDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口里的内容,编辑框、按钮、textView的 id 要相同
        window.setContentView(R.layout.dialog_item_label_choose);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView tvPrint = window.findViewById(R.id.tv_print);
        TextView tvCount = window.findViewById(R.id.tvCount);
        CheckBox checkbox = window.findViewById(R.id.checkbox);
        // Defaults to one label with the item checked; tapping the count opens the number dialog.
        tvCount.setText("1");
        checkbox.setChecked(true);
        tvPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = checkbox.isChecked();
                if (!checked) {
                    CustomToast.showToast(mContext, "请先勾选打印项！");
                    speak(2);
                    return;
                }
                String num = tvCount.getText().toString();
                // A count of 0 or over 100 is refused. Example: "150" parses to 150.0, above 100,
                // so nothing prints.
                if (NumberUtil.parseDouble(num) == 0) {
                    CustomToast.showToast(mContext, "打印数量不能为0！");
                    speak(2);
                    return;
                }
                if (NumberUtil.parseDouble(num) > 100) {
                    CustomToast.showToast(mContext, "打印数量不能超过100！");
                    speak(2);
                    return;
                }
                // The printed content joins goods id, spec id and count with "#"; goods 12, spec
                // 34 and count 5 give "12#34#5".
                Util.getInstance().print(mInfo.getGoods_id() + "#" + mInfo.getSpec_id() + "#" + num, 8, 8);
                dlg.cancel();
            }
        });
        tvCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(tvCount);
            }
        });
        window.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
    }

    private void showDialog(final TextView tv_goods_ChkNum) {

        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口里的内容,编辑框、按钮、textView的 id 要相同
        window.setContentView(R.layout.dialog_number_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button button = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        // The field starts with the caller's text. An empty text or "0" gives count 0, and
        // otherwise the text is parsed and truncated, so "2.5" gives 2.
        String text = tv_goods_ChkNum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(text);
        if (!TextUtils.isEmpty(text) && !"0".equals(text)) {
            count = (int)Double.parseDouble(text);
        } else {
            count = 0;
        }
        et_count.setSelection(et_count.length());
        // Plus and minus step from the number in the field. Example: start at 3, type 10, then tap
        // plus, and the field shows 11.
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) NumberUtil.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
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
                // The minus button stops at 0 and never makes the count negative.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        // 通过按钮的id设置点击事件
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String entered = et_count.getText().toString().trim();
                // Empty or non-numeric text keeps the dialog open. Accepted text goes back to the
                // caller's view as typed, not as the parsed count.
                if (TextUtils.isEmpty(entered) || !Util.isNumeric(entered)) {
                    CustomToast.showToast(mContext, "请输入打印数量");
                    return;
                }
                tv_goods_ChkNum.setText(entered);
                Util.hideInput(mContext, et_count);
                dlg.cancel();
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

    private void showSpinWindow() {
        // A new popup is made on each open while the adapter is reused; the click listener writes
        // the chosen unit back to the dialog's unit view.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (unitAdapter == null) {
            unitAdapter = new GoodsLayoutAdapter(mContext, unitList);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_unit.setText(unitList.get(position));
                mSpinerPopWindow.dismiss();
            }
        });
        unitAdapter.setList(unitList);
        mSpinerPopWindow.setAdapter(unitAdapter);
        // The popup matches the unit view's width and drops down under it.
        mSpinerPopWindow.setWidth(tv_unit.getWidth());
        mSpinerPopWindow.showAsDropDown(tv_unit);
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainEventBus(EventMsg msg) {
        if (msg != null) {
            // Events that arrive after the screen is destroyed change no views, but sticky events
            // are still removed below.
            if (!isDestroyed()) {
                String action = msg.getAction();
                switch (action) {
                    case "upload_picture":
                        // The upload progress dialog is created on the first event with the
                        // event's text and only shown again later.
                        if (upLoadPictureDialog == null) {
                            upLoadPictureDialog = DialogUtil.showProgressDialog(mContext, (String) msg.getData(), true);
                        } else {
                            if (!upLoadPictureDialog.isShowing()) {
                                upLoadPictureDialog.show();
                            }
                        }
                        break;
                    case "error":
                        if (upLoadPictureDialog != null && upLoadPictureDialog.isShowing()) {
                            upLoadPictureDialog.dismiss();
                        }
                        CustomToast.showToast(mContext, (String) msg.getData());
                        break;
                    case "refresh_goods":
                        if (upLoadPictureDialog != null && upLoadPictureDialog.isShowing()) {
                            upLoadPictureDialog.dismiss();
                        }
                        CustomToast.showToast(mContext, "上传成功！");
                        // Marks that a picture changed, so onDestroy clears Glide caches, then
                        // repeats the query with the same mBarCode to show the new picture.
                        isUploadPicture = true;
                        getGoodsInfo();
                        break;
                    default:
                        break;
                }
            }
            // Clears every sticky event after each non-null message, so one already handled is not
            // delivered again when this or another subscriber registers.
            EventBus.getDefault().removeAllStickyEvents();
        }
    }

    private void initTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        // The right button is hidden here but looked up again just below under the same id and
        // shown as the settings entry.
        tv_right.setVisibility(View.GONE);
        tv_take_picture = (TextView) findViewById(R.id.tv_take_picture);
        tv_title.setText(R.string.query_goods);
        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_config = (TextView) findViewById(R.id.top_btn_right);
        tv_config.setText("配置");
        tv_config.setVisibility(View.VISIBLE);
        tv_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HpQueryInstallActivity.class);
                startActivityForResult(intent, TAKE_PICTURE_CODE);
            }
        });
        if (uploadPicture) {
            tv_take_picture.setVisibility(View.VISIBLE);
        }
        tv_take_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera screen gets the current row as the "take_picture_goods" extra, so a
                // row must be shown first.
                if (mInfo != null) {
                    Intent intent = new Intent(mContext, OpenCameraActivity.class);
                    intent.putExtra("take_picture_goods", mInfo);
                    startActivity(intent);
                } else {
                    CustomToast.showToast(mContext, "请先定位货品！");
                    speak(2);
                }

            }
        });
    }

    /**
     * Adds goods_name as the title-side argument of BaseActivity's showPicDialog. getGoodspic
     * passes type 4 for a cached URL and 3 for one just fetched.
     */
    protected void showPicDialog(final String url, int type) {
        super.showPicDialog(url, goods_name, type);
    }

    public void showGoodsCustomField() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_item_custom_field, null);
        TextView tv_field1 = (TextView) view.findViewById(R.id.tv_field1);
        TextView tv_field2 = (TextView) view.findViewById(R.id.tv_field2);
        TextView tv_field3 = (TextView) view.findViewById(R.id.tv_field3);
        TextView tv_field4 = (TextView) view.findViewById(R.id.tv_field4);
        // The four reserved fields come from the last goods response header, not from the shown
        // row, so every spec and warehouse row shows the same values.
        tv_field1.setText("自定义字段1：" + Util.stringVal(customField1));
        tv_field2.setText("自定义字段2：" + Util.stringVal(customField2));
        tv_field3.setText("自定义字段3：" + Util.stringVal(customField3));
        tv_field4.setText("自定义字段4：" + Util.stringVal(customField4));
        builder.setView(view);
        builder.create().show();
    }

    private void showHwListDialog(List<PositionInfo> hwList) {
        // Built once with fixed column titles; later calls only swap the adapter's list. Tapping
        // any row closes the dialog.
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_order_collecting, null);
            builder.setView(view);
            XListView lvCollecting = (XListView) view.findViewById(R.id.lv_collecting);
            TextView tv_hw = (TextView) view.findViewById(R.id.tv_hw);
            TextView tv_hw_type = (TextView) view.findViewById(R.id.tv_hw_type);
            TextView tv_hw_stock = (TextView) view.findViewById(R.id.tv_hw_stock);
            tv_hw.setText("货位名");
            tv_hw_type.setText("货位类型");
            tv_hw_stock.setText("货位库存");
            hwDialog = builder.create();
            lvCollecting.setAdapter(hwListAdapter);
            lvCollecting.setPullLoadEnable(false);
            lvCollecting.setPullRefreshEnable(false);
            lvCollecting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hwDialog.cancel();
                }
            });
        }
        hwListAdapter.setList(hwList);
        hwDialog.show();
    }

    /**
     * 显示仓库库存的对话框
     */
    private void showGoodsAllWarehouseStock() {
        // Built on first use. Each call lists allWarehouseGoodsList, which holds every warehouse
        // of the last query, or only the chosen spec's rows after a show-all selection.
        if (warehouseStockDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_warehouse_stock, null);
            builder.setView(view);
            XListView lvWarehouseStock = (XListView) view.findViewById(R.id.lv_warehouse_stock);
            warehouseStockDialog = builder.create();
            lvWarehouseStock.setAdapter(warehouseStockAdapter);
            lvWarehouseStock.setPullLoadEnable(false);
            lvWarehouseStock.setPullRefreshEnable(false);
            lvWarehouseStock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    warehouseStockDialog.cancel();
                }
            });
        }
        warehouseStockAdapter.setList(allWarehouseGoodsList);
        warehouseStockDialog.show();
    }

    private void getGoodsInfo() {
        // Stored in a field because the spec dialog's click handler checks it to know which mode
        // the results came from.
        scanType = PreferenceUtils.getPrefString(mContext, "goods_search_query_type", "条码");
        // In show-all barcode mode the previous results and panel are cleared before the new
        // request, so stale rows never show beside a new answer.
        if (showAllGoods && scanType.equals("条码")) {
            goodsRecycAdapter.getData().clear();
            goodsRecycAdapter.notifyDataSetChanged();
            ll_goods_panel.setVisibility(View.GONE);
        }
        // The input is cleared before sending; mBarCode already holds the value, so the field is
        // free for the next scan.
        clear();
        tv_all_spec.setVisibility(View.GONE);
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.list");
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        map.put("BarCode", mBarCode);
        // The ID parameter tells the server how to read BarCode: "0" barcode, "1" goods code, "2"
        // goods name. Any other stored type sends no ID.
        switch (scanType) {
            case "条码":
                map.put("ID", "0");
                break;
            case "货品编号":
                map.put("ID", "1");
                break;
            case "货品名称":
                map.put("ID", "2");
                break;
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                int error_code = response.optInt("error_code");
                // -2 means the session ended; code 100 makes mHandler run this query again after
                // login.
                if (error_code == -2) {//登录过期
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    // These header fields are shared by every warehouse row in the response and
                    // feed initData, the custom field dialog and the picture request.
                    goods_name = response.optString("goods_name");
                    provider = response.optString("provider");
                    spec_name = response.optString("spec_name");
                    flagid = response.optString("flagid");
                    weight = response.optString("weight");
                    String warehouse_list = response.optString("warehouselist");
                    String unitlist = response.optString("unitlist");
                    picname = response.optString("picname");
                    customField1 = response.optString("reserved1");
                    customField2 = response.optString("reserved2");
                    customField3 = response.optString("reserved3");
                    customField4 = response.optString("reserved4");
                    // An empty warehouse list ends the call with nothing shown and no sound.
                    if (TextUtils.isEmpty(warehouse_list)) {
                        return;
                    }
                    List<GoodsWarehouse> goodsWarehouses = JSON.parseArray(warehouse_list, GoodsWarehouse.class);
                    if (goodsWarehouses != null && goodsWarehouses.size() > 0) {
                        allWarehouseGoodsList = goodsWarehouses;
                        if (showAllGoods && scanType.equals("条码")) {//显示所有仓库信息
                            Set<String> specIds = new HashSet<>();
                            for (GoodsWarehouse warehouse : allWarehouseGoodsList) {
                                // A null spec id becomes "" so the set and the equals checks below
                                // treat such rows as one spec.
                                if (warehouse.getSpec_id() == null) {
                                    warehouse.setSpec_id("");
                                }
                                specIds.add(warehouse.getSpec_id());
                            }
                            // Example: spec ids "5", "5", "5" make one spec, so all three rows go
                            // to the recycler and the first fills the panel; ids "5", "5", "7"
                            // make two, and the spec dialog opens.
                            if (specIds.size() == 1) {
                                goodsRecycAdapter.setNewData(allWarehouseGoodsList);
                                mInfo = allWarehouseGoodsList.get(0);
                                initData(mInfo, goods_name, spec_name, unitlist);
                                ll_goods_panel.setVisibility(View.VISIBLE);
                            } else {
                                // One representative per spec: the first row in the list with that
                                // id. Dialog order follows the HashSet's iteration, not the
                                // server's order.
                                mSearchGoods.clear();
                                for (String specId : specIds) {
                                    for (GoodsWarehouse warehouse : allWarehouseGoodsList) {
                                        if (specId.equals(warehouse.getSpec_id())) {
                                            mSearchGoods.add(warehouse);
                                            break;
                                        }
                                    }
                                }
                                showDialogs(unitlist);
                            }
                        } else {
                            mSearchGoods.clear();
                            // Matching compares strings, so warehouseid 3 in preferences matches
                            // only rows whose id is exactly "3".
                            String currentWarehouseId = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
                            for (GoodsWarehouse warehouse : goodsWarehouses) {
                                if (warehouse.getWarehouseid().equals(currentWarehouseId)) {
                                    mSearchGoods.add(warehouse);
                                }
                            }
                            if (mSearchGoods.size() > 0) {
                                // The sound comes only when the current warehouse has rows;
                                // sound_type tells a repeated scan from a new one.
                                speak(sound_type);
                                // More than one row here means several specs in this warehouse, so
                                // the user picks one before anything is shown.
                                if (mSearchGoods.size() > 1) {
                                    showDialogs(unitlist);
                                } else {
                                    mInfo = mSearchGoods.get(0);
                                    ll_goods_panel.setVisibility(View.VISIBLE);
                                    // The single row's own spec name is shown, not the header
                                    // spec_name used in show-all mode.
                                    initData(mInfo, goods_name, mInfo.getSpec_name(), unitlist);
                                }
                            } else {
                                CustomToast.showToast(mContext, "当前仓库不存在该货品");
                                speak(2);
                            }
                        }
                    }
                } else {
                    // Any other error code shows the server's error_info.
                    speak(2);
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Both failure forms close the progress dialog, clear the input and sound the
                // error.
                if (dialog != null && dialog.isShowing() && !isDestroyed()) {
                    dialog.cancel();//网络通信失败
                }
                clear();
                speak(2);
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null && dialog.isShowing() && !isDestroyed()) {
                    dialog.cancel();//网络通信失败
                }
                clear();
                speak(2);
            }
        });
    }


    /**
     * Fetches stock for the fixed warehouse "1006" with the same query as getGoodsInfo and shows
     * it in ll_djc. It runs beside the main query without a progress dialog, and errors leave the
     * row hidden without a message.
     */
    private void getDJCGoodsInfo() {
        clear();
        // Hidden first so an earlier item's stock does not stay on screen when the new code has no
        // row in that warehouse.
        ll_djc.setVisibility(View.GONE);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.list");
        map.put("WareHouse_ID", "1006");
        map.put("BarCode", mBarCode);
        String type = PreferenceUtils.getPrefString(mContext, "goods_search_query_type", "条码");
        switch (type) {
            case "条码":
                map.put("ID", "0");
                break;
            case "货品编号":
                map.put("ID", "1");
                break;
            case "货品名称":
                map.put("ID", "2");
                break;
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    String warehouse_list = response.optString("warehouselist");
                    if (TextUtils.isEmpty(warehouse_list)) {
                        return;
                    }
                    List<GoodsWarehouse> goodsWarehouses = JSON.parseArray(warehouse_list, GoodsWarehouse.class);
                    if (goodsWarehouses != null && goodsWarehouses.size() > 0) {
                        for (GoodsWarehouse warehouse : goodsWarehouses) {
                            // If several rows carry that warehouse, the last one's stock is the
                            // one shown.
                            if (warehouse.getWarehouseid().equals("1006")) {
                                ll_djc.setVisibility(View.VISIBLE);
                                tv_djc_totalnum.setText("" + warehouse.getStock());
                            }
                        }
                    }
                }
            }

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
     * 选择规格对话框
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showDialogs(final String unitlist) {
        // The dialog and list are built once; later calls reuse them.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_select_goods, null);
            builder.setView(view);
            lv_selectgoods = (ListView) view.findViewById(R.id.lv_goods);
            thisDialog = builder.create();
            lv_selectgoods.setAdapter(mSelGoodsPDAdapter);
        }
        // Copied into the adapter's own list so the dialog keeps its rows even if mSearchGoods is
        // cleared by a later query.
        mMoreGoods.clear();
        mMoreGoods.addAll(mSearchGoods);
        mSelGoodsPDAdapter.setList(mMoreGoods);
        if (!isDestroyed()) {
            thisDialog.show();
        }
        // The listener is set again on each call so it captures this call's unitlist.
        lv_selectgoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mInfo = mSelGoodsPDAdapter.getList().get(position);
                // In show-all barcode mode the full list is narrowed to the chosen spec, the
                // recycler shows those rows, and the panel shows the first of them. That first row
                // is the tapped representative whenever the list has not changed since the dialog
                // was filled.
                if (showAllGoods && scanType.equals("条码")) {
                    List<GoodsWarehouse> list = new ArrayList<>();

                    for (GoodsWarehouse warehouse : allWarehouseGoodsList) {
                        if (mInfo.getSpec_id().equals(warehouse.getSpec_id())) {
                            list.add(warehouse);
                        }
                    }
                    allWarehouseGoodsList = list;
                    goodsRecycAdapter.setNewData(allWarehouseGoodsList);
                    mInfo = allWarehouseGoodsList.get(0);
                } else {
                    // Outside show-all mode the name comes from the chosen row, and the "all
                    // specs" button appears so the user can choose again.
                    goods_name = mInfo.getGoods_name();
                    tv_all_spec.setVisibility(View.VISIBLE);
                }
                ll_goods_panel.setVisibility(View.VISIBLE);
                initData(mInfo, goods_name, mInfo.getSpec_name(), unitlist);
                thisDialog.cancel();
            }
        });
    }

    /**
     * 修改标记
     */
    public void showFlagDialogs() {
        // Built once with its own title and adapter; each call refreshes the list and marks the
        // current flag name as selected.
        if (flagDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_select_goods, null);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setText("修改货品标记");
            builder.setView(view);
            lv_flag = (ListView) view.findViewById(R.id.lv_goods);
            flagDialog = builder.create();
            goodsFlagAdapter = new GoodsFlagAdapter(mContext, flagList);
            lv_flag.setAdapter(goodsFlagAdapter);
        }
        goodsFlagAdapter.setFlagSelect(tv_flag.getText().toString());
        goodsFlagAdapter.setList(flagList);
        flagDialog.show();
        lv_flag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlagBean flagBean = goodsFlagAdapter.getList().get(position);
                flagDialog.cancel();
                // Picking the flag already shown only closes the dialog and sends nothing.
                if (!flagBean.getFlagname().equals(tv_flag.getText().toString())) {
                    updateGoodFlag(flagBean);
                }
            }
        });
    }

    /**
     * 修改货品重量的对话框
     */
    public void showWeightUpdateDialogs() {
        if (weightUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_input_weight, null);
            et_weight = (EditText) view.findViewById(R.id.et_weight);
            Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
            Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
            builder.setView(view);
            weightUpdateDialog = builder.create();
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    weightUpdateDialog.cancel();
                }
            });
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty entry is sent as "0"; any other text must pass Util.isNumeric, or
                    // the dialog stays open.
                    String number_weight = et_weight.getText().toString();
                    if (TextUtils.isEmpty(number_weight)) {
                        number_weight = "0";
                    }
                    if (!Util.isNumeric(number_weight)) {
                        CustomToast.showToast(mContext, "请输入正确的数据格式！");
                        speak(2);
                        return;
                    }
                    Util.hideInput(mContext, et_weight);
                    goodsUpdateWeight(number_weight);
                    weightUpdateDialog.cancel();
                }
            });
        }
        // The field starts with the stored weight passed through Util.removeZero, and the cursor
        // goes to the end when there is text.
        et_weight.setText(TextUtils.isEmpty(weight) ? "" : Util.removeZero(weight));
        if (!TextUtils.isEmpty(weight)) {
            et_weight.setSelection(et_weight.length());
        }
        weightUpdateDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A URL from the shown row is used at once. Otherwise the server is asked using picname,
        // which initData takes from that row.
        if(!TextUtils.isEmpty(picurl)){
            showPicDialog(picurl, 4);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        String userName = PreferenceUtils.getPrefString(mContext, "name", "");
        // The picflag is "2" when the stored login name is "customer_b" and "1" for every other
        // name.
        if (userName.equals("customer_b")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {//登录过期
                    // Code 200 makes mHandler call this method again after login.
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    // On success the picture address comes back in the error_info field.
                    String url = response.optString("error_info");
                    speak(0);
                    showPicDialog(url, 3);
                } else {
                    speak(2);
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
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

    /**
     * Empties the scan field and returns focus to it for the next scan.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 获取标记信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodFlag() {
        // Loads the list of flag names and sets tv_flag to the name whose id equals flagid from
        // the goods response. A failed request closes the progress dialog without a sound.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "查询标记...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.recordflag.query");
        map.put("SearchType", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {//登录过期
                    LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                } else if (error_code == 0) {
                    String flagname_infos = response.optString("flagname_infos");
                    flagList = JSON.parseArray(flagname_infos, FlagBean.class);
                    // An empty flag list returns early, leaving both flagList and tv_flag
                    // unchanged.
                    if (flagList == null || flagList.size() <= 0) {
                        return;
                    }
                    // A "无" entry with id "0" is appended so the user can clear a flag; a flagid
                    // of "0" therefore shows that entry's name.
                    flagList.add(new FlagBean("0", "无"));
                    // A non-empty flagid with no match leaves tv_flag with its previous text.
                    if (!TextUtils.isEmpty(flagid)) {
                        for (FlagBean bean : flagList) {
                            if (flagid.equals(bean.getFlagid())) {
                                tv_flag.setText(bean.getFlagname());
                                break;
                            }
                        }
                    } else {
                        tv_flag.setText("无");
                    }
                } else {
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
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

    /**
     * 更新标记
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void updateGoodFlag(final FlagBean flagBean) {
        // Sets the chosen flag on the goods of mInfo; OrderType "1" and OrderID carry the goods
        // id, and ID carries the flag id.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "查询标记...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.recordflag.set");
        map.put("OrderType", "1");
        map.put("OrderID", mInfo.getGoods_id());
        map.put("ID", flagBean.getFlagid());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {//登录过期
                    pendingFlag = flagBean;
                    LoginOutUtil.logout(mContext, mHandler, 400, dialog);
                } else if (error_code == 0) {
                    // The label changes only after the server accepts the update.
                    tv_flag.setText(flagBean.getFlagname());
                    speak(0);
                } else {
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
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

    private void initData(GoodsWarehouse infos, String goods_name, String spec_name, String unitlist) {
        // A finishing screen gets no update, since views and Glide would act on a closing
        // activity.
        if (this.isFinishing()) {
            return;
        }
        // Requested first so the flag label refreshes for the new goods; the reply arrives later,
        // after the rest of this method has filled the panel.
        getGoodFlag();
        // These replace the values from the response header, so the picture request later uses the
        // shown row's picname.
        picurl = infos.getPicurl();
        picname = infos.getPicname();
        tv_goods_name.setText("名称：" + goods_name);
        tv_goods_spec.setText("规格:" + spec_name);
        tv_goods_no.setText(infos.getGoods_code());
        tv_goods_barcode.setText(infos.getBarcode());
        tv_goods_name2.setText("别名:" + infos.getGoods_name2());
        tv_weight.setText((TextUtils.isEmpty(weight) ? "" : Util.removeZero(weight)) + "g");
        if (!isFinishing()) {
            // Memory and disk caching are off, so a picture uploaded to the same URL is fetched
            // again instead of showing a stale copy.
            Glide.with(this)
                    .load(picurl)
                    .error(R.drawable.icon_default_image)
                    .fallback(R.drawable.icon_default_image)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv_goods_image);
        }
        tv_warehouse_name.setText(infos.getWarehouse_name());
        tv_goods_position.setText(infos.getPosition_name());
        tv_goods_temp_position.setText(infos.getTemp_position());
        tv_goods_positionremark.setText(infos.getPositionremark());
        // Util.removeZero shortens numbers for display, so a stock of 12.0 reads as 12.
        tv_goods_totalnum.setText(Util.removeZero("" + infos.getStock()));
        tv_goods_ordernum.setText(Util.removeZero("" + infos.getOrdercount()));
        tv_goods_plannum.setText(Util.removeZero("" + infos.getSndcount()));
        tv_goods_ontheway.setText(Util.removeZero("" + infos.getPurchasecount()));
        tv_goods_dbincount.setText(TextUtils.isEmpty(infos.getDbincount()) ? "" : Util.removeZero("" + infos.getDbincount()));
        tv_goods_dboutcount.setText(TextUtils.isEmpty(infos.getDboutcount()) ? "" : Util.removeZero("" + infos.getDboutcount()));
        tv_seven_days_sales.setText("7天销量：" + Util.removeZero("" + infos.getSellcountweek()));
        tv_thirty_days_sales.setText("30天销量：" + Util.removeZero("" + infos.getSellcountmonth()));
        tv_goods_cost.setText(Util.removeZero(infos.getCostPrice()));
        // The field is reassigned, and the click handler below reads it when clicked, so it always
        // shows the latest row's positions.
        hwList = JSONArray.parseArray(infos.getPositionlist(), PositionInfo.class);
        if (hwList != null && hwList.size() > 0) {
            tv_check_all.setVisibility(View.VISIBLE);
        } else {
            tv_check_all.setVisibility(View.GONE);
        }
        tv_check_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHwListDialog(hwList);
            }
        });
        tv_goods_position.setVisibility(TextUtils.isEmpty(infos.getPosition_name()) ? View.GONE : View.VISIBLE);
        tv_goods_temp_position.setVisibility(TextUtils.isEmpty(infos.getTemp_position()) ? View.GONE : View.VISIBLE);
        tv_goods_barcode.setVisibility(TextUtils.isEmpty(infos.getBarcode()) ? View.GONE : View.VISIBLE);
        // From here on goodsBarcode is non-empty whenever the row has a barcode, which unlocks the
        // edit actions.
        goodsBarcode = infos.getBarcode();
        tv_goods_supplier.setText(Util.stringVal(provider));
        // The pick position is spoken only in single-panel mode and only when the
        // "play_picking_position" preference is on.
        if (!TextUtils.isEmpty(infos.getPosition_name()) && ll_goods_info.getVisibility() == View.VISIBLE) {
            boolean playPicking = PreferenceUtils.getPrefBoolean(mContext, "play_picking_position", false);
            if (playPicking) {
                speak("拣货货位" + infos.getPosition_name());
            }
        }
        // Once a row is shown, the swipe actions for adding a barcode and printing become
        // available.
        if (ll_add_fzbarcode.getVisibility() == View.GONE) {
            ll_add_fzbarcode.setVisibility(View.VISIBLE);
        }
        if (ll_print_label.getVisibility() == View.GONE) {
            ll_print_label.setVisibility(View.VISIBLE);
        }
        // The default unit goes to the front, where the add-barcode dialog takes it. Example:
        // "box" (not default) then "piece" (default) gives ["piece", "box"]. A null unitlist
        // leaves the list empty.
        unitList.clear();
        if (unitlist != null) {
            List<UnitBean> beans = JSON.parseArray(unitlist, UnitBean.class);
            if (beans != null) {
                for (UnitBean bean : beans) {
                    if ("1".equals(bean.getBdefault())) {
                        unitList.add(0, bean.getUnit());
                    } else {
                        unitList.add(bean.getUnit());
                    }
                }
            }
        }
        tv_remark.setText(Util.stringVal(infos.getRemark()));
        tv_goods_fzbarcode.setText(infos.getFzbarcode());
        ll_goods_fzbarcode.setVisibility(TextUtils.isEmpty(infos.getFzbarcode()) ? View.GONE : View.VISIBLE);
        tv_custom_field.setText(Util.stringVal(customField1));
        // Cost is shown or hidden by the permission worked out in onCreate.
        ll_goods_cost.setVisibility(showPrice ? View.VISIBLE : View.GONE);
    }

    /**
     * 备注货位
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showDialog(String oldRemark) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口里的内容,编辑框、按钮、textView的 id 要相同
        window.setContentView(R.layout.dialog_positionremark);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button button = (Button) window.findViewById(R.id.btn_ok);
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(oldRemark == null ? "" : oldRemark);
        et_count.setSelection(et_count.length());
        // 通过按钮的id设置点击事件
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String positionremark = et_count.getText().toString().trim();
                // A null oldRemark never equals the trimmed text, so pressing OK then always sends
                // a request, even with an empty field.
                if (!positionremark.equals(oldRemark)) {
                    final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
                    HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
                    map.put("method", "wdgj.pda.update.positionremark");
                    // The warehouse comes from the shown row, so in show-all mode the remark goes
                    // to that row's warehouse; without a row the preference warehouse is used.
                    map.put("WareHouse_ID", mInfo != null ? mInfo.getWarehouseid() : ("" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)));
                    map.put("BarCode", goodsBarcode);
                    map.put("content", positionremark);
                    RequestParams params = HttpUtil.getMapToRequestParams(map);
                    RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Util.hideInput(mContext, et_barcode);
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            int error_code = response.optInt("error_code");
                            if (error_code == -2) {//登录过期
                                // Code 100 makes mHandler repeat the goods query after login, not
                                // this remark update.
                                LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                            } else if (error_code == 0) {
                                // In show-all mode the row in the recycler is updated and redrawn;
                                // otherwise the panel text changes.
                                if (mInfo != null && recyclerView.getVisibility() == View.VISIBLE) {
                                    mInfo.setPositionremark(positionremark);
                                    goodsRecycAdapter.notifyItemChanged(allWarehouseGoodsList.indexOf(mInfo));
                                } else {
                                    tv_goods_positionremark.setText(positionremark);
                                }
                                CustomToast.showToast(mContext, "成功修改货位备注");
                            } else {
                                speak(2);
                                String message = response.optString("error_info");
                                CustomToast.showToast(mContext, message);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();//网络通信失败
                            }
                            speak(2);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();//网络通信失败
                            }
                            speak(2);
                        }
                    });
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                } else {
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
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
     * 商品重量修改
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsUpdateWeight(final String updateWeight) {
        // The progress dialog is created once and reshown for later updates.
        if (!isDestroyed()) {
            if (sendDialog == null) {
                sendDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, true);
            } else {
                sendDialog.show();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.update");
        // The weight is saved for the spec of the shown row.
        map.put("Goods_ID", mInfo.getGoods_id());
        map.put("Spec_ID", mInfo.getSpec_id());
        map.put("weight", updateWeight);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing()) {
                    sendDialog.cancel();
                }
                if (error_code == -2) {
                    // Code 105 has no case in mHandler, so after login nothing is repeated.
                    LoginOutUtil.logout(mContext, mHandler, 105, sendDialog);//登录过期
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "修改成功");
                    // On success the typed value is stored and shown as entered, with "g"
                    // appended; removeZero is applied only when the edit dialog opens again.
                    tv_weight.setText(updateWeight + "g");
                    weight = updateWeight;
                    speak(0);
                } else {
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing()) {
                    sendDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && sendDialog != null && sendDialog.isShowing()) {
                    sendDialog.cancel();
                }
            }
        });
    }

    /**
     * 转义要放在JSON字符串引号之间的内容
     */
    private static String escapeJson(String value) {
        // JSONObject.quote wraps the text in quotes and escapes it; dropping the first and last
        // characters keeps only the escaped body. Example: a"b gives "a\"b", then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * 新增辅助条码
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void addFzBarcode() {
        // Like goodsUpdateWeight, this reuses one progress dialog.
        if (!isDestroyed()) {
            if (addBarcodeDialog == null) {
                addBarcodeDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, true);
            } else {
                addBarcodeDialog.show();
            }
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.assistbarcode.add");
        // Builds the content JSON by hand. Example result:
        // {"goodsid":"12","specid":"34","barcode":"X1","remark":"","unit":"piece"}. The user-typed
        // fields pass through escapeJson so quotes in them do not break the string.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"" + "goodsid" + "\"");   //goodsid
        builder.append(":");
        builder.append("\"");
        builder.append(mInfo.getGoods_id());
        builder.append("\",");
        builder.append("\"" + "specid" + "\"");  //specid
        builder.append(":");
        builder.append("\"");
        builder.append(mInfo.getSpec_id());
        builder.append("\",");
        builder.append("\"" + "barcode" + "\"");  //barcode
        builder.append(":");
        builder.append("\"");
        builder.append(escapeJson(et_fzbarcode.getText().toString()));
        builder.append("\",");
        builder.append("\"" + "remark" + "\"");  //remark
        builder.append(":");
        builder.append("\"");
        builder.append(escapeJson(edt_mark.getText().toString()));
        builder.append("\",");
        builder.append("\"" + "unit" + "\"");  //unit
        builder.append(":");
        builder.append("\"");
        builder.append(escapeJson(tv_unit.getText().toString()) + "\"");
        builder.append("}");
        Logger.d(builder.toString());
        map.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && addBarcodeDialog != null && addBarcodeDialog.isShowing()) {
                    addBarcodeDialog.cancel();
                }
                if (error_code == -2) {
                    // Code 105 again matches no case in mHandler.
                    LoginOutUtil.logout(mContext, mHandler, 105, addBarcodeDialog);//登录过期
                } else if (error_code == 0) {
                    // Success gives only a toast and a sound; the panel's auxiliary barcode text
                    // stays until the next query.
                    CustomToast.showToast(mContext, "新增成功");
                    speak(0);
                } else {
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && addBarcodeDialog != null && addBarcodeDialog.isShowing()) {
                    addBarcodeDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && addBarcodeDialog != null && addBarcodeDialog.isShowing()) {
                    addBarcodeDialog.cancel();
                }
            }
        });
    }

    /**
     * 商品备注
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showGoodsRemarkDialog(String oldRemark) {
        // Uses the position-remark layout with a new title. It sends the goods remark only when
        // the trimmed text differs from oldRemark, and closes without waiting for the reply.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口里的内容,编辑框、按钮、textView的 id 要相同
        window.setContentView(R.layout.dialog_positionremark);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button button = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_title = (TextView) window.findViewById(R.id.title);
        tv_title.setText("修改货品备注");
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(oldRemark == null ? "" : oldRemark);
        et_count.setSelection(et_count.length());
        // 通过按钮的id设置点击事件
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String remark = et_count.getText().toString().trim();
                if (!remark.equals(oldRemark)) {
                    final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
                    HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
                    map.put("method", "wdgj.pda.goods.remark.update");
                    map.put("WareHouse_ID", mInfo != null ? mInfo.getWarehouseid() : ("" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)));
                    // Goods_ID reads mInfo directly, while WareHouse_ID above falls back to the
                    // preference when mInfo is null.
                    map.put("Goods_ID", mInfo.getGoods_id());
                    map.put("content", remark);
                    RequestParams params = HttpUtil.getMapToRequestParams(map);
                    RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Util.hideInput(mContext, et_barcode);
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                            int error_code = response.optInt("error_code");
                            if (error_code == -2) {//登录过期
                                LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                            } else if (error_code == 0) {
                                // On success only the panel text changes.
                                tv_remark.setText(remark);
                                CustomToast.showToast(mContext, "修改成功！");
                            } else {
                                speak(2);
                                String message = response.optString("error_info");
                                CustomToast.showToast(mContext, message);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();//网络通信失败
                            }
                            speak(2);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                                dialog.cancel();//网络通信失败
                            }
                            speak(2);
                        }
                    });
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                } else {
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters this subscriber and clears sticky events so no event waits for a destroyed
        // screen.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
        // Caches are cleared only if a picture was uploaded during this session. Glide requires
        // clearMemory on the main thread and clearDiskCache off it, hence the separate thread.
        if (isUploadPicture) {
            Glide.get(this).clearMemory();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(HPQueryActivity.this).clearDiskCache();
                }
            }).start();
        }
    }

}

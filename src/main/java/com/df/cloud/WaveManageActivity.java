/*
 * Shows the picking waves stored on the server, fetched page by page through the
 * wdgj.com.wellen.query method, under four tabs: all, waiting, picking and finished. Each tab
 * keeps its own cached list and load-more flag so that switching tabs can skip a request. Filters
 * for logistics companies, shops, strategy names, wave types and a scanned barcode are saved in
 * preferences, and getWavesInfo adds them to every query. Tapping a wave starts a chain of server
 * calls: a frozen-order check, then either a check for unfinished waves, a status update, or a
 * van-barcode binding. The chain ends in waveDetail, which clears local scan rows and opens a
 * picking screen. Async callbacks share mutable fields such as waveContent, waveID, Page_No and
 * Trade_Status, so these must be set before each request is sent.
 */
package com.df.cloud;

import android.annotation.TargetApi;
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.adapter.ShopAdapter;
import com.df.cloud.adapter.WaveContentRecycAdapter;
import com.df.cloud.adapter.WaveCreatAdapter;
import com.df.cloud.adapter.WaveSchemaAdapter;
import com.df.cloud.bean.LogisticsInfo;
import com.df.cloud.bean.PicRegister;
import com.df.cloud.bean.PickingGoods;
import com.df.cloud.bean.ShopBean;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.WaveContent;
import com.df.cloud.bean.WaveSchemaBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.RecycleViewDivider;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.ShopSpinerPopWindow;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.XLinearLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * The single onClick serves the tab bar, the overflow menu views and the van-binding dialog
 * buttons. onItemClick is the AdapterView entry point, whose positions are 1-based. onScan belongs
 * to the van barcode field. Load-more and pull-to-refresh both page through getWavesInfo.
 */
public class WaveManageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ScanEditText.OnScanListener, BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Overflow menu. It is inflated on the first call to popUpMyOverflow and reused afterwards, so
     * its visibility rules are worked out only once.
     */
    private PopupWindow mPopupWindow;
    private Context mContext;
    private ImageView iv_all, iv_waitting, iv_picking, iv_picking_over, iv_add, iv_camera;
    private TextView top_btn_right;
    private LinearLayout ll_operator, ll_shop, ll_strategy;
    private SpinerPopWindow mSpinerPopWindow, mStrategyPopWindow;
    private WaveCreatAdapter mAdapter;
    /**
     * Cache for tab type 1 (all, Trade_Status null). The three lists below cache type 2 (waiting,
     * "1"), type 3 (picking, "0") and type 4 (finished, "2"). setPullFlag replaces each one with a
     * snapshot of the adapter data.
     */
    private List<WaveContent> waves = new ArrayList<WaveContent>();
    private List<WaveContent> may_waves = new ArrayList<WaveContent>();
    private List<WaveContent> yet_waves = new ArrayList<WaveContent>();
    private List<WaveContent> over_waves = new ArrayList<WaveContent>();
    /**
     * Page_No is the page sent to the server and is moved by load-more, refresh and error
     * rollback. all_page, may_page, picking_page and over_page seed Page_No when a tab is fetched
     * again. type is the active tab (1..4) and is saved as "Trade_type" when the user backs out.
     */
    private int Page_No = 1, Page_Size = 10, all_page = 1, may_page = 1, picking_page = 1, over_page = 1, type = 1;
    private RecyclerView lv_wave;
    private WaveContentRecycAdapter waveContentAdapter;
    /**
     * waveID, waveNo and wavestatus hold the wave last tapped. Later async callbacks such as
     * bindWave and checkWaveHasFreezedOrder read these fields instead of taking arguments.
     */
    private String waveID;
    private String waveNo;
    private String wavestatus;
    private String code;
    private Dialog thisDialog;
    private ScanEditText et_barcode, et_wavebarcode;
    private RelativeLayout rl_shop;
    private RelativeLayout rl_strategy;
    private LinearLayout ll_wave_barcode_panel;

    private int sound_type;
    private TextView tv_all_num, tv_waitting_num, tv_picking_num, tv_over_num, tv_shop, tv_strategy;
    /**
     * Status filter sent with each wave query. It is null for the all tab, so that the server
     * applies no status filter.
     */
    private String Trade_Status;
    private WaveContent waveContent;
    /**
     * These flags record whether each tab still had load-more enabled, so that a cached tab can be
     * shown again with the same paging state.
     */
    private boolean all_pullFlag, may_pullFlag, picking_pullFlag, over_pullFlag;
    /**
     * Sent as TradeNO. A non-null value narrows the query to the scanned wave or trade barcode.
     * Tab clicks, refresh and initPage set it back to null.
     */
    private String waveBarcode;
    private boolean searchFlag = false;
    private int tradeNum;
    /**
     * When true, the next successful query clears all four caches before applying the new page.
     * initPage sets it, and getWavesInfo resets it after clearing.
     */
    private boolean restartFlag = false;
    /**
     * Main-thread handler that is passed to LoginOutUtil.logout when the server reports error_code
     * -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }

        ;
    };
    private RelativeLayout rl_logistic;
    private ImageView iv_logistic;
    private TextView tv_logstic;
    /**
     * Ids of the checked logistics companies, joined with commas and sent as "id". While it is
     * non-empty, every successful query also clears the tab caches.
     */
    private String logsticId;
    /**
     * Logistics companies loaded once. While this list is empty, a tap on the operator row loads
     * it from the server again instead of opening the popup.
     */
    private List<LogisticsInfo> lInfos = new ArrayList<LogisticsInfo>();
    /**
     * Per-status counts from the last successful query. totalcount is their sum. setIvSelect
     * compares these counts with the cache sizes to decide whether a cached tab is complete.
     */
    private int totalcount, waitsortingcount, sortingcount, dosortingcount;
    /**
     * When true, a waiting wave, or a picking wave with bindstatus "0", must be bound to a van by
     * barcode before its detail screen can open.
     */
    private boolean pickingCarBind;
    /**
     * When true, the next getWavesInfo call only checks whether any picking wave exists, with
     * filters dropped, instead of loading the list. Every exit path of that call resets it.
     */
    private boolean verifyPickingFlag = false;
    /**
     * Enables waiting-wave claiming through the unfinished-wave check (goType 1). For a few
     * hard-coded account names it also forces waves to be taken in list order.
     */
    private boolean picking_limit;
    private Dialog conditionDialog;
    private TextView tv_single_type, tv_more_type, tv_same_type, tv_prepackaged_type;
    /**
     * Scratch value for the four type toggles: the stored flag read before it is inverted.
     */
    private boolean select_type = false;
    private List<WaveSchemaBean> waveSchemaBeanList = new ArrayList<WaveSchemaBean>();
    private WaveSchemaAdapter schemaAdapter;
    private boolean waveStrategySelect;

    private ShopAdapter shopListAdapter;
    /**
     * Shops loaded with one request of up to 1000 rows. The checked state of each ShopBean is the
     * shop selection.
     */
    private List<ShopBean> shopList = new ArrayList<ShopBean>();
    private SwipeRefreshLayout pull_to_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wave_manage);
        mContext = this;
        // Feature switches are read once here, so later preference changes only take effect when
        // the activity is created again.
        pickingCarBind = PreferenceUtils.getPrefBoolean(mContext, "wave_single_car_bind", true);
        picking_limit = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_limit", false);
        waveStrategySelect = PreferenceUtils.getPrefBoolean(mContext, "wave_strategy_to_filter", false);
        initView();
        initTitle();
        initType();
        // logsticId is restored from preferences before the first query so that the saved
        // logistics filter applies at once. A stored "" is kept as "" here and is sent the same
        // way.
        logsticId = PreferenceUtils.getPrefString(mContext, "logistic_id", null);
        tv_strategy.setText(PreferenceUtils.getPrefString(mContext, "wave_strategy_name", ""));
        shopIds = PreferenceUtils.getPrefString(mContext, "wave_shop_id", null);
        // The first load uses the tab restored by initType and the persisted shop and strategy
        // filters. It must run after initView, because it clears et_wavebarcode and feeds the
        // adapter.
        getWavesInfo(null, null);

        Util.setModuleUseNum("波次配货");

        CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));
    }


    /**
     * Restores the last tab saved by onKeyDown and sets the matching status filter. Type 1, or any
     * unknown value, leaves Trade_Status as null, which queries all statuses. An unknown value
     * also leaves every tab indicator hidden.
     */
    private void initType() {
        type = PreferenceUtils.getPrefInt(mContext, "Trade_type", 1);
        iv_all.setVisibility(View.GONE);
        iv_waitting.setVisibility(View.GONE);
        iv_picking.setVisibility(View.GONE);
        iv_picking_over.setVisibility(View.GONE);
        switch (type) {
            case 1:
                iv_all.setVisibility(View.VISIBLE);
                break;
            case 2:
                iv_waitting.setVisibility(View.VISIBLE);
                Trade_Status = "1";
                break;
            case 3:
                iv_picking.setVisibility(View.VISIBLE);
                Trade_Status = "0";
                break;
            case 4:
                iv_picking_over.setVisibility(View.VISIBLE);
                Trade_Status = "2";
                break;
            default:
                break;
        }
    }

    /**
     * Wires the title bar. iv_print is given a "plus" icon, and onClick's iv_print case opens
     * WaveCreatActivity with request code 1. iv_add is hidden.
     */
    private void initTitle() {
        TextView top_back_btn = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        iv_print = (ImageView) findViewById(R.id.iv_print);
        iv_print.setOnClickListener(this);
        iv_add = (ImageView) findViewById(R.id.iv_add);
        iv_add.setOnClickListener(this);
        iv_add.setVisibility(View.GONE);
        top_title.setText("波次配货");
        iv_print.setVisibility(View.VISIBLE);
        iv_print.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_add));
        iv_print.setPadding(13, 13, 13, 13);
        // The back arrow builds a synthetic KEYCODE_BACK event so that onKeyDown runs and the
        // current tab is saved before finish.
        top_back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setText("• • •");
        top_btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
    }

    /**
     * Binds views and listeners and sets up the wave RecyclerView. The four tab rows, the three
     * search buttons and the three delete buttons all go through the activity's onClick.
     */
    private void initView() {
        lv_wave = (RecyclerView) findViewById(R.id.lv_wave);
        findViewById(R.id.ll_all).setOnClickListener(this);
        findViewById(R.id.ll_waitting).setOnClickListener(this);
        findViewById(R.id.ll_picking).setOnClickListener(this);
        findViewById(R.id.ll_picking_over).setOnClickListener(this);
        et_wavebarcode = (ScanEditText) findViewById(R.id.et_wavebarcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        iv_all = (ImageView) findViewById(R.id.iv_all);
        iv_waitting = (ImageView) findViewById(R.id.iv_waitting);
        iv_picking = (ImageView) findViewById(R.id.iv_picking);
        iv_picking_over = (ImageView) findViewById(R.id.iv_picking_over);
        iv_logistic = (ImageView) findViewById(R.id.iv_logistic_search);
        ll_wave_barcode_panel = (LinearLayout) findViewById(R.id.ll_wave_barcode_panel);
        rl_logistic = (RelativeLayout) findViewById(R.id.rl_logistic);
        ll_operator = (LinearLayout) findViewById(R.id.ll_operator);
        rl_shop = (RelativeLayout) findViewById(R.id.rl_shop);
        ll_shop = (LinearLayout) findViewById(R.id.ll_shop);
        rl_strategy = (RelativeLayout) findViewById(R.id.rl_strategy);
        ll_strategy = (LinearLayout) findViewById(R.id.ll_strategy);
        // Both adapters are created before any data arrives. The logistics adapter shares the
        // lInfos list, and load-more is disabled for shops because getShop fetches them in one
        // request.
        mAdapter = new WaveCreatAdapter(mContext, lInfos);
        shopListAdapter = new ShopAdapter(shopList);
        shopListAdapter.setEnableLoadMore(false);
        tv_logstic = (TextView) findViewById(R.id.tv_operator);
        tv_all_num = (TextView) findViewById(R.id.tv_all_num);
        tv_waitting_num = (TextView) findViewById(R.id.tv_waitting_num);
        tv_picking_num = (TextView) findViewById(R.id.tv_picking_num);
        tv_over_num = (TextView) findViewById(R.id.tv_over_num);
        pull_to_refresh = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_strategy = (TextView) findViewById(R.id.tv_strategy);

        findViewById(R.id.iv_shop_search).setOnClickListener(this);
        findViewById(R.id.iv_strategy_search).setOnClickListener(this);
        findViewById(R.id.iv_logstic_del).setOnClickListener(this);
        findViewById(R.id.iv_shop_del).setOnClickListener(this);
        findViewById(R.id.iv_strategy_del).setOnClickListener(this);

        iv_logistic.setOnClickListener(this);
        // The camera button and a scan both trigger a barcode search from page 1. An empty field
        // is ignored. getWavesInfo clears the field right away, but the value has already been
        // copied into waveBarcode.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waveBarcode = et_wavebarcode.getText().toString();
                if (!TextUtils.isEmpty(waveBarcode)) {
                    Page_No = 1;
                    getWavesInfo(null, null);
                }
            }
        });
        et_wavebarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                waveBarcode = et_wavebarcode.getText().toString();
                if (!TextUtils.isEmpty(waveBarcode)) {
                    Page_No = 1;
                    getWavesInfo(null, null);
                }
                return false;
            }
        });
        // Logistics, shop and strategy rows load lazily. With no data the fetch method is called,
        // and its success handler opens the popup. With cached data the popup opens at once.
        ll_operator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lInfos == null || lInfos.size() == 0) {
                    getLogisticInfo();
                } else {
                    showSpinWindow();
                }
            }
        });

        ll_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shopList != null && shopList.size() != 0) {
                    showShopSpinWindow();
                } else {
                    getShop();
                }
            }
        });

        ll_strategy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (waveSchemaBeanList != null && waveSchemaBeanList.size() != 0) {
                    showSchemaSpinWindow();
                } else {
                    getWaveSchema();
                }
            }
        });

        // One adapter serves all four tabs. setNewData swaps in a tab's list, and
        // setOnLoadMoreListener ties load-more scrolling on lv_wave to onLoadMoreRequested.
        waveContentAdapter = new WaveContentRecycAdapter(waves);
        lv_wave.setLayoutManager(new XLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        waveContentAdapter.openLoadAnimation();
        waveContentAdapter.setOnLoadMoreListener(this, lv_wave);
        pull_to_refresh.setOnRefreshListener(this);
        // Adds a 5-unit gray divider between wave rows.
        lv_wave.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.HORIZONTAL, 5, getResources().getColor(R.color.gray_f5)));
        lv_wave.setAdapter(waveContentAdapter);
        waveContentAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // RecyclerView positions are zero-based, so the first wave is position 0. This differs
                // from the AdapterView path below, where the first wave is position 1.
                if (waveContentAdapter.getData().size() == 0 || position >= waveContentAdapter.getData().size()) {
                    return;
                }
                // Stores the tapped wave in the shared fields that later callbacks read.
                waveContent = waveContentAdapter.getData().get(position);
                waveID = waveContent.getWellenid();
                waveNo = waveContent.getWellenno();
                wavestatus = waveContent.getWavestatus();
                // Integer.parseInt throws NumberFormatException if tradenum is missing or not
                // numeric. tradeNum is only passed on to WaveSinglePickingActivity.
                tradeNum = Integer.parseInt(waveContent.getTradenum());
                System.out.print(waveContent.toString());
                // A waiting wave under picking_limit goes through goType 1. That path runs a
                // status-"0" query to make sure no picking wave is unfinished before this one is
                // claimed.
                if (picking_limit && waveContent.getWavestatus().equals("1")) {
                    // For the listed account names, only the first row (position 0) may be
                    // claimed. Any other waiting row is refused with an "in order" message.
                    if (position != 0 && (PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_a") || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_b") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_c") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_d"))) {
                        CustomToast.showToast(mContext, "请按顺序领取波次！");
                        speak(2);
                        return;
                    }
                    checkWaveHasFreezedOrder(1);
                    return;
                }
                // Routing. Without van binding, waiting waves go through goType 2, which updates
                // the status server-side, and all other waves open directly. With binding, waiting
                // waves or picking waves with bindstatus "0" go through goType 3, which asks for a
                // van barcode.
                if (!pickingCarBind) {
                    if (waveContent.getWavestatus().equals("1")) {
                        checkWaveHasFreezedOrder(2);
                    } else
                        waveDetail(waveID, waveNo);
                } else {
                    if (waveContent.getWavestatus().equals("1") || (waveContent.getWavestatus().equals("0") && waveContent.getBindstatus().equals("0")))
                        checkWaveHasFreezedOrder(3);
                    else
                        waveDetail(waveID, waveNo);
                }
            }
        });
        // The barcode panel starts visible when the persisted search flag is on. The exception is
        // when picking_limit is set and the account is the first hard-coded name, for which
        // ll_sort is also hidden in the menu.
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_search_by_barcode", false)) {
            if (!picking_limit || !(PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a"))) {
                ll_wave_barcode_panel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 物流公司弹框
     */
    @TargetApi(17)
    private void showSpinWindow() {
        // A new popup is created on each open, but it shares mAdapter and lInfos, so checked marks
        // (listtype "1") carry over between opens.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        mSpinerPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Rebuilds the id filter from the checked entries when the popup closes. For
                // example, ids 5 and 9 checked give "5,9,", which is trimmed at the last comma to
                // "5,9". With nothing checked, logsticId becomes null.
                StringBuilder logisId = new StringBuilder();
                for (LogisticsInfo log : lInfos) {
                    if (log.getListtype().equals("1")) {
                        logisId.append(log.getLogistic_id() + ",");
                    }
                }

                if (!TextUtils.isEmpty(logisId.toString())) {
                    logsticId = logisId.toString().substring(0, logisId.toString().lastIndexOf(","));
                } else {
                    logsticId = null;
                }
                // The display text and the ids are saved separately. tv_car later restores only
                // the text, while logsticId is read back in onCreate.
                PreferenceUtils.setPrefString(mContext, "logistic_company", tv_logstic.getText().toString());
                PreferenceUtils.setPrefString(mContext, "logistic_id", logsticId);
            }
        });
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles listtype between "1" and "0", flips the check icon on that row, and adds
                // the name to or removes it from the comma-separated text in tv_logstic.
                LogisticsInfo logisticsInfo = lInfos.get(position);
                ImageView iv_choose = (ImageView) view.findViewById(R.id.iv_choose);
                String selectedNames = tv_logstic.getText().toString();
                if (logisticsInfo.getListtype().equals("1")) {
                    iv_choose.setVisibility(View.INVISIBLE);
                    logisticsInfo.setListtype("0");
                    tv_logstic.setText(Util.arrayRemoveElemenToStr(selectedNames.split(","), logisticsInfo.getLogistic_name()));

                } else {
                    iv_choose.setVisibility(View.VISIBLE);
                    logisticsInfo.setListtype("1");
                    tv_logstic.setText(TextUtils.isEmpty(selectedNames) ? logisticsInfo.getLogistic_name() : (selectedNames + "," + logisticsInfo.getLogistic_name()));
                }
            }
        });
        // Sets type 4 on the shared logistics adapter before binding the list.
        mSpinerPopWindow.setAdapter(mAdapter);
        mAdapter.setType(4);
        mAdapter.setList(lInfos);
        mSpinerPopWindow.setWidth(ll_operator.getWidth());
        // isDestroyed exists from API 17 onward, which is why these methods carry @TargetApi(17).
        // Showing a popup on a destroyed activity would fail.
        if (!isDestroyed()) {
            // On API 24 and above, the popup height is set to the space below the row. For
            // example, a screen of 1920 px with the row bottom at 400 gives 1520. The vertical
            // offset is the height of the title button plus the count label. Older versions use a
            // plain dropdown.
            if (Build.VERSION.SDK_INT >= 24) {
                Rect visibleFrame = new Rect();
                ll_operator.getGlobalVisibleRect(visibleFrame);
                int screenHeight = ll_operator.getResources().getDisplayMetrics().heightPixels;
                int browserHeight = screenHeight - visibleFrame.bottom;
                mSpinerPopWindow.setHeight(browserHeight);
                int height = top_btn_right.getHeight() + tv_all_num.getHeight();
                mSpinerPopWindow.showAsDropDown(ll_operator, 0, height);
            } else {
                mSpinerPopWindow.showAsDropDown(ll_operator);
            }
        }
    }

    /**
     * 店铺弹框
     */
    @TargetApi(17)
    private void showShopSpinWindow() {
        // The shop popup is created once and keeps its adapter. The item and dismiss listeners are
        // attached again on every open.
        if (shopSpinerPopWindow == null) {
            shopSpinerPopWindow = new ShopSpinerPopWindow(mContext);
            shopSpinerPopWindow.setAdapter(shopListAdapter);
        }
        // Toggles the shop's checked state, redraws that row, and adds the name to or removes it
        // from the comma-separated text in tv_shop.
        shopListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ShopBean shopBean = shopListAdapter.getData().get(position);
                shopBean.setChecked(!shopBean.isChecked());
                shopListAdapter.notifyItemChanged(position);
                String selectedNames = tv_shop.getText().toString();
                if (shopBean.isChecked()) {
                    tv_shop.setText(TextUtils.isEmpty(selectedNames) ? shopBean.getShopName() : (selectedNames + "," + shopBean.getShopName()));
                } else {
                    tv_shop.setText(Util.arrayRemoveElemenToStr(selectedNames.split(","), shopBean.getShopName()));
                }
            }
        });
        // On close, shopIds is rebuilt from the checked beans and saved together with the
        // displayed names. The query only picks this up when a search button is pressed.
        shopSpinerPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                getAllShopName();
                PreferenceUtils.setPrefString(mContext, "wave_shop_id", shopIds);
                PreferenceUtils.setPrefString(mContext, "wave_shop_name", tv_shop.getText().toString());
            }
        });
        shopSpinerPopWindow.setWidth(ll_shop.getWidth());
        if (!isDestroyed()) {
            if (Build.VERSION.SDK_INT >= 24) {
                Rect visibleFrame = new Rect();
                ll_shop.getGlobalVisibleRect(visibleFrame);
                int screenHeight = ll_shop.getResources().getDisplayMetrics().heightPixels;
                int browserHeight = screenHeight - visibleFrame.bottom;
                shopSpinerPopWindow.setHeight(browserHeight);
                int height = top_btn_right.getHeight() + tv_all_num.getHeight();
                shopSpinerPopWindow.showAsDropDown(ll_shop, 0, height);
            } else {
                shopSpinerPopWindow.showAsDropDown(ll_shop);
            }
        }
    }

    /**
     * Comma-joined ids of the checked shops, sent as ShopID. It is null after deletion and ""
     * after getAllShopName finds nothing checked.
     */
    private String shopIds;

    /**
     * 获取到已选择的店铺名及id
     */
    private String getAllShopName() {

        // Joins the checked shops in list order. For example, shops A (id 3) and B (id 7) checked
        // give "A,B" and sets shopIds to "3,7". With none checked, both are "".
        StringBuilder shopName = new StringBuilder();
        StringBuilder shopId = new StringBuilder();
        List<ShopBean> list = shopListAdapter.getData();
        for (ShopBean ShopBean : list) {
            if (ShopBean.isChecked()) {
                if (TextUtils.isEmpty(shopName.toString())) {
                    shopName.append(ShopBean.getShopName());
                    shopId.append(ShopBean.getShopID());
                } else {
                    shopName.append(",");
                    shopName.append(ShopBean.getShopName());
                    shopId.append(",");
                    shopId.append(ShopBean.getShopID());
                }
            }
        }
        // The side effect on shopIds is what the dismiss listener relies on.
        shopIds = shopId.toString();
        return shopName.toString();
    }

    /**
     * Created lazily by showShopSpinWindow and reused. getShop checks isShowing on it to avoid
     * opening a second popup.
     */
    private ShopSpinerPopWindow shopSpinerPopWindow;

    /**
     * 预设策略弹框
     */
    @TargetApi(17)
    private void showSchemaSpinWindow() {
        // The strategy selection is kept only as names in tv_strategy and the "wave_strategy_name"
        // preference. getWavesInfo sends that text as reservedword.
        mStrategyPopWindow = new SpinerPopWindow(mContext);
        if (schemaAdapter == null) {
            schemaAdapter = new WaveSchemaAdapter(mContext, waveSchemaBeanList);
        }
        // Toggles the checked state of the schema, refreshes the list, and updates the
        // comma-separated names in tv_strategy.
        mStrategyPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WaveSchemaBean waveSchemaBean = waveSchemaBeanList.get(position);
                waveSchemaBean.setChecked(!waveSchemaBean.isChecked());
                schemaAdapter.notifyDataSetChanged();
                String selectedNames = tv_strategy.getText().toString();
                if (waveSchemaBean.isChecked()) {
                    tv_strategy.setText(TextUtils.isEmpty(selectedNames) ? waveSchemaBean.getWaveschemaname() : (selectedNames + "," + waveSchemaBean.getWaveschemaname()));
                } else {
                    tv_strategy.setText(Util.arrayRemoveElemenToStr(selectedNames.split(","), waveSchemaBean.getWaveschemaname()));
                }
            }
        });
        // Only the names are persisted on close. No query runs until iv_strategy_search is
        // pressed.
        mStrategyPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                PreferenceUtils.setPrefString(mContext, "wave_strategy_name", tv_strategy.getText().toString());
            }
        });
        schemaAdapter.setList(waveSchemaBeanList);
        mStrategyPopWindow.setAdapter(schemaAdapter);
        mStrategyPopWindow.setWidth(ll_strategy.getWidth());
        // Unlike the other two popups, this one always uses a plain dropdown, with no height
        // adjustment for API 24.
        if (!isDestroyed()) {
            mStrategyPopWindow.showAsDropDown(ll_strategy);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private ImageView iv_print;


    /**
     * 创建弹出式菜单
     */
    private void popUpMyOverflow() {
        // The vertical position is the status-bar height (the top of the visible frame) plus the
        // height of the title button, so the menu opens just under the title bar at the right
        // edge.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int order_y = statusBarHeight + top_btn_right.getHeight();
        // The views inside are configured only when the menu is first built. Preference-driven
        // visibility is therefore fixed for the life of the activity.
        if (mPopupWindow == null) {
            View customView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            // focusable is true, and with a background drawable set, touches outside the menu
            // dismiss it.
            mPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            customView.findViewById(R.id.ll_sort).setOnClickListener(this);
            customView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            TextView tv_sort = (TextView) customView.findViewById(R.id.tv_sort);
            ImageView iv_sort = (ImageView) customView.findViewById(R.id.iv_sort);
            TextView tv_car = (TextView) customView.findViewById(R.id.tv_car);
            tv_sort.setText("搜索");
            tv_car.setText("按物流筛选");
            iv_sort.setImageDrawable(getResources().getDrawable(R.drawable.icon_main_search));
            TextView tv_finish_replenishment = (TextView) customView.findViewById(R.id.tv_finish_replenishment);
            TextView tv_strategy_filter = (TextView) customView.findViewById(R.id.tv_strategy_filter);
            // 背景色
            customView.setBackgroundColor(getResources().getColor(R.color.LightBlue));
            tv_finish_replenishment.setText("其余条件筛选");
            tv_finish_replenishment.setOnClickListener(this);
            tv_finish_replenishment.setVisibility(View.VISIBLE);
            tv_car.setOnClickListener(this);
            tv_strategy_filter.setOnClickListener(this);
            customView.findViewById(R.id.tv_shop).setVisibility(View.VISIBLE);
            customView.findViewById(R.id.tv_shop).setOnClickListener(this);
            // Hides barcode search for the first hard-coded account name when picking_limit is on,
            // which matches the panel rule in initView.
            if (picking_limit && PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a"))
                customView.findViewById(R.id.ll_sort).setVisibility(View.GONE);
            // Each preference below can only hide entries. tv_strategy_filter is shown only when
            // "wave_strategy_to_filter" is on.
            if (PreferenceUtils.getPrefBoolean(MyApplication.context, "PDAWaveHidden_LogisticName", false)) {
                customView.findViewById(R.id.ll_picking_car).setVisibility(View.GONE);
            }

            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_f")) {
                tv_finish_replenishment.setVisibility(View.GONE);
                customView.findViewById(R.id.tv_shop).setVisibility(View.GONE);
                customView.findViewById(R.id.ll_picking_car).setVisibility(View.GONE);
            }

            if (PreferenceUtils.getPrefBoolean(MyApplication.context, "PDAWaveHidden_WaveTypeDesc", false)) {
                tv_finish_replenishment.setVisibility(View.GONE);
            }
            if (PreferenceUtils.getPrefBoolean(mContext, "wave_strategy_to_filter", false)) {
                customView.findViewById(R.id.tv_strategy_filter).setVisibility(View.VISIBLE);
            }
        }
        // Anchored to the top-right of the window.
        mPopupWindow.showAtLocation(top_btn_right, Gravity.TOP | Gravity.RIGHT, 0, order_y);
    }


    /**
     * 获取物流信息
     */
    @TargetApi(17)
    private void getLogisticInfo() {
        // Loads the logistics company list. On success it keeps the entries that are not blocked
        // and opens the selection popup.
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
                // Each handler in this file reads error_code the same way: -2 logs the user out, 0
                // is success, and any other value shows error_info.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 您的账号已在其它设备
                    // 登录
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String lInfo = response.optString("logistic_list");
                    // Entries are appended to lInfos. This runs only when lInfos is empty, or
                    // after iv_logstic_del clears it, so entries are not duplicated.
                    List<LogisticsInfo> lists = JSON.parseArray(lInfo, LogisticsInfo.class);
                    if (lists != null && lists.size() > 0) {
                        for (LogisticsInfo info : lists) {
                            if (info.getbBlockUp().equals("False")) {//只显示未被屏蔽的物流
                                lInfos.add(info);
                            }
                        }
                        // Opens the popup only when the response held at least one entry. When
                        // every entry was blocked, an empty popup opens.
                        showSpinWindow();
                    } else {
                        CustomToast.showToast(mContext, "暂无数据");
                    }
                } else {
                    speak(2);
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, header, t, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
            }
        });
    }


    /**
     * 获取店铺
     */
    @TargetApi(17)
    private void getShop() {
        // Loads all shops in one request (page 1, size 1000). The stored shopIds are then marked
        // as checked before the popup opens.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.shoplist.get");
        map.put("Page_No", "1");
        map.put("Page_Size", "1000");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 您的账号已在其它设备
                    // 登录
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String shopListJson = response.optString("shopinfos");

                    List<ShopBean> lists = JSON.parseArray(shopListJson, ShopBean.class);
                    StringBuilder shopName = new StringBuilder();

                    if (lists != null && lists.size() > 0) {
                        // Marks saved shops as checked. For example, a saved value of "3,7" checks
                        // the beans with ids 3 and 7 and shows their names. A saved id that is no
                        // longer returned is simply not shown, and shopIds keeps it until the next
                        // dismiss.
                        if (!TextUtils.isEmpty(shopIds)) {
                            String[] shopIdClips = shopIds.split(",");
                            for (String id : shopIdClips) {
                                for (ShopBean bean : lists) {
                                    if (id.equals(bean.getShopID())) {
                                        bean.setChecked(true);
                                        if (TextUtils.isEmpty(shopName.toString())) {
                                            shopName.append(bean.getShopName());
                                        } else {
                                            shopName.append(",");
                                            shopName.append(bean.getShopName());
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // The list field is replaced and the adapter is given the new list, so the
                        // selection state lives in the new beans.
                        tv_shop.setText(shopName.toString());
                        shopList = lists;
                        shopListAdapter.setNewData(shopList);
                        shopListAdapter.loadMoreEnd();
                        // Avoids opening a second copy when the popup is already up.
                        if (shopSpinerPopWindow == null || !shopSpinerPopWindow.isShowing())
                            showShopSpinWindow();
                    } else {
                        CustomToast.showToast(mContext, "不存在可用的店铺！");
                        speak(2);
                    }
                } else {
                    // Server errors and network failures call loadMoreEnd on the shop adapter,
                    // whose own load-more is disabled.
                    speak(2);
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    shopListAdapter.loadMoreEnd();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
                shopListAdapter.loadMoreEnd();
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, header, t, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
                shopListAdapter.loadMoreEnd();
            }
        });
    }

    /**
     * 获取预设策略 wdgj.pda.waveschemalist.get
     */
    @TargetApi(17)
    private void getWaveSchema() {

        // Loads the wave strategy schemas and checks them against the names saved locally before
        // opening the popup.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.waveschemalist.get");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 您的账号已在其它设备
                    // 登录
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String schemaListJson = response.optString("waveschemalist");
                    List<WaveSchemaBean> lists = JSON.parseArray(schemaListJson, WaveSchemaBean.class);
                    if (lists != null && lists.size() > 0) {
                        String localText = PreferenceUtils.getPrefString(mContext, "wave_strategy_name", "");
                        StringBuilder strTempExist = new StringBuilder();
                        StringBuilder strTempMissing = new StringBuilder();
                        // Each saved name is looked up by exact match. For example, a saved value
                        // of "S1,S2" with only S1 on the server checks S1, shows "S1", and warns
                        // that S2 is gone. The preference keeps "S1,S2" until the popup is
                        // dismissed.
                        if (!TextUtils.isEmpty(localText)) {//原先有选中的策略
                            String[] arr = localText.split(",");
                            for (String str : arr) {
                                boolean have = false;
                                for (WaveSchemaBean bean : lists) {
                                    if (bean.getWaveschemaname().equals(str)) {
                                        bean.setChecked(true);
                                        have = true;
                                        if (TextUtils.isEmpty(strTempExist.toString())) {
                                            strTempExist.append(str);
                                        } else {
                                            strTempExist.append(",");
                                            strTempExist.append(str);
                                        }
                                        break;
                                    }
                                }
                                if (!have) {//原选择的策略已删除
                                    if (TextUtils.isEmpty(strTempMissing.toString())) {
                                        strTempMissing.append(str);
                                    } else {
                                        strTempMissing.append(",");
                                        strTempMissing.append(str);
                                    }
                                }
                            }


                        }
                        if (!TextUtils.isEmpty(strTempMissing.toString())) {
                            CustomToast.showToast(mContext, strTempMissing.toString() + "等策略已不存在，从已选择的策略中删除！");
                        }
                        // The visible filter text is narrowed to the schemas that still exist, so
                        // the next query only sends names the server knows.
                        tv_strategy.setText(strTempExist.toString());
                        waveSchemaBeanList = lists;
                        if (shopSpinerPopWindow == null || !shopSpinerPopWindow.isShowing())
                            showSchemaSpinWindow();
                    } else {
                        CustomToast.showToast(mContext, "已加载全部");
                    }
                } else {
                    speak(2);
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, header, t, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
            }
        });
    }

    /**
     * Any return from a started activity, whatever the request or result code, resets to page 1 of
     * the all tab and reloads. Because restartFlag is set, all caches are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        initPage();
        getWavesInfo(null, null);
    }

    /**
     * Resets paging and filters for the all tab and shows its indicator. It does not touch the
     * logistics, shop or strategy filters. restartFlag makes the next successful query clear the
     * caches.
     */
    private void initPage() {
        waveBarcode = null;
        restartFlag = true;
        all_page = 1;
        may_page = 1;
        picking_page = 1;
        over_page = 1;
        Page_No = 1;
        Trade_Status = null;
        type = 1;
        iv_all.setVisibility(View.VISIBLE);
        iv_waitting.setVisibility(View.GONE);
        iv_picking.setVisibility(View.GONE);
        iv_picking_over.setVisibility(View.GONE);
    }

    /**
     * Empties all four caches. While the adapter is still showing one of these lists,
     * notifyDataSetChanged redraws it as empty.
     */
    private void initializeList() {
        waves.clear();
        may_waves.clear();
        yet_waves.clear();
        over_waves.clear();
        waveContentAdapter.notifyDataSetChanged();
    }

    /**
     * Tab rows clear the barcode search before switching. Menu entries dismiss the menu and show
     * one filter panel while hiding the others.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_all:
                waveBarcode = null;
                setIvSelect(R.id.ll_all);
                break;
            case R.id.ll_waitting:
                waveBarcode = null;
                setIvSelect(R.id.ll_waitting);

                break;
            case R.id.ll_picking:
                waveBarcode = null;
                setIvSelect(R.id.ll_picking);

                break;

            case R.id.ll_picking_over:
                waveBarcode = null;
                setIvSelect(R.id.ll_picking_over);
                break;
            // Opens the dialog of wave-type toggles.
            case R.id.tv_finish_replenishment:
                mPopupWindow.dismiss();
                showWaveConditionSelectDialog();
                break;
            // The logistics, shop, strategy and barcode panels are mutually exclusive. Opening one
            // hides the rest, and tapping the same menu entry again hides it.
            case R.id.tv_car:
                mPopupWindow.dismiss();
                ll_wave_barcode_panel.setVisibility(View.GONE);
                rl_shop.setVisibility(View.GONE);
                rl_strategy.setVisibility(View.GONE);
                if (rl_logistic.isShown()) {
                    rl_logistic.setVisibility(View.GONE);
                } else {
                    rl_logistic.setVisibility(View.VISIBLE);
                    // Only the saved text is restored here. lInfos keeps its own checked marks for
                    // the popup.
                    tv_logstic.setText(PreferenceUtils.getPrefString(mContext, "logistic_company", ""));
                }
                break;
            case R.id.tv_shop:
                mPopupWindow.dismiss();
                rl_logistic.setVisibility(View.GONE);
                rl_strategy.setVisibility(View.GONE);
                ll_wave_barcode_panel.setVisibility(View.GONE);
                if (rl_shop.isShown()) {
                    rl_shop.setVisibility(View.GONE);
                } else {
                    rl_shop.setVisibility(View.VISIBLE);
                    tv_shop.setText(PreferenceUtils.getPrefString(mContext, "wave_shop_name", ""));
                }
                break;
            case R.id.tv_strategy_filter:
                mPopupWindow.dismiss();
                rl_shop.setVisibility(View.GONE);
                rl_logistic.setVisibility(View.GONE);
                ll_wave_barcode_panel.setVisibility(View.GONE);
                if (rl_strategy.isShown()) {
                    rl_strategy.setVisibility(View.GONE);
                } else {
                    rl_strategy.setVisibility(View.VISIBLE);
                }
                break;
            // Each search button restarts all tabs at page 1 and queries the current tab with the
            // current filters, then hides its panel.
            case R.id.iv_logistic_search:
                Page_No = 1;
                all_page = 1;
                may_page = 1;
                picking_page = 1;
                over_page = 1;
                searchFlag = false;
                getWavesInfo(null, null);
                rl_logistic.setVisibility(View.GONE);
                break;
            case R.id.iv_shop_search:
                Page_No = 1;
                all_page = 1;
                may_page = 1;
                picking_page = 1;
                over_page = 1;
                searchFlag = false;
                getWavesInfo(null, null);
                rl_shop.setVisibility(View.GONE);
                break;
            case R.id.iv_strategy_search:
                Page_No = 1;
                all_page = 1;
                may_page = 1;
                picking_page = 1;
                over_page = 1;
                searchFlag = false;
                getWavesInfo(null, null);
                rl_strategy.setVisibility(View.GONE);
                break;
            // Clears the logistics filter everywhere. Emptying lInfos makes the next tap reload
            // from the server. No query runs until a search is pressed.
            case R.id.iv_logstic_del:
                tv_logstic.setText("");
                PreferenceUtils.setPrefString(mContext, "logistic_company", "");
                PreferenceUtils.setPrefString(mContext, "logistic_id", "");
                logsticId = null;
                lInfos.clear();
                CustomToast.showToast(mContext, "已清除！");
                speak(0);

                break;
            // Clears the shop filter and the cached list, so the next tap calls getShop again.
            // Beans already held by the adapter keep their checked state.
            case R.id.iv_shop_del:
                tv_shop.setText("");
                PreferenceUtils.setPrefString(mContext, "wave_shop_id", "");
                PreferenceUtils.setPrefString(mContext, "wave_shop_name", "");
                shopIds = null;
                shopList.clear();
                CustomToast.showToast(mContext, "已清除！");
                speak(0);
                break;
            // Clears the strategy text and preference and empties the list, so the next tap
            // reloads the schemas.
            case R.id.iv_strategy_del:
                tv_strategy.setText("");
                PreferenceUtils.setPrefString(mContext, "wave_strategy_name", "");
                waveSchemaBeanList.clear();
                CustomToast.showToast(mContext, "已清除！");
                speak(0);
                break;
            // iv_print carries the add icon. WaveCreatActivity is started with request code 1, and
            // its return triggers the reload in onActivityResult.
            case R.id.iv_print://添加波次
                startActivityForResult(new Intent(this, WaveCreatActivity.class), 1);
                break;
            // Toggles the barcode panel and shows the all indicator without changing type or
            // Trade_Status.
            case R.id.iv_search:
                searchFlag = true;
                iv_all.setVisibility(View.VISIBLE);
                iv_waitting.setVisibility(View.GONE);
                iv_picking.setVisibility(View.GONE);
                iv_picking_over.setVisibility(View.GONE);
                et_wavebarcode.requestFocus();
                if (ll_wave_barcode_panel.isShown()) {
                    ll_wave_barcode_panel.setVisibility(View.GONE);
                } else {
                    ll_wave_barcode_panel.setVisibility(View.VISIBLE);
                }
                rl_logistic.setVisibility(View.GONE);
                break;

            // Toggles the barcode panel from the menu and saves the choice, so initView shows it
            // again on the next launch.
            case R.id.ll_sort:
                searchFlag = true;
                et_wavebarcode.requestFocus();
                if (ll_wave_barcode_panel.isShown()) {
                    ll_wave_barcode_panel.setVisibility(View.GONE);
                    PreferenceUtils.setPrefBoolean(mContext, "wave_search_by_barcode", false);
                } else {
                    ll_wave_barcode_panel.setVisibility(View.VISIBLE);
                    PreferenceUtils.setPrefBoolean(mContext, "wave_search_by_barcode", true);
                }
                rl_logistic.setVisibility(View.GONE);
                mPopupWindow.dismiss();
                break;

            case R.id.tv_cancle:
                thisDialog.cancel();
                break;
            // Van dialog confirm. With no selected wave nothing happens. An empty barcode shows a
            // message and keeps the dialog open. Otherwise bindWave runs with an empty OrderType.
            case R.id.tv_sure:
                code = et_barcode.getText().toString();
                if (!TextUtils.isEmpty(waveID)) {
                    if (TextUtils.isEmpty(code)) {
                        CustomToast.showToast(mContext, "货车条码不能为空");
                        return;
                    } else {
                        bindWave(code, "");
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Switches tabs. A tab's cache is reused only when it is non-empty and its size equals the
     * server count for that status. In every other case the tab is fetched again from its saved
     * page.
     */
    private void setIvSelect(int flag) {
        searchFlag = false;
        iv_all.setVisibility(View.GONE);
        iv_waitting.setVisibility(View.GONE);
        iv_picking.setVisibility(View.GONE);
        iv_picking_over.setVisibility(View.GONE);
        // The barcode panel is hidden because tab switches drop the barcode filter.
        ll_wave_barcode_panel.setVisibility(View.GONE);
        switch (flag) {
            case R.id.ll_all:
                type = 1;
                iv_all.setVisibility(View.VISIBLE);
                Page_No = all_page;
                waveBarcode = null;
                Trade_Status = null;
                // Example: totalcount is 30 while waves holds 30, so the cache is shown with no
                // request. If waves holds 20, the tab is fetched again.
                if (waves.size() == 0 || totalcount != waves.size()) {
                    getWavesInfo(null, null);
                } else {
                    speak(0);
                    waveContentAdapter.setNewData(waves);
                    waveContentAdapter.setEnableLoadMore(all_pullFlag);
                    // Derives the page already consumed with integer division. For example, 25
                    // cached rows give 25/10 = 2, so the next load-more asks for page 3. Fewer
                    // than 10 rows give 1.
                    Page_No = Math.max(1, waves.size() / Page_Size);
                }

                break;
            case R.id.ll_waitting:
                type = 2;
                iv_waitting.setVisibility(View.VISIBLE);
                Page_No = may_page;
                Trade_Status = "1";
                // Same rule for the waiting tab, compared with waitsortingcount. Trade_Status "1"
                // is set first so that a fetch filters correctly.
                if (may_waves.size() == 0 || waitsortingcount != may_waves.size()) {
                    getWavesInfo(null, null);
                } else {
                    speak(0);
                    waveContentAdapter.setNewData(may_waves);
                    waveContentAdapter.setEnableLoadMore(may_pullFlag);
                    Page_No = Math.max(1, may_waves.size() / Page_Size);
                }
                break;
            // Picking tab, compared with sortingcount and filtered with Trade_Status "0".
            case R.id.ll_picking:
                type = 3;
                iv_picking.setVisibility(View.VISIBLE);
                Page_No = picking_page;
                Trade_Status = "0";
                if (yet_waves.size() == 0 || sortingcount != yet_waves.size()) {
                    getWavesInfo(null, null);
                } else {
                    speak(0);
                    waveContentAdapter.setNewData(yet_waves);
                    waveContentAdapter.setEnableLoadMore(picking_pullFlag);
                    Page_No = Math.max(1, yet_waves.size() / Page_Size);
                }
                break;

            // Finished tab, compared with dosortingcount and filtered with Trade_Status "2".
            case R.id.ll_picking_over:
                type = 4;
                iv_picking_over.setVisibility(View.VISIBLE);
                Page_No = over_page;
                Trade_Status = "2";
                if (over_waves.size() == 0 || dosortingcount != over_waves.size()) {
                    getWavesInfo(null, null);
                } else {
                    speak(0);
                    waveContentAdapter.setNewData(over_waves);
                    waveContentAdapter.setEnableLoadMore(over_pullFlag);
                    Page_No = Math.max(1, over_waves.size() / Page_Size);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取所有波次
     */
    @TargetApi(17)
    private void getWavesInfo(final String waveID, final String waveNo) {
        // Builds and posts the wave query from the shared state (Page_No, Trade_Status,
        // waveBarcode and the filters). The waveID and waveNo parameters hide the fields and are
        // only used when verifyPickingFlag routes the result.
        et_wavebarcode.setText("");
        // A loading dialog is shown for every page, load-more and refresh included. Each callback
        // closes it.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.wellen.query");
        map.put("TradeNO", waveBarcode);
        map.put("Page_No", String.valueOf(Page_No));
        map.put("Page_Size", String.valueOf(Page_Size));
        map.put("Trade_Status", Trade_Status);
        // In verify mode the logistics, shop and strategy filters are dropped, so any picking wave
        // counts as unfinished, whatever the user is filtering by.
        if (verifyPickingFlag) {
            map.put("id", null);
            map.put("ShopID", null);
            map.put("reservedword", null);
        } else {
            map.put("id", logsticId);
            map.put("ShopID", shopIds);
            map.put("reservedword", tv_strategy.getText().toString());
        }

        // Builds the wave-type filter from the four toggles in a fixed order (1, 0, 2, 3). For
        // example, single plus same gives "1,2", and all four give "1,0,2,3". With none set it
        // sends "", the same as no filter.
        String searchType = "";
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_single_type", false)) {
            searchType = "" + "1";
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_more_type", false)) {
            searchType = !TextUtils.isEmpty(searchType) ? searchType + ",0" : "0";
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_same_type", false)) {
            searchType = !TextUtils.isEmpty(searchType) ? searchType + ",2" : "2";
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_prepackaged_type", false)) {
            searchType = !TextUtils.isEmpty(searchType) ? searchType + ",3" : "3";
        }
        map.put("SearchType", searchType);

        // The warehouse id defaults to 0 when it has never been stored.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // Stops the refresh spinner on every success. The failure handlers do the same.
                pull_to_refresh.setRefreshing(false);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 您的账号已在其它设备
                    // 登录
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    // Drops all caches before a restart or whenever a logistics filter is active,
                    // so results from different filters are not mixed.
                    if (restartFlag || !TextUtils.isEmpty(logsticId)) {
                        initializeList();
                        restartFlag = false;
                    }
                    String wellenlist = response.optString("wellenlist");
                    waitsortingcount = response.optInt("waitsortingcount");
                    sortingcount = response.optInt("sortingcount");
                    dosortingcount = response.optInt("dosortingcount");
                    // The total is rebuilt from the three status counts. The all tab's cache check
                    // compares against it.
                    totalcount = waitsortingcount + sortingcount + dosortingcount;
                    if (!TextUtils.isEmpty(wellenlist)) {
                        List<WaveContent> lists = JSON.parseArray(wellenlist, WaveContent.class);
                        if (lists != null && lists.size() > 0) {
                            // In verify mode, any row returned means a picking wave is still open.
                            // Claiming is blocked, and the visible list is left untouched.
                            if (verifyPickingFlag) {
                                CustomToast.showToast(mContext, "存在未完成的波次");
                                verifyPickingFlag = false;
                                speak(2);
                            } else {
                                speak(0);
                                // Page 1 replaces the adapter contents and later pages append to
                                // them.
                                if (Page_No == 1)
                                    waveContentAdapter.setNewData(lists);
                                else if (Page_No > 1)
                                    waveContentAdapter.addData(lists);
                                // A full page (10 rows when Page_Size is 10) means more may
                                // follow, so load-more stays on. A shorter page ends paging.
                                // setPullFlag then snapshots the adapter into the current tab's
                                // cache.
                                if (lists.size() >= Page_Size) {
                                    waveContentAdapter.setEnableLoadMore(true);
                                    setPullFlag(true);
                                    waveContentAdapter.loadMoreComplete();
                                } else {
                                    waveContentAdapter.setEnableLoadMore(false);
                                    setPullFlag(false);
                                    waveContentAdapter.loadMoreEnd();
                                }
                            }
                        } else {
                            waveContentAdapter.setEnableLoadMore(false);
                            CustomToast.showToast(mContext, "已加载全部");
                            speak(2);
                        }
                    } else if (verifyPickingFlag) {
                        // Verify mode with no picking waves found: the check passed, so the same
                        // routing as an item tap continues with the wave stored in waveContent.
                        verifyPickingFlag = false;
                        if (!pickingCarBind) {
                            if (waveContent.getWavestatus().equals("1")) {
                                UpdateWiveStatus(waveID, waveNo);
                            } else
                                waveDetail(waveID, waveNo);
                        } else {
                            if (waveContent.getWavestatus().equals("1") || (waveContent.getWavestatus().equals("0") && waveContent.getBindstatus().equals("0"))) {
                                showMyDialog();
                            } else
                                waveDetail(waveID, waveNo);
                        }
                    } else {
                        // No rows on page 1 empties the visible list. On later pages the rows
                        // already shown are kept and paging simply stops.
                        if (Page_No == 1) {
                            waveContentAdapter.getData().clear();
                            waveContentAdapter.notifyDataSetChanged();
                        }
                        CustomToast.showToast(mContext, "暂无数据");
                        waveContentAdapter.setEnableLoadMore(false);
                        setPullFlag(false);
                        speak(2);
                    }
                } else {
                    // On a server error, paging is rolled back. For example, if load-more had
                    // moved Page_No to 3, it returns to 2 so that the next load-more asks for page
                    // 3 again.
                    speak(2);
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    verifyPickingFlag = false;
                    // loadMoreFail lets the adapter offer a retry for the same page.
                    waveContentAdapter.loadMoreFail();
                    if (Page_No > 1)
                        Page_No--;
                }
            }

            // Network failures undo the same state as server errors: verify mode is cleared, the
            // page is rolled back and the spinner stops.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                speak(2);
                verifyPickingFlag = false;
                waveContentAdapter.loadMoreFail();
                if (Page_No > 1)
                    Page_No--;
                pull_to_refresh.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, header, t, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                speak(2);
                verifyPickingFlag = false;
                waveContentAdapter.loadMoreFail();
                if (Page_No > 1)
                    Page_No--;
                pull_to_refresh.setRefreshing(false);
            }
        });
    }


    /**
     * 绑定货车
     */
    @TargetApi(17)
    private void bindWave(String barCode, String orderType) {
        // Binds the selected wave to the van barcode. The dialog input is cleared first so that
        // the next scan starts fresh.
        et_barcode.setText("");
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "绑定中...", true);
        // SearchType becomes "1" only when automatic picker assignment is enabled, and is empty
        // otherwise.
        String searchType = "";
        if (PreferenceUtils.getPrefBoolean(mContext, "business_set_auto_picker", false)) {
            searchType = "1";
        }

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.wellencode.binding");
        map.put("id", waveID);
        map.put("BarCode", barCode);
        map.put("SearchType", searchType);
        map.put("OrderType", orderType);
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                System.out.print(response);
                // The van dialog is closed on any server reply, but it stays open after a network
                // failure.
                thisDialog.dismiss();
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 您的账号已在其它设备
                    // 登录
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "绑定成功");
                    // On success the picker may be registered first, and then the detail screen
                    // opens, using the wave fields set by the tap.
                    registPicker(1, WaveManageActivity.this.waveID, WaveManageActivity.this.waveNo);
                } else if (error_code == 1) {
                    // error_code 1 resets to the all tab and reloads, so the list shows the wave's
                    // current state on the server.
                    initPage();
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    getWavesInfo(null, null);
                } else {
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, header, t, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
            }
        });
    }

    /**
     * 此前如果未进入领单界面，则手动修改波次状态
     */
    @TargetApi(17)
    private void UpdateWiveStatus(final String waveID, final String waveNo) {
        // Moves a waiting wave to picking status ("0") on the server. On success, the picker is
        // optionally registered and the detail screen opens.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "波次状态改变中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.updata.wavestatus");
        map.put("id", waveID);
        map.put("trade_status", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 您的账号已已在其它设备
                    // 登录
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    // With automatic deliverer registration, registPicker reads the same
                    // preference again and calls tradeRegister before waveDetail.
                    if (PreferenceUtils.getPrefBoolean(mContext, "autorelatedeliverier", false)) {
                        registPicker(2, waveID, waveNo);
                    } else
                        waveDetail(waveID, waveNo);
                } else if (error_code == 1) {
                    // error_code 1 means this wave could not be claimed. The lists are reset, and
                    // for the hard-coded accounts under picking_limit the next row is tried.
                    initPage();
                    restartFlag = true;
                    // The account check lists more names than the in-order check in the tap
                    // handlers.
                    if ((PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_e") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_b") || PreferenceUtils.getPrefString(mContext, "name", "").equals("test0703") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_c") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_d")) && picking_limit) {
                        List<WaveContent> lists = waveContentAdapter.getData();
                        // Finds the failed wave in the visible rows. If the row right after it is
                        // waiting, that wave becomes waveContent and is claimed recursively. For
                        // example, with rows W1, W2 and W3, a failure on W1 tries W2 when W2 has
                        // status "1".
                        for (int i = 0; i < lists.size(); i++) {
                            if (lists.get(i).getWellenid().equals(waveID)) {
                                if (i + 1 < lists.size()) {
                                    waveContent = lists.get(i + 1);
                                    if (waveContent.getWavestatus().equals("1")) {
                                        UpdateWiveStatus(waveContent.getWellenid(), waveContent.getWellenno());
                                        return;
                                    }
                                }
                            }
                            // When the scan reaches the last row without starting a retry, the
                            // list reloads and a message says every wave on the page was taken.
                            // Because of the return above, this runs only when no retry was
                            // started.
                            if ((i + 1) == lists.size()) {
                                getWavesInfo(null, null);
                                CustomToast.showToast(mContext, "当前页面波次已全部领取！");
                                break;
                            }
                        }
                    } else
                        getWavesInfo(null, null);
                    // The server's error text is shown after the retry or reload has started.
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    speak(2);
                } else {
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, header, t, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
            }
        });
    }

    /**
     * 波次为待领取状态(wavestatus为1)时，删除本地保存的该波次扫描项
     *
     * @param mode mode为1时检查配货汇总波次，为0时检查分单汇总波次
     */
    private void checkWave(int mode) {

        // Clears local scan rows that belong to this wave number, but only when the wave is still
        // waiting, so the progress of a wave already being picked is kept. Mode 1 clears
        // PickingGoods and any other mode clears SingleGoods.
        if (mode == 1) {
            if (wavestatus.equals("1")) {
                List<PickingGoods> result = DataSupport.where("picking_no = ? ", waveNo).find(PickingGoods.class);
                // Deletes only when matching rows exist. deleteAll uses the same condition and
                // argument as the query.
                if (result.size() > 0) {
                    DataSupport.deleteAll(PickingGoods.class, "picking_no = ? ", waveNo);

                }
            }
        } else {
            if (wavestatus.equals("1")) {
                List<SingleGoods> result = DataSupport.where("single_no = ? ", waveNo).find(SingleGoods.class);
                if (result.size() > 0) {
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", waveNo);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // AdapterView positions are 1-based here, so positions from 1 to the data size are
        // accepted and mapped to index position - 1.
        if (waveContentAdapter.getData().size() == 0 || position <= 0 || position > waveContentAdapter.getData().size()) {
            return;
        }
        waveContent = waveContentAdapter.getData().get(position - 1);
        waveID = waveContent.getWellenid();
        waveNo = waveContent.getWellenno();
        wavestatus = waveContent.getWavestatus();
        tradeNum = Integer.parseInt(waveContent.getTradenum());
        System.out.print(waveContent.toString());
        // Follows the same rules as the RecyclerView listener. The in-order restriction allows
        // only position 1, the first wave.
        if (picking_limit && waveContent.getWavestatus().equals("1")) {
            if (position != 1 && (PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_a") || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_b") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_c") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_d"))) {
                CustomToast.showToast(mContext, "请按顺序领取波次！");
                speak(2);
                return;
            }
            checkWaveHasFreezedOrder(1);
            return;
        }
        if (!pickingCarBind) {
            if (waveContent.getWavestatus().equals("1")) {
                checkWaveHasFreezedOrder(2);
            } else
                waveDetail(waveID, waveNo);
        } else {
            if (waveContent.getWavestatus().equals("1") || (waveContent.getWavestatus().equals("0") && waveContent.getBindstatus().equals("0")))
                checkWaveHasFreezedOrder(3);
            else
                waveDetail(waveID, waveNo);
        }
    }


    /**
     * Opens the picking screen for the selected wave. The screen is chosen by wellentype and by a
     * stored pick-mode preference, and the matching local scan cache is cleared first.
     */
    private void waveDetail(String waveID, String waveNo) {

        // The wave being opened comes from waveContent, which UpdateWiveStatus may have moved to
        // the next row. The waveID and waveNo arguments are forwarded as extras.
        if (null != waveContent) {
            System.out.print(waveContent.toString());
            Intent intent;
            // For wellentype "0", the mode is "business_set_pick_type", which defaults to the
            // single-order summary and opens WaveSinglePickingActivity. For other types it is
            // "single_picking_type", which defaults to the picking summary and opens
            // WavePickingActivity.
            if (waveContent.getWellentype().equals("0")) {
                if (PreferenceUtils.getPrefString(mContext, "business_set_pick_type", "分单汇总").equals("分单汇总")) {
                    checkWave(0);
                    intent = new Intent(mContext, WaveSinglePickingActivity.class);
                    intent.putExtra("waveID", waveID);
                    intent.putExtra("waveNo", waveNo);
                    intent.putExtra("wavestatus", wavestatus);
                    intent.putExtra("tradeNum", tradeNum);
                    intent.putExtra("wellentype", waveContent.getWellentype());
                    intent.putExtra("logstic", waveContent.getLogisticname());
                    intent.putExtra("passageways", waveContent.getRoutenolist());
                    intent.putExtra("waveschemaname", waveContent.getWaveschemaname());
                    // Request code 1 is used for the single-order screen and code 2 for the
                    // picking screen. onActivityResult treats both the same way.
                    startActivityForResult(intent, 1);
                } else {
                    checkWave(1);
                    intent = new Intent(mContext, WavePickingActivity.class);
                    intent.putExtra("waveID", waveID);
                    intent.putExtra("waveNo", waveNo);
                    intent.putExtra("wavestatus", wavestatus);
                    intent.putExtra("logstic", waveContent.getLogisticname());
                    intent.putExtra("passageways", waveContent.getRoutenolist());
                    intent.putExtra("waveschemaname", waveContent.getWaveschemaname());
                    startActivityForResult(intent, 2);
                }
            } else {
                if (PreferenceUtils.getPrefString(mContext, "single_picking_type", "配货汇总").equals("分单汇总")) {
                    checkWave(0);
                    intent = new Intent(mContext, WaveSinglePickingActivity.class);
                    intent.putExtra("waveID", waveID);
                    intent.putExtra("waveNo", waveNo);
                    intent.putExtra("wavestatus", wavestatus);
                    intent.putExtra("wellentype", waveContent.getWellentype());
                    intent.putExtra("logstic", waveContent.getLogisticname());
                    intent.putExtra("passageways", waveContent.getRoutenolist());
                    intent.putExtra("tradeNum", tradeNum);
                    intent.putExtra("waveschemaname", waveContent.getWaveschemaname());
                    startActivityForResult(intent, 1);
                } else {
                    checkWave(1);
                    intent = new Intent(mContext, WavePickingActivity.class);
                    intent.putExtra("waveID", waveID);
                    intent.putExtra("waveNo", waveNo);
                    intent.putExtra("wavestatus", wavestatus);
                    intent.putExtra("logstic", waveContent.getLogisticname());
                    intent.putExtra("passageways", waveContent.getRoutenolist());
                    intent.putExtra("waveschemaname", waveContent.getWaveschemaname());
                    startActivityForResult(intent, 2);
                }
            }
        }

    }

    @TargetApi(17)
    private void showMyDialog() {
        // The van dialog is built once. Its buttons route to onClick (tv_cancle and tv_sure), and
        // its scan field routes to this activity's onScan.
        if (null == thisDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            et_barcode.setOnScanListener(this);
            builder.setView(view);
            thisDialog = builder.create();
        }
        if (!isDestroyed())
            thisDialog.show();
    }

    /**
     * 其余筛选条件
     */
    @TargetApi(17)
    private void showWaveConditionSelectDialog() {
        // The type dialog is built once. Each toggle writes its preference at once, so the choices
        // stay even if the dialog is closed without confirming.
        if (null == conditionDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_other_wave_select, null);
            tv_single_type = (TextView) view.findViewById(R.id.tv_single_type);
            tv_more_type = (TextView) view.findViewById(R.id.tv_more_type);
            tv_same_type = (TextView) view.findViewById(R.id.tv_same_type);
            tv_prepackaged_type = (TextView) view.findViewById(R.id.tv_prepackaged_type);
            tv_single_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the stored flag, draws the opposite state, then stores the inverse.
                    // For example, a stored false becomes selected and is saved as true.
                    select_type = PreferenceUtils.getPrefBoolean(mContext, "wave_single_type", false);
                    if (select_type)
                        tv_single_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_unselected));
                    else
                        tv_single_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_selected));
                    PreferenceUtils.setPrefBoolean(mContext, "wave_single_type", !select_type);
                }
            });
            tv_more_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select_type = PreferenceUtils.getPrefBoolean(mContext, "wave_more_type", false);
                    if (select_type)
                        tv_more_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_unselected));
                    else
                        tv_more_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_selected));
                    PreferenceUtils.setPrefBoolean(mContext, "wave_more_type", !select_type);
                }
            });
            tv_same_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select_type = PreferenceUtils.getPrefBoolean(mContext, "wave_same_type", false);
                    if (select_type)
                        tv_same_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_unselected));
                    else
                        tv_same_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_selected));
                    PreferenceUtils.setPrefBoolean(mContext, "wave_same_type", !select_type);
                }
            });
            tv_prepackaged_type.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select_type = PreferenceUtils.getPrefBoolean(mContext, "wave_prepackaged_type", false);
                    if (select_type)
                        tv_prepackaged_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_unselected));
                    else
                        tv_prepackaged_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_selected));
                    PreferenceUtils.setPrefBoolean(mContext, "wave_prepackaged_type", !select_type);
                }
            });

            // Confirm restarts the current tab at page 1 with the new SearchType.
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    conditionDialog.dismiss();
                    Page_No = 1;
                    getWavesInfo(null, null);
                }
            });

            builder.setView(view);
            conditionDialog = builder.create();
        }
        // Backgrounds are synced from preferences on every open, because the dialog itself is
        // reused.
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_single_type", false)) {
            tv_single_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_selected));
        } else {
            tv_single_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_unselected));
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_more_type", false)) {
            tv_more_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_selected));
        } else {
            tv_more_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_unselected));
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_same_type", false)) {
            tv_same_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_selected));
        } else {
            tv_same_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_unselected));
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_prepackaged_type", false)) {
            tv_prepackaged_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_selected));
        } else {
            tv_prepackaged_type.setBackground(getResources().getDrawable(R.drawable.bg_wave_unselected));
        }
        if (!isDestroyed())
            conditionDialog.show();
    }

    @Override
    public boolean onScan() {
        // Scanning in the van dialog binds right away, without pressing confirm. An empty scan is
        // ignored.
        code = et_barcode.getText().toString();
        sound_type = 0;
        if (!TextUtils.isEmpty(code)) {
            bindWave(code, "");
        }
        return false;
    }

    private void setPullFlag(boolean pullFlag) {
        // Saves the load-more state and a copy of the adapter data for the current tab. The copy
        // keeps the cache separate from later setNewData calls.
        switch (type) {
            case 1:
                all_pullFlag = pullFlag;
                waves = new ArrayList<WaveContent>(waveContentAdapter.getData());
                break;
            case 2:
                may_pullFlag = pullFlag;
                may_waves = new ArrayList<WaveContent>(waveContentAdapter.getData());
                break;
            case 3:
                picking_pullFlag = pullFlag;
                yet_waves = new ArrayList<WaveContent>(waveContentAdapter.getData());

                break;
            case 4:
                over_pullFlag = pullFlag;
                over_waves = new ArrayList<WaveContent>(waveContentAdapter.getData());
                break;
            default:
                break;
        }
        // Refreshes the four count labels. For example, waiting 3, picking 5 and finished 2 show
        // "(10)", "(3)", "(5)" and "(2)".
        int count = waitsortingcount + sortingcount + dosortingcount;
        tv_all_num.setText("(" + count + ")");
        tv_all_num.setVisibility(View.VISIBLE);
        tv_waitting_num.setText("(" + waitsortingcount + ")");
        tv_waitting_num.setVisibility(View.VISIBLE);
        tv_picking_num.setText("(" + sortingcount + ")");
        tv_picking_num.setVisibility(View.VISIBLE);
        tv_over_num.setText("(" + dosortingcount + ")");
        tv_over_num.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press counts, since auto-repeats are ignored. The tab is saved for
        // initType before finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            PreferenceUtils.setPrefInt(mContext, "Trade_type", type);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void registPicker(final int type, final String waveID, final String waveNo) {

        // Registers the operator first when "autorelatedeliverier" is on. Either way, the wave
        // detail opens after success.
        if (PreferenceUtils.getPrefBoolean(mContext, "autorelatedeliverier", false)) {
            tradeRegister(type, waveID, waveNo);
        } else
            waveDetail(waveID, waveNo);
    }


    private void tradeRegister(final int type, final String waveID, final String waveNo) {

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.operator.upload");
        List<PicRegister> list = new ArrayList<>();
        // Uploads one operator entry for this wave, built from the wave id and the login name,
        // wrapped as {"packageoperators":[...]} in the "content" field.
        PicRegister pr = new PicRegister(waveID, PreferenceUtils.getPrefString(mContext, "loginname", ""), "", "2");
        list.add(pr);

        String jsonStr = JSONArray.toJSONString(list);

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"packageoperators\":");
        sb.append(jsonStr);
        sb.append("}");
        Logger.d(sb.toString());
        map.put("content", sb.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 您的账号已在其它设备登录
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    speak(0);
                    CustomToast.showToast(mContext, "登记成功");
                    // The detail screen opens only after registration succeeds. A failure or error
                    // only shows a message and the user stays on the list.
                    waveDetail(waveID, waveNo);
                } else {
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, header, t, errorResponse);
                speak(2);
            }
        });
    }

    @TargetApi(17)
    private void checkWaveHasFreezedOrder(final int goType) {
        // Asks the server whether the selected wave holds frozen orders before claiming it. goType
        // picks the next step: 1 runs the unfinished-wave check, 2 updates the status, and 3 opens
        // the van dialog.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "波次状态改变中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.wellen.isfrozen");
        map.put("id", waveID);
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// 您的账号已已在其它设备
                    // 登录
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    if (goType == 1) {
                        // goType 1 switches the query to picking status, page 1 and no barcode,
                        // and enables verify mode. getWavesInfo then decides whether to continue.
                        Trade_Status = "0";
                        Page_No = 1;
                        waveBarcode = null;
                        verifyPickingFlag = true;
                        getWavesInfo(waveID, waveNo);
                    } else if (goType == 2) {
                        UpdateWiveStatus(waveID, waveNo);
                    } else
                        showMyDialog();
                } else if (error_code == 1) {
                    // error_code 1 reports frozen orders. The user may confirm and continue with
                    // the same goType.
                    String msg = response.optString("error_info");
                    showWaveExistedFreezedOrderDialog(msg, goType);
                } else {
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    speak(2);
                }
            }

            // On a network failure only the loading dialog is closed, and the claim chain stops.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] header, Throwable t, JSONObject errorResponse) {
                super.onFailure(statusCode, header, t, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing())
                    dialog.cancel();
            }
        });
    }

    @TargetApi(17)
    private void showWaveExistedFreezedOrderDialog(String tipStr, final int goType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Shows the server's message plus a question asking whether to continue. OK repeats the
        // goType dispatch of checkWaveHasFreezedOrder, and cancel only closes the dialog.
        builder.setMessage(tipStr + "，请确认是否继续执行波次配货？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (goType == 1) {
                    Trade_Status = "0";
                    Page_No = 1;
                    waveBarcode = null;
                    verifyPickingFlag = true;
                    getWavesInfo(waveID, waveNo);
                } else if (goType == 2) {
                    UpdateWiveStatus(waveID, waveNo);
                } else
                    showMyDialog();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        if (!isDestroyed())
            alert.show();
    }

    @Override
    public void onLoadMoreRequested() {
        // Asks for the next page of the current tab. The error handlers in getWavesInfo step
        // Page_No back if the request fails.
        Page_No++;
        getWavesInfo(null, null);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reloads page 1 of the current tab and drops the barcode filter. The
        // tab caches are replaced only when setPullFlag takes its next snapshot.
        Page_No = 1;
        waveBarcode = null;
        getWavesInfo(null, null);
    }
}

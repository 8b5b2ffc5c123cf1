/*
 * Shows the warehouse's replenishment orders in a paged list with three tabs (all, waiting,
 * executing), each with its own cached rows and page number, and lets the operator claim or resume
 * an order. getReplenishListInfo posts the list query and, on success, fills the adapter, records
 * the tab's page and load-more state through getSingleList and setTypeFlag, and refreshes the tab
 * counts. Tapping a waiting order re-runs the query as a claim check before startReplenishment
 * confirms it and opens the detail screen. Tapping an executing order reads the local AllotGoods
 * table on a worker thread, then mHandler resumes it or confirms it again. Expired logins are
 * replayed through mHandler codes 100 and 101.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.adapter.ReplenishmentRecycAdapter;
import com.df.cloud.bean.AllotGoods;
import com.df.cloud.bean.ReplenishmentOrder;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.RecycleViewDivider;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.XLinearLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

public class ReplenishmentListActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {
    private Context mContext;
    /**
     * Carried pick records handed back through the launching intent; when non-empty they enable
     * the record button, trigger the exit confirmation and are forwarded to the detail screen on a
     * non-fast claim.
     */
    private List mGoodsList;
    /**
     * Per-tab row caches for all, waiting and executing; getSingleList overwrites the one matching
     * type after each successful load, and setIvSelect hands the matching one to the adapter.
     */
    private List<ReplenishmentOrder> waves;
    private List<ReplenishmentOrder> may_waves;
    private List<ReplenishmentOrder> yet_waves;
    private SwipeRefreshLayout pull_to_refresh;
    private RecyclerView lv_wave;
    private ReplenishmentRecycAdapter mAdapter;
    /**
     * Page requested by the next list query; load-more raises it before the request and the
     * failure paths lower it again, so a failed page is asked for again next time.
     */
    private int Page_No = 1;
    private int Page_Size = 10;
    /**
     * Last page loaded in each tab, saved by getSingleList and restored into Page_No by onClick,
     * so switching back continues paging where that tab stopped.
     */
    private int allNo=1, waitNo=1, executeNo=1;
    private TextView tv_all_num, tv_waitting_num, tv_picking_num;
    private ImageView iv_all, iv_waitting, iv_picking, iv_picking_over;
    /**
     * Whether each tab may still load more, set by setTypeFlag and reapplied to the adapter when
     * the tab is shown again.
     */
    private boolean allLoadMoreFlag=false, waitLoadMoreFlag=false, executeLoadMoreFlag=false;
    /**
     * Active tab: 1 all, 2 waiting, 3 executing; it selects the cache, page counter and load-more
     * flag touched after a load.
     */
    private int type=1;
    /**
     * Sent as Trade_Status; "0,1" asks for both states, "0" only waiting and "1" only executing.
     */
    private String orderType="0,1";
    private TextView top_btn_right;
    private ImageView iv_camera;
    private ScanEditText et_wavebarcode;
    private boolean searchFlag=false;
    private LinearLayout ll_wave_barcode_panel;

    private ReplenishmentOrder order;
    /**
     * Server counts of executing and waiting orders from the last non-empty list reply, used for
     * the tab badges and the claim limit.
     */
    private String sortingcount;
    private String waitsortingcount;
    /**
     * Most orders one operator may have executing at once, read as a string and compared as a
     * number.
     */
    private String limitNum;

    /**
     * Set only by a tap on a waiting order; it makes the next list query act as a claim check
     * instead of a list refresh.
     */
    private boolean verifyNumFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wave_manage);

        mContext = this;

        waves=new ArrayList<>();
        may_waves = new ArrayList<>();
        yet_waves = new ArrayList<>();

        // Defaults to "2" when the preference was never saved.
        limitNum = PreferenceUtils.getPrefString(mContext, "replenishment_num_limit", "2");

        initView();

        initTitle();

        // Initial load uses tab 1, page 1 and orderType "0,1".
        getReplenishListInfo();

        Util.setModuleUseNum("补货");

        CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hidden first and shown again below only when records were passed in, so a stale button
        // never stays visible.
        top_btn_right.setVisibility(View.GONE);

        // Records are dropped when the caller marks the work finished or no record extra is
        // present.
        if (getIntent().getBooleanExtra("isFinshed", false) || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("ReplenishmentOrderDetails")){
            mGoodsList = null;
        }else {
            mGoodsList = getIntent().getExtras().getParcelableArrayList("ReplenishmentOrderDetails");
            // Kept so startReplenishment can pass it along with the records.
            lastTradeIds = getIntent().getStringExtra("last_ReplenishmentOrder_ID");
            if(mGoodsList!=null && mGoodsList.size()>0){
                top_btn_right.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the onResume that follows reads the extras of the newest
        // launch rather than the first one.
        setIntent(intent);
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        top_btn_right.setText("取货记录");
        top_title.setText("补货");

        //返回
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the title back button through onKeyDown; the new event has a repeat count
                // of 0, so it gets the same exit confirmation as the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The cast lets the list go into the Bundle; it can be null here if the button was
                // pressed while no records were held.
                bundle.putParcelableArrayList("ReplenishmentRecord", (ArrayList<? extends Parcelable>) mGoodsList);
                intent.putExtras(bundle);
                intent.setClass(mContext, ReplenishmentCarryRecordActivity.class);
                // Request code 1; any result other than 100 makes onActivityResult reload the
                // list.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key is handled, and returning true keeps the default
        // finish from running after the dialog is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mGoodsList!=null && mGoodsList.size() >0 ){
                showDialogs();
                speak(2);
            }else{
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    private void showDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Asks before leaving while carried records exist, since leaving drops them.
        builder.setMessage("当前处于再领补货单状态，确认退出？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void initView() {
        lv_wave =  (RecyclerView) findViewById(R.id.lv_wave);
        findViewById(R.id.ll_all).setOnClickListener(this);
        findViewById(R.id.ll_waitting).setOnClickListener(this);
        findViewById(R.id.ll_picking).setOnClickListener(this);
        findViewById(R.id.ll_picking_over).setVisibility(View.GONE);
        tv_all_num = (TextView) findViewById(R.id.tv_all_num);
        tv_waitting_num= (TextView) findViewById(R.id.tv_waitting_num);
        tv_picking_num = (TextView) findViewById(R.id.tv_picking_num);
        pull_to_refresh = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh);
        et_wavebarcode = (ScanEditText) findViewById(R.id.et_wavebarcode);
        iv_camera= (ImageView) findViewById(R.id.iv_camera);
        iv_all= (ImageView) findViewById(R.id.iv_all);
        iv_waitting= (ImageView) findViewById(R.id.iv_waitting);
        iv_picking= (ImageView) findViewById(R.id.iv_picking);
        iv_picking_over= (ImageView) findViewById(R.id.iv_picking_over);
        ll_wave_barcode_panel= (LinearLayout) findViewById(R.id.ll_wave_barcode_panel);
        // The camera icon and a scan both search by the typed order number, starting again from
        // page 1; an empty field does nothing.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waveBarcode = et_wavebarcode.getText().toString();
                if (!TextUtils.isEmpty(waveBarcode)) {
                    Page_No=1;
                    getReplenishListInfo();
                }
            }
        });
        et_wavebarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                waveBarcode = et_wavebarcode.getText().toString();
                if (!TextUtils.isEmpty(waveBarcode)) {
                    Page_No=1;
                    getReplenishListInfo();
                }
                return false;
            }
        });

        TextView tv_waitting_replenishment = (TextView) findViewById(R.id.tv_waitting_replenishment);
        TextView tv_replenishmented = (TextView) findViewById(R.id.tv_replenishmented);
        // Tab captions are set in code over whatever the layout holds.
        tv_waitting_replenishment.setText("待执行");
        tv_replenishmented.setText("补货中");

        // The adapter starts on the waves list, the cache of the all tab.
        mAdapter = new ReplenishmentRecycAdapter(waves);
        lv_wave.setLayoutManager(new XLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,false));
        mAdapter.openLoadAnimation();
        // Load-more requests come back through onLoadMoreRequested.
        mAdapter.setOnLoadMoreListener(this, lv_wave);
        pull_to_refresh.setOnRefreshListener(this);
        lv_wave.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.HORIZONTAL, 5, getResources().getColor(R.color.gray_f5)));
        lv_wave.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Ignores taps on positions past the data rows, such as on an empty list.
                if (mAdapter.getData().size() == 0 || position >= mAdapter.getData().size()) {
                    return;
                }
                order = mAdapter.getData().get(position);
                if (order.getCurStatus().equals("待补货")){
                    // Page 1 and no barcode make the claim check query the first page of the
                    // active tab's filter.
                    Page_No = 1;
                    waveBarcode = null;
                    verifyNumFlag = true;//数量限制
                    getReplenishListInfo();
                }else if (order.getCurStatus().equals("执行中")){
                    // An order already executing is resumed from local data when possible instead
                    // of being claimed again.
                    getAllOrderid();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 100 keeps the list as is; any other result zeroes the badges, reloads
        // page 1 and empties the waiting and executing caches so their tabs fetch again when
        // opened.
        if (resultCode!=100) {
            tv_all_num.setText("(0)");
            tv_waitting_num.setText("(0)");
            tv_picking_num.setText("(0)");
            onRefresh();
            may_waves.clear();
            yet_waves.clear();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_all:
                // Each tab restores its own saved page before setIvSelect swaps in its cache.
                type=1;
                Page_No=allNo;
                setIvSelect(R.id.ll_all);
                break;

            case R.id.ll_waitting:
                type=2;
                Page_No=waitNo;
                setIvSelect(R.id.ll_waitting);
                break;

            case R.id.ll_picking:
                type=3;
                Page_No=executeNo;
                setIvSelect(R.id.ll_picking);
                break;

            case R.id.ll_picking_over:
                setIvSelect(R.id.ll_picking_over);
                break;
        }
    }

    private void setIvSelect(int vid) {
        // Every tab switch clears the search state and hides all markers and the barcode panel
        // before showing the chosen one.
        searchFlag = false;
        iv_all.setVisibility(View.GONE);
        iv_waitting.setVisibility(View.GONE);
        iv_picking.setVisibility(View.GONE);
        iv_picking_over.setVisibility(View.GONE);
        ll_wave_barcode_panel.setVisibility(View.GONE);

        switch (vid) {
            case R.id.ll_all:
                iv_all.setVisibility(View.VISIBLE);
                orderType="0,1";
                // The all tab reuses its cache without a request, since it is loaded at start.
                mAdapter.setNewData(waves);
                waveBarcode =null;
                mAdapter.setEnableLoadMore(allLoadMoreFlag);
                break;

            case R.id.ll_waitting:
                orderType="0";
                iv_waitting.setVisibility(View.VISIBLE);
                mAdapter.setNewData(may_waves);
                waveBarcode =null;
                // The waiting and executing tabs fetch only when their cache is empty, starting
                // from page 1.
                if (may_waves.size() <= 0) {
                    Page_No = 1;
                    getReplenishListInfo();
                }
                mAdapter.setEnableLoadMore(waitLoadMoreFlag);
                break;

            case R.id.ll_picking:
                orderType="1";
                iv_picking.setVisibility(View.VISIBLE);
                mAdapter.setNewData(yet_waves);
                waveBarcode =null;
                if (yet_waves.size() <= 0) {
                    Page_No = 1;
                    getReplenishListInfo();
                }
                mAdapter.setEnableLoadMore(executeLoadMoreFlag);
                break;

            case R.id.ll_picking_over:
                break;
        }
    }

    /**
     * 获取补货列表
     */
    private String waveBarcode;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getReplenishListInfo() {
        et_wavebarcode.setText("");
        // The flag is copied and cleared at once so only this request runs the claim check, and
        // later refreshes or load-mores list normally.
        final boolean verifyNum = verifyNumFlag;
        verifyNumFlag = false;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.replenishment.list");
        map.put("Page_No", String.valueOf(Page_No));
        map.put("Page_Size", String.valueOf(Page_Size));
        // Null after a tab switch or order tap, so only a typed or scanned number filters by
        // order.
        map.put("TradeNO", waveBarcode);
        // A fixed early start and the current moment as end give a window that covers all past
        // orders.
        map.put("Begin_Time","2000-01-01 0:00:00");
        map.put("Trade_Status",orderType);
        map.put("End_Time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        // Warehouse id from preferences, sent as 0 when none is stored.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed needs API 17, which is why the method carries the TargetApi
                // annotation; it keeps a finished activity from touching its dialog.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                pull_to_refresh.setRefreshing(false);
                // A missing error_code reads as 0 and is treated as success.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// token过期或在其他地方登录
                    // The replay after the new login claims the clicked order again.
                    verifyNumFlag = verifyNum;
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    String orders = response.optString("orders");
                    // An empty orders field ends paging without changing the rows already shown.
                    if (TextUtils.isEmpty(orders)) {
                        mAdapter.setEnableLoadMore(false);
                        CustomToast.showToast(mContext, "已加载全部");
                        return;
                    } else {
                        List<ReplenishmentOrder> lists = JSON.parseArray(orders, ReplenishmentOrder.class);
                        if (lists != null && lists.size() > 0) {
                            waitsortingcount = response.optString("waitsortingcount");
                            sortingcount = response.optString("dosortingcount");
                            // Claim check: with limit "2" and a server count of "2" executing
                            // orders, 2 >= 2 refuses the claim; with "1" it goes on to
                            // startReplenishment.
                            if (verifyNum && Double.parseDouble(sortingcount)>=Double.parseDouble(limitNum)){
                                CustomToast.showToast(mContext, "不能领取超过数量限制的补货单");
                                verifyNumFlag = false;
                                speak(2);
                                return;
                            }
                            if (verifyNum){//获取补货单成功，才可以再做其他处理
                                verifyNumFlag =false;

                                // Returns before touching the adapter, so a claim never changes
                                // the list or caches.
                                startReplenishment();
                                return;
                            }

                            speak(0);
                            // Page 1 replaces the rows, as on refresh, search or first tab load,
                            // and later pages append.
                            if(Page_No==1){
                                mAdapter.setNewData(lists);
                            } else if(Page_No >1){
                                mAdapter.addData(lists);
                            }
                            // A full page of 10 may have more behind it and keeps load-more on; 7
                            // rows means the last page, so paging ends.
                            if(lists.size()>= Page_Size){
                                mAdapter.setEnableLoadMore(true);
                                setTypeFlag(true);
                                mAdapter.loadMoreComplete();
                            }else {
                                mAdapter.setEnableLoadMore(false);
                                setTypeFlag(false);
                                mAdapter.loadMoreEnd();
                            }
                            // Runs after the adapter has the new rows, since it copies them into
                            // the active tab's cache.
                            getSingleList();
                        }else {
                            mAdapter.setEnableLoadMore(false);
                            CustomToast.showToast(mContext, "已加载全部");
                            speak(2);
                        }
                    }
                } else {
                    // On a server error, a load-more page is ended and Page_No is stepped back so
                    // the same page is asked for next time.
                    if(Page_No >1){
                        mAdapter.loadMoreEnd();
                        Page_No--;
                    }
                    speak(2);
                    String errMsg = response.optString("error_info");
                    CustomToast.showToast(mContext, errMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                // Network failures also step the page back and mark the load-more footer failed so
                // the user can retry.
                if(Page_No >1){
                    Page_No--;
                }
                mAdapter.loadMoreFail();
                pull_to_refresh.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                super.onFailure(statusCode, headers, res, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                if(Page_No >1){
                    Page_No--;
                }
                mAdapter.loadMoreFail();
                pull_to_refresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onRefresh() {
        Page_No = 1;
        getReplenishListInfo();
    }

    private void getSingleList() {
        // Copying first keeps the rows intact even when the adapter is backed by the same cache
        // list that is about to be cleared.
        List<ReplenishmentOrder> data = new ArrayList<>(mAdapter.getData());
        switch (type) {
            case 1:
                waves.clear();
                waves.addAll(data);
                // Stores the page just loaded, so returning to this tab resumes paging from it.
                allNo = Page_No;
                break;
            case 2:
                may_waves.clear();
                may_waves.addAll(data);
                waitNo = Page_No;
                break;
            case 3:
                yet_waves.clear();
                yet_waves.addAll(data);
                executeNo = Page_No;
                break;
            default:
                break;
        }
    }

    private void setTypeFlag(boolean flag) {
        switch (type) {
            case 1:
                allLoadMoreFlag = flag;
                break;
            case 2:
                waitLoadMoreFlag = flag;
                break;
            case 3:
                executeLoadMoreFlag =flag;
                break;
        }

        // The all badge is the sum of the two counts: 3 waiting and 2 executing show "(5)".
        int waves_all = Integer.valueOf(waitsortingcount)+Integer.valueOf(sortingcount);
        tv_all_num.setText("("+waves_all+")");
        tv_all_num.setVisibility(View.VISIBLE);

        if(waitsortingcount==null){
        }else {
            tv_waitting_num.setText("("+waitsortingcount+")");
            tv_waitting_num.setVisibility(View.VISIBLE);
        }
        if(sortingcount==null){
        }else {
            tv_picking_num.setText("("+sortingcount+")");
            tv_picking_num.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开始补货
     */
    private String lastTradeIds;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void startReplenishment() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.replenishment.confirm");
        // Claims the order last tapped in the list; OperationType 1 is the claim call also used to
        // resume an executing order that has no local rows.
        map.put("ID", order.getOrderID());
        map.put("OperationType","1");
        map.put("content",null);
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// token过期或在其他地方登录
                    // Code 101 makes mHandler call startReplenishment again after logging in anew.
                    LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                } else if (error_code == 0) {
                    Intent intent=new Intent();
                    intent.putExtra("stockdb_id", order.getOrderID());
                    intent.putExtra("stockdb_no", order.getOrderNO());

                    intent.setClass(mContext,ReplenishmentDetailsActivity.class);
                    // In fast mode carried records are not forwarded and only the "1" flag is
                    // sent.
                    if (PreferenceUtils.getPrefBoolean(mContext, "replenishment", false)){
                        intent.putExtra("fast_replenishment","1");
                    }else{
                        // Otherwise any carried records and the last order id travel on to the
                        // detail screen with the "0" flag.
                        if(mGoodsList!=null){
                            Bundle bundle = new Bundle();
                            bundle.putParcelableArrayList("ReplenishmentOrderDetails", (ArrayList<? extends Parcelable>) mGoodsList);
                            intent.putExtra("last_ReplenishmentOrder_ID", lastTradeIds);
                            intent.putExtras(bundle);
                        }
                        intent.putExtra("fast_replenishment","0");
                    }
                    // Request code 1, so coming back reloads the list unless the result is 100.
                    startActivityForResult(intent,1);
                } else {
                    String errMsg = response.optString("error_info");
                    CustomToast.showToast(mContext, errMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }

    private void getAllOrderid(){
        // The database read runs off the main thread, and its result returns through mHandler as
        // message 99.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collects every order id that has local pick rows in AllotGoods.
                Cursor cursor = Connector.getDatabase().rawQuery("select reorder_id from AllotGoods", null);
                List<String> lists=new ArrayList<>();
                try {
                    while (cursor.moveToNext()) {
                        lists.add(cursor.getString(cursor.getColumnIndex("reorder_id")));
                    }
                } catch (Exception e) {

                }
                // The cursor is closed even when reading a row fails, since the catch swallows the
                // error.
                cursor.close();

                Message msg = new Message();
                msg.what = 99;
                msg.obj = lists;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Bound to the main looper, so the message posted from the worker thread is handled on the UI
     * thread, where views and activities may be used.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what 100 and 101 are the codes passed to LoginOutUtil.logout, and they are
                // handled here by reloading the list or starting the order again.
                case 100:
                    getReplenishListInfo();
                    break;
                case 101:
                    startReplenishment();
                    break;
                case 99:
                    List<String> lists= (List<String>) msg.obj;
                    // An executing order with no local rows is confirmed again through
                    // startReplenishment instead of being resumed.
                    if(lists==null||lists.size()<=0||!lists.contains(order.getOrderID())){
                        startReplenishment();//状态转为执行中
                        return;
                    }
                    // Loads that order's own pick rows; it is in the id list, so at least one row
                    // was there when the list was read.
                    List<AllotGoods> goods=DataSupport.where("reorder_id = ? ",order.getOrderID()).find(AllotGoods.class);
                    Intent intent=new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) goods);
                    intent.putExtra("stockdb_id", order.getOrderID());
                    // The last order id is taken from the first row and kept for later forwarding.
                    lastTradeIds=goods.get(0).getLastTradeIds();
                    intent.putExtra("last_ReplenishmentOrder_ID", lastTradeIds);
                    intent.putExtras(bundle);
                    AllotGoods pausedGoods =null;
                    // The first row whose pause marker is 1 is where carrying stopped.
                    for (AllotGoods allotGoods : goods) {
                        if(allotGoods.getPauseCarryGoods()==1){
                            pausedGoods =allotGoods;
                            break;
                        }
                    }
                    // A paused row reopens the carry screen at that row's index, for example 2 for
                    // the third row; with no paused row the order goes to the up-orders screen.
                    if (pausedGoods!=null){
                        intent.putExtra("selectposition", goods.indexOf(pausedGoods));
                        intent.setClass(mContext,ReplenishmentCarryOrdersActivity.class);
                    }else{
                        intent.setClass(mContext,NewReplenishmentUpOrdersActivity.class);
                    }
                    startActivityForResult(intent, 1);
                    break;
            }
        }
    };

    @Override
    public void onLoadMoreRequested() {
        // Asks for the next page of the active tab; a failed request steps Page_No back down.
        Page_No++;
        getReplenishListInfo();
    }
}

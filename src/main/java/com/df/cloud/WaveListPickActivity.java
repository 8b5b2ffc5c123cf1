/*
 * Lets a picker scan either waves or single orders, each becoming a numbered basket, and merges
 * all their goods into one pick list that is sorted and handed to a detail screen. In wave mode a
 * scan runs getWavesInfo and then getWaveDetailInfo; in order mode it runs getOrderInfo, then the
 * already-picked dialog if needed, then getRefund and updateOrderGoodsLayout. Both paths feed
 * updateWaveGoodsData, which merges goods into mGoodsList by goods id and spec id. On confirm,
 * wave mode first chains UpdateWiveStatus over waves still in status "1", may call tradeRegister,
 * and then waveDetail starts the next screen and finishes this one. The scanEnable flag drops
 * scans while a modal dialog waits for an answer, and waveScanMode is saved when the activity is
 * destroyed.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.OrderAdapter;
import com.df.cloud.adapter.WaveListAdapter;
import com.df.cloud.bean.PicRegister;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.bean.WaveContent;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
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
import java.util.Map;

import org.json.JSONObject;

/**
 * Works in one of two modes chosen by waveScanMode; the list view shows either the wave adapter or
 * the order adapter, and the confirm button, scan handling and exit check all branch on that same
 * flag.
 */
public class WaveListPickActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext;
    private PopupWindow mPopupWindow;
    private Button btn_confirm;
    private ScanEditText et_wavebarcode;
    private XListView lv_wave;
    private TextView tv_logistic, top_title, top_btn_right, tv_sort, tv_total_count;
    private LinearLayout ll_wave_barcode_panel;
    private boolean order_split, pickerBinding, scanEnable, scanVoice;//order_split拆单，pickerBinding自动关联发货人，scanEnable控制是否可扫描
    private AlertDialog.Builder builder;
    private Dialog noticeDialog;
    private View view;
    private TextView tv_des;
    private WaveListAdapter waveContentAdapter;
    private ProgressDialog waveStausDialog;
    private OrderAdapter orderAdapter;
    private ImageView iv_camera;

    /**
     * The same list instance is given to WaveListAdapter, so the shown rows, the basket count and
     * the duplicate-wave check all read this one list.
     */
    private List<WaveContent> waves = new ArrayList<>();
    /**
     * Merged pick list across all baskets; each entry's goodslayout and tradeid pile up one part
     * per basket, and its count is summed.
     */
    private List<SingleGoods> mGoodsList = new ArrayList<>();
    /**
     * orderGoods holds the goods of the order just scanned, kept until the refund check or a
     * dialog accepts it. orderList holds one placeholder TradeGoods per accepted order and backs
     * the order adapter.
     */
    private List<TradeGoods> orderGoods, orderList = new ArrayList<>();
    /**
     * tradeno and tradeID come from the last order response and are read later by getRefund and
     * updateOrderGoodsLayout. sortType is reloaded from preferences in onResume.
     */
    private String tradeno, tradeID, waveBarcode, sortType;
    /**
     * Sent as paging values with the wave query; Page_No is stepped back on a failed request only
     * while it is above 1.
     */
    private int Page_No = 1, Page_Size = 10;
    private boolean waveScanMode, outboundOrderPicking;//是否是波次拣货模式，是否仅出库单拣货

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wavelist_pick);
        mContext = WaveListPickActivity.this;

        // When true, confirm sends a picker registration (tradeRegister) before opening the detail
        // screen; otherwise it goes straight to waveDetail.
        pickerBinding = PreferenceUtils.getPrefBoolean(mContext, "autorelatedeliverier", false);

        Util.setModuleUseNum("波次汇总配货");
        CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));

        // Defaults to wave mode on first use; onDestroy writes the current mode back, so the next
        // launch opens in the mode last used.
        waveScanMode = PreferenceUtils.getPrefBoolean(mContext, "defaultWaveListPicking", true);

        order_split = PreferenceUtils.getPrefBoolean(mContext, "order_split", false);
        scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);
        outboundOrderPicking = PreferenceUtils.getPrefBoolean(mContext, "outbound_order_picking", false);

        // Scanning starts enabled; the dialogs that wait for a user choice turn it off, and their
        // buttons or reset turn it back on.
        scanEnable = true;

        initView();
        initTitle();
    }

    private void initTitle() {
        TextView tv_cancel = (TextView) findViewById(R.id.top_btn_left);
        top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        if (waveScanMode) {
            top_title.setText("波次汇总配货");
        } else {
            top_title.setText("订单汇总配货");
        }
        top_btn_right.setText("• • •");
        top_btn_right.setVisibility(View.VISIBLE);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key so the title-bar cancel goes through the same exit
                // check as the hardware back key.
                KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEventDown);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
    }

    private void initView() {
        lv_wave = (XListView) findViewById(R.id.lv_wave);
        et_wavebarcode = (ScanEditText) findViewById(R.id.et_wavebarcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        ll_wave_barcode_panel = (LinearLayout) findViewById(R.id.ll_wave_barcode_panel);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        tv_total_count = (TextView) findViewById(R.id.tv_total_count);

        // The barcode panel is always shown; only its hint text changes with the mode.
        ll_wave_barcode_panel.setVisibility(View.VISIBLE);

        // Both adapters are built up front, so switching mode only swaps which one is attached to
        // the list view.
        waveContentAdapter = new WaveListAdapter(mContext, waves);
        orderAdapter = new OrderAdapter(mContext, orderList);
        if (!waveScanMode) {
            lv_wave.setAdapter(orderAdapter);
        } else {
            lv_wave.setAdapter(waveContentAdapter);
        }
        // Paging and pull-to-refresh are turned off; rows come only from scans.
        lv_wave.setPullLoadEnable(false);
        lv_wave.setPullRefreshEnable(false);
        lv_wave.setOnItemClickListener(this);

        btn_confirm.setOnClickListener(this);
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera button uses the same logic as a hardware scan: it reads the current
                // text and sends it to the query for the active mode.
                waveBarcode = et_wavebarcode.getText().toString();

                // While a dialog has scanning blocked, the typed or scanned text is thrown away so
                // it is not queued for later.
                if (!scanEnable) {
                    et_wavebarcode.setText("");
                    waveBarcode = "";
                }
                if (!TextUtils.isEmpty(waveBarcode) && scanEnable) {
                    if (waveScanMode) {
                        getWavesInfo();
                    } else {
                        getOrderInfo();
                    }
                }
            }
        });

        et_wavebarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // A scan from the ScanEditText listener; once scanEnable is checked, empty input
                // is ignored and anything else is routed by mode.
                waveBarcode = et_wavebarcode.getText().toString();

                if (!scanEnable) {
                    et_wavebarcode.setText("");
                    waveBarcode = "";
                }
                if (!TextUtils.isEmpty(waveBarcode) && scanEnable) {
                    if (waveScanMode) {
                        getWavesInfo();
                    } else {
                        getOrderInfo();
                    }
                }
                return false;
            }
        });

        if (!waveScanMode) {
            et_wavebarcode.setHint("订单号/物流单号");
        } else {
            et_wavebarcode.setHint("波次号/物流单号");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on each resume so a sort change made on the settings screen applies to the
        // next waveDetail and to PositionNameComparator.
        sortType = PreferenceUtils.getPrefString(mContext, "wave_list_goods_sort", "按拣货货位升序");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 点击关闭键
            case R.id.tv_cancle:
                // Cancel on the refund notice: scanning resumes and the pending order in
                // orderGoods is not added to any basket.
                scanEnable = true;
                noticeDialog.cancel();
                break;
            // 点击确定键
            case R.id.tv_sure:
                // Confirm on the refund notice: the order is accepted anyway and added as a new
                // basket.
                noticeDialog.cancel();
                scanEnable = true;
                updateOrderGoodsLayout();
                break;
            case R.id.btn_confirm:
                // Wave mode: the first wave whose status is "1" and not yet updated starts an
                // UpdateWiveStatus chain. That chain updates the rest in turn and then registers
                // or opens the detail itself, so return stops this branch from doing it twice. If
                // no wave qualifies, control falls through to the register or detail step below.
                if (waveScanMode) {//波次汇总配货
                    if (waves == null || waves.size() == 0) {
                        speak(2);
                        CustomToast.showToast(mContext, "请先扫描波次！");
                        return;
                    }
                    WaveContent contentWave;
                    for (WaveContent content : waves) {
                        if (!content.isHasUpdateWaveStatu() && content.getWavestatus().equals("1")) {
                            contentWave = content;
                            UpdateWiveStatus(contentWave);//定位波次状态更变为拣货状态，然后注册拣货人
                            return;
                        }
                    }
                } else {
                    if (orderList == null || orderList.size() == 0) {
                        speak(2);
                        CustomToast.showToast(mContext, "请先扫描订单！");
                        return;
                    }
                }

                // Both modes end here once no wave status update is pending: register the picker
                // first if pickerBinding is set, otherwise go straight to the detail screen.
                if (pickerBinding) {
                    tradeRegister();
                } else {
                    waveDetail();
                }
                break;
            // 切换波次/订单模式
            case R.id.tv_finish_replenishment:
                // Switching mode clears every basket first, so waves and orders are never mixed in
                // one pick list.
                reset();
                mPopupWindow.dismiss();
                if (waveScanMode) {
                    waveScanMode = false;
                    et_wavebarcode.setHint("订单号/物流单号");
                    lv_wave.setAdapter(orderAdapter);
                    top_title.setText("订单汇总配货");
                } else {
                    waveScanMode = true;
                    et_wavebarcode.setHint("波次号/物流单号");
                    lv_wave.setAdapter(waveContentAdapter);
                    top_title.setText("波次汇总配货");
                }
                break;
            // 重置
            case R.id.tv_car:
                // Reset drops all scanned waves, orders and merged goods and re-enables scanning,
                // but keeps the current mode.
                reset();
                mPopupWindow.dismiss();
                break;
            case R.id.tv_sort: {
                // Request code 99 is matched in onActivityResult to reload the outbound-order
                // setting after the settings screen closes.
                Intent intent = new Intent(mContext, WaveListPickingSettingActivity.class);
                startActivityForResult(intent, 99);
                mPopupWindow.dismiss();
                break;
            }
            default:
                break;
        }
    }

    /**
     * 弹出右上角overflow内容
     */
    private void popUpMyOverflow() {
        // The visible window frame gives the status-bar offset. For example, a frame top of 50 and
        // a button height of 96 place the popup at y 146, right under the title bar on the right
        // edge.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int xOffset = 0;
        int yOffset = frame.top + top_btn_right.getHeight();

        // The popup and its views are built only once and then reused; later calls only refresh
        // the mode label and show it again.
        if (null == mPopupWindow) {
            /** 初始化内容 */
            LayoutInflater inflater = getLayoutInflater();
            View convertView = inflater.inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(convertView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // 响应返回键必须的步骤
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

            // The icon views in the shared popup layout are hidden, so only the three text actions
            // remain.
            convertView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            TextView tv_car = (TextView) convertView.findViewById(R.id.tv_car);
            convertView.findViewById(R.id.iv_car).setVisibility(View.GONE);

            // This entry toggles the mode; its label names the mode it switches to, not the
            // current one.
            tv_logistic = (TextView) convertView.findViewById(R.id.tv_finish_replenishment);
            tv_sort = (TextView) convertView.findViewById(R.id.tv_sort);
            tv_sort.setText("配置");
            tv_car.setText("重置");

            convertView.setBackgroundColor(getResources().getColor(R.color.LightBlue));
            tv_logistic.setOnClickListener(this);
            tv_logistic.setVisibility(View.VISIBLE);
            tv_sort.setOnClickListener(this);
            tv_car.setOnClickListener(this);
        }

        if (waveScanMode) {
            tv_logistic.setText("定位订单");
        } else {
            tv_logistic.setText("定位波次");
        }
        mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, xOffset, yOffset);
    }

    /**
     * 获取波次数据
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWavesInfo() {
        // The input is cleared at once; the scanned text has already been copied into waveBarcode
        // by the caller.
        et_wavebarcode.setText("");
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.wellen.query");
        map.put("TradeNO", waveBarcode);
        map.put("Page_No", String.valueOf(Page_No));
        map.put("Page_Size", String.valueOf(Page_Size));
        map.put("Trade_Status", null);
        map.put("SearchType", "");
        // The warehouse id defaults to 0 when none is saved.
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");

        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // isDestroyed needs API 17, hence the TargetApi annotation; the check keeps the
                // progress dialog from being cancelled after the activity is gone.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                // optInt returns 0 when error_code is missing, so a reply without that key takes
                // the success branch. -2 sends the user through LoginOutUtil.logout.
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorCode == 0) {
                    String wellenListJson = response.optString("wellenlist");
                    if (!TextUtils.isEmpty(wellenListJson)) {
                        List<WaveContent> contentList = JSON.parseArray(wellenListJson, WaveContent.class);
                        if (contentList != null && contentList.size() > 0) {
                            // Only the first wave in the reply is used. A wave with status "2" is
                            // refused as already picked.
                            if (contentList.get(0).getWavestatus().equals("2")) {
                                speak(2);
                                CustomToast.showToast(mContext, "该波次已拣货！");
                                return;
                            }
                            // A wave is a duplicate when its wellenno matches one already scanned;
                            // it is refused before any detail request goes out.
                            if (waves.size() > 0) {//与已扫描的波次比较，避免重复扫描
                                for (WaveContent order : waves) {
                                    if (order.getWellenno().equals(contentList.get(0).getWellenno())) {
                                        CustomToast.showToast(mContext, "该波次已扫描！");
                                        speak(2);
                                        return;
                                    }
                                }
                            }

                            // The wave becomes a basket only after its goods load successfully in
                            // getWaveDetailInfo.
                            getWaveDetailInfo(contentList.get(0));
                        } else {
                            CustomToast.showToast(mContext, "没有找到对应波次信息！");
                            speak(2);
                        }
                    } else {
                        CustomToast.showToast(mContext, "没有找到对应波次信息！");
                        speak(2);
                    }
                } else {
                    speak(2);
                    String error = response.optString("error_info");
                    CustomToast.showToast(mContext, error);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                lv_wave.stopLoadMore();
                // Page_No is only stepped back on failure while it is above 1, so it does not go
                // below the first page.
                if (Page_No > 1) {
                    Page_No--;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                lv_wave.stopLoadMore();
                if (Page_No > 1) {
                    Page_No--;
                }
            }
        });
    }

    /**
     * 获取波次商品信息
     *
     * @param content
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWaveDetailInfo(final WaveContent content) {
        // Uses the shared mPD_dialog from the base activity, which the callbacks below cancel.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.wellendetail.query");
        map.put("id", content.getWellenid());
        map.put("SearchType", "0");
        // OperationType is sent only when the Precise_open preference is off. It is "1" when
        // outbound-order picking is on, and empty otherwise.
        if (!PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false)) {
            map.put("OperationType", outboundOrderPicking ? "1" : "");
        }

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");

        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 0) {
                    String goods_list_json = response.optString("goods_list");
                    List<SingleGoods> goodsList = JSONArray.parseArray(
                            goods_list_json, SingleGoods.class);
                    // A wave that returns no goods is reported as not found and is not added as a
                    // basket.
                    if (goodsList != null && goodsList.size() > 0) {
                        speak(0);
                        // The basket label is built from waves.size(), read after the wave is
                        // passed to the adapter's add.
                        waveContentAdapter.add(content);
                        content.setWaveLayout(waves.size() + "号篮子");
                        // Tags each goods entry with this wave's basket number and merges the
                        // entries into the pick list.
                        updateWaveGoodsLayout(goodsList);
                    } else {
                        CustomToast.showToast(mContext, "没有找到对应波次信息！");
                        speak(2);
                    }
                } else {
                    speak(2);
                    String error = response.optString("error_info");
                    CustomToast.showToast(mContext, error);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * 获取订单列表
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        et_wavebarcode.setText("");

        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.trade.get");
        map.put("TradeNO", waveBarcode);
        // With order splitting on, OperationType is "1" if both simple and complete split are set,
        // "2" for simple only and "3" for complete only. If neither is set, no OperationType is
        // sent.
        if (order_split) {
            if (PreferenceUtils.getPrefBoolean(mContext, "order_simple_split", false)
                    && PreferenceUtils.getPrefBoolean(mContext, "order_complet_split", false)) {
                map.put("OperationType", "1");
            } else if (PreferenceUtils.getPrefBoolean(mContext, "order_simple_split", false)) {
                map.put("OperationType", "2");
            } else if (PreferenceUtils.getPrefBoolean(mContext, "order_complet_split", false)) {
                map.put("OperationType", "3");
            }
        }
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");

        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Hides the soft keyboard and clears the field before the reply is handled, so the
                // next scan starts empty.
                Util.hideInput(mContext, et_wavebarcode);
                et_wavebarcode.setText("");
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 0) {
                    String goodsListJson = response.optString("goods_list");
                    String status = response.optString("bstockout");

                    //未开启出库单拣货时，已出库的订单不能拣货
                    if (!TextUtils.isEmpty(status) && status.equals("1") && !outboundOrderPicking) { //1:已出库
                        speak(2);
                        CustomToast.showToast(mContext, "订单已出库");
                        return;
                    }

                    // Kept in fields because the refund check and the already-picked dialog finish
                    // later and still need this order's goods and ids.
                    orderGoods = JSONArray.parseArray(goodsListJson, TradeGoods.class);
                    tradeno = response.optString("tradeno");
                    tradeID = response.optString("tradeid");
                    String isPicked = response.optString("ispickup");
                    //拣货列表上已经存在，不能重复拣货
                    if (orderList.size() > 0) {
                        for (TradeGoods order : orderList) {
                            // Orders are matched by trade number, so the same order scanned twice
                            // is refused.
                            if (order.getTradeNo().equals(tradeno)) {
                                CustomToast.showToast(mContext, "该订单号已扫描");
                                speak(2);
                                return;
                            }
                        }
                    }
                    // 已拣货
                    if (!TextUtils.isEmpty(isPicked) && isPicked.equals("1")) {
                        speak(2);
                        showTradePickedDialog();
                    } else {
                        if (orderGoods != null && orderGoods.size() > 0) {
                            getRefund();
                        }
                    }
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_wavebarcode.setText("");
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                et_wavebarcode.setText("");
                speak(2);
            }
        });
    }

    /**
     * 已经拣货
     */
    private void showTradePickedDialog() {
        // Scanning stays blocked until one of the two buttons is pressed.
        scanEnable = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前订单已拣货，是否继续？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                scanEnable = true;
                // Continuing runs the same refund check as an order that was not picked.
                if (orderGoods != null && orderGoods.size() > 0) {
                    getRefund();
                }
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                scanEnable = true;
            }
        });

        Dialog exitDialog = builder.create();
        // The dialog is not shown while the activity is finishing, since an AlertDialog needs a
        // live window.
        if (!isFinishing()) {
            exitDialog.show();
        }
    }

    // 获取订单退款
    private void getRefund() {
        dialogFlag = true;

        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.new.checkreturnorder");
        map.put("tradeno", tradeno);
        map.put("SearchType", "1");

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // 0 accepts the order at once. A positive code shows error_info in the notice
                // dialog, so the user decides through tv_sure or tv_cancle. -2 logs out with
                // message code 200, and any other negative code only plays the error sound.
                int errorCode = response.optInt("error_code");
                System.out.print(response);
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (errorCode == 0) {
                    updateOrderGoodsLayout();
                } else if (errorCode > 0) {
                    String explain = response.optString("error_info");
                    showNoticeDialog(explain);
                    // With scan voice on, the refund is announced as a spoken word instead of the
                    // plain error tone.
                    if (scanVoice) {
                        speak("退款");
                    } else {
                        speak(2);
                    }
                } else {
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                if (mPD_dialog != null) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showNoticeDialog(String message) {
        // The dialog layout is inflated only once and its buttons are routed to this activity's
        // onClick under tv_cancle and tv_sure.
        if (noticeDialog == null) {
            builder = new AlertDialog.Builder(this);
            view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des = (TextView) view.findViewById(R.id.tv_order_des);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            builder.setView(view);
        }
        // The reused view may still belong to the previous dialog. Detaching it first avoids
        // Android's "child already has a parent" error when the new dialog sets the same view.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        tv_des.setText(message + "确认继续吗？");
        // A new dialog is created for each notice while the content view is reused; noticeDialog
        // always points to the latest one, so the onClick handlers cancel it.
        noticeDialog = builder.create();
        if (!isDestroyed()) {
            noticeDialog.show();
        }
        // Stays false until the user answers through tv_cancle or tv_sure.
        scanEnable = false;
    }

    // 商品信息
    private void updateWaveGoodsLayout(List<SingleGoods> list) {
        // count is the number of waves, so each goods entry is tagged with its basket number. For
        // example, in the third basket with count 2, goodslayout becomes "(3)×" followed by
        // Util.removeZero of the count.
        int count = waves.size();
        for (SingleGoods goods : list) {
            goods.setGoodslayout("(" + count + ")×" + Util.removeZero(goods.getGoods_count() + ""));
        }
        updateWaveGoodsData(list);
        waveContentAdapter.notifyDataSetChanged();
        // The total shows how many baskets are in use.
        tv_total_count.setText("总篮子：" + count);
        tv_total_count.setVisibility(View.VISIBLE);
    }

    /**
     * 更新订单商品数据
     */
    private void updateOrderGoodsLayout() {
        // With the lacking-goods preference on, only goods marked with ismarked 1 are kept. An
        // order with none of these is refused and gets no basket.
        if (PreferenceUtils.getPrefBoolean(mContext, "pick_lacking_goods", false)) {
            List<TradeGoods> newList = new ArrayList<>();
            for (TradeGoods goods : orderGoods) {
                if (goods.getIsmarked() == 1) {
                    newList.add(goods);
                }
            }
            if (newList.size() == 0) {
                CustomToast.showToast(mContext, "该订单不存在缺货货品！");
                speak(2);
                return;
            }
            orderGoods = newList;
        }

        // Each order is shown as a placeholder holding only its trade number, id and basket label.
        // The label uses the list size after the add, so the first order is "1号篮子".
        TradeGoods tradeGoods = new TradeGoods();
        tradeGoods.setTradeNo(tradeno);
        tradeGoods.setTrade_id(tradeID);
        orderList.add(tradeGoods);
        tradeGoods.setTradeLayout(orderList.size() + "号篮子");
        orderAdapter.notifyDataSetChanged();
        speak(0);

        tv_total_count.setText("总篮子：" + orderList.size());
        tv_total_count.setVisibility(View.VISIBLE);

        List<SingleGoods> goodsList = new ArrayList<>();
        // Same basket number as the label above, used in each goods entry's "(n)×count" tag.
        int orderIndex = orderList.size();
        for (TradeGoods goods : orderGoods) {
            SingleGoods goodsObject = new SingleGoods();

            // Copies each order line into a SingleGoods so that order goods and wave goods share
            // one merged list and one detail screen.
            goodsObject.setGoodslayout("(" + orderIndex + ")×" + Util.removeZero(goods.getGoods_count() + ""));
            goodsObject.setPosition_name(goods.getPosition_name());
            goodsObject.setBarcode(goods.getBarcode());
            goodsObject.setUnit(goods.getUnit());
            goodsObject.setSpec_name(goods.getSpec_name());
            goodsObject.setGoodsno(goods.getGoods_code());
            goodsObject.setGoods_count(goods.getGoods_count());
            goodsObject.setSpec_id(goods.getSpec_id());
            goodsObject.setGoods_id(goods.getGoods_id());
            goodsObject.setGoods_name(goods.getGoods_name());
            goodsObject.setPicurl(goods.getPicurl());
            // Stored as "tradeID:count"; when the same goods come from other orders,
            // updateWaveGoodsData joins these pairs with ";".
            goodsObject.setTradeid(tradeID + ":" + goods.getGoods_count());
            goodsObject.setPositionremark(goods.getPosition_remark());//商品货位备注
            goodsObject.setGoods_flag(goods.getGoods_name2());//商品标识

            goodsList.add(goodsObject);
        }

        updateWaveGoodsData(goodsList);
    }

    /**
     * 统计篮子商品总数量
     *
     * @param list 当前篮子商品列表
     */
    private void updateWaveGoodsData(List<SingleGoods> list) {
        // Goods match when both goods_id and spec_id are equal. A match appends the tag with ","
        // and the trade pair with ";", and adds the counts with Util.doubleAdd. For example,
        // "(1)×2" with count 2 merged with "(3)×1" with count 1 becomes "(1)×2,(3)×1" with count
        // 3.
        if (mGoodsList.size() > 0) {
            boolean isHaved;
            for (SingleGoods goods : list) {
                isHaved = false;
                for (SingleGoods host : mGoodsList) {
                    if (host.getGoods_id().equals(goods.getGoods_id()) && host.getSpec_id().equals(goods.getSpec_id())) {
                        isHaved = true;
                        host.setGoodslayout(host.getGoodslayout() + "," + goods.getGoodslayout());
                        host.setTradeid(host.getTradeid() + ";" + goods.getTradeid());//订单id:商品数量；……
                        host.setGoods_count(Util.doubleAdd(host.getGoods_count(), goods.getGoods_count()));
                        break;
                    }
                }
                // Goods with no match become new entries; the incoming object itself is stored and
                // is changed by later merges.
                if (!isHaved) {
                    mGoodsList.add(goods);
                }
            }
        } else {
            // When the pick list is empty the whole list is taken as is, with no merging of
            // entries inside it.
            mGoodsList.addAll(list);
        }

        // The confirm button appears once at least one basket has added goods; reset hides it
        // again.
        if (btn_confirm.getVisibility() == View.GONE) {
            btn_confirm.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更改波次状态
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void UpdateWiveStatus(final WaveContent waveContent) {
        // Asks the server to set trade_status "0" on the one wave given; the waves are handled one
        // request at a time.
        waveStausDialog = DialogUtil.showProgressDialog(mContext, "波次状态改变中...", true);

        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.updata.wavestatus");
        map.put("id", waveContent.getWellenid());
        map.put("trade_status", "0");

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");

        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && waveStausDialog != null && waveStausDialog.isShowing()) {
                    waveStausDialog.cancel();
                }

                int errorCode = response.optInt("error_code");
                if (errorCode == 0) {
                    // Marking the wave as updated keeps the search below, and any later confirm,
                    // from sending it again.
                    waveContent.setHasUpdateWaveStatu(true);
                    // Looks for the next wave with status "1" that is not yet updated and
                    // recurses, so the chain ends only when none are left. With a single wave the
                    // search is skipped.
                    if (waves.size() > 1) {
                        WaveContent contentWave;
                        for (WaveContent content : waves) {
                            if (!content.isHasUpdateWaveStatu() && content.getWavestatus().equals("1")) {
                                contentWave = content;
                                UpdateWiveStatus(contentWave);//定位波次状态更变为拣货状态，然后注册拣货人
                                return;
                            }
                        }
                    }
                    // Runs only after every qualifying wave has been updated. If a request fails
                    // the chain stops, and a later confirm picks up the waves still not marked.
                    if (pickerBinding) {
                        tradeRegister();
                    } else {
                        waveDetail();
                    }
                } else {
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (!isDestroyed() && waveStausDialog != null && waveStausDialog.isShowing()) {
                    waveStausDialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                if (!isDestroyed() && waveStausDialog != null && waveStausDialog.isShowing()) {
                    waveStausDialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * 跳转波次详情页面
     */
    private void waveDetail() {
        // Without merged goods there is nothing to pick, so the screen stays open.
        if (mGoodsList.size() == 0) {
            CustomToast.showToast(mContext, "请先扫描波次或者订单");
            speak(2);
            return;
        }
        //按货位或货位备注升序排序，没有货位（备注）的商品排在最后
        SingleGoods[] sortGoodsList = mGoodsList.toArray(new SingleGoods[mGoodsList.size()]);
        // Sorts a copy in array form; the comparator reads sortType to choose between position
        // name and position remark.
        Arrays.sort(sortGoodsList, new PositionNameComparator());
        List<SingleGoods> sortGoodsListExchanged = new ArrayList<>();
        sortGoodsListExchanged.addAll(Arrays.asList(sortGoodsList));

        List<SingleGoods> newList = new ArrayList<>();
        // Goods with an empty key for the chosen sort are collected here and moved to the end in
        // their sorted order. A sortType that matches neither value moves nothing.
        for (SingleGoods singleGoods : sortGoodsListExchanged) {
            if (sortType.equals("按拣货货位升序") && TextUtils.isEmpty(singleGoods.getPosition_name())) {
                newList.add(singleGoods);
            } else if (sortType.equals("按货位备注升序") && TextUtils.isEmpty(singleGoods.getPositionremark())) {
                newList.add(singleGoods);
            }
        }
        if (newList.size() > 0) {
            sortGoodsListExchanged.removeAll(newList);
            sortGoodsListExchanged.addAll(newList);
        }

        Bundle bundle = new Bundle();
        // The cast is valid because the list is built with new ArrayList just above.
        bundle.putParcelableArrayList("checkorder_no", (ArrayList<SingleGoods>) sortGoodsListExchanged);
        Intent intent = null;
        if (waveScanMode) {
            intent = new Intent(mContext, WaveListPickDetailActivity.class);
            // Wave mode passes the waves to the wave detail screen; order mode passes the order
            // placeholders to the order detail screen.
            bundle.putParcelableArrayList("allWavesList", (ArrayList<WaveContent>) waves);
        } else {
            intent = new Intent(mContext, OrderListPickDetailActivity.class);
            bundle.putParcelableArrayList("allOrderList", (ArrayList<TradeGoods>) orderList);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing hands the pick list over completely; backing out of the detail screen does not
        // return to these baskets.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat while the key is held, so only one exit dialog
        // opens per press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // With nothing scanned the activity closes at once; otherwise the user must confirm
            // losing the current work.
            if (waves.size() <= 0 && orderList.size() <= 0) {
                finish();
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 提示是否退出
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前作业中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * 拣货登记
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void tradeRegister() {
        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.operator.upload");
        // Each wave adds a record of its wellenid, the login name and type "2"; each order adds
        // its trade number with type "1".
        List<PicRegister> basicContentList = new ArrayList<>();
        if (waveScanMode) {
            for (WaveContent content : waves) {
                basicContentList.add(new PicRegister(content.getWellenid(), PreferenceUtils.getPrefString(mContext, "loginname", ""), "", "2"));//拣货状态
            }
        } else {
            for (TradeGoods content : orderList) {
                basicContentList.add(new PicRegister(content.getTradeNo(), PreferenceUtils.getPrefString(mContext, "loginname", ""), "", "1"));//拣货状态
            }
        }

        // The records are wrapped as {"packageoperators":[...]} and sent as the content parameter.
        String operators = JSONArray.toJSONString(basicContentList);
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"packageoperators\":").append(operators);
        sb.append("}");
        Logger.d(sb.toString());
        map.put("content", sb.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");

        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int errorCode = response.optInt("error_code");
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (errorCode == 0) {
                    speak(0);
                    CustomToast.showToast(mContext, "登记成功");
                    waveDetail();
                } else {
                    // Error code 2 still opens the detail screen, while also showing error_info
                    // and the error sound. Any other nonzero code keeps the user on this screen.
                    if (errorCode == 2) {
                        waveDetail();
                    }
                    String error = response.optString("error_info");
                    CustomToast.showToast(mContext, error);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                super.onFailure(statusCode, headers, error, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 99) {
            // Only the outbound-order setting is reloaded here; the sort setting is reloaded in
            // onResume.
            outboundOrderPicking = PreferenceUtils.getPrefBoolean(mContext, "outbound_order_picking", false);
        }
    }

    private void reset() {
        // Clears the waves, merged goods and order placeholders and refreshes both adapters,
        // whichever one is attached.
        waves.clear();
        mGoodsList.clear();
        orderList.clear();
        waveContentAdapter.notifyDataSetChanged();
        orderAdapter.notifyDataSetChanged();
        btn_confirm.setVisibility(View.GONE);
        et_wavebarcode.setText("");
        scanEnable = true;

        tv_total_count.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saves the current mode as the default for the next onCreate.
        PreferenceUtils.setPrefBoolean(mContext, "defaultWaveListPicking", waveScanMode);
    }

    /**
     * Orders goods by position name or position remark, chosen by sortType each time compare runs.
     */
    private class PositionNameComparator implements Comparator<SingleGoods> {
        @Override
        public int compare(SingleGoods lhs, SingleGoods rhs) {
            // A null value compares as an empty string, which sorts first. String.compareTo works
            // character by character, so "A10" sorts before "A2".
            String left;
            String right;
            if (sortType.equals("按拣货货位升序")) {
                left = lhs.getPosition_name();
                right = rhs.getPosition_name();
            } else {
                left = lhs.getPositionremark();
                right = rhs.getPositionremark();
            }
            // 没有货位（备注）的商品按空串比较，之后会被移到末尾
            return (left == null ? "" : left).compareTo(right == null ? "" : right);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Runs on the main looper and is passed to LoginOutUtil.logout with message codes 100 and 200.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                default:
                    break;
            }
        }
    };
}

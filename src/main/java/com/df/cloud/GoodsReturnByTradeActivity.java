/*
 * Scanned order numbers are turned into one merged list of goods to return, which is then handed
 * to a detail screen. A scan or camera-icon tap sets mBarcode and calls getOrderInfo, which posts
 * it to the server address stored in preferences. On success, goods with bblockup 1 are dropped
 * and the user may be asked about goods lacking a position; then updateOrderGoodsLayout adds a
 * numbered basket to orderList, and updateWaveGoodsData folds the goods into mGoodsList by goods
 * and spec id. The confirm button sorts mGoodsList by position name and passes it and orderList to
 * GoodsReturnByTradeDetailActivity. orderList and mGoodsList are shared state kept in step, and
 * reset clears both.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.OrderAdapter;
import com.df.cloud.bean.ReturnGoods;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.TradeGoods;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 按单归还页面：扫描订单后汇总货品并开始归还
 *
 */
public class GoodsReturnByTradeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Merged goods across every accepted order, one entry per goods_id plus spec_id pair; each
     * entry's goodslayout and tradeid strings accumulate every order's share.
     */
    private List<SingleGoods> mGoodsList = new ArrayList<>();
    private ImageView iv_camera;
    private TextView top_title, top_btn_right, tv_total_count, tv_logistic;
    private ScanEditText et_barcode;
    private LinearLayout ll_barcode_panel;
    /**
     * mBarcode is the scanned text sent as tradeno; tradeID and tradeno hold the server's ids for
     * the order being processed and are read later by updateOrderGoodsLayout, possibly only after
     * a dialog answer.
     */
    private String mBarcode, tradeID, tradeno;

    /**
     * Built lazily on the first overflow tap and reused afterwards.
     */
    private PopupWindow mPopupWindow;

    private Context mContext;
    private XListView lv_trade;
    private Button btn_confirm;

    private OrderAdapter orderAdapter;
    /**
     * Goods from the latest server response, filtered in place (removeAll) before being converted
     * to SingleGoods.
     */
    private List<ReturnGoods> orderGoods;
    /**
     * One TradeGoods per accepted order; an order's position plus one is its basket number. The
     * adapter holds this same list, so it must be notified after each change.
     */
    private List<TradeGoods> orderList = new ArrayList<>();
    /**
     * Passed to LoginOutUtil.logout with code 100 when the server answers error_code -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wavelist_pick);
        mContext = this;

        Util.setModuleUseNum("拣货归还");
        CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));

        initView();
        initTitle();
    }

    private void initTitle() {
        TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        top_title.setText("按单归还");
        top_btn_right.setText("• • •");
        top_btn_right.setVisibility(View.VISIBLE);

        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key with repeat count 0 so the title-bar back button goes
                // through the same exit confirmation as the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUpMyOverflow();
            }
        });
    }

    private void initView() {
        lv_trade = (XListView) findViewById(R.id.lv_wave);
        et_barcode = (ScanEditText) findViewById(R.id.et_wavebarcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        ll_barcode_panel = (LinearLayout) findViewById(R.id.ll_wave_barcode_panel);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        tv_total_count = (TextView) findViewById(R.id.tv_total_count);

        ll_barcode_panel.setVisibility(View.VISIBLE);

        // The adapter is built over orderList itself, so adding to or clearing orderList only
        // needs notifyDataSetChanged.
        orderAdapter = new OrderAdapter(mContext, orderList);
        lv_trade.setAdapter(orderAdapter);
        // The list is filled only by scans, so pull-to-load and pull-to-refresh are turned off.
        lv_trade.setPullLoadEnable(false);
        lv_trade.setPullRefreshEnable(false);
        lv_trade.setOnItemClickListener(this);

        btn_confirm.setOnClickListener(this);

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user submit typed text by tapping the camera icon; empty text sends no
                // request.
                mBarcode = et_barcode.getText().toString();
                if (!TextUtils.isEmpty(mBarcode))
                    getOrderInfo();
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                mBarcode = et_barcode.getText().toString();
                if (!TextUtils.isEmpty(mBarcode)) {
                    getOrderInfo();
                }
                return false;
            }
        });
        et_barcode.setHint("订单号/物流单号/出库单号");
        btn_confirm.setText("开始归还");
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // tv_car and tv_finish_replenishment live in the popup layout and get this listener only
        // in popUpMyOverflow, so mPopupWindow already exists when those cases run.
        switch (v.getId()) {
            case R.id.tv_car:
                // Switching to return-by-goods finishes this screen and drops any scanned orders
                // without asking.
                startActivity(new Intent(mContext, GoodsReturnByGoodsActivity.class));
                mPopupWindow.dismiss();
                finish();
                break;
            case R.id.tv_finish_replenishment:
                reset();
                mPopupWindow.dismiss();
                break;
            case R.id.btn_confirm://开始归还
                if (orderList == null || orderList.size() == 0) {
                    speak(2);
                    CustomToast.showToast(mContext, "请先扫描订单！");
                } else {
                    startReturn();
                }
                break;
            default:
                break;
        }
    }

    private void popUpMyOverflow() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Places the popup just below the title bar: e.g. a status-bar top of 24 px and a button
        // height of 48 px give a y offset of 72 px from the top-right corner.
        int offset = top_btn_right.getHeight() + rect.top;
        if (mPopupWindow == null) {
            LayoutInflater layoutInflater = getLayoutInflater();
            View layout = layoutInflater.inflate(R.layout.pw_wave_select, null);
            // A focusable popup with a background drawable and outside touch enabled closes on a
            // tap outside it.
            mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            // The shared popup layout is adapted: the sort row and car icon are hidden, tv_car
            // becomes "按货归还" and tv_finish_replenishment becomes "重置".
            layout.findViewById(R.id.ll_sort).setVisibility(View.GONE);
            TextView tv_car = (TextView) layout.findViewById(R.id.tv_car);
            layout.findViewById(R.id.iv_car).setVisibility(View.GONE);
            tv_logistic = (TextView) layout.findViewById(R.id.tv_finish_replenishment);
            tv_car.setText("按货归还");
            layout.setBackgroundColor(getResources().getColor(R.color.LightBlue));
            tv_logistic.setText("重置");

            tv_logistic.setOnClickListener(this);
            tv_logistic.setVisibility(View.VISIBLE);
            tv_car.setOnClickListener(this);
        }
        mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, offset);
    }

    /**
     * 获取当前订单的商品和库位信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // The field is cleared before the request so the next scan starts blank; mBarcode keeps
        // the value being sent.
        et_barcode.setText("");
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.trade.backgoodsget");
        map.put("tradeno", mBarcode);
        // Warehouse id comes from preferences, defaulting to 0, and is sent as a string.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Util.hideInput(mContext, et_barcode);
                et_barcode.setText("");
                // isDestroyed needs API 17, hence the TargetApi annotation; the check keeps the
                // progress dialog from being touched after the activity is gone.
                if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                // error_code -2 logs out, 0 is success, and any other value shows error_info with
                // an error sound.
                int error_code = jsonObject.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String result = jsonObject.optString("goodslist");
                    orderGoods = JSONArray.parseArray(result, ReturnGoods.class);
                    // If goodslist is missing or empty, nothing more is done for this scan.
                    if (orderGoods != null && orderGoods.size() > 0) {
                        tradeno = jsonObject.optString("tradeno");
                        tradeID = jsonObject.optString("tradeid");
                        // The duplicate check uses the tradeno returned by the server, not the
                        // scanned text, so the same order scanned by a logistics or outbound
                        // number is still caught.
                        if (orderList.size() > 0) {
                            for (TradeGoods tradeGoods : orderList) {
                                if (tradeGoods.getTradeNo().equals(tradeno)) {
                                    CustomToast.showToast(mContext, "该订单号已扫描");
                                    speak(2);
                                    return;
                                }
                            }
                        }
                        List<ReturnGoods> lstNoStore = new ArrayList<>();
                        List<ReturnGoods> lstNoPosition = new ArrayList<>();
                        for (ReturnGoods returnGoods : orderGoods) {
                            // Goods with bblockup 1 are removed outright; only the rest are
                            // checked for an empty position name, so a blocked item never reaches
                            // the position dialog.
                            if (returnGoods.getBblockup() == 1) {//停售
                                lstNoStore.add(returnGoods);
                            } else {
                                if (TextUtils.isEmpty(returnGoods.getPosition_name())) {//没有货位的货品
                                    lstNoPosition.add(returnGoods);
                                }
                            }
                        }
                        if (lstNoStore.size() > 0) {
                            orderGoods.removeAll(lstNoStore);
                        }

                        // Example: 3 goods, 1 with bblockup 1 and 1 without a position, leave 2 in
                        // orderGoods, and the dialog then lists the one without a position.
                        if (orderGoods.size() > 0) {
                            if (lstNoPosition.size() > 0) {
                                showNoPositionGoodsDelDialog(lstNoPosition);
                            } else {
                                updateOrderGoodsLayout();
                            }
                        } else {
                            CustomToast.showToast(mContext, "该订单已没有需要归还的货品，请确认！");
                            speak(2);
                        }
                    }
                } else {
                    speak(2);
                    String error_info = jsonObject.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Both failure overloads do the same cleanup: close the progress dialog, clear the
                // field and play the error sound.
                if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                et_barcode.setText("");
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                et_barcode.setText("");
                speak(2);
            }
        });
    }

    private void updateOrderGoodsLayout() {
        // The basket label is set after adding, so it equals the new size: the third accepted
        // order becomes "3号篮子".
        TradeGoods orderInfo = new TradeGoods();
        orderInfo.setTradeNo(tradeno);
        orderInfo.setTrade_id(tradeID);
        orderList.add(orderInfo);
        orderInfo.setTradeLayout(orderList.size() + "号篮子");
        orderAdapter.notifyDataSetChanged();
        speak(0);
        tv_total_count.setText("总篮子：" + orderList.size());
        tv_total_count.setVisibility(View.VISIBLE);

        List<SingleGoods> lstGoods = new ArrayList<>();
        // Every goods line of this order is tagged with the same basket number.
        int curOrderCount = orderList.size();
        for (ReturnGoods returnGoods : orderGoods) {
            SingleGoods singleGoods = new SingleGoods();
            // The layout string is "(basket)×count", e.g. "(2)×" followed by the count passed
            // through Util.removeZero for basket 2.
            singleGoods.setGoodslayout("(" + curOrderCount + ")×" + Util.removeZero(returnGoods.getGoods_count() + ""));
            // Missing position names and remarks become "", which the position sort relies on.
            singleGoods.setPosition_name(TextUtils.isEmpty(returnGoods.getPosition_name()) ? "" : returnGoods.getPosition_name());

            singleGoods.setBarcode(returnGoods.getBarcode());
            singleGoods.setUnit(returnGoods.getUnit());

            singleGoods.setSpec_name(returnGoods.getSpec_name());
            singleGoods.setGoodsno(returnGoods.getGoodsno());
            singleGoods.setGoods_count(returnGoods.getGoods_count());
            singleGoods.setSpec_id(returnGoods.getSpec_id());
            singleGoods.setGoods_id(returnGoods.getGoods_id());

            singleGoods.setGoods_name(returnGoods.getGoodsname());

            singleGoods.setPicurl(returnGoods.getPicurl());
            // Each order contributes a "tradeid:count" pair; merged entries join these pairs with
            // ";".
            singleGoods.setTradeid(tradeID + ":" + returnGoods.getGoods_count());//tradeid:货品数量
            singleGoods.setPositionremark(TextUtils.isEmpty(returnGoods.getPositionremark()) ? "" : returnGoods.getPositionremark());
            singleGoods.setGoods_flag(returnGoods.getGoods_flag());
            lstGoods.add(singleGoods);
        }
        updateWaveGoodsData(lstGoods);
    }


    /**
     * Merges by goods_id and spec_id: a match appends the layout with "," and the tradeid with
     * ";", and adds the counts with Util.doubleAdd. Example: basket 1 holds A×2 and basket 2 holds
     * A×1, giving layout "(1)×2,(2)×1", tradeid "t1:2;t2:1" and count 3.
     */
    private void updateWaveGoodsData(List<SingleGoods> list) {
        if (mGoodsList.size() > 0) {
            for (SingleGoods orderGoods : list) {
                boolean isExists = false;
                for (SingleGoods goodsPicking : mGoodsList) {
                    boolean sameGoods = goodsPicking.getGoods_id().equals(orderGoods.getGoods_id())
                            && goodsPicking.getSpec_id().equals(orderGoods.getSpec_id());
                    if (sameGoods) {
                        goodsPicking.setGoodslayout(goodsPicking.getGoodslayout() + "," + orderGoods.getGoodslayout());
                        goodsPicking.setTradeid(goodsPicking.getTradeid() + ";" + orderGoods.getTradeid());
                        goodsPicking.setGoods_count(Util.doubleAdd(goodsPicking.getGoods_count(), orderGoods.getGoods_count()));
                        isExists = true;
                        break;
                    }
                }
                // Goods not yet in the list are added as new entries.
                if (!isExists)
                    mGoodsList.add(orderGoods);
            }
        } else mGoodsList.addAll(list);
        // The confirm button appears after the first merge; reset hides it again.
        if (btn_confirm.getVisibility() == View.GONE) btn_confirm.setVisibility(View.VISIBLE);
    }

    /**
     * 开始归还
     */
    private void startReturn() {
        // mGoodsList can be empty here only if orders were accepted without goods, since each
        // accepted order adds at least one goods line.
        if (mGoodsList.size() == 0) {
            CustomToast.showToast(mContext, "请先扫描订单");
            speak(2);
            return;
        }
        SingleGoods[] array = mGoodsList.toArray(new SingleGoods[mGoodsList.size()]);
        // String.compareTo orders positions lexically, e.g. "A-10" before "A-2"; empty positions
        // come first.
        Arrays.sort(array, new PositionNameComparator());
        List<SingleGoods> ary = new ArrayList<>();
        ary.addAll(Arrays.asList(array));

        Bundle b = new Bundle();
        // The casts hold because ary and orderList are both created as ArrayList in this class.
        b.putParcelableArrayList("checkorder_no", (ArrayList<SingleGoods>) ary);
        Intent intent = new Intent(mContext, GoodsReturnByTradeDetailActivity.class);
        b.putParcelableArrayList("allOrderList", (ArrayList<TradeGoods>) orderList);
        intent.putExtras(b);
        startActivity(intent);
        // Finishing this screen means the detail screen does not return to it.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 keeps a held key from opening the exit dialog repeatedly;
        // confirmation is asked only once orders are scanned.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (orderList.size() > 0) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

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
        builder.create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showNoPositionGoodsDelDialog(final List<ReturnGoods> list) {
        // Builds a comma-separated list of goods numbers; the empty-buffer check keeps a leading
        // comma out.
        StringBuffer strbuf = new StringBuffer();
        for (ReturnGoods returnGoods : list) {
            if (TextUtils.isEmpty(strbuf.toString())) {
                strbuf.append(returnGoods.getGoodsno());
            } else {
                strbuf.append(",").append(returnGoods.getGoodsno());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("货品编号为[" + strbuf.toString() + "]的货品不存在拣货货位，确认剔除这些货品？");
        // Confirming removes the listed goods and adds the order only if any goods remain.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                orderGoods.removeAll(list);
                if (orderGoods.size() > 0) updateOrderGoodsLayout();
                else {
                    CustomToast.showToast(mContext, "该订单已没有需要归还的货品，请确认！");
                    speak(2);
                }
            }
        });
        // Cancelling keeps the goods without a position and adds the order anyway, with their
        // positions set to "".
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                updateOrderGoodsLayout();
            }
        });
        Dialog dialog = builder.create();
        // If the activity is already destroyed, the dialog is not shown and the order is neither
        // added nor rejected.
        if (!isDestroyed()) dialog.show();
    }

    /**
     * Clears both shared lists and hides the confirm button and basket total; tradeno, tradeID and
     * orderGoods are simply overwritten by the next successful scan.
     */
    private void reset() {
        mGoodsList.clear();
        orderList.clear();
        orderAdapter.notifyDataSetChanged();
        btn_confirm.setVisibility(View.GONE);
        et_barcode.setText("");
        tv_total_count.setVisibility(View.GONE);
    }

    private class PositionNameComparator implements Comparator<SingleGoods> {
        /**
         * Position names here come from updateOrderGoodsLayout, which stores "" instead of an
         * empty value, so items without a position sort first.
         */
        public int compare(SingleGoods left, SingleGoods right) {
            return left.getPosition_name().compareTo(right.getPosition_name());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

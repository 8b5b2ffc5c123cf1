package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.bean.CompleteGoods;
import com.df.cloud.bean.FitGoods;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.tablemanager.Connector;

public class StockoutCheckActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    private ScanEditText et_barcode;
    private XListView lv_goods;
    private List<TradeGoods> mGoodsList = new ArrayList<>();
    private NewGoodsOutstockAdapter mGoodsOutstockAdapter;

    private TradeGoods snGoods;
    private String tradeno;
    private Activity mContext;
    private ProgressDialog mPD_dialog;
    private String errorInfo;

    private int mSelectPosion;
    private MyBroadcast myBroadcast;
    private boolean scanVoice;
    /**
     * Set to 1 by setToGoodsStatus.
     */
    public int status_tag = 0;// 状态标识
    private boolean goodsCodeScanAble;// 是否允许货品编号扫描
    private String completeCode;//套件条码
    private String universalBarcode;//通用条码
    private boolean universalBarcodeSwith;
    private boolean completeCodeSwith;
    private boolean goodsVerifyBySerial;
    private int sound_type;//声音类型
    /**
     * Written to preferences in onDestroy together with the date.
     */
    public int inspectionOrderNum;//校验单数


    /**
     * 货品信息
     *
     * @param barcode
     */
    private void getGoodsInfo(String barcode) {
        // The kit barcode fills every unfinished line up to its plan count. Serial-tracked lines
        // are skipped when serial verification is on, because each serial must be scanned.
        // mSelectPosion ends on the last line filled.
        if (completeCodeSwith && !TextUtils.isEmpty(completeCode) && completeCode.equalsIgnoreCase(barcode)) {//判断是否开启，当前条码和之前存储的条码是否相同

            for (TradeGoods g : mGoodsList) {
                if (g.getGoods_downcount() < g.getGoods_count()) {
                    if (g.getBsn().equals("1") && goodsVerifyBySerial) {//需要录入序列号的商品不能直接补满
                        continue;
                    }
                    mSelectPosion = mGoodsList.indexOf(g);
                    g.setGoods_downcount(g.getGoods_count());
                }
            }
            initSelectGoods();
            if (GoodsCountCHK()) {
                StockOutCHKConfirm();//判断校验数量是否与商品数量相同
            }
            return;
        }

        // The universal barcode adds one to the first line that still has room. If no line has
        // room, the scan falls through to the server lookup below.
        if (universalBarcodeSwith && !TextUtils.isEmpty(universalBarcode) && universalBarcode.equalsIgnoreCase(barcode)) {//判断是否开启，当前条码和之前存储的条码是否相同
            for (TradeGoods g : mGoodsList) {
                // The checked count must stay at or below the plan count.
                if (g.getGoods_downcount() + 1 <= g.getGoods_count()) {//校验数量不能大于计划数
                    mSelectPosion = mGoodsList.indexOf(g);
                    if (g.getBsn().equals("1") && goodsVerifyBySerial) {//是序列号并且勾选了扫描序号
                        snGoods = g;
                        List<String> allSerialList = new ArrayList<>();
                        for (TradeGoods goods : mGoodsList) {
                            // Serials already entered on the other lines are sent along so the
                            // serial screen can reject duplicates. The selected line itself
                            // travels separately as serialGoods.
                            if (goods != g) {
                                //如果该货品有序列号，则需要全部加入列表传入验证界面查重;
                                if ("1".equals(goods.getBsn()) && !TextUtils.isEmpty(goods.getSerial_numbers())) {
                                    String[] serialSplit = goods.getSerial_numbers().split(",");
                                    allSerialList.addAll(Arrays.asList(serialSplit));
                                }
                            }
                        }

                        Intent intent = new Intent(mContext, StockOutBySerialActivity.class);
                        intent.putStringArrayListExtra("allSerialList", (ArrayList<String>) allSerialList);
                        intent.putExtra("serialGoods", g);
                        // The result comes back with request code 88; the count is not changed
                        // here.
                        startActivityForResult(intent, 88);
                    } else {
                        g.setGoods_downcount(g.getGoods_downcount() + 1);
                        initSelectGoods();
                        if (GoodsCountCHK()) {
                            StockOutCHKConfirm();//判断校验数量是否与商品数量相同
                        }
                    }
                    // The success sound plays even when only the serial screen was opened.
                    if (scanVoice) {
                        speak("正确");
                    } else {
                        speak(sound_type);
                    }
                    return;
                }
            }
        }

        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.goods.list.fit");
        params.put("BarCode", barcode);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
                requestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        int error_code = response.optInt("error_code");
                        // Here -2 only clears the input, while getSerial handles -2 by logging
                        // out.
                        if (error_code == -2) {
                            clear();
                        } else if (error_code == 0) {
                            // On success error_info is read as a number of matches; on failure it
                            // is read as the message text to show.
                            int error_info = response.optInt("error_info");
                            clear();
                            String fitgoods_list = response.optString("fitgoods_list");
                            // With no matches or an empty list the barcode is treated as an
                            // ordinary goods barcode and passed to verify.
                            if (!TextUtils.isEmpty(fitgoods_list) && error_info > 0) {
                                List<FitGoods> goodsList = JSON.parseArray(fitgoods_list, FitGoods.class);
                                if (goodsList != null && goodsList.size() > 0) {
                                    if (!TextUtils.isEmpty(goodsList.get(0).getGoods_list())) {
                                        List<CompleteGoods> completeGoodsList = JSON.parseArray(goodsList.get(0).getGoods_list(), CompleteGoods.class);
                                        List<Integer> indexLists = new ArrayList<>();
                                        List<Double> counts = new ArrayList<>();
                                        boolean checkGoods = false;
                                        for (CompleteGoods comp : completeGoodsList) {
                                            for (int j = 0; j < mGoodsList.size(); j++) {
                                                TradeGoods g = mGoodsList.get(j);
                                                // A component matches the first line with the same
                                                // goods id and spec id whose remaining quantity
                                                // (plan minus checked) covers the component count;
                                                // the break stops it from filling two lines.
                                                if (comp.getGoodsid().equals(g.getGoods_id()) && comp.getSpecid().equals(g.getSpec_id())
                                                        && g.getGoods_count() - g.getGoods_downcount() >= Double.valueOf(comp.getGoodscount())) {
                                                    indexLists.add(j);
                                                    // New totals are collected first and written only
                                                    // after every component fits, so a kit that does not
                                                    // fully fit changes no line.
                                                    counts.add(Util.doubleAdd(g.getGoods_downcount(), NumberUtil.parseDouble(comp.getGoodscount())));
                                                    checkGoods = true;
                                                    break;
                                                }
                                                checkGoods = false;
                                            }
                                        }
                                        // checkGoods only reflects the last component, so the size
                                        // check is what proves that every component found a line.
                                        // Example: a kit of 2×A and 1×B where line A has plan 5
                                        // and checked 4 leaves only B matched, so 1 ≠ 2 and the
                                        // scan falls back to verify(barcode).
                                        if (checkGoods && indexLists.size() == completeGoodsList.size()) {//套件内每个商品的待校验数量都足够时才按套件校验，否则按普通条码校验
                                            int index = 0;
                                            for (int j = 0; j < indexLists.size(); j++) {
                                                index = indexLists.get(j);
                                                TradeGoods goods = mGoodsList.get(index);
                                                goods.setGoods_downcount(counts.get(j));
                                            }
                                            // This scrolls to the last line updated by the kit.
                                            lv_goods.smoothScrollToPosition(index);
                                            mGoodsOutstockAdapter.notifyDataSetChanged();
                                            if (GoodsCountCHK()) {
                                                StockOutCHKConfirm();//判断校验数量是否与商品数量相同
                                            }
                                            if (scanVoice) {
                                                speak("正确");
                                            } else {
                                                speak(sound_type);
                                            }
                                        } else {
                                            verify(barcode);
                                        }
                                    }
                                }
                            } else {
                                verify(barcode);
                            }
                        } else {
                            clear();
                            if (scanVoice) {
                                speak("错误");
                            } else {
                                speak(2);
                            }
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        clear();
                        if (scanVoice) {
                            speak("错误");
                        } else {
                            speak(2);
                        }
                    }

                    //请求异常后的回调方法
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        clear();
                        if (scanVoice) {
                            speak("错误");
                        } else {
                            speak(2);
                        }
                    }
                });
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSerial(final String serial) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.serialnumber.stockout");
        params.put("WareHouse_ID", getWarehouseId());
        params.put("barcode", serial);
        params.put("TradeNO", tradeno);
        params.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
                requestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        // isDestroyed needs API 17, hence the TargetApi annotation. Cancelling the
                        // dialog is skipped once the activity is gone.
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            // Logout goes through mHandler with what 300 and receives the progress
                            // dialog.
                            LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                        } else if (error_code == 0) {//验证成功
                            String goodsid = response.optString("goodsid");
                            String specid = response.optString("specid");
                            // An empty or zero goodsid means the scan is not a known serial, so it
                            // is retried as a goods code.
                            if (!TextUtils.isEmpty(goodsid) && Integer.parseInt(goodsid) > 0) {
                                for (int i = 0; i < mGoodsList.size(); i++) {
                                    TradeGoods goods = mGoodsList.get(i);
                                    if (goods.getGoods_id().equals(goodsid) && goods.getSpec_id().equals(specid)) {
                                        // A line already at its plan count accepts no more
                                        // serials.
                                        if (goods.getGoods_downcount() >= goods.getGoods_count()) {
                                            CustomToast.showToast(mContext, "校验量不能大于数量");
                                            if (scanVoice) {
                                                speak("错误");
                                            } else {
                                                speak(2);
                                            }
                                            return;
                                        }

                                        if (TextUtils.isEmpty(goods.getSerial_numbers())) {
                                            goods.setSerial_numbers(serial);
                                        } else {
                                            // Serials are kept as one comma-joined string.
                                            // Example: "A1,A2" plus "A3" becomes "A1,A2,A3". A
                                            // serial already in the list is rejected before the
                                            // count changes.
                                            List<String> serialList = Arrays.asList(goods.getSerial_numbers().split(","));
                                            if (serialList.contains(serial)) {
                                                CustomToast.showToast(mContext, "当前序列号已扫描！");
                                                if (scanVoice) {
                                                    speak("错误");
                                                } else {
                                                    speak(2);
                                                }
                                                return;
                                            }
                                            goods.setSerial_numbers(goods.getSerial_numbers() + "," + serial);
                                        }

                                        // Each accepted serial raises the checked count by exactly
                                        // one.
                                        goods.setGoods_downcount(goods.getGoods_downcount() + 1);
                                        mGoodsOutstockAdapter.setSelectPosition(i);
                                        mGoodsOutstockAdapter.notifyDataSetChanged();
                                        lv_goods.smoothScrollToPosition(i);
                                        if (scanVoice) {
                                            speak("正确");
                                        } else {
                                            speak(sound_type);
                                        }

                                        if (GoodsCountCHK()) {
                                            StockOutCHKConfirm();//判断校验数量是否与商品数量相同
                                        }
                                        return;
                                    }
                                }

                                if (scanVoice) {
                                    speak("错误");
                                } else {
                                    speak(2);
                                }
                                CustomToast.showToast(mContext, "该订单不包含该商品");
                            } else {
                                getGoodsCodeInfo(serial);
                            }
                        } else {
                            if (scanVoice) {
                                speak("错误");
                            } else {
                                speak(2);
                            }
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

                    //请求异常后的回调方法
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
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
     * Empties the scan field and puts focus back on it for the next scan.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Status 1 marks the goods-scanning stage. The hint names goods numbers only when
     * goodsCodeScanAble is set.
     */
    private void setToGoodsStatus() {
        status_tag = 1;
        if (goodsCodeScanAble) {
            et_barcode.setHint("货品条码/序列号/货品编号");
        } else {
            et_barcode.setHint("货品条码/序列号");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPD_dialog = null;
        // unregisterReceiver throws IllegalArgumentException if myBroadcast was never registered.
        unregisterReceiver(myBroadcast);
        BluetoothUtil.getInstance().clear();
        // The inspected order count is saved together with the current date when the screen
        // closes.
        PreferenceUtils.setPrefInt(mContext, "inspectionOrderNum", inspectionOrderNum);
        PreferenceUtils.setPrefString(mContext, "inspectionDate", getCurrentDate());
    }


    /**
     * Maps an order status code to its label. An unknown code leaves errorInfo unchanged, so the
     * previous label, or null, is returned.
     */
    private String getErrorInfo(String error) {
        switch (error) {
            case "10":
                errorInfo = "委外发货";
                break;
            case "2":
                errorInfo = "待审核";
                break;
            case "9":
                errorInfo = "代销发货";
                break;
            case "6":
                errorInfo = "生产等待";
                break;
            case "7":
                errorInfo = "待发货";
                break;
            case "3":
                errorInfo = "预订单";
                break;
            case "8":
                errorInfo = "发货在途";
                break;
            case "0":
                errorInfo = "被取消";
                break;
            case "1":
                errorInfo = "等待单";
                break;
            case "4":
                errorInfo = "待结算";
                break;
            case "11":
                errorInfo = "已完成";
                break;
        }
        return errorInfo;
    }


    /**
     * Reads the scanned barcodes from the local tradegoods table on a worker thread and hands them
     * to mHandler. The message type depends on the caller: 0 gives 101, 1 gives 99, anything else
     * gives 102.
     */
    private void getCacheOrder(final int from) {
        et_barcode.setText("");
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> localBarcode = new ArrayList<>();
                try {
                    Cursor cursor = Connector.getDatabase().rawQuery("select trade_scan_barcode from tradegoods", null);
                    while (cursor.moveToNext()) {
                        String trade_scan_barcode = cursor.getString(cursor.getColumnIndex("trade_scan_barcode"));
                        localBarcode.add(trade_scan_barcode);
                    }
                    cursor.close();
                } catch (SQLException e) {

                }
                //按来源设置消息类型，并去掉空条码
                Message msg = new Message();
                if (from == 0) {
                    msg.what = 101;
                } else if (from == 1) {
                    msg.what = 99;
                } else {
                    msg.what = 102;
                }
                if (localBarcode.size() > 0) {
                    List<String> temp_def = new ArrayList<>();
                    for (String s : localBarcode) {
                        // Both empty values and the literal text "null" are dropped.
                        if (TextUtils.isEmpty(s) || s.equals("null")) {
                            temp_def.add(s);
                        }
                    }

                    if (temp_def.size() > 0) {
                        // removeAll drops every copy of each listed value.
                        localBarcode.removeAll(temp_def);
                    }
                }
                msg.obj = localBarcode;
                mHandler.sendMessage(msg);
            }
        }).start();
    }
}

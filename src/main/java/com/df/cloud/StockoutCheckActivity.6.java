package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.adapter.SelectHPGoodsAdapter;
import com.df.cloud.bean.GoodsWarehouse;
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
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * pda通用 销售出库校验
 */public class StockoutCheckActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Order lines. goods_downcount is the quantity checked so far, and goods_count is its upper
     * limit.
     */
    private List<TradeGoods> mGoodsList = new ArrayList<>();

    private int mSelectPosition = -1;

    private AlertDialog.Builder builder;
    private Dialog dialog;
    private boolean containSerial, goodsCodeScanAble;
    private boolean goodsVerifyBySerial;
    /**
     * Quantity per scan, returned by the conversion request. It starts at "1" and keeps the last
     * converted value between scans.
     */
    private String convertCode = "1";

    private Activity mContext;
    private ScanEditText et_barcode;
    private XListView lv_goods;
    private View view;
    private TradeGoods snGoods;
    /**
     * Row highlighted in the goods list. -1 means none.
     */
    private int mSelectPosion;
    private boolean scanVoice;
    private int sound_type;
    private NewGoodsOutstockAdapter mGoodsOutstockAdapter;
    private SelectHPGoodsAdapter mSelGoodsPDAdapter;
    private Dialog goodsDialog;
    private ListView lv_selectgoods;

    private List<GoodsWarehouse> mSearchGoods = new ArrayList<>();

    /**
     * 验证条码
     */
    @TargetApi(17)
    private void verify(final String barcode) {
        if (!TextUtils.isEmpty(barcode)) {
            String reservedword = null;
            for (int i = 0; i < mGoodsList.size(); i++) {
                // Null barcodes are replaced by "" on the goods objects themselves, so the
                // toUpperCase calls below cannot throw on them.
                if(mGoodsList.get(i).getFzbarcode()==null){
                    mGoodsList.get(i).setFzbarcode("");
                }
                if (mGoodsList.get(i).getBarcode2() == null) {
                    mGoodsList.get(i).setBarcode2("");
                }
                // The secondary barcodes and the sub-code of barcode2 form the match list. The
                // scanned code is upper-cased before lookup.
                List<String> list = Util.barcodesToList(mGoodsList.get(i).getFzbarcode());
                list.add(Util.getSubCode(mGoodsList.get(i).getBarcode2().toUpperCase()));
                if (list.contains(barcode.toUpperCase())) {
                    // The unit of the first matching line is sent as reservedword. It stays null
                    // when no line matches.
                    reservedword = mGoodsList.get(i).getUnit();
                    break;
                }
            }
            // Reset before the request so a stale index from the last scan is not used to
            // highlight a row.
            mSelectPosion = -1;
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.com.quantity.conversion");
            String username = PreferenceUtils.getPrefString(mContext, "name", "");
            // The warehouse ID is left out of the request for this one login name.
            if (!username.equals("exampleuser")) {
                map.put("WareHouse_ID", getWarehouseId());
            }
            map.put("barcode", barcode);
            map.put("reservedword", reservedword);
            RequestParams params = HttpUtil.getMapToRequestParams(map);
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.json(response.toString());
                    clear();
                    // isDestroyed needs API 17, hence @TargetApi(17). The progress dialog is only
                    // cancelled while the activity is alive.
                    if (!mContext.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                    int error_code = response.optInt("error_code");
                    // -2 means the session is no longer valid and leads to logout.
                    if (error_code == -2) {
                        LoginOutUtil.logout(mContext, mHandler, 99, dialog);
                    } else if (error_code == 0) {
                        TradeGoods tempGoods = null;
                        // On success error_info carries the quantity one scan stands for, not a
                        // message. Double.valueOf throws if it is not numeric. If it is "12", one
                        // scan adds 12 to goods_downcount.
                        convertCode = response.optString("error_info");
                        boolean check = false;
                        for (int i = 0; i < mGoodsList.size(); i++) {
                            if(mGoodsList.get(i).getFzbarcode()==null){
                                mGoodsList.get(i).setFzbarcode("");
                            }
                            if (mGoodsList.get(i).getBarcode2() == null) {
                                mGoodsList.get(i).setBarcode2("");
                            }
                            List<String> list = Util.barcodesToList(mGoodsList.get(i).getFzbarcode());
                            list.add(Util.getSubCode(mGoodsList.get(i).getBarcode2().toUpperCase()));
                            if (list.contains(barcode.toUpperCase())) {
                                check = true;

                                mSelectPosion = i;
                                // A line takes the scan only if the converted quantity still fits.
                                // With goods_count 10, goods_downcount 9 and convertCode "2", 9 +
                                // 2 = 11 > 10, so the loop moves on to the next line with the same
                                // barcode. check stays true, so the scan can still fail as over
                                // the limit.
                                if (mGoodsList.get(i).getGoods_downcount() + Double.valueOf(convertCode) <= mGoodsList.get(i).getGoods_count()) {
                                    tempGoods = mGoodsList.get(i);
                                    break;
                                }
                            }
                        }
                        // A barcode that matched but had no room left means too many were scanned.
                        // No match at all falls back to a serial or goods-code lookup.
                        if (tempGoods == null) {
                            if (check) {
                                //数量超过限制
                                if (scanVoice) {
                                    speak("错误");
                                } else {
                                    speak(2);
                                }
                                CustomToast.showToast(mContext, R.string.error_count);
                            } else {
                                if (containSerial) {
                                    //查询序列号
                                    getSerial(barcode);
                                } else {
                                    //查询商品编码
                                    getGoodsCodeInfo(barcode);
                                }
                            }

                        } else {
                            // A serial-tracked line with serial checking switched on is not
                            // counted here. Its count is left to the serial screen, result code
                            // 88, and snGoods remembers which line that is.
                            if (tempGoods.getBsn().equals("1") && goodsVerifyBySerial) {
                                //需要序列号且并且开启扫序列号开关
                                snGoods = tempGoods;
                                //跳往扫序列号页面
                                List<String> allSerialList = new ArrayList<>();
                                for (TradeGoods tradeGoods : mGoodsList) {
                                    // The comparison is by identity, so only the scanned line is
                                    // excluded. Serial_numbers of the other serial lines are
                                    // comma-separated and are passed as one flat list.
                                    if (tradeGoods != tempGoods && "1".equals(tradeGoods.getBsn())) {
                                        if (!TextUtils.isEmpty(tradeGoods.getSerial_numbers())){
                                            allSerialList.addAll(Arrays.asList(tradeGoods.getSerial_numbers().split(",")));
                                        }
                                    }
                                }
                                Intent intent = new Intent(mContext, StockOutBySerialActivity.class);
                                intent.putStringArrayListExtra("allSerialList",(ArrayList<String>)allSerialList);
                                intent.putExtra("serialGoods", tempGoods);
                                startActivityForResult(intent, 88);
                            } else {
                                tempGoods.setGoods_downcount(tempGoods.getGoods_downcount() + Double.valueOf(convertCode));
                                initSelectGoods();
                                if (GoodsCountCHK()) {
                                    //提示所有商品校验完毕
                                    StockOutCHKConfirm();
                                }
                            }
                            // The success sound plays in both branches, even when serials still
                            // have to be scanned.
                            if (scanVoice) {
                                speak("正确");                            } else {
                                speak(sound_type);
                            }
                        }
                    } else if (error_code > 0) {
                        if (containSerial) {
                            //查询序列号
                            getSerial(barcode);
                        } else {
                            //查询商品编码
                            getGoodsCodeInfo(barcode);
                        }
                    } else {
                        //错误
                        if (scanVoice) {
                            speak("错误");                        } else {
                            speak(2);
                        }
                        String message = response.optString("error_info");
                        CustomToast.showToast(mContext, message);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (!mContext.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (!mContext.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                }
            });
        }
    }

    /**
     * 货品编号查询
     */
    @TargetApi(17)
    private void getGoodsCodeInfo(final String barcode) {
        // With goods-code scanning switched off, the scan is rejected without a request.
        if (!goodsCodeScanAble) {
            CustomToast.showToast(mContext, "该订单不包含该商品");
            if (scanVoice) {
                speak("错误");
            } else {
                speak(2);
            }
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "货品编号查询", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.list");
        map.put("WareHouse_ID", getWarehouseId());
        map.put("BarCode", barcode);
        map.put("ID", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    //查询成功
                    clear();
                    String warehouselist = response.optString("warehouselist");
                    mSearchGoods.clear();
                    // An empty or absent warehouselist ends here with no sound and no toast.
                    if (!TextUtils.isEmpty(warehouselist)) {
                        List<GoodsWarehouse> goodsWarehouselist = JSON.parseArray(warehouselist, GoodsWarehouse.class);
                        if (goodsWarehouselist != null && goodsWarehouselist.size() > 0) {
                            TradeGoods tempGoods = null;
                            String warehouse_id = getWarehouseId();
                            // Only entries from the current warehouse count. They are paired with
                            // order lines by goods_id and spec_id, and only while a line still has
                            // quantity left. tempGoods ends as the last such line. One entry can
                            // be added more than once if several lines share its ids.
                            for (GoodsWarehouse goodsWarehouse : goodsWarehouselist) {
                                if (goodsWarehouse.getWarehouseid().equals(warehouse_id)) {
                                    for (int i = 0; i < mGoodsList.size(); i++) {
                                        TradeGoods goods = mGoodsList.get(i);
                                        if (goodsWarehouse.getGoods_id().equals(goods.getGoods_id()) && goodsWarehouse.getSpec_id().equals(goods.getSpec_id())) {
                                            if (goods.getGoods_downcount() < goods.getGoods_count()) {
                                                mSearchGoods.add(goodsWarehouse);
                                                mSelectPosition = i;
                                                tempGoods = goods;
                                            }
                                        }
                                    }
                                }
                            }
                            if (mSearchGoods.size() > 0) {
                                if (mSearchGoods.size() == 1) {
                                    // This always adds one unit, not convertCode. The check is
                                    // repeated because fractional counts pass the loop but not
                                    // this one: 9.5 of 10 passes the loop, but 10.5 > 10 fails
                                    // here.
                                    if (tempGoods.getGoods_downcount() + 1.0 <= tempGoods.getGoods_count()) {
                                        tempGoods.setGoods_downcount(tempGoods.getGoods_downcount() + 1.0);
                                        mSelectPosion = mGoodsList.indexOf(tempGoods);
                                        lv_goods.setSelection(mSelectPosion);
                                        lv_goods.smoothScrollToPosition(mSelectPosion);
                                        mGoodsOutstockAdapter.setSelectPosition(mSelectPosion);
                                        if (GoodsCountCHK()) {
                                            //提示所有商品校验完毕
                                            StockOutCHKConfirm();
                                        }
                                        if (scanVoice) {
                                            speak("正确");
                                        } else {
                                            speak(sound_type);
                                        }

                                    } else {
                                        if (scanVoice) {
                                            speak("错误");
                                        } else {
                                            speak(2);
                                        }
                                        CustomToast.showToast(mContext, R.string.error_count);
                                    }
                                } else {
                                    // With more than one candidate, the user picks the line in a
                                    // dialog.
                                    showGoodsDialogs();
                                }
                            } else {
                                CustomToast.showToast(mContext, "该订单不包含该商品");
                                if (scanVoice) {
                                    speak("错误");
                                } else {
                                    speak(2);
                                }
                            }
                        }
                    }

                } else {
                    clear();
                    if (scanVoice) {
                        speak("错误");
                    } else {
                        speak(2);
                    }
                    String message = response.optString("error_info");
                    CustomToast.showToast(mContext, message);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                // Network failures play the error sound whatever scanVoice is.
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clear();
                speak(2);
            }
        });
    }

    /**
     * Builds the pick dialog once and reuses it. Each call replaces its list with mSearchGoods and
     * sets the click listener again.
     */
    public void showGoodsDialogs() {
        if (goodsDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_select_goods, null);
            builder.setView(view);
            lv_selectgoods = (ListView) view.findViewById(R.id.lv_goods);
            goodsDialog = builder.create();
            lv_selectgoods.setAdapter(mSelGoodsPDAdapter);
        }
        mSelGoodsPDAdapter.setList(mSearchGoods);
        goodsDialog.show();
        lv_selectgoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoodsWarehouse goodsWarehouse = mSelGoodsPDAdapter.getList().get(position);
                for (int i = 0; i < mGoodsList.size(); i++) {
                    TradeGoods goods = mGoodsList.get(i);
                    // Only the first line with matching goods_id and spec_id is tried. If it is
                    // full, the toast is shown and the return keeps the dialog open.
                    if (goods.getGoods_id().equals(goodsWarehouse.getGoods_id()) && goods.getSpec_id().equals(goodsWarehouse.getSpec_id())) {
                        if (goods.getGoods_downcount() + 1.0 <= goods.getGoods_count()) {
                            mSelectPosion = i;
                            goods.setGoods_downcount(goods.getGoods_downcount() + 1.0);
                            lv_goods.setSelection(mSelectPosion);
                            lv_goods.smoothScrollToPosition(mSelectPosion);
                            mGoodsOutstockAdapter.setSelectPosition(mSelectPosion);
                            if (GoodsCountCHK()) {
                                //提示所有商品校验完毕
                                StockOutCHKConfirm();
                            }
                            if (scanVoice) {
                                speak("正确");
                            } else {
                                speak(sound_type);
                            }
                        } else {
                            if (scanVoice) {
                                speak("错误");
                            } else {
                                speak(2);
                            }
                            CustomToast.showToast(mContext, "该货品已完成校验，校验量不能大于货品数量！");
                            return;
                        }
                        break;
                    }
                }
                // The dialog closes after a successful count, or when no line matched the picked
                // entry.
                goodsDialog.cancel();
            }
        });
    }

    /**
     * Refreshes and highlights mSelectPosion. Nothing happens before the adapter exists.
     */
    private void initSelectGoods() {
        clear();
        if (mGoodsOutstockAdapter != null) {
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsOutstockAdapter.setList(mGoodsList);
            mGoodsOutstockAdapter.setSelectPosition(mSelectPosion);
        }
    }


    /**
     * 判断是否全部校验完毕
     */
    private boolean GoodsCountCHK() {
        boolean result = true;
        for (int i = 0; i < mGoodsList.size(); i++) {
            // The doubles are compared for exact equality, so a line is complete only when its
            // scanned count equals its count. An empty order counts as complete.
            if (mGoodsList.get(i).getGoods_count() != mGoodsList.get(i).getGoods_downcount()) {
                result = false;
                break;
            }
        }
        return result;
    }
}

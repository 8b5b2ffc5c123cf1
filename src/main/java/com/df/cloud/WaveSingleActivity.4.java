package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.df.cloud.adapter.GoodsLayoutAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WaveSingleActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private ScanEditText et_barcode;
    private TextView et_goods_downnum;
    private TextView tv_goods_needs_num;
    private String mBarcode;

    private List<SingleGoods> mGoodsList = new ArrayList<>();
    private SingleGoods mGoods;

    private boolean lastGoods = false;
    private boolean picking_next;

    private boolean layoutShow = false;

    private boolean single_layout_voice = false;         //单品配货是否有位置语音
    private Handler mHandler;

    private boolean singleScan;  //单品转换想配的数量
    private boolean auto_next;  //自动跳转
    private List<String> barcodeList;
    private Dialog layoutDialog;
    private GoodsLayoutAdapter layoutAdapter;
    private String convertCode;   //转换码
    private int sound_type;
    private ProgressDialog countConvertDialog;
    private int mSelectPosition;
    private TextView top_btn_right;
    private String picurl;
    private String picname;
    private boolean windowFlag; //开启橱窗
    private boolean preciseFlag;
    private TextView tv_hw_change;
    private int nextPosition;
    private String printPattern;
    private ImageView iv_print;
    private String goods_name;
    private List<String> mBarcodes = new ArrayList<>();


    private void showGoodsLayoutDialog(List<String> orderCodeList) { //位置选择弹框
        // The dialog and adapter are built once and reused. Later calls only swap the list. The
        // click listener reads the field mGoods when clicked, so it acts on whichever item is
        // current then.
        if (layoutDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View view = getLayoutInflater().inflate(R.layout.dialog_goods_layout, null);
            builder.setView(view);
            ListView lv_layout = (ListView) view.findViewById(R.id.lv_layout);
            Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
            layoutDialog = builder.create();
            layoutAdapter = new GoodsLayoutAdapter(mContext, orderCodeList);
            lv_layout.setAdapter(layoutAdapter);
            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming a position marks the full count as picked.
                    mGoods.setGoods_downcount((mGoods.getGoods_count()));  //设置已配货数量
                    saveGoods(mGoods);
                    setHistoryPickedGoods();

                    if (picking_next) {  //自动跳转下一个
                        getNext();
                    } else {
                        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));  //设置剩余拣货数量
                        et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
                    }
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }
                    layoutDialog.dismiss();
                }
            });
        }
        layoutAdapter.setList(orderCodeList);
        layoutDialog.show();
    }


    protected void showPicDialog(String picurl) {
        super.showPicDialog(picurl, goods_name, 1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A known picture URL is shown directly, with no request.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The dialog is only touched while the activity is alive, because dismissing a
                // dialog after destroy can throw. isDestroyed needs API 17, hence the TargetApi
                // marks.
                if (!WaveSingleActivity.this.isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // -2 hands off to the logout flow instead of showing a message.
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    speak(0);
                    // On success, error_info holds the picture URL.
                    showPicDialog(error_info);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!WaveSingleActivity.this.isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!WaveSingleActivity.this.isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");

        // Counts items still short and not signed. The loop variable shadows the field mGoods, and
        // the field is untouched here. When nothing is open, any scan is ignored.
        int cGoods = 0;//标记所有已拣货数量小于所需数量的货品
        for (SingleGoods mGoods : mGoodsList) {
            if (mGoods.getGoods_count() > mGoods.getGoods_downcount() && mGoods.getHasSign() != 1) {
                cGoods++;
            }
        }
        if (cGoods < 1) {
            CustomToast.showToast(mContext, "该配货单已完成");
            return;
        }

        boolean isContains = false;

        if (!TextUtils.isEmpty(mBarcode)) {
            // Every non-empty scan is recorded, including ones that match nothing.
            barcodeList.add(mBarcode);

            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }
            // The auxiliary barcodes are comma separated. A null is turned into "" so split cannot
            // fail. The scanned code is non-empty, so it can never match that empty entry.
            List goodsBarcodes = Arrays.asList(mGoods.getFzbarcode().split(","));//辅助条码组

            // For a non-base unit, only an auxiliary barcode matches, and the main barcode is
            // ignored.
            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {//非基本单位，扫描到辅助条码才拣
                if (goodsBarcodes.contains(mBarcode)) {
                    isContains = true;
                }
            } else {//基本单位
                // For a base unit, the main barcode (through getSubCode, ignoring case) or any
                // auxiliary barcode matches. Scanning an item that is already finished or signed
                // is rejected before anything is counted.
                if (mBarcode.equalsIgnoreCase(Util.getSubCode(mGoods.getBarcode())) || goodsBarcodes.contains(mBarcode)) {  //扫的条码和商品条码相等
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count() || mGoods.getHasSign() == 1) {
                        this.clear();
                        speak(2);
                        CustomToast.showToast(mContext, "该货品已拣货！");
                        return;
                    }
                    isContains = true;
                }
            }

            if (isContains) {   //如果扫描的条码包含在商品条码组里

                // With position selection on and more than one unit, the scan only opens the
                // dialog. Confirming it counts the whole quantity.
                if (layoutShow && mGoods.getGoods_count() > 1) { //位置选择
                    this.clear();
                    showDialog(true);
                    return;
                }

                // In single-scan mode, one scan completes the whole line with no server
                // conversion.
                if (singleScan) {
                    speak(0);
                    mGoods.setGoods_downcount((mGoods.getGoods_count()));  //设置已配货数量
                    if (mGoods.getGoods_count() == 1 && single_layout_voice) {
                        speak(getGoodsLayout() + "号位"); //拣货成功提示位置信息
                    }

                    saveGoods(mGoods);
                    setHistoryPickedGoods();

                    if (picking_next) {  //自动跳转下一个
                        getNext();
                    } else {
                        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));  //设置剩余拣货数量
                        et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
                        if (windowFlag) {
                            setPickingGoods(mGoods);
                        }
                        setNextPosition(false);
                    }
                    clear();
                    return;
                }

                // One progress dialog is reused across scans, and it is re-shown only while the
                // activity is alive.
                if (null == countConvertDialog) {
                    countConvertDialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
                } else {
                    if (!isDestroyed() && !countConvertDialog.isShowing()) {
                        countConvertDialog.show();
                    }
                }
                HashMap map = HttpUtil.getBasicMap(mContext);
                map.put("method", "wdgj.com.quantity.conversion");
                map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
                map.put("barcode", mBarcode);
                RequestParams params = HttpUtil.getMapToRequestParams(map);
                RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!WaveSingleActivity.this.isDestroyed() && null != countConvertDialog && countConvertDialog.isShowing()) {
                            countConvertDialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 200, countConvertDialog);
                        } else if (error_code == 0 || error_code == 1) {
                            convertCode = response.optString("error_info");
                            // Code 0 passes the quantity in error_info, and code 1 means one unit.
                            // For base units the value is parsed as a double, so it must be
                            // numeric here.
                            if (error_code == 1) {
                                convertCode = "1";
                            }
                            double convert;
                            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {//非基本单位
                                convert = 1;
                            } else {
                                convert = Double.parseDouble(convertCode);
                            }
                            // Units left after this scan. For example, count 6, downcount 2 and
                            // convert 4 gives 0, which completes the line. Convert 5 gives -1,
                            // which is rejected below without changing any counts. Non-base units
                            // always count as 1 per scan.
                            double downLast = mGoods.getGoods_count() - mGoods.getGoods_downcount() - convert;//完成拣货后剩余拣货数量
                            if (downLast == 0) {//恰好完成拣货
                                speak(sound_type);
                                mGoods.setGoods_downcount((mGoods.getGoods_count()));  //设置已配货数量
                                saveGoods(mGoods);

                                setHistoryPickedGoods();

                                // The position is announced only when a scan counts as a single
                                // unit.
                                if (convert == 1 && single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                    speak(getGoodsLayout() + "号位"); //拣货成功提示位置信息
                                }

                                if (picking_next) {//开启自动跳转，完成后跳到下一个商品
                                    getNext();
                                } else {
                                    tv_goods_needs_num.setText("0");  //设置剩余拣货数量
                                    et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_count()));
                                    if (windowFlag) {
                                        setPickingGoods(mGoods);
                                    }
                                    setNextPosition(false);
                                }
                            } else {     //未完成拣货
                                // Returns before touching the counts or saving, so an over-pick
                                // leaves the item unchanged.
                                if (downLast < 0) {
                                    speak(2);
                                    CustomToast.showToast(mContext, "配货数量大于货品数量");
                                    return;
                                }
                                speak(sound_type);
                                double down = mGoods.getGoods_downcount() + convert;
                                mGoods.setGoods_downcount(down);  //设置已配货数量
                                tv_goods_needs_num.setText(Util.removeZero(String.valueOf((mGoods.getGoods_count() - down))));  //设置剩余拣货数量
                                et_goods_downnum.setText(Util.removeZero(String.valueOf(down)));
                                saveGoods(mGoods);

                                setHistoryPickedGoods();

                                if (convert == 1 && single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                    speak(getGoodsLayout() + "号位"); //拣货成功提示位置信息
                                }
                                if (windowFlag) {
                                    setPickingGoods(mGoods);
                                }
                            }
                        } else {
                            speak(2);
                            String error_info = response.optString("error_info");
                            CustomToast.showToast(mContext, error_info);
                        }
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!WaveSingleActivity.this.isDestroyed() && null != countConvertDialog && countConvertDialog.isShowing()) {
                            countConvertDialog.cancel();
                        }
                        speak(2);
                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!WaveSingleActivity.this.isDestroyed() && null != countConvertDialog && countConvertDialog.isShowing()) {
                            countConvertDialog.cancel();
                        }
                        speak(2);
                    }
                });
            } else {  //扫描的条码不属于当前货品

                if (auto_next) {
                    // Jumping to the next item is allowed only when the current one is complete or
                    // signed and it is not the last item. Otherwise the scan just gives the error
                    // sound.
                    if (lastGoods || !(mGoods.getGoods_downcount() == mGoods.getGoods_count() || mGoods.getHasSign() == 1)) {
                        this.clear();
                        speak(2);
                    } else {
                        // Starts one past the current item. getNextPosition wraps if that is past
                        // the end.
                        getNextPosition(mSelectPosition + 1);
                        SingleGoods mGoodsNext = mGoodsList.get(nextPosition);
                        if (mGoodsNext.getFzbarcode() == null) {
                            mGoodsNext.setFzbarcode("");
                        }
                        List goodsBarcodesNext = Arrays.asList(mGoodsNext.getFzbarcode().split(","));//辅助条码组
                        if (mBarcode.equals(Util.getSubCode(mGoodsNext.getBarcode())) || goodsBarcodesNext.contains(mBarcode)) { //跳转
                            mSelectPosition = nextPosition;
                            mGoods = mGoodsNext;
                            speak(sound_type);
                            if (layoutShow && mGoods.getGoods_count() > 1) { //位置选择
                                this.clear();
                                initGoodsView(false, true);
                                if (windowFlag) {
                                    setPickingGoods(mGoods);
                                }
                                showDialog(true);
                                return;
                            }
                            if (singleScan) {
                                mGoodsNext.setGoods_downcount((mGoodsNext.getGoods_count()));  //设置已配货数量
                                if (mGoods.getGoods_count() == 1 && single_layout_voice) {
                                    speak(getGoodsLayout() + "号位"); //拣货成功提示位置信息
                                }

                                saveGoods(mGoodsNext);
                                setHistoryPickedGoods();

                                if (picking_next) {  //自动跳转下一个
                                    getNext();
                                } else {
                                    initGoodsView(false, true);
                                    if (windowFlag) {
                                        setPickingGoods(mGoods);
                                    }
                                }
                            } else {

                                // When the scan jumps to the next item, it always adds exactly 1
                                // and sends no quantity conversion request.
                                final double down = mGoods.getGoods_downcount() + 1;

                                mGoods.setGoods_downcount(down);  //设置已配货数量
                                setHistoryPickedGoods();
                                saveGoods(mGoods);

                                if (single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                    speak(getGoodsLayout() + "号位"); //拣货成功提示位置信息
                                }

                                // mGoods and mGoodsNext are the same object here.
                                if (down >= mGoodsNext.getGoods_count() && picking_next) {  //自动跳转下一个
                                    getNext();
                                    return;
                                } else {
                                    initGoodsView(false, true);
                                    if (windowFlag) {
                                        setPickingGoods(mGoods);
                                    }
                                }
                            }
                            this.clear();
                        } else {
                            CustomToast.showToast(mContext, "下一个货位不包含该货品");
                            speak(2);
                            this.clear();
                        }
                    }
                    return;
                } else {
                    speak(2);
                    // Tells a barcode that belongs to some goods in this wave apart from one that
                    // matches nothing.
                    if (Util.getSubCodeS(mBarcodes).contains(mBarcode)) {
                        CustomToast.showToast(mContext, R.string.no_match_goods);
                    } else {
                        CustomToast.showToast(mContext, R.string.no_match);
                    }
                }
            }
            this.clear();
        }
    }

    /**
     * Searches recursively from position for the first item that is neither fully picked nor
     * signed, and stores it in nextPosition. Past the end it wraps to 0. With no open item, the
     * recursion would never stop, so the early return must come first.
     */
    private void getNextPosition(int position) {
        if (isWaveAllPicked()) {
            return;
        }
        if (position >= mGoodsList.size()) {
            position = 0;
        }
        SingleGoods mGoodsNext = mGoodsList.get(position);
        if (mGoodsNext.getGoods_downcount() < mGoodsNext.getGoods_count() && mGoodsNext.getHasSign() != 1) {
            nextPosition = position;
        } else {
            getNextPosition(position + 1);
        }
    }

    private void setPrevious() {
        tv_hw_change.setVisibility(View.VISIBLE);
    }

    /**
     * Going back from the first item wraps to the last. The next button is shown again whenever
     * there is more than one item.
     */
    private void getPrevious() {  //获取上一个货品
        mSelectPosition--;
        if (top_btn_right.getVisibility() == View.GONE && mGoodsList.size() > 1) {  //当前不是第一个
            top_btn_right.setVisibility(View.VISIBLE);
        }
        // Wraps the index around to the last item.
        if (mSelectPosition < 0) {
            mSelectPosition = mGoodsList.size() - 1;
        }
        if (mSelectPosition >= 0 && mSelectPosition < mGoodsList.size()) {
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView(false, true);
        }
        if (windowFlag) {
            setPickingGoods(mGoods);
        }
    }

    private void getNext() {  //获取下一个货品

        int cGoods = 0;//标记所有已拣货数量小于所需数量的货品

        for (SingleGoods mGoods : mGoodsList) {
            if (!(mGoods.getGoods_count() <= mGoods.getGoods_downcount()) && mGoods.getHasSign() != 1) {
                cGoods++;
            }
        }

        // cGoods still includes the current item, so a count of 1 or less means this is the last
        // open one. The next button stays visible when preciseFlag is set.
        if (cGoods <= 1) {  //当前是最后一个货品
            CustomToast.showToast(mContext, "已经是最后一个货品");
            if (!preciseFlag) {
                top_btn_right.setVisibility(View.GONE);
            }
            lastGoods = true;
            if (printPattern.equals("扫码打单")) {
                iv_print.setVisibility(View.VISIBLE);
            }
        }

        // Step forward, and if we ran off the end, search from the start. The loop leaves
        // mSelectPosition on the first open item, or on size() when every item is finished. For
        // example, with size 3 and items 0 and 1 done, it stops at 2. With all done, it ends at 3.
        // An empty list leaves it at -1. The loop also reassigns the field mGoods as it goes, so
        // in the all-done case mGoods is the last item.
        mSelectPosition++;
        if (mSelectPosition >= mGoodsList.size()) {  //从头查找未拣完的货品
            mSelectPosition = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                if (mGoods.getGoods_count() <= mGoods.getGoods_downcount() || mGoods.getHasSign() == 1) {
                    mSelectPosition = i;
                } else {
                    mSelectPosition = i;
                    break;
                }
                mSelectPosition++;
            }
            // Every item is finished, so the last scanned item is forced to complete unless it is
            // signed. It is still saved in either case.
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "该配货单已完成");
                if (mGoods.getHasSign() != 1) {
                    mGoods.setGoods_downcount((mGoods.getGoods_count()));  //设置已配货数量
                }
                saveGoods(mGoods);
                tv_goods_needs_num.setText("0");
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
                if (isWaveAllPicked()) {
                    return;
                }
                initGoodsView(false, true);
            } else {
                // -1 only happens when the list is empty.
                if (mSelectPosition < 0) {
                    CustomToast.showToast(mContext, "该波次的订单已全部删除");
                    this.finish();
                    return;
                }
                mGoods = mGoodsList.get(mSelectPosition);
                initGoodsView(false, true);
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
            }

        } else {
            if (isWaveAllPicked()) {
                initGoodsView(false, false);
                return;
            }
            if (mSelectPosition < 0) {
                mSelectPosition = 0;
            }
            if (mGoodsList.size() < 1) {
                CustomToast.showToast(mContext, "该波次已没有数据");
                this.finish();
                return;
            }
            mGoods = mGoodsList.get(mSelectPosition);
            // The item at this index is already done, so recurse to advance again. Eventually this
            // reaches the wrap-around branch above.
            if (mGoods.getGoods_count() <= mGoods.getGoods_downcount() || mGoods.getHasSign() == 1) {
                getNext();
            } else {
                initGoodsView(false, true);
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request 1001 returns a "barcode" extra, which goes through the same verify path as a
            // typed scan.
            if (requestCode == 1001) {
                mBarcode = data.getStringExtra("barcode");
                et_barcode.setText(mBarcode);
                et_barcode.setSelection(et_barcode.length());
                this.verify();
            }
        }
    }

    /**
     * Empties the input and refocuses it so the next scan lands there.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }
}

/*
 * Runs the picking of one order position by position. onCreate loads the order's stored
 * PickingGoods rows and the parcelled position list, and getCurrentUnFinishPosition picks the
 * first position with unfinished goods for the adapter to show. A scan goes through verify, which
 * matches the barcode within the current position and asks the server for a conversion quantity
 * before adding to goods_downcount. The pick-all row action and the manual-count dialog change
 * goods_downcount directly. Every change is mirrored into the stored rows by saveGoods, and
 * getNext decides whether to stay on the current position or advance; when nothing is left,
 * mHandler message 1 deletes the order's stored rows and returns to PickingActivity.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.adapter.PickingOperationAsPositionAdapter;
import com.df.cloud.bean.PickingGoods;
import com.df.cloud.bean.PickingPositionGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.XLinearLayoutManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class PickingOperationAsPositionActivity extends BaseActivity {

    private Context mContext;
    private RecyclerView lv_position_goods;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private TextView top_btn_right;
    private PickingOperationAsPositionAdapter mAdapter;
    /**
     * Stored rows for this picking_no. They are separate objects from the parcelled goods, so a
     * count change made on mGoods persists only when saveGoods copies it here by barcode.
     */
    private List<PickingGoods> sqliteGoods;
    /**
     * Positions with their goods, from the intent extra "checkorder_no".
     * getCurrentUnFinishPosition strips finished goods from these lists in place.
     */
    private List<PickingPositionGoods> positionGoodsList;
    private String mBarcode;
    /**
     * Goods of the current position, held by reference. It is the same list object as the
     * position's goods list and the one handed to the adapter, so edits to its items show in the
     * adapter after a notify. It starts empty so that the first unfinished position can be
     * adopted.
     */
    private List<PickingGoods> mGoodsList = new ArrayList<>();
    /**
     * Item currently being counted. It is set by verify, the pick-all click and the manual-input
     * click, and read by save, saveGoods and getNext.
     */
    private PickingGoods mGoods;
    private TextView tv_goods_position;
    private String goods_name;
    private String picurl;
    private String picname;
    /**
     * Index of the current position in positionGoodsList. getNext sets it to -1 while it searches
     * again from the start.
     */
    private int mSelectPosition;
    private PickingPositionGoods currentPosition;
    /**
     * Set by the title's next-position button so getNext advances even when the current position
     * still has unfinished goods. getNext resets it on every call.
     */
    private boolean goToNext;
    private String picking_no;
    private boolean limitManualInput;
    /**
     * Threshold for the manual-count dialog; the default of -1 means no goods count passes the
     * limited check.
     */
    private int limitManualInputCount;
    private boolean isFinshed;
    /**
     * Main barcodes of every item in every position, gathered once in onCreate. verify uses them
     * only to choose which no-match message to show.
     */
    private List<String> mBarcodes = new ArrayList<>();
    private String mLastBarCode = "";
    /**
     * Passed to speak after a successful scan: 0 for the first scan or a repeat of the previous
     * barcode, 1 when the barcode changed.
     */
    private int sound_type;
    private boolean bDeliverySound;
    private boolean pickingScan;
    /**
     * error_info from the last conversion response, parsed as the quantity added per scan for
     * goods that are not base units.
     */
    private String convertCode = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_picking_by_position);

        mContext = this;
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        pickingScan = PreferenceUtils.getPrefBoolean(mContext, "picking_scan_full", false);
        picking_no = getIntent().getStringExtra("order_no");

        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context, "bPDAForbidInputGoodsCount_PickingCollectPicked", false);
        limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context, "PDACount", -1);

        // Loaded before the intent data so that saveGoods has the rows to update from the first
        // change on.
        sqliteGoods = DataSupport.where("picking_no = ? ", picking_no).find(PickingGoods.class);
        positionGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");//PickingPositionGoods
        // On a missing extra the method returns before the views, title and adapter are set up,
        // leaving only the layout on screen.
        if (positionGoodsList == null) {
            CustomToast.showToast(mContext, "该配货单数据异常，请重试！");
            speak(2);
            return;
        }
        for (PickingPositionGoods positionGoods : positionGoodsList) {
            List<PickingGoods> goodsList = positionGoods.getGoodsList();
            for (PickingGoods goods : goodsList) {
                mBarcodes.add(goods.getBarcode());
            }
        }
        // Order matters. initView builds the adapter on the still-empty mGoodsList, and initTitle
        // needs positionGoodsList. getCurrentUnFinishPosition then replaces the mGoodsList
        // reference, so initGoodsView must pass the new list to the adapter.
        initView();
        initTitle();
        getCurrentUnFinishPosition();

        // With no unfinished position, message 1 is sent after 1000 ms, which closes out the order
        // as finished.
        if (mGoodsList.size() == 0) {
            mHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            initGoodsView();
        }
    }

    /**
     * 获取当前未完成货位
     */
    private void getCurrentUnFinishPosition() {
        // Scratch list reused for each position and cleared at the top of each iteration; it
        // collects the goods with downcount >= count.
        List<PickingGoods> goodsList = new ArrayList<>();
        for (PickingPositionGoods positionGoods : positionGoodsList) {
            goodsList.clear();
            List<PickingGoods> goodsTemp = positionGoods.getGoodsList();
            for (PickingGoods goods : goodsTemp) {
                // The first unfinished item found becomes current only while mGoodsList is null or
                // empty, so the earliest position wins. For example, position A holds items (count
                // 2, down 2) and (count 3, down 1). The second item makes A current, and the first
                // is then removed from A's list. Because mGoodsList is that same list object, the
                // removal also drops the item from the current list.
                if (goods.getGoods_downcount() < goods.getGoods_count()) {
                    if (mGoodsList == null || mGoodsList.size() == 0) {
                        currentPosition = positionGoods;
                        mGoodsList = positionGoods.getGoodsList();
                        mSelectPosition = positionGoodsList.indexOf(positionGoods);
                    }
                } else {
                    goodsList.add(goods);
                }
            }
            // Removal runs for every position, so finished goods disappear from later positions
            // too, not only from the one adopted.
            if (goodsList.size() > 0) {
                //有已经完成的，则去除
                positionGoods.getGoodsList().removeAll(goodsList);
            }
        }
    }

    /**
     * 设置当前货位名称,并播报语音
     * @param position
     */
    private void setPositionName(String position) {
        tv_goods_position.setText("当前货位：" + position);
        // The label is always set; speech happens only for a non-empty name with the
        // delivery_sound preference on.
        if (position.equals("") || !bDeliverySound) return;
        speak("当前货位：" + position);
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);
        lv_position_goods = (RecyclerView) findViewById(R.id.lv_position_goods);

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Scanner path: the text is filtered and then intercepted; an empty result clears
                // the field and returns before verify.
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                String filtrationBarcode = Util.getFiltrationBarcode(barcode);
                mBarcode = Util.barcodeIntercept(filtrationBarcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }

                // Example: scans A, A, B give sound_type 0, 0, 1, and mLastBarCode ends as B.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        //同一物品，重复扫
                        sound_type = 0;
                    } else {
                        //不同物品，替换，声音需要显示
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }

                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }

                return false;
            }
        });

        // The image button verifies whatever text is in the field. It runs the same flow as a scan
        // but skips getFiltrationBarcode.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarcode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }

                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        //同一物品，重复扫
                        sound_type = 0;
                    } else {
                        //不同物品，替换，声音需要显示
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });

        initGoodsAdapter();
    }

    /**
     * 初始化adapter
     */
    private void initGoodsAdapter() {
        // The adapter receives the current list reference and the manual-input limit.
        mAdapter = new PickingOperationAsPositionAdapter(mGoodsList, limitManualInputCount);
        lv_position_goods.setLayoutManager(new XLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        lv_position_goods.setAdapter(mAdapter);
        mAdapter.setEnableLoadMore(false);

        // The picture click copies the item's picname, name and url into fields, because
        // getGoodspic reads them from there.
        mAdapter.setItemPicClick(new PickingOperationAsPositionAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(PickingGoods pickingGoods) {
                picname = pickingGoods.getPicname();
                goods_name = pickingGoods.getGoods_name();
                picurl = pickingGoods.getPicurl();
                getGoodspic();
            }
        });

        //全部捡货
        mAdapter.setOnTvToCountClick(new PickingOperationAsPositionAdapter.TvToCountClick() {
            @Override
            public void setOnTvToCountClick(PickingGoods pickingGoods) {
                // Pick all: the item is marked complete and persisted, then getNext either
                // highlights the next unfinished row or advances the position.
                mGoods = pickingGoods;
                mGoods.setGoods_downcount(pickingGoods.getGoods_count());
                saveGoods();
                speak(0);
                getNext();
            }
        });

        //手动输入
        mAdapter.setTvGoodsDownNumClick(new PickingOperationAsPositionAdapter.TvGoodsDownNumClick() {
            // The dialog opens when limiting is off, or when the limit is set and the item's count
            // exceeds it. With the limit on and a threshold of 5, a count of 8 opens it and a
            // count of 5 does not. With the limit on and a threshold of -1, it never opens.
            @Override
            public void setTvGoodsDownNumClick(PickingGoods pickingGoods) {
                //配置参数, 手动输入数量限制检验.
                //1.不限制输入数量
                //2.限制数量 (该商品的配货数 > 限制量)
                if (!limitManualInput
                        || (limitManualInputCount > -1 &&
                        pickingGoods.getGoods_count() > limitManualInputCount)) {
                    mGoods = pickingGoods;
                    showDialog();
                }
            }
        });

    }

    /**
     * Shared by the plus and minus handlers of the open dialog and reinitialised each time a
     * dialog is built.
     */
    private int count ;
    private void showDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the EditText inside an
        // AlertDialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        //确认
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);


        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);

        String countText = Util.removeZero(mGoods.getGoods_downcount() + "");
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(countText);

        if (TextUtils.isEmpty(countText) || "0".equals(countText)) {
            count = 0;
        } else {
            // The starting value is truncated to an int, so the plus and minus buttons work on
            // whole numbers only.
            count = (int) Double.parseDouble(countText);
        }
        //下数输入框
        et_count.setSelection(et_count.length());
        // The typed value is re-read first so the step applies to the user's edit. There is no
        // upper bound here; save rejects values above goods_count.
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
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
                    count = (int) Double.parseDouble(typed);
                }
                // Minus never goes below 1, but a value of 0 typed by hand is left as it is.
                if (count <= 1) return;
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });


        //确定按钮事件
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(et_count.getText().toString()) || !Util.isNumeric(et_count.getText().toString())) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // The dialog closes after save returns, including when save rejected the value
                // with a toast.
                save(et_count);
                Util.hideInput(mContext, et_count);
                dlg.cancel();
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

    /**
     * Every stored row whose barcode matches mGoods case-insensitively gets mGoods' downcount and
     * is saved through LitePal, so rows sharing a barcode end up with the same value.
     */
    private void saveGoods() {
        for (PickingGoods goods : sqliteGoods) {
            if (goods.getBarcode().equalsIgnoreCase(mGoods.getBarcode())) {
                goods.setGoods_downcount(mGoods.getGoods_downcount());
                goods.save();
            }
        }
    }

    /**
     * 保存
     * @param et_count
     */
    private void save(EditText et_count) {
        // With goods_count 10: 12 is rejected with no speech and no save, 10 completes the item
        // and calls getNext, and 4 sets the downcount to 4 and refreshes the list. Both accepted
        // cases then speak and persist.
        double count = Double.parseDouble(et_count.getText().toString().trim());
        double goods_count = mGoods.getGoods_count();
        if (count > goods_count) {
            CustomToast.showToast(mContext, "输入数量不能大于待配货量");
            return;
        } else if (count == goods_count) {
            mGoods.setGoods_downcount(mGoods.getGoods_count());
            int position = mGoodsList.indexOf(mGoods);
            mAdapter.setPosition(position);
            getNext();
        } else {
            mGoods.setGoods_downcount(count);
            int position = mGoodsList.indexOf(mGoods);
            mAdapter.setPosition(position);
            mAdapter.notifyDataSetChanged();
        }
        speak(0);
        saveGoods();
    }

    /**
     * 弹出图片dialog
     */
    protected void showPicDialog(String url) {
        // Overload used after a server lookup; it passes 1 as the last argument, while the
        // cached-url path in getGoodspic passes 2.
        super.showPicDialog(url, goods_name, 1);
    }

    /**
     * 获取图片
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A url already on the item is shown at once, without a request.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        // picflag is "2" only for the stored login name "user0001" and "1" for every other name.
        if (name.equals("user0001")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // The endpoint is the "address" preference; the response is handled on the main thread.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed is an API 17 method, hence the TargetApi annotation; the check
                // avoids touching the dialog after the activity is gone.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // error_code -2 hands off to LoginOutUtil.logout; 0 means error_info carries the
                // picture url; any other code shows error_info as a toast.
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    return;
                } else if (code == 0) {
                    String url = response.optString("error_info");
                    speak(0);
                    showPicDialog(url);
                } else {
                    speak(2);
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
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
     * 检验接口
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        // The field is cleared before matching, so the typed text survives only in mBarcode.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        // Guards against an index past the list, such as the -1 to size range left by getNext.
        if (mSelectPosition >= positionGoodsList.size()) return;
        if (!TextUtils.isEmpty(mBarcode) && mGoodsList != null) {
            boolean isCurrentBatchGoods = false;
            for (PickingGoods goods : mGoodsList) {
                // A null fzbarcode is normalised to an empty string so the split yields one empty
                // code, which never equals the non-empty mBarcode.
                if (goods.getFzbarcode() == null) {
                    goods.setFzbarcode("");
                }
                String[] fzarr = goods.getFzbarcode().split(",");
                List<String> fzcodes = Arrays.asList(fzarr);
                // isbaseunit "0" marks an auxiliary unit: only the comma-separated fzbarcode list
                // is matched.
                if (goods.getIsbaseunit() != null && goods.getIsbaseunit().equals("0")) {
                    //辅助计量单位，只搜索辅助条码
                    if (fzcodes.contains(mBarcode)) {
                        // Matching an already completed item ends the scan here with its own clear
                        // and error speech; no request is sent.
                        if (goods.getGoods_downcount() == goods.getGoods_count()) {
                            clear();
                            CustomToast.showToast(mContext, "该货品已拣货完成！");
                            speak(2);
                            return;
                        }
                        mGoods = goods;
                        isCurrentBatchGoods = true;
                        break;
                    }
                } else {
                    // For base-unit or unset isbaseunit, the main barcode matches
                    // case-insensitively and the auxiliary codes match exactly. The loop stops at
                    // the first matching item.
                    if (mBarcode.equalsIgnoreCase(goods.getBarcode()) || fzcodes.contains(mBarcode)) {
                        //匹配条码
                        if (goods.getGoods_downcount() == goods.getGoods_count()) {
                            clear();
                            CustomToast.showToast(mContext, "该货品已拣货完成！");
                            speak(2);
                            return;
                        }
                        mGoods = goods;
                        isCurrentBatchGoods = true;
                        break;
                    }
                }
            }
            if (isCurrentBatchGoods && mGoods != null) {
                final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
                HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
                // The conversion request sends the warehouse id (0 when unset) and the scanned
                // barcode.
                map.put("method", "wdgj.com.quantity.conversion");
                map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
                map.put("barcode", mBarcode);
                RequestParams params = HttpUtil.getMapToRequestParams(map);
                RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                        int code = response.optInt("error_code");
                        if (code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                            return;
                        } else if (code == 0) {
                            // With the picking_scan_full preference, any success completes the
                            // item whatever the conversion returns.
                            if (pickingScan) {  //扫描一次即拣完该货品
                                speak(sound_type);
                                mGoods.setGoods_downcount(mGoods.getGoods_count());
                                saveGoods();
                                getNext();
                                return;
                            }

                            convertCode = response.optString("error_info");

                            //辅助计量单位按换算数量累加
                            double parseFloatRes;
                            // isbaseunit "1" adds exactly 1. Any other value, null included, adds
                            // the parsed error_info, even when the match was on the main barcode.
                            if ((mGoods.getIsbaseunit() != null) && mGoods.getIsbaseunit().equals("1")) {
                                parseFloatRes = 1.0;
                            } else {
                                parseFloatRes = Double.parseDouble(convertCode);
                            }

                            // With count 10 and down 4: a conversion of 6 leaves 0, so the item
                            // completes and getNext runs. A conversion of 12 goes negative and is
                            // rejected with no change. A conversion of 2 sets down to 6, then the
                            // row is highlighted, saved and scrolled to.
                            if (mGoods.getGoods_count()-mGoods.getGoods_downcount() - parseFloatRes == 0) {
                                speak(sound_type);
                                mGoods.setGoods_downcount(mGoods.getGoods_count());
                                saveGoods();
                                getNext();
                            } else if (mGoods.getGoods_count()-mGoods.getGoods_downcount() - parseFloatRes < 0) {
                                speak(2);
                                CustomToast.showToast(mContext, "配货数量大于货品数量");
                                return;
                            } else {
                                speak(sound_type);
                                double goods_downcount = mGoods.getGoods_downcount() + parseFloatRes;
                                mGoods.setGoods_downcount(goods_downcount);
                                int intPosition = mGoodsList.indexOf(mGoods);
                                mAdapter.setPosition(intPosition);
                                mAdapter.notifyDataSetChanged();
                                saveGoods();
                                lv_position_goods.smoothScrollToPosition(intPosition);
                            }
                        } else {
                            // Other error codes show error_info without speech and change no
                            // counts.
                            String msg = response.optString("error_info");
                            CustomToast.showToast(mContext, msg);
                        }
                    }

                    // The failure callbacks only close the progress dialog; no count changes and
                    // no speech.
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
            } else {
                speak(2);
                // mBarcodes holds only main barcodes, so an auxiliary code belonging to another
                // position gets the generic no-match message.
                if (mBarcodes.contains(mBarcode)) {
                    CustomToast.showToast(mContext, "当前货位不存在该货品！");
                } else {
                    CustomToast.showToast(mContext, R.string.no_match);
                }
            }
            // Runs as soon as the request is sent, before its response arrives.
            clear();
        }
    }

    /**
     * 跳转到下一个未完成货位
     */
    private void getNext() {
        // isFull is true when every item in the current position has downcount >= count, and also
        // when the list is empty.
        boolean isFull = true;
        for (PickingGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount()) {
                isFull = false;
                break;
            }
        }
        int unFinishPositionSize = 0;

        // Counts positions that still have an unfinished item, including the current one. The
        // count is taken before any advance, so a value of 1 or less hides the next-position
        // button.
        for (PickingPositionGoods positionGoods : positionGoodsList) {
            List<PickingGoods> goodsList = positionGoods.getGoodsList();
            for (PickingGoods goods : goodsList) {
                if (goods.getGoods_count() > goods.getGoods_downcount()) {
                    unFinishPositionSize++;
                    break;
                }
            }
        }
        if (unFinishPositionSize <= 1) {
            CustomToast.showToast(mContext, "已经是最后一个货位");
            top_btn_right.setVisibility(View.GONE);
        }

        // Staying put: the row of mGoods is highlighted and scrolled to, and the position stays
        // the same.
        if (!isFull && !goToNext) {
            if (mGoods != null && mGoodsList != null && mGoodsList.size() > 0) {
                int selectPosition = mGoodsList.indexOf(mGoods);
                lv_position_goods.smoothScrollToPosition(selectPosition);
                mAdapter.setPosition(selectPosition);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mSelectPosition += 1;
            // Past the last position the search starts again from the first. Nulling mGoodsList
            // lets getCurrentUnFinishPosition adopt the earliest unfinished position, and if none
            // is found both markers stay -1 and null.
            if (mSelectPosition >= positionGoodsList.size()) {
                //已过最后一个货位，重新查找未完成的货位
                mSelectPosition = -1;
                mGoodsList = null;
                getCurrentUnFinishPosition();
                if (mSelectPosition < 0 && mGoodsList == null) {
                    CustomToast.showToast(mContext, "该配货单已完成");
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    mAdapter.setPosition(0);
                    initGoodsView();
                }
            } else {
                // The recursive calls below skip empty or finished positions. Each one raises the
                // index, so the recursion ends in the past-the-end branch at the latest.
                currentPosition = positionGoodsList.get(mSelectPosition);
                mGoodsList = positionGoodsList.get(mSelectPosition).getGoodsList();
                if (mGoodsList == null || mGoodsList.size() == 0) {
                    //空货位， 继续下一个
                    getNext();
                } else {
                    boolean isGoodsAllFinished = true;
                    for (PickingGoods goods : mGoodsList) {
                        if (goods.getGoods_downcount() < goods.getGoods_count()) {
                            isGoodsAllFinished = false;
                            break;
                        }
                    }
                    if (isGoodsAllFinished) {
                        //当前货位，全部都拣货完成了，继续下一个
                        getNext();
                    } else {
                        mAdapter.setPosition(0);
                        initGoodsView();
                    }
                }
            }
        }
        // Reset on every call, so one button press forces a single advance.
        goToNext = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request 1001 returns a "barcode" extra that goes to verify without filtering and
            // without updating mLastBarCode, so the previous sound_type is reused.
            if (requestCode == 1001) {
                mBarcode = data.getStringExtra("barcode");
                et_barcode.setText(mBarcode);
                et_barcode.setSelection(et_barcode.length());
                verify();
            }
        }
    }

    /**
     * Bound to the main looper. What 1 closes out the order, and the same handler is passed to
     * LoginOutUtil with what 200.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                isFinshed = true;
                // Local rows are deleted only here. The back-key and exit-dialog paths leave them
                // in place, so progress stays stored for the order.
                DataSupport.deleteAll(PickingGoods.class, "picking_no = ? ", picking_no);
                Intent intent = new Intent(mContext, PickingActivity.class);
                intent.putExtra("isFinshed", isFinshed);
                intent.putExtra("order_no", picking_no);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * 清除所有输入内容,重新获取焦点
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    private void initGoodsView() {
        // Requires currentPosition to be set; setNewData hands the adapter the current list
        // reference.
        setPositionName(currentPosition.getPositionName());
        mAdapter.setNewData(mGoodsList);
    }


    /**
     * 初始化Title
     */
    private void initTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_total = (TextView) findViewById(R.id.top_title);

        // The next-position button is shown only when there is more than one position.
        if (positionGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货位");
        }

        tv_total.setText("配货汇总");

        tv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic back key-down sends the left button through the same exit logic as
                // the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion the button just closes the screen; otherwise it forces getNext
                // to advance.
                if (isFinshed) {
                    finish();
                } else {
                    //下一个货位
                    goToNext = true;
                    getNext();
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down is handled, so a held back key does not open several dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isFinshed) {
                startActivity(new Intent(mContext, PickingActivity.class));
                finish();
            } else {
                showExitDialog();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 退出Dialog
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在配货中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming leaves without deleting the stored rows, unlike the
                        // completion path in mHandler.
                        Intent intent = new Intent(mContext, PickingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
        );
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed message 1 so the stored rows are not deleted and
        // PickingActivity is not started after the screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}

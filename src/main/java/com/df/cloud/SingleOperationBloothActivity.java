/*
 * Runs the scan-driven picking screen for one consolidated split order that is paired with a
 * Bluetooth picking car. Items come from the intent or from DataHolder, and the operator scans
 * each item's barcode. The server converts that barcode to a quantity, which is added to the
 * current item, saved to the local LitePal rows and passed to bloothCar.openLights. getNext moves
 * mSelectPosition and mGoods to the next unfinished item, wrapping to the start. When none remain,
 * message 1 on mHandler deletes the local rows and either returns to SingleActivity or, in precise
 * mode, uploads all counts through upPickNum. mGoods, mSelectPosition and mGoodsList are shared by
 * the scan path, getNext, setNum and the window grid, and they must stay in step.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.BloothCarUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DataHolder;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elsatix.canblue.service.CANBlueAPI;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 分单汇总配货操作（电子小车）
 */
public class SingleOperationBloothActivity extends BaseActivity implements OnClickListener {

    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private TextView tv_goods_name, tv_goods_spec, tv_goods_position;//货品名称，规格，当前货位
    private TextView tv_goods_barcode, tv_goods_unit;//货品条码，单位
    private TextView et_goods_downnum;//已配货数量
    private TextView tv_goods_needs_num, tv_goods_layout, tv_goods_positionremark;//需拣货数量，货品布局，货位备注
    private TextView top_btn_right, tv_tocount, tv_check_pic;
    private LinearLayout ll_goods_layout;
    private Context mContext;
    private SingleGoods mGoods;

    /**
     * Index into mGoodsList of mGoods; once getNext has passed every finished item it equals
     * mGoodsList.size(), and verify then ignores further scans.
     */
    private int mSelectPosition;//当前条目位置

    private String mBarcode;//扫描或者手输条码

    /**
     * Compared with each new scan to choose sound_type; it stays empty until the first non-empty
     * scan.
     */
    private String mLastBarCode = "";//上次扫码的条码

    /**
     * Quantity text returned by the conversion request; it is parsed as a double unless the item
     * uses its base unit, so a non-numeric reply throws NumberFormatException.
     */
    private String convertCode = "1";//条码换算数量

    /**
     * Set by both scan handlers and read only in verify's success path.
     */
    private int sound_type;

    private boolean bDeliverySound;//配货播报开关

    /**
     * Set only by mHandler's message 1; it switches the back key and the right title button to
     * their after-completion behaviour.
     */
    private boolean isFinshed;

    private String goods_name;

    /**
     * Items of the order in picking order; each entry's goods_downcount is updated in place as
     * scans are accepted.
     */
    private List<SingleGoods> mGoodsList = new ArrayList<>();

    /**
     * Used only in verify, to tell a barcode of another item in this order from one that is not in
     * the order at all.
     */
    private List<String> mBarcodes = new ArrayList<>();//所有商品的条码

    private String picking_no;//出库单号

    /**
     * Passed unchanged to the BloothCarUtil constructor.
     */
    private int tradeNum;

    /**
     * Rows stored locally for this order; saveGoods writes progress into them, and message 1 and
     * the exit paths delete them.
     */
    private List<SingleGoods> sqliteGoods;

    private GridView gv_goods;

    private LinearLayout ll_wave_goods;
    private LinearLayout ll_wave_spec;
    private LinearLayout ll_barcode;
    private LinearLayout ll_unit;
    private LinearLayout ll_position_remark;
    private TextView tv_next_position;
    private LinearLayout ll_goods_code;

    /**
     * Picture name of mGoods, set in initGoodsView and sent by getGoodspic.
     */
    private String picname;

    /**
     * Only its comparison with the default text mode matters: that comparison decides windowFlag.
     */
    private String goods_distribution;

    /**
     * Precise-picking setting: when it is on, finishing uploads counts through upPickNum instead
     * of going straight back to SingleActivity, and the exit dialogs warn that data will be
     * cleared.
     */
    private boolean preciseFlag;

    private SingleWindowAdapter windowAdapter;

    /**
     * True when the distribution display setting is anything but its default text mode; the window
     * grid then replaces the layout text.
     */
    private boolean windowFlag = false;

    /**
     * Backing list rebuilt by getTotalHw; the same object ends up in singleGoods and is handed to
     * the adapter.
     */
    private List<SingleGoods> totalHW = new ArrayList<>();

    /**
     * Window grid currently shown; after setPickingGoods it is the same list object as totalHW.
     */
    private List<SingleGoods> singleGoods = new ArrayList<>();

    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Car helper created in showBloothDialog and used by verify, onActivityResult and onDestroy.
     */
    private BloothCarUtil bloothCar;

    public Dialog bloothDialog;

    public ProgressDialog bloothConnectDialog;
    /**
     * Read from wave_single_blooth; when it is true, getNext leaves posting the completion message
     * to setNum.
     */
    private boolean single_blooth;

    /**
     * Set by getNext once at most one unfinished item remains; it is passed to openLights and
     * checked by setNum.
     */
    private boolean lastGoods = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_operation);
        mContext = this;
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);//默认关闭配货播报
        picking_no = getIntent().getStringExtra("order_no");
        mSelectPosition = getIntent().getIntExtra("selectposition", 0);

        tradeNum = getIntent().getIntExtra("tradeNum", 0);

        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);//精准配货功能

        // Loads this order's locally saved rows so that saveGoods can update them by barcode.
        sqliteGoods = DataSupport.where("single_no = ? ", picking_no).find(SingleGoods.class);

        // The list arrives either as a parcelable extra or, when that extra is absent, from the
        // DataHolder singleton under the same key.
        if (getIntent().getExtras().containsKey("checkorder_no")) {
            mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        } else {
            mGoodsList = (List<SingleGoods>) DataHolder.getInstance().getData("checkorder_no");
        }

        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }
        // mSelectPosition must lie within mGoodsList; otherwise get throws
        // IndexOutOfBoundsException.
        mGoods = mGoodsList.get(mSelectPosition);

        goods_distribution = PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述");

        if (!goods_distribution.equals("文字描述")) {
            windowFlag = true;
        }

        single_blooth = PreferenceUtils.getPrefBoolean(mContext, "wave_single_blooth", false);

        // Order matters: initView creates windowAdapter only if windowFlag is already set,
        // initTitle assigns top_btn_right, which getNext uses, and initGoodsView fills the views
        // for mGoods.
        initView();
        initTitle();
        initGoodsView();

        // A starting item whose picked count already reaches its required count is skipped at
        // once.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            getNext();
        }

        if (windowFlag) {
            setPickingGoods(mGoods);
        }

        setSingleSetting();

        // Bluetooth setup and the car-binding dialog come last, after the views exist.
        showBloothDialog();
    }

    /**
     * Applies the per-field visibility settings; each field is shown by default except the goods
     * code, which appears only when its setting is turned on.
     */
    private void setSingleSetting() {

        findViewById(R.id.tv_next_position).setVisibility(View.GONE);

        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true)) {//波次显示货品名称
            ll_wave_goods.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true)) {//波次显示规格
            ll_wave_spec.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true)) {//波次显示条形码
            ll_barcode.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true)) {//波次显示单位
            ll_unit.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true)) {//波次显示备注
            ll_position_remark.setVisibility(View.GONE);
        }

        if (PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false)) {//波次显示货品编码
            ll_goods_code.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds an empty grid of rows × columns windows named "1" upward, each with a zero count;
     * rows come from sortNum and columns from business_set_window_num. With 4 columns and a
     * highest window of 5, sortNum gives 2 and windows "1" to "8" are made. A -1 from sortNum
     * leaves the list empty. It returns the shared totalHW list itself, cleared and refilled, so
     * earlier references see the new contents. A non-numeric window setting makes Integer.valueOf
     * throw.
     */
    private List<SingleGoods> getTotalHw() {
        totalHW.clear();
        int gv_num = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        for (int i = 1; i < sortNum(mGoods) * gv_num + 1; i++) {
            totalHW.add(new SingleGoods("" + i, 0d));
        }
        return totalHW;
    }


    /**
     * 根据最大的窗口号计算所需行数
     */
    private int sortNum(SingleGoods goodsMore) {

        // Each comma-separated layout entry is read as one leading character, then a window
        // number, then ")" and the rest, so "(5)×1" gives 5. The result is the highest window
        // number divided by the column setting and rounded up: with 4 columns, 5 gives 1.25 and
        // therefore 2 rows, while 8 gives exactly 2. An empty layout, or any entry that fails to
        // parse, yields -1.
        String goodsLayout = goodsMore.getGoodslayout();
        List<Integer> floor = new ArrayList<>();
        boolean isError = false;

        if (!TextUtils.isEmpty(goodsLayout)) {
            String[] split = goodsLayout.split(",");
            loop:
            for (String goodsHw : split) {

                try {
                    // A missing ")" makes lastIndexOf return -1 so substring throws, and
                    // non-digits make valueOf throw; either case ends the loop with isError set.
                    floor.add(Integer.valueOf(goodsHw.substring(1, goodsHw.lastIndexOf(")"))));
                } catch (Exception e) {
                    isError = true;
                    break loop;
                }
            }
        }

        if (isError || floor.size() == 0) {
            return -1;
        } else {
            // Sorting puts the highest window number last.
            Collections.sort(floor);
            double gv_num = Double.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
            double floor_num = Double.valueOf(floor.get(floor.size() - 1));
            double num = floor_num / gv_num;
            int maxfloor = (int) num;
            if (num > maxfloor) {
                return maxfloor + 1;
            }
            return maxfloor;
        }
    }

    /**
     * Fills the window grid for one item. Each layout entry names a window and its quantity, and
     * the item's picked count is poured into those windows in layout order, each taking up to its
     * own quantity. For "(1)×2,(5)×1" with 2 picked, window 1 shows 2 of 2 and window 5 shows 0 of
     * 1; with 3 picked, both are full. Windows that the layout does not name keep zero counts, and
     * an empty layout leaves the whole grid blank.
     */
    private void setPickingGoods(SingleGoods goods) {
        String goodsLayout = goods.getGoodslayout();

        singleGoods = getTotalHw();

        if (!TextUtils.isEmpty(goodsLayout)) {

            String[] split = goodsLayout.split(",");

            Double numShow = 0.0;

            for (int i = 0; i < split.length; i++) {
                String goodsHw = split[i];
                int index = -1;
                for (int j = 0; j < singleGoods.size(); j++) {
                    // Matches the window name against the digits between the entry's first
                    // character and its ")".
                    if (singleGoods.get(j).getGoodslayout().equals(goodsHw.split("×")[0].substring(1, goodsHw.lastIndexOf(")")))) {
                        index = j;
                        break;
                    }
                }
                // Entries whose window lies outside the grid are skipped.
                if (index > -1) {
                    SingleGoods goods2 = singleGoods.get(index);
                    goods2.setGoods_count(Double.valueOf(goodsHw.split("×")[1]));

                    // num is what remains of the picked count after the earlier windows took their
                    // share.
                    Double num = goods.getGoods_downcount() - numShow;

                    if (Double.valueOf(goodsHw.split("×")[1]) <= num) {
                        goods2.setGoods_downcount(Double.valueOf(goodsHw.split("×")[1]));
                    } else {
                        goods2.setGoods_downcount(num);
                    }

                    numShow += goods2.getGoods_downcount();
                    singleGoods.set(index, goods2);
                }
            }
        }
        // windowAdapter exists only when windowFlag is true, and every caller checks that flag
        // first.
        windowAdapter.setList(singleGoods);
    }

    /**
     * Voice announcement happens only when the name is non-empty, broadcasting is on and mGoods
     * still has units to pick; the text label is updated every time.
     */
    private void setPositionName(String position_name) {
        tv_goods_position.setText("当前货位：" + position_name);
        if (!position_name.equals("") && bDeliverySound && mGoods.getGoods_downcount() < mGoods.getGoods_count()) {//开启了配货播报功能
            speak("当前货位：" + position_name);//语音播报当前货位
        }
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);

        tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit);
        tv_goods_needs_num = (TextView) findViewById(R.id.tv_goods_needs_num);
        et_goods_downnum = (TextView) findViewById(R.id.et_goods_downnum);
        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
        // The layout text row is shown by default; when windowFlag is set, it is hidden again just
        // below and the grid is shown instead.
        ll_goods_layout.setVisibility(View.VISIBLE);

        tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout);
        tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark);

        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);

        tv_tocount = (TextView) findViewById(R.id.tv_tocount);

        findViewById(R.id.tv_stockout).setVisibility(View.GONE);
        findViewById(R.id.tv_tocount).setVisibility(View.VISIBLE);

        findViewById(R.id.tv_tocount).setOnClickListener(this);

        gv_goods = (GridView) findViewById(R.id.gv_goods);

        gv_goods.setNumColumns(Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4")));

        ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
        ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
        ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
        ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
        ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);
        tv_next_position = (TextView) findViewById(R.id.tv_next_position);
        ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);

        if (windowFlag) {
            ll_goods_layout.setVisibility(View.GONE);
            findViewById(R.id.ll_window).setVisibility(View.VISIBLE);
            // The adapter starts with the shared totalHW list; setPickingGoods later passes the
            // filled contents through setList.
            windowAdapter = new SingleWindowAdapter(mContext, getTotalHw());
            gv_goods.setAdapter(windowAdapter);
        }

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarcode = Util.barcodeIntercept(barcode);//格式化条码信息
                // A barcode that is empty after formatting plays the error sound and leaves
                // mLastBarCode unchanged.
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                } else {
                    // mLastBarCode holds the previous scan, so sound 0 means this scan matches
                    // that barcode and sound 1 means it differs.
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarcode;
                        sound_type = 0;
                    } else if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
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

        iv_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Processes whatever text is in the field exactly as the scan listener does;
                // nothing here opens a camera.
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarcode = Util.barcodeIntercept(barcode);//格式化条码信息
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                } else {
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarcode;
                        sound_type = 0;
                    } else if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });

        tv_check_pic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
    }

    /**
     * Copies mGoods's picked count into every locally stored row whose barcode matches while
     * ignoring case, and saves each one; rows that share the barcode all receive the same count.
     */
    private void saveGoods() {
        for (SingleGoods sg : sqliteGoods) {
            if (sg.getBarcode().equalsIgnoreCase(mGoods.getBarcode())) {
                sg.setGoods_downcount(mGoods.getGoods_downcount());
                sg.save();
            }
        }
    }

    /**
     * Forwards to the base dialog with goods_name, which initGoodsView keeps in step with mGoods.
     */
    protected void showPicDialog(String filename) {
        super.showPicDialog(filename, goods_name, 2);
    }

    /**
     * isDestroyed, used in the callbacks, exists from API level 17, which the TargetApi annotation
     * declares.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        // picname comes from initGoodsView, and tv_check_pic is shown only when it is non-empty.
        map.put("picname", picname);
        map.put("picflag", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The progress dialog is cancelled only while the activity is alive and the dialog
                // is still showing, so a response that arrives after finish does not touch a
                // destroyed window.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {//未登录
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    // On success, error_info carries the picture location rather than an error
                    // text.
                    String picurl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picurl);
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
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
     * Checks mBarcode against mGoods and, on a match, asks the server how many units the barcode
     * stands for, then adds that to the picked count. When the item's isbaseunit is "0", only its
     * auxiliary barcodes count; otherwise the main barcode or an auxiliary one does. A matching
     * scan on an item that is already complete gets the error sound and sends no request.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");

        // Scans are refused until the car's check has finished; checkOver is a static flag on
        // BloothCarUtil.
        if (!BloothCarUtil.checkOver) {
            CustomToast.showToast(mContext, "请等待检测结束");
            return;
        }

        // After getNext has passed the last item, mSelectPosition equals the list size and scans
        // are ignored.
        if (mSelectPosition >= mGoodsList.size()) {
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {
            boolean equals = false;
            // A null auxiliary list becomes empty so that split works; "" splits into one empty
            // entry, which the non-empty mBarcode never matches.
            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }
            List<String> bars = Arrays.asList(mGoods.getFzbarcode().split(","));
            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {//辅助条码
                if (bars.contains(mBarcode)) {
                    equals = true;
                }
            } else {//货品条码
                if (mBarcode.equals(mGoods.getBarcode()) || bars.contains(mBarcode)) {
                    equals = true;
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        clear();
                        speak(2);
                        return;
                    }
                }
            }
            if (equals) {
                final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
                Map<String, String> map = HttpUtil.getBasicMap(mContext);
                map.put("method", "wdgj.com.quantity.conversion");
                map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
                map.put("barcode", mBarcode);
                // The item and position are captured so that a response arriving after the
                // operator has moved on can be detected.
                final SingleGoods scanGoods = mGoods;
                final int scanPosition = mSelectPosition;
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
                        int errorCode = response.optInt("error_code");
                        if (errorCode == -2) {//未登录
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                        } else if (errorCode == 0) {
                            if (mGoods != scanGoods || mSelectPosition != scanPosition) {
                                speak(2);
                                return;
                            }
                            convertCode = response.optString("error_info");//条码换算数量
                            double upload_num;
                            // A base-unit item always counts one per scan; otherwise the returned
                            // quantity is used, so a barcode that answers 6 adds 6.
                            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("1")) {
                                upload_num = 1;
                            } else {
                                upload_num = Double.parseDouble(convertCode);
                            }
                            // Worked case: count 10 with 4 picked needs 6. A conversion of 6
                            // leaves 0 and completes the item, 12 leaves -6 and is rejected, and 2
                            // leaves 4 and raises the picked count to 6.
                            double needs_num = mGoods.getGoods_count() - mGoods.getGoods_downcount();
                            double num = needs_num - upload_num;
                            if (num == 0) {
                                speak(sound_type);
                                // Completion sets the picked count to exactly the required count,
                                // then saves it, updates the car and advances with getNext.
                                mGoods.setGoods_downcount(mGoods.getGoods_count());
                                saveGoods();
                                mGoodsList.set(mSelectPosition, mGoods);
                                bloothCar.openLights(mGoods, false, lastGoods);
                                getNext();
                            } else if (num < 0) {//配货数量大于货品数量
                                // Nothing changes when the conversion would overshoot.
                                speak(2);
                                CustomToast.showToast(mContext, "配货数量大于货品数量");
                                return;
                            } else {
                                speak(sound_type);
                                double check_num = mGoods.getGoods_downcount() + upload_num;
                                mGoods.setGoods_downcount(check_num);
                                // The screen is updated directly here, because initGoodsView is
                                // not called for a partial pick.
                                tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - check_num)));
                                et_goods_downnum.setText(Util.removeZero(String.valueOf(check_num)));
                                saveGoods();
                                mGoodsList.set(mSelectPosition, mGoods);
                                bloothCar.openLights(mGoods, false, lastGoods);
                                if (windowFlag) {
                                    setPickingGoods(mGoods);
                                }
                            }
                        } else {
                            speak(2);
                            String errorInfo = response.optString("error_info");
                            CustomToast.showToast(mContext, errorInfo);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                        super.onFailure(statusCode, headers, errorResponse, throwable);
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
            } else {
                speak(2);
                // A barcode that belongs to another item of this order gets a different message
                // from one that is not in the order.
                if (mBarcodes.contains(mBarcode)) {
                    CustomToast.showToast(mContext, R.string.no_match_goods);
                } else {
                    CustomToast.showToast(mContext, R.string.no_match);
                }
            }
            // This runs as soon as the request is sent, before its response arrives, so the field
            // is ready for the next scan. The response is ignored if the current goods has
            // changed by the time it arrives.
            clear();
        }
    }

    /**
     * 切换到下一个未完成的货品，全部完成时结束配货
     */
    private void getNext() {

        // Counts the unfinished items, including mGoods itself when it is incomplete, before
        // moving on.
        int leftNum = 0;
        for (SingleGoods cg : mGoodsList) {
            if (cg.getGoods_count() > cg.getGoods_downcount()) {
                leftNum++;
            }
        }

        // At most one left means the next item is the last: the next-item button is hidden, and
        // lastGoods is passed to openLights and read by setNum.
        if (leftNum <= 1) {
            lastGoods = true;
            CustomToast.showToast(mContext, "已经是最后一个货品");
            top_btn_right.setVisibility(View.GONE);
        }


        mSelectPosition++;
        // Past the end, the list is searched again from the start for the first unfinished item.
        // Each finished item pushes mSelectPosition one past itself, so if all items are done it
        // ends equal to the size and mGoods is the last item.
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
                    mSelectPosition = i;
                    mSelectPosition++;
                } else {
                    mSelectPosition = i;
                    break;
                }
            }
            if (mSelectPosition >= mGoodsList.size()) {
                // All items are done: the last item is forced complete and saved, the grid is
                // refreshed and the to-count button is disabled. Unless the single-car setting is
                // on, message 1 is posted after one second to finish the order; with it on, setNum
                // posts that message instead.
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                saveGoods();
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                tv_tocount.setClickable(false);
                tv_goods_needs_num.setText("0");
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
                if (!single_blooth) {
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                    CustomToast.showToast(mContext, "该配货单已完成");
                }
            } else {
                mGoods = mGoodsList.get(mSelectPosition);
                initGoodsView();
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
            }
        } else {
            mGoods = mGoodsList.get(mSelectPosition);
            if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
                // A finished item is skipped by recursing; the recursion ends once the index
                // passes the end and the wrap-around search above takes over.
                getNext();
            } else {
                initGoodsView();
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
            }
        }
    }

    /**
     * Request 1001 returns a barcode from another screen and feeds it to verify; sound_type is not
     * recomputed on this path. Request 13 is the Bluetooth enable request from showBloothDialog,
     * and once it succeeds the car service is started.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1001) {//成功回调条码信息
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        } else if (resultCode == RESULT_OK && requestCode == 13) {// 蓝牙已打开，启动小车服务
            bloothCar.setupChat();
        }
    }

    /**
     * Empties the scan field and returns focus to it so the next scan lands there.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Runs on the main thread; message 1 finishes the order. The local rows are deleted first.
     * Without precise mode, the screen then returns to SingleActivity with isFinshed and the order
     * number. In precise mode, the counts are uploaded and the right button becomes an upload
     * button that reruns upPickNum when pressed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                isFinshed = true;
                DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);
                if (!preciseFlag) {
                    Intent intent = new Intent(mContext, SingleActivity.class);
                    intent.putExtra("isFinshed", isFinshed);
                    intent.putExtra("order_no", picking_no);
                    startActivity(intent);
                    finish();
                } else {
                    upPickNum();
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                }
            }
        }
    };

    /**
     * Refreshes every text view from mGoods and keeps its picture name and goods name for the
     * picture dialog.
     */
    private void initGoodsView() {
        //初始化每个货品的信息
        setPositionName(mGoods.getPosition_name());
        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
        et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));

        // Layout entries ending in ×1 are shown without the quantity: "(1)×2,(5)×1" appears as
        // "(1)×2,(5)", or with the bracket setting as "【1】×2,【5】".
        String[] goods_layout = mGoods.getGoodslayout().split(",");

        StringBuilder builder = new StringBuilder();

        for (String layout : goods_layout) {
            String decollator = ",";
            // No separator is added before the first entry.
            if (TextUtils.isEmpty(builder.toString())) {
                decollator = "";
            }
            if (layout.substring(layout.lastIndexOf("×") + 1, layout.length()).equals("1")) {
                builder.append(decollator);
                builder.append(layout.substring(0, layout.lastIndexOf("×")));
            } else {
                builder.append(decollator);
                builder.append(layout);
            }
        }
        String filterLayout = builder.toString();

        if (PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false)) {
            tv_goods_layout.setText(filterLayout.replace("(", "【").replace(")", "】"));
        } else {
            tv_goods_layout.setText(filterLayout);
        }

        tv_goods_positionremark.setText(mGoods.getPositionremark());
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        if (!TextUtils.isEmpty(mGoods.getPicname())) {
            tv_check_pic.setVisibility(View.VISIBLE);
        } else {
            tv_check_pic.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化标题栏
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        // The next-item button appears only when there is more than one item.
        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }
        top_title.setText("分单汇总");
        top_btn_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow sends a synthetic back key through onKeyDown, so it follows the
                // same exit rules.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion in precise mode this button uploads the counts; otherwise it
                // skips to the next unfinished item without changing any count.
                if (preciseFlag && isFinshed) {
                    upPickNum();
                } else {
                    getNext();
                }
            }
        });
    }

    /**
     * Handles only the first back press, not auto-repeats, and always consumes it. A finished
     * order in precise mode asks before discarding counts that are not yet uploaded. A finished
     * order otherwise clears the local rows and returns to SingleActivity. An unfinished order
     * asks for confirmation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isFinshed) {
                if (preciseFlag) {
                    showNoticeDialog();
                } else {
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);
                    startActivity(new Intent(mContext, SingleActivity.class));
                    finish();
                }
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回提示对话框
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("拣货数量尚未上传，退出则本次拣货无效，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming deletes this order's local rows, so the picked counts are lost.
                DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);
                Intent intent = new Intent(mContext, SingleActivity.class);
                startActivity(intent);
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

    /**
     * 返回提示对话框
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (preciseFlag) {
            builder.setMessage("当前正在配货中，退出将清除相关数据，请确认是否退出？");
        } else {
            builder.setMessage("当前正在配货中，请确认是否退出？");
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only precise mode clears the local rows and reopens SingleActivity; otherwise
                // the screen just closes and the saved rows remain.
                if (preciseFlag) {
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);
                    Intent intent = new Intent(mContext, SingleActivity.class);
                    startActivity(intent);
                }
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
    public void onClick(View view) {
        switch (view.getId()) {
            // Completes the current item in one step: the picked count is set to the required
            // count and saved, and getNext moves on. Unlike a scan, this path does not call
            // bloothCar.openLights.
            case R.id.tv_tocount:
                speak(0);
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                saveGoods();
                mGoodsList.set(mSelectPosition, mGoods);
                getNext();
                break;

        }
    }

    /**
     * Uploads the picked count of every item in mGoodsList, finished or not, as {"goodlist":[...]}
     * in the content parameter. On success it returns to SingleActivity. On a server error the
     * toast shows error_info and the screen stays, so the upload can be retried from the right
     * button.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void upPickNum() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "上传中...", true);
        Map<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.pick.confirm");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("Reserved1", "分单汇总");
        //创建拣货单商品列表
        List<PickGoods> goodses = new ArrayList<>();
        StringBuilder builder = new StringBuilder(); //拼接json字符串
        for (SingleGoods cg : mGoodsList) {
            // Each count is the string form of the picked value, so three becomes "3.0"; the
            // remark slot carries the fixed order-type label, not the item's own remark.
            goodses.add(new PickGoods(cg.getGoods_name(), cg.getGoods_downcount() + "",
                    cg.getGoods_id(), cg.getSpec_id(), cg.getPosition_name(), "分单汇总"));
        }
        // fastjson serialises PickGoods through its public getters, so the getter names become the
        // JSON keys.
        final String data = JSONArray.toJSONString(goodses);
        builder.append("{");
        builder.append("\"goodlist\"");
        builder.append(":");
        builder.append(data);
        builder.append("}");
        Logger.d(builder.toString());
        map.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {//未登录
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    speak(0);
                    Intent intent = new Intent(mContext, SingleActivity.class);
                    intent.putExtra("isFinshed", isFinshed);
                    intent.putExtra("order_no", picking_no);
                    startActivity(intent);
                    finish();
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                super.onFailure(statusCode, headers, errorResponse, throwable);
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
     * Starts the Bluetooth side and shows the car-binding dialog. The car helper is created first.
     * If Bluetooth is off, the system enable request starts with code 13 and setupChat waits for
     * onActivityResult; otherwise setupChat runs now. The dialog is built once and kept in
     * bloothDialog. It cannot be dismissed by back or an outside touch, so the operator must
     * connect a car or press cancel, which finishes the screen.
     */
    private void showBloothDialog() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取手机本地蓝牙适配器
        bloothCar = new BloothCarUtil(mContext, tradeNum);

        // 如果蓝牙设备没有打开，请求打开
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 13);
        } else {
            bloothCar.setupChat();
        }

        if (bloothDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogview = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            final ScanEditText et_carbarcode = (ScanEditText) dialogview.findViewById(R.id.et_barcode);
            TextView tv_cancel = (TextView) dialogview.findViewById(R.id.tv_cancle);
            TextView tv_sure = (TextView) dialogview.findViewById(R.id.tv_sure);
            TextView tv_wave_code = (TextView) dialogview.findViewById(R.id.tv_wave_code);
            tv_wave_code.setText("扫描电子小车蓝牙地址");
            et_carbarcode.setHint("扫描电子小车条码");
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bloothDialog.cancel();
                    finish();
                }
            });

            tv_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String barcode = et_carbarcode.getText().toString();
                    // The text must be a MAC address that BluetoothAdapter.checkBluetoothAddress
                    // accepts, which includes upper-case hex letters.
                    if (TextUtils.isEmpty(barcode)) {
                        CustomToast.showToast(mContext, "条码不能为空");
                    } else if (!BluetoothAdapter.checkBluetoothAddress(barcode)) {
                        CustomToast.showToast(mContext, "蓝牙地址无效");
                    } else {
                        // 通过蓝牙地址连接蓝牙
                        CANBlueAPI.connectDevice(mBluetoothAdapter.getRemoteDevice(barcode));
                        bloothConnectDialog = DialogUtil.showProgressDialog(mContext, "连接中...", true);
                    }
                }
            });

            et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String barcode = et_carbarcode.getText().toString();
                    // A scan connects only when the text is a valid address; anything else is
                    // ignored silently, unlike the confirm button, which shows a toast.
                    if (!TextUtils.isEmpty(barcode) && BluetoothAdapter.checkBluetoothAddress(barcode)) {
                        // 通过蓝牙地址连接蓝牙
                        CANBlueAPI.connectDevice(mBluetoothAdapter.getRemoteDevice(barcode));
                        bloothConnectDialog = DialogUtil.showProgressDialog(mContext, "连接中...", true);
                    }
                    return false;
                }
            });

            builder.setView(dialogview);
            bloothDialog = builder.create();
        }
        bloothDialog.setCancelable(false);
        bloothDialog.show();
    }

    /**
     * With isok false, one unit is taken back from mGoods's picked count and the screen counts are
     * refreshed: count 5 with 3 picked becomes 2 picked and 3 needed. With isok true, it acts only
     * once lastGoods is set. If no item is left unfinished, the order is ended as below; otherwise
     * the wave is reported unfinished. When lastGoods is false and isok is true, nothing happens.
     */
    public void setNum(boolean isok) {
        if (!isok) {//未完成
            mGoods.setGoods_downcount(mGoods.getGoods_downcount() - 1);
            tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - mGoods.getGoods_downcount())));
            et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_downcount())));
            mGoodsList.set(mSelectPosition, mGoods);
        } else {
            if (lastGoods) {//是最后一个货品
                int leftNum = 0;
                for (SingleGoods cg : mGoodsList) {
                    if (cg.getGoods_count() > cg.getGoods_downcount()) {
                        leftNum++;
                    }
                }
                // Zero unfinished items means the order is done; the toast and the disabling of
                // the buttons happen on every such call, while the finish message is posted only
                // once.
                if (leftNum <= 0) {
                    // Only the first answer after the last scan ends the order: later ones must not
                    // upload the counts again.
                    if (!isFinshed && !mHandler.hasMessages(1)) {
                        mHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    CustomToast.showToast(mContext, "该配货单已完成");
                    tv_tocount.setClickable(false);
                    et_goods_downnum.setClickable(false);
                } else {
                    CustomToast.showToast(mContext, "波次未完成");
                }
            }
        }
    }

    /**
     * Plays sound type 2, the one that every rejection path in this class uses.
     */
    public void speak() {
        speak(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped so a delayed message 1 cannot start SingleActivity or an
        // upload after the screen is gone; bloothCar is always set here because onCreate creates
        // it.
        mHandler.removeCallbacksAndMessages(null);
        bloothCar.turnOFFAll();
    }

    /**
     * One upload row for upPickNum; every value is a string, and its getters define the JSON field
     * names.
     */
    class PickGoods {
        private String goodsname;
        private String goods_count;
        private String goods_id;
        private String spec_id;
        private String positions_name;
        private String positionremark;

        public PickGoods(String goodsname, String goods_count, String goods_id, String spec_id, String positions_name, String positionremark) {
            this.goodsname = goodsname;
            this.goods_count = goods_count;
            this.goods_id = goods_id;
            this.spec_id = spec_id;
            this.positions_name = positions_name;
            this.positionremark = positionremark;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getGoods_count() {
            return goods_count;
        }

        public void setGoods_count(String goods_count) {
            this.goods_count = goods_count;
        }

        public String getGoods_id() {
            return goods_id;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public String getSpec_id() {
            return spec_id;
        }

        public void setSpec_id(String spec_id) {
            this.spec_id = spec_id;
        }

        public String getPositions_name() {
            return positions_name;
        }

        public void setPositions_name(String positions_name) {
            this.positions_name = positions_name;
        }

        public String getPositionremark() {
            return positionremark;
        }

        public void setPositionremark(String positionremark) {
            this.positionremark = positionremark;
        }
    }


}

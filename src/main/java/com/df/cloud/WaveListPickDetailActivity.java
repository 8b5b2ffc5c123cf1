/*
 * Runs the picking screen for a wave's combined goods list, showing one goods at a time with its
 * position, cells and counts. Each scan goes through verify, which matches the barcode against the
 * current goods and then raises its picked count locally or after a server quantity conversion.
 * getNext, getPrevious and the auto-next branch move mSelectPosition and mGoods, and initGoodsView
 * redraws for the new goods. Two background threads find the next unfinished goods and count
 * following goods with the same cells, then post to mHandler. Message 1 ends the wave by updating
 * wave statuses one by one, after uploading the pick confirmation first when precise mode is on.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.df.cloud.adapter.GoodsLayoutAdapter;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.WaveContent;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * speak, speakPickCount, showPicDialog with three arguments, and dialogFlag are inherited from
 * BaseActivity. Every handler here touches views, so all state changes other than the two counting
 * threads run on the main thread.
 */
public class WaveListPickDetailActivity extends BaseActivity {

    private ImageView iv_camera, iv_goods_img;
    private LinearLayout ll_barcode, ll_wave_goods, ll_wave_spec, ll_unit, ll_goods_code, ll_picked, ll_position_remark;
    private LinearLayout ll_goods_layout;
    private ProgressDialog updateDialog;

    private ScanEditText et_barcode;
    private TextView et_goods_downnum;
    private TextView top_btn_right, tv_check_pic, tv_same_position;
    private TextView tv_goods_position, tv_goods_code, tv_next_position, tv_stockout, tv_tocount,
            tv_goods_spec, tv_goods_name, tv_goods_unit, tv_goods_barcode, tv_goods_needs_num,
            tv_goods_layout, tv_hw_change, tv_goods_positionremark, tv_remain_num, tv_goods_flag;

    private GridView gv_goods;

    /**
     * Index of mGoods inside mGoodsList. getNext can leave it at -1 while wrapping around the
     * list, and setNextPosition treats -2 as 0, so readers must check the range first.
     */
    private int mSelectPosition;
    /**
     * The goods now on screen. It is always one element of mGoodsList, so a change to its picked
     * count also changes the list that the counting loops read.
     */
    private SingleGoods mGoods;
    private List<SingleGoods> mGoodsList = new ArrayList<>();
    private List<WaveContent> allWaves = new ArrayList<>();
    /**
     * Main barcodes in the same order as mGoodsList. They are used only to pick the error message
     * when a scan matches nothing.
     */
    private List<String> mBarcodes = new ArrayList<>();
    private String mBarcode, goods_name;
    private Context mContext;
    private String goods_distribution;
    private SingleWindowAdapter windowAdapter;
    /**
     * Barcode of the previous scan, compared with the new one to choose sound_type. It stays empty
     * until the first valid scan.
     */
    private String mLastBarCode = "";
    /**
     * Set once at most one unfinished goods remains. It hides the next-position label and changes
     * how setNextPosition's thread searches.
     */
    private boolean lastGoods = false;
    private boolean preciseFlag, numPickUp, voice, unitVoice, single_layout_voice, limitManualInput;
    private boolean picking_next, singleScan;
    /**
     * isFinshed is set by handler message 1. upNumFlag records a successful pick upload, and
     * numPickUp blocks a second upload while one is in flight.
     */
    private boolean isFinshed, bDeliverySound, upNumFlag, layoutShow;
    /**
     * updateFlag is false while a wave status request is running, and the back key is swallowed
     * during that time. auto_next lets a scan of the next goods's barcode switch to it.
     */
    private boolean updateFlag = true, auto_next;
    private boolean firstGoods = false;
    /**
     * count is the quantity dialog's working integer. limitManualInputCount is the threshold for
     * manual entry, and -1 means no threshold.
     */
    private int sound_type, count, limitManualInputCount;

    /**
     * Bound to the main looper so the background threads can post UI work. what 1 means picking is
     * done, 99 carries the next unfinished index, 101 carries the same-layout count, 102 hides
     * that marker, and 77 restarts the wave status chain.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Done state: locks both count controls. Without precise mode it shows the finish
                // button and starts the status update chain with the first wave not yet updated.
                // With precise mode it uploads the picks first, and that upload starts the chain
                // when it succeeds.
                case 1:
                    isFinshed = true;
                    CustomToast.showToast(mContext, "配货已完成");
                    tv_stockout.setVisibility(View.GONE);
                    tv_tocount.setClickable(false);
                    et_goods_downnum.setClickable(false);
                    if (!preciseFlag) {
                        top_btn_right.setText("完成");
                        top_btn_right.setVisibility(View.VISIBLE);
                        for (WaveContent content : allWaves) {
                            if (!content.isHasUpdateWaveStatu()) {
                                UpdateWiveStatus(content);
                                break;
                            }
                        }
                    } else {
                        newUpPickNum();
                    }
                    break;
                case 99:
                    // The index posted by setNextPosition's thread. The list is read again here on
                    // the main thread, not in the thread.
                    final int nextPosition = (int) msg.obj;
                    // A null remark is set to "" so the concatenation below does not print "null".
                    if (TextUtils.isEmpty(mGoodsList.get(nextPosition).getPositionremark())) {
                        mGoodsList.get(nextPosition).setPositionremark("");
                    }

                    // Under the default sort the label shows the position name. Under any other
                    // sort it shows the position remark, then the count with trailing zeros
                    // removed.
                    if (sortType.equals("按拣货货位升序")) {
                        String next_position = "下一货位：" + mGoodsList.get(nextPosition).getPosition_name() + "X " + Util.removeZero("" + mGoodsList.get(nextPosition).getGoods_count());
                        tv_next_position.setText(next_position);
                    } else {
                        String next_position = "下一货位:货位备注" + mGoodsList.get(nextPosition).getPositionremark() + " x" + Util.removeZero("" + mGoodsList.get(nextPosition).getGoods_count());
                        tv_next_position.setText(next_position);
                    }
                    if (lastGoods) {
                        tv_next_position.setVisibility(View.GONE);
                    } else {
                        tv_next_position.setVisibility(View.VISIBLE);
                    }
                    break;
                case 101:
                    // Final copy of the count so the click listener can name it in its toast. A
                    // zero count hides the marker.
                    final int finalNum = (int) msg.obj;
                    if (finalNum > 0) {
                        tv_same_position.setVisibility(View.VISIBLE);
                        tv_same_position.setText("同");
                        tv_same_position.setTextColor(getResources().getColor(R.color.red_d0));
                        tv_same_position.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CustomToast.showToast(mContext, "提示：后续还存在" + finalNum + "个相同分布的货品");
                            }
                        });
                    } else {
                        tv_same_position.setVisibility(View.GONE);
                    }
                    break;
                case 102:
                    tv_same_position.setVisibility(View.GONE);
                    break;
                case 77:
                    // Posted again after a login-out on a status update. It resumes the chain from
                    // the first wave whose status is still unset.
                    for (WaveContent content : allWaves) {
                        if (!content.isHasUpdateWaveStatu()) {
                            UpdateWiveStatus(content);
                            break;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * True when the goods distribution setting is not the default text description value. It
     * switches the cell display from a text row to the grid adapter.
     */
    private boolean windowFlag = false;

    /**
     * Preference text whose first two characters are parsed as a number for the cell text size.
     * The default "19号" gives 19, and 19 × 2 = 38.
     */
    private String layout_size_limit;
    private String picurl;
    private String picname;
    /**
     * Blank grid cells, numbered from 1, rebuilt on every getTotalHw call.
     */
    private List<SingleGoods> totalHW = new ArrayList<>();

    private List<SingleGoods> singleGoods = new ArrayList<>();
    /**
     * Result slot for getNextPosition. It keeps its old value when no unfinished goods is left.
     */
    private int nextPosition = -1;
    /**
     * Last conversion factor text returned by the quantity conversion request.
     */
    private String convertCode = "1";

    /**
     * One cell of the current goods: the cell number, the quantity to put there, and the goods and
     * spec ids used to tell whether the cache is stale.
     */
    private class GoodsLayout {

        private int layout;
        private int num;
        private String goodsId, speceId;

        public GoodsLayout(int layout, int num, String goodsId, String speceId) {
            this.layout = layout;
            this.num = num;
            this.goodsId = goodsId;
            this.speceId = speceId;
        }

        public int getLayout() {
            return layout;
        }

        public void setLayout(int layout) {
            this.layout = layout;
        }

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public String getGoodsId() {
            return goodsId;
        }

        public void setGoodsId(String goodsId) {
            this.goodsId = goodsId;
        }

        public String getSpeceId() {
            return speceId;
        }

        public void setSpeceId(String speceId) {
            this.speceId = speceId;
        }
    }

    private String sortType;
    /**
     * Cache of the current goods's cells for getGoodsLayout. It is rebuilt when its first entry
     * belongs to a different goods or spec.
     */
    private List<GoodsLayout> layouts = new ArrayList<>();
    /**
     * Amount taken off the goods count before it is spoken, so the voice gives the remaining
     * quantity.
     */
    private double soundPlayNeedToSub = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. windowFlag must be set before initView builds the grid. initTitle
        // must run before getNext or initGoodsView because both use top_btn_right. The first goods
        // is taken as mGoods before any view is filled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_picking);
        mContext = this;

        auto_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false);

        dialogFlag = true;
        preciseFlag = PreferenceUtils.getPrefBoolean(this, "Precise_open", false);
        firstGoods = true;
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        picking_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_over_next", true);
        singleScan = PreferenceUtils.getPrefBoolean(mContext, "single_scan_full", false);
        voice = PreferenceUtils.getPrefBoolean(mContext, "single_picking_voice", false);
        unitVoice = PreferenceUtils.getPrefBoolean(mContext, "single_unit_voice", false);
        single_layout_voice = PreferenceUtils.getPrefBoolean(mContext, "single_layout_voice", false);
        layoutShow = PreferenceUtils.getPrefBoolean(mContext, "input_layout_show", false);
        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context, "bPDAForbidInputGoodsCount_WaveCollectPicked", false);
        limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context, "PDACount", -1);

        // Both lists arrive as parcelables in the launching intent. mGoodsList is replaced, not
        // merged into the empty initial list.
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        allWaves = getIntent().getExtras().getParcelableArrayList("allWavesList");

        layout_size_limit = PreferenceUtils.getPrefString(mContext, "single_layout_size", "19号");
        sortType = PreferenceUtils.getPrefString(mContext, "wave_list_goods_sort", "按拣货货位升序");

        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }

        mGoods = mGoodsList.get(0);
        goods_distribution = PreferenceUtils.getPrefString(this, "business_set_goods_distribution", "文字描述");
        if (!goods_distribution.equals("文字描述")) {
            windowFlag = true;
        }

        initView();
        initTitle();

        // If the first goods is already fully picked, getNext moves past it. Otherwise its views
        // are drawn without the previous-goods flag, so its position is also spoken.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            getNext();
        } else {
            initGoodsView(false);
        }
        if (windowFlag) {
            setPickingGoods(mGoods);
        }

        setSingleSetting();
        setPrevious();
    }

    /**
     * Hides or shows detail rows from per-user preferences. Most rows are shown by default, but
     * the goods code row appears only when its preference is on.
     */
    private void setSingleSetting() {
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true)) {
            ll_wave_goods.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true)) {
            ll_wave_spec.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true)) {
            ll_barcode.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true)) {
            ll_unit.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true)) {
            ll_position_remark.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true)) {
            tv_next_position.setVisibility(View.GONE);
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false)) {
            ll_goods_code.setVisibility(View.VISIBLE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true)) {
            ll_picked.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a blank cell list sized to whole grid rows: rows from sortNum times the column count.
     * With a highest cell of 6 and 4 columns, sortNum gives 2, so cells "1" to "8" are made.
     * Returns null when the layout text does not parse.
     */
    private List<SingleGoods> getTotalHw() {
        totalHW.clear();
        if (sortNum(mGoods) == -1) {
            return null;
        }
        int hwNum = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));

        // The loop runs from 1 to rows × columns inclusive, and each cell starts with a zero
        // count.
        for (int i = 1; i < sortNum(mGoods) * hwNum + 1; i++) {
            totalHW.add(new SingleGoods("" + i, 0.0));
        }

        return totalHW;
    }

    /**
     * Returns how many grid rows are needed for the highest cell number. Each comma entry such as
     * "(6)×2" yields the number between its first character and its last ")", here 6. Any entry
     * that fails to parse makes the result -1.
     */
    private int sortNum(SingleGoods goods) {
        String goodslayout = goods.getGoodslayout();
        List<Integer> layout_int = new ArrayList<>();
        boolean flag = false;
        if (!TextUtils.isEmpty(goodslayout)) {
            String[] split = goodslayout.split(",");
            for (String s : split) {
                try {
                    layout_int.add(Integer.valueOf(s.substring(1, s.lastIndexOf(")"))));
                } catch (Exception e) {
                    flag = true;
                    break;
                }

            }
        }
        if (flag) {
            return -1;
        }

        // Sorting puts the highest cell number last, where it is read below.
        Collections.sort(layout_int);
        double hwNum = Double.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        double sortNum = Double.valueOf(layout_int.get(layout_int.size() - 1)) / hwNum;
        int intSortNum = (int) sortNum;
        // Manual ceiling. Cells 3 and 6 with 4 columns give 6 / 4 = 1.5, so 2 rows.
        if (sortNum > intSortNum) {
            intSortNum += 1;
        }
        return intSortNum;
    }

    /**
     * Fills the grid for one goods. Each "(n)×q" entry sets cell n's target to q, and the goods's
     * picked total is handed out over the entries in order. With "(1)×2,(3)×3" and 4 picked, cell
     * 1 gets 2, leaving 2, and cell 3 gets 2 of its 3.
     */
    private void setPickingGoods(SingleGoods mGoods) {
        String goodslayout = mGoods.getGoodslayout();
        singleGoods = getTotalHw();

        if (singleGoods == null) {
            return;
        }
        if (!TextUtils.isEmpty(goodslayout)) {
            String[] split = goodslayout.split(",");
            // 用来判断拣货总数量与单件拣货最大数量关系
            Double flag = 0.0;
            for (int i = 0; i < split.length; i++) {

                String layout = split[i];
                int position = -1;
                for (int j = 0; j < singleGoods.size(); j++) {
                    // 取出第一个字符与最后一个“)”之间的格位号
                    if (singleGoods.get(j).getGoodslayout().equals(layout.split("×")[0].substring(1, layout.lastIndexOf(")")))) {
                        position = j;
                        break;
                    }
                }
                if (position > -1) {
                    SingleGoods goods1 = singleGoods.get(position);
                    goods1.setGoods_count(Double.valueOf(layout.split("×")[1]));
                    Double goods_downcount = mGoods.getGoods_downcount();
                    // subNum is what is still unassigned of the picked total after the earlier
                    // cells took their share.
                    Double subNum = goods_downcount - flag;

                    if (Double.valueOf(layout.split("×")[1]) <= subNum) {
                        goods1.setGoods_downcount(Double.valueOf(layout.split("×")[1]));
                    } else {
                        goods1.setGoods_downcount(subNum);
                    }

                    flag += goods1.getGoods_downcount();
                    singleGoods.set(position, goods1);
                }
            }
        }
        // The grid height is recomputed after the data changes so every row stays visible inside
        // the scroll layout.
        windowAdapter.setList(singleGoods);
        Util.setGridViewHeightBasedOnChildren(gv_goods);
    }

    /**
     * Shows the current position label and, unless previous is set, speaks it. Stepping back with
     * getPrevious therefore updates the label without any voice.
     */
    private void setPositionName(String positionstr, boolean previous) {
        tv_goods_position.setText("当前货位:" + positionstr);
        if (previous) {
            return;
        }

        // Nothing is subtracted only when auto-next, single scan and a complete goods meet while
        // advancing after a pick is off. Otherwise the picked count is subtracted, so a goods of 5
        // with 2 picked is spoken as 3.
        if (auto_next && singleScan && mGoods.getGoods_downcount() == mGoods.getGoods_count() && !picking_next) {
            soundPlayNeedToSub = 0.0;
        } else {
            soundPlayNeedToSub = mGoods.getGoods_downcount();
        }

        // With delivery sound on and a position name present, the voice says the position plus the
        // remaining quantity and unit, or the position alone. The position alone is used when
        // count voice is off, or when the layout dialog is used for counts above 1.
        if (!TextUtils.isEmpty(mGoods.getPosition_name()) && bDeliverySound) {
            if (voice) {

                if (layoutShow && mGoods.getGoods_count() > 1) {
                    speakPickCount(mGoods.getPosition_name());
                } else {

                    StringBuilder sb = new StringBuilder();
                    sb.append(mGoods.getPosition_name());
                    sb.append("共");
                    sb.append(Util.removeZero("" + (mGoods.getGoods_count() - soundPlayNeedToSub)));
                    // The unit is spoken only when unit voice is on, falling back to "个" when the
                    // goods has no unit.
                    sb.append(unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : "");
                    speakPickCount(sb.toString());
                }
            } else {
                speakPickCount(mGoods.getPosition_name());
            }

        } else {

            // Without a position announcement only the quantity is spoken. In layout-dialog mode
            // with a count above 1 nothing is spoken here, because verify speaks the total when
            // the dialog opens.
            if (voice) {
                if (layoutShow && mGoods.getGoods_count() > 1) {
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Util.removeZero("" + (mGoods.getGoods_count() - soundPlayNeedToSub)));
                    sb.append(unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : "");
                    speakPickCount(sb.toString());
                }
            }

        }
    }

    /**
     * Binds the views and attaches the scan, camera, count, copy and image listeners. It must run
     * before any method that writes to these fields.
     */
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
            public void onClick(View v) {
                // When manual input is limited, the count dialog opens only if a threshold is set
                // and the goods count is above it. With a threshold of 10, a count of 12 opens it
                // and a count of 8 does nothing.
                if (limitManualInput) {

                    if (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount) {
                        showDialog(false);
                    }
                    return;
                }

                showDialog(false);

            }
        });

        ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
        ll_goods_layout.setVisibility(View.VISIBLE);
        tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout);
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
        tv_stockout = (TextView) findViewById(R.id.tv_stockout);
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        tv_tocount.setVisibility(View.VISIBLE);
        tv_stockout.setVisibility(View.GONE);
        tv_next_position = (TextView) findViewById(R.id.tv_next_position);
        gv_goods = (GridView) findViewById(R.id.gv_goods);
        gv_goods.setNumColumns(Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4")));
        tv_goods_code = (TextView) findViewById(R.id.tv_goods_code);
        tv_same_position = (TextView) findViewById(R.id.tv_same_position);
        tv_hw_change = (TextView) findViewById(R.id.tv_hw_change);
        tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark);
        tv_remain_num = (TextView) findViewById(R.id.tv_remain_num);
        tv_goods_flag = (TextView) findViewById(R.id.tv_goods_flag);
        ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
        ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
        ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
        ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
        ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);
        ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);
        ll_picked = (LinearLayout) findViewById(R.id.ll_picked);

        iv_goods_img = (ImageView) findViewById(R.id.iv_goods_img);

        // Grid mode hides the text cell row and shows the grid, seeded with blank cells for the
        // first goods.
        if (windowFlag) {
            ll_goods_layout.setVisibility(View.GONE);
            findViewById(R.id.ll_window).setVisibility(View.VISIBLE);
            windowAdapter = new SingleWindowAdapter(mContext, getTotalHw());
            gv_goods.setAdapter(windowAdapter);
        }

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Scanner input is filtered and cut down by Util before matching. An empty result
                // clears the field and gives the error sound without reaching verify.
                String barcode = Util.getFiltrationBarcode(et_barcode.getText().toString());
                mBarcode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }

                // sound_type 0 is used for the first barcode and for repeats of the previous one,
                // and 1 for any other barcode. mLastBarCode holds the previous barcode.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }

                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }

                // Returning false in every branch hands the event back to ScanEditText.
                return false;
            }
        });

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as a hardware scan, except the text skips getFiltrationBarcode and
                // only goes through barcodeIntercept.
                String barcode = et_barcode.getText().toString();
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

        tv_tocount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getNext can leave the index at -1 once everything is picked, and this guard
                // stops the tap from acting on that state.
                if (mSelectPosition < 0) {
                    return;
                }

                // Marks the whole required count as picked in one tap, without any scan.
                mGoods.setGoods_downcount(mGoods.getGoods_count());

                speak(0);

                if (picking_next) {
                    getNext();
                } else {
                    tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
                    et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }
                    // On the last goods the call still goes to getNext, so its completion branch
                    // can post the done message.
                    if (lastGoods) {
                        getNext();
                    }
                }
            }
        });

        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the shown main barcode to the clipboard through the application context.
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                cmb.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        iv_goods_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
    }

    /**
     * Quantity dialog. With nullSet false it starts from the shown picked count and commits what
     * is typed. With nullSet true, the layout-dialog scan path, it starts from the full count, and
     * confirming the full count opens the cell list instead of committing.
     */
    private void showDialog(final boolean nullSet) {
        final android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this).create();
        dlg.show();
        android.view.Window window = dlg.getWindow();
        // 设置窗口的内容页面,dialog_count.xml文件中定义view内容
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside an
        // AlertDialog shown with a custom content view.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final Button btn = (Button) window
                .findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        final TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String count = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        if (nullSet) {
            count = Util.removeZero("" + mGoods.getGoods_count());
        }
        et_count.setText(count);

        // Decimal text is truncated to an int, so "2.5" seeds the steppers with 2.
        if (!TextUtils.isEmpty(count) && !"0".equals(count)) {
            this.count = (int) Double.parseDouble(count);
        } else {
            this.count = 0;
        }

        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is read again before stepping, so a value edited by hand is not
                // lost. Non-numeric text leaves the previous count in place.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    WaveListPickDetailActivity.this.count = (int) Double.parseDouble(typed);
                }
                WaveListPickDetailActivity.this.count++;
                et_count.setText("" + WaveListPickDetailActivity.this.count);
                et_count.setSelection(et_count.length());
            }
        });

        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    WaveListPickDetailActivity.this.count = (int) Double.parseDouble(typed);
                }
                // The minus button stops at 1 and never steps down to 0.
                if (WaveListPickDetailActivity.this.count <= 1) {
                    return;
                }
                WaveListPickDetailActivity.this.count--;
                et_count.setText("" + WaveListPickDetailActivity.this.count);
                et_count.setSelection(et_count.length());

            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = et_count.getText().toString().trim();
                if (!TextUtils.isEmpty(input) && Util.isNumeric(input)) {
                    double inCount = Double.parseDouble(input);
                    double goodsCount = mGoods.getGoods_count();
                    // Typing more than the goods count is rejected, and the dialog stays open.
                    if (inCount > goodsCount) {
                        CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                        return;
                    }
                    if (inCount == goodsCount) {
                        if (nullSet) {
                            // Each "(n)×q" entry becomes "n号，q" plus the unit, is spoken, and is
                            // listed. For example "(3)×2" with unit "件" gives "3号，2件". Nothing is
                            // committed until the layout dialog is confirmed.
                            String[] split = mGoods.getGoodslayout().split(",");

                            List<String> layoutList = new ArrayList<>();
                            if (split.length > 0) {
                                for (String layout : split) {
                                    String s = layout.split("×")[0].substring(1, layout.lastIndexOf(")")) + "号，" + layout.split("×")[1] + (TextUtils.isEmpty(mGoods.getUnit()) ? "" : mGoods.getUnit());
                                    speak(s);
                                    layoutList.add(s);
                                }
                            }

                            showGoodsLayoutDialog(layoutList);
                            Util.hideInput(mContext, et_count);
                            dlg.cancel();
                            return;
                        }

                        // Full count without nullSet: the goods is completed, then it either
                        // advances or refreshes in place and looks for the next position.
                        mGoods.setGoods_downcount(mGoods.getGoods_count());
                        if (picking_next) {
                            getNext();
                        } else {
                            et_goods_downnum.setText(Util.removeZero("" + inCount));
                            tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - inCount)));
                            setNextPosition(false);
                        }
                    } else {
                        // A partial amount replaces the picked count rather than adding to it.
                        et_goods_downnum.setText(Util.removeZero("" + inCount));
                        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - inCount)));
                        mGoods.setGoods_downcount(inCount);
                    }
                    // The grid is refreshed for whichever goods is current after the branch, which
                    // may be a new one after getNext.
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }

                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                }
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

    private Dialog layoutDialog;
    private GoodsLayoutAdapter layoutAdapter;

    /**
     * The dialog and adapter are built on the first call and reused. Later calls only swap in the
     * new list, so the confirm listener is attached once.
     */
    private void showGoodsLayoutDialog(List<String> strings) {

        if (layoutDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_goods_layout, null);
            builder.setView(view);
            ListView lv_layout = (ListView) view.findViewById(R.id.lv_layout);
            Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
            layoutDialog = builder.create();
            layoutAdapter = new GoodsLayoutAdapter(mContext, strings);
            lv_layout.setAdapter(layoutAdapter);
            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Confirming completes the goods, moves on with getNext, then redraws the grid
                    // for the goods that getNext selected.
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                    getNext();

                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }
                    layoutDialog.dismiss();
                }
            });
        }
        layoutAdapter.setList(strings);
        layoutDialog.show();
    }

    protected void showPicDialog(String url) {
        // Single-argument variant called after a server lookup. It passes the current goods name
        // and mode 1, while a cached URL is shown with mode 2.
        super.showPicDialog(url, goods_name, 1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {

        // A picture URL already in the goods data is shown directly, without a network request.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }

        final ProgressDialog dlg = DialogUtil.showProgressDialog(mContext,
                "加载中...", true);

        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.picture.query");
        params.put("picname", picname);
        // picflag depends on whether the stored login name equals one fixed value.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user_one")) {
            params.put("picflag", "2");
        } else {
            params.put("picflag", "1");
        }

        RequestParams paramsMap = HttpUtil.getMapToRequestParams(params);

        final String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, paramsMap, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                super.onSuccess(statusCode, headers, obj);

                Logger.json(obj.toString());
                // The progress dialog is cancelled only while the activity still exists, so a late
                // reply does not touch a destroyed window.
                if (!isDestroyed()) {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.cancel();
                    }
                }

                int resCode = obj.optInt("error_code");
                // error_code -2 sends the user to logout, 0 means error_info holds the picture
                // URL, and any other code shows error_info as a toast.
                if (resCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dlg);
                } else if (resCode == 0) {
                    final String serUrl = obj.optString("error_info");
                    speak(0);
                    showPicDialog(serUrl);

                } else {
                    speak(2);
                    String text = obj.optString("error_info");
                    CustomToast.showToast(mContext, text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {

        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");

        // Counts goods still short of their required amount. Zero means the wave is done, and
        // scans are refused.
        int size = 0;
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount()) {
                size = size + 1;
            }
        }
        if (size < 1) {
            CustomToast.showToast(mContext, "该配货单已完成");
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {
            boolean flag = false;// 条码是否匹配当前货品

            // A null auxiliary barcode list is turned into "" so split below does not fail.
            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }

            List<String> asList = Arrays.asList(mGoods.getFzbarcode().split(","));
            // When isbaseunit is "0", only the auxiliary barcodes match. Otherwise the main
            // barcode (compared without case, after getSubCode) also matches. In both cases a goods
            // that is already fully picked is rejected with the error sound.
            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {
                if (asList.contains(mBarcode)) {
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        clear();
                        speak(2);
                        return;
                    }
                    flag = true;
                }
            } else {
                if (mBarcode.equalsIgnoreCase(Util.getSubCode(mGoods.getBarcode())) || asList.contains(mBarcode)) {
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        clear();
                        speak(2);
                        return;
                    }
                    flag = true;
                }
            }

            if (flag) {

                // Layout-dialog mode with a count above 1: it speaks the total and unit, then
                // opens the quantity dialog prefilled with the full count.
                if (layoutShow && mGoods.getGoods_count() > 1) {
                    clear();
                    speak(Util.removeZero("" + mGoods.getGoods_count()) + (TextUtils.isEmpty(mGoods.getUnit()) ? "" : mGoods.getUnit()));
                    showDialog(true);
                    return;
                } else {
                    // Single scan completes the goods in one step. The cell number is spoken only
                    // when the goods has a count of exactly 1 and cell voice is on.
                    if (singleScan) {
                        speak(0);

                        if (mGoods.getGoods_count() == 1 && single_layout_voice) {
                            speak(getGoodsLayout() + "号位");
                        }

                        mGoods.setGoods_downcount(mGoods.getGoods_count());
                        if (picking_next) {
                            getNext();
                        } else {
                            tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
                            et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
                            if (windowFlag) {
                                setPickingGoods(mGoods);
                            }
                            setNextPosition(false);
                        }
                        clear();
                        return;
                    } else {
                        // Without single scan the server converts the barcode into a quantity.
                        // error_info in a successful reply holds the conversion factor.
                        final ProgressDialog dlg = DialogUtil.showProgressDialog(mContext, "加载中...", true);

                        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
                        params.put("method", "wdgj.com.quantity.conversion");
                        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
                        params.put("barcode", mBarcode);
                        RequestParams paramsMap = HttpUtil.getMapToRequestParams(params);

                        final String url = PreferenceUtils.getPrefString(mContext, "address", "");
                        RestClient.post(url, paramsMap, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                                super.onSuccess(statusCode, headers, obj);

                                Logger.json(obj.toString());
                                Util.hideInput(mContext, et_barcode);

                                if (!isDestroyed()) {
                                    if (dlg != null && dlg.isShowing()) {
                                        dlg.cancel();
                                    }
                                }

                                int resCode = obj.optInt("error_code");
                                if (resCode == -2) {
                                    LoginOutUtil.logout(mContext, mHandler, 200, dlg);
                                } else if (resCode == 0) {
                                    convertCode = obj.optString("error_info");
                                    double muban;
                                    // Goods flagged as base unit count 1 per scan. Others add the
                                    // factor, so a goods of 12 with factor 6 goes 0 → 6 → 12 over
                                    // two scans.
                                    if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("1")) {
                                        muban = 1;
                                    } else {
                                        muban = Double.parseDouble(convertCode);
                                    }
                                    // sub is what would remain after this scan. Zero completes the
                                    // goods, a negative value is an over-pick and is refused, and
                                    // a positive value records a partial pick.
                                    double sub = mGoods.getGoods_count() - mGoods.getGoods_downcount() - muban;

                                    if (sub == 0) {
                                        speak(sound_type);

                                        mGoods.setGoods_downcount(mGoods.getGoods_count());

                                        // The cell number is spoken only for one-unit scans with
                                        // cell voice on, using the picked count that was just
                                        // raised.
                                        if (muban == 1 && single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                            speak(getGoodsLayout() + "号位");
                                        }

                                        if (picking_next) {
                                            getNext();
                                        } else {
                                            tv_goods_needs_num.setText("0");
                                            et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_count()));
                                            if (windowFlag) {
                                                setPickingGoods(mGoods);
                                            }
                                            setNextPosition(false);
                                        }

                                    } else if (sub < 0) {
                                        // The picked count is left unchanged, so the user can scan
                                        // a smaller unit instead.
                                        speak(2);
                                        CustomToast.showToast(mContext, "配货数量大于货品数量");
                                        return;
                                    } else {
                                        speak(sound_type);
                                        double downcount = mGoods.getGoods_downcount() + muban;
                                        mGoods.setGoods_downcount(downcount);
                                        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - downcount)));
                                        et_goods_downnum.setText(Util.removeZero("" + downcount));

                                        if (muban == 1 && single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                            speak(getGoodsLayout() + "号位");
                                        }

                                        if (windowFlag) {
                                            setPickingGoods(mGoods);
                                        }
                                    }
                                } else {
                                    speak(2);
                                    String text = obj.optString("error_info");
                                    CustomToast.showToast(mContext, text);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                if (!isDestroyed()) {
                                    if (dlg != null && dlg.isShowing()) {
                                        dlg.cancel();
                                    }
                                }
                                speak(2);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                if (!isDestroyed()) {
                                    if (dlg != null && dlg.isShowing()) {
                                        dlg.cancel();
                                    }
                                }
                                speak(2);
                            }
                        });
                    }
                }
            } else {
                // Unmatched scan with auto-next: it is accepted only when the current goods is
                // complete and is not the last one. In that case the barcode is tried against the
                // next unfinished goods found by getNextPosition.
                if (auto_next) {

                    if (!lastGoods && mGoods.getGoods_downcount() == mGoods.getGoods_count()) {

                        getNextPosition(mSelectPosition + 1);
                        SingleGoods mGoodsTmp = mGoodsList.get(nextPosition);

                        if (mGoodsTmp.getFzbarcode() == null) {
                            mGoodsTmp.setFzbarcode("");
                        }
                        List<String> asList1 = Arrays.asList(mGoodsTmp.getFzbarcode().split(","));
                        if (mBarcode.equals(Util.getSubCode(mGoodsTmp.getBarcode()))
                                || asList1.contains(mBarcode)) {

                            // The matched goods becomes current before counting, so every later
                            // step works on it.
                            mSelectPosition = nextPosition;
                            mGoods = mGoodsTmp;
                            speak(sound_type);
                            if (singleScan) {
                                if (mGoods.getGoods_count() == 1 && single_layout_voice) {
                                    speak(getGoodsLayout() + "号位");
                                }

                                // Single scan fills the newly selected goods at once, then
                                // advances or redraws it.
                                mGoodsTmp.setGoods_downcount(mGoods.getGoods_count());

                                if (picking_next) {
                                    getNext();
                                } else {
                                    initGoodsView(false);
                                    if (windowFlag) {
                                        setPickingGoods(mGoods);
                                    }
                                }
                            } else {
                                // Without single scan this branch adds exactly one unit and makes
                                // no server conversion.
                                double down_count = mGoods.getGoods_downcount() + 1;
                                mGoods.setGoods_downcount(down_count);
                                //只有在改变数量的情况下才有声音
                                if (single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                    speak(getGoodsLayout() + "号位");
                                }
                                // Reaching the count advances straight away when advancing after a
                                // pick is on, and returns before the redraw below.
                                if (down_count >= mGoodsTmp.getGoods_count()) {
                                    if (picking_next) {
                                        getNext();
                                        return;
                                    }
                                }
                                initGoodsView(false);
                                if (windowFlag) {
                                    setPickingGoods(mGoods);
                                }
                            }
                        } else {
                            // The next unfinished goods has a different barcode, so the scan is
                            // refused and nothing changes.
                            CustomToast.showToast(mContext, "下一个货位不包含该货品");
                            speak(2);
                            clear();
                            return;
                        }
                    } else {
                        clear();
                        speak(2);
                        return;
                    }

                } else {
                    // Without auto-next the toast tells apart a barcode that belongs to another
                    // goods in this wave from one that matches nothing, using Util.getSubCodeS
                    // over the main barcodes.
                    speak(2);
                    List<String> list = Util.getSubCodeS(mBarcodes);
                    if (list.contains(mBarcode)) {
                        CustomToast.showToast(mContext, R.string.no_match_goods);
                    } else {
                        CustomToast.showToast(mContext, R.string.no_match);
                    }

                }
            }
            // Clears the scan field and takes focus back for the next scan on paths that did not
            // return early.
            clear();
        }
    }

    // 去查找当前货位下一位货位
    private void getNextPosition(final int firstPosition) {
        // With nothing unfinished it posts the done message after one second and leaves
        // nextPosition as it was. Otherwise it recurses forward from firstPosition, wrapping past
        // the end to 0. For example, with 4 goods and a start of 4 it checks index 0 first.
        int size = 0;
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount()) {
                size = size + 1;
            }
        }
        if (size == 0) {
            mHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            int index;
            if (firstPosition >= mGoodsList.size()) {
                index = 0;
            } else {
                index = firstPosition;
            }

            SingleGoods goods = mGoodsList.get(index);
            // The recursion ends because the count above proved that at least one goods is
            // unfinished.
            if (goods.getGoods_downcount() < (goods.getGoods_count())) {
                nextPosition = index;
            } else {
                getNextPosition(index + 1);
            }
        }
    }

    /**
     * Only shows the previous-position button. Its click handler is set in initTitle.
     */
    private void setPrevious() {
        tv_hw_change.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back one goods, wrapping from the first to the last. It passes previous = true, so
     * nothing is spoken and the next button stays visible.
     */
    private void getPrevious() {

        mSelectPosition--;

        // Stepping back means there is again a goods ahead, so a next button hidden on the last
        // goods returns when the list has more than one entry.
        if (top_btn_right.getVisibility() == View.GONE) {
            if (mGoodsList.size() > 1) {
                top_btn_right.setVisibility(View.VISIBLE);
            }
        }

        if (mSelectPosition < 0) {
            mSelectPosition = mGoodsList.size() - 1;
        }

        if (mSelectPosition >= 0 && mSelectPosition < mGoodsList.size()) {
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView(true);
        }
        if (windowFlag) {
            setPickingGoods(mGoods);
        }
    }

    /**
     * Moves to the next unfinished goods after the current index, wrapping to the start. With at
     * most one unfinished goods left it marks lastGoods and, outside precise mode, hides the next
     * button before moving.
     */
    private void getNext() {

        int flag = 0;
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount()) {
                flag = flag + 1;
            }
        }
        if (flag <= 1) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            if (!preciseFlag) {
                top_btn_right.setVisibility(View.GONE);
            }
            lastGoods = true;
        }

        mSelectPosition++;

        // Past the end, the scan from index 0 stops on the first unfinished goods. With goods 0
        // done and goods 1 open it ends at 1. When all are done it ends at the list size, which
        // leads into the completion branch.
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                if ((mGoods.getGoods_count() <= mGoods.getGoods_downcount())) {
                    mSelectPosition = i;
                    mSelectPosition++;
                } else {
                    mSelectPosition = i;
                    break;
                }
            }
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "配货已完成");
                // Completion: mGoods is the last goods the loop examined. It is shown as fully
                // picked, the done message is posted after one second, and both count controls are
                // locked.
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                tv_goods_needs_num.setText("0");
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
                mHandler.sendEmptyMessageDelayed(1, 1000);
                initGoodsView(false);

                tv_stockout.setVisibility(View.GONE);
                tv_tocount.setClickable(false);
                et_goods_downnum.setClickable(false);

                return;
            } else {
                if (mSelectPosition >= 0) {
                    mGoods = mGoodsList.get(mSelectPosition);
                    initGoodsView(false);
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }
                } else {
                    // Only an empty list leaves the index at -1 here. The screen then goes back to
                    // the wave list.
                    CustomToast.showToast(mContext, "波次的订单已全部删除");
                    startActivity(new Intent(mContext, WaveListPickActivity.class));
                    finish();
                    return;
                }
            }
        } else {
            if (mSelectPosition < 0) {
                mSelectPosition = 0;
            }
            if (mGoodsList.size() < 1) {
                CustomToast.showToast(mContext, "波次已没有数据");
                startActivity(new Intent(mContext, WaveListPickActivity.class));
                finish();
                return;
            }
            mGoods = mGoodsList.get(mSelectPosition);
            // A finished goods inside the range is skipped by calling getNext again. If everything
            // is finished, the calls eventually pass the end and reach the completion branch.
            if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
                getNext();
            } else {
                initGoodsView(false);
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result for request 1001 carries a barcode that goes through the same verify path as
        // a scan.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * Empties the scan field and gives it focus so the next scan goes to it.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Redraws every detail of mGoods and then runs setNextPosition. With previousGoods set, the
     * voice is not spoken and the next button is not hidden.
     */
    private void initGoodsView(boolean previousGoods) {
        if (TextUtils.isEmpty(mGoods.getPositionremark())) {
            mGoods.setPositionremark("");
        }

        if (layoutShow) {
            // In layout mode the label also lists the cells of the goods just before this one,
            // wrapping to the last. A previous layout of "(2)×1,(5)×3" adds "(上:2,5)".
            int pre = mSelectPosition == 0 ? mGoodsList.size() - 1 : mSelectPosition - 1;
            SingleGoods goods = mGoodsList.get(pre);
            String goodslayout = goods.getGoodslayout();
            String allLayout = "";
            for (String s : goodslayout.split(",")) {
                if (TextUtils.isEmpty(allLayout)) {
                    allLayout = allLayout + s.split("×")[0].substring(1, s.lastIndexOf(")"));
                } else {
                    allLayout = allLayout + "," + s.split("×")[0].substring(1, s.lastIndexOf(")"));
                }
            }
            if (sortType.equals("按拣货货位升序")) {
                setPositionName(mGoods.getPosition_name() + " x" + Util.removeZero("" + mGoods.getGoods_count()) + "(上:" + allLayout + ")", previousGoods);
            } else {
                setPositionName("货位备注" + (mGoods.getPositionremark()) + " x" + Util.removeZero("" + mGoods.getGoods_count()) + "(上:" + allLayout + ")", previousGoods);
            }

        } else {
            if (sortType.equals("按拣货货位升序")) {
                setPositionName(mGoods.getPosition_name() + " x" + Util.removeZero("" + mGoods.getGoods_count()), previousGoods);
            } else {
                setPositionName("货位备注" + (mGoods.getPositionremark()) + " x" + Util.removeZero("" + mGoods.getGoods_count()), previousGoods);
            }
        }

        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
        et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
        tv_goods_positionremark.setText(TextUtils.isEmpty(mGoods.getPositionremark()) ? "" : mGoods.getPositionremark());

        // Builds a compact cell text. Each entry's cell number goes through Util.verifyNumber, and
        // the "×q" suffix is kept only when q is not 1. An entry that throws while being cut is
        // copied whole.
        StringBuilder sb = new StringBuilder();
        for (String s : mGoods.getGoodslayout().split(",")) {
            if (!TextUtils.isEmpty(s)) {
                String separator = ",";
                if (TextUtils.isEmpty(sb.toString())) {
                    separator = "";
                }
                try {

                    if (s.substring(s.lastIndexOf("×") + 1, s.length()).equals("1")) {
                        sb.append(separator).append(Util.verifyNumber(s.substring(0, s.lastIndexOf("×")).substring(1, s.substring(0, s.lastIndexOf("×")).lastIndexOf(")"))));
                    } else {
                        sb.append(separator).append(Util.verifyNumber(s.substring(0, s.lastIndexOf("×")).substring(1, s.substring(0, s.lastIndexOf("×")).lastIndexOf(")")))).append(s.substring(s.lastIndexOf("×")));
                    }
                } catch (Exception e) {
                    sb.append(separator).append(s);
                }
            }
        }
        String layout = sb.toString();
        //如果配置被选中
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false)) {
            tv_goods_layout.setText(TextUtils.isEmpty(layout) ? "" : layout);
            int length = Integer.parseInt(layout_size_limit.substring(0, 2));
            tv_goods_layout.setTextSize(length * 2);
        } else {
            tv_goods_layout.setText(mGoods.getGoodslayout());
        }
        tv_goods_code.setText(mGoods.getGoodsno());
        // Picture name, goods name and URL are copied to fields so getGoodspic works on the goods
        // shown.
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        this.picurl = mGoods.getPicurl();
        // Glide is not started once the activity is finishing, so no load is tied to a closing
        // activity.
        if (!isFinishing()) {
            Glide.with(this)
                    .load(picurl)
                    .error(R.drawable.icon_default_image)
                    .placeholder(R.drawable.icon_default_image)
                    .into(iv_goods_img);
        }

        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });

        if (PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false) && !TextUtils.isEmpty(mGoods.getGoods_flag())) {
            tv_goods_flag.setVisibility(View.VISIBLE);
            tv_goods_flag.setText("货品标记：" + mGoods.getGoods_flag());
        } else {
            tv_goods_flag.setVisibility(View.GONE);
        }
        setNextPosition(previousGoods);

        // The remaining-position counter is shown only for one fixed login name.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user_two")) {
            setRemainHwNum();
        }

        // Same rule as the count field's click: the shortcut shows unless manual input is limited,
        // and then only above a set threshold.
        tv_tocount.setVisibility((!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts unfinished goods whose sign flag is not 1. On the first call one is taken off for the
     * goods already on screen, and a negative result hides the counter.
     */
    private void setRemainHwNum() {
        int flag = 0;
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount() && goods.getHasSign() != 1) {
                flag = flag + 1;
            }
        }
        if (firstGoods) {
            flag--;
            firstGoods = false;
        }
        if (flag >= 0) {
            tv_remain_num.setVisibility(View.VISIBLE);
            tv_remain_num.setText("剩余货位：" + flag);
        } else {
            tv_remain_num.setVisibility(View.GONE);
        }
    }

    // 判断是否为最后一个货品，并在后台线程中查找下一个待拣货位
    private void setNextPosition(boolean previousGoods) {
        // -2 is read as index 0. An index past the end means no goods is selected, so nothing is
        // done.
        if ((mSelectPosition == -2 ? 0 : mSelectPosition) >= mGoodsList.size()) {
            return;
        }
        int size = 0;
        SingleGoods goods1 = null;
        for (int i = 0; i < mGoodsList.size(); i++) {
            SingleGoods item = mGoodsList.get(i);
            if (item.getGoods_count() > item.getGoods_downcount()) {
                goods1 = item;
                size = size + 1;
            }
        }
        // goods1 holds the last unfinished element after the loop, so the single-remaining check
        // compares the current goods against that element.
        if (size == 0 || (size == 1 && goods1.getGoods_id().equals(mGoods.getGoods_id()))) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            lastGoods = true;
            if (!previousGoods) {
                top_btn_right.setVisibility(View.GONE);
            }
        }

        // The same-layout count is skipped on the last goods, since no goods follow it.
        if (!lastGoods) {
            speakNum();
        }

        // A one-goods wave has no next label. If that goods is done, the done message is posted
        // here because the thread below is not started.
        if (mGoodsList.size() == 1) {
            tv_next_position.setVisibility(View.GONE);
            if (mGoodsList.get(0).getGoods_count() <= mGoodsList.get(0).getGoods_downcount()) {
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }
            return;
        }

        // Runs off the main thread and reaches the UI only through mHandler. From the current
        // index it walks forward, wrapping, to the first unfinished goods and posts its index as
        // message 99. With 4 goods at index 3, goods 0 done and goods 1 open, it posts 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int index = mSelectPosition;
                if (mSelectPosition == -2) {
                    index = 0;
                }
                while (true) {

                    // On the last goods, outside a step back, the index does not move. If that
                    // goods is done it posts the done message; otherwise it posts its own index
                    // and stops.
                    if (lastGoods && !previousGoods) {
                        if (mGoodsList.get(index).getGoods_count() <= mGoodsList.get(index).getGoods_downcount()) {
                            mHandler.sendEmptyMessageDelayed(1, 1000);
                            break;
                        }
                    } else {
                        if (index < mGoodsList.size() - 1) {
                            index = index + 1;
                        } else {
                            index = 0;
                        }
                    }
                    if (mGoodsList.get(index).getGoods_count() > mGoodsList.get(index).getGoods_downcount()) {
                        Message message = new Message();
                        message.what = 99;
                        message.obj = index;
                        mHandler.sendMessage(message);
                    }
                    if (mGoodsList.get(index).getGoods_count() <= mGoodsList.get(index).getGoods_downcount()) {
                        continue;
                    }
                    break;
                }
            }
        }).start();
    }

    /**
     * Background count of how many unfinished goods directly after the current one use exactly the
     * same cells, with quantities ignored. With "(2)×1" followed by "(2)×3" and then "(4)×1", it
     * posts 1. A current goods with more than one cell posts 102 instead.
     */
    private void speakNum() {
        if (mGoodsList.size() <= 1) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int index = mSelectPosition;
                int num = 0;
                SingleGoods singleGoods = mGoodsList.get(mSelectPosition);
                String layout = singleGoods.getGoodslayout();
                StringBuilder now_layout = new StringBuilder();
                // now_layout joins each entry's text up to and including its ")". An entry without
                // ")" ends the thread with no message.
                for (String s : layout.split(",")) {
                    try {
                        now_layout.append(s.substring(0, s.lastIndexOf(")") + 1));
                    } catch (Exception e) {
                        return;
                    }
                }

                while (true) {
                    if (index + 1 >= mGoodsList.size()) {
                        index = 0;
                    } else {
                        index++;
                    }

                    if (mGoodsList.get(index).getGoods_downcount() < (mGoodsList.get(index).getGoods_count())) {
                        String goodslayout = mGoodsList.get(index).getGoodslayout();

                        String[] split = goodslayout.split(",");

                        if (mGoods.getGoodslayout().split(",").length > 1) {
                            Message message = new Message();
                            message.what = 102;
                            mHandler.sendMessage(message);
                            return;
                        }

                        StringBuilder layout1 = new StringBuilder();
                        for (String s : split) {
                            layout1.append(s.substring(0, s.lastIndexOf(")") + 1));
                        }

                        // The walk stops at the first unfinished goods whose cells differ, so only
                        // an unbroken run is counted.
                        if (now_layout.toString().equals(layout1.toString())) {
                            num++;
                            // From position 0, the walk also ends once every other goods has
                            // matched.
                            if (mSelectPosition == 0 && num == (mGoodsList.size() - 1)) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // Stops after checking the goods just before the current one, so each other
                    // goods is visited at most once.
                    if (index == (mSelectPosition == 0 ? mGoodsList.size() - 1 : mSelectPosition - 1)) {
                        break;
                    }


                }
                Message message = new Message();
                message.what = 101;
                message.obj = num;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Sets top_btn_right, which getNext and setNextPosition later change, and shows it as a
     * next-goods button only when there is more than one goods.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);

        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }

        top_title.setText("波次汇总详情");

        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion the same button uploads the picks if precise mode still has
                // them pending, or otherwise returns to the wave list. Before completion it moves
                // to the next goods.
                if (isFinshed) {
                    if (preciseFlag && !upNumFlag) {
                        newUpPickNum();
                    } else {
                        startActivity(new Intent(mContext, WaveListPickActivity.class));
                        finish();
                    }

                } else {
                    getNext();
                }
            }
        });

        // A single goods has nowhere to step back to, so the previous button is hidden.
        if (mGoodsList.size() == 1) {
            tv_hw_change.setVisibility(View.GONE);
        }
        tv_hw_change.setText("上一货位");
        tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrevious();
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while a status update runs. After completion it warns about pending
        // uploads in precise mode and otherwise leaves. During picking it asks for confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!updateFlag) {
                return true;
            }

            if (isFinshed) {
                if (preciseFlag && !upNumFlag) {
                    showNoticeDialog();
                } else {
                    startActivity(new Intent(mContext, WaveListPickActivity.class));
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
     * Lets the user leave with picks not yet uploaded. Confirming opens the wave list and closes
     * this screen; cancelling keeps it open.
     */
    private void showNoticeDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setMessage("拣货数量尚未上传，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(mContext, WaveListPickActivity.class));
                finish();
            }
        });

        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void UpdateWiveStatus(final WaveContent content) {

        // Blocks the back key until a reply or failure sets the flag again.
        updateFlag = false;
        updateDialog = DialogUtil.showProgressDialog(mContext,
                "波次状态更新中...", true);

        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.updata.wavestatus");
        params.put("id", content.getWellenid());
        params.put("trade_status", "2");
        RequestParams paramsMap = HttpUtil.getMapToRequestParams(params);

        final String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, paramsMap, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                super.onSuccess(statusCode, headers, obj);

                Logger.json(obj.toString());
                if (!isDestroyed()) {
                    if (updateDialog != null && updateDialog.isShowing()) {
                        updateDialog.cancel();
                    }
                }

                int resCode = obj.optInt("error_code");
                if (resCode == -2) {
                    updateFlag = true;
                    // Logout receives 77, the handler case that restarts the chain from the first
                    // wave not yet updated.
                    LoginOutUtil.logout(mContext, mHandler, 77, updateDialog);
                } else if (resCode == 0) {

                    content.setHasUpdateWaveStatu(true);
                    // The loop variable hides the parameter. The wave just marked is skipped
                    // because its flag was set on the line above.
                    for (WaveContent content : allWaves) {
                        if (!content.isHasUpdateWaveStatu()) {
                            UpdateWiveStatus(content);
                            return;
                        }
                    }
                    updateFlag = true;
                    if (!picking_next) {
                        return;
                    }
                    startActivity(new Intent(mContext, WaveListPickActivity.class));
                    finish();
                } else {
                    // A server error ends the chain. Waves left unmarked are picked up again by
                    // the next message 1 or 77.
                    updateFlag = true;
                    String text = obj.optString("error_info");
                    CustomToast.showToast(mContext, text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                updateFlag = true;
                if (!isDestroyed()) {
                    if (updateDialog != null && updateDialog.isShowing()) {
                        updateDialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                updateFlag = true;
                if (!isDestroyed()) {
                    if (updateDialog != null && updateDialog.isShowing()) {
                        updateDialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * Confirms leaving in the middle of picking. Nothing is uploaded on the way out.
     */
    private void showExitDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setMessage("当前正在拣货作业中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(mContext, WaveListPickActivity.class));
                finish();
            }
        });

        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void newUpPickNum() {
        // numPickUp stops a second upload while one is still running. Every reply path sets it
        // false again.
        if (numPickUp) {
            CustomToast.showToast(mContext, "库存处理中，请勿重复提交");
            return;
        }
        numPickUp = true;
        final ProgressDialog dlg = DialogUtil.showProgressDialog(mContext, "上传中...", true);

        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.newpick.confirm");
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext,
                "warehouseid", 0) + "");
        params.put("id", "");
        // Trade_ID is the de-duplicated order id list built from every goods in the wave.
        params.put("Trade_ID", getTradeId());
        RequestParams paramsMap = HttpUtil.getMapToRequestParams(params);

        final String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, paramsMap, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                super.onSuccess(statusCode, headers, obj);
                Logger.json(obj.toString());
                if (!isDestroyed()) {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.cancel();
                    }
                }
                numPickUp = false;
                int resCode = obj.optInt("error_code");
                if (resCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler,
                            200, dlg);
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                } else if (resCode == 0) {
                    speak(0);
                    upNumFlag = true;
                    top_btn_right.setText("完成");
                    top_btn_right.setVisibility(View.VISIBLE);
                    for (WaveContent content : allWaves) {
                        if (!content.isHasUpdateWaveStatu()) {
                            UpdateWiveStatus(content);
                            break;
                        }
                    }
                } else {
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                    speak(2);
                    String text = obj.optString("error_info");
                    CustomToast.showToast(mContext, text);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.cancel();
                    }
                }
                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dlg != null && dlg.isShowing()) {
                        dlg.cancel();
                    }
                }
                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }
        });
    }

    /**
     * Collects order ids from each goods's trade text, where entries split by ";" hold the id
     * before ":". Duplicates are dropped in order of first appearance. For "11:2;12:1" and "12:3"
     * the result is "11,12".
     */
    private String getTradeId() {
        List<String> list = new ArrayList<>();
        for (SingleGoods goods : mGoodsList) {
            String[] split = goods.getTradeid().split(";");
            for (String split2 : split) {
                String id = split2.split(":")[0];
                if (!list.contains(id)) {
                    list.add(id);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            if (TextUtils.isEmpty(sb.toString())) {
                sb.append(s);
            } else {
                sb.append(",");
                sb.append(s);
            }
        }
        return sb.toString();
    }

    // 根据已拣数量找出当前所在的格位号，超出时取第一个格位
    private int getGoodsLayout() {
        // The cell cache is rebuilt when it is empty or when its first entry is for another goods
        // or spec. Each "(n)×q" entry gives cell n and quantity q.
        if (layouts.size() <= 0 || !(mGoods.getGoods_id().equals(layouts.get(0).getGoodsId()) && mGoods.getSpec_id().equals(layouts.get(0).getSpeceId()))) {
            layouts.clear();
            for (String layout : mGoods.getGoodslayout().split(",")) {
                int lay = Integer.parseInt(layout.substring(1, layout.lastIndexOf(")")));
                int num = Integer.parseInt(layout.substring(layout.lastIndexOf("×") + 1));
                layouts.add(new GoodsLayout(lay, num, mGoods.getGoods_id(), mGoods.getSpec_id()));
            }
        }

        // Finds the first cell whose running total reaches the picked count. With "(1)×2,(4)×3"
        // and 3 picked, the totals are 2 and then 5, so cell 4. A picked count of 0, or one above
        // every total, gives the first cell.
        int pickNum = 0;
        int index = 0;
        for (int i = 0; i < layouts.size(); i++) {
            GoodsLayout goodsLayout = layouts.get(i);
            pickNum = pickNum + goodsLayout.getNum();
            if (mGoods.getGoods_downcount() <= pickNum) {
                index = i;
                break;
            }
        }
        return layouts.get(index).getLayout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages, such as a delayed done message, so none of them reach views
        // after destruction. Then it closes any status dialog still showing.
        mHandler.removeCallbacksAndMessages(null);
        if (updateDialog != null) {
            if (updateDialog.isShowing()) {
                updateDialog.cancel();
            }
        }
    }
}

/*
 * Drives a picking screen over a list of goods entries from the launching intent, tracking for
 * each how many units are required and how many are picked. A scan passes through verifySacn and
 * verify, which match it against the current entry's barcodes and raise its picked count directly,
 * through the count dialog, or by a server quantity conversion. getNext, getPrevious and
 * getNextPosition move mSelectPosition around the list with wrap-around, and background threads
 * post the next unpicked index and same-slot counts to mHandler. When nothing is unpicked, message
 * 1 marks the screen finished and logs each trade in orderList in turn.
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
import com.df.cloud.bean.TradeGoods;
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

/***
 * 详情
 */
public class OrderListPickDetailActivity extends BaseActivity {

    private Context mContext;
    private TextView top_btn_right;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private LinearLayout ll_goods_layout;
    private TextView tv_goods_position;
    private TextView tv_goods_barcode;
    private TextView tv_goods_spec;
    private TextView tv_goods_name;
    private TextView tv_goods_unit;
    private TextView tv_goods_needs_num;
    /**
     * Shows the picked count of the current entry; a tap on it opens the count dialog, and it is
     * made unclickable once picking completes.
     */
    private TextView et_goods_downnum;
    private TextView tv_goods_layout;
    private TextView tv_check_pic;
    private TextView tv_stockout;
    private GridView gv_goods;
    /**
     * Marks the whole current entry as picked in one tap; hidden for the account names checked in
     * initView and made unclickable once picking completes.
     */
    private TextView tv_tocount;
    private SingleGoods mGoods;//待拣货物
    private String goods_name;
    private String picurl;//图片地址
    private TextView tv_next_position;
    private String mBarcode;
    private TextView tv_goods_code;
    private String picname;
    /**
     * Index of mGoods within mGoodsList. getNext moves it forward and getPrevious backward, both
     * wrapping around; getNext sets it to -1 before searching from the start, and it stays there
     * only when the list is empty. The to-count button ignores taps while it is negative.
     */
    private int mSelectPosition;
    /**
     * The previous scan on this screen; each scan is compared with it.
     */
    private String mLastBarCode = "";
    /**
     * Sound code passed to speak after a successful scan, set in verifySacn: 0 when the barcode
     * equals the previous scan or is the first one, 1 when it differs.
     */
    private int sound_type;
    /**
     * Set once at most one unpicked entry remains, by getNext or setNextPosition, and never reset
     * here; while set, the next-position label stays hidden, speakNum is skipped and verify
     * refuses to move on to the next entry for a scan that does not match the current one.
     */
    private boolean lastGoods = false;
    private boolean auto_next;//是否自动跳到下一个货品
    private TextView tv_same_position;
    private boolean upNumFlag = false;
    /**
     * Set only by handler message 1; afterwards the back key and the right title button open the
     * wave list screen instead of prompting or advancing.
     */
    private boolean isFinshed;
    private TextView tv_hw_change;
    private GoodsLayoutAdapter layoutAdapter;
    private TextView tv_goods_positionremark;
    private TextView tv_remain_num;
    private boolean numPickUp = false;
    private boolean bDeliverySound;//点货是否播放语音
    private boolean picking_next;//按货品下一个拣货
    private TextView tv_goods_flag;
    private boolean singleScan;//是否单次扫描即配满
    private LinearLayout ll_wave_goods;
    private LinearLayout ll_wave_spec;
    private LinearLayout ll_barcode;
    private LinearLayout ll_unit;
    private LinearLayout ll_position_remark;
    private LinearLayout ll_goods_code;
    private boolean voice;//是否语音播报单品拣货个数
    private boolean unitVoice;//单品播报单位
    private LinearLayout ll_picked;
    private boolean single_layout_voice;//单品是否播报位号语音
    private String layout_size_limit;
    private ProgressDialog logDialog;
    /**
     * Trades from the allOrderList extra; each is logged to the server once picking completes, and
     * its hasUpdateWaveStatu flag records that its log was written.
     */
    private List<TradeGoods> orderList;
    /**
     * Read from input_layout_show. When set and an entry needs more than one unit, a matching scan
     * opens the count dialog preset to the full count instead of counting, setPositionName speaks
     * no quantity, and the position label also lists the previous entry's slot numbers.
     */
    private boolean layoutShow;
    /**
     * Created on first use by showGoodsLayoutDialog and reused afterwards; later calls only swap
     * the adapter's list.
     */
    private Dialog layoutDialog;
    /**
     * When set, getNext keeps the right title button visible even on the last unpicked entry.
     */
    private boolean preciseFlag;
    /**
     * Makes setRemainHwNum subtract the current entry from its count on its first call only.
     */
    private boolean firstGoods;
    private SingleWindowAdapter windowAdapter;
    /**
     * Working value of the count dialog; the plus and minus buttons re-read the typed text into it
     * before changing it, truncating any decimal part.
     */
    private int count;
    /**
     * Entries to pick, replaced in onCreate by the checkorder_no extra; an entry counts as
     * unpicked while its goods_count is greater than its goods_downcount, and that test drives
     * every search for the next entry.
     */
    private List<SingleGoods> mGoodsList = new ArrayList<>();
    /**
     * Main barcodes of every entry in list order, used only to tell a barcode that belongs to
     * another entry from one that belongs to none.
     */
    private List<String> mBarcodes = new ArrayList<>();
    private ImageView iv_goods_img;
    /**
     * Bound to the main looper so the threads started in setNextPosition and speakNum can update
     * views through it. Message 1 means picking is complete, 99 carries the index of the next
     * unpicked entry, 101 carries how many following entries share the current slots, and 102
     * hides that marker.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    isFinshed = true;
                    CustomToast.showToast(mContext, "配货已完成");
                    tv_stockout.setVisibility(View.GONE);
                    tv_tocount.setClickable(false);
                    et_goods_downnum.setClickable(false);
                    top_btn_right.setText("完成");
                    top_btn_right.setVisibility(View.VISIBLE);
                    // Starts the log chain with the first trade not yet logged; getWriteLog
                    // continues it from its own success callback, so the requests of a chain run
                    // one after another rather than all at once.
                    for (final TradeGoods trade : orderList) {
                        if (!trade.isHasUpdateWaveStatu()) {
                            getWriteLog(trade);
                            break;
                        }
                    }
                    break;
                case 99:
                    int position = (int) msg.obj;
                    // obj is the index found by the setNextPosition thread. With the sort setting
                    // at its default value the label shows that entry's position name, otherwise
                    // its position remark, each followed by its required count.
                    if (sortType.equals("按拣货货位升序")) {
                    tv_next_position.setText("下一货位：" + mGoodsList.get(
                                position).getPosition_name() + "X " + Util.removeZero("" + mGoodsList.get(
                                position).getGoods_count()));
                    } else {
                        tv_next_position.setText("下一货位:货位备注" + mGoodsList.get(
                                position).getPositionremark() + " x" + Util.removeZero("" + mGoodsList.get(
                                position).getGoods_count()));
                    }
                    // While lastGoods is set the label is hidden even though an index was
                    // computed.
                    if (lastGoods) {
                        tv_next_position.setVisibility(View.GONE);
                    } else {
                        tv_next_position.setVisibility(View.VISIBLE);
                    }
                    break;
                case 101:
                    // obj is the run length counted by speakNum; any value above zero shows the
                    // marker, and tapping it reports that count in a toast, for example 2 for two
                    // later entries with the same distribution.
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
                default:
                    break;
            }
        }
    };
    /**
     * True when the goods distribution setting is anything but its default value; the slot grid
     * then replaces the plain slot text, and each count change is mirrored into it through
     * setPickingGoods.
     */
    private boolean windowFlag = false;
    /**
     * Slot list rebuilt in place by getTotalHw; each non-null result of that method is this same
     * list object.
     */
    private List<SingleGoods> totalHW = new ArrayList<>();
    /**
     * Slot list last filled by setPickingGoods and handed to windowAdapter; null when the current
     * entry's slot text cannot be parsed.
     */
    private List<SingleGoods> singleGoods = new ArrayList<>();
    /**
     * Result of getNextPosition; left unchanged when it finds nothing unpicked.
     */
    private int nextPosition = -1;
    /**
     * Last conversion factor returned by the server for a scanned barcode, kept as text; verify
     * parses it into the number of units one scan adds.
     */
    private String convertCode = "1";
    private String goods_distribution;
    /**
     * Sort setting; when it equals its default value, labels show position names, otherwise
     * position remarks.
     */
    private String sortType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_picking);
        mContext = this;
        // All options are read once here, so a settings change takes effect only when the screen
        // is opened again.
        auto_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false);
        dialogFlag = true;
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        firstGoods = true;
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        picking_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_over_next", true);
        singleScan = PreferenceUtils.getPrefBoolean(mContext, "single_scan_full", false);
        voice = PreferenceUtils.getPrefBoolean(mContext, "single_picking_voice", false);
        unitVoice = PreferenceUtils.getPrefBoolean(mContext, "single_unit_voice", false);
        single_layout_voice = PreferenceUtils.getPrefBoolean(mContext, "single_layout_voice", false);
        layoutShow = PreferenceUtils.getPrefBoolean(mContext, "input_layout_show", false);
        // The checkorder_no list must hold at least one entry, because its first entry becomes
        // mGoods below.
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        orderList = getIntent().getExtras().getParcelableArrayList("allOrderList");
        layout_size_limit = PreferenceUtils.getPrefString(mContext, "single_layout_size", "19号");
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }
        mGoods = mGoodsList.get(0);
        goods_distribution = PreferenceUtils.getPrefString(mContext,
                "business_set_goods_distribution", "文字描述");
        sortType = PreferenceUtils.getPrefString(mContext, "wave_list_goods_sort", "按拣货货位升序");
        // Must run before initView, which checks windowFlag to swap the slot text for the grid and
        // to create windowAdapter.
        if (!goods_distribution.equals("文字描述")) {
            windowFlag = true;
        }
        initView();
        initTitle();
        // If the first entry is already fully picked, getNext moves on to the next unpicked one;
        // otherwise the first entry is shown as is.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            getNext();
        } else {
            initGoodsView(false);
        }
        // Fills the grid for whichever entry is now current.
        if (windowFlag) {
            setPickingGoods(mGoods);
        }
        setSingleSetting();
        setPrevious();
    }

    /**
     * Hides the detail rows the user turned off in settings; each row stays visible by default,
     * except the goods code row, which is shown only when wave_goods_code is set.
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
     * Rebuilds totalHW with one empty slot per window position, labelled 1 upward: sortNum rows
     * times the window count per row. With 4 windows per row and a highest slot number of 7 there
     * are 2 rows and 8 slots labelled 1 to 8. Returns null when the current entry's slot text
     * cannot be parsed.
     */
    private List<SingleGoods> getTotalHw() {
        totalHW.clear();
        if (sortNum(mGoods) == -1) {
            return null;
        }
        // The same window count sets the grid's column count in initView, so rows here line up
        // with grid rows.
        int num = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        for (int i = 1; i < sortNum(mGoods) * num + 1; i++) {
            SingleGoods goods = new SingleGoods("" + i, 0d);
            totalHW.add(goods);
        }
        return totalHW;
    }

    /**
     * Returns how many grid rows are needed to reach the highest slot number in the entry's layout
     * text, rounding up. Each comma-separated entry such as (7)×1 yields the number between its
     * first character and its last ')'. With slots 1 and 7 and 4 windows per row, 7 / 4 = 1.75
     * gives 2 rows; an empty layout or any entry that does not parse gives -1.
     */
    private int sortNum(SingleGoods goods) {
        String glayout = goods.getGoodslayout();
        List mList = new ArrayList();
        boolean isUnuse = false;
        if (!TextUtils.isEmpty(glayout)) {
            String layouts[] = glayout.split(",");
            for (String temp : layouts) {
                try {
                    mList.add(Integer.valueOf(temp.substring(1, temp.lastIndexOf(")"))));
                } catch (Exception e) {
                    isUnuse = true;
                    break;
                }
            }
        }
        if (isUnuse || mList.isEmpty()) {
            return -1;
        }
        // Sorting makes the last element the highest slot number.
        Collections.sort(mList);
        double num = Double.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        double layoutNum = Double.valueOf((int) mList.get(mList.size() - 1));
        // The cast plus the check below rounds up: a highest slot of 8 with 4 per row gives
        // exactly 2 rows, 9 gives 3.
        int times = (int) (layoutNum / num);
        if (layoutNum / num > times) {
            return times + 1;
        } else {
            return times;
        }
    }

    /**
     * Spreads the entry's picked quantity over its grid slots in layout order. Each slot gets the
     * entry's count for that slot, and its picked part is the smaller of that count and the picked
     * quantity not yet placed. For (1)×2,(5)×2 with 3 picked, slot 1 shows 2 of 2 and slot 5 shows
     * 1 of 2. Slots not named in the layout keep the values getTotalHw gave them.
     */
    private void setPickingGoods(SingleGoods goods) {
        String glayout = goods.getGoodslayout();
        singleGoods = getTotalHw();
        // When the layout text does not parse the adapter is not updated, so the grid keeps its
        // previous contents.
        if (singleGoods == null)
            return;
        if (!TextUtils.isEmpty(glayout)) {
            String layouts[] = glayout.split(",");
            double goodsNum = 0;
            for (int i = 0; i < layouts.length; i++) {
                String entry = layouts[i];
                int slotIndex = -1;
                for (int j = 0; j < singleGoods.size(); j++) {
                    // The slot number is cut from the part before '×' using the ')' position
                    // measured in the whole entry, which lies inside that part when ')' precedes
                    // '×'.
                    String index = entry.split("×")[0].substring(1, entry.lastIndexOf(")"));
                    if (singleGoods.get(j).getGoodslayout().equals(index)) {
                        slotIndex = j;
                        break;
                    }
                }
                // An entry whose slot number has no grid cell is skipped, and its quantity is not
                // counted against the picked total.
                if (slotIndex > -1) {
                    SingleGoods sg = singleGoods.get(slotIndex);
                    sg.setGoods_count(Double.valueOf(entry.split("×")[1]));
                    // num is the picked quantity not yet placed in earlier slots.
                    double num = goods.getGoods_downcount() - goodsNum;
                    if (Double.valueOf(entry.split("×")[1]) <= num) {
                        sg.setGoods_downcount(Double.valueOf(entry.split("×")[1]));
                    } else {
                        sg.setGoods_downcount(num);
                    }
                    goodsNum += sg.getGoods_downcount();
                    singleGoods.set(slotIndex, sg);
                }
            }
        }
        windowAdapter.setList(singleGoods);
        Util.setGridViewHeightBasedOnChildren(gv_goods);
    }

    /**
     * Shows the position label and, unless the move came from going back, speaks a prompt. The
     * spoken quantity is goods_count minus soundPlayNeed; for example 5 required with 2 picked
     * speaks 3. With layoutShow on, entries needing more than one unit get no spoken quantity,
     * only the position name when position sound is enabled.
     */
    private void setPositionName(String positionName, boolean selectPrevious) {
        tv_goods_position.setText("当前货位:" + positionName);
        if (selectPrevious) {
            return;
        }
        double soundPlayNeed;
        // When auto_next and singleScan are on, picking_next is off and the entry is already full,
        // the prompt speaks the full required count instead of the zero that remains.
        if (auto_next && singleScan && mGoods.getGoods_downcount() == mGoods.getGoods_count() && !picking_next) {
            soundPlayNeed = 0;
        } else {
            soundPlayNeed = mGoods.getGoods_downcount();
        }
        if (!TextUtils.isEmpty(mGoods.getPosition_name()) && bDeliverySound) {
            if (voice && (!layoutShow || !(mGoods.getGoods_count() > 1))) {
                // With unit voice on, the entry's unit is appended, or a default measure word when
                // the entry has none.
                String tip = mGoods.getPosition_name() + "共" + Util.removeZero("" + (mGoods.getGoods_count() - soundPlayNeed)) + (unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : "");
                speakPickCount(tip);
            } else {
                speakPickCount(mGoods.getPosition_name());
            }
        } else {
            if (voice) {
                if (!layoutShow || !(mGoods.getGoods_count() > 1)) {
                    double num = mGoods.getGoods_count() - soundPlayNeed;
                    String tip = Util.removeZero("" + num) + (unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : "");
                    speakPickCount(tip);
                }
            }
        }
    }

    /**
     * Looks up the views and wires their listeners; it runs after windowFlag and the intent lists
     * are read, and before initTitle and the first initGoodsView, which use views bound here such
     * as tv_hw_change.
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
        // In slot-grid mode the plain slot text is hidden and the grid adapter starts from the
        // first entry's empty slots.
        if (windowFlag) {
            ll_goods_layout.setVisibility(View.GONE);
            findViewById(R.id.ll_window).setVisibility(View.VISIBLE);
            windowAdapter = new SingleWindowAdapter(mContext, getTotalHw());
            gv_goods.setAdapter(windowAdapter);
        }
        // A hardware scan filters the field text through Util.getFiltrationBarcode before it is
        // checked.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                verifySacn(Util.getFiltrationBarcode(et_barcode.getText().toString()));
                return false;
            }
        });
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera icon checks the raw field text, without that filtering step.
                verifySacn(et_barcode.getText().toString());
            }
        });
        tv_tocount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while no entry is selected.
                if (mSelectPosition < 0)
                    return;
                // Fills the current entry regardless of how much was scanned, then either advances
                // or refreshes the counts in place; in the latter case getNext still runs when
                // this was the last unpicked entry, and its wrap-around search then reaches the
                // completion branch.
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
                    if (lastGoods) {
                        getNext();
                    }
                }
            }
        });
        // The to-count button is hidden for the four account names checked here, read from the
        // name preference.
        if (PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_a") || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_b") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_c") || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_d")) {
            tv_tocount.setVisibility(View.GONE);
        }
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the barcode copies it to the clipboard.
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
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
     * Normalises a scan with Util.barcodeIntercept, sets sound_type by comparing it with
     * mLastBarCode, then hands it to verify through mBarcode. An empty result clears the field and
     * plays sound 2 without touching mLastBarCode. Scanning A then A gives sound 0 twice; A then B
     * gives 1, and B becomes the new last scan.
     */
    private void verifySacn(String tep) {
        mBarcode = Util.barcodeIntercept(tep);
        if (TextUtils.isEmpty(mBarcode)) {
            et_barcode.setText("");
            speak(2);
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
            if (!TextUtils.isEmpty(mBarcode)) {
                verify();
            }
        }
    }

    /**
     * Opens the quantity dialog. With last false it starts from the picked count on screen; with
     * last true, used after a matching scan in layoutShow mode, it starts from the full required
     * count. The typed value is a total, not an increment: with 5 required, entering 3 sets 3
     * picked and 2 still needed.
     */
    private void showDialog(final boolean last) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        final Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText placed in an
        // AlertDialog through setContentView.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String num = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        if (last) {
            num = Util.removeZero("" + mGoods.getGoods_count());
        }
        et_count.setText(num);
        // Decimals are truncated for the plus and minus buttons, so a shown 2.5 starts them from
        // 2.
        if (!TextUtils.isEmpty(num) && !("0").equals(num)) {
            count = (int) Double.parseDouble(num);
        } else {
            count = 0;
        }
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText("" + count);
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
                // Minus stops at 1; zero can still be typed by hand and is accepted by OK as a
                // picked total.
                if (count <= 1)
                    return;
                count--;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(typed) || !(Util.isNumeric(typed))) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                double num = Double.parseDouble(typed);
                double needNum = mGoods.getGoods_count();
                // The bound is the required count, not the remaining one, because the value
                // replaces the picked total.
                if (num > needNum) {
                    CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                    return;
                } else if (num == needNum) {
                    // In the full-count case opened from a scan nothing is stored yet: each slot
                    // entry is spoken as slot number and quantity and listed in the layout dialog,
                    // whose confirm button marks the entry picked and advances.
                    if (last) {
                        String arrNum = mGoods.getGoodslayout();
                        String layouts[] = arrNum.split(",");
                        List<String> arrList = new ArrayList<>();
                        String text = null;
                        if (layouts.length > 0) {
                            for (String item : layouts) {
                                // For (3)×2 the line is the slot number 3, the suffix 号 and a
                                // comma, then 2 and the entry's unit, if any.
                                text = item.split("×")[0].substring(1, item.lastIndexOf(")")) + "号，" + item.split("×")[1] + (TextUtils
                                        .isEmpty(mGoods.getUnit()) ? "" : mGoods.getUnit());
                                speak(text);
                                arrList.add(text);
                            }
                        }
                        showGoodsLayoutDialog(arrList);
                        Util.hideInput(mContext, et_count);
                        dlg.cancel();
                        return;
                    } else {
                        mGoods.setGoods_downcount(mGoods.getGoods_count());
                    }
                    // A full count then either advances or, with picking_next off, stays on the
                    // entry and refreshes the next-position label.
                    if (picking_next) {
                        getNext();
                    } else {
                        et_goods_downnum.setText(Util.removeZero("" + num));
                        tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() -
                                num)));
                        setNextPosition(false);
                    }
                } else {
                    // A count below the required one only updates this entry; the selection stays
                    // where it is.
                    et_goods_downnum.setText(Util.removeZero("" + num));
                    tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - num)));
                    mGoods.setGoods_downcount(num);
                }
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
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
     * Lists the spoken slot lines. The dialog and its adapter are built on the first call; later
     * calls only replace the list, so the confirm listener acts on whatever mGoods is at click
     * time.
     */
    private void showGoodsLayoutDialog(List<String> data) {
        if (layoutDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.dialog_goods_layout, null);
            builder.setView(v);
            ListView lv_layout = (ListView) v.findViewById(R.id.lv_layout);
            Button btn_sure = (Button) v.findViewById(R.id.btn_sure);
            layoutDialog = builder.create();
            layoutAdapter = new GoodsLayoutAdapter(mContext, data);
            lv_layout.setAdapter(layoutAdapter);
            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming fills the entry and advances; setPickingGoods then runs for the
                    // entry getNext selected.
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                    getNext();
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }
                    layoutDialog.dismiss();
                }
            });
        }
        layoutAdapter.setList(data);
        layoutDialog.show();
    }

    /**
     * Shows the picture dialog in mode 1 with the current goods name; used for a URL fetched from
     * the server, while getGoodspic uses mode 2 for a URL the entry already carries.
     */
    protected void showPicDialog(String url) {
        super.showPicDialog(url, goods_name, 1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!(TextUtils.isEmpty(picurl))) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.picture.query");
        params.put("picname", picname);
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_e")) {
            params.put("picflag", "2");
        } else {
            params.put("picflag", "1");
        }
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (code == 0) {
                    String info = response.optString("error_info");
                    speak(0);
                    showPicDialog(info);
                } else {
                    speak(2);
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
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
                speak(2);
            }
        });
    }

    /**
     * Checks mBarcode against the current entry and counts it. Entries not flagged as
     * auxiliary-only also accept the main barcode after Util.getSubCode, ignoring case. A match on
     * an entry that is already full is rejected with sound 2. A barcode that does not match may
     * move on to the next unpicked entry when auto_next is on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        // Nothing is counted once every entry is full.
        int lastNum = 0;
        for (SingleGoods tmp : mGoodsList) {
            if (tmp.getGoods_count() > tmp.getGoods_downcount()) {
                lastNum++;
            }
        }
        if (lastNum < 1) {
            CustomToast.showToast(mContext, "该配货单已完成");
            return;
        }
        if (TextUtils.isEmpty(mBarcode)) {
            return;
        }
        // A missing auxiliary list becomes empty text; splitting it yields one empty string, which
        // never equals the non-empty mBarcode.
        if (mGoods.getFzbarcode() == null) {
            mGoods.setFzbarcode("");
        }
        List<String> fzBarcodes = Arrays.asList(mGoods.getFzbarcode().split(","));
        boolean flag = false;
        // Goods marked isbaseunit "0" accept only auxiliary barcodes.
        if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {
            if (fzBarcodes.contains(mBarcode)) {
                flag = true;
                if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                    clear();
                    speak(2);
                    return;
                }
            }
        } else {
            if (mBarcode.equalsIgnoreCase(Util.getSubCode(mGoods.getBarcode())) || fzBarcodes.contains(mBarcode)) {
                //条码或者辅条码匹配
                flag = true;
                if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                    clear();
                    speak(2);
                    return;
                }
            }
        }
        if (flag) {
            // In layoutShow mode a multi-unit entry is confirmed through the dialog preset to the
            // full count, after the count and unit are spoken.
            if (layoutShow && mGoods.getGoods_count() > 1) {
                clear();
                speak(Util.removeZero(mGoods.getGoods_count() + "") + (TextUtils.isEmpty(mGoods.getUnit()) ? "" : mGoods.getUnit()));
                showDialog(true);
                return;
            }
            // In single-scan mode one matching scan fills the entry without asking the server; for
            // a one-unit entry the slot number is spoken first when slot voice is on.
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
            }
            // Otherwise the server converts the barcode into a unit quantity for this warehouse,
            // and the entry is updated only in the success callback.
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
            params.put("method", "wdgj.com.quantity.conversion");
            params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
            params.put("barcode", mBarcode);

            RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
            String address = PreferenceUtils.getPrefString(mContext, "address", "");
            RestClient.post(address, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.json(response.toString());
                    if (!isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                    Util.hideInput(mContext, et_barcode);
                    int code = response.optInt("error_code");
                    if (code == -2) {
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (code == 0) {
                        String info = response.optString("error_info");
                        convertCode = info;
                        double cNum = 0;
                        // Entries flagged isbaseunit "1" add one unit per scan; any other flag,
                        // including none, adds the server's factor. For 12 required, 0 picked and
                        // a factor of 6, num is 6, so 6 become picked; the next such scan gives 0
                        // and fills the entry, while a factor of 7 at that point gives -1 and is
                        // refused.
                        if (!(mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("1"))) {
                            cNum = Double.parseDouble(convertCode);
                        } else {
                            cNum = 1;
                        }
                        double num = mGoods.getGoods_count() - mGoods.getGoods_downcount() - cNum;
                        if (num == 0) {
                            speak(sound_type);
                            mGoods.setGoods_downcount(mGoods.getGoods_count());
                            // The slot number is spoken only for one-unit scans and once something
                            // has been picked.
                            if (cNum == 1 && single_layout_voice && mGoods.getGoods_downcount() != 0) {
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
                        } else if (num < 0) {
                            speak(2);
                            CustomToast.showToast(mContext, "配货数量大于货品数量");
                            return;
                        } else {
                            speak(sound_type);
                            double downNum = mGoods.getGoods_downcount() + cNum;
                            mGoods.setGoods_downcount(downNum);
                            tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() -
                                    downNum)));
                            et_goods_downnum.setText(Util.removeZero(String.valueOf(downNum)));
                            if (cNum == 1 && single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                speak(getGoodsLayout() + "号位");
                            }
                            if (windowFlag) {
                                setPickingGoods(mGoods);
                            }
                        }
                    } else {
                        speak(2);
                        String info = response.optString("error_info");
                        CustomToast.showToast(mContext, info);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    super.onFailure(statusCode, headers, response, throwable);
                    if (!isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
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
                    speak(2);
                }
            });
        } else {
            // With auto_next on, a barcode for the next unpicked entry is accepted once the
            // current entry is full and lastGoods is not set; any other case is refused with sound
            // 2.
            if (auto_next) {
                if (!lastGoods && mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                    // getNextPosition searches forward from the following index, wrapping to 0,
                    // and leaves the index in nextPosition.
                    getNextPosition(mSelectPosition + 1);
                    SingleGoods nextGoods = mGoodsList.get(nextPosition);
                    if (nextGoods.getFzbarcode() == null) {
                        nextGoods.setFzbarcode("");
                    }
                    List<String> nextFzBarcodes = Arrays.asList(nextGoods.getFzbarcode().split(","));
                    // This comparison is case-sensitive, and the next entry's isbaseunit flag is
                    // not consulted.
                    if (mBarcode.equals(Util.getSubCode(nextGoods.getBarcode())) || nextFzBarcodes.contains(mBarcode)) {//下一个相同货品
                        // The matched entry becomes current before counting, so the sound, slot
                        // voice and view all refer to it.
                        mSelectPosition = nextPosition;
                        mGoods = nextGoods;
                        speak(sound_type);
                        if (singleScan) {
                            if (mGoods.getGoods_count() == 1 && single_layout_voice) {
                                speak(getGoodsLayout() + "号位");
                            }
                            nextGoods.setGoods_downcount(mGoods.getGoods_count());
                            if (picking_next) {
                                getNext();
                            } else {
                                initGoodsView(false);
                                if (windowFlag) {
                                    setPickingGoods(mGoods);
                                }
                            }
                        } else {
                            // Without single-scan mode the switch counts exactly one unit, with no
                            // server conversion.
                            double dnum = mGoods.getGoods_downcount() + 1;
                            mGoods.setGoods_downcount(dnum);
                            if (single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                speak(getGoodsLayout() + "号位");
                            }
                            // When that unit fills the entry and picking_next is on, getNext moves
                            // on at once.
                            if (dnum >= nextGoods.getGoods_count() && picking_next) {
                                getNext();
                                return;
                            }
                            initGoodsView(false);
                            if (windowFlag) {
                                setPickingGoods(mGoods);
                            }
                        }
                        clear();
                        return;
                    } else {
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
                // Without auto_next any other barcode is refused; the toast tells whether it
                // belongs to another entry in this list or to none.
                speak(2);
                if (Util.getSubCodeS(mBarcodes).contains(mBarcode)) {
                    CustomToast.showToast(mContext, R.string.no_match_goods);
                } else {
                    CustomToast.showToast(mContext, R.string.no_match);
                }
            }
            clear();
        }
    }

    /**
     * Stores in nextPosition the first unpicked index at or after j, wrapping to 0 past the end.
     * When nothing is unpicked it only schedules completion message 1 after one second. Otherwise
     * an unpicked entry exists, so the recursion ends within one lap; with three entries, j = 2
     * and only index 0 unpicked, it checks 2, wraps to 0 and stops there.
     */
    private void getNextPosition(int j) {
        int lastNum = 0;
        for (SingleGoods tmp : mGoodsList) {
            if (tmp.getGoods_count() > tmp.getGoods_downcount()) {
                lastNum++;
            }
        }
        if (lastNum == 0) {
            mHandler.sendEmptyMessageDelayed(1, 1000);
            return;
        }
        if (j >= mGoodsList.size()) {
            j = 0;
        }
        SingleGoods goods = mGoodsList.get(j);
        if (goods.getGoods_downcount() < goods.getGoods_count()) {//存在未拣货品
            nextPosition = j;
            return;
        } else {
            getNextPosition(j + 1);
        }
    }

    /**
     * Reveals the previous-position button; its label and click handler are set in initTitle.
     */
    private void setPrevious() {
        tv_hw_change.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back one entry, wrapping from the first to the last, and shows it whether or not it is
     * already picked. Passing true to initGoodsView means no voice prompt plays and the right
     * button is not hidden when this turns out to be the last unpicked entry. The right button
     * reappears when it was hidden and the list has more than one entry.
     */
    private void getPrevious() {
        mSelectPosition--;
        if (top_btn_right.getVisibility() == View.GONE && mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
        }
        if (mSelectPosition < 0) {
            mSelectPosition = mGoodsList.size() - 1;
        }
        // The range check fails only for an empty list, where the wrap leaves -1.
        if (mSelectPosition >= 0 && mSelectPosition < mGoodsList.size()) {
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView(true);
        }
        if (windowFlag) {
            setPickingGoods(mGoods);
        }
    }

    /**
     * Moves mSelectPosition to the next unpicked entry and shows it. With one or no unpicked entry
     * left it first sets lastGoods and, unless preciseFlag is set, hides the right button. Landing
     * on a full entry inside the list calls getNext again: for entries 0 to 2 with only 2
     * unpicked, starting at 0 it visits 1 and stops at 2. Stepping past the end restarts the
     * search from index 0.
     */
    private void getNext() {
        int lastNum = 0;
        for (SingleGoods tmp : mGoodsList) {
            if (tmp.getGoods_count() > tmp.getGoods_downcount()) {
                lastNum++;
            }
        }
        if (lastNum <= 1) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            if (!preciseFlag) {
                top_btn_right.setVisibility(View.GONE);
            }
            lastGoods = true;
        }
        mSelectPosition++;
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            // The loop leaves mSelectPosition at the first unpicked index, or at the list size
            // when all are full, because each full entry sets it one past itself.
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
                CustomToast.showToast(mContext, "配货已完成");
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
            } else if (mSelectPosition >= 0) {
                mGoods = mGoodsList.get(mSelectPosition);
                initGoodsView(false);
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                return;
            } else {
                // Reached only with an empty list, where the loop does not run and the index stays
                // -1.
                CustomToast.showToast(mContext, "订单已全部删除");
                startActivity(new Intent(mContext, WaveListPickActivity.class));
                finish();
                return;
            }
        } else if (mSelectPosition < 0) {
            mSelectPosition = 0;
        }
        if (mGoodsList.size() < 1) {
            CustomToast.showToast(mContext, "订单已没有数据");
            startActivity(new Intent(mContext, WaveListPickActivity.class));
            finish();
            return;
        }
        mGoods = mGoodsList.get(mSelectPosition);
        // A full entry triggers another step; at the latest the wrap branch above ends the
        // recursion.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            getNext();
        } else {
            initGoodsView(false);
            if (windowFlag) {
                setPickingGoods(mGoods);
            }
        }
    }

    /**
     * Request 1001 returns a barcode in the barcode extra, which goes straight to verify; unlike
     * verifySacn this skips Util.barcodeIntercept and leaves sound_type and mLastBarCode as they
     * were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK
                && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * Empties the scan field and gives it focus so the next scan lands there.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Fills the fields for mGoods: position label with voice prompt, names, counts, slot text,
     * picture and flag, then refreshes the next-position label. selectPrevious is true only when
     * called from getPrevious and suppresses both the voice prompt and the hiding of the right
     * button.
     */
    private void initGoodsView(final boolean selectPrevious) {
        if (layoutShow) {
            // In layoutShow mode the label also lists the slot numbers of the entry before
            // mSelectPosition in list order, wrapping from index 0 to the last entry; a previous
            // layout of (2)×1,(6)×3 appends (上:2,6).
            int i = mSelectPosition == 0 ? mGoodsList.size() - 1 : mSelectPosition - 1;
            String arrNum = mGoodsList.get(i).getGoodslayout();
            String layouts[] = arrNum.split(",");
            StringBuilder sb = new StringBuilder();
            for (String s : layouts) {
                if (TextUtils.isEmpty(sb)) {
                    sb.append(s.split("×")[0].substring(1, s.lastIndexOf(")")));
                } else {
                    sb.append(",");
                    sb.append(s.split("×")[0].substring(1, s.lastIndexOf(")")));
                }
            }
            // With the sort setting at its default value the label starts with the position name,
            // otherwise with 货位备注 and the position remark; either way it ends with x and the
            // required count, so a position named P with 2 required shows P x2.
            if (sortType.equals("按拣货货位升序")) {
            setPositionName(mGoods.getPosition_name() + " x" +
                        Util.removeZero("" + mGoods.getGoods_count()) + "(上:" + sb.toString() + ")", selectPrevious);
            } else {
                setPositionName("货位备注" + mGoods.getPositionremark() + " x" +
                        Util.removeZero("" + mGoods.getGoods_count()) + "(上:" + sb.toString() + ")", selectPrevious);
            }
        } else {
            if (sortType.equals("按拣货货位升序")) {
            setPositionName(mGoods.getPosition_name() + " x" +
                        Util.removeZero("" + mGoods.getGoods_count()), selectPrevious);
            } else {
                setPositionName("货位备注" + mGoods.getPositionremark() + " x" +
                        Util.removeZero("" + mGoods.getGoods_count()), selectPrevious);
            }
        }
        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
        et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
        tv_goods_positionremark.setText((TextUtils.isEmpty(mGoods.getPositionremark())) ? "" : mGoods.getPositionremark());
        String arrNum = mGoods.getGoodslayout();
        String layouts[] = arrNum.split(",");
        StringBuilder sb = new StringBuilder();
        // Builds the compact slot text: an entry with count 1 shows only its slot number, others
        // keep their ×count suffix, the number passed through Util.verifyNumber; an entry that
        // does not parse is copied as is and empty entries are skipped. For (3)×1,(5)×2 the pieces
        // are 3 and 5×2, joined by a comma.
        for (String s : layouts) {
            if (TextUtils.isEmpty(s))
                continue;
            String separator = TextUtils.isEmpty(sb.toString()) ? "" : ",";
            try {
                if (s.substring(s.lastIndexOf("×") + 1, s.length()).equals("1")) {
                    String subString = s.substring(0, s.lastIndexOf("×"));
                    String layoutNo = subString.substring(1, subString.lastIndexOf(")"));
                    sb.append(separator);
                    sb.append(Util.verifyNumber(layoutNo));
                } else {
                    String subString = s.substring(0, s.lastIndexOf("×"));
                    String layoutNo = subString.substring(1, subString.lastIndexOf(")"));
                    sb.append(separator);
                    sb.append(Util.verifyNumber(layoutNo));
                    sb.append(s.substring(s.lastIndexOf("×")));
                }
            } catch (Exception e) {
                sb.append(separator);
                sb.append(s);
            }
        }
        String layoutStr = sb.toString();
        // The compact text is used only when wave_picking_layout_type is set, drawn at twice the
        // number in the first two characters of the size setting, so the default 19号 gives 38.
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false)) {
            tv_goods_layout.setText(TextUtils.isEmpty(layoutStr) ? "" : layoutStr);
            tv_goods_layout.setTextSize(Integer.parseInt(layout_size_limit.substring(0, 2)) * 2);
        } else {
            tv_goods_layout.setText(mGoods.getGoodslayout());
        }
        tv_goods_code.setText(mGoods.getGoodsno());
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        picurl = mGoods.getPicurl();
        if (!isFinishing()) {
            Glide.with(this).load(picurl).error(R.drawable.icon_default_image)
                    .placeholder(R.drawable.icon_default_image).into(iv_goods_img);
        }
        // The listener is set again for each entry and reads picname and picurl at click time,
        // which were just updated above.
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
        setNextPosition(selectPrevious);
        // The remaining-positions counter is shown only for one account name.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a")) {
            setRemainHwNum();
        }
    }

    /**
     * Shows how many unpicked entries have hasSign other than 1. The first call subtracts one for
     * the current entry, so 4 such entries on opening show 3. A negative result hides the counter.
     */
    private void setRemainHwNum() {
        int leftNum = 0;
        for (SingleGoods goods : mGoodsList) {
            if ((goods.getGoods_count() > goods.getGoods_downcount()) && goods.getHasSign() != 1) {
                leftNum++;
            }
        }
        if (firstGoods) {
            leftNum -= 1;
            firstGoods = false;
        }
        if (leftNum >= 0) {
            tv_remain_num.setVisibility(View.VISIBLE);
            tv_remain_num.setText("剩余货位：" + leftNum);
        } else {
            tv_remain_num.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether the current entry is the last unpicked one and shows the next unpicked
     * position. An index of -2 is read as 0, and an index past the end does nothing. The search
     * runs on a background thread that posts the found index to mHandler as message 99, or
     * schedules completion message 1 when the last entry is already full.
     */
    private void setNextPosition(final boolean selectPrevious) {
        int position = mSelectPosition;
        if (mSelectPosition == -2) {
            position = 0;
        }
        if (position >= mGoodsList.size()) {
            return;
        }
        SingleGoods lastUnpicked = null;
        int lastNum = 0;
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (mGoodsList.get(i).getGoods_count() > mGoodsList.get(i).getGoods_downcount()) {
                lastUnpicked = mGoodsList.get(i);
                lastNum++;
            }
        }
        // After the loop lastUnpicked is the last unpicked entry, so the one-left case compares the
        // current goods with that entry's goods id.
        if (lastNum == 0 || (lastNum == 1 && lastUnpicked.getGoods_id().equals(mGoods.getGoods_id()))) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            if (!selectPrevious) {
                top_btn_right.setVisibility(View.GONE);
            }
            lastGoods = true;
        }
        // The same-slots count is computed only while other entries remain.
        if (!lastGoods) {
            speakNum();
        }
        // A one-entry list has no next position; completion is scheduled once its only entry is
        // full.
        if (mGoodsList.size() == 1) {
            tv_next_position.setVisibility(View.GONE);
            if (mGoodsList.get(0).getGoods_count() <= mGoodsList.get(0).getGoods_downcount()) {
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }
        } else if (lastNum > 0 || !selectPrevious) {
            // Going back with nothing unpicked starts no thread, since its search loop would then
            // never find an unpicked entry to stop at.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int j = mSelectPosition;
                    if (mSelectPosition == -2) {
                        j = 0;
                    }
                    while (true) {
                        // In the last-entry case the thread looks at the current index itself: a
                        // full entry means completion, an unpicked one is reported as message 99,
                        // which the handler keeps hidden.
                        if (lastGoods && !selectPrevious) {
                            if (mGoodsList.get(j).getGoods_count() <= mGoodsList.get(j).getGoods_downcount()) {
                                mHandler.sendEmptyMessageDelayed(1, 1000);
                                return;
                            }
                        } else {
                            // Otherwise it steps forward, wrapping to 0, and skips full entries;
                            // with only entries 0 and 3 unpicked out of four, starting at 1 it
                            // passes 2 and reports 3.
                            if (j < mGoodsList.size() - 1) {
                                j++;
                            } else {
                                j = 0;
                            }
                        }
                        if (mGoodsList.get(j).getGoods_count() <= mGoodsList.get(j).getGoods_downcount()) {
                            continue;
                        } else {
                            Message message = new Message();
                            message.what = 99;
                            message.obj = j;
                            mHandler.sendMessage(message);
                            break;
                        }
                    }
                }
            }).start();

        }
    }


    /**
     * Counts on a background thread how many unpicked entries after the current one, in list
     * order, have the same slot set, up to the first that differs, and posts the count as message
     * 101. Slot sets are compared as layout text with each ×count removed, so (2)×1 and (2)×3
     * match. Full entries are passed over without ending the run. A current entry with more than
     * one slot posts 102 instead; if a current slot entry fails to parse, nothing is posted.
     */
    private void speakNum() {
        if (mGoodsList.size() <= 1)
            return;
        // Captured before the thread starts, so later moves of mSelectPosition do not change which
        // entry the thread compares against.
        final int start = mSelectPosition;
        final SingleGoods current = mGoods;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = start;
                SingleGoods nextGoods;
                String arrNum = mGoodsList.get(start).getGoodslayout();
                String layouts[] = arrNum.split(",");
                StringBuilder sb = new StringBuilder();
                for (String s : layouts) {
                    try {
                        sb.append(s.substring(
                                0, s.lastIndexOf(")") + 1));
                    } catch (Exception e) {
                        return;
                    }
                }
                int j = 0;
                while (true) {
                    i++;
                    if (i >= mGoodsList.size())
                        i = 0;
                    nextGoods = mGoodsList.get(i);
                    if (nextGoods.getGoods_downcount() < nextGoods.getGoods_count()) {
                        //存在未拣货
                        String newNum = nextGoods.getGoodslayout();
                        String newlayouts[] = newNum.split(",");
                        if (current.getGoodslayout().split(",").length > 1) {
                            Message message = new Message();
                            message.what = 102;
                            mHandler.sendMessage(message);
                            return;
                        }
                        StringBuilder sbTmp = new StringBuilder();
                        for (String s : newlayouts) {
                            sbTmp.append(s.substring(
                                    0, s.lastIndexOf(")") + 1));
                        }
                        if (!sb.toString().equals(sbTmp.toString())) {
                            break;
                        } else {
                            j++;
                            // Stops after one full lap, on reaching the entry just before the
                            // current one, which from index 0 is the list's last entry.
                            if (start == 0 && j == mGoodsList.size() - 1) {
                                break;
                            } else if (i == (start + mGoodsList.size() - 1) % mGoodsList.size()) {
                                break;
                            }
                        }
                    } else {
                        // A full entry ends the walk only when it is the entry just before the
                        // start.
                        if (i == (start + mGoodsList.size() - 1) % mGoodsList.size()) {
                            break;
                        }
                    }
                }
                Message message = new Message();
                message.what = 101;
                message.obj = j;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Sets up the title bar: the left button replays a back key press into onKeyDown, the right
     * one advances with getNext or leaves once finished, and the previous-position button runs
     * getPrevious. The right button starts visible only with more than one entry.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }
        top_title.setText("订单汇总详情");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event;
                event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                OrderListPickDetailActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinshed) {
                    startActivity(new Intent(mContext, WaveListPickActivity.class));
                    finish();
                    return;
                }
                getNext();
            }
        });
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

    /**
     * The first back press asks for confirmation while picking, or opens the wave list once
     * finished; repeated events from a held key go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (isFinshed) {
                startActivity(new Intent(mContext, WaveListPickActivity.class));
                finish();
                return true;
            }
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes one server log line for the trade. On error_code 0 it marks the trade logged and
     * starts the request for the next unlogged trade in orderList, so the trades are logged one
     * after another. Any other code or a failed request ends the chain with sound 2; a later
     * message 1 would restart it from the first unlogged trade.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWriteLog(final TradeGoods trade) {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.writelog");
        params.put("OrderType", "订单");
        params.put("Trade_ID", trade.getTrade_id());
        params.put("Content", "PDA已配货");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        final String address = PreferenceUtils.getPrefString(mContext, "address", "");
        logDialog = DialogUtil.showProgressDialog(mContext, "日志记录中...", true);
        RestClient.post(address, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (logDialog != null && logDialog.isShowing()) {
                        logDialog.cancel();
                    }
                }
                int status = response.optInt("error_code");
                switch (status) {
                    case 0:
                        trade.setHasUpdateWaveStatu(true);
                        for (final TradeGoods trade : orderList) {
                            if (!trade.isHasUpdateWaveStatu()) {
                                getWriteLog(trade);
                                return;
                            }
                        }
                        // After the last log the wave list opens only with picking_next set;
                        // otherwise the screen stays, and the right button relabelled by message 1
                        // leads back.
                        if (!picking_next)
                            return;
                        startActivity(new Intent(mContext, WaveListPickActivity.class));
                        finish();
                        break;
                    default:
                        speak(2);
                        String info = response.optString("error_info");
                        CustomToast.showToast(mContext, info);
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                if (!isDestroyed()) {
                    if (logDialog != null && logDialog.isShowing()) {
                        logDialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (logDialog != null && logDialog.isShowing()) {
                        logDialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * Asks before leaving mid-picking; confirming finishes this screen and opens the wave list,
     * cancelling keeps picking.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在拣货作业中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(mContext, WaveListPickActivity.class));
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the slot where the unit now being picked goes. Slots are taken in layout order and
     * the first whose running total reaches the picked count wins: for (3)×2,(8)×1, a picked count
     * of 2 gives slot 3 and 3 gives slot 8. A picked count beyond the total falls back to the
     * first slot. The parsed list is cached in layouts and rebuilt when its first item's goods id
     * or spec id differs from mGoods.
     */
    private int getGoodsLayout() {
        if (layouts.size() <= 0 || (!mGoods.getGoods_id().equals(layouts.get(0).getGoodsId())
                || !mGoods.getSpec_id().equals(layouts.get(0).getSpeceId()))) {
            layouts.clear();
            String arrNum = mGoods.getGoodslayout();
            String layoutArr[] = arrNum.split(",");
            for (String s : layoutArr) {
                int layout = Integer.parseInt(s.substring(1, s.lastIndexOf(")")));
                int num = Integer.parseInt(s.substring(s.lastIndexOf("×") + 1));
                layouts.add(new GoodsLayout(layout, num, mGoods.getGoods_id(), mGoods.getSpec_id()));
            }
        }
        int num = 0;
        for (int i = 0; i < layouts.size(); i++) {
            num += layouts.get(i).getNum();
            if (mGoods.getGoods_downcount() <= num) {
                return layouts.get(i).getLayout();
            }
        }
        return layouts.get(0).getLayout();
    }

    /**
     * Cache for getGoodsLayout, valid for the goods and spec ids stored in its items.
     */
    private List<GoodsLayout> layouts = new ArrayList<>();

    /**
     * Drops handler messages still queued, such as the completion message scheduled one second
     * ahead, so they do not reach this screen's views after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One parsed slot entry: slot number, units for that slot, and the goods and spec ids that
     * mark which entry the cache belongs to.
     */
    private class GoodsLayout {
        private int layout;
        private int num;
        private String goodsId;
        private String speceId;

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
}

/*
 * Runs the picking screen for one wave, where each row of mGoodsList is one goods at one storage
 * position. A scan is checked against the current goods (mGoods at mSelectPosition). A match
 * raises its picked count (goods_downcount), either by a quantity-conversion request or straight
 * to the full count. Each change is written back through saveGoods, and the screen moves on to the
 * next goods that is neither finished nor marked (hasSign 1). When isWaveAllPicked finds no such
 * goods, it posts message 1 to mHandler. That starts printing, the quantity upload or the wave
 * status update, then the lack-goods upload and the optional delivery of each trade in turn.
 * onCreate must load mGoodsList before the views, the title and the sign data are set up, because
 * all of them read that list.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsLayoutAdapter;
import com.df.cloud.adapter.GoodsLayoutWindowAdapter;
import com.df.cloud.adapter.SingleHistoryGoodsAdapter;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.adapter.WaveGoodsAsPositionAdapter;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.bean.SignGoods;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.bean.WavePisitionGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DataHolder;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ProductProgressBar;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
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
 * 波次分单汇总
 */

public class WaveSingleByPositionActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    /**
     * 扫码框
     */
    private ScanEditText et_barcode;
    /**
     * 摄像头
     */
    private ImageView iv_camera;
    /**
     * 上一货位
     */
    private TextView tv_hw_change;

    /**
     * 当前货位
     */
    private TextView tv_goods_position;
    /**
     * 商品列表
     */
    private List<SingleGoods> mGoodsList = new ArrayList<>();
    /**
     * 商品适配器
     */
    private WaveGoodsAsPositionAdapter goodsAsPositionAdapter;
    /**
     * Adapter for the recent-picks dialog; it is built over historyPickedGoods and is given that
     * list again each time the dialog opens.
     */
    private SingleHistoryGoodsAdapter mInstockOrderAdapter;
    /**
     * 当前的商品
     */
    private SingleGoods mGoods;
    /**
     * Last barcode taken from the scan box, the camera button or an activity result, after
     * Util.barcodeIntercept; verify reads it.
     */
    private String mBarcode;
    /**
     * 已拣货历史
     */
    private TextView tv_look_history;
    /**
     * 发货进度
     */
    private ProductProgressBar pb_progress;
    /**
     * 下个货品
     */
    private TextView top_btn_right;
    /**
     * 打印图标
     */
    private ImageView iv_print;
    /**
     * 所有的条形码
     */
    private List<String> mBarcodes = new ArrayList<>();
    /**
     * 上一个条形码
     */
    private String mLastBarCode = "";
    /**
     * 判断是否是最后一个商品
     */
    private boolean lastGoods = false;
    /**
     * 波次id
     */
    private String waveid;
    /**
     * Recycler showing every row of mGoodsList through goodsAsPositionAdapter.
     */
    private RecyclerView lv_position_goods; // 货位商品列表
    private List<WavePisitionGoods> positionList;
    private ScrollView sl_content;
    /**
     * 当前选中位置
     */
    private int mSelectPosition;
    /**
     * Counts wave status update attempts. UpdateWiveStatus adds one per call and one more on
     * success, and a failure retries only while the count is below 2.
     */
    private int update = 0;
    /**
     * False while a wave status update is in flight; onKeyDown then swallows the back key so the
     * screen cannot close mid-request.
     */
    private boolean updateFlag = true;
    private ProgressDialog mDialog;
    private String goods_name;
    private String picname;
    private String picurl;
    /**
     * Set once picked quantities are uploaded (or the status update succeeds in precise mode); the
     * back key and the top-right button use it to decide whether an upload is still owed.
     */
    private boolean upNumFlag = false;
    /**
     * Main-thread handler. Message 1 means the wave is fully picked or marked, 77 retries the wave
     * status update, and 99 carries an index found by the worker thread in setNextPosition.
     * Background threads post here so that UI work stays on the main looper.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Marks that picking ended and an upload is still pending, so the top-right
                    // button's middle branch in initTitle takes over if nothing below finishes the
                    // wave.
                    finishWaitUpdateStatus = true;
                    CustomToast.showToast(mContext, "该配货单已完成");
                    speakPickCount("配货完成");
                    tv_hw_change.setVisibility(View.GONE);
                    // With wave_auto_finish the screen completes on its own; without it the user
                    // must press the top-right button, which then reads finishWaitUpdateStatus.
                    if (wave_auto_finish) {
                        isFinshed = true;
                        // 打印单据
                        if (!waveid.equals("0") && !waveid.equals("")) {
                            // Only the print-after-sorting time combined with the automatic
                            // pattern prints here; the print-at-start case was already handled in
                            // onCreate.
                            if (printOportunity.equals("分拣完成后打印") && printPattern.equals("按时机自动打单")) {
                                VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
                            }
                        }
                        // Precise mode uploads picked quantities per order when at least one order
                        // id remains after lack orders are excluded; otherwise the wave status is
                        // set to 2 (picking done) directly.
                        if (preciseFlag && !TextUtils.isEmpty(getTradeId()) && !getTradeId().equals("")) {
                            top_btn_right.setText("上传");
                            newUpPickNum();
                        } else {
                            top_btn_right.setText("完成");
                            top_btn_right.setVisibility(View.VISIBLE);
                            UpdateWiveStatus(waveid, "2");
                        }
                    } else {
                        // Manual finish: the button label tells the user whether pressing it will
                        // upload quantities or only close the wave.
                        tv_hw_change.setVisibility(View.GONE);
                        top_btn_right.setVisibility(View.VISIBLE);
                        if (preciseFlag) {
                            top_btn_right.setText("上传");
                        } else {
                            top_btn_right.setText("完成");
                        }
                    }
                    break;
                // Delayed retry queued by a failed UpdateWiveStatus; it reuses the same wave id
                // and status 2.
                case 77:
                    UpdateWiveStatus(waveid, "2");
                    break;
                case 99: // 获取下一货位
                    // obj is the index of the first unfinished, unmarked goods found after
                    // mSelectPosition by the thread in setNextPosition.
                    int positon = (int) msg.obj;
                    getPositionMsg(mGoodsList.get(positon));
                    break;
            }
        }
    };
    /**
     * 货品播报声音
     */
    private boolean voice;
    /**
     * 数量输入框中的数量
     */
    private int count;
    /**
     * 是否直接扫商品全部拣货
     */
    private boolean singleScan;
    /**
     * When a scan does not match a finished current goods, verify tries it against the next
     * unfinished goods instead of rejecting it.
     */
    private boolean auto_next;
    /**
     * After a goods is fully picked or marked, move to the next goods at once; when false the
     * current row stays and setNextPosition only looks ahead.
     */
    private boolean picking_next;
    /**
     * 打印服务IP地址
     */
    private String ip;
    /**
     * 端口号
     */
    private int port;
    /**
     * 拣货单号
     */
    private String picking_no;
    /**
     * Progress dialog for the quantity-conversion request, created once and shown again on later
     * scans.
     */
    private ProgressDialog countConvertDialog;
    /**
     * Local rows saved for this picking number; saveGoods writes back into them. Null when the
     * query fails, in which case nothing is saved locally.
     */
    private List<SingleGoods> sqliteGoods;
    /**
     * 扫描的声音
     */
    private int sound_type;
    private boolean wave_auto_post;
    private boolean wave_auto_finish;
    /**
     * True from the first delivery request until showPostResult or a logout; onKeyDown refuses to
     * leave while it is set.
     */
    private boolean tradePosting;
    /**
     * Index into tradeBeanList of the trade whose delivery request is outstanding; each response,
     * good or bad, advances it by one.
     */
    private int postIndex;
    private Dialog postProgressDialog;
    private boolean printing;
    private ScanEditText et_print_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    private ProgressDialog updateDialog;
    /**
     * Guards UpdateWiveStatus against a second request while one is running; cleared in every
     * response path.
     */
    private boolean updateWaveStatus;
    private Dialog printDialog;
    //单据打印密码保护
    private Dialog againPrintDialog;
    private String printOportunity;
    private String printPattern;
    private Dialog layoutDialog;
    /**
     * Distinct trade numbers of the wave, collected by getWaveTradeNoList, paired index for index
     * with tradeBeanList; trades of marked or deleted orders are removed from both together.
     */
    private List<String> tradeNoList = new ArrayList<>();
    private List<TradeBean> tradeBeanList = new ArrayList<>();
    /**
     * Trades whose delivery request failed or returned a nonzero code; showPostResult lists their
     * positions.
     */
    private List<TradeBean> postFialOrderList = new ArrayList<>();
    private boolean firstGoods = false;
    private boolean printInputPassword;
    /**
     * 是否发货声音
     */
    private boolean bDeliverySound;
    /**
     * Set by finishData once the wave status or quantity upload succeeds, and by message 1 under
     * auto finish; switches the stock-out and top-right actions to their post-picking behavior.
     */
    private boolean isFinshed;
    private boolean windowFlag = false;
    private SingleWindowAdapter windowAdapter;
    /**
     * Shared list returned by getTotalHw; each call clears and refills the same instance, so any
     * adapter holding it sees the refill.
     */
    private List<SingleGoods> totalHW = new ArrayList<>();
    private List<SingleGoods> singleGoods = new ArrayList<>();
    private String goods_distribution;
    private boolean layoutShow;
    private boolean layoutCircleShow;
    private boolean single_layout_voice;
    /**
     * Chooses the position text format in getPositionMsg: 0 uses the position name, 1 the remark,
     * any other value both.
     */
    private int positionType;
    private int postSucessNum;
    private GoodsLayoutAdapter layoutAdapter;
    private GridView gv_goodsLayout;
    /**
     * 拣货数量上传中
     */
    private boolean numPickUp;
    /**
     * Precise mode: quantities are confirmed per order through newUpPickNum instead of only
     * updating the wave status.
     */
    private boolean preciseFlag;
    private Dialog signTypeDialog;
    private List<SingleGoods> goodsLayoutList = new ArrayList<>();
    private GoodsLayoutWindowAdapter layoutWindowAdapter;
    /**
     * Lack entries for the goods being marked; rebuilt per goods in initSignGoodsData and per
     * confirm in showSignGoodsLayout, then merged into lackGoodsMap.
     */
    private List<SignGoods> signGoodsList = new ArrayList<>();
    private List<SignGoods> pickedEnableList = new ArrayList<>();
    private List<String> pickedEnableLayoutList = new ArrayList<>();
    private Dialog signGoodsLayoutDialog;
    private boolean limitManualInput;
    /**
     * Result slot of getNextPosition; -1 until a search succeeds, and it keeps its last value when
     * a search returns early.
     */
    private int nextPosition = -1;

    /**
     * Set when message 1 runs; until isFinshed is set the top-right button requires the current
     * goods to be done and then uploads.
     */
    private boolean finishWaitUpdateStatus;

    /**
     * Quantity text from the last conversion response; verify parses it as the amount one scan
     * adds for base-unit goods.
     */
    private String convertCode = "1";
    /**
     * Cache of the current goods' layouts for getGoodsLayout, rebuilt when the goods or spec id
     * changes.
     */
    private List<GoodsLayout> layouts = new ArrayList<>();

    private TextView tv_lack_goods;
    private boolean connectNewIp = false;
    /**
     * Distinct layout numbers holding marked lack goods, in first-marked order; its size decides
     * whether the lack dialog or lack upload prompt appears.
     */
    private List<String> lackLayout = new ArrayList<>();
    /**
     * Order ids with marked lack goods; getTradeId leaves them out of the quantity upload.
     */
    private List<String> lackOrderId = new ArrayList<>();
    /**
     * Layout number to the lack entries marked at that layout; showLackGoodsLayout sums these per
     * layout.
     */
    private Map<String, List<SignGoods>> lackGoodsMap = new HashMap<>();
    /**
     * Key is goods id plus unit; value is the layouts still pickable for a marked goods, or the
     * single entry "-1" when none are.
     */
    private Map<String, List<String>> pickedGoodsLayoutMap = new HashMap<>();
    private Dialog lackGoodsLayoutDialog;
    /**
     * Set after the lack data upload succeeds; stops the lack prompt on exit and makes the lack
     * dialog's confirm just close.
     */
    private boolean lackDataUpload;
    private SingleWindowAdapter lackGoodsWindowAdapter;
    private List<LackTradeBean> lackTrades = new ArrayList<>();
    /**
     * Every non-empty barcode checked by verify is appended here.
     */
    private List<String> barcodeList = new ArrayList<>();
    /**
     * Amount already picked that is subtracted from the spoken count in setPositionName.
     */
    private double soundPlayNeedToSub = 0;

    /**
     * Up to three most recently picked goods, newest last; see setHistoryPickedGoods.
     */
    private List<SingleGoods> historyPickedGoods = new ArrayList<>();
    private Dialog historyGoodsPickedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wave_picking_by_position);
        this.mContext = this;
        // Settings are read once here, so a changed preference only applies the next time the
        // screen opens.
        printOportunity = PreferenceUtils.getPrefString(this.mContext, "business_set_print_singleopp", "分拣开始时打印");
        printPattern = PreferenceUtils.getPrefString(this.mContext, "business_set_print_pattern", "按时机自动打单");
        auto_next = PreferenceUtils.getPrefBoolean(this.mContext, "wave_picking_auto", false);
        wave_auto_post = PreferenceUtils.getPrefBoolean(this.mContext, "wave_auto_post", false);
        dialogFlag = true;
        firstGoods = true;
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);

        // 拿到上个界面传递过来的拣货单号
        picking_no = getIntent().getStringExtra("order_no");
        mSelectPosition = getIntent().getIntExtra("selectposition", 0);
        bDeliverySound = PreferenceUtils.getPrefBoolean(this.mContext, "delivery_sound", false);

        picking_next = PreferenceUtils.getPrefBoolean(this.mContext, "wave_picking_over_next", true);
        singleScan = PreferenceUtils.getPrefBoolean(this.mContext, "single_scan_full", false);
        voice = PreferenceUtils.getPrefBoolean(this.mContext, "single_picking_voice", false);
        single_layout_voice = PreferenceUtils.getPrefBoolean(this.mContext, "single_layout_voice", false);
        layoutShow = PreferenceUtils.getPrefBoolean(this.mContext, "input_layout_show", false);
        layoutCircleShow = PreferenceUtils.getPrefBoolean(this.mContext, "wave_picking_layout_type", false);
        wave_auto_finish = PreferenceUtils.getPrefBoolean(this.mContext, "wave_auto_finish", true);
        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context, "bPDAForbidInputGoodsCount_WavePicked", false);
        positionType = PreferenceUtils.getPrefInt(this.mContext, "positiontype", 0);
        // Any query failure leaves sqliteGoods null, which turns saveGoods into a no-op rather
        // than stopping the screen.
        try {
            sqliteGoods = DataSupport.where("single_no = ? ", picking_no).find(SingleGoods.class);
        } catch (Exception e) {
            sqliteGoods = null;
        }

        // The goods list arrives either as a parcelable extra or through DataHolder under the same
        // key, depending on how the caller passed it.
        if (getIntent().getExtras().containsKey("checkorder_no")) {
            mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        } else {
            mGoodsList = (List<SingleGoods>) DataHolder.getInstance().getData("checkorder_no");
        }
        // With no goods the method returns before views are bound and listeners set, leaving only
        // the laid-out screen and a toast.
        if (mGoodsList == null || mGoodsList.size() == 0) {
            CustomToast.showToast(mContext, "波次下无订单数据，请确认波次订单是否已完成！");
            speak(2);
            return;
        }

        // waveid is later sent with every print, status, delete and upload request; "0" or empty
        // skips printing when the wave finishes.
        waveid = getIntent().getStringExtra("waveid_tosingle");
        // 将条码集合找出来
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }
        // mSelectPosition comes from the caller and must be a valid index into mGoodsList, or get
        // throws here.
        mGoods = mGoodsList.get(mSelectPosition);
        // 货品分配展示方式
        goods_distribution = PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述");
        // Any distribution setting other than the text one turns on the grid view path
        // (windowFlag).
        if (!goods_distribution.equals("文字描述")) {
            windowFlag = true;
        }
        // Order matters: initView creates the adapter and history views, initTitle binds
        // top_btn_right used by getNext and setNextPosition, initSignGoodsData restores lack marks
        // before initGoodsView announces the first position.
        initView();
        initTitle();
        initSignGoodsData();
        initGoodsView(false, true);
        setPrevious();

        // The print-at-start time prints as soon as the wave opens; the print-after-sorting time
        // waits for message 1.
        if (printOportunity.equals("分拣开始时打印") && printPattern.equals("按时机自动打单")) {
            // 打印单据
            VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
        }
        // The trade list is only needed for automatic delivery, so it is built only when that
        // setting is on.
        if (wave_auto_post) {
            getWaveTradeNoList();
        }
    }

    /**
     * Rebuilds lack state for goods already marked in a saved session, so getTradeId and the lack
     * dialog see marks made before the screen reopened.
     */
    private void initSignGoodsData() {
        for (SingleGoods singleGood : mGoodsList) {
            // signLayout holds "layout×count" entries separated by commas, aligned index for index
            // with signTradeId. Example: "3×2,5×1" with "T1,T2" gives entries (layout 3, lack 2,
            // order T1) and (layout 5, lack 1, order T2).
            if (singleGood.getHasSign() == 1) {
                signGoodsList.clear();
                pickedEnableLayoutList = new ArrayList<>();
                // All marked order ids of this goods go to lackOrderId so getTradeId skips them.
                lackOrderId.addAll(Arrays.asList(singleGood.getSignTradeId().split(",")));
                if (!TextUtils.isEmpty(singleGood.getPickedLayout())) {
                    pickedEnableLayoutList.addAll(Arrays.asList(singleGood.getPickedLayout().split(",")));
                }
                // The split is repeated each step; signTradeId must have at least as many entries
                // as signLayout or the index read throws.
                for (int i = 0; i < singleGood.getSignLayout().split(",").length; i++) {
                    String layout = singleGood.getSignLayout().split(",")[i];
                    signGoodsList.add(new SignGoods(singleGood.getGoodsno(),
                            layout.split("×")[0],
                            Util.removeZero(layout.split("×")[1]),
                            singleGood.getPosition_name(),
                            singleGood.getGoods_id(),
                            singleGood.getSpec_id(),
                            singleGood.getSignTradeId().split(",")[i]));
                }

                // signGoodsList is cleared per goods above, but lackGoodsMap keeps growing, so one
                // layout can collect entries from several goods.
                for (SignGoods signGoods : signGoodsList) {
                    List<SignGoods> goodsList;
                    if (lackGoodsMap.get(signGoods.getLayout()) == null) {
                        goodsList = new ArrayList<>();
                    } else {
                        goodsList = lackGoodsMap.get(signGoods.getLayout());
                    }
                    goodsList.add(signGoods);
                    lackGoodsMap.put(signGoods.getLayout(), goodsList);
                    if (!lackLayout.contains(signGoods.getLayout()))
                        lackLayout.add(signGoods.getLayout());
                }
                // "-1" stands for no pickable layout, so the map entry is never an empty list.
                if (pickedEnableLayoutList.size() == 0)
                    pickedEnableLayoutList.add("-1");
                pickedGoodsLayoutMap.put(singleGood.getGoods_id() + singleGood.getUnit(), pickedEnableLayoutList);
            }
        }
    }

    /**
     * 获取配货单单号
     */
    private void getWaveTradeNoList() {
        // tradeno holds "(trade)×n" entries and goodslayout "(layout)×n" entries, both comma
        // separated and aligned by index. Example: "(T100)×1,(T101)×2" with "(3)×1,(4)×2" adds
        // beans (T100, "3") and (T101, "4").
        for (SingleGoods goods : mGoodsList) {
            if (!TextUtils.isEmpty(goods.getTradeno())) {
                String[] split = goods.getTradeno().split(",");
                String[] goodslayout = goods.getGoodslayout().split(",");
                // Goods whose two lists differ in length are skipped, since the pairs could not be
                // matched.
                if (goodslayout.length == split.length) {
                    for (int j = 0; j < split.length; j++) {
                        String orderNo = split[j].split("×")[0];
                        String layout = goodslayout[j].split("×")[0];
                        // Only entries with a closing bracket after the first character are used;
                        // the first occurrence of a trade number wins and later duplicates are
                        // ignored.
                        if (orderNo.lastIndexOf(")") > 0) {
                            String tradeNo = orderNo.substring(1, orderNo.lastIndexOf(")"));
                            String layoutStr = layout.substring(1, layout.lastIndexOf(")"));
                            if (!tradeNoList.contains(tradeNo)) {
                                tradeNoList.add(tradeNo);
                                tradeBeanList.add(new TradeBean(tradeNo, layoutStr));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the shared totalHW list, cleared and refilled on every call. An adapter given this
     * list sees later refills. Returns null when a layout number cannot be parsed or there is none.
     */
    private List<SingleGoods> getTotalHw(SingleGoods goods) {
        // Cleared before the early return too, so a failed call leaves any adapter holding this
        // list empty.
        totalHW.clear();
        int sortNum;
        if ((sortNum = sortNum(goods)) == -1) {
            return null;
        }
        // The window count setting must hold an integer string; Integer.valueOf throws otherwise.
        int windowNum = Integer.valueOf(PreferenceUtils.getPrefString(mContext,
                "business_set_window_num", "4"));
        // Builds cells labelled "1" up to rows times windows, each with count 0. Example: 2 rows
        // and 4 windows give cells "1" to "8".
        for (int i = 1; i < sortNum * windowNum + 1; i++) {
            totalHW.add(new SingleGoods(i + "", 0.0));
        }
        return totalHW;
    }

    /**
     * Returns -1 when any entry between "(" and the last ")" is not an integer, or when there is
     * no entry.
     */
    private int sortNum(SingleGoods goods) {
        // Every entry must have an integer between "(" and its last ")"; one bad entry makes the
        // whole result -1.
        boolean flag = false;
        String layout = goods.getGoodslayout();
        List<Integer> hwList = new ArrayList<>();
        if (!TextUtils.isEmpty(layout)) {
            String[] splits = layout.split(",");
            for (String str : splits) {
                try {
                    int h = Integer.valueOf(str.substring(1, str.lastIndexOf(")")));
                    hwList.add(h);
                } catch (Exception e) {
                    flag = true;
                    break;
                }
            }
        }
        if (flag || hwList.isEmpty()) {
            return -1;
        }
        // 比较大小排序
        Collections.sort(hwList);

        // 货位最大值除以 窗口数（4联）
        double windowNum = Double.valueOf(PreferenceUtils.getPrefString(mContext,
                "business_set_window_num", "4"));
        // Rows needed to hold the highest layout number, rounded up. Example: highest 9 with 4
        // windows gives 2.25, then 3; highest 8 gives exactly 2.
        double sortNum = hwList.get(hwList.size() - 1) / windowNum;
        int sort;
        // Ceiling by comparing the double to its truncation, so exact multiples do not gain an
        // extra row.
        if (sortNum > (int) sortNum) {
            sort = (int) sortNum + 1;
        } else {
            sort = (int) sortNum;
        }
        return sort;
    }

    /**
     * Fills the window cells with each layout's required and picked amounts, handing out the
     * goods' picked total to the layouts in listed order.
     */
    private void setPickingGoods(SingleGoods goods) {
        String layout = goods.getGoodslayout();
        // A null result means the layout string could not be turned into a grid, and nothing is
        // drawn.
        singleGoods = getTotalHw(goods);
        if (singleGoods == null) {
            return;
        }
        if (!TextUtils.isEmpty(layout)) {
            String[] split = layout.split(",");
            Double count = 0.0;
            for (String str : split) {
                int index = -1;
                for (int j = 0; j < singleGoods.size(); j++) {
                    // An entry matches a cell when it has a "×" part and its bracketed number
                    // equals the cell label; entries without ")" never match.
                    if (str.split("×").length > 1 && (str.contains(")")
                            && singleGoods.get(j).getGoodslayout().equals(str.split("×")[0].substring(1,
                            str.lastIndexOf(")"))))) {
                        index = j;
                        break;
                    }
                }
                if (index > -1) {
                    SingleGoods goods1 = singleGoods.get(index);
                    goods1.setGoods_count(Double.valueOf(str.split("×")[1]));
                    // downCount is what remains of the picked total after earlier layouts.
                    // Example: picked 3 over "(2)×3,(5)×1": cell 2 gets 3 of 3, then cell 5 gets 0
                    // of 1.
                    Double downCount = goods.getGoods_downcount() - count;
                    if (Double.valueOf(str.split("×")[1]) <= downCount) {
                        goods1.setGoods_downcount(Double.valueOf(str.split("×")[1]));
                    } else {
                        goods1.setGoods_downcount(downCount);
                    }
                    count += goods1.getGoods_downcount();
                    singleGoods.set(index, goods1);
                }
            }
        }
        // After the wave is finished the grid belongs to the lack-goods dialog; before that, it is
        // the main window grid, which this screen does not set up (each goods row draws its own).
        if (isFinshed) {
            lackGoodsWindowAdapter.setList(singleGoods);
            Util.setGridViewHeightBasedOnChildren(gv_goodsLayout);
        } else if (windowAdapter != null) {
            // For a marked goods with a stored pickable-layout list, the adapter shows only that
            // list and the cell counts are not reloaded.
            if (mGoods.getHasSign() == 1) {
                List<String> pickedGoodsLayoutList = pickedGoodsLayoutMap.get(mGoods.getGoods_id()
                        + mGoods.getUnit());

                if (pickedGoodsLayoutList != null && pickedGoodsLayoutList.size() > 0) {
                    windowAdapter.setPickedGoodsLayout(pickedGoodsLayoutList);
                    windowAdapter.notifyDataSetChanged();
                    // 有缺货货位信息，到货位列表展示
                    return;
                }
            }
            windowAdapter.setPickedGoodsLayout(null);
            windowAdapter.setList(singleGoods);
        }
    }

    /**
     * 名字要展示出来
     *
     * @param name
     */
    private void setPositionName(String name, boolean singleGoodsFlag) {
        // The text is always updated; singleGoodsFlag only decides whether the spoken prompt
        // follows.
        tv_goods_position.setText("当前货位：" + name);
        if (singleGoodsFlag) {
            return;
        }
        // The spoken number is goods_count minus this value. Example: count 5 with 2 picked speaks
        // 3. With auto next and single-scan on, a fully picked goods and picking_next off, nothing
        // is subtracted and the full count is spoken.
        if (auto_next && singleScan) {
            if ((mGoods.getGoods_downcount() == mGoods.getGoods_count()) && !picking_next) {
                soundPlayNeedToSub = 0;
            } else {
                soundPlayNeedToSub = mGoods.getGoods_downcount();
            }
        } else {
            soundPlayNeedToSub = mGoods.getGoods_downcount();
        }

        // The position name is spoken only when delivery sound is on; the count is added when
        // voice is on.
        if (!TextUtils.isEmpty(mGoods.getPosition_name()) && bDeliverySound) {
            // With layoutShow and a count above 1 the count is left out here, because verify
            // speaks it when the goods is scanned and opens the quantity dialog.
            if (voice && !(layoutShow && mGoods.getGoods_count() > 1)) {
                speakPickCount(mGoods.getPosition_name() + "共" + Util.removeZero("" + (mGoods.getGoods_count()
                        - soundPlayNeedToSub)) + (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods
                        .getUnit()));
            } else {
                speakPickCount(mGoods.getPosition_name());
            }
        } else if (voice && !(layoutShow && mGoods.getGoods_count() > 1)) {
            speakPickCount(Util.removeZero("" + (mGoods.getGoods_count() - soundPlayNeedToSub)) + (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()));
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        // Views are bound before any listener or adapter that refers to them.
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);
        lv_position_goods = (RecyclerView) findViewById(R.id.lv_position_goods);
        tv_hw_change = (TextView) findViewById(R.id.tv_hw_change);
        mInstockOrderAdapter = new SingleHistoryGoodsAdapter(mContext, historyPickedGoods);

        // The scan listener always returns false whether the barcode passes or not.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode;
                barcode = Util.getFiltrationBarcode(et_barcode.getText().toString());

                // A barcode that Util.barcodeIntercept turns into an empty string is rejected with
                // sound 2 before verify runs.
                mBarcode = Util.barcodeIntercept(barcode);
                // 判断返回的条码 ，如果有就进行下一步：否则提示不正确的条形码
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // 判断与上一个条码是否相同
                if (TextUtils.isEmpty(mLastBarCode)) {
                    // The first scan of the session counts as a same-barcode scan for the sound.
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    // mLastBarCode holds the previous barcode scanned. sound_type 0 is the
                    // same-barcode sound and 1 the different one.
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }
                // mBarcode is known non-empty here, so verify always runs after the sound type is
                // set.
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
                return false;
            }
        });
        // The camera button reads the box as typed, without Util.getFiltrationBarcode, then
        // follows the same sound and verify steps as a scan.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode;
                barcode = et_barcode.getText().toString();
                mBarcode = Util.barcodeIntercept(barcode);
                // 判断返回的条码 ，如果有就进行下一步：否则提示不正确的条形码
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
        iv_print = (ImageView) findViewById(R.id.iv_print);
        tv_look_history = (TextView) findViewById(R.id.tv_look_history);
        tv_look_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistoryPickedGoodsDialog();
            }
        });
        iv_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrintDialogs();
            }
        });
        // The adapter must exist before setAdapter below, so it is built here rather than in
        // onCreate.
        initGoodsAdapter();
        lv_position_goods.setLayoutManager(new LinearLayoutManager(mContext));
        lv_position_goods.setAdapter(goodsAsPositionAdapter);
    }

    private void initGoodsAdapter() {
        // The adapter holds the same list instance, so in-place changes to mGoodsList rows show
        // after notifyDataSetChanged.
        goodsAsPositionAdapter = new WaveGoodsAsPositionAdapter(mGoodsList);
        goodsAsPositionAdapter.setItemPicClick(new WaveGoodsAsPositionAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(SingleGoods singleGoods) {
                picname = singleGoods.getPicname();
                goods_name = singleGoods.getGoods_name();
                picurl = singleGoods.getPicurl();
                getGoodspic();
            }
        });
        // Tapping a row's count marks that row's goods fully picked and saves it, without moving
        // to another goods.
        goodsAsPositionAdapter.setOnTvToCountClick(new WaveGoodsAsPositionAdapter.TvToCountClick() {
            @Override
            public void setOnTvToCountClick(SingleGoods goods) {
                // Guard on the current index only; the goods changed is the one passed from the
                // row.
                if (mSelectPosition >= 0 && mSelectPosition < mGoodsList.size()) {
                    goods.setGoods_downcount(goods.getGoods_count());
                    saveGoods(goods);
                    setHistoryPickedGoods();
                    speak(0);
                    goodsAsPositionAdapter.notifyDataSetChanged();
                }
            }
        });
        // Manual entry is blocked when the forbid-input setting is on; the dialog opens in plain
        // mode (signFlag false).
        goodsAsPositionAdapter.setTvGoodsDownNumClick(new WaveGoodsAsPositionAdapter.TvGoodsDownNumClick() {
            @Override
            public void setTvGoodsDownNumClick(SingleGoods goods) {
                if (!limitManualInput)
                    showDialog(false);
            }
        });
        // Before the wave is finished the stock-out control offers mark or delete; afterwards it
        // shows the lack summary for upload.
        goodsAsPositionAdapter.setTvStockOutClick(new WaveGoodsAsPositionAdapter.TvStockOutClick() {
            @Override
            public void setTvStockOutClick(SingleGoods goods) {
                if (isFinshed) {
                    showLackGoodsLayout();
                } else {
                    showSignTypeDialogs();
                }
            }
        });
    }

    /**
     * 保存数据修改状态
     */
    private void saveGoods(SingleGoods goods) {
        // With no local rows nothing is saved.
        if (sqliteGoods != null) {
            for (SingleGoods singleGoods : sqliteGoods) {
                // Rows match on goods id, spec id and unit, where an empty or null unit on both
                // sides counts as equal. Every matching row gets the same fields and is saved.
                if (singleGoods.getGoods_id().equals(goods.getGoods_id()) && singleGoods.getSpec_id().equals(goods.getSpec_id())
                        && ((TextUtils.isEmpty(singleGoods.getUnit()) && TextUtils.isEmpty(goods.getUnit()))
                        || (!TextUtils.isEmpty(singleGoods.getUnit()) && singleGoods.getUnit().equals(goods.getUnit())))) {
                    singleGoods.setGoods_downcount(goods.getGoods_downcount());
                    // 将改变后的数据保存到原来的数据中去
                    singleGoods.setGoodslayout(goods.getGoodslayout());
                    singleGoods.setTradeid(goods.getTradeid());
                    singleGoods.setTradeno(goods.getTradeno());
                    singleGoods.setHasSign(goods.getHasSign());
                    singleGoods.setPickedLayout(goods.getPickedLayout());

                    singleGoods.setSignLayout(goods.getSignLayout());
                    singleGoods.setEnablePickingLayout(goods.getEnablePickingLayout());
                    singleGoods.setSignTradeId(goods.getSignTradeId());
                    singleGoods.save();
                }
            }
        }
    }

    /**
     * Picks which orders to drop for the current goods. tradeid holds "order:qty" entries
     * separated by ";".
     */
    private void deleOrder() {
        // The picked amount is used up by orders in listed order; an order larger than what is
        // left is dropped. Example: "A:2;B:3" with 2 picked keeps A (2 is not above 2) and drops
        // B.
        String[] tradeid = mGoods.getTradeid().split(";");
        final List<String> listOrder = new ArrayList<>();
        double count = mGoods.getGoods_downcount();
        // A goods with one order always drops that order, whatever was picked.
        if (tradeid.length > 1) {
            for (int i = 0; i < tradeid.length; i++) {
                if (Double.parseDouble(tradeid[i].split(":")[1]) > count) {
                    listOrder.add(tradeid[i].split(":")[0]);
                } else {
                    count = count - Double.parseDouble(tradeid[i].split(":")[1]);
                }
            }
        } else {
            // Only the order id before ":" is sent.
            listOrder.add(tradeid[0].split(":")[0]);
        }
        deleOrderRequst(listOrder, mGoods.getGoods_id(), mGoods.getSpec_id());
    }

    /**
     * Opens a grid with one cell per layout of the current goods. The user toggles cells as
     * lacking; confirm then records lack entries and pickable layouts for the goods.
     */
    private void showSignGoodsLayout() {
        goodsLayoutList.clear();
        signGoodsList.clear();
        pickedEnableLayoutList = new ArrayList<>();
        pickedEnableList.clear();
        // Each goodslayout entry becomes a cell of (layout number, required count); entries must
        // be "(n)×count" or parsing throws.
        String[] layout = mGoods.getGoodslayout().split(",");
        for (String layoutStr : layout) {
            goodsLayoutList.add(new SingleGoods(layoutStr.split("×")[0].substring(1,
                    layoutStr.lastIndexOf(")")), Double.parseDouble(layoutStr.split("×")[1])));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_lack_goods_layout, null);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        GridView gv_goods = (GridView) view.findViewById(R.id.gv_goods);
        TextView tv_lack_goods = (TextView) view.findViewById(R.id.tv_lack_goods);
        tv_lack_goods.setVisibility(View.GONE);
        layoutWindowAdapter = new GoodsLayoutWindowAdapter(mContext, goodsLayoutList);
        gv_goods.setAdapter(layoutWindowAdapter);
        layoutWindowAdapter.notifyDataSetChanged();
        Util.setGridViewHeightBasedOnChildren(gv_goods);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cell i, tradeid entry i and tradeno entry i are assumed to describe the same
                // order, so all three lists must have at least as many entries as cells.
                String[] tradeid = mGoods.getTradeid().split(";");
                String[] tradeno = mGoods.getTradeno().split(",");
                for (int i = 0; i < goodsLayoutList.size(); i++) {
                    SingleGoods singleGoods = goodsLayoutList.get(i);
                    // A toggled cell becomes a lack entry for its order; other cells become
                    // layouts still pickable.
                    if (singleGoods.getHasSign() == 1) {
                        SignGoods signGoods = new SignGoods(
                                mGoods.getGoodsno(),
                                singleGoods.getGoodslayout(),
                                Util.removeZero("" + singleGoods.getGoods_count()),
                                mGoods.getPosition_name(),
                                mGoods.getGoods_id(),
                                mGoods.getSpec_id(),
                                tradeid[i].split(":")[0]);
                        signGoodsList.add(signGoods);
                        if (!lackOrderId.contains(tradeid[i].split(":")[0])) {
                            lackOrderId.add(tradeid[i].split(":")[0]);
                        }

                        // Lack marks are appended to signLayout and signTradeId in the same format
                        // initSignGoodsData reads back. Example: cells 3 (2 pcs) then 5 (1 pc)
                        // give "3×2,5×1".
                        if (TextUtils.isEmpty(mGoods.getSignLayout())) {
                            mGoods.setSignLayout(singleGoods.getGoodslayout() + "×"
                                    + Util.removeZero("" + singleGoods.getGoods_count()));
                            mGoods.setSignTradeId(tradeid[i].split(":")[0]);
                        } else {
                            mGoods.setSignLayout(mGoods.getSignLayout() + "," + singleGoods.getGoodslayout() + "×"
                                    + Util.removeZero("" + singleGoods.getGoods_count()));
                            mGoods.setSignTradeId(mGoods.getSignTradeId() + "," + tradeid[i].split(":")[0]);
                        }

                        // A marked order is dropped from the delivery lists so automatic delivery
                        // skips it.
                        String orderNo = tradeno[i].split("×")[0];

                        if (orderNo.lastIndexOf(")") > 0) {
                            String tradeNo = orderNo.substring(1, orderNo.lastIndexOf(")"));
                            if (tradeNoList.contains(tradeNo)) {
                                tradeNoList.remove(tradeNo);
                                TradeBean removeBean = null;
                                for (TradeBean tradeBean : tradeBeanList) {
                                    if (tradeBean.getTradeno().equalsIgnoreCase(tradeNo)) {
                                        removeBean = tradeBean;
                                        break;
                                    }
                                }
                                if (removeBean != null) {
                                    tradeBeanList.remove(removeBean);
                                }
                            }
                        }
                    } else {
                        // pickedLayout collects unmarked layouts as a comma list for the saved
                        // row.
                        pickedEnableLayoutList.add(singleGoods.getGoodslayout());
                        pickedEnableList.add(new SignGoods(
                                mGoods.getGoodsno(),
                                singleGoods.getGoodslayout(),
                                Util.removeZero("" + singleGoods.getGoods_count()),
                                mGoods.getPosition_name(),
                                mGoods.getGoods_id(),
                                mGoods.getSpec_id(),
                                tradeid[i].split(":")[0]));
                        if (TextUtils.isEmpty(mGoods.getPickedLayout())) {
                            mGoods.setPickedLayout(singleGoods.getGoodslayout());
                        } else {
                            mGoods.setPickedLayout(mGoods.getPickedLayout() + "," + singleGoods.getGoodslayout());
                        }
                    }
                }
                // The goods enters the history even when no cell was marked.
                setHistoryPickedGoods();
                // signConfirm runs only when at least one cell was marked; otherwise only the
                // pickable layouts were recorded.
                if (signGoodsList.size() > 0) {
                    signConfirm();
                }
                signGoodsLayoutDialog.cancel();
            }
        });
        // A tap flips the cell between 0 and 1, so tapping twice undoes a mark.
        layoutWindowAdapter.setOnItemClick(new GoodsLayoutWindowAdapter.ItemClick() {
            @Override
            public void setOnClick(int position) {
                int hasSign;
                hasSign = goodsLayoutList.get(position).getHasSign() == 0 ? 1 : 0;
                goodsLayoutList.get(position).setHasSign(hasSign);
                layoutWindowAdapter.notifyDataSetChanged();
            }
        });
        builder.setView(view);
        signGoodsLayoutDialog = builder.create();
        signGoodsLayoutDialog.show();
    }

    private void signConfirm() {
        speak(0);
        // 将缺货的库位进行转化保存
        for (SignGoods signGoods : signGoodsList) {
            // Same merge into lackGoodsMap and lackLayout as initSignGoodsData, keeping both in
            // step for showLackGoodsLayout.
            List<SignGoods> goodsList;
            if (lackGoodsMap.get(signGoods.getLayout()) == null) {
                goodsList = new ArrayList<>();
            } else {
                goodsList = lackGoodsMap.get(signGoods.getLayout());
            }
            goodsList.add(signGoods);
            lackGoodsMap.put(signGoods.getLayout(), goodsList);
            if (!lackLayout.contains(signGoods.getLayout()))
                lackLayout.add(signGoods.getLayout());
        }
        // hasSign 1 makes every completion check treat this goods as done, so picking continues
        // past it.
        mGoods.setHasSign(1);
        // "-1" marks that no layout of this goods is left to pick.
        if (pickedEnableLayoutList.size() == 0) {
            pickedEnableLayoutList.add("-1");
        }
        pickedGoodsLayoutMap.put(mGoods.getGoods_id() + mGoods.getUnit(), pickedEnableLayoutList);
        // With picking_next on the goods is saved and the screen moves on at once.
        if (picking_next) {
            // 如果是下一个，就不展示可拣货的提示
            saveGoods(mGoods);
            getNext();
        } else {
            // Builds the text form of the pickable layouts. Example: layout 3 with 2 gives "(3)×2"
            // and with 1 gives "(3)"; with layoutCircleShow the number passes through
            // Util.verifyNumber without brackets.
            StringBuilder pickedGoodsLayout = new StringBuilder();
            if (!windowFlag) {
                for (SignGoods signGoods : pickedEnableList) {
                    String s = "";
                    // A count of exactly 1 is written without a "×" suffix.
                    if (Double.parseDouble(signGoods.getLackCount()) != 1) {
                        s = "×" + Util.removeZero(signGoods.getLackCount());
                    }
                    if (TextUtils.isEmpty(pickedGoodsLayout.toString())) {
                        pickedGoodsLayout.append(layoutCircleShow ? "" : "(").append(layoutCircleShow ? Util.verifyNumber(signGoods.getLayout()) : signGoods.getLayout()).append(layoutCircleShow ? "" : ")").append(s);
                    } else {
                        pickedGoodsLayout.append(",").append(layoutCircleShow ? "" : "(").append(layoutCircleShow ? Util.verifyNumber(signGoods.getLayout()) : signGoods.getLayout()).append(layoutCircleShow ? "" : ")").append(s);
                    }
                }
            } else if (windowAdapter != null) {
                windowAdapter.setPickedGoodsLayout(pickedEnableLayoutList);
                windowAdapter.notifyDataSetChanged();
            }
            saveGoods(mGoods);
            isWaveAllPicked();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void deleOrderRequst(final List<String> orders, String goodsId, String specId) {
        // Joins order ids with commas. Example: ["A", "B"] gives "A,B".
        final StringBuilder order = new StringBuilder();
        for (String str : orders) {
            if (TextUtils.isEmpty(order.toString())) {
                order.append(str);
            } else {
                order.append(",").append(str);
            }
        }
        mDialog = DialogUtil.showProgressDialog(mContext, "订单删除中", true);

        // OperationType 0 with goods and spec ids tells the server which goods the deleted orders
        // belong to.
        HashMap<String, String> map = HttpUtil.getBasicMap(WaveSingleByPositionActivity.this);
        map.put("method", "wdgj.com.delete.wavesorder");
        map.put("id", waveid);
        map.put("tradeno", order.toString());
        map.put("OperationType", "0");
        map.put("Goods_ID", goodsId);
        map.put("Spec_ID", specId);
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));

        RequestParams p = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(WaveSingleByPositionActivity.this, "address", ""), p, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }

                int retcode = response.optInt("error_code");

                // -2 sends the user to log out; 0 trims the local list through modulList; anything
                // else shows the server message.
                if (retcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mDialog);
                } else if (retcode == 0) {

                    CustomToast.showToast(mContext, "删除成功");
                    modulList(orders);
                } else {
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                }
            }

            // On failure only the dialog closes; the local list is left unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }

        });
    }

    /**
     * 从内存中删除最新的内容，最后一件商品就删除，不是就更新
     *
     * @param orders
     */
    private void modulList(List<String> orders) {
        // Goods left with no order are collected first and removed after the loops, so indexes
        // stay valid while iterating.
        List<SingleGoods> delegoods = new ArrayList<>();
        for (String order : orders) {
            for (int i = 0; i < mGoodsList.size(); i++) {
                // Rows already removed have downcount -1 and are skipped by the check below.
                SingleGoods singleGoods = mGoodsList.get(i);
                // 删除订单之后
                if (singleGoods.getGoods_downcount() > -1) {
                    // Rows missing any of tradeno, tradeid or goodslayout are left alone.
                    if (!TextUtils.isEmpty(singleGoods.getTradeno()) && !TextUtils.isEmpty(singleGoods.getTradeid()) && !TextUtils.isEmpty(singleGoods.getGoodslayout())) {
                        List<String> tradeid = new ArrayList<>(Arrays.asList(singleGoods.getTradeid().split(";")));
                        int index = -1;
                        List<String> tradeno = new ArrayList<>(Arrays.asList(singleGoods.getTradeno().split(",")));
                        List<String> goodslayout = new ArrayList<>(Arrays.asList(singleGoods.getGoodslayout().split(",")));

                        // index is where the deleted order sits; the same index is used in tradeno
                        // and goodslayout.
                        for (int j = 0; j < tradeid.size(); j++) {
                            if (tradeid.get(j).split(":")[0].equals(order)) {
                                index = j;
                                break;
                            }
                        }

                        // 找到了
                        if (index != -1) {
                            // The deleted order's trade leaves the delivery lists the same way as
                            // when it is marked lacking.
                            String orderNo = tradeno.get(index).split("×")[0];

                            if (orderNo.lastIndexOf(")") > 0) {
                                String tradeNo = orderNo.substring(1, orderNo.lastIndexOf(")"));
                                if (tradeNoList.contains(tradeNo)) {
                                    tradeNoList.remove(tradeNo);
                                    TradeBean removeBean = null;
                                    for (TradeBean tradeBean : tradeBeanList) {
                                        if (tradeBean.getTradeno().equalsIgnoreCase(tradeNo)) {
                                            removeBean = tradeBean;
                                            break;
                                        }
                                    }
                                    if (removeBean != null) {
                                        tradeBeanList.remove(removeBean);
                                    }
                                }
                            }

                            // A goods whose only order is deleted is flagged -1, saved, and
                            // removed from the list below.
                            if (tradeid.size() <= 1) {
                                delegoods.add(singleGoods);
                                singleGoods.setGoods_downcount(-1);
                                saveGoods(singleGoods);
                            } else {
                                // Only part of this goods is removed. The count drops by that
                                // order's quantity, and the tradeid, tradeno and goodslayout entries
                                // at the same index are dropped together. Example: "A:2;B:3" with
                                // "(1)×2,(4)×3", deleting B, leaves count minus 3, "A:2" and
                                // "(1)×2".
                                singleGoods.setGoods_count(singleGoods.getGoods_count() - Double.valueOf(tradeid.get(index).split(":")[1]));
                                tradeid.remove(index);
                                tradeno.remove(index);
                                goodslayout.remove(index);
                                String newId = null;
                                String newLayout = null;
                                for (String str : tradeid) {
                                    if (TextUtils.isEmpty(newId)) {
                                        newId = str;
                                    } else {
                                        newId = newId + ";" + str;
                                    }
                                }
                                for (String str : goodslayout) {
                                    if (TextUtils.isEmpty(newLayout)) {
                                        newLayout = str;
                                    } else {
                                        newLayout = newLayout + "," + str;
                                    }
                                }
                                singleGoods.setTradeid(newId);
                                singleGoods.setGoodslayout(newLayout);
                                singleGoods.setTradeno(TextUtils.join(",", tradeno));

                                mGoodsList.set(i, singleGoods);
                                saveGoods(singleGoods);
                            }
                        }
                    }
                }
            }
        }

        // removeAll compares by equals, so every row equal to a removed goods goes.
        if (delegoods.size() > 0) {
            mGoodsList.removeAll(delegoods);
        }
        // Steps back two because getNext adds one, leaving the screen on the row before the
        // deleted one. Example: position 3 becomes 1, then getNext shows 2. From 0 it becomes -2,
        // then -1, which getNext resets to 0.
        mSelectPosition = mSelectPosition - 1 - 1;
        getNext();

    }

    /**
     * 显示数量确定框
     */
    private void showDialog(boolean signFlag) {
        // The dialog is shown before its content view is set, which the window needs in order to
        // hold the custom layout.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);

        // The box starts with the picked amount, or with the required amount when signFlag is set.
        // count keeps the whole part. Example: "2.0" gives 2.
        String countStr = mGoods.getGoods_downcount() + "";
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        if (signFlag) {
            countStr = Util.removeZero("" + mGoods.getGoods_count());
        }
        et_count.setText(countStr);
        // Any non-empty text other than "0" is parsed, so "0.0" also lands on 0 through the cast.
        if (!TextUtils.isEmpty(countStr) && !"0".equals(countStr)) {
            double doubleCount = Double.parseDouble(countStr);
            count = (int) doubleCount;
        } else {
            count = 0;
        }
        et_count.setSelection(et_count.length());
        // The typed value is read first, so plus and minus work from manual edits as well.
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
                // Minus stops at 1; the box cannot go below 1 with these buttons.
                if (count <= 1) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        // Confirm replaces the picked amount instead of adding to it, and values above the
        // required amount are refused.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String num = et_count.getText().toString().trim();
                if (!TextUtils.isEmpty(num) && Util.isNumeric(num)) {
                    double numb = Double.parseDouble(num);
                    double goodsCount = mGoods.getGoods_count();
                    if (numb > goodsCount) {
                        CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                        return;
                    }
                    if (numb == goodsCount) {
                        // In sign mode a full amount does not save yet. Each layout is spoken and
                        // listed, for example "(3)×2" becomes "3号，2" plus the unit, and the layout
                        // dialog's confirm does the save.
                        if (signFlag) {
                            // 数量达到订单剩余数量，跳转到货位显示
                            String[] layoutStr = mGoods.getGoodslayout().split(",");
                            List<String> layoutList = new ArrayList<>();
                            if (layoutStr.length > 0) {
                                for (String str : layoutStr) {
                                    String pickLayout = str.split("×")[0].substring(1, str.lastIndexOf(")"))
                                            + "号，" + str.split("×")[1] + (TextUtils.isEmpty(mGoods.getUnit()) ? "" : mGoods.getUnit());
                                    speak(pickLayout);
                                    layoutList.add(pickLayout);
                                }
                            }
                            showGoodsLayoutDialog(layoutList);
                            Util.hideInput(mContext, et_count);
                            dlg.cancel();
                            return;
                        } else {
                            mGoods.setGoods_downcount(mGoods.getGoods_count());
                            saveGoods(mGoods);
                            // 显示历史的货品列表
                            setHistoryPickedGoods();
                            mInstockOrderAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Anything below the required amount is stored as is; the screen stays on
                        // this goods.
                        mGoods.setGoods_downcount(numb);
                        saveGoods(mGoods);
                        // 显示历史的货品列表
                        setHistoryPickedGoods();
                        mInstockOrderAdapter.notifyDataSetChanged();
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
            public void onClick(View view) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * 显示货位分配列表，确认后当前货品拣货完成
     */
    private void showGoodsLayoutDialog(List<String> layoutList) {
        // The dialog and its confirm listener are built once; later calls only swap the list.
        if (layoutDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_goods_layout, null);
            builder.setView(view);
            ListView lv_layout = (ListView) view.findViewById(R.id.lv_layout);
            Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
            layoutDialog = builder.create();
            layoutAdapter = new GoodsLayoutAdapter(mContext, layoutList);
            lv_layout.setAdapter(layoutAdapter);
            // Confirm marks the current goods fully picked, saves it and moves on; the grid is
            // redrawn for the new current goods when the window view is on.
            btn_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                    saveGoods(mGoods);
                    setHistoryPickedGoods();
                    getNext();
                    if (windowFlag) {
                        setPickingGoods(mGoods);
                    }
                    layoutDialog.dismiss();
                }
            });
        }
        layoutAdapter.setList(layoutList);
        layoutDialog.show();
    }

    /**
     * 点击放大图片时的dialog
     *
     * @param picurl
     */
    protected void showPicDialog(String picurl) {
        // Forwards with mode 1 for a picture URL that came from the server.
        super.showPicDialog(picurl, goods_name, 1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A known URL is shown at once with mode 2 and no request is made.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // One specific login name gets picture flag 2; all others get 1.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser01")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int retcode = response.optInt("error_code");
                if (retcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (retcode == 0) {
                    String picurl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picurl);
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
     * 条码不为空，校验条码，正确与否弹出提示或者“滴滴”提示音
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        // 隐藏键盘，清空条码
        Util.hideInput(mContext, et_barcode);
        // The box is cleared first, so the scanner can fill it again while this scan is still
        // being handled.
        et_barcode.setText("");
        // 订单都拣货完成
        int j = 0;
        // Counts goods neither finished nor marked; with none left the scan is refused.
        for (int i = 0; i < mGoodsList.size(); i++) {
            SingleGoods goods = mGoodsList.get(i);
            if (goods.getGoods_count() > goods.getGoods_downcount() && !(goods.getHasSign() == 1)) {
                j++;
            }
        }
        if (j < 1) {
            CustomToast.showToast(mContext, "该配货单已完成");
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {
            boolean matched = false;
            // barcodeList grows with every checked scan, matching or not.
            barcodeList.add(mBarcode);
            // A null aux barcode is made empty so the split below works; an empty string splits to
            // one empty entry that a non-empty barcode never equals.
            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }
            List<String> strList = Arrays.asList(mGoods.getFzbarcode().split(","));

            // Multi-unit goods ("0") match only their auxiliary barcodes. A goods that is already
            // full answers with the error sound and takes no quantity.
            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) { // 0表示多单位
                // 不是基本单位
                if (strList.contains(mBarcode)) {
                    // A full multi-unit goods rejects the scan; a marked one is not checked in
                    // this branch.
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        clear();
                        speak(2);
                        return;
                    }
                    matched = true;
                } else {
                    matched = false;
                }
            } else {
                // Base-unit goods match the main barcode through Util.getSubCode ignoring case, or
                // any aux barcode exactly.
                if (mBarcode.equalsIgnoreCase(Util.getSubCode(mGoods.getBarcode()))
                        || strList.contains(mBarcode)) {
                    // A match on a goods that is full or marked is refused with the error sound.
                    if (!(mGoods.getGoods_downcount() == mGoods.getGoods_count() || (mGoods.getHasSign() == 1))) {
                        matched = true;
                    } else {
                        clear();
                        speak(2);
                        return;
                    }
                } else {
                    matched = false;
                }
            }

            // matched is false on every path that falls through, so only a true match reaches the
            // picking steps.
            if (matched) {
                //默认为先弹出数量设置
                if ((layoutShow && mGoods.getGoods_count() > 1)) {
                    // With layoutShow and more than one required, the count is spoken and the
                    // quantity dialog opens in sign mode instead of picking.
                    clear();
                    speak(Util.removeZero("" + mGoods.getGoods_count()) + (TextUtils.isEmpty(mGoods.getUnit()) ? "" : mGoods.getUnit()));
                    showDialog(true);
                    return;
                }
                // 选中单品全扫拣货
                if (singleScan) {
                    // Single-scan mode picks the full amount in one scan without asking the
                    // server.
                    speak(0);
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                    if (mGoods.getGoods_count() == 1 && single_layout_voice) {
                        speak(getGoodsLayout() + "号位");
                    }
                    saveGoods(mGoods);
                    // 显示历史的货品列表
                    setHistoryPickedGoods();
                    // With picking_next off the row stays current and setNextPosition only looks
                    // ahead and checks whether the wave is done.
                    if (picking_next) {
                        getNext();
                    } else {
                        setNextPosition(false);
                    }
                    mInstockOrderAdapter.notifyDataSetChanged();
                    clear();
                } else {
                    // Otherwise the server converts the barcode into a quantity; the dialog is
                    // created once and shown again on later scans.
                    if (countConvertDialog == null) {
                        countConvertDialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
                    } else if (!isDestroyed() && !countConvertDialog.isShowing()) {
                        countConvertDialog.show();
                    }
                    HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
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

                            if (!WaveSingleByPositionActivity.this.isDestroyed() && countConvertDialog != null && countConvertDialog.isShowing()) {
                                countConvertDialog.cancel();
                            }
                            int retcode = response.optInt("error_code");
                            if (retcode == -2) {
                                LoginOutUtil.logout(mContext, mHandler, 200, countConvertDialog);
                            } else if (retcode == 0) {
                                // Base-unit goods add the returned quantity; multi-unit goods add
                                // 1 regardless of the response.
                                convertCode = response.optString("error_info");
                                double num;

                                if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {//0-多单位
                                    num = 1;
                                } else {
                                    num = Double.parseDouble(convertCode);
                                }
                                // Remaining after this scan. Example: required 6, picked 2, scan
                                // worth 4 gives 0 and completes the goods; worth 5 gives -1 and is
                                // refused; worth 1 gives 3 and picked becomes 3.
                                double goodsCount = mGoods.getGoods_count() - mGoods.getGoods_downcount() - num;

                                // Exact completion stores the required amount directly, so the sum
                                // is not added up again.
                                if (goodsCount == 0) {
                                    speak(sound_type);
                                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                                    saveGoods(mGoods);
                                    // 显示历史的货品列表
                                    setHistoryPickedGoods();
                                    if (num == 1 && single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                        speak(getGoodsLayout() + "号位");
                                    }
                                    // 跳转下一个商品
                                    if (picking_next) {
                                        getNext();
                                    } else {
                                        setNextPosition(false);
                                    }
                                    mInstockOrderAdapter.notifyDataSetChanged();
                                } else if (goodsCount < 0) { // 设置的数量比剩余的要大，提示
                                    speak(2);
                                    CustomToast.showToast(mContext, "配货数量大于货品数量");
                                    return;
                                } else {
                                    speak(sound_type);
                                    // A partial scan adds to the count but never moves to the next
                                    // goods.
                                    double now = mGoods.getGoods_downcount() + num;
                                    mGoods.setGoods_downcount(now);
                                    saveGoods(mGoods);
                                    // 显示历史的货品列表
                                    setHistoryPickedGoods();
                                    if (num == 1 && single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                        speak(getGoodsLayout() + "号位");
                                    }
                                    mInstockOrderAdapter.notifyDataSetChanged();
                                }
                            } else {
                                speak(2);
                                String msg = response.optString("error_info");
                                CustomToast.showToast(mContext, msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            if (!WaveSingleByPositionActivity.this.isDestroyed() && countConvertDialog != null && countConvertDialog.isShowing()) {
                                countConvertDialog.cancel();
                            }
                            speak(2);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            if (!WaveSingleByPositionActivity.this.isDestroyed() && countConvertDialog != null && countConvertDialog.isShowing()) {
                                countConvertDialog.cancel();
                            }
                            speak(2);
                        }
                    });
                    // The box is cleared as soon as the request is sent, before any response.
                    clear();
                }
            } else {
                // With auto next on, a mismatch may belong to the next goods, but only after the
                // current one is full or marked and it is not the last.
                if (auto_next) {
                    // getNextPosition fills nextPosition with the next unfinished, unmarked index
                    // after the current one, wrapping to 0.
                    if (!lastGoods && (mGoods.getGoods_downcount() == mGoods.getGoods_count() || (mGoods.getHasSign() == 1))) {
                        getNextPosition(
                                mSelectPosition + 1);
                        final SingleGoods goods = mGoodsList
                                .get(nextPosition);
                        if (goods.getFzbarcode() == null) {
                            goods.setFzbarcode("");
                        }
                        strList = Arrays.asList(goods.getFzbarcode().split(","));
                        // Here the main barcode comparison is case sensitive, unlike the check on
                        // the current goods.
                        if (mBarcode.equals(Util.getSubCode(goods.getBarcode())) || strList.contains(mBarcode)) {
                            mSelectPosition = nextPosition;
                            mGoods = goods;

                            speak(sound_type);
                            if (singleScan) {// 自动拣货
                                goods.setGoods_downcount(goods.getGoods_count());
                                if (mGoods.getGoods_count() == 1 && single_layout_voice) {
                                    speak(getGoodsLayout() + "号位");
                                }
                                saveGoods(goods);
                                // 显示历史的货品列表
                                setHistoryPickedGoods();
                                if (picking_next) {
                                    getNext();
                                } else {
                                    initGoodsView(false, true);
                                    isWaveAllPicked();
                                }
                            } else {
                                // Without single-scan the jump adds exactly one unit, with no
                                // conversion request.
                                double count = mGoods.getGoods_downcount() + 1;
                                mGoods.setGoods_downcount(count);
                                setHistoryPickedGoods();
                                saveGoods(mGoods);
                                if (single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                    speak(getGoodsLayout() + "号位");
                                }
                                // The goods moves on only once its count reaches the required
                                // amount with picking_next on; otherwise the position is shown
                                // again.
                                if (count >= goods.getGoods_count() && picking_next) {
                                    getNext();
                                    return;
                                } else {
                                    initGoodsView(false, true);
                                    isWaveAllPicked();
                                }
                            }
                            clear();
                        } else {
                            CustomToast.showToast(mContext, "下一个货位不包含该货品");
                            speak(2);
                            clear();
                        }

                    } else {
                        clear();
                        speak(2);
                    }
                } else {
                    speak(2);
                    // The message tells a barcode that exists in the wave but not at this position
                    // apart from one not in the wave at all.
                    if (Util.getSubCodeS(mBarcodes).contains(mBarcode)) {
                        CustomToast.showToast(mContext, R.string.no_match_goods);
                    } else {
                        CustomToast.showToast(mContext, R.string.no_match);
                    }
                }
                clear();
            }
        }
    }

    /**
     * Searches forward from position for the first goods neither finished nor marked, wrapping
     * past the end, and stores it in nextPosition.
     */
    private void getNextPosition(final int position) {
        if (isWaveAllPicked()) {
            return;
        }
        int selection;
        // An index past the end wraps to 0. Example: with 4 goods, 4 or more restarts at 0.
        if (position >= mGoodsList.size()) {
            selection = 0;
        } else {
            selection = position;
        }
        final SingleGoods goods = mGoodsList.get(selection);
        // The recursion ends because isWaveAllPicked returned false above, so at least one
        // unfinished goods exists; the depth is at most the list size.
        if (goods.getGoods_downcount() < goods.getGoods_count() && !(goods.getHasSign() == 1)) {
            nextPosition = selection;
        } else {
            getNextPosition(selection + 1);
        }
    }

    private void setPrevious() {
        tv_hw_change.setVisibility(View.VISIBLE);
    }

    /**
     * Moves back one row, wrapping from the first to the last, without skipping finished goods.
     */
    private void getPrevious() {
        mSelectPosition = mSelectPosition - 1;
        if (top_btn_right.getVisibility() == View.GONE && mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
        }
        // -1 wraps to the last index.
        if (mSelectPosition < 0) {
            mSelectPosition = mGoodsList.size() - 1;
        }
        // 显示选中位置,商品名称
        if (mSelectPosition >= 0 && mSelectPosition < mGoodsList.size()) {
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView(false, true);
        }
    }

    /**
     * Advances to the next goods that is neither finished nor marked, wrapping to the start, and
     * handles the end of the wave.
     */
    private void getNext() {
        int j = 0;
        for (int i = 0; i < mGoodsList.size(); i++) {
            SingleGoods goods = mGoodsList.get(i);
            if (goods.getGoods_count() > goods.getGoods_downcount() && !(goods.getHasSign() == 1)) {
                j++;
            }
        }
        // One or no unfinished goods left means the current one is the last: the next-goods button
        // hides unless precise mode needs it for the upload.
        if (j <= 1) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            if (!preciseFlag) {
                top_btn_right.setVisibility(View.GONE);
            }
            lastGoods = true;
            if (printPattern.equals("扫码打单")) {
                iv_print.setVisibility(View.VISIBLE);
            }
        }
        // The step forward happens after the last-goods check, so that check counts the goods
        // being left.
        mSelectPosition = mSelectPosition + 1;
        // 超出末尾时从第一个未完成的货品开始
        if (mSelectPosition >= mGoodsList.size()) {
            // Wrapping: each finished or marked goods pushes the index one past itself and the
            // first open one stops the loop. Example: [done, done, open] ends at 2; all done ends
            // at the list size.
            mSelectPosition = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                // mGoods is reassigned on every step, so after a full pass it holds the last goods
                // in the list.
                if (mGoods.getGoods_count() <= mGoods.getGoods_downcount() || (mGoods.getHasSign() == 1)) {
                    mSelectPosition = i;
                    mSelectPosition++;
                } else {
                    mSelectPosition = i;
                    break;
                }
            }
            // All done after wrapping: the last goods is saved as full unless it was marked.
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "该配货单已完成");
                //当扫描上一个拣货完成时,保存数据
                if (!(mGoods.getHasSign() == 1)) {
                    // A marked goods keeps its picked count, so lack marks are not overwritten.
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                }
                saveGoods(mGoods);
                if (!isWaveAllPicked()) {
                    initGoodsView(false, true);
                }
            } else {
                // -1 is only left when the list is empty, meaning every order was deleted.
                if (mSelectPosition >= 0) {
                    mGoods = mGoodsList.get(mSelectPosition);
                    initGoodsView(false, true);
                } else {
                    CustomToast.showToast(mContext, "该波次的订单已全部删除");
                    finish();
                }
            }
        } else {
            // Within range and all done: the position text is refreshed without speech while
            // isWaveAllPicked queues message 1.
            if (isWaveAllPicked()) {
                initGoodsView(false, false);
            } else {
                if (mSelectPosition < 0) {
                    mSelectPosition = 0;
                }
                if (mGoodsList.size() < 1) {
                    CustomToast.showToast(mContext, "该波次已没有数据");
                    finish();
                } else {
                    // 显示选中位置,商品名称
                    mGoods = mGoodsList.get(mSelectPosition);
                    // A finished or marked goods here is skipped by calling getNext again, until
                    // an open one is found.
                    if (mGoods.getGoods_count() <= mGoods.getGoods_downcount() || (mGoods.getHasSign() == 1)) {
                        getNext();
                    } else {
                        initGoodsView(false, true);
                    }
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 returns a barcode in the "barcode" extra; it goes to verify directly
        // without updating mLastBarCode or sound_type.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());//将光标移至文字末尾
            verify();
        }
    }

    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 初始化商品展示
     */
    private void initGoodsView(boolean flag, boolean nameflag) {
        // flag is passed on as setPositionName's second argument; true skips the spoken prompt.
        String name;
        // With layoutShow the text adds the previous goods' layout numbers, and the first goods
        // uses the last one. Example: previous "(3)×2,(7)×1" adds "(上:3,7)".
        if (layoutShow && mGoodsList.contains(mGoods)) {
            int index = mGoodsList.indexOf(mGoods);
            // Wraps so index 0 reads the last goods in the list.
            if (index == 0) {
                index = mGoodsList.size() - 1;
            } else {
                index = index - 1;
            }
            String layout = mGoodsList.get(index).getGoodslayout();
            String[] split = layout.split(",");
            StringBuilder layoutStr = new StringBuilder();
            for (String str : split) {
                if (str.split("×")[0].contains(")")) {
                    if (TextUtils.isEmpty(layoutStr)) {
                        layoutStr.append(str.split("×")[0].substring(1, str.lastIndexOf(")")));
                    } else {
                        layoutStr.append(",").append(str.split("×")[0].substring(1, str.lastIndexOf(")")));
                    }
                }
            }
            name = getPositionMsg(mGoods) + "(上:" + layoutStr.toString() + ")";
        } else {
            name = getPositionMsg(mGoods);
        }
        // Updates the position text and, unless flag is set, speaks the position and remaining
        // count.
        setPositionName(name, flag);
    }

    private void setNextPosition(final boolean pflag) {
        // -2 is the value modulList can leave behind; it is read as 0 here and in the thread
        // below.
        int currentSelect = (mSelectPosition == -2) ? 0 : mSelectPosition;
        if (currentSelect >= mGoodsList.size()) {
            return;
        }
        int j = 0;

        SingleGoods lastSingle = null;
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (mGoodsList.get(i).getGoods_count() > mGoodsList.get(i).getGoods_downcount() && !(mGoodsList.get(i).getHasSign() == 1)) {
                j++;
                lastSingle = mGoodsList.get(i);
            }
        }

        // Last goods is detected when none is open, or when the only open one has the current
        // goods id.
        if (j == 0 || (j == 1 && lastSingle.getGoods_id().equals(mGoods.getGoods_id()))) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            if (!pflag)
                top_btn_right.setVisibility(View.GONE);
            lastGoods = true;
        }

        // The look-ahead speech only runs while more goods remain.
        if (!lastGoods)
            speakNum();
        // With one goods there is nothing to look ahead to; a finished or marked goods queues
        // message 1 after one second.
        if (mGoodsList.size() == 1) {
            // 只有一个商品的时候，还剩商品的数量小于等于零时
            if (mGoodsList.get(0).getGoods_count() <= mGoodsList.get(0).getGoods_downcount() || (mGoodsList.get(0).getHasSign() == 1)) {
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }
            return;
        }
        // A worker thread walks forward from the current index with wraparound. It posts message
        // 99 with the first open index, and the loop ends on that index.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = mSelectPosition;
                if (mSelectPosition == -2) {
                    i = 0;
                }
                do {
                    // When this is the last goods and pflag is false the index is not advanced, so
                    // the loop tests the current row again.
                    if (lastGoods && !pflag) {

                    } else if (i < mGoodsList.size() - 1) {
                        i++;
                    } else {
                        i = 0;
                    }
                    if (isWaveAllPicked()) {
                        return;
                    }
                    // The list is read from this thread while the main thread may change it; only
                    // the found index goes back, via the handler.
                    if (mGoodsList.get(i).getGoods_count() > mGoodsList.get(i).getGoods_downcount() && !(mGoodsList.get(i).getHasSign() == 1)) {
                        Message message = new Message();
                        message.what = 99;
                        message.obj = i;
                        mHandler.sendMessage(message);
                    }
                } while ((mGoodsList.get(i).getGoods_count() <= mGoodsList.get(i).getGoods_downcount() || (mGoodsList.get(i).getHasSign() == 1)));
            }
        }).start();
    }

    /**
     * Counts, on a worker thread, how many following open goods share the current goods' layout
     * text, and posts the count as message 101. Message 102 is posted instead when the current
     * goods has more than one layout.
     */
    private void speakNum() {
        if (mGoodsList.size() <= 1) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int k = mSelectPosition;
                // The key is the bracketed part of each layout entry joined together. Example:
                // "(3)×1" gives "(3)".
                String[] goodslayout = mGoodsList.get(mSelectPosition).getGoodslayout().split(",");
                StringBuilder loactionRank0 = new StringBuilder();
                for (String aGoodslayout : goodslayout) {
                    if (aGoodslayout.contains(")")) {
                        loactionRank0.append(aGoodslayout.substring(0, aGoodslayout.lastIndexOf(")") + 1));
                    }
                }
                int cout = 0;
                do {
                    k++;
                    if (k >= mGoodsList.size())
                        k = 0;
                    if (k == mSelectPosition) {
                        break;
                    }
                    if ((mGoodsList.get(k).getGoods_downcount() < mGoodsList.get(k).getGoods_count()) && !((mGoodsList.get(k).getHasSign() == 1))) {
                        String[] goodslayout1 = mGoodsList.get(k).getGoodslayout().split(",");

                        // A goods spread over several layouts stops the count at once.
                        if (mGoods.getGoodslayout().split(",").length > 1) {
                            Message message = new Message();
                            message.what = 102;
                            mHandler.sendMessage(message);
                            return;
                        } else {
                            StringBuilder loactionRank01 = new StringBuilder();
                            for (String aGoodslayout1 : goodslayout1) {
                                loactionRank01.append(aGoodslayout1.substring(0,
                                        aGoodslayout1.lastIndexOf(")") + 1));
                            }

                            // Each following open goods with the same key adds one; the first
                            // different key stops the walk. Example: current "(3)", next "(3)×2"
                            // counts 1, then "(4)×1" stops.
                            if (loactionRank0.toString().equals(loactionRank01.toString())) {
                                cout++;
                                if (mSelectPosition == 0
                                        && cout == mGoodsList.size() - 1) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                } while ((k != mSelectPosition - 1));
                // 终止循环，判断循环的次数，通知主线程进行说明
                Message message = new Message();
                message.what = 101;
                message.obj = cout;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);

        // The next-goods button appears only when there is more than one goods.
        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }
        top_title.setText("波次分单汇总");
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back arrow fakes a back key press so onKeyDown's checks and prompts apply to
                // it as well.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        // The button has three roles: after completion it uploads, delivers or closes; while
        // waiting for the upload it confirms completion; otherwise it moves to the next goods.
        top_btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After completion, a pending precise upload comes first, then the automatic
                // delivery prompt, then closing.
                if (isFinshed) {
                    if (preciseFlag && !upNumFlag) {
                        newUpPickNum();
                    } else if (wave_auto_post && tradeNoList.size() > 0) {
                        //显示是否自动上传
                        showWavePostDialog();
                    } else {
                        finish();
                    }
                } else if (finishWaitUpdateStatus) { // 处于拣货完成状态，等待调后台接口上传
                    // While waiting for the upload, the current goods must be full or marked
                    // before anything is sent.
                    if (!(mGoods.getGoods_count() == mGoods.getGoods_downcount() || (mGoods.getHasSign() == 1))) {
                        CustomToast.showToast(mContext, "当前货品没有配货完成或者标记");
                        speak(2);
                        return;
                    }
                    if (preciseFlag && !TextUtils.isEmpty(getTradeId()) && !getTradeId().equals("")) {
                        newUpPickNum();
                    } else {
                        UpdateWiveStatus(waveid, "2");
                    }
                } else {
                    // During picking the button skips ahead without changing any count.
                    getNext();
                }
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Leaving is refused during batch delivery, and silently while a status update is in
            // flight.
            if (tradePosting) {
                CustomToast.showToast(mContext, "当前正在批量发货中，请勿退出！");
                speak(2);
                return true;
            }
            if (!updateFlag) {
                return true;
            }

            // After completion the checks run in order: un-uploaded quantities, un-uploaded lack
            // data, the delivery prompt, then closing. Before completion only an exit confirmation
            // is shown.
            if (isFinshed) {
                if (preciseFlag && !upNumFlag) {
                    showNoticeDialog();
                } else if (lackLayout != null && lackLayout.size() > 0 && !lackDataUpload) {
                    showLackTradeUnUploadDialog();
                } else {
                    if (wave_auto_post && tradeNoList.size() > 0) {
                        //显示是否自动上传
                        showWavePostDialog();
                    } else {
                        finish();
                    }
                }
                return true;
            } else {
                showExitDialog();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("拣货数量尚未上传，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Yes uploads the lack data; cancel drops it and goes on to the delivery prompt or closes.
     */
    private void showLackTradeUnUploadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("缺货数据尚未上传，是否上传？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                upLackTradeData();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (lackGoodsLayoutDialog != null) {
                            lackGoodsLayoutDialog.dismiss();
                        }
                        if (wave_auto_post && tradeNoList.size() > 0) {
                            //显示是否自动上传
                            showWavePostDialog();
                        } else {
                            finish();
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * @param waveid      波次id
     * @param tradeStatus 波次状态，拣货完成--2
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void UpdateWiveStatus(final String waveid, final String tradeStatus) {
        // A second call while one is in flight returns at once.
        if (updateWaveStatus) {
            return;
        }
        updateWaveStatus = true;
        // update is counted here and again on success. Example: first call makes it 1 and a
        // failure retries; the retry makes it 2 and a second failure stops, re-enabling the back
        // key.
        update = update + 1;
        updateFlag = false;

        // The dialog is made once and cannot be cancelled by the user while the request runs.
        if (updateDialog == null) {
            updateDialog = DialogUtil.showProgressDialog(mContext, "波次状态更新中...", true);
        }
        if (!isDestroyed() && updateDialog != null && !updateDialog.isShowing()) {
            updateDialog.show();
        }
        if (updateDialog != null) {
            updateDialog.setCancelable(false);
        }
        HashMap<String, String> map = HttpUtil.getBasicMap(
                WaveSingleByPositionActivity.this);
        map.put("method", "wdgj.com.updata.wavestatus");
        map.put("id", waveid);
        map.put("trade_status", tradeStatus);

        RequestParams p = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), p, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!WaveSingleByPositionActivity.this.isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }
                updateWaveStatus = false;
                int retcode = response.optInt("error_code");

                if (retcode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 77, updateDialog);
                } else if (retcode == 0) {
                    updateFlag = true;
                    speak(0);
                    // Success deletes the local rows of this picking number, so a later open
                    // starts from server data.
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ",
                            picking_no);
                    update = update + 1;

                    // 拣货完成时刷新状态
                    if (finishWaitUpdateStatus) {
                        finishData();
                    }
                    if (preciseFlag) {
                        top_btn_right.setText("完成");
                        upNumFlag = true;
                    }
                    // With picking_next off: lack goods show their dialog, else auto finish goes
                    // to delivery or closes; the later print check is skipped.
                    if (!picking_next) {
                        if (lackLayout.size() > 0) {
                            showLackGoodsLayout();
                        }
                        // 不是下一个的情况，完成时直接退出
                        else if (wave_auto_finish) {
                            if (wave_auto_post && tradeNoList.size() > 0) {
                                //显示是否自动上传
                                showWavePostDialog();
                            } else {
                                finish();
                            }
                        }
                        return;
                    }
                    // With print-after-sorting in the automatic pattern, this branch does nothing
                    // further.
                    if (printOportunity.equals("分拣完成后打印")
                            && printPattern.equals("按时机自动打单")) {
                    } else {
                        if (lackLayout.size() > 0) {
                            showLackGoodsLayout();
                        }
                        // 不是下一个的情况，完成时直接退出
                        else if (wave_auto_finish) {
                            if (wave_auto_post && tradeNoList.size() > 0) {
                                //显示是否自动上传
                                showWavePostDialog();
                            } else {
                                finish();
                            }
                        }
                    }
                } else {
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                    speak(2);
                    // A response error retries once through message 77 after one second; after
                    // that the user is told to change the status on the server.
                    if (update < 2) {
                        mHandler.sendEmptyMessageDelayed(77, 1000);
                    } else {
                        updateFlag = true;
                        CustomToast.showToast(mContext,
                                "网络错误，请至云端改变该波次状态");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                super.onFailure(statusCode, headers, responseString, e);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }
                updateWaveStatus = false;
                if (update < 2) {
                    mHandler.sendEmptyMessageDelayed(77, 1000);
                } else {
                    updateFlag = true;
                    CustomToast.showToast(mContext, "网络错误，请至云端改变该波次状态");
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.cancel();
                }
                updateWaveStatus = false;
                if (update < 2) {
                    mHandler.sendEmptyMessageDelayed(77, 1000);
                } else {
                    updateFlag = true;
                    CustomToast.showToast(mContext, "网络错误，请至云端改变该波次状态");
                }
                speak(2);
            }
        });
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前波次正在拣货中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showSignDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确定剔除缺货货品订单？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleOrder();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The dialog is built once; its two items are handled by this activity's onClick.
     */
    private void showSignTypeDialogs() {
        if (signTypeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_signtype, null);
            TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signTypeDialog.cancel();
                }
            });
            view.findViewById(R.id.ll_sign_goods).setOnClickListener(this);
            view.findViewById(R.id.ll_delete_goods).setOnClickListener(this);
            builder.setView(view);
            signTypeDialog = builder.create();
        }
        signTypeDialog.show();
    }

    /**
     * Built once; a scan or the connect button closes it and fetches printer settings for the
     * scanned code.
     */
    private void showPrintDialogs() {
        if (printDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            final ScanEditText et_carbarcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
            TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
            TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
            tv_wave_code.setText("扫码打单");
            et_carbarcode.setHint("扫描打印条码");
            tv_sure.setText("连接");

            tv_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printDialog.cancel();
                }
            });
            // Nothing happens when waveid is empty; an empty barcode shows a toast.
            tv_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String barcode = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(waveid)) {
                        if (TextUtils.isEmpty(barcode)) {
                            CustomToast.showToast(mContext, "条码不能为空");
                            return;
                        }
                        printDialog.cancel();
                        et_carbarcode.setText("");
                        getPrinterInfo(barcode);
                    }
                }
            });
            et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String barcode = et_carbarcode.getText().toString();
                    if (!TextUtils.isEmpty(barcode)) {
                        printDialog.cancel();
                        et_carbarcode.setText("");
                        getPrinterInfo(barcode);
                    }
                    return false;
                }
            });
            builder.setView(view);
            printDialog = builder.create();
        }
        printDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getPrinterInfo(String barcode) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
                "获取打印信息中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.print.configure");
        map.put("barcode", barcode);

        RequestParams p = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), p, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int retCode = response.optInt("error_code");

                if (retCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (retCode == 0) {
                    String datalist = response.optString("printlist");
                    if (!TextUtils.isEmpty(datalist)) {
                        List<PcInfo> pcInfoList = JSON.parseArray(datalist, PcInfo.class);
                        if (pcInfoList != null && pcInfoList.size() > 0) {
                            speak(0);
                            // 获取数据，然后选择集合最后一条连接配置中的信息
                            PcInfo pcInfo = pcInfoList.get(pcInfoList.size() - 1);

                            // The last printer entry returned is used; the port must be numeric or
                            // Integer.valueOf throws.
                            ip = pcInfo.getSrvip();
                            port = Integer.valueOf(pcInfo.getSrvport());
                            // SocketClient不为空并且已连接
                            if (Util.socketClient != null && Util.socketClient.isConnected()) {
                                // 长连接的ip和当前ip不同的情况
                                String newip = pcInfo.getSrvip();

                                // Connected to another IP: the socket is dropped and connectNewIp
                                // set, so the print override sends the print check again after
                                // reconnecting.
                                if (!newip.equals(Util.socketClient.getRemoteIP())) {
                                    connectNewIp = true;
                                    Util.connectFlag = false;
                                    Util.socketClient.disconnect();
                                } else {
                                    // 新ip和长连接ip相同，走原来的打印逻辑
                                    ip = null;
                                    // Same IP: ip is cleared above so printing goes through the
                                    // existing connection.
                                    VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
                                }
                            } else {
                                // 打印单据
                                VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
                            }
                        }
                    }
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                    speak(errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String orderNo, String searchType,
                                      final int orderNum, final int type) {
        // One print check at a time; the flag is cleared in every response path.
        if (printing) {
            return;
        }
        printing = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
                "获取打印信息中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.wellen.isprint");
        map.put("SearchType", searchType);
        map.put("tradeno", orderNo);
        RequestParams p = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), p, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                int retCode = response.optInt("error_code");
                printing = false;
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (retCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (retCode == 1) {
                    String datalist = response.optString("datalist");
                    String errorinfo = response.optString("error_info");
                    // The check returned code 1: printing goes ahead without a password when
                    // error_info equals orderNum as text ("1" with 1, "2" with 2); otherwise the
                    // password dialog opens.
                    if ((errorinfo.equals("1") && orderNum == 1)
                            || (errorinfo.equals("2") && orderNum == 2)) {
                        if (printOportunity.equals("分拣完成后打印")
                                && printPattern.equals("按时机自动打单")) {
                            WaveSinglePickingActivity.waveFlag = true;
                        }
                        // An empty ip prints through the default connection; a set ip sends the
                        // explicit address and port.
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(orderNo, type, orderNum);
                        } else {
                            Util.getInstance().print(orderNo, type, ip, port, orderNum);
                        }
                    } else {
                        showMyDialog(datalist, orderNo, type, ip, port, orderNum);
                    }
                } else if (retCode == -1) {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                } else {
                    // Codes other than -2, 1 and -1 print directly.
                    if (printOportunity.equals("分拣完成后打印")
                            && printPattern.equals("按时机自动打单")) {
                        WaveSinglePickingActivity.waveFlag = true;
                    }
                    if (TextUtils.isEmpty(ip)) {
                        Util.getInstance().print(orderNo, type, orderNum);
                    } else {
                        Util.getInstance().print(orderNo, type, ip, port, orderNum);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                speak(2);
                printing = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                speak(2);
                printing = false;
            }
        });
    }

    /**
     * 重复打印密码保护
     *
     * @param datalist
     * @param orderNum
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String datalist, final String orderno, final int type, final String ip,
                              final int port, final int orderNum) {
        // Starts assuming a password is needed and clears that below when none applies.
        printInputPassword = true;
        // Entry 0 holds the password for orderNum 1 and entry 1 for orderNum 2; a non-null list
        // must have at least two entries.
        List<PrinterPasswordBean> passwords = JSON.parseArray(datalist, PrinterPasswordBean.class);// 密码集合
        // 判断拿到的密码是否都为空，并且输入框显示为出货单/退货单，是就显示否则隐藏
        // 如果全为空就不用弹出重复打印的输入框
        if (passwords == null || (TextUtils.isEmpty(passwords.get(0).getValue())
                && TextUtils.isEmpty(passwords.get(1).getValue()))
                || (orderNum == 1 && TextUtils.isEmpty(passwords.get(0).getValue()))
                || (orderNum == 2 && TextUtils.isEmpty(passwords.get(1).getValue()))) {
            printInputPassword = false;
        }
        // The dialog and its confirm listener are built again on every call, so the listener keeps
        // this call's passwords, orderno, type, ip, port and orderNum.
        if (againPrintDialog != null && againPrintDialog.isShowing()) {
            againPrintDialog.dismiss();
        }
        againPrintDialog = null;
        if (againPrintDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_print_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            et_print_barcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_wave_code.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    againPrintDialog.dismiss();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean passwordOK = false;// 判断弹出框弹出时，点确定时密码框的显示情况（判断密码是否输入正确）
                    // orderNum 3 accepts either password.
                    if (printInputPassword) {
                        if (TextUtils.isEmpty(et_print_barcode.getText()
                                .toString())) {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return;
                        }
                        String scanPassword = et_print_barcode.getText()
                                .toString();
                        if ((orderNum == 1 && scanPassword
                                .equals(passwords.get(0).getValue()))
                                || (orderNum == 2 && scanPassword
                                .equals(passwords.get(1).getValue()))
                                || (orderNum == 3 && (scanPassword
                                .equals(passwords.get(0).getValue()) || scanPassword
                                .equals(passwords.get(1).getValue())))) {
                            passwordOK = true;
                        } else {
                            CustomToast.showToast(mContext, "密码错误!");
                            et_print_barcode.setText("");
                            speak(2);
                        }
                    } else {
                        passwordOK = true;
                    }
                    // The field is cleared after every confirm, right or wrong.
                    et_print_barcode.setText("");
                    // 密码正确，打印
                    if (passwordOK) {
                        if (printOportunity.equals("分拣完成后打印")
                                && printPattern.equals("按时机自动打单")) {
                            WaveSinglePickingActivity.waveFlag = true;
                        }
                        againPrintDialog.dismiss();
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(orderno, type, orderNum);
                        } else {
                            Util.getInstance().print(orderno, type, ip, port, orderNum);
                        }
                    }
                }
            });
            builder.setView(view);
            againPrintDialog = builder.create();
        }
        // 显示密码输入框或者隐藏
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        if (!isDestroyed()) {
            againPrintDialog.show();
        }
    }

    /**
     * Sends the print check again once after getPrinterInfo dropped a connection to switch IP; the
     * flag is reset so this happens once per switch.
     */
    @Override
    protected void print() {
        if (connectNewIp) {
            connectNewIp = false;
            VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
        }
    }

    /**
     * Lack goods are shown first; delivery is offered only with auto post, trades left and the
     * print-after-sorting automatic pattern; otherwise the screen closes.
     */
    @Override
    protected void postGoods(String trade) {
        if (lackLayout.size() > 0) {
            showLackGoodsLayout();
        } else if (wave_auto_post && tradeNoList.size() > 0
                && printOportunity.equals("分拣完成后打印")
                && printPattern.equals("按时机自动打单")) {
            showWavePostDialog();
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void newUpPickNum() {
        // One quantity upload at a time; the flag is cleared in every response path.
        if (numPickUp) {
            CustomToast.showToast(mContext, "库存处理中，请勿重复提交");
            return;
        }
        numPickUp = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "上传中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.newpick.confirm");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("id", waveid);
        // Trade_ID is getTradeId's comma list, which leaves out orders with lack marks.
        map.put("Trade_ID", getTradeId());

        RequestParams p = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), p, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                numPickUp = false;

                int retCode = response.optInt("error_code");
                // Logout and failure both leave the button on upload so the user can try again.
                if (retCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                } else if (retCode == 0) {
                    speak(0);
                    upNumFlag = true;
                    top_btn_right.setText("完成");
                    top_btn_right.setVisibility(View.VISIBLE);
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);
                    // Success follows the same rest of the flow as a wave status update: local
                    // rows deleted, then the lack dialog, delivery prompt or close.
                    if (finishWaitUpdateStatus) {
                        finishData();
                    }
                    if (!picking_next) {
                        if (lackLayout.size() > 0) {
                            showLackGoodsLayout();
                        }
                        // 不是下一个的情况，完成时直接退出
                        else if (wave_auto_finish) {
                            if (wave_auto_post && tradeNoList.size() > 0) {
                                //显示是否自动上传
                                showWavePostDialog();
                            } else {
                                finish();
                            }
                        }
                        return;
                    }
                    if (printOportunity.equals("分拣完成后打印") && printPattern.equals("按时机自动打单")) {
                    } else {
                        if (lackLayout.size() > 0) {
                            showLackGoodsLayout();
                        }
                        // 不是下一个的情况，完成时直接退出
                        else if (wave_auto_finish) {
                            if (wave_auto_post && tradeNoList.size() > 0) {
                                //显示是否自动上传
                                showWavePostDialog();
                            } else {
                                finish();
                            }
                        }
                    }
                } else {
                    // A server error keeps the upload button and shows the server text.
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!WaveSingleByPositionActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showLackGoodsLayout() {
        // goods is a temporary row whose layout string feeds the grid. Example: layout 3 with lack
        // 2 and layout 5 with lack 1 gives "(3)×2,(5)×1".
        SingleGoods goods = new SingleGoods();
        lackTrades.clear();
        for (String layout : lackLayout) {
            double count = 0;
            // One lack record per layout, holding the first entry's order id, plus a goods list
            // with each entry's goods, spec and count.
            List<SignGoods> signGoodsList = lackGoodsMap.get(layout);
            if (signGoodsList != null) {
                List<LackTradeBean.GoodslistBean> goodslist = new ArrayList<>();
                for (SignGoods signGoods : signGoodsList) {
                    // Lack counts are added with Util.doubleAdd for the grid, but parsed with
                    // Integer.parseInt for the upload, so they must be whole numbers here.
                    count = Util.doubleAdd(count, Double.parseDouble(signGoods.getLackCount()));
                    goodslist.add(new LackTradeBean.GoodslistBean(signGoods.getGoodsId(),
                            signGoods.getSpecId(),
                            Integer.parseInt(signGoods.getLackCount())));
                }
                // 每个库位拿一个订单id就可以了，同一个库位多个订单id可以只拿一个id
                lackTrades.add(new LackTradeBean(signGoodsList.get(0).getOrderId(), "1",
                        "PDA波次配货缺货标记",
                        layout,
                        goodslist));
            }

            goods.setGoods_count(count);
            if (TextUtils.isEmpty(goods.getGoodslayout())) {
                goods.setGoodslayout("(" + layout + ")" + "×" + Util.removeZero("" + count));
            } else {
                goods.setGoodslayout(goods.getGoodslayout() + ",(" + layout + ")" + "×" + Util.removeZero("" + count));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.dialog_lack_goods_layout, null);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        gv_goodsLayout = (GridView) view.findViewById(R.id.gv_goods);
        tv_lack_goods = (TextView) view.findViewById(R.id.tv_lack_goods);
        btn_confirm.setText("确认并上传");
        // The adapter gets the shared totalHW list; setPickingGoods below refills that same list
        // with the counts and, once isFinshed is set, hands it to this adapter.
        lackGoodsWindowAdapter = new SingleWindowAdapter(mContext, getTotalHw(goods));
        lackGoodsWindowAdapter.setLackGoodsType(true);
        gv_goodsLayout.setAdapter(lackGoodsWindowAdapter);
        setPickingGoods(goods);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a successful upload confirm only closes the dialog, so the data is not
                // sent twice.
                if (lackDataUpload) {
                    lackGoodsLayoutDialog.dismiss();
                    return;
                }
                if (lackTrades.size() > 0) {
                    upLackTradeData();
                } else {
                    CustomToast.showToast(mContext, "不存在缺货标记货品");
                    speak(2);
                    lackGoodsLayoutDialog.dismiss();
                }
            }
        });
        lackGoodsWindowAdapter.setOnItemClick(new SingleWindowAdapter.ItemClick() {
            @Override
            public void setOnClick(int pos) {
                // Cell position 0 is layout "1", matching the labels made in getTotalHw.
                List<SignGoods> signGoodsList = lackGoodsMap.get((pos + 1) + "");
                if (signGoodsList != null) {
                    StringBuilder lackSignBuilder = new StringBuilder();
                    for (SignGoods signGoods : signGoodsList) {
                        if (TextUtils.isEmpty(lackSignBuilder.toString())) {
                            lackSignBuilder.append("缺货货品>>").append("\n").append(signGoods.getGoodsNo())
                                    .append(":").append(TextUtils.isEmpty(signGoods.getPositionName()) ? "" : signGoods.getPositionName())
                                    .append("x").append(Util.removeZero(signGoods.getLackCount()));
                        } else {
                            lackSignBuilder.append(",").append("\n").append(signGoods.getGoodsNo())
                                    .append(":").append(TextUtils.isEmpty(signGoods.getPositionName()) ? "" : signGoods.getPositionName())
                                    .append("x").append(Util.removeZero(signGoods.getLackCount()));
                        }
                    }
                    tv_lack_goods.setText(lackSignBuilder.toString());
                } else {
                    tv_lack_goods.setText("");
                }
            }
        });
        builder.setView(view);
        lackGoodsLayoutDialog = builder.create();
        if (!isDestroyed())
            lackGoodsLayoutDialog.show();
    }

    /**
     * 拣货完成时刷新状态
     */
    private void finishData() {
        isFinshed = true;
        tv_hw_change.setVisibility(View.GONE);
    }

    /**
     * 获取商品拣货完成的order id
     *
     * @return
     */
    private String getTradeId() {
        // Gathers distinct order ids across all goods, in first-seen order, then drops lack
        // orders. Example: "A:1;B:2" and "B:1;C:1" with lack [C] gives "A,B".
        List<String> allOrderId = new ArrayList<>();
        for (SingleGoods goods : mGoodsList) {
            String[] orderArr = goods.getTradeid().split(";");
            for (String s : orderArr) {
                String orderId = s.split(":")[0];
                if (!allOrderId.contains(orderId)) {
                    allOrderId.add(orderId);
                }
            }
        }
        StringBuilder orderIdBuilder = new StringBuilder();
        for (String orderid : allOrderId) {
            // Orders with any lack mark are left out of the quantity upload.
            if (lackOrderId.size() != 0 && lackOrderId.contains(orderid)) {
                continue;
            }
            if (TextUtils.isEmpty(orderIdBuilder.toString())) {
                orderIdBuilder.append(orderid);
            } else {
                orderIdBuilder.append(",").append(orderid);
            }
        }

        return orderIdBuilder.toString();
    }

    private int getGoodsLayout() {
        // 将当前商品的所有层数记录到集合中
        if (layouts.size() <= 0 ||
                !mGoods.getGoods_id().equals(layouts.get(0).getGoodsId()) || !mGoods.getSpec_id().equals(layouts.get(0).getSpeceId())) {
            // Rebuilds the cache of (layout, amount) pairs for the current goods; each entry must
            // be "(n)×amount" with an integer layout.
            layouts.clear();
            String[] layoutArr = mGoods.getGoodslayout().split(",");
            for (String str : layoutArr) {
                int layout = Integer.parseInt(str.substring(1, str.lastIndexOf(")")));
                int currlayout = 0;
                currlayout = (int) Double.parseDouble(str.substring(str.lastIndexOf("×") + 1));

                layouts.add(new GoodsLayout(layout, currlayout, mGoods.getGoods_id(), mGoods.getSpec_id()));
            }
        }
        // 判断是拣哪一层
        int runningTotal = 0;
        // Returns the layout where the running total first reaches the picked count. Example:
        // "(3)×2,(5)×1" gives layout 3 for 0 to 2 picked and layout 5 for 3.
        int goodsLayout = 0;
        for (int j = 0; j < layouts.size(); j++) {
            // A picked count above the total falls back to the first layout.
            runningTotal += layouts.get(j).getNum();
            if (mGoods.getGoods_downcount() <= runningTotal) {
                goodsLayout = layouts.get(j).getLayout();
                break;
            }
            // 都不满足时取第一层
            if (j == layouts.size() - 1) {
                goodsLayout = layouts.get(0).getLayout();
            }
        }
        return goodsLayout;
    }

    /**
     * 实体类
     */
    private class GoodsLayout {
        /**
         * Layout number of one entry of the goods' layout string.
         */
        private int layout;
        /**
         * Amount required at that layout, truncated to an int.
         */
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops delayed messages 1, 77 and 99 so they do not run on a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        // The status dialog is cancelled here; the request callbacks check isDestroyed()
        // themselves.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.cancel();
        }
    }

    /**
     * Clicks come from the two items of the sign-type dialog; each closes it and opens the mark
     * grid or the delete confirmation.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sign_goods:
                signTypeDialog.cancel();
                showSignGoodsLayout();
                break;
            case R.id.ll_delete_goods:
                signTypeDialog.cancel();
                showSignDialog();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void upLackTradeData() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.wave.traderemark");
        String operator = PreferenceUtils.getPrefString(mContext, "loginname", "");
        // The trade list is serialized with fastjson and inserted into content as raw JSON.
        String tradelistStr = JSONArray.toJSONString(lackTrades);
        StringBuilder content = new StringBuilder();
        content.append("{");
        // 字符串值经 JSON 转义后再拼接
        content.append("\"waveid\"").append(":").append(JSON.toJSONString(waveid)).append(",");
        content.append("\"operater\"").append(":").append(JSON.toJSONString(operator + "（PDA）")).append(",");
        content.append("\"tradelist\":").append(tradelistStr);
        content.append("}");
        Logger.d(content.toString());
        map.put("content", content.toString());
        RequestParams p = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), p, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int retCode = response.optInt("error_code");
                if (retCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (retCode == 0) {
                    if (!isDestroyed() && lackGoodsLayoutDialog != null && lackGoodsLayoutDialog.isShowing()) {
                        lackGoodsLayoutDialog.dismiss();
                    }
                    lackDataUpload = true;
                    CustomToast.showToast(mContext, "缺货统计上传成功！");
                    if (wave_auto_finish) {
                        if (wave_auto_post && isFinshed && tradeNoList.size() > 0) {
                            //显示是否自动上传
                            showWavePostDialog();
                        } else {
                            finish();
                        }
                    }
                } else {
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

        });
    }

    /**
     * 根据货位展示类型拼接货位信息
     */
    private String getPositionMsg(SingleGoods goods) {
        // Builds the position line. Example: name "A-01" with count 3.0 gives "A-01X 3"; type 1
        // with no remark gives an empty string.
        if (positionType == 0) {
            return goods.getPosition_name() + "X " + Util.removeZero("" + goods.getGoods_count());
        } else if (positionType == 1) {
            return TextUtils.isEmpty(goods.getPositionremark()) ? ""
                    : goods.getPositionremark() + "X " + Util.removeZero("" + goods.getGoods_count());
        } else {
            return goods.getPosition_name()
                    + (TextUtils.isEmpty(goods.getPositionremark()) ? "" : "(注:" + goods.getPositionremark() + ")")
                    + "X " + Util.removeZero("" + goods.getGoods_count());
        }
    }

    /**
     * 波次配货完成后确认是否自动发货
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showWavePostDialog() {
        // Yes starts the batch delivery; no closes the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("波次配货完成，确认将波次中订单自动发货？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                wavePost();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        Dialog alertDialog = builder.create();
        if (!isDestroyed()) {
            alertDialog.show();
        }
    }

    /**
     * 逐单发货
     */
    private void wavePost() {
        // Resets the counters and shows the progress dialog before the first request, because
        // setProgressBar draws on that dialog's bar.
        top_btn_right.setVisibility(View.GONE);
        postIndex = 0;
        postSucessNum = 0;
        showMyDialog();
        setProgressBar(0);
        // tradeBeanList must not be empty here; callers check that tradeNoList, which is kept in
        // step with it, has entries.
        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsPostConfirm(String tradeNo) {
        tradePosting = true;
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.newtrade.confirm");
        map.put("SearchType", "0");
        String operator = PreferenceUtils.getPrefString(mContext, "loginname", "");
        // The request body is built as XML from this map; fields with null values are included as
        // given.
        Map contentMap = new HashMap<>();
        contentMap.put("tradeno", tradeNo);
        contentMap.put("operater", operator);
        contentMap.put("picker", null);
        contentMap.put("packagename", null);
        contentMap.put("weight", null);
        contentMap.put("postprice", null);
        contentMap.put("isgoodsweight", "1");
        contentMap.put("isautomaticpostprice", "1");
        contentMap.put("package", null);
        map.put("content", HttpUtil.map2xml(contentMap));
        RequestParams p = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), p, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int retCode = response.optInt("error_code");
                // Each response starts the next trade's request, so trades go one at a time in
                // list order; -2 stops the chain and logs out.
                if (retCode != -2) {
                    if (retCode == 0) {
                        postSucessNum++;
                        postIndex++;
                        setProgressBar(tradeBeanList.size());
                        // All delivered closes the screen with no summary; any failure ends in
                        // showPostResult once the last trade has answered.
                        if (postSucessNum >= tradeBeanList.size()) {
                            finish();
                        } else if (postIndex >= tradeBeanList.size()) {
                            if (postProgressDialog != null && postProgressDialog.isShowing()) {
                                postProgressDialog.cancel();
                            }
                            showPostResult();
                        } else {
                            goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                        }
                    } else {
                        // A trade with a nonzero code is listed as failed and the chain goes on.
                        postFialOrderList.add(tradeBeanList.get(postIndex));
                        postIndex++;
                        if (postIndex >= tradeBeanList.size()) {
                            if (postProgressDialog != null && postProgressDialog.isShowing()) {
                                postProgressDialog.cancel();
                            }
                            showPostResult();
                        } else {
                            goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                        }
                    }
                } else {
                    tradePosting = false;
                    LoginOutUtil.logout(mContext, mHandler, 200, postProgressDialog);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Network failures are handled like error codes, but only while the screen is
                // still alive.
                if (!WaveSingleByPositionActivity.this.isDestroyed()) {
                    postFialOrderList.add(tradeBeanList.get(postIndex));
                    postIndex++;
                    if (postIndex >= tradeBeanList.size()) {
                        if (postProgressDialog != null && postProgressDialog.isShowing()) {
                            postProgressDialog.cancel();
                        }
                        showPostResult();
                    } else {
                        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!WaveSingleByPositionActivity.this.isDestroyed()) {
                    postFialOrderList.add(tradeBeanList.get(postIndex));
                    postIndex++;
                    if (postIndex >= tradeBeanList.size()) {
                        if (postProgressDialog != null && postProgressDialog.isShowing()) {
                            postProgressDialog.cancel();
                        }
                        showPostResult();
                    } else {
                        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                    }
                }
            }
        });
    }

    /**
     * 展示发货结果
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPostResult() {
        // Clearing tradePosting first lets the back key work again.
        tradePosting = false;
        if (!isDestroyed()) {
            StringBuffer failBuffer = new StringBuffer();
            if (postFialOrderList.size() > 0) {
                for (TradeBean tradeBean : postFialOrderList) {
                    String waveorderpos = tradeBean.getWaveorderpos();
                    failBuffer.append("[").append(waveorderpos).append("]");
                }
            }
            // The fail count is the trade count minus successes; failed trades are listed by their
            // stored layout positions.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示");
            builder.setMessage("成功" + postSucessNum + "单,失败"
                    + (tradeNoList.size() - postSucessNum) + "单。序号" + failBuffer.toString()
                    + "的订单状态异常或者不满足管家系统设置-出库发货的允许发货条件，发货失败。")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            if (!isDestroyed()) {
                builder.create().show();
            }
        }
    }

    private void setProgressBar(int total) {
        // Percent of successful trades, rounded. Example: 3 of 8 gives 37.5, then 38; the starting
        // call with 0 of 0 gives NaN, which rounds to 0.
        int progress = Math.round(Float.valueOf(String.valueOf(postSucessNum)).floatValue()
                / Float.valueOf(String.valueOf(total)).floatValue() * 100.0F);
        pb_progress.setProgress(progress).setProgressListener(new ProductProgressBar.ProgressListener() {
            @Override
            public void currentProgressListener(float currentProgress) {
                Log.e("devlog", "currentProgressListener: " + currentProgress);
            }
        });
    }

    /**
     * 发货进度弹框
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog() {
        // pb_progress is bound here, so this must run before setProgressBar.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_progress_bar, null);
        pb_progress = (ProductProgressBar) view.findViewById(R.id.pb_progress);
        builder.setView(view);
        postProgressDialog = builder.create();
        if (!isDestroyed()) {
            postProgressDialog.show();
        }
        // The dialog cannot be cancelled, so delivery can only end through the chain.
        postProgressDialog.setCancelable(false);
    }

    /**
     * 波次是否全部拣货完成（或已标记），完成时延时通知
     */
    private boolean isWaveAllPicked() {
        // Counts goods neither finished nor marked.
        int j = 0;
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount() && !(goods.getHasSign() == 1)) {
                j++;
            }
        }
        // Every call that finds none left queues another message 1 after one second.
        if (j < 1) {
            mHandler.sendEmptyMessageDelayed(1, 1000);
            return true;
        }
        return false;
    }

    /**
     * 记录最近拣货的货品，最多保留三个
     */
    private void setHistoryPickedGoods() {
        // Keeps at most three entries and moves the current goods to the end. Example: [A,B,C]
        // plus D gives [B,C,D]; then B gives [C,D,B].
        if (historyPickedGoods.size() > 2 && !historyPickedGoods.contains(mGoods)) {
            historyPickedGoods.remove(0);
        }
        if (historyPickedGoods.contains(mGoods)) {
            historyPickedGoods.remove(mGoods);
        }
        historyPickedGoods.add(mGoods);
        if (tv_look_history.getVisibility() == View.GONE) {
            tv_look_history.setVisibility(View.VISIBLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showHistoryPickedGoodsDialog() {
        // Built once; a tap on any row closes it.
        if (historyGoodsPickedDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_order_collecting, null);
            builder.setView(view);
            XListView lv_collecting = (XListView) view.findViewById(R.id.lv_collecting);
            view.findViewById(R.id.ll_top_column).setVisibility(View.GONE);
            historyGoodsPickedDialog = builder.create();
            lv_collecting.setAdapter(mInstockOrderAdapter);
            lv_collecting.setPullLoadEnable(false);
            lv_collecting.setPullRefreshEnable(false);
            lv_collecting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    historyGoodsPickedDialog.cancel();
                }
            });
        }
        // The list is handed to the adapter again each time, so the dialog shows the latest
        // entries.
        mInstockOrderAdapter.setList(historyPickedGoods);
        if (!isDestroyed()) {
            historyGoodsPickedDialog.show();
        }
    }
}

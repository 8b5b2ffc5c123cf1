/*
 * Runs one wave-picking session: it loads the wave's goods list from the intent or DataHolder,
 * shows one SingleGoods at a time, and advances as barcodes are scanned or counts are entered.
 * Each pick changes goods_downcount on the current item and is written back through saveGoods to
 * the LitePal rows loaded for picking_no. getNext, setNextPosition and isWaveAllPicked decide what
 * comes next; when nothing is left, message 1 on mHandler starts the end-of-wave chain of
 * printing, quantity upload or wave status update, shortage upload and optional per-trade delivery
 * confirmation. Shortage marking fills lackLayout, lackGoodsMap, lackOrderId and
 * pickedGoodsLayoutMap, which later feed getTradeId and the shortage upload. All requests go
 * through RestClient to the saved address and treat error_code -2 as a logout.
 */
package com.df.cloud;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.df.cloud.adapter.GoodsLayoutAdapter;
import com.df.cloud.adapter.GoodsLayoutWindowAdapter;
import com.df.cloud.adapter.SingleHistoryGoodsAdapter;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.bean.SignGoods;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DataHolder;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ProductProgressBar;
import com.df.cloud.view.ScanEditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.litepal.crud.DataSupport;
import android.content.ClipboardManager;
import android.view.View.OnClickListener;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.view.ScanEditText.OnScanListener;
import java.util.Collections;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;
import org.json.JSONObject;
import android.content.Intent;
import android.widget.ListView;
import com.orhanobut.logger.Logger;
import android.content.DialogInterface;
import com.bumptech.glide.Glide;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.model.Goods;
import android.text.InputType;
import com.df.cloud.bean.PrinterPasswordBean;
import android.os.Environment;
import android.util.Log;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.widget.AdapterView;
import com.df.cloud.view.xlistview.XListView;

/**
 * Implements View.OnClickListener so the two rows of the shortage-type dialog (ll_sign_goods and
 * ll_delete_goods) are handled by onClick near the end of the class.
 */
public class WaveSingleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Repeat-print password dialog; showMyDialog with arguments dismisses it and builds a new one
     * on every call, so it never carries state between print attempts.
     */
    private Dialog againPrintDialog;
    /**
     * When a scanned barcode does not match the current goods and the current goods is finished or
     * marked short, verify looks for the next unfinished goods and switches to it if the barcode
     * matches there.
     */
    private boolean auto_next;  //   auto next
    private boolean bDeliverySound;
    /**
     * Integer counter shared by the plus and minus buttons of the count dialog; it is reseeded
     * from the text field before each step, so typed values are respected.
     */
    private int count;
    private ProgressDialog countConvertDialog;
    private ScanEditText et_barcode;
    private TextView et_goods_downnum;
    private ScanEditText et_print_barcode;
    /**
     * Set by handler message 1 once every goods is picked or marked; from then on the title button
     * uploads or updates the wave status instead of moving to the next goods, and a later
     * successful upload or status update calls finishData.
     */
    private boolean finishWaitUpdateStatus;
    private ProgressDialog goodsStockDialog;
    private String goods_distribution;
    private String goods_name;
    private GridView gv_goods;
    private GridView gv_goodsLayout;
    private Dialog historyGoodsPickedDialog;
    private String ip;
    /**
     * True once the wave is closed (auto-finish in message 1 or finishData); it switches the
     * stockout button to showing the shortage grid, routes setPickingGoods to the shortage adapter
     * and changes back-key and title-button handling.
     */
    private boolean isFinshed;
    /**
     * Guard so only one printer-configuration request runs at a time; it is cleared in every
     * response path of getPrinterInfo.
     */
    private boolean isGettingIp;
    private ImageView iv_camera;
    private ImageView iv_goods_img;
    private ImageView iv_print;
    /**
     * Set after upLackTradeData succeeds; onKeyDown stops asking about un-uploaded shortage data
     * and the shortage dialog's confirm button just closes it.
     */
    private boolean lackDataUpload;
    private Dialog lackGoodsLayoutDialog;
    //缺货分布
    private SingleWindowAdapter lackGoodsWindowAdapter;
    private GoodsLayoutAdapter layoutAdapter;
    /**
     * When true, slot numbers are shown through Util.verifyNumber without brackets and the layout
     * text is enlarged from layout_size_limit.
     */
    private boolean layoutCircleShow;
    private Dialog layoutDialog;
    /**
     * When true, a matching scan on goods with a count above one opens the count dialog in
     * take-all mode, which leads to the slot list dialog instead of counting the scan.
     */
    private boolean layoutShow;
    private GoodsLayoutWindowAdapter layoutWindowAdapter;
    /**
     * Preference text whose first two characters are parsed as an integer and doubled to set the
     * layout text size, so it needs two leading digits.
     */
    private String layout_size_limit;
    /**
     * Together with limitManualInputCount this decides whether the count dialog and the
     * mark-complete button are allowed: manual entry is allowed when the limit is off, or when the
     * limit count is above -1 and the goods count exceeds it.
     */
    private boolean limitManualInput;
    private int limitManualInputCount;
    private LinearLayout ll_barcode;
    private LinearLayout ll_goods_code;
    private LinearLayout ll_goods_layout;
    private LinearLayout ll_hpcx_barcode_panel;
    private LinearLayout ll_picked;
    private LinearLayout ll_position_remark;
    private LinearLayout ll_tem_position;
    private LinearLayout ll_unit;
    private LinearLayout ll_wave_goods;
    private LinearLayout ll_wave_spec;
    /**
     * Barcode of the most recent scan after filtering and interception; verify and the auto-next
     * lookup both read it.
     */
    private String mBarcode;
    private Context mContext;
    private ProgressDialog mDialog;
    private SingleGoods mGoods;
    private SingleHistoryGoodsAdapter mInstockOrderAdapter;
    /**
     * Index of mGoods in mGoodsList; getNext may leave it at -1 or past the end for a moment while
     * it rescans, and modulList lowers it by two before calling getNext.
     */
    private int mSelectPosition;
    /**
     * Guard against submitting the quantity upload twice; cleared on every response.
     */
    private boolean numPickUp;
    private ProductProgressBar pb_progress;
    private boolean picking_next;  //   拣货完成，自动跳转
    private String picking_no;
    private String picname;
    private String picurl;
    private int port;
    private boolean positionRemarkToName; //   仓位备注是否替换仓位名称
    /**
     * Chooses the text format in getPositionMsg: 0 shows name or remark with the count, 1 shows
     * only the remark, any other value shows both.
     */
    private int positionType;
    private int postIndex;  //  推送订单时的下标
    private Dialog postProgressDialog;
    private int postSucessNum;  //   推送成功的订单数
    /**
     * When true, finishing the wave uploads picked quantities with newUpPickNum instead of only
     * changing the wave status.
     */
    private boolean preciseFlag;
    private Dialog printDialog;
    private boolean printInputPassword;
    private String printOportunity; // 打印时机
    private String printPattern; // 打印形式
    /**
     * Guard so VerifyPrintingRepeat runs one request at a time; cleared in each response path.
     */
    private boolean printing;
    private Dialog signGoodsLayoutDialog;
    private Dialog signTypeDialog;
    /**
     * When true, one matching scan completes the whole required count of the current goods instead
     * of adding one converted unit.
     */
    private boolean singleScan;
    private boolean single_layout_voice;
    private ScrollView sl_content;
    /**
     * 0 when the scan repeats the previous barcode, 1 when it differs; passed to speak so the two
     * cases can sound different.
     */
    private int sound_type;
    /**
     * Rows stored in LitePal for this picking number; saveGoods copies changes into the matching
     * rows and saves them. Left null when the query throws, which makes saveGoods a no-op.
     */
    private List<SingleGoods> sqliteGoods;
    private TextView top_btn_right;
    private boolean tradePosting;//   订单传输状态
    private TextView tv_batch;
    private TextView tv_check_pic;
    private TextView tv_goods_barcode;
    private TextView tv_goods_code;
    private TextView tv_goods_flag;
    private TextView tv_goods_layout;
    private TextView tv_goods_name;
    private TextView tv_goods_needs_num;
    private TextView tv_goods_position;
    private TextView tv_goods_positionremark;
    private TextView tv_goods_spec;
    private TextView tv_goods_tem_position;
    private TextView tv_goods_unit;
    private TextView tv_hw_change;
    private TextView tv_hw_count;
    private TextView tv_lack_goods;
    private TextView tv_look_history;
    private TextView tv_next_position;
    private TextView tv_remain_num;
    private TextView tv_same_position;
    private TextView tv_stockout;
    private TextView tv_tocount;
    private boolean unitVoice;
    private ProgressDialog updateDialog;
    /**
     * Guard so UpdateWiveStatus does not overlap itself; cleared in every response path.
     */
    private boolean updateWaveStatus;
    private boolean voice;
    private boolean wave_auto_finish;
    private boolean wave_auto_post; //  拣货结束是否推送订单
    private String waveid;
    private SingleWindowAdapter windowAdapter;
    /**
     * Every goods of the wave in picking order; it is the list all navigation indexes refer to and
     * is shrunk by modulList when orders are deleted.
     */
    private List<SingleGoods> mGoodsList = new ArrayList<>();// 总数据
    /**
     * Main barcodes of all goods, used in verify to tell a barcode that belongs to some other
     * goods in the wave from one that belongs to none.
     */
    private List<String> mBarcodes = new ArrayList<>();
    private String mLastBarCode = "";
    /**
     * Set when at most one unfinished goods remains; it hides the next-position hint and changes
     * verify's auto-next handling.
     */
    private boolean lastGoods = false;  // 最后一个货品
    /**
     * Counts status-update attempts: it rises on each call and again on success, and failures
     * retry through message 77 only while it is below 2, so one failure gets one automatic retry.
     */
    private int update = 0;
    /**
     * False while a status update is in flight; onKeyDown swallows the back key until it is true
     * again.
     */
    private boolean updateFlag = true;
    /**
     * True after quantities were uploaded or the status update succeeded in precise mode; it stops
     * the title button and back key from asking for another upload.
     */
    private boolean upNumFlag = false;
    /**
     * Makes setRemainHwNum subtract one on its first call only, so the goods on screen is not
     * counted as remaining.
     */
    private boolean firstGoods = false;
    /**
     * Trade numbers that still qualify for automatic delivery; filled with tradeBeanList by
     * getWaveTradeNoList and pruned with it when trades are marked short or deleted, so both lists
     * stay in step.
     */
    private List<String> tradeNoList = new ArrayList<>();   //   订单号列表
    private List<TradeBean> tradeBeanList = new ArrayList<>();  //  订单号及货位
    /**
     * Trades whose delivery confirmation failed; showPostResult lists their wave positions.
     */
    private List<TradeBean> postFialOrderList = new ArrayList<>();  //  推送失败的订单列表
    /**
     * Message code that makes the handler speak the string carried in msg.obj.
     */
    private final int SPEAKLAYOUTANDCOUNT = 88;
    /**
     * Runs on the main looper so background work such as speakNum can update views. Codes used
     * here: 1 wave complete, 77 retry the status update, 101 and 102 show or hide the same-slot
     * badge, 99 show a next position, 88 speak text.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 完成
                    finishWaitUpdateStatus = true;
                    CustomToast.showToast(mContext, "该配货单已完成");
                    speakPickCount("配货完成");
                    tv_stockout.setVisibility(View.GONE);
                    tv_tocount.setClickable(false);
                    et_goods_downnum.setClickable(false);
                    tv_hw_change.setVisibility(View.GONE);
                    if (wave_auto_finish) {// 自动完成
                        isFinshed = true;
                        // Wave ids "0" or empty skip the after-sorting automatic print, since the
                        // print check needs a real wave id.
                        if (!waveid.equals("0") && !waveid.equals("")) {
                            // 分拣完成后打印
                            if (printOportunity.equals("分拣完成后打印")) {
                                if (printPattern.equals("按时机自动打单")) {
                                    VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
                                }
                            }
                        }
                        // In precise mode with at least one non-shortage trade the picked
                        // quantities are uploaded; otherwise only the wave status is set to "2".
                        if (preciseFlag && !TextUtils.isEmpty(getTradeId()) && !getTradeId().equals("")) {
                            top_btn_right.setText("上传");
                            newUpPickNum();
                        } else {
                            top_btn_right.setText("完成");
                            top_btn_right.setVisibility(View.VISIBLE);
                            UpdateWiveStatus(waveid, "2");
                        }
                        // Any shortage slot turns the stockout button into the entry point for the
                        // shortage grid even after the wave finished.
                        if (lackLayout.size() > 0) {
                            tv_stockout.setText("缺货分布");
                            tv_stockout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Without auto-finish the operator closes the wave from the title button,
                        // whose label depends on whether quantities must be uploaded.
                        tv_stockout.setVisibility(View.VISIBLE);
                        tv_hw_change.setVisibility(View.GONE);
                        top_btn_right.setVisibility(View.VISIBLE);
                        if (preciseFlag) {
                            top_btn_right.setText("上传");
                        } else {
                            top_btn_right.setText("完成");
                        }
                    }
                    break;
                case 77:
                    UpdateWiveStatus(waveid, "2");
                    break;
                case 101:
                    // 相同分布
                    int finalNum = (int) msg.obj;
                    // A count of zero hides the badge; a positive count shows a red marker whose
                    // tap reports how many such goods follow.
                    if (finalNum > 0) {
                        tv_same_position.setVisibility(View.VISIBLE);
                        tv_same_position.setText("同");
                        tv_same_position.setTextColor(getResources().getColor(R.color.red_d0));
                        tv_same_position.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CustomToast.showToast(mContext, "提示：后续还存在" + finalNum + "个相同分布的货品");
                            }
                        });
                    } else {
                        tv_same_position.setVisibility(View.GONE);
                    }
                    break;
                case 102:
                    //   不是相同货位 取消显示同
                    tv_same_position.setVisibility(View.GONE);
                    break;
                case 99:
                    //   设置下一货位
                    int next = (int) msg.obj;
                    String nextPos = getPositionMsg(mGoodsList.get(next));
                    tv_next_position.setText("下一货位：" + nextPos);
                    // The hint is hidden on the last goods or when the next-position preference is
                    // off, even though its text was updated.
                    if (lastGoods || !PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true)) {
                        tv_next_position.setVisibility(View.GONE);
                    } else {
                        tv_next_position.setVisibility(View.VISIBLE);
                    }
                    break;
                case SPEAKLAYOUTANDCOUNT:
                    String speak = (String) msg.obj;
                    speak(speak);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * True when the goods-distribution preference is anything but its default text mode; then a
     * grid of numbered cells replaces the slot text.
     */
    private boolean windowFlag = false;
    /**
     * Reused by getTotalHw, which clears and refills this same list on every call, so every caller
     * that keeps the returned list holds this one object.
     */
    private List<SingleGoods> totalHW = new ArrayList<>();
    /**
     * Grid cells for the goods currently drawn by setPickingGoods; null when the goods has no
     * parseable slot.
     */
    private List<SingleGoods> singleGoods = new ArrayList<>();
    /**
     * One row per slot of the current goods for the shortage checkbox dialog; each row's hasSign
     * is toggled by taps.
     */
    private List<SingleGoods> goodsLayoutList = new ArrayList<>();
    /**
     * Slots marked short in the last dialog confirm (or while rebuilding from stored data);
     * signConfirm merges them into lackGoodsMap.
     */
    private List<SignGoods> signGoodsList = new ArrayList<>();
    /**
     * Slots left unmarked in the shortage dialog; their counts become the goods' picked count in
     * signConfirm.
     */
    private List<SignGoods> pickedEnableList = new ArrayList<>();
    /**
     * Slot ids that can still be filled for the goods being marked; "-1" is stored when none can.
     */
    private List<String> pickedEnableLayoutList = new ArrayList<>();    //  可分拣的货位集合
    /**
     * Set by getNextPosition to the index of the next unfinished, unmarked goods.
     */
    private int nextPosition = -1;  //  下一货位id
    /**
     * Quantity one scan represents, as returned by the conversion request; "1" when the server
     * answers error_code 1.
     */
    private String convertCode = "1";
    /**
     * Cache of parsed slots for getGoodsLayout, keyed by goods id, spec id and layoutsKey.
     */
    private List<GoodsLayout> layouts = new ArrayList<>();
    private String layoutsKey = "";
    /**
     * Set when getPrinterInfo disconnects from a printer at another address; print() then re-runs
     * the print check once and clears it.
     */
    private boolean connectNewIp = false;
    /**
     * Shortage slot ids in first-seen order without duplicates; its size decides whether the
     * shortage grid is offered.
     */
    private List<String> lackLayout = new ArrayList<>();    //  缺货货位
    /**
     * Trade ids with shortages; getTradeId leaves them out of the quantity upload.
     */
    private List<String> lackOrderId = new ArrayList<>();   //  缺货订单
    /**
     * Slot id to every SignGoods marked short in that slot; filled by initSignGoodsData and
     * signConfirm, read by showLackGoodsLayout.
     */
    private Map<String, List<SignGoods>> lackGoodsMap = new HashMap<>(); //  货位:[缺货货品]
    /**
     * Key is goods_id followed by unit; value is the slots that can still be filled for that
     * goods, or a single "-1" when none can.
     */
    private Map<String, List<String>> pickedGoodsLayoutMap = new HashMap<>(); //  pickedGoodsLayout（已拣货货位）
    /**
     * Rebuilt by showLackGoodsLayout and serialized as the trade list by upLackTradeData.
     */
    private List<LackTradeBean> lackTrades = new ArrayList<>();  //  缺货单号及货位
    /**
     * Every non-empty barcode accepted by verify, in scan order.
     */
    private List<String> barcodeList = new ArrayList<>();
    /**
     * Already-picked amount subtracted from the goods count before announcing it in
     * setPositionName.
     */
    private double soundPlayNeedToSub = 0.0;
    /**
     * Most recently picked goods, oldest first, capped at three by setHistoryPickedGoods.
     */
    private List<SingleGoods> historyPickedGoods = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read once here; changing a setting needs the screen to be reopened.
        setContentView(R.layout.activity_picking_by_wavesingle);
        mContext = this;
        printOportunity = PreferenceUtils.getPrefString(mContext, "business_set_print_singleopp", "分拣开始时打印");
        printPattern = PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "按时机自动打单");
        auto_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false);
        wave_auto_post = PreferenceUtils.getPrefBoolean(mContext, "wave_auto_post", false);
        // dialogFlag is declared in BaseActivity.
        dialogFlag = true;
        firstGoods = true;
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        picking_no = getIntent().getStringExtra("order_no");
        mSelectPosition = getIntent().getIntExtra("selectposition", 0);
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        picking_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_over_next", true);
        singleScan = PreferenceUtils.getPrefBoolean(mContext, "single_scan_full", false);
        voice = PreferenceUtils.getPrefBoolean(mContext, "single_picking_voice", false);
        unitVoice = PreferenceUtils.getPrefBoolean(mContext, "single_unit_voice", false);
        single_layout_voice = PreferenceUtils.getPrefBoolean(mContext, "single_layout_voice", false);
        layoutShow = PreferenceUtils.getPrefBoolean(mContext, "input_layout_show", false);
        layoutCircleShow = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false);
        wave_auto_finish = PreferenceUtils.getPrefBoolean(mContext, "wave_auto_finish", true);
        // These two limits are read from the application context rather than this activity.
        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context, "bPDAForbidInputGoodsCount_WavePicked", false);
        limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context, "PDACount", -1);
        positionType = PreferenceUtils.getPrefInt(mContext, "positiontype", 0);
        positionRemarkToName = getIntent().getBooleanExtra("positionRemarkToName", false);
        // A failed query leaves sqliteGoods null, so picks are still tracked in memory but never
        // written back.
        try {
            sqliteGoods = DataSupport.where("single_no = ? ", picking_no).find(SingleGoods.class);
        } catch (Exception e) {
            sqliteGoods = null;
        }
        // Without extras the method stops before any view is bound, so nothing in the screen is
        // wired.
        if (getIntent().getExtras() == null) {
            return;
        }
        // The parcelable extra takes priority; otherwise the list handed over through DataHolder
        // under the same key is used.
        if (getIntent().getExtras().containsKey("checkorder_no")) {
            mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        } else {
            mGoodsList = (List<SingleGoods>) DataHolder.getInstance().getData("checkorder_no");
        }
        // An empty wave stops setup here with an error sound, leaving the views unbound.
        if (mGoodsList == null || mGoodsList.size() == 0) {
            CustomToast.showToast(mContext, "波次下无订单数据，请确认波次订单是否已完成！");
            speak(2);
            return;
        }
        layout_size_limit = PreferenceUtils.getPrefString(mContext, "single_layout_size", "19号");
        waveid = getIntent().getStringExtra("waveid_tosingle");
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }
        // selectposition from the intent must be a valid index into mGoodsList.
        mGoods = mGoodsList.get(mSelectPosition);
        goods_distribution = PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述");
        if (!goods_distribution.equals("文字描述")) {
            windowFlag = true;
        }
        // initView must run after mGoods and windowFlag are set, because it builds the window
        // adapter from the current goods' grid.
        initView();
        initTitle();
        // Shortage state is rebuilt from stored goods before the first goods is shown, so marked
        // goods are skipped and their fillable slots are known.
        initSignGoodsData();
        setSingleSetting();
        // The selected goods is shown only while it still needs picking and is not marked short;
        // otherwise getNext moves on.
        if (mGoods.getGoods_count() > mGoods.getGoods_downcount() && mGoods.getHasSign() != 1) {
            initGoodsView(false, true);
        } else {
            getNext();
        }
        if (windowFlag) {
            setPickingGoods(mGoods);
        }
        setPrevious();
        // 分拣开始时打印
        if (printOportunity.equals("分拣开始时打印") && printPattern.equals("按时机自动打单")) {
            VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
        }
        // The trade list is only needed when trades are to be confirmed automatically at the end.
        if (wave_auto_post) {
            getWaveTradeNoList();
        }
    }

    /**
     * 初始缺货分布
     */
    private void initSignGoodsData() {
        // Rebuilds shortage state from the stored fields of goods with hasSign 1. Entry i of
        // signLayout ("slot×count", comma separated) pairs with entry i of signTradeId. Example:
        // signLayout "3×2,5×1" with signTradeId "T1,T2" gives SignGoods (slot 3, count 2, trade
        // T1) and (slot 5, count 1, trade T2), adds both to lackGoodsMap and lackLayout, and
        // stores the pickedLayout list under goods_id+unit.
        for (SingleGoods goods : mGoodsList) {
            if (goods.getHasSign() == 1) {
                // Cleared per goods so only this goods' entries are merged in the loop below.
                signGoodsList.clear();
                // A new list per goods is needed because the list object itself is stored in
                // pickedGoodsLayoutMap.
                pickedEnableLayoutList = new ArrayList<>();
                //   获取多张订单号数据
                lackOrderId.addAll(Arrays.asList(goods.getSignTradeId().split(",")));
                if (!TextUtils.isEmpty(goods.getPickedLayout())) {
                    pickedEnableLayoutList.addAll(Arrays.asList(goods.getPickedLayout().split(",")));
                }
                // 目前订单和缺货货位一对一。  ex:“15L-C-1-A18×0,16C-A-1-01×0”,“18C-B-2-02×24,18C-B-2-03×7”
                for (int i = 0; i < goods.getSignLayout().split(",").length; i++) {
                    String layout = goods.getSignLayout().split(",")[i];
                    //   详细缺货分布信息
                    SignGoods signGoods = new SignGoods(goods.getGoodsno(), layout.split("×")[0], Util.removeZero(layout.split("×")[1]), goods.getPosition_name(), goods.getGoods_id(), goods.getSpec_id(), goods.getSignTradeId().split(",")[i]);
                    signGoodsList.add(signGoods);
                }

                //   每个缺货货位对应的缺货信息
                for (SignGoods signGoods : signGoodsList) {
                    List<SignGoods> goodsList;
                    if (lackGoodsMap.get(signGoods.getLayout()) == null) {
                        goodsList = new ArrayList<>();
                    } else {
                        goodsList = lackGoodsMap.get(signGoods.getLayout());
                    }
                    goodsList.add(signGoods);
                    lackGoodsMap.put(signGoods.getLayout(), goodsList);
                    if (!lackLayout.contains(signGoods.getLayout())) {
                        lackLayout.add(signGoods.getLayout());
                    }
                }

                // "-1" marks a goods whose every slot is short, so no slot is shown as fillable.
                if (pickedEnableLayoutList.size() == 0) {
                    pickedEnableLayoutList.add("-1");   //   全缺货
                }
                // The goods_id+unit key must match the one used in setPickingGoods and
                // signConfirm.
                pickedGoodsLayoutMap.put(goods.getGoods_id() + goods.getUnit(), pickedEnableLayoutList);
            }
        }
    }

    //  根据设置，对页面初始化设置
    private void setSingleSetting() {
        // Rows whose preference defaults to true are visible unless turned off; goods code,
        // temporary position and stock rows default to hidden and are shown only when enabled.
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true))
            ll_wave_goods.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true))
            ll_wave_spec.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true))
            ll_barcode.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true))
            ll_unit.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true))
            ll_position_remark.setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true))
            tv_next_position.setVisibility(View.GONE);
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false))
            ll_goods_code.setVisibility(View.VISIBLE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true))
            ll_picked.setVisibility(View.GONE);
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_tem_position_is_show", false))
            ll_tem_position.setVisibility(View.VISIBLE);
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_stock", false))
            tv_hw_count.setVisibility(View.VISIBLE);
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_pic_is_show", true))
            iv_goods_img.setVisibility(View.GONE);
    }

    /**
     * Pairs entry i of tradeno with entry i of goodslayout, both comma separated, and keeps each
     * trade number once with the slot of its first occurrence. Example: tradeno "(T100)×2" and
     * goodslayout "(4)×2" give trade "T100" at position "4". Goods whose two lists differ in
     * length are skipped entirely.
     */
    private void getWaveTradeNoList() {
        for (SingleGoods goods : mGoodsList) {
            if (!TextUtils.isEmpty(goods.getTradeno())) {
                String[] trades = goods.getTradeno().split(",");
                String[] layouts = goods.getGoodslayout().split(",");
                if (layouts.length == trades.length) {
                    for (int i = 0; i < trades.length; i++) {
                        String tradePart = trades[i].split("×")[0];
                        String layoutPart = layouts[i].split("×")[0];
                        // Parts without a closing bracket after the first character are skipped;
                        // the first character and everything from the last ")" are cut off.
                        if (tradePart.lastIndexOf(")") > 0 && layoutPart.lastIndexOf(")") > 0) {   //   去掉首字符与末尾括号
                            tradePart = tradePart.substring(1, tradePart.lastIndexOf(")"));
                            String position = layoutPart.substring(1, layoutPart.lastIndexOf(")"));
                            if (!tradeNoList.contains(tradePart)) {
                                tradeNoList.add(tradePart);
                                tradeBeanList.add(new TradeBean(tradePart, position));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取总货位数
     *
     * @return 货位数
     */
    private List<SingleGoods> getTotalHw(SingleGoods goods) {
        // Builds the window grid: rows from sortNum times the business_set_window_num columns
        // (default 4), cells labelled "1" upward with count 0. Example: highest slot 10 with 4
        // columns gives 3 rows and cells "1" to "12". Returns null when sortNum finds no parseable
        // slot.
        totalHW.clear();
        if (sortNum(goods) == -1)
            return null;
        // A non-numeric window-number preference makes Integer.valueOf throw here.
        int num = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        for (int i = 1; i < ((sortNum(goods) * num) + 1); i++) {
            totalHW.add(new SingleGoods("" + i, 0.0));
        }
        return totalHW;
    }

    /**
     * One parsed slot entry of the current goods: slot number, count in that slot, and the goods
     * and spec ids that getGoodsLayout checks before reusing the cache.
     */
    private class GoodsLayout {
        private int layout;    //  货位id
        private int num;    //  分拣数量
        private String goodsId; //  货品id
        private String speceId; //  规格id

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

	/**
	 * Returns how many grid rows are needed: the highest slot number divided by the window count,
	 * rounded up. Example: "(3)×1,(10)×2" with 4 windows gives 10/4 = 2.5, so 3. Any entry whose
	 * bracket content is not an integer, or an empty layout, gives -1.
	 */
	private int sortNum(SingleGoods sg) {
		String goodslayout = sg.getGoodslayout();
		List<Integer> layout_list = new ArrayList<>();
		boolean flag = false;
		if (!TextUtils.isEmpty(goodslayout)) {
			for (String s : goodslayout.split(",")) {
				try {
					// Each entry must start with "(" and have its number before the last ")".
					layout_list.add(Integer.valueOf(s.substring(1, s.lastIndexOf(")"))));
				} catch (Exception e) {
					flag = true;
					break;
				}
			}
		}
		if (flag || layout_list.size() == 0) {
			return -1;
		}
		Collections.sort(layout_list);
		double hw_num = Double.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
		double sort_num = Double.valueOf(layout_list.get(layout_list.size() - 1)) / hw_num;
		int i = (int) sort_num;
		// Rounds up only when there is a fraction; 8/4 stays 2.
		if (sort_num > i) {
			i += 1;
		}
		return i;
	}

	/**
	 * Writes one goods' slot counts into the grid cells. Picked quantity is handed out to slots in
	 * entry order. Example: goods_downcount 3 with "(2)×2,(5)×4" gives cell 2 picked 2 of 2 and
	 * cell 5 picked 1 of 4. The shortage adapter is refreshed when the wave is finished, otherwise
	 * the main window adapter.
	 */
	private void setPickingGoods(SingleGoods sg) {
		String goodslayout = sg.getGoodslayout();
		singleGoods = getTotalHw(sg);
		if (singleGoods == null) {
			return;
		}
		if (!TextUtils.isEmpty(goodslayout)) {
			String[] hwStr = goodslayout.split(",");
			Double havPickedCount = 0.00;
			for (int i = 0; i < hwStr.length; i++) {
				String hwsub = hwStr[i];
				int index = -1;
				for (int k = 0; k < singleGoods.size(); k++) {
					if (hwsub.split("×").length > 1 && hwsub.contains(")")) {
						// A slot matches a cell when the text between "(" and the last ")" equals
						// the cell label, so slot "07" would not match cell "7".
						if (singleGoods.get(k).getGoodslayout().equals(hwsub.split("×")[0].substring(1, hwsub.lastIndexOf(")")))) {
							index = k;
							break;
						}
					}
				}
				if (index > -1) {
					SingleGoods item = singleGoods.get(index);
					item.setGoods_count(Double.valueOf(hwsub.split("×")[1]));
					// Remaining picked quantity not yet assigned to earlier slots.
					Double pickingCount = (sg.getGoods_downcount() - havPickedCount);
					if (Double.valueOf(hwsub.split("×")[1]) <= pickingCount) {
						item.setGoods_downcount(Double.valueOf(hwsub.split("×")[1]));
					} else {
						item.setGoods_downcount(pickingCount);
					}
					havPickedCount += item.getGoods_downcount();
					singleGoods.set(index, item);
				}
			}
		}
		// setPickingGoods fills the shortage grid only when isFinshed is true; otherwise it
		// updates the main window grid.
		if (isFinshed && lackGoodsWindowAdapter != null) {
			lackGoodsWindowAdapter.setList(singleGoods);
			Util.setGridViewHeightBasedOnChildren(gv_goodsLayout);
		} else if (windowAdapter != null) {
			// A goods marked short shows its fillable slots through setPickedGoodsLayout and
			// returns before the cell list is replaced.
			if (mGoods.getHasSign() == 1) {
				List<String> pickedLayout = pickedGoodsLayoutMap.get(mGoods.getGoods_id() + mGoods.getUnit());
				if (pickedLayout != null && pickedLayout.size() > 0) {
					windowAdapter.setPickedGoodsLayout(pickedLayout);
					windowAdapter.notifyDataSetChanged();
					return;
				}
			}
			// Clearing the picked-slot list keeps a previous goods' shortage highlight from
			// showing on this one.
			windowAdapter.setPickedGoodsLayout(null);
			windowAdapter.setList(singleGoods);
			Util.setGridViewHeightBasedOnChildren(gv_goods);
		}
	}

	/**
	 * The first argument is the text shown as the current position; when the second is true all
	 * speech is skipped.
	 */
	private void setPositionName(String is_from_cancel, boolean is_touch_clean) {
		tv_goods_position.setText("当前货位:" + is_from_cancel);
		if (!is_touch_clean) {

			// Here the full goods count is announced instead of what remains.
			if (auto_next && singleScan && mGoods.getGoods_downcount() == mGoods.getGoods_count() && !picking_next) {
				soundPlayNeedToSub = 0;
			} else {
				// Normally what remains is announced. Example: goods_count 5, goods_downcount 2
				// gives "3", followed by the unit (or a default unit word when it is empty) if
				// unit speech is on.
				soundPlayNeedToSub = mGoods.getGoods_downcount();
			}
			String position = positionRemarkToName ? mGoods.getPositionremark() : mGoods.getPosition_name();
			// The position is spoken only when delivery speech is on and a position (or remark,
			// when it replaces the name) exists.
			if (TextUtils.isEmpty(position) || !bDeliverySound) {
				if (voice) {
					speakPickCount(Util.removeZero("" + (mGoods.getGoods_count() - soundPlayNeedToSub)) + (unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : ""));
				}
			} else {
				if (voice) {
					speakPickCount(position + "共" + Util.removeZero("" + (mGoods.getGoods_count() - soundPlayNeedToSub)) + (unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : ""));
				} else {
					speakPickCount(position);
				}
			}

		}
	}
	/**
	 * Binds every view and wires the listeners; the window grid and its adapter are created only
	 * in window mode.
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
		// The manual count dialog opens only when manual entry is not limited, or the goods count
		// is above a limit that is set.
		et_goods_downnum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount)) {
					showDialog(false);
				}

			}
		});
		ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
		ll_goods_layout.setVisibility(View.VISIBLE);
		tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout);
		tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
		tv_stockout = (TextView) findViewById(R.id.tv_stockout);
		tv_tocount = (TextView) findViewById(R.id.tv_tocount);
		tv_tocount.setVisibility(View.VISIBLE);
		tv_next_position = (TextView) findViewById(R.id.tv_next_position);
		gv_goods = (GridView) findViewById(R.id.gv_goods);
		// Grid columns come from the same window-number preference that sortNum and getTotalHw
		// divide by, so cell numbers line up with rows.
		gv_goods.setNumColumns(Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4")));
		iv_print = (ImageView) findViewById(R.id.iv_print);
		tv_goods_code = (TextView) findViewById(R.id.tv_goods_code);
		tv_same_position = (TextView) findViewById(R.id.tv_same_position);
		tv_hw_change = (TextView) findViewById(R.id.tv_hw_change);
		tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark);
		tv_remain_num = (TextView) findViewById(R.id.tv_remain_num);
		tv_goods_tem_position = (TextView) findViewById(R.id.tv_goods_tem_position);
		tv_batch = (TextView) findViewById(R.id.tv_batch);
		tv_look_history = (TextView) findViewById(R.id.tv_look_history);
		tv_goods_flag = (TextView) findViewById(R.id.tv_goods_flag);
		tv_hw_count = (TextView) findViewById(R.id.tv_hw_count);
		iv_goods_img = (ImageView) findViewById(R.id.iv_goods_img);
		ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
		ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
		ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
		ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
		ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);
		ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);
		ll_picked = (LinearLayout) findViewById(R.id.ll_picked);
		ll_tem_position = (LinearLayout) findViewById(R.id.ll_tem_position);
		sl_content = (ScrollView) findViewById(R.id.sl_content);
		// The adapter shares the historyPickedGoods list that setHistoryPickedGoods updates.
		mInstockOrderAdapter = new SingleHistoryGoodsAdapter(mContext, historyPickedGoods);
		// 是否是窗口拣货
		if (windowFlag) {
			ll_goods_layout.setVisibility(View.GONE);
			findViewById(R.id.ll_window).setVisibility(View.VISIBLE);
			windowAdapter = new SingleWindowAdapter(mContext, getTotalHw(mGoods));
			gv_goods.setAdapter(windowAdapter);
		}

		// 扫描动作监听器
		et_barcode.setOnScanListener(new OnScanListener() {

			@Override
			public boolean onScan() {

				String barcode = Util.getFiltrationBarcode(et_barcode.getText().toString());
				mBarcode = Util.barcodeIntercept(barcode);
				if (TextUtils.isEmpty(mBarcode)) {
					et_barcode.setText("");
					speak(2);
					return false;
				}
				// 只要扫描就播放声音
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
				// Returning false in both paths; verify already cleared the field.
				return false;
			}
		});
		// The camera icon re-checks the field text, skipping Util.getFiltrationBarcode, then runs
		// the same matching.
		iv_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String barcode = et_barcode.getText().toString();
				mBarcode = Util.barcodeIntercept(barcode);
				if (TextUtils.isEmpty(mBarcode)) {
					et_barcode.setText("");
					speak(2);
					return;
				}
				// 只要扫描就播放声音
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
		// 完成
		tv_tocount.setOnClickListener(new OnClickListener() {

			// Marks the current goods fully picked; guarded against a navigation index outside the
			// list.
			@Override
			public void onClick(View v) {
				if (mSelectPosition < 0 || mSelectPosition >= mGoodsList.size()) {
					return;
				}
				mGoods.setGoods_downcount(mGoods.getGoods_count());
				saveGoods(mGoods);
				setHistoryPickedGoods();
				speak(0);
				if (picking_next) {
					getNext();
				} else {
					tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
					et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
					if (windowFlag) {
						setPickingGoods(mGoods);
					}
					// On the last goods the list still contains unfinished goods elsewhere, so
					// getNext is called to reach them.
					if (lastGoods && !isWaveAllPicked()) {
						getNext();
					}
				}
			}
		});
		//缺货按钮监听
		tv_stockout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After the wave is finished the button shows the shortage grid instead of
				// starting a new shortage mark.
				if (isFinshed) {
					showLackGoodsLayout();
					return;
				}
				String limit_count = PreferenceUtils.getPrefString(mContext, "mark_limit_count", "");
				// An empty or non-positive limit goes straight to the shortage-type dialog;
				// otherwise the position stock is checked first.
				if (TextUtils.isEmpty(limit_count) || NumberUtil.parseDouble(limit_count) <= 0) {
					showSignTypeDialogs();
				} else {
					getGoodsPositionStock(limit_count);
				}
			}
		});
		iv_print.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrintDialogs();
			}
		});

		tv_goods_barcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the displayed barcode to the system clipboard.
				ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(tv_goods_barcode.getText().toString());
				CustomToast.showToast(mContext, "复制成功");
			}
		});

		tv_look_history.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryPickedGoodsDialog();
			}
		});
		iv_goods_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getGoodspic();
			}
		});
	}

	/**
	 * Copies the picking fields of sg into each stored row with the same goods id, spec id and
	 * unit (both empty counts as equal) and saves it; rows are matched by value, not by object.
	 */
	private void saveGoods(SingleGoods sg) {
		// 保存状态
		if (sqliteGoods != null) {
			for (SingleGoods table : sqliteGoods) {
				// Several stored rows matching all three keys are all overwritten with the same
				// values.
				if (table.getGoods_id().equals(sg.getGoods_id()) // 货品ID
						&& table.getSpec_id().equals(sg.getSpec_id()) // 规格ID
						&& ((TextUtils.isEmpty(table.getUnit()) && TextUtils.isEmpty(sg.getUnit())) || (!TextUtils.isEmpty(table.getUnit()) && table.getUnit().equals(sg.getUnit())))) {
					table.setGoods_downcount(sg.getGoods_downcount());
					table.setGoodslayout(sg.getGoodslayout());
					table.setTradeid(sg.getTradeid());
					table.setHasSign(sg.getHasSign());
					table.setPickedLayout(sg.getPickedLayout());
					table.setSignLayout(sg.getSignLayout());
					table.setEnablePickingLayout(sg.getEnablePickingLayout());
					table.setSignTradeId(sg.getSignTradeId());
					table.setGoods_count(sg.getGoods_count());
					table.setTradeno(sg.getTradeno());
					table.save();
				}
			}
		}
	}

	private void deleOrder() {
		// tradeid holds "tradeId:count" pairs separated by ";".
		String[] trades = mGoods.getTradeid().split(";");
		List<String> deleTradeId = new ArrayList<>();
		double goods_downcount = mGoods.getGoods_downcount(); // 已拣数量。
		// Trades are walked in order and the picked quantity covers them one by one; a trade it
		// cannot fully cover is deleted. Example: "A:2;B:3;C:1" with 3 picked keeps A (2 left 1),
		// deletes B (3 > 1), keeps C (1 uses the last 1).
		if (trades.length > 1) {
			// 多个订单时，已拣数量不足以覆盖的订单加入删除列表
			for (int i = 0; i < trades.length; i++) {
				double count = Double.parseDouble(trades[i].split(":")[1]);
				if (count > goods_downcount) {
					deleTradeId.add(trades[i].split(":")[0]);
				} else {
					// 减去已经拣了的货品的数量
					goods_downcount -= Double.parseDouble(trades[i].split(":")[1]);
				}
			}
		} else {
			// A goods belonging to one trade always deletes that trade.
			deleTradeId.add(trades[0].split(":")[0]);
		}
		deleOrderRequst(deleTradeId, mGoods.getGoods_id(), mGoods.getSpec_id());
	}

    /**
     * 展示所以货位的复选dialog
     */
    private void showSignGoodsLayout() {
        // Builds one checkbox row per slot of the current goods; row j pairs with entry j of
        // tradeid (";" separated) and of tradeno ("," separated), so all three lists must share
        // the same order and length.
        goodsLayoutList.clear();
        signGoodsList.clear();
        pickedEnableLayoutList = new ArrayList<String>();
        pickedEnableList.clear();
        String[] goodslayouts = mGoods.getGoodslayout().split(",");
        for (String goodslayout : goodslayouts) {
            // Slot id is the text between the first character and the last ")"; the count is after
            // "×".
            String layout = goodslayout.split("×")[0].substring(1,
                    goodslayout.lastIndexOf(")"));
            String num = goodslayout.split("×")[1];
            goodsLayoutList.add(new SingleGoods(layout, Double
                    .parseDouble(num)));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View gvView = getLayoutInflater().inflate(
                R.layout.dialog_lack_goods_layout, null);
        final Button btn_confirm = (Button) gvView
                .findViewById(R.id.btn_confirm);
        final GridView gv_goods = (GridView) gvView.findViewById(R.id.gv_goods);
        TextView tv_lack_goods= (TextView) gvView
                .findViewById(R.id.tv_lack_goods);
        tv_lack_goods.setVisibility(View.GONE);
        layoutWindowAdapter = new GoodsLayoutWindowAdapter(mContext,
                goodsLayoutList);
        gv_goods.setAdapter(layoutWindowAdapter);
        layoutWindowAdapter.notifyDataSetChanged();
        Util.setGridViewHeightBasedOnChildren(gv_goods);

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On confirm, marked rows become shortage entries and unmarked rows become
                // fillable slots of this goods.
                String[] tradeids = mGoods.getTradeid().split(";");
                String[] tradenos = mGoods.getTradeno().split(",");

                for (int j = 0; j < goodsLayoutList.size(); j++) {

                    SingleGoods singleGoods = goodsLayoutList.get(j);
                    if (singleGoods.getHasSign() == 1) {

                        signGoodsList.add(new SignGoods(mGoods.getGoodsno(),
                                singleGoods.getGoodslayout(), Util.removeZero(""
                                + singleGoods.getGoods_count()), mGoods
                                .getPosition_name(), mGoods.getGoods_id(), mGoods
                                .getSpec_id(),tradeids[j].split(":")[0]));

                        // A trade id is added to lackOrderId once, so getTradeId leaves it out of
                        // the upload.
                        if (!lackOrderId.contains(tradeids[j].split(":")[0])){
                            lackOrderId.add(tradeids[j].split(":")[0]);
                        }

                        // signLayout and signTradeId grow in step so initSignGoodsData can pair
                        // them by index after a restart.
                        if (TextUtils.isEmpty(mGoods.getSignLayout())) {
                            mGoods.setSignLayout(singleGoods.getGoodslayout()
                                    + "×"
                                    + Util.removeZero("" + singleGoods.getGoods_count()));

                            mGoods.setSignTradeId(tradeids[j].split(":")[0]);
                        } else {
                            mGoods.setSignLayout(mGoods.getSignLayout() + ","
                                    + singleGoods.getGoodslayout() + "×"
                                    + Util.removeZero("" +singleGoods.getGoods_count()));
                            mGoods.setSignTradeId(mGoods.getSignTradeId()+","+tradeids[j].split(":")[0]);
                        }

                        // A trade with a shortage is removed from the delivery lists so wavePost
                        // does not confirm it.
                        String orderPart=tradenos[j].split("×")[0];
                        if (orderPart.lastIndexOf(")") > 0) {
                            String orderNo = orderPart.substring(
                                    1, orderPart.lastIndexOf(")"));
                            if (tradeNoList.contains(orderNo)){
                                tradeNoList.remove(orderNo);
                                TradeBean tradebean=null;
                                for (TradeBean bean:tradeBeanList){
                                    if (bean.getTradeno().equalsIgnoreCase(orderNo)){
                                        tradebean=bean;
                                        break;
                                    }
                                }

                                if (tradebean!=null) {
                                    tradeBeanList.remove(tradebean);
                                }
                            }
                        }

                    } else {
                        pickedEnableLayoutList.add(singleGoods
                                .getGoodslayout());
                        pickedEnableList
                                .add(new SignGoods(mGoods.getGoodsno(),
                                        singleGoods.getGoodslayout(), Util.removeZero(""
                                                + singleGoods.getGoods_count()),
                                        mGoods.getPosition_name(), mGoods
                                        .getGoods_id(), mGoods.getSpec_id(),tradeids[j].split(":")[0]));
                        if (TextUtils.isEmpty(mGoods.getPickedLayout())) {
                            mGoods.setPickedLayout(singleGoods.getGoodslayout());
                        } else {
                            mGoods.setPickedLayout(mGoods.getPickedLayout()
                                    + ","
                                    + singleGoods.getGoodslayout());
                        }
                    }
                }

                // Recorded in history even when nothing is marked.
                setHistoryPickedGoods();

                // With no marked rows signConfirm is skipped, so the goods keeps its counts and
                // hasSign.
                if (signGoodsList.size() > 0) {
                    signConfirm();
                }
                signGoodsLayoutDialog.cancel();

            }
        });

        layoutWindowAdapter.setOnItemClick(new GoodsLayoutWindowAdapter.ItemClick() {

            @Override
            public void setOnClick(int position) {
                // Tapping a row flips hasSign between 0 and 1; any other starting value becomes 0.
                int hasSign = -1;
                if (goodsLayoutList.get(position).getHasSign() == 0) {
                    hasSign = 1;
                } else {
                    hasSign = 0;
                }
                goodsLayoutList.get(position).setHasSign(hasSign);
                layoutWindowAdapter.notifyDataSetChanged();
            }
        });

        builder.setView(gvView);
        signGoodsLayoutDialog = builder.create();
        signGoodsLayoutDialog.show();

    }

    /**
     * 标记缺货商品之后
     */
    private void signConfirm() {

        // 缺货提醒
        speak(0);

        // Merges the slots just marked into the shared shortage maps, sets hasSign 1, and makes
        // the picked count the sum of the unmarked slots. Example: "(1)×2,(4)×3" with slot 4
        // marked gives goods_downcount 2 and fillable slots ["1"].
        SignGoods signgoods;
        String layout;
        List<SignGoods> list;
        for (int i = 0; i < signGoodsList.size(); i++) {
            signgoods = signGoodsList.get(i);
            layout = signgoods.getLayout();
            if (lackGoodsMap.get(layout) == null) {
                list = new ArrayList<SignGoods>();
            } else {
                list = lackGoodsMap.get(layout);
            }
            list.add(signgoods);
            lackGoodsMap.put(layout, list);
            if (!lackLayout.contains(layout)) {
                lackLayout.add(layout);
            }
        }

        // hasSign 1 makes navigation, verify and the remaining counters treat this goods as done.
        mGoods.setHasSign(1);

        double downcount = 0;
        for (SignGoods goods : pickedEnableList) {
            downcount = Util.doubleAdd(downcount, NumberUtil.parseDouble(goods.getLackCount()));
        }

        mGoods.setGoods_downcount(downcount);

        // 有缺货最后可配位置为"-1"
        if(pickedEnableLayoutList.size()==0){
            pickedEnableLayoutList.add("-1");
        }

        pickedGoodsLayoutMap.put(mGoods.getGoods_id()+mGoods.getUnit(),
                pickedEnableLayoutList);

        // 标记后可配的位置
        // 直接进行本次最后一个
        if (picking_next) {
            saveGoods(mGoods);
            getNext();
        } else {
            if (!windowFlag) {
                StringBuilder layouts = new StringBuilder();
                String lackCount;
                for (SignGoods goods : pickedEnableList) {
                    // A count of exactly 1 is left off. Example: fillable slots 2×1 and 7×3 give
                    // "(2),(7)×3" with brackets.
                    if (Double.parseDouble(goods.getLackCount()) == 1) {
                        lackCount = "";
                    } else {
                        lackCount = "×" + Util.removeZero(goods.getLackCount());
                    }

                    if (TextUtils.isEmpty(layouts.toString())) {
                        layouts.append(
                                layoutCircleShow ? "" : "(").append(
                                layoutCircleShow ? Util.verifyNumber(goods
                                        .getLayout()) : goods.getLayout())
                                .append(
                                        layoutCircleShow ? "" : ")").append(
                                lackCount);
                    } else {
                        layouts.append(",").append(
                                layoutCircleShow ? "" : "(").append(
                                layoutCircleShow ? Util.verifyNumber(goods
                                        .getLayout()) : goods.getLayout())
                                .append(
                                        layoutCircleShow ? "" : ")").append(
                                lackCount);
                    }
                }

                tv_goods_layout.setText(layouts.toString());
                tv_goods_layout.setTextColor(getResources().getColor(
                        R.color.yellow));

                // Stored so initGoodsView can show the fillable slots in yellow when the goods is
                // shown again.
                mGoods.setEnablePickingLayout(layouts.toString());

                // No fillable slot: the full layout is shown in red.
                if (layouts.toString().equals("")) {
                    tv_goods_layout.setText(mGoods.getGoodslayout());
                    tv_goods_layout.setTextColor(getResources().getColor(
                            R.color.red));
                }
            } else {
                windowAdapter.setPickedGoodsLayout(pickedEnableLayoutList);
                windowAdapter.notifyDataSetChanged();
            }

            saveGoods(mGoods);
            // Called for its side effect: when nothing is left it posts message 1 to finish the
            // wave.
            isWaveAllPicked();
        }
    }

    /**
     * 删除订单
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void deleOrderRequst(final List<String> deleOrders,String goodsid,String specid) {
        // Joins the trade ids with commas and asks the server to delete them from the wave for
        // this goods and spec; only error_code 0 continues to modulList.
        String tradeno = "";
        for (String delOrder : deleOrders) {
            if (TextUtils.isEmpty(tradeno)) {
                tradeno = delOrder;
            } else {
                tradeno += "," + delOrder;
            }
        }

        mDialog = DialogUtil.showProgressDialog(mContext, "订单删除中", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(this);
        basicMap.put("method", "wdgj.com.delete.wavesorder");
        basicMap.put("id", waveid);
        basicMap.put("tradeno", tradeno);
        basicMap.put("OperationType", "0");
        basicMap.put("Goods_ID",goodsid);
        basicMap.put("Spec_ID", specid);
        basicMap.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));

        RequestParams mapToRequestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(this, "address", ""), mapToRequestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (!isDestroyed() && mDialog != null && mDialog.isShowing())
                            mDialog.cancel();
                        int error_code = response.optInt("error_code");
                        // -2 ends the session through LoginOutUtil.
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mDialog);
                        } else {
                            if (error_code == 0) {
                                CustomToast.showToast(mContext, "删除成功");

                                modulList(deleOrders);

                            } else {
                                String error_info = response
                                        .optString("error_info");
                                CustomToast.showToast(mContext, error_info);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        if (!isDestroyed() && mDialog != null && mDialog.isShowing())
                            mDialog.cancel();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (!isDestroyed() && mDialog != null && mDialog.isShowing())
                            mDialog.cancel();
                    }

                });
    }

    // 订单删除之后刷新显示
    private void modulList(List<String> tradeno) {

        // Removes deleted trades from every goods of the wave. A goods of only that trade is
        // dropped from mGoodsList (goods_downcount -1 is saved first); otherwise the trade's count
        // is subtracted and its entry removed from tradeid, goodslayout and tradeno at the same
        // index.
        List<SingleGoods> deleteGoodsList = new ArrayList<SingleGoods>();

        for (String tradeid : tradeno) {

            for (int j = 0; j < mGoodsList.size(); j++) {

                SingleGoods singleGoods = mGoodsList.get(j);

                // goods_downcount -1 marks goods already dropped, so a later trade id in the same
                // call skips them.
                if (singleGoods.getGoods_downcount() > -1
                        && !TextUtils.isEmpty(singleGoods.getTradeno())
                        && !TextUtils.isEmpty(singleGoods.getTradeid())
                        && !TextUtils.isEmpty(singleGoods.getGoodslayout())) {

                    List<String> gradeids = new ArrayList<String>(Arrays
                            .asList(singleGoods.getTradeid().split(";")));
                    String[] tradenos = singleGoods.getTradeno().split(",");
                    List<String> gradelayouts = new ArrayList<String>(Arrays
                            .asList(singleGoods.getGoodslayout().split(",")));

                    // 判断该商品是否是删除的订单上的

                    int index = -1;

                    for (int i = 0; i < gradeids.size(); i++) {

                        String gradeid = gradeids.get(i);
                        if (gradeid.split(":")[0].equals(tradeid)) {
                            index = i;
                            break;
                        }
                    }

                    // 不是该订单上的商品，处理下一个商品
                    if (index == -1) {
                        continue;
                    } else {
                        // The trade's order number is removed from the delivery lists so it is not
                        // confirmed later.
                        String orderPart=tradenos[index].split("×")[0];
                        if (orderPart.lastIndexOf(")") > 0) {
                            String orderNo = orderPart.substring(
                                    1, orderPart.lastIndexOf(")"));

                            if (tradeNoList.contains(orderNo)){
                                tradeNoList.remove(orderNo);

                                TradeBean tradebean=null;
                                for (TradeBean bean:tradeBeanList){
                                    if (bean.getTradeno().equalsIgnoreCase(orderNo)){
                                        tradebean=bean;
                                        break;
                                    }
                                }

                                if (tradebean!=null) {
                                    tradeBeanList.remove(tradebean);
                                }
                            }
                        }
                    }

                    // 如果只有一个订单，那么就可以直接删除该商品
                    if (gradeids.size() <= 1) {
                        deleteGoodsList.add(singleGoods);
                        singleGoods.setGoods_downcount(-1);
                        saveGoods(singleGoods);
                        continue;
                    }

                    // 找出订单所对应的位置,减去订单在该位置的配货数量
                    if (gradeids.get(index).split(":").length > 1) {
                        // Example: goods_count 5 with "A:2;B:3" and B deleted leaves count 2,
                        // tradeid "A:2", and only the first layout and trade number entries.
                        singleGoods.setGoods_count(singleGoods.getGoods_count()
                                - Double.parseDouble(gradeids.get(index).split(
                                ":")[1]));

                        // 删除订单id
                        gradeids.remove(index);
                        gradelayouts.remove(index);

                        String tradeids = null;

                        for (String grade : gradeids) {
                            if (TextUtils.isEmpty(tradeids)) {
                                tradeids = grade;
                            } else {
                                tradeids += ";" + grade;
                            }
                        }

                        String gradeinfos = null;

                        for (String grade : gradelayouts) {
                            if (TextUtils.isEmpty(gradeinfos)) {
                                gradeinfos = grade;
                            } else {
                                gradeinfos += "," + grade;
                            }
                        }

                        singleGoods.setTradeid(tradeids);
                        singleGoods.setGoodslayout(gradeinfos);

                        String tradenoinfos = null;
                        for (int k = 0; k < tradenos.length; k++) {
                            if (k == index) {
                                continue;
                            }
                            if (TextUtils.isEmpty(tradenoinfos)) {
                                tradenoinfos = tradenos[k];
                            } else {
                                tradenoinfos += "," + tradenos[k];
                            }
                        }
                        singleGoods.setTradeno(tradenoinfos);
                        mGoodsList.set(j, singleGoods);

                        saveGoods(singleGoods);
                    }
                }
            }
        }

        if (deleteGoodsList.size() > 0) {
            mGoodsList.removeAll(deleteGoodsList);
        }

        // getNext adds one, so it resumes one index before the old position and skips any finished
        // goods from there.
        mSelectPosition -= 2;
        getNext();
    }

    /**
     * 输入数量对话框
     */
    private void showDialog(final boolean isGetAll) {

        // Count dialog. With isGetAll the field starts at the full goods count and an equal entry
        // opens the slot list; otherwise the entered count becomes the picked count. Entries above
        // the goods count are rejected.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        //下面这个可以让dialog获得焦点,否则无法弹出软键盘
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        final Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);

        String str = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);

        if (isGetAll)
            str = Util.removeZero(mGoods.getGoods_count() + "");

        et_count.setText(str);

        if (TextUtils.isEmpty(str) || "0".equals(str)) {
            count = 0;
        } else {
            // The counter keeps only the integer part, so "2.5" starts it at 2.
            count = (int) Double.parseDouble(str);
        }

        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) NumberUtil.parseDouble(typed);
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
                    count = (int) NumberUtil.parseDouble(typed);
                }
                // Minus stops at 1; zero can still be typed directly.
                if (count <= 1) {
                    return;
                }

                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String str = et_count.getText().toString().trim();

                if (TextUtils.isEmpty(str) || !Util.isNumeric(str)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }

                double count = Double.parseDouble(str);

                double count_has = mGoods.getGoods_count();

                //配货数量填写不能大于待配货量，如果一样视为直接点标记已配货
                if (count > count_has) {
                    CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                    return;
                }

                // Entering exactly the goods count is treated as picking everything.
                if (count == count_has) {

                    if (isGetAll) {
                        String[] goodslayout = mGoods.getGoodslayout().split(",");
                        List<String> gradelayouts = new ArrayList<String>();
                        if (goodslayout.length > 0) {
                            StringBuffer buffer = new StringBuffer();
                            for (String layout : goodslayout) {
                                if (layout.contains("×")) {
                                    if (layout.split("×").length > 1) {
                                        // Each slot becomes "slot号，count unit"; all are joined for
                                        // speech and listed in the slot dialog.
                                        String string = layout.split("×")[0].substring(1, layout.lastIndexOf(")"))
                                                + "号，"
                                                + layout.split("×")[1]
                                                + (TextUtils.isEmpty(mGoods.getUnit()) ? "" : mGoods.getUnit());
                                        gradelayouts.add(string);
                                        if (TextUtils.isEmpty(buffer.toString()))
                                            buffer.append(string);
                                        else {
                                            buffer.append("，");
                                            buffer.append(string);
                                        }
                                    }
                                }
                            }
                            speak(buffer.toString());
                        }
                        showGoodsLayoutDialog(gradelayouts);
                        Util.hideInput(mContext, et_count);
                        dlg.cancel();
                        return;
                    } else {

                        mGoods.setGoods_downcount(mGoods.getGoods_count());
                        saveGoods(mGoods);

                        setHistoryPickedGoods();

                        if (picking_next) {
                            getNext();
                        } else {
                            et_goods_downnum.setText(Util.removeZero(""+count));
                            tv_goods_needs_num
                                    .setText(Util.removeZero(mGoods.getGoods_count() - count + ""));
                            // Without auto-advance the next-position hint is refreshed for the
                            // completed goods.
                            setNextPosition(false);
                        }

                    }

                } else {
                    // A partial count replaces the picked count rather than adding to it.
                    et_goods_downnum.setText(Util.removeZero(""+count));
                    tv_goods_needs_num
                            .setText(Util.removeZero(mGoods.getGoods_count() - count + ""));
                    mGoods.setGoods_downcount(count);
                    saveGoods(mGoods);
                    setHistoryPickedGoods();

                }
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        et_count.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Enter or the keyboard's done, go or search action works like the OK button.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    btn_ok.performClick();
                }

                return false;
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }


    /**
     * Built once and reused; each call swaps the adapter's list. Confirming marks the goods fully
     * picked and moves on when auto-advance is on.
     */
    private void showGoodsLayoutDialog(List<String> orderCodeList) { //位置选择弹框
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


    /**
     * Shows a fetched picture with mode 1 and the current goods name.
     */
    protected void showPicDialog(String picurl) {
        super.showPicDialog(picurl, goods_name, 1);
    }

    /**
     * A known picture URL is shown at once with mode 2; otherwise the picture is requested by
     * picname and, on error_code 0, error_info is used as the URL to show.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // picflag is "2" only for one specific saved login name, otherwise "1".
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
                if (!WaveSingleActivity.this.isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    speak(0);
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

    /**
     * Matches the scanned barcode against the current goods and records the pick. A goods with
     * isbaseunit "0" matches only its auxiliary barcodes; any other matches its main barcode
     * (through Util.getSubCode, ignoring case) or an auxiliary one. A match completes the goods in
     * single-scan mode, otherwise adds the server's conversion factor; a miss may switch to the
     * next goods when auto_next is on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");

        int cGoods = 0;//标记所有已拣货数量小于所需数量的货品
        // The loop variable shadows the mGoods field only inside this count.
        for (SingleGoods mGoods : mGoodsList) {
            if (mGoods.getGoods_count() > mGoods.getGoods_downcount() && mGoods.getHasSign() != 1) {
                cGoods++;
            }
        }
        // Nothing left to pick: the scan is ignored with a notice.
        if (cGoods < 1) {
            CustomToast.showToast(mContext, "该配货单已完成");
            return;
        }

        boolean isContains = false;

        if (!TextUtils.isEmpty(mBarcode)) {
            barcodeList.add(mBarcode);

            // A null auxiliary barcode list is replaced by "" so the split below works.
            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }
            List goodsBarcodes = Arrays.asList(mGoods.getFzbarcode().split(","));//辅助条码组

            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {//非基本单位，扫描到辅助条码才拣
                if (goodsBarcodes.contains(mBarcode)) {
                    // A completed goods rejects another matching scan instead of overcounting.
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        this.clear();
                        speak(2);
                        CustomToast.showToast(mContext, "该货品已拣货！");
                        return;
                    }
                    isContains = true;
                }
            } else {//基本单位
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

                // Slot-choice mode hands off to the count dialog without counting this scan.
                if (layoutShow && mGoods.getGoods_count() > 1) { //位置选择
                    this.clear();
                    showDialog(true);
                    return;
                }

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

                // The progress dialog is created once and reused for later scans.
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
                            if (error_code == 1) {
                                convertCode = "1";
                            }
                            double convert;
                            // Non-base-unit goods count one per scan whatever the server returns.
                            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {//非基本单位
                                convert = 1;
                            } else {
                                convert = Double.parseDouble(convertCode);
                            }
                            // Example: count 6, picked 2, factor 4 gives 0 and completes the
                            // goods; factor 5 gives -1 and is rejected as too many.
                            double downLast = mGoods.getGoods_count() - mGoods.getGoods_downcount() - convert;//完成拣货后剩余拣货数量
                            if (downLast == 0) {//恰好完成拣货
                                speak(sound_type);
                                mGoods.setGoods_downcount((mGoods.getGoods_count()));  //设置已配货数量
                                saveGoods(mGoods);

                                setHistoryPickedGoods();

                                // The slot is announced only when each scan counts one unit.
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
                    // An unrelated barcode is an error on the last goods, or while the current
                    // goods still needs picking.
                    if (lastGoods || !(mGoods.getGoods_downcount() == mGoods.getGoods_count() || mGoods.getHasSign() == 1)) {
                        this.clear();
                        speak(2);
                    } else {
                        // Finds the next unfinished, unmarked goods, wrapping to the start of the
                        // list.
                        getNextPosition(mSelectPosition + 1);
                        SingleGoods mGoodsNext = mGoodsList.get(nextPosition);
                        if (mGoodsNext.getFzbarcode() == null) {
                            mGoodsNext.setFzbarcode("");
                        }
                        List goodsBarcodesNext = Arrays.asList(mGoodsNext.getFzbarcode().split(","));//辅助条码组
                        // The next goods is matched by main or auxiliary barcode, but here without
                        // the base-unit rule.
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

                                // Outside single-scan mode the switched-to goods gets one unit,
                                // without the conversion request.
                                final double down = mGoods.getGoods_downcount() + 1;

                                mGoods.setGoods_downcount(down);  //设置已配货数量
                                setHistoryPickedGoods();
                                saveGoods(mGoods);

                                if (single_layout_voice && mGoods.getGoods_downcount() != 0) {
                                    speak(getGoodsLayout() + "号位"); //拣货成功提示位置信息
                                }

                                // Moves on only when this one unit already completes the goods and
                                // auto-advance is on.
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
                    // Tells apart a barcode of some other goods in the wave from one not in the
                    // wave.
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
     * Recursively searches from position, wrapping to 0, for the first goods still short of its
     * count and not marked, and stores it in nextPosition. Example: four goods, start 4 wraps to
     * 0. Returns without searching when isWaveAllPicked (which posts message 1) finds nothing
     * left.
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

    /**
     * The previous-position button is shown; initTitle hides it again when the wave has only one
     * goods.
     */
    private void setPrevious() {
        tv_hw_change.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back one goods, wrapping from the first to the last, without skipping finished goods,
     * and redraws it.
     */
    private void getPrevious() {  //获取上一个货品
        mSelectPosition--;
        if (top_btn_right.getVisibility() == View.GONE && mGoodsList.size() > 1) {  //当前不是第一个
            top_btn_right.setVisibility(View.VISIBLE);
        }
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

    /**
     * Moves to the next unfinished, unmarked goods. The remaining count decides whether this is
     * the last goods; past the end, the list is rescanned from the start; if every goods is done
     * the wave-complete path runs.
     */
    private void getNext() {  //获取下一个货品

        int cGoods = 0;//标记所有已拣货数量小于所需数量的货品

        for (SingleGoods mGoods : mGoodsList) {
            if (!(mGoods.getGoods_count() <= mGoods.getGoods_downcount()) && mGoods.getHasSign() != 1) {
                cGoods++;
            }
        }

        // One or fewer remaining means the current goods is the last; the next-goods button is
        // hidden unless quantities must still be uploaded.
        if (cGoods <= 1) {  //当前是最后一个货品
            CustomToast.showToast(mContext, "已经是最后一个货品");
            if (!preciseFlag) {
                top_btn_right.setVisibility(View.GONE);
            }
            lastGoods = true;
            // In scan-to-print mode the print icon appears on the last goods.
            if (printPattern.equals("扫码打单")) {
                iv_print.setVisibility(View.VISIBLE);
            }
        }

        mSelectPosition++;
        if (mSelectPosition >= mGoodsList.size()) {  //从头查找未拣完的货品
            mSelectPosition = -1;
            // Ends at the index of the first unfinished goods, or at the list size when all are
            // done. Example: goods 0 and 1 done, 2 open: 0 then 1 then 2, stops at 2.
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
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "该配货单已完成");
                // The last examined goods is marked fully picked unless it is marked short.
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
                // An empty list leaves the index at -1, meaning every order was deleted, so the
                // screen closes.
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
            // A finished or marked goods is skipped by calling getNext again.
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
            // Request code 1001 returns a barcode in the "barcode" extra, which is verified like a
            // scan.
            if (requestCode == 1001) {
                mBarcode = data.getStringExtra("barcode");
                et_barcode.setText(mBarcode);
                et_barcode.setSelection(et_barcode.length());
                this.verify();
            }
        }
    }

    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Redraws every field for mGoods. isTemporary is passed on to setPositionName as its
     * speech-skipping flag and to setNextPosition; isSetNextPosition decides whether the
     * next-position hint and same-slot badge are refreshed.
     */
    private void initGoodsView(boolean isTemporary, boolean isSetNextPosition) {

        // In slot-choice mode the previous goods' slot numbers are appended as a hint; the first
        // goods refers back to the last one.
        if (layoutShow && mGoodsList.contains(mGoods)) {
            int index = mGoodsList.indexOf(mGoods);
            int beUpIndex;
            if (index == 0) {
                beUpIndex = mGoodsList.size() - 1;
            } else {
                beUpIndex = index - 1;
            }
            SingleGoods goods = mGoodsList.get(beUpIndex);
            String[] layout = goods.getGoodslayout().split(",");
            StringBuilder builder = new StringBuilder();
            for (String s : layout) {
                // Entries without ")" before "×" add nothing to the hint.
                if (s.split("×")[0].contains(")"))
                    if (TextUtils.isEmpty(builder)) {
                        builder.append(s.split("×")[0].substring(1, s.lastIndexOf(")")));
                    } else {
                        builder.append(",").append(s.split("×")[0].substring(1, s.lastIndexOf(")")));
                    }
            }
            String positionMsg = getPositionMsg(mGoods);
            StringBuilder builder1 = new StringBuilder(positionMsg);
            setPositionName(builder1.append("(上:").append(builder.toString()).append(")").toString(), isTemporary);
        } else
            setPositionName(getPositionMsg(mGoods), isTemporary);
        tv_goods_name.setText(mGoods.getGoods_name());//名字
        tv_goods_spec.setText(mGoods.getSpec_name());//规格
        tv_goods_barcode.setText(mGoods.getBarcode());//条码
        tv_goods_unit.setText(mGoods.getUnit());
        // 设置需配要捡数量
        tv_goods_needs_num.setText(Util.removeZero(mGoods.getGoods_count() - mGoods.getGoods_downcount() + "" + ""));
        // 设置已拣数量
        et_goods_downnum.setText(Util.removeZero(mGoods.getGoods_downcount() + ""));
        // 商品备注
        tv_goods_positionremark.setText(TextUtils.isEmpty(mGoods.getPositionremark()) ? "" : mGoods.getPositionremark());
        // 设置已分配格口
        StringBuilder builder = new StringBuilder();
        // Builds the slot label: Util.verifyNumber of each slot number, followed by "×count"
        // unless the count text is exactly "1". Example: "(3)×1,(8)×2" gives the result for 3,
        // then "," and the result for 8 with "×2".
        String[] layoutArray = mGoods.getGoodslayout().split(",");
        for (String s : layoutArray) {
            if (TextUtils.isEmpty(s))
                continue;
            if (TextUtils.isEmpty(builder.toString())) {
                if (s.contains(")") && s.contains("×")) {
                    if (s.substring(s.lastIndexOf("×") + 1, s.length()).equals("1")) {//当为1时去除
                        String substring = s.substring(0, s.lastIndexOf("×"));
                        builder.append(Util.verifyNumber(substring.substring(1, substring.lastIndexOf(")"))));
                    } else {
                        String substring = s.substring(0, s.lastIndexOf("×"));
                        builder.append(Util.verifyNumber(substring.substring(1, substring.lastIndexOf(")")))).append(s.substring(s.lastIndexOf("×")));
                    }
                }
            } else {
                if (s.contains(")") && s.contains("×")) {
                    if (s.substring(s.lastIndexOf("×") + 1, s.length()).equals("1")) {
                        String substring = s.substring(0, s.lastIndexOf("×"));
                        builder.append(",").append(Util.verifyNumber(substring.substring(1, substring.lastIndexOf(")"))));
                    } else {
                        String substring = s.substring(0, s.lastIndexOf("×"));
                        builder.append(",").append(Util.verifyNumber(substring.substring(1, substring.lastIndexOf(")")))).append(s.substring(s.lastIndexOf("×")));
                    }
                }
            }
        }
        String layout = builder.toString();
        if (layoutCircleShow) {
            tv_goods_layout.setText(TextUtils.isEmpty(layout) ? mGoods.getGoodslayout() : layout);
            // Text size is the first two characters of the size preference times two; the default
            // "19号" gives 38.
            tv_goods_layout.setTextSize(Integer.parseInt(layout_size_limit.substring(0, 2)) * 2);
        } else {
            tv_goods_layout.setText(mGoods.getGoodslayout());
        }
        // Marked goods show their fillable slots in yellow, or the full layout in red when none
        // are fillable; other goods use blue.
        if (mGoods.getHasSign()==1) {//已配齐
            if (!TextUtils.isEmpty(mGoods.getEnablePickingLayout())) {
                layout = mGoods.getEnablePickingLayout();//获取已配齐格口号
                tv_goods_layout.setText(layout);//已配齐格口显示
                tv_goods_layout.setTextColor(getResources().getColor(R.color.yellow));
            } else
                tv_goods_layout.setTextColor(getResources().getColor(R.color.red));
        } else
            tv_goods_layout.setTextColor(getResources().getColor(R.color.blue));
        tv_goods_code.setText(mGoods.getGoodsno());
        // 商品预览图
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        picurl = mGoods.getPicurl();
        // The picture link shows only when picture data exists and the image view itself is
        // hidden.
        if (TextUtils.isEmpty(mGoods.getPicname()) && TextUtils.isEmpty(mGoods.getPicurl()))
            tv_check_pic.setVisibility(View.GONE);
        else if (iv_goods_img.getVisibility() == View.GONE)
            tv_check_pic.setVisibility(View.VISIBLE);
        if (!isFinishing()) {

            // Glide is skipped once the activity is finishing.
            Glide.with(this).load(picurl).error(R.drawable.icon_default_image).placeholder(R.drawable.icon_default_image).into(iv_goods_img);
        }
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
        if (mGoods.getHasSign() == 1) {
            tv_stockout.setVisibility(View.GONE);
        } else {
            tv_stockout.setVisibility(View.VISIBLE);
        }
        if (isSetNextPosition) {
            setNextPosition(isTemporary);
        }
        // The remaining-slot counter is shown only for two specific saved login names.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user1") || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user2")) {
            setRemainHwNum();
        }
        tv_goods_tem_position.setText(TextUtils.isEmpty(mGoods.getTemp_position()) ? "" : mGoods.getTemp_position());
        //临时区
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_tem_position_is_show", false)) {
            if (TextUtils.isEmpty(mGoods.getTemp_position())) {
                ll_tem_position.setVisibility(View.GONE);
            } else
                ll_tem_position.setVisibility(View.VISIBLE);
        }
        //批次显示与隐藏
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false) && !TextUtils.isEmpty(mGoods.getBatchinfo())) {
            tv_batch.setVisibility(View.VISIBLE);
            tv_batch.setText("批次：" + mGoods.getBatchinfo());
        } else {
            tv_batch.setVisibility(View.GONE);
        }
        //商品标记的显示与隐藏
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false) && !TextUtils.isEmpty(mGoods.getGoods_flag())) {
            tv_goods_flag.setVisibility(View.VISIBLE);
            tv_goods_flag.setText("货品标记：" + mGoods.getGoods_flag());
        } else {
            tv_goods_flag.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(mGoods.getPosition_name())) {
            tv_hw_count.setText("分仓库存：" + Util.removeZero(mGoods.getStock() + ""));
        } else {
            tv_hw_count.setText("分仓库存：" + Util.removeZero(mGoods.getStock() + "") + "(货位库存：" + Util.removeZero(mGoods.getPosition_stock() + "") + ")");//添加货位库存显示
        }
        // Same rule as the count dialog: the complete button is hidden when manual entry is
        // limited and the goods count is not above a set limit.
        tv_tocount.setVisibility(limitManualInput && (limitManualInputCount <= -1 || !(mGoods.getGoods_count() > limitManualInputCount)) ? View.GONE : View.VISIBLE);
    }

    /**
     * Counts unfinished, unmarked goods; the first call excludes the goods on screen. A negative
     * result hides the counter.
     */
    private void setRemainHwNum() {
        int re_num = 0;
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount() && goods.getHasSign() != 1) {
                re_num++;
            }
        }
        if (firstGoods) {
            re_num--;
            firstGoods = false;
        }
        if (re_num >= 0) {
            tv_remain_num.setVisibility(View.VISIBLE);
            tv_remain_num.setText("剩余货位：" + re_num);
        } else {
            tv_remain_num.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the last-goods state, the same-slot badge and the next-position hint for mGoods;
     * any exception is swallowed and leaves the screen as it was.
     */
    private void setNextPosition(boolean isTemporary) {
        try {
            int index = mGoodsList.indexOf(mGoods);
            if (index >= mGoodsList.size()) {
                return;
            }
            // When nothing is left, isWaveAllPicked has already posted message 1.
            if (isWaveAllPicked()) {
                return;
            }
            // 统计未配齐的商品数量，并记录最后一个
            SingleGoods lastUnpicked = null;
            int unpickedCount = 0;
            for (int j = 0; j < mGoodsList.size(); j++) {
                if (mGoodsList.get(j).getGoods_count() > mGoodsList.get(j).getGoods_downcount()
                        && mGoodsList.get(j).getHasSign() != 1) {
                    unpickedCount++;
                    lastUnpicked = mGoodsList.get(j);
                }
            }
            // Last goods when none remain, or when exactly one remains and it has the current
            // goods' id.
            if (unpickedCount == 0 || unpickedCount == 1 && lastUnpicked.getGoods_id().equals(mGoods.getGoods_id())) {
                CustomToast.showToast(mContext, "已经是最后一个货品");
                top_btn_right.setVisibility(View.GONE);
                lastGoods = true;
            }
            if (!lastGoods) {
                speakNum();
            }
            // A one-goods wave never shows a next position and finishes one second after that
            // goods is done.
            if (mGoodsList.size() == 1) {
                tv_next_position.setVisibility(View.GONE);
                if (mGoodsList.get(0).getGoods_count() <= mGoodsList.get(0).getGoods_downcount()
                        || mGoodsList.get(0).getHasSign() == 1) {
                    mHandler.sendEmptyMessageDelayed(1, 1000L);
                }
                return;
            }
            if (!lastGoods) {
                // 从当前位置之后循环查找未拣完的商品
                List<SingleGoods> nextList = new ArrayList<SingleGoods>();
                // Candidates come after the current index first, then wrap from the start, so the
                // hint shows the nearest following unfinished goods.
                if (index < mGoodsList.size() - 1) {
                    for (int j = index + 1; j < mGoodsList.size(); j++) {
                        SingleGoods goods = mGoodsList.get(j);
                        if (goods.getGoods_downcount() < goods.getGoods_count() && goods.getHasSign() != 1) {
                            nextList.add(goods);
                        }
                    }
                }
                for (int j = 0; j < index; j++) {
                    SingleGoods goods = mGoodsList.get(j);
                    if (goods.getGoods_downcount() < goods.getGoods_count() && goods.getHasSign() != 1) {
                        nextList.add(goods);
                    }
                }
                if (nextList.size() > 0) {
                    String positionMsg = getPositionMsg(nextList.get(0));
                    tv_next_position.setText("下一货位：" + positionMsg);
                    if (lastGoods || !PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true)) {
                        tv_next_position.setVisibility(View.GONE);
                    } else {
                        tv_next_position.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts, on a worker thread, how many following unfinished goods share the current goods'
     * slot set, wrapping around the list, and posts it as message 101. Example: current "(3)×1",
     * then unfinished "(3)×2", "(3)×1", "(5)×1" gives 2. A current goods with more than one slot
     * posts 102 instead.
     */
    private void speakNum() {
        if (mGoodsList.size() <= 1) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int position = mSelectPosition;
                String[] layoutArray = mGoodsList.get(mSelectPosition).getGoodslayout().split(",");
                StringBuilder currentLayout = new StringBuilder();
                for (String s : layoutArray) {
                    if (s.contains(")")) {
                        // Slot set is each entry up to its last ")", concatenated, so counts do
                        // not affect the comparison.
                        currentLayout.append(s.substring(0, s.lastIndexOf(")") + 1));
                    }
                }
                // 统计后续连续相同格口的商品数
                int sameCount = 0;
                do {
                    position++;
                    if (position >= mGoodsList.size()) {
                        position = 0;
                    }
                    if (position == mSelectPosition) {
                        break;
                    }
                    SingleGoods goods = mGoodsList.get(position);
                    if (goods.getGoods_downcount() < goods.getGoods_count() && goods.getHasSign() != 1) {
                        String[] nextLayoutArray = goods.getGoodslayout().split(",");
                        if (mGoods.getGoodslayout().split(",").length > 1) {
                            Message msg = new Message();
                            msg.what = 102;
                            mHandler.sendMessage(msg);
                            return;
                        }
                        StringBuilder nextLayout = new StringBuilder();
                        for (String s : nextLayoutArray) {
                            nextLayout.append(s.substring(0, s.lastIndexOf(")") + 1));
                        }
                        if (!currentLayout.toString().equals(nextLayout.toString())) {
                            break;
                        }
                        sameCount++;
                        // Starting from index 0, the search stops once every other goods has
                        // matched.
                        if (mSelectPosition == 0 && sameCount == mGoodsList.size() - 1) {
                            break;
                        }
                    }
                } while (position != mSelectPosition - 1);
                Message msg = new Message();
                msg.what = 101;
                msg.obj = sameCount;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Wires the title bar: the left button acts as back, the right button advances, uploads or
     * finishes depending on state, and the previous-position button steps back.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }
        top_title.setText("波次分单汇总");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the wave is finished the right button uploads quantities if still needed,
                // then offers delivery, then closes.
                if (isFinshed) {
                    if (preciseFlag && !upNumFlag) {
                        newUpPickNum();
                    } else if (wave_auto_post && tradeNoList.size() > 0) {
                        showWavePostDialog();
                    } else {
                        finish();
                    }
                } else if (finishWaitUpdateStatus) {
                    // Before the final step the goods on screen must be fully picked or marked.
                    if (mGoods.getGoods_count() != mGoods.getGoods_downcount() && mGoods.getHasSign() != 1) {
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

    /**
     * Back is handled only on the first key-down: it is blocked during delivery posting, ignored
     * while a status update runs, and otherwise leads through the pending-upload and delivery
     * prompts or an exit confirmation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (tradePosting) {
                CustomToast.showToast(mContext, "当前正在批量发货中，请勿退出！");
                speak(2);
                return true;
            }
            if (!updateFlag) {
                return true;
            }
            if (isFinshed) {
                if (preciseFlag && !upNumFlag) {
                    showNoticeDialog();
                } else if (lackLayout != null && lackLayout.size() > 0 && !lackDataUpload) {
                    showLackTradeUnUploadDialog();
                } else if (wave_auto_post && tradeNoList.size() > 0) {
                    showWavePostDialog();
                } else {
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
     * Confirms leaving with quantities not yet uploaded.
     */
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
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Offers to upload shortage data; declining closes the shortage dialog and goes on to delivery
     * or closes the screen.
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
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (lackGoodsLayoutDialog != null) {
                    lackGoodsLayoutDialog.dismiss();
                }
                if (wave_auto_post && tradeNoList.size() > 0) {
                    showWavePostDialog();
                } else {
                    finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Sends status as the id field and type as trade_status. Overlapping calls return at once. On
     * error_code 0 the local rows for picking_no are deleted and the finish chain runs; other
     * codes and failures retry once after a second through message 77.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void UpdateWiveStatus(final String status, final String type){
		if (updateWaveStatus) {
			return;
		}
		updateWaveStatus = true;
		update++;
		updateFlag = false;
		// The progress dialog is created once and reused for retries.
		if (updateDialog == null) {
			updateDialog = DialogUtil.showProgressDialog(mContext,"波次状态更新中...",true);
		}
		if (!isDestroyed() && updateDialog != null && !updateDialog.isShowing()) {
			updateDialog.show();
		}
		if (updateDialog != null) {
			updateDialog.setCancelable(false);
		}
		
		HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
		hashMap.put("method", "wdgj.com.updata.wavestatus");
		hashMap.put("id", status);
		hashMap.put("trade_status", type);
		RequestParams requestParams = HttpUtil.getMapToRequestParams(hashMap);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, requestParams,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
					updateDialog.cancel();
				}
				updateWaveStatus = false;
				
				int code = response.optInt("error_code");
				if (code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 77, updateDialog);
				} else if (code == 0) {
					updateFlag = true;
					speak(0);
					// Stored picking rows are no longer needed once the server recorded the
					// status.
					DataSupport.deleteAll(SingleGoods.class, "single_no = ? ",picking_no);

					update++;
					if (finishWaitUpdateStatus) {
						finishData();
					}
					if (preciseFlag) {
						top_btn_right.setText("完成");
						upNumFlag = true;
					}
					
					// With auto-advance and the after-sorting automatic print, nothing follows
					// here.
					if (picking_next) {
						//分拣完成后按时机自动打单时，这里不做处理
						if (!printOportunity.equals("分拣完成后打印") || !printPattern.equals("按时机自动打单")) {
							//判断是否有缺货单需要打印
							if (lackLayout.size() > 0) {
								showLackGoodsLayout();
							} else{
								if (wave_auto_finish) {
									if (wave_auto_post && tradeNoList.size() > 0) {
										showWavePostDialog();
									} else {
										finish();
									}
								}
							}
						}
					} else {
						//判断是否有缺货单需要打印
						if (lackLayout.size() > 0) {
							showLackGoodsLayout();
						} else{
							//自动完成
							if (wave_auto_finish) {
								if (wave_auto_post && tradeNoList.size() > 0) {
									showWavePostDialog();
								} else {
									finish();
								}
							}
						}
					}
				} else {
					String info = response.optString("error_info");
					CustomToast.showToast(mContext, info);
					speak(2);
					// update is 1 after the first call, so the first failure schedules a retry and
					// the second shows a network notice.
					if (update < 2) {
						mHandler.sendEmptyMessageDelayed(77, 1000);
					} else {
						updateFlag = true;
						CustomToast.showToast(mContext,"网络错误，请至云端改变该波次状态");
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
					updateDialog.cancel();
				}
				updateWaveStatus = false;
				
				if (update < 2) {
					mHandler.sendEmptyMessageDelayed(77, 1000);
				} else {
					updateFlag = true;
					CustomToast.showToast(mContext,"网络错误，请至云端改变该波次状态");
				}
				speak(2);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
					updateDialog.cancel();
				}
				updateWaveStatus = false;
				if (update < 2) {
					mHandler.sendEmptyMessageDelayed(77, 1000);
				} else {
					updateFlag = true;
					CustomToast.showToast(mContext,"网络错误，请至云端改变该波次状态");
				}
				speak(2);
			}
		});
	}

    /**
     * Confirms leaving while picking is still in progress.
     */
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
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        builder.create().show();
	}
    
    /**
	 * 检验当前拣货的商品位置剩余的商品是否足够拣货需求的商品数量
	 * @param wave_picking_num为拣货的商品数量
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodsPositionStock(final String wave_picking_num) {
		// Checks the stock of the current goods in its position before allowing a shortage mark.
		// The argument is the mark_limit_count preference; a limit above the position stock opens
		// the shortage dialog, otherwise marking is refused. Example: limit "5" with stock "3"
		// allows marking. A list without this goods and spec leaves the screen unchanged.
		et_barcode.setText("");
		goodsStockDialog = DialogUtil.showProgressDialog(mContext,R.string.dialog_loading,true);
		
		HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
		hashMap.put("method", "wdgj.pda.position.list");
		hashMap.put("PostionName", mGoods.getPosition_name());
		hashMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)+"");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(hashMap);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, requestParams,new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode);
				if (!isDestroyed() && goodsStockDialog != null && goodsStockDialog.isShowing()) {
					goodsStockDialog.cancel();
				}
				int code = response.optInt("error_code");
				if (code == 0) {
					String goods_listStr = response.optString("goods_list");
					if (!TextUtils.isEmpty(goods_listStr)) {
						List<Goods> goodList = JSONArray.parseArray(goods_listStr, Goods.class);
						if (goodList != null && goodList.size() > 0) {
							speak(sound_type);
							for(Goods goods : goodList){
								if (mGoods.getGoods_id().equals(goods.getGoods_id()) && mGoods.getSpec_id().equals(goods.getSpec_id())) {
									if (NumberUtil.parseDouble(wave_picking_num) > Double.parseDouble(goods.getPostionstock())) {
										//库存不足，提示缺货的商品
										showSignTypeDialogs();
									} else {
										CustomToast.showToast(mContext, "当前货位下该货品库存足够，请勿标记缺货！");
										speak(2);
									}
									return;
								}
							}
						}
					}
				} else { 
					speak(2);
					String info = response.optString("error_info");
					CustomToast.showToast(mContext, info);
					clear();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && goodsStockDialog != null && goodsStockDialog.isShowing()) {
					goodsStockDialog.cancel();
				}
				speak(2);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && goodsStockDialog != null && goodsStockDialog.isShowing()) {
					goodsStockDialog.cancel();
				}
				speak(2);
			}
		});
	
	}

    /**
     * Confirms removing the orders of the short goods, then runs deleOrder.
     */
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
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        builder.create().show();
	}
	/**
	 * 选择标记缺货方式的弹框
	 */
	private void showSignTypeDialogs() {
		// Built once; its two rows are handled by this activity's onClick.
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
	/*
	 * 显示扫码打单的弹窗
	 */
	private void showPrintDialogs() {
		// Built once; a scan, or a tap with a non-empty barcode while waveid is set, looks up the
		// printer for that barcode.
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
				public void onClick(View v) {
					printDialog.cancel();
				}
			});
			tv_sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String barcode = et_carbarcode.getText().toString();
					if (!TextUtils.isEmpty(waveid)) {
						if (TextUtils.isEmpty(barcode)) {
							CustomToast.showToast(mContext, "条码不能为空");
						} else {
							printDialog.cancel();
							et_carbarcode.setText("");
							//根据条码获取打印机参数
							getPrinterInfo(barcode);
						}
					}
				}
			});
			et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
				@Override
				public boolean onScan() {
					String barcode = et_carbarcode.getText().toString();
					if (!TextUtils.isEmpty(barcode)) {
						printDialog.cancel();
						//根据条码获取打印机参数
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
	/**
	 * Fetches printer settings for the scanned barcode and uses the last entry. A connected socket
	 * at another address is disconnected and printing waits for print(); the same address prints
	 * with ip cleared; no connection prints with the new address and port.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getPrinterInfo(final String scanString) {
		if (isGettingIp) {
			return;
		}
		isGettingIp = true;
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,"获取打印信息中...",true);
		
		HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
		hashMap.put("method", "wdgj.com.print.configure");
		hashMap.put("barcode", scanString);
		RequestParams requestParams = HttpUtil.getMapToRequestParams(hashMap);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, requestParams,new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				isGettingIp = false;
				int code = response.optInt("error_code");
				if (code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, dialog);
				} else if (code == 0) {
					String print_str = response.optString("printlist");
					if (!TextUtils.isEmpty(print_str)) {
						List<PcInfo> pcInfos = JSON.parseArray(print_str, PcInfo.class);
						if (pcInfos != null && pcInfos.size() > 0) {
							speak(0);
							PcInfo pcInfo = pcInfos.get(pcInfos.size() - 1);
							ip = pcInfo.getSrvip();
							port = Integer.valueOf(pcInfo.getSrvport());
							if (Util.socketClient != null && Util.socketClient.isConnected()) {
								if (!pcInfo.getSrvip().equals(Util.socketClient.getRemoteIP())) {
									Util.connectFlag = false;
									connectNewIp = true;
									try {
										Util.socketClient.disconnect();
									} catch (Exception e) {}
								} else {
									//相同，则不再连接
									ip = null;
									VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
								}
							} else {
								VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
							}
						}
					}
				} else {
					speak(2);
					String info = response.optString("error_info");
					CustomToast.showToast(mContext, info);
					speak(info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
				
				isGettingIp = false;
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
				
				isGettingIp = false;
			}
		});
	
	}

    // 校验是否重复打印
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String waveId, String searchType, final int printType,
                                      final int orderType) {
        //程序打印中，不再重复执行打印
        if (printing)
            return;
        // Asks whether the wave may be printed. error_code 1 prints directly when error_info is
        // "1" with orderType 1 or "2" with orderType 2, otherwise opens the password dialog; -1
        // shows the server error; any other code prints directly. A null ip prints through the
        // default connection.
        printing = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.wellen.isprint");
        map.put("SearchType", searchType);
        map.put("tradeno", waveId);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int error_code = response.optInt("error_code");
                printing = false;
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);

                } else if (error_code == 1) {
                    String dataList = response.optString("datalist"); // 打印密码
                    String error_info = response.optString("error_info");

                    if ((error_info.equals("1") && orderType == 1)
                            || (error_info.equals("2") && orderType == 2)) {

                        // In after-sorting automatic mode the static
                        // WaveSinglePickingActivity.waveFlag is set before printing.
                        if (printOportunity.equals("分拣完成后打印")
                                && printPattern.equals("按时机自动打单")) {
                            WaveSinglePickingActivity.waveFlag = true;
                        }
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(waveId, printType, orderType);
                        } else {
                            Util.getInstance().print(waveId, printType, ip, port, orderType);
                        }

                    } else {
                        showMyDialog(dataList, waveId, printType, ip, port, orderType);
                    }

                } else if (error_code == -1) {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                } else {
                    if (printOportunity.equals("分拣完成后打印")
                            && printPattern.equals("按时机自动打单")) {
                        WaveSinglePickingActivity.waveFlag = true;
                    }
                    if (TextUtils.isEmpty(ip)) {
                        Util.getInstance().print(waveId, printType, orderType);
                    } else {
                        Util.getInstance().print(waveId, printType, ip, port, orderType);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                printing = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                printing = false;
            }

        });
    }

    // 再次打印弹出框
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(final String dataList, final String waveId, final int printType,
                              final String ip, final int port, final int orderType) {
        // Repeat-print dialog. Password entry 0 applies to orderType 1, entry 1 to orderType 2,
        // and either to orderType 3; the password row is shown only when the relevant entry is
        // non-empty. The list must hold at least two entries when not null.
        printInputPassword = true;
        //密码数据
        final List<PrinterPasswordBean> datalist = JSON.parseArray(dataList, PrinterPasswordBean.class);
        if (datalist == null) {
            printInputPassword = false;
        } else {
            if (TextUtils.isEmpty(datalist.get(0).getValue())
                    && TextUtils.isEmpty(datalist.get(1).getValue())) {
                printInputPassword = false;
            }

            if (orderType == 1) {
                if (TextUtils.isEmpty(datalist.get(0).getValue())) {
                    printInputPassword = false;
                }
            } else if (orderType == 2) {
                if (TextUtils.isEmpty(datalist.get(1).getValue())) {
                    printInputPassword = false;
                }
            }
        }
        if (againPrintDialog != null && againPrintDialog.isShowing()) {
            againPrintDialog.dismiss();
        }
        // The dialog is rebuilt every time so its listeners capture this call's arguments.
        againPrintDialog = null;
        if (againPrintDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van,
                    null);
            et_print_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            et_print_barcode.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            TextView tvWaveCode = (TextView) view.findViewById(R.id.tv_wave_code);
            //扫描框布局
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            tvWaveCode.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            View tv_cancle = view.findViewById(R.id.tv_cancle);

            tv_cancle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    againPrintDialog.dismiss();
                }
            });
            View btn_sure = view.findViewById(R.id.tv_sure);
            btn_sure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean flag = true;
                    if (printInputPassword) {
                        String barcode = et_print_barcode.getText().toString();
                        if (TextUtils.isEmpty(barcode)) {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return; //密码输入框没有值，也返回
                        }
                        // A password is then required to match before printing.
                        flag = false;
                        if (orderType == 1 && barcode.equals(datalist.get(0).getValue())) {
                            flag = true;
                        } else if (orderType == 2 && barcode.equals(datalist.get(1).getValue())) {
                            flag = true;
                        } else if (orderType == 3) {
                            if (barcode.equals(datalist.get(0).getValue())
                                    || barcode.equals(datalist.get(1).getValue())) {
                                flag = true;
                            }
                        }
                        if (!flag) {
                            CustomToast.showToast(mContext, "密码错误!");
                            et_print_barcode.setText("");
                            speak(2);
                        }
                    }
                    et_print_barcode.setText("");

                    if (flag) {
                        if (printOportunity.equals("分拣完成后打印")
                                && printPattern.equals("按时机自动打单")) {
                            WaveSinglePickingActivity.waveFlag = true;
                        }
                        againPrintDialog.dismiss();
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(waveId, printType, orderType);
                        } else {
                            Util.getInstance().print(waveId, printType, ip, port, orderType);
                        }
                    }
                }
            });

            builder.setView(view);
            againPrintDialog = builder.create();
        }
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
     * Runs one print check after a printer address change and clears the flag.
     */
    @Override
    protected void print() {
        if (connectNewIp) {
            connectNewIp = false;
            VerifyPrintingRepeat(waveid, "4", 1,
                    Util.getSinglePrintType());
        }
    }

    /**
     * The waveid parameter shadows the field. Start-time automatic printing returns at once;
     * otherwise the shortage grid comes first, then delivery in after-sorting automatic mode, else
     * the screen closes.
     */
    @Override
    protected void postGoods(String waveid) {
        if (printOportunity.equals("分拣开始时打印") && printPattern.equals("按时机自动打单"))
            return;
        if (lackLayout.size() > 0) {
            showLackGoodsLayout();
        } else if (wave_auto_post && tradeNoList.size() > 0) {
            if (printOportunity.equals("分拣完成后打印") && printPattern.equals("按时机自动打单")) {
                showWavePostDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    // 上传拣货数量
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void newUpPickNum() {
        // Uploads picked quantities for all non-shortage trades of the wave. On success the local
        // rows are deleted, finishData runs if the wave was waiting, and the shortage grid,
        // delivery prompt or close follows; failures restore the upload label.
        if (numPickUp) {
            CustomToast.showToast(mContext, "库存处理中，请勿重复提交");
            return;
        }
        numPickUp = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "上传中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.newpick.confirm");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid",
                0) + "");
        map.put("id", waveid);
        String tradeId = getTradeId();
        map.put("Trade_ID", tradeId);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                numPickUp = false;
                int error_code = response.optInt("error_code");

                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                } else if (error_code == 0) {
                    speak(0); // 上传成功;
                    upNumFlag = true;
                    top_btn_right.setText("完成");
                    top_btn_right.setVisibility(View.VISIBLE);
                    // 上传成功后从数据库中删除当前拣货单
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);

                    if (finishWaitUpdateStatus) {
                        finishData();
                    }
                    if (!picking_next) {
                        if (lackLayout.size() > 0) {
                            showLackGoodsLayout();
                        } else if (wave_auto_finish) {
                            if (wave_auto_post && tradeNoList.size() > 0) {
                                showWavePostDialog();
                            } else {
                                finish();
                            }
                        }
                    } else {
                        // With auto-advance and after-sorting automatic print, the follow-up steps
                        // are left to the print flow.
                        if (printOportunity.equals("分拣完成后打印")
                                && printPattern.equals("按时机自动打单")) {
                            return;
                        }
                        if (lackLayout.size() > 0) {
                            showLackGoodsLayout();
                        } else if (wave_auto_finish) {
                            if (wave_auto_post && tradeNoList.size() > 0) {
                                showWavePostDialog();
                            } else {
                                finish();
                            }
                        }
                    }
                } else {
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }
        });
    }

    // 展示缺货库位布局对话框
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showLackGoodsLayout() {
        // Builds one LackTradeBean per shortage slot in lackLayout, with the first entry's order
        // id, a goods line per SignGoods and the slot's total, then shows them as a grid. Lack
        // counts must be integer text because Integer.parseInt reads them.
        SingleGoods singleGoods = new SingleGoods();
        lackTrades.clear(); //避免重复,先清空
        for (String lack : lackLayout) {
            List<SignGoods> lackGoods = lackGoodsMap.get(lack);
            double total = 0;
            if (lackGoods != null) {
                List<LackTradeBean.GoodslistBean> goods = new ArrayList<>();
                for (SignGoods signGoods : lackGoods) {
                    total = Util.doubleAdd(total, Double.parseDouble(signGoods.getLackCount()));
                    LackTradeBean.GoodslistBean goodslistBean =
                            new LackTradeBean.GoodslistBean(signGoods.getGoodsId(), signGoods.getSpecId(),
                                    Integer.parseInt(signGoods.getLackCount()));
                    goods.add(goodslistBean);
                }
                LackTradeBean lackTradeBean =
                        new LackTradeBean(lackGoods.get(0).getOrderId(), "1", "PDA波次配货缺货标记",
                                lack, goods);
                lackTrades.add(lackTradeBean);
            }
            // Goods count is overwritten per slot, so only the layout string carries every slot's
            // total. Example: slots 3 and 5 with totals 3 and 1 give "(3)×3,(5)×1".
            singleGoods.setGoods_count(total);
            if (TextUtils.isEmpty(singleGoods.getGoodslayout())) {
                singleGoods.setGoodslayout("(" + lack + ")" + "×"
                        + Util.removeZero("" + total));
            } else {
                singleGoods.setGoodslayout(singleGoods.getGoodslayout() + "," + "(" + lack
                        + ")" + "×" + Util.removeZero("" + total));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_lack_goods_layout,
                null);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        gv_goodsLayout = (GridView) view.findViewById(R.id.gv_goods);
        tv_lack_goods = (TextView) view.findViewById(R.id.tv_lack_goods);
        btn_confirm.setText("确认并上传");
        lackGoodsWindowAdapter = new SingleWindowAdapter(mContext, getTotalHw(singleGoods));
        lackGoodsWindowAdapter.setLackGoodsType(true);
        gv_goodsLayout.setAdapter(lackGoodsWindowAdapter);
        // setPickingGoods fills the new shortage grid only when isFinshed is true.
        setPickingGoods(singleGoods);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        lackGoodsWindowAdapter
                .setOnItemClick(new SingleWindowAdapter.ItemClick() {
                    @Override
                    public void setOnClick(int position) {
                        // Grid positions start at 0 while slot keys start at "1".
                        List<SignGoods> lackGoods = lackGoodsMap.get("" + (position + 1));
                        if (lackGoods != null) {
                            StringBuilder builder = new StringBuilder();
                            for (SignGoods signGoods : lackGoods) {
                                if (TextUtils.isEmpty(builder.toString())) {
                                    builder.append("缺货货品>>");
                                    builder.append("\n");
                                    builder.append(signGoods.getGoodsNo());
                                    builder.append(":");
                                    String layout = TextUtils.isEmpty(signGoods.getPositionName()) ? "" : signGoods.getPositionName();
                                    builder.append(layout);
                                    builder.append("x");
                                    builder.append(Util.removeZero(signGoods.getLackCount()));
                                } else {
                                    builder.append(",");
                                    builder.append("\n");
                                    builder.append(signGoods.getGoodsNo());
                                    builder.append(":");
                                    String layout = TextUtils.isEmpty(signGoods.getPositionName()) ? "" : signGoods.getPositionName();
                                    builder.append(layout);
                                    builder.append("x");
                                    builder.append(Util.removeZero(signGoods.getLackCount()));
                                }
                            }
                            tv_lack_goods.setText(builder.toString());
                        } else {
                            tv_lack_goods.setText("");
                        }

                    }
                });

        builder.setView(view);
        lackGoodsLayoutDialog = builder.create();
        if (!isDestroyed()) {
            lackGoodsLayoutDialog.show();
        }
    }

    /**
     * Locks the screen after completion; only the shortage-grid button stays available when
     * shortages exist.
     */
    private void finishData() {
        isFinshed = true;
        tv_hw_change.setVisibility(View.GONE);
        tv_stockout.setVisibility(View.GONE);
        tv_tocount.setClickable(false);
        et_goods_downnum.setClickable(false);
        if (lackLayout.size() > 0) {
            tv_stockout.setText("缺货分布");
            tv_stockout.setVisibility(View.VISIBLE);
        }
    }

    private void writeData(String content) {
        // Appends a timestamped line to download/single.txt on external storage; a file over
        // 512000 bytes is deleted first.
        String sdCard = Environment.getExternalStorageDirectory() + "/";
        String path = sdCard + "download";
        File file = new File(path, "single.txt");
        if (file.length() > 1024 * 500) {
            file.delete();
            file = new File(path, "single.txt");
        }
        FileWriter fw = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String nowTime = format.format(new Date());
            fw = new FileWriter(path + "/" + "single.txt", true);
            //把每次运行的结果追加到single.txt文件中
            fw.write(nowTime + " " + content + "\r\n");
            fw.flush();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 获取当前波次所有的tradeno
     */
    private String getTradeId() {
        // Collects unique trade ids from every goods' "id:count;" list in first-seen order, drops
        // those in lackOrderId and joins them with commas. Example: "1:2;2:1" and "2:3;3:1" with
        // lackOrderId [3] give "1,2".
        List<String> tradeNo = new ArrayList<>();
        for (SingleGoods singleGoods : mGoodsList) {
            String tradeid = singleGoods.getTradeid();
            String[] split = tradeid.split(";");
            for (int i = 0; i < split.length; i++) {
                String s = split[i].split(":")[0];
                if (!tradeNo.contains(s))
                    tradeNo.add(s);
            }
        }
        // 将所有的tradeno拼接  缺货的订单过滤掉
        StringBuilder sb = new StringBuilder();
        for (String s : tradeNo) {
            if (lackOrderId.size() == 0)
                if (TextUtils.isEmpty(sb.toString()))
                    sb.append(s);
                else {
                    sb.append(",");
                    sb.append(s);
                }
            else if (!lackOrderId.contains(s))
                if (TextUtils.isEmpty(sb.toString()))
                    sb.append(s);
                else {
                    sb.append(",");
                    sb.append(s);
                }
        }
        return sb.toString();
    }

    /**
     * 获取当前商品对应的取货格位
     */
    private int getGoodsLayout() {
        // The parsed slots are cached and only rebuilt when the current goods, spec, unit or
        // layout string differs from the cached entries.
        if (layouts.size() <= 0 || !mGoods.getGoods_id().equals(layouts.get(0).getGoodsId())
                || !mGoods.getSpec_id().equals(layouts.get(0).getSpeceId())
                || !(mGoods.getUnit() + mGoods.getGoodslayout()).equals(layoutsKey)) {
            // Each entry "(n)×k" becomes slot n with count k truncated to an integer; entries
            // without ")" after the first character are skipped.
            layouts.clear();
            layoutsKey = mGoods.getUnit() + mGoods.getGoodslayout();
            // 解析当前商品的格位信息
            String goodslayout = mGoods.getGoodslayout();

            String[] split = goodslayout.split(",");
            for (int i = 0; i < split.length; i++) {
                int position = split[i].lastIndexOf(")");
                if (position > 0) {
                    int layout = Integer.parseInt(split[i].substring(1, split[i].lastIndexOf(")")));
                    String num = split[i].substring(split[i].lastIndexOf("×") + 1);
                    int goodsNum = (int) Double.parseDouble(num);
                    layouts.add(new GoodsLayout(layout, goodsNum, mGoods.getGoods_id(), mGoods.getSpec_id()));
                }
            }
        }
        // Returns the slot holding the next unit: the first whose running total reaches
        // goods_downcount. Example: "(2)×3,(7)×2" with 4 picked gives totals 3 then 5, so slot 7.
        // Zero picked or more than the total gives the first slot; at least one parsed slot is
        // needed.
        int totalNum = 0;
        int layout = -1;
        // 按格位累计数量，找到已拣数量所在的格位，找不到时取第一个格位
        for (int i = 0; i < layouts.size(); i++) {
            totalNum += layouts.get(i).getNum();
            if (mGoods.getGoods_downcount() <= totalNum) {
                layout=i;
                break;
            }
        }
        if(layout ==-1){
            return layouts.get(0).getLayout();
        }
        return layouts.get(layout).getLayout();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes pending handler messages so a delayed completion or retry does not run on a
        // destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Rows of the shortage-type dialog: delete the short trades or mark short slots.
        switch (v.getId()){
            case R.id.ll_delete_goods:
                signTypeDialog.cancel();
                showSignDialog();
                break;
            case R.id.ll_sign_goods:
                signTypeDialog.cancel();
                showSignGoodsLayout();
                // 标记隔位
                break;
        }
    }

    /**
     *  上传缺货订单统计
     */
    @TargetApi(17)
    private void upLackTradeData() {
        // Sends the shortage records as hand-built JSON with waveid, operater (login name plus a
        // PDA suffix) and tradelist from fastjson. On success the dialog closes, lackDataUpload is
        // set and, with auto-finish, delivery is offered or the screen closes.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.wave.traderemark");
        String name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        String traderecord = JSONArray.toJSONString(lackTrades);
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"waveid\"");
        sb.append(":");
        sb.append("\"");
        sb.append(waveid);
        sb.append("\",");
        sb.append("\"operater\"");
        sb.append(":");
        sb.append("\"");
        sb.append(name + "（PDA）");
        sb.append("\",");
        sb.append("\"tradelist\":");
        sb.append(traderecord);
        sb.append("}");
        Logger.d(sb.toString());
        String content = sb.toString();
        maps.put("content", content);
        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int errorCode = jsonObject.optInt("error_code");
                if(errorCode == -2){
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                }else if(errorCode == 0) {
                    if (!isDestroyed() && lackGoodsLayoutDialog !=null && lackGoodsLayoutDialog.isShowing()){
                        lackGoodsLayoutDialog.dismiss();
                    }
                    lackDataUpload = true;
                    CustomToast.showToast(mContext,"缺货统计上传成功！");
                    if(wave_auto_finish == true){
                            // Delivery is offered only after the wave is finished and trades
                            // remain.
                            if(wave_auto_post == true && isFinshed == true && tradeNoList.size() > 0){
                                showWavePostDialog();
                            }else {
                                finish();
                            }
                    }

                }else {
                    String errorInfo = jsonObject.optString("error_info");
                    CustomToast.showToast(mContext,errorInfo);
                }
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }


    /**
     * Formats a position line. Example with positionType 0: name "A-01" and count 3 give "A-01X
     * 3"; type 1 gives the remark with the count, or "" without a remark; others add the remark in
     * a note after the name.
     */
    private String getPositionMsg(SingleGoods singleGoods){
        String pickLayout = "";
        if (positionRemarkToName) {
            pickLayout = singleGoods.getPositionremark();
        } else {
            pickLayout = singleGoods.getPosition_name();
        }
        if (positionType == 0) {
            return pickLayout + "X " + Util.removeZero(singleGoods.getGoods_count()+"");
        } else if (positionType == 1) {
            if (TextUtils.isEmpty(singleGoods.getPositionremark())){
                return "";
            }
            return singleGoods.getPositionremark() + "X " + Util.removeZero(singleGoods.getGoods_count()+"");
        } else {
            return pickLayout + (TextUtils.isEmpty(singleGoods.getPositionremark())?"":"(注:"+singleGoods.getPositionremark()+")") + "X " + Util.removeZero(singleGoods.getGoods_count()+"");
        }
    }


    /**
     * Asks before confirming delivery for every remaining trade; declining closes the screen.
     */
    @TargetApi(17)
    private void showWavePostDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("波次配货完成，确认将波次中订单自动发货？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                wavePost();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        Dialog dialog = builder.create();
        if (!isDestroyed()) {
            dialog.show();
        }
    }

    /**
     * Hides the content, resets the counters, opens the progress dialog and sends the first trade;
     * tradeBeanList must not be empty, which callers ensure through tradeNoList.
     */
    private void wavePost(){
        sl_content.setVisibility(View.GONE);
        top_btn_right.setVisibility(View.GONE);
        postIndex = 0;
        postSucessNum = 0;
        showMyDialog();
        setProgressBar(0);
        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
    }

    /**
     * 订单确认发货
     */
    @TargetApi(17)
    private void goodsPostConfirm(String tradeno) {
        // Confirms delivery of one trade, sent as XML built by HttpUtil.map2xml, then chains to
        // the next index. Success counts toward postSucessNum; errors and failures record the
        // trade as failed and continue; when the index passes the end the result dialog shows, and
        // all successes close the screen.
        tradePosting = true;
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method","wdgj.pda.newtrade.confirm");
        maps.put("SearchType","0");
        String name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        Map<String,String> map = new HashMap<>();
        map.put("tradeno",tradeno);
        map.put("operater",name);
        map.put("picker",null);
        map.put("packagename",null);
        String weight = null;
        map.put("weight",weight);
        map.put("postprice",null);
        map.put("isgoodsweight","1");
        map.put("isautomaticpostprice","1");
        map.put("package",null);
        String xmlData = HttpUtil.map2xml(map);
        maps.put("content",xmlData);
        // 把map集合转换成请求参数
        RequestParams params = HttpUtil.getMapToRequestParams(maps);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                int errorCode = jsonObject.optInt("error_code");
                // Error code -2 neither advances postIndex nor sends the next trade, so the chain
                // stops there, the progress dialog is closed and the session is renewed.
                if(errorCode !=-2){
                    if(errorCode == 0){
                        postSucessNum ++;
                        postIndex ++;
                        setProgressBar(tradeBeanList.size());
                        if(postSucessNum >= tradeBeanList.size()){
                            finish();
                        }else if(postIndex >= tradeBeanList.size()){
                            if (!isFinishing() && postProgressDialog != null && postProgressDialog.isShowing()) {
                                postProgressDialog.cancel();
                            }
                            showPostResult();
                        }else {
                            goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                        }
                    }else {
                        if(postIndex < tradeBeanList.size())
                            postFialOrderList.add(tradeBeanList.get(postIndex));
                        postIndex ++;
                        if(postIndex >= tradeBeanList.size()){
                            if(postProgressDialog !=null && postProgressDialog.isShowing()){
                                postProgressDialog.cancel();
                            }
                            showPostResult();
                        }else {
                            goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                        }
                    }
                }else {
                    tradePosting = false;
                    LoginOutUtil.logout(mContext, mHandler, 200, postProgressDialog);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Failures are skipped once the activity is destroyed, which ends the chain.
                if(!isDestroyed()){
                    if(postIndex < tradeBeanList.size())
                        postFialOrderList.add(tradeBeanList.get(postIndex));
                    postIndex ++;
                    if(postIndex >= tradeBeanList.size()){
                        if(postProgressDialog !=null && postProgressDialog.isShowing()){
                            postProgressDialog.cancel();
                        }
                        showPostResult();
                    }else {
                        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(!isDestroyed()){
                    if(postIndex < tradeBeanList.size())
                        postFialOrderList.add(tradeBeanList.get(postIndex));
                    postIndex ++;
                    if(postIndex >= tradeBeanList.size()){
                        if(postProgressDialog !=null && postProgressDialog.isShowing()){
                            postProgressDialog.cancel();
                        }
                        showPostResult();
                    }else {
                        goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
                    }
                }
            }
        });
    }
    /**
     * Clears the posting flag so back works again and reports successes and failures, listing
     * failed trades by wave order position in brackets; failures are counted as tradeNoList size
     * minus successes.
     */
    @TargetApi(17)
    private void showPostResult(){
        tradePosting = false;
        if(!isDestroyed()){
            StringBuffer lackSeq = new StringBuffer();
            if(postFialOrderList.size() > 0){
                for (TradeBean tradeBean : postFialOrderList){
                    String waveorderpos = tradeBean.getWaveorderpos();
                    lackSeq.append("[").append(waveorderpos).append("]");
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示").setMessage("成功" + postSucessNum + "单,失败" + (tradeNoList.size() - postSucessNum) + "单。序号" + lackSeq.toString() + "的订单状态异常或者不满足管家系统设置-出库发货的允许发货条件，发货失败。")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            if(!isDestroyed()){
                builder.create().show();
            }
        }

    }

    /**
     * Percentage is successes over total, rounded. Example: 2 of 3 gives 67; wavePost passes 0,
     * and Math.round of the resulting NaN gives 0.
     */
    private void setProgressBar(int total) {
        int i = Math.round((Float.valueOf(String.valueOf(postSucessNum)) / Float.valueOf(String.valueOf(total)) * 100));
        pb_progress.setProgress(i).setProgressListener(new ProductProgressBar.ProgressListener() {
            @Override
            public void currentProgressListener(float process) {
                Log.e("dev_log", "currentProgressListener: " + process);
            }
        });
    }

    /**
     * Progress dialog for delivery posting; not cancelable, so the chain cannot be interrupted
     * from it.
     */
    @TargetApi(17)
    private void showMyDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        View viewConn = getLayoutInflater().inflate(R.layout.dialog_progress_bar, null);
        pb_progress = (ProductProgressBar) viewConn.findViewById(R.id.pb_progress);
        normalDialog.setView(viewConn);
        postProgressDialog = normalDialog.create();
        if (!isDestroyed()) {
            postProgressDialog.show();
        }
        postProgressDialog.setCancelable(false);
    }
    /**
     * True when no goods is short of its count and unmarked; each true result also posts message 1
     * after one second.
     */
    private boolean isWaveAllPicked(){
        int i=0;
        for (SingleGoods singleGoods:
                mGoodsList) {
            if(singleGoods.getGoods_count()> singleGoods.getGoods_downcount() && singleGoods.getHasSign() != 1){
                i++;
            }
        }
        if(i<1){
            // 所有的商品都已经配完
            mHandler.sendEmptyMessageDelayed(1,1000);
            return true;
        }
        return false;

    }
    /**
     * Keeps at most three goods, oldest first; a goods picked again moves to the end instead of
     * being duplicated.
     */
    private void setHistoryPickedGoods(){
        if(historyPickedGoods.size() > 2 && !historyPickedGoods.contains(mGoods)){
            historyPickedGoods.remove(0);
        }
        if(historyPickedGoods.contains(mGoods)){
            historyPickedGoods.remove(mGoods);
        }
        historyPickedGoods.add(mGoods);
        if(tv_look_history.getVisibility() == View.GONE){
            tv_look_history.setVisibility(View.VISIBLE);
        }
    }
	
	

	/**
	 * Built once; tapping any row closes it, and each call refreshes the adapter with the current
	 * history.
	 */
	@TargetApi(17)
	private void showHistoryPickedGoodsDialog() {

		if (historyGoodsPickedDialog == null) {
			/* 使用自定义视图创建对话框 */
			AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					this);
			// 获得样式文件内定义的布局
			View dialogView = this.getLayoutInflater().inflate(
					R.layout.dialog_order_collecting, null);

			builder.setView(dialogView);

			XListView lvOrder = (XListView) dialogView
					.findViewById(R.id.lv_collecting);
			dialogView.findViewById(R.id.ll_top_column).setVisibility(View.GONE);
			historyGoodsPickedDialog = builder.create();

			lvOrder.setAdapter(mInstockOrderAdapter);
			lvOrder.setPullLoadEnable(false);
			lvOrder.setPullRefreshEnable(false);
			lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				/**
				 * 点击历史记录就会消失
				 */
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					historyGoodsPickedDialog.cancel();
				}
			});

		}

		mInstockOrderAdapter.setList(historyPickedGoods);
		if (!isDestroyed()) {
			historyGoodsPickedDialog.show();
		}
	}
}

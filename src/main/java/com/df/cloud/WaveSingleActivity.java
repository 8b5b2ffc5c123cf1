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

public class WaveSingleActivity extends BaseActivity implements View.OnClickListener {

    private Dialog againPrintDialog;
    private boolean auto_next;  //   auto next
    private boolean bDeliverySound;
    private int count;
    private ProgressDialog countConvertDialog;
    private ScanEditText et_barcode;
    private TextView et_goods_downnum;
    private ScanEditText et_print_barcode;
    private boolean finishWaitUpdateStatus;
    private ProgressDialog goodsStockDialog;
    private String goods_distribution;
    private String goods_name;
    private GridView gv_goods;
    private GridView gv_goodsLayout;
    private Dialog historyGoodsPickedDialog;
    private String ip;
    private boolean isFinshed;
    private boolean isGettingIp;
    private ImageView iv_camera;
    private ImageView iv_goods_img;
    private ImageView iv_print;
    private boolean lackDataUpload;
    private Dialog lackGoodsLayoutDialog;
    //缺货分布
    private SingleWindowAdapter lackGoodsWindowAdapter;
    private GoodsLayoutAdapter layoutAdapter;
    private boolean layoutCircleShow;
    private Dialog layoutDialog;
    private boolean layoutShow;
    private GoodsLayoutWindowAdapter layoutWindowAdapter;
    private String layout_size_limit;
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
    private String mBarcode;
    private Context mContext;
    private ProgressDialog mDialog;
    private SingleGoods mGoods;
    private SingleHistoryGoodsAdapter mInstockOrderAdapter;
    private int mSelectPosition;
    private boolean numPickUp;
    private ProductProgressBar pb_progress;
    private boolean picking_next;  //   拣货完成，自动跳转
    private String picking_no;
    private String picname;
    private String picurl;
    private int port;
    private boolean positionRemarkToName; //   仓位备注是否替换仓位名称
    private int positionType;
    private int postIndex;  //  推送订单时的下标
    private Dialog postProgressDialog;
    private int postSucessNum;  //   推送成功的订单数
    private boolean preciseFlag;
    private Dialog printDialog;
    private boolean printInputPassword;
    private String printOportunity; // 打印时机
    private String printPattern; // 打印形式
    private boolean printing;
    private Dialog signGoodsLayoutDialog;
    private Dialog signTypeDialog;
    private boolean singleScan;
    private boolean single_layout_voice;
    private ScrollView sl_content;
    private int sound_type;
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
    private boolean updateWaveStatus;
    private boolean voice;
    private boolean wave_auto_finish;
    private boolean wave_auto_post; //  拣货结束是否推送订单
    private String waveid;
    private SingleWindowAdapter windowAdapter;
    private List<SingleGoods> mGoodsList = new ArrayList<>();// 总数据
    private List<String> mBarcodes = new ArrayList<>();
    private String mLastBarCode = "";
    private boolean lastGoods = false;  // 最后一个货品
    private int update = 0;
    private boolean updateFlag = true;
    private boolean upNumFlag = false;
    private boolean firstGoods = false;
    private List<String> tradeNoList = new ArrayList<>();   //   订单号列表
    private List<TradeBean> tradeBeanList = new ArrayList<>();  //  订单号及货位
    private List<TradeBean> postFialOrderList = new ArrayList<>();  //  推送失败的订单列表
    /**
     * This message code must differ from the literal codes 1, 77, 99, 101 and 102 handled below.
     */
    private final int SPEAKLAYOUTANDCOUNT = 88;
    /**
     * The handler runs on the main looper, so the cases below may touch views even when the
     * message is posted from a worker thread.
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
                        // "0" and an empty id both mean there is no wave, and then no print is
                        // requested on finish.
                        if (!waveid.equals("0") && !waveid.equals("")) {
                            // 分拣完成后打印
                            if (printOportunity.equals("分拣完成后打印")) {
                                // The finish-time print needs both the "after sorting" timing and
                                // the automatic pattern, the same pair that onCreate checks for
                                // the start-time print.
                                if (printPattern.equals("按时机自动打单")) {
                                    VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
                                }
                            }
                        }
                        // In precise mode, with a trade id, the picked counts are uploaded.
                        // Otherwise the wave status is set to "2" directly.
                        if (preciseFlag && !TextUtils.isEmpty(getTradeId()) && !getTradeId().equals("")) {
                            top_btn_right.setText("上传");
                            newUpPickNum();
                        } else {
                            top_btn_right.setText("完成");
                            top_btn_right.setVisibility(View.VISIBLE);
                            UpdateWiveStatus(waveid, "2");
                        }
                        // The lack-distribution button is shown again only when initSignGoodsData
                        // found at least one lacking layout.
                        if (lackLayout.size() > 0) {
                            tv_stockout.setText("缺货分布");
                            tv_stockout.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    // msg.obj must be a valid index into mGoodsList, or get() throws. The text is
                    // set even when the view is then hidden for the last goods.
                    String nextPos = getPositionMsg(mGoodsList.get(next));
                    tv_next_position.setText("下一货位：" + nextPos);
                    if (lastGoods) {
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
    private boolean windowFlag = false;
    private List<SingleGoods> totalHW = new ArrayList<>();
    private List<SingleGoods> singleGoods = new ArrayList<>();
    private List<SingleGoods> goodsLayoutList = new ArrayList<>();
    private List<SignGoods> signGoodsList = new ArrayList<>();
    private List<SignGoods> pickedEnableList = new ArrayList<>();
    private List<String> pickedEnableLayoutList = new ArrayList<>();    //  可分拣的货位集合
    private int nextPosition = -1;  //  下一货位id
    private String convertCode = "1";
    private List<GoodsLayout> layouts = new ArrayList<>();
    private boolean connectNewIp = false;
    private List<String> lackLayout = new ArrayList<>();    //  缺货货位
    private List<String> lackOrderId = new ArrayList<>();   //  缺货订单
    private Map<String, List<SignGoods>> lackGoodsMap = new HashMap<>(); //  货位:[缺货货品]
    private Map<String, List<String>> pickedGoodsLayoutMap = new HashMap<>(); //  pickedGoodsLayout（已拣货货位）
    private List<LackTradeBean> lackTrades = new ArrayList<>();  //  缺货单号及货位
    private List<String> barcodeList = new ArrayList<>();
    private double soundPlayNeedToSub = 0.0;
    private List<SingleGoods> historyPickedGoods = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_by_wavesingle);
        mContext = this;
        printOportunity = PreferenceUtils.getPrefString(mContext, "business_set_print_singleopp", "分拣开始时打印");
        printPattern = PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "按时机自动打单");
        auto_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false);
        wave_auto_post = PreferenceUtils.getPrefBoolean(mContext, "wave_auto_post", false);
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
        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context, "bPDAForbidInputGoodsCount_WavePicked", false);
        limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context, "PDACount", -1);
        positionType = PreferenceUtils.getPrefInt(mContext, "positiontype", 0);
        positionRemarkToName = getIntent().getBooleanExtra("positionRemarkToName", false);
        try {
            // On any database error sqliteGoods is null rather than empty.
            sqliteGoods = DataSupport.where("single_no = ? ", picking_no).find(SingleGoods.class);
        } catch (Exception e) {
            sqliteGoods = null;
        }
        // Without extras, nothing below runs. Views are not bound and the goods list stays empty.
        if (getIntent().getExtras() == null) {
            return;
        }
        // A parcelable extra takes priority. Otherwise the list is taken from DataHolder under the
        // same key.
        if (getIntent().getExtras().containsKey("checkorder_no")) {
            mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        } else {
            mGoodsList = (List<SingleGoods>) DataHolder.getInstance().getData("checkorder_no");
        }
        // The screen stops here, before waveid or the views are set, when there is nothing to
        // pick.
        if (mGoodsList == null || mGoodsList.size() == 0) {
            CustomToast.showToast(mContext, "波次下无订单数据，请确认波次订单是否已完成！");
            speak(2);
            return;
        }
        layout_size_limit = PreferenceUtils.getPrefString(mContext, "single_layout_size", "19号");
        waveid = getIntent().getStringExtra("waveid_tosingle");
        // mBarcodes mirrors mGoodsList by index.
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }
        // "selectposition" must be a valid index into mGoodsList, or get() throws.
        mGoods = mGoodsList.get(mSelectPosition);
        goods_distribution = PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述");
        // Any distribution style other than the text description switches to the window display.
        if (!goods_distribution.equals("文字描述")) {
            windowFlag = true;
        }
        // Views must be bound before the sign data, settings and goods view below use them.
        initView();
        initTitle();
        initSignGoodsData();
        setSingleSetting();
        // The selected goods is shown only if it still has units to pick and is not a lacking
        // goods. Otherwise picking moves to the next one.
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
        // Trade numbers are collected only when orders are pushed automatically after picking.
        if (wave_auto_post) {
            getWaveTradeNoList();
        }
    }

    /**
     * 初始缺货分布
     */
    private void initSignGoodsData() {
        // Only goods with hasSign == 1 (lacking goods) feed the lack maps.
        for (SingleGoods goods : mGoodsList) {
            if (goods.getHasSign() == 1) {
                // signGoodsList only holds the current goods' entries. It is cleared here, while
                // lackGoodsMap and lackLayout keep growing across all goods.
                signGoodsList.clear();
                // A fresh list is made for every lacking goods because pickedGoodsLayoutMap keeps
                // the reference. Reusing one list would make every key share the last goods'
                // layouts.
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

                if (pickedEnableLayoutList.size() == 0) {
                    // "-1" marks a goods with no pickable layout at all (fully lacking), so the
                    // map entry is never an empty list.
                    pickedEnableLayoutList.add("-1");   //   全缺货
                }
                // The key is goods id and unit joined with no separator, e.g. "123" + "箱" gives
                // "123箱".
                pickedGoodsLayoutMap.put(goods.getGoods_id() + goods.getUnit(), pickedEnableLayoutList);
            }
        }
    }

    //  根据设置，对页面初始化设置
    private void setSingleSetting() {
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

    private void getWaveTradeNoList() {
        for (SingleGoods goods : mGoodsList) {
            if (!TextUtils.isEmpty(goods.getTradeno())) {
                String[] trades = goods.getTradeno().split(",");
                String[] layouts = goods.getGoodslayout().split(",");
                // Trades and layouts are paired by index, so a goods whose two lists differ in
                // length adds no trades at all.
                if (layouts.length == trades.length) {
                    for (int i = 0; i < trades.length; i++) {
                        String tradePart = trades[i].split("×")[0];
                        String layoutPart = layouts[i].split("×")[0];
                        // The closing bracket must sit after index 0. Then substring(1, …) drops
                        // the first character and everything from the last ")", e.g. "(T01)×2"
                        // gives "T01".
                        if (tradePart.lastIndexOf(")") > 0 && layoutPart.lastIndexOf(")") > 0) {   //   去掉首字符与末尾括号
                            tradePart = tradePart.substring(1, tradePart.lastIndexOf(")"));
                            String position = layoutPart.substring(1, layoutPart.lastIndexOf(")"));
                            // A trade seen again keeps the position from its first occurrence.
                            // tradeNoList and tradeBeanList stay parallel, one entry per distinct
                            // trade.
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
        // totalHW is a shared field that is cleared on every call, so a list returned earlier is
        // emptied and refilled as well.
        totalHW.clear();
        // Returns null, not an empty list, when sortNum gives -1, so callers must check for null.
        if (sortNum(goods) == -1)
            return null;
        // The preference must hold a whole number, or Integer.valueOf throws.
        int num = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        // This makes sortNum × window count slots, named from "1". For example, sortNum 2 and 4
        // windows give slots "1" to "8", each at 0.0.
        for (int i = 1; i < ((sortNum(goods) * num) + 1); i++) {
            totalHW.add(new SingleGoods("" + i, 0.0));
        }
        return totalHW;
    }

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
}

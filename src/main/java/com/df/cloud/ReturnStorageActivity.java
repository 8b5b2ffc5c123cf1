/*
 * Runs a scanner screen for pre-stocking returned goods. The first scan, or a logsticNum intent
 * extra, sets the logistics number; each later scan adds one unit to a goods line; the confirm
 * button posts the whole list to the server. Scans from onScan or the camera icon go into
 * verifyBarcode, which either raises a line already in mList or calls getGoodsInfo to fetch the
 * goods and, for batch goods, opens the batch picker. mSelectGoods is the shared cursor that the
 * scan path, batch picker, count dialog and onActivityResult all update, so each must set it
 * before it counts. Position changes go through a dialog that checks known positions locally and
 * otherwise checks and binds the position on the server.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.ReturnGoodsByGoodsAdapter;
import com.df.cloud.adapter.WaveCreatAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.LogisticsInfo;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.GsonUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReturnStorageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Outgoing row built by saveGoods, one per goods line. fastjson serialises it through its
     * getters into the goodlist array, so renaming a getter changes the JSON key the server
     * receives.
     */
    class PresellBackGoods {
        /**
         * SN and batchlist are not set here. saveGoods fills batchlist afterwards only for lines
         * that have batch entries, and nothing in this activity calls setSN.
         */
        public PresellBackGoods(String goodsname, String goods_count, String chkcount, String goods_id, String spec_id, String positions_name) {
            this.goodsname = goodsname;
            this.goods_count = goods_count;
            this.chkcount = chkcount;
            this.goods_id = goods_id;
            this.spec_id = spec_id;
            this.positions_name = positions_name;
        }

        private String goodsname;
        /**
         * Set from GoodsWarehouse.getGoods_count after Util.removeZero, as text.
         */
        private String goods_count;
        /**
         * Counted quantity, taken from the line's DownCount and trimmed with Util.removeZero, so a
         * count stored as text such as "4.0" is sent in its trimmed form.
         */
        private String chkcount;
        private String goods_id;
        private String spec_id;
        /**
         * Receives the line's recommended position, which the position dialog and spinner can
         * change before saving.
         */
        private String positions_name;
        private String SN;
        /**
         * Holds only batches whose count is above zero, so a batch that was picked but set back to
         * 0 is left out of the request.
         */
        private List<BatchinfoBean> batchlist;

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

        public String getChkcount() {
            return chkcount;
        }

        public void setChkcount(String chkcount) {
            this.chkcount = chkcount;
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

        public String getSN() {
            return SN;
        }

        public void setSN(String SN) {
            this.SN = SN;
        }

        public List<BatchinfoBean> getBatchlist() {
            return batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> batchlist) {
            this.batchlist = batchlist;
        }
    }

    /**
     * Main scan field. It takes the logistics number while hasScanLogsticNo is false and goods
     * barcodes after that, and its hint is switched to match.
     */
    private ScanEditText et_goodsbarcode;
    private ImageView iv_camera;
    private TextView tv_logstic_num;
    private TextView tv_phone;
    private TextView tv_name;
    private TextView tv_marker;
    private TextView tv_logstic_mode;
    private Button btn_confirm;
    private Context mContext;
    /**
     * Adapter for the logistics picker list lv_pick, backed by lInfos and set to type 1 when that
     * dialog is built.
     */
    private WaveCreatAdapter adapter;
    private PopupWindow mPopupWindow;
    /**
     * Last accepted scan after Util.getFiltrationBarcode and Util.barcodeIntercept; verifyBarcode
     * matches it against mList and getGoodsInfo sends it as BarCode.
     */
    private String mBarCode;
    /**
     * Both dialogs are created on first use and then reused, so their listeners must read shared
     * fields such as tv_logstic_view rather than captured values.
     */
    private Dialog logsticInfoUpdateDialog, logsticListDialog;
    private ScanEditText edt_logstic_info;
    /**
     * Tone code passed to speak when a batch receives a unit: 0 when the scan repeats the previous
     * code, 1 when it is new.
     */
    private int sound_type;
    /**
     * Working value of the quantity dialog. It is an int, so fractional text is truncated when
     * read: "2.7" becomes 2.
     */
    private int count;
    private TextView top_btn_right;
    private TextView tv_dialog_title;
    private String picname;
    private String goods_name;
    private String picurl;
    /**
     * Row adapter built over the same mList object, so lines inserted into or cleared from mList
     * appear in the list once the adapter refreshes.
     */
    private ReturnGoodsByGoodsAdapter mAdapter;
    private LinearLayout ll_logstic_detail;
    private LinearLayout ll_logstic;
    private LinearLayout ll_hpcx_barcode_panel;
    private String mLastBarCode = "";
    private ListView lv_goods, lv_pick;
    /**
     * Goods lines of the current return, newest first because new lines are inserted at index 0.
     * saveGoods sends exactly this list.
     */
    private List<GoodsWarehouse> mList = new ArrayList<>();
    private ImageView iv_logstic_pull;
    private TextView tv_logstic_view;
    /**
     * Logistics options shown in the picker; getLogisticInfo appends a placeholder entry first and
     * then the entries it keeps.
     */
    private List<LogisticsInfo> lInfos = new ArrayList<>();
    /**
     * Chosen logistics option. saveGoods sends its id as login_id, or an empty string when nothing
     * has been picked.
     */
    private LogisticsInfo mLogstic;
    /**
     * Goods line that the next count change applies to. Row taps, verifyBarcode and getGoodsInfo
     * set it; the batch picker, count dialog and onActivityResult read it.
     */
    private GoodsWarehouse mSelectGoods;
    private ScanEditText et_barcode;

    //更换货位
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Position-change dialog, built once in showUpdatePosition; its tv_cancle, tv_sure and
     * iv_pull_down views use the activity's onClick.
     */
    private Dialog hwDialog;
    private HwAdapter hwAdapter;
    /**
     * Positions of itemGoods, parsed from its positionlist JSON each time a row's change-position
     * action fires. bindGoodsPosition adds newly bound positions at the front.
     */
    private List<PositionInfo> pList = new ArrayList<>();
    private GoodsWarehouse itemGoods;
    /**
     * Index in mList of the row being edited; it stays -1 until a row's change-position action
     * runs, and showSpinWindow writes itemGoods back at this index.
     */
    private int itemPosiiton = -1;
    /**
     * This handler runs on the main thread. Message 100 repeats the goods lookup and message 101
     * reloads the logistics list.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getGoodsInfo();
            } else if (msg.what == 101) {
                getLogisticInfo();
            }
        }
    };
    /**
     * Created on the first showBatchSelectDialog call; later calls only swap in the current goods'
     * batch list.
     */
    private BatchSelectDialog batchSelectDialog;
    /**
     * Read once in onCreate from the warehouseid preference and used by the goods and position
     * requests; saveGoods reads the preference again itself.
     */
    private int mWarehouseID = 0;
    /**
     * False until a logistics number is known. It decides whether the next scan is stored as the
     * logistics number or treated as a goods barcode, and a successful save resets it.
     */
    private boolean hasScanLogsticNo = false;
    private String logsticNum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_storage);
        mContext = this;
        mWarehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        logsticNum = getIntent().getStringExtra("logsticNum");
        initTitle();
        InitView();
        // InitView must run before this check because it binds et_goodsbarcode and tv_logstic_num.
        // A non-empty extra skips the logistics scan and the screen starts straight in goods-scan
        // mode.
        if (TextUtils.isEmpty(logsticNum)) {
            et_goodsbarcode.setHint("扫描物流单号");
        } else {
            hasScanLogsticNo = true;
            et_goodsbarcode.setHint("扫描货品条码");
            tv_logstic_num.setText(logsticNum);
        }
        Util.setModuleUseNum("退货预入库");
    }


    /**
     * Binds the views and registers every listener. The scan, count, picture, save and position
     * flows all start from the handlers set up here.
     */
    private void InitView() {
        et_goodsbarcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        iv_logstic_pull = (ImageView) findViewById(R.id.iv_logstic_pull);
        tv_logstic_num = (TextView) findViewById(R.id.tv_logstic_num);
        btn_confirm = (Button) findViewById(R.id.btn_handin);
        ll_logstic_detail = (LinearLayout) findViewById(R.id.ll_logstic_detail);
        ll_logstic = (LinearLayout) findViewById(R.id.ll_logstic);
        tv_logstic_mode = (TextView) findViewById(R.id.tv_logstic_mode);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_marker = (TextView) findViewById(R.id.tv_marker);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        findViewById(R.id.ll_logstic_mode).setOnClickListener(this);
        tv_name.setOnClickListener(this);
        tv_phone.setOnClickListener(this);
        tv_marker.setOnClickListener(this);

        mAdapter = new ReturnGoodsByGoodsAdapter(mContext, mList);
        adapter = new WaveCreatAdapter(mContext, lInfos);
        lv_goods.setAdapter(mAdapter);
        // The row's change-position action records which row is being edited and parses its
        // positionlist JSON into pList before the dialog opens, so the dialog, the local match and
        // the spinner all work on that row's positions.
        mAdapter.setOnItemHwChangeClick(new ReturnGoodsByGoodsAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                itemPosiiton = position;
                itemGoods = mList.get(position);
                // pList is replaced on each call, and the later steps check it for null or
                // emptiness before matching.
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });
        et_goodsbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcodeStr = et_goodsbarcode.getText().toString();
                Util.hideInput(mContext, et_goodsbarcode);
                if (!TextUtils.isEmpty(barcodeStr)) {
                    // Filtering and interception run in this order. An empty result rejects the
                    // scan with error tone 2 and clears the field before any state changes.
                    mBarCode = Util.getFiltrationBarcode(barcodeStr);
                    mBarCode = Util.barcodeIntercept(mBarCode);
                    if (TextUtils.isEmpty(mBarCode)) {
                        et_goodsbarcode.setText("");
                        speak(2);
                        return false;
                    }
                    // mLastBarCode holds the previous scan and is cleared after a failed lookup.
                    // So sound_type compares each scan with the one before it: scans A, B, B give
                    // 0, 1, 0.
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarCode;
                        sound_type = 0;
                    } else {
                        if (mLastBarCode.equals(mBarCode)) {
                            sound_type = 0;
                        } else {
                            sound_type = 1;
                            mLastBarCode = mBarCode;
                        }
                    }

                    // The first accepted scan is kept as the logistics number, taken from the raw
                    // barcodeStr rather than the filtered mBarCode. The sound_type step above has
                    // already run, so this scan also becomes mLastBarCode.
                    if (!hasScanLogsticNo) {
                        et_goodsbarcode.setHint("扫描货品条码");
                        logsticNum = barcodeStr;
                        tv_logstic_num.setText(logsticNum);
                        et_goodsbarcode.setText("");
                        hasScanLogsticNo = true;
                    } else {
                        verifyBarcode();
                    }

                }
                return false;
            }
        });

        // Repeats the onScan steps for whatever text is in the field, so the two entry points must
        // be changed together to behave alike.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcodeStr = et_goodsbarcode.getText().toString();
                Util.hideInput(mContext, et_goodsbarcode);
                if (!TextUtils.isEmpty(barcodeStr)) {
                    mBarCode = Util.getFiltrationBarcode(barcodeStr);
                    mBarCode = Util.barcodeIntercept(mBarCode);
                    if (TextUtils.isEmpty(mBarCode)) {
                        et_goodsbarcode.setText("");
                        speak(2);
                        return;
                    }
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarCode;
                        sound_type = 0;
                    } else {
                        if (mLastBarCode.equals(mBarCode)) {
                            sound_type = 0;
                        } else {
                            sound_type = 1;
                            mLastBarCode = mBarCode;
                        }
                    }

                    if (!hasScanLogsticNo) {
                        et_goodsbarcode.setHint("扫描货品条码");
                        logsticNum = barcodeStr;
                        tv_logstic_num.setText(logsticNum);
                        et_goodsbarcode.setText("");
                        hasScanLogsticNo = true;
                    } else {
                        verifyBarcode();
                    }
                }
            }
        });

        // Tapping a row opens the count dialog. Batch goods are blocked when no batch has been
        // scanned yet or every scanned batch is locked, because the dialog assigns any change to
        // an unlocked batch.
        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectGoods = mList.get(position);
                // The batch checks run only when the goods carries a non-empty batch list and its
                // bBatch flag is 1; other goods go straight to the dialog.
                if (mSelectGoods.getBatchList() != null && mSelectGoods.getBatchList().size() > 0) {
                    if (mSelectGoods.getbBatch() == 1) {
                        if (mSelectGoods.getInBatchlist() == null || mSelectGoods.getInBatchlist().size() == 0) {
                            CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
                            speak(2);
                            return;
                        }
                        // islocking stays true only if every entry in InBatchlist is locked; a
                        // single unlocked batch lets the dialog open.
                        boolean islocking = true;
                        for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                            if (!bean.isBatchLocking()) {
                                islocking = false;
                                break;
                            }
                        }
                        if (islocking) {
                            CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                            speak(2);
                            return;
                        }
                    }
                }

                // The row's current count text seeds the dialog's field and its starting count.
                TextView tv = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, tv);
            }
        });

        // Copies the row's picture name, goods name and URL into fields first, because getGoodspic
        // and its callback read them from there.
        mAdapter.setItemPicClick(new ReturnGoodsByGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                picname = mAdapter.getList().get(position).getPicname();
                goods_name = mAdapter.getList().get(position).getGoods_name();
                picurl = mAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs at least one goods line. Type 1 is the normal submit; type 0 is
                // sent only after the already-registered confirmation.
                if (mList.size() < 1) {
                    speak(2);
                    CustomToast.showToast(mContext, "请扫描货品");
                } else {
                    saveGoods(1);
                }
            }
        });

        tv_logstic_num.setOnClickListener(this);
        iv_logstic_pull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the logistics detail panel and swaps the arrow icon to match its
                // visibility.
                if (ll_logstic_detail.getVisibility() == View.GONE) {
                    ll_logstic_detail.setVisibility(View.VISIBLE);
                    iv_logstic_pull.setImageDrawable(getResources().getDrawable(R.drawable.icon_to_top));
                } else {
                    ll_logstic_detail.setVisibility(View.GONE);
                    iv_logstic_pull.setImageDrawable(getResources().getDrawable(R.drawable.icon_to_down));

                }

            }
        });
    }

    /**
     * Adds one unit for mBarCode. A barcode matched case-insensitively in mList selects that line;
     * otherwise the goods is fetched with getGoodsInfo. For batch goods the unit goes to the first
     * unlocked batch in InBatchlist, and when none is unlocked the batch picker opens and adds the
     * unit once a batch is picked.
     */
    private void verifyBarcode() {
        // Clearing first leaves the field empty and focused for the next scan, whichever branch
        // follows.
        clear();
        boolean isin = false;
        // The first line whose barcode matches wins, so duplicate lines with the same barcode
        // never receive scans after the first.
        for (GoodsWarehouse g : mList) {
            if (g.getBarcode().equalsIgnoreCase(mBarCode)) {
                mSelectGoods = g;
                isin = true;
                break;
            }
        }
        if (!isin) {
            getGoodsInfo();
        } else {
            if (mSelectGoods.getbBatch() == 1) {
                // A missing InBatchlist is treated as empty, so the loop finds no active batch and
                // the picker opens.
                List<BatchinfoBean> batchinfoBeans = mSelectGoods.getInBatchlist() == null ? new ArrayList<BatchinfoBean>() : mSelectGoods.getInBatchlist();
                boolean isOneBatActive = false;
                for (BatchinfoBean bean : batchinfoBeans) {
                    //获取到激活的批次
                    if (!bean.isBatchLocking()) {
                        isOneBatActive = true;
                        // The batch count and the line's DownCount both rise by one, so the batch
                        // totals and the line total move together for scanned units.
                        bean.setBatchCount(bean.getBatchCount() + 1);
                        // DownCount is kept as text: it is parsed, one is added, and the result is
                        // turned back into text, which saveGoods later trims with Util.removeZero.
                        mSelectGoods.setDownCount(Util.doubleAdd(Util.StringToDouble(mSelectGoods.getDownCount()), 1) + "");
                        // indexOf finds the same object already in mList, so the highlighted and
                        // scrolled row is the one that was just counted.
                        mAdapter.setSelectPosition(mList.indexOf(mSelectGoods));
                        lv_goods.smoothScrollToPosition(mList.indexOf(mSelectGoods));
                        speak(0);
                        break;
                    }
                }
                // Reached when every scanned batch is locked or none exists; the picker then
                // decides which batch gets the unit.
                if (!isOneBatActive) {
                    showBatchSelectDialog();
                }
            } else {
                //设置加一
                mSelectGoods.setDownCount(Util.doubleAdd(Util.StringToDouble(mSelectGoods.getDownCount()), 1) + "");
                speak(0);
                mAdapter.setSelectPosition(mList.indexOf(mSelectGoods));
                lv_goods.smoothScrollToPosition(mList.indexOf(mSelectGoods));
            }
        }
    }


    /**
     * Shows the batch picker for mSelectGoods. Because the dialog is built once, its listeners
     * read mSelectGoods at click time, and later calls only replace its list. Picking a batch
     * unlocks it, locks all others, adds one unit to it and to the line, records it in InBatchlist
     * and inserts the line into mList if it is new.
     */
    private void showBatchSelectDialog() {
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchList(), this);
            batchSelectDialog.initPope();
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {

                @Override
                public void itemClick(BatchinfoBean goodsBean) {
                    // Only the picked batch stays unlocked, so later scans of this goods in
                    // verifyBarcode add to it without reopening the picker.
                    for (BatchinfoBean bean : mSelectGoods.getBatchList()) {
                        if (goodsBean.equals(bean)) {
                            bean.setBatchLocking(false);
                            speak(sound_type);
                            mSelectGoods.setDownCount(Util.doubleAdd(Util.StringToDouble(mSelectGoods.getDownCount()), 1) + "");
                            bean.setBatchCount(Util.doubleAdd(bean.getBatchCount(), 1));
                        } else {
                            bean.setBatchLocking(true);
                        }
                    }
                    // InBatchlist holds the batches that received units on this screen. contains
                    // uses BatchinfoBean.equals, so a batch picked again is not added a second
                    // time.
                    if (!(mSelectGoods.getInBatchlist() == null ? false : mSelectGoods.getInBatchlist().contains(goodsBean))) {
                        List<BatchinfoBean> list = mSelectGoods.getInBatchlist() == null ? new ArrayList<BatchinfoBean>() : mSelectGoods.getInBatchlist();
                        list.add(goodsBean);
                        mSelectGoods.setInBatchlist(list);
                    }
                    // A goods fetched by getGoodsInfo is not yet in mList, so it is inserted at
                    // the top; a line already listed is left where it is.
                    if (!mList.contains(mSelectGoods)) {
                        mList.add(0, mSelectGoods);
                    }
                    mAdapter.setSelectPosition(mList.indexOf(mSelectGoods));
                    lv_goods.smoothScrollToPosition(mList.indexOf(mSelectGoods));
                    speak(sound_type);
                    // The confirm button becomes visible once at least one line exists.
                    if (btn_confirm.getVisibility() == View.GONE) {
                        btn_confirm.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Passes the goods id, spec id and shelf-life settings that the batch-add screen
            // needs, then closes the picker; the returned batch is applied in onActivityResult.
            batchSelectDialog.getAddBatchView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                    intent.putExtra("goodsId", mSelectGoods.getGoods_id());
                    intent.putExtra("specId", mSelectGoods.getSpec_id());
                    intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                    intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                    intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife());
                    startActivityForResult(intent, 199);
                    batchSelectDialog.cancleDialog();
                }
            });
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchList());
        }
        batchSelectDialog.show();
    }

    /**
     * A picture URL already on the row is shown directly in mode 2. Otherwise the server is asked
     * by picname, and on error_code 0 the returned error_info text is handed to showPicDialog in
     * mode 1.
     */
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.pda.picture.query");
        requestMap.put("picname", picname);
        String userName = PreferenceUtils.getPrefString(mContext, "name", "");
        // One stored login name sends picflag 2; every other name sends 1.
        if (userName.equals("demo_user01")) {
            requestMap.put("picflag", "2");
        } else {
            requestMap.put("picflag", "1");
        }
        RequestParams requestParams = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // -2 passes message code 200 to LoginOutUtil.logout; mHandler acts only on 100 and
                // 101.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    speak(0);
                    showPicDialog(error_info, goods_name, 1);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }

            }

            // Both failure overloads of the response handler behave the same: they close the
            // progress dialog and play error tone 2.
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                super.onFailure(statusCode, headers, t, response);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

        });
    }

    /**
     * Count editor for the row at position, seeded from that row's TextView. Plus and minus first
     * adopt any numeric text the user typed, then step by one. OK validates the text and writes
     * the count into the line and, for batch goods, into its batches.
     */
    private void showDialog(final int position, final TextView tv) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText in a dialog
        // whose content was set after show.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String text = tv.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);

        et_count.setText(text);
        // Empty or "0" text starts at 0; any other text is parsed and truncated, so "2.5" starts
        // the count at 2.
        if (TextUtils.isEmpty(text) || "0".equals(text)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(text);
        }
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                // Typed text takes priority over the stored count: typing 7 and pressing plus
                // gives 8. Non-numeric text leaves count unchanged.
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
                // Minus does nothing once count is 0 or less, so stepping down stops at zero.
                if (count <= 0) {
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
                String countStr = et_count.getText().toString().trim();
                // Empty or non-numeric text keeps the dialog open with a prompt.
                if (TextUtils.isEmpty(countStr) || !Util.isNumeric(countStr)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                //多批次时，输入数量不能小于锁定批次数量之和，差额记到未锁定的批次
                if (mSelectGoods.getBatchList() != null && mSelectGoods.getBatchList().size() > 1) {
                    double allLockBatchCount = 0;
                    BatchinfoBean selectBatchBean = null;
                    for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                        if (!bean.isBatchLocking()) {
                            // If several entries are unlocked, the last one the loop reaches
                            // receives the difference.
                            selectBatchBean = bean;
                        } else {
                            allLockBatchCount = Util.doubleAdd(allLockBatchCount, bean.getBatchCount());
                        }
                    }
                    // Example: locked batches hold 3 and 2 and the user enters 8, so
                    // allLockBatchCount is 5 and the unlocked batch is set to 3; entering 4 is
                    // rejected with error tone 2.
                    if (allLockBatchCount > Double.parseDouble(countStr)) {
                        CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                        speak(2);
                        return;
                    }
                    if (selectBatchBean != null) {
                        selectBatchBean.setBatchCount(Util.sub(Double.parseDouble(countStr), allLockBatchCount));
                    }
                }
                // With exactly one batch the whole entered count goes to the first InBatchlist
                // entry.
                if (mSelectGoods.getBatchList() != null && mSelectGoods.getBatchList().size() == 1) {
                    mSelectGoods.getInBatchlist().get(0).setBatchCount(Double.valueOf(countStr));
                }
                // Reassigned only after the batch updates above, which used the value the row tap
                // had already set to this same line.
                mSelectGoods = mList.get(position);
                // The text is parsed and turned back into text, so "5" is stored as "5.0".
                mSelectGoods.setDownCount(Double.parseDouble(countStr) + "");
                mAdapter.setSelectPosition(mList.indexOf(mSelectGoods));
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
     * Looks up mBarCode in warehouse mWarehouseID and uses the first goods returned. Batch goods
     * go to the batch picker, which adds the line and unit when a batch is picked; other goods are
     * inserted at the top with DownCount 1. Any failure clears the field and resets mLastBarCode
     * so the next scan counts as new.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.pda.positiongoods.list");
        requestMap.put("WareHouse_ID", mWarehouseID + "");
        requestMap.put("BarCode", mBarCode);
        requestMap.put("SearchType", "0");//默认传0
        RequestParams requestParams = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed needs API level 17, which the TargetApi annotation matches; the
                // progress dialog is closed only while the activity still exists.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // -2 passes message code 100, on which mHandler calls getGoodsInfo again.
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    String goods_list = response.optString("goods_list");
                    List<GoodsWarehouse> all = JSONArray.parseArray(goods_list, GoodsWarehouse.class);
                    // An empty or missing goods_list adds nothing and plays no tone.
                    if (all != null && all.size() > 0) {
                        mSelectGoods = all.get(0);
                        if (mSelectGoods.getbBatch() == 1) {
                            // Gives the picker an empty list to show when the server sent no
                            // batches.
                            if (mSelectGoods.getBatchList() == null) {
                                mSelectGoods.setBatchList(new ArrayList<BatchinfoBean>());
                            }
                            showBatchSelectDialog();
                        } else {
                            mSelectGoods.setDownCount("1");
                            mList.add(0, mSelectGoods);
                            mAdapter.setSelectPosition(0);
                            lv_goods.smoothScrollToPosition(0);
                            if (btn_confirm.getVisibility() == View.GONE) {
                                btn_confirm.setVisibility(View.VISIBLE);
                            }
                            speak(0);
                        }

                    }
                } else {
                    speak(2);
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    // Resetting mLastBarCode makes the next scan count as new for sound_type.
                    mLastBarCode = "";
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                super.onFailure(statusCode, headers, t, response);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }
        });

    }

    /**
     * Empties the scan field and returns focus to it so the next scan goes there.
     */
    public void clear() {
        et_goodsbarcode.setText("");
        et_goodsbarcode.requestFocus();
    }

    /**
     * The left title button sends a synthetic back key through onKeyDown, so it and the hardware
     * back key share the same exit check.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("退货预入库");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }


    /**
     * Back with goods listed asks for confirmation; with none it finishes. The repeat-count check
     * ignores auto-repeats while the key is held.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mAdapter.getList().size() != 0) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 199 is the request code used by the picker's add-batch entry.
        if (resultCode == RESULT_OK && requestCode == 199) {
            String batchNo = data.getStringExtra("batchNo");
            String creatDate = data.getStringExtra("creatDate");
            String expirationDate = data.getStringExtra("expirationDate");
            BatchinfoBean selectBean = null;
            if (mSelectGoods.getBatchList() != null && mSelectGoods.getBatchList().size() > 0) {
                for (BatchinfoBean bean : mSelectGoods.getBatchList()) {
                    if (batchNo.equalsIgnoreCase(bean.getBatchNo())) {
                        bean.setBatchLocking(false);
                        speak(sound_type);
                        mSelectGoods.setDownCount(Util.doubleAdd(Util.StringToDouble(mSelectGoods.getDownCount()), 1) + "");
                        bean.setBatchCount(Util.doubleAdd(bean.getBatchCount(), 1));
                        selectBean = bean;
                    } else {
                        bean.setBatchLocking(true);
                    }
                }
            }
            // No existing batch matched, so the line's DownCount is raised here instead of in the
            // loop above.
            if (selectBean == null) {
                selectBean = new BatchinfoBean("", batchNo, creatDate, expirationDate);
                selectBean.setBatchLocking(false);
                selectBean.setBatchCount(1);
                //设置加一
                mSelectGoods.setDownCount(Util.doubleAdd(Util.StringToDouble(mSelectGoods.getDownCount()), 1) + "");
                List<BatchinfoBean> list = mSelectGoods.getBatchList() == null ? new ArrayList<BatchinfoBean>() : mSelectGoods.getBatchList();
                list.add(selectBean);
                mSelectGoods.setBatchList(list);
            }
            // Adds the batch to InBatchlist only when it is not already there, matched by
            // BatchinfoBean.equals.
            if (!(mSelectGoods.getInBatchlist() == null ? false : mSelectGoods.getInBatchlist().contains(selectBean))) {
                List<BatchinfoBean> list = mSelectGoods.getInBatchlist() == null ? new ArrayList<BatchinfoBean>() : mSelectGoods.getInBatchlist();
                list.add(selectBean);
                mSelectGoods.setInBatchlist(list);

            }
            if (!mList.contains(mSelectGoods)) {
                mList.add(0, mSelectGoods);
            }
            mAdapter.setSelectPosition(mList.indexOf(mSelectGoods));
            lv_goods.smoothScrollToPosition(mList.indexOf(mSelectGoods));

            speak(sound_type);
            if (btn_confirm.getVisibility() == View.GONE) {
                btn_confirm.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Confirming finishes the activity and drops the unsaved lines; cancelling only closes the
     * dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在退货预入库中，请确认是否退出");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Dialog for changing itemGoods' position, built once and reused. A scanned position that is
     * already in pList only sets the recommended position locally; an unknown one goes to
     * getGoodsPosition, which checks it on the server and then binds it.
     */
    private void showUpdatePosition() {
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View mView = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            ll_hpcx_barcode_panel = (LinearLayout) mView.findViewById(R.id.ll_hpcx_barcode_panel);
            et_barcode = (ScanEditText) mView.findViewById(R.id.et_barcode);
            mView.findViewById(R.id.tv_cancle).setOnClickListener(this);
            mView.findViewById(R.id.tv_sure).setOnClickListener(this);
            mView.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String loc_code = et_barcode.getText().toString();
                    // The field is cleared before matching so the next scan starts empty whatever
                    // the outcome.
                    et_barcode.setText("");
                    if (!TextUtils.isEmpty(loc_code)) {
                        if (pList != null && pList.size() > 0) {
                            for (PositionInfo p : pList) {
                                // Position names are compared exactly, so case or spacing
                                // differences send the code to the server check instead.
                                if (p.getPosition_name().equals(loc_code)) {
                                    itemGoods.setRecommendpostion(loc_code);
                                    mAdapter.notifyDataSetChanged();
                                    hwDialog.cancel();
                                    return false;
                                }
                            }
                        }
                        getGoodsPosition(loc_code);
                    }
                    return false;
                }
            });
            builder.setView(mView);
            hwDialog = builder.create();
        }
        hwDialog.show();
    }


    /**
     * Shared click handler for the logistics text rows and the position dialog's buttons. Each
     * text row sets tv_logstic_view before showMyDialog, because the dialog's sure button writes
     * back to whichever view was set last.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_logstic_num:
                tv_logstic_view = tv_logstic_num;
                showMyDialog("物流单号");
                break;
            case R.id.ll_logstic_mode:
                // The logistics list is fetched only while lInfos is empty; later taps reopen the
                // existing picker dialog.
                if (lInfos.size() == 0) {
                    getLogisticInfo();
                } else {
                    logsticListDialog.show();

                }
                break;
            case R.id.tv_name:
                tv_logstic_view = tv_name;
                showMyDialog("退货人姓名");
                break;
            case R.id.tv_phone:
                tv_logstic_view = tv_phone;
                showMyDialog("联系电话");
                break;
            case R.id.tv_marker:
                tv_logstic_view = tv_marker;
                showMyDialog("备注");
                break;
            // The text dialog's own tv_cancle and tv_sure get separate listeners in showMyDialog,
            // so these cases come only from the position dialog.
            case R.id.tv_cancle:
                hwDialog.cancel();
                break;
            case R.id.iv_pull_down:
                setPosition();
                break;
            case R.id.tv_sure:
                // Same matching as the dialog's scan handler, except that empty input shows a
                // prompt instead of being ignored.
                String loc_code = et_barcode.getText().toString();
                et_barcode.setText("");
                if (TextUtils.isEmpty(loc_code)) {
                    CustomToast.showToast(mContext, "货位不能为空");
                    return;
                }

                if (pList != null && pList.size() > 0) {
                    for (PositionInfo p : pList) {
                        if (p.getPosition_name().equals(loc_code)) {
                            itemGoods.setRecommendpostion(loc_code);
                            mAdapter.notifyDataSetChanged();
                            hwDialog.cancel();
                            return;
                        }
                    }
                }
                getGoodsPosition(loc_code);
                break;
            default:
                break;
        }

    }

    /**
     * Builds the picker dialog once, attaches the logistics adapter in type 1 and uses the
     * activity as its item listener. The isDestroyed check matters because this runs from a
     * network callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showLogsticListDialog() {
        if (logsticListDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View mView = getLayoutInflater().inflate(R.layout.dialog_picker, null);
            builder.setView(mView);
            lv_pick = (ListView) mView.findViewById(R.id.lv_pick);
            lv_pick.setOnItemClickListener(this);
            logsticListDialog = builder.create();
            lv_pick.setAdapter(adapter);
            adapter.setType(1);
        }
        if (!isDestroyed()) {
            logsticListDialog.show();
        }
    }

    /**
     * Builds a new popup on each call, sized to the barcode panel and dropped below it; the
     * HwAdapter is kept and refreshed with the current pList. Picking an entry writes its name as
     * itemGoods' recommended position, stores itemGoods back at itemPosiiton, closes both windows
     * and marks the name in the adapter.
     */
    private void showSpinWindow() {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PositionInfo ui = pList.get(position);
                itemGoods.setRecommendpostion(ui.getPosition_name());
                mList.set(itemPosiiton, itemGoods);
                mSpinerPopWindow.dismiss();
                hwDialog.cancel();
                hwAdapter.setPosition(ui.getPosition_name());
                mAdapter.notifyDataSetChanged();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * Acts only when itemGoods has position text; the spinner then needs a non-empty pList, and
     * otherwise a toast reports that the goods has no position.
     */
    private void setPosition() {
        if (!TextUtils.isEmpty(itemGoods.getPositionlist())) {
            if (pList != null && pList.size() > 0) {
                showSpinWindow();
            } else {
                CustomToast.showToast(mContext, "该货品不存在货位");
            }
        }
    }

    /**
     * Asks the server whether positionName exists in this warehouse and, on error_code 0, chains
     * to bindGoodsPosition. No progress dialog is shown for this request.
     */
    private void getGoodsPosition(final String positionName) {

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", mWarehouseID + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    speak(0);
                    bindGoodsPosition(positionName);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                super.onFailure(statusCode, headers, t, response);
                speak(2);
            }
        });

    }

    /**
     * Binds itemGoods' barcode to positionName on the server. On success the new position is put
     * first in pList, written back into itemGoods' positionlist as JSON so a later change action
     * re-parses it, and becomes the recommended position.
     */
    private void bindGoodsPosition(final String positionName) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.update");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", mWarehouseID + "");
        map.put("BarCode", itemGoods.getBarcode());
        map.put("OperationType", null);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    // The dialog and list are touched only while the activity is not finishing.
                    if (!isFinishing()) {
                        hwDialog.cancel();
                        PositionInfo p = new PositionInfo();
                        p.setPosition_name(positionName);
                        p.setPosition_status("1");
                        if (pList == null) {
                            pList = new ArrayList<>();
                        }
                        // Inserted at index 0 so the spinner lists the newly bound position first.
                        pList.add(0, p);
                        itemGoods.setPositionlist(GsonUtil.gsonString(pList));
                        itemGoods.setRecommendpostion(positionName);
                        mAdapter.notifyDataSetChanged();
                        speak(sound_type);
                        CustomToast.showToast(mContext, "绑定成功！");
                    }

                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                super.onFailure(statusCode, headers, t, response);
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }
        });
    }

    /**
     * One editor dialog shared by the logistics number, name, phone and remark rows. Each call
     * sets the title and the starting text from the row in tv_logstic_view, and sure writes the
     * text back to that row.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String title) {
        if (logsticInfoUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View mView = getLayoutInflater().inflate(R.layout.dialog_update_mark, null);
            edt_logstic_info = (ScanEditText) mView.findViewById(R.id.edt_new_mark);
            tv_dialog_title = (TextView) mView.findViewById(R.id.tv_title);
            mView.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.hideInput(mContext, edt_logstic_info);
                    logsticInfoUpdateDialog.cancel();
                }
            });
            mView.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String new_mark = edt_logstic_info.getText().toString();
                    tv_logstic_view.setText(TextUtils.isEmpty(new_mark) ? "" : new_mark);
                    Util.hideInput(mContext, edt_logstic_info);
                    logsticInfoUpdateDialog.cancel();
                }
            });
            builder.setView(mView);
            logsticInfoUpdateDialog = builder.create();
        }
        if (!isDestroyed()) {
            logsticInfoUpdateDialog.show();
        }
        // The field is seeded after show on every call, because the reused dialog still holds the
        // previous row's text.
        if (!TextUtils.isEmpty(tv_logstic_view.getText().toString())) {
            edt_logstic_info.setText(tv_logstic_view.getText().toString());
        } else {
            edt_logstic_info.setText("");
        }

        tv_dialog_title.setText(title);

        // The 300 ms delay lets the dialog window appear before focus and the soft keyboard are
        // requested; the cursor is placed at the end of any existing text.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (edt_logstic_info != null) {
                    if (!TextUtils.isEmpty(edt_logstic_info.getText().toString())) {
                        edt_logstic_info.setSelection(edt_logstic_info.getText().toString().length());
                    }
                    edt_logstic_info.setFocusable(true);
                    edt_logstic_info.setFocusableInTouchMode(true);
                    edt_logstic_info.requestFocus();
                    Util.showInput(edt_logstic_info);
                }
            }
        }, 300);
    }

    /**
     * The activity's item listener is set only on the logistics picker list, so position indexes
     * into lInfos.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mLogstic = lInfos.get(position);
        tv_logstic_mode.setText(mLogstic.getLogistic_name());
        logsticListDialog.cancel();
    }

    /**
     * Fetches the logistics list and, on success, shows the picker. A -2 response passes message
     * code 101, on which mHandler calls this method again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getLogisticInfo() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
        requestMap.put("method", "wdgj.erp.logistic.list");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(requestMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                } else if (error_code == 0) {
                    String logistic_list = response.optString("logistic_list");
                    if (!TextUtils.isEmpty(logistic_list)) {
                        List<LogisticsInfo> all = JSON.parseArray(logistic_list, LogisticsInfo.class);
                        // lInfos is appended to, not replaced, starting with a placeholder entry;
                        // onClick calls this method only while lInfos is empty.
                        lInfos.add(new LogisticsInfo("不限"));
                        for (LogisticsInfo logisticsInfo : all) {
                            // Only entries whose bBlockUp text is exactly "False" are kept; the
                            // comparison is case-sensitive.
                            if (logisticsInfo.getbBlockUp().equals("False"))
                                lInfos.add(logisticsInfo);
                        }

                        if (lInfos != null && lInfos.size() > 0) {
                            adapter.setList(lInfos);
                            showLogsticListDialog();
                        }

                    }
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                super.onFailure(statusCode, headers, t, response);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * Shown when saving returns error_code 1; confirming resubmits the same screen content with
     * OperationType 0.
     */
    private void showLogsticIsRegistedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该货运单号已登记，确认建立退换单吗？");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveGoods(0);
            }
        });

        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Posts the whole return. type becomes OperationType: the confirm button sends 1 and the
     * registered-number confirmation sends 0. Each mList line becomes a PresellBackGoods with
     * counts trimmed by Util.removeZero, and only batches with a positive count are sent. On
     * success the list and all logistics fields are cleared and the screen goes back to waiting
     * for a logistics number.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void saveGoods(int type) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "保存中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.presellback.stockin");
        // Taken from the view text, so an edit made through the text dialog is what gets sent, not
        // the stored logsticNum.
        map.put("logistic_no", tv_logstic_num.getText().toString());
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("login_id", mLogstic != null ? mLogstic.getLogistic_id() : "");
        map.put("OperationType", type + "");

        List<PresellBackGoods> presellBackGoodsList = new ArrayList();
        for (GoodsWarehouse bean : mList) {
            PresellBackGoods presellBackGoods = new PresellBackGoods(bean.getGoodsname(), Util.removeZero(bean.getGoods_count() + ""), Util.removeZero(bean.getDownCount() + ""),
                    bean.getGoods_id(), bean.getSpec_id(), bean.getRecommendpostion());
            if (bean.getInBatchlist() != null && bean.getInBatchlist().size() > 0) {
                // A fresh list per line, so the filter below does not change the line's own
                // InBatchlist.
                List<BatchinfoBean> batchlist = new ArrayList();
                for (BatchinfoBean batch : bean.getInBatchlist()) {
                    if (batch.getBatchCount() > 0) {
                        batchlist.add(batch);
                    }
                }
                presellBackGoods.setBatchlist(batchlist);
            }
            presellBackGoodsList.add(presellBackGoods);
        }
        // goodlist is already JSON array text and is placed into content unquoted.
        String goodlist = JSONArray.toJSONString(presellBackGoodsList);

        // free-text fields are written as escaped JSON strings
        StringBuilder json = new StringBuilder();
        // The finished text has the shape {"sndto":...,"tel":...,"remark":...,"goodlist":[...]}.
        json.append("{");
        json.append("\"sndto\"");
        json.append(":");
        json.append(JSON.toJSONString(tv_name.getText().toString()));
        json.append(",");
        json.append("\"tel\"");
        json.append(":");
        json.append(JSON.toJSONString(tv_phone.getText().toString()));
        json.append(",");
        json.append("\"remark\"");
        json.append(":");
        json.append(JSON.toJSONString(tv_marker.getText().toString()));
        json.append(",");
        json.append("\"goodlist\"");
        json.append(":");
        json.append(goodlist);
        json.append("}");
        Logger.d(json.toString());
        map.put("content", json.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                // mHandler does not act on message 102, so it triggers nothing there.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 102, dialog);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "退货成功");
                    // Clearing mList and resetting hasScanLogsticNo puts the screen back in
                    // logistics-scan mode for the next return.
                    mList.clear();
                    mAdapter.notifyDataSetChanged();
                    btn_confirm.setVisibility(View.GONE);
                    tv_logstic_num.setText("");
                    tv_marker.setText("");
                    tv_phone.setText("");
                    tv_name.setText("");
                    logsticNum = "";
                    hasScanLogsticNo = false;
                    et_goodsbarcode.setHint("扫描物流单号");
                    ll_logstic_detail.setVisibility(View.GONE);
                    iv_logstic_pull.setImageDrawable(getResources().getDrawable(R.drawable.icon_to_down));

                } else if (error_code == 1) {
                    // error_code 1 asks the user to confirm before resubmitting with type 0.
                    showLogsticIsRegistedDialog();
                } else {
                    // Other errors clear the scan field but keep mList, so the user can retry the
                    // save.
                    clear();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                // A transport failure keeps mList and the logistics fields, so the same return can
                // be submitted again.
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                super.onFailure(statusCode, headers, t, response);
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

}

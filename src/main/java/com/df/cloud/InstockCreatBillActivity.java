/*
 * Builds an inspection bill on a handheld scanner screen. Each scanned or typed barcode is looked
 * up on the server, and the first goods item returned is merged into the row list shown by
 * NewGoodsDirectInstockAdapter: it either raises a matching row's count or appends a new row. Rows
 * that share goods_id and spec_id form a group, and one row per group (isfirstgoods "1") carries
 * conversioncount, the group total that scans, count edits, serial entry and deletions all adjust.
 * The user must pick a supplier from a filterable dialog, may pick the price type sent as
 * PriceSpec, and can give each row a storage position from its known positions or, with precise
 * positioning on, by checking and binding a new one on the server. Submitting posts supplier,
 * warehouse, price type and goods as one JSON content string and empties the rows on success; an
 * error_code of -2 from the goods, supplier, picture or submit request is handed to
 * LoginOutUtil.logout.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.NewGoodsDirectInstockAdapter;
import com.df.cloud.adapter.SupplierAdapter;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.bean.SupplierInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.ScanEditText.OnScanListener;
import com.df.cloud.view.SpinerPopWindow;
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
 * 验货管理
 */
public class InstockCreatBillActivity extends BaseActivity implements OnItemLongClickListener, OnItemClickListener, OnClickListener, OnScanListener {

    /**
     * Rows of the bill being built. The adapter is created over this list, and several methods
     * re-read it from mGoodsInstockAdapter.getList() before indexing, so list positions match what
     * the ListView shows.
     */
    private List<StockInOutGoods> mGoodsList = new ArrayList<StockInOutGoods>();
    /**
     * Row being edited by the count dialog or sent to serial entry. onActivityResult writes the
     * returned serials into it, so it must be set before InspectionInputSerialActivity is started
     * with request code 99.
     */
    private StockInOutGoods mSelectGoods;
    /**
     * Row whose storage position is being changed. It is set together with itemPosiiton when a
     * row's position icon is tapped, and the position dialog, its scan handler, the drop-down and
     * bindGoodsPosition all write recommendpostion into it.
     */
    private StockInOutGoods itemGoods;
    private int mSelectPosion;// 选中的的位置
    private ListView lv_goods;// 商品列表
    private ScanEditText et_barcode;// 条码输入框
    private ImageView iv_camera;
    private Button btn_save;// 保存
    private ProgressDialog mPD_dialog;// 加载dialog
    private RelativeLayout rl_total;
    private TextView tv_examine_total;
    /**
     * Whole-number value shown in the quantity dialog. The plus and minus buttons re-read the
     * typed text before changing it, so a value typed by hand is not lost.
     */
    private int count;
    /**
     * Barcode of the pending goods lookup. It is set by the scan listener or the camera button,
     * read by getGoodsInfo and emptied again by clear().
     */
    private String mBarCode;
    /**
     * First goods item of the latest lookup reply, or null when the reply held no goods.
     */
    private StockInOutGoods mGoods;
    /**
     * Whole parsed goods_list of the latest lookup; only its first element is used.
     */
    private List<StockInOutGoods> mList = new ArrayList<StockInOutGoods>();

    private NewGoodsDirectInstockAdapter mGoodsInstockAdapter;
    private Activity mContext;

    /**
     * Suppliers from the last supplier query, with blocked ones removed. This list backs the
     * supplier dialog and is the source the keyword filter searches.
     */
    private List<SupplierInfo> supplierInfos = new ArrayList<SupplierInfo>();
    /**
     * Supplier picker. showMyDialog builds it once, and later taps on the supplier row reuse it
     * while sAdapter still has entries.
     */
    private Dialog thisDialog;
    /**
     * Price-type picker, built once by showPriceDialog and reused.
     */
    private Dialog priceDialog;
    private SupplierAdapter sAdapter;
    private TextView tv_OrderNO;
    private LinearLayout ll_select_supplier;
    private TextView tv_supplier;
    private String goods_name;
    private String picname;// 图片名字
    private String picurl;// 图片地址

    /**
     * The previous scanned barcode of the session. Later scans are compared against it to choose
     * the sound: 0 when it is the same barcode, 1 when it differs.
     */
    private String mLastBarCode = "";
    /**
     * Receives the message code passed to LoginOutUtil.logout so a request can run again: 100
     * repeats the goods lookup and 97 repeats the supplier query. Codes with no case here, such as
     * 99 and 200, do nothing.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:// 自动登录-走处理
                    getGoodsInfo();
                    break;
                case 97:
                    getSupplierInfo();
                    break;
            }
        }
    };
    /**
     * Check marks of the price dialog. They are only looked up when showPriceDialog first builds
     * it, so setPriceSelect must not run before that.
     */
    private ImageView iv_onlyposition;
    private ImageView iv_onlypositionremark;
    private ImageView iv_positionandremark;
    private ImageView iv_price_none;

    /**
     * Positions allowed for itemGoods, parsed from its positionlist JSON. A typed or scanned
     * position name is matched against these before any server call, and the drop-down lists them.
     */
    private List<PositionInfo> pList = new ArrayList<PositionInfo>();
    /**
     * Position dialog, built once by showUpdatePosition; its buttons and scan field report to this
     * activity's onClick and onScan.
     */
    private Dialog hwDialog;
    private LinearLayout ll_hpcx_barcode_panel;
    private ScanEditText et_hw_barcode;
    private SpinerPopWindow mSpinerPopWindow;
    private HwAdapter hwAdapter;
    private EditText edt_supplier;
    /**
     * Index of itemGoods in mGoodsList. It stays -1 until a position icon is tapped and is used in
     * mGoodsList.set after a position is chosen.
     */
    private int itemPosiiton = -1;
    /**
     * Read once in onCreate from "Precise_open". When true, submitting needs a position on every
     * row, and a position not in pList is checked and bound on the server instead of being
     * refused.
     */
    private boolean preciseFlag;
    /**
     * Value sent as PriceSpec: 1, 2 and 3 are the three price types and 0 means ignore price. The
     * preference stores 4 for the last case instead of 0.
     */
    private int type = 1;//执行进货价

    /**
     * Scratch list for filter results. It is cleared on every keystroke, so the adapter must be
     * handed supplierInfos again when the keyword becomes empty.
     */
    private List<SupplierInfo> searchSupplierInfos = new ArrayList<SupplierInfo>();

    /**
     * Sound played when a scan adds a new row or a position bind succeeds. It is set on each
     * barcode entry by comparing with mLastBarCode.
     */
    private int sound_type;// 声音的类型
    private TextView tv_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;
        // Precise positioning is read only here, so changing that setting takes effect the next
        // time this screen is created.
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        // The stored price type is mapped back to the value sent to the server. For example,
        // stored 4 (ignore price) becomes type 0, and stored 2 stays 2, matching what onClick sets
        // when each option is tapped.
        int savedPriceType = PreferenceUtils.getPrefInt(mContext, "InstockCreatBill_price_type", 1);
        type = savedPriceType == 4 ? 0 : savedPriceType;
        // initView must run first because the listeners and the adapter it creates are used by
        // every later step.
        initView();
        initTitle();
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        ll_select_supplier = (LinearLayout) findViewById(R.id.ll_select_supplier);
        tv_supplier = (TextView) findViewById(R.id.tv_supplier);
        rl_total = (RelativeLayout) findViewById(R.id.rl_total);
        tv_examine_total = (TextView) findViewById(R.id.tv_examine_total);
        // This screen reuses the inspection-detail layout: it shows the supplier picker and the
        // price row and hides the order number.
        ll_select_supplier.setVisibility(View.VISIBLE);
        tv_OrderNO.setVisibility(View.GONE);
        findViewById(R.id.ll_execute_price).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_execute_price).setOnClickListener(this);
        tv_price = (TextView) findViewById(R.id.tv_price);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        // getPriceType only names stored values 1 to 3. For any other stored value, including 4,
        // the label starts empty until the user picks again.
        tv_price.setText(getPriceType());
        mGoodsInstockAdapter = new NewGoodsDirectInstockAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);
        lv_goods.setOnItemLongClickListener(this);
        btn_save.setOnClickListener(new OnClickListener() // 点击保存
        {
            @Override
            public void onClick(View v) {
                // The no-argument showDialog is the submit confirmation; the two-argument overload
                // is the quantity editor.
                showDialog();
            }
        });

        iv_camera.setOnClickListener(new OnClickListener() // 按输入框中的条码查询
        {

            @Override
            public void onClick(View v) {
                // Typed input is only trimmed by Util.barcodeIntercept, while the scan listener
                // below also runs Util.getFiltrationBarcode first.
                String input = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(input);
                // A blank barcode after trimming clears the field, plays error sound 2 and sends
                // no request.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // The first barcode of the session counts as "same" (sound 0). A different barcode
                // plays sound 1 and becomes the new previous barcode.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }

                if (!TextUtils.isEmpty(mBarCode)) {
                    getGoodsInfo();
                }
            }
        });

        et_barcode.setOnScanListener(new OnScanListener() {

            @Override
            public boolean onScan() {
                // Hardware scans take the same path as the camera button but are filtered first;
                // both end in getGoodsInfo with mBarCode set.
                String input = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                String filtered = Util.getFiltrationBarcode(input);
                InstockCreatBillActivity.this.mBarCode = Util.barcodeIntercept(filtered);
                if (TextUtils.isEmpty(InstockCreatBillActivity.this.mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = InstockCreatBillActivity.this.mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(InstockCreatBillActivity.this.mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = InstockCreatBillActivity.this.mBarCode;
                }
                if (!TextUtils.isEmpty(InstockCreatBillActivity.this.mBarCode)) {
                    getGoodsInfo();
                }
                return false;
            }
        });
        lv_goods.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) // 点击条目修改数量
            {
                // The count shown in the tapped row's view seeds the dialog, and the dialog writes
                // the confirmed value back into that same TextView.
                TextView et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_ChkNum);
            }
        });

        ll_select_supplier.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // While suppliers are already loaded, the cached dialog is reopened. Clearing the
                // keyword makes the text watcher restore the full list; otherwise the list is
                // fetched first and the dialog opens on success.
                if (sAdapter != null && sAdapter.getList().size() > 0) {
                    edt_supplier.setText("");
                    thisDialog.show();
                } else {
                    getSupplierInfo();
                }
            }
        });

        mGoodsInstockAdapter.setOnItemHwChangeClick(new NewGoodsDirectInstockAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(View v, int position) {
                // itemPosiiton and itemGoods must be set before the dialog opens, because its sure
                // button, scan listener and drop-down all write into this row.
                itemPosiiton = position;
                itemGoods = mGoodsList.get(position);
                // The row carries its allowed positions as a JSON string; parsing it here
                // refreshes pList for this row each time.
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });

        mGoodsInstockAdapter.setItemPicClick(new NewGoodsDirectInstockAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // Picture fields are taken from the adapter's list at the tapped position, then
                // getGoodspic decides between showing a known URL and asking the server.
                picname = mGoodsInstockAdapter.getList().get(position).getPicname();
                picurl = mGoodsInstockAdapter.getList().get(position).getPicurl();
                goods_name = mGoodsInstockAdapter.getList().get(position).getGoods_name();
                getGoodspic();
            }
        });

        mGoodsInstockAdapter.setItemInputSnClick(new NewGoodsDirectInstockAdapter.ItemInputSnClick() {
            @Override
            public void setItemInputSnClick(int position) {
                // mSelectGoods is remembered so onActivityResult can attach the serials returned
                // under request code 99 to this row.
                mSelectGoods = mGoodsList.get(position);
                Intent intent = new Intent(mContext, InspectionInputSerialActivity.class);
                intent.putExtra("barcode", mSelectGoods.getBarcode());
                intent.putStringArrayListExtra("serialList", (ArrayList<String>) mSelectGoods.getSerialList());
                startActivityForResult(intent, 99);
            }
        });
    }

    private void showUpdatePosition() {
        // The dialog and its listeners are created only once. Later calls just show it again, and
        // the scan field and buttons report to this activity's onScan and onClick.
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            view.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            et_hw_barcode.setOnScanListener(this);
            builder.setView(view);
            hwDialog = builder.create();
        }
        hwDialog.show();
    }

    /**
     * 长按的时候删除该条目
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press so the item click, which opens the quantity
        // editor, does not also fire.
        showDelDialog(position);
        return true;
    }

    /**
     * Sums goodscount of every row, not conversioncount, so the total counts scanned items in
     * their own units. For example, rows of 2 and 3 give 5.0 before Util.removeZero formats it.
     */
    private void setGoodsTotal(List<StockInOutGoods> mListGoods) {
        Double totalnum = 0.0;
        for (StockInOutGoods goodsinfo : mListGoods) {
            totalnum += goodsinfo.getGoodscount();
        }
        tv_examine_total.setText(Util.removeZero(String.valueOf(totalnum)));
    }

    /**
     * 获取商品信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        // The field is emptied at once because mBarCode already holds the code being looked up.
        et_barcode.setText("");
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.positiongoods.list");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", mBarCode);
        // SearchType 1 asks the server to match sub-unit barcodes, used when the
        // "usefzbarcodeunit" setting is on; otherwise 0 is sent.
        if (PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false)) {//使用副单位条码进行进货
            map.put("SearchType", "1");
        } else {
            map.put("SearchType", "0");
        }

        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                // isDestroyed needs API 17, hence the TargetApi annotation. The dialog is only
                // cancelled while the activity is still alive.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // optInt returns 0 when error_code is missing, so a reply without that field is
                // handled as success.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// APIkey无效
                    // clear() is not called on this branch, so mBarCode still holds the barcode
                    // when message 100 reruns getGoodsInfo after logging in again.
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {// APIkey有效
                    String goods_list = response.optString("goods_list");
                    // Only the first item returned is used, even when the barcode matches several
                    // goods.
                    mList = JSONArray.parseArray(goods_list, StockInOutGoods.class);
                    mGoods = null;
                    if (mList != null && mList.size() > 0) {
                        mGoods = mList.get(0);
                    }
                    if (mGoods != null) {
                        rl_total.setVisibility(View.VISIBLE);
                        // A new item becomes the group's main row ("1") only when no row with the
                        // same goods_id and spec_id exists yet; otherwise it is "0".
                        String isfirstgoods = "1";
                        for (int i = 0; i < mGoodsList.size(); i++) {
                            if (mGoodsList.get(i).getGoods_id().equals(mGoods.getGoods_id()) && mGoodsList.get(i).getSpec_id().equals(mGoods.getSpec_id())) {// 如果是同样的规格
                                isfirstgoods = "0";
                                break;
                            }
                        }
                        if (!isfirstgoods.equals("1")) {  //副商品
                            // The scanned item's num is added to the group's main row whatever row
                            // ends up counting the scan. For example, a main row at 13 plus a scan
                            // with num 12 becomes 25.
                            for (int i = 0; i < mGoodsList.size(); i++) {
                                //查找到主商品 累加换算数量
                                if (mGoodsList.get(i).getGoods_id().equals(mGoods.getGoods_id())
                                        && mGoodsList.get(i).getSpec_id().equals(mGoods.getSpec_id())
                                        && mGoodsList.get(i).getIsfirstgoods().equals("1")) {
                                    float conversionCount = mGoodsList.get(i).getConversioncount();
                                    conversionCount += mGoods.getNum();
                                    mGoodsList.get(i).setConversioncount(conversionCount);
                                    break;
                                }
                            }
                            //遍历当前数据 查找条码是否存在列表中并且单位一致
                            int curverify = -1;
                            for (int i = 0; i < mGoodsList.size(); i++) {
                                // A null fzbarcode is replaced with "" so the split below always
                                // works; the result is a list of the row's comma-separated
                                // sub-unit barcodes.
                                if (mGoodsList.get(i).getFzbarcode() == null) {
                                    mGoodsList.get(i).setFzbarcode("");
                                }
                                List<String> fzBarcodeList = Arrays.asList(mGoodsList.get(i).getFzbarcode().split(","));

                                // A row counts this scan when its barcode equals the input
                                // ignoring case, or when the input is one of its sub-unit
                                // barcodes, and its unit matches. The row's goodscount rises by 1
                                // and it is selected and scrolled to with sound 0.
                                if ((mGoodsList.get(i).getBarcode().equalsIgnoreCase(mBarCode) || fzBarcodeList.contains(mBarCode))
                                        && mGoodsList.get(i).getUnit().equals(mGoods.getUnit())) {//如果是同个商品 且单位一致 数量加一
                                    curverify = i;
                                    speak(0);
                                    float goodsCount = mGoodsList.get(i).getGoodscount();
                                    goodsCount += 1;
                                    mGoodsList.get(i).setGoodscount(goodsCount);
                                    mGoodsInstockAdapter.setSelectPosition(i);
                                    lv_goods.smoothScrollToPosition(i);
                                    break;
                                }
                            }
                            // No row has this barcode in this unit, so the item is appended as a
                            // non-main row with count 1. Its own conversioncount starts at num,
                            // but the group total lives on the main row.
                            if (curverify < 0) { //列表中没有同条码同单位的条目 新增一条
                                speak(sound_type);
                                mGoods.setGoodscount(1);
                                mGoods.setIsfirstgoods(isfirstgoods);
                                mGoods.setConversioncount(mGoods.getNum());
                                mGoodsList.add(mGoods);
                                mGoodsInstockAdapter.setList(mGoodsList);//重新设置setList
                                lv_goods.smoothScrollToPosition(mGoodsList.size() - 1);

                            }
                        } else {//商品列表列表添加商品
                            // The first row of a goods/spec group becomes its main row, and its
                            // conversioncount starts at num. For example, num 12 gives 12.
                            speak(sound_type);
                            mGoods.setGoodscount(1);
                            mGoods.setIsfirstgoods(isfirstgoods);
                            mGoods.setConversioncount(mGoods.getNum());
                            mGoodsList.add(mGoods);
                            mGoodsInstockAdapter.setList(mGoodsList);//重新设置setList
                            lv_goods.smoothScrollToPosition(mGoodsList.size() - 1);
                        }
                        // The total is recalculated from the adapter's list and shown only when a
                        // goods item was found.
                        setGoodsTotal(mGoodsInstockAdapter.getList());
                    }
                    // The input is reset after every valid reply, including one with no goods,
                    // which plays no sound.
                    clear();
                } else {
                    // Any other error code clears the input, plays error sound 2 and shows the
                    // server's error_info.
                    clear();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getSupplierInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.providerList.query");
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (error_code == -2) {// APIkey无效
                    // Message 97 makes the handler call getSupplierInfo again after logging in
                    // again.
                    LoginOutUtil.logout(mContext, mHandler, 97, dialog);
                } else if (error_code == 0) {// APIkey有效
                    String sup_info = response.optString("provider_info_list");
                    if (!TextUtils.isEmpty(sup_info)) {
                        supplierInfos = JSONArray.parseArray(sup_info, SupplierInfo.class);
                        supplierInfos = JSONArray.parseArray(sup_info, SupplierInfo.class);
                        List<SupplierInfo> mySuppsInfos = new ArrayList<SupplierInfo>();
                        // Suppliers whose bBlockUp equals exactly "True" are collected and then
                        // removed, so only active suppliers can be picked. For example, three
                        // suppliers with one blocked leave two.
                        for (SupplierInfo mySuppInfo : supplierInfos) {
                            if (mySuppInfo.getbBlockUp().equals("True")) {
                                mySuppsInfos.add(mySuppInfo);
                            }
                        }
                        if (mySuppsInfos.size() > 0) {
                            supplierInfos.removeAll(mySuppsInfos);
                        }
                        showMyDialog();
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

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
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
        } else {
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.pda.picture.query");
            map.put("picname", picname);
            // picflag depends on the stored login name: one specific name sends 2 and all others
            // send 1.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("user_example1")) {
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
                    int error_code = response.optInt("error_code");
                    if (error_code == -2) {// APIkey无效
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (error_code == 0) {// APIkey有效
                        // On success the server returns the picture URL in the error_info field.
                        String picurl = response.optString("error_info");
                        speak(0);
                        showPicDialog(picurl, goods_name, 1);
                    } else {
                        speak(2);
                        String error_info = response.optString("error_info");
                        CustomToast.showToast(mContext, error_info);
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
    }

    /**
     * The dialog, the adapter over supplierInfos and the text watcher are created only on the
     * first call. List taps go to this activity's onItemClick, which records the chosen supplier.
     */
    private void showMyDialog() {
        if (thisDialog == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_suppliers, null);
            builder.setView(view);
            ListView lv = (ListView) view.findViewById(R.id.lv_pick);
            edt_supplier = (EditText) view.findViewById(R.id.edt_supplier);
            lv.setOnItemClickListener(this);
            thisDialog = builder.create();
            sAdapter = new SupplierAdapter(mContext, supplierInfos);
            lv.setAdapter(sAdapter);
            edt_supplier.addTextChangedListener(textWatcher);
        }
        thisDialog.show();
    }


    /**
     * Quantity editor for one row. Confirming stores the new count, shifts the group's
     * conversioncount by the change and refreshes the total.
     */
    private void showDialog(final int position, final TextView et_goods_ChkNum) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        // The list is re-read from the adapter so position indexes the same row the user tapped.
        mGoodsList = mGoodsInstockAdapter.getList();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside this
        // AlertDialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        final Button btn_ok = (Button) window.findViewById(R.id.btn_ok);

        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String text_count = et_goods_ChkNum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(text_count);
        // The shown count is cut to a whole number. For example, "3.5" gives 3, while empty text
        // or "0" gives 0.
        if (!TextUtils.isEmpty(text_count) && !"0".equals(text_count)) {
            count = (int) Double.parseDouble(text_count);
        } else {
            count = 0;
        }
        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new OnClickListener() // 加号点击事件
        {

            @Override
            public void onClick(View v) {
                // If the typed text is numeric it replaces count before adding. For example,
                // typing "7" and pressing plus shows 8; non-numeric text adds to the previous
                // count.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        tv_minus.setOnClickListener(new OnClickListener() // 减号的点击事件
        {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // Minus stops at 0, so the dialog never shows a negative count.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        btn_ok.setOnClickListener(new OnClickListener() // 在输入点击事件之后将值传递过来并且设置原有的条目
        {

            @Override
            public void onClick(View v) {
                String mCount = et_count.getText().toString().trim();
                // Empty or non-numeric text is refused with a prompt, and the dialog stays open.
                if (TextUtils.isEmpty(mCount) || !Util.isNumeric(mCount)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                mSelectGoods = mGoodsList.get(position);
                float inputCount = Float.parseFloat(mCount);
                // The count may not fall below the number of serials already recorded. For
                // example, with 3 serials an input of 2 is refused with error sound 2.
                if (mSelectGoods.getSerialList() != null && inputCount < mSelectGoods.getSerialList().size()) {
                    CustomToast.showToast(mContext, "验货量不能小于序列号数量！");
                    speak(2);
                    return;
                }
                et_goods_ChkNum.setText(Util.removeZero(inputCount + ""));
                // This runs before setGoodscount because it needs the old count: the main row
                // gains (new - old) × num. For example, going from 2 to 5 with num 12 adds 36. The
                // main row may be the edited row itself.
                for (int i = 0; i < mGoodsList.size(); i++) {
                    if (mGoodsList.get(i).getGoods_id().equals(mSelectGoods.getGoods_id()) && mGoodsList.get(i).getSpec_id().equals(mSelectGoods.getSpec_id()) && mGoodsList.get(i).getIsfirstgoods().equals("1")) {// 如果是同样的规格
                        float conversionCount = mGoodsList.get(i).getConversioncount();
                        conversionCount += (inputCount - mSelectGoods.getGoodscount()) * mSelectGoods.getNum();//加上要增加的数量
                        mGoodsList.get(i).setConversioncount(conversionCount);
                        break;
                    }
                }
                mSelectGoods.setGoodscount(inputCount);
                setGoodsTotal(mGoodsList);
                mGoodsInstockAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });

        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() // 点击取消按钮
        {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * Reuses the position-type dialog layout, relabels its first three options as purchase, retail
     * and wholesale price, and hides the fourth option. The check mark follows the stored
     * preference each time it opens.
     */
    private void showPriceDialog() {
        // type = 1,2,3 分别代表 进货价，零售价，批发价
        int priceType = PreferenceUtils.getPrefInt(mContext, "InstockCreatBill_price_type", 1);
        if (priceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_positiontype, null);
            view.findViewById(R.id.ll_onlyposition).setOnClickListener(this);
            view.findViewById(R.id.ll_onlypositionremark).setOnClickListener(this);
            view.findViewById(R.id.ll_positionandremark).setOnClickListener(this);
            view.findViewById(R.id.ll_price_none).setOnClickListener(this);
            view.findViewById(R.id.ll_price_none).setVisibility(View.GONE);
            TextView tv_pick_position = (TextView) view.findViewById(R.id.tv_pick_position);
            TextView tv_pisition_remark = (TextView) view.findViewById(R.id.tv_pisition_remark);
            TextView tv_all_remark = (TextView) view.findViewById(R.id.tv_all_remark);
            iv_onlyposition = (ImageView) view.findViewById(R.id.iv_onlyposition);
            iv_onlypositionremark = (ImageView) view.findViewById(R.id.iv_onlypositionremark);
            iv_positionandremark = (ImageView) view.findViewById(R.id.iv_positionandremark);
            iv_price_none = (ImageView) view.findViewById(R.id.iv_price_none);
            tv_pick_position.setText("进货价");
            tv_pisition_remark.setText("零售价");
            tv_all_remark.setText("批发价");
            builder.setView(view);
            priceDialog = builder.create();
        }
        setPriceSelect(priceType);
        priceDialog.show();

    }

    /**
     * Maps the stored price type to its label. Values other than 1 to 3 give an empty string.
     */
    private String getPriceType() {
        int priceType = PreferenceUtils.getPrefInt(mContext, "InstockCreatBill_price_type", 1);
        String price = "";
        switch (priceType) {
            case 1:
                price = "进货价";
                break;
            case 2:
                price = "零售价";
                break;
            case 3:
                price = "批发价";
                break;
            default:
                break;
        }
        return price;
    }


    /**
     * All marks are hidden first so only the chosen one shows; a value outside 1 to 4 leaves none
     * visible.
     */
    private void setPriceSelect(int type) {
        iv_onlyposition.setVisibility(View.INVISIBLE);
        iv_onlypositionremark.setVisibility(View.INVISIBLE);
        iv_positionandremark.setVisibility(View.INVISIBLE);
        iv_price_none.setVisibility(View.INVISIBLE);
        switch (type) {
            case 1:
                iv_onlyposition.setVisibility(View.VISIBLE);
                break;
            case 2:
                iv_onlypositionremark.setVisibility(View.VISIBLE);
                break;
            case 3:
                iv_positionandremark.setVisibility(View.VISIBLE);
                break;
            case 4:
                iv_price_none.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * 清除条码
     */
    private void clear() {
        // Resets the barcode state and returns focus to the scan field so the next scan lands
        // there.
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 弹出保存dialog
     */
    private void showDialog() {
        // Asks before submitting. After confirmation an empty list is refused; otherwise
        // submission goes straight to goodsConfirm, or through verifyHW when precise positioning
        // is on.
        Builder builder = new Builder(mContext);
        builder.setMessage("您确定要提交验货单？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                mGoodsList = mGoodsInstockAdapter.getList();
                if (mGoodsList.size() < 1) {
                    CustomToast.showToast(mContext, "请先扫描单号");
                    return;
                }

                if (!preciseFlag) {
                    //未开启精确定位
                    goodsConfirm();
                } else {
                    verifyHW();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

            }
        });
        builder.create().show();

    }


    /**
     * Requires a supplier and a recommended position on every row. If any row lacks one, the last such
     * row is highlighted and scrolled to instead of submitting.
     */
    private void verifyHW() {
        int position = 0;
        boolean flag = true;
        // Every row is checked, so position ends at the last row whose recommendpostion is empty.
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (TextUtils.isEmpty(mGoodsList.get(i).getRecommendpostion())) {
                position = i;
                flag = false;
            }
        }
        // A missing supplier is reported before any row is highlighted.
        if (supplierInfo == null) {
            CustomToast.showToast(mContext, "请先选择供货商");
            return;
        }
        if (flag) {
            goodsConfirm();
        } else {
            mGoodsInstockAdapter.setSelectPosition(position);
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(position);
        }
    }


    /**
     * The title's back button sends a KEYCODE_BACK event with repeat count 0 through onKeyDown, so
     * it gets the same exit confirmation as the hardware key.
     */
    private void initTitle() {
        TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("验货开单");
        tv_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                InstockCreatBillActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    /**
     * Supplier chosen in the picker. It stays null until one is tapped, submission is refused
     * while it is null, and it is kept after a successful submit.
     */
    private SupplierInfo supplierInfo;

    /**
     * Filters suppliers by case-insensitive substring of provider_name. For example, "ab" matches
     * "Tabs"; an empty keyword restores the full list.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String keyword = edt_supplier.getText().toString();
            if (TextUtils.isEmpty(keyword)) {
                sAdapter.setList(supplierInfos);
            } else {
                searchSupplierInfos.clear();
                for (SupplierInfo sInfo : supplierInfos) {
                    if (sInfo.getProvider_name().toUpperCase().contains(keyword.toUpperCase())) {
                        searchSupplierInfos.add(sInfo);
                    }
                }
                sAdapter.setList(searchSupplierInfos);
            }

            sAdapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 确认提交 提交信息包含接口中所必须的
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // The supplier is checked again here because goodsConfirm is also reached directly when
        // precise positioning is off.
        if (supplierInfo == null) {
            CustomToast.showToast(mContext, "请先选择供货商");
            return;
        }
        // The progress dialog is shown as non-cancellable while the submission is in flight.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.purchase.examine");// 提交方法

        List<InnerInstockGoods> submitGoods = new ArrayList<>();
        mGoodsList = mGoodsInstockAdapter.getList();

        // With sub-unit barcodes on, only main rows are sent, each carrying its group's
        // conversioncount cut to int. For example, a main row at 13 sends 13 and its sub-unit rows
        // send nothing.
        if (PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false)) {//使用副单位条码进行进货
            for (int i = 0; i < mGoodsList.size(); i++) {//查找到所有的主节点 计算副单位的总数
                if (mGoodsList.get(i).getIsfirstgoods().equals("1")) {
                    InstockCreatBillActivity.InnerInstockGoods mIGoods = new InstockCreatBillActivity.InnerInstockGoods();
                    mIGoods.setGoodsId(mGoodsList.get(i).getGoods_id());
                    mIGoods.setGoodsName(mGoodsList.get(i).getGoods_name());
                    mIGoods.setSpecId(mGoodsList.get(i).getSpec_id());
                    mIGoods.setGoodsCount((int) mGoodsList.get(i).getConversioncount());
                    mIGoods.setPosition(mGoodsList.get(i).getRecommendpostion());
                    mIGoods.setSid(Util.getListToStr(mGoodsList.get(i).getSerialList()));
                    submitGoods.add(mIGoods);
                }
            }
        } else {
            // Otherwise every row is sent with goodscount cut to int. For example, 2.5 is sent as
            // 2.
            for (int i = 0; i < mGoodsList.size(); i++) {
                InstockCreatBillActivity.InnerInstockGoods mIGoods = new InstockCreatBillActivity.InnerInstockGoods();
                mIGoods.setGoodsId(mGoodsList.get(i).getGoods_id());
                mIGoods.setGoodsName(mGoodsList.get(i).getGoods_name());
                mIGoods.setGoodsCount((int) mGoodsList.get(i).getGoodscount());
                mIGoods.setSpecId(mGoodsList.get(i).getSpec_id());
                mIGoods.setPosition(mGoodsList.get(i).getRecommendpostion());
                mIGoods.setSid(Util.getListToStr(mGoodsList.get(i).getSerialList()));
                submitGoods.add(mIGoods);
            }
        }
        // The goods objects are serialized by fastjson and placed inside the hand-built content
        // object below.
        String goods = JSONArray.toJSONString(submitGoods);
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        // content has the form
        // {"ProviderID":"<id>","regOperator":"<login>","WareHouseID":"<id>","PriceSpec":"<type>","goodslist":[...]},
        // with every value except goodslist written as a quoted string.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"ProviderID\"").append(":").append("\"").append(supplierInfo.getProvider_id()).append("\"").append(",");
        sb.append("\"regOperator\"").append(":").append("\"").append(loginname).append("\"").append(",");
        sb.append("\"WareHouseID\"").append(":").append("\"").append(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)).append("\"").append(",");
        // PriceSpec sends the type field. It starts from the price type saved in preferences and
        // the price dialog updates it. Choosing "忽略价格" sends 0 while storing 4.
        sb.append("\"PriceSpec\"").append(":").append("\"").append(type + "").append("\"").append(",");
        sb.append("\"goodslist\"").append(":").append(goods);
        sb.append("}");
        Logger.d(sb.toString());

        map.put("content", sb.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                if (error_code == -2) {// APIkey无效
                    // Message 99 has no case in mHandler, so the submission is not repeated after
                    // logging in again.
                    LoginOutUtil.logout(mContext, mHandler, 99, mPD_dialog);
                } else if (error_code == 0) {// APIkey有效
                    // On success the rows are emptied and the total hidden; the chosen supplier
                    // and price type stay for the next bill.
                    CustomToast.showToast(mContext, "生成成功");
                    mGoodsList.clear();
                    rl_total.setVisibility(View.GONE);
                    mGoodsInstockAdapter.setList(mGoodsList);
                } else {
                    // On a server error the rows are kept so the user can correct and resubmit,
                    // and only the barcode input is reset.
                    if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    clear();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                clear();
            }
        });
    }

    /**
     * 重写返回键 提示是否退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press of a held key is handled. If rows exist, the user must confirm
        // before leaving; otherwise the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mGoodsInstockAdapter.getList().size() != 0) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming leaves the screen and discards the rows, which are not saved anywhere in this
     * class.
     */
    private void showExitDialog() {
        Builder builder = new Builder(mContext);
        builder.setMessage("当前正在验货中，请确认是否退出");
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
     * 删除该商品
     *
     * @param position
     */
    private void showDelDialog(final int position) {
        // Asks before deleting a row; the deletion itself and the group bookkeeping are done in
        // removeGoodsRow.
        Builder builder = new Builder(mContext);
        builder.setMessage("是否从列表中删除该货品");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The row is removed; its converted quantity leaves the main row and the shown
                // total is recalculated.
                removeGoodsRow(position);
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
     * Removes a row and keeps the main row's conversioncount and the shown total in step. When the
     * main row is removed, another row of the same goods/spec becomes the main row.
     */
    private void removeGoodsRow(int position) {
        List<StockInOutGoods> list = mGoodsInstockAdapter.getList();
        StockInOutGoods delGoods = list.get(position);
        StockInOutGoods mainGoods = null;
        // Picks the first other row of the same goods/spec, or a later one marked "1", so an
        // existing main row is preferred over any other row.
        for (StockInOutGoods g : list) {
            if (g != delGoods && g.getGoods_id().equals(delGoods.getGoods_id()) && g.getSpec_id().equals(delGoods.getSpec_id())
                    && (mainGoods == null || "1".equals(g.getIsfirstgoods()))) {
                mainGoods = g;
            }
        }
        if (mainGoods != null) {
            // When the main row is deleted, its group total moves to the new main row; otherwise
            // the existing main row's total is used. Example: main A (count 1, num 1) and B (count
            // 1, num 12) give 13. Deleting A leaves B as main with 13 − 1 = 12, and deleting B
            // leaves A with 13 − 12 = 1.
            float base = "1".equals(delGoods.getIsfirstgoods()) ? delGoods.getConversioncount() : mainGoods.getConversioncount();
            mainGoods.setIsfirstgoods("1");
            mainGoods.setConversioncount(base - delGoods.getGoodscount() * delGoods.getNum());
        }
        // A row with no other rows of its goods/spec is removed without any total adjustment.
        mGoodsInstockAdapter.remove(position);
        setGoodsTotal(mGoodsInstockAdapter.getList());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The index is read from the adapter's current list, so a tap in a filtered list picks the
        // supplier actually shown.
        supplierInfo = sAdapter.getList().get(position);
        sAdapter.setSelectSupplier(supplierInfo.getProvider_name());
        tv_supplier.setText(supplierInfo.getProvider_name());
        Util.hideInput(mContext, edt_supplier);
        thisDialog.cancel();
    }


    @Override
    public void onClick(View v) {
        // Shared click handler for the price row, the price dialog options and the position dialog
        // buttons.
        switch (v.getId()) {
            case R.id.iv_pull_down:
                showSpinWindow();
                break;
            case R.id.ll_execute_price:
                showPriceDialog();
                break;
            case R.id.ll_onlyposition:
                // Each price option sets the value sent as PriceSpec, moves the check mark, stores
                // the choice, updates the label and closes the dialog.
                type = 1;
                setPriceSelect(1);
                PreferenceUtils.setPrefInt(mContext, "InstockCreatBill_price_type", 1);
                tv_price.setText("进货价");
                priceDialog.cancel();
                break;
            case R.id.ll_onlypositionremark:
                type = 2;
                setPriceSelect(2);
                PreferenceUtils.setPrefInt(mContext, "InstockCreatBill_price_type", 2);
                tv_price.setText("零售价");
                priceDialog.cancel();
                break;
            case R.id.ll_positionandremark:
                type = 3;
                setPriceSelect(3);
                PreferenceUtils.setPrefInt(mContext, "InstockCreatBill_price_type", 3);
                tv_price.setText("批发价");
                priceDialog.cancel();
                break;
            case R.id.ll_price_none:
                // Ignore price sends 0 but stores 4; onCreate maps the stored 4 back to 0.
                type = 0;
                setPriceSelect(4);
                PreferenceUtils.setPrefInt(mContext, "InstockCreatBill_price_type", 4);
                tv_price.setText("忽略价格");
                priceDialog.cancel();
                break;
            case R.id.tv_cancle:
                hwDialog.cancel();
                break;
            case R.id.tv_sure:
                // The sure button does not clear the field, unlike onScan.
                String posstion = et_hw_barcode.getText().toString();
                if (TextUtils.isEmpty(posstion)) {
                    CustomToast.showToast(mContext, "请扫描或者输入货位号");
                    return;
                }
                // A name that exactly matches one of the row's known positions is applied locally
                // with no server call.
                if (pList != null && pList.size() > 0) {
                    for (PositionInfo mpInfo : pList) {
                        if (mpInfo.getPosition_name().equals(posstion)) {
                            itemGoods.setRecommendpostion(posstion);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            hwDialog.cancel();
                            return;
                        }
                    }
                }
                // An unknown position is checked and bound on the server only with precise
                // positioning on; otherwise it is refused with error sound 2.
                if (preciseFlag) {
                    getGoodsPosition(posstion);
                } else {
                    CustomToast.showToast(mContext, "该货位不包含该货品");
                    speak(2);
                }
                break;
        }
    }

    @Override
    public boolean onScan() {
        // The field is read and then cleared so the next scan starts empty. Empty input is
        // ignored, and the matching rules are the same as the sure button's.
        String posstion = et_hw_barcode.getText().toString();
        et_hw_barcode.setText("");
        if (!TextUtils.isEmpty(posstion)) {
            if (pList != null && pList.size() > 0) {
                for (PositionInfo mpInfo : pList) {
                    if (mpInfo.getPosition_name().equals(posstion)) {
                        itemGoods.setRecommendpostion(posstion);
                        mGoodsInstockAdapter.notifyDataSetChanged();
                        hwDialog.cancel();
                        return false;
                    }
                }
            }
            if (preciseFlag) {
                getGoodsPosition(posstion);
            } else {
                CustomToast.showToast(mContext, "该货位不包含该货品");
                speak(2);
            }
        }
        return false;
    }

    /**
     * Checks that the position exists in the current warehouse and binds it on success. There is
     * no progress dialog, and error_code -2 is handled like any other error.
     */
    private void getGoodsPosition(final String positionName) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_hw_barcode);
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
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
            }
        });
    }

    /**
     * Binds itemGoods' barcode to the position on the server. Only on success is the row updated,
     * so a failure leaves the old position.
     */
    private void bindGoodsPosition(final String positionName) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.update");// 更新方法
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", itemGoods.getBarcode());
        map.put("OperationType", null);
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_hw_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    itemGoods.setRecommendpostion(positionName);
                    mGoodsList.set(itemPosiiton, itemGoods);
                    mGoodsInstockAdapter.notifyDataSetChanged();
                    hwDialog.cancel();
                    // The sound reused here is the one chosen at the last barcode entry.
                    speak(sound_type);
                    CustomToast.showToast(mContext, "绑定成功!");
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }
        });

    }

    /**
     * 显示货位下拉列表
     */
    private void showSpinWindow() {
        // A new popup is made on each call, but hwAdapter is created once. setList(pList) below
        // refreshes it with the current row's positions.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new OnItemClickListener() {

            // Choosing from the drop-down sets the row's position locally with no server call,
            // since these positions are already known for the row.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                hwAdapter.setPosition(pList.get(position).getPosition_name());
                itemGoods.setRecommendpostion(pList.get(position).getPosition_name());
                hwDialog.cancel();
                mGoodsList.set(itemPosiiton, itemGoods);
                mGoodsInstockAdapter.notifyDataSetChanged();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        // The popup is as wide as the input panel and drops down beneath it.
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * Goods entry serialized into the goodslist array of the submitted content.
     */
    class InnerInstockGoods {
        private String GoodsId;
        private String SpecId;
        /**
         * An int field, so fractional counts and conversion totals are cut down when goodsConfirm
         * fills it.
         */
        private int GoodsCount;
        private String GoodsName;
        private String Remark;
        private String Position;
        /**
         * The row's serial list joined by Util.getListToStr.
         */
        private String Sid;

        public String getGoodsName() {
            return GoodsName;
        }

        public void setGoodsName(String goodsName) {
            GoodsName = goodsName;
        }

        public String getGoodsId() {
            return GoodsId;
        }

        public void setGoodsId(String goodsId) {
            GoodsId = goodsId;
        }

        public String getSpecId() {
            return SpecId;
        }

        public void setSpecId(String specId) {
            SpecId = specId;
        }

        public int getGoodsCount() {
            return GoodsCount;
        }

        public void setGoodsCount(int goodsCount) {
            GoodsCount = goodsCount;
        }

        public String getRemark() {
            return Remark;
        }

        public void setRemark(String remark) {
            Remark = remark;
        }

        public String getPosition() {
            return Position;
        }

        public void setPosition(String position) {
            Position = position;
        }

        public String getSid() {
            return Sid;
        }

        public void setSid(String sid) {
            Sid = sid;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 99://序列号录入结果集
                    List<String> serialList = data.getStringArrayListExtra("serialArray");
                    if (serialList == null) {
                        serialList = new ArrayList<>();
                    }
                    if (mSelectGoods != null) {
                        mSelectGoods.setSerialList(serialList);
                        // If more serials were entered than the row's count, the count is raised
                        // to match and the main row gains the difference × num. For example, count
                        // 2, five serials and num 1 add 3 and set the count to 5. Fewer serials
                        // leave the count unchanged.
                        if (mSelectGoods.getGoodscount() < serialList.size()) {
                            for (StockInOutGoods g : mGoodsList) {
                                if (g.getGoods_id().equals(mSelectGoods.getGoods_id()) && g.getSpec_id().equals(mSelectGoods.getSpec_id()) && "1".equals(g.getIsfirstgoods())) {
                                    g.setConversioncount(g.getConversioncount() + (serialList.size() - mSelectGoods.getGoodscount()) * mSelectGoods.getNum());
                                    break;
                                }
                            }
                            mSelectGoods.setGoodscount(serialList.size());
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            setGoodsTotal(mGoodsList);
                        }

                    }
                    break;
            }
        }
    }
}

/*
 * Lets a user check the goods received for one purchase order with a barcode scanner and then
 * submit the counted quantities. On start a background thread reads the order ids of lines stored
 * by an earlier temporary save and hands them to the main-thread handler. If this order has stored
 * lines, their counts and batch lists are copied onto the server's detail lines, and lines already
 * fully received are dropped. A scanned code is matched by main or secondary barcode, or through a
 * server lookup by goods code, and the matched line's count grows by a quantity the server
 * converts for that unit; batch-managed lines go through batch selection. Counts above the
 * expected remainder need one confirmation per line, and the shared fields mSelectGoods, mBarCode
 * and sound_type carry the current scan between the asynchronous callbacks.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.InstockSelectHPGoodsAdapter;
import com.df.cloud.adapter.NewGoodsInstockAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.model.InstockGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * 采购单明细
 *
 */
public class InstockDetailActivity extends BaseActivity implements View.OnClickListener, ScanEditText.OnScanListener {

    private Activity mContext;

    //采购单ID
    private String mOrderId = "";
    /**
     * Order number shown in the header and sent as OrderNO in the submit payload.
     */
    private String mOrderno = "";
    /**
     * Working list of order lines. getOrderDetail replaces it with a new list and passes that list
     * to the adapter through setList, so any other code that replaces it must call setList too.
     */
    private List<InstockGoods> mGoodsList = new ArrayList<InstockGoods>();

    private ScanEditText et_barcode;
    private ImageView iv_camera;

    private Button btn_save;
    private TextView tv_goods_total;
    private TextView tv_examine_total, tv_OrderNO;
    private ListView lv_goods;
    private ListView lv_selectgoods;

    /**
     * Line the current scan, list tap or dialog acts on. Later callbacks read it (the batch
     * picker, getGoodsInfo, onActivityResult), so it must be set before those are started.
     */
    private InstockGoods mSelectGoods;
    /**
     * Cleaned barcode of the current scan. Both code-lookup paths overwrite it with the matched
     * line's own barcode, and it is the value sent to the quantity conversion request.
     */
    private String mBarCode;
    private String mLastBarCode = "";
    /**
     * Sound passed to speak after a successful add: 0 for a repeated code, 1 for a new code.
     * Failures call speak(2) directly.
     */
    private int sound_type;

    /**
     * Picture fields are set by the row picture click and read by getGoodspic; picurl, when
     * present, skips the server query.
     */
    private String picurl;
    private String picname;

    private String goods_name;

    private AlertDialog dlg;
    private EditText et_count;
    /**
     * Integer working value for the +/- buttons of the count dialog. Decimal input is truncated
     * toward zero, so "7.9" becomes 7.
     */
    private int count;
    /**
     * Index of the selected line in mGoodsList. It is -1 after a new scan starts, and also when
     * indexOf does not find the line.
     */
    private int mSelectPosion;

    /**
     * Set by initSelectGoods once any count has been applied. After that the back key asks for
     * confirmation before leaving; the shown code never clears it.
     */
    private boolean verifyFlag = false;

    private SpinerPopWindow mSpinerPopWindow;
    private LinearLayout ll_hpcx_barcode_panel;
    private ScanEditText et_hw_barcode;
    private HwAdapter mAdapter;
    /**
     * Positions offered for the line being edited, parsed from that line's position JSON. It may
     * be null, so the shown readers check it for null and for size before use.
     */
    private List<PositionInfo> pList = new ArrayList<PositionInfo>();
    private Dialog thisDialog;
    /**
     * Line whose recommended position is being edited; itemPosiiton is its index in mGoodsList,
     * and it stays -1 until a row's position button is tapped.
     */
    private InstockGoods itemGoods;
    private int itemPosiiton;

    private NewGoodsInstockAdapter mGoodsInstockAdapter;
    private ProgressDialog mPD_dialog;
    private InstockSelectHPGoodsAdapter mSelGoodsPDAdapter;
    /**
     * Created on first use and reused, with its batch list swapped on each call.
     */
    private BatchSelectDialog batchSelectDialog;
    //扫码匹配到的货品
    private List<InstockGoods> mSearchGoods = new ArrayList<InstockGoods>();
    /**
     * Goods picker for scans that match several lines. It is built once, and its list and item
     * listener are refreshed on each show.
     */
    private Dialog goodsSelectDialog;

    //是否开启精准模式
    private boolean preciseFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order of steps: the extras and the precise flag are read first, because initView writes
        // the order number into the header and initTitle reads preciseFlag. getData runs last
        // because its result fills the adapter that initView creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;
        itemPosiiton = -1;
        mOrderId = getIntent().getStringExtra("order_id");
        mOrderno = getIntent().getStringExtra("order_no");
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        initView();
        initTitle();
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 检查是本地是否有数据
     */
    private void getData() {
        //先查询本地操作结果

        new Thread(new Runnable() {
            // The query runs on a plain thread so the database read stays off the UI thread. The
            // result is handed to mHandler, which runs it on the main looper.
            @Override
            public void run() {
                // Reads inventory_id for every stored row, not only this order's rows; the match
                // against mOrderId happens later in case 99 on the main thread.
                Cursor cursor = Connector.getDatabase().rawQuery("select inventory_id from InstockGoods", null);
                List<String> ids = new ArrayList<String>();
                // A failure while reading rows is swallowed, so the ids read up to that point are
                // still delivered and the cursor is still closed.
                try {
                    while (cursor.moveToNext()) {
                        ids.add(cursor.getString(cursor.getColumnIndex("inventory_id")));
                    }
                } catch (Exception e) {
                }
                cursor.close();
                Message msg = new Message();
                msg.what = 99;
                msg.obj = ids;
                mHandler.sendMessage(msg);
            }
        }).start();

    }

    /**
     * Bound to the main looper, so the database result and re-login messages run on the UI thread.
     * 99 carries the local ids; 100 reloads the order detail; 101 repeats the submit; 102 the
     * goods code lookup; 103 the shelf-life lookup.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getOrderDetail();
                    break;
                case 101:
                    goodsConfirm();
                    break;
                case 102:
                    getGoodsCodeInfo(mBarCode);
                    break;
                case 103:
                    getGoodsInfo();
                    break;

                // Stored lines for this order are loaded before the detail request is made.
                // getOrderDetail needs them in mGoodsList to copy their counts onto the fresh
                // server lines, and the detail is fetched whether or not stored lines exist.
                case 99: //判断本地是否有次数据
                    List<String> ids = (List<String>) msg.obj;
                    if (ids != null && ids.size() > 0 && ids.contains(mOrderId)) {
                        mGoodsList = DataSupport.where("inventory_id = ?", mOrderId).find(InstockGoods.class);
                    }
                    getOrderDetail();
                    break;
            }
        }
    };

    //统计应到总数和实到总数
    private void setGoodsTotal(List<InstockGoods> list) {
        // Expected total counts only the positive remainder Count1 - Chkcount of each line, while
        // the examined total adds every counted quantity, including counts above the remainder.
        // Example: lines (Count1 10, Chkcount 4, counted 7) and (Count1 3, Chkcount 5, counted 0)
        // give expected 6 + 0 = 6 and examined 7.
        Double total_goods = 0.0;
        Double examine_goods = 0.0;
        for (InstockGoods goods : list) {
            // An empty Chkcount is set to "0" on the line itself so that Double.valueOf below does
            // not throw. This also changes the stored value that later checks read.
            if (TextUtils.isEmpty(goods.getChkcount())) {
                goods.setChkcount("0");
            }
            if (Double.valueOf(goods.getCount1()) - Double.valueOf(goods.getChkcount()) > 0) {//对盘亏的商品不计算
                total_goods += Double.valueOf(goods.getCount1()) - Double.valueOf(goods.getChkcount());
            }
            examine_goods += goods.getGoodsCHKCount();
        }
        tv_goods_total.setText("应到总数：" + Util.removeZero(String.valueOf(total_goods)));
        tv_examine_total.setText(Util.removeZero(String.valueOf(examine_goods)));
        // Red shows any difference, whether under or over; green shows only an exact match. In the
        // example above, 6 against 7 is shown red.
        if (total_goods - examine_goods != 0) {
            tv_examine_total.setTextColor(getResources().getColor(R.color.red));
        } else {
            tv_examine_total.setTextColor(getResources().getColor(R.color.Green));
        }
    }

    /**
     * 获取采购单明细
     */
    private void getOrderDetail() {
        // Requests the order's detail lines for the warehouse saved in preferences, with a default
        // of 0. The reply's "orders" array is parsed into InstockGoods.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.purchaseDetailList.query");
        map.put("ID", mOrderId);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams rp = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, rp, new JsonHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Logger.json(response.toString());
                int error_code = response.optInt("error_code");

                // -2 starts the re-login flow with code 100, which makes mHandler run this request
                // again.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String order_list = response.optString("orders");
                    if (!TextUtils.isEmpty(order_list)) {
                        List<InstockGoods> goods_list = JSONArray.parseArray(order_list, InstockGoods.class);
                        boolean flag = false;
                        StringBuilder builder = new StringBuilder();
                        // Merge step: for each stored line that has a barcode, the first server
                        // line with an equal barcode takes its counted quantity and its batch
                        // list, parsed back from the JSON string that save() wrote.
                        if (mGoodsList != null) {
                            for (InstockGoods goods : mGoodsList) {
                                flag = false;
                                for (InstockGoods goods1 : goods_list) {
                                    if (!TextUtils.isEmpty(goods.getBarCode())) {
                                        if (goods.getBarCode().equals(goods1.getBarCode())) {
                                            flag = true;
                                            goods1.setGoodsCHKCount(goods.getGoodsCHKCount());
                                            if (!TextUtils.isEmpty(goods.getInBatchlistStr())) {
                                                goods1.setInBatchlist(JSON.parseArray(goods.getInBatchlistStr(), BatchinfoBean.class));
                                            }
                                            break;
                                        }
                                    }
                                }
                                // A stored line with no match is added to the message as 【goods
                                // no,spec name】, with entries separated by commas. A stored line
                                // with an empty barcode never matches and so is always listed.
                                if (!flag) {
                                    if (TextUtils.isEmpty(builder.toString())) {
                                        builder.append("【" + goods.getGoodsNo() + "," + goods.getSpecName() + "】");
                                    } else {
                                        builder.append(",");
                                        builder.append("【" + goods.getGoodsNo() + "," + goods.getSpecName() + "】");
                                    }
                                }
                            }
                        }
                        // Drops lines that are already fully received: Count1 <= Chkcount +
                        // ChkNum, with empty values taken as "0". Example: Count1 10, Chkcount 6,
                        // ChkNum 4 gives 10 <= 10, so the line is removed; with ChkNum 3 it is
                        // kept.
                        List<InstockGoods> list = new ArrayList<InstockGoods>();
                        for (InstockGoods goods : goods_list) {
                            if (TextUtils.isEmpty(goods.getChkcount())) {
                                goods.setChkcount("0");
                            }
                            if (TextUtils.isEmpty(goods.getChkNum())) {
                                goods.setChkNum("0");
                            }
                            if (Double.valueOf(goods.getCount1()) <= Util.doubleAdd(Double.valueOf(goods.getChkcount()), Double.valueOf(goods.getChkNum()))) {
                                list.add(goods);
                            }

                        }
                        if (list.size() > 0) {
                            goods_list.removeAll(list);
                        }
                        // The filtered server list becomes the working list, and the adapter and
                        // the totals are refreshed from it before the stopped-goods dialog is
                        // shown.
                        mGoodsList = goods_list;
                        mGoodsInstockAdapter.setList(mGoodsList);
                        setGoodsTotal(mGoodsList);
                        if (!TextUtils.isEmpty(builder.toString())) {
                            showGoodsChangeDialog(builder.toString());
                        }

                        // Stored rows for this order are deleted once merged, so their counts
                        // apply only to this load. The merged values stay in memory until the next
                        // temporary save writes them again.
                        try {
                            DataSupport.deleteAll(InstockGoods.class, "inventory_id = ? ", mOrderId);
                        } catch (SQLiteException e) {

                        }

                    }
                } else {

                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }

            }

            // Network failures leave the list unchanged and show no message.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }
        });

    }

    private void initView() {

        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_OrderNO.setText("采购单号：" + mOrderno);
        tv_goods_total = (TextView) findViewById(R.id.tv_goods_total);
        tv_examine_total = (TextView) findViewById(R.id.tv_examine_total);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        findViewById(R.id.rl_total).setVisibility(View.VISIBLE);
        // The adapter starts with the empty initial list; loaded lines reach it later through
        // setList in getOrderDetail.
        mGoodsInstockAdapter = new NewGoodsInstockAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);

        mGoodsInstockAdapter.setOnItemHwChangeClick(new NewGoodsInstockAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {

                // The index is kept because showSpinWindow and bindGoodsPosition write itemGoods
                // back into mGoodsList at this index.
                itemPosiiton = position;//记录当前点击的货品索引
                itemGoods = mGoodsList.get(position);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting needs a confirmation first; goodsConfirm runs only from its positive
                // button.
                showDialog();
            }
        });

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // The camera path applies only barcodeIntercept. The scanner path below also runs
                // getFiltrationBarcode first, so the same raw text can give a different code on
                // each path.
                mBarCode = Util.barcodeIntercept(query);
                // Empty input after cleaning clears the field and plays the error sound without
                // touching the list.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // The last barcode holds the previous code, so each scan is compared with the one
                // before it. Sound 0 means the same code and sound 1 means a different code.
                // getGoodsInfo errors reset it to "".
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                verify();
            }
        });

        //输入框的单击监听事件
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String query = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);

                query = Util.getFiltrationBarcode(query);
                mBarCode = Util.barcodeIntercept(query);

                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                verify();
                // Returns false on both paths, the same as the position-field onScan.
                return false;
            }
        });

        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is prefilled from the count shown in the tapped row's view, not from
                // the line's stored value.
                TextView tv_num = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                mSelectGoods = mGoodsList.get(position);
                // A batch-managed line (bBatch 1) can be edited by hand only when it has at least
                // one entered batch and at least one of them is unlocked. The manual count dialog
                // puts the remainder into an unlocked batch.
                if (mSelectGoods.getbBatch() == 1) {
                    if (mSelectGoods.getInBatchlist().size() == 0) {
                        CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
                        speak(2);
                        return;
                    } else {
                        boolean isall = true;
                        for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                            if (!bean.isBatchLocking()) {
                                isall = false;
                                break;
                            }
                        }
                        if (isall) {
                            CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
                            speak(2);
                            return;
                        }
                    }
                }
                showDialog(position, tv_num);
            }
        });

        //点击显示图片
        mGoodsInstockAdapter.setItemPicClick(new NewGoodsInstockAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                picurl = mGoodsList.get(position).getPicurl();
                picname = mGoodsList.get(position).getPicname();
                goods_name = mGoodsList.get(position).getGoodsName();
                getGoodspic();
            }
        });


        // The expected total is hidden when this preference is false; it is shown by default.
        if (!PreferenceUtils.getPrefBoolean(MyApplication.context, "being_to_warehouse_count_show", true)) {
            tv_goods_total.setVisibility(View.GONE);
        }

        mGoodsInstockAdapter.setItemInputSnClick(new NewGoodsInstockAdapter.ItemInputSnClick() {
            @Override
            public void setItemInputSnClick(int position) {
                // mSelectGoods is set here so that onActivityResult, request 99, knows which line
                // the returned serial list belongs to.
                mSelectGoods = mGoodsList.get(position);
                Intent intent = new Intent(mContext, InspectionInputSerialActivity.class);
                intent.putExtra("barcode", mSelectGoods.getBarCode());
                intent.putStringArrayListExtra("serialList", (ArrayList<String>) mSelectGoods.getSerialList());
                startActivityForResult(intent, 99);
            }
        });
        et_barcode.setHint("货品条码/货品编号");
    }


    private void showDialog(final int position, TextView textView) {
        dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM after show lets the soft keyboard open for the EditText
        // inside the custom dialog content.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String chkNum = textView.getText().toString().trim();
        et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(chkNum);
        // Empty or "0" starts the counter at 0; otherwise the shown value is truncated, so "12.5"
        // starts at 12.
        if (TextUtils.isEmpty(chkNum) || "0".equals(chkNum)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(chkNum);
        }
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is read first so a manual edit is kept. Non-numeric text leaves
                // the previous counter value, and typing 7 then tapping + shows 8.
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
                // Minus stops at 0 and never makes the count negative.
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
                String query = et_count.getText().toString().trim();
                // Only non-empty numeric text is accepted; anything else shows the "enter a
                // quantity" toast and keeps the dialog open.
                if (!TextUtils.isEmpty(query) && Util.isNumeric(query)) {
                    // The count may not fall below the number of serial numbers already entered.
                    // With 3 serials, entering 2 is rejected.
                    if (mSelectGoods.getSerialList() != null && Double.valueOf(query) < mSelectGoods.getSerialList().size()) {
                        CustomToast.showToast(mContext, "验货量不能小于序列号数量！");
                        speak(2);
                        return;
                    }
                    // Locked batch counts are summed, and the value entered is the new total for
                    // the line. The last unlocked batch found gets total minus that sum. Example:
                    // locked batches of 2 and 3 make 5, so entering 8 sets the unlocked batch to
                    // 3, and entering 4 is rejected.
                    if (mSelectGoods.getbBatch() == 1) {
                        double batch_count = 0;
                        BatchinfoBean need_add_batchinfoBean = null;
                        for (BatchinfoBean batBean : mSelectGoods.getInBatchlist()) {//对批次进行统计并累加
                            if (batBean.isBatchLocking()) {
                                batch_count = Util.doubleAdd(batch_count, batBean.getBatchCount());
                            } else {
                                need_add_batchinfoBean = batBean;
                            }
                        }
                        if (batch_count > Double.parseDouble(query)) {
                            CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
                            speak(2);
                            return;
                        } else {
                            // Above the remainder Count1 - Chkcount, with over-counting not yet
                            // allowed, the values are computed and handed to the confirmation
                            // dialog, and nothing is applied until the user confirms.
                            if (Double.valueOf(query) > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount()) && !mSelectGoods.isAllowMoreCount()) {
                                showCountMoreDialog(query, need_add_batchinfoBean, Util.sub(Double.parseDouble(query), batch_count));
                                return;
                            } else {
                                // The unlocked batch is set to the remainder, replacing its old
                                // count rather than adding to it.
                                need_add_batchinfoBean.setBatchCount(Util.sub(Double.parseDouble(query), batch_count));
                            }
                        }
                    } else {
                        if (Double.valueOf(query) > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount()) && !mSelectGoods.isAllowMoreCount()) {
                            showCountMoreDialog(query, null, 0.0);
                            return;
                        }
                    }
                    // The value entered replaces the line's counted quantity. initSelectGoods then
                    // selects the line and may allow later over-counting.
                    mSelectGoods.setGoodsCHKCount(Double.valueOf(query));
                    setGoodsTotal(mGoodsList);

                    initSelectGoods();
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();

                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                }
            }
        });

        Button btn_cancle = (Button) window.findViewById(R.id.btn_cancel);

        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }


    /**
     * 实际数量大于应到数量的弹出提示框
     *
     * @param countstr
     * @param batchinfoBean
     */
    private void showCountMoreDialog(final String countstr, final BatchinfoBean batchinfoBean, final double batchCount) {
        // On confirm, countstr becomes the line's new total count (not an increment) and
        // batchCount becomes the given batch's new count. initSelectGoods then marks the line as
        // allowed above its remainder, so later adds do not ask again.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("实到数量大于应到数量，确认继续执行？").setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A batch line with no unlocked batch to add to opens the batch picker
                        // with an add amount of 1 instead. The count is applied when a batch is
                        // picked there.
                        if (mSelectGoods.getbBatch() == 1 && batchinfoBean == null) {
                            showBatchSelectDialog(1);
                            return;
                        }
                        mSelectGoods.setGoodsCHKCount(Double.valueOf(countstr));
                        if (batchinfoBean != null) {
                            batchinfoBean.setBatchCount(batchCount);
                        }
                        setGoodsTotal(mGoodsList);
                        initSelectGoods();
                        // The manual count dialog is closed only if it is open; scan paths reach
                        // here without it.
                        if (dlg != null && dlg.isShowing()) {
                            Util.hideInput(mContext, et_count);
                            dlg.cancel();
                        }

                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 条码校验
     */
    private void verify() {
        // Clears the scan field at once so the next scan starts empty while the lookup runs.
        et_barcode.setText("");
        Util.hideInput(mContext, et_barcode);
        if (!TextUtils.isEmpty(mBarCode)) {
            // Selection is reset so that no earlier line stays targeted when this scan matches
            // nothing.
            mSelectPosion = -1;
            mSelectGoods = null;

            mSearchGoods.clear();
            for (int i = 0; i < mGoodsList.size(); i++) {
                // A null secondary barcode field becomes "" so split works. The resulting list
                // holds only "", which a non-empty scan never equals.
                if (mGoodsList.get(i).getFzBarCode() == null) {
                    mGoodsList.get(i).setFzBarCode("");
                }
                List<String> fzBarcodes = Arrays.asList(mGoodsList.get(i).getFzBarCode().split(","));
                // The main barcode is compared ignoring case, while secondary barcodes, split on
                // commas, must match exactly. Example: main "ABC" matches a scan of "abc";
                // secondary "A1,B2" matches "B2" but not "b2".
                if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarCode()) || fzBarcodes.contains(mBarCode)) {
                    mSearchGoods.add(mGoodsList.get(i));
                }
            }
            // No local match asks the server by goods code; several matches open the picker;
            // exactly one match goes to unit conversion, which applies the quantity.
            if (mSearchGoods.size() == 0) {//通过网络请求获取货品货位信息
                getGoodsCodeInfo(mBarCode);
            } else if (mSearchGoods.size() > 1) {//出现多个一样的，则弹出Dialog
                showDialogs(false);
            } else {//单个货品
                mSelectGoods = mSearchGoods.get(0);
                goodsConvert(mSelectGoods, null);
            }
        }
    }

    /**
     * 支持扫码的Dialog选择
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showDialogs(final boolean isGoodsCode) {
        // The dialog and its adapter are built on the first call only. Each call then swaps in the
        // current mSearchGoods and shows the dialog only while the activity is not destroyed.
        if (goodsSelectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_select_goods, null);
            builder.setView(view);
            lv_selectgoods = (ListView) view.findViewById(R.id.lv_goods);
            goodsSelectDialog = builder.create();

            mSelGoodsPDAdapter = new InstockSelectHPGoodsAdapter(mContext, mSearchGoods);
            lv_selectgoods.setAdapter(mSelGoodsPDAdapter);
        }
        mSelGoodsPDAdapter.setList(mSearchGoods);
        if (!isDestroyed()) {
            goodsSelectDialog.show();
        }
        // The listener is set again on each call so it uses this call's isGoodsCode.
        lv_selectgoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectGoods = mSelGoodsPDAdapter.getList().get(position);
                goodsSelectDialog.cancel();
                if (mSelectGoods != null) {
                    // Picks from a barcode scan go through unit conversion. Picks from a
                    // goods-code lookup add exactly 1, using the line's own barcode as mBarCode.
                    if (!isGoodsCode) {
                        goodsConvert(mSelectGoods, null);
                    } else {

                        mBarCode = mSelectGoods.getBarCode();
                        if (mSelectGoods.getbBatch() == 1) {
                            // The first unlocked entered batch gets +1. Example: Count1 10,
                            // Chkcount 4, counted 6 gives 7 > 6, which asks for confirmation
                            // unless the line already allows over-counting.
                            if (mSelectGoods.getInBatchlist().size() > 0) {//有录入的批次 选一个
                                for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                                    if (!bean.isBatchLocking()) {
                                        if (mSelectGoods.getGoodsCHKCount() + 1 > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount()) && !mSelectGoods.isAllowMoreCount()) {
                                            showCountMoreDialog(mSelectGoods.getGoodsCHKCount() + 1 + "", bean, Util.doubleAdd(bean.getBatchCount(), 1));
                                            return;
                                        } else {
                                            mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                                            bean.setBatchCount(Util.doubleAdd(bean.getBatchCount(), 1));
                                            setGoodsTotal(mGoodsList);
                                            speak(0);
                                            initSelectGoods();
                                            return;
                                        }
                                    }
                                }
                            }

                            // With no unlocked entered batch, the same limit check applies, and
                            // then the batch picker adds 1 to the batch chosen there.
                            if (mSelectGoods.getGoodsCHKCount() + 1 > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount()) && !mSelectGoods.isAllowMoreCount()) {
                                showCountMoreDialog(mSelectGoods.getGoodsCHKCount() + 1 + "", null, 0);
                                return;
                            } else {
                                showBatchSelectDialog(1);
                            }
                        } else {
                            // A line without batches simply gets +1 after the same limit check.
                            if (mSelectGoods.getGoodsCHKCount() + 1 > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount()) && !mSelectGoods.isAllowMoreCount()) {
                                showCountMoreDialog(mSelectGoods.getGoodsCHKCount() + 1 + "", null, 0);
                                return;
                            } else {
                                mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                                speak(sound_type);
                                initSelectGoods();
                                setGoodsTotal(mGoodsList);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 批次选择的Dialog
     */
    private void showBatchSelectDialog(final double addCount) {
        // The picker is created once; later calls only swap in the current line's known batch
        // list.
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchlist(), this);
            batchSelectDialog.initPope();
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchlist());
        }
        // The listener is set again each time so it captures this call's addCount and works on the
        // current mSelectGoods.
        batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
            @Override
            public void itemClick(BatchinfoBean batchinfoBean) {
                // The picked batch is unlocked and raised by addCount, together with the line
                // count, and every other known batch is locked. This leaves one unlocked batch,
                // which the add paths look for first.
                for (BatchinfoBean batchIn : mSelectGoods.getBatchlist()) {
                    if (batchinfoBean.equals(batchIn)) {
                        batchIn.setBatchLocking(false);
                        speak(sound_type);
                        mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + addCount);//批次叠加
                        batchIn.setBatchCount(Util.doubleAdd(batchIn.getBatchCount(), addCount));
                    } else {
                        batchIn.setBatchLocking(true);
                    }
                }
                // The picked batch joins the entered batch list the first time it is chosen;
                // contains relies on BatchinfoBean equality.
                if (!mSelectGoods.getInBatchlist().contains(batchinfoBean)) {
                    List<BatchinfoBean> batchinfoBeanList = mSelectGoods.getInBatchlist();
                    batchinfoBeanList.add(batchinfoBean);
                    mSelectGoods.setInBatchlist(batchinfoBeanList);
                }
                initSelectGoods();
                setGoodsTotal(mGoodsList);
            }
        });
        batchSelectDialog.getAddBatchView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a known shelf life, getGoodsInfo fetches it and then opens the batch-add
                // screen itself. Otherwise the screen opens at once with request code 199, and the
                // picker closes in both cases.
                if (TextUtils.isEmpty(mSelectGoods.getShelfLife())) {//获取货品的有效期的时间
                    getGoodsInfo();
                } else {
                    Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                    intent.putExtra("goodsId", mSelectGoods.getGoodsID());
                    intent.putExtra("specId", mSelectGoods.getSpecID());
                    intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                    intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                    intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife());
                    startActivityForResult(intent, 199);
                }
                batchSelectDialog.cancleDialog();
            }
        });
        batchSelectDialog.show();
    }


    /**
     * 条码信息请求
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsCodeInfo(final String barCode) {
        // Server lookup by goods code for scans that matched no line locally. ID is always sent as
        // "1", and the progress dialog can be cancelled.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "货品编号查询", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.goods.list");
        basicMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        basicMap.put("BarCode", barCode);
        basicMap.put("ID", "1");

        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (error_code == -2) {
                    // -2 re-logs in with code 102, which repeats the lookup with mBarCode, the
                    // same value this call received from verify.
                    LoginOutUtil.logout(mContext, mHandler, 102, dialog);
                } else if (error_code == 0) {
                    clear();
                    String warehouselist = response.optString("warehouselist");
                    mSearchGoods.clear();

                    if (!TextUtils.isEmpty(warehouselist)) {
                        // Only entries for the current warehouse are used. A line matches when
                        // both goods id and spec id are equal, and mSelectGoods ends up as the
                        // last match found.
                        List<GoodsWarehouse> list = JSON.parseArray(warehouselist, GoodsWarehouse.class);
                        if (list != null && list.size() > 0) {
                            String id = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
                            for (GoodsWarehouse GW : list) {
                                if (GW.getWarehouseid().equals(id)) {
                                    for (int i = 0; i < mGoodsList.size(); i++) {
                                        InstockGoods goods = mGoodsList.get(i);
                                        if (GW.getGoods_id().equals(goods.getGoodsID()) && GW.getSpec_id().equals(goods.getSpecID())) {
                                            mSearchGoods.add(goods);
                                            mSelectGoods = goods;
                                        }
                                    }
                                }
                            }

                            if (mSearchGoods.size() > 0) {
                                // A single match repeats the add-1 handling of the picker's
                                // goods-code branch; several matches open the picker with
                                // isGoodsCode true.
                                if (mSearchGoods.size() == 1) {
                                    mBarCode = mSelectGoods.getBarCode();
                                    if (mSelectGoods.getbBatch() == 1) {
                                        if (mSelectGoods.getInBatchlist().size() > 0) {//有录入的批次 选一个
                                            for (BatchinfoBean bean : mSelectGoods.getInBatchlist()) {
                                                if (!bean.isBatchLocking()) {
                                                    if (mSelectGoods.getGoodsCHKCount() + 1 > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount()) && !mSelectGoods.isAllowMoreCount()) {
                                                        showCountMoreDialog(mSelectGoods.getGoodsCHKCount() + 1 + "", bean, Util.doubleAdd(bean.getBatchCount(), 1));
                                                        return;
                                                    } else {
                                                        mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                                                        bean.setBatchCount(Util.doubleAdd(bean.getBatchCount(), 1));
                                                        setGoodsTotal(mGoodsList);
                                                        speak(0);
                                                        initSelectGoods();
                                                        return;
                                                    }
                                                }
                                            }
                                        }

                                        if (mSelectGoods.getGoodsCHKCount() + 1 > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount()) && !mSelectGoods.isAllowMoreCount()) {
                                            showCountMoreDialog(mSelectGoods.getGoodsCHKCount() + 1 + "", null, 0);
                                            return;
                                        } else {
                                            showBatchSelectDialog(1);
                                        }
                                    } else {
                                        if (mSelectGoods.getGoodsCHKCount() + 1 > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount()) && !mSelectGoods.isAllowMoreCount()) {
                                            showCountMoreDialog(mSelectGoods.getGoodsCHKCount() + 1 + "", null, 0);
                                            return;
                                        } else {
                                            mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + 1);
                                            speak(sound_type);
                                            initSelectGoods();
                                            setGoodsTotal(mGoodsList);
                                        }
                                    }
                                } else {
                                    showDialogs(true);
                                }
                            } else {
                                // Entries that match no line play the error sound and show the
                                // barcode error. An empty warehouselist ends with only the field
                                // cleared.
                                speak(2);
                                CustomToast.showToast(mContext, R.string.error_barcode);
                            }

                        }
                    }
                } else {
                    // Any other error code shows the generic barcode error instead of the server's
                    // text.
                    clear();
                    speak(2);
                    CustomToast.showToast(mContext, R.string.error_barcode);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Both failure overloads close the dialog, clear the field and play the error
                // sound.
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }
        });
    }

    /**
     * 获取货品信息--保质期
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        // Loads shelf-life data for mSelectGoods by its barcode. The first returned entry's shelf
        // life, shelf-life type and shelf-life flag are stored on the line, which the batch-add
        // screen needs.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.positiongoods.list");
        basicMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        basicMap.put("BarCode", mSelectGoods.getBarCode());
        basicMap.put("SearchType", "0");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }

                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // -2 re-logs in with code 103, which runs this lookup again for the line still
                    // held in mSelectGoods.
                    LoginOutUtil.logout(mContext, mHandler, 103, dialog);
                } else if (error_code == 0) {
                    String goods_list = response.optString("goods_list");
                    List<StockInOutGoods> goodsList = JSONArray.parseArray(goods_list, StockInOutGoods.class);

                    if (null != goodsList && goodsList.size() > 0) {
                        mSelectGoods.setShelfLife(goodsList.get(0).getShelfLife());
                        mSelectGoods.setShelfLifeType(goodsList.get(0).getShelfLifeType());
                        mSelectGoods.setbShelfLife(goodsList.get(0).getbShelfLife());

                        Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
                        intent.putExtra("goodsId", mSelectGoods.getGoodsID());
                        intent.putExtra("specId", mSelectGoods.getSpecID());
                        intent.putExtra("shelfLife", mSelectGoods.getShelfLife());
                        intent.putExtra("shelfLiftUnit", mSelectGoods.getShelfLifeType());
                        intent.putExtra("isPeriodManage", mSelectGoods.getbShelfLife());
                        startActivityForResult(intent, 199);
                    }
                } else {
                    speak(2);
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    // Clearing the last code makes the next scan play sound 0, whatever code it
                    // is.
                    mLastBarCode = "";
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }
        });

    }

    /**
     * 二次单位转换
     */
    private void goodsConvert(final InstockGoods goods, final BatchinfoBean bean) {

        // Asks the server how much one scan of mBarCode is worth in the line's unit. The answer
        // comes back as a number in error_info.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.quantity.conversion");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("barcode", mBarCode);
        map.put("reservedword", goods.getUnit());
        RequestParams rp = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                // The field is cleared both before and after handling the reply, so it is empty on
                // every branch.
                clear();

                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Re-login here passes 200. mHandler has no case for 200, so nothing is
                    // reloaded afterwards, unlike the order detail request, which passes 100.
                    LoginOutUtil.logout(mContext, mHandler, 200, null);
                } else if (error_code == 0) {
                    String error_info = response.optString("error_info");
                    // Example: error_info "12" makes one scan add 12. The value must be numeric,
                    // because parseDouble throws otherwise.
                    double count = Double.parseDouble(error_info);
                    // A bean is passed only from the batch-add result. The converted quantity goes
                    // straight to that batch and to the line, with no over-count check.
                    if (bean != null) {//批次数量的更新
                        mSelectGoods.setGoodsCHKCount(mSelectGoods.getGoodsCHKCount() + count);
                        bean.setBatchCount(Util.doubleAdd(bean.getBatchCount(), count));
                        speak(sound_type);
                        initSelectGoods();
                        setGoodsTotal(mGoodsList);
                        return;
                    } else {
                        // Batch lines add the converted quantity to the first unlocked entered
                        // batch. Example: Count1 20, Chkcount 0, counted 12 and a quantity of 12
                        // give 24 > 20, so "24.0" is passed to the confirmation as the new total.
                        if (goods.getbBatch() == 1) {
                            if (goods.getInBatchlist().size() > 0) {//有录入的批次 选一个
                                for (BatchinfoBean batchinfoBean : goods.getInBatchlist()) {
                                    if (!batchinfoBean.isBatchLocking()) {
                                        if (goods.getGoodsCHKCount() + count > Double.valueOf(goods.getCount1()) - Double.valueOf(goods.getChkcount()) && !goods.isAllowMoreCount()) {
                                            showCountMoreDialog(goods.getGoodsCHKCount() + count + "", batchinfoBean, Util.doubleAdd(batchinfoBean.getBatchCount(), count));
                                            return;
                                        } else {
                                            goods.setGoodsCHKCount(goods.getGoodsCHKCount() + count);
                                            batchinfoBean.setBatchCount(Util.doubleAdd(batchinfoBean.getBatchCount(), count));
                                            setGoodsTotal(mGoodsList);
                                            speak(0);
                                            initSelectGoods();
                                            return;
                                        }
                                    }
                                }
                            }

                            // With no unlocked entered batch, the batch picker receives the
                            // converted quantity as its add amount.
                            if (goods.getGoodsCHKCount() + count > Double.valueOf(goods.getCount1()) - Double.valueOf(goods.getChkcount()) && !goods.isAllowMoreCount()) {
                                showCountMoreDialog(goods.getGoodsCHKCount() + count + "", null, 0);
                                return;
                            } else {
                                showBatchSelectDialog(count);
                            }
                        } else {
                            if (goods != null) {
                                if (goods.getGoodsCHKCount() + count > Double.valueOf(goods.getCount1()) - Double.valueOf(goods.getChkcount()) && !goods.isAllowMoreCount()) {
                                    showCountMoreDialog(goods.getGoodsCHKCount() + count + "", null, 0);
                                    return;
                                } else {
                                    goods.setGoodsCHKCount(goods.getGoodsCHKCount() + count);

                                    speak(sound_type);
                                    initSelectGoods();
                                    setGoodsTotal(mGoodsList);

                                }
                            }
                        }
                    }
                } else {
                    // Other error codes play the error sound and show the server's message; the
                    // count is unchanged.
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }

                clear();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Network failures only clear the field, with no sound or message.
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                clear();
            }
        });
    }


    /**
     * 选中当前货品并在列表中定位，超出应到数量后允许继续累加
     */
    private void initSelectGoods() {
        // Once the counted quantity passes Count1 - Chkcount, allowMoreCount is set, so later adds
        // skip the confirmation. Example: remainder 6 and counted 7 set the flag.
        if (mGoodsInstockAdapter != null && mSelectGoods != null) {
            if (!mSelectGoods.isAllowMoreCount() && mSelectGoods.getGoodsCHKCount() > Double.valueOf(mSelectGoods.getCount1()) - Double.valueOf(mSelectGoods.getChkcount())) {
                mSelectGoods.setAllowMoreCount(true);
            }
            // Selects and scrolls to the line and marks it in the adapter; verifyFlag then makes
            // leaving ask first.
            mSelectPosion = mGoodsList.indexOf(mSelectGoods);
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsInstockAdapter.setSelectPosition(mSelectPosion);
            verifyFlag = true;
        }
    }

    /**
     * Empties the scan field and gives it focus so the scanner's next input lands there.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }


    /**
     * 保存确认提示框
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要提交验货单？").setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        goodsConfirm();
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 标题
     */
    private void initTitle() {
        // The back button builds a first-press back event so that it goes through onKeyDown and
        // gets the same exit confirmation.
        TextView btnLeft = (TextView) findViewById(R.id.top_btn_left);
        TextView btnRight = (TextView) findViewById(R.id.top_btn_right);
        TextView titleContent = (TextView) findViewById(R.id.top_title);
        titleContent.setText("到库验货");
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        btnRight.setText("暂存");
        btnRight.setVisibility(View.VISIBLE);
        // In precise mode the temporary save button is hidden.
        if (preciseFlag) {//精准模式隐藏暂存
            btnRight.setVisibility(View.GONE);
        }
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Temporary save writes the lines locally and closes the screen without any
                // confirmation.
                save();
                InstockDetailActivity.this.finish();
            }
        });
    }

    /**
     * 点击暂存 保存数据
     */
    private void save() {
        // Rows are stored with LitePal. Each line is tagged with this order id, and a batch line
        // with entered batches keeps them as a JSON string, which getOrderDetail parses back on
        // the next open.
        DataSupport.saveAll(mGoodsList);
        for (int i = 0; i < mGoodsList.size(); i++) {
            InstockGoods instockGoods = mGoodsList.get(i);
            instockGoods.setInventory_id(mOrderId);
            if (instockGoods.getbBatch() == 1 && instockGoods.getInBatchlist().size() > 0) {
                instockGoods.setInBatchlistStr(JSONArray.toJSONString(instockGoods.getInBatchlist()));
            }
            instockGoods.save();
        }

    }

    /**
     * 到库验货提交
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // The progress dialog cannot be cancelled by the user. It is closed in every response
        // callback unless the activity is destroyed.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.purchaseorder.confirm");
        List<InnerInstockGoods> goodsList = new ArrayList<>();
        for (int i = 0; i < mGoodsList.size(); i++) {
            // Only lines with a positive counted quantity are sent; lines left at 0 are omitted.
            if (mGoodsList.get(i).getGoodsCHKCount() > 0) {
                InnerInstockGoods innerInstockGoods = new InnerInstockGoods();
                innerInstockGoods.setGoodsID(mGoodsList.get(i).getGoodsID());
                innerInstockGoods.setGoodsName(mGoodsList.get(i).getGoodsName());
                // Count1 in the payload is the counted quantity as text, so 7 is sent as "7.0".
                innerInstockGoods.setCount1(String.valueOf(mGoodsList.get(i).getGoodsCHKCount()));
                innerInstockGoods.setSpecID(mGoodsList.get(i).getSpecID());
                innerInstockGoods.setPositionName(mGoodsList.get(i).getRecommendPostion());
                innerInstockGoods.setUnit(mGoodsList.get(i).getUnit());
                innerInstockGoods.setSid(Util.getListToStr(mGoodsList.get(i).getSerialList()));

                // Only entered batches with a positive count are sent. A line with no entered
                // batches leaves Batchlist unset.
                if (mGoodsList.get(i).getInBatchlist().size() > 0) {
                    List<BatchinfoBean> batches = new ArrayList<>();
                    for (BatchinfoBean bean : mGoodsList.get(i).getInBatchlist()) {
                        if (bean.getBatchCount() > 0) {//过滤批次数据
                            batches.add(bean);
                        }
                    }
                    innerInstockGoods.setBatchlist(batches);
                }
                goodsList.add(innerInstockGoods);
            }
        }

        String order_infos = JSONArray.toJSONString(goodsList);
        String uname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        // The content is built by hand as {"OrderNO":…,"regOperator":…,"order_infos":[…]}, with
        // the goods array appended as already-serialised JSON. A null order number or login name
        // goes through String.valueOf and is sent as the text "null".
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        //字符串值经JSON转义后拼接
        builder.append("\"OrderNO\"").append(":").append(JSON.toJSONString(String.valueOf(mOrderno))).append(",");
        builder.append("\"regOperator\"").append(":").append(JSON.toJSONString(String.valueOf(uname))).append(",");
        builder.append("\"order_infos\"").append(":").append(order_infos);
        builder.append("}");
        Logger.d(builder.toString());
        map.put("content", builder.toString());
        RequestParams rp = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // -2 re-logs in with code 101, which builds and sends the submission again
                    // from the current list.
                    LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                } else if (error_code == 0) {

                    CustomToast.showToast(mContext, "验货成功");
                    // Success deletes this order's temporarily stored rows and closes the screen,
                    // so a later open starts from the server alone.
                    try {
                        DataSupport.deleteAll(InstockGoods.class, "inventory_id = ? ", mOrderId);
                    } catch (SQLiteException e) {
                    }
                    InstockDetailActivity.this.finish();
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    clear();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                clear();
            }

        });
    }

    /**
     * 获取货品图片
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A stored picture url is shown directly as type 2. Otherwise the url is fetched by
        // picture name and shown as type 1, with the url read from error_info.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // picflag depends on the saved login name: one specific name gets "2" and all others get
        // "1".
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user01")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }

        RequestParams rp = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                super.onSuccess(statusCode, headers, result);
                Logger.json(result.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = result.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {

                    String error_info = result.optString("error_info");
                    speak(0);
                    showPicDialog(error_info, goods_name, 1);

                } else {
                    speak(2);
                    String error_into = result.optString("error_info");
                    CustomToast.showToast(mContext, error_into);
                }
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    //返回键：验货中时先提示确认退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here. While counting is under way it asks before
        // leaving; otherwise the screen closes, and both cases consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (verifyFlag) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming exits without saving, so counts not stored by a temporary save are lost.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在验货中，请确认是否退出");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                InstockDetailActivity.this.finish();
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

    private void showGoodsChangeDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // The message is the list of 【goods no,spec name】 entries built in getOrderDetail,
        // followed by the stopped-purchase notice.
        builder.setMessage(message + "货品已停止采购，请确认！");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 显示货品货位信息弹框
     */
    private void showUpdatePosition() {
        // The position dialog is built once. The activity itself is the click listener for its
        // buttons and the scan listener for its field, which keeps its text between uses.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_update_position, null);

            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);

            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            view.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            et_hw_barcode.setOnScanListener(this);

            builder.setView(view);
            thisDialog = builder.create();
        }
        thisDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_pull_down:
                // The drop-down opens only when the line has known positions.
                if (null != pList && pList.size() > 0) {
                    showSpinWindow();
                } else {
                    CustomToast.showToast(mContext, "该货品不存在货位");
                }
                break;

            case R.id.tv_sure:
                String positionName = et_hw_barcode.getText().toString();
                if (TextUtils.isEmpty(positionName)) {
                    CustomToast.showToast(mContext, "请扫描或者输入货位号");
                    break;
                }
                // A typed position found in the line's list becomes its recommended position.
                // itemGoods is the list entry itself, so refreshing the adapter shows the change.
                boolean flag = false;
                if (null != pList && pList.size() > 0) {
                    for (PositionInfo positionInfo : pList) {
                        if (positionInfo.getPosition_name().equals(positionName)) {
                            flag = true;
                            itemGoods.setRecommendPostion(positionName);
                            if (null != mAdapter) {
                                mAdapter.notifyDataSetChanged();
                            }
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            thisDialog.cancel();
                            break;
                        }
                    }
                }
                // An unknown position is checked with the server and bound only in precise mode;
                // otherwise it is rejected with the error sound.
                if (!flag) {//直接输入货位号更新货位
                    if (preciseFlag) {//true 精确模式
                        getGoodsPosition(positionName);
                    } else {
                        CustomToast.showToast(mContext, "该货位不包含该货品");
                        speak(2);
                    }

                }
                break;

            case R.id.tv_cancle:
                thisDialog.cancel();
                break;

            default:
                break;
        }
    }

    private void showSpinWindow() {
        // A new popup is made on every call, while the position adapter is created once and given
        // the current pList each time.
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (mAdapter == null) {
            mAdapter = new HwAdapter(mContext, pList);
            mAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                PositionInfo positionInfo = pList.get(position);
                itemGoods.setRecommendPostion(positionInfo.getPosition_name());
                mAdapter.setPosition(positionInfo.getPosition_name());
                // The chosen position is written back at the stored index. That index must still
                // point to the same line, which holds as long as the list was not reloaded in
                // between.
                mGoodsList.set(itemPosiiton, itemGoods);
                mGoodsInstockAdapter.notifyDataSetChanged();
                thisDialog.cancel();
            }
        });
        mAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(mAdapter);


        // The popup takes the width of the barcode panel and drops down beneath it.
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());

        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * 绑定商品到新的货位
     */
    @Override
    public boolean onScan() {
        // Same matching as the confirm button, but empty input is ignored silently.
        String positionName = et_hw_barcode.getText().toString();
        if (!TextUtils.isEmpty(positionName)) {
            boolean flag = false;
            if (null != pList && pList.size() > 0) {
                for (PositionInfo positionInfo : pList) {
                    if (positionInfo.getPosition_name().equals(positionName)) {
                        flag = true;
                        itemGoods.setRecommendPostion(positionName);
                        if (null != mAdapter) {
                            mAdapter.notifyDataSetChanged();
                        }
                        mGoodsInstockAdapter.notifyDataSetChanged();
                        thisDialog.cancel();
                        break;
                    }
                }
            }
            if (!flag) {
                if (preciseFlag) {//true 精确模式
                    getGoodsPosition(positionName);
                } else {
                    CustomToast.showToast(mContext, "该货位不包含该货品");
                    speak(2);
                }

            }
        }
        return false;
    }

    /**
     * 根据条码信息更新货位信息
     */
    private void bindGoodsPosition(final String positionName) {
        // Binds itemGoods's barcode to the position on the server. On success the line shows the
        // new recommended position and the dialog closes.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.update");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", itemGoods.getBarCode());
        map.put("OperationType", null);

        RequestParams rp = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                super.onSuccess(statusCode, headers, result);
                Logger.json(result.toString());
                Util.hideInput(mContext, et_hw_barcode);
                int error_code = result.optInt("error_code");
                if (error_code == 0) {
                    thisDialog.cancel();
                    itemGoods.setRecommendPostion(positionName);
                    mGoodsList.set(itemPosiiton, itemGoods);
                    mGoodsInstockAdapter.notifyDataSetChanged();
                    speak(sound_type);
                    CustomToast.showToast(mContext, "绑定成功！");
                } else {
                    speak(2);
                    String error_info = result.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }
        });
    }

    /**
     * 判断是否存在此货位
     */
    private void getGoodsPosition(final String positionName) {
        // Checks that the position exists in the current warehouse. Only if it does is
        // bindGoodsPosition called, so binding always follows a successful check.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

        RequestParams rp = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                super.onSuccess(statusCode, headers, result);
                Logger.json(result.toString());
                Util.hideInput(mContext, et_hw_barcode);
                int error_code = result.optInt("error_code");
                if (error_code == 0) {
                    // 判断成功
                    speak(0);

                    bindGoodsPosition(positionName);
                } else {
                    // 失败
                    speak(2);
                    String error_info = result.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            // Serial result: the list replaces the line's serials, and the count is raised to
            // their number, never lowered. Example: counted 2 with 5 serials becomes 5, while
            // counted 8 with 5 serials stays 8.
            if (requestCode == 99) {
                List<String> snList = data.getStringArrayListExtra("serialArray");
                if (snList == null) {
                    snList = new ArrayList<>();
                }
                if (mSelectGoods != null) {
                    mSelectGoods.setSerialList(snList);
                    if (mSelectGoods.getGoodsCHKCount() < snList.size()) {
                        mSelectGoods.setGoodsCHKCount(snList.size());
                        initSelectGoods();
                        setGoodsTotal(mGoodsList);
                    }
                }
            } else if (requestCode == 199) {
                // Batch-add result: a known batch with the same number, compared ignoring case, is
                // unlocked and all others are locked, so the returned batch is the only unlocked
                // one.
                String batchno = data.getStringExtra("batchNo");
                String creatDate = data.getStringExtra("creatDate");
                String endDate = data.getStringExtra("expirationDate");
                BatchinfoBean newBean = null;
                if (mSelectGoods.getBatchlist().size() > 0) {
                    for (BatchinfoBean batbean : mSelectGoods.getBatchlist()) {//找到当前录入的批次，并设置成不锁定状态其他的设置成锁定状态
                        if (batchno.equalsIgnoreCase(batbean.getBatchNo())) {
                            batbean.setBatchLocking(false);
                            newBean = batbean;
                        } else {
                            batbean.setBatchLocking(true);
                        }
                    }
                }

                // An unknown batch number is created unlocked with an empty first field and added
                // to the line's known batches.
                if (newBean == null) { //不存在，添加到批次列表中
                    newBean = new BatchinfoBean("", batchno, creatDate, endDate);
                    newBean.setBatchLocking(false);//新建的批次默认不锁定，可以进行累加
                    List<BatchinfoBean> batchinfoBeanList = mSelectGoods.getBatchlist();
                    batchinfoBeanList.add(newBean);
                    mSelectGoods.setBatchlist(batchinfoBeanList);
                }
                // The batch joins the entered list if needed. Conversion then adds one scan's
                // converted quantity straight to this batch and to the line.
                if (!mSelectGoods.getInBatchlist().contains(newBean)) {
                    List<BatchinfoBean> batchinfoBeanList = mSelectGoods.getInBatchlist();
                    batchinfoBeanList.add(newBean);
                    mSelectGoods.setInBatchlist(batchinfoBeanList);
                }
                goodsConvert(mSelectGoods, newBean);
            }
        }
    }

    /*提交验货时使用的货品数据*/
    class InnerInstockGoods {

        /**
         * Payload item for each submitted line, serialised with fastjson in goodsConfirm.
         * goodsConfirm fills every field except SpecName.
         */
        private String GoodsName;
        private String GoodsID;
        private String SpecID;
        private String SpecName;
        private String Count1;
        private String PositionName;
        private String Unit;
        private String Sid;

        /**
         * Only batches with a positive count are placed here by goodsConfirm; the list stays null
         * when a line has no entered batches.
         */
        private List<BatchinfoBean> Batchlist;

        public InnerInstockGoods() {

        }

        public String getGoodsName() {
            return GoodsName;
        }

        public void setGoodsName(String GoodsName) {
            this.GoodsName = GoodsName;
        }

        public String getGoodsID() {
            return GoodsID;
        }

        public void setGoodsID(String GoodsID) {
            this.GoodsID = GoodsID;
        }

        public String getSpecID() {
            return SpecID;
        }

        public void setSpecID(String SpecID) {
            this.SpecID = SpecID;
        }

        public String getSpecName() {
            return SpecName;
        }

        public void setSpecName(String specName) {
            SpecName = specName;
        }

        public String getCount1() {
            return Count1;
        }

        public void setCount1(String Count1) {
            this.Count1 = Count1;
        }

        public String getPositionName() {
            return PositionName;
        }

        public void setPositionName(String PositionName) {
            this.PositionName = PositionName;
        }

        public String getUnit() {
            return Unit;
        }

        public void setUnit(String Unit) {
            this.Unit = Unit;
        }

        public String getSid() {
            return Sid;
        }

        public void setSid(String Sid) {
            this.Sid = Sid;
        }

        public List<BatchinfoBean> getBatchlist() {
            return Batchlist;
        }

        public void setBatchlist(List<BatchinfoBean> batchlist) {
            Batchlist = batchlist;
        }
    }
}

/*
 * Runs a direct goods-inspection screen. Each scanned or typed barcode is looked up on the server,
 * and the result either raises the quantity of a matching list row or is appended as a new row,
 * with a running total shown below the list. All rows that share a goods id and spec id keep one
 * combined conversion count on the row flagged isfirstgoods "1"; quantity edits, deletions and
 * serial-number results all adjust that count. A supplier can be picked from a searchable list,
 * and each row can get a storage position from its own position list or through a server bind.
 * Submitting posts all rows in one examine request.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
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
 * Acts as the item-click listener for the supplier list, the long-click listener that deletes
 * goods rows, the click listener for the position dialog's buttons and the scan listener for the
 * position barcode field. The goods list's own item clicks and the main barcode field use separate
 * anonymous listeners instead.
 */
public class InstockDirectDetailActivity extends BaseActivity implements OnItemLongClickListener, OnItemClickListener, OnClickListener, ScanEditText.OnScanListener {

    /**
     * Rows shown in the goods list. The adapter is built on this list, and several methods reload
     * it from mGoodsInstockAdapter.getList() before reading, so both are expected to refer to the
     * same rows.
     */
    private List<StockInOutGoods> mGoodsList = new ArrayList<>();
    private NewGoodsDirectInstockAdapter mGoodsInstockAdapter;
    private RelativeLayout rl_total;
    private TextView tv_OrderNO, tv_examine_total, tv_supplier;
    private LinearLayout ll_select_supplier;
    private ImageView iv_camera;
    /**
     * First goods returned by the latest barcode lookup, or null when that lookup returned
     * nothing.
     */
    private StockInOutGoods mGoods;
    /**
     * Row whose quantity dialog was confirmed last or whose serial entry was opened last;
     * onActivityResult writes the returned serial numbers onto this row.
     */
    private StockInOutGoods mSelectGoods;
    private Button btn_save;
    private ProgressDialog mPD_dialog;
    private Activity mContext;
    private SupplierAdapter sAdapter;
    private ListView lv_goods;
    private EditText edt_supplier;
    /**
     * Full result of the latest barcode lookup; only its first element is used.
     */
    private List<StockInOutGoods> mList = new ArrayList<>();
    /**
     * Suppliers from the last supplier query, with blocked ones removed; the supplier adapter and
     * the search filter both read from it.
     */
    private List<SupplierInfo> supplierInfos = new ArrayList<>();
    /**
     * Barcode being looked up. clear() resets it to empty after every lookup, whether the lookup
     * succeeded or failed.
     */
    private String mBarCode;
    private String mLastBarCode = "";
    private int sound_type;
    /**
     * Retries a request after a forced re-login. Code 100 runs getGoodsInfo again and code 97 runs
     * getSupplierInfo again; any other code is ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getGoodsInfo();
                    break;
                case 97:
                    getSupplierInfo();
                    break;
            }
        }
    };
    private ScanEditText et_barcode;
    /**
     * Working value of the quantity dialog's plus and minus buttons. It is a field rather than a
     * local, so every quantity dialog shares it.
     */
    private int count;
    /**
     * Supplier picker dialog. It is built once in showMyDialog and reused after that.
     */
    private Dialog thisDialog;

    /**
     * 货位相关
     */
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Read once in onCreate from the Precise_open preference. When true, a position code that is
     * not in the row's own list is checked and bound on the server; when false, that code is
     * rejected with a toast.
     */
    private boolean preciseFlag;
    /**
     * Position dialog. It is built once and reused for every row; itemPosiiton and itemGoods tell
     * it which row it is editing.
     */
    private Dialog hwDialog;
    private ScanEditText et_hw_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    /**
     * Positions parsed from the selected row's position list JSON. It can be null, so every
     * handler checks it before use.
     */
    private List<PositionInfo> pList = new ArrayList<>();
    /**
     * Index of the row being given a position; it stays -1 until a row's position button is
     * pressed.
     */
    private int itemPosiiton = -1;
    private HwAdapter hwAdapter;
    private StockInOutGoods itemGoods;

    /**
     * 调查图片操作
     */
    private String picname, goods_name, picurl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = InstockDirectDetailActivity.this;
        // Because precise mode is read only here, a change to the preference takes effect the next
        // time this screen is created.
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        initView();
        initTitle();
    }

    private void initView() {
        et_barcode = findViewById(R.id.et_barcode);
        iv_camera = findViewById(R.id.iv_camera);
        btn_save = findViewById(R.id.btn_save);
        tv_OrderNO = findViewById(R.id.tv_OrderNO);
        ll_select_supplier = findViewById(R.id.ll_select_supplier);
        tv_supplier = findViewById(R.id.tv_supplier);
        rl_total = findViewById(R.id.rl_total);
        tv_examine_total = findViewById(R.id.tv_examine_total);
        // Uses the shared inspection layout but shows the supplier selector and hides the
        // order-number text.
        ll_select_supplier.setVisibility(View.VISIBLE);
        tv_OrderNO.setVisibility(View.GONE);
        lv_goods = findViewById(R.id.lv_goods);
        // The adapter wraps mGoodsList itself, so a row added to mGoodsList appears after setList
        // or notifyDataSetChanged.
        mGoodsInstockAdapter = new NewGoodsDirectInstockAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);
        lv_goods.setOnItemLongClickListener(this);

        btn_save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before submitting. The no-argument overload is the submit
                // prompt; the two-argument overload is the quantity editor.
                showDialog();
            }
        });

        // Handles a tap on the icon beside the barcode field like a scan. Unlike the scan
        // listener, it skips Util.getFiltrationBarcode before Util.barcodeIntercept.
        iv_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                // An empty code after interception clears the field and plays the error sound 2
                // without calling the server.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // Sets sound_type the same way the scan listener below does: 0 for a repeat of the
                // previous code and 1 for a new one.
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    // Lookup result handling, row merging and field clearing all happen in
                    // getGoodsInfo's callback.
                    getGoodsInfo();
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                // Filters the raw scanner text first and then intercepts it, so scanner noise is
                // removed before the code is checked for emptiness.
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // mLastBarCode holds the previous code scanned here. sound_type is 0 for a repeat
                // of that code and 1 for any other code, and it picks the sound played when a new
                // row is added.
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    getGoodsInfo();
                }
                return false;
            }
        });

        // Opens the quantity dialog for the tapped row and passes that row's count view, so the
        // dialog can write the new value straight into it.
        lv_goods.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView et_goods_ChkNum = view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_ChkNum);
            }
        });

        ll_select_supplier.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the supplier dialog once suppliers are loaded. Clearing the search text
                // fires the text watcher, which restores the full list. With no suppliers loaded,
                // it queries the server, and the success handler builds and shows the dialog.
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
            public void setOnHwChangeClick(View view, int position) {
                // Records which row is being edited and parses that row's position list JSON
                // before opening the position dialog. The dialog's handlers write the chosen
                // position back to itemGoods.
                itemPosiiton = position;
                itemGoods = mGoodsList.get(position);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });

        mGoodsInstockAdapter.setItemPicClick(new NewGoodsDirectInstockAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // Copies the row's picture name, goods name and URL into fields, because
                // getGoodspic and its callback read them from there.
                picname = mGoodsInstockAdapter.getList().get(position).getPicname();
                goods_name = mGoodsInstockAdapter.getList().get(position).getGoods_name();
                picurl = mGoodsInstockAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });

        mGoodsInstockAdapter.setItemInputSnClick(new NewGoodsDirectInstockAdapter.ItemInputSnClick() {
            @Override
            public void setItemInputSnClick(int position) {
                // Opens serial entry with request code 99 and the row's current serial numbers.
                // onActivityResult applies the returned list to mSelectGoods.
                mSelectGoods = mGoodsList.get(position);
                Intent intent = new Intent(mContext, InspectionInputSerialActivity.class);
                intent.putExtra("barcode", mSelectGoods.getBarcode());
                intent.putStringArrayListExtra("serialList", (ArrayList<String>) mSelectGoods.getSerialList());
                startActivityForResult(intent, 99);
            }
        });
    }

    /**
     * 货位指定
     */
    private void showUpdatePosition() {
        // Builds the dialog only on first use. Later calls show the same view, so et_hw_barcode
        // keeps whatever text it last held.
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            et_hw_barcode = view.findViewById(R.id.et_barcode);
            ll_hpcx_barcode_panel = view.findViewById(R.id.ll_hpcx_barcode_panel);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            view.findViewById(R.id.iv_pull_down).setOnClickListener(this);
            // Position scans go to this activity's onScan, and the cancel, confirm and pull-down
            // buttons go to its onClick.
            et_hw_barcode.setOnScanListener(this);
            builder.setView(view);
            hwDialog = builder.create();
        }
        hwDialog.show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press, so a long press does not also open the quantity
        // dialog.
        showDelDialog(position);
        return true;
    }

    /**
     * Sums getGoodscount over the given rows and shows the sum through Util.removeZero. For
     * example, rows of 2 and 1.5 give 3.5.
     */
    private void setGoodsTotal(List<StockInOutGoods> list) {
        Double total = 0d;
        for (StockInOutGoods goods : list) {
            total += goods.getGoodscount();
        }
        tv_examine_total.setText(Util.removeZero(String.valueOf(total)));
    }

    /**
     * Looks up mBarCode in the current warehouse, then merges the first returned goods into the
     * list. It counts one more unit on a row with the same barcode and unit, or adds a new row
     * with count 1, and updates the combined conversion count for that goods and spec.
     */
    private void getGoodsInfo() {
        // Empties the field right away, so a scan that arrives while the request is running starts
        // with a clean field.
        et_barcode.setText("");
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.positiongoods.list");
        // A missing warehouse preference sends 0 as the warehouse id.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", mBarCode);
        //条码搜索是否需要单位 0:基本单位  1：辅助单位
        if (PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false)) {
            map.put("SearchType", "1");
        } else {
            map.put("SearchType", "0");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                // Error code -2 goes to LoginOutUtil.logout with 100, the handler code that runs
                // this lookup again.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    String goods_list = response.optString("goods_list");
                    // When parseArray yields null or an empty list, mGoods stays null, no row
                    // changes, and only clear() runs.
                    mList = JSONArray.parseArray(goods_list, StockInOutGoods.class);
                    mGoods = null;
                    if (mList != null && mList.size() > 0) {
                        mGoods = mList.get(0);
                    }
                    // Stays "1" while no row has this goods and spec id, and becomes "0" as soon
                    // as one does. Only the first row for a goods and spec is flagged "1", and
                    // that row holds the combined conversion count.
                    String isfirstgoods = "1";
                    if (mGoods != null) {
                        rl_total.setVisibility(View.VISIBLE);
                        for (int i = 0; i < mGoodsList.size(); i++) {
                            if (mGoodsList.get(i).getGoods_id().equals(mGoods.getGoods_id()) && mGoodsList.get(i).getSpec_id().equals(mGoods.getSpec_id())) {
                                isfirstgoods = "0";
                                break;
                            }
                        }
                        if (!isfirstgoods.equals("1")) {
                            //相同规格商品累计辅助单位转化数量
                            for (int f = 0; f < mGoodsList.size(); f++) {
                                if (mGoodsList.get(f).getGoods_id().equals(mGoods.getGoods_id()) && mGoodsList.get(f).getSpec_id().equals(mGoods.getSpec_id()) && mGoodsList.get(f).getIsfirstgoods().equals("1")) {
                                    // Adds the scanned unit's conversion factor getNum to the
                                    // first row's total before checking whether the scan matches
                                    // an existing row. Either way the scan adds one unit. Example:
                                    // a first-row total of 12 plus a scan with getNum 6 gives 18.
                                    float total = mGoodsList.get(f).getConversioncount() + mGoods.getNum();
                                    mGoodsList.get(f).setConversioncount(total);
                                    break;
                                }
                            }
                            // A row matches when its main barcode equals the scanned code ignoring
                            // case, or one of its comma-separated auxiliary barcodes equals it
                            // exactly, and its unit equals the returned unit.
                            int matchedIndex = -1;
                            for (int i = 0; i < mGoodsList.size(); i++) {
                                if (mGoodsList.get(i).getFzbarcode() == null) {
                                    // A null fzbarcode is replaced with an empty string so the
                                    // split below can run on it.
                                    mGoodsList.get(i).setFzbarcode("");//如果为空要赋值
                                }
                                String fzBarcode = mGoodsList.get(i).getFzbarcode();
                                List<String> list = Arrays.asList(fzBarcode.split(","));
                                if ((mGoodsList.get(i).getBarcode().equalsIgnoreCase(mBarCode) || list.contains(mBarCode)) && mGoodsList.get(i).getUnit().equals(mGoods.getUnit())) {
                                    // Plays sound 0 whenever an existing row is incremented,
                                    // whatever sound_type holds.
                                    speak(0);
                                    float value = mGoodsList.get(i).getGoodscount() + 1;
                                    mGoodsList.get(i).setGoodscount(value);
                                    // Highlights the incremented row and scrolls to it, so the
                                    // operator can see which line changed.
                                    mGoodsInstockAdapter.setSelectPosition(i);
                                    lv_goods.smoothScrollToPosition(i);
                                    matchedIndex = i;
                                    break;
                                }
                            }
                            // Same goods but no row with this barcode and unit, for example a box
                            // barcode when only a piece row exists. This adds a separate row
                            // flagged "0"; its own conversion count is set but is never read for
                            // submission.
                            if (matchedIndex < 0) {
                                speak(sound_type);
                                mGoods.setGoodscount(1);
                                mGoods.setIsfirstgoods(isfirstgoods);
                                mGoods.setConversioncount(mGoods.getNum());//默认辅助单位箱数
                                mGoodsList.add(mGoods);
                                mGoodsInstockAdapter.setList(mGoodsList);
                                lv_goods.smoothScrollToPosition(mGoodsList.size() - 1);
                            }
                        } else {
                            // First scan of this goods and spec. The new row is flagged "1" and
                            // its conversion count starts at one unit's getNum; later scans and
                            // edits add to it.
                            speak(sound_type);
                            mGoods.setGoodscount(1);
                            mGoods.setIsfirstgoods(isfirstgoods);
                            mGoods.setConversioncount(mGoods.getNum());//默认辅助单位箱数
                            mGoodsList.add(mGoods);
                            mGoodsInstockAdapter.setList(mGoodsList);
                            lv_goods.smoothScrollToPosition(mGoodsList.size() - 1);
                        }
                        // Recomputes the total from the adapter's list after either branch.
                        setGoodsTotal(mGoodsInstockAdapter.getList());
                    }
                    // Runs on success even when no goods came back, so the field is cleared and
                    // focused for the next scan.
                    clear();
                } else {
                    // Any other error code closes the progress dialog, resets the field, plays
                    // error sound 2 and shows the server's error_info.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    clear();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }
        });
    }

    /**
     * Fetches the supplier list and drops the suppliers whose bBlockUp is exactly "True"
     * (case-sensitive). It then builds or shows the picker dialog; error code -2 goes to logout
     * with the handler code 97.
     */
    private void getSupplierInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.providerList.query");
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 97, dialog);
                } else if (error_code == 0) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    String provider_info_list = response.optString("provider_info_list");
                    // An empty provider_info_list closes the progress dialog and shows nothing
                    // more.
                    if (!TextUtils.isEmpty(provider_info_list)) {
                        supplierInfos = JSONArray.parseArray(provider_info_list, SupplierInfo.class);
                        List<SupplierInfo> blocks = new ArrayList<>();
                        for (SupplierInfo item : supplierInfos) {
                            if (item.getbBlockUp().equals("True")) {
                                blocks.add(item);
                            }
                        }
                        if (blocks.size() > 0) {
                            // Blocked entries are collected first and removed after the loop,
                            // because removing them during the for-each loop would break the
                            // iteration.
                            supplierInfos.removeAll(blocks);
                        }
                        showMyDialog();
                    }
                } else {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Shows a row's picture. A cached URL goes straight to showPicDialog with mode 2 and makes no
     * request. Otherwise it queries by picture name and passes the returned reference to
     * showPicDialog with mode 1.
     */
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // The picflag sent depends on the stored login name: 2 for one specific name and 1 for all
        // others.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_user01")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // Closes the progress dialog before the code is checked, so every branch,
                // including -2, runs with it already closed.
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    // On success the picture reference is carried in error_info rather than in a
                    // field of its own.
                    String error_info = response.optString("error_info");
                    speak(0);
                    showPicDialog(error_info, goods_name, 1);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * Activity.isDestroyed below needs API 17, which is why the method carries this annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog() {
        // The first call inflates the dialog, binds a SupplierAdapter to the supplierInfos list
        // held at that moment and attaches the search watcher. Later calls only show it again.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_suppliers, null);
            builder.setView(view);
            ListView lsitView = view.findViewById(R.id.lv_pick);
            edt_supplier = view.findViewById(R.id.edt_supplier);
            lsitView.setOnItemClickListener(this);
            thisDialog = builder.create();

            sAdapter = new SupplierAdapter(mContext, supplierInfos);
            lsitView.setAdapter(sAdapter);
            edt_supplier.addTextChangedListener(textWatcher);
        }
        // A supplier response can arrive after the activity is gone, and showing a dialog then
        // would fail, so the show is skipped.
        if (!isDestroyed()) {
            this.thisDialog.show();
        }
    }

    //用于搜索框过滤
    private List<SupplierInfo> searchSupplierInfos = new ArrayList<>();
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String filter = edt_supplier.getText().toString();
            if (TextUtils.isEmpty(filter)) {
                sAdapter.setList(supplierInfos);
            } else {
                searchSupplierInfos.clear();
                for (SupplierInfo supplierInfo : supplierInfos) {
                    if (supplierInfo.getProvider_name().toUpperCase().contains(filter.toUpperCase())) {
                        searchSupplierInfos.add(supplierInfo);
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
     * Edits one row's quantity in a dialog. Plus and minus step by whole numbers, and confirming
     * accepts any numeric text. On confirm it checks the count against the serial numbers, writes
     * the count view, shifts the group's conversion total by the change and refreshes the total.
     */
    private void showDialog(final int position, final TextView et_goods_ChkNum) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        // Reloads the rows from the adapter so position indexes the list that is on screen.
        mGoodsList = mGoodsInstockAdapter.getList();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside this
        // custom-content AlertDialog.
        dlg.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final Button button = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String value = et_goods_ChkNum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(value);
        // Seeds the stepper from the displayed count, truncating decimals; for example, "2.5"
        // gives 2.
        if (TextUtils.isEmpty(value) || "0".equals(value)) {
            count = 0;
        } else {
            Double d = Double.parseDouble(value);
            count = d.intValue();
        }
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                // Re-reads typed text first, so manual edits are respected. A decimal is truncated
                // before the step: "3.7" becomes 3 and then 4.
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // Minus stops at zero; the count never goes negative through this button.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String newtext = et_count.getText().toString().trim();
                if (!TextUtils.isEmpty(newtext) && Util.isNumeric(newtext)) {
                    StockInOutGoods selGoods = mGoodsList.get(position);
                    mSelectGoods = selGoods;
                    float num = Float.parseFloat(newtext);
                    // Rejects a quantity below the number of serial numbers already entered; for
                    // example, with 3 serials, 2 is refused.
                    if (mSelectGoods.getSerialList() != null && num < mSelectGoods.getSerialList().size()) {
                        CustomToast.showToast(mContext, "验货量不能小于序列号数量！");
                        speak(2);
                        return;
                    }
                    //防止出现 5.0这样的数字
                    et_goods_ChkNum.setText(Util.removeZero("" + num));
                    //相同商品累计辅助单位总数量
                    for (int f = 0; f < mGoodsList.size(); f++) {
                        if (mGoodsList.get(f).getGoods_id().equals(selGoods.getGoods_id()) && mGoodsList.get(f).getSpec_id().equals(selGoods.getSpec_id()) && mGoodsList.get(f).getIsfirstgoods().equals("1")) {
                            float total = mGoodsList.get(f).getConversioncount() + (num - selGoods.getGoodscount()) * selGoods.getNum();
                            mGoodsList.get(f).setConversioncount(total);
                            break;
                        }
                    }
                    selGoods.setGoodscount(num);
                    setGoodsTotal(mGoodsList);
                    mGoodsInstockAdapter.notifyDataSetChanged();
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                    speak(2);
                }
            }
        });
        Button button_cancel = (Button) window.findViewById(R.id.btn_cancel);
        button_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * Prepares for the next scan: forgets the code, empties the field and puts focus back on it.
     */
    private void clear() {
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要提交验货单？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mGoodsList = mGoodsInstockAdapter.getList();
                // An empty list shows a toast and sends nothing.
                if (mGoodsList.size() < 1) {
                    CustomToast.showToast(mContext, "请先扫描单号");
                    return;
                }
                goodsConfirm();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void initTitle() {
        TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("直接验货");
        // Sends the title's back button through onKeyDown, so it gets the same confirm-before-exit
        // check as the hardware key.
        tv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    /**
     * 确定
     */
    private void goodsConfirm() {
        // Builds the examine request. With auxiliary-unit search on, it sends one entry per goods
        // and spec, taken from the "1" rows with the combined conversion count. With it off, it
        // sends one entry per row with that row's own count. It also sends the operator and the
        // warehouse.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.stockin.examine");
        List<InnerInstockGoods> list = new ArrayList<InnerInstockGoods>();
        mGoodsList = mGoodsInstockAdapter.getList();
        // Example with auxiliary units: two box scans with getNum 6 give the first row 12, sent as
        // Count1 "12.0" because String.valueOf(float) keeps the decimal.
        if (PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false)) {
            for (int i = 0; i < mGoodsList.size(); i++) {
                if (mGoodsList.get(i).getIsfirstgoods().equals("1")) {
                    InnerInstockGoods goods = new InnerInstockGoods();
                    goods.setGoodsID(mGoodsList.get(i).getGoods_id());
                    goods.setGoodsName(mGoodsList.get(i).getGoods_name());
                    goods.setCount1(String.valueOf(mGoodsList.get(i).getConversioncount()));//取辅助单位转化数量
                    goods.setSpecID(mGoodsList.get(i).getSpec_id());
                    goods.setPositionName(mGoodsList.get(i).getRecommendpostion());
                    // Serial numbers go as one string from Util.getListToStr.
                    goods.setSid(Util.getListToStr(mGoodsList.get(i).getSerialList()));
                    list.add(goods);
                }
            }
        } else {
            for (int i = 0; i < mGoodsList.size(); i++) {
                InnerInstockGoods goods = new InnerInstockGoods();
                goods.setGoodsID(mGoodsList.get(i).getGoods_id());
                goods.setGoodsName(mGoodsList.get(i).getGoods_name());
                goods.setCount1(String.valueOf(mGoodsList.get(i).getGoodscount()));
                goods.setSpecID(mGoodsList.get(i).getSpec_id());
                goods.setPositionName(mGoodsList.get(i).getRecommendpostion());
                goods.setSid(Util.getListToStr(mGoodsList.get(i).getSerialList()));
                list.add(goods);
            }
        }
        String order_infos = JSONArray.toJSONString(list);
        String name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        StringBuilder builder = new StringBuilder();
        // The outer content object is written by hand around the fastjson array. The warehouse id
        // is sent as a quoted string, and the name is inserted as stored.
        builder.append("{");
        builder.append("\"regOperator\"").append(":").append("\"").append(name).append("\",");
        builder.append("\"WareHouseID\"").append(":").append("\"").append(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)).append("\",");
        builder.append("\"order_infos\":").append(order_infos);
        builder.append("}");
        Logger.d(builder.toString());
        map.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 99, mPD_dialog);
                } else if (error_code == 0) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                    CustomToast.showToast(mContext, "验货成功");
                    mGoodsList.clear();
                    rl_total.setVisibility(View.GONE);
                    mGoodsInstockAdapter.setList(mGoodsList);
                } else {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    clear();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString,
                        throwable);
                if (mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                clear();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat-count check handles only the first back press, so holding the key does not
        // open several exit dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // With rows still listed, exit needs confirmation; an empty list exits at once.
            if (mGoodsInstockAdapter.getList().size() != 0) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在验货中，请确认是否退出");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Deletes one row after confirmation and then rebalances its group's conversion total and the
     * shown total.
     */
    private void showDelDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("是否从列表中删除该货品");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // Removing a row takes its quantity off the conversion total held by its first
                // row and off the displayed total. If the first row itself is removed, the next
                // row of the same goods and spec takes over the remaining total.
                StockInOutGoods delGoods = mGoodsInstockAdapter.getList().get(position);
                // The row's share of the combined total is its count times getNum; for example, 2
                // boxes with getNum 6 remove 12.
                float delCount = delGoods.getGoodscount() * delGoods.getNum();
                mGoodsInstockAdapter.remove(position);
                for (StockInOutGoods g : mGoodsInstockAdapter.getList()) {
                    if (g.getGoods_id().equals(delGoods.getGoods_id()) && g.getSpec_id().equals(delGoods.getSpec_id())) {
                        if ("1".equals(delGoods.getIsfirstgoods())) {
                            g.setIsfirstgoods("1");
                            g.setConversioncount(delGoods.getConversioncount() - delCount);
                            break;
                        } else if ("1".equals(g.getIsfirstgoods())) {
                            g.setConversioncount(g.getConversioncount() - delCount);
                            break;
                        }
                    }
                }
                // Recomputes the shown total from the remaining rows after the removal.
                setGoodsTotal(mGoodsInstockAdapter.getList());
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Handles a tap in the supplier list. The index applies to the adapter's current list, which
     * is the filtered list while a search is active, so it matches the visible row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen supplier is kept only in this view and in the adapter's selection; the
        // content built in goodsConfirm has no supplier field.
        tv_supplier.setText(sAdapter.getList().get(position).getProvider_name());
        sAdapter.setSelectSupplier(sAdapter.getList().get(position).getProvider_name());
        thisDialog.cancel();
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from the position dialog: the pull-down opens the row's position list,
        // cancel closes the dialog, and confirm applies the typed code.
        switch (v.getId()) {
            case R.id.iv_pull_down:
                if (pList != null && pList.size() > 0) {
                    showSpinWindow();
                } else {
                    CustomToast.showToast(mContext, "该货品不存在货位");
                }
                break;
            case R.id.tv_cancle:
                hwDialog.cancel();
                break;

            case R.id.tv_sure:
                // A code that exactly matches a position name in the row's list is set locally
                // with no request. Otherwise precise mode checks the code and binds it on the
                // server, and without precise mode the code is refused.
                String hwcode = et_hw_barcode.getText().toString();
                if (TextUtils.isEmpty(hwcode)) {
                    CustomToast.showToast(mContext, "请扫描或者输入货位号");
                    return;
                }
                if (pList != null && pList.size() > 0) {
                    for (PositionInfo item : pList) {
                        if (item.getPosition_name().equals(hwcode)) {
                            itemGoods.setRecommendpostion(hwcode);
                            mGoodsInstockAdapter.notifyDataSetChanged();
                            hwDialog.cancel();
                            return;
                        }
                    }
                }
                if (preciseFlag) {
                    getGoodsPosition(hwcode);
                } else {
                    CustomToast.showToast(mContext, "该货位不包含该货品");
                    speak(2);
                }
                break;
        }
    }

    @Override
    public boolean onScan() {
        String hwcode = et_hw_barcode.getText().toString();
        if (!TextUtils.isEmpty(hwcode)) {
            if (pList != null && pList.size() > 0) {
                for (PositionInfo item : pList) {
                    if (item.getPosition_name().equals(hwcode)) {
                        itemGoods.setRecommendpostion(hwcode);
                        mGoodsInstockAdapter.notifyDataSetChanged();
                        hwDialog.cancel();
                        return false;
                    }
                }
            }
            if (preciseFlag) {
                getGoodsPosition(hwcode);
            } else {
                CustomToast.showToast(mContext, "该货位不包含该货品");
                speak(2);
            }
        }
        return false;
    }

    /**
     * Checks that the position exists in the current warehouse. Only on success does it call
     * bindGoodsPosition; any error plays sound 2 and shows the server message.
     */
    private void getGoodsPosition(final String positionName) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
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
                super.onFailure(statusCode, headers, responseString,
                        throwable);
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
     * Binds the edited row's barcode to the position on the server. On success it sets the row's
     * recommended position, refreshes the list, closes the dialog and plays sound_type; on failure
     * it shows a toast.
     */
    private void bindGoodsPosition(final String positionName) {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.update");
        map.put("PostionName", positionName);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", itemGoods.getBarcode());
        map.put("OperationType", null);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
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
                super.onFailure(statusCode, headers, responseString,
                        throwable);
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
     * Creates a new popup on every call, but the position adapter is created once and refreshed
     * with the current pList. The popup is sized to the barcode panel's width and dropped below
     * it.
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
                mSpinerPopWindow.dismiss();
                PositionInfo info = pList.get(position);
                itemGoods.setRecommendpostion(info.getPosition_name());
                // Marks the chosen position in the adapter, so the list shows that selection the
                // next time it opens.
                hwAdapter.setPosition(info.getPosition_name());
                mGoodsList.set(itemPosiiton, itemGoods);
                mGoodsInstockAdapter.notifyDataSetChanged();
                hwDialog.cancel();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.setAdapter(hwAdapter);
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * One entry of the order_infos array, which fastjson serialises through these getters. Only
     * the goods id, name, spec id, count, position and serial string are filled here; SpecName is
     * never set.
     */
    class InnerInstockGoods {
        private String GoodsID, GoodsName, SpecID, SpecName, Count1, PositionName, Sid;

        public String getGoodsName() {
            return GoodsName;
        }

        public void setGoodsName(String goodsName) {
            GoodsName = goodsName;
        }

        public String getGoodsID() {
            return GoodsID;
        }

        public void setGoodsID(String goodsID) {
            GoodsID = goodsID;
        }

        public String getSpecID() {
            return SpecID;
        }

        public void setSpecID(String specID) {
            SpecID = specID;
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

        public void setCount1(String count1) {
            Count1 = count1;
        }

        public String getPositionName() {
            return PositionName;
        }

        public void setPositionName(String positionName) {
            PositionName = positionName;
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
                case 99:
                    ArrayList<String> serialList = data.getStringArrayListExtra("serialArray");
                    if (serialList == null) {
                        serialList = new ArrayList<>();
                    }
                    if (mSelectGoods != null) {
                        mSelectGoods.setSerialList(serialList);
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

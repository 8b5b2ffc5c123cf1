/*
 * Builds a goods transfer order between two warehouses on a scanner screen. The user picks an out
 * and an in warehouse, scans barcodes, adjusts quantities and storage positions per line, then
 * submits. A scan first tries the lines already in mGoodsList, matching the barcode or any of its
 * comma-separated auxiliary barcodes, and adds 1 to the match. Otherwise getGoodsInfo asks the
 * server twice: first in the out warehouse (searchType 0), then in the in warehouse (searchType
 * 1), filling default positions before it appends a new line. goodsConfirm builds the order
 * content by hand and posts it. Replies with error_code -2 go to LoginOutUtil, which reports back
 * through mHandler.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.AllotPriceAdapter;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.adapter.WarehouseAllotAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.bean.Warehouse;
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
 * The activity is its own listener: onClick serves the four header rows, onItemClick serves the
 * picker dialog list, and onItemLongClick serves deleting a goods line.
 */
public class WarehouseAllotActivity extends BaseActivity
        implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

    private Button btn_save;
    /**
     * Lines of the order being built, one per goods, spec and unit combination, with goodscount
     * growing on repeat scans. It is handed to WarehouseAllotAdapter, and several paths re-read it
     * from the adapter with getList before using it.
     */
    private List<StockInOutGoods> mGoodsList = new ArrayList<>();
    /**
     * Latest goods_list parsed from a lookup reply. After the second, in-warehouse lookup, its
     * first entry supplies the in-position list.
     */
    private List<StockInOutGoods> mList = new ArrayList<>();
    private ListView lv_goods;
    private ScanEditText et_barcode;
    /**
     * Previous non-empty scanned code. It starts empty, so the very first scan is treated like a
     * repeat and gets sound 0.
     */
    private String mLastBarCode = "";
    /**
     * Current code after filtering. clear() resets it, and getGoodsInfo reads it again when
     * mHandler repeats the lookup after re-login.
     */
    private String mBarCode;
    private WarehouseAllotAdapter mGoodsInstockAdapter;
    private Activity mContext;
    private ProgressDialog mPD_dialog;
    /**
     * Shared by verify, which holds the locally matched line here, and the quantity dialog, which
     * holds the line being edited here.
     */
    private StockInOutGoods mSelectGoods;
    private ImageView iv_camera;
    /**
     * Goods found by the out-warehouse lookup. It is kept through the second lookup, whose reply
     * only adds in-positions, and it is the object finally appended to mGoodsList.
     */
    private StockInOutGoods mGoods;
    /**
     * Index of the line matched in verify, or -1 when none matched. initSelectGoods scrolls to it.
     */
    private int mSelectPosion;
    /**
     * Sound passed to speak after a successful scan: 0 for a repeated code, 1 for a new one.
     */
    private int sound_type;
    /**
     * Picker entries for getList. The chosen text is saved to preferences and later compared by
     * value in initView, onItemClick and goodsConfirm, so editing these labels changes those
     * comparisons.
     */
    private String[] allotTypes = new String[]{"同价调拨","异价调拨"};
    private String[] execusePrices = new String[]{"成本价","进货价","零售价","批发价","会员价","自定价1","自定价2","自定价3"};
    private LinearLayout ll_allot_type;
    private TextView tv_allot_type;
    private LinearLayout ll_execute_price;
    private TextView tv_price;
    /**
     * Picker dialog, created on first use by showMyDialog and shown again afterwards.
     */
    private Dialog thisDialog;
    /**
     * Backing list shared by AllotPriceAdapter, getList and onItemClick. getList clears and
     * refills this same object, so the adapter and the click handler always see the same entries.
     */
    private List<GoodsPicker> list = new ArrayList<>();
    private AllotPriceAdapter wAllotAdapter;
    /**
     * Which picker is open: 1 for allot type, 2 for execute price. onItemClick uses it to decide
     * where the chosen label goes.
     */
    private int type=1;
    private LinearLayout ll_warehouse_out;
    private TextView tv_warehouse_out;
    private String mWarehouseName;
    /**
     * Warehouse list cached after the first fetch and reused by both the in and out dropdowns.
     */
    private List<Warehouse> mWarehouse_infos=new ArrayList<Warehouse>();
    private SpinerPopWindow mSpinerPopWindow;
    private LinearLayout ll_warehouse_in;
    private TextView tv_warehouse_in;
    /**
     * -1 means no warehouse has been chosen (for either id); the scan handlers refuse to look up
     * goods while it is -1.
     */
    private int mWarehouseID_out=-1;
    private int mWarehouseID_in=-1;
    /**
     * Working integer quantity inside the quantity dialog, changed by the plus and minus buttons.
     */
    private int count;
    private String picname;
    private String picurl;
    private String goods_name;
    /**
     * Runs on the main looper so work after re-login can touch views. What 100 repeats the goods
     * lookup once LoginOutUtil has logged in again, 98 and 96 repeat the in and out warehouse
     * query; 97 does nothing and other codes are ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            switch (what) {
                case 97:

                    break;
                case 100:
                    getGoodsInfo();
                    break;
                case 98:
                    getWarehouseInfo(R.id.ll_warehouse_in);
                    break;
                case 96:
                    getWarehouseInfo(R.id.ll_warehouse_out);
                    break;
            }
        }
    };
    /**
     * Read once in onCreate from the "Precise_open" preference. When true, goodsConfirm refuses to
     * submit any line lacking an in or out position id.
     */
    private boolean preciseFlag;
    /**
     * Index in mGoodsList of the line whose position is being edited in the position dropdown.
     */
    private int itemPosiiton = -1;
    /**
     * Which side the position dropdown edits: 0 for the out position, 1 for the in position.
     */
    private int positionType = 0;
    /**
     * Created once, on the first position dropdown; later calls only replace its list.
     */
    private HwAdapter hwAdapter;
    /**
     * Positions shown in the dropdown, parsed from the tapped line's stored JSON.
     */
    private List<PositionInfo> pList = new ArrayList<>();
    private int searchType = 0;//0：查询调出仓库，1：查询调入仓库
    /**
     * Line being edited in the position dropdown. Picks are written into it and then put back at
     * itemPosiiton.
     */
    private StockInOutGoods itemGoods;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_allot);
        mContext = this;
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        initView();
        initTitle();

    }

    /**
     * Binds the views and restores the last allot type and execute price from preferences. It then
     * installs every scan, list and adapter callback.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        ll_warehouse_out = (LinearLayout) findViewById(R.id.ll_warehouse_out);
        tv_warehouse_out = (TextView) findViewById(R.id.tv_warehouse_out);
        ll_warehouse_in = (LinearLayout) findViewById(R.id.ll_warehouse_in);
        tv_warehouse_in = (TextView) findViewById(R.id.tv_warehouse_in);
        ll_allot_type = (LinearLayout) findViewById(R.id.ll_allot_type);
        tv_allot_type = (TextView) findViewById(R.id.tv_allot_type);
        ll_execute_price = (LinearLayout) findViewById(R.id.ll_execute_price);
        tv_price = (TextView) findViewById(R.id.tv_price);
        ll_warehouse_out.setOnClickListener(this);
        ll_warehouse_in.setOnClickListener(this);
        ll_allot_type.setOnClickListener(this);
        ll_execute_price.setOnClickListener(this);
        tv_allot_type.setText(PreferenceUtils.getPrefString(mContext, "allot_selectName", "同价调拨"));
        tv_price.setText(PreferenceUtils.getPrefString(mContext, "execuse_price", "成本价"));
        // For the first allotTypes entry, the price is forced to the first execusePrices label,
        // greyed and made non-clickable, the same as onItemClick does when that type is picked.
        if(PreferenceUtils.getPrefString(mContext, "allot_selectName", "同价调拨").equals("同价调拨")){
            ll_execute_price.setClickable(false);
            tv_price.setTextColor(getResources().getColor(R.color.gray));
            tv_price.setText("成本价");
        }

        lv_goods = (ListView) findViewById(R.id.lv_goods);
        mGoodsInstockAdapter = new WarehouseAllotAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);
        lv_goods.setOnItemLongClickListener(this);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //先从适配器取出当前列表
                mGoodsList = mGoodsInstockAdapter.getList();
                // Checks run in this order: empty list, no in warehouse text, no out warehouse
                // text, identical names. The first failing check shows its toast and plays error
                // sound 2. Warehouses are compared here by displayed name, not by id.
                if (mGoodsList.size() < 1) {
                    CustomToast.showToast(mContext, "请先扫描货品");
                    speak(2);
                    return;
                }   if (TextUtils.isEmpty(tv_warehouse_in.getText())) {
                    CustomToast.showToast(mContext, "请选择调入仓库");
                    speak(2);
                    return;
                }
                  if (TextUtils.isEmpty(tv_warehouse_out.getText())) {
                    CustomToast.showToast(mContext, "请选择调出仓库");
                    speak(2);
                    return;
                } if (tv_warehouse_out.getText().toString().equals(tv_warehouse_in.getText().toString())) {
                    CustomToast.showToast(mContext, "调入仓和调出仓不能相同");
                    speak(2);
                    return;
                }
                // Only the confirmation dialog opens here; the request is sent from its positive
                // button through goodsConfirm.
                showDialog();
            }
        });

        //扫描条码摄像头点击事件
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera path: unlike the scan listener, it applies only Util.barcodeIntercept and
                // skips Util.getFiltrationBarcode.
                mBarCode = et_barcode.getText().toString();
                mBarCode = Util.barcodeIntercept(mBarCode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // mLastBarCode holds the previous code. Sound 0 is played for the same code, 1
                // for a different one, and 2 is used for every error.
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
                // The last-code bookkeeping above runs even when this warehouse check rejects the
                // scan. So after choosing warehouses, scanning the same code again still plays
                // sound 0.
                if (mWarehouseID_in==-1||mWarehouseID_out==-1){
                    CustomToast.showToast(mContext, "请先选择仓库");
                    speak(2);
                    et_barcode.setText("");
                    return;
                }
                if(mWarehouseID_in ==mWarehouseID_out){
                    CustomToast.showToast(mContext, "调入仓库与调出仓库不能为同一个");
                    speak(2);
                    et_barcode.setText("");
                    return;
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    verify();
                }
            }
        });


        //扫描监听
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Same flow as the camera button, with the extra getFiltrationBarcode step before
                // interception.
                mBarCode = et_barcode.getText().toString();
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                mBarCode = Util.barcodeIntercept(mBarCode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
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
                if (mWarehouseID_in==-1||mWarehouseID_out==-1){
                    CustomToast.showToast(mContext, "请先选择仓库");
                    speak(2);
                    et_barcode.setText("");
                    return false;
                }
                if(mWarehouseID_in ==mWarehouseID_out){
                    CustomToast.showToast(mContext, "调入仓库与调出仓库不能为同一个");
                    speak(2);
                    et_barcode.setText("");
                    return false;
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    verify();
                }
                // Returns false on success and on every rejection alike.
                return false;

            }
        });
        // Opens the quantity dialog, prefilled from the row's count text view, and highlights the
        // tapped row.
        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //显示对话框，修改数量
                TextView tv = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, tv);
                mGoodsInstockAdapter.setSelectPosition(position);
            }

        });
        mGoodsInstockAdapter.setType(1);
        // Out-position tap: fills pList from the line's positionlist, which the out-warehouse
        // lookup provided, and opens the dropdown in out mode.
        mGoodsInstockAdapter.setOnItemHwChangeClick(new WarehouseAllotAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(View view,int position) {
                TextView textView= (TextView) view.findViewById(R.id.tv_allot_out);
                itemPosiiton = position;
                itemGoods = mGoodsList.get(position);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(),PositionInfo.class);
                positionType = 0;
                showHwSpinWindow(textView);
            }
        });
        // In-position tap: uses allotInPositionList, which getGoodsInfo stored from the
        // in-warehouse reply, and opens the dropdown in in mode.
        mGoodsInstockAdapter.setOnItemHwInChangeClick(new WarehouseAllotAdapter.ItemHwInChangeClick() {
            @Override
            public void setOnHwInChangeClick(View view,int position) {
                TextView textView= (TextView) view.findViewById(R.id.tv_allot_in);

                itemPosiiton = position;
                positionType = 1;
                itemGoods = mGoodsList.get(position);
                pList = JSONArray.parseArray(itemGoods.getAllotInPositionList(),PositionInfo.class);
                showHwSpinWindow(textView);
            }
        });
        // Copies the tapped line's picture name, goods name and picture URL into fields, because
        // getGoodspic reads them from there.
        mGoodsInstockAdapter.setItemPicClick(new WarehouseAllotAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int postion) {
                 picname = mGoodsInstockAdapter.getList().get(postion).getPicname();
                 goods_name =  mGoodsInstockAdapter.getList().get(postion).getGoods_name();
                 picurl =  mGoodsInstockAdapter.getList().get(postion).getPicurl();
                getGoodspic();
            }
        });
    }


    /**
     * Shows storage positions for itemGoods below the tapped text view; the caller must set
     * positionType, itemGoods, itemPosiiton and pList first. A pick writes the position name and
     * id to the out or in fields of itemGoods, stores it back at itemPosiiton and refreshes the
     * goods list.
     */
    private void showHwSpinWindow(View view) {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        // Built with the first pList only; each call then swaps in the current list through
        // setList below.
        if (hwAdapter == null) {
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
        }
        // Marks the position currently assigned on the chosen side as selected in the dropdown.
        if (positionType==0){
            hwAdapter.setPosition(itemGoods.getAllotOutPosition());
        }else{
            hwAdapter.setPosition(itemGoods.getAllotInPosition());
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PositionInfo positionInfo = pList.get(position);
                if (positionType==0){
                    itemGoods.setAllotOutPosition(positionInfo.getPosition_name());
                    itemGoods.setOutpostionid(positionInfo.getPosition_id());
                }else{
                    itemGoods.setAllotInPosition(positionInfo.getPosition_name());
                    itemGoods.setInpostionid(positionInfo.getPosition_id());
                }
                mGoodsList.set(itemPosiiton,itemGoods);
                mSpinerPopWindow.dismiss();
                hwAdapter.setPosition(positionInfo.getPosition_name());
                mGoodsInstockAdapter.notifyDataSetChanged();
            }
        });
        hwAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(hwAdapter);
        // The dropdown takes the width of the tapped text view.
        mSpinerPopWindow.setWidth(view.getWidth());
        mSpinerPopWindow.showAsDropDown(view);
    }


    /**
     * showMyDialog must run before wAllotAdapter is touched, because the first call creates that
     * adapter. getList then refills the shared list the adapter was built on.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_allot_type://调拨类型
                type=1;
                showMyDialog();
                wAllotAdapter.setType(type);
                wAllotAdapter.setList(getList(type));
                break;
            case R.id.ll_execute_price://执行价
                type=2;
                showMyDialog();
                wAllotAdapter.setType(type);
                wAllotAdapter.setList(getList(type));
                break;
            case R.id.ll_warehouse_in://调入仓库
                // Warehouses are fetched only while the cache is empty. In that case
                // getWarehouseInfo opens the dropdown itself once the reply arrives.
                if (mWarehouse_infos==null||mWarehouse_infos.size()==0 ){
                    getWarehouseInfo(R.id.ll_warehouse_in);
                }else{
                    showSpinWindow(R.id.ll_warehouse_in);
                }
                break;
            case R.id.ll_warehouse_out://调出仓库
                if (mWarehouse_infos==null||mWarehouse_infos.size()==0 ){
                    getWarehouseInfo(R.id.ll_warehouse_out);
                }else{
                    showSpinWindow(R.id.ll_warehouse_out);
                }
                break;
        }
    }

    /**
     * Refills the shared list field with one GoodsPicker per label. Type 1 yields the two
     * allotTypes labels and type 2 the eight execusePrices labels. The same list object is
     * returned every time.
     */
    private List getList(int type) {
        list.clear();
        String[] aryPicker=null;
        switch (type){
            case 1:
                aryPicker = allotTypes;
                break;
            case 2:
                aryPicker = execusePrices;
                break;
            default:
        }
        int length = aryPicker.length;
        for (int i = 0; i < length; i++) {
            list.add(new GoodsPicker(aryPicker[i]));
        }
        return list;
    }

    /**
     * Returning true consumes the long press, so the row's normal item click does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showDelDialog(position);
        return true;
    }


    /**
     * 加载相应的商品信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        // Two-stage lookup keyed by searchType. With 0, it queries the out warehouse, keeps the
        // first result as mGoods, sets its default out position, switches searchType to 1 and
        // calls itself. With 1, it queries the in warehouse, then either adds 1 to a matching line
        // or appends mGoods with its default in position.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.positiongoods.list");
        // The warehouse id sent depends on the stage: out warehouse first, in warehouse on the
        // nested call.
        if (searchType == 0) {
            basicMap.put("WareHouse_ID", mWarehouseID_out + "");
        } else {
            basicMap.put("WareHouse_ID", mWarehouseID_in+ "");
        }
        basicMap.put("BarCode", mBarCode);
        // SearchType is "1" when the usefzbarcodeunit preference is on, otherwise "0".
        if (PreferenceUtils.getPrefBoolean(mContext,"usefzbarcodeunit",false)){
            basicMap.put("SearchType", "1");
        }else{
            basicMap.put("SearchType", "0");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                // Activity.isDestroyed needs API 17, hence the TargetApi annotation. The check
                // avoids touching the dialog of an activity that has already been destroyed.
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                // Re-login is given what 100, which mHandler maps back to getGoodsInfo. The lookup
                // is then repeated with the current searchType and mBarCode.
                if (error_code == -2) {
                    //执行重登陆
                    LoginOutUtil.logout(mContext, mHandler, 100,dialog);
                } else if (error_code == 0) {
                    String goods_list = response.optString("goods_list");
                    mList = JSONArray.parseArray(goods_list, StockInOutGoods.class);
                    // Only the first stage replaces mGoods. In the second stage mGoods still holds
                    // the out-warehouse result, so it stays non-null even when the in warehouse
                    // returns nothing.
                    if (searchType==0) {
                        mGoods = (mList != null && mList.size() > 0) ? mList.get(0) : null;
                    }
                    if (mGoods != null) {
                        if (searchType==0){
                        // Switched before the recursive call so the nested lookup takes the
                        // in-warehouse branch.
                        searchType=1;
                        List<PositionInfo> positionInfos = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
                        if (positionInfos!=null) {

                            for (PositionInfo positionInfo : positionInfos) {
                                // The first position with status "1" becomes the default out
                                // position. If none has that status, the out position and its id
                                // stay unset.
                                if (positionInfo.getPosition_status().equals("1")){//默认出库库位
                                    mGoods.setAllotOutPosition(positionInfo.getPosition_name());
                                    mGoods.setOutpostionid(positionInfo.getPosition_id());
                                    break;
                                }
                            }
                        }

                            // Second request. It has its own progress dialog and reply handling,
                            // independent of this reply.
                            getGoodsInfo();
                        }else{
                            clear();
                            int i;
                            // Looks for an existing line with the same goods id and spec id whose
                            // unit list contains the new unit. Each line visited first gets a
                            // trailing comma added to its fzbarcode, or an empty string if it was
                            // null. Example: "A" becomes "A,"; verify later splits on commas, and
                            // String.split drops trailing empty parts, so scanning A still
                            // matches.
                            for (i = 0; i < mGoodsList.size(); i++) {
                                if (mGoodsList.get(i).getFzbarcode()==null){
                                    mGoodsList.get(i).setFzbarcode("");
                                }else{
                                    mGoodsList.get(i).setFzbarcode(mGoodsList.get(i).getFzbarcode()+",");
                                }

                                if (mGoodsList.get(i).getGoods_id().equals(mGoods.getGoods_id())
                                        && mGoodsList.get(i).getSpec_id().equals(mGoods.getSpec_id())
                                        && mGoodsList.get(i).getUnitList().contains(mGoods.getUnit())) {
                                    speak(sound_type);
                                    //数量递增
                                    float count = mGoodsList.get(i).getGoodscount();
                                    count += 1;
                                    mGoodsList.get(i).setGoodscount(count);
                                    mGoodsInstockAdapter.setSelectPosition(i);
                                    return;
                                }
                            }

                            // A new line starts at count 1 with its unit list set to its own unit,
                            // which later lookups test with contains.
                            mGoods.setGoodscount(1);
                            mGoods.setUnitList(mGoods.getUnit());

                            // In-positions come from the second-stage reply. If that reply is
                            // empty, inPositionList is null, the parsed list is replaced by an
                            // empty one, and no default in position is set.
                            String inPositionList = (mList != null && mList.size() > 0) ? mList.get(0).getPositionlist() : null;
                            List<PositionInfo> positionInfos = JSONArray.parseArray(inPositionList, PositionInfo.class);
                            // Stored as raw JSON so the in-position dropdown can parse it when the
                            // user taps that row.
                            mGoods.setAllotInPositionList(inPositionList);
                            if (positionInfos==null){
                                positionInfos=new ArrayList<>();
                            }
                            for (PositionInfo positionInfo : positionInfos){
                                if (positionInfo.getPosition_status().equals("1")){//默认入库库位
                                    mGoods.setAllotInPosition(positionInfo.getPosition_name());
                                    mGoods.setInpostionid(positionInfo.getPosition_id());
                                    break;
                                }
                            }

                            mGoodsList.add(mGoods);
                            speak(sound_type);
                            //刷新数据
                            mGoodsInstockAdapter.setList(mGoodsList);
                            // Highlights the newly appended line, which is always the last one.
                            mGoodsInstockAdapter.setSelectPosition(mGoodsList.size() - 1);

                        }

                    } else {
                        // Reached only in the first stage, when the out warehouse returned no
                        // goods for this code.
                        clear();
                        speak(2);
                        CustomToast.showToast(mContext, "当前仓库不存在该货品");
                    }
                } else {
                    //条码错误
                    clear();
                    speak(2);

                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                // On network failure in either stage, the input is reset and error sound 2 plays.
                // searchType is left as is; verify sets it back to 0 before the next server
                // lookup.
                clear();
                speak(2);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
               
                clear();
                //播放提示音
                speak(2);
            }
        });
    }

    /**
     * 获取商品pic
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A line that already has a picture URL is shown directly with mode 2. Otherwise the
        // server is queried by picname, and the address returned is shown with mode 1.
        if (!TextUtils.isEmpty(picurl)){
            showPicDialog(picurl, goods_name,2);
        }else{
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
            basicMap.put("method", "wdgj.pda.picture.query");
            basicMap.put("picname", picname);
            // picflag is "2" for one particular stored login name and "1" for all others.
            if (PreferenceUtils.getPrefString(mContext,"name","").equals("sample_account01")){
                basicMap.put("picflag","2");
            }else{
                basicMap.put("picflag","1");
            }
            RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.json(response.toString());
                    if (!WarehouseAllotActivity.this.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                    int error_code = response.optInt("error_code");
                    // Re-login is given what 200, which has no case in mHandler, so the picture is
                    // not fetched again afterwards.
                    if (error_code == -2) {
                        //执行重登陆
                        LoginOutUtil.logout(mContext, mHandler, 200,dialog);
                    } else if (error_code == 0) {
                        // On success, the picture address arrives in error_info rather than in a
                        // separate field.
                        String error_info = response.optString("error_info");
                        //播放提示音
                        speak(0);
                        showPicDialog(error_info, goods_name,1);
                    } else {
                        speak(2);
                        String error_info = response.optString("error_info");
                        CustomToast.showToast(mContext, error_info);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (!WarehouseAllotActivity.this.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                    speak(2);

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (!WarehouseAllotActivity.this.isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }

                    //播放提示音
                    speak(2);
                }
            });
        }
    }

    //选择调拨类型显示dialog
    private void showMyDialog() {
        // Built only once. The picker list sends clicks to this activity's onItemClick, and
        // wAllotAdapter wraps the shared list field, so later getList calls change its contents in
        // place.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_picker, null);
            builder.setView(dialogView);
            ListView lv_pick = (ListView) dialogView.findViewById(R.id.lv_pick);
            lv_pick.setOnItemClickListener(this);
            thisDialog = builder.create();
            wAllotAdapter = new AllotPriceAdapter(mContext, list);
            lv_pick.setAdapter(wAllotAdapter);
        }
        thisDialog.show();
    }

    //修改数量对话框
    private void showDialog(final int position, TextView tv) {

        // Quantity editor for one line. The starting value comes from the row's text, cut down to
        // an int; plus and minus re-read the typed text first, so manual edits are kept. OK parses
        // the text as a float and writes it to the line at position.
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        mGoodsList = mGoodsInstockAdapter.getList();
        Window window = dlg.getWindow();

        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for et_count inside the
        // AlertDialog window.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        final String goodscounts = tv.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(goodscounts);

        // Example: a row showing "3.0" starts count at 3, while an empty row or "0" starts at 0.
        if (!TextUtils.isEmpty(goodscounts) && !"0".equals(goodscounts)) {
            count = (int) Double.parseDouble(goodscounts);
        } else {
            count = 0;
        }
        et_count.setSelection(et_count.length());
        //添加数目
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

        //减少数量
        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // At a count of 1, minus changes nothing.
                if (count == 1) {
                    return;
                }
                count--;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });

        //确定按钮
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String goodsInNum = et_count.getText().toString().trim();
                // The text must pass Util.isNumeric. The stored value is a float, fractions
                // included, unlike the int counter used by plus and minus.
                if (TextUtils.isEmpty(goodsInNum) || !Util.isNumeric(goodsInNum)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // Uses mGoodsList as it was re-read from the adapter when this dialog opened.
                mSelectGoods = mGoodsList.get(position);
                float goodscount = Float.parseFloat(goodsInNum);
                mSelectGoods.setGoodscount(goodscount);
                mGoodsInstockAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });

        //取消按钮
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
     * 扫描验证
     */
    private void verify() {
        // Tries a local match first: a line whose barcode equals mBarCode, or whose
        // comma-separated fzbarcode contains it, gets 1 added and is selected. Only when nothing
        // matches does the two-stage server lookup start, with searchType reset to 0.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        if (TextUtils.isEmpty(mBarCode))
            return;
        mSelectPosion = -1;
        mSelectGoods = null;
        boolean isContain = false;
        for (int i = 0; i < mGoodsList.size(); i++) {
            // A null auxiliary barcode becomes empty so the split below has a string to work on.
            if (mGoodsList.get(i).getFzbarcode()==null){
                mGoodsList.get(i).setFzbarcode("");
            }
            //按条码或辅助条码匹配列表中的货品
            if (mBarCode.equals(mGoodsList.get(i).getBarcode())||Arrays.asList(mGoodsList.get(i).getFzbarcode().split(",")).contains(mBarCode)) {
                mSelectPosion = i;
                mSelectGoods = mGoodsList.get(i);

                float goodscount = mSelectGoods.getGoodscount();
                goodscount += 1;
                mSelectGoods.setGoodscount(goodscount);
                mGoodsList.set(mSelectPosion,mSelectGoods);
                isContain = true;
                // Only the first matching line is counted, even if several lines share the code.
                break;
            }
        }

        if (!isContain) {
            searchType = 0;
            getGoodsInfo();
        } else {
            // A local match needs no server call, so the input is reset right away before
            // selecting the line.
            clear();
            if (mSelectGoods != null) {
                speak(sound_type);
                initSelectGoods();
            }
        }
    }

    /**
     * 初始化选中的商品
     */
    private void initSelectGoods() {
        // Scrolls to mSelectPosion, resets the adapter list to mGoodsList and highlights the
        // matched line.
        if (mGoodsInstockAdapter != null) {
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsInstockAdapter.setList(mGoodsList);
            mGoodsInstockAdapter.setSelectPosition(mSelectPosion);
        }
    }

    /**
     * 扫描后置空一下
     */
    private void clear() {
        // Empties mBarCode and the input field, then puts focus back on it so the next scan lands
        // in et_barcode.
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 是否清单并进行确认
     */
    private void showDialog() {
        // The positive button closes the dialog and then calls goodsConfirm; the negative button
        // only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要调拨吗？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.dismiss();
                        goodsConfirm();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    private void initTitle() {
        //标题栏
        TextView iv_left = (TextView) findViewById(R.id.top_btn_left);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText("货品调拨");
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title's left button sends a synthetic back-key press, which onKeyDown turns
                // into finish.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }

    /**
     * 确认处理
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // Validates positions when preciseFlag is on, turns each line into InnerInstockGoods, and
        // posts a dborder.create request whose content is built by hand. The progress dialog is
        // non-cancelable; it is closed on validation failure and in the reply handlers.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        String dbType="1";
        // DBType is "0" when the allot type text is the first allotTypes entry, and "1" otherwise.
        if (tv_allot_type.getText().toString().equals("同价调拨")){
            dbType="0";
        }else{
            dbType="1";
        }
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.dborder.create");
        List<InnerInstockGoods> innerInstockGoodsList = new ArrayList<>();
        mGoodsList = mGoodsInstockAdapter.getList();
        for (int i = 0; i < mGoodsList.size(); i++) {
            // In precise mode, the first line missing either position id stops the submit, scrolls
            // to and highlights that line, and nothing is sent.
            if (preciseFlag){
                if (TextUtils.isEmpty(mGoodsList.get(i).getInpostionid())||TextUtils.isEmpty(mGoodsList.get(i).getOutpostionid())){
                    CustomToast.showToast(mContext,  "货位不能为空");
                    lv_goods.smoothScrollToPosition(i);
                    mGoodsInstockAdapter.setSelectPosition(i);
                    speak(2);
                    mPD_dialog.cancel();
                    return;
                }
            }
            InnerInstockGoods goodsModel = new InnerInstockGoods();
            goodsModel.setGoodsID(mGoodsList.get(i).getGoods_id());
            goodsModel.setGoodsName(mGoodsList.get(i).getGoods_name());
            goodsModel.setGoodsCount(String.valueOf(mGoodsList.get(i).getGoodscount()));
            goodsModel.setSpecID(mGoodsList.get(i).getSpec_id());
            goodsModel.setUnit(mGoodsList.get(i).getUnit());
            // Postionname carries the out position name. For the in side, only the position id is
            // sent.
            goodsModel.setPostionname(mGoodsList.get(i).getAllotOutPosition());
            goodsModel.setInpositionid(mGoodsList.get(i).getInpostionid());
            goodsModel.setOutpositionid(mGoodsList.get(i).getOutpostionid());
            innerInstockGoodsList.add(goodsModel);
        }

        // The line list is serialised with fastjson and later embedded, unquoted, as the
        // order_infos value.
        String goodsJson = JSONArray.toJSONString(innerInstockGoodsList);
        String login_name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        // Warehouse ids, operator, DBType, an empty Remark and the execute price text are each
        // written as quoted strings, then order_infos is appended as the raw array. Example with
        // out id 3 and in id 5: {"WareHouseOut":"3","WareHouseIN":"5",...,"order_infos":[...]}.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"WareHouseOut\"");//调出仓库ID
        sb.append(":");
        sb.append("\"");
        sb.append(String.valueOf(mWarehouseID_out));
        sb.append("\",");
        sb.append("\"WareHouseIN\"");//调入仓库ID
        sb.append(":");
        sb.append("\"");
        sb.append(String.valueOf(mWarehouseID_in));
        sb.append("\",");
        sb.append("\"Operator\"");
        sb.append(":");
        sb.append("\"");
        sb.append(login_name);
        sb.append("\",");
        sb.append("\"DBType\"");//调拨类型
        sb.append(":");
        sb.append("\"");
        sb.append(dbType);
        sb.append("\",");
        sb.append("\"Remark\"");
        sb.append(":");
        sb.append("\"");
        sb.append("");
        sb.append("\",");
        sb.append("\"ExecutePrice\"");
        sb.append(":");
        sb.append("\"");
        sb.append(tv_price.getText().toString());
        sb.append("\",");
        sb.append("\"order_infos\"");
        sb.append(":");
        sb.append(goodsJson);
        sb.append("}");
        Logger.d(sb.toString());
        basicMap.put("content", sb.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                // Re-login is given what 99, which has no case in mHandler, so the order is not
                // resent automatically.
                if (error_code == -2) {
                    //执行重登陆
                    LoginOutUtil.logout(mContext, mHandler, 99,mPD_dialog);
                } else if (error_code == 0) {
                    //播放提示音
                    speak(0);
                    CustomToast.showToast(mContext, "调拨成功");
                    //清除list数组数据，刷新界面
                    mGoodsList.clear();
                    mGoodsInstockAdapter.setList(mGoodsList);
                } else {
                    //播放提示音
                    speak(2);

                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    //置空一下
                    clear();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                    //调拨错误
                speak(2);

                //置空一下
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                //调拨错误
                speak(2);
                //置空一下
                clear();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back-key press finishes the activity at once; repeated key events fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 点击listview删除item对话框
     *
     * @param position
     */
    private void showDelDialog(final int position) {
        // Removal is delegated to the adapter's remove, using the long-pressed position.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("是否从列表中删除该货品");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
                mGoodsInstockAdapter.remove(position);
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }


    /**
     * 调拨类型及执行价的条目点击事件
     *
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Applies the picked label according to type. Type 1 stores the allot type and enables or
        // greys the price row; type 2 stores the execute price. Choosing the first allotTypes
        // entry resets the shown price to the first execusePrices label but leaves the saved
        // execuse_price preference unchanged.
        String name = list.get(position).getName();
        if (type==1) {
            tv_allot_type.setText(name);
            PreferenceUtils.setPrefString(mContext, "allot_selectName", name);
            if (name.equals("同价调拨")){
                ll_execute_price.setClickable(false);
                tv_price.setText("成本价");
                tv_price.setTextColor(getResources().getColor(R.color.gray));
            }else{
                ll_execute_price.setClickable(true);
                tv_price.setTextColor(getResources().getColor(R.color.blue_03a));

            }
        }else if(type==2){
            tv_price.setText(name);
            PreferenceUtils.setPrefString(mContext, "execuse_price", name);
        }

        // The picker dialog is cancelled after each pick, whichever type it served.
        thisDialog.cancel();
    }

    /**
     * 获取仓库信息
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWarehouseInfo(final int viewId) {
        // Fetches the warehouses for the stored login name, caches them in mWarehouse_infos and
        // opens the dropdown for viewId. An empty warehouse_details string leaves both the cache
        // and the screen unchanged.
        final ProgressDialog dialog = new ProgressDialog(mContext);
        dialog.setMessage("加载中...");
        dialog.show();

        String login_name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.erp.warehouse.detail");
        basicMap.put("login_name", login_name);
        RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    //执行重登陆
                    LoginOutUtil.logout(mContext, mHandler, viewId == R.id.ll_warehouse_in ? 98 : 96, dialog);
                } else if (error_code == 0) {
                    String warehouse_details = response.optString("warehouse_details");
                    if (!TextUtils.isEmpty(warehouse_details)) {
                        mWarehouse_infos = JSONArray.parseArray(warehouse_details, Warehouse.class);
                        showSpinWindow(viewId);
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            // Network failures only close the progress dialog: no toast and no sound.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!WarehouseAllotActivity.this.isDestroyed()) {
                    if (dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * Rebuilt on each call to showSpinWindow; its item click reads the chosen warehouse back from
     * it.
     */
    private WarehouseAdapter mWarehouseAdapter;
    /**
     * 显示仓库下拉
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showSpinWindow(final int viewId) {
        //开启下拉框视图，选择视图
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        // A new window and adapter are made on each call over the cached list. A pick sets the
        // name and id only on the row that opened the dropdown.
        mWarehouseAdapter = new WarehouseAdapter(mContext, mWarehouse_infos);
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                Warehouse warehouse = mWarehouseAdapter.getList().get(position);
                mWarehouseName = warehouse.getWarehouse_name();
                if (viewId==R.id.ll_warehouse_in) {

                    tv_warehouse_in.setText(mWarehouseName);
                    mWarehouseID_in = warehouse.getWarehouse_id();
                }else{
                    tv_warehouse_out.setText(mWarehouseName);
                    mWarehouseID_out = warehouse.getWarehouse_id();
                }

            }
        });
        mSpinerPopWindow.setAdapter(mWarehouseAdapter);
        // Both dropdowns use the in row's width, whichever row opened them.
        mSpinerPopWindow.setWidth(ll_warehouse_in.getWidth());
        // Skips showing when the activity was destroyed while the warehouse reply was pending.
        if (!isDestroyed()) {
            if (viewId==R.id.ll_warehouse_in) {
                mSpinerPopWindow.showAsDropDown(ll_warehouse_in);
            }else{
                mSpinerPopWindow.showAsDropDown(ll_warehouse_out);
            }
        }
    }

    /**
     * Per-line order payload that goodsConfirm fills and fastjson serialises into order_infos.
     * GoodsCount is text made from the float count, so a count of 2 is sent as "2.0".
     */
    class InnerInstockGoods {
        private String GoodsName;

        private String GoodsID;
        private String SpecID;
        private String Unit;
        private String GoodsCount;
        /**
         * Set from the line's out position name, not from the in side.
         */
        private String postionname;
        private String inpositionid;
        private String outpositionid;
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

        public String getUnit() {
            return Unit;
        }

        public void setUnit(String unit) {
            Unit = unit;
        }

        public String getGoodsCount() {
            return GoodsCount;
        }

        public void setGoodsCount(String goodsCount) {
            GoodsCount = goodsCount;
        }
        public String getPostionname() {
            return postionname;
        }

        public void setPostionname(String postionname) {
            this.postionname = postionname;
        }

        public String getInpositionid() {
            return inpositionid;
        }

        public void setInpositionid(String inpositionid) {
            this.inpositionid = inpositionid;
        }

        public String getOutpositionid() {
            return outpositionid;
        }

        public void setOutpositionid(String outpositionid) {
            this.outpositionid = outpositionid;
        }
    }

}

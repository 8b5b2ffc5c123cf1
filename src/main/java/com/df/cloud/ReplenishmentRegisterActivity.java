/*
 * Drives a replenishment-register screen: each scanned position or goods barcode goes through
 * verify(), which either fetches that code's goods from the server via getGoodsPosition() or
 * switches back to a list cached from an earlier scan. Cached lists are kept in lists, with their
 * barcodes appended to positions in step, and AllList holds the same goods flattened in that
 * order. A row is selected only when verifyGoodsHw finds a staging position for it, and the record
 * button hands every selected row to ReplenishmentRegisterRecordActivity. A count dialog posts a
 * stocktake through goodsConfirm, whose returned bill id hwInventoryConfirm then confirms.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.JZHWGoodsAdapter;
import com.df.cloud.bean.HwGoods;
import com.df.cloud.bean.Position;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ReplenishmentRegisterActivity extends BaseActivity {
    private Context mContext;
    private ListView lv_hw_goods;
    private JZHWGoodsAdapter adapter;
    private TextView tv_releaseHW, tv_list;
    private ProgressDialog dialog;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    /**
     * mBarcode is the code being handled and mLastBarCode the one before it; the pair picks the
     * scan sound, names the list to cache when the user moves on, and lets a failed lookup put
     * mBarcode back.
     */
    private String mBarcode, mLastBarCode = "";
    /**
     * Replaced by reference on every successful lookup or cache switch, so the adapter must be
     * handed the new list through setList each time.
     */
    private List<HwGoods> mGoodsList = new ArrayList<>(); // 当前列表商品
    /**
     * Flat concatenation of every list in lists, in the same order; verify() finds a cached list's
     * slice here by summing the sizes of the lists before it.
     */
    private List<HwGoods> AllList = new ArrayList<>();
    private List<List<HwGoods>> lists = new ArrayList<>(); // 所有商品数据
    /**
     * Grown together with lists by verify() and startRecordedActivity(), so a barcode's index here
     * is the index of its goods list in lists.
     */
    private List<String> positions = new ArrayList<>(); // 已扫描的货位条码
    /**
     * firstFlag stays true until a lookup returns at least one row; nonSelect is set by verify()
     * when no row of the current list is selected.
     */
    private boolean firstFlag = true, nonSelect;
    private Intent intent;
    /**
     * count_num is the count dialog's stepper value; sound_type is 0 for a first or repeated scan
     * and 1 for a new code; exsited is the index of the last cached position switched back to,
     * reset to -1 by getGoodsPosition().
     */
    private int count_num, sound_type, exsited = -1;
    /**
     * picurl, picname and goods_name are filled by the picture click just before getGoodspic()
     * reads them; fast_replenishment comes from the launching intent and only changes the title.
     */
    private String picurl, picname, goods_name, fast_replenishment;

    /**
     * Bill id returned by goodsConfirm and sent to hwInventoryConfirm; it is cleared after a
     * confirmed stocktake, and null is written as an empty string in the next request.
     */
    private String billid;
    /**
     * Runs on the main looper; message 100 is the code getGoodsPosition passes to LoginOutUtil, so
     * it re-runs the lookup for the current mBarcode, and any other code is ignored here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getGoodsPosition();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_query);
        mContext = ReplenishmentRegisterActivity.this;
        // getExtras() is dereferenced directly, so this screen must be started with an intent that
        // carries extras.
        fast_replenishment = getIntent().getExtras().getString("fast_replenishment");
        initView();
        initTitle();
        // Kept so startRecordedActivity can reuse the launching intent, with its extras, to open
        // the record screen.
        intent = getIntent();
        CustomToast.showToast(mContext,"当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));
    }

    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        tv_list.setTextColor(getResources().getColor(R.color.blue));
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);
        adapter = new JZHWGoodsAdapter(mContext, mGoodsList);
        lv_hw_goods.setAdapter(adapter);
        adapter.setType(2);
        et_barcode.setHint("扫描货位/货品条码");
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Shifts the previous code before reading the new one. Example: scanning A then B
                // gives sound_type 1, while A then A again, or a first scan, gives 0.
                mLastBarCode = mBarcode;
                mBarcode = et_barcode.getText().toString();
                // Scanner input is filtered through getFiltrationBarcode; an empty result after
                // filtering skips verify().
                mBarcode = Util.getFiltrationBarcode(mBarcode);
                if (TextUtils.isEmpty(mLastBarCode)) {
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
                return false;
            }
        });
        // Same flow as a scan, but it reads the raw field text without filtering and launches
        // nothing.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLastBarCode = mBarcode;
                mBarcode = et_barcode.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });
        lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles selection. An unselected row becomes selected only if verifyGoodsHw
                // passes, which sets the flag to 1 itself; a selected row is reset to 0. The row
                // view is styled directly, then notifyDataSetChanged re-binds it.
                HwGoods selectGoods = mGoodsList.get(position);
                ImageView iv_choose = (ImageView) view.findViewById(R.id.iv_choose);
                LinearLayout ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
                if (selectGoods.getSelectFlag() == 0) {
                    boolean isRight = verifyGoodsHw(selectGoods);
                    if(isRight){
                        iv_choose.setVisibility(View.VISIBLE);
                        ll_item.setBackground(getResources().getDrawable(R.drawable.blue_stroke));
                    }
                } else {
                    iv_choose.setVisibility(View.GONE);
                    ll_item.setBackground(getResources().getDrawable(R.color.white));
                    selectGoods.setSelectFlag(0);
                }
                adapter.notifyDataSetChanged();
            }
        });
        // 监听商品图片
        adapter.setItemPicClick(new JZHWGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // Stored in fields because getGoodspic takes no arguments and reads them from
                // there.
                HwGoods selectGoods = mGoodsList.get(position);
                picname = selectGoods.getPicname();
                goods_name = selectGoods.getGoodsname();
                picurl = selectGoods.getPicurl();
                // 显示图片对话框
                getGoodspic();
            }
        });
        // 监听商品简易盘点数量
        adapter.setItemInventoryClick(new JZHWGoodsAdapter.ItemInventoryClick() {
            @Override
            public void setItemInventoryClick(int position) {
                HwGoods selectGoods = mGoodsList.get(position);
                // Counting needs a pick position, because goodsConfirm sends getJhPosition() as
                // the position name.
                if (TextUtils.isEmpty(selectGoods.getJhPosition())) {
                    CustomToast.showToast(mContext, "该货品不存在拣货货位，不能盘点！");
                    speak(2);
                } else {
                    showDialog(selectGoods);
                }
            }
        });
    }

    // 显示盘点数量对话框
    private void showDialog(final HwGoods selectGoods) {
        // The dialog is shown before its window content is replaced; the buttons are looked up in
        // that custom layout afterwards.
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // 允许对话框中的EditText弹出软键盘
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String goods_count;
        // A missing stored count is treated as "0", so the field and stepper start at zero.
        if(TextUtils.isEmpty(selectGoods.getGoods_count())){
            goods_count = "0";
        }else {
            goods_count = selectGoods.getGoods_count();
        }
        final ScanEditText et_count = (ScanEditText) window.findViewById(R.id.et_count);
        et_count.setText(Util.removeZero(goods_count));
        // The stepper starts from the stored count truncated to an int, so "3.5" starts at 3. After
        // typing a number, + or - continues from the typed value.
        if(TextUtils.isEmpty(goods_count) || "0".equals(goods_count)){
            count_num = 0;
        }else {
            count_num = (int) Double.parseDouble(goods_count);
        }
        // Keeps the caret at the end of the number, and is repeated after every + or - update.
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                // A numeric typed value replaces the stepper base before stepping; non-numeric
                // text keeps the previous count_num.
                if (Util.isNumeric(typed)) {
                    count_num = (int) Double.parseDouble(typed);
                }
                count_num = count_num + 1;
                et_count.setText(count_num + "");
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count_num = (int) Double.parseDouble(typed);
                }
                // The minus step stops at zero: at 0 nothing changes, and typed "2.7" truncates to
                // 2 and shows 1.
                if (count_num <= 0)
                    return;
                count_num = count_num - 1;
                et_count.setText(count_num + "");
                et_count.setSelection(et_count.length());
            }
        });
        // 确认盘点
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String count = et_count.getText().toString().trim();
                // Empty and non-numeric input both give the same prompt and keep the dialog open.
                if (TextUtils.isEmpty(count) || !Util.isNumeric(count)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // 判断盘点量是否为负数
                double sanshu = Double.parseDouble(count);
                if (sanshu < 0) {
                    CustomToast.showToast(mContext, "盘点量不能小于0");
                    speak(2);
                    return;
                }
                Util.hideInput(mContext, et_count);
                dlg.dismiss();
                // The count is sent as the double's string form, so typed "5" is submitted as
                // "5.0".
                goodsConfirm(selectGoods, sanshu + "");
            }
        });
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request 1001 puts the returned barcode in the field and looks it up
        // directly, without going through verify(), so the current list is not cached first.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                mBarcode = data.getStringExtra("barcode");
                et_barcode.setText(mBarcode);
                et_barcode.setSelection(et_barcode.length());
                getGoodsPosition();
            }
        }
    }

    // 条码判断处理 (货位号 and 商品编号)
    private void verify() {
        // The field is cleared at once; the scanned code stays in mBarcode for the rest of this
        // method.
        et_barcode.setText("");
        // Until a lookup has returned rows, every scan is a plain server lookup.
        if (firstFlag) {
            getGoodsPosition();
        } else {
            // When nothing in a non-empty current list is selected, a new scan simply replaces it
            // with a fresh lookup and nothing is cached.
            nonSelect = true;
            for (HwGoods currentGoods : mGoodsList) {
                if (currentGoods.getSelectFlag() == 1) {
                    nonSelect = false;
                }
            }
            if (nonSelect && mGoodsList.size() > 0) {
                getGoodsPosition();
            } else {
                // Looks the scanned code up among cached positions; a match also records its index
                // in exsited for a later write-back.
                int index = -1;
                for (int i = 0; i < positions.size(); i++) {
                    if(mBarcode.equals(positions.get(i))){
                        index = exsited = i;
                    }
                }
                if (index < 0) {
                    // Moving to an uncached code first caches the shown list under the previous
                    // code, unless that code is cached already.
                    if (!firstFlag && !positions.contains(mLastBarCode)) {
                        AllList.addAll(mGoodsList);
                        lists.add(mGoodsList);
                        positions.add(mLastBarCode);
                    }
                    // exsited survives from an earlier cache switch, because that branch makes no
                    // lookup to reset it, so the list edited after returning to a cached position
                    // is written back here. Example: with list sizes [2, 3, 1] and exsited 2, the
                    // offset is 2 + 3 = 5 and the current rows overwrite AllList from index 5.
                    if(exsited > 0){  // 更新旧货位商品
                        int all_index =  0;
                        for (int i = 0; i < exsited; i++) {
                            all_index += lists.get(i).size();
                        }
                        for (int i = 0; i < mGoodsList.size(); i++) {
                            AllList.set(all_index,mGoodsList.get(i));
                            all_index += 1;
                        }
                        lists.set(exsited,mGoodsList);
                    }
                    getGoodsPosition();
                } else {
                    // Scanning an already cached code switches the screen back to its stored list
                    // without any network call, after caching the list being left if needed.
                    if (lists.size() > 0) {
                        if (!positions.contains(mLastBarCode)) {
                            positions.add(mLastBarCode);
                            AllList.addAll(mGoodsList);
                            lists.add(mGoodsList);
                        }
                        tv_list.setText("当前货位：" + mBarcode);
                        mGoodsList = lists.get(index);
                        adapter.setList(mGoodsList);
                        speak(0);
                        clear();
                    }
                }
            }
        }
    }

    private void startRecordedActivity() {
        // The current list is cached under the current code first, so its selections are counted
        // too.
        if(!positions.contains(mBarcode) && mGoodsList.size() > 0){
            AllList.addAll(mGoodsList);
            lists.add(mGoodsList);
            positions.add(mBarcode);
        }
        List<HwGoods> goodsList = new ArrayList<>();
        // Only rows with selectFlag 1 across all cached positions are passed on; with none, a
        // prompt is shown and the screen stays.
        for (HwGoods currentGoods : AllList) {
            if (currentGoods.getSelectFlag() == 1) {
                goodsList.add(currentGoods);
            }
        }
        if (goodsList.size() < 1) {
            CustomToast.showToast(mContext, "当前没有登记的货品");
            return;
        }
        intent.setClass(mContext, ReplenishmentRegisterRecordActivity.class);
        Bundle bundle = new Bundle();
        // The record screen reads the selected rows under this key; this activity finishes once it
        // has started the record screen.
        bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) goodsList);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    // 根据当前货位条码请求商品信息
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        // Cleared on every lookup, so a later write-back in verify() only happens after a fresh
        // cache switch.
        exsited = -1;
        // Held in a field so onDestroy can cancel it if the activity closes while the request is
        // pending.
        dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.postion.stock");
        map.put("BarCode", mBarcode);
        map.put("OperationType", "3");
        // A missing stored warehouse id is sent as 0.
        int warehouse_id = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        map.put("WareHouse_ID", warehouse_id + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed() needs API 17, which is why the method carries the JELLY_BEAN_MR1
                // target annotation.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // 隐藏软键盘
                Util.hideInput(mContext, et_barcode);
                int error_code = response.optInt("error_code");
                if (error_code == -2) { // 登录验证
                    // A login failure goes through LoginOutUtil with message 100, which mHandler
                    // turns back into this same lookup.
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    tv_list.setText("当前货位：" + mBarcode);
                    clear();
                    // A missing or empty goodlist still updates the header and clears the field,
                    // but leaves the shown list as it was.
                    String goodlist = response.optString("goodlist");
                    if (!TextUtils.isEmpty(goodlist)) {
                        List<HwGoods> parsedList = JSONArray.parseArray(goodlist, HwGoods.class);
                        if (parsedList != null && parsedList.size() > 0) {
                            mGoodsList = parsedList;
                            // firstFlag is cleared only once rows have actually arrived.
                            firstFlag = false;
                            final HwGoods selectGoods = mGoodsList.get(0);
                            // A single-row result is auto-selected through verifyGoodsHw, which
                            // plays its own sound; a goods barcode, type 2, relabels the header as
                            // goods. Several rows play sound_type instead.
                            if (mGoodsList.size() == 1) {
                                if (selectGoods.getBarcodetype() == 2) {
                                    tv_list.setText("当前货品：" + mBarcode);
                                }
                                verifyGoodsHw(selectGoods);
                            } else {
                                speak(sound_type);
                            }
                            adapter.setList(mGoodsList);
                            // Adds the previous code to positions when lists already holds more
                            // entries than positions, so the two grow together.
                            if(mLastBarCode != null && !positions.contains(mLastBarCode) && !nonSelect
                                    && positions.size() < lists.size()){
                                positions.add(mLastBarCode);
                            }
                        }
                    }
                } else {
                    // On a server error mBarcode is put back, so the next scan's mLastBarCode
                    // again names the list still on screen.
                    mBarcode = mLastBarCode;
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    clear();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                mBarcode = mLastBarCode;
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                mBarcode = mLastBarCode;
                clear();
            }
        });
    }


    // 验证商品货位
    private boolean verifyGoodsHw(HwGoods selectGoods) {
        // Parses the goods' position list and accepts the first position with status "2" whose
        // wareatype is empty, "0" or "1", setting selectFlag to 1. An empty position list returns
        // false with no prompt.
        boolean right = false;
        if (!TextUtils.isEmpty(selectGoods.getPositionlist())) {
            List<Position> goods_position = JSONArray.parseArray(selectGoods.getPositionlist(), Position.class);
            for (Position position : goods_position) {
                // 暂存货位
                if (position.getPosition_status().equals("2")) {
                    if (TextUtils.isEmpty(position.getWareatype()) ||
                            position.getWareatype().equals("0") || position.getWareatype().equals
                            ("1")) {
                        selectGoods.setSelectFlag(1);
                        right = true;
                        speak(0);
                        break;
                    }
                }
            }
            if (!right) {
                CustomToast.showToast(mContext, "该货品不存在暂存货位");
                speak(2);
            }
        }
        return right;
    }

    // 请求商品图片
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {

        // A cached picture URL is shown at once in mode 2; otherwise the picture is requested and
        // shown in mode 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        String cz_name = PreferenceUtils.getPrefString(mContext, "name", "");
        // The stored "name" preference picks which picflag value is sent.
        if (cz_name.equals("sample01")) {
            map.put("picflag", "2");//获取缩略图
        } else {
            map.put("picflag", "1");//获取正常图
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) { // 登录验证
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    // On success the picture value is read from the error_info field.
                    String res = response.optString("error_info");
                    speak(0);
                    showPicDialog(res, goods_name, 1);
                } else {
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
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    // 清空条码重新获取焦点
    private void clear() {
        // Called after each lookup outcome so the next scan lands in an empty, focused field.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    private void initTitle() {
        TextView tv_title_left, tv_title_content;
        tv_title_left = (TextView) findViewById(R.id.top_btn_left);
        tv_releaseHW = (TextView) findViewById(R.id.top_btn_right);
        tv_title_content = (TextView) findViewById(R.id.top_title);
        tv_releaseHW.setText("登记记录");
        tv_releaseHW.setVisibility(View.VISIBLE);
        // Only the exact value "1" selects the fast-replenishment title.
        if (!TextUtils.isEmpty(fast_replenishment) && fast_replenishment.equals("1")) {
            tv_title_content.setText("快捷补货登记");
        } else {
            tv_title_content.setText("补货登记");
        }
        tv_title_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow replays a back-key press so it goes through the same exit check
                // in onKeyDown.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        tv_releaseHW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecordedActivity();
            }
        });
    }

    private void showDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确认退出补货登记？").setPositiveButton
                (R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ReplenishmentRegisterActivity.this.finish();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the lookup dialog if it is still showing when the activity is torn down.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held back key is ignored by the repeat-count check; with rows on screen the user must
        // confirm before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mGoodsList.size() < 1) {
                finish();
            } else {
                showDialogs();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 商品确认调用的接口
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm(final HwGoods selectGoods, final String sanshu) {
        // Two-step submit: this call creates or extends a stocktake bill, and hwInventoryConfirm
        // confirms it with the id that comes back.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.postion.inventory");
        int warehouse_id = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        String name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        // infos is a one-element array holding just the row being counted.
        List<InnerGoods> innerGoodsList = new ArrayList<>();
        InnerGoods goods = new InnerGoods();
        goods.setGoodsid(selectGoods.getGoods_id());
        goods.setGoodsname(selectGoods.getGoodsname());
        goods.setChkcount(sanshu);
        goods.setSpecid(selectGoods.getSpec_id());
        goods.setPositionname(selectGoods.getJhPosition());
        innerGoodsList.add(goods);
        String infos = JSONArray.toJSONString(innerGoodsList);
        StringBuilder content = new StringBuilder();

        // A null billid becomes an empty string, so the first submission sends billid as "".
        if (billid == null) {
            billid = "";
        }

        // Built by hand as a flat JSON object, for example
        // {"warehouseid":"3","operater":"name（PDA）","summary":"PDA直接盘点","billid":"","infos":[...]}.
        content.append("{");
        content.append("\"warehouseid\"").append(":").append("\"").append(warehouse_id).append("\",");
        content.append("\"operater\"").append(":").append("\"").append(name + "（PDA）").append("\",");
        content.append("\"summary\"").append(":").append("\"").append("PDA直接盘点").append("\",");
        content.append("\"billid\"").append(":").append("\"").append(billid).append("\",");
        content.append("\"infos\":").append(infos);
        content.append("}");
        Logger.d(content.toString());
        map.put("content", content.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) { // 登录验证
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    // The bill id comes back in error_info and is stored before confirming; if
                    // confirmation fails, it stays set and is sent with the next submission.
                    billid = response.optString("error_info");
                    hwInventoryConfirm(selectGoods, sanshu);
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * 简易盘点请求接口
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void hwInventoryConfirm(final HwGoods selectGoods, final String sanshu) {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_save, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.pdpositions.confirm");
        // inventory_id is the bill id stored by goodsConfirm.
        map.put("inventory_id", billid);
        map.put("OperationType", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // Here -2 is reported as a clock mismatch and does not trigger a logout.
                if (error_code == -2) { // 本地时间与服务器时间不一致
                    String error_info = "本地时间与服务器时间不一致";
                    CustomToast.showToast(mContext, error_info);
                } else if (error_code == 0) {
                    // Only after confirmation is the local count updated to the submitted string,
                    // and billid is cleared so the next count starts a new bill.
                    selectGoods.setGoods_count(sanshu);
                    adapter.notifyDataSetChanged();
                    CustomToast.showToast(mContext, "提交盘点成功");
                    billid = null;
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }

    /**
     * Serialized by fastjson through its getters into the infos array, so each property name
     * becomes a JSON key.
     */
    class InnerGoods {
        private String goodsid;//	否	string	//商品ID编号
        private String specid;//	否	string	//商品规格id
        private String positionname;//	否	string	//盘点的货位名称
        private String goodsname;//	否	string	//商品名称
        private String chkcount;//	否	string	//盘点量

        public String getGoodsid() {
            return goodsid;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public String getPositionname() {
            return positionname;
        }

        public void setPositionname(String positionname) {
            this.positionname = positionname;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getChkcount() {
            return chkcount;
        }

        public void setChkcount(String chkcount) {
            this.chkcount = chkcount;
        }
    }

}

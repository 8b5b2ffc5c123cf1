/*
 * Builds a list of serial-number-managed goods for a stock-in or stock-out without a source order,
 * collects serial numbers for each goods, and submits them all in one request. A scan from the
 * ScanEditText or the camera icon goes through verify: a barcode already in mGoodsList raises that
 * row's expected count, and an unknown one is fetched by getGoodsInfo and inserted at the top.
 * Tapping a row opens SerialNumberDetailActivity for result; onActivityResult writes the returned
 * serials back onto mSelectGoods, so mSelectGoods must still be the tapped row when the result
 * arrives. goodsConfirm flattens every recorded serial into one list and posts it, with the
 * saveing flag blocking a second post while one is pending. pageStatus (0 in, 1 out) drives the
 * title, the popup label and the submitted OrderType, and switching it from the overflow popup
 * empties the list.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.NoOrderSerialGoodsAdapter;
import com.df.cloud.bean.PDGoodsInfo;
import com.df.cloud.bean.SerialGoodsBean;
import com.df.cloud.bean.SerialGoodsReponseBean;
import com.df.cloud.bean.SerialNumberGoods;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 无单序列号出入库
 */
public class NoOrderSerialNumberInOutActivity extends BaseActivity implements View.OnClickListener {
    private ListView lv_goods;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private Button btn_save;

    /**
     * Built on the first popUpMyOverflow call and reused afterwards; only its mode label is
     * refreshed on each show.
     */
    private PopupWindow mPopupWindow;

    //0: 无单入库，1:无单出库
    private int pageStatus;
    /**
     * Rows shown by mAdapter and handed to the detail screen. New goods are inserted at index 0,
     * so the newest lookup appears first. The list is only cleared, never reassigned, which the
     * ArrayList cast in the row click relies on.
     */
    private List<SerialNumberGoods> mGoodsList = new ArrayList<>();
    private String mBarCode;// 获取输入条形码
    /**
     * Index of the current row; verify sets it to -1 before searching, and the count dialog and
     * initSelectGoods use it to highlight a row.
     */
    private int mSelectPosion;
    /**
     * Row that the next count-dialog edit or detail-screen result is applied to; set by verify,
     * the row click and the count click.
     */
    private SerialNumberGoods mSelectGoods;

    private NoOrderSerialGoodsAdapter mAdapter;

    /**
     * Compared with each new scan to choose sound_type; reset to empty after a failed lookup, so
     * the following scan is treated as a first scan.
     */
    private String mLastBarCode = "";//上一次的条形码
    private int sound_type;

    private Activity mContext;

    /**
     * Main-thread handler that is passed to LoginOutUtil.logout and also runs the delayed focus
     * task of the mark dialog.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

            }
        }
    };

    private TextView tv_sort;
    private TextView top_title;
    private TextView tv_right;

    /**
     * picname, picurl and goods_name are copied from the clicked row just before getGoodspic reads
     * them.
     */
    private String picname;
    private String picurl;
    private String goods_name;

    /**
     * Created once on the first mark click and reused; edt_new_mark is the input inside it.
     */
    private Dialog markUpdateDialog;
    private ScanEditText edt_new_mark;

    /**
     * True while a confirm request is in flight. goodsConfirm returns at once while it is set, and
     * the success callback and both failure callbacks reset it.
     */
    private boolean saveing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_order_serial);
        mContext = this;
        // A missing extra defaults to 0, which opens the screen as stock-in.
        pageStatus = getIntent().getIntExtra("pageStatus", 0);

        initView();
        initTitle();

        // The save button stays hidden until getGoodsInfo adds the first goods; a full success or
        // a mode switch hides it again.
        btn_save.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * TargetApi 17 covers isDestroyed. The method looks up mBarCode in the stored warehouse
     * through positiongoods.list. error_code -2 goes to logout. Code 0 parses goods_list and uses
     * only its first entry, which must have Bsn "1"; otherwise the goods is refused. Any other
     * code shows error_info.
     */
    @TargetApi(17)
    private void getGoodsInfo() {

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.positiongoods.list");
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        params.put("BarCode", mBarCode);
        params.put("SearchType", "0");
        params.put("ID", "0");

        RequestParams reParams = HttpUtil.getMapToRequestParams(params);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, reParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                // Empties and refocuses the barcode field first, so the next scan lands there
                // whatever branch follows.
                clear();
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (code == 0) {
                    String goods = response.optString("goods_list");
                    if (!TextUtils.isEmpty(goods)) {
                        // fastjson maps the goods_list JSON text onto PDGoodsInfo objects; an
                        // empty or missing field skips the block.
                        List<PDGoodsInfo> goodsInfoList = JSONArray.parseArray(goods, PDGoodsInfo.class);
                        if (goodsInfoList != null && goodsInfoList.size() > 0) {

                            // Only the first match is checked. A refused goods is never added, and
                            // the early return skips the second clear, which is harmless because
                            // the field was already cleared above.
                            if (!"1".equals(goodsInfoList.get(0).getBsn())) {
                                CustomToast.showToast(mContext, "非序列号管理货品！");
                                speak(2);
                                return;
                            }

                            // The new row enters with count 1 and is highlighted at index 0. Every
                            // existing row shifts one position down.
                            mGoodsList.add(0, goodsToSerialNumberGoods(goodsInfoList.get(0)));
                            mAdapter.setSelectPosition(0);
                            btn_save.setVisibility(View.VISIBLE);
                            speak(0);
                        }
                    }

                    clear();
                } else {
                    speak(2);
                    clear();
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
                    // Clearing mLastBarCode makes a rescan of the same code count as a first scan
                    // again.
                    mLastBarCode = "";
                }
            }

            // The handler offers two failure overloads, one for a plain-text body and one for a
            // JSON error body. Both close the progress dialog, sound the error, clear the field
            // and forget the last barcode.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }
        });
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        lv_goods = (ListView) findViewById(R.id.lv_goods);

        // Later code reads rows back through mAdapter.getList() and redraws through
        // setSelectPosition or notifyDataSetChanged after mGoodsList changes.
        mAdapter = new NoOrderSerialGoodsAdapter(mContext, mGoodsList, 0);
        lv_goods.setAdapter(mAdapter);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // verifyNoneSerial counts rows with no serials yet. Saving is refused when that
                // equals the row count. With three rows and none scanned, 3 == 3 blocks it; if one
                // row has two serials, 2 != 3 and goodsConfirm runs. An empty list gives 0 == 0
                // and is also blocked.
                if (verifyNoneSerial() == mGoodsList.size()) {
                    CustomToast.showToast(mContext, "请先录入序列号");
                    speak(2);
                } else {
                    goodsConfirm();
                }
            }
        });

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View servingView) {
                // This path reads the typed text directly. Unlike onScan, it skips
                // Util.getFiltrationBarcode.
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);

                // If Util.barcodeIntercept returns empty text, the field is cleared and the error
                // sound plays without any lookup.
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }

                // Sets sound_type: a first scan or a repeat of the last barcode gives 0, a
                // different barcode gives 1 and becomes mLastBarCode.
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

                verify();
            }
        });

        // Hardware-scan path. It filters the raw text through getFiltrationBarcode and then
        // follows the same checks and sound_type rule as the camera click.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);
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

                verify();
                return false;
            }
        });

        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is stored in mSelectGoods so that onActivityResult can write the
                // returned serials onto it.
                mSelectGoods = mAdapter.getList().get(position);

                // Counts are stored as text such as "2.0", so they are parsed as double before
                // comparing. With count "3.0" and three serials recorded, 3 == 3 blocks further
                // entry until the count is raised in the count dialog.
                if (mSelectGoods.getSerialScanCount() == Double.parseDouble(mSelectGoods.getGoodsCount())) {
                    CustomToast.showToast(mContext, "当前货品已录数量等于应录数量，无法继续录入序列号，如要继续录入，请增加应录数量！");
                    speak(2);
                    return;
                }
                Intent intent = new Intent(mContext, SerialNumberDetailActivity.class);
                intent.putExtra("serialGoods", mSelectGoods);
                intent.putExtra("pageStatus", pageStatus);
                // The whole list is passed along with the chosen row. The cast works because
                // mGoodsList is always the ArrayList created with the field.
                intent.putParcelableArrayListExtra("serialGoodsList", (ArrayList<? extends Parcelable>) mGoodsList);
                // Request code 11 is the only code onActivityResult handles.
                startActivityForResult(intent, 11);
            }
        });

        mAdapter.setItemPicClick(new NoOrderSerialGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int positions) {
                SerialNumberGoods goods = mAdapter.getList().get(positions);
                picname = goods.getPicname();
                picurl = goods.getPicurl();
                goods_name = goods.getGoodsName();

                getGoodspic();
            }
        });

        mAdapter.setItemGoodsCountClick(new NoOrderSerialGoodsAdapter.ItemGoodsCountClick() {
            @Override
            public void setItemGoodsCountClick(int positions) {
                // Both selection fields must be set before showInputDialog, which reads
                // mSelectGoods at once.
                mSelectGoods = mAdapter.getList().get(positions);
                mSelectPosion = positions;
                showInputDialog();
            }
        });

        mAdapter.setItemGoodsMarkClick(new NoOrderSerialGoodsAdapter.ItemGoodsMarkClick() {
            @Override
            public void setGoodsMarkClick(int position) {
                // The row under the mark icon is passed straight to the mark dialog.
                SerialNumberGoods goods = mAdapter.getList().get(position);
                showMarkUpdateDialog(goods);
            }
        });
    }

    /**
     * Hides the keyboard and clears the field, then searches mGoodsList for the first row whose
     * BarCode equals the scan, ignoring case, or whose comma-separated FzBarCode list contains it
     * exactly. A hit plays the success sound and raises that row's count by one. A miss goes to
     * getGoodsInfo.
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode);

        clear();

        if (!TextUtils.isEmpty(mBarCode)) {
            mSelectPosion = -1;
            mSelectGoods = null;

            for (int i = 0; i < mGoodsList.size(); i++) {
                // A null FzBarCode is replaced with an empty string so split works. The result is
                // [""], which cannot match because mBarCode is non-empty here.
                if (mGoodsList.get(i).getFzBarCode() == null) {
                    mGoodsList.get(i).setFzBarCode("");
                }
                // FzBarCode "A1,B2" matches a scan of "A1" or "B2", but not "a1", because contains
                // is case-sensitive, unlike the main barcode check.
                List<String> fzBarcodes = Arrays.asList(mGoodsList.get(i).getFzBarCode().split(","));

                if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarCode()) || fzBarcodes.contains(mBarCode)) {
                    mSelectPosion = i;
                    mSelectGoods = mGoodsList.get(i);
                    break;
                }
            }

            if (mSelectGoods == null) {
                getGoodsInfo();
                return;
            } else {
                speak(0);
            }

            // The count round-trips through double: "1" becomes 2.0 and is stored as "2.0".
            double goods_count = Double.parseDouble(mSelectGoods.getGoodsCount());
            goods_count++;
            mSelectGoods.setGoodsCount("" + goods_count);

            mAdapter.setSelectPosition(mSelectPosion);


        }
    }

    /**
     * Shared by the plus and minus handlers of showInputDialog so repeated taps accumulate; each
     * dialog resets it from the row's count.
     */
    int count;

    /**
     * Count editor for mSelectGoods. Plus and minus adjust the field, and OK stores the value only
     * if it is numeric and not below the number of serials already recorded.
     */
    private void showInputDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(NoOrderSerialNumberInOutActivity.this).create();
        // The dialog is shown before its window content is replaced. Clearing
        // FLAG_ALT_FOCUSABLE_IM lets the custom EditText bring up the soft keyboard.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button button = (Button) window.findViewById(R.id.btn_ok);
        TextView tvAdd = (TextView) window.findViewById(R.id.tv_add);
        TextView tvMinus = (TextView) window.findViewById(R.id.tv_minus);
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(mSelectGoods.getGoodsCount());
        // Truncates to int, so a stored "2.5" starts the buttons at 2.
        count = (int) Double.parseDouble(mSelectGoods.getGoodsCount());
        et_count.setSelection(et_count.length());

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                // A numeric value typed by hand replaces the running count before the increment.
                // Non-numeric text keeps the previous count.
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        tvMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The minus button never takes the value below 1.
                if (count <= 1) {
                    return;
                }

                if (count < mSelectGoods.getSerialScanCount()) {
                    CustomToast.showToast(mContext, "应录数量不可小于已录数量！");
                    speak(2);
                    return;
                }

                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newCount = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(newCount) || !Util.isNumeric(newCount)) {
                    CustomToast.showToast(mContext, "请输入数量");
                } else {

                    // Final guard: with three serials recorded, entering 2 shows a toast and
                    // leaves the dialog open.
                    double count = Double.parseDouble(newCount);
                    if (count < mSelectGoods.getSerialScanCount()) {
                        CustomToast.showToast(mContext, "应录数量不可小于已录数量！");
                        return;
                    }
                    // count + "" gives text like "4.0", which Util.removeZero formats before it is
                    // stored.
                    mSelectGoods.setGoodsCount(Util.removeZero(count + ""));
                    mAdapter.setSelectPosition(mSelectPosion);
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                }
            }
        });

        Button cancel = (Button) window.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the detail screen's OK result for request 11 is handled. A non-OK result leaves the
        // row unchanged.
        if (resultCode == RESULT_OK && requestCode == 11) {
            String mSerialNumList = data.getStringExtra("serialArray");
            mSelectGoods.setSerialArray(mSerialNumList);
            // The serial count is derived from the comma-separated text: "S1,S2,S3" gives 3, and
            // null or empty gives 0.
            int scanCount = TextUtils.isEmpty(mSerialNumList) ? 0 : mSerialNumList.split(",").length;
            mSelectGoods.setSerialScanCount(scanCount);
            initSelectGoods();
        }
    }

    /**
     * Scrolls the list to mSelectPosion and highlights it after the row's serials change.
     */
    private void initSelectGoods(){
        if(mAdapter!=null){
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mAdapter.setSelectPosition(mSelectPosion);
        }
    }

    /**
     * Empties the barcode field and gives it focus so the next scan is typed into it.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Sets the title from pageStatus and wires the back and overflow buttons.
     */
    private void initTitle() {
        TextView btnLeft = (TextView) findViewById(R.id.top_btn_left);
        top_title = (TextView) findViewById(R.id.top_title);
        tv_right = (TextView) findViewById(R.id.top_btn_right);
        if (pageStatus == 0) {
            top_title.setText("无单入库");
        } else {
            top_title.setText("无单出库");
        }

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                // A synthetic back press with repeat count 0 runs the same unsaved-data check as
                // the hardware back key.
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText("• • •");
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUpMyOverflow();
            }
        });
    }

    /**
     * Shows the overflow popup just under the title bar at the top-right. Its y offset is the
     * status bar height plus the right button's height; for example, 48 + 96 gives 144 px.
     */
    private void popUpMyOverflow() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeights = frame.top;
        int titleH = tv_right.getHeight();

        if (mPopupWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            // A background drawable with outside touch enabled lets a tap outside the popup
            // dismiss it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

            // All three popup entries route to this activity's onClick, which tells them apart by
            // view id.
            contentView.findViewById(R.id.ll_sort).setOnClickListener(this);

            contentView.findViewById(R.id.ll_picking_car).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            contentView.findViewById(R.id.iv_sort).setVisibility(View.GONE);


            TextView tv_finish_replenishment = (TextView) contentView.findViewById(R.id.tv_finish_replenishment);
            TextView tv_car = (TextView) contentView.findViewById(R.id.tv_car);
            tv_sort = (TextView) contentView.findViewById(R.id.tv_sort);
            tv_car.setText("引用出库单");
            tv_finish_replenishment.setText("引用入库单");
            tv_car.setOnClickListener(this);
            tv_finish_replenishment.setOnClickListener(this);
            tv_finish_replenishment.setVisibility(View.VISIBLE);

        }
        // Runs on every show because pageStatus can change while the popup is reused. The label
        // names the opposite mode, the one the entry switches to.
        if (pageStatus == 0) {
            tv_sort.setText("无单出库");
        } else {
            tv_sort.setText("无单入库");
        }

        mPopupWindow.showAtLocation(tv_right, Gravity.TOP | Gravity.RIGHT, 0, statusBarHeights + titleH);
    }

    /**
     * 完成出入库
     */
    private void goodsConfirm() {
        // Submits every recorded serial in one request; saveing blocks re-entry until a callback
        // clears it.
        if (saveing) {
            return;
        }

        saveing = true;
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.sninout.confirm");
        // pageStatus 0 (in) is sent as OrderType 1 and pageStatus 1 (out) as 2.
        basicMap.put("OrderType", (pageStatus + 1) + "");
        basicMap.put("SearchType", "1");
        basicMap.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        List<SerialGoodsBean> serialGoodsList = new ArrayList<>();

        // Each row expands into one bean per serial sharing its goods id, spec id and mark. A row
        // with serials "S1,S2" yields two beans, and rows without serials send nothing.
        for (SerialNumberGoods mSerialGoods : mGoodsList) {
            if (!TextUtils.isEmpty(mSerialGoods.getSerialArray())) {
                String[] serialNumbers = mSerialGoods.getSerialArray().split(",");
                for (String mSerialNum : serialNumbers) {
                    SerialGoodsBean mSerialGoodsBean = new SerialGoodsBean(mSerialNum, mSerialGoods.getGoodsID(), mSerialGoods.getSpecID(), mSerialGoods.getMark());
                    serialGoodsList.add(mSerialGoodsBean);
                }
            }
        }
        // Posted body shape: {"goodlist":[...]} with the fastjson-serialised beans.
        String content = "{\"goodlist\":" + JSONArray.toJSONString(serialGoodsList) + "}";
        basicMap.put("content", content);
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        saveing = false;
                        int code = response.optInt("error_code");
                        if (code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        } else if (code == 1) {
                            setResult(RESULT_OK);
                            speak(0);
                            int count = 0;
                            for (SerialNumberGoods goods : mGoodsList) {
                                count += goods.getSerialScanCount();
                            }
                            CustomToast.showToast(mContext, "本次成功出入库序列号" + count + "条！");
                            mGoodsList.clear();
                            mAdapter.notifyDataSetChanged();
                            btn_save.setVisibility(View.GONE);
                        } else if (code == 0) {

                            String orders = response.optString("orders");
                            if (!TextUtils.isEmpty(orders)) {
                                List<SerialGoodsReponseBean> serialGoodsReponseBeans = JSONArray.parseArray(orders, SerialGoodsReponseBean.class);
                                int successCount = 0;
                                int failCount = 0;
                                for (SerialGoodsReponseBean goodsReponseBean : serialGoodsReponseBeans) {
                                    if (goodsReponseBean.getError_code().equals("0")) {
                                        successCount++;
                                    } else {
                                        failCount++;
                                        for (SerialNumberGoods mSerialGoods : mGoodsList) {
                                            if (goodsReponseBean.getGoods_id().equals(mSerialGoods.getGoodsID()) && goodsReponseBean.getSpec_id().equals(mSerialGoods.getSpecID())) {
                                                List<String> list = new ArrayList<>(Arrays.asList(mSerialGoods.getSerialArray().split(",")));
                                                list.remove(goodsReponseBean.getId());
                                            }
                                        }
                                    }
                                }
                                CustomToast.showToast(mContext, successCount + "条序列号出入库成功，" + failCount + "条序列号失败，请重新录入！");
                            }
                            speak(2);
                        } else {
                            String info = response.optString("error_info");
                            CustomToast.showToast(mContext, info);
                            speak(2);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        speak(2);
                        saveing = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        speak(2);
                        saveing = false;
                    }
                });
    }

    /**
     * If the row already carries a picture URL, it is shown directly in mode 2. Otherwise
     * picture.query is called with the row's picname, and a code-0 reply's error_info is shown in
     * mode 1.
     */
    @TargetApi(17)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.picture.query");
        params.put("picname", picname);
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        // picflag is "2" only for one specific stored login name and "1" for any other.
        if (name.equals("sampleuser01")) {

            params.put("picflag", "2");

        } else {
            params.put("picflag", "1");
        }


        RequestParams reParams = HttpUtil.getMapToRequestParams(params);
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(address, reParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (code == 0) {
                    String error_info = response.optString("error_info");
                    speak(0);
                    showPicDialog(error_info, goods_name, 1);
                } else {
                    speak(2);
                    String info = response.optString("error_info");
                    CustomToast.showToast(mContext, info);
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
     * Handles only the first back press, ignoring key repeats. If any row has serials, the user
     * must confirm in a dialog; otherwise the screen closes. An empty list gives 0 == 0 and
     * finishes at once. Returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            if (verifyNoneSerial() != mGoodsList.size()) {
                showExitDialog();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * OK closes the screen and discards everything entered; cancel only dismisses the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("返回将清除本次录入的所有数据，确认退出?");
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

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Switching mode empties the list and hides the save button, so goods and serials
            // entered for one direction are never submitted under the other.
            case R.id.ll_sort:
                if (pageStatus == 0) {
                    pageStatus = 1;
                    top_title.setText("无单出库");
                } else {
                    pageStatus = 0;
                    top_title.setText("无单入库");
                }
                mGoodsList.clear();
                mAdapter.notifyDataSetChanged();
                mPopupWindow.dismiss();
                btn_save.setVisibility(View.GONE);

                break;
            // The two order entries open SerialNumberInOrOutActivity, with pageStatus 1 for the
            // outbound label and 0 for the inbound one, and close this screen.
            case R.id.tv_car:
                Intent intent = new Intent(mContext, SerialNumberInOrOutActivity.class);
                intent.putExtra("pageStatus", 1);
                startActivity(intent);
                mPopupWindow.dismiss();
                finish();

                break;
            case R.id.tv_finish_replenishment:
                intent = new Intent(mContext, SerialNumberInOrOutActivity.class);
                intent.putExtra("pageStatus", 0);
                startActivity(intent);
                mPopupWindow.dismiss();
                finish();

                break;
            default:
                break;
        }
    }


    /**
     * Counts rows that have no serials yet. The save button and back key compare it with the list
     * size to tell whether anything was recorded.
     */
    private int verifyNoneSerial() {
        int count = 0;
        for (SerialNumberGoods goods : mGoodsList) {
            if (goods.getSerialScanCount() == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies the looked-up goods' barcodes, ids, names, unit, picture fields and Bsn flag into a
     * new list row.
     */
    private SerialNumberGoods goodsToSerialNumberGoods(PDGoodsInfo goodsInfo) {
        SerialNumberGoods serialNumberGoods = new SerialNumberGoods(goodsInfo.getBarcode(),
                goodsInfo.getSpec_id(), goodsInfo.getFzbarcode(), goodsInfo.getGoods_code(), goodsInfo.getUnit(),
                goodsInfo.getGoods_name(), goodsInfo.getSpec_name(), goodsInfo.getGoods_id(),
                goodsInfo.getPicname(), goodsInfo.getPicurl(), goodsInfo.getBsn());
        //默认数量1
        serialNumberGoods.setGoodsCount("1");

        return serialNumberGoods;
    }


    /**
     * The dialog is built on the first call and reused afterwards. It is shown only while the
     * activity is alive and is prefilled when the goods already has a mark.
     */
    @TargetApi(17)
    private void showMarkUpdateDialog(final SerialNumberGoods goods) {
        if (markUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_mark, null);
            edt_new_mark = (ScanEditText) view.findViewById(R.id.edt_new_mark);
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mark = edt_new_mark.getText().toString();
                    goods.setMark(mark);
                    mAdapter.notifyDataSetChanged();
                    Util.hideInput(mContext, edt_new_mark);
                    markUpdateDialog.cancel();
                }
            });
            builder.setView(view);
            markUpdateDialog = builder.create();
        }

        if (!isDestroyed()) {
            markUpdateDialog.show();
        }

        // The field is filled only when the goods has a mark; otherwise it keeps whatever text it
        // already holds.
        if (!TextUtils.isEmpty(goods.getMark())) {
            edt_new_mark.setText(goods.getMark());
        }

        // Runs 300 ms after show(), then moves the cursor to the end, focuses the field and opens
        // the keyboard.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (edt_new_mark != null) {
                    if (!TextUtils.isEmpty(edt_new_mark.getText().toString())) {
                        edt_new_mark.setSelection(edt_new_mark.getText().toString().length());
                    }

                    edt_new_mark.setFocusable(true);
                    edt_new_mark.setFocusableInTouchMode(true);
                    edt_new_mark.requestFocus();
                    Util.showInput(edt_new_mark);
                }
            }
        }, 300);
    }
}

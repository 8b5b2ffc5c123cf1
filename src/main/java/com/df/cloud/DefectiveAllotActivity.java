/*
 * Drives a two-step scanning screen for moving defective stock out of one warehouse position. On
 * start, getIsSetDefective checks with the server, through the dborderset method, for the stored
 * warehouse, and the screen finishes unless the answer is error_code 0 or -2. A first scan goes to
 * getGoodsPosition, which loads that position's goods into mGoodsList and switches scanType to 1.
 * Later scans go to verify, which adds one to the matching item's downCount, and showDialog lets a
 * count be typed or scanned instead. The allot button sends every item whose downCount is above
 * zero in one request, and a success calls reset to go back to position scanning.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.DefectiveAllotAdapter;
import com.df.cloud.bean.GoodsWarehouse;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DefectiveAllotActivity extends BaseActivity {

    private TextView tv_list;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private ListView lv_hw_goods;

    private Button allot_btn;
    /**
     * Goods of the current position. A lookup that returns a non-empty list replaces this list
     * rather than refilling it, so the adapter is handed the new list each time through setList.
     */
    private List<GoodsWarehouse> mGoodsList = new ArrayList<>();
    private DefectiveAllotAdapter adapter;

    /**
     * Last scanned or entered code. After verify it holds the form returned by
     * Util.getFiltrationBarcode and Util.barcodeIntercept, which is the form used for matching.
     */
    private String mBarcode;
    private String mLastBarCode = "";

    private Context mContext;
    private ProgressDialog dialog;
    // 0: scanning a position code, 1: scanning goods barcodes of that position
    private int scanType;
    /**
     * Item being counted. showDialog sets it from the tapped row, and verify sets it to the
     * matched row, or to null when nothing matches.
     */
    private GoodsWarehouse mSelectGoods;
    /**
     * Working count for the quantity dialog. It is seeded from the row's shown count and re-read
     * from the typed text before each plus or minus, so typing and tapping can be mixed.
     */
    private int count_num;
    private int sound_type;
    /**
     * Runs on the main thread. A message with what 100 re-runs getGoodsPosition with the current
     * mBarcode; getIsSetDefective, getGoodsPosition and allot pass this handler with 100 to
     * LoginOutUtil.logout on error_code -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getGoodsPosition();
            }
        }
    };
    /**
     * Picture fields of the row whose image was tapped. getGoodspic reads them, so the click
     * handler sets them before calling it.
     */
    private String picname;
    private String picurl;
    private String goods_name;
    /**
     * Position id taken from the first loaded item and sent as the out position on every allot
     * line.
     */
    private String outPositionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_query);

        mContext = this;

        initView();
        initTitle();
        getIsSetDefective();
    }

    private void initView() {
        // Start in position-scan mode; reset sets this back to 0 after a successful transfer.
        scanType = 0;
        tv_list = (TextView) findViewById(R.id.tv_list);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        allot_btn = (Button) findViewById(R.id.btn_release_hw);
        allot_btn.setText("次品调拨");

        lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);
        adapter = new DefectiveAllotAdapter(mContext, mGoodsList);
        lv_hw_goods.setAdapter(adapter);
        // mLastBarCode holds the previous scan, so each scan is compared with the one before it.
        // sound_type is 0 for the first scan or a repeat, 1 for a different code, and it picks the
        // success sound in verify and getGoodsPosition.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarcode = et_barcode.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                // Empty input does nothing; otherwise scanType routes the code either to the
                // position lookup or to matching against the loaded goods.
                if (!TextUtils.isEmpty(mBarcode)) {
                    if (scanType == 0) {
                        getGoodsPosition();
                    } else {
                        verify();
                    }
                }
                return false;
            }
        });
        // The camera icon runs the same comparison and routing as a scan, using whatever text is
        // already in the field.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBarcode = et_barcode.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    if (scanType == 0) {
                        getGoodsPosition();
                    } else {
                        verify();
                    }
                }

            }
        });

        lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            }
        });
        // Tapping a row's count opens the quantity dialog, which is given that row's count view so
        // it can edit it in place.
        adapter.setItemCountClick(new DefectiveAllotAdapter.ItemCountClick() {
            @Override
            public void setItemCountClick(View view, int position) {
                TextView et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_ChkNum);
            }
        });
        // Stores the tapped item's picture fields before getGoodspic runs, then highlights the
        // row.
        adapter.setItemPicClick(new DefectiveAllotAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                GoodsWarehouse goods = adapter.getList().get(position);
                picname = goods.getPicname();
                picurl = goods.getPicurl();
                goods_name = goods.getGoods_name();
                getGoodspic();
                adapter.setSelectPosition(position);
            }
        });

        allot_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allot();
            }
        });
    }

    /**
     * Edits one row's downCount. The dialog starts from the row's displayed value. OK accepts any
     * numeric value up to goods_count and refreshes the list through initSelectGoods, while a scan
     * into the field applies the value at once. Example: with "3" shown, two taps on plus give 5,
     * and with goods_count 4 the OK button rejects it.
     */
    private void showDialog(final int position, final TextView et_goods_ChkNum) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the edit field inside
        // this AlertDialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        final TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        final String oldCount = et_goods_ChkNum.getText().toString().trim();
        final ScanEditText et_count = (ScanEditText) window.findViewById(R.id.et_count);
        et_count.setText(oldCount);
        mSelectGoods = mGoodsList.get(position);
        // Parsed through double because counts written by verify look like "3.0"; the cast drops
        // any fraction, so "2.5" becomes 2.
        if (!TextUtils.isEmpty(oldCount) && !"0".equals(oldCount)) {
            this.count_num = (int) Double.parseDouble(oldCount);
        } else {
            this.count_num = 0;
        }
        et_count.setSelection(et_count.length());

        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                // Typed text takes priority over the stored count; text that isn't numeric leaves
                // count_num as it was.
                if (Util.isNumeric(typed)) {
                    count_num = (int) Double.parseDouble(typed);
                }
                count_num++;
                et_count.setText(count_num + "");
                et_count.setSelection(et_count.length());
            }
        });

        tv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count_num = (int) Double.parseDouble(typed);
                }
                // The count never goes below zero: at 0 the tap is ignored and the field is left
                // unchanged.
                if (count_num <= 0) {
                    return;
                }
                count_num--;
                et_count.setText(count_num + "");
                et_count.setSelection(et_count.length());
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newCount = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(newCount) || !Util.isNumeric(newCount)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // The upper bound is the stock on hand, and equal is allowed, so with goods_count
                // 4 a count of 4 passes.
                if (Double.parseDouble(newCount) > mSelectGoods.getGoods_count()) {
                    CustomToast.showToast(mContext, "调拨数量不能大于库存量");
                    return;
                }
                double v = Double.parseDouble(newCount);
                // Stored as text through Util.removeZero of the double's string form, because
                // downCount is a String field that verify and allot read back.
                mSelectGoods.setDownCount(Util.removeZero("" + v));
                Util.hideInput(mContext, et_count);
                // initSelectGoods re-sets the adapter list so the row shows the new count and is
                // highlighted.
                initSelectGoods(position);
                dlg.dismiss();
            }
        });

        // A scan into the count field is accepted only if it is all digits and not above the
        // stock on hand. The value is written to the row's TextView and to the goods as scanned.
        et_count.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String key = et_count.getText().toString();
                Pattern p = Pattern.compile("[0-9]+");
                Matcher m = p.matcher(key);
                if (!m.matches()) {
                    CustomToast.showToast(mContext, "数字条码格式不对");
                    et_count.setText("");
                } else if (Double.parseDouble(key) > mSelectGoods.getGoods_count()) {
                    CustomToast.showToast(mContext, "调拨数量不能大于库存量");
                    et_count.setText("");
                } else {
                    et_goods_ChkNum.setText(key);
                    mSelectGoods.setDownCount(key);
                    Util.hideInput(mContext, et_count);
                    // Unlike the OK path, this path does not call initSelectGoods, because the
                    // row's TextView was already updated directly above.
                    dlg.cancel();
                }
                return false;
            }
        });

        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.hideInput(mContext, et_count);
                dlg.dismiss();
            }
        });

    }

    /**
     * Matches a goods scan against the loaded items and counts it. The code is first filtered
     * through Util, and an empty result counts as an error. An item matches on its barcode
     * ignoring case, or on an exact entry in its comma-separated fzbarcode list. Only the first
     * match is counted, and only while its count is below goods_count. Example: with downCount
     * "2.0" and goods_count 3 the count becomes "3.0", and the next scan of that item is refused.
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        // Clearing first leaves the field empty and focused for the next scan, whatever the
        // outcome.
        clear();
        mBarcode = Util.getFiltrationBarcode(mBarcode);
        mBarcode = Util.barcodeIntercept(mBarcode);
        if (TextUtils.isEmpty(mBarcode)) {
            et_barcode.setText("");
            speak(2);
            return;
        }

        if (!TextUtils.isEmpty(mBarcode)) {
            int matchPosition = -1;
            mSelectGoods = null;
            for (int i = 0; i < mGoodsList.size(); i++) {
                // A null fzbarcode is replaced on the item itself by an empty string so that split
                // can run.
                if (mGoodsList.get(i).getFzbarcode() == null) {
                    mGoodsList.get(i).setFzbarcode("");
                }
                List<String> fzList = Arrays.asList(mGoodsList.get(i).getFzbarcode().split(","));
                if (mBarcode.equalsIgnoreCase(mGoodsList.get(i).getBarcode()) || fzList.contains(mBarcode)) {
                    mSelectGoods = mGoodsList.get(i);
                    matchPosition = i;
                    String downCount = mSelectGoods.getDownCount();
                    // An item with no count yet is read as zero.
                    if (TextUtils.isEmpty(downCount)) {
                        downCount = "0";
                    }
                    double count = Double.parseDouble(downCount);
                    if (count >= mSelectGoods.getGoods_count()) {
                        speak(2);
                        CustomToast.showToast(mContext, "调拨数量不能大于库存");
                        return;
                    }
                    count++;
                    mSelectGoods.setDownCount(String.valueOf(count));
                    // Writes the same object back into its slot; the count change is already on
                    // it.
                    mGoodsList.set(i, mSelectGoods);
                    break;
                }
            }
            // speak(sound_type) plays the success sound chosen by the scan listener; a miss plays
            // speak(2) and shows a toast.
            if (mSelectGoods != null) {
                speak(sound_type);
                initSelectGoods(matchPosition);
            } else {
                speak(2);
                CustomToast.showToast(mContext, "该货位不存在此货品");
            }
        }

    }

    /**
     * Re-sets the adapter's list to mGoodsList, so count changes on the items show, then scrolls
     * to and highlights the given row.
     */
    private void initSelectGoods(int position) {
        if (adapter != null) {
            lv_hw_goods.setSelection(position);
            lv_hw_goods.smoothScrollToPosition(position);
            adapter.setList(mGoodsList);
            adapter.setSelectPosition(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 1001 carries a barcode extra. It goes straight to the
        // position lookup, without the sound_type comparison that scans get.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            getGoodsPosition();
        }
    }

    /**
     * Checks with the server, through the dborderset method, for the stored warehouse id, which is
     * 0 when none is saved. The progress dialog is made non-cancelable so scanning cannot begin
     * before the answer arrives. Error_code 0 leaves the screen open and -2 logs out. Any other
     * code, or a network failure, speaks an error and finishes the activity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getIsSetDefective() {
        dialog = DialogUtil.showProgressDialog(mContext, "检测中...", true);
        dialog.setCancelable(false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.defective.dborderset");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // isDestroyed keeps the dialog cancel from running on a screen that is already
                // torn down; it needs API 17, which is why the method has the TargetApi
                // annotation.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                Util.hideInput(mContext, et_barcode);
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    // Hands off to LoginOutUtil with mHandler, message code 100 and the field
                    // dialog.
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorCode == 0) {
                        dialog.setCancelable(true);
                } else {
                    speak(2);
                    CustomToast.showToast(mContext, response.optString("error_info"));
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                finish();
            }
        });
    }
    /**
     * Looks up the scanned position code in the stored warehouse. A non-empty goodlist replaces
     * mGoodsList, records the first item's positionsid as outPositionId, switches to goods
     * scanning and shows the list, the title line and the allot button. An empty or missing
     * goodlist with error_code 0 changes nothing and plays no sound.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        // The field is cleared before the request, while mBarcode keeps the code for the request
        // and for the title line.
        et_barcode.setText("");
        // A local dialog rather than the field, so cancelling it here never touches the one that
        // getIsSetDefective or allot keep.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.postion.stock");
        map.put("BarCode", mBarcode);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorCode == 0) {
                    String goodList = response.optString("goodlist");
                    if (!TextUtils.isEmpty(goodList)) {
                        // This is fastjson's JSONArray, which maps each entry onto GoodsWarehouse
                        // by property name.
                        mGoodsList = JSONArray.parseArray(goodList, GoodsWarehouse.class);
                        if (mGoodsList != null && mGoodsList.size() > 0) {
                            outPositionId = mGoodsList.get(0).getPositionsid();
                            scanType = 1;
                            et_barcode.setHint("扫描货品条码");
                            speak(sound_type);
                            lv_hw_goods.setVisibility(View.VISIBLE);
                            tv_list.setVisibility(View.VISIBLE);
                            tv_list.setText("当前货位：" + mBarcode);
                            allot_btn.setVisibility(View.VISIBLE);
                            et_barcode.requestFocus();
                            adapter.setList(mGoodsList);
                        }
                    }
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }
    /**
     * Shows the tapped item's picture. If a picurl is stored, it is shown at once in mode 2.
     * Otherwise the picture is queried by picname and the returned error_info text is shown in
     * mode 1. picflag is 2 for one particular stored login name and 1 for every other name.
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
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleacct01")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    // Passes message code 200 here, and mHandler only acts on 100.
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    String error_info = response.optString("error_info");
                    speak(0);
                    // On success, the error_info field is what gets passed to showPicDialog.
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

                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Returns to position scanning after a transfer by clearing the goods and hiding the list and
     * the allot button. outPositionId and mLastBarCode keep their values until the next lookup or
     * scan overwrites them.
     */
    private void reset() {
        scanType = 0;
        et_barcode.setHint("扫描货位号");
        mGoodsList.clear();
        adapter.notifyDataSetChanged();
        lv_hw_goods.setVisibility(View.GONE);
        allot_btn.setVisibility(View.GONE);
        mBarcode = null;
        mSelectGoods = null;
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText("次品调拨");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Sends the counted items as one transfer. Each item with a downCount above zero becomes an
     * AllotGoods line carrying its ids, name, count and the shared outPositionId; items at zero or
     * with no count are left out. The content field is JSON built by hand around fastjson's array,
     * for example {"warehouseidout":"5","operater":"name","goods":[...]}, and with nothing counted
     * goods is [].
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void allot() {
        // Assigned to the field so that onDestroy can cancel it if the screen closes while the
        // request is running.
        dialog = DialogUtil.showProgressDialog(mContext, "调拨中...", true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.defective.dborder");
        List<AllotGoods> allotGoodsList = new ArrayList<>();

        for (int i = 0; i < mGoodsList.size(); i++) {
            GoodsWarehouse goods = mGoodsList.get(i);
            // downCount may look like "3.0" when written by verify, or be the removeZero form when
            // written by the dialog; either way it is parsed as a double here.
            if (!TextUtils.isEmpty(goods.getDownCount()) && Double.parseDouble(goods.getDownCount()) > 0) {
                AllotGoods allotGoods = new AllotGoods();
                allotGoods.setGoodsid(goods.getGoods_id());
                allotGoods.setGoodsname(goods.getGoodsname());
                allotGoods.setNum(Double.parseDouble(goods.getDownCount()));
                allotGoods.setSpecid(goods.getSpec_id());
                allotGoods.setOutpostionid(outPositionId);
                allotGoodsList.add(allotGoods);
            }
        }

        String goodsListString = JSONArray.toJSONString(allotGoodsList);
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // The warehouse id defaults to 0, and operater defaults to an empty string, when nothing
        // is stored.
        sb.append("\"warehouseidout\"").append(":").append("\"").append(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "").append("\",");
        sb.append("\"operater\"").append(":").append("\"").append(PreferenceUtils.getPrefString(mContext, "loginname", "")).append("\",");
        sb.append("\"goods\"").append(":").append(goodsListString);
        sb.append("}");
        Logger.d(sb.toString());
        map.put("content", sb.toString());
        // WareHouse_ID is also sent outside content, as in the other requests in this class.
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                Util.hideInput(mContext, et_barcode);
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "调拨成功");
                    // A success goes back to position scanning; this path shows a toast but plays
                    // no sound.
                    reset();
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    /**
     * Cancels a still-showing dialog held in the field, which is the one from getIsSetDefective or
     * allot; the lookups use local dialogs guarded by isDestroyed instead.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * One line of the transfer payload. fastjson serializes it through its getters, so the getter
     * property names, such as outpostionid, are the keys the server receives.
     */
    class AllotGoods {

        private String goodsid;
        private String specid;
        private String goodsname;
        private String outpostionid;
        /**
         * The count as a double, parsed from the item's downCount text.
         */
        private double num;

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

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getOutpostionid() {
            return outpostionid;
        }

        public void setOutpostionid(String outpostionid) {
            this.outpostionid = outpostionid;
        }

        public double getNum() {
            return num;
        }

        public void setNum(double num) {
            this.num = num;
        }
    }
}

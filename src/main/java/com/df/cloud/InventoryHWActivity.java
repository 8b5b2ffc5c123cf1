/*
 * Runs a stock count for one storage position. Scanning a position code loads that position's
 * goods from the server into mGoodsList, which the list adapter shows, and the screen then
 * switches to barcode scanning. Each matched goods barcode adds one to that row's count, and
 * tapping a row opens a dialog to type or scan a count. Submitting posts the non-empty counts; in
 * the "precise" mode a second confirm request follows and may release the position.
 * getGoodsPosition must succeed before scanning goods, because verify matches only against
 * mGoodsList, and reset returns the screen to position scanning.
 */
package com.df.cloud;

import android.annotation.TargetApi;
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
import com.df.cloud.adapter.HWGoodsInventoryAdapter;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.PDGoodsInfo;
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

public class InventoryHWActivity extends BaseActivity {

    /**
     * Holds 0 or 1 and is passed to speak() when a position loads or a goods barcode matches; the
     * error paths call speak(2) instead.
     */
    private int sound_type;// 扫货位是否在同一货位
    private LinearLayout ll_goods_position_panel, ll_goods_barcode_panel;// 扫货位面板
    private ScanEditText et_goods_position, et_barcode;// 货位，盘点商品条形码
    private TextView et_goods_ChkNum;// 当前盘点商品数
    private ImageView iv_camera_position, iv_camera_barcode;// 摄像
    private TextView top_btn_right, tv_list;
    /**
     * mPosition is sent as the position code in every request and becomes positionname in each
     * submitted row; clear() and reset empty mBarCode.
     */
    private String mPosition, mBarCode = "";// 货位条码，货品条码
    private String mLastBarCode = "";// 上次的货品条码
    private Button btn_ok;// 提交盘点
    private ListView lv_hw_goods;// 货位商品
    private HWGoodsInventoryAdapter adapter;
    private ProgressDialog mPD_dialog;
    private Context mContext;
    /**
     * getGoodsPosition replaces this with a newly parsed list, so the adapter is handed the new
     * reference through setList after each load.
     */
    private List<GoodsWarehouse> mGoodsList = new ArrayList<>();
    /**
     * mGoods starts as the first loaded row and getInventoryNum later repoints it; ReleaseHW sends
     * its ids. mSelectGoods is the row last matched by barcode or opened in the count dialog.
     */
    private GoodsWarehouse mGoods, mSelectGoods;//货位商品
    /**
     * LoginOutUtil.logout receives this handler with a code: 100 makes it rerun goodsConfirm, and
     * any other code, such as the 200 used for pictures, is ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                goodsConfirm();
            }
        }
    };
    /**
     * index tracks the row whose count dialog is open during chained scanning; count_num is the
     * working value behind the dialog's plus and minus buttons.
     */
    private int index = 0, count_num;
    private boolean showFlag = true;// 弹窗是否显示
    /**
     * Changes the title, the submit summary, the role of the top right button, and whether a
     * submit is followed by hwInventoryConfirm.
     */
    private boolean precise;// 是否开启直接盘点
    private String billid;// 盘点单号
    /**
     * Request codes matched in onActivityResult to route a scanned result to the position or the
     * goods handling.
     */
    private static final int Get_Position = 1000;// 扫描商品货位
    private static final int Get_Barcode = 1001;// 扫描商品条码
    private boolean putOn_scan;// 数量是否打开上架扫描
    private boolean none_inventory_promote;// 未盘点商品是否提示确认
    private String picname;// 图片名称
    private String picurl, goods_name;// 查看图片URL// 货品名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_hw);
        mContext = InventoryHWActivity.this;
        // These settings are read once here, so a changed setting only applies the next time this
        // screen is opened.
        precise = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);// 是否开启直接盘点
        putOn_scan = PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
        none_inventory_promote = PreferenceUtils.getPrefBoolean(mContext, "none_inventory_promote", false);// 未盘点商品是否提示确认
        // initView runs before initTitle, but both run before any request, so top_btn_right is set
        // by the time getGoodsPosition touches it.
        initView();
        initTitle();
        Util.setModuleUseNum("货位盘点");
    }

    private void initView() {
        ll_goods_position_panel = (LinearLayout) findViewById(R.id.ll_goods_position_panel);
        ll_goods_barcode_panel = (LinearLayout) findViewById(R.id.ll_goods_barcode_panel);
        et_goods_position = (ScanEditText) findViewById(R.id.et_goods_position);
        iv_camera_position = (ImageView) findViewById(R.id.iv_camera_position);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera_barcode = (ImageView) findViewById(R.id.iv_camera_barcode);
        tv_list = (TextView) findViewById(R.id.tv_list);
        et_goods_ChkNum = (TextView) findViewById(R.id.et_goods_ChkNum);

        // The submit button stays hidden until a position's goods have loaded.
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setText("提交盘点");
        btn_ok.setVisibility(View.GONE);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyNum();
            }
        });

        lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);
        // The adapter starts with the initial empty list; later loads swap in a new list through
        // setList.
        adapter = new HWGoodsInventoryAdapter(mContext, mGoodsList);
        lv_hw_goods.setAdapter(adapter);

        adapter.setType(2);// 是否根据商品ID获取预览图

        et_goods_position.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                mPosition = et_goods_position.getText().toString();
                if (!TextUtils.isEmpty(mPosition)) {
                    // sound_type stays 0 until mLastBarCode holds a value. After that it is 1
                    // whenever the current goods code differs from it, and mLastBarCode then takes
                    // that code. It is set only here and reset never clears it.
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
                    // sound_type is decided before the request so the reply can play the matching
                    // sound.
                    getGoodsPosition();
                }
                return false;
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                // The scanned text is filtered, then trimmed by barcodeIntercept; if nothing
                // remains, the field is emptied and the error sound plays.
                String barCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                barCode = Util.getFiltrationBarcode(barCode);
                mBarCode = Util.barcodeIntercept(barCode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                } else {
                    verify();
                }
                return false;
            }
        });

        // The camera icon beside the position field does the same sound_type tracking and loading
        // as a scan.
        iv_camera_position.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPosition = et_goods_position.getText().toString();
                if (!TextUtils.isEmpty(mPosition)) {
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
                    getGoodsPosition();
                }
            }
        });

        // The camera icon beside the barcode field passes the text straight to barcodeIntercept,
        // then either plays the error sound or calls verify.
        iv_camera_barcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String barCode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(barCode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                } else {
                    verify();
                }
            }
        });

        // A row tap opens the count dialog seeded from the count shown in that row's own view.
        lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This local deliberately reads the tapped row's count view, not the activity
                // field of the same name.
                TextView et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_ChkNum);
            }
        });
        // The row's picture name, goods name and picture URL are copied into fields that
        // getGoodspic reads.
        adapter.setItemPicClick(new HWGoodsInventoryAdapter.ItemPicClick() {

            @Override
            public void setItemPicClick(int position) {
                picname = adapter.getList().get(position).getPicname();
                goods_name = adapter.getList().get(position).getGoodsname();
                picurl = adapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
    }

    /**
     * 显示盘点数量输入框
     */
    private void showDialog(final int position, final TextView et_goods_ChkNum) {
        // The custom layout is installed after show(), and clearing FLAG_ALT_FOCUSABLE_IM lets the
        // soft keyboard open for the count field inside an AlertDialog.
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        // chkNum is the count currently displayed in the row and seeds both the field and
        // count_num.
        String chkNum = et_goods_ChkNum.getText().toString().trim();
        final ScanEditText et_count = (ScanEditText) window.findViewById(R.id.et_count);
        et_count.setText(chkNum);
        // With shelf scanning on, the field opens empty so a scanned number is not appended to the
        // old count.
        if (putOn_scan) {// 打开上架扫描
            et_count.setText("");
        } else {
            et_count.setText(chkNum);
        }
        mSelectGoods = mGoodsList.get(position);
        // Empty or "0" gives 0; otherwise the text is parsed as a double and truncated, so "2.0"
        // gives 2 and "2.5" gives 2.
        if (TextUtils.isEmpty(chkNum) || "0".equals(chkNum)) {
            count_num = 0;
        } else {
            count_num = (int) Double.parseDouble(chkNum);
        }
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The typed value is reread first so manual edits are kept: typed "7" becomes 8.
                // Non-numeric text leaves count_num unchanged before adding one.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count_num = (int) Double.parseDouble(typed);
                }
                count_num += 1;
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
                // Minus stops at zero; at 0 the click does nothing, so the field never goes
                // negative through this button.
                if (count_num <= 0) {
                    return;
                }
                count_num -= 1;
                et_count.setText(count_num + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty or non-numeric input is refused with a toast. "3" parses to 3.0, and "3.0"
                // is passed to Util.removeZero before being stored as the row count.
                String count = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(count) || !Util.isNumeric(count)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                double removeZeroCount = Double.parseDouble(count);
                if (removeZeroCount < 0) {
                    CustomToast.showToast(mContext, "盘点量不能小于0");
                    speak(2);
                    return;
                }
                // Only the row model is updated here; initSelectGoods then refreshes and scrolls
                // the list so the row shows the new count.
                mSelectGoods.setDownCount(Util.removeZero(removeZeroCount + ""));
                Util.hideInput(mContext, et_count);
                initSelectGoods(position);
                dlg.dismiss();
                showFlag = false;
            }
        });

        et_count.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                String text = et_count.getText().toString();                            //获取输入的信息
                // The pattern accepts only digits, so "3.5" and "-1" are rejected and cleared; the
                // empty case is caught by the branch before it.
                Pattern pattern = Pattern.compile("[0-9]*");
                Matcher isNum = pattern.matcher(text);
                if (TextUtils.isEmpty(text)) {
                    CustomToast.showToast(mContext, "数量不能为空！");
                } else if (!isNum.matches()) {
                    CustomToast.showToast(mContext, "数字条码格式不对");
                    et_count.setText("");
                } else {
                    // Scanned "12" becomes 12.0: the row text is set from removeZero of "12.0",
                    // and the model stores "12.0", which goodsConfirm later parses back.
                    double count = Double.parseDouble(text);
                    et_goods_ChkNum.setText(Util.removeZero(count + ""));
                    mSelectGoods.setDownCount(count + "");
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                    // While the scanned row is not the last row, index moves to the next row and
                    // the dialog reopens for it; at the last row the counts are checked and
                    // submitted.
                    index = position;
                    if (index < mGoodsList.size() - 1) {
                        index++;
                        // getChildAt takes a position relative to the first visible row and gives
                        // null for a row off screen, so the adapter then gets no view to reuse.
                        TextView tv_goods_ChkNum = (TextView) adapter.getView(index, lv_hw_goods.getChildAt(index - lv_hw_goods.getFirstVisiblePosition()), lv_hw_goods).findViewById(R.id.et_goods_ChkNum);
                        showDialog(index, tv_goods_ChkNum);
                        lv_hw_goods.setSelection(index);
                        lv_hw_goods.smoothScrollToPosition(index);
                        adapter.setList(mGoodsList);
                        adapter.setSelectPosition(index);
                    } else {
                        // After the last row's count is scanned, the counts are validated and
                        // submitted.
                        verifyNum();
                    }
                }
                return false;
            }
        });

        // Cancel closes the dialog without storing the typed count.
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.dismiss();
                showFlag = false;
            }
        });
    }

    /**
     * 根据索引显示盘点数量
     */
    private void initSelectGoods(int index) {
        // Scrolls to the row, hands the same list back to the adapter so it redraws, and marks
        // that row as selected.
        if (adapter != null) {
            lv_hw_goods.setSelection(index);
            lv_hw_goods.smoothScrollToPosition(index);
            adapter.setList(mGoodsList);
            adapter.setSelectPosition(index);
        }
    }

    /**
     * 根据货位条码拿货位商品
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        // The field is emptied at once; the position code already sits in mPosition for the
        // request and the reply.
        et_goods_position.setText("");
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.postion.stock");
        params.put("BarCode", mPosition);
        // The warehouse id comes from preferences, defaulting to 0 when none is stored.
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams paramsAll = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), paramsAll, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_goods_position);
                Logger.json(response.toString());
                // The progress dialog is only cancelled while the activity is still alive.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                // -2 triggers logout with code 100, which the handler answers by calling
                // goodsConfirm.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    String goodlist = response.optString("goodlist");
                    if (!TextUtils.isEmpty(goodlist)) {
                        // An empty parsed list changes nothing on screen and plays no sound; the
                        // position field has already been cleared.
                        mGoodsList = JSONArray.parseArray(goodlist, GoodsWarehouse.class);
                        if (mGoodsList != null && mGoodsList.size() > 0) {
                            speak(sound_type);
                            mGoods = mGoodsList.get(0);
                            // Outside precise mode the top right button now offers a change of
                            // position.
                            if (!precise) {
                                top_btn_right.setVisibility(View.VISIBLE);
                            }
                            // Switches from position input to barcode input and shows the goods
                            // list, the current position and the submit button.
                            ll_goods_position_panel.setVisibility(View.GONE);// 货位
                            ll_goods_barcode_panel.setVisibility(View.VISIBLE);// 货品条码
                            lv_hw_goods.setVisibility(View.VISIBLE);
                            tv_list.setVisibility(View.VISIBLE);
                            tv_list.setText("当前货位：" + mPosition);
                            btn_ok.setVisibility(View.VISIBLE);
                            et_barcode.requestFocus();// 获取焦点
                            adapter.setList(mGoodsList);
                        }
                    }
                } else {
                    // Any other error code plays the error sound, refocuses the position field and
                    // shows the server's message.
                    speak(2);
                    clearPostion();
                    String errorinfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorinfo);
                }
            }

            // Both failure overloads close the progress dialog, play the error sound and refocus
            // the position field.
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                clearPostion();
            }

            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                clearPostion();
            }
        });
    }

    /**
     * 查看货品图片
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a picture URL is shown at once with mode 2; otherwise the server
        // is asked, and its error_info on success is shown with mode 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.picture.query");
        params.put("picname", picname);
        // picflag is 2 for one specific stored user name and 1 for everyone else.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_user01")) {
            params.put("picflag", "2");
        } else {
            params.put("picflag", "1");
        }
        RequestParams paramsAll = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), paramsAll,
                new JsonHttpResponseHandler() {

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
                        if (error_code == -2) {
                            // Logout here uses code 200, which the handler does not act on.
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                        } else if (error_code == 0) {
                            String error_info = response.optString("error_info");
                            speak(0);
                            showPicDialog(error_info, goods_name, 1);
                        } else {
                            speak(2);
                            String errorinfo = response.optString("error_info");
                            CustomToast.showToast(mContext, errorinfo);
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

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
     * 根据商品条码拿商品
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        // The field is cleared first; the code to match is already in mBarCode.
        et_barcode.setText("");
        if (!TextUtils.isEmpty(mBarCode)) {
            mSelectGoods = null;
            int index_ = -1;
            // Rows are checked in order and the first match wins. The main barcode matches
            // ignoring case, while the comma-separated alternate codes must match exactly.
            for (int i = 0; i < mGoodsList.size(); i++) {
                // A null alternate list becomes "" so split works; "" splits to [""], which never
                // equals a non-empty barcode.
                if (mGoodsList.get(i).getFzbarcode() == null) {
                    mGoodsList.get(i).setFzbarcode("");
                }
                List<String> list = Arrays.asList(mGoodsList.get(i).getFzbarcode().split(","));
                if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarcode()) || list.contains(mBarCode)) {
                    mSelectGoods = mGoodsList.get(i);
                    String downCount = mSelectGoods.getDownCount();
                    // An empty count counts as 0, so a first scan stores "1.0" and a row at "2.0"
                    // becomes "3.0".
                    if (TextUtils.isEmpty(downCount)) {
                        downCount = "0";
                    }
                    double chkcount = Double.parseDouble(downCount);
                    chkcount = chkcount + 1;
                    mSelectGoods.setDownCount(chkcount + "");
                    // The same object is set back at its index, so the list and the adapter keep
                    // their references.
                    mGoodsList.set(i, mSelectGoods);
                    index_ = i;
                    break;
                }
            }
            // A match plays the sound, scrolls to the row and readies the field; no match asks the
            // server where the goods lives.
            if (mSelectGoods != null) {
                speak(sound_type);
                initSelectGoods(index_);
                clear();
            } else {
                getGoodsInfo();
            }
        }
    }

    /**
     * 获取商品货位
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "匹配中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.positiongoods.list");
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        params.put("BarCode", mBarCode);
        RequestParams paramsAll = HttpUtil.getMapToRequestParams(params);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        // The barcode is already copied into params, so the field and mBarCode can be emptied
        // before the reply arrives.
        clear();
        RestClient.post(url, paramsAll, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                clear();
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    String goods_list = response.optString("goods_list");
                    if (!TextUtils.isEmpty(goods_list)) {
                        List<PDGoodsInfo> goodsList = JSONArray.parseArray(goods_list, PDGoodsInfo.class);
                        if (goodsList != null && goodsList.size() > 0) {
                            // Only the first entry's position name is used; either way the error
                            // sound plays because the goods is not in the current list.
                            String position_name = goodsList.get(0).getPosition_name();
                            if (!TextUtils.isEmpty(position_name)) {
                                showGoodsHwDialog(position_name);
                            } else {
                                CustomToast.showToast(mContext, "当前货位不存在该货品！");
                            }
                            speak(2);
                        }
                    }
                    clear();
                } else {
                    speak(2);
                    clear();
                    String errorinfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorinfo);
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
                clear();
                // Both network failures report the goods as not part of the current count.
                CustomToast.showToast(mContext, "该货品不是当前正在盘点的货品");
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
                clear();
                CustomToast.showToast(mContext, "该货品不是当前正在盘点的货品");
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showGoodsHwDialog(String posname) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该货品拣货货位为【" + posname + "】，不是当前正在盘点的货位！").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        if (!isDestroyed()) {
            builder.create().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner results come back under the "barcode" extra; a position result loads that
        // position and a goods result goes through verify.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Get_Position:
                    mPosition = data.getStringExtra("barcode");
                    et_goods_position.setText(mPosition);
                    et_goods_position.setSelection(et_goods_position.length());
                    getGoodsPosition();
                    break;

                case Get_Barcode:
                    mBarCode = data.getStringExtra("barcode");
                    et_barcode.setText(mBarCode);
                    et_barcode.setSelection(et_barcode.length());
                    verify();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 初始化标题
     */
    private void initTitle() {
        // The left button fakes a back key press so onKeyDown handles leaving.
        TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        // The right button stays hidden until a position loads; precise mode relabels it to finish
        // the screen instead of changing position.
        top_btn_right.setVisibility(View.GONE);
        top_btn_right.setText("变更货位");
        tv_title.setText("货位盘点");
        if (precise) {
            tv_title.setText("直接盘点");
            top_btn_right.setText("完成");
        }
        btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {// 变更货位清空（盘点）数据

            @Override
            public void onClick(View v) {
                if (precise) {
                    finish();
                } else {
                    showChangeDialog();
                }
            }
        });
    }

    /**
     * 校验是否已录入盘点数量
     */
    private void verifyNum() {
        // Submission needs at least one row with a count; if every count is empty, only a toast is
        // shown.
        boolean isEmpty = true;
        for (GoodsWarehouse info : mGoodsList) {
            if (!TextUtils.isEmpty(info.getDownCount())) {
                isEmpty = false;
                break;
            }
        }
        if (isEmpty) {
            CustomToast.showToast(mContext, "当前盘点数量为空");
        } else {
            JudgmentNoneInventoryGoods();
        }
    }

    /**
     * 判断是否开启未盘点商品提示
     */
    private void JudgmentNoneInventoryGoods() {
        // With the prompt setting off, counts are submitted directly; with it on, the first row
        // without a count opens the prompt.
        if (!none_inventory_promote) {
            goodsConfirm();
        } else {
            for (int i = 0; i < mGoodsList.size(); i++) {
                if (TextUtils.isEmpty(mGoodsList.get(i).getDownCount())) {
                    showNoneInventoryGoodsPromoteDialog();
                    return;
                }
            }
            goodsConfirm();
        }
    }

    /**
     * 如果有未盘点的商品，提示确认
     */
    private void showNoneInventoryGoodsPromoteDialog() {
        // OK fills every blank count with "0" before submitting; Cancel submits as is, and
        // goodsConfirm skips blank rows. With three rows and one blank, OK sends three rows and
        // Cancel sends two.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前盘点单部分货品未盘点，是否将其盘点为0库存？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        for (int i = 0; i < mGoodsList.size(); i++) {
                            if (TextUtils.isEmpty(mGoodsList.get(i).getDownCount())) {
                                mGoodsList.get(i).setDownCount("0");
                            }
                        }
                        goodsConfirm();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        goodsConfirm();
                    }
                });
        builder.create().show();
    }

    /**
     * 变更货位弹窗
     */
    private void showChangeDialog() {
        // Confirming calls reset, which discards the loaded goods and every count entered.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("变更货位将清空当前货位的盘点数据，请确认是否继续操作？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        reset();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 提交货位盘点
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // The progress dialog here is not cancelable, so the user waits for the reply.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.com.postion.inventory");
        int warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        // Only rows with a count are sent; each carries the goods and spec ids, the name, the
        // parsed count and the current position.
        List<InnerGoods> innerGoodsList = new ArrayList<>();
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (!TextUtils.isEmpty(mGoodsList.get(i).getDownCount())) {
                InnerGoods innerGoods = new InnerGoods();
                innerGoods.setGoodsid(mGoodsList.get(i).getGoods_id());
                innerGoods.setGoodsname(mGoodsList.get(i).getGoods_name());
                innerGoods.setChkcount(Double.parseDouble(mGoodsList.get(i).getDownCount()));
                innerGoods.setSpecid(mGoodsList.get(i).getSpec_id());
                innerGoods.setPositionname(mPosition);
                innerGoodsList.add(innerGoods);
            }
        }
        // fastjson serializes InnerGoods through its public getters, which is why that class
        // exposes them.
        String jsonArray = JSONArray.toJSONString(innerGoodsList);
        StringBuilder builder = new StringBuilder();
        // The first submit for a position sends an empty billid; a success stores the server's
        // bill id here, and reset sets it back to null.
        if (billid == null) {
            billid = "";
        }
        String summary = "PDA货位盘点";
        if (precise) {
            summary = "PDA直接盘点";
        }
        // The content string has this form:
        // {"warehouseid":"5","operater":"name（PDA）","summary":"...","billid":"","infos":[...]},
        // with each value inserted as text.
        builder.append("{");
        builder.append("\"warehouseid\"").append(":").append("\"").append(warehouseid).append("\",");
        builder.append("\"operater\"").append(":").append("\"").append(loginname + "（PDA）").append("\",");
        builder.append("\"summary\"").append(":").append("\"").append(summary).append("\",");
        builder.append("\"billid\"").append(":").append("\"").append(billid).append("\",");
        builder.append("\"infos\":").append(jsonArray);
        builder.append("}");
        Logger.d(builder.toString());
        params.put("content", builder.toString());

        RequestParams paramsAll = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), paramsAll,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                        } else if (error_code == 0) {
                            // On success error_info carries the bill id. Precise mode goes on to
                            // confirm it; otherwise a toast shows and the screen resets.
                            top_btn_right.setVisibility(View.VISIBLE);
                            billid = response.optString("error_info");
                            if (precise) {
                                hwInventoryConfirm();
                            } else {
                                CustomToast.showToast(mContext, "提交盘点成功");
                                reset();
                            }
                        } else {
                            // A rejected submit keeps the loaded counts, so the user can correct
                            // them and submit again.
                            clear();
                            String errorinfo = response.optString("error_info");
                            CustomToast.showToast(mContext, errorinfo);
                            speak(2);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        // A network failure also keeps the counts and only clears the barcode
                        // field.
                        clear();
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        clear();
                        speak(2);
                    }
                });
    }

    /**
     * 释放货位
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReleaseHW() {
        // mGoods supplies the goods and spec ids; before this call getInventoryNum points it at
        // the row counted as zero.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.position.release");
        params.put("PostionName", mPosition);
        params.put("Goods_ID", mGoods.getGoods_id());
        params.put("Spec_ID", mGoods.getSpec_id());
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams paramsAll = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), paramsAll,
                new JsonHttpResponseHandler() {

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
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code == 0) {
                            CustomToast.showToast(mContext, "释放货位成功");
                            reset();
                        } else {
                            speak(2);
                            String errorinfo = response.optString("error_info");
                            CustomToast.showToast(mContext, errorinfo);
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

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
     * 获取盘点数量为零的商品数
     */
    private int getInventoryNum() {
        // Counts rows whose count parses to exactly 0 and leaves mGoods on the last such row. For
        // counts "0", "3" and "" it returns 1 with mGoods on the first row.
        int count = 0;
        for (GoodsWarehouse info : mGoodsList) {
            if (!TextUtils.isEmpty(info.getDownCount())) {
                double num = Double.parseDouble(info.getDownCount());
                if (num == 0) {
                    mGoods = info;
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * 重置
     */
    private void reset() {
        // Returns to the position input state and empties the list object the adapter holds, so
        // the old rows disappear.
        top_btn_right.setVisibility(View.GONE);
        et_goods_ChkNum.setText("");
        ll_goods_position_panel.setVisibility(View.VISIBLE);// 货位
        ll_goods_barcode_panel.setVisibility(View.GONE);// 货品条码
        tv_list.setVisibility(View.GONE);
        btn_ok.setVisibility(View.GONE);
        lv_hw_goods.setVisibility(View.GONE);
        mPosition = "";
        mBarCode = "";
        et_goods_position.setText("");
        et_goods_position.requestFocus();// 获取焦点
        mGoodsList.clear();
        adapter.setList(mGoodsList);
        adapter.setItemInitOver(null);
        showFlag = true;
        // A null billid makes the next submission start a new bill.
        billid = null;
    }

    /**
     * 清空货位
     */
    private void clearPostion() {
        // Only the position input is touched; loaded goods and counts stay.
        et_goods_position.setText("");
        et_goods_position.requestFocus();// 获取焦点
    }

    /**
     * 清空商品数据
     */
    private void clear() {
        // Readies the barcode field for the next scan without touching any counts.
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();// 获取焦点
    }

    /**
     * One entry of the submitted infos array; fastjson names the JSON keys from its getters:
     * goodsid, specid, positionname, goodsname and chkcount.
     */
    class InnerGoods {

        private String goodsid;
        private String specid;
        private String positionname;
        private String goodsname;
        private double chkcount;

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

        public double getChkcount() {
            return chkcount;
        }

        public void setChkcount(double chkcount) {
            this.chkcount = chkcount;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press closes the activity; repeats from a held key fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (precise && !TextUtils.isEmpty(billid)) {
                finish();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 直接盘点确认
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void hwInventoryConfirm() {
        // Confirms the bill id from the previous submit, sent as inventory_id with OperationType
        // 1.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.pdpositions.confirm");
        params.put("inventory_id", billid);
        params.put("OperationType", "1");

        RequestParams paramsAll = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), paramsAll,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        // Here -2 shows a time mismatch message instead of logging out.
                        if (error_code == -2) {
                            CustomToast.showToast(mContext, "本地时间与服务器时间不一致");
                        } else if (error_code == 0) {
                            boolean release_hw = PreferenceUtils.getPrefBoolean(mContext, "release_hw", false);
                            // curstatus is read from mGoods as it stands; getInventoryNum runs
                            // only if both earlier checks pass, and then repoints mGoods at the
                            // zero-count row that ReleaseHW sends.
                            if (release_hw && mGoods.getCurstatus() != 1 && getInventoryNum() == 1) {
                                ReleaseHW();
                            } else {
                                reset();
                            }
                            CustomToast.showToast(mContext, "提交盘点成功");
                        } else {
                            // A rejected confirm leaves the screen and billid unchanged and only
                            // clears the barcode field.
                            clear();
                            String errorinfo = response.optString("error_info");
                            CustomToast.showToast(mContext, errorinfo);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        // Failures here clear the barcode field without playing a sound.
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
}

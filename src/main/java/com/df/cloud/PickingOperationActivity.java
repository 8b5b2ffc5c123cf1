/*
 * Runs the picking screen for one order, showing one item at a time from a list passed in the
 * intent and counting how much of it has been picked. A scan or typed barcode is checked against
 * the current item in verify, then a server conversion request gives the quantity to add. Each
 * count change is written to mGoods, which is the list entry itself, and to the matching local
 * database rows through saveGoods. getNext then moves to the next unfinished item. When none are
 * left, a delayed handler message deletes this order's local rows and returns to PickingActivity.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.df.cloud.bean.PickingGoods;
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
import org.litepal.crud.DataSupport;

/**
 * mGoods always comes from mGoodsList.get, so it is the same object as the list entry at
 * mSelectPosition, and changes to it are seen by the list scan in getNext.
 */
public class PickingOperationActivity extends BaseActivity{

    private Context mContext;
    private String mBarcode;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private TextView top_btn_right;
    /**
     * onCreate replaces this with the parcelable list from the intent; the empty list only exists
     * before that.
     */
    private List<PickingGoods> mGoodsList = new ArrayList<>();
    /**
     * Main barcodes of every item, gathered once in onCreate. verify uses it only to choose
     * between two error messages when a scan does not fit the current item.
     */
    private List<String> mBarcodes = new ArrayList<>();
    /**
     * Starts empty so that the first scan on this screen counts as a normal one.
     */
    private String mLastBarCode = "";
    /**
     * Set on each scan: 0 when the barcode equals mLastBarCode, 1 otherwise. mLastBarCode is
     * updated on each scan, so the comparison is against the previous barcode scanned on this
     * screen.
     */
    private int sound_type; // 0 正常声音 1 重复扫码声音
    private TextView tv_goods_position;

    private TextView tv_goods_barcode;
    private TextView tv_goods_spec;
    private TextView tv_goods_name;
    private TextView tv_goods_unit;
    private TextView tv_goods_needs_num;
    private TextView et_goods_downnum;// 配货数量
    private LinearLayout ll_wave_goods;
    private LinearLayout ll_wave_spec;
    private LinearLayout ll_barcode;
    private LinearLayout ll_unit;
    private LinearLayout ll_position_remark;
    private LinearLayout ll_goods_code;
    private LinearLayout ll_picked;

    /**
     * Index of the shown item. Inside getNext it can briefly be -1 or equal to the list size; a
     * value of the list size there means the order is complete.
     */
    private int mSelectPosition;
    private TextView tv_goods_positionremark;
    private TextView tv_goods_code;
    private TextView tv_tocount;// 全部拣完
    private TextView tv_check_pic;// 查看图片
    private PickingGoods mGoods;
    /**
     * Order number from the intent, used as the key to load, and finally delete, this order's
     * local rows.
     */
    private String picing_no;
    /**
     * Set per item by initGoodsView. When it is non-empty, getGoodspic shows it without asking the
     * server.
     */
    private String picurl;
    private String picname;
    private String goods_name;
    private boolean bDeliverySound;
    /**
     * When true, one accepted scan marks the whole line as picked and the conversion quantity is
     * ignored.
     */
    private boolean pickingScan;
    /**
     * Last error_info from a successful conversion call, parsed as the quantity one scan adds for
     * non-base units.
     */
    private String convertCode = "1";
    private TextView tv_goods_flag;
    /**
     * When true, manual counting (the count dialog and the pick-all button) is allowed only if
     * PDACount is set (above -1) and the required count is above it. Example: PDACount 5 and count
     * 8 allows it; count 3 does not; the default of -1 never allows it.
     */
    private boolean limitManualInput;
    private int limitManualInputCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_picking_operation);
        mContext = this;
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        pickingScan = PreferenceUtils.getPrefBoolean(mContext, "picking_scan_full", false);
        picing_no = getIntent().getStringExtra("order_no");
        mSelectPosition = getIntent().getIntExtra("selectposition",0);
        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context,"bPDAForbidInputGoodsCount_PickingCollectPicked",false);
        limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context,"PDACount",-1);
        // Local rows for this order that saveGoods writes picked counts into. They must be loaded
        // before any count changes.
        sqliteGoods = DataSupport.where("picking_no = ? ", picing_no).find(PickingGoods.class);
        // The list from the intent is the working copy shown on screen; every count change also
        // goes to sqliteGoods through saveGoods.
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");// list赋值
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }
        mGoods = mGoodsList.get(mSelectPosition);
        // initTitle must run before any getNext call, because getNext may hide top_btn_right,
        // which initTitle assigns.
        initView();
        initTitle();
        initGoodsView();
        // If the item chosen in the previous screen is already fully picked, skip ahead to the
        // next unfinished one. Its views were filled just above and get replaced.
        if(mGoods.getGoods_count() <= mGoods.getGoods_downcount()){
            getNext();
        }
        setSingleSetting();
    }

    /**
     * The position is spoken only when the voice preference is on, the name is not empty and the
     * item still has quantity outstanding, so a finished item is not announced.
     */
    private void setPositionName(String position) {
        tv_goods_position.setText("当前货位：" + position);
        if (!position.equals("") && bDeliverySound && mGoods.getGoods_downcount() < mGoods.getGoods_count()) {
            speak("当前货位：" + position);
        }
    }

    private  void initView(){
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
        tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit);
        tv_goods_needs_num = (TextView) findViewById(R.id.tv_goods_needs_num);
        et_goods_downnum = (TextView) findViewById(R.id.et_goods_downnum);
        tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark);
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        tv_tocount.setVisibility(View.VISIBLE);
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
        findViewById(R.id.tv_stockout).setVisibility(View.GONE);
        tv_goods_code = (TextView) findViewById(R.id.tv_goods_code);
        tv_goods_flag = (TextView) findViewById(R.id.tv_goods_flag);
        ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
        ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
        ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
        ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
        ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);
        ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);
        ll_picked = (LinearLayout) findViewById(R.id.ll_picked);
        iv_goods_img = (ImageView) findViewById(R.id.iv_goods_img);
        // Tapping the picked count opens the manual count dialog, under the same rule that shows
        // tv_tocount in initGoodsView.
        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount)){
                    showDialog();
                }
            }
        });
        // Scanner input is filtered and then cut down by the Util helpers. An empty result clears
        // the field, calls speak(2) and stops. The listener returns false on every path.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                barcode = Util.getFiltrationBarcode(barcode);
                mBarcode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }else if(TextUtils.isEmpty(mLastBarCode)){
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                }else if(mLastBarCode.equals(mBarcode)){
                    sound_type = 0;
                }else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
                return false;
            }
        });
        // Runs the same checks as the scan listener on the text now in the field, starting from
        // barcodeIntercept without the filtration step.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarcode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }else if(TextUtils.isEmpty(mLastBarCode)){
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                }else if(mLastBarCode.equals(mBarcode)){
                    sound_type = 0;
                }else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });
        // Pick all: marks the current line fully picked, saves it and advances. saveGoods reads
        // mGoods's barcode, so it must run before getNext replaces mGoods.
        tv_tocount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak(0);
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                saveGoods();
                mGoodsList.set(mSelectPosition, mGoods);
                getNext();
            }
        });
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
        iv_goods_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
        // Tapping the barcode copies the shown text to the clipboard.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboardManager = (ClipboardManager)MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext,"复制成功");
            }
        });
    }

    // 根据自定义设置修改界面显示
    private void setSingleSetting(){
        // The next-position label is always hidden here. Most other rows stay visible unless their
        // preference is false; the goods-code row is shown only when its preference is true.
        findViewById(R.id.tv_next_position).setVisibility(View.GONE);
        if (!PreferenceUtils.getPrefBoolean(mContext,"wave_goods_is_show",true)){
            ll_wave_goods.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext,"wave_spec_is_show",true)){
            ll_wave_spec.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext,"wave_barcode_is_show",true)){
            ll_barcode.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext,"wave_unit_is_show",true)){
            ll_unit.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext,"wave_remark_is_show",true)){
            ll_position_remark.setVisibility(View.GONE);
        }
        if (PreferenceUtils.getPrefBoolean(mContext,"wave_goods_code",false)){
            ll_goods_code.setVisibility(View.VISIBLE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext,"wave_picked_is_show",true)){
            ll_picked.setVisibility(View.GONE);
        }
    }

    /**
     * 配货数量
     */
    private void showDialog() {
        // show() comes before setting the window content, because AlertDialog builds its own
        // layout on first show and would replace the custom one.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        //不会因为编辑输入框获得焦点而导致键盘的弹出
        dlg.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String downnum = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(downnum);

        // Seeds count from the picked count shown on screen. Parsing through double accepts
        // decimal text: "2.5" becomes 2 after the cast.
        if (TextUtils.isEmpty(downnum) || "0".equals(downnum)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(downnum);// 转了两次 不能直接转int
        }
        et_count.setSelection(et_count.length());//光标移到最后
        tv_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                // The typed value is read first, so a manual edit is the base for the increment.
                // For example, typed 4 becomes 5. Non-numeric text leaves the previous count as
                // the base.
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                // 设置EditText光标位置 为文本末端
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The minus button stops at 1: 2 becomes 1 and 1 stays 1. Typing 0 directly is
                // still accepted by OK.
                if (count <= 1) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty or non-numeric text keeps the dialog open. Otherwise save runs, and the
                // dialog closes whether or not save accepted the value.
                if (TextUtils.isEmpty(et_count.getText().toString())
                        || !Util.isNumeric(et_count.getText().toString())) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                } else {
                    save(et_count);
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                }
            }
        });
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /*
   * 商品按照SKU保存
   */
    private void saveGoods() {
        // Rows match the current item by barcode, ignoring case. Every matching row for this order
        // gets the same picked count. If no row matches, nothing is stored.
        for (PickingGoods pickingGoods : sqliteGoods) {
            if (pickingGoods.getBarcode().equalsIgnoreCase(mGoods.getBarcode())) {
                pickingGoods.setGoods_downcount(mGoods.getGoods_downcount());
                pickingGoods.save();
            }
        }
    }

    /**
     * The entered value replaces the picked count rather than adding to it. With count 10:
     * entering 4 shows 4 picked and 6 needed; 10 completes the line and advances; 12 is rejected
     * with no change.
     */
    private void save(EditText editText) {
        double goods_downnum = Double.parseDouble(editText.getText()
                .toString().trim());
        double goods_count = mGoods.getGoods_count();
        if (goods_downnum > goods_count) {
            CustomToast.showToast(mContext, "输入数量不能大于待配货量");
            return;
        }
        if (goods_downnum == goods_count) {
            mGoods.setGoods_downcount(mGoods.getGoods_count());
            saveGoods();
            getNext();// 配货全部完成，获取下一个货位。
        } else {
            et_goods_downnum.setText(Util.removeZero(goods_downnum + ""));
            tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - goods_downnum)));
            mGoods.setGoods_downcount(goods_downnum);
            saveGoods();
        }
    }

    /**
     * Server-returned URLs are shown with mode 1, while the cached item URL in getGoodspic uses
     * mode 2; the base class decides what each mode means.
     */
    protected void showPicDialog(String url) {
        super.showPicDialog(url, goods_name, 1);
    }

    /**
     * isDestroyed, used in the callbacks, needs API 17, which this annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
                "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // picflag is 2 for one particular logged-in account name and 1 for every other user.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser01")) {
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
                // The progress dialog is touched only while the activity is alive, so a late
                // response after the screen is closed does not use a destroyed window.
                if (!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }

                // optInt returns 0 when error_code is missing, so such a response counts as
                // success. -2 logs out, 0 means error_info holds the picture URL, and any other
                // code shows error_info as a message.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    return;
                } else if (error_code == 0) {
                    String picurl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picurl);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        // Guards against an index past the list end, which getNext can leave briefly.
        if (mSelectPosition >= mGoodsList.size()) {
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {
            boolean isVerify = false;
            // A null auxiliary list becomes empty so that split works; mBarcode is non-empty here,
            // so the resulting single empty entry never matches.
            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }
            // Auxiliary codes are compared exactly as split on commas. With "A1,B2", "B2" matches
            // but " B2" or "b2" does not; only the main barcode ignores case.
            List<String> fzbarcodeList = Arrays.asList(mGoods.getFzbarcode()
                    .split(","));
            // For a non-base unit ("0") only auxiliary codes are accepted. Otherwise the main
            // barcode or an auxiliary code is accepted.
            if (mGoods.getIsbaseunit() != null
                    && mGoods.getIsbaseunit().equals("0")) {  //非基碼單位
                if (fzbarcodeList.contains(mBarcode)) {
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        clear();
                        speak(2);
                        return;
                    }
                    isVerify =true;
                }
            } else {
                if (mBarcode.equalsIgnoreCase(mGoods.getBarcode())
                        || fzbarcodeList.contains(mBarcode)) {

                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        clear();
                        speak(2);
                        return;
                    }
                    isVerify = true;
                }
            }

            if (isVerify) {
                final ProgressDialog dialog = DialogUtil.showProgressDialog(
                        mContext, "加载中...", true);
                HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
                map.put("method", "wdgj.com.quantity.conversion");
                // The warehouse id defaults to 0 when none is stored.
                map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
                map.put("barcode", mBarcode);
                RequestParams params = HttpUtil.getMapToRequestParams(map);
                String url = PreferenceUtils.getPrefString(mContext, "address", "");
                RestClient.post(url, params,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Logger.json(response.toString());
                                Util.hideInput(mContext, et_barcode);
                                if (!isDestroyed()){
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.cancel();
                                    }
                                }

                                int error_code = response.optInt("error_code");
                                if (error_code == -2) {
                                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                                    return;
                                } else if (error_code == 0) {
                                    // In full-scan mode the conversion result is ignored and the
                                    // line is completed at once.
                                    if (pickingScan){
                                        speak(sound_type);
                                        mGoods.setGoods_downcount(mGoods.getGoods_count());// 加上
                                        mGoodsList.set(mSelectPosition, mGoods);
                                        saveGoods();
                                        getNext();// 获取下一个
                                        return;
                                    }
                                    // The step is 1 when the item is a base unit ("1"). Otherwise,
                                    // including a null flag, the server's error_info is parsed as
                                    // the step.
                                    convertCode = response.optString("error_info");
                                    double convert = 1;
                                    if(null != mGoods.getIsbaseunit() && mGoods.getIsbaseunit().equals("1")){
                                        convert = 1;
                                    }else {
                                        convert = Double.parseDouble(convertCode);
                                    }
                                    // Remainder after this scan. Example: need 12 with 6 picked:
                                    // step 6 leaves 0 and completes the line; step 4 leaves 2 and
                                    // sets picked to 10; step 8 leaves -2 and is rejected.
                                    double goods_count = mGoods.getGoods_count() - mGoods.getGoods_downcount() - convert;
                                    if (goods_count == 0) {
                                        speak(sound_type);
                                        mGoods.setGoods_downcount(mGoods.getGoods_count());// 加上
                                        saveGoods();
                                        mGoodsList.set(mSelectPosition, mGoods);
                                        getNext();// 获取下一个
                                    } else if (goods_count < 0) {
                                        speak(2);
                                        CustomToast.showToast(mContext, "配货数量大于货品数量");
                                        return;
                                    } else {
                                        speak(sound_type);
                                        double downcount = mGoods.getGoods_downcount() + convert;
                                        mGoods.setGoods_downcount(downcount);// 加上
                                        tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - downcount)));
                                        et_goods_downnum.setText(Util.removeZero(String.valueOf(downcount)));
                                        saveGoods();
                                        mGoodsList.set(mSelectPosition,
                                                mGoods);// 保存修改过的货位信息
                                    }
                                } else {
                                    // Other error codes only show the server message and play no
                                    // sound.
                                    String error_info = response
                                            .optString("error_info");
                                    CustomToast.showToast(mContext, error_info);
                                }
                            }

                            @Override
                            public void onFailure(
                                    int statusCode, Header[] headers,
                                    String responseString,
                                    Throwable throwable) {
                                super.onFailure(statusCode, headers,
                                        responseString, throwable);
                                speak(2);
                                if (!isDestroyed()){
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.cancel();
                                    }
                                }

                            }

                            @Override
                            public void onFailure(
                                    int statusCode, Header[] headers,
                                    Throwable throwable,
                                    JSONObject errorResponse) {
                                super.onFailure(statusCode, headers,
                                        throwable, errorResponse);
                                speak(2);
                                if (!isDestroyed()) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.cancel();
                                    }
                                }
                            }

                        });
            } else {
                // The message depends on whether the barcode is the main barcode of some other
                // line in this order (exact match) or of none.
                speak(2);
                if (mBarcodes.contains(mBarcode)){
                    CustomToast.showToast(mContext,R.string.no_match_goods);
                }else {
                    CustomToast.showToast(mContext, R.string.no_match);
                }

            }
            // Runs right after the request is posted, without waiting for the response, so the
            // field is empty and focused for the next scan. It also runs after a mismatch.
            clear();
        }
    }

    /*
     * 获取下一个货位
     */
    private void getNext() {
        int i = 0;//记录需要拣的商品数
        for (PickingGoods pickingGoods : mGoodsList) {
            if (pickingGoods.getGoods_count() > pickingGoods.getGoods_downcount()) {
                i++;
            }
        }
        if (i <= 1) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            top_btn_right.setVisibility(View.GONE);
        }

        // Going past the end searches from index 0 for the first unfinished line. If there is
        // none, the index ends equal to the list size, which means the order is complete.
        mSelectPosition++;
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            for (int i1 = 0; i1 < mGoodsList.size(); i1++) {
                mGoods = mGoodsList.get(i1);
                if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
                    mSelectPosition = i1;
                    mSelectPosition = mSelectPosition + 1;
                    continue;
                }
                mSelectPosition = i1;
                break;
            }
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "该配货单已完成");
                // Here mGoods is the last list entry, left by the loop. It is marked complete and
                // the screen shows 0 needed, with pick-all disabled.
                mGoods.setGoods_downcount(mGoods.getGoods_count());// 加上
                saveGoods();
                tv_goods_needs_num.setText("0");
                tv_tocount.setClickable(false);
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
                // Message 1, handled a second later, deletes the local rows and goes back to
                // PickingActivity.
                mHandler.sendEmptyMessageDelayed(1,1000);
                return;
            }
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView();
        } else {
            mGoods = mGoodsList.get(mSelectPosition);
            // A finished line is skipped by recursing. Recursion ends at the list end, where the
            // wrap-around search takes over.
            if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
                getNext();
            } else {
                initGoodsView();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 returns a scanned barcode, which goes straight to verify. The empty check
        // and sound_type update in the listeners are skipped, so sound_type keeps its last value.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    // 显示当前货品信息
    private void initGoodsView() {
        setPositionName(mGoods.getPosition_name());
        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero((mGoods.getGoods_count() - mGoods.getGoods_downcount())+""));
        et_goods_downnum.setText(Util.removeZero(mGoods.getGoods_downcount()+""));
        tv_goods_positionremark.setText(mGoods.getPositionremark());
        tv_goods_code.setText(mGoods.getGoodsno());
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        picurl = mGoods.getPicurl();
        if (PreferenceUtils.getPrefBoolean(mContext,"goods_flag",false)&&!TextUtils.isEmpty(mGoods.getGoods_flag())){
            tv_goods_flag.setVisibility(View.VISIBLE);
            tv_goods_flag.setText("货品标记："+mGoods.getGoods_flag());
        }else {
            tv_goods_flag.setVisibility(View.GONE);
        }
        // Glide refuses loads for a destroyed activity; the image is not loaded while the screen
        // is closing.
        if (!isFinishing()){
            Glide.with(this).load(picurl).error(R.drawable.icon_default_image).placeholder(R.drawable.icon_default_image).into(iv_goods_img);
        }
        // Same manual-count rule as the picked-count click in initView.
        tv_tocount.setVisibility((!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount))?View.VISIBLE:View.GONE);
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        // The next-item button is shown only when the order has more than one line.
        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }
        tv_title.setText("配货汇总");
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title back button sends a synthetic key-down with repeat count 0, so it
                // takes the same path as the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After completion the same button just closes the screen.
                if (isFinshed){
                    finish();
                }else {
                    getNext();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled. Before completion it asks for confirmation; the
        // key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isFinshed) {
                startActivity(new Intent(mContext, PickingActivity.class));
                finish();
            } else {
                showExitDialog();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Leaving after confirmation keeps this order's local rows, so picked counts already saved
     * through saveGoods remain stored; only handler case 1 deletes them.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在配货中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, PickingActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shared by the count dialog's buttons and reset each time the dialog opens.
     */
    private int count;
    private List<PickingGoods> sqliteGoods;
    private ImageView iv_goods_img;
    /**
     * Set only by handler message 1, once every line is picked.
     */
    private boolean isFinshed;
    /**
     * Runs on the main thread. Message 1 marks the order finished, removes its local rows and
     * opens PickingActivity with the flag and the order number. It is also passed to LoginOutUtil
     * on logout.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    isFinshed = true;
                    DataSupport.deleteAll(PickingGoods.class, "picking_no = ? ", picing_no);
                    Intent intent = new Intent(mContext, PickingActivity.class);
                    intent.putExtra("isFinshed", isFinshed);
                    intent.putExtra("order_no",picing_no);
                    startActivity(intent);
                    finish();
                    break;
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending completion message so it cannot start PickingActivity after this
        // screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}

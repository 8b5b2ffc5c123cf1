/*
 * Drives a one-item-at-a-time put-away: a scanned goods barcode is looked up on the server for the
 * current warehouse, then a scanned shelf position is checked on the server and a stock-in record
 * is submitted for that item and quantity. The shared field mGoods decides the path of each
 * barcode scan: while it is null, the scan runs getGoodsInfo; once it is set, the scan runs
 * verify, which confirms the barcode and raises the quantity. The put_on_scan preference, read in
 * onCreate, switches quantity entry from plus one per scan to a "barcode+count" scan or the count
 * dialog. After a successful submission, reset clears mGoods so the next scan starts a new lookup.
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 便捷上架
 *
 */
public class FastUpShelvesActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    private LinearLayout ll_goods_layout;

    private TextView tv_check_pic;
    /**
     * Item currently being put away; null means no item is loaded, so both barcode entry paths
     * call getGoodsInfo instead of verify. getGoodsInfo and getNext set it and reset clears it.
     */
    private GoodsWarehouse mGoods;
    /**
     * getGoodsInfo appends every warehouse entry that matches; getNext walks this list by
     * mSelectPosition.
     */
    private List<GoodsWarehouse> mGoodsList = new ArrayList<GoodsWarehouse>();

    /**
     * Picture data copied from mGoods by initGoodsView; getGoodspic uses picurl when present and
     * otherwise requests the picture by picname.
     */
    private String picurl;
    private String picname;
    private String goods_name;

    private ScanEditText et_barcode;

    private TextView
            tv_goods_barcode;
    private TextView
            tv_goods_spec;
    private TextView
            tv_goods_name;
    private TextView
            tv_goods_unit;

    private TextView
            tv_goods_needs_num;



    /**
     * Its text is read back as a number by getEt_count and showDialog, so it must stay empty or
     * hold plain numeric text.
     */
    private TextView et_goods_downnum;     //商品数量

    private TextView tv_carryed;
    private TextView tv_goods_carry;       //商品携带
    private ImageView iv_camera;
    private TextView top_btn_right;   //顶部按钮
    private LinearLayout ll_hw;
    private ScrollView sl_content;

    private String mBarcode;
    private ScanEditText et_hw;

    /**
     * Index into mGoodsList used only by getNext.
     */
    private int mSelectPosition = 0;

    private String mLastBarCode = "";//上一条条码
    /**
     * Raw text of the last scanned shelf position; it is sent as PostionName when the position is
     * checked and as the row's position when stock-in is submitted.
     */
    private String hwBarcode;
    private String hwLstBarcode;
    /**
     * Passed to speak(); the scan handlers set 0 or 1, and error paths call speak(2) directly.
     */
    private int sound_type;        //声音

    /**
     * Working quantity shared by the plus and minus buttons of the count dialog; showDialog seeds
     * it from the displayed quantity.
     */
    private int count;

    /**
     * When true, quantity comes from the part after '+' in a scanned barcode or from the count
     * dialog, not from adding one per scan.
     */
    private boolean putOn_scan;
    /**
     * Part after '+' in a scanned barcode when putOn_scan is on; verify and getGoodsInfo reset it
     * to null before splitting.
     */
    private String scanCount;

    /**
     * Passed to LoginOutUtil.logout with codes 100 or 200; handleMessage reads msg.what but takes
     * no action on it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the picking layout, so initView hides the picking-only views.
        setContentView(R.layout.activity_picking_operation);
        mContext = this;
        initView();
        initTitle();
        // The goods panel stays hidden until getGoodsInfo finds a matching item.
        sl_content.setVisibility(View.GONE);
        putOn_scan = PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
    }

    /**
     * Binds views and wires the scan, camera, copy and picture listeners; it must run before
     * initTitle and before the visibility calls in onCreate, which use the views bound here.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
        tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit);
        tv_goods_needs_num = (TextView) findViewById(R.id.tv_goods_needs_num);
        et_goods_downnum = (TextView) findViewById(R.id.et_goods_downnum);
        ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
        ll_goods_layout.setVisibility(View.GONE);
        findViewById(R.id.ll_waitting_pick).setVisibility(View.GONE);
        tv_goods_carry = (TextView) findViewById(R.id.tv_goods_carry);
        tv_carryed = (TextView) findViewById(R.id.tv_carryed);
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
        findViewById(R.id.tv_stockout).setVisibility(View.GONE);
        ll_hw = (LinearLayout) findViewById(R.id.ll_hw);
        findViewById(R.id.tv_next_position).setVisibility(View.VISIBLE);
        et_hw = (ScanEditText) findViewById(R.id.et_hw);
        // This follows the VISIBLE call on the same view, so the view ends up hidden.
        findViewById(R.id.tv_next_position).setVisibility(View.GONE);
        sl_content = (ScrollView) findViewById(R.id.sl_content);

        // Tapping the quantity opens the count dialog.
        et_goods_downnum.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog();

            }
        });

        tv_goods_carry.setTextColor(getResources().getColor(R.color.Green));
        tv_goods_carry.setVisibility(View.GONE);
        tv_carryed.setText("数量：");


        //扫描条码回调
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                // The raw text goes through two Util helpers; if the result is empty, the field is
                // cleared, the error sound plays and the scan stops.
                mBarcode = Util.getFiltrationBarcode(barcode);
                mBarcode = Util.barcodeIntercept(mBarcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // mLastBarCode holds the previous barcode, so each scan is compared with the one
                // before it. sound_type 0 means same or first, 1 means different.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }
                // mBarcode is non-empty here because of the return above; mGoods alone picks
                // between a new lookup and confirming the loaded item.
                if (!TextUtils.isEmpty(mBarcode)) {
                    if (mGoods == null) {
                        getGoodsInfo();
                    } else {
                        verify();
                    }
                }
                return false;
            }
        });
        //点击摄像头按钮，按输入框中的条码处理
        iv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the scan listener, this path applies only barcodeIntercept and skips
                // getFiltrationBarcode; the sound choice and the lookup-or-verify choice are the
                // same.
                String barcode = et_barcode.getText().toString();
                mBarcode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    if (mGoods == null) {
                        getGoodsInfo();
                    } else {
                        verify();
                    }
                }

            }
        });


        //扫描货位回调
        et_hw.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // The position text is used unfiltered, and only a non-empty value triggers the
                // server check.
                hwBarcode = et_hw.getText().toString();
                // Uses the same previous-scan comparison rule as the barcode field to choose the
                // sound.
                if (TextUtils.isEmpty(hwLstBarcode)) {
                    hwLstBarcode = hwBarcode;
                    sound_type = 0;
                } else {
                    if (hwLstBarcode.equals(hwBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        hwLstBarcode = hwBarcode;
                    }
                }
                if (!TextUtils.isEmpty(hwBarcode)) {
                    getGoodsPosition();

                }
                return false;
            }
        });

        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the shown barcode through the application context's clipboard service.
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        tv_check_pic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });


    }

    /**
     * 商品图片
     */
    protected void showPicDialog(String picUrl) {
        // Delegates to the base dialog with the current goods name and mode 1; getGoodspic uses
        // mode 2 when it already has a URL.
        super.showPicDialog(picUrl, goods_name,1);
    }

    /**
     * If the item carries a picture URL, shows it at once; otherwise queries the picture service
     * by picname and, on error_code 0, shows the URL returned in error_info. isDestroyed needs API
     * 17, which is why the method carries the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if(!TextUtils.isEmpty(picurl)){
            showPicDialog(picurl,goods_name,2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // picflag is 2 for one fixed login name stored under "name" and 1 for every other user.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user01")) {
            map.put("picflag", 2 + "");
        } else {
            map.put("picflag", 1 + "");
        }

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // Every request in this class posts to the server address stored in the "address"
        // preference.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The progress dialog is cancelled only while the activity is alive, to avoid
                // touching a dead window.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error = response.optInt("error_code");
                // error_code -2 hands off to logout; 0 is success; any other code shows error_info
                // as the message.
                if (error == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error == 0) {
                    String picUrl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picUrl);

                } else {
                    speak(2);
                    String msg = response
                            .optString("error_info");
                    CustomToast.showToast(mContext, msg);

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
     * 显示插入数量的dialog
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showDialog() {
        // Builds the count dialog each time it is called. The dialog is shown first because
        // getWindow() content set afterwards replaces the default AlertDialog layout. Clearing
        // FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside an
        // AlertDialog.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        if(!isDestroyed()) {

            dlg.show();
            Window window = dlg.getWindow();
            window.setContentView(R.layout.dialog_count);

            dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
            TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
            TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
            String txt = et_goods_downnum.getText().toString().trim();
            final ScanEditText et_count = (ScanEditText) window.findViewById(R.id.et_count);
            // In scan mode the field starts empty with text input and focus so that a scanner can
            // type the count; otherwise it is prefilled with the current quantity.
            if (putOn_scan) {
                et_count.setInputType(InputType.TYPE_CLASS_TEXT);
                et_count.setText("");
                et_count.requestFocus();
            } else {
                et_count.setText(txt);
            }
            et_count.setSelection(et_count.length());

            // Seeds count from the displayed quantity, truncating decimals, so "2.5" becomes 2 and
            // an empty or "0" display becomes 0.
            if (TextUtils.isEmpty(txt) || "0".equals(txt)) {
                count = 0;
            } else {
                count = (int) Double.parseDouble(txt);
            }
            tv_add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Re-reads the field first, so a manual edit is kept: typing 7 and tapping
                    // plus gives 8.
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
                    // Minus stops at zero, so a field at 0 stays 0.
                    if (count < 1) {
                        return;
                    }
                    count--;
                    et_count.setText(count + "");
                    et_count.setSelection(et_count.length());
                }
            });

            et_count.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String editStr = et_count.getText().toString();
                    if (TextUtils.isEmpty(editStr)) {
                        CustomToast.showToast(mContext,
                                "请输入数量");
                        return false;
                    } else {
                        // The digits-only pattern rejects "2.5" or "-1" even though save could
                        // parse them; an empty field never reaches this check because it is
                        // handled above.
                        if (!Pattern.compile("[0-9]*").matcher(editStr).matches()) {
                            CustomToast.showToast(mContext,
                                    "数字条码格式不对");
                            et_count.setText("");
                            speak(2);
                            et_count.requestFocus();
                        } else {
                            if (!save(et_count)) {
                                return false;
                            }
                            Util.hideInput(mContext, et_count);
                            dlg.cancel();
                        }
                    }
                    return false;
                }
            });

            // 点击确定，让dialog消失
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The OK button requires the text to be non-empty and numeric by
                    // Util.isNumeric, then also digits only, before saving.
                    if (TextUtils.isEmpty(et_count.getText().toString()) || !Util.isNumeric(et_count.getText().toString())) {
                        CustomToast.showToast(mContext,
                                "请输入数量");
                    } else {
                        if (!Pattern.compile("[0-9]*").matcher(et_count.getText().toString()).matches()) {
                            CustomToast.showToast(mContext,
                                    "数字条码格式不对");
                            et_count.setText("");
                            speak(2);
                        } else {
                            if (!save(et_count)) {
                                return;
                            }
                            Util.hideInput(mContext, et_count);
                            dlg.cancel();
                        }
                    }

                }
            });

            // 点击x按钮，让dialog消失
            Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Util.hideInput(mContext, et_count);
                    dlg.cancel();

                }
            });
        }
    }

    /**
     * Parses the field, shows the quantity, stores it in mGoods as downCount (for example "5" is
     * stored as "5.0"), moves focus to the position field and reveals it. An empty field only
     * shows a toast and still returns true. mGoods must be non-null here.
     */
    private boolean save(EditText editText) {
        String countTotal = editText.getText().toString().trim();
        if (TextUtils.isEmpty(countTotal)) {
            CustomToast.showToast(mContext, "请输入数量");
            return true;
        }
        double total = Double.parseDouble(countTotal);
        //返回显示完成数量
        et_goods_downnum.setText(Util.removeZero(total + ""));

        //数量放到要提交的goods 对象中
        mGoods.setDownCount(total + "");

        et_hw.requestFocus();
        if (!ll_hw.isShown()) {
            ll_hw.setVisibility(View.VISIBLE);
        }
        return true;

    }

    /**
     * 校验条码，对应数量+1
     */
    private void verify() {
        // Called when an item is already loaded. It matches the scan against the item's main
        // barcode, ignoring case, or against its comma-separated auxiliary barcodes, which must
        // match exactly. A match sets the quantity and re-renders; a miss plays the error sound.
        // The barcode field is cleared and refocused either way.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        scanCount = null;
        if (TextUtils.isEmpty(mBarcode)) {
            return;
        }
        // A null auxiliary list becomes "", which splits into a single empty entry that a
        // non-empty scan cannot equal.
        if (mGoods.getFzbarcode() == null) {
            mGoods.setFzbarcode("");
        }
        List<String> fz_list = Arrays.asList(mGoods.getFzbarcode().split(","));

        // With putOn_scan on, "6901234+12" gives mBarcode "6901234" and scanCount "12"; "A+" gives
        // an empty scanCount (limit -1 keeps the trailing empty part), which falls through to the
        // dialog.
        if (putOn_scan && mBarcode.contains("+")) {
            scanCount = mBarcode.split("\\+", -1)[1];
            mBarcode = mBarcode.split("\\+", -1)[0];
        }

        if (mBarcode.equalsIgnoreCase(mGoods.getBarcode()) || fz_list.contains(mBarcode)) {
            speak(sound_type);     //提示音
            // Displayed quantity plus one, used only when putOn_scan is off: a display of 4 stores
            // "5.0".
            double count = getEt_count() + 1;
            if (!ll_hw.isShown()) {
                ll_hw.setVisibility(View.VISIBLE);
            }

            //开启扫描录入数量时，条码未带数量则弹出录入数量对话框
            if (putOn_scan) {
                if (!TextUtils.isEmpty(scanCount) && Util.isNumeric(scanCount)) {
                    mGoods.setDownCount(scanCount);
                    et_goods_downnum.setText(Util.removeZero(scanCount));
                    et_hw.requestFocus();
                } else {
                    showDialog();
                }
            }else{
                mGoods.setDownCount(count + "");
                et_goods_downnum.setText(Util.removeZero(count+""));
            }
            // Re-rendering from mGoods also refreshes the quantity view from the stored downCount.
            initGoodsView();
        } else {
            speak(2);
            CustomToast.showToast(mContext, "商品信息不符");
        }
        clear();
    }


    /**
     * 获取下一条商品
     */
    private void getNext() {
        // Moves to the next item whose goods_count is positive, recursing over items with zero
        // count. Past the end, it searches again from index 0. With counts [0,3,0] at position 1,
        // the step goes to 2 (zero), recurses to 3 (past the end), then the search skips index 0
        // and stops at 1. If every count is zero, the position ends at the list size and the
        // activity finishes.
        mSelectPosition += 1;
        ll_hw.setVisibility(View.GONE);
        et_hw.setHint("扫描实际货位");
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                if (mGoods.getGoods_count() <= 0) {
                    mSelectPosition = i;
                    mSelectPosition += 1;
                } else {
                    mSelectPosition = i;
                    break;
                }
            }
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "该货位货品已全部上架");
                finish();
                return;
            }
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView();
        } else {
            mGoods = mGoodsList.get(mSelectPosition);
            if (mGoods.getGoods_count() <= 0) {
                getNext();
            } else {
                et_barcode.requestFocus();
                initGoodsView();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 returns a "barcode" extra, which is placed in the field and passed straight
        // to verify without filtering, reusing the last sound_type.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * Empties the barcode field and returns focus to it for the next scan.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 初始化商品信息
     */
    private void initGoodsView() {
        // Copies every display field from mGoods. The position hint changes only when
        // position_name is non-empty, so an earlier hint can remain. The picture link shows when
        // either picname or picurl is present.
        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero("" + mGoods.getGoods_count()));

        et_goods_downnum.setText(Util.removeZero(mGoods.getDownCount()));


        if (!TextUtils.isEmpty(mGoods.getPosition_name())) {
            et_hw.setHint("拣货货位：" + mGoods.getPosition_name());
        }
        picurl = mGoods.getPicurl();
        picname=mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        if (TextUtils.isEmpty(picname) && TextUtils.isEmpty(picurl)) {
            tv_check_pic.setVisibility(View.GONE);
        } else {
            tv_check_pic.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Sets the title; the right button is hidden, but its listener would reveal and focus the
     * position field.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right=(TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.GONE);
        top_btn_right.setText("选择货位");
        tv_title.setText("便捷上架");
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a back-key down event with repeat count 0, so onKeyDown finishes the
                // activity.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ll_hw.isShown()) {
                    ll_hw.setVisibility(View.VISIBLE);
                }
                et_hw.requestFocus();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back finishes; key-repeat events go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches the two view ids this activity listens for: one advances to the next item and the
     * other asks to confirm completion.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sort:
                getNext();
                break;
            case R.id.tv_finish_replenishment:
               showNoticeDialog();
                break;

            default:
                break;
        }
    }

    /**
     * 上架完成提醒
     */
    private void showNoticeDialog() {
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Confirming finishes the activity; cancelling only closes the dialog.
        builder.setTitle("上架提醒");
        builder.setMessage("确认上架完成？");

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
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
     * Clears the field, splits off a "+count" suffix, then queries the goods list by barcode for
     * the warehouse id stored in preferences (0 if unset, sent as "0"). On error_code 0, it parses
     * "warehouselist" into GoodsWarehouse objects with fastjson. Every entry whose warehouseid
     * equals that id is appended to mGoodsList, and the last such entry becomes mGoods. If no
     * entry matches, mGoods stays null and nothing is shown or played.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        et_barcode.setText("");
        scanCount = null;
        if (putOn_scan && mBarcode.contains("+")) {
            scanCount = mBarcode.split("\\+", -1)[1];
            mBarcode = mBarcode.split("\\+", -1)[0];
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.list");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", mBarcode);
        map.put("ID", "0");

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        Util.hideInput(mContext, et_barcode);
                        int error = response.optInt("error_code");
                        if (error == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error == 0) {
                            String msg = response
                                    .optString("warehouselist");
                            if (!TextUtils.isEmpty(msg)) {
                                List<GoodsWarehouse> list = JSON.parseArray(msg, GoodsWarehouse.class);
                                if (list != null && list.size() > 0) {
                                    //过滤查询出来的仓位信息取当前仓位信息
                                    String curwarehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
                                    for (GoodsWarehouse wh : list) {
                                        // The comparison is on strings, so a stored id of 12
                                        // matches "12" but not "012".
                                        if (wh.getWarehouseid().equals(curwarehouseid)) {
                                            mGoods = wh;
                                            mGoodsList.add(mGoods);
                                        }
                                    }

                                    if (mGoods != null) {
                                        speak(sound_type);
                                        sl_content.setVisibility(View.VISIBLE);
                                        if (!ll_hw.isShown()) {
                                            ll_hw.setVisibility(View.VISIBLE);
                                        }
                                        initGoodsView();

                                        // Same quantity rule as verify; with putOn_scan off, the
                                        // item keeps whatever downCount came from the server.
                                        if (putOn_scan) {
                                            if (!TextUtils.isEmpty(scanCount) && Util.isNumeric(scanCount)) {
                                                mGoods.setDownCount(scanCount);
                                                et_goods_downnum.setText(Util.removeZero(scanCount));
                                                et_hw.requestFocus();
                                            } else {
                                                showDialog();
                                            }
                                        }

                                    }
                                }
                            }
                        } else {
                            // On any other code, the barcode field is cleared and error_info is
                            // shown.
                            clear();
                            speak(2);
                            String msg = response
                                    .optString("error_info");
                            CustomToast.showToast(mContext, msg);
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
                        clear();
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
                        clear();
                        speak(2);
                    }
                });

    }

    /**
     * Empties the position field and refocuses it, so the operator can rescan while the item and
     * quantity stay loaded.
     */
    private void clearPosition() {
        et_hw.setText("");
        et_hw.requestFocus();

    }

    /**
     * 查询货位，货位存在则提交入库
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        // Checks the scanned position in the current warehouse. Only error_code 0 with a non-empty
        // goods_list leads to submission; code 0 with an empty goods_list does nothing and leaves
        // the field as it is. Errors and failures clear the position field.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(
                mContext, R.string.dialog_loading,
                true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.list");
        map.put("PostionName", hwBarcode);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_hw);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error = response.optInt("error_code");
                if (error == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error == 0) {
                    // A second cancel is harmless because of the isShowing check; unlike the check
                    // above, it runs even if the activity is destroyed.
                    if (dialog != null && dialog.isShowing())
                        dialog.cancel();
                    String msg = response
                            .optString("goods_list");
                    if (!TextUtils.isEmpty(msg)) {
                        stockInOver();
                    }
                } else {
                    speak(2);
                    clearPosition();
                    String msg = response
                            .optString("error_info");
                    CustomToast.showToast(mContext, msg);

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
                clearPosition();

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
                clearPosition();
            }
        });
    }

    /**
     * 提交入库单
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void stockInOver() {
        // Without a loaded item there is nothing to submit, so focus returns to the barcode field.
        if (mGoods == null) {
            et_barcode.requestFocus();
            et_barcode.setText("");
            return;
        }

        // mPD_dialog is inherited, not declared in this class; the callbacks below cancel it the
        // same way as the local dialogs.
        mPD_dialog = DialogUtil.showProgressDialog(
                mContext, "保存中...",
                true);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.stockin.create");

        // Builds a single-row list; fastjson derives the JSON keys of each row from the stockgoods
        // getters.
        List<stockgoods> list_go = new ArrayList<stockgoods>();
        stockgoods goods_new = new stockgoods();
        goods_new.setGoodsName(mGoods.getGoods_name());
        goods_new.setGoods_id(mGoods.getGoods_id());
        goods_new.setSpec_id(mGoods.getSpec_id());
        // An empty downCount submits 0; "5.0" submits 5.0f.
        goods_new.setSell_count(
                TextUtils.isEmpty(mGoods.getDownCount()) ? 0 : Float.parseFloat(mGoods.getDownCount()));
        goods_new.setRemark("");
        goods_new.setPostion(hwBarcode);
        list_go.add(goods_new);

        String result = JSONArray.toJSONString(list_go);


        // Hand-builds the content JSON: warehouse_id, operator_pers from the "loginname"
        // preference, operationtype "0", a fixed cause text, keytype "2" as quoted strings, then
        // order_infos as the raw serialized array. Example:
        // {"warehouse_id":"12",...,"order_infos":[{...}]}.
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"warehouse_id\"");
        sb.append(":");
        sb.append("\"");
        sb.append(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        sb.append("\",");

        sb.append("\"operator_pers\"");
        sb.append(":");
        sb.append("\"");
        sb.append(PreferenceUtils.getPrefString(mContext, "loginname", ""));
        sb.append("\",");
        sb.append("\"operationtype\"");
        sb.append(":");
        sb.append("\"");
        sb.append(0 + "");
        sb.append("\",");
        sb.append("\"thecause\"");
        sb.append(":");
        sb.append("\"");
        sb.append("其他入库");
        sb.append("\",");
        sb.append("\"keytype\"");
        sb.append(":");
        sb.append("\"");
        sb.append("2");
        sb.append("\",");
        sb.append("\"order_infos\"");
        sb.append(":");
        sb.append(result);

        sb.append("}");

        Logger.d(sb.toString());

        // The JSON travels as the "content" parameter together with the basic request map.
        map.put("content", sb.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                // Success resets the screen for the next item; any other code keeps the item and
                // clears only the position, so a rescan submits again.
                int error = response.optInt("error_code");
                if (error == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error == 0) {
                    speak(0);
                    CustomToast.showToast(mContext, "便捷上架成功");
                    reset();
                } else {
                    String msg = response
                            .optString("error_info");
                    speak(2);
                    CustomToast.showToast(mContext, msg);
                    clearPosition();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
                clearPosition();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
                clearPosition();
            }
        });
    }

    /**
     * Empty display counts as 0; otherwise the displayed text is parsed, so the display must hold
     * a plain number.
     */
    private double getEt_count() {
        if (TextUtils.isEmpty(et_goods_downnum.getText().toString())) {
            return 0;
        }
        return Double.valueOf(et_goods_downnum.getText().toString());
    }

    /**
     * Returns to the start state, with mGoods null so that the next barcode scan triggers a
     * lookup. mLastBarCode and hwLstBarcode are kept, so the same-or-different sound comparison
     * carries across items.
     */
    private void reset() {

        et_barcode.requestFocus();
        et_barcode.setText("");
        ll_hw.setVisibility(View.GONE);
        et_hw.setText("");
        hwBarcode = null;
        sl_content.setVisibility(View.GONE);
        mGoods = null;
        mBarcode = null;

        et_hw.setHint("扫描实际货位");
    }

    /**
     * One row of the stock-in payload built in stockInOver; fastjson serializes it through its
     * getters, so renaming a getter changes the key sent to the server.
     */
    class stockgoods {
        private String GoodsName;
        private String goods_id;
        private String spec_id;
        private float sell_count;
        private String remark;
        private String postion;

        public float getSell_count() {
            return sell_count;
        }

        public String getRemark() {
            return remark;
        }

        public void setGoodsName(String goodsName) {
            GoodsName = goodsName;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public void setSpec_id(String spec_id) {
            this.spec_id = spec_id;
        }

        public void setSell_count(float sell_count) {
            this.sell_count = sell_count;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getGoodsName() {
            return GoodsName;
        }

        public String getGoods_id() {
            return goods_id;
        }

        public String getSpec_id() {
            return spec_id;
        }

        public stockgoods() {

        }

        public String getPostion() {
            return postion;
        }

        public void setPostion(String postion) {
            this.postion = postion;
        }
    }

}

/*
 * Runs the put-away screen. A list of goods is walked one entry at a time: the operator scans an
 * item barcode, sets how many to shelve, scans (or is given) a bin, and the entry is posted to the
 * server. verify() matches the scan against the current entry or any list entry and sets the
 * quantity, and showDialog()/save() let it be edited. upGoods() posts it; when nothing remains,
 * ReleaseHW() frees the holding position before getNext() or a blank view follows. mGoods,
 * mSelectPosition and mGoodsList are shared by all steps, and four preferences read in onCreate
 * choose ordered or free mode, "+count" scans, the bin hint lookup and auto-filled bins.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.ReturnGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DataHolder;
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

public class PutOnGoodsShelvesActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private TextView tv_goods_position;
    private TextView tv_goods_barcode;
    private TextView tv_goods_spec;
    private TextView tv_goods_name;
    private TextView tv_goods_unit;
    private TextView tv_goods_needs_num;
    private TextView et_goods_downnum;
    private LinearLayout ll_goods_layout;
    private TextView tv_goods_carry;
    private TextView tv_carryed;
    private TextView tv_tocount;
    private TextView tv_check_pic;
    private LinearLayout ll_hw;
    private ScanEditText et_hw;
    private ScrollView sl_content;
    private Button btn_confirm;
    private PopupWindow mPopupWindow;
    private TextView top_btn_right;
    private ReturnGoods mGoods;
    /**
     * Entries are changed in place: after each accepted upload an entry's goods_count drops by the
     * shelved amount, so the list always holds what is still left to shelve.
     */
    private List<ReturnGoods> mGoodsList = new ArrayList<>();
    /**
     * Index of mGoods in mGoodsList. verify() moves it to whichever entry matched a scan, and
     * getNext() advances it, briefly pushing it past the end or to -1 while it searches.
     */
    private int mSelectPosition = 0;
    private String mBarcode;
    /**
     * Quantity taken from the text after "+" in a scan when put_on_scan is on. verify() resets it
     * to null before each scan, and it is "" when the "+" has nothing after it.
     */
    private String scanCount;
    /**
     * With sound_type, this tracks repeated scans: scanning A, A, B gives sound_type 0, 0, 1, and
     * the value is later passed to speak() for the accepted item.
     */
    private String mLastBarCode = "";
    private int sound_type;
    /**
     * Set only when still empty, so each later bin scan is compared with the first bin scanned on
     * this screen, not with the one just before it.
     */
    private String hwLstBarcode;
    private String hwBarcode;
    /**
     * Main-thread handler that is only handed to LoginOutUtil.logout (with 100 or 200) when the
     * server answers error_code -2.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
        }
    };
    /**
     * Copied from mGoods in initGoodsView so that getGoodspic() can run after mGoods has been
     * replaced.
     */
    private String picurl, picname, goods_name;
    /**
     * Read once in onCreate from put_on_setting, put_on_scan, show_pick_hw and pickup_position.
     * They are not re-read, so a settings change takes effect only when the screen is opened
     * again.
     */
    private boolean putOn_setting, putOn_scan, pick_hw, pick_position;
    /**
     * Set at the start of upGoods() and cleared on every exit path and response, so a second bin
     * scan or confirm tap while a post is in flight is refused with a toast.
     */
    private boolean isUping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_operation);
        mContext = this;

        // The list comes either as a parcelable extra or through the DataHolder singleton under
        // the same key. The "checkorder_no" key is checked on the extras bundle, so the caller is
        // expected to pass some extras.
        mSelectPosition = getIntent().getIntExtra("position", 0);
        if (getIntent().getExtras().containsKey("checkorder_no")) {
            mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        } else {
            mGoodsList = (List<ReturnGoods>) DataHolder.getInstance().getData("checkorder_no");
        }

        // A null or empty list cannot be walked, so the screen reports the error with a sound and
        // closes before anything else reads mGoods.
        if (mGoodsList == null || mGoodsList.size() == 0) {
            CustomToast.showToast(mContext, "页面数据传递错误！");
            speak(2);
            finish();
            return;
        }
        // A stale position (for example 5 for a 3-entry list) falls back to the first entry
        // instead of failing in get().
        if (mSelectPosition >= mGoodsList.size()) mSelectPosition = 0;
        mGoods = mGoodsList.get(mSelectPosition);
        initView();
        initTitle();

        putOn_setting = PreferenceUtils.getPrefBoolean(mContext, "put_on_setting", false);
        putOn_scan = PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
        pick_hw = PreferenceUtils.getPrefBoolean(mContext, "show_pick_hw", false);
        pick_position = PreferenceUtils.getPrefBoolean(mContext, "pickup_position", false);
        // In ordered mode the first entry is shown at once. In free mode the details panel stays
        // hidden until verify() accepts a scan.
        if (putOn_setting) {//上架顺序
            initGoodsView();
        } else {//按序号排列
            sl_content.setVisibility(View.GONE);
        }
        // With pickup_position on, the confirm button posts directly (onClick -> upGoods), and
        // upGoods then uses the entry's suggested position as the bin instead of a scanned one.
        if(pick_position) {
            btn_confirm.setVisibility(View.VISIBLE);
            btn_confirm.setText("确认");
        }

    }

    /**
     * Turns a null or empty position into an empty string, so the label reads as the prefix alone
     * instead of ending in "null".
     */
    private void setPositionName(String position) {
        if (TextUtils.isEmpty(position)) {
            position = "";
        }
        tv_goods_position.setText("建议货位：" + position);
    }

    /**
     * Binds the views and sets up the three input paths (barcode scan, camera icon, bin scan) that
     * feed verify() and upGoods().
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
        tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit);
        tv_goods_needs_num = (TextView) findViewById(R.id.tv_goods_needs_num);
        et_goods_downnum = (TextView) findViewById(R.id.et_goods_downnum);
        ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
        ll_goods_layout.setVisibility(View.GONE);
        tv_goods_carry = (TextView) findViewById(R.id.tv_goods_carry);
        tv_carryed = (TextView) findViewById(R.id.tv_carryed);
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        // Tapping this label copies the whole remaining count into the quantity through onClick's
        // tv_tocount case.
        tv_tocount.setText("可上数量》上架数量");
        tv_tocount.setOnClickListener(this);
        tv_tocount.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_stockout).setVisibility(View.GONE);
        ll_hw = (LinearLayout) findViewById(R.id.ll_hw);
        findViewById(R.id.tv_next_position).setVisibility(View.VISIBLE);
        et_hw = (ScanEditText) findViewById(R.id.et_hw);
        findViewById(R.id.tv_next_position).setVisibility(View.GONE);
        sl_content = (ScrollView) findViewById(R.id.sl_content);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        // The quantity is a read-only label; changing it goes through showDialog() and save(),
        // which enforce the upper bound.
        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        tv_goods_carry.setTextColor(getResources().getColor(R.color.Green));
        tv_goods_carry.setText("可上数量：");
        tv_carryed.setText("上架数量：");
        // Scanner path: the text is run through Util.getFiltrationBarcode and then
        // Util.barcodeIntercept (skipped when the stored "name" preference is one particular
        // account). An empty result clears the field and plays the error sound.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarcode = Util.getFiltrationBarcode(et_barcode.getText().toString());
                if ("tenant_alpha".equals(PreferenceUtils.getPrefString(mContext, "name",""))){
                    mBarcode = mBarcode;
                }else {
                    mBarcode = Util.barcodeIntercept(mBarcode);
                }
                if (TextUtils.isEmpty(mBarcode)){
                    et_barcode.setText("");
                    speak(2);
                    return false;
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
                // Always true here because of the check above, so every non-empty scan reaches
                // verify(). Returning false leaves the key handling to ScanEditText.
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
                return false;
            }
        });

        // Reprocesses the text already typed in the barcode field. Unlike the scan path it skips
        // getFiltrationBarcode and only applies barcodeIntercept.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode.getText().toString();
                if ("tenant_alpha".equals(PreferenceUtils.getPrefString(mContext, "name",""))){
                    mBarcode = barcode;
                }else {
                    mBarcode = Util.barcodeIntercept(barcode);
                }
                if (TextUtils.isEmpty(mBarcode)){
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
                    verify();
                }
            }
        });

        // Bin scan: any non-empty text is kept in hwBarcode and starts the upload. upGoods() sends
        // it as the temp_position field unless pickup_position replaces it with the suggested
        // position.
        et_hw.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                hwBarcode = et_hw.getText().toString();
                if (TextUtils.isEmpty(hwLstBarcode)) {
                    hwLstBarcode = hwBarcode;
                    sound_type = 0;
                } else {
                    if (hwLstBarcode.equals(hwBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                    }
                }
                if (!TextUtils.isEmpty(hwBarcode)) {
                    upGoods();
                }
                return false;
            }
        });

        // Tapping the shown barcode copies it to the system clipboard.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
    }

    /**
     * Working value for the +/- buttons of the open count dialog. It is a field so the anonymous
     * listeners can update it.
     */
    private int count;

    /**
     * Opens the quantity dialog. Its scan listener and OK button both go through save(), and the
     * dialog is closed only when save() accepts the value, so a value over the limit keeps it
     * open.
     */
    private void showDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(PutOnGoodsShelvesActivity.this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the EditText in this
        // custom AlertDialog content.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String countText = et_goods_downnum.getText().toString().trim();
        final ScanEditText et_count = (ScanEditText) window.findViewById(R.id.et_count);
        // In scan mode the field starts empty with focus and text input, so a scanned number
        // barcode lands in it. Otherwise it is prefilled with the current quantity.
        if (putOn_scan) {
            et_count.setInputType(InputType.TYPE_CLASS_TEXT);
            et_count.setText("");
            et_count.requestFocus();
        } else {
            et_count.setText(countText);
        }
        et_count.setSelection(et_count.length());
        // count is taken when the dialog opens, truncated toward zero, so "3.0" gives 3. +/- step
        // from a number typed into the field, else from this value.
        if (TextUtils.isEmpty(countText) || "0".equals(countText)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(countText);
        }
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // The count never goes below 0: at 0 the minus tap is ignored.
                if (count < 1) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        // A scan into the count field is accepted only if it is plain digits. "[0-9]*" rejects
        // values such as "2.5" or "-1" with a toast and clears the field for a rescan.
        et_count.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String countstring = et_count.getText().toString();
                if (!TextUtils.isEmpty(countstring) && Util.isNumeric(countstring)) {
                    Pattern pattern = Pattern.compile("[0-9]*");
                    if (!pattern.matcher(countstring).matches()) {
                        CustomToast.showToast(mContext, "数字条码格式不对");
                        et_count.setText("");
                        speak(2);
                        et_count.requestFocus();
                        return false;
                    }
                    if (!save(et_count)) return false;
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                } else {
                    CustomToast.showToast(mContext, "请先输入数量");
                }
                return false;
            }
        });
        // The emptiness check comes first because the "[0-9]*" pattern also matches an empty
        // string.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(et_count.getText().toString())) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                Pattern pattern = Pattern.compile("[0-9]*");
                if (!pattern.matcher(et_count.getText().toString()).matches()) {
                    CustomToast.showToast(mContext, "数字条码格式不对");
                    et_count.setText("");
                    speak(2);
                    return;
                }
                if (!save(et_count)) return;
                Util.hideInput(mContext, et_count);
                dlg.cancel();

            }
        });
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
     * Callers only pass digit-only text, so the parse does not meet a blank. The bound is the
     * entry's remaining goods_count: with 5 left, 5 is stored and 6 shows a toast and returns
     * false.
     */
    private boolean save(EditText et_count) {
        double countD = Double.parseDouble(et_count.getText().toString().trim());
        if (countD <= mGoods.getGoods_count()) {
            et_goods_downnum.setText(Util.removeZero(countD + ""));
            mGoods.setDown_count(countD);
            // After a valid quantity, focus moves to the bin field, and the bin row is either
            // filled with a hint from getGoodsInfo() or simply shown. It stays hidden when
            // pickup_position supplies the bin.
            et_hw.requestFocus();
            if (pick_hw) {
                getGoodsInfo();
            } else {
                if (!ll_hw.isShown() && !pick_position) {
                    ll_hw.setVisibility(View.VISIBLE);
                }
            }
        } else {
            CustomToast.showToast(mContext, "上货数量不能大于可上数量");
            return false;
        }
        return true;
    }

    /**
     * Checks a scanned barcode against the current entry first, then against every entry, and sets
     * the quantity to shelve. It always clears the barcode field and resets scanCount first, so
     * the next scan starts clean.
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        clear();
        scanCount = null;
        // Reached when mSelectPosition has run past the list, meaning there is nothing left to
        // match.
        if (mSelectPosition >= mGoodsList.size()) {
            CustomToast.showToast(mContext, "已全部上架完成");
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {
            // A null alternate-barcode string becomes "" so the split below always works. This
            // writes the empty string back into the entry.
            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }
            if (putOn_scan){
                // Example: "ABC+3" gives barcode "ABC" and scanCount "3". "ABC+" gives scanCount
                // "", because split drops trailing empty parts, and barcode "ABC" through the
                // limit -1 split.
                if (mBarcode.contains("+")) {
                    String[] split = mBarcode.split("\\+");
                    if (split.length>1){
                        scanCount = mBarcode.split("\\+")[1];
                    }else {
                        scanCount = "" ;
                    }
                    mBarcode = mBarcode.split("\\+", -1)[0];
                }
            }
            // fzbarcode holds comma-separated alternate barcodes. The main barcode is compared
            // without regard to case, while alternates must match exactly.
            List<String> fzbarcode = Arrays.asList(mGoods.getFzbarcode().split(","));
            // The scan is not for the current entry, so the list is searched from the start and
            // the first matching entry decides. A match with nothing left returns at once, even if
            // a later entry has the same barcode and stock.
            if (!mBarcode.equalsIgnoreCase(mGoods.getBarcode()) && !fzbarcode.contains(mBarcode)) {
                boolean contains = false;
                int postion = -1;
                for (int i = 0; i < mGoodsList.size(); i++) {
                    ReturnGoods goods = mGoodsList.get(i);
                    if (goods.getFzbarcode() == null) {
                        goods.setFzbarcode("");
                    }
                    List<String> fzbarcode_goods = Arrays.asList(goods.getFzbarcode().split(","));
                    if (mBarcode.equalsIgnoreCase(goods.getBarcode()) || fzbarcode_goods.contains(mBarcode)) {
                        contains = true;
                        postion = i;
                        // mGoods switches to the matched entry only when it has something left, so
                        // the early return below leaves mGoods and mSelectPosition on the item shown.
                        if (goods.getGoods_count() == 0) {
                            speak(2);
                            CustomToast.showToast(mContext, "该货品已上架完成");
                            return;
                        } else {
                            mGoods = goods;
                            speak(sound_type);
                            break;
                        }
                    }
                }
                // The matched entry becomes current. Each scan adds one to its down_count: with 2
                // already counted and 3 left, the new 3 is allowed, and a further scan (4 > 3) is
                // refused.
                if (contains) {//条码正确且数量没达到最大值，就上数量+1
                    mSelectPosition = postion;
                    ReturnGoods returnGoods = mGoodsList.get(postion);
                    double count = returnGoods.getDown_count() + 1;
                    if (count <= returnGoods.getGoods_count()) {
                        if (pick_hw) {
                            getGoodsInfo();
                        } else {
                            if (!ll_hw.isShown() && !pick_position) {
                                ll_hw.setVisibility(View.VISIBLE);
                            }
                        }
                        // The details panel is shown here because in free mode it starts hidden.
                        sl_content.setVisibility(View.VISIBLE);
                        mGoods = returnGoods;
                        initGoodsView();
                        if (putOn_scan) {
                            // In scan mode the count from the "+" suffix replaces the +1 step,
                            // up to what is left as in save(). Without a numeric suffix the count
                            // dialog opens instead.
                            if (!TextUtils.isEmpty(scanCount) && Util.isNumeric(scanCount)){
                                if (Double.parseDouble(scanCount) > mGoods.getGoods_count()) {
                                    CustomToast.showToast(mContext, "上货数量不能大于可上数量");
                                    return;
                                }
                                mGoods.setDown_count(Double.parseDouble(scanCount));
                                et_goods_downnum.setText(Util.removeZero(scanCount));
                                et_hw.requestFocus();
                            }else {
                                showDialog();
                            }
                        } else {
                            mGoods.setDown_count(count);
                            et_goods_downnum.setText(Util.removeZero(count + ""));
                        }
                    } else {
                        CustomToast.showToast(mContext, "上货数量不能大于已取数量");
                    }
                } else {
                    speak(2);
                    CustomToast.showToast(mContext, "商品信息不符");
                }
            } else {
                if (mGoods.getGoods_count() == 0) {
                    speak(2);
                    CustomToast.showToast(mContext, "该货品已上架完成");
                    return;
                } else {
                    if (pick_hw) {
                        getGoodsInfo();
                    } else {
                        if (!ll_hw.isShown() && !pick_position) {
                            ll_hw.setVisibility(View.VISIBLE);
                        }
                    }
                }
                speak(sound_type);
                // Example: label "2" with 5 left gives 3 and is accepted. Label "5" with 5 left
                // gives 6 and is refused before the panel is redrawn.
                double count = getEt_count() + 1;
                if (count <= mGoods.getGoods_count()) {
                    if (putOn_scan){
                        if (!TextUtils.isEmpty(scanCount) && Util.isNumeric(scanCount)){
                            if (Double.parseDouble(scanCount) > mGoods.getGoods_count()) {
                                CustomToast.showToast(mContext, "上货数量不能大于可上数量");
                                return;
                            }
                            mGoods.setDown_count(Double.parseDouble(scanCount));
                            et_goods_downnum.setText(Util.removeZero(scanCount));
                            et_hw.requestFocus();
                        }else {
                            showDialog();
                        }
                    }else {
                        mGoods.setDown_count(count);
                        et_goods_downnum.setText(Util.removeZero(count + ""));
                    }
                } else {
                    CustomToast.showToast(mContext, "上货数量不能大于可上数量");
                    return;
                }
                sl_content.setVisibility(View.VISIBLE);
                initGoodsView();
            }

        }

    }

    /**
     * Moves to the next entry that still has stock. It hides the bin row and restores the bin
     * hint, because each entry needs its own bin scan.
     */
    private void getNext() {
        mSelectPosition++;
        ll_hw.setVisibility(View.GONE);
        et_hw.setHint("扫描实际货位");
        // Past the end, the list is searched again from the start for the first entry with stock.
        // For counts [0,0,4] the index ends at 2. For [0,0] it ends at 2, which equals the size,
        // and the screen closes.
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                if (mGoods.getGoods_count() <= 0) {
                    mSelectPosition = i;
                    mSelectPosition++;
                } else {
                    mSelectPosition = i;
                    break;
                }
            }
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "该货位货品已全部上架");
                finish();
            } else {
                mGoods = mGoodsList.get(mSelectPosition);
                initGoodsView();
            }

        } else {
            mGoods = mGoodsList.get(mSelectPosition);
            // Entries with nothing left are skipped by recursing. Each call moves at least one
            // step and the wrap-around branch does not recurse, so this ends after at most one
            // pass over the list.
            if (mGoods.getGoods_count() <= 0) {
                getNext();
            } else {
                et_barcode.requestFocus();
                initGoodsView();
            }
        }
    }

    /**
     * Only a RESULT_OK answer to request 1001 is used: its "barcode" extra goes straight to
     * verify() without the filtering, interception or sound_type update of the scan listener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if (requestCode == 1001) {
            mBarcode = data.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * Empties the barcode field and gives it focus, so the scanner's next read goes there.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Copies mGoods onto the screen and caches its picture fields. The picture link is hidden when
     * the entry has neither a picture name nor a URL. The click listener is set again on each call
     * and always reads the latest cached fields.
     */
    private void initGoodsView() {
        setPositionName(mGoods.getTemp_position());
        tv_goods_name.setText(mGoods.getGoodsname());
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero(mGoods.getGoods_count() + ""));
        et_goods_downnum.setText(Util.removeZero(mGoods.getDown_count() + ""));
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoodsname();
        picurl = mGoods.getPicurl();
        if (TextUtils.isEmpty(mGoods.getPicname()) && TextUtils.isEmpty(mGoods.getPicurl())) {
            tv_check_pic.setVisibility(View.GONE);
        } else {
            tv_check_pic.setVisibility(View.VISIBLE);
        }
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
    }

    /**
     * Sets up the title bar: the left button sends a synthetic back key through onKeyDown, and the
     * right "• • •" button opens the overflow menu.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setText("• • •");
        top_title.setText("上架");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A single back press closes the screen at once, with no confirmation, even if a quantity
        // has been counted but not posted.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One-argument overload used with a URL returned by the server. It passes mode 1, where a
     * cached URL is shown with mode 2.
     */
    protected void showPicDialog(String picurl1) {
        super.showPicDialog(picurl1, goods_name, 1);
    }

    /**
     * Shows the entry's picture: directly from a cached URL, or by asking the server using
     * picname. Activity.isDestroyed in the callbacks needs API 17, which is the reason for the
     * TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
        } else {
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.pda.picture.query");
            map.put("picname", picname);
            // picflag is "2" for one particular stored account name and "1" for all others.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("tenant_beta")) {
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
                    if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    // error_code -2 forces a logout, and 0 means error_info holds the picture URL.
                    // Any other code shows error_info as the error message.
                    int code = response.optInt("error_code");
                    if (code == -2) {
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (code == 0) {
                        String picurl = response.optString("error_info");
                        speak(0);
                        showPicDialog(picurl);
                    } else {
                        speak(2);
                        String msg = response.optString("error_info");
                        CustomToast.showToast(mContext, msg);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    speak(2);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    speak(2);
                }
            });
        }
    }

    /**
     * Opens the overflow menu below the title bar. For example, a visible frame top of 50 px and a
     * 100 px button place it 150 px down.
     */
    private void popUpMyOverflow() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int yOffset = rect.top + top_btn_right.getHeight();
        // Built once and reused. Only the "next item" row (ordered mode only) and the "finished"
        // item are wired to onClick, and the car row and its icons are hidden.
        if (mPopupWindow == null) {
            View contentview = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(contentview, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            View ll_sort = contentview.findViewById(R.id.ll_sort);
            View ll_picking_car = contentview.findViewById(R.id.ll_picking_car);
            View iv_car = contentview.findViewById(R.id.iv_car);
            iv_car.setVisibility(View.GONE);
            TextView tv_sort = (TextView) contentview.findViewById(R.id.tv_sort);
            TextView tv_car = (TextView) contentview.findViewById(R.id.tv_car);
            View iv_sort = contentview.findViewById(R.id.iv_sort);
            View tv_line = contentview.findViewById(R.id.tv_line);
            ll_sort.setOnClickListener(this);
            ll_picking_car.setOnClickListener(this);
            iv_sort.setVisibility(View.GONE);
            tv_line.setVisibility(View.GONE);
            ll_picking_car.setVisibility(View.GONE);


            TextView tv_finish = (TextView) contentview.findViewById(R.id.tv_finish_replenishment);
            tv_finish.setOnClickListener(this);
            tv_finish.setVisibility(View.VISIBLE);
            tv_finish.setText("上架完成");
            tv_sort.setText("下个货品");
            if (!putOn_setting) {
                ll_sort.setVisibility(View.GONE);
            }
        }
        mPopupWindow.showAtLocation(top_btn_right, Gravity.TOP | Gravity.RIGHT, 0, yOffset);
    }

    /**
     * Shared click handler for the confirm button, the fill-all label and the overflow menu rows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_sort:
                getNext();
                mPopupWindow.dismiss();
                break;
            case R.id.btn_confirm:
                upGoods();
                break;
            case R.id.tv_tocount:
                // Fills in the whole remaining count. The label takes the raw double text (for
                // example "5.0"), not the removeZero form used elsewhere, and upGoods sends that
                // text as is.
                mGoods.setDown_count(mGoods.getGoods_count());
                et_goods_downnum.setText(mGoods.getGoods_count() + "");
                break;
            case R.id.tv_finish_replenishment:
                showNoticeDialog();
                mPopupWindow.dismiss();
                break;
        }
    }

    /**
     * Payload row for the shelving request. fastjson serializes it through its public getters, so
     * the JSON keys follow the getter names, and all values are sent as strings.
     */
    private class upGoods {
        private String goods_id;
        private String spec_id;

        public upGoods(String goods_id, String spec_id, String goodsname, String goods_count, String temp_position, String positions_name) {
            this.goods_id = goods_id;
            this.spec_id = spec_id;
            this.goodsname = goodsname;
            this.goods_count = goods_count;
            this.temp_position = temp_position;
            this.positions_name = positions_name;
        }

        public String getGoods_id() {
            return goods_id;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public String getSpec_id() {
            return spec_id;
        }

        public void setSpec_id(String spec_id) {
            this.spec_id = spec_id;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getGoods_count() {
            return goods_count;
        }

        public void setGoods_count(String goods_count) {
            this.goods_count = goods_count;
        }

        public String getTemp_position() {
            return temp_position;
        }

        public void setTemp_position(String temp_position) {
            this.temp_position = temp_position;
        }

        public String getPositions_name() {
            return positions_name;
        }

        public void setPositions_name(String positions_name) {
            this.positions_name = positions_name;
        }

        private String goodsname;
        private String goods_count;
        private String temp_position;
        private String positions_name;
    }

    /**
     * Posts the current entry's quantity and bin. The bin field is cleared first so the same bin
     * is not sent twice. Only one post runs at a time because of isUping.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void upGoods() {
        et_hw.setText("");
        if (isUping) {
            CustomToast.showToast(mContext, "正在上架中，请勿重复上架");
            return;
        }
        isUping = true;
        if (TextUtils.isEmpty(et_goods_downnum.getText().toString())) {
            isUping = false;
            CustomToast.showToast(mContext, "上架数量不能为0");
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.pullon.shelves");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        List<upGoods> glist = new ArrayList<>();
        // With pickup_position on, the entry's suggested position replaces any scanned bin.
        if (pick_position) {
            hwBarcode = mGoods.getTemp_position();
        }
        // One row per request, and the quantity is the displayed text rather than down_count. An
        // empty label was already rejected above.
        glist.add(new upGoods(mGoods.getGoods_id(), mGoods.getSpec_id(), mGoods.getGoodsname(), et_goods_downnum.getText().toString() + "", hwBarcode, mGoods.getPositions_name()));
        String goodsJson = JSONArray.toJSONString(glist);
        StringBuilder root = new StringBuilder();
        // The request content is the object {"goodlist":[...]}, with the serialized row list as
        // its only member.
        root.append("{").append("\"goodlist\"").append(":").append(goodsJson).append("}");
        Logger.d(root.toString());
        map.put("content", root.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int code = response.optInt("error_code");
                isUping = false;
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (code == 0) {
                    CustomToast.showToast(mContext, "上架成功");
                    // The shelved amount is subtracted from what is left: 5 left and 3 shelved
                    // leaves 2. The entry is written back so getNext() and later scans see the new
                    // total.
                    mGoods.setGoods_count(mGoods.getGoods_count() - Double.valueOf(et_goods_downnum.getText().toString()));
                    mGoods.setDown_count(0.0);
                    mGoodsList.set(mSelectPosition, mGoods);
                    // down_count was just set to 0, so this holds only when nothing is left. The
                    // finished entry then goes through ReleaseHW(), which does the move to the
                    // next entry itself.
                    if (mGoods.getDown_count() >= mGoods.getGoods_count()) {
                        //上架完成释放暂存位
                        ReleaseHW();
                        return;
                    }
                    speak(0);
                    if (putOn_setting) {//上架顺序
                        getNext();
                    } else {//按序号排列
                        // In free mode the screen is blanked with an empty entry and waits for the
                        // next barcode scan.
                        mGoods = new ReturnGoods();
                        initGoodsView();
                        et_barcode.requestFocus();
                    }

                } else {
                    // On a server error the quantity is kept, and focus returns to the bin field
                    // so the bin can be scanned again.
                    clear();
                    speak(2);
                    et_hw.requestFocus();
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                // Network failures also clear the busy flag and return focus to the bin field, so
                // the same entry can be retried.
                isUping = false;
                clear();
                speak(2);
                et_hw.requestFocus();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                isUping = false;
                clear();
                speak(2);
                et_hw.requestFocus();
            }
        });

    }

    /**
     * Frees the holding position (positions_name) for this goods/spec in the current warehouse
     * once the entry is fully shelved. Only a successful answer moves on: on a failure the
     * finished entry stays on screen.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReleaseHW() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.release");
        map.put("PostionName", mGoods.getPositions_name());
        map.put("Goods_ID", mGoods.getGoods_id());
        map.put("Spec_ID", mGoods.getSpec_id());
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (code == 0) {
                    speak(0);
                    mGoodsList.set(mSelectPosition, mGoods);
                    if (putOn_setting) {//上架顺序
                        getNext();
                    } else {//按序号排列
                        mGoods = new ReturnGoods();
                        initGoodsView();
                        et_barcode.requestFocus();
                    }
                } else {
                    speak(2);
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
            }
        });
    }

    /**
     * Asks the operator to confirm before closing the screen from the overflow menu's "finished"
     * item.
     */
    private void showNoticeDialog() {
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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
     * Looks up the current barcode across warehouses to show its pick position as the bin-field
     * hint, and shows the bin row. When the reply has no warehouse list, the row stays as it was.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.goods.list");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        map.put("BarCode", mGoods.getBarcode());
        map.put("ID", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (code == 0) {
                    String warehouselist = response.optString("warehouselist");
                    if (TextUtils.isEmpty(warehouselist)) return;
                    List<GoodsWarehouse> list = JSON.parseArray(warehouselist, GoodsWarehouse.class);
                    if (list == null || list.size() <= 0) return;
                    GoodsWarehouse ckgoods = null;
                    String warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "";
                    // The loop does not stop at a match, so if several rows share the stored
                    // warehouse id, the last one is used.
                    for (GoodsWarehouse goods : list) {
                        if (goods.getWarehouseid().equals(warehouseid)) {
                            ckgoods = goods;
                        }
                    }
                    // The bin row is shown as soon as a list came back, even when no matching
                    // warehouse or position name is found. In that case the hint keeps its
                    // previous text.
                    if (!ll_hw.isShown()) ll_hw.setVisibility(View.VISIBLE);
                    if (ckgoods == null || TextUtils.isEmpty(ckgoods.getPosition_name())) return;
                    et_hw.setHint("拣货货位：" + ckgoods.getPosition_name());
                } else {
                    clear();
                    speak(2);
                    String msg = response.optString("error_info");
                    CustomToast.showToast(mContext, msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!PutOnGoodsShelvesActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                clear();
                speak(2);
            }
        });
    }

    /**
     * Reads the displayed quantity, treating an empty label as 0. verify() uses it for the +1 step
     * when the scan matches the current entry.
     */
    private double getEt_count() {
        if (TextUtils.isEmpty(et_goods_downnum.getText().toString()))
            return 0;
        return Double.valueOf(et_goods_downnum.getText().toString());
    }
}

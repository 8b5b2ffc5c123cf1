/*
 * Runs the put-away step of a replenishment order. A list of AllotGoods arrives through the
 * intent, and the operator scans or types barcodes to raise each item's replenished count toward
 * its taken count (getGoods_downcount). verify matches a barcode first against the current item,
 * then against the whole list, and moves the selection to whichever item matched. getNext and
 * setNextPosition walk the list in a circle to find items still short of their count. mGoods,
 * mSelectPosition and isLastGoods are shared by all of these, and each place that changes
 * mSelectPosition also reloads mGoods from that index. Submitting calls upGoods with type 1; a
 * successful type 1 call chains into type 2, which returns to ReplenishmentListActivity,
 * optionally after ReleaseHW frees positions.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.AllotGoods;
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
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that btn_confirm, tv_tocount and the overflow menu entries
 * all go through the one onClick switch.
 */
public class ReplenishmentUpOrdersActivity extends BaseActivity implements View.OnClickListener {
    private ScanEditText et_barcode;
    private TextView tv_goods_position;
    private TextView tv_goods_barcode;
    private TextView tv_goods_spec;
    private TextView tv_goods_name;
    private TextView tv_goods_unit;
    private TextView tv_goods_needs_num;
    /**
     * Shows the current item's replenished count and opens the quantity dialog when tapped;
     * showDialog reads this text back as its starting value, so it must always hold the number
     * last written to the model.
     */
    private TextView et_goods_downnum;
    private LinearLayout ll_goods_layout;
    private ImageView iv_camera;
    private TextView tv_goods_carry;
    private TextView tv_carryed;
    private TextView tv_next_position;
    private TextView tv_tocount;
    private Button btn_confirm;
    private Context mContext;
    private TextView top_btn_right;
    private PopupWindow mPopupWindow;
    private LinearLayout ll_confirm;
    private TextView tv_sort;
    private TextView tv_car;
    private LinearLayout ll_sort;
    /**
     * Barcode from the latest scan after Util's processing; verify reads this field, not the edit
     * text, so it must be set before verify runs.
     */
    private String mBarcode;
    private String tradeId;
    /**
     * Replaced in onCreate by the list from the intent. Its AllotGoods objects are changed in
     * place as counts change, and every one of them is serialized in upGoods.
     */
    private List<AllotGoods> mGoodsList = new ArrayList<>();
    private AllotGoods mGoods;
    /**
     * Index of mGoods inside mGoodsList; getNext wraps it back to 0 after the last index.
     */
    private int mSelectPosition = 0;
    /**
     * Shared by the quantity dialog's plus and minus handlers, so it holds the last value either
     * one computed; showDialog reseeds it each time the dialog opens.
     */
    private int count;
    private final static int SCANNIN_GREQUEST_CODE = 1001;
    private boolean isAllUp;
    /**
     * Starts empty, so the first scan of a session is treated like a repeat and plays sound 0.
     */
    private String mLastBarCode = "";
    private int sound_type;
    /**
     * When the intent carries last_ReplenishmentOrder_ID, this value replaces tradeId both as the
     * ID parameter and as tradeid inside the content sent by upGoods.
     */
    private String lastTradeIds;
    /**
     * From the fast_replenishment preference. When true, one matching scan sets the item straight
     * to its full taken count instead of adding one.
     */
    private boolean allPick;
    /**
     * Main-thread handler handed to LoginOutUtil.logout with code 100 when the server answers
     * error_code -2.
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
        setContentView(R.layout.activity_picking_operation);
        mContext = this;
        tradeId = getIntent().getStringExtra("stockdb_id");
        // The item list comes from the checkorder_no parcelable extra; the optional last order ID
        // is read only when its key is present.
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        if (getIntent().getExtras().containsKey("last_ReplenishmentOrder_ID")) {
            lastTradeIds = getIntent().getStringExtra("last_ReplenishmentOrder_ID");
        }
        // The list must hold at least one item, because index 0 is read here before any view is
        // built.
        mGoods = mGoodsList.get(mSelectPosition);
        initView();
        initTitle();
        initGoodsView();
        allPick = PreferenceUtils.getPrefBoolean(mContext, "fast_replenishment", false);
    }

    private void setPositionName(String positionName) {
        tv_goods_position.setText("当前货位：" + positionName);
    }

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
        tv_next_position = (TextView) findViewById(R.id.tv_next_position);
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        // Tapping this label fills the current item to its full taken count; see the tv_tocount
        // case in onClick.
        tv_tocount.setText("数量》已补");
        tv_tocount.setOnClickListener(this);
        tv_tocount.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_stockout).setVisibility(View.GONE);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        btn_confirm.setVisibility(View.VISIBLE);
        // Starts as next item. save and verify relabel it once the last pending item is full, but
        // onClick picks its action from isLastGoods, not from this text.
        btn_confirm.setText("下一货品");
        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        tv_goods_carry.setTextColor(getResources().getColor(R.color.Green));
        tv_goods_carry.setText("待补数量：");
        tv_carryed.setText("已补：");

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                // Runs Util.getFiltrationBarcode and then barcodeIntercept. An empty result clears
                // the field and plays error sound 2 without touching any count.
                String filtrationBarcode = Util.getFiltrationBarcode(barcode);
                mBarcode = Util.barcodeIntercept(filtrationBarcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // mLastBarCode holds the previous scan. A scan plays sound 0 if it equals that
                // barcode and sound 1 otherwise; sound 2 marks an error.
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
                    verify();
                }
                return false;
            }
        });
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the scanner path, this takes the typed text without
                // Util.getFiltrationBarcode, then applies the same sound choice and calls verify.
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
                } else if (mLastBarCode.equals(mBarcode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the displayed barcode of the current item to the system clipboard.
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(CLIPBOARD_SERVICE);
                cmb.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
    }

    private void showDialog() {
        // The dialog is shown before its window's content view is set, so the dialog_count layout
        // replaces the default AlertDialog content. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft
        // keyboard open for et_count.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String count_str = et_goods_downnum.getText().toString().trim();

        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        // Starts from the displayed replenished count, or from the full taken count when nothing
        // or 0 is shown. For example, an empty display with taken 5 opens at 5. A shown 2.5 is cut
        // to 2 by the int cast.
        if (TextUtils.isEmpty(count_str) || "0".equals(count_str)) {
            count = (int) mGoods.getGoods_downcount();
        } else {
            count = (int) Double.parseDouble(count_str);
        }
        et_count.setText("" + count);
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                // A numeric typed value replaces the stored count before stepping, so manual edits
                // are kept; a non-numeric entry steps from the last stored count.
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText("" + count);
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
                // Stops at 1: at 1 or below the tap is ignored and the field keeps what was typed.
                if (count <= 1)
                    return;
                count--;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(et_count.getText().toString()) || !Util.isNumeric(et_count.getText().toString())) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // save rejects amounts above the taken count; in that case the dialog stays open
                // so the operator can correct the number.
                if (!ReplenishmentUpOrdersActivity.this.save(et_count)) {
                    return;
                }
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
     * Accepts any amount up to the taken count: with taken 5, a value of 5 is stored and 6 is
     * refused with error sound 2. No lower bound is checked here; only the minus button stops at
     * 1.
     */
    private boolean save(EditText editText) {
        double downCount = Double.parseDouble(editText.getText().toString().trim());
        if (downCount > mGoods.getGoods_downcount()) {
            CustomToast.showToast(mContext, "上货数量不能大于已取数量");
            speak(2);
            return false;
        }

        // Display and model are updated together, so a later initGoodsView shows the same number.
        et_goods_downnum.setText(Util.removeZero(downCount + ""));
        mGoods.setReplenishmentCount(downCount);

        // isLastGoods is set only by getNext, so the relabel happens only after getNext has marked
        // this as the last pending item.
        if (isLastGoods) {
            // 最后一个商品，并且已经到达待补数量，则改变Button名称
            if (mGoods.getGoods_downcount() == mGoods.getReplenishmentCount()) {
                btn_confirm.setText("上货确认");
            }
        }

        return true;
    }

    private void verify() {
        // The field is emptied up front because mBarcode already holds the value being matched.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        // Guards against reading mGoods past the end of the list.
        if (mSelectPosition >= mGoodsList.size()) {
            CustomToast.showToast(mContext, "该补货单已完成");
            return;
        }
        if (TextUtils.isEmpty(mBarcode)) {
            return;
        }
        // A null auxiliary barcode is stored back on the item as an empty string, so the split
        // below cannot fail.
        if (mGoods.getFzBarCode() == null) {
            mGoods.setFzBarCode("");
        }
        // Auxiliary barcodes are a comma-separated list compared exactly, while the main barcode
        // ignores case. For example, FzBarCode "A1,B2" matches the scan B2 but not b2.
        List<String> fzList = Arrays.asList(mGoods.getFzBarCode().split(","));

        if (mBarcode.equalsIgnoreCase(mGoods.getBarCode()) || fzList.contains(mBarcode)) {
            speak(sound_type);
            // Each matching scan adds one. With taken 5 and replenished 4, the new value 5 is
            // accepted; with replenished 5, the value 6 is refused with sound 2 and nothing
            // changes. This limit is checked before allPick, so a full item refuses even in fast
            // mode.
            double count = mGoods.getReplenishmentCount() + 1;
            if (count > mGoods.getGoods_downcount()) {
                CustomToast.showToast(mContext, "上货数量不能大于已取数量");
                speak(2);
                return;
            }
            // In fast mode the item jumps to its taken count, e.g. from 0 straight to 5.
            if (allPick) {
                mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
            } else {
                mGoods.setReplenishmentCount(count);
            }
            et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getReplenishmentCount())));
            if (isLastGoods) {
                // 最后一个商品，并且已经到达待补数量，则改变Button名称
                if (mGoods.getGoods_downcount() == mGoods.getReplenishmentCount()) {
                    btn_confirm.setText("上货确认");
                }
            }
        } else {
            /**
             * 条码与当前货品不符，在列表中查找对应的货品
             */
            int index = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                AllotGoods goods = mGoodsList.get(i);

                List<String> goodsFzList;
                if (goods.getFzBarCode() == null)
                    goods.setFzBarCode("");
                goodsFzList = Arrays.asList(goods.getFzBarCode().split(","));

                if (mBarcode.equalsIgnoreCase(goods.getBarCode()) || goodsFzList.contains(mBarcode)) {
                    index = i;
                    speak(sound_type);
                    break;
                }
            }
            if (index > -1) {
                AllotGoods goods = mGoodsList.get(index);
                // Same limit as on the current item, but this path shows only the toast, without
                // sound 2, and leaves the selection unchanged.
                double count = goods.getReplenishmentCount() + 1;
                if (count > goods.getGoods_downcount()) {
                    CustomToast.showToast(mContext, "上货数量不能大于已取数量");
                    return;
                }
                if (allPick) {
                    goods.setReplenishmentCount(goods.getGoods_downcount());
                } else {
                    goods.setReplenishmentCount(count);
                }
                et_goods_downnum.setText(Util.removeZero(String.valueOf(goods.getReplenishmentCount())));
                // The selection moves to the matched item and the view is rebuilt, which also
                // recomputes the next-position label.
                mSelectPosition = index;
                mGoods = goods;
                initGoodsView();
            } else {
                speak(2);
                CustomToast.showToast(mContext, "商品信息不符");
            }
        }
        // Reached on every path except the early returns; it puts focus back in the scan field for
        // the next scan.
        clear();
    }
    /**
     * Set to true only by getNext, when at most one item is still short. It makes btn_confirm run
     * verifyGoods instead of advancing and lets save and verify relabel the button. No shown code
     * sets it back to false.
     */
    private boolean isLastGoods;
    /**
     * Moves in a circle to the next item still short of its taken count; for example, with 3
     * items, index 2 moves to 0. If the item reached is already full, the whole list is checked:
     * if every item is full, upGoods("1") submits, otherwise the method recurses one step further.
     * The recursion ends within one lap because some item is still short.
     */
    private void getNext() {
        mSelectPosition++;
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = 0;
        }
        mGoods = mGoodsList.get(mSelectPosition);
        if (mGoods.getGoods_downcount() <= mGoods.getReplenishmentCount()) {
            isAllUp = true;
            for (AllotGoods goods : mGoodsList) {
                if (goods.getGoods_downcount() > goods.getReplenishmentCount()) {
                    isAllUp = false;
                    break;
                }
            }
            if (isAllUp) {
                upGoods("1");
            } else {
                getNext();
            }
            return;
        }

        // Counts short items, including the one just selected; a count of 1 or less means it is
        // the last one to finish.
        int count = 0;
        for (AllotGoods goods : mGoodsList) {
            if (goods.getGoods_downcount() > goods.getReplenishmentCount()) {
                count += 1;
            }
        }

        if (count <= 1) {
            CustomToast.showToast(mContext, "已是最后一个货品");
            // The menu's 下个货品 entry exists only once the title menu was opened.
            if (ll_sort != null) {
                ll_sort.setVisibility(View.GONE);
            }
            isLastGoods = true;
        }
        initGoodsView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a result from an activity started with SCANNIN_GREQUEST_CODE. Its barcode skips
        // Util filtering and the sound choice, so verify plays whatever sound_type the previous
        // scan left.
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    mBarcode = data.getStringExtra("barcode");
                    et_barcode.setText(mBarcode);
                    et_barcode.setSelection(et_barcode.length());
                    verify();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 清空条码信息
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Shows mGoods in the detail views, so callers must set mGoods first. It ends with
     * setNextPosition, which shows a toast while one item is left.
     */
    private void initGoodsView() {
        setPositionName(mGoods.getTempPostion());
        tv_goods_name.setText(mGoods.getGoodsName());
        tv_goods_spec.setText(mGoods.getSpecName());
        tv_goods_barcode.setText(mGoods.getBarCode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
        et_goods_downnum.setText(Util.removeZero("" + mGoods.getReplenishmentCount()));
        setNextPosition();
    }

    private void setNextPosition() {
        // Guards against reading past the list end.
        if (mSelectPosition >= mGoodsList.size()) {
            return;
        }
        //判断是否为最后一个待处理的货品
        boolean isLastGoods = false;
        int count = 0;
        for (int i = 0; i < mGoodsList.size(); i++) {
            AllotGoods goods = mGoodsList.get(i);
            if (goods.getGoods_downcount() > goods.getReplenishmentCount()) {
                count += 1;
            }
        }
        // This toast appears on every render while one item or none is still short.
        if (count <= 1) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            isLastGoods = true;
        }

        if (mGoodsList.size() == 1) {
            tv_next_position.setVisibility(View.GONE);
            return;
        }
        // While several items are pending, the index steps forward with wrap-around until it
        // reaches an item whose taken count exceeds its replenished count. For example, with 4
        // items, starting at index 3 and item 0 still short, the label shows item 0's position.
        // When one item is left, the index does not advance: if that item's taken count is at
        // least its replenished count, the loop breaks and the label shows the current item's own
        // position.
        int tempSelectPosition = mSelectPosition;
        do {
            if (!isLastGoods) {
                if (tempSelectPosition < mGoodsList.size() - 1) {
                    tempSelectPosition++;
                } else {
                    tempSelectPosition = 0;
                }
            } else if (mGoodsList.get(tempSelectPosition).getGoods_downcount() >= mGoodsList.get(tempSelectPosition).getReplenishmentCount()) {
                break;
            }
        } while (mGoodsList.get(tempSelectPosition).getGoods_downcount() <= mGoodsList.get(tempSelectPosition).getReplenishmentCount());

        tv_next_position.setText("下一货位：" + mGoodsList.get(tempSelectPosition).getTempPostion());
        tv_next_position.setVisibility(View.VISIBLE);
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.GONE);
        top_btn_right.setText("• • •");

        top_title.setText("上货");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a synthetic back key-down so that the title's back arrow goes through the
                // same exit confirmation as the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUpMyOverflow();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is consumed and opens the exit dialog; repeats from a held key
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void popUpMyOverflow() {
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Places the menu just below the title button: the top of the visible frame, below the
        // status bar, plus the button height.
        int y = rect.top + top_btn_right.getHeight();
        // The popup and its views are built once and then reused. getNext may later hide ll_sort,
        // which is why getNext checks it for null when the menu was never opened.
        if (null == mPopupWindow) {
            View contentView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            // The popup is focusable; together with a non-null background and outside touch
            // enabled, a tap outside the menu dismisses it.
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            //初始化控件
            ll_sort = (LinearLayout) contentView.findViewById(R.id.ll_sort);
            ll_sort.setOnClickListener(this);
            // This entry, labeled 完成实施, runs verifyGoods and so submits only when every item is
            // full.
            ll_confirm = (LinearLayout) contentView.findViewById(R.id.ll_picking_car);
            ll_confirm.setOnClickListener(this);

            contentView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            tv_sort = (TextView) contentView.findViewById(R.id.tv_sort);
            tv_car = (TextView) contentView.findViewById(R.id.tv_car);

            contentView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            contentView.findViewById(R.id.tv_line).setVisibility(View.GONE);
            ll_confirm.setVisibility(View.VISIBLE);

            final TextView tv_finish_replenishment = (TextView) contentView.findViewById(R.id.tv_finish_replenishment);
            tv_finish_replenishment.setOnClickListener(this);
            // Hidden, but still wired to showNoticeDialog through onClick.
            tv_finish_replenishment.setVisibility(View.GONE);

            tv_sort.setText("下个货品");
            tv_car.setText("完成实施");

            if (mGoodsList.size() <= 1) {
                ll_sort.setVisibility(View.GONE);
            } else {
                ll_sort.setVisibility(View.VISIBLE);
            }
        }
        mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, y);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                // On the last pending item, confirm submits through verifyGoods; otherwise it
                // moves on with getNext, which may itself submit once every item is full.
                if (isLastGoods) {
                    verifyGoods();
                } else {
                    getNext();
                }
                break;
            case R.id.tv_tocount:
                // Fills the current item to its full taken count in one tap; the set call stores
                // the same object back at its own index.
                et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
                mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
                mGoodsList.set(mSelectPosition, mGoods);
                break;
            case R.id.ll_picking_car:
                verifyGoods();
                mPopupWindow.dismiss();
                break;
            case R.id.tv_finish_replenishment:
                showNoticeDialog();
                mPopupWindow.dismiss();
                break;
        }
    }

    /**
     * Operation ID sent as ActID. It is kept across failed attempts so a retry reuses it, and
     * cleared only after a successful response, so the chained type 2 call gets a new one.
     */
    private String uuID = null;
    /**
     * isDestroyed, used in the callbacks, requires API 17 (JELLY_BEAN_MR1).
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void upGoods(final String type) {
        // The button stays disabled until a response arrives; each of the three callbacks enables
        // it again, so a double tap cannot send twice.
        btn_confirm.setClickable(false);
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "上货保存中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.replenishment.upstock");
        map.put("OperationType", type);
        // Same ID rule as the tradeid written into the content below.
        if (TextUtils.isEmpty(lastTradeIds)) {
            map.put("ID", tradeId);
        } else {
            map.put("ID", lastTradeIds);
        }
        if (uuID == null) {
            uuID = getGoodsUUID();
        }
        map.put("ActID", uuID);

        // Every item is sent, including ones not yet started. num is String.valueOf of a double,
        // so a count of 3 becomes "3.0".
        List<ReplenishmentGoods> goodsData = new ArrayList<>();
        for (AllotGoods goods : mGoodsList) {
            goodsData.add(new ReplenishmentGoods(goods.getGoodsID(), goods.getSpecID(), goods.getGoodsName(), String.valueOf(goods.getReplenishmentCount()), goods.getRecID()));
        }
        String goodsJson = JSONArray.toJSONString(goodsData);
        // The content JSON is put together by hand: tradeid, operater from the loginname
        // preference, and the goods array produced by fastjson.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"tradeid\"");
        stringBuilder.append(":");
        stringBuilder.append("\"");
        stringBuilder.append(TextUtils.isEmpty(lastTradeIds) ? tradeId : lastTradeIds);
        stringBuilder.append("\",");
        stringBuilder.append("\"operater\"");
        stringBuilder.append(":");
        stringBuilder.append("\"");
        stringBuilder.append(PreferenceUtils.getPrefString(mContext, "loginname", ""));
        stringBuilder.append("\",");
        stringBuilder.append("\"goods\"");
        stringBuilder.append(":");
        stringBuilder.append(goodsJson);
        stringBuilder.append("}");
        Logger.d(stringBuilder.toString());
        map.put("content", stringBuilder.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // The endpoint comes from the address preference, with an empty default.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                btn_confirm.setClickable(true);
                // The dialog is cancelled only while the activity is still alive and the dialog is
                // showing.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // Error code -2 hands off to LoginOutUtil.logout and stops all further handling.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                    return;
                }
                if (error_code == 0) {
                    uuID = null;
                    CustomToast.showToast(mContext, "上货成功");
                    // Only the closing type 2 call leaves the screen; the type 1 branch below
                    // chains into it.
                    if (type.equals("2")) {
                        if (PreferenceUtils.getPrefBoolean(mContext, "release_hw", false)) {
                            List<AllotGoods> goods = new ArrayList<>();
                            for (AllotGoods g : mGoodsList) {
                                // Only items whose replenished count equals getPurCount exactly
                                // are released: purchase 5 with replenished 5 qualifies,
                                // replenished 4 does not. With no such item the screen returns
                                // straight to the list.
                                if (g.getReplenishmentCount() == g.getPurCount()) {
                                    goods.add(g);
                                }
                            }
                            if (goods.size() > 0) {
                                ReleaseHW(goods);
                            } else {
                                Intent intent = new Intent(mContext, ReplenishmentListActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            Intent intent = new Intent(mContext, ReplenishmentListActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        upGoods("2");
                    }
                } else {
                    // A rejected save keeps the screen and counts as they are and shows the
                    // server's error_info.
                    clear();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                btn_confirm.setClickable(true);
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                btn_confirm.setClickable(true);
                clear();
                speak(2);
            }
        });
    }

    /**
     * One row of the goods array in upGoods. fastjson takes the JSON keys from the getters, so
     * getGoodsid gives goodsid, and num carries the count as text.
     */
    private class ReplenishmentGoods {
        private String goodsid;
        private String specid;
        private String goodsname;
        private String num;
        private String recid;

        public ReplenishmentGoods(String goodsid, String specid, String goodsname, String num, String recid) {
            this.goodsid = goodsid;
            this.specid = specid;
            this.goodsname = goodsname;
            this.num = num;
            this.recid = recid;
        }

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

        public String getNum() {
            return num;
        }

        public void setNum(String num) {
            this.num = num;
        }

        public String getRecid() {
            return recid;
        }

        public void setRecid(String recid) {
            this.recid = recid;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReleaseHW(final List<AllotGoods> goods) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.batchrelease");

        List<ReplenishmentReleaseGoods> goodsData = new ArrayList<>();
        for (AllotGoods g : goods) {
            // Each row sends getPostionName as positions_name, not the getTempPostion shown on
            // screen.
            goodsData.add(new ReplenishmentReleaseGoods(g.getGoodsID(), g.getSpecID(), g.getPostionName()));
        }
        String goodsJson = JSONArray.toJSONString(goodsData);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"goodlist\"");
        stringBuilder.append(":");
        stringBuilder.append(goodsJson);
        stringBuilder.append("}");

        Logger.d(stringBuilder.toString());
        map.put("content", stringBuilder.toString());
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "释放货位成功");
                    Intent intent = new Intent(mContext, ReplenishmentListActivity.class);
                    startActivity(intent);
                    finish();
                } else if (error_code == 1) {
                    speak(2);
                    String error_info = response.optString("error_info");
                    showReleaseGoodsErrorDialog(error_info);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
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
     * One row of goodlist in ReleaseHW; fastjson takes the keys goods_ID, spec_ID and
     * positions_name from the getters.
     */
    private class ReplenishmentReleaseGoods {
        private String goods_ID;
        private String spec_ID;
        private String positions_name;

        public ReplenishmentReleaseGoods(String goods_ID, String spec_ID, String positions_name) {
            this.goods_ID = goods_ID;
            this.spec_ID = spec_ID;
            this.positions_name = positions_name;
        }

        public String getGoods_ID() {
            return goods_ID;
        }

        public void setGoods_ID(String goods_ID) {
            this.goods_ID = goods_ID;
        }

        public String getSpec_ID() {
            return spec_ID;
        }

        public void setSpec_ID(String spec_ID) {
            this.spec_ID = spec_ID;
        }

        public String getPositions_name() {
            return positions_name;
        }

        public void setPositions_name(String positions_name) {
            this.positions_name = positions_name;
        }
    }

    /**
     * Confirming calls upGoods("2") directly and skips verifyGoods and the type 1 step, so it runs
     * even when items are still short.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("上货提醒");
        builder.setMessage("确认结束补货单？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                upGoods("2");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog exit = builder.create();
        exit.show();
    }

    /**
     * The dialog has no cancel button, so OK always leaves for ReplenishmentListActivity; the
     * parameter is the server's error_info text.
     */
    private void showReleaseGoodsErrorDialog(final String postionName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("释放货位货品部分失败提醒");
        builder.setMessage("释放[" + postionName + "]"+ "失败，请确认货品货位库存是否为0！");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ReplenishmentListActivity.class);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog exit = builder.create();
        exit.show();
    }

    /**
     * Confirming leaves for ReplenishmentListActivity without any upload, so counts entered on
     * this screen are not sent.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("结束提醒");
        builder.setMessage("点击确认将结束补货单，之前操作无效！");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ReplenishmentListActivity.class);
                startActivity(intent);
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
        AlertDialog exit = builder.create();
        exit.show();
    }

    /**
     * 验证是否所有货品已完成
     */
    private void verifyGoods() {
        // Requires every item's replenished count to reach its taken count; one item at 4 of 5
        // blocks the upload with a toast.
        boolean all_overdown = true;
        for (AllotGoods good : mGoodsList) {
            if (good.getGoods_downcount() > good.getReplenishmentCount()) {
                all_overdown = false;
                break;
            }
        }
        if (all_overdown) {
            upGoods("1");
        } else {
            CustomToast.showToast(mContext, "上货数量不能小于取货数量");
        }
    }

    /**
     * 生成本次上货操作的唯一ID
     */
    private String getGoodsUUID() {
        // Each call returns a new random UUID string; upGoods caches it in uuID so that retries
        // reuse it.
        return UUID.randomUUID().toString();
    }
}

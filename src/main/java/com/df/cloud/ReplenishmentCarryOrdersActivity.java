/*
 * Drives the taking step of a replenishment order: an ordered list of goods arrives through the
 * Intent, one item is shown at a time, and scans or a count dialog raise that item's taken count
 * up to its position stock. mGoods and mSelectPosition track the current item, and getNext moves
 * both forward. Leaving goes one of three ways. Back with confirmation stores the whole list in
 * the local LitePal database for resuming. "上货" passes only taken items, sorted by picking
 * position, to the putting-on screen. "再领补货单" passes the full list to the order list so another
 * order can be joined in front of it; lastTradeIds carries the chain of joined order ids between
 * screens.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * One onClick serves the next-item button, the quantity shortcut, the release text and both rows
 * of the overflow popup.
 */
public class ReplenishmentCarryOrdersActivity extends BaseActivity implements  OnClickListener {
    private Button btn_confirm;
    private ImageView iv_camera;
    private TextView et_goods_downnum;
    private TextView tv_goods_position;
    private TextView tv_goods_barcode;
    private TextView tv_goods_spec;
    private ScanEditText et_barcode;
    private TextView tv_layout_tag;
    private TextView tv_goods_layout;
    private TextView tv_goods_flag;
    private TextView tv_tocount;
    private TextView top_btn_right;
    private LinearLayout ll_goods_layout;
    private TextView tv_goods_name;
    private TextView tv_goods_needs_num;
    private TextView tv_goods_carry;
    private TextView tv_carryed;
    private TextView tv_hw_count;
    private TextView tv_stockout;
    private TextView tv_goods_unit;
    private Context mContext;
    /**
     * Items of this order, possibly preceded by items of earlier joined orders; this order sets
     * the walk order of getNext and the pos numbers.
     */
    private List<AllotGoods> mGoodsList = new ArrayList<>();
    /**
     * Working value of the count dialog, shared by its plus and minus buttons; parsed values are
     * cast to int, so it holds whole numbers only.
     */
    private int count;
    private AllotGoods mGoods;
    /**
     * Index of mGoods in mGoodsList.
     */
    private int mSelectPosition = 0;
    private String mBarcode;
    /**
     * Empty until the first non-empty scan.
     */
    private String mLastBarCode = "";
    /**
     * Sound for a matched scan: 0 for a first or repeated code, 1 for a new code; 2 is played on
     * errors.
     */
    private int sound_type;
    private PopupWindow mPopupWindow;
    /**
     * lastTradeIds is a comma list of order ids joined earlier, newest first; it is null when the
     * screen opens without a previous list.
     */
    private String tradeId, lastTradeIds;
    private List lastGoodsList;
    /**
     * True when this order id already appears in lastTradeIds, so the incoming stored list already
     * holds this order and replaces the new list instead of being joined to it.
     */
    private boolean exsit;
    /**
     * Only handed to LoginOutUtil.logout with message 100; handleMessage takes no action for any
     * message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                default:
                    break;
            }
        }
    };
    /**
     * "1" makes the right title button go straight to putting on; any other value opens the
     * two-row popup.
     */
    private String limitNum;
    /**
     * allPick makes a matching scan take the whole position stock; putOn_scan enables "code+count"
     * scans.
     */
    private boolean allPick,putOn_scan=false;
    /**
     * Count part of the last "code+count" scan, null when the scan had none.
     */
    private String scanCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_operation);
        mContext = this;
        tradeId = getIntent().getStringExtra("stockdb_id");
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        // Coming back from the order list with a previous list: if this order id is in the chain,
        // the previous list replaces the new one; otherwise the previous items go in front.
        // Example: chain "A,B" with tradeId "B" replaces the list; tradeId "C" puts A's and B's
        // items before C's.
        if (getIntent().getExtras().containsKey("ReplenishmentOrderDetails")) {
            lastGoodsList = getIntent().getExtras().getParcelableArrayList("ReplenishmentOrderDetails");
            lastTradeIds = getIntent().getStringExtra("last_ReplenishmentOrder_ID");
            exsit = false;
            final String[] lastArray = lastTradeIds.split(",");
            for (String lastId : lastArray) {
                if (lastId.equals(tradeId)) {
                    exsit = true;
                    break;
                }
            }
            if (!exsit) {
                mGoodsList.addAll(0, lastGoodsList);
                mSelectPosition = mSelectPosition + lastGoodsList.size();
            } else {
                mGoodsList = lastGoodsList;
                mSelectPosition = 0;
            }
        }
        // The start index comes from the "selectposition" extra, 0 when absent, and is the value
        // used from here on whatever the branch above set.
        mSelectPosition =  getIntent().getExtras().getInt("selectposition");
        // Items from the start index on get a 1-based number from their index, e.g. index 2 gets
        // pos 3; items before it keep theirs.
        for (int i = mSelectPosition; i < mGoodsList.size(); i++){
          mGoodsList.get(i).setPos(i + 1);
      }

        mGoods = mGoodsList.get(mSelectPosition);
        // Resuming at a later item clears the pause flag that save() set on it.
        if (mSelectPosition > 0) {
            mGoods.setPauseCarryGoods(0);
        }
        // These settings are read only here, so changes made elsewhere take effect the next time
        // the screen opens.
        limitNum = PreferenceUtils.getPrefString(mContext, "replenishment_num_limit", "2");
        allPick = PreferenceUtils.getPrefBoolean(mContext, "fast_replenishment", false);
        putOn_scan = PreferenceUtils.getPrefBoolean(mContext,"put_on_scan",false);
        initView();
        initTitle();
        initGoodsView();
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
        // Hidden unless initGoodsView shows it for two listed login names.
        ll_goods_layout.setVisibility(View.GONE);
        tv_layout_tag = (TextView) findViewById(R.id.tv_layout_tag);
        tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout);
        tv_goods_carry = (TextView) findViewById(R.id.tv_goods_carry);
        tv_carryed = (TextView) findViewById(R.id.tv_carryed);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setText("下一货品");
        btn_confirm.setOnClickListener(this);
        tv_layout_tag.setText("货品位置：");
        // With a single item the next button is not made visible here and a toast says this is the
        // last item.
        if (mGoodsList.size() > 1) {
            btn_confirm.setVisibility(View.VISIBLE);
        } else {
            CustomToast.showToast(mContext, "当前已是最后一个货品！");
        }
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        tv_tocount.setText("数量》已取");
        tv_tocount.setOnClickListener(this);
        tv_tocount.setVisibility(View.VISIBLE);
        tv_hw_count = (TextView) findViewById(R.id.tv_hw_count);
        tv_hw_count.setVisibility(View.GONE);
        tv_stockout = (TextView) findViewById(R.id.tv_stockout);
        tv_stockout.setText("释放货位");
        tv_stockout.setOnClickListener(this);
        tv_stockout.setVisibility(View.GONE);
        findViewById(R.id.tv_next_position).setVisibility(View.GONE);
        //拣货代表货位
        tv_goods_flag = (TextView) findViewById(R.id.tv_goods_flag);
        //货位备注
        findViewById(R.id.ll_position_remark).setVisibility(View.GONE);

        // Tapping the taken count opens the count dialog.
        et_goods_downnum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        tv_goods_carry.setTextColor(getResources().getColor(R.color.Green));
        tv_goods_carry.setText("建议数量：");
        tv_carryed.setText("已取：");
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // The scanner path filters the raw text before cutting out the code; an empty
                // result clears the field and plays sound 2.
                String barcode = Util.getFiltrationBarcode(et_barcode.getText().toString());
                mBarcode =  Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    ReplenishmentCarryOrdersActivity.this.speak(2);
                    return false;
                }
                // mLastBarCode holds the previous non-empty scan. Each scan is compared with
                // it, giving sound 0 when it is the same code and 1 when it is different.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)){
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if(!TextUtils.isEmpty(mBarcode)){
                    verify();
                }
                return false;
            }
        });
        iv_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera icon takes the field text as typed, without the filtering step the
                // scan listener applies, then follows the same sound and verify steps.
                String barcode = et_barcode.getText().toString();
                mBarcode =  Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    ReplenishmentCarryOrdersActivity.this.speak(2);
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarcode)){
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if(!TextUtils.isEmpty(mBarcode)){
                    verify();
                }
            }
        });

        tv_goods_barcode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the shown main barcode to the clipboard.
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context
                        .CLIPBOARD_SERVICE);
                cm.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
    }

    /**
     * Opens a count dialog prefilled with the current taken count. When nothing is taken yet, it
     * starts from the suggested count, or from the position stock when the suggested count is
     * empty or a listed login name is used. Values are cut to int, so "2.5" starts at 2. Only OK
     * writes the number, through save(EditText).
     */
    private void showDialog() {
        final AlertDialog builder = new AlertDialog.Builder(this).create();
        builder.show();
        Window window = builder.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for et_count inside the
        // AlertDialog.
        builder.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView add = (TextView) window.findViewById(R.id.tv_add);
        TextView subtraction = (TextView) window.findViewById(R.id.tv_minus);
        String downNumStr = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        if (TextUtils.isEmpty(downNumStr) || "0".equals(downNumStr)) {
            if (TextUtils.isEmpty(mGoods.getGoodsCount()) || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user_a")) {
                count = (int) mGoods.getPurCount();
            } else {
                count = (int) Double.parseDouble(mGoods.getGoodsCount());
            }
        } else {
            count = (int) Double.parseDouble(downNumStr);
        }
        et_count.setText(count + "");
        et_count.setSelection(et_count.length());
        // Plus starts from the typed number when it is numeric, otherwise from the last count.
        add.setOnClickListener(new OnClickListener() {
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
        subtraction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1 and plus has no upper bound here; save() enforces the stock
                // limit. Both buttons step from a number typed by hand.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                if (count <= 1) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-empty numeric text goes to save(EditText); if that refuses the number, the
                // dialog stays open for a new entry.
                if (!TextUtils.isEmpty(et_count.getText().toString()) && Util.isNumeric(et_count.getText().toString())) {
                    if (!ReplenishmentCarryOrdersActivity.this.save(et_count)) return;
                    Util.hideInput(mContext, et_count);
                    builder.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                }

            }
        });
        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                builder.cancel();
            }
        });
    }

    /**
     * Replaces the taken count with the typed value rather than adding to it. A value above
     * position stock is refused with a toast and sound 2, and false keeps the dialog open.
     * Example: with stock 5, typing 6 is refused and typing 5 shows "5".
     */
    private boolean save(EditText et_count) {

        double count = Double.parseDouble(et_count.getText().toString().trim());
        if (count > mGoods.getPurCount()) {
            CustomToast.showToast(mContext, "取货数量不能大于货位库存");
            ReplenishmentCarryOrdersActivity.this.speak(2);
            return false;
        } else {
            et_goods_downnum.setText(Util.removeZero(count + ""));
        }
        mGoods.setGoods_downcount(count);
        return true;
    }

    /**
     * 验证信息
     */
    private void verify() {
        // Checks mBarcode against the current item's main code, ignoring case, and its
        // comma-separated alias codes, matched exactly, then raises the taken count. The scan
        // field is cleared before anything else.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        scanCount = null;
        if (!TextUtils.isEmpty(mBarcode)) {
            // A null alias string becomes "", so the split yields [""] and no alias matches a
            // non-empty code.
            if (mGoods.getFzBarCode() == null) {
                mGoods.setFzBarCode("");
            }
            List<String> barCodeList = Arrays.asList(mGoods.getFzBarCode().split(","));
            // With "code+count" scanning on, "ABC+4" becomes code "ABC" and count "4"; "ABC+"
            // gives an empty count and falls through to the normal branches.
            if(putOn_scan&&mBarcode.contains("+")){
                scanCount = mBarcode.split("\\+", -1)[1];
                mBarcode = mBarcode.split("\\+", -1)[0];
            }
            if (mBarcode.equalsIgnoreCase(mGoods.getBarCode()) || barCodeList.contains(mBarcode)) {
                // The match sound plays before the stock check, so a refused scan plays it and
                // then sound 2.
                speak(sound_type);
                double num = mGoods.getGoods_downcount() + 1;
                double purCont = mGoods.getPurCount();
                // This check uses the current taken count + 1 in every mode, so once taken equals
                // stock, even a "code+count" scan is refused.
                if (num > purCont) { //取货数量超过货位库存
                    CustomToast.showToast(mContext, "取货数量不能大于货位库存");
                    ReplenishmentCarryOrdersActivity.this.speak(2);
                    return;
                } else if(putOn_scan&&!TextUtils.isEmpty(scanCount)) {
                    if(Double.parseDouble(scanCount)> purCont ){
                        CustomToast.showToast(mContext, "取货数量不能大于货位库存");
                        ReplenishmentCarryOrdersActivity.this.speak(2);
                        return;
                    }else{
                        mGoods.setGoods_downcount(Double.parseDouble(scanCount));
                    }
                } else if(allPick&&mGoods.getPurCount() >0){
                    mGoods.setGoods_downcount(mGoods.getPurCount());
                }else {
                    mGoods.setGoods_downcount(num);
                }
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_downcount())));
            } else {
                speak(2);
                CustomToast.showToast(mContext, "商品信息不符");
            }
            // Reached after a match or a mismatch, but not after a refused count.
            clear();
        }
    }

    /**
     * Moves to the next item and redraws the screen; the item left behind keeps its taken count in
     * its AllotGoods. At the last item the next button is hidden instead.
     */
    private void getNext() {
        if (mSelectPosition >= mGoodsList.size() - 1) {
            btn_confirm.setVisibility(View.GONE);
            CustomToast.showToast(mContext, "当前货品已全部取货！");
        } else {
            mSelectPosition++;
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request 1001 passes its code to verify as it is, without the interception
        // step, and sound_type keeps the value from the previous scan.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                mBarcode = data.getStringExtra("barcode");
                et_barcode.setText(mBarcode);
                et_barcode.setSelection(et_barcode.length());
                verify();

            }
        }
    }

    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    private void initGoodsView() {
        // Redraws every field from mGoods.
        setPositionName(mGoods.getPostionName());
        tv_goods_name.setText(mGoods.getGoodsName());
        tv_goods_spec.setText(mGoods.getSpecName());
        tv_goods_barcode.setText(mGoods.getBarCode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_hw_count.setText("货位库存:" + Util.removeZero("" + mGoods.getPurCount()));
        //建议拣货数量
        if (!TextUtils.isEmpty(mGoods.getGoodsCount())) {
            tv_goods_needs_num.setText(Util.removeZero(mGoods.getGoodsCount()));
        } else {
            // An empty suggested count is stored as "0" so the quantity shortcut in onClick can
            // parse it; the suggested-count view is not updated in that case.
            mGoods.setGoodsCount("0");
        }
        //已取
        et_goods_downnum.setText(Util.removeZero(mGoods.getGoods_downcount() + ""));
        // Position numbers from onCreate are shown only for two listed login names.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user_a")||PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user_b")) {
            tv_goods_layout.setText(mGoods.getPos() + "号位");
            ll_goods_layout.setVisibility(View.VISIBLE);
        }
        tv_goods_flag.setText("拣货货位：" + Util.stringVal(mGoods.getTempPostion()));
        tv_goods_flag.setVisibility(View.VISIBLE);

    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_btn_msg = (TextView) findViewById(R.id.top_title);
        // The right button shows whenever the list is non-empty.
        if (mGoodsList.size() > 0) {
            top_btn_right.setVisibility(View.VISIBLE);
            if (limitNum.equals("1")) {
                top_btn_right.setText("上货");
            } else {
                top_btn_right.setText("• • •");
            }
        }
        top_btn_msg.setText("取货");
        top_btn_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left arrow feeds a synthetic back key with repeat count 0 through onKeyDown,
                // so it follows the same exit rules as the hardware key.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);

            }
        });

        top_btn_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (limitNum.equals("1")) {
                    pickGoods(false);
                } else {
                    popUpMyOverflow();
                }
            }
        });

    }

    /**
     * Builds the popup on first use and reuses it afterwards. It opens at the right edge, at the
     * top of the visible frame plus the button height. Its rows ll_sort ("上货") and ll_picking_car
     * ("再领补货单") reach pickGoods(false) and pickGoods(true) through onClick.
     */
    private void popUpMyOverflow() {
        Rect frame = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int top = frame.top + top_btn_right.getHeight();

        if (mPopupWindow == null) {
            View view = this.getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background drawable together with setOutsideTouchable lets a touch outside close
            // the popup.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            view.findViewById(R.id.ll_sort).setOnClickListener(this);
            view.findViewById(R.id.ll_picking_car).setOnClickListener(this);
            TextView sort = (TextView) view.findViewById(R.id.tv_sort);
            TextView car = (TextView) view.findViewById(R.id.tv_car);
            view.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            view.findViewById(R.id.iv_car).setVisibility(View.GONE);
            sort.setText("上货");
            car.setText("再领补货单");
        }
        mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, top);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Leaves at once only on the first item with nothing taken on it; taken counts on other
        // items are not checked. Otherwise it asks first, and confirming stores progress through
        // save(). Returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mSelectPosition == 0 && mGoods.getGoods_downcount() == 0) {
                this.finish();
            } else {
                showDialogs();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        AlertDialog dialog;
        builder.setMessage("退出取货页面，当前取货进度将暂存，确认退出？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        save();


                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog = builder.create();
        dialog.show();

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_confirm: //下一货品
                getNext();
                break;
            case R.id.ll_picking_car:
                pickGoods(true);
                break;
            case R.id.ll_sort:

                pickGoods(false);
                break;
            case R.id.tv_stockout: //释放货位
                ReleaseHW();

                break;
            case R.id.tv_tocount: //数量》已取
                // The quantity shortcut sets taken to the suggested count capped at stock:
                // suggested "8" with stock 5 gives 5, and suggested "3" gives 3. In the uncapped
                // case the text shows the suggested string as it is, without removeZero.
                if (Double.parseDouble(mGoods.getGoodsCount()) > mGoods.getPurCount()) {
                    et_goods_downnum.setText(Util.removeZero(mGoods.getPurCount() + ""));
                    mGoods.setGoods_downcount(mGoods.getPurCount());
                } else {
                    et_goods_downnum.setText(TextUtils.isEmpty(mGoods.getGoodsCount()) ? "0" : mGoods.getGoodsCount());
                    mGoods.setGoods_downcount(Double.valueOf(TextUtils.isEmpty(mGoods.getGoodsCount()) ? "0" : mGoods.getGoodsCount()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 释放货位
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReleaseHW() {
        // Posts a release request for the current item's position, goods and spec in the saved
        // warehouse to the saved address. error_code 0 moves to the next item, -2 logs out, and
        // any other code shows error_info with sound 2.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap paramsMap = HttpUtil.getBasicMap(mContext);
        paramsMap.put("method", "wdgj.pda.position.release");
        paramsMap.put("PostionName", mGoods.getPostionName());
        paramsMap.put("Goods_ID", mGoods.getGoodsID());
        paramsMap.put("Spec_ID", mGoods.getSpecID());
        paramsMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(paramsMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, JSONObject response) {
                super.onSuccess(code, headers, response);
                Logger.json(response.toString());
                // The progress dialog is closed only while the activity is alive; the failure
                // handlers here do nothing but close it.
                if (!ReplenishmentCarryOrdersActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);

                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "释放货位成功");
                    getNext();
                } else {
                    ReplenishmentCarryOrdersActivity.this.speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!ReplenishmentCarryOrdersActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!ReplenishmentCarryOrdersActivity.this.isDestroyed() && dialog != null && dialog.isShowing()) dialog.cancel();
            }
        });
    }


    /**
     * Runs on a background thread. Only the current item is flagged as paused. Rows already
     * stored for this tradeId are deleted first, so exiting again after a resume stores the new
     * progress.
     */
    private void save() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collects every stored reorder_id; read errors are ignored, and the cursor is
                // closed either way.
                Cursor c = Connector.getDatabase().rawQuery("select reorder_id from AllotGoods", null);
                List<String> idList = new ArrayList<>();
                mGoods.setPauseCarryGoods(1);
                try {
                    while (c.moveToNext()) {
                        idList.add(c.getString(c.getColumnIndex("reorder_id")));
                    }
                } catch (Exception e) {
                } finally {
                    c.close();
                }
                if (idList.contains(tradeId)) {
                    DataSupport.deleteAll(AllotGoods.class, "reorder_id = ? ", tradeId);
                    idList.removeAll(Collections.singleton(tradeId));
                }

                // After the removal above idList never holds tradeId, so this branch always runs.
                if (idList.size() == 0 || !idList.contains(tradeId)) {
                    // saveAll stores the rows first. The loop then tags each row with this order
                    // id and the join chain and saves it again, so the rows can be found by
                    // reorder_id = tradeId. Items of earlier joined orders get this tradeId too.
                    DataSupport.saveAll(mGoodsList);
                    for (int i = 0; i < mGoodsList.size(); i++) {
                        AllotGoods goods = mGoodsList.get(i);
                        goods.setReorder_id(tradeId);
                        if (!TextUtils.isEmpty(lastTradeIds)) {
                            goods.setLastTradeIds(lastTradeIds);
                        }
                        goods.save();
                    }
                }
                // Closes the screen once the write is done.
                finish();


            }
        }).start();
    }

    /**
     * 上货、捡货
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void pickGoods(boolean isCar) {
        // Works on a copy. When the order is not already in the chain, the earlier orders' items
        // are removed from the copy so only this order's own items are counted.
        List<AllotGoods> userProductList = new ArrayList<>();
        final List<AllotGoods> notPickingList = new ArrayList<>();
        userProductList.addAll(mGoodsList);
        if (!exsit) {
            if (!TextUtils.isEmpty(lastTradeIds)) {
                userProductList.removeAll(lastGoodsList);
            }
            if (isCar) {
                for (AllotGoods goods : userProductList) {
                    if (goods.getGoods_downcount() == 0) {
                        notPickingList.add(goods);
                    }
                }
                // For "再领补货单" on a new order, it refuses only when none of this order's own items
                // has been taken; e.g. 3 own items all at 0 shows "请先取货!". Putting on is checked
                // in startActivity instead.
                if (notPickingList.size() == userProductList.size()) {
                    CustomToast.showToast(mContext, "请先取货!");
                    speak(2);
                    return;
                } else if (notPickingList.size() > 0) {
                    userProductList.removeAll(notPickingList);
                }
            }
        }


        // The full mGoodsList is passed on, not the filtered copy.
        startActivity(isCar);


    }



    /**
     * Builds the Intent for the next screen, then deletes this order's stored rows and finishes.
     * The boolean parameter sets this apart from Activity.startActivity(Intent), which it calls.
     */
    private void startActivity(boolean isCar) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (isCar) {
            intent.setClass(mContext, ReplenishmentListActivity.class);
            // The order list gets the whole list, taken or not, under the key onCreate reads when
            // the screen returns with another order.
            bundle.putParcelableArrayList("ReplenishmentOrderDetails", (ArrayList<? extends Parcelable>) mGoodsList);
        } else {
            // For putting on, untaken items are removed from mGoodsList itself; if none remain, it
            // stops with a toast before anything is deleted.
            List<AllotGoods> allotGoodsList = new ArrayList<>();
            for (AllotGoods goods : mGoodsList) {
                if (goods.getGoods_downcount() == 0) {
                    allotGoodsList.add(goods);
                }
            }
            if (allotGoodsList.size() > 0) {
                mGoodsList.removeAll(allotGoodsList);
            }
            if (mGoodsList.size() == 0) {
                CustomToast.showToast(mContext, "请先取货！");
                return;
            }
            //捡货排序
            AllotGoods[] allotGoodses = new AllotGoods[mGoodsList.size()];
            allotGoodses = mGoodsList.toArray(allotGoodses);
            // Sorted by picking position so the putting-on screen walks positions in order.
            Arrays.sort(allotGoodses, new PositionNameComparator());
            List<AllotGoods> allotGoodses_sort = new ArrayList<>();
            allotGoodses_sort.addAll(Arrays.asList(allotGoodses));
            intent.setClass(mContext, NewReplenishmentUpOrdersActivity.class);
            bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) allotGoodses_sort);
            intent.putExtra("stockdb_id", tradeId);
        }
        if (!exsit) {
            // The new order id is put first: "C" with chain "A,B" gives "C,A,B", and with no chain
            // gives "C". An order already in the chain leaves it unchanged.
            lastTradeIds = tradeId + (TextUtils.isEmpty(lastTradeIds) ? "" : ("," + lastTradeIds));
        }
        intent.putExtra("last_ReplenishmentOrder_ID", lastTradeIds);
        intent.putExtras(bundle);
        startActivity(intent);
        // Stored progress for this order is dropped because the list now travels through the
        // Intent.
        DataSupport.deleteAll(AllotGoods.class, "reorder_id = ? ", tradeId);
        finish();
    }


    private class PositionNameComparator implements Comparator<AllotGoods> {
        /**
         * Plain string comparison, so "A10" sorts before "A2".
         */
        public int compare(AllotGoods allotGoods1, AllotGoods allotGoods2) {
            return allotGoods1.getTempPostion().compareTo(allotGoods2.getTempPostion());
        }
    }


}

/*
 * Records how many units of each goods the operator takes from a series of storage positions and
 * posts those counts to the server address saved in preferences. The goods list, its starting
 * index and an order id come from the launching Intent; mGoods is always the entry at
 * mSelectPosition. A scan runs through verify(), which matches the code against the goods' main
 * and comma-separated extra barcodes and raises the taken count, while showDialog() and the 数量》已取
 * button set the count directly; each path is capped by the position stock. Confirming calls
 * upGoods(), whose success callback may release the position through ReleaseHW() and then either
 * moves on with getNext() or ends the order with finishReplenishment(). The callbacks read the
 * shared flags finish, lastGoods, failureCount and uuID, so their result depends on whether the
 * back dialog, the title button or the confirm button started the request.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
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
import com.df.cloud.util.NumberUtil;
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

public class ReplenishmentSimpleCarryOrdersActivity extends BaseActivity implements View.OnClickListener {
    private ScanEditText et_barcode;
    private TextView tv_goods_position;
    private ImageView iv_camera;
    /**
     * Code from the last scan after filtering; verify() may cut a "+count" suffix off it before
     * matching.
     */
    private String mBarcode;
    /**
     * Goods rows from the Intent; every request builds its goods array from this list, with each
     * row's current taken count.
     */
    private List<AllotGoods> mGoodsList = new ArrayList<>();
    private Context mContext;
    /**
     * Index into mGoodsList of the goods on screen; getNext() advances it and wraps to 0.
     */
    private int mSelectPosition;
    /**
     * The goods at mSelectPosition; scans, the count dialog and requests all read and change this
     * object.
     */
    private AllotGoods mGoods;
    private TextView tv_goods_barcode;
    private TextView tv_goods_spec;
    private TextView tv_goods_name;
    private TextView tv_goods_unit;
    private TextView tv_goods_needs_num;
    private TextView et_goods_downnum;
    private TextView tv_goods_carry;
    private TextView tv_carryed;
    private Button btn_confirm;
    private TextView tv_next_position;
    private String mLastBarCode = "";
    /**
     * True while the screen is in its exit flow: after upGoods() or ReleaseHW() succeeds, the
     * order is ended instead of moving to the next position.
     */
    private boolean finish = false;
    /**
     * Counts upGoods() failures; with finish set, the second one closes the screen.
     */
    private int failureCount = 0;
    /**
     * Action id sent as ActID by upGoods(); it is kept across failed attempts and cleared only
     * after a successful put-up or release.
     */
    private String uuID = null;
    private TextView top_btn_right;
    /**
     * Read from the fast_replenishment preference: when on, a matching scan or the 数量》已取 button
     * takes the whole position stock instead of one unit or the needed count.
     */
    private boolean allPick;
    private TextView tv_stockout;
    private PopupWindow mPopupWindow;
    private TextView tv_tocount;
    private TextView tv_hw_count;
    /**
     * Order id from the stockdb_id extra, sent as ID and inside the content JSON of each request.
     */
    private String tradeId;
    /**
     * From the put_on_scan preference; when on, a scan of the form code+count sets the taken count
     * to that count.
     */
    private boolean putOn_scan;
    /**
     * Count part of a "code+count" scan; reset to null at the start of each verify().
     */
    private String scanCount;
    /**
     * Set by setNextPosition() when the last list index is shown; the title button then puts up
     * directly and a successful put-up ends the order.
     */
    private boolean lastGoods;
    /**
     * Working value of the count dialog, shared by its plus and minus buttons and set afresh each
     * time the dialog opens.
     */
    private double count;
    private TextView tv_goods_downnum;
    private LinearLayout ll_goods_layout;
    /**
     * Sound passed to speak() on a matching scan: 0 for a repeat of the previous code, 1 for a new
     * one; failures use speak(2) throughout.
     */
    private int sound_type;

    /**
     * Reads the order id, start index and goods list from the Intent before building views.
     * initView() must run before initGoodsView(), because setNextPosition() relabels btn_confirm
     * and fills tv_next_position, which initView() finds and first labels.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_operation);
        mContext = this;

        tradeId = getIntent().getStringExtra("stockdb_id");
        mSelectPosition = getIntent().getIntExtra("selectposition", 0);
        // getExtras() and the parcelable list are read without a null check, so the Intent must
        // carry checkorder_no with an entry at selectposition, or get(mSelectPosition) throws.
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        mGoods = mGoodsList.get(mSelectPosition);
        allPick = PreferenceUtils.getPrefBoolean(mContext, "fast_replenishment", false);
        putOn_scan = PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
        initView();
        initTitle();
        initGoodsView();

    }

    private void setPositionName(String positionName) {
        tv_goods_position.setText("当前货位：" + positionName);
    }

    /**
     * Finds the views, sets fixed labels and wires scanner, camera, count and copy listeners;
     * ll_goods_layout and the 释放货位 view start hidden.
     */
    private void initView() {
        et_barcode = ((ScanEditText) findViewById(R.id.et_barcode));
        iv_camera = ((ImageView) findViewById(R.id.iv_camera));

        tv_goods_position = ((TextView) findViewById(R.id.tv_goods_position));
        tv_goods_barcode = ((TextView) findViewById(R.id.tv_goods_barcode));
        tv_goods_spec = ((TextView) findViewById(R.id.tv_goods_spec));
        tv_goods_name = ((TextView) findViewById(R.id.tv_goods_name));
        tv_goods_unit = ((TextView) findViewById(R.id.tv_goods_unit));
        tv_goods_needs_num = ((TextView) findViewById(R.id.tv_goods_needs_num));
        et_goods_downnum = ((TextView) findViewById(R.id.et_goods_downnum));
        ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
        ll_goods_layout.setVisibility(View.GONE);
        tv_goods_carry = ((TextView) findViewById(R.id.tv_goods_carry));
        tv_carryed = ((TextView) findViewById(R.id.tv_carryed));


        btn_confirm = ((Button) findViewById(R.id.btn_confirm));
        btn_confirm.setText("下一货位");
        btn_confirm.setOnClickListener(this);
        btn_confirm.setVisibility(View.VISIBLE);

        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        tv_tocount.setText("数量》已取");
        tv_tocount.setOnClickListener(this);
        tv_tocount.setVisibility(View.VISIBLE);

        tv_hw_count = (TextView) findViewById(R.id.tv_hw_count);
        tv_hw_count.setVisibility(View.VISIBLE);

        tv_stockout = (TextView) findViewById(R.id.tv_stockout);
        tv_stockout.setText("释放货位");
        tv_stockout.setOnClickListener(this);
        tv_stockout.setVisibility(View.GONE);

        tv_next_position = ((TextView) findViewById(R.id.tv_next_position));

        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();

            }
        });

        tv_goods_carry.setTextColor(getResources().getColor(R.color.Green));
        tv_goods_carry.setText("建议数量：");
        tv_carryed.setText("已取：");

        // Scanner input: the text is filtered and trimmed by Util before use; an empty result
        // clears the field and plays the failure sound without calling verify().
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barCode = et_barcode.getText().toString();
                String filtrationBarcode = Util.getFiltrationBarcode(barCode);
                mBarcode = Util.barcodeIntercept(filtrationBarcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // mLastBarCode holds the previous non-empty scan, so every scan is compared with
                // the one before it. The same code gives sound_type 0, a different code
                // gives 1.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                    }
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode))
                    verify();
                return false;
            }
        });

        // Same sound_type bookkeeping as the scan listener, but the typed text goes only through
        // Util.barcodeIntercept, skipping Util.getFiltrationBarcode.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                    }
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode))
                    verify();
            }
        });

        // Tapping the shown barcode copies it to the system clipboard.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
    }

    /**
     * Opens a count editor prefilled with the best known count; OK writes it through save(), which
     * may refuse and keep the dialog open, and Cancel closes without changing the goods.
     */
    private void showDialog() {

        final Dialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when built without an EditText of its own, which
        // keeps the soft keyboard from et_count; clearing the flag lets it appear.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button btnOk = (Button) window.findViewById(R.id.btn_ok);

        TextView tvAdd = (TextView) window.findViewById(R.id.tv_add);
        TextView tvMinus = (TextView) window.findViewById(R.id.tv_minus);

        String tempStr = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);

        // Prefill order: the shown taken count if it isn't empty or "0", else the whole stock in
        // fast mode, else the needed count. With "0" shown, fast mode off and a needed count of
        // "5", count becomes 5.0 and Util.removeZero formats it.
        if (!TextUtils.isEmpty(tempStr) && !"0".equals(tempStr)) {
            count = NumberUtil.parseDouble(tempStr);
        } else if (allPick) {
            count = mGoods.getPurCount();
        } else {
            count = NumberUtil.parseDouble(mGoods.getGoodsCount());
        }
        et_count.setText(Util.removeZero("" + count));
        et_count.setSelection(et_count.length());

        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the typed text isn't numeric, plus adds 1 to the last count value instead;
                // there is no upper cap here, since save() checks the stock.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = NumberUtil.parseDouble(typed);
                }
                count = count + 1;
                et_count.setText(Util.removeZero("" + count));
                et_count.setSelection(et_count.length());
            }
        });

        tvMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = NumberUtil.parseDouble(typed);
                }
                // Minus never goes below 1: a count of 3 becomes 2, while 1 or a smaller typed
                // value is left as it is.
                if (count <= 1) {
                    return;
                }
                count = count - 1;
                et_count.setText(Util.removeZero("" + count));
                et_count.setSelection(et_count.length());
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(et_count.getText().toString()) || !Util.isNumeric(et_count.getText().toString())) {
                    CustomToast.showToast(mContext, "请输入数量");
                } else {
                    // save() returns false when the count exceeds the stock, so the dialog stays
                    // open for another try.
                    if (!save(et_count)) {
                        return;
                    }
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                }
            }
        });

        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });

    }

    /**
     * Applies a dialog count to the screen and to mGoods; a value above the position stock is
     * refused with a toast and the failure sound. With stock 5, typing 7 is refused and 5 is
     * accepted.
     */
    private boolean save(EditText et_count) {
        String newCount = et_count.getText().toString().trim();
        // Parsed only after the OK handler's empty and Util.isNumeric checks pass.
        double tempCount = Double.parseDouble(newCount);
        if (tempCount > mGoods.getPurCount()) {
            CustomToast.showToast(mContext, "取货数量不能大于货位库存");
            speak(2);
            return false;
        }
        et_goods_downnum.setText(Util.removeZero(tempCount + ""));
        mGoods.setGoods_downcount(tempCount);
        return true;
    }

    /**
     * Checks the scanned code against the current goods and updates its taken count. The input
     * field is emptied first, so a refused scan still leaves it blank.
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        scanCount = null;
        if (!TextUtils.isEmpty(mBarcode)) {
            // A null extra-barcode string is replaced with "" so the split below can run.
            if (mGoods.getFzBarCode() == null) {
                mGoods.setFzBarCode("");
            }
            List<String> fzBarcodeList = Arrays.asList(mGoods.getFzBarCode().split(","));
            if (putOn_scan) {
                // Only a "+" with text after it splits the scan: "ABC+5" gives code "ABC" and
                // count "5", and "A+B+C" gives "A" and "B". "ABC+" stays whole, since String.split
                // drops the trailing empty piece.
                if (mBarcode.contains("+") && mBarcode.split("\\+").length > 1) {
                    scanCount = mBarcode.split("\\+")[1];
                    mBarcode = mBarcode.split("\\+")[0];
                }
            }
            // The main barcode is compared ignoring case; the extra barcodes must match exactly.
            if (mBarcode.equalsIgnoreCase(mGoods.getBarCode()) || fzBarcodeList.contains(mBarcode)) {
                // The match sound plays before the count checks, so a scan later refused over
                // stock plays it and then speak(2).
                speak(sound_type);

                // A scanned count replaces the taken count instead of adding to it; "7" against
                // stock 5 is refused and the count is left unchanged.
                if (putOn_scan && !TextUtils.isEmpty(scanCount)) {
                    if (NumberUtil.parseDouble(scanCount) > mGoods.getPurCount()) {
                        CustomToast.showToast(mContext, "取货数量不能大于货位库存");
                        speak(2);
                        // These early returns skip clear() and the write-back to mGoodsList.
                        return;
                    }
                    mGoods.setGoods_downcount(NumberUtil.parseDouble(scanCount));
                } else {
                    // In fast mode with stock above 0, every matching scan sets the count to the
                    // full stock. With stock 0 it falls to the +1 branch, which refuses 1 > 0 when
                    // nothing was taken yet.
                    if (allPick && mGoods.getPurCount() > 0) {
                        mGoods.setGoods_downcount(mGoods.getPurCount());
                    } else {
                        // Taken 2 with stock 3 becomes 3; the next scan would make 4 and is
                        // refused, leaving 3.
                        double newCount = mGoods.getGoods_downcount() + 1;
                        if (newCount > mGoods.getPurCount()) {
                            CustomToast.showToast(mContext, "取货数量不能大于货位库存");
                            speak(2);
                            return;
                        }
                        mGoods.setGoods_downcount(newCount);
                    }

                }

                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_downcount())));
                // Writes the updated goods back at the selected index of the list that the
                // requests later read.
                mGoodsList.set(mSelectPosition, mGoods);
            } else {
                speak(2);
                CustomToast.showToast(mContext, "商品信息不符");
            }
            clear();
        }
    }

    /**
     * Moves to the next goods whose ReleaseFlag isn't "1", wrapping to the start, and redraws the
     * screen for it.
     */
    private void getNext() {
        mSelectPosition = mSelectPosition + 1;
        // With 3 goods, index 2 wraps to 0.
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = 0;
        }

        mGoods = mGoodsList.get(mSelectPosition);
        //判断是否是已完成的货位
        if (mGoods.getReleaseFlag().equals("1")) {
            // Recurses until it finds an entry not flagged "1" by ReleaseHW(); the flag is checked
            // only here, not for the starting index from the Intent.
            getNext();
            return;
        }
        initGoodsView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1001:
                        mBarcode = data.getStringExtra("barcode");
                        et_barcode.setText(mBarcode);
                        et_barcode.setSelection(et_barcode.length());
                        verify();
                        break;
                }
        }
    }

    /**
     * Empties the scan field and gives it focus again for the next scan.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Shows the current goods' position, name, spec, barcode, unit, stock, needed and taken
     * counts, then the next-position line.
     */
    private void initGoodsView() {
        setPositionName(mGoods.getPostionName());
        tv_goods_name.setText(mGoods.getGoodsName());
        tv_goods_spec.setText(mGoods.getSpecName());
        tv_goods_barcode.setText(mGoods.getBarCode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_hw_count.setText("货位库存:" + Util.removeZero(mGoods.getPurCount() + ""));
        tv_goods_needs_num.setText(Util.removeZero(NumberUtil.parseDouble(mGoods.getGoodsCount()) + ""));
        et_goods_downnum.setText(Util.removeZero(mGoods.getGoods_downcount() + ""));
        setNextPosition();
    }

    /**
     * Sets lastGoods and the next-position line. On the last index it shows a toast, hides the
     * line and relabels the confirm button 完成上货; with 4 goods at index 1, the line shows the
     * position name of index 2.
     */
    private void setNextPosition() {
        lastGoods = false;
        if (mSelectPosition == mGoodsList.size() - 1) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            lastGoods = true;
            tv_next_position.setVisibility(View.GONE);
            btn_confirm.setText("完成上货");
        } else if (mGoodsList.size() == 1) {
            tv_next_position.setVisibility(View.GONE);
        } else {
            tv_next_position.setText("下一货位：" + mGoodsList.get(mSelectPosition + 1).getPostionName());
            tv_next_position.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the title and wires the back and right title buttons.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = ((TextView) findViewById(R.id.top_btn_right));
        TextView top_title = (TextView) findViewById(R.id.top_title);

        // The right button becomes visible with 上货 whenever the list has any goods.
        if (mGoodsList.size() >= 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("上货");
        }

        top_title.setText("快捷上货");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow sends a synthetic back key through onKeyDown(), so it takes the
                // same exit dialog as the hardware key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last goods the button puts up and ends the order at once; otherwise it
                // opens the menu offering 快捷上货 and 开始上货.
                if (lastGoods) {
                    fastUpGoods();
                    return;
                }
                popUpMyOverflow();
            }
        });
    }

    /**
     * Shows a small menu under the title bar, anchored to the top right.
     */
    private void popUpMyOverflow() {
        Rect frame = new Rect();
        ReplenishmentSimpleCarryOrdersActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible display frame's top is the status bar height, which is added to the title
        // button height so the menu opens below the bar.
        int statusBarHeight = frame.top;
        int contextViewTop = top_btn_right.getHeight() + statusBarHeight;
        // The popup and its listeners are built once and reused on later opens; its items route to
        // onClick() through ll_sort and ll_picking_car.
        if (mPopupWindow == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            mPopupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

            LinearLayout ll_sort = (LinearLayout) contentView.findViewById(R.id.ll_sort);
            LinearLayout ll_picking_car = (LinearLayout) contentView.findViewById(R.id.ll_picking_car);
            ll_sort.setOnClickListener(this);
            ll_picking_car.setOnClickListener(this);
            TextView tv_sort = (TextView) contentView.findViewById(R.id.tv_sort);
            TextView tv_car = (TextView) contentView.findViewById(R.id.tv_car);
            contentView.findViewById(R.id.iv_sort).setVisibility(View.GONE);
            contentView.findViewById(R.id.iv_car).setVisibility(View.GONE);
            tv_sort.setText("快捷上货");
            tv_car.setText("开始上货");
        }
        mPopupWindow.showAtLocation(top_btn_right, Gravity.TOP | Gravity.RIGHT, 0, contextViewTop);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press opens the exit dialog and consumes the key; events with a
        // repeat count above 0 go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            showDialogs();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exit dialog with three cases. On the first goods with nothing taken the screen closes with
     * no request. With something taken, OK puts up the current goods via upGoods() and, because
     * finish is set, ends the order on success. On a later goods with nothing taken, OK ends the
     * order directly.
     */
    private void showDialogs() {
        int type = 1;
        String msg = "";
        // finish and failureCount are set before the user answers so that the request started by
        // OK sees the exit flow; Cancel sets finish back to false.
        finish = true;
        failureCount = 0;
        // Uses List.indexOf, which compares through AllotGoods.equals.
        if (mGoodsList.indexOf(mGoods) == 0) {
            if (mGoods.getGoods_downcount() == 0) {
                finish();
                return;
            }
            msg = "补货单首个货品已取货品数量不为0，确认快捷上货当前货品并结束补货单？";
        } else if (mGoods.getGoods_downcount() == 0) {
            msg = "当前正在补货中，确认结束补货单？";
            type = 2;
        } else {
            msg = "当前正在补货中，确认快捷上货当前货品并结束补货单？";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // A copy of type that the anonymous listener can capture.
        int finalType = type;
        builder.setMessage(msg).setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (finalType == 1) {
                            upGoods();
                        } else {
                            finishReplenishment();
                        }
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish = false;
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Routes the confirm button, the two menu items and the 数量》已取 button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // 下一货位 puts up the current goods; on success upGoods() moves to the next position
                // or ends the order.
                upGoods();
                break;
            case R.id.ll_sort:
                fastUpGoods();
                break;
            case R.id.ll_picking_car:
                pickGoods(false);
                break;
            case R.id.tv_tocount:
                // In the non-quick branch, this button checks the requested count against the
                // position stock, as save() and verify() do.
                if (allPick) {
                    // Fast mode takes the whole position stock with no check against the needed
                    // count.
                    et_goods_downnum.setText(Util.removeZero(mGoods.getPurCount() + ""));
                    mGoods.setGoods_downcount(mGoods.getPurCount());
                } else {
                    if (NumberUtil.parseDouble(mGoods.getGoodsCount()) > mGoods.getPurCount()) {
                        CustomToast.showToast(mContext, "取货数量不能大于货位库存");
                        speak(2);
                        break;
                    }
                    et_goods_downnum.setText(Util.removeZero(NumberUtil.parseDouble(mGoods.getGoodsCount()) + ""));
                    mGoods.setGoods_downcount(NumberUtil.parseDouble(mGoods.getGoodsCount()));
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReleaseHW() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(
                mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.position.release");
        map.put("PostionName", mGoods.getPostionName());
        map.put("Goods_ID", mGoods.getGoodsID());
        map.put("Spec_ID", mGoods.getSpecID());
        map.put("SearchType", "2");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        final String database_url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(database_url, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // The progress dialog is cancelled only while the activity is alive; the
                        // response handling below runs either way.
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        // -2 hands off to LoginOutUtil.logout; 0 is success; any other code shows
                        // the server's error_info.
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code == 0) {
                            // The put-up that led here is finished, so the next put-up gets a new
                            // action id.
                            uuID = null;
                            CustomToast.showToast(mContext, "释放货位成功");
                            // Flagged "1" so getNext() skips this goods from now on.
                            mGoods.setReleaseFlag("1");
                            mGoodsList.set(mSelectPosition, mGoods);
                            // In the exit flow or on the last goods the order is ended. Otherwise
                            // the stock drops by the taken amount, so stock 6 with 6 taken becomes
                            // 0, and the screen moves on.
                            if (lastGoods || finish) {
                                finishReplenishment();
                            } else {
                                //重置数据
                                mGoods.setPurCount(mGoods.getPurCount()-mGoods.getGoods_downcount());
                                mGoods.setGoods_downcount(0);
                                mGoodsList.set(mSelectPosition, mGoods);
                                getNext();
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
     * Posts the taken counts of all goods in one request with OperationType 2. It refuses when no
     * goods has a count above 0, yet it sends every row, zero counts included. On success it only
     * hides the keyboard and progress dialog; no local count or screen changes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void pickGoods(boolean fastUp) {
        boolean noneTaken = true;
        for (AllotGoods goods : mGoodsList) {
            if (goods.getGoods_downcount() > 0) {
                noneTaken = false;
                break;
            }
        }
        if (noneTaken) {
            CustomToast.showToast(mContext, "上货数量为空");
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(
                mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);

        map.put("method", "wdgj.pda.replenishment.confirm");
        List<ReplenishmentGoods> lists = new ArrayList<>();

        for (AllotGoods mGoods : mGoodsList) {
            ReplenishmentGoods tempGoods = new ReplenishmentGoods(mGoods.getGoodsID(), mGoods.getSpecID(),
                    mGoods.getGoodsName(), mGoods.getGoods_downcount() + "", mGoods.getRecID());
            lists.add(tempGoods);
        }
        map.put("ID", tradeId);
        map.put("OperationType", "2");
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        String contentStr = JSONArray.toJSONString(lists);
        // content is built by string concatenation around the fastjson array; for tradeId "12" it
        // reads {"tradeid":"12","goods":[...]}. The operator goes in the separate operater
        // parameter here.
        String result = "{" + "\"tradeid\"" + ":" + "\"" + tradeId + "\","
                + "\"" + "goods" + "\"" + ":" + contentStr + "}";
        Logger.d(result);
        map.put("content", result);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        final String database_url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(database_url, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code != 0) {
                            clear();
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
     * Posts the current goods' taken count with OperationType 3, then on success either releases
     * the position, ends the order, or resets the counts and moves on. It refuses a count of 0 or
     * less.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void upGoods() {

        if (mGoods.getGoods_downcount() <= 0) {
            CustomToast.showToast(mContext, "数量不能为0");
            speak(2);
            return;
        }
        // Reuses the id left by a failed attempt, so a retry of the same put-up sends the same
        // ActID.
        if (uuID == null) {
            uuID = getGoodsUUID();
        }
        // The confirm button is disabled until one of the callbacks re-enables it, so it can't
        // start a second request meanwhile.
        btn_confirm.setClickable(false);
        final ProgressDialog dialog = DialogUtil.showProgressDialog(
                mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);

        map.put("method", "wdgj.pda.replenishment.upstock");
        map.put("OperationType", "3");
        map.put("ID", tradeId);
        map.put("ActID", uuID);
        List<ReplenishmentGoods> lists = new ArrayList<>();

        ReplenishmentGoods tempGoods = new ReplenishmentGoods(mGoods.getGoodsID(), mGoods.getSpecID(),
                mGoods.getGoodsName(), mGoods.getGoods_downcount() + "", mGoods.getRecID());
        lists.add(tempGoods);

        String contentStr = JSONArray.toJSONString(lists);
        // Unlike pickGoods(), the operator name goes inside the content JSON here.
        String result = "{" + "\"tradeid\"" + ":" + "\"" + tradeId + "\"," +
                "\"operater\"" + ":" + "\"" + PreferenceUtils.getPrefString(mContext, "loginname", "") + "\"," +
                "\"goods\"" + ":" + contentStr + "}";
        Logger.d(result);
        map.put("content", result);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        final String database_url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(database_url, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        btn_confirm.setClickable(true);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code == 0) {
                            // Release only with the release_hw preference on and the taken count
                            // reaching the stock: stock 5 taken 5 releases, taken 4 doesn't. uuID
                            // stays set until ReleaseHW() succeeds.
                            if (PreferenceUtils.getPrefBoolean(mContext, "release_hw", false)
                                    && mGoods.getGoods_downcount() >= mGoods.getPurCount()) {
                                ReleaseHW();
                            } else {
                                uuID = null;
                                if (finish || lastGoods) {
                                    finishReplenishment();
                                } else {
                                    //重置数据
                                    mGoods.setPurCount(mGoods.getPurCount()-mGoods.getGoods_downcount());
                                    // With stock 10 and taken 4, the goods is left with stock 6
                                    // and taken 0 before moving on.
                                    mGoods.setGoods_downcount(0);
                                    getNext();
                                }
                            }
                        } else {
                            // failureCount is reset when the back dialog opens or quick put-up
                            // starts. Once the exit
                            // flow is active, the second failure closes the screen without ending
                            // the order.
                            failureCount++;
                            if (failureCount >= 2 && finish) {
                                finish();
                            }
                            clear();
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
                        btn_confirm.setClickable(true);
                        // Network and parse failures use the same failure count and exit rule as
                        // the error-code branch.
                        failureCount++;
                        if (failureCount >= 2 && finish) {
                            finish();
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
                        btn_confirm.setClickable(true);
                        failureCount++;
                        if (failureCount >= 2 && finish) {
                            finish();
                        }
                        clear();
                        speak(2);
                    }
                });
    }

    /**
     * One goods row for a request; fastjson names the JSON keys after these getters (goodsid,
     * specid, goodsname, num, recid). num is a double turned to text by concatenation, so a count
     * of 3 is sent as "3.0".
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

    /**
     * Ends the order with OperationType 4, sending every goods with its current taken count. When
     * reached from the exit flow, the current goods still holds its count, since the reset happens
     * only on the getNext() path. Success closes the screen.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void finishReplenishment() {

        final ProgressDialog dialog = DialogUtil.showProgressDialog(
                mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);

        map.put("method", "wdgj.pda.replenishment.upstock");
        map.put("OperationType", "4");
        map.put("ID", tradeId);
        List<ReplenishmentGoods> lists = new ArrayList<>();
        for (AllotGoods mGoods : mGoodsList) {
            ReplenishmentGoods tempGoods = new ReplenishmentGoods(mGoods.getGoodsID(),
                    mGoods.getSpecID(), mGoods.getGoodsName(), mGoods.getGoods_downcount() + "",
                    mGoods.getRecID());
            lists.add(tempGoods);
        }

        String contentStr = JSONArray.toJSONString(lists);
        String result = "{" + "\"tradeid\"" + ":" + "\"" + tradeId + "\"," +
                "\"operater\"" + ":" + "\"" + PreferenceUtils.getPrefString(mContext, "loginname", "") + "\"," +
                "\"goods\"" + ":" + contentStr + "}";
        Logger.d(result);
        map.put("content", result);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        final String database_url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(database_url, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        Util.hideInput(mContext, et_barcode);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int error_code = response.optInt("error_code");
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (error_code == 0) {
                            // Only a server error_code of 0 closes the screen; errors and failures
                            // leave it open for another try.
                            CustomToast.showToast(mContext, "补货单已结束");
                            finish();
                        } else {
                            clear();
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
     * 快捷上货: puts up what was taken and ends the order, as 一键补货 does on the put-up screen.
     * Only the current goods holds a taken count (下一货位 put up those before it); with none taken
     * upGoods refuses and the order goes on.
     */
    private void fastUpGoods() {
        finish = mGoods.getGoods_downcount() > 0;
        failureCount = 0;
        upGoods();
    }

    /**
     * A fresh random UUID per call; upGoods() stores it in uuID and reuses it until success.
     */
    private String getGoodsUUID() {
        String UUIDStr = UUID.randomUUID().toString();
        return UUIDStr;
    }

    /**
     * Handler on the main looper that every -2 error branch passes to LoginOutUtil.logout with
     * code 100.
     */
    private android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }
    };
}

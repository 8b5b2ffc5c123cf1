/*
 * Drives the screen where goods are returned against a set of trades: it receives a list of
 * entries, each with a needed count and a returned (down) count, and lets the user raise the
 * returned count of the current entry by scanning barcodes, tapping the fill-all button or typing
 * a number in a dialog. Navigation moves an index (mSelectPosition) through the list, and
 * setNextPosition starts a worker thread that posts the next unfinished position back through
 * mHandler. When no entry is left unfinished, a delayed message 1 calls goodsConfirm, which posts
 * every non-zero returned count, split per trade, to the server and then returns to
 * GoodsReturnByTradeActivity. The entries are edited in place, so the list that goodsConfirm sends
 * is the same one the scan, dialog and navigation code update.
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

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.TradeGoods;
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
 * The current entry is held in mGoods and indexed by mSelectPosition; most handlers update the
 * entry's down count first and then either advance with getNext or refresh the labels and call
 * setNextPosition.
 */
public class GoodsReturnByTradeDetailActivity extends BaseActivity {

    private TextView tv_goods_position;
    private TextView tv_goods_barcode;
    private TextView tv_goods_spec;
    private TextView tv_goods_name;
    private TextView tv_goods_needs_num;
    private TextView tv_goods_unit;
    private TextView et_goods_downnum;
    private TextView tv_stockout;
    private TextView tv_tocount;
    private TextView tv_next_position;
    private TextView tv_goods_code;
    private TextView tv_hw_change;
    private TextView tv_goods_positionremark;
    private TextView tv_goods_carry;
    private TextView tv_remain_num;
    private LinearLayout ll_goods_layout;
    private TextView tv_goods_layout;
    private TextView tv_goods_flag;
    private TextView tv_check_pic, tv_carryed;
    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private ImageView iv_goods_img;
    private Context mContext;

    private TextView top_btn_right;
    private LinearLayout ll_goods_code;
    private LinearLayout ll_wave_goods;
    private LinearLayout ll_wave_spec;
    private LinearLayout ll_barcode;
    private LinearLayout ll_unit;
    private LinearLayout ll_picked;
    private LinearLayout ll_position_remark;
    /**
     * Entry currently shown; it is an element of mGoodsList, so setting its down count also
     * changes the list that goodsConfirm later reads.
     */
    private SingleGoods mGoods;
    /**
     * Set only by getNextPosition when every entry is complete; onKeyDown then leaves without
     * asking for confirmation.
     */
    private boolean isFinshed;
    /**
     * Replaced in onCreate by the list from the intent extras, so the initial empty list is only a
     * placeholder before that.
     */
    private List<SingleGoods> mGoodsList = new ArrayList<>();
    /**
     * Main barcode of each entry, in list order; verify uses it to tell a barcode that belongs to
     * another entry from one that matches nothing.
     */
    private List<String> mBarcodes = new ArrayList<>();
    private String mBarcode;
    /**
     * Starts empty so the first valid scan is treated as a repeat and plays sound 0.
     */
    private String mLastBarCode = "";
    /**
     * Sound passed to speak on a successful scan: 0 when the barcode equals the previous one, 1
     * when it changed.
     */
    private int sound_type;
    /**
     * Index of mGoods in mGoodsList; getNext briefly sets it to -1 while searching, and
     * setNextPosition reads -2 as 0.
     */
    private int mSelectPosition;
    /**
     * Working value for the plus and minus buttons of the count dialog, as a whole number.
     */
    private int count;
    private boolean bDeliverySound;
    /**
     * When true, completing an entry moves straight to the next unfinished one; when false the
     * labels are refreshed and the entry stays on screen.
     */
    private boolean picking_next;
    /**
     * When true, one matching scan marks the whole needed count as returned without asking the
     * server for a conversion.
     */
    private boolean singleScan;
    /**
     * When true, a scan that does not match a completed current entry is tried against the next
     * unfinished entry.
     */
    private boolean auto_next;
    /**
     * picname and picurl are copied from the current entry in initGoodsView; layout_size_limit is
     * the font-size setting whose first two characters are parsed as a number.
     */
    private String picurl, picname, layout_size_limit, goods_name;
    /**
     * Guards goodsConfirm against a second submit while a request is in flight; every response
     * callback sets it back to false.
     */
    private boolean saveClick;
    /**
     * Only its size is used, as the trade count in the submitted content.
     */
    private List<TradeGoods> orderList;
    /**
     * Lets setRemainHwNum subtract one from its count on its first call only.
     */
    private boolean firstGoods;
    /**
     * Set when at most one unfinished entry remains; nothing in this class sets it back to false.
     */
    private boolean lastGoods = false;
    /**
     * Last quantity-per-scan value returned by the conversion request; verify parses it as a
     * double.
     */
    private String convertCode = "1";
    /**
     * Bound to the main looper so the worker thread in setNextPosition can update views by posting
     * message 99, and delayed message 1 triggers the final submit.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent with a one-second delay by getNext, getNextPosition and setNextPosition
                // once no unfinished entry is left.
                case 1:
                    goodsConfirm();
                    break;
                case 99:
                    // The worker thread stores the list index as a boxed Integer in obj.
                    int position = (int) msg.obj;

                    // Example: an entry at position "B-02" with count 3.0 gives the label text
                    // "下一货位：B-02X 3", since removeZero is applied to the count.
                    tv_next_position.setText("下一货位：" + mGoodsList.get(position).getPosition_name() + "X " + Util.removeZero("" + mGoodsList.get(position).getGoods_count()));
                    // The text is always updated, but on the last entry the hint is hidden so no
                    // next position is offered.
                    if (lastGoods) {
                        tv_next_position.setVisibility(View.GONE);
                    } else {
                        tv_next_position.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Setup order matters: preferences and the intent list are read first, views and title are
     * bound next, then the first entry is shown or skipped, and only then are the display
     * preferences applied. The intent must carry a non-empty list under "checkorder_no", because
     * the first element is read without a size check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_picking);
        mContext = this;
        // Each flag is read once here, so changing these preferences takes effect only when the
        // screen is opened again.
        auto_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false);
        dialogFlag = true;
        firstGoods = true;
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);
        picking_next = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_over_next", true);
        singleScan = PreferenceUtils.getPrefBoolean(mContext, "single_scan_full", false);
        mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        orderList = getIntent().getExtras().getParcelableArrayList("allOrderList");
        layout_size_limit = PreferenceUtils.getPrefString(mContext, "single_layout_size", "19号");
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }
        // mSelectPosition is still 0 here, which matches this first element.
        mGoods = mGoodsList.get(0);
        initView();
        initTitle();
        // If the first entry is already fully returned, getNext moves past it; otherwise its data
        // is shown directly.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            getNext();
        } else {
            initGoodsView(false);
        }
        // Runs after the views are filled; it only hides optional rows, except the goods code row,
        // which it shows.
        setSingleSetting();
        setPrevious();
    }

    /**
     * 单品拣货 显示设置
     */
    private void setSingleSetting() {
        // Each row is shown unless its preference is off (every default is true), while the goods
        // code row is hidden by default and shown only when its preference is on.
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true)) {
            ll_wave_goods.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true)) {
            ll_wave_spec.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true)) {
            ll_barcode.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true)) {
            ll_unit.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true)) {
            ll_position_remark.setVisibility(View.GONE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true)) {
            tv_next_position.setVisibility(View.GONE);
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false)) {
            ll_goods_code.setVisibility(View.VISIBLE);
        }
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true)) {
            ll_picked.setVisibility(View.GONE);
        }

    }

    /**
     * The label shows the full text passed in, but the spoken text uses only the position name of
     * mGoods, and only when the text is non-empty, delivery sound is on and the entry still has
     * goods to return.
     */
    private void setPositionName(String name) {
        tv_goods_position.setText("当前货位：" + name);
        // Example: for an entry at "A-01" with 2 of 3 returned, the label reads "当前货位：A-01 x3" and
        // the voice says the position without the count.
        if (!name.equals("") && bDeliverySound && mGoods.getGoods_downcount() < mGoods.getGoods_count()) {
            speak("当前货位：" + mGoods.getPosition_name());
        }
    }

    /**
     * Binds every view, sets the return-specific labels and wires the scan, camera, fill-all,
     * clipboard and image listeners; it must run before initGoodsView, which writes into these
     * views.
     */
    private void initView() {
        et_barcode = findViewById(R.id.et_barcode);
        iv_camera = findViewById(R.id.iv_camera);
        tv_goods_position = findViewById(R.id.tv_goods_position);
        tv_goods_barcode = findViewById(R.id.tv_goods_barcode);
        tv_goods_spec = findViewById(R.id.tv_goods_spec);
        tv_goods_name = findViewById(R.id.tv_goods_name);
        tv_goods_unit = findViewById(R.id.tv_goods_unit);
        tv_goods_needs_num = findViewById(R.id.tv_goods_needs_num);
        et_goods_downnum = findViewById(R.id.et_goods_downnum);
        // Tapping the returned count opens the count dialog prefilled with the current value.
        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(false);
            }
        });
        ll_goods_layout = findViewById(R.id.ll_goods_layout);
        ll_goods_layout.setVisibility(View.VISIBLE);
        tv_goods_layout = findViewById(R.id.tv_goods_layout);
        tv_check_pic = findViewById(R.id.tv_check_pic);
        tv_stockout = findViewById(R.id.tv_stockout);
        tv_tocount = findViewById(R.id.tv_tocount);
        // On this screen the fill-all button is shown and the stock-out button is hidden.
        tv_tocount.setVisibility(View.VISIBLE);
        tv_stockout.setVisibility(View.GONE);
        tv_next_position = findViewById(R.id.tv_next_position);
        tv_goods_code = findViewById(R.id.tv_goods_code);
        tv_hw_change = findViewById(R.id.tv_hw_change);
        tv_goods_positionremark = findViewById(R.id.tv_goods_positionremark);
        tv_remain_num = findViewById(R.id.tv_remain_num);
        tv_goods_carry = findViewById(R.id.tv_goods_carry);
        tv_carryed = findViewById(R.id.tv_carryed);
        tv_goods_flag = findViewById(R.id.tv_goods_flag);
        ll_wave_goods = findViewById(R.id.ll_wave_goods);
        ll_wave_spec = findViewById(R.id.ll_wave_spec);
        ll_barcode = findViewById(R.id.ll_barcode);
        ll_unit = findViewById(R.id.ll_unit);
        ll_position_remark = findViewById(R.id.ll_position_remark);
        ll_goods_code = findViewById(R.id.ll_goods_code);
        ll_picked = findViewById(R.id.ll_picked);
        iv_goods_img = findViewById(R.id.iv_goods_img);
        tv_goods_carry.setText("待归还量：");
        tv_carryed.setText("已归还量：");
        tv_tocount.setText("待归还量》已归还量");
        // The scanner path filters and trims the raw input, rejects an empty result with sound 2,
        // records which sound to play and then calls verify; it returns false in every case.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                barcode = Util.getFiltrationBarcode(barcode);
                // mBarcode is a field, so verify and the conversion callback read this value
                // rather than the text box, which verify clears.
                mBarcode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }

                // mLastBarCode holds the previous valid scan. Later scans play sound 0 when they
                // equal that barcode and sound 1 otherwise.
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
                if (!TextUtils.isEmpty(mBarcode))
                    verify();
                return false;
            }
        });

        // Same flow as the scan listener, except the raw text goes straight to barcodeIntercept
        // without the getFiltrationBarcode step.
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
                        mLastBarCode = mBarcode;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });


        // Marks the current entry fully returned in one tap; it does nothing while mSelectPosition
        // is negative.
        tv_tocount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectPosition < 0) {
                    return;
                }
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                speak(0);
                // With auto-advance off, the labels show 0 remaining; on the last entry getNext is
                // still called so completion and the final submit are reached.
                if (picking_next) {
                    getNext();
                } else {
                    tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
                    et_goods_downnum.setText(Util.removeZero("" + (mGoods.getGoods_downcount())));
                    if (lastGoods) {
                        getNext();
                    }

                }
            }
        });

        // When the stored account name equals any of these four values the fill-all button is
        // hidden, so those accounts must scan or type counts.
        if (PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_a")
                || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_b")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_c")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_d")) {
            tv_tocount.setVisibility(View.GONE);
        }
        // Copies the shown barcode to the system clipboard and confirms with a toast.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE); //得到剪贴板管理器
                cmb.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        // Tapping the image shows the cached picture URL or asks the server for one.
        iv_goods_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
    }

    /**
     * Opens the count dialog. With isStockout true it is prefilled with the full needed count;
     * otherwise it starts from the returned count on screen. Confirming sets the returned count to
     * the typed value rather than adding to it.
     */
    private void showDialog(final boolean isStockout) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        final Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside the
        // AlertDialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String downcount = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        if (isStockout) {
            downcount = Util.removeZero("" + mGoods.getGoods_count());
        }
        et_count.setText(downcount);
        // Decimal text is truncated to a whole number for the stepper, so "2.5" starts the stepper
        // at 2.
        if (TextUtils.isEmpty(downcount) || "0".equals(downcount)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(downcount);
        }
        et_count.setSelection(et_count.length());
        // Each press re-reads the typed text when it is numeric, so manual edits are not lost;
        // example: typed "4", press plus, shows "5".
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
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
                // The minus button stops at 1, so the stepper cannot go below 1, although 0 can
                // still be typed.
                if (count <= 1) {
                    return;
                }
                count--;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());

            }
        });
        // Rejects empty, non-numeric or larger-than-needed values; equal marks the entry complete,
        // smaller replaces the returned count.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputNum = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(inputNum) || !Util.isNumeric(inputNum)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                double num = Double.parseDouble(inputNum);
                double goods_count = mGoods.getGoods_count();
                // Example: needed 5, typed 6 is refused with a toast and the dialog stays open.
                if (num > goods_count) {
                    CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                    return;
                }

                // Equal counts are treated like the fill-all button: with auto-advance on, getNext
                // moves on; otherwise the labels show 0 remaining and setNextPosition checks for
                // the last entry.
                if (num == goods_count) {
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                    if (picking_next) {
                        getNext();
                    } else {
                        et_goods_downnum.setText(Util.removeZero("" + num));
                        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - num)));
                        setNextPosition(false);
                    }
                } else {
                    // Example: needed 5, typed 3 gives returned 3 and remaining 2; a later typed 4
                    // sets 4, not 7.
                    et_goods_downnum.setText(Util.removeZero("" + num));
                    tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - num)));
                    mGoods.setGoods_downcount(num);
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
     * Used for a URL fetched from the server; the cached-URL path in getGoodspic passes 2 as the
     * last argument instead of 1.
     */
    protected void showPicDialog(String picurl) {
        super.showPicDialog(picurl, goods_name, 1);
    }

    /**
     * Shows the entry's picture. A URL already known from the entry is shown at once; otherwise
     * the server is asked using picname. The URL comes back in error_info and is shown but not
     * stored, so picurl stays unchanged and a later tap queries again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog pd_picture = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
        hashMap.put("method", "wdgj.pda.picture.query");
        hashMap.put("picname", picname);
        // One account name sends picflag 2, every other sends 1.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_e")) {
            hashMap.put("picflag", "2");
        } else {
            hashMap.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(hashMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // isDestroyed needs API 17, which is why these methods carry the
                        // JELLY_BEAN_MR1 target annotation.
                        if (!isDestroyed() && pd_picture != null && pd_picture.isShowing()) {
                            pd_picture.cancel();
                        }
                        int error_code = response.optInt("error_code");
                        // Error code -2 is handed to the logout helper; 0 is success; any other
                        // code is shown as a toast with sound 2.
                        if (error_code == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 200, pd_picture );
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
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        if (!isDestroyed() && pd_picture != null && pd_picture.isShowing()) {
                            pd_picture.cancel();
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        if (!isDestroyed() && pd_picture != null && pd_picture.isShowing()) {
                            pd_picture.cancel();
                        }
                        speak(2);
                    }

                });

    }

    /**
     * Matches mBarcode against the current entry and applies it. It refuses when every entry is
     * complete, plays sound 2 when the barcode matches an already complete entry, completes the
     * entry on a single-scan setting, and otherwise asks the server how many units one scan counts
     * for. A non-matching barcode is either tried against the next unfinished entry (auto_next) or
     * reported as belonging to another entry or to none.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        // The input box is emptied first; the barcode itself is kept in mBarcode.
        clear();
        int unfinished = 0;
        for (SingleGoods entity : mGoodsList) {
            if (entity.getGoods_count() > entity.getGoods_downcount()) {
                unfinished++;

            }
        }
        if (unfinished < 1) {
            CustomToast.showToast(mContext, "该配货单已完成");
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {
            boolean isMatch = false;
            // A null auxiliary barcode field becomes "" so the split below yields a one-element
            // list instead of failing.
            if (mGoods.getFzbarcode() == null) {
                mGoods.setFzbarcode("");
            }
            List<String> list = null;
            list = Arrays.asList(mGoods.getFzbarcode().split(","));

            // With isbaseunit "0" only the comma-separated auxiliary barcodes match; any other
            // value also accepts the main barcode after getSubCode, compared without case.
            if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {
                if (list.contains(mBarcode)) {
                    isMatch = true;
                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        clear();
                        speak(2);
                        return;
                    }
                } else {
                    isMatch = false;
                }
            } else {
                if (mBarcode.equalsIgnoreCase(Util.getSubCode(mGoods.getBarcode())) || list.contains(mBarcode)) {
                    isMatch = true;

                    if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                        clear();
                        speak(2);
                        return;
                    }

                } else {
                    isMatch = false;
                }
            }

            if (isMatch) {
                // Single-scan mode: one match sets the returned count to the full needed count,
                // with no server call.
                if (singleScan) {
                    speak(0);
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                    if (picking_next) {
                        getNext();
                    } else {
                        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
                        et_goods_downnum.setText(Util.removeZero("" + (mGoods.getGoods_downcount())));
                        setNextPosition(false);
                    }
                    clear();
                    return;
                }

                // The conversion request returns, in error_info, how many units this barcode
                // stands for; the result is applied to whatever mGoods is when the response
                // arrives.
                final ProgressDialog mPD_dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
                HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
                hashMap.put("method", "wdgj.com.quantity.conversion");
                hashMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
                hashMap.put("barcode", mBarcode);

                RequestParams params = HttpUtil.getMapToRequestParams(hashMap);
                RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                        new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers,
                                                  JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Logger.json(response.toString());
                                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                                    mPD_dialog.cancel();
                                }
                                Util.hideInput(mContext, et_barcode);
                                int error_code = response.optInt("error_code");
                                if (error_code == -2) {
                                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                                } else if (error_code == 0) {
                                    String error_info = response.optString("error_info");
                                    convertCode = error_info;
                                    double num = 0;
                                    // For isbaseunit "1" each scan counts as 1 whatever the server
                                    // returns; otherwise the returned text must parse as a double.
                                    if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("1")) {
                                        num = 1;
                                    } else {
                                        num = Double.parseDouble(convertCode);
                                    }
                                    // Example: needed 10, returned 4. A conversion of 6 gives 0
                                    // and completes the entry; 2 gives 4, so returned becomes 6
                                    // with 4 left; 12 gives -6 and is refused with no change.
                                    double needs_num = mGoods.getGoods_count() - mGoods.getGoods_downcount() - num;

                                    if (needs_num == 0) {//数量相等
                                        speak(sound_type);
                                        mGoods.setGoods_downcount(mGoods.getGoods_count());
                                        if (picking_next) {
                                            getNext();
                                        } else {
                                            tv_goods_needs_num.setText("0");
                                            et_goods_downnum.setText(Util.removeZero("" + (mGoods.getGoods_count())));
                                            setNextPosition(false);
                                        }

                                    } else if (needs_num < 0) {
                                        speak(2);
                                        CustomToast.showToast(mContext, "配货数量大于货品数量");

                                    } else {//数量小于
                                        speak(sound_type);

                                        double t_downcount = mGoods.getGoods_downcount() + num;
                                        mGoods.setGoods_downcount(t_downcount);
                                        tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - t_downcount)));
                                        et_goods_downnum.setText(Util.removeZero(String.valueOf(t_downcount)));

                                    }
                                } else {
                                    speak(2);
                                    String error_info = response.optString("error_info");
                                    CustomToast.showToast(mContext, error_info);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString,
                                        throwable);
                                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                                    mPD_dialog.cancel();
                                }
                                speak(2);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers,
                                                  Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable,
                                        errorResponse);
                                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                                    mPD_dialog.cancel();
                                }
                                speak(2);
                            }

                        });

            } else {
                // auto_next applies only when the current entry is complete and is not the last
                // one; otherwise the scan is rejected with sound 2.
                if (auto_next) {
                    if (lastGoods || !(mGoods.getGoods_downcount() == mGoods.getGoods_count())) {
                        clear();
                        speak(2);
                        return;
                    }

                    // verify has already confirmed at least one unfinished entry, so
                    // getNextPosition leaves a valid index in nextPosition.
                    getNextPosition(mSelectPosition + 1);
                    SingleGoods singleGoods = mGoodsList.get(nextPosition);

                    if (singleGoods.getFzbarcode() == null) {
                        singleGoods.setFzbarcode("");
                    }

                    list = Arrays.asList(singleGoods.getFzbarcode().split(","));
                    // Here the main barcode is compared with case, unlike the case-insensitive
                    // check on the current entry above.
                    if (mBarcode.equals(Util.getSubCode(singleGoods.getBarcode())) || list.contains(mBarcode)) {

                        // On a match the next entry becomes current before counting, so the scan
                        // is applied to it.
                        mSelectPosition = nextPosition;
                        mGoods = singleGoods;
                        speak(sound_type);
                        if (singleScan) {
                            singleGoods.setGoods_downcount(mGoods.getGoods_count());
                            if (picking_next) {
                                getNext();
                            } else {
                                initGoodsView(false);
                            }
                        } else {
                            // In this path each scan adds exactly 1; no conversion request is
                            // made.
                            double t_downcount = mGoods.getGoods_downcount() + 1;
                            mGoods.setGoods_downcount(t_downcount);
                            if (t_downcount >= singleGoods.getGoods_count() && picking_next) {
                                getNext();
                                return;
                            } else {
                                initGoodsView(false);
                            }
                        }
                        clear();
                    } else {
                        CustomToast.showToast(mContext, "下一个货位不包含该货品");
                        speak(2);
                        clear();
                    }
                    return;
                }

                speak(2);
                // The barcode belongs to another entry in the list, so a different message is
                // shown than for a barcode that matches nothing.
                if (Util.getSubCodeS(mBarcodes).contains(mBarcode)) {
                    CustomToast.showToast(mContext, R.string.no_match_goods);
                } else {
                    CustomToast.showToast(mContext, R.string.no_match);
                }
            }
            clear();
        }
    }

    /**
     * Output of getNextPosition; -1 until the first search.
     */
    private int nextPosition = -1;

    /**
     * 查找下一个未完成的货位
     *
     * @param start 开始查找的位置
     */
    private void getNextPosition(int start) {
        // Finds the first unfinished entry at or after start, wrapping once past the end, and
        // stores its index in nextPosition. Example: size 4, start 3 complete, start 0 unfinished:
        // start 3 is checked, then 4 wraps to 0, so nextPosition becomes 0. The recursion ends
        // because at least one unfinished entry exists; when none exists it instead sets isFinshed
        // and schedules the submit after one second.
        int unfinished = 0;
        for (SingleGoods entity : mGoodsList) {
            if (entity.getGoods_count() > entity.getGoods_downcount()) {
                unfinished++;

            }
        }
        if (unfinished == 0) {
            mHandler.sendEmptyMessageDelayed(1, 1000);
            isFinshed = true;
            return;
        }
        if (start >= mGoodsList.size()) {
            start = 0;
        }
        SingleGoods entity = mGoodsList.get(start);
        if (entity.getGoods_downcount() < entity.getGoods_count()) {
            nextPosition = start;
        } else {
            getNextPosition(start + 1);
        }

    }

    /**
     * 显示上一货位
     */
    private void setPrevious() {
        // Only makes the previous-position button visible; initTitle hides it again for a
        // single-entry list.
        tv_hw_change.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back one entry, wrapping from the first to the last, and shows it even if it is
     * complete so its count can be changed. Passing true to initGoodsView keeps setNextPosition
     * from hiding the next-goods button. Example: at 0 in a list of 3, it moves to 2.
     */
    private void getPrevious() {
        //已经在开始拣货之后，在点击上一货位， 配货状态==已完成的，可以再次点击
        mSelectPosition--;
        if (top_btn_right.getVisibility() == View.GONE && mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
        }
        if (mSelectPosition < 0) {
            mSelectPosition = mGoodsList.size() - 1;///跳到最后一个
        }
        if (mSelectPosition >= 0 && mSelectPosition < mGoodsList.size()) {
            mGoods = mGoodsList.get(mSelectPosition);
            initGoodsView(true);
        }
    }

    /**
     * Advances to the next unfinished entry. It first counts unfinished entries and marks
     * lastGoods when at most one is left. Past the end it searches from the start; if every entry
     * is complete it shows the finished state, disables the count controls and schedules the
     * submit after one second.
     */
    private void getNext() {
        int unfinished = 0;
        for (SingleGoods entity : mGoodsList) {
            if (entity.getGoods_count() > entity.getGoods_downcount()) {
                unfinished++;

            }

        }
        if (unfinished <= 1) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            lastGoods = true;
        }
        // Example: at index 2 of 3, this gives 3, so the wrap-around search below runs.
        mSelectPosition++;
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            // Leaves mSelectPosition at the first unfinished index; when all are complete it ends
            // at the list size. Example: entries 0 and 1 complete and 2 unfinished give 2; three
            // complete entries give 3.
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {//正好选完
                    mSelectPosition = i;// 1
                    mSelectPosition++;// 2
                    continue;
                } else {//没选完
                    mSelectPosition = i;// 1
                    break;
                }
            }

            // 所有的都被选定了
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "归还已完成");
                // mGoods is the last entry the loop visited, and it is redrawn with 0 remaining.
                mGoods.setGoods_downcount(mGoods.getGoods_count());
                tv_goods_needs_num.setText("0");
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));

                mHandler.sendEmptyMessageDelayed(1, 1000);
                initGoodsView(false);
                tv_stockout.setVisibility(View.GONE);
                // Counts can no longer be changed once everything is returned.
                tv_tocount.setClickable(false);
                et_goods_downnum.setClickable(false);
                return;
            }

            if (mSelectPosition >= 0) {
                mGoods = mGoodsList.get(mSelectPosition);
                initGoodsView(false);

            }
            return;
        }


        if (mSelectPosition < 0) {
            mSelectPosition = 0;///跳到第一个
        }
        //没有货品时返回列表
        if (mGoodsList.size() < 1) {
            CustomToast.showToast(mContext, "订单已没有数据");
            startActivity(new Intent(mContext, GoodsReturnByTradeActivity.class));
            finish();
            return;
        }

        mGoods = mGoodsList.get(mSelectPosition);
        // A complete entry makes getNext call itself; this ends because the index eventually
        // passes the end and enters the wrap-around branch.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {//正好选完
            getNext();
        } else {//没选完
            initGoodsView(false);
        }

    }


    /**
     * Request code 1001 returns a barcode from the camera scan screen and checks it with verify;
     * sound_type and mLastBarCode are not updated here, so the previous scan's sound choice is
     * reused.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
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
     * Empties the barcode box and gives it focus so the scanner can write the next code.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Copies the fields of mGoods into the views, reformats the layout text, loads the picture and
     * updates the next-position hint; isPrevious is passed on to setNextPosition.
     */
    private void initGoodsView(boolean isPrevious) {
        setPositionName(mGoods.getPosition_name() + " x" + Util.removeZero(mGoods.getGoods_count() + ""));
        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
        et_goods_downnum.setText(Util.removeZero(mGoods.getGoods_downcount() + ""));
        tv_goods_positionremark.setText(TextUtils.isEmpty(mGoods.getPositionremark()) ? "" : mGoods.getPositionremark());
        StringBuilder restultGoodslayout = new StringBuilder();
        // The layout is a comma-separated list; each item is expected as a bracketed code followed
        // by "×" and a number. Example: "(A12)×1" becomes verifyNumber("A12"), and "(A12)×3"
        // becomes verifyNumber("A12") followed by "×3". The first character is dropped and the
        // text from the last ")" is cut off.
        String goodslayouts[] = mGoods.getGoodslayout().split(",");
        for (String str : goodslayouts) {
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            String split = ",";
            if (TextUtils.isEmpty(restultGoodslayout.toString())) {
                split = "";
            }
            try {
                if (str.substring(str.lastIndexOf("×") + 1, str.length()).equals("1")) {
                    String newStr = str.substring(0, str.lastIndexOf("×"));
                    String subStr = newStr.substring(1, newStr.lastIndexOf(")"));
                    restultGoodslayout.append(split).append(Util.verifyNumber(subStr));
                } else {
                    String newStr = str.substring(0, str.lastIndexOf("×"));
                    String subStr = newStr.substring(1, newStr.lastIndexOf(")"));
                    restultGoodslayout.append(split).append(Util.verifyNumber(subStr)).append(str.substring(str.lastIndexOf("×")));
                }
            } catch (Exception e) {
                // An item without "×" or ")" makes substring throw, and it is appended unchanged.
                restultGoodslayout.append(split).append(str);
            }

        }
        String newGoodslayout = restultGoodslayout.toString();
        // The reformatted text is used only when the layout-type preference is on; its size is
        // twice the leading two-digit number of the size setting, so "19号" gives 38.
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false)) {
            tv_goods_layout.setText(TextUtils.isEmpty(newGoodslayout) ? "" : newGoodslayout);
            tv_goods_layout.setTextSize(Integer.parseInt(layout_size_limit.substring(0, 2)) * 2);
        } else {
            tv_goods_layout.setText(mGoods.getGoodslayout());
        }

        tv_goods_code.setText(mGoods.getGoodsno());
        // These are read later by getGoodspic and the picture dialog.
        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        picurl = mGoods.getPicurl();
        // Glide is not started for an Activity that is finishing.
        if (!isFinishing()) {
            Glide.with(this).load(picurl).error(R.drawable.icon_default_image).placeholder(R.drawable.icon_default_image).into(iv_goods_img);
        }

        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getGoodspic();
            }
        });
        //设置货品标记
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false) && !TextUtils.isEmpty(mGoods.getGoods_flag())) {
            tv_goods_flag.setVisibility(View.VISIBLE);
            tv_goods_flag.setText("货品标记：" + mGoods.getGoods_flag());
        } else {
            tv_goods_flag.setVisibility(View.GONE);
        }

        setNextPosition(isPrevious);

        //特定客户显示剩余货位
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_a")) {
            setRemainHwNum();
        }
    }

    /**
     * 剩余货位
     */
    private void setRemainHwNum() {
        // Counts unfinished entries whose sign flag is not 1, subtracting one on the first call
        // only. Example: 3 such entries show "剩余货位：2" the first time and 3 on later calls; a
        // negative result hides the label.
        int unfinished = 0;
        for (SingleGoods entity : mGoodsList) {
            if (entity.getGoods_count() > entity.getGoods_downcount() && entity.getHasSign() != 1) {
                unfinished++;

            }

        }
        if (firstGoods) {
            unfinished--;
            firstGoods = false;
        }
        if (unfinished < 0) {
            tv_remain_num.setVisibility(View.GONE);
        } else {
            tv_remain_num.setVisibility(View.VISIBLE);
            tv_remain_num.setText("剩余货位：" + unfinished);
        }
    }

    /**
     * Marks the last entry and starts a worker thread that looks for the next unfinished position
     * and posts it to mHandler as message 99. When previousGoods is true the next-goods button
     * stays visible.
     */
    private void setNextPosition(final boolean previousGoods) {
        int mSelectPosition = this.mSelectPosition == -2 ? 0 : this.mSelectPosition;
        // An index past the end, as getNext can leave after completing everything, skips the whole
        // update.
        if (mSelectPosition >= mGoodsList.size()) {
            return;
        }
        int unfinished = 0;
        SingleGoods lastUnfinished = null;
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (mGoodsList.get(i).getGoods_count() > mGoodsList.get(i).getGoods_downcount()) {
                lastUnfinished = mGoodsList.get(i);
                unfinished++;

            }
        }
        // After the loop, lastUnfinished is the last unfinished entry. So the unfinished == 1 case
        // only counts as "last" when that entry has the same goods id as the current goods.
        if (unfinished == 0 || (unfinished == 1 && lastUnfinished.getGoods_id().equals(mGoods.getGoods_id()))) {
            CustomToast.showToast(mContext, "已经是最后一个货品");
            if (!previousGoods) {
                // On the last entry the next-goods button is hidden unless the user arrived by
                // stepping back.
                top_btn_right.setVisibility(View.GONE);
            }
            lastGoods = true;
        }
        //只有一个货位就直接返回，不做任何显示
        if (mGoodsList.size() == 1) {
            tv_next_position.setVisibility(View.GONE);
            // For a single entry the hint is never shown; once that entry is complete the submit
            // is scheduled after one second.
            if (mGoodsList.get(0).getGoods_count() <= mGoodsList.get(0).getGoods_downcount()) {
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }
            return;
        }

        // The worker thread reads the list and counts and changes no view itself; every view
        // change goes through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A local copy of the index; the field nextPosition used by getNextPosition is not
                // touched here.
                int nextPosition = GoodsReturnByTradeDetailActivity.this.mSelectPosition == -2 ? 0 : GoodsReturnByTradeDetailActivity.this.mSelectPosition;
                for (int k = 0; k < mGoodsList.size(); k++) {
                    // On the last entry the index is not advanced: if the current entry is
                    // complete the submit is scheduled, otherwise its own index is posted and the
                    // handler hides the hint.
                    if (lastGoods && !previousGoods) {
                        if (mGoodsList.get(nextPosition).getGoods_count() <= mGoodsList.get(nextPosition).getGoods_downcount()) {
                            mHandler.sendEmptyMessageDelayed(1, 1000);
                            return;
                        }
                    } else if (nextPosition < mGoodsList.size() - 1) {
                        nextPosition++;
                    } else {
                        nextPosition = 0;
                    }

                    // Walks forward, wrapping after the end, and at most once around the list; it
                    // posts the first unfinished index and stops there.
                    if (mGoodsList.get(nextPosition).getGoods_count() > mGoodsList.get(nextPosition).getGoods_downcount()) {
                        Message msg = new Message();
                        msg.what = 99;
                        msg.obj = nextPosition;
                        mHandler.sendMessage(msg);
                    }
                    if (mGoodsList.get(nextPosition).getGoods_count() <= mGoodsList.get(nextPosition).getGoods_downcount()) {
                        continue;
                    } else {
                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Sets the title and wires the back, next-goods and previous-position buttons; the next and
     * previous buttons are shown only when there is more than one entry.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }
        top_title.setText("按单归还");

        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button on the title bar goes through onKeyDown, so it gets the same
                // confirmation as the hardware back key.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNext();
            }
        });
        if (mGoodsList.size() == 1) {
            tv_hw_change.setVisibility(View.GONE);
        }
        tv_hw_change.setText("上一货位");
        tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPrevious();
            }
        });
    }

    /**
     * The first back press is handled here and never reaches the default: after completion it goes
     * to the trade list; while any entry has a returned count above zero it asks first; otherwise
     * it leaves directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isFinshed) {
                startActivity(new Intent(mContext, GoodsReturnByTradeActivity.class));
                finish();

            } else {
                for (SingleGoods entity : mGoodsList) {
                    if (entity.getGoods_downcount() > 0) {
                        showExitDialog();
                        return true;
                    }
                }
                startActivity(new Intent(mContext, GoodsReturnByTradeActivity.class));
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming submits the current counts through goodsConfirm, which opens the trade list only
     * if the server reports success; cancelling stays on this screen.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在拣货归还中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                goodsConfirm();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();

    }

    /**
     * Sends every entry with a returned count above zero in one request. The content is built as
     * JSON text with the trade count, the total returned count, the number of such entries and a
     * goods list serialized by fastjson. Example: returned counts 2 and 3.5 on two entries give
     * goodscount "5.5" and goodskindcount "2", while each item's stock is the raw double text such
     * as "2.0".
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        if (saveClick) {
            return;
        }
        saveClick = true;
        // The progress dialog is stored in the activity's inherited field, which the response
        // callbacks close.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
        hashMap.put("method", "wdgj.pda.trade.backgoods".trim());
        hashMap.put("WareHouse_ID", (PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)) + "");
        hashMap.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));

        List<InstockGoods> list = new ArrayList<>();
        int goodskindcount = 0;
        double goodscount = 0;
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_downcount() > 0) {
                goodscount = Util.doubleAdd(goodscount, goods.getGoods_downcount());
                goodskindcount++;

                InstockGoods instockGoods = new InstockGoods(goods.getGoods_id(), goods.getSpec_id(), goods.getGoods_downcount() + "");
                // The entry's trade id string must follow the form that tradeIdStrToList parses,
                // or building the request throws before anything is sent.
                List<TradeGoodsBean> tradeList = tradeIdStrToList(goods.getTradeid());
                instockGoods.setTradelist(tradeList);

                list.add(instockGoods);
            }
        }

        hashMap.put("content",
                "{\"tradecount\":\"" + orderList.size() + "\",\"goodscount\":\""
                        + Util.removeZero(goodscount + "") + "\",\"goodskindcount\":\"" + goodskindcount + "\","
                        + "\"goodslist\":" + JSONArray.toJSONString(list) + "}");

        final RequestParams params = HttpUtil.getMapToRequestParams(hashMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // Reset before the response is examined, so the user can submit again after an
                // error.
                saveClick = false;
                int error_code = response.optInt("error_code");
                // Only error code 0 opens the trade list; other codes show the server's message
                // and keep the counts on screen.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "归还成功！");

                    startActivity(new Intent(mContext, GoodsReturnByTradeActivity.class));
                    finish();

                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Network failures only close the dialog and release the guard; no sound or
                // message is given.
                super.onFailure(statusCode, headers, responseString, throwable);
                saveClick = false;
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                saveClick = false;
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });

    }

    class InnerInstockGoods {
        private String goodsid;
        private String specid;
        private String goodsname;
        private String num;
        private String BatchNo;//批次号
        private String BatchID;//批次ID
        private String Stock;
        private String SN;
        private String postionname;

        public String getGoodsid() {
            return goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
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

        public String getPostionname() {
            return postionname;
        }

        public void setPostionname(String postionname) {
            this.postionname = postionname;
        }

        public String getBatchNo() {
            return BatchNo;
        }

        public void setBatchNo(String batchNo) {
            BatchNo = batchNo;
        }

        public String getBatchID() {
            return BatchID;
        }

        public void setBatchID(String batchID) {
            BatchID = batchID;
        }

        public String getStock() {
            return Stock;
        }

        public void setStock(String stock) {
            Stock = stock;
        }

        public String getSN() {
            return SN;
        }

        public void setSN(String SN) {
            this.SN = SN;
        }
    }


    /**
     * One goods-list item in the submit request; fastjson writes it through its getters as
     * goods_id, spec_id, stock and tradelist.
     */
    class InstockGoods {
        private String goods_id;
        private String spec_id;
        private String stock;
        /**
         * Per-trade split of this item's returned count, built by tradeIdStrToList.
         */
        private List<TradeGoodsBean> tradelist;

        public InstockGoods(String goods_id, String spec_id, String stock) {
            this.goods_id = goods_id;
            this.spec_id = spec_id;
            this.stock = stock;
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

        public String getStock() {
            return stock;
        }

        public void setStock(String stock) {
            this.stock = stock;
        }

        public List<TradeGoodsBean> getTradelist() {
            return tradelist;
        }

        public void setTradelist(List<TradeGoodsBean> tradelist) {
            this.tradelist = tradelist;
        }

    }

    /**
     * trade_id1:goods_count1;trade_id2:goods_count2;trade_id3:goods_count3
     *
     * @param trade_goods_count
     */
    private List<TradeGoodsBean> tradeIdStrToList(final String trade_goods_count) {
        // Parses "trade:count" pairs joined by ";". Example: "101:2;102:1" gives two beans,
        // ("101","2") and ("102","1"). Each segment must contain a colon, or split[1] throws
        // ArrayIndexOutOfBoundsException; an empty string throws too, because it splits into one
        // segment without a colon. Text after a second colon is ignored.
        String[] segments = trade_goods_count.split(";");
        List<TradeGoodsBean> tradeGoodsBeans = new ArrayList<>();
        for (String str : segments) {
            String[] split = str.split(":");
            tradeGoodsBeans.add(new TradeGoodsBean(split[0], split[1]));
        }
        return tradeGoodsBeans;
    }

    /**
     * Serialized by fastjson inside tradelist as tradeid and goods_count, both kept as the raw
     * strings from the trade id field.
     */
    class TradeGoodsBean {
        private String tradeid;
        private String goods_count;

        public TradeGoodsBean(String tradeid, String goods_count) {
            this.tradeid = tradeid;
            this.goods_count = goods_count;
        }

        public String getTradeid() {
            return tradeid;
        }

        public void setTradeid(String tradeid) {
            this.tradeid = tradeid;
        }

        public String getGoods_count() {
            return goods_count;
        }

        public void setGoods_count(String goods_count) {
            this.goods_count = goods_count;
        }
    }

    /**
     * Removing pending messages stops a delayed submit or next-position update from running after
     * the screen is gone; the same label as this screen's title is stored as the current return
     * mode.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        PreferenceUtils.setPrefString(mContext, "GOODS_RETURN_MODE", "按单归还");
    }
}

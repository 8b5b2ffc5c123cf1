/*
 * Runs one picking pass over an order's goods list: each item is shown in turn and its picked
 * quantity (downcount) rises as barcodes are scanned, the count is typed, or the "direct" button
 * is pressed. A scan is checked locally against the item's barcodes, then a server call turns the
 * barcode into a unit quantity that is added to the item. After every change the matching database
 * rows are saved, and getNext moves mSelectPosition on to the next unfinished item. When no item
 * is left unfinished, a delayed handler message deletes the order's rows and returns to
 * SingleActivity. When windowFlag is set, setPickingGoods also spreads the picked amount across a
 * grid of numbered windows built from the item's layout string.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.SingleGoods;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Click listener for the "direct" count button (tv_tocount); every other view gets its own
 * anonymous listener in initView or initTitle.
 */
public class SingleOperationActivity extends BaseActivity implements View.OnClickListener {
    private ScanEditText et_barcode;//条码
    private TextView tv_goods_barcode; // 商品条码
    private TextView tv_goods_spec; // 规格
    private TextView tv_goods_unit; // 单位
    private TextView tv_goods_position; // 货位
    private TextView tv_goods_tem_position; // 临时区
    private TextView et_goods_downnum;
    private TextView tv_goods_needs_num; // 待配货量
    private TextView tv_goods_name; // 商品名字
    private LinearLayout ll_goods_layout; // 托盘布局
    private LinearLayout ll_tem_position;
    private LinearLayout ll_picked; // 已拣货区域
    private TextView tv_goods_positionremark; // 货位注释
    private ImageView iv_goods_img; // 商品图片
    private ImageView iv_camera; // 扫描
    private TextView tv_goods_layout; // 商品拆分布局
    private TextView tv_goods_flag; // 商品标记
    private TextView top_btn_right;
    private TextView tv_next_position; // 下一货位
    private LinearLayout ll_position_remark; // 货位注释部分
    private LinearLayout ll_wave_goods; // 商品部分
    private LinearLayout ll_wave_spec; // 规格
    private LinearLayout ll_barcode; // 条码
    private LinearLayout ll_unit; // 单位
    private TextView tv_goods_code; // 商品编码
    private LinearLayout ll_goods_code;

    private GridView gv_goods; // 窗口布局
    private SingleWindowAdapter windowAdapter;

    private TextView tv_check_pic, tv_tocount;


    /**
     * Value of the business_set_goods_distribution preference. Anything other than the
     * text-description default switches the window grid on.
     */
    private String goods_distribution;
    /**
     * Becomes true only in the handler's completion message, after the order's rows are deleted.
     * The title's next button and the back key then leave the screen without asking.
     */
    private boolean isFinshed;
    private String mBarcode;
    /**
     * Index of the current item in mGoodsList. getNext may move it to size or -1 while it
     * searches, but it always finishes on a valid index or takes the completion path.
     */
    private int mSelectPosition; // 区分表当前某条数据
    private SingleGoods mGoods = null; // 当前的商品
    private List<SingleGoods> mGoodsList = new ArrayList<SingleGoods>(); // 商品集合
    /**
     * Barcodes of all items in the list. verify uses them only to choose between the "belongs to
     * another item" toast and the "no match" toast.
     */
    private List<String> mBarcodes = new ArrayList<>();
    /**
     * Database rows for this order, loaded once in onCreate. saveGoods writes downcounts into
     * these objects and saves them.
     */
    private List<SingleGoods> sqliteGoods; // 数据库中的数据




    private int sound_type;
    private String mLastBarCode = "";//上一次的barcode
    private String picking_no;//拣货单号
    private Context mContext;

    private boolean bDeliverySound;
    private String picurl;
    private String picname;
    private String goods_name;



    /**
     * Last quantity string returned by the conversion request. It is ignored when the item is a
     * base unit ("1").
     */
    private String convertCode = "1"; // 转化量


    /**
     * When true, manual count entry and the direct button are allowed only for items whose
     * goods_count is above limitManualInputCount. A count of -1 means no threshold is set, and
     * both stay blocked.
     */
    private boolean limitManualInput;//限制手功输入
    private int limitManualInputCount;//手功输入要超过多少的配货量


    /**
     * Runs on the main looper, so the completion step that getNext posts with a 1000 ms delay
     * touches views and starts activities on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Message 1 is the only one handled here. It deletes every stored row of this order,
            // then opens SingleActivity with isFinshed=true and the order number, and closes this
            // screen.
            if (msg.what == 1) {
                isFinshed = true;
                DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);// 删除数据库已完成的单号
                Intent intent = new Intent(mContext, SingleActivity.class);
                intent.putExtra("isFinshed", isFinshed);
                intent.putExtra("order_no", picking_no);
                startActivity(intent);
                finish();
                return;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. windowFlag must be known before initView creates the grid adapter,
        // and initTitle must set top_btn_right before getNext can hide it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_picking);

        mContext = this;
        bDeliverySound = PreferenceUtils.getPrefBoolean(mContext, "delivery_sound", false);

        limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context,"bPDAForbidInputGoodsCount_SingingCollectPicked",false);
        limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context,"PDACount",-1);


        // The order number keys both the database query below and the row deletion in the
        // completion message.
        picking_no = getIntent().getStringExtra("order_no");//拿到号码
        mSelectPosition = getIntent().getIntExtra("selectposition", 0);
        sqliteGoods = DataSupport.where("single_no = ? ", picking_no).find(SingleGoods.class);// 数据库中的数据
        // The item list comes from the intent extras when the checkorder_no key is present,
        // otherwise from DataHolder. Both paths yield the same list type.
        if (getIntent().getExtras().containsKey("checkorder_no")) {
            mGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no"); // 商品集合
        } else {
            mGoodsList = (List<SingleGoods>) DataHolder.getInstance().getData("checkorder_no");
        }
        // With no items, the screen stays without views bound or listeners set.
        if (mGoodsList == null || mGoodsList.size() == 0) {
            return;
        }
        for (int i = 0; i < mGoodsList.size(); i++) {
            mBarcodes.add(mGoodsList.get(i).getBarcode());
        }

        // The starting item is the one chosen on the previous screen (default index 0).
        mGoods = mGoodsList.get(mSelectPosition); // 当前商品
        goods_distribution = PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述");
        if (!goods_distribution.equals("文字描述")) {
            windowFlag = true; // 设置默认窗口
        }

        initView();
        initTitle();
        initGoodsView();// 显示商品数据
        // If the chosen item is already fully picked, getNext moves straight on to the next
        // unfinished one. That may also start the completion path.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            getNext();
        }
        // Builds the window grid for the current item. windowAdapter exists only when windowFlag
        // was true during initView.
        if (windowFlag) {
            setPickingGoods(mGoods);
        }

        setSingleSetting();
    }

    // 显示设置
    private void setSingleSetting() {
        // Each section defaults to visible and is hidden only when its preference is false. The
        // goods-code row works the other way: it shows only when wave_goods_code is true.
        findViewById(R.id.tv_next_position).setVisibility(View.GONE);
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
        boolean goods_code = PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false);
        if (goods_code) {
            ll_goods_code.setVisibility(View.VISIBLE);
        }

        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true)) {
            ll_picked.setVisibility(View.GONE);
        }

    }

    // 创建窗口集合
    List<SingleGoods> totalHW = new ArrayList<SingleGoods>();

    /**
     * Rebuilds the shared totalHW list as rows × windows-per-row empty windows, numbered from 1
     * with count 0. For example, 4 per row and sortNum 2 gives windows "1".."8". If sortNum
     * returns -1, the loop bound is at most 0, so the list is empty.
     */
    private List<SingleGoods> getTotalHw() {
        totalHW.clear();
        // Same preference as the grid's column count set in initView, so the window count fills
        // whole rows.
        int spanCount = Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
        int num = sortNum(mGoods);
        // 行数 * 每行窗口数
        for (int i = 1; i < num * spanCount + 1; i++) {
            SingleGoods mSingleGoods = new SingleGoods(i + "", 0.0);

            totalHW.add(mSingleGoods);
        }
        return totalHW;
    }


    // 取布局中最大的窗口号，换算成行数，解析失败返回-1
    private int sortNum(SingleGoods goods) {
        // Each comma-separated layout entry looks like "(n)×q". The number between the first
        // character and the last ")" is the window number, for example "(7)×1" gives 7.
        String goodslayout = goods.getGoodslayout();
        boolean isError = false;
        List<Integer> mList = new ArrayList<>();
        if (!TextUtils.isEmpty(goodslayout)) {
            String name[] = goodslayout.split(",");
            for (String mName : name) {
                // 数据切割
                try {
                    // Any entry that does not parse aborts the whole scan and makes the method
                    // return -1.
                    int number = Integer.valueOf(mName.substring(1, mName.lastIndexOf(")")));
                    mList.add(number);
                } catch (Exception e1) {
                    isError = true;
                    break;
                }
            }
        }
        // Rounds the highest window number up to whole rows. For example, max 7 with 4 per row
        // gives 7/4 = 1.75, so 2 rows; max 8 gives exactly 2.
        if (!isError && mList.size() != 0) {

            Collections.sort(mList);
            double spanCount = Double.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
            double all = Double.valueOf(mList.get(mList.size() - 1));

            int result = (int) (all / spanCount);
            double result2 = all / spanCount;
            if (result2 > result) {
                return result + 1;
            } else {
                return result;
            }


        }
        // Also reached for an empty or missing layout.
        return -1;
    }

    // 将商品的布局放到窗口中去
// 传入商品list,设置数据
// 实际商品需要推荐数量
    boolean windowFlag = false;

    /**
     * Marks each window named in the item's layout with its planned quantity, and fills the picked
     * amount (downcount) into those windows in layout order. Each window gets at most its own
     * quantity. The adapter then receives the whole list, including the windows left empty.
     */
    private void setPickingGoods(SingleGoods entity) {
        String goodslayout = entity.getGoodslayout();
        // singleGoods and totalHW are the same list, so each call clears and rebuilds it before
        // filling.
        singleGoods = getTotalHw();
        if (!TextUtils.isEmpty(goodslayout)) {
            String mName[] = goodslayout.split(",");

            // Running total of the picked amount already placed in earlier windows.
            Double yileng = 0.0;// 已拣数量

            // 迭代商品布局中每个商品
            for (int i = 0; i < mName.length; i++) {
                int mPosition = -1;// 窗口坐标,在xdata中position
                String layoutname = mName[i];// 商品的位置
                for (int j = 0; j < singleGoods.size(); j++) {
                    SingleGoods localHouse = singleGoods.get(j);
                    // Matches the window whose getGoodslayout() equals the number between the
                    // brackets. lastIndexOf is taken on the whole entry, which for "(7)×2" is also
                    // the ")" position within "(7)".
                    if (localHouse.getGoodslayout().equals(layoutname.split("×")[0].substring(1, layoutname.lastIndexOf(")")))) {
                        mPosition = j;
                        break;
                    }
                }
                // 找到对应的了窗口坐标
                if (mPosition > -1) {
                    // Entries whose number has no window in the grid are skipped.
                    SingleGoods cityHouse = singleGoods.get(mPosition);
                    cityHouse.setGoods_count(Double.valueOf(layoutname.split("×")[1]));
                    // Picked amount still to place. For example, downcount 3 with entries
                    // (2)×2,(5)×4 gives window 2 a picked 2 (remaining 3), then window 5 a picked
                    // 1 (remaining 1).
                    Double wl = entity.getGoods_downcount() - yileng;
                    if (Double.valueOf(layoutname.split("×")[1]) <= wl) {
                        cityHouse.setGoods_downcount(Double.valueOf(layoutname.split("×")[1]));
                    } else {
                        cityHouse.setGoods_downcount(wl);
                    }
                    yileng = yileng + cityHouse.getGoods_downcount();
                    singleGoods.set(mPosition, cityHouse);
                }
            }
        }
        // The grid height is recomputed from its children, so every row shows even inside a
        // scrolling layout.
        windowAdapter.setList(singleGoods);
        Util.setGridViewHeightBasedOnChildren(gv_goods);

    }

    /**
     * The window list most recently built by setPickingGoods, which is the same object as totalHW.
     */
    List<SingleGoods> singleGoods = new ArrayList<SingleGoods>();

    /**
     * The position is spoken only when the name is not empty, delivery sound is on, and the
     * current item is not yet fully picked.
     */
    private void setPositionName(String positionRm) {
        tv_goods_position.setText("当前货位：" + positionRm);
        if (!positionRm.equals("") && bDeliverySound && mGoods.getGoods_downcount() < mGoods.getGoods_count())
            speak("当前货位：" + positionRm);
    }

    // 添加数据
    private void initView() {
        // Binds all views. When windowFlag is set, this method also swaps the text layout row for
        // the window grid, and it wires the scan, camera, picture and copy listeners.
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);// 货位信息
        tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);// 条形码
        tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);// 规格
        tv_goods_name = (TextView) findViewById(R.id.tv_goods_name); // 商品名字
        tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit); // 单位
        tv_goods_needs_num = (TextView) findViewById(R.id.tv_goods_needs_num);// 待配货数
        et_goods_downnum = (TextView) findViewById(R.id.et_goods_downnum); // 为了手动输入下架数量
        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            // 进行手动输入
            @Override
            public void onClick(View v) {
                // With the limit on, the dialog opens only when a threshold is set and goods_count
                // is above it. For example, threshold 10 opens it for 12 but not for 8.
                if (limitManualInput){
                    if (limitManualInputCount <= -1 || mGoods.getGoods_count() <= limitManualInputCount)return;
                }
                showDialog();
            }
        });
        ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout); // 商品货位滑动显示layou
        ll_goods_layout.setVisibility(View.VISIBLE);
        ll_tem_position = (LinearLayout) findViewById(R.id.ll_tem_position); // 临时区布局
        tv_goods_tem_position = (TextView) findViewById(R.id.tv_goods_tem_position); // 临时区显示数据
        tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout); // 商品货位
        tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark); // 货位注释
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        // 布局隐藏
        findViewById(R.id.tv_stockout).setVisibility(View.GONE);
        findViewById(R.id.tv_tocount).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_tocount).setOnClickListener(this);

        // 窗口布局 复用大数组
        gv_goods = (GridView) findViewById(R.id.gv_goods);
        gv_goods.setNumColumns(Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4")));
        // 设置隐藏显示
        ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
        ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
        ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
        ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
        ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);

        tv_next_position = (TextView) findViewById(R.id.tv_next_position);
        ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);
        tv_goods_code = (TextView) findViewById(R.id.tv_goods_code);
        ll_picked = (LinearLayout) findViewById(R.id.ll_picked);

        tv_goods_flag = (TextView) findViewById(R.id.tv_goods_flag);//商品标记

        iv_goods_img = (ImageView) findViewById(R.id.iv_goods_img);//图片

        // Starts the grid with an empty window set. setPickingGoods later fills it for the current
        // item.
        if (windowFlag) {
            ll_goods_layout.setVisibility(View.GONE);
            findViewById(R.id.ll_window).setVisibility(View.VISIBLE);
            windowAdapter = new SingleWindowAdapter(mContext, getTotalHw());// 数据源
            gv_goods.setAdapter(windowAdapter);// 自己的适配器
        }


        // 扫描后onscan
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // Called when the scanner finishes input. The raw text is filtered and trimmed
                // into mBarcode, and an empty result gets the error sound and no lookup.
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarcode = Util.barcodeIntercept(Util.getFiltrationBarcode(barcode));
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // sound_type is 0 for the first barcode or one equal to the stored barcode, and 1
                // otherwise. mLastBarCode is then set to this barcode, so each scan is compared
                // with the one before it.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        // 同一条码
                        sound_type = 0;
                    } else {
                        // 不同条码
                        sound_type = 1;
                    }
                }
                mLastBarCode = mBarcode;
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
                // verify has already cleared the field on the matching path.
                return false;// 为false才会重置edittext，true反之。
            }
        }); // 主要针对分割重置编辑框

        // Manual lookup of what was typed in the field. It runs the same last-barcode and sound
        // logic as a scan, but skips the getFiltrationBarcode step.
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
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode)) {
                        // 同一条码
                        sound_type = 0;
                    } else {
                        // 不同条码
                        sound_type = 1;
                    }
                }
                mLastBarCode = mBarcode;
                if (!TextUtils.isEmpty(mBarcode)) {
                    verify();
                }
            }
        });

        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getGoodspic();
            }
        });

        // Tapping the barcode text copies it to the system clipboard.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager)MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        iv_goods_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getGoodspic();
            }
        });
    }

    /**
     * Working value for the dialog's + and - buttons. It is reseeded from the field whenever the
     * field holds a number.
     */
    private int count;//手动输入的商品数量

    // 设置更改商品量
    private void showDialog() {
        // Dialog for typing the picked count directly. The field starts at the currently shown
        // picked amount.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        // The picked-count text is seeded into the field and truncated to an int for the +/-
        // buttons. For example, "2.5" gives 2.
        String lastDownCount = et_goods_downnum.getText().toString().trim();//已拣数量
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(lastDownCount);
        //为了 + - 来终止
        if (TextUtils.isEmpty(lastDownCount) || "0".equals(lastDownCount)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(lastDownCount);
        }

        et_count.setSelection(et_count.length());

        // Plus reads the field first, so a typed value is what gets incremented.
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
                // Minus stops at 1: a value of 1 or less is left unchanged.
                if (count <= 1) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());

            }
        });

        // Confirms the typed count. It must be numeric and not above goods_count. Equal marks the
        // item complete and advances; a smaller value only updates the shown and saved downcount.
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String count = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(count) || !Util.isNumeric(count)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                double num = Double.parseDouble(count); // 拣的数量大于
                double goods_count = mGoods.getGoods_count();
                // For example, with goods_count 5: 6 is rejected, 5 completes the item, and 3
                // shows picked 3 and remaining 2.
                if (num > goods_count) {
                    CustomToast.showToast(mContext, "输入数量不能大于待配货量");
                    return;
                }
                // 做一次拆分.==的情况
                if (num == goods_count) {
                    // 当前配货完成
                    mGoods.setGoods_downcount(mGoods.getGoods_count());
                    saveGoods();
                    getNext();
                } else {
                    et_goods_downnum.setText(Util.removeZero(num + ""));
                    tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - num)));
                    mGoods.setGoods_downcount(num);
                    saveGoods();
                }
                // After the equal case, getNext may already have changed mGoods, so the grid shows
                // the newly selected item.
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                Util.hideInput(mContext, et_count);
                dlg.cancel();

            }
        });

        // 关闭提示框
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
     * Copies the current item's downcount into every stored row whose barcode matches, ignoring
     * case, and saves each such row. Rows for other barcodes are left unchanged.
     */
    private void saveGoods() {
        // 存储订单
        for (SingleGoods goods : sqliteGoods) {
            if (goods.getBarcode().equalsIgnoreCase(mGoods.getBarcode())) {
                goods.setGoods_downcount(mGoods.getGoods_downcount());
                goods.save();
            }
        }
    }

    protected void showPicDialog(String url) {
        super.showPicDialog(url, goods_name, 1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A picture URL already on the item is shown straight away, with no request.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);
        // 特定账号传2，其余账号传1
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        // One specific account name sends picflag 2; every other account sends 1.
        if (name.equals("sample_user")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // On success, error_code -2 hands off to the logout helper, and 0 means error_info carries
        // the picture URL. Any other code shows error_info as a toast.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The progress dialog is cancelled only while the activity is alive, so a late
                // response does not touch a destroyed window.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {// 重新登录
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    String url = response.optString("error_info");
                    speak(0);
                    showPicDialog(url);
                } else {
                    speak(2);
                    String error = response.optString("error_info");
                    CustomToast.showToast(mContext, error);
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

    // 验证请求
    // 条码匹配后请求换算数量，匹配失败报错
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify() {
        // The input is cleared before checking. A failed match therefore leaves the field empty
        // for the next scan.
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        // This also stops the method when getNext has left the index past the end.
        if (mSelectPosition >= mGoodsList.size()) {
            return;
        }

        if (TextUtils.isEmpty(mBarcode))
            return;

        // 保证编码的正确性
        boolean flag = false;
        // A missing auxiliary barcode list becomes empty, so the split below gives a single empty
        // entry instead of failing.
        if (mGoods.getFzbarcode() == null) {
            mGoods.setFzbarcode("");
        }
        List<String> barcodes = Arrays.asList(mGoods.getFzbarcode().split(","));
        // Items with isbaseunit "0" accept only their auxiliary barcodes; the main barcode is
        // refused.
        if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("0")) {// 从数量可配
            if (barcodes.contains(mBarcode)) {
                flag = true;
            }
        } else {
            // Otherwise either the main barcode or an auxiliary one matches. A match on an item
            // that is already fully picked gets the error sound and stops before any request.
            if (mBarcode.equals(mGoods.getBarcode()) || barcodes.contains(mBarcode)) {
                if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
                    // 已配完，再重复扫码时提示
                    clear();
                    speak(2);
                    return;
                }
                flag = true;
            }
        }

        // A match asks the server how many units this barcode stands for in the current warehouse.
        // The downcount changes only in the response callback.
        if (flag) {// 条码验证通过
            final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.com.quantity.conversion");
            map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
            map.put("barcode", mBarcode);
            RequestParams params = HttpUtil.getMapToRequestParams(map);
            RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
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

                    int errorCode = response.optInt("error_code");
                    if (errorCode == -2) {
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (errorCode == 0) {
                        // barcode对应的数量
                        convertCode = response.optString("error_info");
                        double convert = 0.0;
                        // Base-unit items (isbaseunit "1") always count one per scan; others use
                        // the converted quantity. For example, count 10 with downcount 6 and a
                        // conversion of 4 completes the item, 6 is refused, and 1 gives picked 7.
                        if (mGoods.getIsbaseunit() != null && mGoods.getIsbaseunit().equals("1")) {
                            convert = 1.0;
                        } else {
                            convert = Double.parseDouble(convertCode);
                        }

                        // 是否能减去
                        double leftNum = mGoods.getGoods_count() - mGoods.getGoods_downcount() - convert;
                        // An exact fill uses the normal scan sound, saves the item and advances.
                        // Overshooting is refused and nothing changes.
                        if (leftNum == 0) {
                            // 当前配货完成
                            speak(sound_type);
                            mGoods.setGoods_downcount(mGoods.getGoods_count());
                            saveGoods();
                            mGoodsList.set(mSelectPosition, mGoods);
                            getNext();
                        } else if (leftNum < 0) {// 不能配
                            speak(2);
                            CustomToast.showToast(mContext, "配货数量大于货品数量");
                        } else {// 能配
                            speak(sound_type);
                            // A partial fill updates both counters, saves them, writes the item
                            // back into the list, and redraws the grid.
                            double downcount = mGoods.getGoods_downcount() + convert;
                            mGoods.setGoods_downcount(downcount);
                            tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - downcount)));
                            et_goods_downnum.setText(Util.removeZero(String.valueOf(downcount)));
                            saveGoods();
                            mGoodsList.set(mSelectPosition, mGoods);
                            if (windowFlag) {
                                setPickingGoods(mGoods);
                            }
                        }
                    } else {
                        speak(2);
                        String error = response.optString("error_info");
                        CustomToast.showToast(mContext, error);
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
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                    speak(2);
                }
            });
        } else {
            speak(2);
            // A barcode that belongs to another item in this order gets a different message from a
            // completely unknown barcode.
            if (mBarcodes.contains(mBarcode))
                CustomToast.showToast(mContext, R.string.no_match_goods);
            else
                CustomToast.showToast(mContext, R.string.no_match);
        }
        // This runs right after the request is posted, before the response arrives.
        clear();
    }


    /**
     * Moves to the next unfinished item after the current index, wrapping to the start if needed.
     * When no unfinished item is left, it runs the completion path.
     */
    private void getNext() {
        // 区分是否是最后一个商品
        int leftNum = 0;
        // Counts the items still open. One or fewer means this is the last, so the next button is
        // hidden.
        for (SingleGoods goods : mGoodsList) {
            if (goods.getGoods_count() > goods.getGoods_downcount()) {
                leftNum++;
            }
        }
        if (leftNum <= 1) { // 最后一个商品了
            CustomToast.showToast(mContext, "已经是最后一个货品");
            top_btn_right.setVisibility(View.GONE);
        }

        mSelectPosition++;// 下一个货品
        // After passing the end, the scan restarts from index 0. Finished items push the index to
        // i+1 and the first open one stops it. For example, with items [done, open, done] it
        // settles on 1; with all done it ends at size.
        if (mSelectPosition >= mGoodsList.size()) {
            mSelectPosition = -1;
            for (int i = 0; i < mGoodsList.size(); i++) {
                mGoods = mGoodsList.get(i);
                if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
                    mSelectPosition = i;
                    mSelectPosition++;
                } else {
                    mSelectPosition = i;
                    break;
                }
            }

            // All items are done. mGoods is now the last item in the list, the direct button is
            // disabled, and message 1 is posted to delete the order's rows and leave after 1000
            // ms.
            if (mSelectPosition >= mGoodsList.size()) {
                CustomToast.showToast(mContext, "该配货单已完成");
                saveGoods();
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                tv_tocount.setClickable(false);
                tv_goods_needs_num.setText("0");
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
                mHandler.sendEmptyMessageDelayed(1, 1000);
                return;
            } else {
                // The first open item found by the wrap-around scan becomes current.
                mGoods = mGoodsList.get(mSelectPosition);
                initGoodsView();
                if (windowFlag) {
                    setPickingGoods(mGoods);
                }
                return;
            }

        }
        // No wrap was needed. A finished item recurses into getNext, and the wrap branch ends the
        // recursion once the end of the list is reached.
        mGoods = mGoodsList.get(mSelectPosition);
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            getNext();
        } else {
            initGoodsView();
            if (windowFlag) {
                setPickingGoods(mGoods);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A camera scan result (request 1001) is put into the field and verified directly. It
        // reuses the sound_type left by the last typed or scanned barcode.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = intent.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * Empties the barcode field and returns focus to it for the next scan.
     */
    private void clear() {
        // 清除原有的数据，为下一次输入做准备
        et_barcode.setText("");
        et_barcode.requestFocus(); // 获取焦点
    }

    /**
     * Fills every item field for mGoods and caches its picture name, name and URL for getGoodspic.
     * It also sets the direct button's visibility under the manual-input limit.
     */
    private void initGoodsView() {
        setPositionName(mGoods.getPosition_name());// 货位信息
        tv_goods_name.setText(mGoods.getGoods_name()); // 商品名字
        tv_goods_spec.setText(mGoods.getSpec_name());
        tv_goods_barcode.setText(mGoods.getBarcode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_code.setText(mGoods.getGoodsno());

        // 临时区
        if (!TextUtils.isEmpty(mGoods.getTemp_position())) {
            ll_tem_position.setVisibility(View.VISIBLE);
            tv_goods_tem_position.setText(mGoods.getTemp_position()); // 临时区
        } else {
            ll_tem_position.setVisibility(View.GONE);
        }

        // Remaining equals goods_count minus downcount. For example, 10 and 7 shows 3 remaining.
        tv_goods_needs_num.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count() - mGoods.getGoods_downcount())));// 待配货=总量-下架
        et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_downcount())));

        // Rebuilds the layout text, dropping "×1" quantities. For example, "(3)×1,(5)×2" becomes
        // "(3),(5)×2".
        StringBuilder all = new StringBuilder();
        String names[] = mGoods.getGoodslayout().split(",");
        for (String name : names) {
            String s = ",";
            if (TextUtils.isEmpty(all.toString())) s = "";
            // 截取×后的数量
            if (name.substring(name.lastIndexOf("×") + 1, name.length()).equals("1"))
                all.append(s).append(name.substring(0, name.lastIndexOf("×"))); // 数量为1时不显示数量
            else
                all.append(s).append(name);
        }

        String mAddName = all.toString();
        // With wave_picking_layout_type on, round brackets become 【】, so the example shows
        // "【3】,【5】×2".
        boolean mTypeName = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false);
        if (mTypeName) {
            mAddName = mAddName.replace("(", "【").replace(")", "】");
            tv_goods_layout.setText(mAddName);
        } else {
            tv_goods_layout.setText(mAddName);
        }

        tv_goods_positionremark.setText(mGoods.getPositionremark()); // 货位注释

        picname = mGoods.getPicname();
        goods_name = mGoods.getGoods_name();
        picurl = mGoods.getPicurl();

        // Glide is not called once the activity is finishing. A missing or failed picture shows
        // the default icon.
        if(!isFinishing()) { //加此解决 android.content.ContextWrapper cannot be cast to android.app.Activity的报错
            Glide.with(this).load(picurl).error(R.drawable.icon_default_image)
                    .placeholder(R.drawable.icon_default_image).into(iv_goods_img);
        }
        // 商品标记
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false)) {
            // The goods flag row shows only when the goods_flag preference is on and the item has
            // a flag.
            if (!TextUtils.isEmpty(mGoods.getGoods_flag())) {
                tv_goods_flag.setVisibility(View.VISIBLE);
                tv_goods_flag.setText("货品标记：" + mGoods.getGoods_flag());//加载这个数据
            } else {
                tv_goods_flag.setVisibility(View.GONE);
            }
        } else {
            tv_goods_flag.setVisibility(View.GONE);
        }

        //屏蔽手动输入
        if (limitManualInput){
            // The direct-complete button is hidden under the same limit when no threshold is set
            // or the ordered count is not above it, and shown otherwise.
            if (limitManualInputCount == -1 || mGoods.getGoods_count() <= limitManualInputCount)tv_tocount.setVisibility(View.GONE);
            else tv_tocount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the title bar: the next-item button appears only for lists with more than one item,
     * and the left button routes through onKeyDown as a back press.
     */
    private void initTitle() {
        TextView mTitleLeft = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView mTitle = (TextView) findViewById(R.id.top_title);

        if (mGoodsList.size() > 1) {
            top_btn_right.setVisibility(View.VISIBLE);
            top_btn_right.setText("下个货品");
        }

        mTitle.setText("分单汇总");

        mTitleLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic back-key event reuses the exit-confirmation logic in onKeyDown.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFinshed) {
                    finish();
                } else {
                    getNext();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled, not key repeats. A finished order goes straight to
        // SingleActivity; otherwise the user must confirm.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (isFinshed) {
                startActivity(new Intent(mContext, SingleActivity.class));
                finish();
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirm leaves for SingleActivity; the order's rows stay saved with their current
     * downcounts. Cancel only closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setMessage("当前正在配货中，请确认是否退出？");
        mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, com.df.cloud.SingleActivity.class);
                startActivity(intent);
                finish();
            }
        });
        mBuilder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mBuilder.create().show();
    }

    @Override
    public void onClick(View v) {
        // Sets downcount to goods_count, saves it, and advances, just like an exact scan. The
        // button is disabled once the order completes.
        if (v.getId() == R.id.tv_tocount) {// 直接配货,数量自动新增到全是多少
            speak(0);
            mGoods.setGoods_downcount(mGoods.getGoods_count()); // 拣了多少=总量
            saveGoods();
            mGoodsList.set(mSelectPosition, mGoods);
            getNext();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending completion message, so the row deletion and the new activity never run
        // after this screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}

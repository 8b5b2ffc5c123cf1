/*
 * Runs the shelving step of a replenishment order on a handheld scanner. It walks the order's
 * items one at a time, counts the quantity shelved from barcode scans or from a quantity dialog,
 * and posts each item to the server. onCreate takes the items from the launching Intent and keeps
 * in mGoodsList only those not yet marked up-over that have a positive picked quantity; mGoods and
 * mSelectPosition mark the item on screen. A confirmed item goes through upGoods (OperationType
 * 3), then through ReleaseHW if location release applies, then getNext, and after the last item
 * finishReplenishment (OperationType 4) closes the order. The flags isLastGoods, finish,
 * oneKeyAllFinsh and hasShelfGoodsOver decide which step each server callback takes next, and
 * leaving early stores mGoodsList in the local LitePal table under the order id.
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * Implements View.OnClickListener so the confirm button, the fill-quantity shortcut and the
 * overflow menu rows all reach the one onClick method, which tells them apart by view id.
 */
public class NewReplenishmentUpOrdersActivity extends BaseActivity implements View.OnClickListener{

    private TextView tv_goods_position;     //货位号
    private TextView tv_goods_barcode;      //条码
    private TextView tv_goods_name;         //商品名称
    private TextView tv_goods_spec;         //规格
    private TextView tv_goods_needs_num;    //待补数量
    private TextView tv_goods_unit;         //单位
    /**
     * Shows the counted quantity of the current item; the quantity dialog reads this text as its
     * starting value.
     */
    private TextView et_goods_downnum;      //已补数量
    private Button btn_confirm;             //上货确认
    /**
     * Picture link of the item on screen, refreshed by initGoodsView and read when the picture
     * link is tapped.
     */
    private String picurl;
    private TextView tv_goods_carry;
    private TextView tv_tocount;
    private TextView tv_carryed;
    private TextView tv_check_pic;
    private TextView tv_layout_tag; //货品位置标签
    private TextView tv_goods_layout;
    private ImageView iv_camera;
    /**
     * Optional earlier order id from the Intent. When present it replaces tradeId as the ID
     * request parameter of both server calls, while the JSON content still carries tradeId.
     */
    private String lastTradeIds;//补货id


    private Context mContext;
    /**
     * Item currently on screen. It is an element of mGoodsList, so scans, dialog entries and
     * upload results written to it also change the list entry.
     */
    private AllotGoods mGoods;
    private ScanEditText et_barcode;
    private String mBarcode;
    /**
     * Working list of items still to shelve, in display order, which the overflow menu can
     * reverse. This list, not allGoodsList, is what save() stores locally.
     */
    private List<AllotGoods> mGoodsList = new ArrayList<AllotGoods>();
    /**
     * Full item list from the Intent, including items already finished; finishReplenishment
     * reports every entry of it.
     */
    private List<AllotGoods> allGoodsList = new ArrayList<AllotGoods>();
    /**
     * Index of mGoods in mGoodsList as moved by getNext; once it reaches the list size, verify
     * refuses further scans.
     */
    private int mSelectPosition = 0;
    private String mLastBarCode = "";
    private PopupWindow mPopupWindow;
    private LinearLayout ll_sort;

    /**
     * Read from the preference fast_replenishment in onCreate.
     */
    private boolean allPick; //是否启用快速上货
    /**
     * Set when the current item is the final list entry; only then do scans, dialog entries and
     * the fill shortcut check the whole list, and upload callbacks close the order instead of
     * moving on.
     */
    private boolean isLastGoods;  //是否是最后一个货品
    private TextView top_btn_right;
    private String tradeId;
    private TextView tv_next_position;//下一货位号
    /**
     * Set by the one-key dialog; upload and release callbacks then fill and send the next item by
     * themselves instead of calling getNext.
     */
    private boolean oneKeyAllFinsh;  //一键完成订单
    /**
     * Set as soon as the end-order dialog opens and cleared if it is cancelled, so a later
     * successful upload or release ends the order.
     */
    private boolean finish;   //"未完成" 想要结束状态标志
    /**
     * Counts failed uploads that are not part of a one-key run. Nothing in this class resets it,
     * so it totals failures since the screen opened; at two or more, with finish set, the screen
     * closes.
     */
    private int failureCount;
    /**
     * Working value of the quantity dialog, shared by its plus and minus buttons.
     */
    private int count;

    // 0 表示与上次扫描的条码相同  1 表示与上次扫描的条码不同
    private int sound_type;

    /**
     * Main-looper handler handed to LoginOutUtil.logout; its own handleMessage adds nothing to the
     * default handling.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private LinearLayout ll_goods_layout;
    /**
     * ActID of the current item's upload. It is created on the first send and kept for resends of
     * the same item, and cleared whenever the screen moves to another item, so each item gets its
     * own id.
     */
    private String uuID = null;
    /**
     * Set after any failed finishReplenishment call. From then on the confirm button and the
     * end-order dialog retry closing the order rather than uploading the item again.
     */
    private boolean hasShelfGoodsOver = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_operation);
        mContext = this;
        // The order id arrives as stockdb_id and the item list as a parcelable list under
        // checkorder_no.
        tradeId = getIntent().getStringExtra("stockdb_id");
        allGoodsList = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        if(getIntent().getExtras().containsKey("last_ReplenishmentOrder_ID")){
            lastTradeIds = getIntent().getStringExtra("last_ReplenishmentOrder_ID");
        }

        // Items marked up-over (1) or with nothing picked are left out, so every entry of
        // mGoodsList still has a positive picked quantity.
        for (AllotGoods allotGoods : allGoodsList) {
            if (allotGoods.getIsUpOver() == 1 || allotGoods.getGoods_downcount() <=0 )
                continue;
            mGoodsList.add(allotGoods);
        }

        // Selects the first remaining item whose IsUpOver is 0. If it is not at index 0,
        // goodsHasUping is set, which hides the reverse-order option as if counting had already
        // begun.
        for (AllotGoods allotGoods : mGoodsList) {
            if (allotGoods.getIsUpOver() == 0) {
                mGoods = allotGoods;
                mSelectPosition = mGoodsList.indexOf(allotGoods);
                if (mSelectPosition == mGoodsList.size()-1)
                    isLastGoods = true;
                if(mSelectPosition != 0){
                    goodsHasUping = true;
                }
                break;
            }
        }

        // Without a current item, initView and initGoodsView would dereference null, so the screen
        // shows the error, plays sound 2 and closes before any view is built.
        if (mGoods == null || mGoodsList.size() == 0) {
            CustomToast.showToast(mContext, "补货单暂存数据获取异常！");
            speak(2);
            finish();
            return;
        }

        initView();
        initTitle();
        initGoodsView();

        // In quick mode one matching scan sets the counted quantity to the full picked quantity
        // instead of adding one.
        allPick = PreferenceUtils.getPrefBoolean(mContext, "fast_replenishment", false);

        if(isLastGoods){
            btn_confirm.setText("上货确认");
        }

        // A one-item list is always on its last item, so the flag and the confirm label apply from
        // the start.
        if(mGoodsList.size() == 1){
            isLastGoods = true;
            btn_confirm.setText("上货确认");
        }

    }

    private void setPositionName(String name) {
        tv_goods_position.setText("当前货位："+name);
    }

    /**
     * Binds the shared picking layout, hides the parts this screen does not use, and wires scan
     * entry, the camera icon, the quantity dialog and barcode copying.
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
        // The location-number row stays hidden unless initGoodsView shows it for particular login
        // names.
        ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);//货位号布局
        ll_goods_layout.setVisibility(View.GONE);
        tv_layout_tag = (TextView) findViewById(R.id.tv_layout_tag);
        tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout);
        tv_goods_carry = (TextView) findViewById(R.id.tv_goods_carry);
        tv_carryed = (TextView) findViewById(R.id.tv_carryed);
        tv_next_position = (TextView) findViewById(R.id.tv_next_position);
        tv_tocount = (TextView) findViewById(R.id.tv_tocount);
        tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);

        tv_layout_tag.setText("货品位置：");
        tv_tocount.setText("数量》已补");
        tv_tocount.setOnClickListener(this);
        tv_tocount.setVisibility(View.VISIBLE);//数量全补

        // The out-of-stock action of the shared layout is not offered here.
        findViewById(R.id.tv_stockout).setVisibility(View.GONE);

        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setVisibility(View.VISIBLE);
        // The button starts with the next-item label, and onCreate or getNext switch it to the
        // confirm label on the last item. Both labels lead to the same onClick case.
        btn_confirm.setText("下一货品");
        btn_confirm.setOnClickListener(this);

        et_goods_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //弹出对话框，修改数量
                showDialog();
            }
        });

        tv_goods_carry.setTextColor(getResources().getColor(R.color.Green));
        tv_goods_carry.setText("待补数量：");
        tv_carryed.setText("已补：");

        // Runs when the scanner delivers input. The text is filtered and cut by the Util helpers
        // into mBarcode; an empty result clears the box and plays sound 2, otherwise verify checks
        // the code against the current item.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String barcodes = et_barcode.getText().toString();
                barcodes = Util.getFiltrationBarcode(barcodes);
                mBarcode = Util.barcodeIntercept(barcodes);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                // mLastBarCode holds the previous barcode taken on this screen, and each scan is
                // compared with it. A match gives sound 0 and a different code gives sound 1.
                if(TextUtils.isEmpty(mLastBarCode)){
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                }else if(mLastBarCode.equals(mBarcode)){
                    sound_type = 0;
                }else{
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode))
                    verify();

                return false;
            }

        });

        // The camera icon takes the text already in the box rather than opening a scanner. It
        // repeats the compare-and-verify steps of the scan listener but skips
        // Util.getFiltrationBarcode.
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcodes = et_barcode.getText().toString();
                mBarcode = Util.barcodeIntercept(barcodes);
                if (TextUtils.isEmpty(mBarcode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                if(TextUtils.isEmpty(mLastBarCode)){
                    mLastBarCode = mBarcode;
                    sound_type = 0;
                }else if(mLastBarCode.equals(mBarcode)){
                    sound_type = 0;
                }else{
                    sound_type = 1;
                    mLastBarCode = mBarcode;
                }
                if (!TextUtils.isEmpty(mBarcode))
                    verify();

            }
        });


        // Tapping the barcode copies it to the system clipboard through the application context.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

    }

    //展示数量编辑器
    private void showDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside the
        // AlertDialog.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        // The box starts from the counted quantity on screen, or from the picked quantity when
        // that text is empty or 0. Example: shown 0 with 5 picked starts at 5. The double is cut
        // to an int, so a shown 2.5 starts as 2.
        String downNum = et_goods_downnum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        if(!TextUtils.isEmpty(downNum) && !"0".equals(downNum)) {
            count = (int) Double.parseDouble(downNum);
        }else{
            count = (int) mGoods.getGoods_downcount();
        }
        et_count.setText( count+"");
        et_count.setSelection(et_count.length());
        // Plus and minus first take up any number typed into the box, then step it; minus stops at
        // 1, so the buttons never lower the value below 1.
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
                if (count <= 1) { return; }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        // OK rejects empty or non-numeric text, and when save refuses the value the dialog stays
        // open so the number can be corrected.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(et_count.getText().toString()) || !Util.isNumeric(et_count.getText().toString())){
                    CustomToast.showToast(mContext, "请输入数量");
                    speak(2);
                    return;
                }
                boolean saveResult = save(et_count);
                if(!saveResult){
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

    // 保存对话框输入的已补数量
    private boolean save(EditText et_count) {
        // Example: with 5 picked, entering 6 shows the error and returns false; entering 3 shows 3
        // and stores 3.0 on mGoods. On the last item, an entry equal to the picked quantity runs
        // the whole-list check, which may start the upload.
        double replenishmentCount = Double.parseDouble(et_count.getText().toString().trim());
        if (replenishmentCount > mGoods.getGoods_downcount()) {
            CustomToast.showToast(mContext, "上货数量不能大于已取数量");
            speak(2);
            return false;
        }
        et_goods_downnum.setText(Util.removeZero(replenishmentCount + ""));
        mGoods.setReplenishmentCount(replenishmentCount);
        if (isLastGoods && mGoods.getGoods_downcount() == mGoods.getReplenishmentCount()) {
            //判断该补货单货品是否全部上货完毕
            verifyAllGoodsReplenishment();
        }
        // Any stored quantity hides the reverse-order menu option from then on.
        goodsHasUping = true;

        return true;
    }

    private boolean goodsHasUping = false;
    //扫描商品条码 增加商品
    private void verify() {
        // The box is cleared before matching; the code to check is already in mBarcode.
        Util.hideInput(mContext, et_barcode);
        clear();
        // Past the end of the list there is no current item left to count.
        if(mSelectPosition >= mGoodsList.size()){
            CustomToast.showToast(mContext, "该补货单已完成");
            return;
        }
        if (!TextUtils.isEmpty(mBarcode)) {
            // A null secondary barcode field becomes empty so split can run; the single empty
            // entry that split yields cannot equal a non-empty scan.
            if(mGoods.getFzBarCode() == null)
                mGoods.setFzBarCode("");
            List<String> stringList = Arrays.asList(mGoods.getFzBarCode().split(","));
            // The main barcode matches ignoring case, while each comma-separated secondary barcode
            // must match exactly.
            if (mBarcode.equalsIgnoreCase(mGoods.getBarCode()) || stringList.contains(mBarcode)) {
                if (allPick) {//快速上货模式
                    mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
                } else {//增量上货模式
                    // Example: 3 picked and 2 counted makes 3, which is accepted; a further scan
                    // would make 4, which exceeds 3 and is refused without changing the count.
                    double replenishmentCount = mGoods.getReplenishmentCount()+1;
                    if(replenishmentCount > mGoods.getGoods_downcount()){
                        CustomToast.showToast(mContext, "上货数量不能大于已取数量");
                        speak(2);
                        return;
                    }
                    mGoods.setReplenishmentCount(replenishmentCount);
                }
                // Plays sound 0 for a repeat of the previous code and 1 for a new one, as chosen
                // by the scan or camera handler.
                speak(sound_type);
                et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getReplenishmentCount())));

                // Only on the last item does reaching the picked quantity set off the whole-list
                // check; earlier items wait for the button.
                if (isLastGoods && mGoods.getGoods_downcount() == mGoods.getReplenishmentCount()) {
                    //判断该补货单货品是否全部上货完毕
                    verifyAllGoodsReplenishment();
                }
                goodsHasUping = true;

            } else {
                CustomToast.showToast(mContext, "商品信息不符");
                clear();
                speak(2);
            }
        }
    }

    //点击下一货品控件
    private void getNext() {
        // Clearing uuID gives the next upload a fresh ActID.
        uuID = null;
        mSelectPosition = mSelectPosition + 1;
        // Past the end, the first item in list order still counted below its picked quantity
        // becomes current again; if none remains, the current item is uploaded. An item reset to
        // counted 0 and picked 0 after its upload passes this test, since 0 is not below 0.
        if(mSelectPosition >= mGoodsList.size() ){
            boolean allUping = true;
            AllotGoods upingGoods = null;
            for (AllotGoods allotGoods : mGoodsList) {
                if(allotGoods.getReplenishmentCount() < allotGoods.getGoods_downcount()){
                    allUping = false;
                    upingGoods = allotGoods;
                    break;
                }
            }

            if(allUping) {
                CustomToast.showToast(mContext, "补货单货品已全部上货！");
                upGoods();
            }else{
                mSelectPosition = mGoodsList.indexOf(upingGoods);//取第一个未上完的货品
                mGoods = upingGoods;
                initGoodsView();
            }
            return;
        }
        mGoods = mGoodsList.get(mSelectPosition);
        // Items already uploaded or with nothing picked are skipped by recursing. Each call moves
        // one index forward, so the recursion stops at the end of the list at the latest.
        if(mGoods.getIsUpOver() == 1|| mGoods.getGoods_downcount() == 0){//取到的货品已上货完成或数量为0时递归查找下一个
            getNext();
            return;

        }
        // Reaching the final index switches the button to the confirm label, so that item's upload
        // ends the order.
        if(mSelectPosition == mGoodsList.size()-1){
            CustomToast.showToast(mContext, "已是最后一个货品");
            isLastGoods = true;
            btn_confirm.setText("上货确认");
        }
        initGoodsView();
    }

    //判断全部上货完毕标志位
    private void verifyAllGoodsReplenishment() {
        // Example: counts of 5 of 5 and 2 of 3 leave the second item short, so nothing is sent.
        // With 5 of 5 and 3 of 3, the current item is uploaded.
        boolean allUping = true;
        for (AllotGoods allotGoods : mGoodsList) {
            if(allotGoods.getReplenishmentCount()<allotGoods.getGoods_downcount()){
                allUping = false;
                break;
            }
        }

        if(allUping) {
            CustomToast.showToast(mContext, "补货单货品已全部上货！");
            upGoods();
        }
    }

    //返回扫描结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1001 with RESULT_OK carries a code under the barcode extra. It goes
        // straight to verify, so sound_type keeps the value from the last typed or scanned code.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarcode = intent.getStringExtra("barcode");
            et_barcode.setText(mBarcode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    //清空扫描框
    private void clear(){
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    //初始化货品信息
    private void initGoodsView() {

        // Redraws every field from mGoods; call it after mGoods or its counts change so the screen
        // matches the item.
        setPositionName(mGoods.getTempPostion());
        tv_goods_name.setText(mGoods.getGoodsName());
        tv_goods_spec.setText(mGoods.getSpecName());
        tv_goods_barcode.setText(mGoods.getBarCode());
        tv_goods_unit.setText(mGoods.getUnit());
        tv_goods_needs_num.setText(Util.removeZero(mGoods.getGoods_downcount() + ""));
        et_goods_downnum.setText(Util.removeZero(mGoods.getReplenishmentCount() + ""));
        picurl = mGoods.getPicurl();
        if(!TextUtils.isEmpty(mGoods.getPicurl())){
            tv_check_pic.setVisibility(View.VISIBLE);
        }else{
            tv_check_pic.setVisibility(View.GONE);
        }
        // The listener reads picurl and mGoods when tapped, so it always opens the picture of the
        // item shown at that moment.
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicDialog(picurl, mGoods.getGoodsName(), 2);
            }
        });

        setNextPosition();

        //指定账号显示货位号
        if(PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user_a")||
                PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user_b")){
            ll_goods_layout.setVisibility(View.VISIBLE);
            tv_goods_layout.setText(mGoods.getPos()+"号位");
        }

    }
    // 刷新下一货位号位置
    private void setNextPosition() {
        // Example: in a three-item list, position 1 shows the location of item 2, and position 2
        // hides the hint because 3 is not a valid index.
        int nextPosition = mSelectPosition+1;
        if(nextPosition>=mGoodsList.size()){
            tv_next_position.setVisibility(View.GONE);
        }else{
            tv_next_position.setText("下一货位："+mGoodsList.get(nextPosition).getTempPostion());
            tv_next_position.setVisibility(View.VISIBLE);
        }
    }

    private void initTitle(){
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);

        top_title.setText("上货");
        top_btn_right.setText("• • •");
        top_btn_right.setVisibility(View.VISIBLE);
        // The title's back arrow sends a synthetic back-key press so it gets the same exit dialog
        // as the hardware key.
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //右侧"..."
                popUpMyOverflow();
            }
        });
    }

    private void popUpMyOverflow() {
        // The menu is placed below the title bar. Example: a 60-pixel status bar and a 120-pixel
        // button put it 180 pixels from the top of the screen.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int popHeight = statusBarHeight + top_btn_right.getHeight();

        // The popup is built once and reused; only the visibility of the reverse-order row is
        // worked out again on each opening.
        if (mPopupWindow==null){
            View rootView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
            // -2 is WRAP_CONTENT for both sizes, and true makes the popup focusable so it takes
            // touches and keys.
            mPopupWindow = new PopupWindow(rootView, -2, -2, true);
            // Giving the popup a background drawable lets a touch outside close it along with
            // setOutsideTouchable.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            ll_sort = (LinearLayout)rootView.findViewById(R.id.ll_sort);
            ll_sort.setOnClickListener(this);
            LinearLayout ll_picking_car = (LinearLayout)rootView.findViewById(R.id.ll_picking_car);
            ll_picking_car.setOnClickListener(this);//一键上货

            View iv_car = rootView.findViewById(R.id.iv_car);
            iv_car.setVisibility(View.GONE);
            TextView tv_sort = (TextView)rootView.findViewById(R.id.tv_sort);
            TextView tv_car = (TextView)rootView.findViewById(R.id.tv_car);
            View iv_sort = rootView.findViewById(R.id.iv_sort);
            iv_sort.setVisibility(View.GONE);
            View tv_line = rootView.findViewById(R.id.tv_line);
            tv_line.setVisibility(View.GONE);
            ll_picking_car.setVisibility(View.VISIBLE);

            TextView tv_finish_replenishment= (TextView) rootView.findViewById(R.id.tv_finish_replenishment);
            tv_finish_replenishment.setVisibility(View.VISIBLE);//设置结束补货可见
            tv_finish_replenishment.setOnClickListener(this);//结束补货

            tv_sort.setText("倒序");
            tv_car.setText("一键补货");
        }
        // Reversing is offered only before any quantity has been recorded on this screen.
        if(goodsHasUping){
            ll_sort.setVisibility(View.GONE);
        }else{
            ll_sort.setVisibility(View.VISIBLE);
        }

        mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, popHeight);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//退出键事件
        // Only the first press of the back key shows the exit dialog and is consumed; held-key
        // repeats and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0) {
            showExitDialogs();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm://上货确认
                // Confirming requires the counted quantity to reach the picked quantity. Example:
                // 4 picked and 3 counted gives the error and sends nothing.
                if (mGoods.getGoods_downcount() > mGoods.getReplenishmentCount()) {
                    CustomToast.showToast(mContext, "上货数量不能小于取货数量");
                    speak(2);
                    return;
                }
                // After a failed attempt to end the order, the button retries ending it rather
                // than uploading the item again.
                if(hasShelfGoodsOver){
                    finishReplenishment();
                }else{
                    upGoods();
                }
                break;

            case R.id.ll_sort:
                // Reverses the working list in place and shows its new first entry.
                Collections.reverse(mGoodsList);
                mGoods = mGoodsList.get(0);
                initGoodsView();
                mPopupWindow.dismiss();
                break;
            case R.id.ll_picking_car:
                showOneKeyFinishOrderDialogs();
                mPopupWindow.dismiss();
                break;
            case R.id.tv_finish_replenishment:
                showFinishOrderDialogs();
                mPopupWindow.dismiss();
                break;

            // Shortcut that sets the counted quantity to the full picked quantity without
            // scanning; on the last item it also runs the whole-list check.
            case R.id.tv_tocount://数量》已补
                et_goods_downnum.setText(Util.removeZero(mGoods.getGoods_downcount() + ""));
                mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
                goodsHasUping = true;
                if(isLastGoods){
                    verifyAllGoodsReplenishment();
                }
                break;
        }

    }

    @TargetApi(17)
    private void ReleaseHW() {
        // Asks the server to release the storage location of the current item for the stored
        // warehouse id; the warehouse preference defaults to 0 when unset.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> parems = HttpUtil.getBasicMap(mContext);
        parems.put("method", "wdgj.pda.position.release");
        parems.put("PostionName", mGoods.getPostionName());
        parems.put("Goods_ID", mGoods.getGoodsID());
        parems.put("Spec_ID", mGoods.getSpecID());
        parems.put("SearchType", "2");
        parems.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)+"");

        RequestParams params = HttpUtil.getMapToRequestParams(parems);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),  params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // The callback can arrive after the screen has closed, so the progress dialog is
                // touched only while the activity is alive.
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                // Error code -2 hands the session to LoginOutUtil.logout with the handler and the
                // progress dialog.
                if(error_code == -2){
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if(error_code ==0){
                    CustomToast.showToast(mContext, "释放货位成功");
                    //改变未上货数量
                    mGoods.setPurCount(mGoods.getPurCount()-mGoods.getGoods_downcount());
                    mGoods.setGoods_downcount(0);
                    // When ending was requested or this was the last item, a successful release
                    // goes straight on to closing the order.
                    if(isLastGoods||finish){
                        finishReplenishment();
                    }else{
                        // In a one-key run the next list item is filled to its picked quantity and
                        // sent with a new ActID; at the final index isLastGoods is set so that
                        // item's callback closes the order.
                        if(oneKeyAllFinsh){//一键上货
                            int position = mGoodsList.indexOf(mGoods);
                            if(position<mGoodsList.size()-1){
                                mGoods = mGoodsList.get(position+1);
                                if(position+1==mGoodsList.size()-1){
                                    isLastGoods=true;
                                }
                                mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
                                uuID = null;
                                upGoods();
                            }
                        }else{
                            getNext();
                        }
                    }
                }else{
                    // A failed release does not stop a one-key run, which moves on to the next
                    // item; otherwise a dialog asks whether to continue.
                    if(oneKeyAllFinsh){//一键上货
                        int position = mGoodsList.indexOf(mGoods);
                        if(position<mGoodsList.size()-1){
                            mGoods = mGoodsList.get(position+1);
                            if(position+1==mGoodsList.size()-1){
                                isLastGoods=true;
                            }
                            mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
                            uuID = null;
                            upGoods();
                        }
                    }else{
                        showReleaseGoodsErrorDialog();
                    }
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    @TargetApi(17)
    private void showReleaseGoodsErrorDialog() {
        // The dialog has only a confirming button, which continues the same way a successful
        // release would outside a one-key run.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("释放货位货品失败提醒");
        builder.setMessage("货品货位释放失败，继续操作？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(isLastGoods||finish){
                    finishReplenishment();
                }else{
                    getNext();
                }

            }
        });
        AlertDialog dlg = builder.create();
        // The release callback can fire after the screen has closed, and a dialog is shown only
        // while the activity is alive.
        if(!isDestroyed()){
            dlg.show();
        }
    }

    private void showFinishOrderDialogs() {
        // The flag is set before the choice so that the upload started by confirming ends the
        // order in its success callback; cancelling or dismissing the dialog clears it again.
        finish = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前补货单未上货完成，确认结束补货单？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        di.dismiss();
                        // With something counted and no failed end attempt, the current item is
                        // uploaded first and its callback then ends the order; otherwise the order
                        // is ended directly.
                        if (mGoods.getReplenishmentCount() > 0 && !hasShelfGoodsOver) {//有上货数量 货品未上完
                            upGoods();
                        }else {//完结补货单
                            finishReplenishment();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        finish = false;
                        di.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        finish = false;
                    }
                });
        builder.create().show();
    }

    /**
     * Asks before shelving every remaining item at its full picked quantity without scanning.
     */
    private void showOneKeyFinishOrderDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("确认一键完成补货单上货？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        di.dismiss();
                        // Starts the one-key chain from the first item still at IsUpOver 0, filled
                        // to its picked quantity. Later items are filled and sent one after another
                        // from the success callbacks.
                        for (AllotGoods allotGoods : mGoodsList) {
                            if(allotGoods.getIsUpOver() == 0){
                                mGoods = allotGoods;
                                mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
                                oneKeyAllFinsh = true;
                                if(mGoodsList.indexOf(allotGoods)==mGoodsList.size()-1){
                                    isLastGoods = true;
                                }
                                upGoods();
                                break;
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        di.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Confirming stores the working list through save(), which also closes the screen.
     */
    private void showExitDialogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该补货单未完成，中断退出将保存当前进度，确认退出？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        di.dismiss();
                        save();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int id) {
                        di.dismiss();
                    }
                });
        builder.create().show();
    }

    //保存当前单据的上货进度
    private void save() {
        // Runs on a worker thread because the LitePal queries and writes touch the database.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = Connector.getDatabase();
                // Collects the order id of every stored row to see whether this order was stored
                // before.
                Cursor cursor = db.rawQuery("select reorder_id from AllotGoods", null);    //查询id,然后判断是否已经存入
                List<String> reorderids = new ArrayList<String>();
                try {
                    while (cursor.moveToNext()) {
                        String reorder_id = cursor.getString(cursor.getColumnIndex("reorder_id"));
                        reorderids.add(reorder_id);
                    }
                }catch (Exception e){
                }finally {
                    cursor.close();
                }
                // Old rows of this order are deleted first, so the order is never stored twice.
                if (reorderids.contains(tradeId)) {
                    DataSupport.deleteAll(AllotGoods.class, "reorder_id = ? ", tradeId);
                    reorderids.removeAll(Collections.singleton(tradeId));
                }
                // After the removal above this condition holds in every case, so the working list
                // is always written.
                if (reorderids.size() == 0 || !reorderids.contains(tradeId)) {
                    //整单保存
                    DataSupport.saveAll(mGoodsList);
                    for (int i = 0; i < mGoodsList.size(); i++) {
                        AllotGoods allotGoods = mGoodsList.get(i);
                        allotGoods.setReorder_id(tradeId);
                        if(!TextUtils.isEmpty(lastTradeIds)){
                            allotGoods.setLastTradeIds(lastTradeIds);
                        }
                        allotGoods.save();
                    }
                }
                // The screen closes once the progress is written.
                finish();
            }
        }).start();
    }

    //上货
    @TargetApi(17)
    private void upGoods(){

        // A resend of the same item keeps its ActID; only a move to another item clears it.
        if(uuID == null){
            uuID = getGoodsUUID();
        }

        // The button is disabled while the request runs and enabled again in each callback, so one
        // item cannot be sent twice at the same time.
        btn_confirm.setClickable(false);
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> parems = HttpUtil.getBasicMap(mContext);
        parems.put("method", "wdgj.pda.replenishment.upstock");
        // OperationType 3 reports one item's shelved quantity; finishReplenishment sends 4 to
        // close the order.
        parems.put("OperationType", "3");

        if(TextUtils.isEmpty(lastTradeIds)){
            parems.put("ID", tradeId);
        }else{
            parems.put("ID", lastTradeIds);
        }

        parems.put("ActID", uuID);

        List<ReplenishmentGoods> list = new ArrayList<>();
        // num is the item's counted quantity. The confirm path requires it to equal the picked
        // quantity before sending.
        list.add(new ReplenishmentGoods(mGoods.getGoodsID(),mGoods.getSpecID(),mGoods.getGoodsName(),String.valueOf(mGoods.getReplenishmentCount()),mGoods.getRecID()));
        String json = JSONArray.toJSONString(list);
        // Builds the content field as {"tradeid":"<tradeId>","operater":"<login
        // name>","goods":[item]}, with the goods array from fastjson.
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"tradeid\"");
        builder.append(":");
        builder.append("\"");
        builder.append(tradeId);
        builder.append("\",");
        builder.append("\"operater\"");
        builder.append(":");
        builder.append("\"");
        builder.append(PreferenceUtils.getPrefString(mContext, "loginname", ""));
        builder.append("\",");
        builder.append("\"goods\"");
        builder.append(":");
        builder.append(json);
        builder.append("}");
        Logger.d(builder.toString());
        parems.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(parems);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),  params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                btn_confirm.setClickable(true);
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                // Error code -2 hands the session to LoginOutUtil.logout.
                if(error_code == -2){
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                }  else if(error_code ==0){
                    // Marking the item up-over makes getNext skip it from now on.
                    mGoods.setIsUpOver(1);//上货完成标志置为 1

                    //启用了释放货位设置 并且 本次上货数量大于或等于本次待上架数量时调用释放
                    if(PreferenceUtils.getPrefBoolean(mContext,"release_hw",false) && mGoods.getReplenishmentCount()>=mGoods.getPurCount()){
                        ReleaseHW();

                    }else{
                        // On the last item, or after the end-order dialog, a successful upload
                        // closes the order.
                        if(isLastGoods||finish){
                            finishReplenishment();
                        }else{
                            // In a one-key run the next list item is filled to its picked quantity
                            // and sent with a new ActID; at the final index isLastGoods is set so
                            // its callback closes the order.
                            if(oneKeyAllFinsh){//一键上货
                                int position = mGoodsList.indexOf(mGoods);
                                if(position<mGoodsList.size()-1){
                                    mGoods = mGoodsList.get(position+1);
                                    if(position+1==mGoodsList.size()-1){
                                        isLastGoods=true;
                                    }
                                    mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
                                    uuID = null;
                                    upGoods();
                                }
                            }else{
                                // Example: PurCount 10, 4 picked and 4 counted leaves PurCount 6,
                                // 0 picked and 0 counted, so getNext and the whole-list check
                                // treat this item as done.
                                mGoods.setPurCount(Util.sub(mGoods.getPurCount(), mGoods.getGoods_downcount()));
                                mGoods.setGoods_downcount(Util.sub(mGoods.getGoods_downcount(), mGoods.getReplenishmentCount()));
                                mGoods.setReplenishmentCount(0);
                                getNext();
                            }
                        }
                    }

                } else{
                    // A rejected item does not stop a one-key run; the next item is sent in its
                    // place.
                    if(oneKeyAllFinsh){//一键上货
                        int position = mGoodsList.indexOf(mGoods);
                        if(position<mGoodsList.size()-1){
                            mGoods = mGoodsList.get(position+1);
                            if(position+1==mGoodsList.size()-1){
                                isLastGoods=true;
                            }
                            mGoods.setReplenishmentCount(mGoods.getGoods_downcount());
                            uuID = null;
                            upGoods();
                        }
                    }else{
                        // Outside a one-key run, a second failure while ending was requested
                        // closes the screen without ending the order.
                        failureCount ++;
                        if(failureCount>=2){
                            if(finish){
                                finish();
                            }
                        }
                    }
                    clear();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A network failure follows the same counting rule as a rejected upload, for
                // one-key runs as well.
                super.onFailure(statusCode, headers, responseString, throwable);
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                btn_confirm.setClickable(true);
                failureCount ++;
                if(failureCount>=2){
                    if(finish){
                        finish();
                    }
                }
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                btn_confirm.setClickable(true);
                failureCount ++;
                if(failureCount>=2){
                    if(finish){
                        finish();
                    }
                }
                clear();
                speak(2);
            }
        });
    }

    /**
     * 结束补货单
     */
    @TargetApi(17)
    private void finishReplenishment(){
        // OperationType 4 asks the server to close the whole order.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> parems = HttpUtil.getBasicMap(mContext);
        parems.put("method", "wdgj.pda.replenishment.upstock");
        parems.put("OperationType", "4");

        if(TextUtils.isEmpty(lastTradeIds)){
            parems.put("ID", tradeId);
        }else{
            parems.put("ID", lastTradeIds);
        }

        List<ReplenishmentGoods> list = new ArrayList<>();
        // Every item from the Intent is reported with its picked quantity, including items already
        // finished before this screen opened.
        for (AllotGoods allotGoods : allGoodsList) {
            list.add(new ReplenishmentGoods(allotGoods.getGoodsID(),allotGoods.getSpecID(),allotGoods.getGoodsName(),String.valueOf(allotGoods.getGoods_downcount()),allotGoods.getRecID()));
        }
        String json = JSONArray.toJSONString(list);
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"tradeid\"");
        builder.append(":");
        builder.append("\"");
        builder.append(tradeId);
        builder.append("\",");
        builder.append("\"operater\"");
        builder.append(":");
        builder.append("\"");
        builder.append(PreferenceUtils.getPrefString(mContext, "loginname", ""));
        builder.append("\",");
        builder.append("\"goods\"");
        builder.append(":");
        builder.append(json);
        builder.append("}");
        Logger.d(builder.toString());

        parems.put("content", builder.toString());
        RequestParams params = HttpUtil.getMapToRequestParams(parems);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),  params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if(error_code == -2){
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if(error_code ==0){
                    // On success the order list opens with isFinshed set, the locally stored
                    // progress of this order is deleted, and this screen closes.
                    Intent intent = new Intent(mContext,ReplenishmentListActivity.class);
                    intent.putExtra("isFinshed",true);
                    startActivity(intent);
                    CustomToast.showToast(mContext, "补货单已结束");
                    DataSupport.deleteAll(AllotGoods.class, "reorder_id = ? ",tradeId);
                    finish();
                }else{
                    // Any failure sets hasShelfGoodsOver, so the next confirm or end-order choice
                    // retries closing the order.
                    hasShelfGoodsOver = true;
                    clear();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                hasShelfGoodsOver = true;
                clear();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(!isDestroyed()){
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                hasShelfGoodsOver = true;
                clear();
                speak(2);
            }
        });

    }

    /**
     * Random UUID string used as the ActID of one item's upload.
     */
    private String getGoodsUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 上货提交的货品明细
     */
    private class ReplenishmentGoods {

        /**
         * fastjson turns these fields into the keys of one goods entry through their getters.
         */
        private String goodsid;//商品ID,
        private String specid;//规格ID,
        private String goodsname;//商品名称
        /**
         * Holds String.valueOf of a double, so three units are sent as 3.0.
         */
        private String num;//补货数量
        /**
         * Record id of the item line, copied from AllotGoods.getRecID.
         */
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
}

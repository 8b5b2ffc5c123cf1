/*
 * Runs a position-by-position stock count for one inventory order. It receives the positions and
 * the order id through the intent, loads each position's expected goods from the server, and lets
 * the user raise counts by scanning barcodes or typing them into dialogs. Every handler shares the
 * current position, its goods list and the per-position snapshots in inventoryFinishGoodsMap.
 * currentPosition must be set before getGoodsInfo runs, because the next-position label is
 * computed from it. Submitting goes through goodsConfirm, whose success handler marks the position
 * done, keeps a copy of its goods and moves on, or sends a second request that closes the whole
 * count. The finish, back and inventoryed flags carry the user's exit choice across that
 * asynchronous request.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsPDAdapter;
import com.df.cloud.adapter.InventoryPositionAdapter;
import com.df.cloud.bean.PDGoodsInfo;
import com.df.cloud.bean.Position;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 货位盘点
 */
public class InventoryJZHWGoodsActivity extends BaseActivity {

    private Context mContext;

    private ScanEditText et_barcode;
    private ImageView iv_camera;
    private Button btn_ok;
    private XListView lv_goods;
    private LinearLayout ll_position;
    private TextView tv_next_position;
    private TextView tv_position;

    /**
     * Code being processed. It is filled from the input box, the scan event or onActivityResult
     * before verify() filters it, and clear() and reset() empty it.
     */
    private String mBarCode = "";
    private String mLastBarCode = "";//上一次的条码

    /**
     * Goods of the position on screen. Each entry's down count holds the counted quantity as a
     * float string such as "3.0", or null while uncounted. Several paths replace this reference
     * and then hand the new list to the adapter with setList.
     */
    private List<PDGoodsInfo> mGoodslist = new ArrayList<>();

    private GoodsPDAdapter mGoodsPDAdapter;

    private boolean serialFlag = false;//为false时截取条码
    /**
     * Set when the user asks to end the whole count, either from the title bar button or from the
     * exit dialog when one position is left. The success path of goodsConfirm then sends the
     * closing request. A failed or rejected submit clears it.
     */
    private boolean finish = false;

    /**
     * Positions to count, passed in through the intent. Each one's isInventory flag marks it done
     * after a successful submit, and the list order defines the cycle used by
     * getNextUnInventoryPosition.
     */
    private List<Position> positions;

    /**
     * Inventory order id sent with every detail request and every closing confirm.
     */
    private String inventory_id;

    /**
     * Progress dialog of the latest goodsConfirm request, kept in a field so the response handler
     * can close it.
     */
    private ProgressDialog mPD_dialog;
    /**
     * Picture data of the tapped row. The row picture click sets these and getGoodspic reads them,
     * since getGoodspic takes no arguments.
     */
    private String picname;
    private String picurl;
    private String goods_name;

    private InventoryPositionAdapter positionsAdapter;
    private SpinerPopWindow mPositionsPopWindow;

    /**
     * Main-thread handler passed to LoginOutUtil.logout; messages it receives get no handling
     * beyond the default.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position_inventory);
        mContext = this;
        // The extras must hold a non-empty position list under "checkorder_no", because
        // positions.get(0) below reads its first entry.
        positions = getIntent().getExtras().getParcelableArrayList("checkorder_no");
        inventory_id = getIntent().getStringExtra("order_no");
        initView();
        initTitle();

        // currentPosition is set before getGoodsInfo because the response compares the next
        // un-counted position against it to choose the button text.
        currentPosition = positions.get(0);
        getGoodsInfo(currentPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        lv_goods = (XListView) findViewById(R.id.lv_goods);
        // Paging and pull refresh are off; the list only ever shows one position's goods.
        lv_goods.setPullLoadEnable(false);
        lv_goods.setPullRefreshEnable(false);

        mGoodsPDAdapter = new GoodsPDAdapter(mContext, mGoodslist);
        lv_goods.setAdapter(mGoodsPDAdapter);

        // Hidden until a position's goods load. On the last open position the same button is
        // relabelled "上传盘点量".
        btn_ok.setVisibility(View.GONE);
        btn_ok.setText("下一货位");
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyNum();
            }
        });

        tv_next_position = (TextView) findViewById(R.id.tv_next_position);
        tv_position = (TextView) findViewById(R.id.tv_position);
        ll_position = (LinearLayout) findViewById(R.id.ll_position);
        ll_position.setVisibility(View.VISIBLE);


        // The camera icon and the scanner's scan event both take the text in the box and run it
        // through verify().
        iv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBarCode = et_barcode.getText().toString();
                verify();
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                verify();
                return false;
            }
        });

        lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is reduced by one before indexing mGoodslist, so row 1 opens
                // the dialog for mGoodslist[0].
                showCountDialog(position - 1);
            }
        });


        mGoodsPDAdapter.setItemPicClick(new GoodsPDAdapter.ItemPicClick() {

            @Override
            public void setItemPicClick(int position) {

                picname = mGoodsPDAdapter.getList().get(position).getPicname();
                goods_name = mGoodsPDAdapter.getList().get(position).getGoods_name();
                picurl = mGoodsPDAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });

        // Tapping the position row opens a picker listing all positions.
        findViewById(R.id.ll_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPositionsSelectSpinWindow();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showPositionsSelectSpinWindow() {
        // A new popup is built on each tap; the adapter is created once and reused.
        mPositionsPopWindow = new SpinerPopWindow(mContext);
        if (positionsAdapter == null) {
            positionsAdapter = new InventoryPositionAdapter(mContext, positions);
        }
        mPositionsPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Position sub = positions.get(position);

                // Switching is free only while no goods on the current position have a count.
                // Otherwise the counts are submitted first, and goodsConfirm moves to the picked
                // position after success.
                boolean isNumberNull = true;
                for (int i = 0; i < mGoodslist.size(); i++) {
                    if (!TextUtils.isEmpty(mGoodslist.get(i).getDownCount())) {
                        isNumberNull = false;
                        break;
                    }
                }

                if (isNumberNull) {
                    currentPosition = sub;
                    tv_position.setText(sub.getPosition_name());
                    // A position already submitted is restored from its snapshot without a
                    // request, and the button text and next label are recomputed. Example: with A
                    // done, B current and C open, picking A restores A's list and shows B as next.
                    if (inventoryFinishGoodsMap.containsKey(sub)) {
                        mGoodslist = inventoryFinishGoodsMap.get(sub);
                        mGoodsPDAdapter.setList(mGoodslist);
                        Position nextPosition = getNextUnInventoryPosition();
                        if (nextPosition == currentPosition) {
                            tv_next_position.setVisibility(View.GONE);
                            btn_ok.setText("上传盘点量");
                        } else {
                            btn_ok.setText("下一货位");
                            tv_next_position.setText("下一货位：" + nextPosition.getPosition_name());
                            tv_next_position.setVisibility(View.VISIBLE);
                        }
                    } else {
                        getGoodsInfo(sub);
                    }
                } else {
                    goodsConfirm(false, sub);
                }
                mPositionsPopWindow.dismiss();
            }
        });
        positionsAdapter.setList(positions);
        mPositionsPopWindow.setAdapter(positionsAdapter);
        mPositionsPopWindow.setWidth(ll_position.getWidth());

        // isDestroyed needs API 17, hence the TargetApi annotation; the popup is not shown on a
        // destroyed activity.
        if (!isDestroyed()) {
            mPositionsPopWindow.showAsDropDown(ll_position);
        }
    }

    /**
     * 有点货时提交当前货位，否则结束盘点或切换到下一货位
     */
    private void verifyNum() {
        // Any row with a non-empty down count means the position has been counted.
        boolean isNumberNull = true;
        for (int i = 0; i < mGoodslist.size(); i++) {
            if (!TextUtils.isEmpty(mGoodslist.get(i).getDownCount())) {
                isNumberNull = false;
                break;
            }
        }

        if (isNumberNull) {
            // 点击了按钮却没有点货
            if (finish) {
                // Ending with nothing counted here: if an earlier position was saved, the closing
                // request is sent; otherwise the screen just closes.
                if (inventoryed) {
                    goodsConfirm(true, null);
                } else {
                    finish();
                }
            } else {
                // With no counts on a position that is not the last open one, the button skips it
                // unsubmitted. On the last one it refuses with a warning sound.
                Position nextPosition = getNextUnInventoryPosition();
                if (nextPosition == currentPosition) {
                    CustomToast.showToast(mContext, "盘点数量不能为0");
                    speak(2);
                } else {
                    // reset() empties the list first. It does not change currentPosition or any
                    // done flag, so the second call below yields the same position as the check
                    // above.
                    reset();
                    currentPosition = getNextUnInventoryPosition();
                    getGoodsInfo(currentPosition);
                }
            }
        } else {
            goodsConfirm(false, null);
        }
    }


    // 在未盘点货位（含当前货位）中循环取当前货位的下一个
    private Position getNextUnInventoryPosition() {
        List<Position> unInventoryPositions = new ArrayList<>();
        for (Position p : positions) {
            if (!p.isInventory() || currentPosition == p) {
                unInventoryPositions.add(p);
            }
        }
        // The current position is kept in the list even when done, so its index exists, and the
        // search wraps after the last entry. Example: A done, B current, C open gives [B, C] and
        // returns C. With B open and C current it again gives [B, C] and wraps to B. When only the
        // current position is left, it returns itself, which callers treat as the last position.
        if (unInventoryPositions.indexOf(currentPosition) + 1 == unInventoryPositions
                .size()) {
            return unInventoryPositions.get(0);
        }
        return unInventoryPositions.get(unInventoryPositions.indexOf(currentPosition) + 1);
    }

    /**
     * Decides what the back key does once goods are shown. With no counts at all the screen
     * closes. With some rows uncounted, the type 1 dialog points at the first of them. With every
     * row counted, the type 2 dialog offers to save. isNumberNull only flags that the first empty
     * row was found. Example: counts [5, null, null] give hasNumNullIndex 1 and type 1.
     */
    private void returnVerifyNum() {
        int isNumberNull = 1;
        int hasNumNullIndex = -1;
        boolean isFinish = true;
        for (int i = 0; i < mGoodslist.size(); i++) {
            if (!TextUtils.isEmpty(mGoodslist.get(i).getDownCount())) {
                isFinish = false;
            } else {
                if (isNumberNull == 1) {
                    isNumberNull = 0;
                    hasNumNullIndex = i;
                }
            }
        }

        if (isFinish) {
            finish();
        } else {
            if (hasNumNullIndex >= 0) {
                showExitDialog(1, hasNumNullIndex);
            } else {
                showExitDialog(2, hasNumNullIndex);
            }
        }
    }


    private void showCountDialog(int i) {

        final int position = i;

        final PDGoodsInfo goodsinfo = mGoodslist.get(i);
        if (goodsinfo == null) {
            return;
        }

        // The dialog is shown before its window gets the custom layout. Clearing
        // FLAG_ALT_FOCUSABLE_IM lets the EditText in that layout bring up the soft keyboard.
        final AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).create();
        mAlertDialog.show();
        Window dlgwindow = mAlertDialog.getWindow();
        dlgwindow.setContentView(R.layout.dialog_count);
        mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button btn_ok = (Button) dlgwindow.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) dlgwindow.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) dlgwindow.findViewById(R.id.tv_minus);

        TextView tv_handover = (TextView) dlgwindow.findViewById(R.id.tv_handover_dialog);

        //如果存在包装量，显示该按钮
        if (!TextUtils.isEmpty(goodsinfo.getWeight()) && !goodsinfo.getWeight().equals("0")) {
            tv_handover.setVisibility(View.VISIBLE);
        } else {
            tv_handover.setVisibility(View.GONE);
        }


        // Switches this row to weight entry: this dialog closes and the weight dialog opens for
        // the same index.
        tv_handover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAlertDialog.cancel();
                showWeightCountDialog(position);
            }
        });
        String count = goodsinfo.getDownCount();
        final EditText et_count = (EditText) dlgwindow.findViewById(R.id.et_count);

        et_count.setText(String.valueOf(count));
        // count_num starts from the stored count truncated to an int, so "3.0" gives 3. A null
        // count leaves the box empty and starts at 0.
        if (count == null) {
            count_num = 0;
            et_count.setText("");
        } else {
            count_num = (int) Float.parseFloat(count);
        }

        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Numeric typed text overrides count_num first, so typing 2.7 and pressing plus
                // gives 3. Non-numeric text keeps the previous count_num.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count_num = (int) Double.parseDouble(typed);
                }
                count_num++;
                et_count.setText("" + count_num);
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
                // Minus stops at zero, so the box never shows a negative count.
                if (count_num <= 0) {
                    return;
                }
                count_num--;
                et_count.setText("" + count_num);
                et_count.setSelection(et_count.length());

            }
        });


        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String count = et_count.getText().toString().trim();

                // Stores the typed value as a float string ("4" becomes "4.0"), highlights the row
                // and closes. Empty or non-numeric input keeps the dialog open with a prompt.
                if (!TextUtils.isEmpty(count) && Util.isNumeric(count)) {
                    float num = Float.parseFloat(count);
                    goodsinfo.setDownCount("" + num);
                    mGoodsPDAdapter.setSelectPosition(position);
                    Util.hideInput(mContext, et_count);
                    mAlertDialog.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                }
            }
        });

        Button btn_cancel = (Button) dlgwindow.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Util.hideInput(mContext, et_count);
                mAlertDialog.cancel();
            }
        });
    }


    /**
     * 包装量盘点
     */
    private void showWeightCountDialog(int i) {
        final int position = i;
        final PDGoodsInfo goodsinfo = mGoodslist.get(i);
        if (goodsinfo == null) {
            return;
        }
        final AlertDialog mAlertDialog = new AlertDialog.Builder(mContext).create();
        mAlertDialog.show();
        Window dlgwindow = mAlertDialog.getWindow();
        dlgwindow.setContentView(R.layout.dialog_count);
        mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button btn_ok = (Button) dlgwindow.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) dlgwindow.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) dlgwindow.findViewById(R.id.tv_minus);
        TextView tv_handover = (TextView) dlgwindow.findViewById(R.id.tv_handover_dialog);
        TextView tv_title = (TextView) dlgwindow.findViewById(R.id.title);

        // Same layout as the count dialog, retitled for net weight. The toggle always shows here
        // and leads back to the plain count dialog.
        tv_handover.setVisibility(View.VISIBLE);
        tv_title.setText("请输入净重量");
        tv_handover.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCountDialog(position);
                mAlertDialog.cancel();
            }
        });

        final EditText et_count = (EditText) dlgwindow.findViewById(R.id.et_count);
        tv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = et_count.getText().toString().trim();
                // The weight counter uses the double field count and steps by 1, so "2" becomes
                // "3.0"; an empty box counts as 0.
                count = TextUtils.isEmpty(text) ? 0 : Double.parseDouble(text);
                count++;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());
            }
        });

        tv_minus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = et_count.getText().toString().trim();
                count = TextUtils.isEmpty(text) ? 0 : Double.parseDouble(text);
                // Stops at zero like the count dialog.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText("" + count);
                et_count.setSelection(et_count.length());

            }
        });


        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String count = et_count.getText().toString().trim();

                if (!TextUtils.isEmpty(count) && Util.isNumeric(count)) {
                    // Converts weight to pieces by dividing by the goods' unit weight. This dialog
                    // is only reached from the toggle the count dialog shows when the weight is
                    // set and not "0". DecimalFormat("#") then rounds to a whole number using its
                    // default half-even mode. Example: 2.5 with weight 0.5 stores "5", and 1.25
                    // with weight 0.5 gives 2.5, stored as "2". Unlike the count dialog, the
                    // result has no ".0".
                    float num = Float.parseFloat(count)/Float.parseFloat(goodsinfo.getWeight());

                    //获取DecimalFormat对象
                    DecimalFormat df = new DecimalFormat("#");
                    String str = df.format(num);
                    goodsinfo.setDownCount(str);
                    mGoodsPDAdapter.setSelectPosition(position);
                    Util.hideInput(mContext, et_count);
                    mAlertDialog.cancel();
                } else {
                    CustomToast.showToast(mContext, "请输入数量");
                }
            }
        });

        Button btn_cancel = (Button) dlgwindow.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Util.hideInput(mContext, et_count);
                mAlertDialog.cancel();
            }
        });

    }

    private void verify() {
        //每扫一次，关闭输入法
        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        // The raw input is filtered first. With serialFlag false, it is also passed through
        // Util.barcodeIntercept, and an empty result is rejected with the error sound.
        mBarCode = Util.getFiltrationBarcode(mBarCode);
        if (!serialFlag) {
            mBarCode = Util.barcodeIntercept(mBarCode);
            if (TextUtils.isEmpty(mBarCode)) {
                et_barcode.setText("");
                speak(2);
                return;
            }
        }

        // mLastBarCode holds the previous code scanned since the last reset or load error, and
        // sound_type compares against it.
        if (TextUtils.isEmpty(mLastBarCode)) {
            mLastBarCode = mBarCode;
            // sound_type is 0 when this code equals the previous one or is the first, and 1 when
            // it changed.
            sound_type = 0;
        } else {
            if (mLastBarCode.equals(mBarCode)) {
                sound_type = 0;
            } else {
                sound_type = 1;
                mLastBarCode = mBarCode;
            }
        }

        if (!TextUtils.isEmpty(mBarCode)) {

            int pos = -1;
            for (int i = 0; i < mGoodslist.size(); i++) {
                // A null secondary-barcode field becomes an empty string so split(",") works. The
                // scanned code matches either the main barcode or any entry of that
                // comma-separated list.
                if (mGoodslist.get(i).getFzbarcode() == null) {
                    mGoodslist.get(i).setFzbarcode("");
                }
                List<String> fzbarcodes = Arrays.asList(mGoodslist.get(i)
                        .getFzbarcode().split(","));

                // Only the first matching row is counted; the loop stops there.
                if (mGoodslist.get(i).getBarcode().equals(mBarCode) || fzbarcodes.contains(mBarCode)) {
                    speak(0);
                    pos = i;
                    float num;

                    if (mGoodslist.get(i).getDownCount() == null) {
                        num = 0;
                    } else {
                        num = Float.parseFloat(mGoodslist.get(i).getDownCount());
                    }

                    // Each scan adds one to the row's count as a float string: null becomes "1.0"
                    // and "2.0" becomes "3.0".
                    num++;
                    mGoodslist.get(i).setDownCount("" + num);
                    break;
                }
            }

            if (pos < 0) {
                CustomToast.showToast(mContext, "当前货位不包含该货品");
                speak(2);
            } else {
                // The scanned row moves to the top and is highlighted, so list order changes with
                // scans while every row keeps its count.
                PDGoodsInfo info = mGoodslist.get(pos);
                mGoodslist.remove(pos);
                mGoodslist.add(0, info);

                mGoodsPDAdapter.setSelectPosition(0);
                lv_goods.smoothScrollToPosition(0);
            }

            // The input is cleared after a hit or a miss, ready for the next scan.
            clear();
        }
    }

    /**
     * Position whose goods are on screen. Callers set it before getGoodsInfo, and goodsConfirm
     * sends it as the postid.
     */
    private Position currentPosition;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsInfo(final Position position) {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

        // The detail request sends the stored warehouse id (0 when unset), the order id and the
        // position id.
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.pdpositions.postiondetail");
        map.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        map.put("inventory_id", inventory_id);
        map.put("id", position.getPosition_id());


        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        // The progress dialog is cancelled only while the activity still exists.
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        // error_code -2 logs the user out, 0 carries the goods list, and any other
                        // code shows error_info and forgets the previous barcode.
                        int state = response.optInt("error_code");
                        if (state == -2) {
                            LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                        } else if (state == 0) {
                            String goods_list = response.optString("goods_list");
                            if (!TextUtils.isEmpty(goods_list)) {
                                // The parsed list replaces mGoodslist; the screen is updated only
                                // when it has entries.
                                mGoodslist = JSONArray.parseArray(goods_list, PDGoodsInfo.class);
                                if (mGoodslist != null && mGoodslist.size() > 0) {
                                    mGoodsPDAdapter.setList(mGoodslist);
                                    tv_position.setText(position.getPosition_name());
                                    btn_ok.setVisibility(View.VISIBLE);
                                    Position nextPosition = getNextUnInventoryPosition();
                                    // The last open position is reached when the next position is
                                    // the current one; the button then uploads instead of moving
                                    // on.
                                    if (nextPosition == currentPosition) {
                                        tv_next_position.setVisibility(View.GONE);
                                        CustomToast.showToast(mContext, "最后一个货位");
                                        btn_ok.setText("上传盘点量");
                                    } else {
                                        tv_next_position.setText("下一货位：" + nextPosition.getPosition_name());
                                        tv_next_position.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                        } else {
                            speak(2);
                            String error_msg = response.optString("error_info");
                            CustomToast.showToast(mContext, error_msg);
                            mLastBarCode = "";
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable error) {
                        super.onFailure(statusCode, headers, responseString, error);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                        mLastBarCode = "";
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                        mLastBarCode = "";
                    }
                });
    }

    private boolean isLastUnInventoryPosition() {
        // True only when exactly one position is still unmarked, whether or not it is the current
        // one.
        int count = 0;

        for (Position p : positions) {
            if (!p.isInventory()) {
                count++;
            }
        }
        if (count == 1) {
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {

        // A known picture url is shown directly with type 2. Otherwise the server is asked by
        // picture name, and on success its error_info field carries what showPicDialog shows with
        // type 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }

        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.picture.query");
        map.put("picname", picname);

        // picflag is 2 for one specific stored user name and 1 for every other login.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser01")) {
            map.put("picflag", "2");
        } else {
            map.put("picflag", "1");
        }

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                              JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.json(response.toString());
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        int state = response.optInt("error_code");
                        if (state == -2) {
                            // -2 logs out, passing 200 as the handler code where the detail
                            // request passes 100.
                            LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                        } else if (state == 0) {
                            String error_msg = response.optString("error_info");
                            speak(0);
                            showPicDialog(error_msg, goods_name, 1);
                        } else {
                            speak(2);
                            String error_msg = response.optString("error_info");
                            CustomToast.showToast(mContext, error_msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable error) {
                        super.onFailure(statusCode, headers, responseString, error);
                        if (!isDestroyed()) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                        speak(2);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // A result for request 1001 carries a "barcode" extra and is processed exactly like a
            // scan.
            if (requestCode == 1001) {
                mBarCode = data.getStringExtra("barcode");
                et_barcode.setText(mBarCode);
                et_barcode.setSelection(et_barcode.length());
                verify();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm(final boolean over, final Position position) {

        // Non-cancelable progress dialog, kept in mPD_dialog for the response handler.
        mPD_dialog = DialogUtil.showProgressDialog(mContext,
                R.string.dialog_handle, false);

        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.pdpositions.confirm");
        // over=true sends OperationType 1 with the order id to close the whole count; otherwise
        // OperationType 0 saves only the current position.
        if (over) {
            map.put("OperationType", "1");
            map.put("inventory_id", inventory_id);
        } else {
            map.put("OperationType", "0");
        }
        int warehouse_id = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");

        // Only rows with a count are sent, each with its expected stock and counted quantity as
        // strings. When over=true follows a successful save, mGoodslist has not been reset yet, so
        // the same rows are sent again. From the end button with nothing counted, the array is
        // empty.
        List<InnerInstockGoods> nlist = new ArrayList<>();
        for (int i = 0; i < mGoodslist.size(); i++) {
            if (!TextUtils.isEmpty(mGoodslist.get(i).getDownCount())) {
                InnerInstockGoods mInnerInstockGoods = new InnerInstockGoods();
                mInnerInstockGoods.setGoodsid(mGoodslist.get(i).getGoods_id());
                mInnerInstockGoods.setSpecid(mGoodslist.get(i).getSpec_id());
                mInnerInstockGoods.setStockcount(String.valueOf(mGoodslist.get(i).getStock()));
                mInnerInstockGoods.setGoodsname(mGoodslist.get(i).getGoods_name());
                mInnerInstockGoods.setChkcount(String.valueOf(mGoodslist.get(i).getDownCount()));
                nlist.add(mInnerInstockGoods);
            }
        }

        // The content JSON is built by hand around the fastjson array. The operator is the stored
        // login name plus a "（PDA）" suffix. postid is always currentPosition, not the position
        // argument.
        String infos = JSONArray.toJSONString(nlist);
        StringBuffer contents = new StringBuffer();
        contents.append("{");
        contents.append("\"" + "warehouseid" + "\"");
        contents.append(":");
        contents.append("\"");
        contents.append(warehouse_id);
        contents.append("\"");
        contents.append(",");

        contents.append("\"" + "operater" + "\"");
        contents.append(":");
        contents.append("\"");
        contents.append(loginname + "（PDA）");
        contents.append("\"");
        contents.append(",");

        contents.append("\"" + "billid" + "\"");
        contents.append(":");
        contents.append("\"");
        contents.append(inventory_id);
        contents.append("\"");
        contents.append(",");

        contents.append("\"" + "postid" + "\"");
        contents.append(":");
        contents.append("\"");
        contents.append(currentPosition.getPosition_id());
        contents.append("\",");

        contents.append("\"" + "infos\":");
        contents.append(infos);
        contents.append("}");

        Logger.d(contents.toString());

        map.put("content", contents.toString());

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext,
                "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int state = response.optInt("error_code");
                // Here -2 reports that the device clock differs from the server's. Unlike the
                // other requests it does not log out, and it drops any pending end or back choice.
                if (state == -2) {
                    CustomToast.showToast(mContext, "本地时间与服务器时间不一致");
                    finish = false;
                    back = false;
                } else if (state == 0) {
                    // over or back means this submit was the user's final step, so the screen
                    // closes.
                    if (over || back) {
                        CustomToast.showToast(mContext, "提交盘点成功");
                        finish();
                    } else {
                        // inventoryed records that at least one position was saved; verifyNum uses
                        // it to decide whether ending with nothing counted needs the closing
                        // request.
                        inventoryed = true;
                        // A pending end request, or saving the last open position, chains straight
                        // into the closing request without marking or resetting this position.
                        if (finish) {
                            goodsConfirm(true, null);
                            return;
                        }
                        if (currentPosition == getNextUnInventoryPosition()){
                            goodsConfirm(true, null);
                            return;
                        }
                        // The position is marked done and a copy of its goods is kept. reset()
                        // clears mGoodslist in place and would otherwise empty the snapshot.
                        currentPosition.setInventory(true);
                        List<PDGoodsInfo> list = new ArrayList<>();
                        list.addAll(mGoodslist);
                        inventoryFinishGoodsMap.put(currentPosition, list);
                        reset();
                        // With a target from the position picker, move there, restoring its
                        // snapshot or loading it. Otherwise load the next open position.
                        if (position != null) {
                            currentPosition = position;
                            if (inventoryFinishGoodsMap.containsKey(position)) {
                                mGoodslist = inventoryFinishGoodsMap.get(position);
                                mGoodsPDAdapter.setList(mGoodslist);
                                tv_position.setText(position.getPosition_name());
                                btn_ok.setVisibility(View.VISIBLE);
                                Position nextPosition = getNextUnInventoryPosition();
                                if (nextPosition == currentPosition) {
                                    btn_ok.setText("上传盘点量");
                                } else {
                                    btn_ok.setText("下一货位");
                                    tv_next_position.setText("下一货位：" + nextPosition.getPosition_name());
                                    tv_next_position.setVisibility(View.VISIBLE);
                                }
                            } else {
                                getGoodsInfo(position);
                            }
                        } else {
                            currentPosition = getNextUnInventoryPosition();
                            getGoodsInfo(currentPosition);
                        }
                    }
                } else {
                    // Any other code keeps the counts on screen, clears only the input, and drops
                    // the pending end or back choice so the user can retry.
                    clear();
                    finish = false;
                    back = false;
                    String error_msg = response.optString("error_info");
                    CustomToast.showToast(mContext, error_msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable error) {
                super.onFailure(statusCode, headers, responseString, error);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                // A network failure is handled the same way: counts stay and both flags are
                // cleared.
                finish = false;
                back = false;
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                              Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                finish = false;
                back = false;
                clear();
            }
        });

    }

    /**
     * Set when the exit dialog saves the current position while others remain open; a successful
     * submit then closes the screen instead of moving on.
     */
    private boolean back;

    /**
     * 提交成功后，清除条码框和货品列表，焦点赋予条码框
     */
    private void reset() {
        mBarCode = "";
        // Forgetting the previous code makes the first scan on the next position count as a first
        // scan for sound_type.
        mLastBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
        // The list is cleared in place, emptying whatever object mGoodslist refers to at this
        // moment.
        mGoodslist.clear();
        mGoodsPDAdapter.setSelectPosition(-1);
        mGoodsPDAdapter.setList(mGoodslist);
        btn_ok.setVisibility(View.GONE);
        tv_next_position.setVisibility(View.GONE);
    }


    private void clear() {
        // Clears only the code and refocuses the box; counts, selection and mLastBarCode are kept.
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with no goods shown closes at once; otherwise returnVerifyNum decides. The event is
        // consumed either way, so the default back handling never runs for it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (mGoodslist.size() == 0) {
                finish();
            } else {
                returnVerifyNum();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void showExitDialog(final int type, final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (type == 1) {
            builder.setMessage("当前货位尚有货品未盘点，请确认继续该次盘点?");
        } else {
            builder.setMessage("当前货位货品已全部盘点，请确认保存该货位的盘点量?");
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Type 1 keeps the user here and jumps to the first uncounted row.
                if (type == 1) {
                    mGoodsPDAdapter.setSelectPosition(index);
                    lv_goods.smoothScrollToPosition(index);
                } else {
                    // Type 2 saves. With only one open position left, finish makes the success
                    // handler send the closing request; with more left, back makes it close the
                    // screen after saving this position.
                    int count = 0;
                    for (Position p : positions) {
                        if (!p.isInventory()) {
                            count++;
                        }
                    }
                    if (count == 1) {
                        back = false;
                        finish = true;
                    } else {
                        back = true;
                    }
                    goodsConfirm(false, null);
                }
            }
        });

        // Cancel leaves without submitting anything.
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * 初始化头标题栏
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("货位盘点");
        top_btn_right.setText("结束盘点");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The left title button calls onKeyDown with a new back event, whose repeat count
                // is 0, so it behaves like the back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finish is set before verifyNum. Counted goods are then saved and the count
                // closed in one chain; with nothing counted, verifyNum sends the closing request
                // or just exits.
                finish = true;
                verifyNum();
            }
        });
    }

    /**
     * 0 or 1 as set in verify().
     */
    private int sound_type;
    // 计量
    int count_num;
    /**
     * Shared counters of the two dialogs: count_num for the piece count and count for the weight
     * entry. Each plus or minus press re-reads the box first.
     */
    double count;

    /**
     * Snapshots of saved positions' goods, filled by goodsConfirm and read when the user returns
     * to a done position.
     */
    private Map<Position, List<PDGoodsInfo>> inventoryFinishGoodsMap = new HashMap<>();
    /**
     * Becomes true after the first successful position save.
     */
    private boolean inventoryed = false;

    /**
     * One submitted row. fastjson serializes it through the getters into goodsid, specid,
     * stockcount, goodsname and chkcount keys, all strings.
     */
    class InnerInstockGoods {

        private String goodsid;
        private String specid;
        private String stockcount;
        private String goodsname;
        private String chkcount;

        public String getGoodsid() {
            return goodsid;
        }


        public String getSpecid() {
            return specid;
        }


        public String getStockcount() {
            return stockcount;
        }


        public String getGoodsname() {
            return goodsname;
        }


        public String getChkcount() {
            return chkcount;
        }


        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }


        public void setSpecid(String specid) {
            this.specid = specid;
        }


        public void setStockcount(String stockcount) {
            this.stockcount = stockcount;
        }


        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }


        public void setChkcount(String chkcount) {
            this.chkcount = chkcount;
        }


    }
}

/*
 * Runs a handheld put-away count screen in two steps. The user scans a storage position, which the
 * server must report as free, then scans goods barcodes that are looked up and added to a list,
 * and enters a count for each row in a popup. On submit, bindGoodsPosition posts the position and
 * barcode, and its success calls goodsConfirm, which posts the counted rows as one inventory
 * record and keeps the returned bill id in billid for later posts and for hwInventoryConfirm. All
 * requests go through RestClient to the address stored in preferences, built from
 * HttpUtil.getBasicMap. reset() returns the screen to position scanning, while clear() only
 * empties the barcode input.
 */
package com.df.cloud;

import android.annotation.TargetApi;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HWGoodsInventoryAdapter;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.model.Goods;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class InventoryFastUpActivity extends BaseActivity {

    /**
     * The position panel shows while a position is awaited. getGoodsPosition swaps to the barcode
     * panel once the position is accepted, and reset() swaps back.
     */
    private LinearLayout ll_goods_position_panel, ll_goods_barcode_panel;

    private ScanEditText et_goods_position;
    private ImageView iv_camera_position;

    private ScanEditText et_barcode;
    /**
     * This is the activity-level count view, which only reset() touches. showDialog and its scan
     * listener work on the per-row views with the same id that the list rows supply.
     */
    private TextView et_goods_ChkNum;
    private ImageView iv_camera_barcode;
    private TextView tv_list;
    /**
     * Hidden until a free position is accepted, and hidden again by reset(). Its click runs
     * verifyNum.
     */
    private Button btn_ok;

    // 货位上的货品列表
    private ListView lv_hw_goods;
    private HWGoodsInventoryAdapter adapter;
    /**
     * Rows for the current position, shared with the adapter. getGoodsInfo appends one row per
     * successful lookup, even when the same barcode is scanned again. Each row's downCount string
     * is its count, and empty means not yet counted.
     */
    private List<GoodsWarehouse> mGoodsList = new ArrayList<>();
    /**
     * The row being counted. showDialog sets it from the tapped or auto-opened position, and
     * verify() sets it to the row matching the scanned barcode or to null.
     */
    private GoodsWarehouse mSelectGoods;
    private String mPosition;
    /**
     * mBarCode is the last barcode taken from the scan field or a camera result. clear() and
     * reset() set it back to "".
     */
    private String mBarCode = "";
    private String mLastBarCode = "";

    private Context mContext;
    private TextView top_btn_right;

    /**
     * The working integer count inside the count dialog, seeded from the row's current count and
     * changed by the plus and minus buttons.
     */
    int count_num;
    private ProgressDialog mPD_dialog;
    /**
     * Null or "" until goodsConfirm succeeds, then the server's error_info value. It is sent back
     * as billid on later submissions and as inventory_id by hwInventoryConfirm. reset() leaves it
     * alone.
     */
    private String billid;
    private String picurl;
    private String goods_name;
    /**
     * precise comes from the "Precise_open" preference and selects the record summary, what the
     * title's right button does, and whether back asks before leaving.
     */
    private boolean precise;
    /**
     * From the "put_on_scan" preference. When true, the count dialog opens with an empty field,
     * and after a lookup or match it opens by itself for row 0.
     */
    private boolean putOn_scan;
    /**
     * The latest count dialog. The auto-open checks it so a second dialog is not stacked on a
     * visible one.
     */
    private AlertDialog dlg;
    private String picname;
    /**
     * Set by getInventoryNum to the last row whose count is zero. ReleaseHW reads its goods and
     * spec ids, so getInventoryNum must run first.
     */
    private GoodsWarehouse mGoods;

    /**
     * Bound to the main looper. goodsConfirm and getGoodsPosition hand it to LoginOutUtil.logout
     * with code 100 (getGoodspic uses 200). A message with what 100 re-runs goodsConfirm, and
     * other codes do nothing here.
     */
    private Handler mHandler = new android.os.Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                goodsConfirm();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inventory_hw);
        mContext = this;
        // precise must be read before initView and initTitle, because the right title button's
        // listener branches on it.
        precise = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        initView();
        initTitle();

        putOn_scan = PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
        // Shows the stored login name as a toast each time the screen is created.
        CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));
    }

    private void initView() {

        ll_goods_position_panel = (LinearLayout) findViewById(R.id.ll_goods_position_panel);
        ll_goods_barcode_panel = (LinearLayout) findViewById(R.id.ll_goods_barcode_panel);

        et_goods_position = (ScanEditText) findViewById(R.id.et_goods_position);
        iv_camera_position = (ImageView) findViewById(R.id.iv_camera_position);

        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera_barcode = (ImageView) findViewById(R.id.iv_camera_barcode);
        tv_list = (TextView) findViewById(R.id.tv_list);
        et_goods_ChkNum = (TextView) findViewById(R.id.et_goods_ChkNum);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        // This field is the activity's submit button. showDialog declares a local btn_ok for the
        // dialog's own confirm button.
        btn_ok.setText("提交盘点");
        btn_ok.setVisibility(View.GONE);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyNum();
            }
        });

        lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);
        adapter = new HWGoodsInventoryAdapter(mContext, mGoodsList);
        lv_hw_goods.setAdapter(adapter);

        et_goods_position.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {

                // mLastBarCode holds the mBarCode seen at the previous position scan. sound_type is
                // 0 while mBarCode still equals it and 1 otherwise, and a different mBarCode takes
                // its place. verify() and bindGoodsPosition() later play that tone.
                mPosition = et_goods_position.getText().toString();
                if (!TextUtils.isEmpty(mPosition)) {
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarCode;
                        sound_type = 0;
                    } else if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                    getGoodsPosition();
                }
                return false;
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                String barcode = et_barcode.getText().toString();
                // The raw scan text is first filtered by Util.getFiltrationBarcode and then cut by
                // Util.barcodeIntercept. If nothing is left, tone 2 plays and no lookup is sent.
                Util.hideInput(mContext, et_barcode);
                barcode = Util.getFiltrationBarcode(barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }

                getGoodsInfo();
                return false;
            }
        });

        iv_camera_position.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same position handling as the scan listener: it re-reads the typed text and
                // updates mLastBarCode and sound_type before the lookup.
                mPosition = et_goods_position.getText().toString();
                if (!TextUtils.isEmpty(mPosition)) {
                    if (TextUtils.isEmpty(mLastBarCode)) {
                        mLastBarCode = mBarCode;
                        sound_type = 0;
                    } else if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                    getGoodsPosition();
                }
            }
        });

        iv_camera_barcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the scan listener, this path gives the typed text straight to
                // Util.barcodeIntercept, without Util.getFiltrationBarcode.
                String barcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                getGoodsInfo();
            }
        });

        lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position,
                                    long id) {
                // The clicked row's own count view is passed in, so the dialog starts from the
                // count that row shows.
                TextView et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_ChkNum);

            }
        });

        adapter.setItemPicClick(new HWGoodsInventoryAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The row's picture name, goods name and picture URL are copied into fields
                // because getGoodspic reads them from there, not from parameters.
                picname = adapter.getList().get(position).getPicname();
                goods_name = adapter.getList().get(position).getGoods_name();
                picurl = adapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
    }

    /**
     * The row after the one just counted by a scan. It is set before the dialog for that row is
     * opened.
     */
    private int index = 0;
    /**
     * Gates the automatic count dialog. It starts true, turns false once the user closes a dialog
     * with its OK or cancel button, and reset() sets it true again. A dialog closed by a count
     * scan leaves it true.
     */
    private boolean showFlag = true;

    /**
     * Opens the count dialog for row position and selects that row. The dialog's OK stores the
     * typed count on the row. A numeric scan into the field stores it too, then chains to the next
     * row's dialog, or to verifyNum after the last row.
     */
    private void showDialog(final int position, final TextView et_goods_ChkNum) {

        dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);

        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        String downCount = et_goods_ChkNum.getText().toString().trim();

        final ScanEditText et_count = (ScanEditText) window.findViewById(R.id.et_count);
        // In scan-on-put mode the field starts empty, so the next scan fills it. Otherwise it is
        // prefilled with the row's shown count.
        et_count.setText(downCount);
        if (putOn_scan) {
            et_count.setText("");
        } else {
            et_count.setText(downCount);
        }


        // 选中盘点商品
        mSelectGoods = mGoodsList.get(position);
        et_count.setSelection(et_count.length());

        // The count text may hold a decimal. For example, "3.0" parses to 3.0 and casts to 3, and
        // empty or "0" gives 0.
        if (TextUtils.isEmpty(downCount) || "0".equals(downCount)) {

            count_num = 0;
        } else {
            count_num = (int) Double.parseDouble(downCount);
        }

        tv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Typed text wins over the stored value when it is numeric. For example, typing 5
                // and pressing plus shows 6.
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
                // The count never goes below 0 through this button. At 0 the press is ignored and
                // the field is left as is.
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

                String num = et_count.getText().toString().trim();
                // Any non-numeric entry, including an empty one, is rejected with a toast and the
                // dialog stays open.
                if (TextUtils.isEmpty(num) || !Util.isNumeric(num)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }

                double number = Double.parseDouble(num);

                // The row keeps the count as text. The double's string form, such as "4.0" for 4,
                // is passed through Util.removeZero first.
                mSelectGoods.setDownCount(Util.removeZero(number + ""));

                Util.hideInput(mContext, et_count);

                // Re-selects and redraws the row so the list shows the new count.
                initSelectGoods(position);
                dlg.dismiss();

                showFlag = false;
            }
        });

        et_count.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                String count = et_count.getText().toString();
                // The whole scanned text must be digits, so "12" is accepted and "1.5" or "-3" is
                // cleared with a toast.
                Pattern pattern = Pattern.compile("[0-9]+");
                Matcher isNum = pattern.matcher(count);
                if (!isNum.matches()) {
                    CustomToast.showToast(mContext, "数字条码格式不对");
                    et_count.setText("");
                } else {
                    double downCount = Double.parseDouble(count);
                    if (downCount < 0) {
                        CustomToast.showToast(mContext, "盘点量不能小于0");

                        speak(2);

                        return false;
                    }

                    // Writes to the row view passed in for this dialog. The row's downCount is
                    // stored as the double's string, e.g. "7.0" for a scan of 7.
                    et_goods_ChkNum.setText(Util.removeZero(downCount + ""));
                    mSelectGoods.setDownCount(downCount + "");
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                    // The next row's count view comes from the adapter, which rebinds the row on
                    // screen or, for a row off screen, builds a view of its data.
                    if (position < mGoodsList.size() - 1) {
                        // With three rows, a scan in row 0's dialog opens row 1 and a scan in row
                        // 1's opens row 2. A scan in row 2's dialog (the last row) instead calls
                        // verifyNum and submits.
                        index = position + 1;
                        TextView textView = (TextView) adapter.getView(index, lv_hw_goods.getChildAt(index - lv_hw_goods.getFirstVisiblePosition()), lv_hw_goods).findViewById(R.id.et_goods_ChkNum);
                        showDialog(index, textView);
                        lv_hw_goods.setSelection(index);
                        lv_hw_goods.smoothScrollToPosition(index);
                        adapter.setList(mGoodsList);
                        adapter.setSelectPosition(index);
                    } else {
                        verifyNum();
                    }
                }
                return false;
            }
        });
        Button btn_cannel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Util.hideInput(mContext, et_count);
                dlg.dismiss();
                showFlag = false;
            }
        });
    }

    /**
     * Selects position in the list, scrolls to it, and hands the adapter the current list and
     * selection so it redraws. It does nothing when the adapter is null.
     */
    private void initSelectGoods(int position) {

        if (adapter != null) {
            lv_hw_goods.setSelection(position);
            lv_hw_goods.smoothScrollToPosition(position);
            adapter.setList(mGoodsList);
            adapter.setSelectPosition(position);
        }
    }

    /**
     * Asks the server about mPosition in the stored warehouse. On a free position it switches to
     * barcode scanning. On an occupied position or an error it plays tone 2 and clears the
     * position field. Error code -2 goes through LoginOutUtil.logout.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        // The field is cleared right away. mPosition already holds the text, so the request is
        // unaffected.
        et_goods_position.setText("");
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.pda.position.list";
        params.put("method", method);
        params.put("PostionName", mPosition);
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        RequestParams mParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Util.hideInput(mContext, et_goods_position);
                Logger.json(response.toString());
                // isDestroyed, which needs API 17 as the TargetApi marks, keeps a finished screen
                // from cancelling its dialog.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }

                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorCode == 0) {
                    // Only the first entry of goods_list is checked. If goods_list is empty, the
                    // screen stays as it was and no tone plays.
                    String goods = response.optString("goods_list");
                    if (!TextUtils.isEmpty(goods)) {
                        List<Goods> goodsList = JSONArray.parseArray(goods, Goods.class);
                        Goods goods_info = goodsList.get(0);
                        // Any non-zero curstatus is treated as occupied. The position is refused
                        // and focus returns to the position field.
                        if (goods_info.getCurstatus() != 0) {
                            CustomToast.showToast(mContext, "该货位已被占用");
                            speak(2);
                            et_goods_position.setText("");
                            et_goods_position.requestFocus();
                            return;
                        }
                        // This switch from position entry to barcode entry is what reset() later
                        // undoes.
                        ll_goods_position_panel.setVisibility(View.GONE);
                        ll_goods_barcode_panel.setVisibility(View.VISIBLE);
                        lv_hw_goods.setVisibility(View.VISIBLE);
                        tv_list.setVisibility(View.VISIBLE);
                        tv_list.setText("当前货位：" + mPosition);
                        btn_ok.setVisibility(View.VISIBLE);
                        et_barcode.requestFocus();
                        speak(0);
                    }
                } else {

                    // Same path as a network failure: tone 2, clear the field, then show the
                    // server's error_info.
                    speak(2);

                    clearPostion();
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                clearPostion();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                clearPostion();
            }
        });
    }

    /**
     * Looks up mBarCode in the stored warehouse. The entry whose warehouseid equals the stored
     * warehouse id is appended to mGoodsList. No progress dialog is shown, and failures only play
     * tone 2, plus a toast for server errors.
     */
    private void getGoodsInfo() {
        et_barcode.setText("");

        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.pda.goods.list";
        params.put("method", method);
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        params.put("BarCode", mBarCode);
        params.put("ID", "0");
        RequestParams mParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, null);
                } else if (errorCode == 0) {
                    String warehouselist = response.optString("warehouselist");
                    if (!TextUtils.isEmpty(warehouselist)) {
                        List<GoodsWarehouse> tempList = JSON.parseArray(warehouselist, GoodsWarehouse.class);
                        GoodsWarehouse goods_warhouse = null;
                        for (GoodsWarehouse g : tempList) {
                            // The stored int warehouse id is compared as a string. For example, a
                            // stored 3 matches an entry whose warehouseid is "3".
                            if (g.getWarehouseid().equals("" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0))) {
                                goods_warhouse = g;
                                break;
                            }
                        }
                        if (goods_warhouse != null) {
                            speak(0);
                            // Appended without checking for an existing row with the same goods,
                            // so a second scan of one barcode adds a second row.
                            mGoodsList.add(goods_warhouse);
                            adapter.setList(mGoodsList);

                            // The adapter calls this back with a row view. In scan-on-put mode it
                            // opens row 0's count dialog, but only if none is showing and showFlag
                            // is still true.
                            adapter.setItemInitOver(new HWGoodsInventoryAdapter.ItemInitOver() {
                                @Override
                                public void setItemInitOver(View view) {
                                    if (putOn_scan) {
                                        TextView textView = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                                        if (dlg == null || !dlg.isShowing()) {
                                            if (showFlag) {
                                                showDialog(0, textView);
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // The barcode exists but not in this warehouse, so nothing is added.
                            speak(2);
                            CustomToast.showToast(mContext, "当前仓库不存在该货品");
                        }
                    }
                } else {

                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                speak(2);
            }
        });
    }

    /**
     * Shows a goods picture. A row that already carries a URL is shown at once with mode 2.
     * Otherwise the server is queried by picname and the URL it returns is shown with mode 1.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.pda.picture.query";
        params.put("method", method);
        params.put("picname", picname);
        // The picflag value depends on the stored "name" preference: "tenant_alpha" sends 2, and
        // any other name sends 1.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("tenant_alpha")) {
            params.put("picflag", "2");
        } else {
            params.put("picflag", "1");
        }

        RequestParams mParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (errorCode == 0) {
                    // On success the server returns the picture URL in the error_info field, not
                    // in a separate one.
                    String picurl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picurl, goods_name, 1);
                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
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
     * Matches mBarCode against each row's main barcode, ignoring case, or against its
     * comma-separated extra barcodes, exactly. The first match gains one counted unit. A miss
     * plays tone 2 with a toast. Both end in clear().
     */
    private void verify() {
        Util.hideInput(mContext, et_barcode);
        if (TextUtils.isEmpty(mBarCode)) {
            return;
        }

        mSelectGoods = null;
        int position = -1;
        for (int i = 0; i < mGoodsList.size(); i++) {

            // A null fzbarcode is replaced by "" so the split below cannot fail. The row keeps the
            // "" afterwards.
            if (mGoodsList.get(i).getFzbarcode() == null) {
                mGoodsList.get(i).setFzbarcode("");
            }
            List<String> fzbarcodeArray = Arrays.asList(mGoodsList.get(i).getFzbarcode().split(","));
            // For example, a row with fzbarcode "A1,B2" matches a scan of "B2" but not "b2". The
            // main barcode "abc" matches "ABC".
            if (mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarcode()) || fzbarcodeArray.contains(mBarCode)) {

                mSelectGoods = mGoodsList.get(i);
                position = i;
                String downCount = mSelectGoods.getDownCount();
                if (TextUtils.isEmpty(downCount))
                    downCount = "0";
                // An empty count counts as 0, so the first match stores "1.0", and a stored "2.0"
                // becomes "3.0".
                double count = Double.parseDouble(downCount) + 1;
                mSelectGoods.setDownCount(String.valueOf(count));
                mGoodsList.set(i, mSelectGoods);
                break;
            }
        }

        if (mSelectGoods != null) {
            // Plays the tone chosen at the last position scan: 0 when the barcode held then was
            // unchanged, 1 when it changed.
            speak(sound_type);

            initSelectGoods(position);

            // Re-registers the same row-0 auto-open as getGoodsInfo does, so scan-on-put mode
            // still pops the count dialog after a match.
            adapter.setItemInitOver(new HWGoodsInventoryAdapter.ItemInitOver() {
                @Override
                public void setItemInitOver(View view) {
                    if (putOn_scan) {
                        TextView textView = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                        if (dlg == null || !dlg.isShowing()) {
                            if (showFlag) {
                                showDialog(0, textView);
                            }
                        }
                    }
                }
            });

        } else {

            speak(2);

            CustomToast.showToast(mContext, "该货品不是当前正在盘点的货品");
        }
        // Clearing runs on both outcomes, so mBarCode is "" after every verify.
        clear();

    }

    /**
     * Handles results that carry a "barcode" extra. Request code 1000 fills and looks up the
     * position. Code 1001 fills the barcode and goes to verify() rather than getGoodsInfo, so it
     * only counts rows already listed. Cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    mPosition = data.getStringExtra("barcode");
                    et_goods_position.setText(mPosition);
                    et_goods_position.setSelection(et_goods_position.length());
                    getGoodsPosition();
                    break;

                case 1001:
                    mBarCode = data.getStringExtra("barcode");
                    et_barcode.setText(mBarCode);
                    et_barcode.setSelection(et_barcode.length());
                    verify();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets the title and wires both title buttons. The right "完成" button stays hidden until
     * goodsConfirm first succeeds.
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.GONE);
        top_title.setText("快捷上架");
        top_btn_right.setText("完成");
        top_btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 返回
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                // A synthetic back press goes through onKeyDown, so the precise-mode exit prompt
                // also applies to this button.
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In precise mode "完成" confirms the whole inventory by billid. Otherwise it asks
                // before discarding the current position's data with reset().
                if (precise) {
                    hwInventoryConfirm();
                } else {
                    showChangeDialog();
                }
            }
        });
    }

    /**
     * Asks before reset(), which drops all unsubmitted rows and returns to position scanning.
     * Cancel changes nothing.
     */
    private void showChangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("变更货位将清空当前货位的盘点数据，请确认是否继续操作？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reset();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The tone code chosen by the position scan handlers and played on a successful verify or
     * bind. It is 0 until a position is scanned.
     */
    private int sound_type;

    /**
     * Submits only if at least one row has a non-empty count. A stored "0" still counts. For
     * example, rows with "", "0" submit, but rows with "", "" only show a toast.
     */
    private void verifyNum() {
        boolean isValid = false;//可以绑定货位
        for (GoodsWarehouse info : mGoodsList) {
            if (!TextUtils.isEmpty(info.getDownCount())) {
                isValid = true;
                break;
            }
        }
        if (isValid) {
            bindGoodsPosition();
        } else {
            CustomToast.showToast(mContext, "当前盘点数量为空");
        }
    }

    /**
     * Posts the position, warehouse and barcode. Success plays sound_type and chains straight into
     * goodsConfirm, so a failed bind never creates an inventory record.
     */
    private void bindGoodsPosition() {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.pda.position.update";
        params.put("method", method);
        params.put("PostionName", mPosition);
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
        // Sends whatever mBarCode holds now. After verify() or clear() that is "".
        params.put("BarCode", mBarCode);
        params.put("OperationType",null);
        RequestParams mParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                Util.hideInput(mContext, et_barcode);
                int errorCode = response.optInt("error_code");

                if (errorCode == 0) {

                    speak(sound_type);

                    CustomToast.showToast(mContext, "绑定成功！您可以继续绑定其他货位");
                    // Called directly, not through mHandler, so the record is posted right after
                    // the bind succeeds.
                    goodsConfirm();
                } else {

                    speak(2);

                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                speak(2);
                CustomToast.showToast(mContext, "绑定失败");
            }
        });
    }

    /**
     * Builds one inventory record from the rows with a non-empty count and posts it. Success
     * either releases the position or resets the screen, then shows "完成" and stores the bill id.
     * Failure only clears the barcode input and leaves the rows for another try.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.com.postion.inventory";
        params.put("method", method);

        int warehouseID = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        String content = "";
        List<InnerGoods> list = new ArrayList<>();
        // Rows with an empty count are left out. For example, rows with counts "2.0", "" and "0"
        // send two entries.
        for (int i = 0; i < mGoodsList.size(); i++) {
            if (TextUtils.isEmpty(mGoodsList.get(i).getDownCount())) {
                continue;
            }
            InnerGoods goods = new InnerGoods();
            goods.setGoodsid(mGoodsList.get(i).getGoods_id());
            goods.setGoodsname(mGoodsList.get(i).getGoods_name());
            // Counts are stored as text, such as "3.0", and sent as numbers.
            goods.setChkcount(Double.parseDouble(mGoodsList.get(i).getDownCount()));
            goods.setSpecid(mGoodsList.get(i).getSpec_id());
            goods.setPositionname(mPosition);

            list.add(goods);

        }

        String detail_json = JSONArray.toJSONString(list);
        StringBuilder jsonBuilder = new StringBuilder();

        // The first submission sends an empty billid. Later ones send the id the server returned.
        if (null == billid) {
            billid = "";
        }

        // The summary depends on precise: "PDA快捷上架" when it is set, "PDA货位盘点" otherwise.
        String counting_name = "PDA货位盘点";
        if (precise) {
            counting_name = "PDA快捷上架";
        }

        // With warehouse 3 and login "op1", the result looks like
        // {"warehouseid":"3","operater":"op1（PDA）","summary":"PDA货位盘点","billid":"","infos":[...]}.
        // infos holds fastjson's serialization of the InnerGoods list, one object per counted row.
        // The other values are appended as they are, without escaping.
        jsonBuilder.append("{");
        jsonBuilder.append("\"" + "warehouseid" + "\"").append(":").append("\"").append(warehouseID).append("\",");
        jsonBuilder.append("\"" + "operater" + "\"").append(":").append("\"").append(loginname + "（PDA）").append("\",");
        jsonBuilder.append("\"" + "summary" + "\"").append(":").append("\"").append(counting_name).append("\",");
        jsonBuilder.append("\"" + "billid" + "\"").append(":").append("\"").append(billid).append("\",");
        jsonBuilder.append("\"" + "infos" + "\":").append(detail_json).append("}");
        Logger.d(jsonBuilder.toString());

        content = jsonBuilder.toString();
        params.put("content", content);
        RequestParams mParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "提交盘点成功");

                    // Release runs only when the "release_hw" preference is on, the stored name is
                    // one of four tenant names, and exactly one row has a count of zero.
                    // getInventoryNum runs only after the first two checks pass, and it sets
                    // mGoods for ReleaseHW.
                    if (PreferenceUtils.getPrefBoolean(mContext, "release_hw", false) &&
                            (PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("tenant_bravo") || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("tenant_charlie")
                                    || PreferenceUtils.getPrefString(mContext, "name", "").equals("tenant_delta") || PreferenceUtils.getPrefString(mContext, "name", "").equals("tenant_echo"))
                            && getInventoryNum() == 1) {
                        ReleaseHW();
                    } else {
                        reset();
                    }
                    // From the first success onward, "完成" is available to confirm the whole
                    // inventory.
                    top_btn_right.setVisibility(View.VISIBLE);
                    // Stored after reset() or ReleaseHW have been started, and kept across
                    // positions for later submissions and the final confirm.
                    billid = response.optString("error_info");
                } else {
                    clear();
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                clear();
            }
        });
    }

    /**
     * Posts a release of mPosition for mGoods' goods and spec ids. Success resets the screen.
     * Server errors play tone 2 with a toast. Network failures only close the progress dialog and
     * leave the screen on this position.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReleaseHW() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.pda.position.release";
        params.put("method", method);
        params.put("PostionName", mPosition);
        // mGoods must already be set, which getInventoryNum does in goodsConfirm's condition just
        // before this call.
        params.put("Goods_ID", mGoods.getGoods_id());
        params.put("Spec_ID", mGoods.getSpec_id());
        params.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));

        RequestParams mParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int errorCode = response.optInt("error_code");
                if (errorCode == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (errorCode == 0) {
                    CustomToast.showToast(mContext, "释放货位成功");

                    reset();

                } else {
                    speak(2);
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Counts the rows whose count parses to exactly zero and leaves mGoods on the last one. For
     * example, counts "0", "" and "2.0" give 1, with mGoods on the first row. Empty counts are
     * skipped.
     */
    private int getInventoryNum() {
        int c = 0;
        for (GoodsWarehouse info : mGoodsList) {
            if (!TextUtils.isEmpty(info.getDownCount()) && (Double.parseDouble(info.getDownCount()) == 0.0)) {
                mGoods = info;
                c++;
            }
        }
        return c;
    }

    /**
     * Returns to position scanning. It empties the row list, the position and the barcode, drops
     * the adapter's auto-open callback, and re-arms showFlag. billid, mLastBarCode and sound_type
     * are kept.
     */
    private void reset() {
        et_goods_ChkNum.setText("");
        ll_goods_position_panel.setVisibility(View.VISIBLE);
        ll_goods_barcode_panel.setVisibility(View.GONE);
        tv_list.setVisibility(View.GONE);
        btn_ok.setVisibility(View.GONE);
        lv_hw_goods.setVisibility(View.GONE);
        mPosition = "";
        mBarCode = "";
        et_goods_position.setText("");
        et_barcode.setText("");
        et_goods_position.requestFocus();
        mGoodsList.clear();
        adapter.setList(mGoodsList);
        // Without this, a redraw of the emptied list could still trigger the automatic count
        // dialog.
        adapter.setItemInitOver(null);

        showFlag = true;
    }

    /**
     * Clears only the position field and refocuses it. mPosition is kept.
     */
    private void clearPostion() {
        et_goods_position.setText("");
        et_goods_position.requestFocus();
    }

    /**
     * Clears the barcode value and field and refocuses the field, leaving the rows and the
     * position as they are.
     */
    private void clear() {
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * One entry of the infos array that goodsConfirm builds per counted row. fastjson serializes
     * it through its getters.
     */
    class InnerGoods {
        // Goods_ID：货号ID;Spec_ID：规格ID，PositionName：货位编号，ChkCount：盘点数量
        private String goodsid;

        private String specid;
        private String positionname;
        private String goodsname;
        private double chkcount;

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

        public String getPositionname() {
            return positionname;
        }

        public void setPositionname(String positionname) {
            this.positionname = positionname;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public double getChkcount() {
            return chkcount;
        }

        public void setChkcount(double chkcount) {
            this.chkcount = chkcount;
        }
    }

    /**
     * The first back press is always consumed. In precise mode with a bill id, it asks whether to
     * confirm the inventory. Otherwise the screen simply closes. Repeated back events go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (precise && !TextUtils.isEmpty(billid)) {
                showExitDialog();
            } else {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming runs hwInventoryConfirm, which closes the screen only if the server accepts.
     * Cancel keeps the user on the screen.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在盘点中，请确认是否结束盘点");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 确认结束盘点
                hwInventoryConfirm();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // 提交货位盘点盘点结果
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void hwInventoryConfirm() {

        // The progress dialog is not cancellable and is shared with goodsConfirm through
        // mPD_dialog.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        String method = "wdgj.pda.pdpositions.confirm";
        params.put("method", method);
        // Uses the bill id kept from goodsConfirm. If no submission has succeeded yet, it is still
        // null or "".
        params.put("inventory_id", billid);
        params.put("OperationType", "1");

        RequestParams mParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), mParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        Logger.json(response.toString());
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        int errorCode = response.optInt("error_code");
                        // Here -2 only shows a toast about local and server time differing. It
                        // does not go through the logout path the other requests use.
                        if (errorCode == -2) {
                            CustomToast.showToast(mContext, "本地时间与服务器时间不一致");
                        } else if (errorCode == 0) {
                            CustomToast.showToast(mContext, "提交盘点成功");
                            // The screen closes only on success. Errors leave it open with the
                            // barcode input cleared.
                            finish();
                        } else {
                            clear();
                            String errorInfo = response.optString("error_info");
                            CustomToast.showToast(mContext, errorInfo);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        clear();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                            mPD_dialog.cancel();
                        }
                        clear();
                    }
                });
    }
}

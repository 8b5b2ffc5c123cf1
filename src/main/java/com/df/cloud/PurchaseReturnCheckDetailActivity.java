/*
 * Drives the check screen for one purchase-return order, whose rows come from the server by order
 * id and fill the shared list mGoodsList that backs the list adapter. Scans and the count dialog
 * change each row's checked count in place and refresh the adapter and the total. Submitting first
 * requires every row's checked count to equal its expected count, then posts the confirmation and
 * finishes with RESULT_OK. A position dialog lets a row take a stock position whose stock covers
 * its checked count. A logistics dialog stores a scanned trade number, a company and a postage.
 * All requests post to the "address" preference through RestClient.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.PurchaseReturnCheckAdapter;
import com.df.cloud.adapter.WaveCreatAdapter;
import com.df.cloud.bean.LogisticsInfo;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.model.InstockGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PurchaseReturnCheckDetailActivity extends BaseActivity implements OnClickListener {

    /**
     * Set to this in onCreate; used as the Context for dialogs, toasts, preferences and requests,
     * and as the Activity for Util.hideInput.
     */
    private Activity mContext;
    private String mOrderId = "";
    private String mOrderno = "";
    /**
     * Backs mGoodsInstockAdapter. getOrderDetail replaces it with a new parsed list. verify, the
     * count dialog and the position dialog change its items in place and then notify the adapter.
     */
    private List<InstockGoods> mGoodsList = new ArrayList<>();
    private Button btn_save;
    private ListView lv_goods;
    private PurchaseReturnCheckAdapter mGoodsInstockAdapter;
    private ImageView iv_camera;
    private boolean preciseFlag;
    /**
     * Filtered form of the latest scanned or typed code. verify reads it and clear() empties it
     * after every lookup.
     */
    private String mBarCode;
    /**
     * Sound id passed to speak once a scan matches: 0 when the code repeats the previous scan, 1
     * when it differs. 2 is played on every rejection in this class.
     */
    private int sound_type;
    private ScanEditText et_barcode;
    /**
     * Row found by the latest scan, or the row confirmed in the count dialog. verify sets it to
     * null before each search, so null afterwards means no row matched.
     */
    private InstockGoods mSelectGoods;
    /**
     * Index of mSelectGoods in mGoodsList, or -1 when verify found no match. initSelectGoods
     * scrolls to it and highlights it.
     */
    private int mSelectPosion;
    /**
     * Integer count stepped by the + and − buttons of the count dialog. It is reseeded from the
     * row text each time that dialog opens.
     */
    private int count;
    /**
     * Previous distinct scanned code, compared with mBarCode to choose sound_type. It starts
     * empty, so the first scan counts as a repeat and gets sound 0.
     */
    private String mLastBarCode = "";
    private LinearLayout ll_logistic_company;
    private ScanEditText et_logistic_barcode;
    private SpinerPopWindow mSpinerPopWindow;
    private EditText edt_logistic_company;
    private WaveCreatAdapter mAdapter;
    /**
     * Enabled logistics companies. getLogisticInfo appends to it and never clears it, and the
     * spinner adapter reads this same list.
     */
    private List<LogisticsInfo> logisticInfo = new ArrayList<>();
    private EditText edt_postage;
    private String logisticId;
    private String logisticBarcode;
    private String postage;
    private RelativeLayout rl_total;
    private TextView tv_examine_total;
    private Dialog thisDialog;
    private ProgressDialog mPD_dialog;
    /**
     * Runs on the main looper. A message with what 100 reloads the order detail. The three
     * response handlers that get error_code -2 pass this handler and 100 to LoginOutUtil.logout.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                getOrderDetail();
            }
        }
    };
    private ScanEditText et_hw_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    private Dialog hwDialog;
    /**
     * Position last picked from the drop-down in showHwWindow. Its name and id are copied onto
     * itemGoods.
     */
    private PositionInfo outPosition;
    private SpinerPopWindow mHwPopWindow;
    private HwAdapter hwAdapter;
    /**
     * Row whose position is being edited. itemGoods, pList and itemPosiiton are set together by
     * the adapter's position-change callback before showUpdatePosition opens.
     */
    private InstockGoods itemGoods;
    /**
     * Positions parsed from itemGoods' positionlist JSON. The position dialog and the drop-down
     * both read this field when they fire, so they follow the row chosen most recently.
     */
    List<PositionInfo> pList = new ArrayList<>();
    private String picname;
    private String goods_name;
    private String picurl;
    private int itemPosiiton;
    /**
     * Header label for the order number, filled once in initView from the order_no extra.
     */
    private TextView tv_OrderNO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order id and number come from the launching intent. initView must run before
        // getOrderDetail, because the response writes to the adapter that initView creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_detail);
        mContext = this;
        mOrderId = getIntent().getStringExtra("order_id");
        mOrderno = getIntent().getStringExtra("order_no");
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        initView();
        initTitle();
        getOrderDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the order rows by posting method wdgj.pda.backpurchase.detail with ID = mOrderId.
     */
    private void getOrderDetail() {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.backpurchase.detail");
        map.put("ID", mOrderId);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // error_code -2 hands off to LoginOutUtil.logout with what 100, and mHandler
                // reloads this detail when it receives 100. Any other non-zero code shows
                // error_info in a toast.
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    String order_infos = response.optString("order_infos");
                    if (!TextUtils.isEmpty(order_infos)) {
                        // The parsed list replaces mGoodsList. The adapter is updated only when
                        // the list has rows, so an empty order_infos or an empty array leaves the
                        // rows already shown.
                        mGoodsList = JSONArray.parseArray(order_infos, InstockGoods.class);
                        if (mGoodsList != null && mGoodsList.size() > 0) {
                            mGoodsInstockAdapter.setList(mGoodsList);
                        }
                    }
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            // Transport failures call only the base handlers, so the list stays as it was and the
            // user gets no toast or sound.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Binds the views and wires each input path: the camera icon and the scanner both feed verify,
     * a row tap opens the count dialog, and the adapter callbacks open the position dialog or the
     * picture.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_OrderNO.setText("采购验货单号：" + mOrderno);
        lv_goods = (ListView) findViewById(R.id.lv_goods);
        // The adapter is built on the initial empty list. Later loads reach it through setList.
        mGoodsInstockAdapter = new PurchaseReturnCheckAdapter(mContext, mGoodsList);
        lv_goods.setAdapter(mGoodsInstockAdapter);
        btn_save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        rl_total = (RelativeLayout) findViewById(R.id.rl_total);
        rl_total.setVisibility(View.VISIBLE);
        tv_examine_total = (TextView) findViewById(R.id.tv_examine_total);
        // The total starts at 0 and is recomputed by setReturnCount after each accepted scan or
        // count change.
        tv_examine_total.setText("0");

        iv_camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the typed code without Util.getFiltrationBarcode, which the scanner path
                // applies. The camera icon therefore looks up the raw field text after
                // Util.barcodeIntercept.
                String bardcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                mBarCode = Util.barcodeIntercept(bardcode);
                // When interception leaves nothing, the field is cleared and sound 2 plays without
                // a lookup.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // mLastBarCode holds the previous code scanned on this screen. Scanning that
                // code again plays sound 0; any other code plays sound 1.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                verify();
            }
        });

        // Same flow as the camera icon, but the text is first filtered with
        // Util.getFiltrationBarcode and then intercepted. The listener returns false in every
        // case.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                String bardcode = et_barcode.getText().toString();
                Util.hideInput(mContext, et_barcode);
                String bar = Util.getFiltrationBarcode(bardcode);
                mBarCode = Util.barcodeIntercept(bar);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarCode)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarCode;
                    }
                }
                verify();
                return false;
            }
        });

        lv_goods.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the row's count TextView to the dialog, which seeds its input from that
                // text and writes the confirmed value back into it.
                TextView et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
                showDialog(position, et_goods_ChkNum);
            }
        });

        mGoodsInstockAdapter.setOnItemHwChangeClick(new PurchaseReturnCheckAdapter.ItemHwChangeClick() {
            @Override
            public void setOnHwChangeClick(int position) {
                // Stores the row and parses its positionlist JSON into pList before the shared
                // position dialog opens. The dialog's listeners read these fields when they fire.
                itemPosiiton = position;
                itemGoods = mGoodsList.get(position);
                pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
                showUpdatePosition();
            }
        });

        mGoodsInstockAdapter.setItemPicClick(new PurchaseReturnCheckAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // Reads the picture fields from the adapter's list, which is the same list as
                // mGoodsList after setList, and then fetches or shows the picture.
                picname = mGoodsInstockAdapter.getList().get(position).getPicname();
                goods_name = mGoodsInstockAdapter.getList().get(position).getGoodsName();
                picurl = mGoodsInstockAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
    }

    /**
     * Opens the position drop-down only when the row has a positionlist string. An empty string
     * does nothing. A string that parses to no positions shows a toast.
     */
    private void setPosition() {
        if (!TextUtils.isEmpty(itemGoods.getPositionlist())) {
            if (pList != null && pList.size() > 0) {
                showHwWindow();
            } else {
                CustomToast.showToast(mContext, "该货品不存在货位");
            }
        }
    }

    /**
     * Builds the position dialog once on first use and reuses it afterwards. Its listeners keep no
     * row of their own and read itemGoods and pList each time they fire.
     */
    private void showUpdatePosition() {
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            view.findViewById(R.id.tv_cancle).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hwDialog.cancel();
                }
            });

            view.findViewById(R.id.tv_sure).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A typed position is accepted only if it exactly matches a position name in
                    // pList and that position's stock, parsed as a float, is at least the row's
                    // checked count. For example, stock "5" with a checked count of 3 sets the
                    // recommended position, while stock "2" shows the toast. Only the position
                    // name is written to the row here.
                    String hwBarcode = et_hw_barcode.getText().toString();
                    if (TextUtils.isEmpty(hwBarcode)) {
                        CustomToast.showToast(mContext, "货位不能为空");
                    } else {
                        if (pList != null && pList.size() > 0) {
                            for (PositionInfo info : pList) {
                                if (info.getPosition_name().equals(hwBarcode)) {
                                    // getStock must hold a number, since Float.parseFloat throws
                                    // on other text.
                                    if (Float.parseFloat(info.getStock()) >= itemGoods.getGoodsCHKCount()) {
                                        itemGoods.setRecommendPostion(hwBarcode);
                                        mGoodsInstockAdapter.notifyDataSetChanged();
                                        hwDialog.cancel();
                                        return;
                                    }
                                }
                            }
                        }
                        CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                    }
                }
            });

            view.findViewById(R.id.iv_pull_down).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPosition();
                }
            });

            et_hw_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

                @Override
                public boolean onScan() {
                    // The scanner applies the same name and stock test as the confirm button. A
                    // failure also plays sound 2, and an empty scan is ignored.
                    String bardcode = et_hw_barcode.getText().toString();
                    if (!TextUtils.isEmpty(bardcode)) {
                        if (pList != null && pList.size() > 0) {
                            for (PositionInfo info : pList) {
                                if (info.getPosition_name().equals(bardcode)) {
                                    if (Float.parseFloat(info.getStock()) >= itemGoods.getGoodsCHKCount()) {
                                        itemGoods.setRecommendPostion(bardcode);
                                        mGoodsInstockAdapter.notifyDataSetChanged();
                                        hwDialog.cancel();
                                        return false;
                                    }
                                }
                            }
                        }
                        speak(2);
                        CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
                    }
                    return false;
                }
            });

            builder.setView(view);
            hwDialog = builder.create();
        }
        hwDialog.show();
    }

    /**
     * The popup, its adapter and its width are created once, taken from the panel width at that
     * moment. The item listener and the list are set again on every call so they use the current
     * pList and itemGoods.
     */
    private void showHwWindow() {
        if (mHwPopWindow == null) {
            mHwPopWindow = new SpinerPopWindow(mContext);
            hwAdapter = new HwAdapter(mContext, pList);
            hwAdapter.setType(2);
            mHwPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        }

        mHwPopWindow.setOnItemListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked position with too little stock keeps the popup open with a toast. A
                // valid one stores both its name and its id on the row, marks it in the drop-down,
                // and closes the popup and the position dialog.
                outPosition = pList.get(position);

                if (Float.parseFloat(outPosition.getStock()) < itemGoods.getGoodsCHKCount()) {
                    CustomToast.showToast(mContext, "该货位库存不足");
                } else {
                    mHwPopWindow.dismiss();
                    itemGoods.setRecommendPostion(outPosition.getPosition_name());
                    itemGoods.setOutPosition_id(outPosition.getPosition_id());
                    hwAdapter.setPosition(outPosition.getPosition_name());
                    mGoodsInstockAdapter.notifyDataSetChanged();
                    hwDialog.cancel();
                }
            }
        });
        hwAdapter.setList(pList);
        mHwPopWindow.setAdapter(hwAdapter);
        mHwPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }

    /**
     * Running total of checked counts. setReturnCount rebuilds it from scratch each time.
     */
    private double num = 0;

    private void setReturnCount() {
        // Resets before summing so the total always reflects mGoodsList as it is now. For checked
        // counts 2.0 and 3.0, num becomes 5.0 and its text "5.0" goes through Util.removeZero
        // before display.
        num = 0;
        for (InstockGoods goods : mGoodsList) {
            num += goods.getGoodsCHKCount();
        }
        tv_examine_total.setText(Util.removeZero(num + ""));
    }

    /**
     * Count dialog for one row. The user can type a value or step it with + and −, and on confirm
     * it is checked against the row's expected count and written to the row, the TextView and the
     * total.
     */
    private void showDialog(final int position, final TextView et_goods_ChkNum) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // allow the soft keyboard to appear for the count input
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView add = (TextView) window.findViewById(R.id.tv_add);
        TextView minus = (TextView) window.findViewById(R.id.tv_minus);

        String bill_num = et_goods_ChkNum.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(bill_num);
        // Seeds the step counter from the row text, truncated to an int. For example "2.5" gives
        // 2, and empty or "0" gives 0.
        if (TextUtils.isEmpty(bill_num) || "0".equals(bill_num)) {
            count = 0;
        } else {
            count = (int) Double.parseDouble(bill_num);
        }
        et_count.setSelection(et_count.length());

        add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap first re-reads the field if it holds a number, so a typed value is
                // stepped from instead of the stale counter. For example, typing 7 and tapping +
                // gives 8.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                count++;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = (int) Double.parseDouble(typed);
                }
                // The counter stops at 0. A tap at 0 changes nothing.
                if (count < 1) {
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
                // This local shadows the count field: it is the text actually typed, which +/-
                // also step from.
                String count = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(count) || !Util.isNumeric(count)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // Reads the row by the tapped index from mGoodsList, which must be the list the
                // adapter is showing for the index to match.
                mSelectGoods = mGoodsList.get(position);
                // Rejects a value above the row's expected count. For example, an expected count
                // of "3" rejects 4 but accepts 3.
                if (Double.valueOf(count) > Double.valueOf(mSelectGoods.getGoodsCount())) {
                    CustomToast.showToast(mContext, "退货量不能大于到库量");
                    speak(2);
                    return;
                }
                // Writes the value in Double form, so a typed "2" shows as "2.0".
                et_goods_ChkNum.setText(Double.valueOf(count) + "");
                mSelectGoods.setGoodsCHKCount(Double.valueOf(count));

                mGoodsInstockAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                setReturnCount();
                dlg.cancel();
            }
        });

        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * Matches mBarCode against the rows and adds one to the first matching row's checked count,
     * then plays a sound and scrolls to that row.
     */
    private void verify() {

        Util.hideInput(mContext, et_barcode);
        et_barcode.setText("");
        if (TextUtils.isEmpty(mBarCode)) {
            return;
        }
        mSelectPosion = -1;
        mSelectGoods = null;
        for (int i = 0; i < mGoodsList.size(); i++) {
            // A null alternate-code string is replaced with "" so split never fails, and an empty
            // string yields the list [""].
            if (mGoodsList.get(i).getFzBarCode() == null) {
                mGoodsList.get(i).setFzBarCode("");
            }
            List<String> list = Arrays.asList(mGoodsList.get(i).getFzBarCode().split(","));
            // Matches the main barcode ignoring case, or any comma-separated alternate code
            // exactly. For example, alternates "A1,B2" with a scan of "B2" match this row.
            if ((mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarCode()) || list.contains(mBarCode))) {
                mSelectPosion = i;
                mSelectGoods = mGoodsList.get(i);
                double goodsCHKCount = mSelectGoods.getGoodsCHKCount();
                // A row whose checked count already equals its expected count rejects the scan.
                // With an expected count of "3", a checked count of 2 becomes 3, and the next scan
                // of the same code is refused.
                if (goodsCHKCount >= Double.valueOf(mSelectGoods.getGoodsCount())) {
                    CustomToast.showToast(mContext, "退货量不能大于到库量");
                    clear();
                    speak(2);
                    return;
                }

                mSelectGoods.setGoodsCHKCount(goodsCHKCount + 1);
                setReturnCount();
                // Stops at the first matching row, so a code shared by several rows only ever
                // counts toward the earliest one.
                break;
            }
        }
        // Clears mBarCode and the field after every lookup, match or not, so the next scan starts
        // empty.
        clear();
        if (mSelectGoods == null) {
            speak(2);
            CustomToast.showToast(mContext, R.string.error_barcode);
            return;
        }
        speak(sound_type);
        initSelectGoods();
    }

    /**
     * Scrolls to and highlights mSelectPosion. Calling setList with mGoodsList also refreshes the
     * incremented count on screen.
     */
    private void initSelectGoods() {
        if (mGoodsInstockAdapter != null) {
            lv_goods.setSelection(mSelectPosion);
            lv_goods.smoothScrollToPosition(mSelectPosion);
            mGoodsInstockAdapter.setList(mGoodsList);
            mGoodsInstockAdapter.setSelectPosition(mSelectPosion);
        }
    }

    private void clear() {
        mBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * Asks for confirmation before verifyReturnGoods runs. Dismissing the dialog sends nothing.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要提交验货单？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                verifyReturnGoods();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("采购退货验货");
        top_btn_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays a back key press through onKeyDown, which finishes the activity.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        top_btn_right.setText("物流配置");
        // The logistics button is hidden, but its listener still toggles the logistics dialog open
        // and closed.
        top_btn_right.setVisibility(View.GONE);
        top_btn_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (thisDialog != null && thisDialog.isShowing()) {
                    thisDialog.cancel();
                } else {
                    showBindDialog();
                }
            }
        });
    }

    /**
     * Builds the logistics dialog once and reuses it. Its cancel, confirm and drop-down buttons go
     * to this activity's onClick. A scan in its field stores the code and looks up the trade.
     */
    private void showBindDialog() {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_input_logstic, null);
            et_logistic_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            view.findViewById(R.id.iv_pull_down).setOnClickListener(this);

            edt_logistic_company = (EditText) view.findViewById(R.id.edt_logistic_company);
            ll_logistic_company = (LinearLayout) view.findViewById(R.id.ll_logistic_company);
            edt_postage = (EditText) view.findViewById(R.id.edt_postage);

            et_logistic_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    logisticBarcode = et_logistic_barcode.getText().toString();
                    getOrderInfo();
                    return false;
                }
            });
            builder.setView(view);
            thisDialog = builder.create();
        }
        thisDialog.show();
    }

    /**
     * Only the logistics dialog's views use this activity as their listener. The position dialog's
     * buttons with the same ids have their own listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                thisDialog.cancel();
                break;
            case R.id.tv_sure:
                // Confirm copies the trade number and the postage into fields and closes the
                // dialog. logisticId was already set when a company was picked.
                logisticBarcode = et_logistic_barcode.getText().toString();
                postage = edt_postage.getText().toString();
                thisDialog.cancel();
                break;
            case R.id.iv_pull_down:
                // The first tap fetches the company list, which builds the popup if any companies
                // come back. Later taps reuse that popup and do not fetch again.
                if (mSpinerPopWindow == null) {
                    getLogisticInfo();
                } else {
                    mSpinerPopWindow.showAsDropDown(ll_logistic_company);
                }
                break;
        }
    }

    /**
     * Creates the company popup on the current logisticInfo. Picking an entry fills the company
     * field, stores its id and marks it in the adapter.
     */
    private void showSpinWindow() {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        mSpinerPopWindow.setOnItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSpinerPopWindow.dismiss();
                edt_logistic_company.setText(logisticInfo.get(position).getLogistic_name());
                logisticId = logisticInfo.get(position).getLogistic_id();
                mAdapter.setLogPosition(position + "");
            }
        });

        mAdapter = new WaveCreatAdapter(mContext, logisticInfo);
        mSpinerPopWindow.setAdapter(mAdapter);
        mSpinerPopWindow.setWidth(ll_logistic_company.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_logistic_company);
    }

    /**
     * isDestroyed needs API 17, which the annotation covers. The progress dialog is cancelled only
     * while the activity is alive.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getLogisticInfo() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.erp.logistic.list");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    String logistic_list = response.optString("logistic_list");
                    if (!TextUtils.isEmpty(logistic_list)) {
                        List<LogisticsInfo> mList = JSON.parseArray(logistic_list, LogisticsInfo.class);
                        // Keeps only entries whose getbBlockUp is exactly "False", appended to the
                        // list already held. getbBlockUp must not be null here.
                        for (LogisticsInfo info : mList) {
                            if (info.getbBlockUp().equals("False")) {
                                logisticInfo.add(info);
                            }
                        }
                        // With no enabled companies, no popup is created, so the next drop-down
                        // tap fetches again.
                        if (logisticInfo != null && logisticInfo.size() > 0) {
                            showSpinWindow();
                        }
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
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                speak(2);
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
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.trade.get");
        map.put("TradeNO", logisticBarcode);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    speak(0);
                    edt_logistic_company.requestFocus();
                } else {
                    // A rejected code empties the logistics field and logisticBarcode and
                    // refocuses that field. clear() also resets the main scan field.
                    et_logistic_barcode.setText("");
                    logisticBarcode = "";
                    et_logistic_barcode.requestFocus();
                    speak(2);
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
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
                et_barcode.setText("");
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
                et_barcode.setText("");
            }
        });
    }

    /**
     * Resets the stored logistics code and postage to null and empties the logistics field if that
     * dialog was ever built.
     */
    private void clearLogistic() {
        logisticBarcode = null;
        postage = null;
        if (et_logistic_barcode != null) {
            et_logistic_barcode.setText("");
            et_logistic_barcode.requestFocus();
        }
    }

    /**
     * Every row's checked count must exactly equal its expected count parsed as a double. For
     * example, counts "3" and "2" need checked values 3.0 and 2.0. The first mismatch stops the
     * submit with a toast and sound 2.
     */
    private void verifyReturnGoods() {
        for (InstockGoods goods : mGoodsList) {
            if (goods.getGoodsCHKCount() != Double.parseDouble(goods.getGoodsCount())) {
                CustomToast.showToast(mContext, "验货数量和待验量不相等！");
                speak(2);
                return;
            }
        }

        returnGoods();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void returnGoods() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.backpurchaseorder.confirm");
        map.put("tradeno", mOrderId);
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        RequestParams params = HttpUtil.getMapToRequestParams(map);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "验货成功");
                    speak(0);
                    // Success returns RESULT_OK to the caller and closes the screen. A server
                    // error resets the logistics inputs and the scan state so the user can retry.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    clearLogistic();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                    clear();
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
                clear();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                clear();
            }
        });
    }

    /**
     * Uses a picture URL already on the row when there is one (mode 2). Otherwise it asks the
     * server by picname and shows the returned error_info value (mode 1).
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
        } else {
            ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
            HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
            map.put("method", "wdgj.pda.picture.query");
            map.put("picname", picname);
            // picflag is 2 when the stored "name" preference equals one fixed account name, and 1
            // otherwise.
            if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sampleuser01")) {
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
                    if (!isDestroyed()) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.cancel();
                        }
                    }
                    int error_code = response.optInt("error_code");
                    if (error_code == -2) {
                        // Passes what 200 here, and mHandler only acts on 100.
                        LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    } else if (error_code == 0) {
                        String error_info = response.optString("error_info");
                        speak(0);
                        showPicDialog(error_info, goods_name, 1);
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
    }

    //key down
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back key event finishes the screen. Repeats and all other keys go to the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holder for a row's name, goods id, spec id, checked count and position id, all kept as
     * strings.
     */
    class InnerInstockGoods {

        private String goodsname;
        private String goodsid;
        private String specid;
        private String chkcount;
        private String positionid;

        public InnerInstockGoods(String goodsname, String goodsid, String specid, String chkcount, String positionid) {
            this.goodsname = goodsname;
            this.goodsid = goodsid;
            this.specid = specid;
            this.chkcount = chkcount;
            this.positionid = positionid;
        }

        public InnerInstockGoods() {
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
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

        public String getChkcount() {
            return chkcount;
        }

        public void setChkcount(String chkcount) {
            this.chkcount = chkcount;
        }

        public String getPositionid() {
            return positionid;
        }

        public void setPositionid(String positionid) {
            this.positionid = positionid;
        }
    }
}

/*
 * Runs a barcode screen that books either an assembly (sourceType 1, the default) or a disassembly
 * of a finished product together with its raw materials. A scan or a camera tap cleans the code
 * and calls verify. On the first scan verify looks the product up through getOrderInfo; after that
 * it only raises the product count when the code matches. When a lookup returns several goods, the
 * user picks one in a dialog first. mOrders holds the product at index 0 followed by its
 * materials, and mGoods points at that product; goodsConfirm posts both with the operator and, for
 * assembly, the chosen bins, and a successful submit calls reset to empty the list.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.PackageAndTeardownAdapter;
import com.df.cloud.adapter.SelectAssembleGoodsAdapter;
import com.df.cloud.bean.AssembleGoods;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.TradeGoods;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Implements OnItemClickListener for the operator picker list only: showMyDialog attaches this to
 * lv_pick, while the main list and the goods dialog use their own anonymous listeners.
 */
public class PackageAndTeardownActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView iv_camera;
    private Context mContext;
    private TextView tv_picker;
    private ListView lv_pick;
    private Button btn_pick;
    /**
     * Operator list from the staff request. While it is empty, each tap on the operator row
     * fetches it again instead of opening the picker.
     */
    private List<GoodsPicker> pickers = new ArrayList<>();
    private GoodsPickerAdapter adapter;
    private Dialog pickerDialog;
    private XListView lv_instock_order;
    private PackageAndTeardownAdapter mInstockOrderAdapter;
    private ProgressDialog mPD_dialog;
    /**
     * Rows of the main list. Index 0 is the scanned product and the rest are its raw materials;
     * goodsConfirm, setGoodsPosition and the bin click handler all rely on this order.
     */
    private List<AssembleGoods> mOrders = new ArrayList<>();
    /**
     * Goods from the last successful lookup. getOrderInfo replaces the reference on each response,
     * and showDialogs reads it both to fill the dialog and to resolve the tapped row.
     */
    private List<AssembleGoods> mSearchGoods = new ArrayList<>();
    /**
     * Cleaned code of the last scan. The lookup and the submit send it as BarCode, and the cart
     * delete uses it as the trade_no filter; reset empties it.
     */
    private String mBarCode = "";
    /**
     * Stays -1 in this class; verify hands it to the adapter after each matching scan.
     */
    private int mSelectPosition = -1;
    private String mLastBarCode = "";
    /**
     * Sound passed to speak when a lookup returns goods, set by both scan paths just before
     * verify.
     */
    private int sound_type;
    private ScanEditText et_barcode;
    private TextView tv_list;
    private Dialog thisDialog;  //多商品弹出框
    private SelectAssembleGoodsAdapter mSelGoodsPDAdapter;  //多商品弹出框适配器
    private ListView lv_selectgoods;
    /**
     * Product being booked. verify compares each later scan with its codes, the quantity dialog
     * writes its count, and goodsConfirm sends that count.
     */
    private AssembleGoods mGoods;
    /**
     * Read once in onCreate from the "Precise_open" preference. When true, a lookup with a single
     * match fills in the bins through setGoodsPosition.
     */
    private boolean preciseFlag;
    //货位输入框
    private Dialog hwDialog;
    private ScanEditText et_hw_barcode;
    private LinearLayout ll_hpcx_barcode_panel;
    private HwAdapter mAdapter;
    private SpinerPopWindow mSpinerPopWindow;
    /**
     * Row whose bin the bin dialog edits; set by the bin click handler before the dialog opens,
     * and read by both the sure button and the drop-down.
     */
    private AssembleGoods itemGoods;
    /**
     * Candidate bins for itemGoods, parsed from the goods or material JSON field depending on the
     * row. Both the dialog check and the drop-down read it.
     */
    private List<PositionInfo> pList;
    /**
     * picname, picurl and goods_name are copied from the tapped row just before getGoodspic, which
     * reads them in place of parameters.
     */
    private String picname;
    private String picurl;
    private String goods_name;
    //1=组装，否则拆卸
    private int sourceType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking);
        // Must be read before initView, because initView passes the mode to the adapter and picks
        // the operator key, the picker type and the bin handler by it.
        sourceType = getIntent().getIntExtra("sourceType", 1);
        mContext = this;
        initView();
        initTitle();

        // Read after initView but before any scan can reach getOrderInfo, which is the only place
        // the flag is checked.
        preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        if (sourceType == 1) {
            Util.setModuleUseNum("快速组装");
            et_barcode.setHint("扫描组装后货品的条码");
        } else {
            Util.setModuleUseNum("快速拆卸");
            et_barcode.setHint("扫描待拆卸货品的条码");
        }

        // getOrderInfo later shows or hides this button by result, and its click only submits once
        // mGoods is set.
        btn_pick.setText("提交");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finds the views, creates the adapters and wires every listener. A block at the end, chosen
     * by mode, restores the saved operator name, sets the picker adapter type and, for assembly
     * only, installs the bin click handler.
     */
    private void initView() {
        tv_list = (TextView) findViewById(R.id.tv_list);
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        findViewById(R.id.rl_pick_parent).setVisibility(View.VISIBLE);
        tv_picker = (TextView) findViewById(R.id.tv_picker);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_pick = (Button) findViewById(R.id.btn_confirm);

        //装载订单商品列表
        lv_instock_order = (XListView) findViewById(R.id.lv_order);
        // Paging and pull-to-refresh are turned off; the list changes only through the setList
        // calls in this class.
        lv_instock_order.setPullLoadEnable(false);
        lv_instock_order.setPullRefreshEnable(false);
        mInstockOrderAdapter = new PackageAndTeardownAdapter(mContext, mOrders);
        lv_instock_order.setAdapter(mInstockOrderAdapter);
        mInstockOrderAdapter.setType(sourceType);

        //弹出框的商品列表
        mSelGoodsPDAdapter = new SelectAssembleGoodsAdapter(mContext, mSearchGoods);


        // The first tap fetches the staff list, and getpicker opens the picker once it arrives;
        // later taps reuse the cached list.
        findViewById(R.id.rl_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickers == null || pickers.size() == 0) {
                    getpicker();
                } else {
                    showMyDialog();
                }
            }
        });

        //点击照相栏
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera icon submits whatever was typed by hand; an empty field does nothing
                // and plays no sound.
                if (et_barcode.getText().toString().equals("")) {
                    return;
                }
                mBarCode = et_barcode.getText().toString();
                //去除条码非法字符
                mBarCode = Util.barcodeIntercept(mBarCode);
                // If cleaning leaves nothing, the field is cleared and the error sound (2) plays
                // without any lookup.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");// 清空
                    speak(2);
                    return;
                }

                //记单据条码与上次单据条码
                if (TextUtils.isEmpty(mLastBarCode)) {
                    // mLastBarCode holds the previous code, and each scan is compared with it.
                    // The same code gives sound_type 0 and a different one gives 1. This sound
                    // plays when a lookup returns goods.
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
                // Empty codes returned above, so this always runs; the keyboard is hidden before
                // verify so it doesn't cover the list.
                if (!TextUtils.isEmpty(mBarCode)) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
                    verify();
                }
            }
        });

        //扫描后监听
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // An empty field returns true, while a code that cleans down to nothing returns
                // false; what the return value does is decided by ScanEditText.
                if (et_barcode.getText().toString().equals("")) {
                    return true;
                }
                mBarCode = et_barcode.getText().toString();
                // 去除条码非法字符
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                // 去除条码非法字符
                mBarCode = Util.barcodeIntercept(mBarCode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");// 清空
                    speak(2);
                    return false;
                }

                //记录单据条码 与上次单据条码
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);

                    verify();
                } else {
                    return false;
                }
                return true;
            }
        });

        //商品数量列表点击监听
        lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row at list position 1 opens the quantity editor. The dialog starts
                // from the tapped row's shown number but always writes the result to mGoods.
                if (position == 1) {
                    TextView tv_num = (TextView) view.findViewById(R.id.tv_goods_ChkNum);
                    showDialog(tv_num);
                }
            }
        });

        // Copies the row's picture name, goods name and URL into fields, since getGoodspic takes
        // no arguments.
        mInstockOrderAdapter.setItemPicClick(new PackageAndTeardownAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                picname = mInstockOrderAdapter.getList().get(position).getPicname();
                goods_name = mInstockOrderAdapter.getList().get(position).getGoodsname();
                picurl = mInstockOrderAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
        btn_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit does nothing until a lookup or the goods dialog has set mGoods.
                if (mGoods != null) {
                    goodsConfirm();
                }
            }
        });

        // Shows the operator last saved for this mode, so a returning user needn't pick again;
        // onItemClick writes the same preference key back.
        adapter = new GoodsPickerAdapter(mContext, pickers);
        //1=快速组装，否则快速拆卸
        if (sourceType == 1) {
            tv_picker.setText(PreferenceUtils.getPrefString(mContext, "assembler", ""));
            adapter.setType(23);
            mInstockOrderAdapter.setOnItemHwClick(new PackageAndTeardownAdapter.ItemHwClick() {
                @Override
                public void setOnHwClick(final int position) {
                    // Row 0 is the product and takes its bins from getPositionsname_goods; any
                    // other row is a material and uses getPositionsname_material. For example,
                    // tapping row 2 parses that material's bins into pList.
                    itemGoods = mOrders.get(position);
                    if (position == 0) {
                        pList = JSONArray.parseArray(itemGoods.getPositionsname_goods(), PositionInfo.class);
                    } else {
                        pList = JSONArray.parseArray(itemGoods.getPositionsname_material(), PositionInfo.class);
                    }
                    showUpdatePosition();
                }
            });
        } else {
            tv_picker.setText(PreferenceUtils.getPrefString(mContext, "disassembler", ""));
            adapter.setType(24);
        }


    }

    /*
     *
     * 展示大图
     * */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a URL opens at once in mode 2. Otherwise the picture is requested
        // by name and shown in mode 1, using the URL the response returns.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.picture.query");
        params.put("picname", picname);
        // The login name "demo_account_a" sends picflag 2, and every other login sends 1.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_a")) {
            params.put("picflag", "2");
        } else {
            params.put("picflag", "1");
        }
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        final String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed needs API 17, hence the TargetApi note; it keeps a late response
                // from cancelling a dialog of a finished activity.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                // Logout is given code 200, which mHandler does not act on, so the picture request
                // is not retried after logging back in.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (error_code == 0) {
                    // On success the picture URL comes in the error_info field, not in a field of
                    // its own.
                    final String picUrl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picUrl, goods_name, 1);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 1001 is handled. The returned code goes straight to
        // getOrderInfo, which skips the cleaning, the sound_type update and verify's match check
        // done by the scan paths.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 1001:// 扫描成功
                        mBarCode = data.getStringExtra("barcode");
                        et_barcode.setText(mBarCode);
                        et_barcode.setSelection(et_barcode.length());
                        getOrderInfo();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the title by mode. The back arrow finishes the activity, and the top-right icon shows
     * the usage note for the current mode.
     */
    private void initTitle() {
        TextView title_btn_left;
        ImageView imageView;
        TextView tv_title;

        title_btn_left = (TextView) findViewById(R.id.top_btn_left);
        imageView = (ImageView) findViewById(R.id.iv_add);
        tv_title = (TextView) findViewById(R.id.top_title);
        imageView.setVisibility(View.VISIBLE);

        if (sourceType == 1) {
            tv_title.setText("快速组装");
        } else {
            tv_title.setText("快速拆卸");
        }
        // 返回键监听
        title_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 右上角的按钮监听
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sourceType == 1) {
                    CustomToast.showToast(mContext, "仅支持BOM表里的成品组装，直接扫描成品（输出产品）的条码，自动入库成品，并出库原料的数量。暂不支持一个BOM表里有多个成品的情况");
                } else {
                    CustomToast.showToast(mContext, "仅支持BOM表里的成品拆卸，直接扫描成品（输出产品）的条码，自动出库成品，并入库相应的原料。暂不支持一个BOM表里有多个成品的情况。");
                }
            }
        });
    }

    /**
     * 验证商品扫描合法性
     */
    private void verify() {
        // The field is cleared first so the next scan starts empty; the code lives on in mBarCode.
        et_barcode.setText("");
        // An empty list means no product is loaded yet, so the scan is taken as a product lookup
        // instead of a count.
        if (mInstockOrderAdapter.getList().size() == 0) {
            getOrderInfo();
        } else {
            // Otherwise the scan must equal the product's main barcode or one of the
            // comma-separated codes in getFzbarcode. For example, with "A1,A2" a scan of A2
            // matches and the count goes from 1.0 to 2.0.
            String[] barcodes = mGoods.getFzbarcode().split(",");
            List<String> list = Arrays.asList(barcodes);
            // 若包含此商品条码
            if (list.contains(mBarCode) || mGoods.getBarcode().equals(mBarCode)) {
                speak(0);//成功提示音
                double count = mGoods.getGoodsCount() + 1;
                mGoods.setGoodsCount(count);
                mInstockOrderAdapter.setSelectPosition(mSelectPosition);
            } else {
                CustomToast.showToast(mContext, "条码不符");
                speak(2);//错误提示音
            }
        }
    }

    /**
     * 显示修改数量dialog
     * 校验商品数量合法性
     *
     * @param tv_num 显示当前数量的文本框
     */
    private void showDialog(TextView tv_num) {
        // Quantity editor: the plus and minus buttons step whole numbers, and OK writes the typed
        // value to mGoods.
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM by default, which blocks the soft keyboard;
        // clearing it lets et_count take typed input.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);

        String countText = tv_num.getText().toString().trim();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(countText);
        // count starts from the shown number cut down to an int, so "2.5" gives 2, while an empty
        // text or "0" gives 0.
        if (!TextUtils.isEmpty(countText) && !"0".equals(countText)) {
            count = (int) Double.parseDouble(countText);
        } else {
            count = 0;
        }
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Numeric typed text wins over the stored count, so the button steps from a manual
                // edit: "7" plus gives 8. Non-numeric text leaves count as it was.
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
                // Minus stops at 0, so the buttons never show a negative count.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText(count + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String new_count = et_count.getText().toString().trim();
                // OK stores the text parsed as a double, without the int cut the buttons apply,
                // and then refreshes the list.
                if (TextUtils.isEmpty(new_count) || !Util.isNumeric(new_count)) {
                    CustomToast.showToast(mContext, "请输入数量");
                } else {
                    mGoods.setGoodsCount(Double.parseDouble(new_count));
                    mInstockOrderAdapter.notifyDataSetChanged();
                    Util.hideInput(mContext, et_count);
                    dlg.cancel();
                }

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
     * Shared by the quantity dialog's handlers; showDialog resets it each time the dialog opens.
     */
    private int count;  //点击加减时，文本框显示的数

    /**
     * 清空并设置焦点
     */
    private void clear() {
        // Leaves the list alone and only readies the field for the next scan.
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    /**
     * 获取选择单据列表  1、无商品则不走,。2、多商品则弹窗
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        // Posts the code with mode and warehouse. On success a single match loads the product and
        // its materials, several matches open showDialogs, and none plays the error sound and
        // hides submit.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.assemble.goods");
        params.put("BarCode", mBarCode);
        // These three login names always send OperationType 1, whatever the mode; every other
        // login sends sourceType.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_b") || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_c") || PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account_d")) {
            params.put("OperationType", "1");
        } else {
            params.put("OperationType", sourceType + "");
        }
        // The warehouse id comes from preferences, defaulting to 0 when unset.
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        final String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                lv_instock_order.stopLoadMore();
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Code 100 makes mHandler run the lookup again after the logout flow.
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    clear();
                    String goodslist = response.optString("goodslist");
                    // The reference is replaced rather than filled, and the null check below
                    // covers a missing or empty goodslist.
                    mSearchGoods = JSONArray.parseArray(goodslist, AssembleGoods.class);

                    // 如果商品数量大于0，则显示list列表
                    if (mSearchGoods != null && mSearchGoods.size() > 0) {
                        speak(sound_type);
                        btn_pick.setVisibility(View.VISIBLE);
                        tv_list.setVisibility(View.VISIBLE);

                        // With more than one match the user chooses in showDialogs, which builds
                        // mOrders on its own.
                        if (mSearchGoods.size() > 1) {
                            showDialogs();
                        } else {
                            // mOrders becomes the response list itself, so the materials land
                            // after the product at index 0. A product with 3 materials gives 4
                            // rows, and the count restarts at 1.0.
                            mOrders = mSearchGoods;
                            mGoods = mOrders.get(0);
                            mGoods.setGoodsCount(1.0);
                            List<AssembleGoods> list = JSONArray.parseArray(mOrders.get(0).getRawmateriallist(), AssembleGoods.class);
                            // The list is refreshed only when the product has at least one raw
                            // material; otherwise mOrders and mGoods are set but the adapter keeps
                            // its old rows.
                            if (list != null && list.size() > 0) {
                                mOrders.addAll(list);
                                // On this path bins are filled in only when the precise setting is
                                // on.
                                if (preciseFlag) {
                                    setGoodsPosition();
                                }
                                mInstockOrderAdapter.setList(mOrders);
                            }
                        }
                        if (sourceType == 1) {
                            tv_list.setText("成品( 入库 )");
                        } else {
                            tv_list.setText("成品( 出库 )");
                        }
                    } else {
                        // A success with no goods plays the error sound and hides submit, but
                        // keeps the heading as it was.
                        speak(2);
                        btn_pick.setVisibility(View.GONE);
                    }
                } else {
                    // A server error also clears the field and shows the server's error_info text.
                    speak(2);
                    btn_pick.setVisibility(View.GONE);
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // Network or parse failures play the error sound, hide submit and clear the field,
                // with no toast.
                speak(2);
                btn_pick.setVisibility(View.GONE);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
                btn_pick.setVisibility(View.GONE);
                et_barcode.setText("");
            }
        });
    }

    /**
     * 提交组装或拆卸
     * 组装时拼接成品与原料的货位数量
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // An operator must be chosen first; the name shown in tv_picker is what gets sent as
        // operater.
        if (TextUtils.isEmpty(tv_picker.getText().toString())) {
            CustomToast.showToast(mContext, "请选择操作员");
            speak(2);
            return;
        }
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.assemblyordisassembly.create");
        params.put("OperationType", sourceType + "");
        params.put("login_name", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        params.put("BarCode", mBarCode);
        params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        params.put("operater", tv_picker.getText().toString());
        // The count is sent in double form, so 3 goes out as "3.0".
        params.put("reservedword", mGoods.getGoodsCount() + "");
        // Only assembly sends bins; disassembly submits without content.
        if (sourceType == 1) {
            List<GoodsPosition> positionlist_goods = new ArrayList<>();
            List<GoodsPosition> positionlist_material = new ArrayList<>();
            for (int i = 0; i < mOrders.size(); i++) {
                AssembleGoods goods = mOrders.get(i);
                // Row 0 with a bin goes to positionlist_goods with the product count, other rows
                // with a bin go to positionlist_material with getMaterialNum, and rows with no bin
                // are left out. For example, a product bin plus bins on 2 of 3 materials gives 1
                // and 2 entries.
                if (i == 0 && !TextUtils.isEmpty(goods.getPositionName())) {
                    positionlist_goods.add(new GoodsPosition(goods.getPositionid(), goods.getGoodsid(), goods.getSpecid(), goods.getGoodsCount() + ""));
                } else if (!TextUtils.isEmpty(goods.getPositionName())) {
                    positionlist_material.add(new GoodsPosition(goods.getPositionid(), goods.getGoodsid(), goods.getSpecid(), goods.getMaterialNum()));
                }
            }
            // content is sent only if at least one bin was set, as an object holding both arrays
            // built by string joining.
            if (positionlist_goods.size() > 0 || positionlist_material.size() > 0) {
                params.put("content", "{\"positionsname_goods\":" + JSONArray.toJSONString(positionlist_goods) + ",\"positionsname_material\":" + JSONArray.toJSONString(positionlist_material) + "}");
            }
        }
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        final String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Code 102 makes mHandler send the submission again after the logout flow.
                    LoginOutUtil.logout(mContext, mHandler, 102, mPD_dialog);
                } else if (error_code == 0) {
                    speak(0);
                    CustomToast.showToast(mContext, "提交成功");
                    // Success empties the screen through reset; a server error keeps the list and
                    // only clears the field, and failures play no sound.
                    reset();
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                    clear();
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
     * The dialog and its list are built once and reused, and the new mSearchGoods is passed in on
     * every call.
     */
    public void showDialogs() {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_select_goods, null);
            builder.setView(view);
            lv_selectgoods = (ListView) view.findViewById(R.id.lv_goods);
            thisDialog = builder.create();
            lv_selectgoods.setAdapter(mSelGoodsPDAdapter);
        }
        thisDialog.show();
        mSelGoodsPDAdapter.setList(mSearchGoods);
        //设置弹出框的商品列表的点击事件
        lv_selectgoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen product gets count 1.0 and is appended to mOrders instead of
                // replacing it. Bins are filled whether or not preciseFlag is set.
                mGoods = mSearchGoods.get(position);
                mGoods.setGoodsCount(1.0);
                List<AssembleGoods> list = JSONArray.parseArray(mGoods.getRawmateriallist(), AssembleGoods.class);
                // Rows are added only when the product has materials; the dialog closes in either
                // case.
                if (list != null && list.size() > 0) {
                    mOrders.add(mGoods);
                    mOrders.addAll(list);
                    setGoodsPosition();
                    mInstockOrderAdapter.setList(mOrders);
                }
                thisDialog.cancel();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //删除购物车
            case R.id.ll_picking_car:
                if (!TextUtils.isEmpty(mBarCode)) {
                    DataSupport.deleteAll(TradeGoods.class, "trade_no = ? ", mBarCode);
                }
                reset();
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the operators with OperationType 4. No progress dialog is shown, and failures are
     * passed only to the superclass, so nothing tells the user.
     */
    private void getpicker() {
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.staff.list");
        params.put("OperationType", "4");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        final String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                } else if (error_code == 0) {
                    String operaters = response.optString("operaters");
                    List<GoodsPicker> list = JSONArray.parseArray(operaters, GoodsPicker.class);
                    // An empty reply leaves pickers empty, so the next tap on the operator row
                    // fetches again.
                    if (list != null && list.size() > 0) {
                        pickers = list;
                        adapter.setList(pickers);
                        showMyDialog();
                        speak(0);
                    }
                } else {
                    speak(2);
                    CustomToast.showToast(mContext, response.optString("error_info"));
                }
            }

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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog() {
        if (pickerDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_picker, null);
            builder.setView(view);
            lv_pick = (ListView) view.findViewById(R.id.lv_pick);
            lv_pick.setOnItemClickListener(this);
            pickerDialog = builder.create();
        }
        lv_pick.setAdapter(adapter);
        if (!isDestroyed()) {
            pickerDialog.show();
        }

    }

    /**
     * Built once for all rows. The sure button and the drop-down read itemGoods and pList when
     * clicked, so they act on the row tapped last.
     */
    private void showUpdatePosition() {
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            ll_hpcx_barcode_panel = (LinearLayout) v.findViewById(R.id.ll_hpcx_barcode_panel);
            et_hw_barcode = (ScanEditText) v.findViewById(R.id.et_barcode);

            v.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hwDialog.cancel();
                }
            });

            v.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The typed or scanned name must equal a name in pList exactly. The first
                    // match sets the row's bin name and id and closes the dialog.
                    String positionName = et_hw_barcode.getText().toString();
                    if (TextUtils.isEmpty(positionName)) {
                        CustomToast.showToast(mContext, "请扫描或者输入货位号");
                        return;
                    }
                    if (pList != null && pList.size() > 0) {
                        for (PositionInfo positionInfo : pList) {
                            if (positionInfo.getPosition_name().equals(positionName)) {
                                itemGoods.setPositionName(positionName);
                                itemGoods.setPositionid(positionInfo.getPosition_id());
                                mInstockOrderAdapter.notifyDataSetChanged();
                                hwDialog.cancel();
                                return;
                            }
                        }
                    }
                    // Reached when no bin matches or pList is empty; the dialog stays open for
                    // another try.
                    CustomToast.showToast(mContext, "该货位不包含该货品");
                    speak(2);
                }
            });


            v.findViewById(R.id.iv_pull_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (pList != null && pList.size() > 0) {
                        showSpinWindow();
                    } else {
                        CustomToast.showToast(mContext, "该货品不存在货位");
                    }
                }
            });

            // The scan listener does no work, so a bin is applied only by the sure button or the
            // drop-down.
            et_hw_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {

                    return false;
                }
            });

            builder.setView(v);
            hwDialog = builder.create();
        }
        hwDialog.show();
    }

    /**
     * A new popup is made on each call, while the HwAdapter is made once and given the current
     * pList each time. The popup is sized to the input panel and opens below it.
     */
    private void showSpinWindow() {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (mAdapter == null) {
            mAdapter = new HwAdapter(mContext, pList);
            mAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking from the list sets the bin with no name check, since every entry comes
                // from pList, and then closes the bin dialog too.
                mSpinerPopWindow.dismiss();
                PositionInfo positionInfo = pList.get(position);
                itemGoods.setPositionName(positionInfo.getPosition_name());
                itemGoods.setPositionid(positionInfo.getPosition_id());
                mAdapter.setPosition(positionInfo.getPosition_name());
                mInstockOrderAdapter.notifyDataSetChanged();
                hwDialog.cancel();
            }
        });
        mAdapter.setList(pList);
        mSpinerPopWindow.setAdapter(mAdapter);
        mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
        mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = pickers.get(position).getName();
        if (sourceType == 1) {
            PreferenceUtils.setPrefString(mContext, "assembler", name);
        } else {
            PreferenceUtils.setPrefString(mContext, "disassembler", name);
        }
        tv_picker.setText(name);
        pickerDialog.dismiss();
    }

    /**
     * mGoods, mLastBarCode and sound_type are not touched, so the next scan's sound still compares
     * with the last code.
     */
    private void reset() {
        mOrders.clear();
        mInstockOrderAdapter.setList(mOrders);
        tv_list.setVisibility(View.GONE);
        tv_list.setText("");
        et_barcode.setText("");
        mBarCode = "";
        btn_pick.setVisibility(View.GONE);
    }

    /**
     * For each row, walks the bins in the row's JSON field and keeps the first one with status
     * "1", or the last one if none has it. For example, [A:0, B:1, C:0] gives B and [A:0, C:0]
     * gives C.
     */
    private void setGoodsPosition() {
        for (int i = 0; i < mOrders.size(); i++) {
            AssembleGoods goods = mOrders.get(i);
            if (i == 0) {
                if (!TextUtils.isEmpty(goods.getPositionsname_goods())) {
                    List<PositionInfo> list = JSONArray.parseArray(goods.getPositionsname_goods(), PositionInfo.class);
                    for (PositionInfo positionInfo : list) {
                        goods.setPositionName(positionInfo.getPosition_name());
                        goods.setPositionid(positionInfo.getPosition_id());
                        if (positionInfo.getPosition_status().equals("1")) {
                            goods.setPositionName(positionInfo.getPosition_name());
                            goods.setPositionid(positionInfo.getPosition_id());
                            break;
                        }
                    }
                }
            } else {
                if (!TextUtils.isEmpty(goods.getPositionsname_material())) {
                    List<PositionInfo> list = JSONArray.parseArray(goods.getPositionsname_material(), PositionInfo.class);
                    for (PositionInfo positionInfo : list) {
                        goods.setPositionName(positionInfo.getPosition_name());
                        goods.setPositionid(positionInfo.getPosition_id());
                        if (positionInfo.getPosition_status().equals("1")) {
                            goods.setPositionName(positionInfo.getPosition_name());
                            goods.setPositionid(positionInfo.getPosition_id());
                            break;
                        }
                    }
                }
            }

        }

    }

    /**
     * One bin entry for submit. fastjson's toJSONString reads the getters, so the getter names set
     * the JSON keys: position_id, goodsid, specid and num.
     */
    private class GoodsPosition {
        private String position_id;
        private String goodsid;
        private String specid;
        private String num;

        public GoodsPosition(String position_id, String goodsid, String specid, String num) {
            this.position_id = position_id;
            this.goodsid = goodsid;
            this.specid = specid;
            this.num = num;
        }

        public String getPosition_id() {
            return position_id;
        }

        public void setPosition_id(String position_id) {
            this.position_id = position_id;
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

        public String getNum() {
            return num;
        }

        public void setNum(String num) {
            this.num = num;
        }
    }

    /**
     * Receives the code passed to LoginOutUtil.logout. 100, the code used by the lookup, reruns
     * getOrderInfo, and 102, used by the submission, reruns goodsConfirm. 101 from the operator
     * list and 200 from the picture query are ignored here.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 100) {
                getOrderInfo();
            } else if (message.what == 102) {
                goodsConfirm();
            }
        }
    };

}

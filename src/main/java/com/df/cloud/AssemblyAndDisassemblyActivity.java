/*
 * Lets an operator build two lists by barcode, raw materials and finished products, and submit
 * them to the server as one assembly record. Each scan is filtered and passed to getOrderInfo,
 * which posts the code with the scan mode (sourceType) and warehouse ids. The first returned goods
 * is merged into materialGoods, or in product mode into productionGoods, where a BOM can also add
 * its materials. Both lists are shared with their adapters and changed in place, so each change is
 * followed by notifyDataSetChanged. The count and location dialogs edit whichever goods mGoods
 * points to, and goodsConfirm sends both lists; on success reset empties them.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.AssemblyAndDisassemblyAdapter;
import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.SelectAssembleGoodsAdapter;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.bean.AssembleGoods;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.Warehouse;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description: 组装拆卸页面
 */
public class AssemblyAndDisassemblyActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Context mContext;
    private ProgressDialog mPD_dialog;
    private Dialog thisDialog;
    /**
     * Position list of the goods whose location dialog is open. It is set just before
     * showUpdatePosition, and that dialog's scan, confirm and drop-down handlers read it.
     */
    private List<PositionInfo> pList;
    private SelectAssembleGoodsAdapter mSelGoodsPDAdapter;
    private ListView lv_selectgoods;
    /**
     * The goods being added or edited right now. The count dialog, location dialog, BOM merge and
     * materialGoodsCountUpdate all act on whatever this points to when they run, so each entry
     * point assigns it first.
     */
    private AssembleGoods mGoods;
    private ImageView iv_camera;
    private Button btn_pick;
    private ScanEditText et_barcode;
    private ListView lv_pick;
    private TextView tv_picker;
    private XListView lv_prodution;
    private XListView lv_material;
    /**
     * Operator list adapter. Its list is replaced once getpicker succeeds, and the picker dialog
     * shows it.
     */
    private GoodsPickerAdapter adapter;
    // 原料
    private List<AssembleGoods> materialGoods = new ArrayList<>();
    // 成品
    private List<AssembleGoods> productionGoods = new ArrayList<>();
    /**
     * Result of the latest barcode lookup. Each successful reply assigns a new list here, and the
     * BOM dialogs and addOrdinaryGoods read it by index.
     */
    private List<AssembleGoods> mSearchGoods = new ArrayList<>();
    /**
     * Built on first use and then reused. Its handlers read mGoods and pList when a button is
     * pressed, not when the dialog was built.
     */
    private Dialog hwDialog;
    private LinearLayout ll_hpcx_barcode_panel;
    private ScanEditText et_hw_barcode;
    /**
     * Filtered code that getOrderInfo sends. A replay through the handler sends whatever this
     * holds at that moment.
     */
    private String mBarCode = "";
    private String mLastBarCode = "";
    /**
     * Warehouse picker dialog. It is built once and shared by the material and product warehouse
     * rows.
     */
    private Dialog wareHouseDialog;
    private SpinerPopWindow mSpinerPopWindow;
    private HwAdapter mAdapter;
    /**
     * Empty until getpicker succeeds. The operator area fetches only while it is empty and reuses
     * the list after that.
     */
    private List<GoodsPicker> pickers = new ArrayList<>();
    private LinearLayout ll_material;
    private LinearLayout ll_prodution;
    private Dialog pickerDialog;
    /**
     * Reread on every onResume. When true, confirming a product count recomputes the counts of
     * that product's BOM materials.
     */
    private boolean materialCountUpdateByProductionGoods;
    private ImageView iv_material_mode;
    /**
     * what == 100 repeats the barcode lookup with the current mBarCode; what == 102 resubmits the
     * assembly. The 200 and 101 codes handed to LoginOutUtil.logout elsewhere fall into default
     * and do nothing.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    getOrderInfo();
                    break;
                case 102:
                    goodsConfirm();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Either 0 or 1, chosen by comparing the barcode with the previous one. It is played by speak
     * only when a lookup returns goods.
     */
    private int sound_type;
    /**
     * picname, goods_name and picurl are copied from the tapped material row just before
     * getGoodspic runs.
     */
    private String picname;
    private String goods_name;
    private String picurl;
    // 标识是否选中多仓库组装
    private boolean crossWarehouseAssembly;
    private RelativeLayout rl_production_warehouse;
    // 原料仓库
    private String materialWarehouseId;
    // 成品仓库
    private String produtionWarehouseId;
    private TextView tv_material_warehouse;
    private TextView tv_production_warehouse;
    private RelativeLayout rl_materail_warehouse;
    /**
     * Set by onClick before the warehouse list opens, so the shared dialog's item click knows
     * which label and id to replace.
     */
    private boolean metarialWarehouse; // true 原料 false 成品
    /**
     * Also sent as OperationType. The mode icon toggles it, and it decides which list a lookup
     * result joins.
     */
    private int sourceType = 1; //1 原料条码,2 成品条码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assembly_and_disassembly);
        mContext = this;
        // initView binds the warehouse labels and layouts that onResume uses, so it has to run
        // here, before the first onResume.
        initView();
        initTitle();
        Util.setModuleUseNum("组装拆卸");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The field starts false, so this branch runs on the first resume only when the setting is
        // on, and after that whenever the settings screen changes it. A change puts both
        // warehouses back on the login warehouse and drops every scanned row through reset.
        if (crossWarehouseAssembly != PreferenceUtils.getPrefBoolean(mContext, "cross warehouse assembly", false)) {
            crossWarehouseAssembly = PreferenceUtils.getPrefBoolean(mContext, "cross warehouse assembly", false);
            materialWarehouseId = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
            produtionWarehouseId = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
            tv_material_warehouse.setText(PreferenceUtils.getPrefString(mContext, "warehousename", ""));
            tv_production_warehouse.setText(PreferenceUtils.getPrefString(mContext, "warehousename", ""));
            if (crossWarehouseAssembly) {
                rl_materail_warehouse.setVisibility(View.VISIBLE);
                rl_production_warehouse.setVisibility(View.VISIBLE);
            } else {
                rl_materail_warehouse.setVisibility(View.GONE);
                rl_production_warehouse.setVisibility(View.GONE);
            }
            reset();
        }
        // Read on each resume, so a change made on the settings screen applies as soon as the user
        // returns.
        materialCountUpdateByProductionGoods = PreferenceUtils.getPrefBoolean(mContext, "material_Count_Update_By_Production_Goods", false);
    }

    /**
     * Binds the views, creates the list adapters over the shared list fields, and attaches the
     * scan, mode, submit, operator and warehouse listeners.
     */
    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        findViewById(R.id.rl_pick_parent).setVisibility(View.VISIBLE);
        tv_picker = (TextView) findViewById(R.id.tv_picker);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        iv_material_mode = (ImageView) findViewById(R.id.iv_material_mode);
        btn_pick = (Button) findViewById(R.id.btn_confirm);
        rl_materail_warehouse = (RelativeLayout) findViewById(R.id.rl_materail_warehouse);
        rl_production_warehouse = (RelativeLayout) findViewById(R.id.rl_production_warehouse);
        tv_material_warehouse = (TextView) findViewById(R.id.tv_material_warehouse);
        tv_production_warehouse = (TextView) findViewById(R.id.tv_production_warehouse);
        ll_material = (LinearLayout) findViewById(R.id.ll_material);
        ll_prodution = (LinearLayout) findViewById(R.id.ll_prodution);
        lv_prodution = (XListView) findViewById(R.id.lv_prodution);
        lv_material = (XListView) findViewById(R.id.lv_material);
        lv_prodution.setAutoMeasure(false);
        lv_material.setAutoMeasure(false);
        lv_material.setPullLoadEnable(false);
        lv_material.setPullRefreshEnable(false);
        // The adapters receive the same list objects that materialGoods and productionGoods hold.
        // Those lists are only added to and cleared, never reassigned, so notifyDataSetChanged is
        // enough to refresh the rows.
        materialAdapter = new AssemblyAndDisassemblyAdapter(mContext, materialGoods);
        lv_material.setAdapter(materialAdapter);
        lv_prodution.setPullLoadEnable(false);
        lv_prodution.setPullRefreshEnable(false);
        productionAdapter = new AssemblyAndDisassemblyAdapter(mContext, productionGoods);
        lv_prodution.setAdapter(productionAdapter);
        // Starts with the empty initial list. showDialogs passes the current mSearchGoods with
        // setList, because each lookup assigns a new list to that field.
        mSelGoodsPDAdapter = new SelectAssembleGoodsAdapter(mContext, mSearchGoods);
        findViewById(R.id.rl_pick).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Operators are fetched from the server only while none are cached. After that the
                // cached list opens straight away.
                if (pickers == null || pickers.size() == 0) {
                    getpicker();
                } else {
                    showMyDialog();
                }
            }
        });
        // The tap submits the text already in the field. It runs barcodeIntercept only; unlike the
        // scanner path there is no getFiltrationBarcode step before the lookup.
        iv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (et_barcode.getText().toString().equals("")) {
                    return;
                }
                mBarCode = et_barcode.getText().toString();
                mBarCode = Util.barcodeIntercept(mBarCode);
                // If interception leaves nothing, the field is cleared, error sound 2 plays and no
                // request is sent.
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return;
                }
                // mLastBarCode holds the previous non-empty barcode and is never reset. So sound 0
                // plays for the first code and a repeat of the one before it, and sound 1 plays
                // when the code changes.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
                    getOrderInfo();
                }
            }
        });
        // Scanner path. The text is run through getFiltrationBarcode and then barcodeIntercept. It
        // returns true when the field was empty or a lookup started, and false when filtering left
        // nothing.
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                if (et_barcode.getText().toString().equals("")) {
                    return true;
                }
                mBarCode = et_barcode.getText().toString();
                mBarCode = Util.getFiltrationBarcode(mBarCode);
                mBarCode = Util.barcodeIntercept(mBarCode);
                if (TextUtils.isEmpty(mBarCode)) {
                    et_barcode.setText("");
                    speak(2);
                    return false;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarCode;
                    sound_type = 0;
                } else if (mLastBarCode.equals(mBarCode)) {
                    sound_type = 0;
                } else {
                    sound_type = 1;
                    mLastBarCode = mBarCode;
                }
                if (!TextUtils.isEmpty(mBarCode)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
                    getOrderInfo();
                    return true;
                }
                return false;
            }
        });
        // Toggles sourceType between 1 and 2 and changes the hint and icon to match. Rows already
        // scanned stay where they are; only later lookups are affected.
        iv_material_mode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sourceType == 1) {
                    et_barcode.setHint("扫描成品条码");
                    sourceType = 2;
                    iv_material_mode.setImageDrawable(getResources().getDrawable(R.drawable.icon_production_goods));
                } else {
                    et_barcode.setHint("扫描原料条码");
                    sourceType = 1;
                    iv_material_mode.setImageDrawable(getResources().getDrawable(R.drawable.icon_material));
                }
            }
        });
        // The assembly button only becomes visible once both lists hold goods, but the same two
        // checks are repeated here before anything is submitted.
        btn_pick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (materialGoods.size() == 0) {
                    CustomToast.showToast(mContext, "请录入原料货品！");
                    speak(2);
                } else if (productionGoods.size() == 0) {
                    CustomToast.showToast(mContext, "请录入成品货品！");
                    speak(2);
                } else {
                    goodsConfirm();
                }
            }
        });
        // The operator label defaults to the stored login name, so goodsConfirm has an operator
        // even if the picker is never opened.
        adapter = new GoodsPickerAdapter(mContext, pickers);
        tv_picker.setText(PreferenceUtils.getPrefString(mContext, "loginname", ""));
        rl_materail_warehouse.setOnClickListener(this);
        rl_production_warehouse.setOnClickListener(this);
        tv_material_warehouse.setText(PreferenceUtils.getPrefString(mContext, "warehousename", ""));
        tv_production_warehouse.setText(PreferenceUtils.getPrefString(mContext, "warehousename", ""));
        materialWarehouseId = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        produtionWarehouseId = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        // Same visibility rule as onResume. onResume only reapplies it when the preference differs
        // from crossWarehouseAssembly.
        if (PreferenceUtils.getPrefBoolean(mContext, "cross warehouse assembly", false)) {
            rl_materail_warehouse.setVisibility(View.VISIBLE);
            rl_production_warehouse.setVisibility(View.VISIBLE);
        } else {
            rl_materail_warehouse.setVisibility(View.GONE);
            rl_production_warehouse.setVisibility(View.GONE);
        }
        initAdapterItemClick();
    }

    /**
     * Material rows respond to picture, count and location taps; product rows respond to count and
     * location taps only. Count taps pass the goods object itself, while location taps pass an
     * index into the backing list.
     */
    private void initAdapterItemClick() {
        materialAdapter.setItemPicClick(new AssemblyAndDisassemblyAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int itemPostion) {
                // The adapter's list is the materialGoods object, so this index matches the tapped
                // row.
                picname = materialAdapter.getList().get(itemPostion).getPicname();
                goods_name = materialAdapter.getList().get(itemPostion).getGoodsname();
                picurl = materialAdapter.getList().get(itemPostion).getPicurl();
                getGoodspic();
            }
        });
        materialAdapter.setOnItemCountViewClick(new AssemblyAndDisassemblyAdapter.ItemCountViewClick() {
            @Override
            public void setOnItemCountViewClick(AssembleGoods goods) {
                mGoods = goods;
                // false marks a material row, so confirming the count refreshes only the material
                // list and never rescales materials.
                showDialog(false);
            }
        });
        productionAdapter.setOnItemCountViewClick(new AssemblyAndDisassemblyAdapter.ItemCountViewClick() {
            @Override
            public void setOnItemCountViewClick(AssembleGoods goods) {
                mGoods = goods;
                // true marks a product row; confirming may also recompute that product's BOM
                // materials.
                showDialog(true);
            }
        });
        materialAdapter.setOnItemHwClick(new AssemblyAndDisassemblyAdapter.ItemHwClick() {
            @Override
            public void setOnHwClick(int itemPostion) {
                // The location dialog edits this object directly, so a chosen location shows in
                // the row once the adapters refresh.
                mGoods = materialGoods.get(itemPostion);
                pList = mGoods.getPositionlist();
                showUpdatePosition();
            }
        });
        productionAdapter.setOnItemHwClick(new AssemblyAndDisassemblyAdapter.ItemHwClick() {
            @Override
            public void setOnHwClick(int itemPostion) {
                mGoods = productionGoods.get(itemPostion);
                pList = mGoods.getPositionlist();
                showUpdatePosition();
            }
        });
    }

    /**
     * 货品图片查询
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already has a picture URL is shown directly in mode 2. Otherwise the server
        // is asked for the URL by picname and the result is shown in mode 1.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.picture.query");
        maps.put("picname", picname);
        // picflag depends on the stored account name: "2" for one specific name and "1" for every
        // other.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_user01")) {
            maps.put("picflag", "2");
        } else
            maps.put("picflag", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed needs API 17, hence the TargetApi annotation. The guard leaves the
                // progress dialog alone once the activity is gone.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int code = response.optInt("error_code");
                // -2 hands the session to LoginOutUtil together with the dialog and the message
                // code.
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                } else if (code == 0) {
                    // This local variable shadows the picurl field, so the field keeps its earlier
                    // value and the next tap on the same row asks the server again.
                    String picurl = response.optString("error_info");
                    speak(0);
                    showPicDialog(picurl, goods_name, 1);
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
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
        // Request 1001 carries the scanned text in the "barcode" extra. It is looked up as is,
        // without filtering or interception, and sound_type is left as the last scan set it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    mBarCode = data.getStringExtra("barcode");
                    et_barcode.setText(mBarCode);
                    et_barcode.setSelection(et_barcode.length());
                    getOrderInfo();
                    break;
            }
        }
    }

    private void initTitle() {
        TextView btnLeft = (TextView) findViewById(R.id.top_btn_left);
        TextView tvTitle = (TextView) findViewById(R.id.top_title);
        TextView btnRight = (TextView) findViewById(R.id.top_btn_right);
        btnRight.setText("配置");
        tvTitle.setText("组装拆卸");
        btnRight.setVisibility(View.VISIBLE);
        // Opens the settings screen. Coming back triggers onResume, which applies any changed
        // warehouse or material-count settings.
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AssemblyAndDisassemblySettingActivity.class);
                startActivity(intent);
            }
        });
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a back key press, so the title's back arrow goes through the same
                // unsaved-goods check as the device back key.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Held-key repeats have a repeat count above zero and skip the check. If any goods are
        // listed, the press is consumed and a confirmation dialog opens. With both lists empty the
        // activity finishes and the event still goes to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // 处理事件
            if (materialGoods.size() > 0 || productionGoods.size() > 0) {
                showNoticeDialog();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 决定退出程序窗口
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在组装拆卸中，确认退出？");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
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
     * 点击商品修改数量
     */
    private void showDialog(final boolean isProductionGoods) {
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // An AlertDialog normally sets FLAG_ALT_FOCUSABLE_IM. Clearing it lets the soft keyboard
        // open for the EditText inside the custom content view.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button button = (Button) window.findViewById(R.id.btn_ok);
        TextView tvAdd = (TextView) window.findViewById(R.id.tv_add);
        TextView tvMinus = (TextView) window.findViewById(R.id.tv_minus);
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        // The +/− buttons step from the number in the field, so after typing 5 and pressing + it
        // shows 6.
        et_count.setText(Util.removeZero(mGoods.getGoodsCount() + ""));
        count = mGoods.getGoodsCount();
        et_count.setSelection(et_count.length());
        tvAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                // Text that is not numeric is ignored, and stepping continues from the last count
                // held in the field.
                if (Util.isNumeric(typed)) {
                    count = Double.parseDouble(typed);
                }
                count++;
                et_count.setText(Util.removeZero(count + ""));
                et_count.setSelection(et_count.length());
            }
        });
        tvMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count = Double.parseDouble(typed);
                }
                // Minus does nothing once the count is zero or below.
                if (count <= 0) {
                    return;
                }
                count--;
                et_count.setText(Util.removeZero(count + ""));
                et_count.setSelection(et_count.length());
            }
        });
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sCount = et_count.getText().toString().trim();
                // Any numeric text is accepted, zero included, and it replaces the count rather
                // than being added to it.
                if (TextUtils.isEmpty(sCount) || !Util.isNumeric(sCount)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                double number = Double.parseDouble(sCount);
                mGoods.setGoodsCount(number);
                // Example with the setting on: a product set to 3 whose BOM gives 2.5 of a
                // material per unit sets that material row to 7.5.
                if (isProductionGoods) {
                    productionAdapter.notifyDataSetChanged();
                    if (materialCountUpdateByProductionGoods) {
                        materialGoodsCountUpdate();
                    }
                } else {
                    materialAdapter.notifyDataSetChanged();
                }
                // The keyboard is hidden before the dialog closes so it does not stay open over
                // the list.
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        Button cancelButton = (Button) window.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    /**
     * Empties the input and returns focus to it for the next scan. The lists are left untouched.
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderInfo() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.newassembly.goods");
        maps.put("BarCode", mBarCode);
        maps.put("OperationType", sourceType + "");
        // Material mode sends only the material warehouse. Product mode sends both ids joined by a
        // comma, for example "3,7", because a BOM can also add materials.
        if (sourceType == 1) {
            maps.put("WareHouse_ID", materialWarehouseId);
        } else {
            maps.put("WareHouse_ID", materialWarehouseId + "," + produtionWarehouseId);
        }
        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Util.hideInput(mContext, et_barcode);
                lv_material.stopLoadMore();
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int code = response.optInt("error_code");
                // On -2 the input and lists are left as they are; the handler's replay code 100
                // repeats this lookup with mBarCode.
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (code == 0) {
                    clear();
                    String strInfo = response.optString("goodslist");
                    // A missing or unparseable goodslist can give null, so the next line checks
                    // for null as well as size.
                    mSearchGoods = JSONArray.parseArray(strInfo,
                            AssembleGoods.class);
                    if (mSearchGoods != null && mSearchGoods.size() > 0) {
                        speak(sound_type);
                        if (sourceType == 1) {
                            // Material mode uses only the first result and ignores any others.
                            mGoods = mSearchGoods.get(0);
                            // 默认数量为1
                            mGoods.setGoodsCount(1);
                            AssembleGoods item = null;
                            // Rows match only when both goodsid and specid are equal. Scanning the
                            // same material twice gives one row with count 2, not two rows.
                            for (AssembleGoods assembleGoods : materialGoods) {
                                // 如果原料列表包含了要添加的货品
                                if (assembleGoods.getGoodsid().equals(mGoods.getGoodsid()) && assembleGoods.getSpecid().equals(mGoods.getSpecid())) {
                                    item = assembleGoods;
                                    break;
                                }
                            }
                            if (item != null) {
                                item.setGoodsCount(item.getGoodsCount() + 1);
                            } else {
                                // A new row takes its default location before being inserted at
                                // the top of the list.
                                delGoodsPosition(mGoods);
                                materialGoods.add(0, mGoods);
                            }
                            materialAdapter.notifyDataSetChanged();
                            ll_material.setVisibility(View.VISIBLE);
                            // 当原料,成品都存在的时候出现组装按钮
                            if (materialGoods.size() > 0 && productionGoods.size() > 0) {
                                btn_pick.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A non-empty bomname asks whether to use the BOM. Without one, the
                            // product is added as plain goods with no materials.
                            if (!TextUtils.isEmpty(mSearchGoods.get(0).getBomname())) {
                                showBomDialog();
                            } else {
                                addOrdinaryGoods();
                            }
                        }
                    } else {
                        // Nothing matched. The input was already cleared above, so the operator
                        // can scan again.
                        speak(2);
                        CustomToast.showToast(mContext, "该条码没有找到对应的货品！");
                    }
                } else {
                    // Any other code is an error: the input is cleared and the server's error_info
                    // is shown.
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
                // Transport or parse failure: the input is cleared and the error sound plays, with
                // no message shown.
                speak(2);
                et_barcode.setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showBomDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前货品存在对应的BOM，是否引用？");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mSearchGoods.size() > 1) {
                            showDialogs();
                        } else {
                            mGoods = mSearchGoods.get(0);
                            // 默认数量为1
                            mGoods.setGoodsCount(1);
                            delBomGoods();
                        }
                    }
                });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        addOrdinaryGoods();
                    }

                });
        Dialog dialog = builder.create();
        // The lookup reply can arrive after the activity is destroyed, so the dialog is shown only
        // while it still exists.
        if (!isDestroyed())
            dialog.show();
    }

    /**
     * Adds the first result as a product without BOM materials. A matching row, by goodsid and
     * specid, gains 1; a new row gets its default location and count 1 and is inserted at the top.
     */
    private void addOrdinaryGoods() {
        mGoods = mSearchGoods.get(0);
        AssembleGoods item = null;
        for (AssembleGoods assembleGoods : productionGoods) {
            // 如果成品包含了要添加的货品
            if (assembleGoods.getGoodsid().equals(mGoods.getGoodsid()) && assembleGoods.getSpecid().equals(mGoods.getSpecid())) {
                item = assembleGoods;
                break;
            }
        }
        // 默认数量为1
        if (item != null) {
            item.setGoodsCount(item.getGoodsCount() + 1);
        } else {
            delGoodsPosition(mGoods);
            mGoods.setGoodsCount(1);
            productionGoods.add(0, mGoods);
        }
        productionAdapter.notifyDataSetChanged();
        ll_prodution.setVisibility(View.VISIBLE);
        // 当原料,成品都存在的时候出现组装按钮
        if (materialGoods.size() > 0 && productionGoods.size() > 0) {
            btn_pick.setVisibility(View.VISIBLE);
        }
        // Sound 0 plays here as well as the sound_type sound played when the lookup returned.
        speak(0);
    }

    /**
     * Adds mGoods to the products, then its BOM lines to the materials at one product unit's worth
     * each. Both lists match rows by goodsid and specid, as the scans do.
     */
    private void delBomGoods() {
        if (productionGoods.size() != 0) {
            AssembleGoods goods = null;
            // 判断重复
            for (AssembleGoods g : productionGoods) {
                if (g.getGoodsid().equals(mGoods.getGoodsid()) && g.getSpecid().equals(mGoods.getSpecid())) {
                    goods = g;
                    break;
                }
            }
            if (goods != null) {
                goods.setGoodsCount(goods.getGoodsCount() + 1);
            } else {
                delGoodsPosition(mGoods);
                productionGoods.add(0, mGoods);
            }
        } else {
            delGoodsPosition(mGoods);
            productionGoods.add(mGoods);
        }
        // rawmateriallist is JSON text of the BOM lines. Null or empty text skips the material
        // step, and only the product is added.
        String strInfo = mGoods.getRawmateriallist();
        List<AssembleGoods> bomMaterials = JSONArray.parseArray(strInfo,
                AssembleGoods.class);
        List<AssembleGoods> newMaterials = new ArrayList<>();
        if (bomMaterials != null && bomMaterials.size() > 0) {
            for (AssembleGoods g : bomMaterials) {
                AssembleGoods item = null;
                for (AssembleGoods assembleGoods : materialGoods) {
                    // 如果原料包含了要添加的货品
                    if (assembleGoods.getGoodsid().equals(g.getGoodsid()) && assembleGoods.getSpecid().equals(g.getSpecid())) {
                        item = assembleGoods;
                        break;
                    }
                }
                Double bomCount = Double.parseDouble(g.getNum()) * 1;
                // A line's per-unit amount is its num divided by the product's num. An exact
                // division is kept as is, for example 8 / 4 = 2. Otherwise it is rounded half-up
                // to 2 places: 10 / 3 gives 3.33, and 10 / 4 = 2.5 gives 2.5. Text that is not a
                // number makes parseDouble throw.
                if (bomCount % Double.parseDouble(mGoods.getNum()) == 0) {
                    bomCount = bomCount / Double.parseDouble(mGoods.getNum());
                } else {
                    BigDecimal b = new BigDecimal(bomCount / Double.parseDouble(mGoods.getNum()));
                    bomCount = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
                // An existing material row gains one unit's amount. For example a row at 2 with a
                // per-unit amount of 2.5 becomes 4.5.
                if (item != null) {
                    item.setGoodsCount(item.getGoodsCount() + bomCount);
                } else {
                    // positionsname_material is JSON text of the material's locations. It is
                    // parsed into the position list so delGoodsPosition and the location dialog
                    // can use it.
                    if (!TextUtils.isEmpty(g.getPositionsname_material())) {
                        g.setPositionlist(JSONArray.parseArray(g.getPositionsname_material(), PositionInfo.class));
                    }
                    g.setGoodsCount(bomCount);
                    delGoodsPosition(g);
                    newMaterials.add(g);
                }
            }
            // New materials are appended at the end of the list, while scanned rows go in at the
            // top.
            if (newMaterials.size() > 0)
                materialGoods.addAll(newMaterials);
            ll_material.setVisibility(View.VISIBLE);
            materialAdapter.notifyDataSetChanged();
        }
        ll_prodution.setVisibility(View.VISIBLE);
        productionAdapter.notifyDataSetChanged();
        // 当原料,成品都存在的时候出现组装按钮
        if (materialGoods.size() > 0 && productionGoods.size() > 0) {
            btn_pick.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets each listed material in mGoods's BOM to product count × per-unit amount, with the same
     * rounding as delBomGoods. It overwrites the count rather than adding to it, so a material
     * shared with another product, or edited by hand, takes this product's figure. BOM materials
     * that are not in the list are not added.
     */
    private void materialGoodsCountUpdate() {
        String strInfo = mGoods.getRawmateriallist();
        List<AssembleGoods> bomMaterials = JSONArray.parseArray(strInfo,
                AssembleGoods.class);
        if (bomMaterials != null && bomMaterials.size() > 0) {
            for (AssembleGoods g : bomMaterials) {
                AssembleGoods item = null;
                for (AssembleGoods assembleGoods : materialGoods) {
                    // 如果原料包含了要添加的货品
                    if (assembleGoods.getGoodsid().equals(g.getGoodsid()) && assembleGoods.getSpecid().equals(g.getSpecid())) {
                        item = assembleGoods;
                        break;
                    }
                }
                if (item != null) {
                    Double bomCount = Double.parseDouble(g.getNum()) * 1;
                    if (bomCount % Double.parseDouble(mGoods.getNum()) == 0) {
                        bomCount = bomCount / Double.parseDouble(mGoods.getNum());
                    } else {
                        BigDecimal b = new BigDecimal(bomCount / Double.parseDouble(mGoods.getNum()));
                        bomCount = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                    }
                    // Example: a product count of 3 and a line per-unit amount of 2.5 set the
                    // material row to 7.5.
                    item.setGoodsCount(mGoods.getGoodsCount() * bomCount);
                }
            }
        }
        materialAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the name and id of the first location whose status is "1" onto the goods. With no
     * such entry, or no list, the goods' location stays as it was.
     */
    private void delGoodsPosition(AssembleGoods goods) {
        if (goods.getPositionlist() != null) {
            for (PositionInfo info : goods.getPositionlist()) {
                if (info.getPosition_status().equals("1")) {
                    goods.setPositionName(info.getPosition_name());
                    goods.setPositionid(info.getPosition_id());
                    break;
                }
            }
        }
    }

    // 组装
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void goodsConfirm() {
        // The operator label must not be empty. It is filled with the login name at start and
        // replaced when an operator is picked.
        String picker = tv_picker.getText().toString();
        if (TextUtils.isEmpty(picker)) {
            CustomToast.showToast(mContext, "请选择操作员");
            speak(2);
            return;
        }
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.newassemblyordisassembly.create");
        // login_name comes from the stored login, while operater is the name currently shown in
        // the operator label.
        maps.put("login_name", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        maps.put("operater", tv_picker.getText().toString());
        List<GoodsPosition> goodslist = new ArrayList<>();
        List<GoodsPosition> materiallist = new ArrayList<>();
        // Each row becomes a GoodsPosition with its location, ids, count as double text (2 is sent
        // as "2.0") and the warehouse of its side, as current at submit time.
        for (AssembleGoods g : materialGoods) {
            materiallist.add(new GoodsPosition(g.getPositionid(), g.getGoodsid(),
                    g.getSpecid(), g.getGoodsCount() + "", materialWarehouseId));
        }
        for (AssembleGoods g : productionGoods) {
            goodslist.add(new GoodsPosition(g.getPositionid(), g.getGoodsid(), g
                    .getSpecid(), g.getGoodsCount() + "", produtionWarehouseId));
        }

        // Produces {"goodslist":[products],"materiallist":[materials]}. fastjson takes each
        // element's keys from the GoodsPosition getters, such as position_id and goodsid.
        String goodsStr = "{\"goodslist\":"
                + JSONArray.toJSONString(goodslist)
                + ",\"materiallist\":"
                + JSONArray.toJSONString(materiallist) + "}";
        maps.put("content", goodsStr);
        RequestParams params = HttpUtil.getMapToRequestParams(maps);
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
                int code = response.optInt("error_code");
                // On -2 LoginOutUtil gets code 102, and the handler can submit again. Success
                // clears everything through reset. Other codes keep both lists so the operator can
                // correct them and retry.
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 102, mPD_dialog);
                } else if (code == 0) {
                    speak(0);
                    CustomToast.showToast(mContext, "提交成功");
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
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                // On failure the lists stay as they are and only the input is cleared, with no
                // sound or message.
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
     * The BOM choice dialog is built once, and each call gives it the current results. The click
     * listener reads mSearchGoods at click time, and the chosen entry gets count 1 and goes to
     * delBomGoods.
     */
    public void showDialogs() {
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    AssemblyAndDisassemblyActivity.this);
            View v = getLayoutInflater().inflate(R.layout.dialog_select_goods,
                    null);
            builder.setView(v);
            lv_selectgoods = (ListView) v.findViewById(R.id.lv_goods);
            TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
            tvTitle.setText("请选择一个BOM引用");
            thisDialog = builder.create();
            lv_selectgoods.setAdapter(mSelGoodsPDAdapter);
        }
        thisDialog.show();
        mSelGoodsPDAdapter.setList(mSearchGoods);
        lv_selectgoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mGoods = mSearchGoods.get(position);
                // 默认数量为1
                mGoods.setGoodsCount(1);
                delBomGoods();
                thisDialog.cancel();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_materail_warehouse:
                // Switching is refused while that side has rows: submit sends the current
                // warehouse id, so rows looked up against the old warehouse would go out under the
                // new one.
                if (materialGoods.size() > 0) {
                    CustomToast.showToast(mContext, "当前原料列表不为空，不允许切换仓库！");
                    speak(2);
                    break;
                }
                metarialWarehouse = true;
                // The warehouse list is fetched once; later taps reuse it.
                if (mWarehouse_infos == null || mWarehouse_infos.size() == 0) {
                    getWarehouseInfo();
                } else {
                    showWareHouseDialog();
                }
                break;

            case R.id.rl_production_warehouse:
                if (productionGoods.size() > 0) {
                    CustomToast.showToast(mContext, "当前成品列表不为空，不允许切换仓库！");
                    speak(2);
                    break;
                }
                metarialWarehouse = false;
                if (mWarehouse_infos == null || mWarehouse_infos.size() == 0) {
                    getWarehouseInfo();
                } else {
                    showWareHouseDialog();
                }
                break;
        }
    }


    /**
     * warehouseDialog is the progress dialog of the warehouse fetch. mWarehouse_infos is replaced
     * by the fetch result.
     */
    private ProgressDialog warehouseDialog;
    private List<Warehouse> mWarehouse_infos = new ArrayList<>();
    private WarehouseAdapter mWarehouseAdapter;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showWareHouseDialog() {
        if (wareHouseDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AssemblyAndDisassemblyActivity.this);
            View view = getLayoutInflater().inflate(R.layout.spiner_window_layout, null);
            builder.setView(view);
            ListView lv = (ListView) view.findViewById(R.id.listview);
            mWarehouseAdapter = new WarehouseAdapter(mContext, mWarehouse_infos);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    wareHouseDialog.dismiss();
                    Warehouse warehouse = mWarehouse_infos.get(position);
                    String warehouse_name = warehouse.getWarehouse_name();
                    // metarialWarehouse decides which side's label and id the chosen warehouse
                    // replaces. The other side keeps its value.
                    if (metarialWarehouse) {
                        tv_material_warehouse.setText(warehouse_name);
                        materialWarehouseId = warehouse.getWarehouse_id() + "";
                    } else {
                        tv_production_warehouse.setText(warehouse_name);
                        produtionWarehouseId = warehouse.getWarehouse_id() + "";
                    }
                }
            });
            lv.setAdapter(mWarehouseAdapter);
            wareHouseDialog = builder.create();
        }
        if (!isDestroyed())
            wareHouseDialog.show();
    }

    /**
     * 获取仓库信息，用于仓库选择
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getWarehouseInfo() {
        // Fetches the warehouses for the login with SearchType "1". The picker opens only when the
        // reply holds at least one warehouse.
        warehouseDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

        String login_name = PreferenceUtils.getPrefString(mContext, "loginname", "");
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.erp.warehouse.detail");
        maps.put("login_name", login_name);
        maps.put("SearchType", "1");
        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (warehouseDialog != null && warehouseDialog.isShowing()) {
                        warehouseDialog.cancel();
                    }
                }
                int code = response.optInt("error_code");
                if (code == 0) {
                    String warehouse_detail = response.optString("warehouse_details");
                    if (!TextUtils.isEmpty(warehouse_detail)) {
                        mWarehouse_infos = JSONArray.parseArray(warehouse_detail, Warehouse.class);
                        if (mWarehouse_infos != null && mWarehouse_infos.size() > 0) {
                            showWareHouseDialog();
                        }
                    }
                } else {
                    PreferenceUtils.setPrefBoolean(mContext, "changeName", true);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (warehouseDialog != null && warehouseDialog.isShowing()) {
                        warehouseDialog.cancel();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (warehouseDialog != null && warehouseDialog.isShowing()) {
                        warehouseDialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * Loads operators with OperationType "4". There is no progress dialog, and failures are
     * silent. On -2 it passes mPD_dialog, which is the last progress dialog shown by another
     * request, or null if none.
     */
    private void getpicker() {
        HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
        maps.put("method", "wdgj.pda.staff.list");
        maps.put("OperationType", "4");
        RequestParams params = HttpUtil.getMapToRequestParams(maps);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                int code = response.optInt("error_code");
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
                } else if (code == 0) {
                    // An empty or missing operators list leaves the cache empty, so the next tap
                    // asks the server again.
                    List<GoodsPicker> pick = JSONArray.parseArray(response.optString("operaters"), GoodsPicker.class);
                    if (pick != null && pick.size() > 0) {
                        pickers = pick;
                        adapter.setList(pickers);
                        showMyDialog();
                        speak(0);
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
     * Location editor for mGoods. Its views are created once; each call fills the field with the
     * goods' current location name.
     */
    private void showUpdatePosition() {
        if (hwDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AssemblyAndDisassemblyActivity.this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hwDialog.cancel();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String barcode = et_hw_barcode.getText().toString();
                    if (TextUtils.isEmpty(barcode)) {
                        CustomToast.showToast(mContext, "请扫描或者输入货位号");
                        return;
                    }
                    // The typed or scanned text has to equal a position_name in pList exactly. On
                    // a match the name and id are copied onto mGoods, and both adapters refresh
                    // because mGoods may be on either side.
                    if (pList != null && pList.size() > 0) {
                        for (PositionInfo info : pList) {
                            if (info.getPosition_name().equals(barcode)) {
                                mGoods.setPositionName(barcode);
                                mGoods.setPositionid(info.getPosition_id());
                                materialAdapter.notifyDataSetChanged();
                                productionAdapter.notifyDataSetChanged();
                                hwDialog.cancel();
                                return;
                            }
                        }
                    }
                    // No match leaves the goods' location unchanged and keeps the dialog open for
                    // another try.
                    CustomToast.showToast(mContext, "该货位不包含该货品");
                    speak(2);
                }
            });
            view.findViewById(R.id.iv_pull_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pList != null && pList.size() > 0) {
                        showSpinWindow();
                    } else {
                        CustomToast.showToast(mContext, "该货品不存在货位");
                    }
                }
            });
            et_hw_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    String barcode = et_hw_barcode.getText().toString();
                    if (TextUtils.isEmpty(barcode)) {
                        CustomToast.showToast(mContext, "请扫描或者输入货位号");
                        return false;
                    }
                    if (pList != null && pList.size() > 0) {
                        for (PositionInfo info : pList) {
                            if (info.getPosition_name().equals(barcode)) {
                                mGoods.setPositionName(barcode);
                                mGoods.setPositionid(info.getPosition_id());
                                materialAdapter.notifyDataSetChanged();
                                productionAdapter.notifyDataSetChanged();
                                hwDialog.cancel();
                                // The listener returns false whether or not a location matched.
                                return false;
                            }
                        }
                    }
                    CustomToast.showToast(mContext, "该货位不包含该货品");
                    speak(2);
                    return false;
                }
            });
            builder.setView(view);
            hwDialog = builder.create();
        }
        et_hw_barcode.setText(mGoods.getPositionName());
        hwDialog.show();
    }

    /**
     * 弹出下拉框
     */
    private void showSpinWindow() {
        mSpinerPopWindow = new SpinerPopWindow(mContext);
        if (mAdapter == null) {
            mAdapter = new HwAdapter(mContext, pList);
            mAdapter.setType(2);
        }
        mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mSpinerPopWindow.dismiss();
                PositionInfo info = pList.get(position);
                mGoods.setPositionName(info.getPosition_name());
                mGoods.setPositionid(info.getPosition_id());
                // setPosition records the chosen name on the adapter.
                mAdapter.setPosition(info.getPosition_name());
                materialAdapter.notifyDataSetChanged();
                productionAdapter.notifyDataSetChanged();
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
        tv_picker.setText(name);
        pickerDialog.dismiss();
    }

    /**
     * Empties both lists, the input and mBarCode, and hides the button and both list panels.
     * Warehouses, operator, scan mode and mLastBarCode stay as they are.
     */
    private void reset() {
        materialGoods.clear();
        materialAdapter.notifyDataSetChanged();
        productionGoods.clear();
        productionAdapter.notifyDataSetChanged();
        et_barcode.setText("");
        mBarCode = "";
        btn_pick.setVisibility(View.GONE);
        ll_material.setVisibility(View.GONE);
        ll_prodution.setVisibility(View.GONE);
    }

    /**
     * One submitted row: location, goods and spec ids, count as text, and the warehouse of its
     * list.
     */
    private class GoodsPosition {
        private String position_id;
        private String goodsid;
        private String specid;
        private String num;
        private String warehouseid;

        public GoodsPosition(String position_id, String goodsid, String specid, String num, String warehouseid) {
            this.position_id = position_id;
            this.goodsid = goodsid;
            this.specid = specid;
            this.num = num;
            this.warehouseid = warehouseid;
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

        public String getWarehouseid() {
            return warehouseid;
        }

        public void setWarehouseid(String warehouseid) {
            this.warehouseid = warehouseid;
        }
    }
    private AssemblyAndDisassemblyAdapter materialAdapter;
    private AssemblyAndDisassemblyAdapter productionAdapter;
    /**
     * Working value of the open count dialog. It is set from mGoods when the dialog opens and
     * moved by the plus and minus buttons.
     */
    private double count;
}

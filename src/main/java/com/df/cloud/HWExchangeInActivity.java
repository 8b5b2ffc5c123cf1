/*
 * Runs a location swap screen in two steps. First, a scanned source location is sent to the
 * server, and the goods returned for it fill the list. Then the operator marks goods by tapping
 * rows or scanning their barcodes, and the save button moves the marked goods to a target
 * location. The target is either a fixed preference value (in fast down-shelf mode) or a code
 * entered in a scan dialog. Either way, getInGoodsPosition checks the target with the server, then
 * getReleaseHP gathers the marked rows into ReleaseGoods records that ReleaseHW posts. An intent
 * carrying transferCartCode skips the first step by supplying the goods list itself. Every error
 * path plays speak(2), and an error_code of -2 hands a what code to LoginOutUtil.logout so
 * mHandler can rerun the same request.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HWAllotGoodsAdapter;
import com.df.cloud.bean.HwGoods;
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

import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the cancel and confirm buttons of the target dialog,
 * because showMyDialog is the only place that registers this activity as a listener.
 */
public class HWExchangeInActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_list;
    private ListView lv_hw_goods;
    private LinearLayout ll_goods_position_panel;
    private LinearLayout ll_goods_barcode_panel;
    private ImageView iv_camera1;
    private ImageView iv_camera2;
    private ScanEditText et_barcode1;
    private ScanEditText et_barcode2;
    /**
     * Source location code read from et_barcode1. getGoodsPosition sends it as BarCode when type
     * is 1 and, on success, copies it into transferCartCode.
     */
    private String mBarcode1;
    /**
     * Goods barcode after Util.barcodeIntercept. verify compares it with each row's barcode
     * ignoring case, and with the row's comma-separated fzbarcode entries exactly.
     */
    private String mBarcode2;
    /**
     * The previous code scanned in this activity; reset() leaves it alone. Each later scan sets
     * sound_type to 0 when it equals this code and to 1 otherwise, and then takes its place.
     */
    private String mLastBarCode = "";
    /**
     * Target location code. It comes from the dialog field, the fixed preference or a dialog scan,
     * is sent as PostionName by getInGoodsPosition, and becomes positions_name in every
     * ReleaseGoods record.
     */
    private String hwBarcode;
    private Button btn_save;
    /**
     * Source location, taken from the intent extra or from a successful type-1 lookup. It is
     * written into every record as temp_position, and the confirm button refuses to go on while it
     * is empty.
     */
    private String transferCartCode;
    /**
     * Goods of the current source location. A lookup or the intent extra replaces the whole list,
     * so each new list is handed to the adapter through setList.
     */
    private List<HwGoods> mGoodsList = new ArrayList<>();
    private Context mContext;
    /**
     * Chooses what getGoodsPosition sends as BarCode and how it handles success. 1 is set for the
     * source scan, 3 is set by the target dialog, and reset puts it back to 0.
     */
    private int type;
    private HWAllotGoodsAdapter adapter;
    /**
     * Sound played after a type-1 lookup returns at least one row.
     */
    private int sound_type;
    /**
     * picname, picurl and goods_name are copied from the tapped row before getGoodspic, so a rerun
     * through mHandler after re-login shows the same row's picture.
     */
    private String picname;
    private String picurl;
    private String goods_name;
    /**
     * Read from preferences in initView, and read again when the settings screen returns with
     * request code 13.
     */
    private boolean fast_down_shelf;
    /**
     * Target location that the save button uses directly, without the dialog, when fast_down_shelf
     * is on and this value is not empty.
     */
    private String fixed_hw;
    /**
     * Progress dialog shared by getInGoodsPosition and ReleaseHW. Each call overwrites it, while
     * getGoodsPosition and getGoodspic keep a local dialog of their own.
     */
    private ProgressDialog dialog;
    /**
     * Bound to the main looper, so the requests it reruns start on the UI thread like the
     * originals.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // These what codes are the ones handed to LoginOutUtil.logout after error_code -2. 100
            // reruns getGoodsPosition, 101 reruns getInGoodsPosition, 102 reruns getReleaseHP and
            // 99 reruns getGoodspic, each using the fields as they stand at that moment.
            switch (msg.what) {
                case 100:
                    getGoodsPosition();
                    break;
                case 99:
                    getGoodspic();
                    break;
                case 101:
                    getInGoodsPosition();
                    break;
                case 102:
                    getReleaseHP();
                    break;
            }
        }
    };
    /**
     * 仓位文本编辑框
     */
    private ScanEditText et_barcode;
    /**
     * 获取输入框对话框
     */
    private Dialog thisDialog;
    /**
     * Rows marked at the last getReleaseHP call. A successful ReleaseHW response removes exactly
     * these objects from mGoodsList.
     */
    private List<HwGoods> releaseGoods = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_allot);
        mContext = this;
        // A non-empty extra means the source location is already known, so the source scan step is
        // skipped and the goods panel opens at once.
        transferCartCode = getIntent().getStringExtra("transferCartCode");
        initView();
        initTitle();

        if (!TextUtils.isEmpty(transferCartCode)) {
            // This list replaces the empty one the adapter was built with in initView, which is
            // why setList is called a few lines below.
            mGoodsList = getIntent().getParcelableArrayListExtra("checkorder_no");
            // Every row starts unmarked, whatever flag it arrived with, so only marks made on this
            // screen reach getReleaseHP.
            for (HwGoods goods : mGoodsList) {
                goods.setSelectFlag(0);
            }
            ll_goods_position_panel.setVisibility(View.GONE);
            ll_goods_barcode_panel.setVisibility(View.VISIBLE);
            et_barcode2.requestFocus();
            adapter.setList(mGoodsList);
            tv_list.setText("当前货位：" + transferCartCode);
            btn_save.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        ll_goods_position_panel = (LinearLayout) findViewById(R.id.ll_goods_position_panel);
        ll_goods_barcode_panel = (LinearLayout) findViewById(R.id.ll_goods_barcode_panel);
        lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_list = (TextView) findViewById(R.id.tv_list);
        iv_camera1 = (ImageView) findViewById(R.id.iv_camera1);
        iv_camera2 = (ImageView) findViewById(R.id.iv_camera2);
        et_barcode1 = (ScanEditText) findViewById(R.id.et_barcode1);
        et_barcode2 = (ScanEditText) findViewById(R.id.et_barcode2);
        // The adapter starts on the initial empty mGoodsList. Every later list reaches it through
        // setList.
        adapter = new HWAllotGoodsAdapter(mContext, mGoodsList);
        lv_hw_goods.setAdapter(adapter);
        adapter.setType(1);
        et_barcode1.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // The raw field text is used as the location code, unlike the goods field, which
                // is filtered and cut first.
                mBarcode1 = et_barcode1.getText().toString();
                // Example: scanning A and then A again gives sound_type 0 both times. Scanning B
                // next gives 1, and B becomes the code the next scan is compared with.
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode1;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode1)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode1;
                    }
                }
                // An empty field still updates mLastBarCode above but sends no request.
                if (!TextUtils.isEmpty(mBarcode1)) {
                    type = 1;
                    getGoodsPosition();
                }
                return false;
            }
        });
        et_barcode2.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                // The goods scan goes through Util.getFiltrationBarcode and then
                // Util.barcodeIntercept. An empty result clears the field, plays sound 2 and
                // returns before mLastBarCode changes.
                String barcode = et_barcode2.getText().toString();
                Util.hideInput(mContext, et_barcode2);
                String filtrationBarcode = Util.getFiltrationBarcode(barcode);
                mBarcode2 = Util.barcodeIntercept(filtrationBarcode);
                if (TextUtils.isEmpty(mBarcode2)) {
                    et_barcode2.setText("");
                    speak(2);
                    return false;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode2;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode2)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode2;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode2)) {
                    verify();
                }
                return false;
            }
        });
        iv_camera1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera icon path for the source field. It does the same work as a scan of
                // et_barcode1.
                mBarcode1 = et_barcode1.getText().toString();
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode1;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode1)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode1;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode1)) {
                    type = 1;
                    getGoodsPosition();
                }
            }
        });
        iv_camera2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String barcode = et_barcode2.getText().toString();
                Util.hideInput(mContext, et_barcode2);
                // This path applies only barcodeIntercept to the raw text, without the
                // getFiltrationBarcode step the scan listener uses.
                mBarcode2 = Util.barcodeIntercept(barcode);
                if (TextUtils.isEmpty(mBarcode2)) {
                    et_barcode2.setText("");
                    speak(2);
                    return;
                }
                if (TextUtils.isEmpty(mLastBarCode)) {
                    mLastBarCode = mBarcode2;
                    sound_type = 0;
                } else {
                    if (mLastBarCode.equals(mBarcode2)) {
                        sound_type = 0;
                    } else {
                        sound_type = 1;
                        mLastBarCode = mBarcode2;
                    }
                }
                if (!TextUtils.isEmpty(mBarcode2)) {
                    verify();
                }
            }
        });
        lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HwGoods goods = adapter.getList().get(position);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_choose);
                // Rows with a positive chkcount cannot be marked by tapping. verify skips such
                // rows in the same way.
                if (goods.getChkcount() != 0 && goods.getChkcount() > 0) {
                    return;
                }
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_item);
                // selectFlag toggles between 0 and 1, and getReleaseHP reads that flag later. The
                // border and tick icon are changed directly on the row view that was tapped.
                if (goods.getSelectFlag() == 0) {
                    linearLayout.setBackground(getResources().getDrawable(R.drawable.blue_stroke));
                    goods.setSelectFlag(1);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    linearLayout.setBackground(getResources().getDrawable(R.color.white));
                    goods.setSelectFlag(0);
                    imageView.setVisibility(View.GONE);
                }
                adapter.getList().set(position, goods);
            }
        });
        adapter.setItemPicClick(new HWAllotGoodsAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                // The row's picture fields are stored in fields rather than passed, so the
                // re-login rerun (what code 99) can reach them.
                HwGoods goods = adapter.getList().get(position);
                picname = goods.getPicname();
                picurl = goods.getPicurl();
                goods_name = goods.getGoodsname();
                getGoodspic();
            }
        });
        // The button label follows the mode. The same block runs again in onActivityResult for
        // request code 13.
        fast_down_shelf = PreferenceUtils.getPrefBoolean(mContext, "fast_down_shelf", false);
        fixed_hw = PreferenceUtils.getPrefString(mContext, "fast_down_fixed_hw", "");
        if (fast_down_shelf) {
            btn_save.setText("快捷下架");
        } else {
            btn_save.setText("选择调入货位");
        }
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this branch the dialog is never built, so et_barcode may still be null.
                // getInGoodsPosition reads et_barcode only when fast_down_shelf is false.
                if (fast_down_shelf && !TextUtils.isEmpty(fixed_hw)) {
                    hwBarcode = fixed_hw;
                    getInGoodsPosition();
                } else {
                    showMyDialog();
                }
            }
        });
    }

    /**
     * 校验条码
     */
    private void verify() {
        // The field is cleared first, so the next scan starts empty whatever the outcome.
        et_barcode2.setText("");
        HwGoods matchedGoods = null;
        for (int i = 0; i < mGoodsList.size(); i++) {
            // A null fzbarcode is replaced with an empty string on the row itself, so split never
            // meets null.
            if (mGoodsList.get(i).getFzbarcode() == null) {
                mGoodsList.get(i).setFzbarcode("");
            }
            // Example: fzbarcode "A1,B2" splits into [A1, B2]. A scan of B2 matches and a scan of
            // b2 does not, while the main barcode comparison ignores case.
            List<String> fzBarcodeList = Arrays.asList(mGoodsList.get(i).getFzbarcode().split(","));
            if (mGoodsList.get(i).getBarcode().equalsIgnoreCase(mBarcode2) || fzBarcodeList.contains(mBarcode2)) {
                matchedGoods = mGoodsList.get(i);
                // A matching row with a positive chkcount ends the method silently: no sound, no
                // toast and no not-found message.
                if (matchedGoods.getChkcount() != 0 && matchedGoods.getChkcount() > 0) {
                    return;
                }
                speak(0);
                // Scanning the same barcode a second time unmarks the row again.
                if (matchedGoods.getSelectFlag() == 0) {
                    matchedGoods.setSelectFlag(1);
                } else {
                    matchedGoods.setSelectFlag(0);
                }
                // Only the first matching row is toggled. The list jumps and scrolls to it, and
                // the adapter is given its index.
                lv_hw_goods.setSelection(i);
                adapter.setSelectPosition(i);
                lv_hw_goods.smoothScrollToPosition(i);
                break;
            }
        }
        // Reached only when no row matched, so an unknown barcode plays sound 2 and shows a toast.
        if (matchedGoods == null) {
            speak(2);
            CustomToast.showToast(mContext, "当前货位不包含该货品");
            return;
        }
    }

    /**
     * 根据条形码查商品所在的货位
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodsPosition() {
        // The field is cleared before sending, because mBarcode1 already holds its text.
        et_barcode1.setText("");
        // A local progress dialog is captured by the callbacks, which leaves the shared dialog
        // field untouched.
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.postion.stock");
        // Type 1 sends the source code, and every other type sends hwBarcode.
        if (type == 1) {
            basicMap.put("BarCode", mBarcode1);
        } else if (type == 2) {
            basicMap.put("BarCode", hwBarcode);
        } else {
            basicMap.put("BarCode", hwBarcode);
        }
        // The warehouse id defaults to 0 when the preference is unset, and it is sent as text.
        basicMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.json(jsonObject.toString());
                Util.hideInput(mContext, et_barcode1);
                // The dialog is cancelled only while the activity is alive, so no window call is
                // made after it is destroyed.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = jsonObject.optInt("error_code");
                if (error_code == -2) {
                    //执行重新登录
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {
                    // A type-1 success sets the header and transferCartCode before the goods are
                    // parsed. So the source changes even if the returned list turns out to be
                    // empty.
                    if (type == 1) {
                        tv_list.setText("当前货位：" + mBarcode1);
                        tv_list.setVisibility(View.VISIBLE);
                        transferCartCode = mBarcode1;
                        clearPosition();
                        String goodList = jsonObject.optString("goodlist");
                        // An empty goodlist returns with the previous rows still shown and no
                        // sound played.
                        if (TextUtils.isEmpty(goodList)) {
                            return;
                        } else {
                            // fastjson maps each goodlist element to HwGoods. The goods panel and
                            // save button appear only when at least one row was parsed.
                            mGoodsList = JSONArray.parseArray(goodList, HwGoods.class);
                            if (mGoodsList != null && mGoodsList.size() > 0) {
                                speak(sound_type);
                                ll_goods_position_panel.setVisibility(View.GONE);
                                ll_goods_barcode_panel.setVisibility(View.VISIBLE);
                                btn_save.setVisibility(View.VISIBLE);

                                et_barcode2.setText("");
                                et_barcode2.requestFocus();
                                adapter.setList(mGoodsList);
                            }
                        }
                    } else if (type == 2) {
                        speak(0);
                    } else {
                        // Other types read the dialog field into hwBarcode and go straight to
                        // getReleaseHP.
                        hwBarcode = et_barcode.getText().toString();
                        getReleaseHP();
                    }
                } else {
                    // For lookups other than the source scan, the dialog field and hwBarcode are
                    // cleared so a rejected target is not reused.
                    if (type != 1) {
                        et_barcode.setText("");
                        hwBarcode = "";
                    }
                    speak(2);
                    String error_info = jsonObject.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    clearPosition();
                }
            }

            // This overload handles a failed response whose body is plain text. The next overload
            // handles one whose body is JSON, and both cancel the dialog, refocus the source field
            // and play sound 2.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clearPosition();
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                clearPosition();
                speak(2);
            }
        });
    }

    /**
     * 根据传入货位获取商品列表
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getInGoodsPosition() {
        // Stored in the shared field, which a later call to this method or to ReleaseHW replaces.
        dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.position.list");
        basicMap.put("PostionName", hwBarcode);
        basicMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.json(jsonObject.toString());
                // et_barcode exists only once showMyDialog has run, which fast mode with a fixed
                // target can skip.
                if (et_barcode != null) {
                    Util.hideInput(mContext, et_barcode);
                }
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = jsonObject.optInt("error_code");
                if (error_code == -2) {
                    //执行重新登录
                    LoginOutUtil.logout(mContext, mHandler, 101, dialog);
                } else if (error_code == 0) {
                    // The parsed Goods rows are only counted. One or more rows lets the swap go
                    // on, while an empty or missing goods_list ends silently with no sound or
                    // toast.
                    String goodList = jsonObject.optString("goods_list");
                    if (TextUtils.isEmpty(goodList)) {
                        return;
                    } else {
                        List<Goods> goods_list = JSONArray.parseArray(goodList, Goods.class);
                        if (goods_list != null && goods_list.size() > 0) {
                            // Outside fast mode, the target is read again from the dialog field,
                            // so the value confirmed or scanned there is the one sent.
                            if (!fast_down_shelf) {
                                hwBarcode = et_barcode.getText().toString();
                            }
                            getReleaseHP();
                        }
                    }
                } else {
                    speak(2);
                    String error_info = jsonObject.optString("error_info");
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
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
     * 获取选择调换的货品
     */
    private void getReleaseHP() {
        // The marks are read from adapter.getList(), where the tap and scan toggles are stored on
        // the row objects.
        List<ReleaseGoods> releaseGoodsList = new ArrayList<ReleaseGoods>();
        // Cleared on every call, so a successful release removes only the rows marked this time.
        releaseGoods.clear();
        // With an empty list nothing happens, not even the toast.
        if (adapter.getList().size() > 0) {
            boolean has = false;
            for (int index = 0; index < adapter.getList().size(); index++) {
                HwGoods goods = adapter.getList().get(index);
                if (goods.getSelectFlag() == 1) {
                    has = true;
                    releaseGoods.add(goods);
                    // Each marked row becomes one record, with target hwBarcode as positions_name
                    // and source transferCartCode as temp_position. This local variable hides the
                    // releaseGoods field only inside the loop.
                    ReleaseGoods releaseGoods = new ReleaseGoods(goods.getGoodsname(), hwBarcode, transferCartCode, goods.getGoods_id(), goods.getSpec_id());
                    releaseGoodsList.add(releaseGoods);
                }
            }
            // If no row is marked, the user gets a toast and no request is sent.
            if (!has) {
                CustomToast.showToast(mContext, "请先选择要调换的货品");
            } else {
                ReleaseHW(releaseGoodsList);
            }
        }
    }

    /**
     * 执行货位调换
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void ReleaseHW(List<ReleaseGoods> releaseGoodsList) {
        dialog = DialogUtil.showProgressDialog(mContext, "释放中...", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.release.binding");
        // OperationType is always 2 for requests from this screen.
        basicMap.put("OperationType", "2");
        basicMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        // fastjson turns the records into a JSON array, which is wrapped as content. Example with
        // two marked rows: {"goodlist":[{...},{...}]}.
        String ReleaseData = JSONArray.toJSONString(releaseGoodsList);
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"goodlist\":");
        sb.append(ReleaseData);
        sb.append("}");
        Logger.d(sb.toString());
        basicMap.put("content", sb.toString());
        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.json(jsonObject.toString());
                if (et_barcode != null) {
                    Util.hideInput(mContext, et_barcode);
                }
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = jsonObject.optInt("error_code");
                if (error_code == -2) {
                    //执行重新登录
                    LoginOutUtil.logout(mContext, mHandler, 102, dialog);
                } else if (error_code == 0) {
                    // removeAll compares with equals, and the entries in releaseGoods are the same
                    // row objects taken from the adapter list.
                    mGoodsList.removeAll(releaseGoods);
                    // If the list is now empty, the screen returns to the source scan. Otherwise
                    // the remaining rows are shown.
                    if (mGoodsList.size() < 1) {
                        reset();
                    } else {
                        adapter.setList(mGoodsList);
                    }
                    // The target dialog closes only after a success, so a failed swap leaves it
                    // open for another try.
                    if (thisDialog != null) {
                        thisDialog.cancel();
                    }
                    CustomToast.showToast(mContext, "调换货位成功");
                } else {
                    speak(2);
                    String error_info = jsonObject.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request leaves mGoodsList, releaseGoods and the marks unchanged, so the
                // same selection can be sent again.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getGoodspic() {
        // A row that already carries a picurl is shown at once in mode 2, with no request.
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.picture.query");
        basicMap.put("picname", picname);

        // The demo_acct01 login name sends picflag 2, and every other login name sends 1.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_acct01")) {
            basicMap.put("picflag", "2");
        } else {
            basicMap.put("picflag", "1");
        }

        RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.json(jsonObject.toString());
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = jsonObject.optInt("error_code");
                if (error_code == -2) {
                    //执行重新登录
                    LoginOutUtil.logout(mContext, mHandler, 99, dialog);
                } else if (error_code == 0) {
                    // On success, the server returns the picture address in error_info. It is
                    // shown in mode 1 under the row's goods name.
                    String picurl = jsonObject.optString("error_info");
                    speak(0);
                    showPicDialog(picurl, goods_name, 1);
                } else {
                    speak(2);
                    String error_info = jsonObject.optString("error_info");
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
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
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
     * 清除货位
     */
    private void clearPosition() {
        // Only the source field is emptied and refocused. The goods list and panels keep their
        // state.
        et_barcode1.setText("");
        et_barcode1.requestFocus();
    }

    /**
     * 重置页面
     */
    private void reset() {
        // Returns the screen to the source scan step. mLastBarCode and transferCartCode are kept,
        // so the next scan's sound is still compared with the previous code.
        ll_goods_barcode_panel.setVisibility(View.GONE);
        ll_goods_position_panel.setVisibility(View.VISIBLE);
        mBarcode1 = "";
        mBarcode2 = "";
        hwBarcode = "";
        tv_list.setVisibility(View.GONE);
        btn_save.setVisibility(View.GONE);
        et_barcode1.setText("");
        et_barcode1.requestFocus();
        // The list is cleared in place and passed to the adapter again, so the list view shows no
        // rows.
        mGoodsList.clear();
        adapter.setList(mGoodsList);
        type = 0;
        // et_barcode is null until the dialog has been built once.
        if (et_barcode != null) {
            et_barcode.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Codes 1001 and 1002 fill the source or goods field from a returned barcode
                // without starting a lookup. 1001 also opens the goods panel.
                case 1001:
                    mBarcode1 = data.getStringExtra("barcode");
                    et_barcode1.setText(mBarcode1);
                    et_barcode1.setSelection(et_barcode1.length());

                    ll_goods_position_panel.setVisibility(View.GONE);
                    ll_goods_barcode_panel.setVisibility(View.VISIBLE);
                    et_barcode2.requestFocus();
                    break;
                case 1002:
                    mBarcode2 = data.getStringExtra("barcode");
                    et_barcode2.setText(mBarcode2);
                    et_barcode2.setSelection(et_barcode2.length());
                    break;
                // Code 13 is the settings screen opened from the title bar. The mode and fixed
                // target are read again so the save button follows the new settings.
                case 13:
                    fast_down_shelf = PreferenceUtils.getPrefBoolean(mContext, "fast_down_shelf", false);
                    fixed_hw = PreferenceUtils.getPrefString(mContext, "fast_down_fixed_hw", "");
                    if (fast_down_shelf) {
                        btn_save.setText("快捷下架");
                    } else {
                        btn_save.setText("选择调入货位");
                    }
                    break;
            }
        }
    }

    /**
     * 初始化title
     */
    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("货位调换");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        // The settings entry becomes visible only when Precise_open is on. Its text and listener
        // are set either way.
        if (PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false)) {
            top_btn_right.setVisibility(View.VISIBLE);
        }
        top_btn_right.setText("配置");
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HWAllotSettingActivity.class);
                startActivityForResult(intent, 13);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //取消
            case R.id.tv_cancle:
                // thisDialog is already built whenever this button can be clicked, because only
                // showMyDialog wires this listener.
                thisDialog.cancel();
                break;
            //确定获取输入值
            case R.id.tv_sure:
                hwBarcode = et_barcode.getText().toString();
                // A missing source location stops the confirm with a toast and sound 2 before the
                // target is looked at.
                if (TextUtils.isEmpty(transferCartCode)) {
                    CustomToast.showToast(mContext, "推车货位不能为空");
                    speak(2);
                    return;
                }

                // With a source known, a non-empty target sets type 3 and checks that target
                // through getInGoodsPosition. An empty target gets a toast and sound 2.
                if (!TextUtils.isEmpty(transferCartCode) && !TextUtils.isEmpty(hwBarcode)) {
                    type = 3;
                    getInGoodsPosition();
                } else if (TextUtils.isEmpty(hwBarcode)) {
                    CustomToast.showToast(mContext, "调入货位不能为空");
                    speak(2);
                    return;
                } else if (mGoodsList.size() == 0) {
                    CustomToast.showToast(mContext, "当前货位不存在货品");
                    speak(2);
                    return;
                }
                break;
        }
    }

    /**
     * One element of the goodlist payload for wdgj.pda.release.binding. getReleaseHP fills
     * positions_name with the target and temp_position with the source.
     */
    private class ReleaseGoods {
        private String goodsname;
        private String positions_name;
        private String temp_position;
        private String goods_id;
        private String spec_id;

        public ReleaseGoods(String goodsname, String positions_name, String temp_position, String goods_id, String spec_id) {
            this.goodsname = goodsname;
            this.positions_name = positions_name;
            this.temp_position = temp_position;
            this.goods_id = goods_id;
            this.spec_id = spec_id;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getPositions_name() {
            return positions_name;
        }

        public void setPositions_name(String positions_name) {
            this.positions_name = positions_name;
        }

        public String getTemp_position() {
            return temp_position;
        }

        public void setTemp_position(String temp_position) {
            this.temp_position = temp_position;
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
    }

    /**
     * 显示对话框
     */
    private void showMyDialog() {
        // The dialog is built once and kept in thisDialog. Later calls show the same view and the
        // same et_barcode, whose text is cleared only by reset.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //获取布局
            LayoutInflater factory = getLayoutInflater();
            View view = factory.inflate(R.layout.dialog_bind_van, null);
            et_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            TextView sure = (TextView) view.findViewById(R.id.tv_sure);
            TextView cancle = (TextView) view.findViewById(R.id.tv_cancle);
            TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
            cancle.setOnClickListener(this);
            sure.setOnClickListener(this);
            tv_wave_code.setText("选择调入货位");
            et_barcode.setHint("扫描调入货位条码");
            sure.setText("确认");
            // A scan in the dialog skips the confirm button's empty checks and goes straight to
            // the target lookup with type 3.
            et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
                @Override
                public boolean onScan() {
                    hwBarcode = et_barcode.getText().toString();
                    type = 3;
                    getInGoodsPosition();
                    return false;
                }
            });
            builder.setView(view);
            thisDialog = builder.create();
        }
        // Shown on every save press that does not use the fixed fast-mode target.
        thisDialog.show();
    }
}

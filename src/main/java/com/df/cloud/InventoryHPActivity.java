/*
 * Runs a scan-and-count stocktaking screen in which each scanned or typed code is normalized by
 * verify(), looked up on the server by getGoodsInfo(), and then either merged into an existing row
 * of mGoodslist or inserted as a new row at the top. When a lookup returns several goods,
 * showDialogs() lets the user pick one, and goods with several batches go through
 * showBatchSelectDialog(); both then apply the same merge-or-insert rules. The list, its adapter
 * and the fields mPDGoods, mSearchGoods, mLastBarCode, sound_type and batchFlag are shared state:
 * one step writes them and a later callback reads them, so each new lookup overwrites what the
 * previous one left. goodsConfirm() turns the rows into a JSON content string and posts it, and
 * reset() empties everything after a successful submit. On an expired token, LoginOutUtil.logout
 * receives mHandler with code 100, 200 or 300, which mHandler maps back to the lookup, the submit
 * or the picture query.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsDirectInventoryAdapter;
import com.df.cloud.adapter.SelectGoodsAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PDGoodsInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen for counting goods directly. The rows being counted live in mGoodslist until
 * goodsConfirm() posts them.
 */
public class InventoryHPActivity extends BaseActivity {

    private Button btn_ok;
    private ImageView iv_camera;
    private XListView lv_goods;
    private ScanEditText et_barcode;
    private ListView lv_selectgoods;
    private ProgressDialog mPD_dialog;
    private Dialog thisDialog;
    private Context mContext;
    /**
     * Code now being handled. It is set from the text field, the scan listener, the camera button
     * or a scanner result, then rewritten by the filtering in verify() before getGoodsInfo() sends
     * it as BarCode.
     */
    private String mBarCode = "";
    /**
     * Previous accepted code, compared with the new one to choose sound_type. It is cleared on any
     * lookup error or failure and in reset(), so the next scan is treated as a first scan and gets
     * sound 0.
     */
    private String mLastBarCode = "";
    private GoodsDirectInventoryAdapter mGoodsPDAdapter;
    private SelectGoodsAdapter mSelGoodsPDAdapter;
    /**
     * Rows of the count, newest at index 0. The adapter holds this same list object, so adapter
     * positions equal list indexes. Several rows may share goods and spec when they differ in unit
     * or batch.
     */
    private List<PDGoodsInfo> mGoodslist = new ArrayList<>();
    /**
     * Result of the last lookup, replaced on each response. It feeds the picker in showDialogs()
     * when more than one goods matched.
     */
    private List<PDGoodsInfo> mSearchGoods = new ArrayList<>();
    /**
     * Goods picked by the last lookup or by the picker. The batch dialog listener reads it only
     * when an item is clicked, so it must already be set before showBatchSelectDialog() is called.
     */
    private PDGoodsInfo mPDGoods;
    /**
     * Set in onResume from goods_search_type. When true, verify() skips barcodeIntercept, and an
     * empty code is only dropped by the final emptiness check.
     */
    private boolean serialFlag = false;//序列号商品标识
    /**
     * Sound used when a new row is inserted: 0 for a first scan or a repeat of the previous code,
     * 1 for a different code. Merges into existing rows always call speak(0), and errors call
     * speak(2).
     */
    private int sound_type;
    /**
     * picname, picurl and goods_name are filled by the picture click before getGoodspic() runs.
     * Keeping them in fields lets the retry through mHandler code 300 reuse them.
     */
    private String picname;
    private String picurl;
    private String goods_name;
    /**
     * Created once on first use; later calls only swap in a new batch list. Its listener is also
     * created once, which is why it reads batchFlag and mPDGoods from fields instead of the
     * parameters of the first call.
     */
    private BatchSelectDialog batchSelectDialog;//批次选择框
    /**
     * Flag of the goods waiting for a batch choice: "1" when no row of that goods and spec exists
     * yet. The batch listener copies it into isfirstgoods.
     */
    private String batchFlag = "1";
    private List<PDGoodsInfo> batchGoodsList = new ArrayList<>();//与条码相同商品列表

    // 重新登录后重试对应的请求
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each code matches the one passed to LoginOutUtil.logout by a request, so the same
            // request is sent again with the current field values.
            switch (msg.what) {
                case 100:
                    getGoodsInfo();
                    break;
                case 200:
                    goodsConfirm();
                    break;
                case 300:
                    getGoodspic();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_operation);
        mContext = this;
        // Starting with an empty last code makes the first scan use sound 0.
        mLastBarCode = "";
        initView();
        initTitle();
        Util.setModuleUseNum("直接盘点");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once, so a change made in the configuration screen
        // opened from the title bar takes effect when the user returns.
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_search_type", true)) {
            et_barcode.setHint("扫描货品条码");
            serialFlag = false;
        } else {
            et_barcode.setHint("扫描货品编号");
            serialFlag = true;
        }
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        lv_goods = (XListView) findViewById(R.id.lv_goods);
        // Paging and pull-to-refresh are turned off because the whole count is held in one local
        // list. Elsewhere the code treats list position 0 as a header row, hence the +1 and -1
        // offsets between list positions and list indexes.
        lv_goods.setPullLoadEnable(false);
        lv_goods.setPullRefreshEnable(false);
        // The adapter is built on the same list object that the handlers below change in place.
        mGoodsPDAdapter = new GoodsDirectInventoryAdapter(mContext, mGoodslist);
        lv_goods.setAdapter(mGoodsPDAdapter);
        // Hidden until the first row is added, so an empty count cannot be submitted from this
        // button.
        btn_ok.setVisibility(View.GONE);
        btn_ok.setText("提交盘点");

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera icon submits whatever is typed in the field, the same as a scan.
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
                // Position 0 is the header row and an empty list has nothing to edit, so both are
                // ignored; any other position maps to list index position - 1.
                if (mGoodsPDAdapter.getList().size() < 1 || position < 1) {
                    return;
                }
                showCountDialog(position - 1);
            }
        });
        //点击图片
        mGoodsPDAdapter.setItemPicClick(new GoodsDirectInventoryAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
                picname = mGoodsPDAdapter.getList().get(position).getPicname();
                goods_name = mGoodsPDAdapter.getList().get(position).getGoods_name();
                picurl = mGoodsPDAdapter.getList().get(position).getPicurl();
                getGoodspic();
            }
        });
        //批次点击
        mGoodsPDAdapter.setItemBatchClick(new GoodsDirectInventoryAdapter.ItemBatchClick() {
            @Override
            public void setItemBatchClick(int position) {
                PDGoodsInfo goods = mGoodsPDAdapter.getList().get(position);
                if (goods.getBatchList() == null || goods.getBatchList().size() <= 1)
                    return;
                // Tapping a locked row locks every row with the same barcode and then unlocks this
                // one, so it becomes the single unlocked row. Tapping an unlocked row just locks
                // it, which can leave none unlocked; the next scan of that goods then opens the
                // batch dialog.
                if (goods.isBatchLocked()) {
                    for (PDGoodsInfo item : mGoodsPDAdapter.getList()) {
                        if (item.getBarcode().equals(goods.getBarcode()))
                            item.setBatchLocked(true);

                    }
                    goods.setBatchLocked(false);
                } else {
                    goods.setBatchLocked(true);

                }
                mGoodsPDAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Working value shared by the plus and minus handlers of the open count dialog. It is reset to
     * the row's count each time a dialog opens.
     */
    int count_num;

    /**
     * 盘点数量弹出框
     */
    private void showCountDialog(final int position) {
        // position is already a list index; the click handler removed the header offset.
        final PDGoodsInfo goodsInfo = mGoodslist.get(position);
        if (goodsInfo == null)
            return;
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        // 允许弹出输入法
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        Button btn_confirm = (Button) window.findViewById(R.id.btn_ok);
        final TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        final TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        // Count before editing, kept so the confirm handler can work out the change to apply to
        // the conversion count.
        final float goodscount = goodsInfo.getPd_count();
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);
        et_count.setText(Util.removeZero(String.valueOf(goodscount)));
        // The cast truncates: a stored count of 2.5 starts count_num at 2, while the field still
        // shows the exact value.
        count_num = (int) goodscount;
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text, when numeric, replaces count_num before adding, so "3.7"
                // followed by plus shows 4. Non-numeric text leaves the previous count_num in use.
                String typed = et_count.getText().toString().trim();
                if (Util.isNumeric(typed)) {
                    count_num = (int) Double.parseDouble(typed);
                }
                count_num = count_num + 1;
                et_count.setText(count_num + "");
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
                // Minus stops at zero: with "0" in the field nothing changes, so the buttons never
                // produce a negative count.
                if (count_num <= 0)
                    return;
                count_num = count_num - 1;
                et_count.setText(count_num + "");
                et_count.setSelection(et_count.length());
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String result = et_count.getText().toString().trim();
                // Empty or non-numeric input keeps the dialog open with a prompt, and nothing is
                // changed.
                if (TextUtils.isEmpty(result) || !Util.isNumeric(result)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                float count = Float.parseFloat(result);
                //修改第一个转换单位货品的数量
                for (int i = 0; i < mGoodslist.size(); i++) {
                    if (mGoodslist.get(i).getGoods_id().equals(goodsInfo.getGoods_id())
                            && mGoodslist.get(i).getSpec_id().equals(goodsInfo.getSpec_id())
                            && mGoodslist.get(i).getIsfirstgoods().equals("1")) {
                        mGoodslist.get(i).setPd_conversioncount(mGoodslist.get(i).getPd_conversioncount() + (count - goodscount) * goodsInfo.getNum());
                        break;
                    }
                }
                // The count is stored after the conversion update because that update needs the
                // old count through goodscount.
                goodsInfo.setPd_count(count);

                // After editing a batch row, it becomes the one unlocked row of its barcode, so
                // the next scans of that goods add to it.
                if (!TextUtils.isEmpty(goodsInfo.getBatchNo())) {
                    for (PDGoodsInfo item : mGoodslist) {
                        if (item.getBarcode().equals(goodsInfo.getBarcode()))
                            item.setBatchLocked(true);

                    }
                    goodsInfo.setBatchLocked(false);
                }


                // The edited row is marked as the selected position in the adapter.
                mGoodsPDAdapter.setSelectPosition(position);
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        Button btn_cancle = (Button) window.findViewById(R.id.btn_cancel);
        btn_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });

    }

    /**
     * 盘点确认弹出框
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("您确定要提交盘点？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                goodsConfirm();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {//添加取消
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 条码校验
     */
    private void verify() {
        //隐藏输入法
        Util.hideInput(mContext, et_barcode);
        //清除输入框
        et_barcode.setText("");
        //条码过滤处理
        mBarCode = Util.getFiltrationBarcode(mBarCode);
        //判断是否为序列号查询
        if (!serialFlag) {
            //商家条码截取
            mBarCode = Util.barcodeIntercept(mBarCode);
            // In barcode mode, a code that becomes empty after cutting plays the error sound and
            // stops before any request.
            if (TextUtils.isEmpty(mBarCode)) {
                //清空输入框
                et_barcode.setText("");
                speak(2);
                return;
            }
        }
        // Example: the first scan "A" gives 0, a second "A" gives 0, then "B" gives 1. The
        // empty-string check covers the first scan and scans after a reset or an error.
        if (TextUtils.isEmpty(mLastBarCode)) {
            mLastBarCode = mBarCode;
            sound_type = 0;
        } else {
            if (mLastBarCode.equals(mBarCode)) {
                sound_type = 0;
            } else {
                sound_type = 1;
            }
        }
        // An empty code in serial mode ends here without a request or a sound.
        if (!TextUtils.isEmpty(mBarCode)) {
            mLastBarCode = mBarCode;
            getGoodsInfo();
        }

    }

    /**
     * 仓库间商品信息查询
     */
    @TargetApi(17)
    private void getGoodsInfo() {
        // 是否开启辅助单位条码功能
        final boolean usefzbarcodeunit = PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false);
        // 弹出加载框
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        // 基本网络参数
        HashMap<String, String> parames = HttpUtil.getBasicMap(mContext);
        // 请求接口名称
        parames.put("method", "wdgj.pda.positiongoods.list");
        // 传参 仓库ID
        parames.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
        //扫描参数
        parames.put("BarCode", mBarCode);
        //开启辅助单位条码功能
        if (usefzbarcodeunit) {
            // SearchType follows the auxiliary-unit setting, the same flag goodsConfirm() reads to
            // decide what to submit.
            parames.put("SearchType", "1");
        } else {
            parames.put("SearchType", "0");
        }
        // ID tells the server whether BarCode is a merchant barcode or a goods number. It follows
        // the same preference that onResume uses to set serialFlag.
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_search_type", true)) {
            // ID 条码类型 0商家条码 1货品编号
            parames.put("ID", "0");
        } else {
            // ID 条码类型 0商家条码 1货品编号
            parames.put("ID", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(parames);
        // The server address comes from preferences, and the callbacks below handle both JSON and
        // plain-string failures.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            // 请求成功
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                clear();//清空输入框
                // isDestroyed() needs API 17, hence the annotation. It stops a dialog from being
                // cancelled after the activity is gone.
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// token过期
                    // Code 100 makes mHandler call getGoodsInfo() again after login, using the
                    // mBarCode still held in the field.
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (error_code == 0) {// 请求成功

                    String goods_list = response.optString("goods_list");
                    if (!TextUtils.isEmpty(goods_list)) {
                        mSearchGoods = JSONArray.parseArray(goods_list, PDGoodsInfo.class);
                        if (null != mSearchGoods && mSearchGoods.size() > 0) {

                            // With several matches the picker takes over and finishes the add or
                            // merge itself, so this callback stops here.
                            if (mSearchGoods.size() > 1) {
                                showDialogs();
                                return;
                            }
                            mPDGoods = mSearchGoods.get(0);
                        } else {
                            mPDGoods = null;
                        }
                        if (null != mPDGoods) {
                            // "1" means no row with the same goods and spec exists yet. It is
                            // stored as isfirstgoods on an inserted row, so the first row of a
                            // goods and spec carries "1" and later rows of other units or batches
                            // carry "0".
                            String flag = "1";
                            //判断列表中是否已有相同货品
                            for (int i = 0; i < mGoodslist.size(); i++) {
                                if (mGoodslist.get(i).getGoods_id().equals(mPDGoods.getGoods_id())) {
                                    if (mGoodslist.get(i).getSpec_id().equals(mPDGoods.getSpec_id())) {
                                        flag = "0";
                                        break;
                                    }
                                }
                            }
                            if (flag.equals("1")) {
                                // For new goods with batches, a single batch is taken without
                                // asking. With several batches the dialog opens and returns, and
                                // the row is added later by the dialog listener.
                                if (mPDGoods.getbBatch() == 1) {
                                    if (null != mPDGoods.getBatchList()) {
                                        if (mPDGoods.getBatchList().size() == 1) {
                                            //只有一个默认批次 不显示批次弹出框

                                        } else {
                                            showBatchSelectDialog(mPDGoods.getBatchList(), flag);
                                            return;
                                        }
                                        // The chosen batch also sets the row's stock, which is
                                        // sent as stockcount on submit.
                                        mPDGoods.setBatchNo(mPDGoods.getBatchList().get(0).getBatchNo());
                                        mPDGoods.setStock(Float.parseFloat(mPDGoods.getBatchList().get(0).getBatchStock()));
                                        mPDGoods.setBatchLocked(false);
                                    }

                                }
                                speak(sound_type);
                                // A new row starts at count 1 with conversion count equal to its
                                // num, for example 12 for a packaging unit with num 12.
                                mPDGoods.setPd_count(1);
                                mPDGoods.setIsfirstgoods(flag);
                                mPDGoods.setPd_conversioncount(mPDGoods.getNum());
                                mGoodslist.add(0, mPDGoods);
                                mGoodsPDAdapter.setList(mGoodslist);
                                // Scrolling to 0 shows the new row, since rows are inserted at the
                                // top.
                                lv_goods.smoothScrollToPosition(0);
                                btn_ok.setVisibility(View.VISIBLE);
                            } else {
                                // Goods and spec already in the list: batch goods are handled
                                // first and return before the unit and conversion logic below.
                                if (mPDGoods.getbBatch() == 1) {
                                    if (null != mPDGoods.getBatchList()) {
                                        // With one batch, the first row of the same goods and spec
                                        // gets +1 whatever its unit. The return skips the
                                        // conversion-count step below, so pd_conversioncount is
                                        // not changed on this path.
                                        if (mPDGoods.getBatchList().size() == 1) {
                                            //只有一个默认批次 直接累加


                                            for (int i = 0; i < mGoodslist.size(); i++) {
                                                if (mGoodslist.get(i).getGoods_id().equals(mPDGoods.getGoods_id())) {
                                                    if (mGoodslist.get(i).getSpec_id().equals(mPDGoods.getSpec_id())) {
                                                        speak(0);
                                                        float pd_count = mGoodslist.get(i).getPd_count() + 1;
                                                        mGoodslist.get(i).setPd_count(pd_count);
                                                        mGoodsPDAdapter.setSelectPosition(i);
                                                        // i + 1 accounts for the header row at list position
                                                        // 0.
                                                        lv_goods.smoothScrollToPosition(i + 1);
                                                        break;
                                                    }
                                                }
                                            }
                                            return;
                                        } else {
                                            //两个及以上 则累加到未锁定的批次，否则弹出批次选择
                                            for (int i = 0; i < mGoodslist.size(); i++) {
                                                if (mGoodslist.get(i).getGoods_id().equals(mPDGoods.getGoods_id())) {
                                                    if (mGoodslist.get(i).getSpec_id().equals(mPDGoods.getSpec_id())) {
                                                        if (!mGoodslist.get(i).isBatchLocked()) {
                                                            speak(0);
                                                            float pd_count = mGoodslist.get(i).getPd_count() + 1;
                                                            mGoodslist.get(i).setPd_count(pd_count);
                                                            mGoodsPDAdapter.setSelectPosition(i);
                                                            lv_goods.smoothScrollToPosition(i + 1);
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                            showBatchSelectDialog(mPDGoods.getBatchList(), flag);
                                            return;
                                        }
                                    }

                                }
                                //累加第一个转换单位货品的换算数量
                                for (int i = 0; i < mGoodslist.size(); i++) {
                                    if (mGoodslist.get(i).getGoods_id().equals(mPDGoods.getGoods_id())) {
                                        if (mGoodslist.get(i).getSpec_id().equals(mPDGoods.getSpec_id())
                                                && mGoodslist.get(i).getIsfirstgoods().equals("1")) {
                                            mGoodslist.get(i).setPd_conversioncount(mGoodslist.get(i).getPd_conversioncount() + mPDGoods.getNum());
                                            break;
                                        }
                                    }
                                }
                                // -1 until a row with the same goods, spec and unit is found.
                                int listindex = -1;
                                //直接累加--区分辅助单位
                                for (int i = 0; i < mGoodslist.size(); i++) {
                                    if (mGoodslist.get(i).getFzbarcode() == null) {
                                        mGoodslist.get(i).setFzbarcode("");
                                    } else {
                                        mGoodslist.get(i).setFzbarcode(mGoodslist.get(i).getFzbarcode() + ",");
                                    }

                                    // A scan in the same unit as an existing row just adds 1 to
                                    // that row's count.
                                    if (mGoodslist.get(i).getGoods_id().equals(mPDGoods.getGoods_id())) {
                                        if (mGoodslist.get(i).getSpec_id().equals(mPDGoods.getSpec_id())) {
                                            if (mGoodslist.get(i).getUnit().equals(mPDGoods.getUnit())) {
                                                speak(0);
                                                float pd_count = mGoodslist.get(i).getPd_count() + 1;
                                                mGoodslist.get(i).setPd_count(pd_count);
                                                mGoodsPDAdapter.setSelectPosition(i);
                                                lv_goods.smoothScrollToPosition(i + 1);
                                                listindex = i;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Same goods and spec but a new unit gives a new top row with flag
                                // "0". Its scan has already been added to the "1" row's conversion
                                // count above.
                                if (listindex < 0) {
                                    //不存在相同商品 ＋ 相同规格（跟第一个转换单位相同的转换单位相同）
                                    speak(sound_type);
                                    mPDGoods.setPd_count(1);
                                    mPDGoods.setIsfirstgoods(flag);
                                    mPDGoods.setPd_conversioncount(mPDGoods.getNum());
                                    mGoodslist.add(0, mPDGoods);
                                    mGoodsPDAdapter.setList(mGoodslist);
                                    lv_goods.smoothScrollToPosition(0);
                                    btn_ok.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    // Runs after every success path that reaches here, so the field is empty and
                    // focused for the next scan.
                    clear();
                } else {
                    // Server error: error sound, the server's message, and an empty last code so
                    // the next scan counts as a first scan.
                    speak(2);
                    clear();
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    mLastBarCode = "";
                }
            }

            // 请求失败
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                // Transport or parse failure: the dialog is closed, the error sound plays, and the
                // last code is cleared, as in the server-error branch.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Same handling for a failure whose body is not JSON.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
                speak(2);
                clear();
                mLastBarCode = "";
            }
        });
    }

    /**
     * 批次选择
     */
    private void showBatchSelectDialog(List<BatchinfoBean> batchinfoBeans, final String flag) {
        // Stored in a field because the listener, created only on the first call, reads batchFlag
        // when an item is clicked.
        batchFlag = flag;
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(batchinfoBeans, this);
            batchSelectDialog.initPope();
            // The add-batch view is hidden, so only batches from the list can be chosen.
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean batchinfoBean) {
                    //在全部货品列表中 相同条码，相同批次，+1
                    boolean same = false;
                    // Walks every row with the same barcode as mPDGoods. Each row with the chosen
                    // batch number gets +1 and is unlocked, and the continue skips the lock below
                    // for it. Every other row of that barcode is locked, so the chosen batch takes
                    // the next scans.
                    for (PDGoodsInfo item : mGoodslist) {
                        if (!TextUtils.isEmpty(item.getBarcode())) {
                            if (item.getBarcode().equals(mPDGoods.getBarcode())) {

                                if (!TextUtils.isEmpty(item.getBatchNo())) {
                                    if (item.getBatchNo().equals(batchinfoBean.getBatchNo())) {
                                        same = true;
                                        item.setBatchLocked(false);
                                        speak(0);
                                        float pd_count = item.getPd_count() + 1;
                                        item.setPd_count(pd_count);
                                        mGoodsPDAdapter.setSelectPosition(mGoodslist.indexOf(item));
                                        lv_goods.smoothScrollToPosition(mGoodslist.indexOf(item) + 1);
                                        continue;
                                    }
                                }
                                //相同条码 不同批次 锁定其他批次
                                item.setBatchLocked(true);

                            }
                        }

                    }
                    //全部货品列表中无此条码和批次 直接添加到全部货品列表
                    if (!same) {
                        //不存在相同商品 + 相同规格(跟第一推荐单位相同的转换单位相同)
                        speak(sound_type);
                        mPDGoods.setPd_count(1);
                        mPDGoods.setIsfirstgoods(batchFlag);
                        mPDGoods.setBatchNo(batchinfoBean.getBatchNo());
                        mPDGoods.setStock(Float.parseFloat(batchinfoBean.getBatchStock()));
                        mPDGoods.setPd_conversioncount(mPDGoods.getNum());
                        //当前批次不锁定
                        mPDGoods.setBatchLocked(false);
                        mGoodslist.add(0, mPDGoods);
                        mGoodsPDAdapter.setList(mGoodslist);
                        lv_goods.smoothScrollToPosition(0);
                        btn_ok.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Reuse keeps the single listener; only the batches shown change.
            batchSelectDialog.setBatchList(batchinfoBeans);
        }
        batchSelectDialog.show();
    }

    /**
     * When the row already has a picture URL it is shown directly with type 2. Otherwise the
     * picture is requested by picname, and on success the value in error_info is passed to the
     * dialog with type 1.
     */
    @TargetApi(17)
    private void getGoodspic() {
        if (!TextUtils.isEmpty(picurl)) {
            showPicDialog(picurl, goods_name, 2);
            return;
        }
        // 弹出加载框
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        // 基本网络参数
        HashMap<String, String> parames = HttpUtil.getBasicMap(mContext);
        // 请求接口名称
        parames.put("method", "wdgj.pda.picture.query");
        parames.put("picname", picname);
        // picflag depends only on the stored login name: 2 for the single name checked here and 1
        // for any other.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user01")) {
            parames.put("picflag", "2");
        } else {
            parames.put("picflag", "1");
        }
        RequestParams params = HttpUtil.getMapToRequestParams(parames);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            // 请求成功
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
                if (error_code == -2) {// token过期
                    // Code 300 repeats this query after login, using the picname and goods_name
                    // still in the fields.
                    LoginOutUtil.logout(mContext, mHandler, 300, dialog);
                } else if (error_code == 0) {// 请求成功
                    String error_info = response.optString("error_info");
                    speak(0);
                    showPicDialog(error_info, goods_name, 1);
                } else {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            // 请求失败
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
     * 扫描Activity回调接收
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1001 is used. Its barcode is shown in the
        // field and then run through verify(), as a typed code would be.
        if (resultCode == RESULT_OK && requestCode == 1001) {
            mBarCode = data.getStringExtra("barcode");
            et_barcode.setText(mBarCode);
            et_barcode.setSelection(et_barcode.length());
            verify();
        }
    }

    /**
     * The dialog and its adapter are built once, and each call loads the latest mSearchGoods. The
     * item listener is set again on every call, so it always uses the current state.
     */
    public void showDialogs() {
        if (null == thisDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View incomeView = this.getLayoutInflater().inflate(
                    R.layout.dialog_select_goods, null);
            builder.setView(incomeView);
            lv_selectgoods = (ListView) incomeView.findViewById(R.id.lv_goods);
            thisDialog = builder.create();
            mSelGoodsPDAdapter = new SelectGoodsAdapter(mContext, mSearchGoods);
            lv_selectgoods.setAdapter(mSelGoodsPDAdapter);
        }
        mSelGoodsPDAdapter.setList(mSearchGoods);
        thisDialog.show();
        lv_selectgoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelGoodsPDAdapter.getItem(position);
                // The picked goods becomes mPDGoods, because the batch dialog listener reads that
                // field.
                PDGoodsInfo pdGoods = (PDGoodsInfo) parent.getItemAtPosition(position);
                mPDGoods = pdGoods;
                // Same "1"/"0" rule as in getGoodsInfo(): "0" when a row of the same goods and
                // spec exists.
                String flag = "1";
                for (int i = 0; i < mGoodslist.size(); i++) {
                    if (mGoodslist.get(i).getGoods_id().equals(pdGoods.getGoods_id())) {
                        if (mGoodslist.get(i).getSpec_id().equals(pdGoods.getSpec_id())) {
                            flag = "0";
                            break;
                        }
                    }
                }
                // Existing goods and spec: this follows the same steps as the response handler,
                // with each exit cancelling the picker first.
                if (!flag.equals("1")) {
                    if (pdGoods.getbBatch() == 1) {
                        if (null != pdGoods.getBatchList()) {
                            // One batch: +1 on the first matching row, then return without
                            // changing the conversion count.
                            if (pdGoods.getBatchList().size() == 1) {


                                for (int i = 0; i < mGoodslist.size(); i++) {
                                    if (mGoodslist.get(i).getGoods_id().equals(pdGoods.getGoods_id())) {
                                        if (mGoodslist.get(i).getSpec_id().equals(pdGoods.getSpec_id())) {
                                            speak(0);
                                            float pd_count = mGoodslist.get(i).getPd_count() + 1;
                                            mGoodslist.get(i).setPd_count(pd_count);
                                            mGoodsPDAdapter.setSelectPosition(i);
                                            lv_goods.smoothScrollToPosition(i + 1);
                                            break;
                                        }
                                    }
                                }
                                thisDialog.cancel();
                                return;
                            } else {
                                // Several batches: the first unlocked row gets +1. If none is
                                // unlocked, the picker closes and the batch dialog takes over.
                                for (int i = 0; i < mGoodslist.size(); i++) {
                                    if (mGoodslist.get(i).getGoods_id().equals(mPDGoods.getGoods_id())) {
                                        if (mGoodslist.get(i).getSpec_id().equals(mPDGoods.getSpec_id())) {
                                            if (!mGoodslist.get(i).isBatchLocked()) {
                                                speak(0);
                                                float pd_count = mGoodslist.get(i).getPd_count() + 1;
                                                mGoodslist.get(i).setPd_count(pd_count);
                                                mGoodsPDAdapter.setSelectPosition(i);
                                                lv_goods.smoothScrollToPosition(i + 1);
                                                thisDialog.cancel();
                                                return;
                                            }
                                        }
                                    }
                                }
                                thisDialog.cancel();
                                showBatchSelectDialog(pdGoods.getBatchList(), flag);
                                return;
                            }
                        }

                    }
                    //累加第一个转换单位货品的换算数量
                    for (int i = 0; i < mGoodslist.size(); i++) {
                        if (mGoodslist.get(i).getGoods_id().equals(pdGoods.getGoods_id())) {
                            if (mGoodslist.get(i).getSpec_id().equals(pdGoods.getSpec_id())
                                    && mGoodslist.get(i).getIsfirstgoods().equals("1")) {
                                mGoodslist.get(i).setPd_conversioncount(mGoodslist.get(i).getPd_conversioncount() + pdGoods.getNum());
                                break;
                            }
                        }
                    }
                    int listindex = -1;

                    //直接累加
                    for (int i = 0; i < mGoodslist.size(); i++) {
                        if (mGoodslist.get(i).getGoods_id().equals(pdGoods.getGoods_id())) {
                            if (mGoodslist.get(i).getSpec_id().equals(pdGoods.getSpec_id())) {
                                if (mGoodslist.get(i).getUnit().equals(pdGoods.getUnit())) {
                                    speak(0);
                                    float pd_count = mGoodslist.get(i).getPd_count() + 1;
                                    mGoodslist.get(i).setPd_count(pd_count);
                                    mGoodsPDAdapter.setSelectPosition(i);
                                    lv_goods.smoothScrollToPosition(i + 1);
                                    listindex = i;
                                    break;
                                }
                            }
                        }
                    }

                    // No row in this unit: the goods is added at the top with flag "0", count 1
                    // and its own num as conversion count.
                    if (listindex < 0) {
                        //不存在相同商品 ＋ 相同规格（跟第一个转换单位相同的转换单位相同）
                        speak(sound_type);
                        pdGoods.setPd_count(1);
                        pdGoods.setIsfirstgoods(flag);
                        pdGoods.setPd_conversioncount(pdGoods.getNum());
                        mGoodslist.add(0, pdGoods);
                        mGoodsPDAdapter.setList(mGoodslist);
                        lv_goods.smoothScrollToPosition(0);
                        btn_ok.setVisibility(View.VISIBLE);
                    }
                } else {
                    // New goods with batches: a single batch is taken directly, while several
                    // batches close the picker and open the batch dialog.
                    if (pdGoods.getbBatch() == 1) {
                        if (null != pdGoods.getBatchList()) {
                            if (pdGoods.getBatchList().size() == 1) {
                                //只有一个默认批次 不显示批次弹出框

                            } else {
                                thisDialog.cancel();
                                showBatchSelectDialog(pdGoods.getBatchList(), flag);
                                return;
                            }
                            pdGoods.setBatchNo(pdGoods.getBatchList().get(0).getBatchNo());
                            pdGoods.setStock(Float.parseFloat(pdGoods.getBatchList().get(0).getBatchStock()));
                            pdGoods.setBatchLocked(false);
                        }
                    }
                    speak(sound_type);
                    pdGoods.setPd_count(1);
                    pdGoods.setIsfirstgoods(flag);
                    pdGoods.setPd_conversioncount(pdGoods.getNum());
                    mGoodslist.add(0, pdGoods);
                    mGoodsPDAdapter.setList(mGoodslist);
                    lv_goods.smoothScrollToPosition(0);
                    btn_ok.setVisibility(View.VISIBLE);
                }
                // Closes the picker on every path that did not return earlier.
                thisDialog.cancel();
            }
        });
    }

    /**
     * 盘点
     */
    @TargetApi(17)
    private void goodsConfirm() {
        // The progress dialog is not cancellable and is kept in a field, because the token-expiry
        // path hands it to LoginOutUtil.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);
// 基本网络参数
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
// 请求接口名称
        params.put("method", "wdgj.pda.inspection.inventory");
// 获取仓库ID
        int warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
        String loginname = PreferenceUtils.getPrefString(this.mContext, "loginname", "");
        // One entry per submitted row, built fresh from mGoodslist on every call, so a retry after
        // login sends the current list.
        List<InnerInstockGoods> gList = new ArrayList<InnerInstockGoods>();
        // 是否开启辅助单位条码功能
        final boolean usefzbarcodeunit = PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false);
        // With auxiliary units on, only rows marked "1" are sent, each with its conversion total
        // as chkcount. Otherwise every row is sent with its own count. Example: boxes (num 1)
        // counted 2 and a case (num 12) counted 1 give a single entry of 14 in the first mode, and
        // entries 2 and 1 in the second.
        if (usefzbarcodeunit) {
            for (int i = 0; i < mGoodslist.size(); i++) {
                if (mGoodslist.get(i).getIsfirstgoods().equals("1")) {
                    InnerInstockGoods goods = new InnerInstockGoods();
                    goods.setGoodsid(mGoodslist.get(i).getGoods_id());
                    goods.setSpecid(mGoodslist.get(i).getSpec_id());
                    goods.setStockcount(String.valueOf(mGoodslist.get(i).getStock()));
                    goods.setGoodsname(mGoodslist.get(i).getGoods_name());
                    goods.setChkcount(String.valueOf(mGoodslist.get(i).getPd_conversioncount()));
                    goods.setBatchno(mGoodslist.get(i).getBatchNo());
                    gList.add(goods);
                }
            }
        } else {
            for (int i = 0; i < mGoodslist.size(); i++) {
                InnerInstockGoods goods = new InnerInstockGoods();
                goods.setGoodsid(mGoodslist.get(i).getGoods_id());
                goods.setSpecid(mGoodslist.get(i).getSpec_id());
                goods.setStockcount(String.valueOf(mGoodslist.get(i).getStock()));
                goods.setGoodsname(mGoodslist.get(i).getGoods_name());
                goods.setChkcount(String.valueOf(mGoodslist.get(i).getPd_count()));
                goods.setBatchno(mGoodslist.get(i).getBatchNo());
                gList.add(goods);
            }
        }

        // fastjson writes each entry through its public getters, so the keys are batchno, goodsid,
        // specid, stockcount, goodsname and chkcount. The outer object is assembled by hand around
        // that array.
        String infos = JSONArray.toJSONString(gList);
        StringBuilder _Content = new StringBuilder();
        _Content.append("{");
        _Content.append("\"warehouseid\"").append(":").append("\"").append(warehouseid).append("\",");
        // The operator is the stored login name followed by the PDA suffix.
        _Content.append("\"operater\"").append(":").append("\"").append(loginname + "（PDA）").append("\",");
        _Content.append("\"summary\"").append(":").append("\"").append("PDA盘点").append("\",");
        _Content.append("\"infos\":").append(infos);
        _Content.append("}");
        Logger.d(_Content.toString());
        params.put("content", _Content.toString());
        RequestParams param = HttpUtil.getMapToRequestParams(params);

        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), param, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {// token过期
                    // Code 200 reruns goodsConfirm() after login, rebuilding the content from the
                    // current list.
                    LoginOutUtil.logout(mContext, mHandler,
                            200, mPD_dialog);
                } else if (error_code == 0) {// 成功
                    CustomToast.showToast(mContext, "提交盘点成功");
                    // The list is cleared only after the server accepts it. Errors and failures
                    // keep the rows so the user can submit again.
                    reset();
                } else {// 失败
                    clear();

                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // On failure only the dialog is closed and the field cleared; the counted rows
                // stay.
                if (!isDestroyed()) {
                    if (mPD_dialog != null && mPD_dialog.isShowing()) {
                        mPD_dialog.cancel();
                    }
                }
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
                clear();
            }
        });
    }

    /**
     * 重置
     */
    private void reset() {
        mBarCode = "";
        mLastBarCode = "";
        et_barcode.setText("");
        et_barcode.requestFocus();
        mGoodslist.clear();
        // -1 clears the highlighted row before the adapter is refreshed.
        mGoodsPDAdapter.setSelectPosition(-1);//取消选中
        mGoodsPDAdapter.notifyDataSetChanged();
        btn_ok.setVisibility(View.GONE);
    }

    /**
     * 清空输入框
     */
    private void clear() {
        et_barcode.setText("");
        et_barcode.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with a repeat count of 0 is handled once per press. An empty list closes the screen
        // at once, while a non-empty one asks first. Returning true stops the default back
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (mGoodslist.size() == 0) {
                this.finish();
            } else {
                showExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirmation before leaving; finishing drops the rows that have not been submitted.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在盘点中，请确认是否退出");
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        InventoryHPActivity.this.finish();
                    }
                });
        builder.setNegativeButton(R.string.soft_update_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * One line of the submit payload. All values are strings, so counts and stock are sent as
     * their String.valueOf text.
     */
    class InnerInstockGoods {
        private String batchno;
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

        public String getBatchno() {
            return batchno;
        }

        public void setBatchno(String batchno) {
            this.batchno = batchno;
        }
    }

    /**
     * Sets up the title bar. Its left button goes through the same back-key path, and its right
     * button opens the configuration screen, whose settings onResume and each request read again.
     */
    private void initTitle() {

        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("直接盘点");
        top_btn_right.setText("配置");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new key event has a repeat count of 0, so onKeyDown treats this tap like a
                // single back press.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, InventoryhpInstallActivity.class);
                startActivity(intent);
            }
        });
    }
}

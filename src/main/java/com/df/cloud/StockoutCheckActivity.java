package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.adapter.PackageAdapter;
import com.df.cloud.adapter.PackageOperatorAdapter;
import com.df.cloud.adapter.SelectHPGoodsAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.Operater;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class StockoutCheckActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView iv_hide;
    private ImageView iv_show;
    private Activity mContext;
    private ImageView iv_camera;
    private ScanEditText et_barcode;
    private Button btn_confirm;
    private TextView tv_OrderNO;
    private TextView tv_customer_remark;
    private TextView tv_customer_servicer_remark;
    private TextView tv_add_to_remark;
    private TextView tv_processing_time;
    private LinearLayout ll_remark;
    private NewGoodsOutstockAdapter mGoodsOutstockAdapter;
    private List<TradeGoods> mGoodsList = new ArrayList<>();
    private XListView lv_goods;
    private TextView tv_material;
    private LinearLayout ll_material;
    private LinearLayout ll_deliverier;
    private LinearLayout ll_picker;

    /**
     * An empty string means no barcode has been seen yet on this screen.
     */
    private String mLastBarCode = "";
    private View view;

    private TextView tv_deliverier;
    private TextView tv_picker;
    private LinearLayout ll_processing_time;//时间
    private TextView tv_inspection_num;//已验货单量
    private TextView tv_clear_count;//清除数量
    public int inspectionOrderNum;//验货单量
    private LinearLayout ll_weight;//重量
    private EditText editGoodsWeight;


    private PackageOperatorAdapter operaterAdapter;
    private SpinerPopWindow mmaterialPopWindow;
    public int typeoperator;

    public int status_tag = 0;//0为单号查询，1为商品查询
    private boolean allowOrderByGoods;
    /**
     * -1 means no goods row is selected.
     */
    private int mSelectPosition = -1;
    private SelectHPGoodsAdapter mSelGoodsPDAdapter;
    private List<GoodsWarehouse> mSearchGoods = new ArrayList<>();
    private String mBarCode;
    private List<Operater> mDeliveriers = new ArrayList<>();
    private List<Operater> mPickers = new ArrayList<>();
    private List<PreciseInfo> packageTypes = new ArrayList<>();

    private int sound_type;
    private boolean limitManualInput;
    private int limitManualInputCount;
    private String picker_setting_type;
    private String packager_setting_type;

    private String tradeScanBarcode;

    private TradeGoods snGoods;

    private TradeGoods mSelectGoods;

    public void InitView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
        tv_customer_remark = (TextView) findViewById(R.id.tv_customer_remark);
        tv_customer_servicer_remark = (TextView) findViewById(R.id.tv_customer_servicer_mark);
        tv_add_to_remark = (TextView) findViewById(R.id.tv_add_to_mark);
        tv_processing_time = (TextView) findViewById(R.id.tv_processing_time);
        ll_remark = (LinearLayout) findViewById(R.id.ll_remark);
        lv_goods = (XListView) findViewById(R.id.lv_goods);
        ll_deliverier = (LinearLayout) findViewById(R.id.ll_delivery);
        ll_picker = (LinearLayout) findViewById(R.id.ll_picker);
        tv_deliverier = (TextView) findViewById(R.id.tv_deliverier);
        tv_picker = (TextView) findViewById(R.id.tv_picker);
        ll_processing_time = (LinearLayout) findViewById(R.id.ll_processing_time);
        tv_inspection_num = (TextView) findViewById(R.id.tv_inspection_num);
        tv_clear_count = (TextView) findViewById(R.id.tv_clear_count);
        ll_weight = (LinearLayout) findViewById(R.id.ll_weight);
        editGoodsWeight = (EditText) findViewById(R.id.edit_goods_weight);
        ll_material = (LinearLayout) findViewById(R.id.ll_material);
        tv_material = (TextView) findViewById(R.id.tv_material);

        iv_hide = (ImageView) findViewById(R.id.iv_hide);
        iv_show = (ImageView) findViewById(R.id.iv_show);
        iv_show.setOnClickListener(this);
        iv_hide.setOnClickListener(this);

        lv_goods.setPullLoadEnable(false);
        lv_goods.setPullRefreshEnable(false);
        // The adapter receives the current values of limitManualInput and limitManualInputCount.
        // mContext and both limits must therefore be set before InitView runs.
        mGoodsOutstockAdapter = new NewGoodsOutstockAdapter(mContext, mGoodsList, limitManualInput, limitManualInputCount, this);
        mSelGoodsPDAdapter = new SelectHPGoodsAdapter(mContext, mSearchGoods);
        lv_goods.setAdapter(mGoodsOutstockAdapter);
        lv_goods.setOnItemClickListener(this);

        iv_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mBarCode = et_barcode.getText().toString();
                // mLastBarCode is only assigned here while it is empty. Later scans are therefore
                // compared against that first stored code: the same code gives sound_type 0, any
                // other code gives 1.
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

                if (!TextUtils.isEmpty(mBarCode)) {
                    // status_tag 0 treats the input as an order or logistics number and keeps it
                    // in tradeScanBarcode. Status 1 treats it as a goods barcode. Any other value
                    // does nothing.
                    if (status_tag == 0) {
                        JDLogsitcNoSplitAsUserName();
                        tradeScanBarcode = mBarCode;
                        getCacheOrder(1);
                    } else {
                        if (status_tag == 1) {
                            mBarCode = Util.barcodeIntercept(mBarCode);
                            // If nothing is left after interception, the input is cleared and
                            // speak(2) plays. This is the same cue used on every failure path in
                            // getPackageInfo.
                            if (TextUtils.isEmpty(mBarCode)) {
                                et_barcode.setText("");
                                speak(2);
                            } else {
                                et_barcode.setText("");
                                getGoodsInfo(mBarCode);
                            }

                        }
                    }
                }
            }
        });

        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString().trim();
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
                if (!TextUtils.isEmpty(mBarCode)) {
                    if (status_tag == 0) {
                        JDLogsitcNoSplitAsUserName();
                        tradeScanBarcode = mBarCode;
                        getCacheOrder(1);
                    } else {
                        if (status_tag == 1) {
                            // The scan path filters the barcode before intercepting it. The camera
                            // path above only intercepts it.
                            mBarCode = Util.getFiltrationBarcode(mBarCode);
                            mBarCode = Util.barcodeIntercept(mBarCode);
                            if (TextUtils.isEmpty(mBarCode)) {
                                et_barcode.setText("");
                                speak(2);
                            } else {
                                et_barcode.setText("");
                                getGoodsInfo(mBarCode);
                            }
                        }

                    }
                }
                return false;
            }
        });
        et_barcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing any non-blank text clears the row selection. A value of -1 means no row
                // is selected.
                if (s.toString().trim().length() > 0) {
                    mSelectPosition = -1;
                    mGoodsOutstockAdapter.setSelectPosition(mSelectPosition);
                }
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyAllGoodsChecked();
            }
        });
        mGoodsOutstockAdapter.setOnItemSerizChangeClick(new NewGoodsOutstockAdapter.ItemSerizChangeClick() {
            @Override
            public void setOnSerizChangeClick(int position) {
                // snGoods keeps the edited line so the result of request 88 can be applied to it.
                snGoods = mGoodsList.get(position);
                List<String> allSerialList = new ArrayList<>();
                // This collects the serials already used by the other serial-tracked lines (bsn
                // "1"), so the serial screen can refuse duplicates. The current line is skipped by
                // reference, not by value. For example, "A,B" on another line adds A and B.
                for (TradeGoods goods : mGoodsList) {
                    if (goods != snGoods) {
                        if ("1".equals(goods.getBsn())) {
                            if (!TextUtils.isEmpty(goods.getSerial_numbers())) {
                                allSerialList.addAll(Arrays.asList(goods.getSerial_numbers().split(",")));
                            }
                        }
                    }
                }
                Intent it = new Intent(mContext, StockOutBySerialActivity.class);
                // The cast holds because allSerialList is built as an ArrayList.
                it.putStringArrayListExtra("allSerialList", (ArrayList<String>) allSerialList);
                it.putExtra("serialGoods", snGoods);
                startActivityForResult(it, 88);
            }
        });
        mGoodsOutstockAdapter.setOnGoodsBatchClick(new NewGoodsOutstockAdapter.GoodsBatchClick() {
            @Override
            public void setOnGoodsBatchClick(TradeGoods tradeGoods) {
                mSelectGoods = tradeGoods;
                // A null batch list means batches were never loaded, so they are fetched first. A
                // non-null list, even an empty one, goes straight to the dialog.
                if (mSelectGoods.getBatchList() != null) {
                    showBatchSelectDialog();
                } else {
                    getGoodsInfo();
                }
            }
        });
        mGoodsOutstockAdapter.setOnItemBatchClick(new NewGoodsOutstockAdapter.ItemBatchClick() {
            @Override
            public void setOnItemBatchClick(BatchinfoBean itemBatch) {
                showBatchCountInputDialog(itemBatch);
            }
        });
        picker_setting_type = PreferenceUtils.getPrefString(mContext, "stock_out_picker_type", "忽略");
        packager_setting_type = PreferenceUtils.getPrefString(mContext, "stock_out_packager_type", "忽略");

        // One adapter serves both staff lists. typeoperator 0 selects delivery staff, 1 selects
        // pickers, and it must be set before showDialogs().
        operaterAdapter = new PackageOperatorAdapter(mContext, mDeliveriers);
        String deliverier = PreferenceUtils.getPrefString(mContext, "stock_out_picker", "");
        // Saved names are restored only under the "记住选择" setting. The default "忽略" leaves both
        // fields empty.
        if (picker_setting_type.equals("记住选择")) {
            tv_deliverier.setText(deliverier);
        }
        String picker = PreferenceUtils.getPrefString(mContext, "stock_out_packager", "");
        if (packager_setting_type.equals("记住选择")) {
            tv_picker.setText(picker);
        }

        ll_deliverier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                typeoperator = 0;
                operaterAdapter.setOperateType(typeoperator);
                // The staff list is fetched from the server only while it is empty. After that,
                // the cached list is reused.
                if (mDeliveriers.size() > 0) {
                    operaterAdapter.setList(mDeliveriers);
                    showDialogs();
                } else {
                    getStaffList(0);
                }
            }
        });
        ll_picker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                typeoperator = 1;
                operaterAdapter.setOperateType(typeoperator);
                if (mPickers.size() > 0) {
                    operaterAdapter.setList(mPickers);
                    showDialogs();
                } else {
                    getStaffList(1);
                }
            }
        });
        ll_material.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Package types are fetched once. Later clicks reuse the list and open the popup
                // directly.
                if (packageTypes != null && packageTypes.size() > 0) {
                    showSpinWindow();
                } else {
                    getPackageInfo();
                }
            }
        });

        tv_clear_count.setOnClickListener(this);

        // The hint reads allowOrderByGoods once, when this method runs. A later change to the flag
        // does not update the hint.
        et_barcode.setHint("物流单号/订单号" + (allowOrderByGoods ? "/货品条码" : ""));

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showSpinWindow() {
        // The popup is built on first show only. Its width is copied from tv_material at that
        // moment, and its adapter stays bound to the packageTypes list it was given then.
        if (mmaterialPopWindow == null) {
            mmaterialPopWindow = new SpinerPopWindow(this.mContext);
            PackageAdapter adapter = new PackageAdapter(this.mContext, packageTypes);
            mmaterialPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mmaterialPopWindow.dismiss();
                    PreciseInfo type = packageTypes.get(position);
                    tv_material.setText(type.getValue());

                }
            });
            mmaterialPopWindow.setAdapter(adapter);
            mmaterialPopWindow.setWidth(tv_material.getWidth());
        }
        // The popup needs a live activity window to attach to. isDestroyed() needs API 17, hence
        // @TargetApi.
        if (!isDestroyed()) {
            if (Build.VERSION.SDK_INT >= 24) {
                Rect rect = new Rect();
                ll_material.getGlobalVisibleRect(rect);
                // On API 24 and above, the height is set to the space between the bottom of
                // ll_material and the bottom of the screen. For example, a screen of 1920 px with
                // rect.bottom 600 gives 1320 px. The popup is then shown 200 px below tv_material.
                int h = ll_material.getResources().getDisplayMetrics().heightPixels-rect.bottom;
                mmaterialPopWindow.setHeight(h);
                mmaterialPopWindow.showAsDropDown(tv_material,0,200);
            } else {
                mmaterialPopWindow.showAsDropDown(tv_material);
            }
        }
    }

    private void getPackageInfo() {
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.package.list");
        map.put("OperationType", "0");
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            // @TargetApi is needed because this callback calls showSpinWindow().
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                Util.hideInput(mContext, et_barcode);
                // optInt returns 0 when error_code is absent, so a reply without the field counts
                // as success.
                int code = response.optInt("error_code");
                if (code == 0) {
                    String list = response.optString("datalist");
                    // An empty or missing datalist and an empty parsed list both end in the same
                    // "包装不存在" message.
                    if (!TextUtils.isEmpty(list)) {
                        packageTypes = JSON.parseArray(list, PreciseInfo.class);
                        if (packageTypes != null && packageTypes.size() > 0) {
                            speak(0);
                            showSpinWindow();
                        } else {
                            speak(2);
                            CustomToast.showToast(mContext, "包装不存在");
                        }
                    } else {
                        speak(2);
                        CustomToast.showToast(mContext, "包装不存在");
                    }
                } else {
                    speak(2);
                    CustomToast.showToast(mContext, response.optString("error_info"));
                }
            }

            // loopj calls this overload for non-JSON bodies and the next one for JSON error
            // bodies. Both give the same error cue.
            @Override
            public void onFailure(int statusCode, Header[] headers, String
                    responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable
                    throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                speak(2);
            }
        });
    }

    /**
     * 获取或者设置验货单量
     */
    private void setInspectionCount() {
        Date date = new Date();
        // The stored date defaults to today, so on the first run the date check passes and the
        // stored count (default 0) is used.
        String inspectionDate = PreferenceUtils.getPrefString(mContext, "inspectionDate", getCurrentDate());
        // The pattern uses the device's default time zone, so the day boundary follows the device
        // clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Formatting and then parsing drops the time of day, so the getTime() comparison below
            // matches calendar days only. For example, 2 p.m. and 9 a.m. on the same day both
            // become that day's midnight.
            date = dateFormat.parse((dateFormat.format(date)));
            // A stored date from another day resets only the in-memory counter. This method never
            // writes inspectionDate or the reset count back to preferences.
            if (date.getTime() != dateFormat.parse(inspectionDate).getTime()) {
                inspectionOrderNum = 0;
            } else {
                inspectionOrderNum = PreferenceUtils.getPrefInt(mContext, "inspectionOrderNum", 0);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable stored date is treated like a new day, and the counter shows 0.
            inspectionOrderNum = 0;
        }
        tv_inspection_num.setText("已验货单量：" + inspectionOrderNum);
    }

    /**
     * 当前日期，格式 yyyy-MM-dd
     */
    private String getCurrentDate() {
        Date date = new Date();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 清除已验货单量
     */
    private void showInspectionCountClearDialog() {
        // Confirming clears both the preference and the field. The stored inspectionDate is left
        // unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前操作将清除已验货单量，确定删除？")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        tv_inspection_num.setText("已验货单量：0");
                        PreferenceUtils.setPrefInt(mContext, "inspectionOrderNum", 0);
                        inspectionOrderNum = 0;
                        CustomToast.showToast(mContext, "清除成功！");
                    }
                }
                ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


}

package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PostPlayPrintBean;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.bean.TradeGoods;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 出库验货
 */
public class StockoutCheckActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private LinearLayout ll_hpcx_barcode_panel;
    public int inspectionOrderNum;
    private List<TradeGoods> mGoodsList = new ArrayList<>();

    private ProgressDialog mPD_dialog;
    private String tradeid;
    private String tradeno;
    private String goodsWeightType;
    private String isChkGift;
    private TextView tv_inspection_num;
    private TextView top_btn_right;
    private TextView tv_get_temporarytrade;
    private boolean printInputPassword;
    private ScanEditText et_barcode;
    private AlertDialog.Builder builder;
    private View view;
    private TextView tv_cancle;
    private TextView tv_sure;
    private ScanEditText et_print_barcode;
    private Dialog printDialog;
    private PostPlayPrintBean printOrderBean;
    private LinearLayout ll_picker;
    private LinearLayout ll_material;
    private TextView tv_picker;
    private TextView tv_material;
    private TextView tv_deliverier;
    private EditText editGoodsWeight;

    private List<SerialGoods> SerialGoodsList = new ArrayList<SerialGoods>();

    class SerialGoods {
        private String goodsid;
        private String specid;
        private String sn;

        public SerialGoods(String goodsid, String specid, String sn) {
            this.goodsid = goodsid;
            this.specid = specid;
            this.sn = sn;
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

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }
    }

    private List<Goods> saveGoodsList = new ArrayList<Goods>();
    private List<GoodsBatch> saveGoodsBatchList;
    private Activity mContext;

    class GoodsBatch {
        private String goodsid;
        private String specid;
        private String batchno;
        private double goodscount;

        public GoodsBatch(String goodsid, String specid, String batchno, double goodscount) {
            this.goodsid = goodsid;
            this.specid = specid;
            this.batchno = batchno;
            this.goodscount = goodscount;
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

        public String getBatchno() {
            return batchno;
        }

        public void setBatchno(String batchno) {
            this.batchno = batchno;
        }

        public double getGoodscount() {
            return goodscount;
        }

        public void setGoodscount(double goodscount) {
            this.goodscount = goodscount;
        }
    }

    // 出库验货接口
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void StockOutCHKConfirm() {
         //当前已开启货品重量录入，货品重量不能空！
        if (!"忽略".equals(goodsWeightType) && TextUtils.isEmpty(editGoodsWeight.getText().toString())) {
            CustomToast.showToast(mContext, "当前已开启货品重量录入，货品重量不能空！");
            speak(2);
            return;
        }
        // 遍历判断是否有输入过多的批次数量
        for (TradeGoods tradeGoods : mGoodsList) {
            if ("true".equalsIgnoreCase(tradeGoods.getbBatch())) {
                if (tradeGoods.getBatchinfoList() != null && tradeGoods.getBatchinfoList().size() > 0) {
                    boolean judgeBatchCountIsMore = judgeBatchCountIsMore(tradeGoods);
                    if (judgeBatchCountIsMore) {
                        //批次数量大于应验量！
                        CustomToast.showToast(mContext, tradeGoods.getGoods_name() + "的批次数量大于应验量！");
                        speak(2);
                        return;
                    }
                }
            }
        }

        mPD_dialog = DialogUtil.showProgressDialog(mContext, "出库中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.trade.check");
        params.put("TradeNO", tradeno);
        params.put("weight", editGoodsWeight.getText().toString());
        params.put("SearchType", "1");
        params.put("WareHouse_ID", getWarehouseId());
        params.put("Trade_ID", tradeid);
        params.put("picker", tv_deliverier.getText().toString());
        params.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));
        // 验货包装材料
        if (ll_material.getVisibility() == View.VISIBLE) {
            params.put("packagingMaterial", tv_material.getText().toString());
        } else {
            params.put("packagingMaterial", null);
        }
        SerialGoodsList.clear();
        saveGoodsList.clear();

        for (TradeGoods bean : mGoodsList) {
            if (!TextUtils.isEmpty(bean.getSerial_numbers())) {
                SerialGoods serialGoods = new SerialGoods(bean.getGoods_id(), bean.getSpec_id(), bean.getSerial_numbers());
                SerialGoodsList.add(serialGoods);
            }
            if (bean.getBatchinfoList() != null && bean.getBatchinfoList().size() > 0) {
                saveGoodsBatchList = new ArrayList<>();
                for (BatchinfoBean b : bean.getBatchinfoList()) {
                    if (b.getBatchCount() > 0) {
                        GoodsBatch goodsBatch = new GoodsBatch(bean.getGoods_id(), bean.getSpec_id(), b.getBatchNo(), b.getBatchCount());
                        saveGoodsBatchList.add(goodsBatch);
                    }
                }
                Goods g = new Goods(bean.getGoods_id(), bean.getSpec_id(), bean.getBgit(), bean.getRecID(), saveGoodsBatchList);
                saveGoodsList.add(g);
            }

        }
        String result1 = "[{}]";
        if (SerialGoodsList.size() > 0) {
            result1 = JSONArray.toJSONString(SerialGoodsList);
        }
        String result2 = "";
        if (saveGoodsList.size() > 0) {
            result2 = JSONArray.toJSONString(saveGoodsList);
        }
        String packageOperator = "";
        if (ll_picker.getVisibility() == View.VISIBLE) {
            packageOperator = tv_picker.getText().toString();
        }
        params.put("content", "{" + "\"PackageOperator\":" + "\"" + packageOperator + "\"" + "," + "\"goodslist\":" + result2 + "," + "\"list\":" + result1 + "}");
        RequestParams reqParams = HttpUtil.getMapToRequestParams(params);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), reqParams, new JsonHttpResponseHandler() {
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
                    LoginOutUtil.logout(mContext, mHandler, 199, mPD_dialog);
                } else if (error_code == 0) {
                    inspectionOrderNum++;
                    tv_inspection_num.setText("已验货单量：" + inspectionOrderNum);
                    String string = response.optString("error_info");
                    if (TextUtils.isEmpty(string)) {
                        CustomToast.showToast(mContext, "验货完成");
                    } else {
                        CustomToast.showToast(mContext, string);
                    }
                    speak("验货完成");
                    reset();
                    // 出库验货完成
                    String stockPrintOpp = PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印");
                    int printType = 3;
                    if (stockPrintOpp.equals("出库验货完成时打印")) {
                        VerifyPrintingRepeat(tradeid, "3", printType, Util.getStockPrintType());
                    }
                } else if (error_code > 0) {
                    String string = response.optString("error_info");
                    showPostDialog(string);
                } else {
                    //调接口失败
                    String string = response.optString("error_info");
                    CustomToast.showToast(mContext, string);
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

  

    // 验证重复打印
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(String tradeid, final String SearchType, final int printType, final int orderType) {
        final ProgressDialog loadDialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.wellen.isprint");
        params.put("SearchType", SearchType);
        params.put("tradeno", tradeid);
        RequestParams reqParams = HttpUtil.getMapToRequestParams(params);
        final String finalTradeid = tradeid;
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), reqParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                printOrderBean = new PostPlayPrintBean(finalTradeid, printType, orderType);

                if (!isDestroyed()) {

                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.cancel();
                    }
                }
                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, loadDialog);
                } else if (error_code == 1) {
                    String datalist = response.optString("datalist");
                    String error = response.optString("error_info");

                    if (error.equals("1")) {
                        if (orderType == 1) {
                            Util.getInstance().print(finalTradeid, printType, orderType);
                            return;
                        }
                    } else if (error.equals("2")) {
                        if (orderType == 2) {
                            Util.getInstance().print(finalTradeid, printType, orderType);
                            return;
                        }
                    }
                    showMyDialog(datalist);
                } else if (error_code == -1) {
                    speak(2);
                    String string = response.optString("error_info");
                    CustomToast.showToast(mContext, string);
                } else {
                    // 未返回重复打印状态时直接打印
                    Util.getInstance().print(finalTradeid, printType, orderType);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (!isDestroyed()) {

                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.cancel();
                    }
                }
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (!isDestroyed()) {

                    if (loadDialog != null && loadDialog.isShowing()) {
                        loadDialog.cancel();
                    }
                }
                speak(2);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(String datalist) {
        printInputPassword = true;

        final List<PrinterPasswordBean> parseArray = JSON.parseArray(datalist, PrinterPasswordBean.class);

        if (parseArray == null || (TextUtils.isEmpty(parseArray.get(0).getValue()) && (TextUtils.isEmpty(parseArray.get(1).getValue())))) {
            printInputPassword = false;
        }

        if (parseArray != null && printOrderBean != null && printOrderBean.getOrderType() == 1 && TextUtils.isEmpty(parseArray.get(0).getValue())) {
            printInputPassword = false;
        }
        if (parseArray != null && printOrderBean != null && printOrderBean.getOrderType() == 2 && TextUtils.isEmpty(parseArray.get(1).getValue())) {
            printInputPassword = false;
        }

        if (printDialog == null) {

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            View view1 = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
            et_print_barcode = view1.findViewById(R.id.et_barcode);
            et_print_barcode.setInputType(129);
            TextView tv_wave_code = (TextView) view1.findViewById(R.id.tv_wave_code);
            ll_hpcx_barcode_panel = view1.findViewById(R.id.ll_hpcx_barcode_panel);
            tv_wave_code.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            view1.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printDialog.dismiss();
                }
            });
            view1.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    boolean flag = true;

                    if (printInputPassword) {
                        String barcode = et_print_barcode.getText().toString();
                        if (TextUtils.isEmpty(barcode)) {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return;
                        } else {
                            if (printOrderBean != null && printOrderBean.getOrderType() == 1 && barcode.equals(parseArray.get(0).getValue())) {

                            } else if (printOrderBean != null && printOrderBean.getOrderType() == 2 && barcode.equals(parseArray.get(1).getValue())) {

                            } else if (printOrderBean != null && printOrderBean.getOrderType() == 3 && (barcode.equals(parseArray.get(0).getValue()) || barcode.equals(parseArray.get(1).getValue()))) {

                            } else {
                                CustomToast.showToast(mContext, "密码错误!");

                                speak(2);
                                flag = false;
                            }
                        }
                    }
                    et_print_barcode.setText("");
                    if (flag) {
                        printDialog.dismiss();
                        Util.getInstance().print(printOrderBean.getTradeId(), printOrderBean.getPrintType(), printOrderBean.getOrderType());
                    }
                }
            });
            b.setView(view1);
            printDialog = b.create();

        }

        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }

        if (!isDestroyed()) {
            printDialog.show();
        }
    }

    // 初始化标题栏
    public void InitTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        tv_get_temporarytrade = (TextView) findViewById(R.id.tv_right1);
        top_btn_right.setText("···");
        top_btn_right.setVisibility(View.VISIBLE);
        top_btn_right.setTextSize(25);
        top_title.setText("出库验货");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        top_btn_right.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popUpMyOverflow();
            }
        });
        getCacheOrder(0);
        tv_get_temporarytrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTemporaryTrade();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //当前正在验货中，请确认是否退出？
            if (mGoodsList != null && mGoodsList.size() > 0) {
                for (TradeGoods tradeGoods : mGoodsList) {
                    if (tradeGoods.getGoods_downcount() > 0) {
                        if ("1".equals(tradeGoods.getBgit())) {
                            if ("1".equals(tradeGoods.getBgit()) && "1".equals(isChkGift)) {
                                showExitDialog();
                                return true;
                            }
                            continue;
                        } else {
                            showExitDialog();
                            return true;
                        }
                    }
                }
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("当前正在验货中，请确认是否退出？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}

package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.bean.PrinterPasswordBean;
import com.df.cloud.bean.SignGoods;
import com.df.cloud.bean.SingleGoods;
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
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WaveSingleActivity extends BaseActivity implements View.OnClickListener {
    private boolean lackDataUpload;
    private Dialog lackGoodsLayoutDialog;
    private GridView gv_goods;
    private GridView gv_goodsLayout;
    private boolean connectNewIp;
    private String waveid;
    private boolean printing;
    private boolean picking_next;
    private String ip;
    private int port;
    private ScanEditText et_barcode;
    private Context mContext;
    private String printOportunity;
    private String printPattern;
    private String picking_no;
    private List<String> tradeNoList = new ArrayList<>();
    private boolean wave_auto_finish;
    private boolean wave_auto_post;
    private Map<String, List<SignGoods>> lackGoodsMap;
    private Handler mHandler;
    private boolean upNumFlag = false;
    private boolean finishWaitUpdateStatus;
    private boolean numPickUp;
    private TextView top_btn_right;

    // 校验是否重复打印
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void VerifyPrintingRepeat(final String waveId, String searchType, final int printType,
                                      final int orderType) {
        //程序打印中，不再重复执行打印
        if (printing)
            return;
        printing = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "获取打印信息中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.wellen.isprint");
        map.put("SearchType", searchType);
        map.put("tradeno", waveId);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                int error_code = response.optInt("error_code");
                printing = false;
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);

                } else if (error_code == 1) {
                    String dataList = response.optString("datalist"); // 打印密码
                    String error_info = response.optString("error_info");

                    if ((error_info.equals("1") && orderType == 1)
                            || (error_info.equals("2") && orderType == 2)) {

                        if (printOportunity.equals("分拣完成后打印")
                                && printPattern.equals("按时机自动打单")) {
                            WaveSinglePickingActivity.waveFlag = true;
                        }
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(waveId, printType, orderType);
                        } else {
                            Util.getInstance().print(waveId, printType, ip, port, orderType);
                        }

                    } else {
                        showMyDialog(dataList, waveId, printType, ip, port, orderType);
                    }

                } else if (error_code == -1) {
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                } else {
                    if (printOportunity.equals("分拣完成后打印")
                            && printPattern.equals("按时机自动打单")) {
                        WaveSinglePickingActivity.waveFlag = true;
                    }
                    if (TextUtils.isEmpty(ip)) {
                        Util.getInstance().print(waveId, printType, orderType);
                    } else {
                        Util.getInstance().print(waveId, printType, ip, port, orderType);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                printing = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                printing = false;
            }

        });
    }

    private Dialog againPrintDialog;
    private ScanEditText et_print_barcode;
    private boolean printInputPassword;
    private LinearLayout ll_hpcx_barcode_panel;

    // 再次打印弹出框
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showMyDialog(final String dataList, final String waveId, final int printType,
                              final String ip, final int port, final int orderType) {
        printInputPassword = true;
        //密码数据
        final List<PrinterPasswordBean> datalist = JSON.parseArray(dataList, PrinterPasswordBean.class);
        if (datalist == null) {
            printInputPassword = false;
        } else {
            if (TextUtils.isEmpty(datalist.get(0).getValue())
                    && TextUtils.isEmpty(datalist.get(1).getValue())) {
                printInputPassword = false;
            }

            if (orderType == 1) {
                if (TextUtils.isEmpty(datalist.get(0).getValue())) {
                    printInputPassword = false;
                }
            } else if (orderType == 2) {
                if (TextUtils.isEmpty(datalist.get(1).getValue())) {
                    printInputPassword = false;
                }
            }
        }
        if (againPrintDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_bind_van,
                    null);
            et_print_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            et_print_barcode.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            TextView tvWaveCode = (TextView) view.findViewById(R.id.tv_wave_code);
            //扫描框布局
            ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
            tvWaveCode.setText("重复打印");
            et_print_barcode.setHint("输入重复打印密码");
            View tv_cancle = view.findViewById(R.id.tv_cancle);

            tv_cancle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    againPrintDialog.dismiss();
                }
            });
            View btn_sure = view.findViewById(R.id.tv_sure);
            btn_sure.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean flag = true;
                    if (printInputPassword) {
                        String barcode = et_print_barcode.getText().toString();
                        if (TextUtils.isEmpty(barcode)) {
                            CustomToast.showToast(mContext, "请输入重复打印密码");
                            return; //密码输入框没有值，也返回
                        }
                        flag = false;
                        if (orderType == 1 && barcode.equals(datalist.get(0).getValue())) {
                            flag = true;
                        } else if (orderType == 2 && barcode.equals(datalist.get(1).getValue())) {
                            flag = true;
                        } else if (orderType == 3) {
                            if (barcode.equals(datalist.get(0).getValue())
                                    || barcode.equals(datalist.get(1).getValue())) {
                                flag = true;
                            }
                        }
                        if (!flag) {
                            CustomToast.showToast(mContext, "密码错误!");
                            et_print_barcode.setText("");
                            speak(2);
                        }
                    }
                    et_print_barcode.setText("");

                    if (flag) {
                        if (printOportunity.equals("分拣完成后打印")
                                && printPattern.equals("按时机自动打单")) {
                            WaveSinglePickingActivity.waveFlag = true;
                        }
                        againPrintDialog.dismiss();
                        if (TextUtils.isEmpty(ip)) {
                            Util.getInstance().print(waveId, printType, orderType);
                        } else {
                            Util.getInstance().print(waveId, printType, ip, port, orderType);
                        }
                    }
                }
            });

            builder.setView(view);
            againPrintDialog = builder.create();
        }
        if (printInputPassword) {
            ll_hpcx_barcode_panel.setVisibility(View.VISIBLE);
        } else {
            ll_hpcx_barcode_panel.setVisibility(View.GONE);
        }
        if (!isDestroyed()) {
            againPrintDialog.show();
        }
    }

    @Override
    protected void print() {
        if (connectNewIp) {
            connectNewIp = false;
            VerifyPrintingRepeat(waveid, "4", 1,
                    Util.getSinglePrintType());
        }
    }

    @Override
    protected void postGoods(String waveid) {
        if (printOportunity.equals("分拣开始时打印") && printPattern.equals("按时机自动打单"))
            return;
        if (lackLayout.size() > 0) {
            showLackGoodsLayout();
        } else if (wave_auto_post && tradeNoList.size() > 0) {
            if (printOportunity.equals("分拣完成后打印") && printPattern.equals("按时机自动打单")) {
                showWavePostDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    // 上传拣货数量
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void newUpPickNum() {
        if (numPickUp) {
            CustomToast.showToast(mContext, "库存处理中，请勿重复提交");
            return;
        }
        numPickUp = true;
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "上传中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.newpick.confirm");
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid",
                0) + "");
        map.put("id", waveid);
        String tradeId = getTradeId();
        map.put("Trade_ID", tradeId);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                numPickUp = false;
                int error_code = response.optInt("error_code");

                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 200, dialog);
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                } else if (error_code == 0) {
                    speak(0); // 上传成功;
                    upNumFlag = true;
                    top_btn_right.setText("完成");
                    top_btn_right.setVisibility(View.VISIBLE);
                    // 上传成功后从数据库中删除当前拣货单
                    DataSupport.deleteAll(SingleGoods.class, "single_no = ? ", picking_no);

                    if (finishWaitUpdateStatus) {
                        finishData();
                    }
                    if (!picking_next) {
                        if (lackLayout.size() > 0) {
                            showLackGoodsLayout();
                        } else if (wave_auto_finish) {
                            if (wave_auto_post && tradeNoList.size() > 0) {
                                showWavePostDialog();
                            } else {
                                finish();
                            }
                        }
                    } else {
                        if (printOportunity.equals("分拣完成后打印")
                                && printPattern.equals("按时机自动打单")) {
                            return;
                        }
                        if (lackLayout.size() > 0) {
                            showLackGoodsLayout();
                        } else if (wave_auto_finish) {
                            if (wave_auto_post && tradeNoList.size() > 0) {
                                showWavePostDialog();
                            } else {
                                finish();
                            }
                        }
                    }
                } else {
                    top_btn_right.setVisibility(View.VISIBLE);
                    top_btn_right.setText("上传");
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                super.onFailure(statusCode, headers, res, t);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                top_btn_right.setVisibility(View.VISIBLE);
                top_btn_right.setText("上传");
                numPickUp = false;
                speak(2);
            }
        });
    }

    private List<String> lackLayout;
    private List<LackTradeBean> lackTrades;
    private SingleWindowAdapter lackGoodsWindowAdapter;
    private TextView tv_lack_goods;

    // 展示缺货库位布局对话框
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showLackGoodsLayout() {
        SingleGoods singleGoods = new SingleGoods();
        lackTrades.clear(); //避免重复,先清空
        for (String lack : lackLayout) {
            List<SignGoods> lackGoods = lackGoodsMap.get(lack);
            double total = 0;
            if (lackGoods != null) {
                List<LackTradeBean.GoodslistBean> goods = new ArrayList<>();
                for (SignGoods signGoods : lackGoods) {
                    total = Util.doubleAdd(total, Double.parseDouble(signGoods.getLackCount()));
                    LackTradeBean.GoodslistBean goodslistBean =
                            new LackTradeBean.GoodslistBean(signGoods.getGoodsId(), signGoods.getSpecId(),
                                    Integer.parseInt(signGoods.getLackCount()));
                    goods.add(goodslistBean);
                }
                LackTradeBean lackTradeBean =
                        new LackTradeBean(lackGoods.get(0).getOrderId(), "1", "PDA波次配货缺货标记",
                                lack, goods);
                lackTrades.add(lackTradeBean);
            }
            singleGoods.setGoods_count(total);
            if (TextUtils.isEmpty(singleGoods.getGoodslayout())) {
                singleGoods.setGoodslayout("(" + lack + ")" + "×"
                        + Util.removeZero("" + total));
            } else {
                singleGoods.setGoodslayout(singleGoods.getGoodslayout() + "," + "(" + lack
                        + ")" + "×" + Util.removeZero("" + total));
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_lack_goods_layout,
                null);
        Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
        gv_goodsLayout = (GridView) view.findViewById(R.id.gv_goods);
        tv_lack_goods = (TextView) view.findViewById(R.id.tv_lack_goods);
        btn_confirm.setText("确认并上传");
        lackGoodsWindowAdapter = new SingleWindowAdapter(mContext, getTotalHw(singleGoods));
        lackGoodsWindowAdapter.setLackGoodsType(true);
        gv_goodsLayout.setAdapter(lackGoodsWindowAdapter);
        setPickingGoods(singleGoods);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lackDataUpload) {
                    lackGoodsLayoutDialog.dismiss();
                    return;
                }
                if (lackTrades.size() > 0) {
                    upLackTradeData();
                } else {
                    CustomToast.showToast(mContext, "不存在缺货标记货品");
                    speak(2);
                    lackGoodsLayoutDialog.dismiss();
                }
            }
        });
        lackGoodsWindowAdapter
                .setOnItemClick(new SingleWindowAdapter.ItemClick() {
                    @Override
                    public void setOnClick(int position) {
                        List<SignGoods> lackGoods = lackGoodsMap.get("" + (position + 1));
                        if (lackGoods != null) {
                            StringBuilder builder = new StringBuilder();
                            for (SignGoods signGoods : lackGoods) {
                                if (TextUtils.isEmpty(builder.toString())) {
                                    builder.append("缺货货品>>");
                                    builder.append("\n");
                                    builder.append(signGoods.getGoodsNo());
                                    builder.append(":");
                                    String layout = TextUtils.isEmpty(signGoods.getPositionName()) ? "" : signGoods.getPositionName();
                                    builder.append(layout);
                                    builder.append("x");
                                    builder.append(Util.removeZero(signGoods.getLackCount()));
                                } else {
                                    builder.append(",");
                                    builder.append("\n");
                                    builder.append(signGoods.getGoodsNo());
                                    builder.append(":");
                                    String layout = TextUtils.isEmpty(signGoods.getPositionName()) ? "" : signGoods.getPositionName();
                                    builder.append(layout);
                                    builder.append("x");
                                    builder.append(Util.removeZero(signGoods.getLackCount()));
                                }
                            }
                            tv_lack_goods.setText(builder.toString());
                        } else {
                            tv_lack_goods.setText("");
                        }

                    }
                });

        builder.setView(view);
        lackGoodsLayoutDialog = builder.create();
        if (!isDestroyed()) {
            lackGoodsLayoutDialog.show();
        }
    }

    private boolean isFinshed;
    private TextView tv_hw_change;
    private TextView tv_stockout;
    private TextView tv_tocount;
    private TextView et_goods_downnum;

    private void finishData() {
        isFinshed = true;
        tv_hw_change.setVisibility(View.GONE);
        tv_stockout.setVisibility(View.GONE);
        tv_tocount.setClickable(false);
        et_goods_downnum.setClickable(false);
        if (lackLayout.size() > 0) {
            tv_stockout.setText("缺货分布");
            tv_stockout.setVisibility(View.VISIBLE);
        }
    }
}

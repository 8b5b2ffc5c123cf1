package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.adapter.StockOutTemporaryTradeAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.GsonUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import java.util.ArrayList;
import java.util.List;
import org.litepal.crud.DataSupport;

public class StockoutCheckActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView iv_hide, iv_show, iv_pc;
    private LinearLayout ll_remark, ll_deliverier, ll_picker, ll_weight, ll_material, ll_processing_time;
    private TextView tv_customer_remark, tv_customer_servicer_remark;
    private TextView tv_add_to_remark;
    private String customer_remark, customer_servicer_remark, add_to_remark;
    private String estimateweight;
    private String processing_time;
    private EditText editGoodsWeight;
    private boolean showOrderInfo = true;
    private boolean allowOrderByGoods;
    private String assignedPicker;
    private Button btn_confirm;
    private AlertDialog.Builder builder;
    private String completeCode;
    private boolean completeCodeSwith;
    private boolean containSerial;
    private ScanEditText et_barcode;
    private boolean goodsVerifyBySerial;
    private String goodsWeightType;
    private String isChkGift;
    private ListView lv_temporaryTrade;
    private String mBarCode;
    private Activity mContext;
    private NewGoodsOutstockAdapter mGoodsOutstockAdapter;
    private PopupWindow mPopupWindow;
    private int mSelectPosion;
    private Dialog noticeDialog;
    private String orderPackagingMaterial;
    private String packager_setting_type;
    private boolean picGet;
    private String picker_setting_type;
    private boolean remark_show;
    private boolean showMaterial;
    private TradeGoods snGoods;
    private StockOutTemporaryTradeAdapter temporaryTradeAdapter;
    private Dialog temporaryTradeDialog;
    private TextView top_btn_right;
    private String tradeScanBarcode;
    private String tradeid;
    private String tradeno;
    private TextView tv_OrderNO;
    private TextView tv_deliverier;
    private TextView tv_get_temporarytrade;
    private TextView tv_material;
    private TextView tv_picker;
    private TextView tv_processing_time;
    private TextView tv_temporary;
    private String universalBarcode;
    private boolean universalBarcodeSwith;
    private View view;
    private List<TradeGoods> mGoodsList = new ArrayList<>();
    private List<SerialGoods> SerialGoodsList = new ArrayList<>();
    public int status_tag = 0;
    private List<String> tradelist = new ArrayList<>();

    /**
     * isDestroyed() needs API 17, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showTemporaryTrade() {
        // The dialog, list and adapter are built once and reused. Later calls only refresh the
        // data.
        if (temporaryTradeDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_commonlist, null);
            builder.setView(view);
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setVisibility(View.VISIBLE);
            lv_temporaryTrade = (ListView) view.findViewById(R.id.lv_operator);

            temporaryTradeDialog = builder.create();
            temporaryTradeAdapter = new StockOutTemporaryTradeAdapter(mContext, tradelist);
            lv_temporaryTrade.setAdapter(temporaryTradeAdapter);
        }
        temporaryTradeAdapter.setList(tradelist);
        if (!isDestroyed()) temporaryTradeDialog.show();

        // The listener is set on every call and replaces the previous one.
        lv_temporaryTrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tradeScanBarcode = tradelist.get(position);
                // A blank entry cannot be looked up, so it is dropped by position and the count
                // label updated.
                if (TextUtils.isEmpty(tradeScanBarcode)) {  //如果编号为空删除列表指定位置的数据
                    tradelist.remove(position);
                    if (tradelist.size() == 0)
                        tv_get_temporarytrade.setVisibility(View.GONE);
                    else
                        tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                    temporaryTradeDialog.cancel();
                    temporaryTradeAdapter.notifyDataSetChanged();
                    return;
                }
                // Goods suspended under this barcode are read back from the local database.
                // Order-level fields come from the first row, since every row of one order carries
                // them.
                mGoodsList = DataSupport.where("trade_scan_barcode = ? ", tradeScanBarcode).find(TradeGoods.class);
                if (mGoodsList == null || mGoodsList.size() == 0) {
                    CustomToast.showToast(mContext, "订单暂存失败");
                    // The stored data is gone, so the entry is removed by value to keep the list
                    // and the database in step.
                    tradelist.remove(tradeScanBarcode);
                    if (tradelist.size() == 0) {
                        tv_get_temporarytrade.setVisibility(View.GONE);
                    } else {
                        tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                    }
                    speak(2);
                    temporaryTradeAdapter.notifyDataSetChanged();
                    return;
                }

                tradeno = mGoodsList.get(0).getTrade_no();
                tradeid = mGoodsList.get(0).getTrade_id();
                customer_remark = mGoodsList.get(0).getCustomer_remark();
                customer_servicer_remark = mGoodsList.get(0).getCustomer_servicer_remark();
                add_to_remark = mGoodsList.get(0).getAdd_to_remark();
                processing_time = mGoodsList.get(0).getProcessing_time();
                isChkGift = mGoodsList.get(0).getIsChkGift();
                estimateweight = mGoodsList.get(0).getEstimateweight();
                assignedPicker = mGoodsList.get(0).getAssignedPicker();

                // Returns before removing the entry, so the list item and stored rows are kept.
                if (TextUtils.isEmpty(tradeno)) return;

                //反序列化已选批次信息
                for (TradeGoods goods : mGoodsList) {
                    if (!TextUtils.isEmpty(goods.getSelectBatchListJsonStr())) {
                        goods.setBatchinfoList(GsonUtil.jsonToList(goods.getSelectBatchListJsonStr(), BatchinfoBean.class));
                    }
                }
                // If the scanned code equals the order number, it is labelled as an order number.
                // Otherwise it was a logistics number.
                if (tradeno.equalsIgnoreCase(tradeScanBarcode)) {
                    tv_OrderNO.setText("订单号：" + tradeScanBarcode);
                } else {
                    tv_OrderNO.setText("物流单号：" + tradeScanBarcode);
                }

                //设置商品状态
                setToGoodsStatus();

                // Prints only when the print option is set to print after locating the order.
                if (PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印").equals("定位订单后打印"))
                    VerifyPrintingRepeat(tradeid, "3", 3, Util.getStockPrintType());

                tv_OrderNO.setVisibility(View.VISIBLE);
                top_btn_right.setVisibility(View.VISIBLE);

                mGoodsOutstockAdapter.setList(mGoodsList);

                setOrderInfoHideOrShow();

                if ("电子秤自动称重".equals(goodsWeightType)) getWeightByBlueTooth();

                // The list entry and stored rows are removed only after the order has been put
                // back on screen.
                tradelist.remove(tradeScanBarcode);
                DataSupport.deleteAll(TradeGoods.class, "trade_scan_barcode = ? ", tradeScanBarcode);
                if (tradelist.size() == 0) {
                    tv_get_temporarytrade.setVisibility(View.GONE);
                } else {
                    tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                }
                temporaryTradeAdapter.notifyDataSetChanged();
                temporaryTradeDialog.cancel();
            }
        });
    }


    /**
     * 弹出更多菜单
     */
    public void popUpMyOverflow() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);// 获取状态栏高度
        // Drops the popup below the status bar and the title button.
        int yoffset_status = frame.top + top_btn_right.getHeight();
        if (mPopupWindow == null) {
            // The popup views, including tv_temporary, are looked up only on the first call. The
            // visibility check below relies on that.
            View contentView = getLayoutInflater().inflate(R.layout.pw_stockout, null);
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background drawable is set so that touches outside the popup dismiss it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, yoffset_status);
            //分配验货设置
            contentView.findViewById(R.id.tv_allocation).setOnClickListener(this);
            //重置
            contentView.findViewById(R.id.tv_reset).setOnClickListener(this);
            //大图模式
            contentView.findViewById(R.id.ll_pc_mode).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.ll_pc_mode).setOnClickListener(this);
            contentView.findViewById(R.id.tv_pc_devide).setVisibility(View.VISIBLE);

            contentView.findViewById(R.id.tv_devide).setVisibility(View.VISIBLE);
            tv_temporary = (TextView) contentView.findViewById(R.id.tv_direct);
            tv_temporary.setText("挂起");
            tv_temporary.setVisibility(View.VISIBLE);
            tv_temporary.setOnClickListener(this);
            iv_pc = (ImageView) contentView.findViewById(R.id.iv_pc);
            if (PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false))
                iv_pc.setImageResource(R.drawable.icon_open);
            else
                iv_pc.setImageResource(R.drawable.icon_close);
        } else {
            mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP, 0, yoffset_status);
        }

        // The suspend entry is offered only while some goods have been counted.
        if (VerifyGoodsHasChecked()) {
            tv_temporary.setVisibility(View.VISIBLE);
        } else {
            tv_temporary.setVisibility(View.GONE);
        }
    }

    private boolean VerifyGoodsHasChecked() {
        // An empty order has nothing to suspend.
        if (mGoodsList.size() == 0) return false;
        // When gifts are not checked ("0"), every gift line is marked as fully picked here. This
        // writes to the goods list as a side effect of the query.
        if ("0".equals(isChkGift)) {
            for (TradeGoods goods : mGoodsList) {
                if (!TextUtils.isEmpty(goods.getBgit()) && goods.getBgit().equals("1")) {
                    goods.setGoods_downcount(goods.getGoods_count());
                }
            }
        }
        // True only if some non-gift line has been counted, or a counted gift line exists while
        // gift checking is on. Auto-filled gifts alone never count.
        for (TradeGoods goods : mGoodsList) {
            if (goods.getGoods_downcount() > 0) {
                if (!"1".equals(goods.getBgit())) return true;
                if (!TextUtils.isEmpty(goods.getBgit()) && goods.getBgit().equals("1") && !"0".equals(isChkGift)) return true;
            }
        }
        return false;
    }

    public void reset() {
        mGoodsList.clear();
        mGoodsOutstockAdapter.setList(mGoodsList);
        // The hint mentions goods barcodes only when ordering by goods is allowed.
        et_barcode.setHint("物流单号/订单号" + (allowOrderByGoods ? "/货品条码" : ""));
        btn_confirm.setVisibility(View.GONE);
        tv_OrderNO.setText("");
        mBarCode = "";
        status_tag = 0;
        SerialGoodsList.clear();

        ll_remark.setVisibility(View.GONE);
        // Picker and packager names are cleared only in manual mode. Other modes keep their preset
        // value.
        if (picker_setting_type.equals("手动选择")) tv_deliverier.setText("");
        if (packager_setting_type.equals("手动选择")) tv_picker.setText("");
        containSerial = false;

        ll_weight.setVisibility(View.GONE);
        editGoodsWeight.setText("");

        findViewById(R.id.ll_pick_and_package).setVisibility(View.GONE);

        ll_material.setVisibility(View.GONE);
        tv_material.setText("");

        ll_processing_time.setVisibility(View.GONE);

        iv_hide.setVisibility(View.GONE);
        iv_show.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request 1 comes from the settings screen. Every setting it can change is reread
            // here.
            if (requestCode == 1) {
                //重新读取验货设置
                remark_show = PreferenceUtils.getPrefBoolean(mContext, "ORDER_CUSTOM_MARK_SHOW", false);
                goodsVerifyBySerial = PreferenceUtils.getPrefBoolean(mContext, "outstock_verify_flag", false) || PreferenceUtils.getPrefBoolean(mContext, "outstock_in_seriz", false);
                picker_setting_type = PreferenceUtils.getPrefString(mContext, "stock_out_picker_type", "忽略");
                packager_setting_type = PreferenceUtils.getPrefString(mContext, "stock_out_packager_type", "忽略");

                universalBarcode = PreferenceUtils.getPrefString(mContext, "OUTSTOCK_UNIVERSAL_BARCODE", "");
                universalBarcodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_UNIVERSAL_BARCODE_SWITCH", false);
                completeCodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_COMPLETE_CODE_SWITCH", false);
                completeCode = PreferenceUtils.getPrefString(mContext, "OUTSTOCK_COMPLETE_CODE", "");

                allowOrderByGoods = PreferenceUtils.getPrefBoolean(mContext, "allow_order_by_goods", true);
                goodsWeightType = PreferenceUtils.getPrefString(mContext, "stock_out_goods_weight", "忽略");

                // Replays the current expand or collapse state so the sections follow the new
                // settings.
                if (mGoodsList.size() > 0) {
                    if (showOrderInfo) {
                        iv_show.performClick();
                    } else {
                        iv_hide.performClick();
                    }
                }

                if (mGoodsList == null || mGoodsList.size() == 0) {
                    et_barcode.setHint("物流单号/订单号" + (allowOrderByGoods ? "/货品条码" : ""));
                }
            } else if (requestCode == 88) {
                String serialArray = data.getStringExtra("serialArray");
                // The extra carries serial numbers joined by commas. The picked count is raised to
                // the serial count when more serials came back than were counted, and is always
                // replaced when verifying by serial. For example, "A,B,C" with a count of 2 gives
                // 3.
                if (serialArray.split(",").length > snGoods.getGoods_downcount() || goodsVerifyBySerial) {//商品验货情况需要手动更新下架数量
                    snGoods.setGoods_downcount(serialArray.split(",").length);
                }
                snGoods.setSerial_numbers(serialArray);
                mSelectPosion = mGoodsList.indexOf(snGoods);
                initSelectGoods();
                // The order is confirmed only when this item is fully counted and the whole-order
                // check passes. Otherwise a prompt sound plays.
                if (snGoods.getGoods_count() == snGoods.getGoods_downcount() && GoodsCountCHK())
                    StockOutCHKConfirm();
                else
                    speak(0);
            } else if (requestCode == 99) { //添加蓝牙称
                startActivity(new Intent(this, SearchDeviceActivity.class));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_hide:
                ll_remark.setVisibility(View.GONE);
                ll_processing_time.setVisibility(View.GONE);
                ll_weight.setVisibility(View.GONE);
                ll_picker.setVisibility(View.GONE);
                ll_deliverier.setVisibility(View.GONE);
                ll_material.setVisibility(View.GONE);
                iv_hide.setVisibility(View.GONE);
                iv_show.setVisibility(View.VISIBLE);
                showOrderInfo = false;
                break;
            case R.id.iv_show:
                // Remarks are shown only when enabled and at least one of the three remarks is
                // non-empty.
                if (remark_show) {
                    if (TextUtils.isEmpty(customer_remark) && TextUtils.isEmpty(customer_servicer_remark) && TextUtils.isEmpty(add_to_remark)) {
                        ll_remark.setVisibility(View.GONE);
                    } else {
                        ll_remark.setVisibility(View.VISIBLE);
                    }
                } else {
                    ll_remark.setVisibility(View.GONE);
                }
                if (PreferenceUtils.getPrefBoolean(mContext, "show_trade_processing_time", false) && !TextUtils.isEmpty(processing_time)) {
                    ll_processing_time.setVisibility(View.VISIBLE);
                } else {
                    ll_processing_time.setVisibility(View.GONE);
                }
                // The picker and packager row is hidden only when both are ignored.
                if (picker_setting_type.equals("忽略") && packager_setting_type.equals("忽略"))
                    findViewById(R.id.ll_pick_and_package).setVisibility(View.GONE);
                else
                    findViewById(R.id.ll_pick_and_package).setVisibility(View.VISIBLE);
                if (picker_setting_type.equals("忽略")) {
                    ll_deliverier.setVisibility(View.GONE);
                } else {
                    ll_deliverier.setVisibility(View.VISIBLE);
                }
                if (packager_setting_type.equals("忽略")) {
                    ll_picker.setVisibility(View.GONE);
                } else {
                    ll_picker.setVisibility(View.VISIBLE);
                }
                // The weight row is only ever made visible here. It is hidden by collapse or
                // reset.
                if (!"忽略".equals(goodsWeightType)) {
                    ll_weight.setVisibility(View.VISIBLE);
                }
                ll_material.setVisibility(showMaterial ? View.VISIBLE : View.GONE);

                showOrderInfo = true;
                // The collapse icon is shown only if at least one section is actually visible.
                if (ll_remark.getVisibility() != View.VISIBLE && ll_processing_time.getVisibility() != View.VISIBLE && ll_weight.getVisibility() != View.VISIBLE
                        && ll_picker.getVisibility() != View.VISIBLE && ll_deliverier.getVisibility() != View.VISIBLE && ll_material.getVisibility() != View.VISIBLE) {
                    iv_hide.setVisibility(View.GONE);
                } else {
                    iv_hide.setVisibility(View.VISIBLE);
                }
                iv_show.setVisibility(View.GONE);
                break;
            case R.id.tv_allocation:
                // Launched with request 1 so onActivityResult rereads the settings.
                startActivityForResult(new Intent(mContext, StockOutCHKInstallActivity.class), 1);
                mPopupWindow.dismiss();
                break;
            case R.id.tv_reset:
                reset();
                mPopupWindow.dismiss();
                break;
            case R.id.ll_pc_mode:
                if (PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false)) {
                    PreferenceUtils.setPrefBoolean(mContext, "big_pic_show", false);
                    iv_pc.setImageResource(R.drawable.icon_close);
                } else {
                    PreferenceUtils.setPrefBoolean(mContext, "big_pic_show", true);
                    iv_pc.setImageResource(R.drawable.icon_open);
                }
                // Images already fetched only need the adapter refreshed. Otherwise they are
                // fetched first.
                if (mGoodsList != null && mGoodsList.size() > 0) {
                    if (picGet) {
                        mGoodsOutstockAdapter.setList(mGoodsList);
                    } else {
                        getPic();
                    }
                }
                mPopupWindow.dismiss();
                break;
            case R.id.tv_direct: //挂起并暂存当前订单
                // Goods are saved only when there are some. The barcode is listed either way, so
                // an entry may have no stored goods.
                if (mGoodsList != null && mGoodsList.size() > 0) {
                    CustomToast.showToast(mContext, "暂存成功");
                    save();
                }
                if (tradelist == null) tradelist = new ArrayList<>();
                tradelist.add(tradeScanBarcode);
                tv_get_temporarytrade.setVisibility(View.VISIBLE);
                tv_get_temporarytrade.setText("取单【" + tradelist.size() + "】");
                if (temporaryTradeAdapter != null) temporaryTradeAdapter.notifyDataSetChanged();

                // Reset comes after the barcode is listed, so the suspended order is not lost.
                reset();

                mPopupWindow.dismiss();
                break;
            case R.id.tv_clear_count:
                showInspectionCountClearDialog();
                break;
            case R.id.tv_cancle:
                noticeDialog.cancel();
                reset();
                break;
            default:
                break;
        }
    }

    /**
     * 订单信息显示隐藏设置定义
     */
    private void setOrderInfoHideOrShow() {
        tv_customer_remark.setText("客户备注：" + customer_remark);
        tv_customer_servicer_remark.setText("客服备注：" + customer_servicer_remark);
        tv_add_to_remark.setText("追加备注：" + add_to_remark);
        tv_processing_time.setText("处理时间：" + processing_time);
        tv_material.setText(Util.stringVal(orderPackagingMaterial));
        // In manual mode the assigned picker is always shown. Otherwise it is shown only when no
        // default picker is stored.
        if (picker_setting_type.equals("手动选择")) {
            tv_deliverier.setText(Util.stringVal(assignedPicker));
        } else {
            if (TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "stock_out_picker", ""))) {
                tv_deliverier.setText(Util.stringVal(assignedPicker));
            }
        }

        // With estimated weight, the field is pre-filled from the order estimate.
        if ("估算重量".equals(goodsWeightType)) {
            editGoodsWeight.setText(Util.removeZero(estimateweight));
        }

        btn_confirm.setVisibility(View.VISIBLE);

        // Clicking the matching icon applies section visibility for the loaded order.
        if (showOrderInfo) {
            iv_show.performClick();
        } else {
            iv_hide.performClick();
        }
    }


}

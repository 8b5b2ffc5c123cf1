package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import java.util.ArrayList;
import java.util.List;

/**
 * 出库校验
 */
public class StockoutCheckActivity extends BaseActivity implements OnClickListener, OnItemClickListener {

    private double count;
    private double totalCount;
    private TextView tv_cancle, tv_sure;
    private TextView tv_cancle2, tv_sure2;
    private Dialog dialog;
    private Activity mContext;
    private EditText et_count;
    private AlertDialog.Builder builder;
    private TradeGoods mSelectGoods;
    private boolean scanVoice;
    private double batchCount;
    private EditText et_total_count;
    private RelativeLayout rl_total_count;
    private boolean totalFlag;
    private boolean countFlag;
    private View view;

    private void showDialog(final int position, final TextView et_goods_ChkNum) {
        // 核对数量输入对话框
        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
        // The dialog is shown before setContentView because AlertDialog installs its own content
        // on show.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_another_count);
        // AlertDialog blocks the soft keyboard by default; clearing this flag lets the EditText
        // receive input.
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button ok = (Button) window.findViewById(R.id.btn_ok);
        String preCount = et_goods_ChkNum.getText().toString().trim();
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        et_count = (EditText) window.findViewById(R.id.et_count);
        TextView tv_total_add = (TextView) window.findViewById(R.id.tv_total_add);
        TextView tv_total_minus = (TextView) window.findViewById(R.id.tv_total_minus);
        et_total_count = (EditText) window.findViewById(R.id.et_total_count);
        rl_total_count = (RelativeLayout) window.findViewById(R.id.rl_total_count);

        mSelectGoods = mGoodsList.get(position);
        boolean outstock_single_inputtype = PreferenceUtils.getPrefBoolean(mContext, "outstock_single_inputtype", true);
        rl_total_count.setVisibility(outstock_single_inputtype ? View.GONE : View.VISIBLE);
        window.findViewById(R.id.tv_switch).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_total_count.setVisibility(rl_total_count.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // An empty count is taken as 0. Writing the total fires its watcher, which
                // rewrites the count to the same value.
                double count_t = TextUtils.isEmpty(et_count.getText().toString()) ? 0.0 : Double.parseDouble(et_count.getText().toString());
                et_total_count.setText(Util.removeZero(Util.doubleAdd(count_t, mSelectGoods.getGoods_downcount()) + ""));
                et_count.setSelection(et_count.length());
                // Stores true when the total row is hidden. This matches the default of true read
                // above, under which the row starts hidden.
                PreferenceUtils.setPrefBoolean(mContext, "outstock_single_inputtype", rl_total_count.getVisibility() != View.VISIBLE);
            }
        });
        // These fields are set before the watchers are attached below, so they do not sync each
        // other here.
        et_count.setText("0");
        // The label must hold a number here; Double.parseDouble throws on empty or non-numeric
        // text.
        totalCount = Double.parseDouble(preCount);
        et_total_count.setText(Util.removeZero(totalCount + ""));
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps from the typed text, so manual edits are kept. Non-numeric text makes
                // parseDouble throw.
                count = TextUtils.isEmpty(et_count.getText().toString()) ? 0.0 : Double.parseDouble(et_count.getText().toString());
                count++;
                et_count.setText(Util.removeZero(count + ""));
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                count = TextUtils.isEmpty(et_count.getText().toString()) ? 0.0 : Double.parseDouble(et_count.getText().toString());
                // The button never takes the count below zero.
                if (count <= 0)
                    return;
                count--;
                et_count.setText(Util.removeZero(count + ""));
                et_count.setSelection(et_count.length());
            }
        });
        tv_total_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                totalCount = TextUtils.isEmpty(et_total_count.getText().toString()) ? 0.0 : Double.parseDouble(et_total_count.getText().toString());
                totalCount++;
                et_total_count.setText(Util.removeZero(totalCount + ""));
                et_total_count.setSelection(et_total_count.length());
            }
        });
        tv_total_minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                totalCount = TextUtils.isEmpty(et_total_count.getText().toString()) ? 0.0 : Double.parseDouble(et_total_count.getText().toString());
                if (totalCount <= 0)
                    return;
                totalCount--;
                et_total_count.setText(Util.removeZero(totalCount + ""));
                et_total_count.setSelection(et_total_count.length());
            }
        });
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The visible input decides which field is submitted: the total row when shown,
                // otherwise the count field.
                String countCHK = rl_total_count.getVisibility() == View.VISIBLE ? et_total_count.getText().toString().trim() : et_count.getText().toString().trim();
                if (TextUtils.isEmpty(countCHK) || !Util.isNumeric(countCHK)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                // The list may have shrunk while the dialog was open, so a stale position just
                // closes it.
                if (mGoodsList.size() <= position) {
                    dlg.cancel();
                    return;
                }
                if (Double.parseDouble(countCHK) > mSelectGoods.getGoods_count()) {
                    CustomToast.showToast(mContext, "验货数量不能大于货品数量");
                    return;
                }
                // For goods with bsn "1", the count may not drop below the number of
                // comma-separated serials already entered. For example, "A,B,C" needs at least 3.
                if ("1".equals(mSelectGoods.getBsn())
                        && !TextUtils.isEmpty(mSelectGoods.getSerial_numbers())
                        && Double.parseDouble(countCHK) < mSelectGoods.getSerial_numbers().split((",")).length) {
                    CustomToast.showToast(mContext, "数量不能小于已录入序列号数量");
                    return;
                }
                et_goods_ChkNum.setText(Util.removeZero(countCHK));
                // This replaces goods_downcount rather than adding to it.
                mSelectGoods.setGoods_downcount(Double.valueOf(countCHK));
                Util.hideInput(mContext, et_count);
                dlg.cancel();
                // Once the quantity is stored, a true result from GoodsCountCHK goes straight to
                // stock-out confirmation.
                if (GoodsCountCHK())
                    StockOutCHKConfirm();
            }
        });
        Button cancel = (Button) window.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        et_count.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text also consumes a pending totalFlag. Clearing the field below re-enters
                // here with empty text and returns.
                if (TextUtils.isEmpty(s.toString()) || totalFlag) {
                    totalFlag = false;
                    return;
                }
                // Values read as below zero, with -1.0 passed as the default, clear the field and
                // play the error sound.
                if (Util.StringToDouble(s.toString(), -1.0) < 0) {
                    CustomToast.showToast(mContext, "请输入有效数值！");
                    speak(2);
                    et_count.setText("");
                    return;
                }
                // Set before writing the total so the total watcher skips its own update on the
                // next change. Without this flag the two watchers would keep rewriting each
                // other's field.
                countFlag = true;
                // Total is the already checked quantity plus the typed increment. For example,
                // goods_downcount 3 and typing 2 shows 5.
                et_total_count.setText(Util.removeZero((Util.doubleAdd(mSelectGoods.getGoods_downcount(), Double.parseDouble(s.toString()))) + ""));
                et_total_count.setSelection(et_total_count.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_total_count.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString()) || countFlag) {
                    countFlag = false;
                    return;
                }
                if (Util.StringToDouble(s.toString(), -1.0) < 0) {
                    CustomToast.showToast(mContext, "请输入有效数值！");
                    speak(2);
                    et_total_count.setText("");
                    return;
                }
                // Mirror of countFlag: the count watcher clears it and returns, which stops the
                // exchange after one step.
                totalFlag = true;
                // Increment is the total minus the already checked quantity. For example, a total
                // of 5 with goods_downcount 3 shows 2.
                et_count.setText(Util.removeZero(Util.sub(Double.parseDouble(s.toString()), mSelectGoods.getGoods_downcount()) + ""));
                et_count.setSelection(et_count.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 显示批次数量输入对话框
     *
     * @param batch 批次信息
     */
    private void showBatchCountInputDialog(final BatchinfoBean batch) {
        final AlertDialog dlg = new AlertDialog.Builder(StockoutCheckActivity.this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_count);
        dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        Button ok = (Button) window.findViewById(R.id.btn_ok);
        TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
        TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
        final EditText et_count = (EditText) window.findViewById(R.id.et_count);

        et_count.setText(Util.removeZero(batch.getBatchCount() + ""));
        batchCount = batch.getBatchCount();
        et_count.setSelection(et_count.length());
        tv_add.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps from batchCount, which only tracks the starting value and button presses,
                // not typed text.
                batchCount++;
                et_count.setText(Util.removeZero(batchCount + ""));
                et_count.setSelection(et_count.length());
            }
        });
        tv_minus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (batchCount <= 0) return;
                batchCount--;
                et_count.setText(Util.removeZero(batchCount + ""));
                et_count.setSelection(et_count.length());
            }
        });
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String countCHK = et_count.getText().toString().trim();
                if (TextUtils.isEmpty(countCHK) || !Util.isNumeric(countCHK)) {
                    CustomToast.showToast(mContext, "请输入数量");
                    return;
                }
                double count = Double.parseDouble(countCHK);
                // A count above the batch stock is rejected.
                if (count > NumberUtil.parseDouble(batch.getBatchStock())) {
                    CustomToast.showToast(mContext, "输入数量不能大于批次库存量");
                    return;
                }
                batch.setBatchCount(count);
                // Refreshes the list so the row shows the new batch count.
                mGoodsOutstockAdapter.notifyDataSetChanged();
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
        Button cancel = (Button) window.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideInput(mContext, et_count);
                dlg.cancel();
            }
        });
    }

    private boolean goodsVerifyBySerial;// 是否开启序列号录入扫描校验
    private boolean containSerial;
    private String goodsWeightType;
    private NewGoodsOutstockAdapter mGoodsOutstockAdapter;
    private List<TradeGoods> mGoodsList = new ArrayList<>();
    private EditText editGoodsWeight;

    /**
     * Order matters: serial checks, then the scale weight, then the count comparison. Each early
     * return stops stock-out.
     */
    private void verifyAllGoodsChecked() {
        // 验证是否全部商品已验货
        if (goodsVerifyBySerial && containSerial) {
            for (TradeGoods goods : mGoodsList) {
                // Exact double comparison: serial goods must have checked quantity equal to goods
                // quantity.
                if ("1".equals(goods.getBsn()) && goods.getGoods_downcount() != goods.getGoods_count()) {
                    CustomToast.showToast(mContext, "开启序列号货品必须录入序列号时，确认序列号货品应验量等于已验量！");
                    speak(2);
                    return;
                }
            }
        }

        // 数量校验判断是否是电子秤
        if (("电子秤自动称重".equals(goodsWeightType))
                && TextUtils.isEmpty(editGoodsWeight.getText().toString())) {
            // Returns after requesting a weight, so stock-out does not continue from this call.
            getWeightByBlueTooth();
            return;
        }

        // 循环所有货品，判断验货量是否与货品数量一致
        boolean isOK = false;
        for (int i = 0; i < mGoodsList.size(); i++) {
            // isOK becomes true when any item's checked quantity differs from its goods quantity.
            if (mGoodsList.get(i).getGoods_downcount() != mGoodsList.get(i).getGoods_count()) {

                isOK = true;
                break;
            }
        }

        if (isOK) {// 有不同，判断情况
            // Strict blocking is tested first, so it overrides the no-prompt setting.
            if (PreferenceUtils.getPrefBoolean(mContext, "bforbidetrade", false)) {// 严格控制
                if (scanVoice) {
                    speak("错误");
                } else {
                    speak(2);
                }
                CustomToast.showToast(mContext, "校验失败，出库被阻止");
                return;
            }
            if (PreferenceUtils.getPrefBoolean(mContext, "bnodialog", false)) {// 不提示---直接出库
                StockOutCHKConfirm();
            } else {
                // The confirmation dialog is built once and reused. The listeners are rebound on
                // every call.
                if (dialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    View view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
                    TextView tv_order_des = (TextView) view.findViewById(R.id.tv_order_des);
                    tv_cancle2 = (TextView) view.findViewById(R.id.tv_cancle);
                    tv_sure2 = (TextView) view.findViewById(R.id.tv_sure);
                    tv_order_des.setText("校验量与货品数量不一致，是否确认继续出库?");
                    builder.setView(view);
                    dialog = builder.create();
                }
                tv_cancle2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                tv_sure2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        StockOutCHKConfirm();
                    }
                });
                dialog.show();
            }

        } else {// 全部相等，直接出库
            StockOutCHKConfirm();
        }
    }
}

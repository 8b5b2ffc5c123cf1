/*
 * Binds each WaveContent to one row of the item_wave_manage layout in a BaseQuickAdapter list,
 * filling status, pick cart, shop, flag, wave type, creation time, logistics, wave number and
 * order count. The status code sets both the status text (via getWaveStauts) and its colour. The
 * wave type code, together with the stored "name" preference, picks the type label. Because rows
 * are recycled, each optional view's visibility is set again on every bind.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.bean.WaveContent;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class WaveListItemAdapter extends BaseQuickAdapter<WaveContent, BaseViewHolder> {


    public WaveListItemAdapter(Context context, List<WaveContent> data) {
        super(R.layout.item_wave_manage, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, WaveContent item) {
        // This is hidden first and shown again below only when a logistics name exists, so a
        // recycled row never keeps the previous item's logistics line.
        holder.setVisible(R.id.tv_logstic_name, false);
        holder.setText(R.id.tv_wave_stauts, getWaveStauts(item.getWavestatus()));
        holder.setVisible(R.id.tv_pickcar, true);
        // A cart code "A" gives the layout text, three spaces, the cart label and "A". With an
        // empty or null cart code, only the layout text is shown.
        if (TextUtils.isEmpty(item.getPickcart())) {
            holder.setText(R.id.tv_pickcar, item.getWaveLayout());
        } else {
            holder.setText(R.id.tv_pickcar, item.getWaveLayout() + "   拣货车:" + item.getPickcart());
        }
        holder.setVisible(R.id.tv_prepackaging, !TextUtils.isEmpty(item.getPrepackagingno()));
        // The shop line shows only when a shop name exists and the stored "name" preference is not
        // "customer_a". An unset preference reads as "", so it does not hide the line.
        holder.setVisible(R.id.tv_wave_shop, !TextUtils.isEmpty(item.getShopname()) && !PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_a"));
        holder.setVisible(R.id.tv_wave_flag, !TextUtils.isEmpty(item.getFlagname()));
        holder.setText(R.id.tv_wave_flag, "标记：" + item.getFlagname());
        // Status "1" colours the label green_24 and "0" colours it blue. Any other status uses the
        // main text colour.
        if (item.getWavestatus().equals("1")) {//状态为1代表为待拣货
            holder.setTextColor(R.id.tv_wave_stauts, mContext.getResources().getColor(R.color.green_24));
        } else if (item.getWavestatus().equals("0")) {//状态为0代表为拣货中
            holder.setTextColor(R.id.tv_wave_stauts, mContext.getResources().getColor(R.color.blue));
        } else {
            holder.setTextColor(R.id.tv_wave_stauts, mContext.getResources().getColor(R.color.text_main_color));
        }
        // Type "0" gets the multi-order label. Type "2" gets the same-type label only for the four
        // listed preference names. Every other case, including "2" under other names, falls back
        // to the single label. All three pass the setting key and wave status along with the
        // label.
        if (item.getWellentype().equals("0")) {//多单
            holder.setText(R.id.tv_type, Util.getWaveStringByPDASetting("多", "PDAWaveHidden_WaveTypeDesc", item.getWavestatus()));
        } else if (item.getWellentype().equals("2") && (PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_a")
                || PreferenceUtils.getPrefString(MyApplication.context, "name", "").equals("customer_b")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_c")
                || PreferenceUtils.getPrefString(mContext, "name", "").equals("customer_d")))
        {
            holder.setText(R.id.tv_type, Util.getWaveStringByPDASetting("同", "PDAWaveHidden_WaveTypeDesc", item.getWavestatus()));
        } else {
            holder.setText(R.id.tv_type, Util.getWaveStringByPDASetting("单", "PDAWaveHidden_WaveTypeDesc", item.getWavestatus()));
        }
        holder.setText(R.id.tv_wave_shop, "店铺：" + item.getShopname());//店铺
        holder.setText(R.id.tv_create_time, "创建时间：" + item.getCreatetime());
        if (!TextUtils.isEmpty(item.getLogisticname())) {
            holder.setVisible(R.id.tv_logstic_name, true);
            holder.setText(R.id.tv_logstic_name, "物流类型：" + item.getLogisticname());

        }
        holder.setText(R.id.tv_wave_code, "波次号：" + item.getWellenno());//波次号
        holder.setText(R.id.tv_ordernum, "订单数：" + item.getTradenum());//订单数
    }

    /**
     * Only 0, 1, 2, 3, 6 and 7 map to a label. A number such as 4 or 5 returns an empty string,
     * and a null or non-numeric status makes Integer.valueOf throw NumberFormatException.
     */
    private String getWaveStauts(String wavestatus) {
        String stauts = "";
        switch (Integer.valueOf(wavestatus)) {
            case 1:
                stauts = "待拣货";
                break;
            case 2:
                stauts = "已拣货";
                break;
            case 3://分拣中
                stauts = "分拣中";
                break;
            case 6://已完成
                stauts = "已完成";
                break;
            case 0://拣货中
                stauts = "拣货中";
                break;
            case 7://已撤销
                stauts = "已撤销";
                break;
        }
        return stauts;
    }
}

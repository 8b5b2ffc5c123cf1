/*
 * A RecyclerView adapter built on BaseQuickAdapter that shows replenishment orders using the
 * item_wave_manage layout. The library inflates the row and calls convert once per item. One
 * chained call on the helper sets each field's visibility and text.
 */
package com.df.cloud.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.R;
import com.df.cloud.bean.ReplenishmentOrder;

import java.util.List;

public class ReplenishmentRecycAdapter extends BaseQuickAdapter<ReplenishmentOrder, BaseViewHolder> {
    public ReplenishmentRecycAdapter(List<ReplenishmentOrder> data) {
        super(R.layout.item_wave_manage, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ReplenishmentOrder item) {
        // The source-area and target-area rows depend on whether their names are non-empty, while
        // the type and source fields are always made visible. Each text is still set when its row
        // is hidden, so a missing area name gives just the label or the text null.
        helper.setVisible(R.id.tv_logstic_name, !TextUtils.isEmpty(item.getWAreaName())).//源库区
                setVisible(R.id.tv_pickcar, !TextUtils.isEmpty(item.getWAreaName_Target())).//目的库区
                setVisible(R.id.tv_type, true).//补货库区
                setVisible(R.id.tv_source, true).//补货来源
                setText(R.id.tv_wave_code, "补货单号：" + item.getOrderNO()).
                setText(R.id.tv_ordernum, "待补：" + item.getTotalCount()).
                setText(R.id.tv_wave_stauts, item.getCurStatus()).
                setText(R.id.tv_create_time, "创建时间：" + item.getRegDate()).
                setText(R.id.tv_pickcar, "目的库区：" + item.getWAreaName_Target()).
                setText(R.id.tv_logstic_name, "来源库区：" + item.getWAreaName()).
                setText(R.id.tv_source, "来源：" + item.getReplenishFrom());
    }
}

/*
 * Fills one stock card per GoodsWarehouse item through BaseQuickAdapter, which inflates
 * adapter_goods_info and calls convert for each bound row. Counts are turned into strings and
 * passed through Util.removeZero. Taps on four child views are registered with the library, so the
 * hosting screen receives them through its child-click listener along with the item position.
 */
package com.df.cloud.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.R;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.util.Util;

import java.util.List;

public class WarehouseGoodsRecycAdapter extends BaseQuickAdapter<GoodsWarehouse, BaseViewHolder> {

    public WarehouseGoodsRecycAdapter(List<GoodsWarehouse> data) {
        super(R.layout.adapter_goods_info, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, GoodsWarehouse item) {
        helper.setText(R.id.tv_warehouse_name, item.getWarehouse_name());
        helper.setText(R.id.tv_goods_position, item.getPosition_name());
        helper.setText(R.id.tv_goods_temp_position, item.getTemp_position());
        helper.setText(R.id.tv_goods_positionremark, item.getPositionremark());
        // Concatenating with "" turns the value into a string whatever its type, so removeZero
        // always gets a string.
        helper.setText(R.id.tv_goods_totalnum, Util.removeZero(""+item.getStock()));
        helper.setText(R.id.tv_goods_ordernum, Util.removeZero(""+item.getOrdercount()));
        helper.setText(R.id.tv_goods_plannum, Util.removeZero(""+item.getSndcount()));
        helper.setText(R.id.tv_goods_ontheway, Util.removeZero(""+item.getPurchasecount()));
        // An empty in or out transfer count shows blank instead of passing an empty string to
        // removeZero.
        helper.setText(R.id.tv_goods_dbincount, TextUtils.isEmpty(item.getDbincount())?
                "" : Util.removeZero(""+item.getDbincount()));
        helper.setText(R.id.tv_goods_dboutcount, TextUtils.isEmpty(item.getDboutcount())?
                "" : Util.removeZero(""+item.getDboutcount()));
        helper.setText(R.id.tv_seven_days_sales, "7天销量："+Util.removeZero(""+item.getSellcountweek()));
        helper.setText(R.id.tv_thirty_days_sales, "30天销量："+Util.removeZero(""+item.getSellcountmonth()));
        // The check-all link appears only when a position list exists. The position and
        // temp-position labels hide when their text is empty.
        helper.setVisible(R.id.tv_check_all, !TextUtils.isEmpty(item.getPositionlist()));
        helper.setVisible(R.id.tv_goods_position, !TextUtils.isEmpty(item.getPosition_name()));
        helper.setVisible(R.id.tv_goods_temp_position, !TextUtils.isEmpty(item.getTemp_position()));

        // tv_positionremark_edit and tv_check_all_stock get no content here but still report taps.
        helper.addOnClickListener(R.id.tv_check_all);
        helper.addOnClickListener(R.id.tv_positionremark_edit);
        helper.addOnClickListener(R.id.tv_check_all_stock);
        helper.addOnClickListener(R.id.tv_goods_position);
    }

}

/*
 * Lists each warehouse's name and stock for one goods item, one row per GoodsWarehouse, binding
 * through BaseListAdapter's bindView with a cached view holder.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * 各仓库库存数
 */

public class WarehouseStockAdapter extends BaseListAdapter<GoodsWarehouse> {

    private Context mContext;

    public WarehouseStockAdapter(Context context, List<GoodsWarehouse> mList) {
        super(context,mList);
        mContext = context;
    }

    @Override
    public View bindView(int i, View view, ViewGroup parent) {
        Viewholder viewholder = null;
        // The holder is tagged before its fields are filled; this is harmless because the tag
        // holds the same object, which is complete before the method returns.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_warehouse_stock, null);
            viewholder = new Viewholder();
            view.setTag(viewholder);

            viewholder.tv_warehouse_name = (TextView) view.findViewById(R.id.tv_warehouse_name);
            viewholder.tv_warehouse_stock = (TextView) view.findViewById(R.id.tv_warehouse_stock);
        } else {
            viewholder = (Viewholder) view.getTag();
        }

        GoodsWarehouse goods = getList().get(i);
        viewholder.tv_warehouse_name.setText(goods.getWarehouse_name());
        // The stock is concatenated into a string so that Util.removeZero can format it.
        viewholder.tv_warehouse_stock.setText(Util.removeZero(""+goods.getStock()));
        return view;
    }

    /**
     * Static, so the holder keeps no reference to the adapter.
     */
    static class Viewholder {
        TextView tv_warehouse_name;
        TextView tv_warehouse_stock;
    }
}

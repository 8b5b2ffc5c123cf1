/*
 * Renders wave allocation goods as simple rows, one per WaveStorageGoods, showing the shelf
 * position name and the count still to be picked, truncated to an integer.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.WaveStorageGoods;

import java.util.List;

/**
 * 波次配送商品
 */

public class WaveAllocationGoodsAdapter extends BaseListAdapter<WaveStorageGoods> {

    public WaveAllocationGoodsAdapter(Context context, List<WaveStorageGoods> mList) {
        super(context, mList);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.item_waveallo_detail, null);
        }
        // No holder is cached, so both views are looked up on every bind. The tv_goods_spec and
        // tv_goods_barcode ids are reused for the position name and the count.
        TextView tv_position_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
        TextView tv_good_num = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
        WaveStorageGoods good = getList().get(position);
        // Truncates the float count, e.g. "7.9" is shown as 7. A null or non-numeric count throws.
        int num = (int)Float.valueOf(good.getGoods_count()).floatValue();
        tv_position_name.setText("货架："+good.getPosition_name());
        tv_good_num.setText("待配货量："+num);
        return convertView;
    }

}

/*
 * Lists warehouse names and marks one chosen row with a check image. The chosen index is stored in
 * postion through setPostion, which redraws the list, and -1 means nothing is chosen.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.Warehouse;

import java.util.List;

public class WarehouseAdapter extends BaseListAdapter<Warehouse> {
    /**
     * -1 means no warehouse is chosen; any other value is compared to the row index when binding.
     */
    private int postion = -1;

    public WarehouseAdapter(Context mContext, List<Warehouse> list) {
        super(mContext, list);
    }

    /**
     * Redraws all visible rows so the check moves from the old row to the new one.
     */
    public void setPostion(int postion) {
        this.postion = postion;
        notifyDataSetChanged();
    }


    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_warehouse, null);
        }

        TextView tv_warehouse = (TextView) convertView.findViewById(R.id.tv_warehouse);
        ImageView iv_choose = (ImageView) convertView.findViewById(R.id.iv_choose);
        Warehouse warehouse = getList().get(position);
        // An empty or null name sets blank text, so a recycled view never shows another
        // warehouse's name.
        if (!TextUtils.isEmpty(warehouse.getWarehouse_name())) {
            tv_warehouse.setText(warehouse.getWarehouse_name());
        } else {
            tv_warehouse.setText("");
        }
        // The check shows only on the row whose index matches: postion 2 marks the third row.
        // Every other row, and every row when postion is -1, hides it.
        if (postion >-1 && postion == position) {
            iv_choose.setVisibility(View.VISIBLE);
        } else {
            iv_choose.setVisibility(View.GONE);
        }
        return convertView;
    }
}

/*
 * Binds each inventory order row, showing its order number, warehouse, creator and creation time,
 * each after a fixed label.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.Inventory;

import java.util.List;

public class InventoryOrderAdapter extends BaseListAdapter<Inventory> {
    public InventoryOrderAdapter(Context context, List<Inventory> list) {
        super(context, list);
    }

    /**
     * -1 matches no position, so no row is selected until setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView inflates item_inventory; a recycled one is reused, and all four
        // texts are overwritten below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_inventory, null);
        }

        TextView tvNo = convertView.findViewById(R.id.tv_inventory_no);
        TextView tvDepart = convertView.findViewById(R.id.tv_warehouse_name);
        TextView tvName = convertView.findViewById(R.id.tv_creater);
        TextView tvDate = convertView.findViewById(R.id.tv_create_time);

        Inventory item = getList().get(position);

        tvNo.setText("盘点单号：" + item.getInventory_no());
        tvDepart.setText("仓库：" + item.getWarehouse_name());
        tvName.setText("创建人：" + item.getCreater());
        tvDate.setText("创建时间：" + item.getCreate_time());

        return convertView;
    }

    /**
     * Stores the selected row and redraws all visible rows through notifyDataSetChanged.
     */
    public void setSelectPosition(int position){
        mSelectPosition = position;
        notifyDataSetChanged();
    }
}

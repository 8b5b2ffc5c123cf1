/*
 * Lists positions by name, one text line per row, using the item_instock_order layout and its
 * tv_order view.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.Position;

import java.util.List;

public class InventoryPositionAdapter extends BaseListAdapter<Position> {
    public InventoryPositionAdapter(Context context, List<Position> list) {
        super(context, list);
    }


    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is given. The single text is overwritten on every
        // bind, so a reused row shows no stale name.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_instock_order, null);
        }
        TextView tvNo = convertView.findViewById(R.id.tv_order);
        Position item = getList().get(position);
        tvNo.setText(item.getPosition_name());
        return convertView;
    }
}

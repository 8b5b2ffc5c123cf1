/*
 * Binds replenishment orders into the item_wave_manage row layout for a ListView. Each row shows
 * the order number, pending total, current status, creation time and pick positions, and the
 * layout's logistics and type fields are hidden. Child views are cached in a holder kept in the
 * row's tag.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.ReplenishmentOrder;

import java.util.List;

public class ReplenishmentListAdapter extends BaseListAdapter<ReplenishmentOrder> {
    private Context context;

    public ReplenishmentListAdapter(Context context, List<ReplenishmentOrder> list) {
        super(context, list);
        this.context = context;
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        final Viewholder holder;
        // The first inflation fills the holder. Recycled rows take it back from the tag instead of
        // looking up views again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_wave_manage, null);
            holder = new Viewholder();
            holder.tv_wave_code = (TextView) convertView.findViewById(R.id.tv_wave_code);
            holder.tv_ordernum = (TextView) convertView.findViewById(R.id.tv_ordernum);
            holder.tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
            holder.tv_wave_stauts = (TextView) convertView.findViewById(R.id.tv_wave_stauts);
            holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            holder.tv_pickcar = (TextView) convertView.findViewById(R.id.tv_pickcar);
            holder.tv_logstic_name = (TextView) convertView.findViewById(R.id.tv_logstic_name);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }
        ReplenishmentOrder entity = getList().get(position);

        holder.tv_logstic_name.setVisibility(View.GONE);
        holder.tv_logstic_name.setVisibility(View.GONE);
        // INVISIBLE keeps the type field's space in the row, whereas GONE on the logistics name
        // removes it from the layout.
        holder.tv_type.setVisibility(View.INVISIBLE); // 类型隐藏

        // Getter values are joined to their labels with no empty check, so a missing value shows
        // as just the label or as the text null.
        holder.tv_wave_code.setText("补货单号：" + entity.getOrderNO());
        holder.tv_ordernum.setText("待补：" + entity.getTotalCount());
        holder.tv_wave_stauts.setText(entity.getCurStatus());
        holder.tv_create_time.setText("创建时间：" + entity.getRegDate());
        holder.tv_pickcar.setText("拣货货位：" + entity.getPositionsName());
        return convertView;
    }

    /**
     * Static, so each holder carries no reference to the adapter.
     */
    static class Viewholder {
        TextView tv_wave_code, tv_ordernum, tv_wave_stauts, tv_create_time, tv_pickcar, tv_type,
                tv_logstic_name;
    }
}

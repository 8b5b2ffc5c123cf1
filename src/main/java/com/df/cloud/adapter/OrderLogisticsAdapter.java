/*
 * Lists logistics entries (PostOrderGoods), showing each one's trade number, logistics company
 * name and tracking id. A row's background is painted green when the item is flagged as selected
 * and white otherwise. The adapter relies on BaseListAdapter for its inflater and item list. It
 * caches each row's views in a Viewholder kept as the view's tag, so recycled rows skip the
 * lookups.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PostOrderGoods;

import java.util.List;

public class OrderLogisticsAdapter extends BaseListAdapter<PostOrderGoods> {
    private Context mContext;

    public OrderLogisticsAdapter(Context context, List<PostOrderGoods> list) {
        super(context, list);
        this.mContext = context;
    }

    @Override
    public View bindView(int position, View view, ViewGroup parent) {
        Viewholder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_order_logstic, null);
            holder = new Viewholder();
            view.setTag(holder);
            holder.tv_order_no = (TextView) view.findViewById(R.id.tv_order_no);
            holder.tv_logstic_name = (TextView) view.findViewById(R.id.tv_logstic_name);
            holder.tv_logstic_no = (TextView) view.findViewById(R.id.tv_logstic_no);
            holder.ll_order = (LinearLayout) view.findViewById(R.id.ll_order);
        } else {
            holder = (Viewholder) view.getTag();
        }
        // The item is read from the base adapter's list, so each bind reflects the item's current
        // selected flag.
        PostOrderGoods item = getList().get(position);
        holder.tv_order_no.setText(item.getTradeNO());
        holder.tv_logstic_name.setText(item.getLogisticName());
        holder.tv_logstic_no.setText(item.getPostID());

        // Both branches set a color because a recycled row may still carry the other background.
        if (item.isSelected()) {
            holder.ll_order.setBackgroundColor(mContext.getResources().getColor(R.color.green_24));
        } else {
            holder.ll_order.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        return view;
    }

    static class Viewholder {
        TextView tv_order_no;
        TextView tv_logstic_name;
        TextView tv_logstic_no;
        LinearLayout ll_order;
    }
}

/*
 * Shows a list of orders, one row per OrderBean. Each row gives the order's trade number after an
 * "订单号：" label and its warehouse name after a "仓库：" label. getView inflates item_order only when
 * Android passes in no recycled row. It keeps the looked-up TextViews in a ViewHolder stored as
 * the view's tag, so later binds reuse both the row and its holder and only reset the two texts.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.bean.OrderBean;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
    private Context context;
    List<OrderBean> operatorlist;
    public OrderListAdapter(Context context, List<OrderBean> operatorlist){
        this.context = context;
        // The list is held by reference, not copied, so edits the caller makes to it change what
        // the adapter reports.
        this.operatorlist = operatorlist;
    }
    @Override
    public int getCount() {
        // The row count is the current size of that shared list.
        return operatorlist.size();
    }

    @Override
    public Object getItem(int position) {
        return operatorlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_order, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder in its tag, so no findViewById lookups are
            // repeated.
            holder = (ViewHolder) convertView.getTag();
        }
        OrderBean bean = (OrderBean) getItem(position);
        holder.tv_order_no.setText("订单号："+bean.getTradeno());
        holder.tv_order_layout.setText("仓库："+bean.getWarehousename());
        return convertView;
    }

    class ViewHolder {
        public TextView tv_order_no;
        public TextView tv_order_layout;
        public ViewHolder(View itemView) {
            tv_order_no = (TextView) itemView.findViewById(R.id.tv_order_no);
            tv_order_layout = (TextView) itemView.findViewById(R.id.tv_order_layout);
        }
    }
}

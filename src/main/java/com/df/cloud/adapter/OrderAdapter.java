/*
 * Shows a list of TradeGoods as rows of order number and layout text. Each recycled row's views
 * are reused through a ViewHolder kept in its tag.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.bean.TradeGoods;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference and read directly on every count and bind. Changes the caller makes to the
     * list appear after notifyDataSetChanged. A null list fails in getCount.
     */
    List<TradeGoods> operatorlist;

    public OrderAdapter(Context context, List<TradeGoods> operators) {
        this.context = context;
        this.operatorlist = operators;
    }

    @Override
    public int getCount() {
        return operatorlist.size();
    }

    @Override
    public Object getItem(int i) {
        return operatorlist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_order, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }
        // getItem returns Object, so the entry is cast back to TradeGoods here. The order label
        // puts the "订单号：" prefix before the trade number.
        TradeGoods tradeGoods = (TradeGoods) getItem(i);
        viewHolder.tv_order_no.setText("订单号："+tradeGoods.getTradeNo());
        viewHolder.tv_order_layout.setText(tradeGoods.getTradeLayout());
        return convertView;
    }


    class ViewHolder {
        public TextView tv_order_no;
        public TextView tv_order_layout;
        /**
         * Looks up the two labels once per inflated row. Later binds reuse them through the tag.
         */
        public ViewHolder(View view) {
            tv_order_no = view.findViewById(R.id.tv_order_no);
            tv_order_layout = view.findViewById(R.id.tv_order_layout);
        }
    }
}

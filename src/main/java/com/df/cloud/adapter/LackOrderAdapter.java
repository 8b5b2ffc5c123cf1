/*
 * Shows one row per shortage order in the item_lack_order layout, with its trade number,
 * registration time and registering operator. It inflates only when no recycled view is given, and
 * it looks up the three text views again on every bind.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.OrderBean;

import java.util.List;

public class LackOrderAdapter extends BaseListAdapter<OrderBean> {

    public LackOrderAdapter(Context context, List<OrderBean> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.item_lack_order, null);
        }

        TextView tvOrder = (TextView) view.findViewById(R.id.tv_Order);
        TextView tvRegDate = (TextView) view.findViewById(R.id.tv_regDate);
        TextView tvOperator = (TextView) view.findViewById(R.id.tv_operator);

        OrderBean mOrder = getList().get(position);

        tvOrder.setText(mOrder.getTradeno());
        tvRegDate.setText(mOrder.getRegtime());
        tvOperator.setText(mOrder.getRegoperator());

        return view;
    }
}

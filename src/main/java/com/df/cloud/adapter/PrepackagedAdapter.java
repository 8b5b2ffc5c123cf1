/*
 * Lists prepackaged orders, each row showing the prepack number above a nested MyListView of that
 * order's goods. Each bind builds a new TradeAdapter over the order's goods list, so a reused row
 * never keeps the goods of the order it showed before.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PrepackagedOrder;
import com.df.cloud.view.MyListView;

import java.util.List;

public class PrepackagedAdapter extends BaseListAdapter<PrepackagedOrder> {

    private Context mContext;

    public PrepackagedAdapter(Context context, List<PrepackagedOrder> list) {
        super(context, list);
        mContext = context;
    }


    @Override
    public View bindView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.item_prepackaged, null);
        }
        TextView tvOrderNo = (TextView) view.findViewById(R.id.tv_list);
        MyListView lvGoods = (MyListView) view.findViewById(R.id.lv_order_goods);
        // The nested list gets a fresh adapter on every bind, and setType(1) is applied only after
        // setAdapter and notifyDataSetChanged have run.
        TradeAdapter goodsAdapter = new TradeAdapter(mContext, getList().get(position).getGoods_list());
        lvGoods.setAdapter(goodsAdapter);
        goodsAdapter.notifyDataSetChanged();
        goodsAdapter.setType(1);

        tvOrderNo.setText("预包编号：" + getList().get(position).getPrepackagingno());

        return view;
    }

}

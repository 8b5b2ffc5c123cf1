package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;

import java.util.List;

/**
 * The orders put aside on the stock-out check screen, listed by the code they were scanned with
 * (item_common without its icon).
 */
public class StockOutTemporaryTradeAdapter extends BaseListAdapter<String> {

    public StockOutTemporaryTradeAdapter(Context mContext, List<String> list) {
        super(mContext, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_common, null);
        }
        TextView tv_operater = (TextView) convertView.findViewById(R.id.tv_operater);
        convertView.findViewById(R.id.iv_operater).setVisibility(View.GONE);
        tv_operater.setText(getList().get(position));
        return convertView;
    }
}

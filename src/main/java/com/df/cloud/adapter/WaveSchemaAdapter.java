/*
 * Shows each WaveSchemaBean as one item_instock_order row: the schema name, plus a choose mark
 * that is visible only while the bean is checked. Rows are drawn through BaseListAdapter.bindView,
 * so any child click listeners registered on the base adapter also apply here.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.WaveSchemaBean;

import java.util.List;

public class WaveSchemaAdapter extends BaseListAdapter<WaveSchemaBean> {

    public WaveSchemaAdapter(Context mContext, List<WaveSchemaBean> list) {
        super(mContext, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a missing view is inflated. A recycled view is reused, and the two lookups
            // below run on every bind because no holder is cached.
            convertView = mInflater.inflate(R.layout.item_instock_order, null);
        }
        TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);
        ImageView iv_choose = (ImageView) convertView.findViewById(R.id.iv_choose);
        WaveSchemaBean waveSchemaBean = getList().get(position);
        tv_order.setText(waveSchemaBean.getWaveschemaname());
        // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift when
        // the checked state changes.
        if (waveSchemaBean.isChecked())
            iv_choose.setVisibility(View.VISIBLE);
        else
            iv_choose.setVisibility(View.INVISIBLE);
        return convertView;
    }
}

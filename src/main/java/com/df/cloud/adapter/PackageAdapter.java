/*
 * Binds each PreciseInfo of the list to one row of item_warehouse, showing its value as the
 * package name. Rows are recycled through convertView, and the inflater and list come from
 * BaseListAdapter.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PreciseInfo;

import java.util.List;

/**
 * Package (packing material) names for the package drop-down, one row each (item_warehouse
 * without its tick).
 */
public class PackageAdapter extends BaseListAdapter<PreciseInfo> {

    public PackageAdapter(Context mContext, List<PreciseInfo> list) {
        super(mContext, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only a null convertView inflates a new item_warehouse
        // view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_warehouse, null);
        }
        TextView tv_warehouse = (TextView) convertView.findViewById(R.id.tv_warehouse);
        // Hidden on every bind, not only when inflating, so a reused row also shows no tick.
        convertView.findViewById(R.id.iv_choose).setVisibility(View.GONE);
        tv_warehouse.setText(getList().get(position).getValue());
        return convertView;
    }
}

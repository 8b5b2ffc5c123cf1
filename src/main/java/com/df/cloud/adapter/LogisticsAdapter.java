/*
 * Shows one row per logistics entry, with its name and two counts labelled single and multi, in
 * the item_order_collecting layout. It inflates a row only when none is recycled. The three text
 * views are cached in a Viewholder stored in the row's tag and read back on reuse.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.LogisticsCollectingInfo;

import java.util.List;

public class LogisticsAdapter extends BaseListAdapter<LogisticsCollectingInfo> {
    private Context mContext;

    public LogisticsAdapter(Context context, List<LogisticsCollectingInfo> list) {
        super(context, list);
        mContext = context;
    }

    @Override
    public View bindView(int position, View view, ViewGroup parent) {
        Viewholder viewholder;

        // The holder is created and tagged only with a new view, so a recycled view always already
        // carries its holder.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_order_collecting, null);
            viewholder = new Viewholder();
            view.setTag(viewholder);

            viewholder.tv_logistics_name = (TextView) view.findViewById(R.id.tv_logistics_name);
            viewholder.tv_single_num = (TextView) view.findViewById(R.id.tv_single_num);
            viewholder.tv_more_num = (TextView) view.findViewById(R.id.tv_more_num);
        } else {
            viewholder = (Viewholder) view.getTag();
        }

        final LogisticsCollectingInfo info = getList().get(position);
        viewholder.tv_logistics_name.setText(info.getLogisticname());
        // The single and multi counts are passed to setText exactly as the item returns them.
        viewholder.tv_single_num.setText(info.getSinglecount());
        viewholder.tv_more_num.setText(info.getMulticount());
        return view;
    }

    static class Viewholder {
        TextView tv_logistics_name;
        TextView tv_single_num;
        TextView tv_more_num;
    }
}

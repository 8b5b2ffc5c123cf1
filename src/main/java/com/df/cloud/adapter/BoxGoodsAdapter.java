/*
 * Shows each boxed goods item as its name plus labelled spec, unit and count, caching the child
 * views in a ViewHolder kept in the row's tag.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.BoxGoods;

import java.util.List;

public class BoxGoodsAdapter extends BaseListAdapter<BoxGoods> {

    public BoxGoodsAdapter(Context context, List<BoxGoods> list) {
        super(context, list);
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only for a newly inflated row; recycled rows reuse the holder saved
        // in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_boxgoods, null);
            holder.tv_goodsname = (TextView) convertView.findViewById(R.id.tv_goodsname);
            holder.tv_specname = (TextView) convertView.findViewById(R.id.tv_specname);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.tv_gooodscount = (TextView) convertView.findViewById(R.id.tv_goodscount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BoxGoods data = getList().get(position);
        holder.tv_goodsname.setText(data.getGoods_name());
        holder.tv_specname.setText("规格：" + data.getSpec_name());
        holder.tv_unit.setText("单位：" + data.getUnit());
        // The count is shown as the bean returns it, without passing through Util.removeZero.
        holder.tv_gooodscount.setText("数量：" + data.getGoods_count());
        return convertView;
    }

    /**
     * Holds the four text views found once per inflated row.
     */
    public class ViewHolder {
        TextView tv_goodsname, tv_specname, tv_unit, tv_gooodscount;
    }

    /**
     * -1 is the starting value, meaning no row is selected.
     */
    private int mSelectPosition = -1;

    /**
     * Stores the selected index and redraws the list.
     */
    public void setSelectPosition(int selectPosition) {
        mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }

}

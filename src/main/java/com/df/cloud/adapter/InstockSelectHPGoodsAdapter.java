/*
 * Binds goods rows showing name, spec and unit, reusing a ViewHolder kept in each row's tag.
 * setSelectPosition stores a row index and redraws the list.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.model.InstockGoods;

import java.util.List;

public class InstockSelectHPGoodsAdapter extends BaseListAdapter<InstockGoods> {
    private int mSelectPosition = -1;

    public InstockSelectHPGoodsAdapter(Context context, List<InstockGoods> list) {
        super(context, list);
    }

    @Override
    public View bindView(final int position, View convertView, final ViewGroup parent) {
        InstockGoods item = getList().get(position);
        ViewHolder holder;
        // The layout is inflated and its views looked up only for new rows; recycled rows reuse
        // the holder stored in their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_select_goods, null);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_spec_name);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null or empty spec becomes "" so the label shows only the prefix instead of "null".
        String tempspecname = !TextUtils.isEmpty(item.getSpecName()) ? item.getSpecName() : "";

        holder.tv_goods_name.setText(item.getGoodsName());
        holder.tv_spec_name.setText("规格：" + tempspecname);
        // The unit gets the same empty-string fallback as the spec.
        holder.tv_unit.setText("单位：" + (TextUtils.isEmpty(item.getUnit()) ? "" : item.getUnit()));
        return convertView;
    }

    public class ViewHolder {
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_unit;
    }

    /**
     * Stores the index and redraws every row.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }
}

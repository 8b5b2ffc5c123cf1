/*
 * Lists warehouse goods records for selection in item_select_goods rows, showing the goods name
 * and a spec label. Views are cached through a holder in the tag, and setSelectPosition stores an
 * index that starts at -1 and then refreshes the list.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.GoodsWarehouse;

import java.util.List;

public class SelectHPGoodsAdapter extends BaseListAdapter<GoodsWarehouse> {
    private int mSelectPosition = -1;

    public SelectHPGoodsAdapter(Context context, List<GoodsWarehouse> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // The record is read before the view is prepared; the binding below uses it only after a
        // holder is ready.
        GoodsWarehouse mGood = getList().get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_select_goods, null);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_spec_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null or empty spec becomes "", so the label never reads as the prefix followed by
        // "null", which plain string concatenation of null would produce.
        String spec = "";
        if(!TextUtils.isEmpty(mGood.getSpec_name())){
            spec = mGood.getSpec_name();
        }
        holder.tv_goods_name.setText(mGood.getGoods_name());
        holder.tv_spec_name.setText("规格：" + spec);
        return convertView;
    }

    /**
     * Stores the index and redraws the whole list.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView tv_goods_name;
        TextView tv_spec_name;
    }
}

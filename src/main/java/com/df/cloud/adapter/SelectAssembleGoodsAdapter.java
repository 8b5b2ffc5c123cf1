/*
 * Lists assemble-goods records for selection in the shared item_select_goods row layout, showing
 * only each record's bom name and hiding the spec line. Rows keep their holder in the view tag, so
 * recycled views skip the lookups, and setSelectPosition stores an index that starts at -1 and
 * then refreshes the list.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.AssembleGoods;

import java.util.List;

/**
 * 描述： 选择组装货品适配器
 */
public class SelectAssembleGoodsAdapter extends BaseListAdapter<AssembleGoods> {
    private int mSelectPosition = -1;

    public SelectAssembleGoodsAdapter(Context context,List<AssembleGoods> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated and its holder stored only when there is no view to recycle.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_select_goods,null);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_spec_name);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        AssembleGoods mGood = getList().get(position);
        holder.tv_goods_name.setText(mGood.getBomname());
        // The spec line is hidden on every bind, so no row of this list ever shows it.
        holder.tv_spec_name.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Stores the index and redraws the whole list.
     */
    public void setSelectPosition(int position){
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    public class ViewHolder{
        TextView tv_goods_name;
        TextView tv_spec_name;
    }
}

/*
 * Lists inventory goods for selection in item_select_goods rows, showing each record's name, spec
 * and stock after their label prefixes. The holder is cached in the view tag, so recycled rows are
 * only rebound, and setSelectPosition stores an index that starts at -1 and then refreshes the
 * list.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PDGoodsInfo;
import com.df.cloud.util.Util;

import java.util.List;

public class SelectGoodsAdapter extends BaseListAdapter<PDGoodsInfo> {
    private int mSelectPosition = -1;

    public SelectGoodsAdapter(Context context, List<PDGoodsInfo> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // The three text views are looked up once for each inflated row, and a reused row takes
        // them from its tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_select_goods,null);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_spec_name);
            holder.tv_goods_stock = (TextView) convertView.findViewById(R.id.tv_goods_stock);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        PDGoodsInfo mGood = getList().get(position);
        holder.tv_goods_name.setText(mGood.getGoods_name());
        holder.tv_spec_name.setText("规格："+mGood.getSpec_name());
        // Appending "" turns the stock number into text, and Util.removeZero formats that text
        // before it follows the stock label.
        holder.tv_goods_stock.setText("库存："+ Util.removeZero(mGood.getStock()+""));

        return convertView;
    }

    /**
     * Stores the index and calls notifyDataSetChanged so every visible row is rebound.
     */
    public void setSelectPosition(int position){
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    public class ViewHolder{
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_stock;
    }
}

/*
 * Shows the goods of a post order for printing, one row per item with name, spec, unit, barcode
 * and picked count. Row views are looked up once when a row is inflated and kept in a ViewHolder
 * stored as the view's tag, so reused rows skip the lookups.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PostOrderGoods;
import com.df.cloud.util.Util;

import java.util.List;

public class PostOrderPrintAdapter extends BaseListAdapter<PostOrderGoods>{
    public PostOrderPrintAdapter(Context context, List<PostOrderGoods> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if(convertView==null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_post_order_goods, null);
            vh.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            vh.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            vh.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            vh.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            vh.tv_goods_count = (TextView) convertView.findViewById(R.id.tv_goods_count);
            convertView.setTag(vh);
        }else{
            // A reused row already carries the ViewHolder attached when it was first inflated.
            vh = (ViewHolder) convertView.getTag();
        }

        PostOrderGoods item = getList().get(position);

        vh.tv_goods_name.setText(item.getGoodsName());
        // An empty or null spec or unit shows the label alone instead of the word "null" that
        // string concatenation would produce.
        vh.tv_spec_name.setText("规格："+(TextUtils.isEmpty(item.getSpecName())?"":item.getSpecName()));
        vh.tv_goods_unit.setText("单位："+(TextUtils.isEmpty(item.getUnit())?"":item.getUnit()));
        vh.tv_goods_barcode.setText("条码："+item.getBarCode());
        // The picked count appears without a label, turned into a string and passed through
        // Util.removeZero.
        vh.tv_goods_count.setText(Util.removeZero(""+item.getPickedCount()));

        return convertView;
    }

    public class ViewHolder{
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_goods_barcode;
        TextView tv_goods_count;
    }
}

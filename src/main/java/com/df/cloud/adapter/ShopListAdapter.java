/*
 * Lists shop names from ShopBean rows and shows a check image on the one row whose position equals
 * a stored string index, which setOrdPosition sets before redrawing.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.ShopBean;

import java.util.List;

public class ShopListAdapter extends BaseListAdapter<ShopBean> {
    private Context context;

    public ShopListAdapter(Context context, List<ShopBean> datas) {
        super(context, datas);
        this.context = context;
    }

    /**
     * Selected row as the decimal text of its position, such as "2"; null or empty marks no row.
     */
    private String selectOrderPosition;

    public void setOrdPosition(String positon) {
        selectOrderPosition = positon;
        notifyDataSetChanged();
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_instock_order,null);
        }
        ShopBean shopOrder = getList().get(position);
        TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);
        ImageView iv_choose = (ImageView) convertView.findViewById(R.id.iv_choose);
        iv_choose.setVisibility(View.GONE);
        tv_order.setText(shopOrder.getShopName());

        // The position is turned into text for the comparison, so position 2 matches "2" but not
        // "02" or " 2".
        if (!TextUtils.isEmpty(selectOrderPosition) && selectOrderPosition.equals(position + "")) {
            iv_choose.setVisibility(View.VISIBLE);
        } else {
            iv_choose.setVisibility(View.GONE);
        }
        return convertView;
    }


}

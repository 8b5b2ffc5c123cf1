/*
 * Shows PositionInfo entries as a one-line list of location names and puts a check image on the
 * entry whose name equals the string given to setPosition. With any type other than 1, each name
 * also gets a suffix taken from its status.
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
import com.df.cloud.bean.PositionInfo;

import java.util.List;

public class HwAdapter extends BaseListAdapter<PositionInfo> {
    /**
     * An empty string marks no entry.
     */
    private String mPosition = "";
    private Context context;
    private int type = 1;

    public HwAdapter(Context context, List<PositionInfo> list) {
        super(context, list);
        this.context = context;
    }

    /**
     * Only stores the name; the check image moves when rows are next bound.
     */
    public void setPosition(String position) {
        mPosition = position;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public View bindView(final int position, View v, ViewGroup parent) {
        if (v == null) {
            v = mInflater.inflate(R.layout.item_instock_order, null);
        }
        final PositionInfo item = getList().get(position);
        TextView tv_order = (TextView) v.findViewById(R.id.tv_order);
        ImageView iv_choose = (ImageView) v.findViewById(R.id.iv_choose);
        iv_choose.setVisibility(View.GONE);
        // A non-empty status other than 1 appends (暂). A status of 1, or an empty or null status,
        // appends (拣).
        if (type!=1) {
            tv_order.setText(item.getPosition_name() + ((!TextUtils.isEmpty(item.getPosition_status()) && !item.getPosition_status().equals("1") ? "(暂)" : "(拣)")));
        } else {
            tv_order.setText(item.getPosition_name());
        }
        // Entries without a name are never marked, even when mPosition is also empty.
        if (TextUtils.isEmpty(item.getPosition_name()) || TextUtils.isEmpty(mPosition) || !mPosition.equals(item.getPosition_name())) {
            iv_choose.setVisibility(View.GONE);
        } else {
            iv_choose.setVisibility(View.VISIBLE);
        }
        return v;
    }

}

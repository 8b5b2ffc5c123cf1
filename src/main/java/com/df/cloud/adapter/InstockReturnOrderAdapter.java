/*
 * Binds return or exchange order rows in a list view, filling order number, registration time,
 * nickname, customer name and a status label. The field labels are fixed text set on every bind,
 * and getStatus turns the numeric status code into its label.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.ReturnOrder;

import java.util.List;

public class InstockReturnOrderAdapter extends BaseListAdapter<ReturnOrder> {
    private int mSelectPosition = -1;
    private int type = 0;

    public InstockReturnOrderAdapter(Context context, List<ReturnOrder> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, final ViewGroup parent) {
        // No holder pattern here: every bind looks up the views again, whether the row is new or
        // recycled.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_instock_order_new, null);
        }
        final TextView tv_OrderID = (TextView) convertView.findViewById(R.id.tv_OrderID);
        TextView tv_RegDate = (TextView) convertView.findViewById(R.id.tv_regDate);
        TextView tv_ProviderName = (TextView) convertView.findViewById(R.id.tv_ProviderName);
        TextView tv_CheckName = (TextView) convertView.findViewById(R.id.tv_regOperator);
        TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);

        TextView tv_status = (TextView) convertView.findViewById(R.id.tv_status);
        TextView tv_provider = convertView.findViewById(R.id.tv_provider);
        TextView tv_operator = convertView.findViewById(R.id.tv_operator);

        ReturnOrder item = getList().get(position);

        tv_OrderID.setText(item.getTrade_no());
        tv_RegDate.setText(item.getReg_time());
        tv_ProviderName.setText(item.getNickname());
        tv_CheckName.setText(item.getCustomername());
        // The captions are rewritten on each bind, so a reused row always shows this adapter's
        // captions whatever the layout defines.
        tv_order.setText("退换单号：");
        tv_provider.setText("网名：");
        tv_operator.setText("收件人：");

        tv_status.setText(getStatus(item.getTrade_status()));

        return convertView;
    }

    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    public void setPurchaseType(int type) {
        this.type = type;
    }

    /**
     * Maps codes "0" to "4" to their labels; every other value, including an empty string, falls
     * through to the last label. For example, "3" gives "已完成".
     */
    private String getStatus(String trade_status) {
        String status = "";
        if (trade_status.equals("0")) {
            status = "待收货";
        } else if (trade_status.equals("1")) {
            status = "待结算";
        } else if (trade_status.equals("2")) {
            status = "被取消";
        } else if (trade_status.equals("3")) {
            status = "已完成";
        } else if (trade_status.equals("4")) {
            status = "待审核";
        } else {
            status = "待预结算";
        }
        return status;
    }
}

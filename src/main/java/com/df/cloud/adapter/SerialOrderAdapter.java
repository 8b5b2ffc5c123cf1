/*
 * Shows Order rows with order number, cause, provider name, operator and total count, and marks
 * every row with the fixed status text "已审核". The type field picks the label wording: 0, the
 * default, gives inbound labels and any other value gives outbound labels.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.model.Order;
import com.df.cloud.util.Util;

import java.util.List;

public class SerialOrderAdapter extends BaseListAdapter<Order> {
    private int type;
    public SerialOrderAdapter(Context context, List<Order> datas) {
        super(context, datas);
        this.type = 0;
    }
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when given, but its child views are looked up again on each
        // bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_instock_order_new,null);
        }
        TextView tv_OrderID = (TextView) convertView.findViewById(R.id.tv_OrderID);
        TextView tv_regDate = (TextView) convertView.findViewById(R.id.tv_regDate);
        TextView tv_ProviderName = (TextView) convertView.findViewById(R.id.tv_ProviderName);
        TextView tv_regOperator = (TextView) convertView.findViewById(R.id.tv_regOperator);
        TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);
        TextView tv_status = (TextView) convertView.findViewById(R.id.tv_status);
        TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
        TextView tv_provider = (TextView) convertView.findViewById(R.id.tv_provider);
        Order order = getList().get(position);

        tv_OrderID.setText(order.getOrderNO());
        tv_regDate.setText(order.getTheCause());
        tv_ProviderName.setText(order.getProviderName());
        tv_regOperator.setText(order.getRegOperator());
        tv_provider.setText("总数量："+Util.removeZero(order.getTotalCount()));
        tv_status.setText("已审核");
        // Only 0 selects the inbound labels; setType(1) and setType(-1) both give the outbound
        // ones.
        if (type==0){
            tv_order.setText("入库单号：");
            tv_time.setText("入库原因：");
        }else {
            tv_order.setText("出库单号：");
            tv_time.setText("出库原因：");
        }
        return convertView;
    }

    /**
     * Maps status codes "0" to "3" to text and any other code to "被终止"; a null code throws
     * NullPointerException because equals is called on it.
     */
    private String getStatus(String oStatus){
        if (oStatus.equals("0")){
            return "待审核";
        }else if (oStatus.equals("1")){
            return "执行中";
        }else if (oStatus.equals("2")){
            return "被取消";
        }else if (oStatus.equals("3")){
            return "已完成";
        }else {
            return "被终止";
        }
    }

    /**
     * Only stores the flag; rows already on screen keep their labels until they are bound again.
     */
    public void setType(int type){
        this.type = type;
    }
}

/*
 * Binds order list rows (number, date, provider, operator, remark) for inbound flows, with labels
 * and status text chosen by the mode set through setPurchaseType. Mode 1 shows inspection orders
 * with a fixed pending status, mode 2 shows the raw status, mode 3 shows purchase returns using
 * the order ID, and any other mode shows purchase orders. getStatus maps status codes to text
 * differently in mode 3 than in the others. setPurchaseType must run before binding, since it does
 * not refresh the list.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.model.Order;

import java.util.List;

public class NewInstockOrderAdapter  extends BaseListAdapter<Order> {

    private int mSelectPosition = -1;
    /**
     * Display mode read on every bind and by getStatus; 0 is the default purchase order view.
     */
    private int type = 0;

    public NewInstockOrderAdapter(Context context, List<Order> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // No holder is used, so the child views are looked up again on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_instock_purchase_order, null);
        }
        TextView tv_orderID = (TextView) convertView.findViewById(R.id.tv_OrderID);
        TextView tv_regDate = (TextView) convertView.findViewById(R.id.tv_regDate);
        TextView tv_ProviderName = (TextView) convertView.findViewById(R.id.tv_ProviderName);
        TextView tv_regOperator = (TextView) convertView.findViewById(R.id.tv_regOperator);
        TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);
        TextView tv_status = (TextView) convertView.findViewById(R.id.tv_status);
        TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
        TextView tv_mark = (TextView) convertView.findViewById(R.id.tv_mark);
        LinearLayout ll_mark = (LinearLayout)convertView.findViewById(R.id.ll_mark);

        Order mOrder = getList().get(position);
        tv_orderID.setText(mOrder.getOrderNO());
        tv_regDate.setText(mOrder.getRegDate());
        tv_ProviderName.setText(mOrder.getProviderName());
        tv_regOperator.setText(mOrder.getRegOperator());

        if (type == 1) {
            tv_order.setText("验货单号：");
            tv_status.setText("待引用");
            tv_time.setText("验货时间：");
        } else if (type == 2) {
            tv_order.setText("采购单号：");
            tv_status.setText(mOrder.getCurStatus());
            tv_time.setText("登记时间：");
        } else if (type == 3){
            tv_order.setText("采购退货单号：");
            tv_status.setText(getStatus(mOrder.getCurStatus()));
            tv_time.setText("登记时间：");
            // Return orders show the order ID in place of the order number set above.
            tv_orderID.setText(mOrder.getOrderID());
        } else {
            tv_order.setText("采购单号：");
            tv_status.setText(getStatus(mOrder.getCurStatus()));
            tv_time.setText("登记时间：");
        }

        // The remark row is hidden when the remark is empty, so recycled rows do not keep the
        // previous text.
        if (TextUtils.isEmpty(mOrder.getRemark())) {
            ll_mark.setVisibility(View.GONE);
        } else {
            ll_mark.setVisibility(View.VISIBLE);
            tv_mark.setText(mOrder.getRemark());
        }

        return convertView;
    }

    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        notifyDataSetChanged();
    }

    public void setPurchaseType(int type) {
        this.type = type;
    }

    /**
     * Maps status codes to labels: outside mode 3, "0" to "3" map to four labels and any other
     * code falls to the terminated label; in mode 3, "0" and "1" are distinct and any other code
     * reads as cancelled.
     */
    private String getStatus(String status){
        if (type != 3){
            return status.equals("0") ? "待审核" : status.equals("1") ? "执行中" : status.equals("2") ? "被取消" : status.equals("3") ? "已完成" : "被终止";
        } else {
            return status.equals("0") ? "待执行" : status.equals("1") ? "已完成" : "被取消";
        }
    }
}

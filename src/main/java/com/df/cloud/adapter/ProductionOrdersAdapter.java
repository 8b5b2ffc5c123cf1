/*
 * Binds production order entries into the shared stock-transfer order item layout. It reuses that
 * layout's views for the production number, product name, spec, creation time, dispatched staff
 * and count, and hides the status view. setSelectPosition marks one row with a blue stroke and
 * redraws the list. getDefStauts maps a numeric status string to a display label.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.ProductionOrderBean;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * Description：生产订单列表Adapter
 */
public class ProductionOrdersAdapter extends BaseListAdapter<ProductionOrderBean> {

    /**
     * -1 matches no row, so nothing is highlighted until setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    public ProductionOrdersAdapter(Context context, List<ProductionOrderBean> list) {
        super(context, list);
    }

    @Override
    public View bindView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_stockdb_order, null);
            holder.ll_order_panel = (LinearLayout) view.findViewById(R.id.ll_order_panel);
            holder.tv_stockdb_no = (TextView) view.findViewById(R.id.tv_stockdb_no); // 单号
            holder.tv_order_status = (TextView) view.findViewById(R.id.tv_order_status); // 状态
            // The layout's warehouse-out and warehouse-in views are filled with the product name
            // and spec here.
            holder.tv_warehouseout_name = (TextView) view.findViewById(R.id.tv_warehouseout_name); // 产品名称
            holder.tv_warehousein_name = (TextView) view.findViewById(R.id.tv_warehousein_name); // 产品规格
            holder.tv_create_time = (TextView) view.findViewById(R.id.tv_create_time); // 创建时间
            holder.tv_operater = (TextView) view.findViewById(R.id.tv_operater); // 派工人员
            holder.tv_num = (TextView) view.findViewById(R.id.tv_num); // 数量
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Made visible again on every bind because the row view may be recycled.
        holder.tv_num.setVisibility(View.VISIBLE);
        ProductionOrderBean order = getList().get(position);
        //生产单号
        holder.tv_stockdb_no.setText("生产单号：" + order.getProduceid());

        // The status view is hidden for every production order row.
        holder.tv_order_status.setVisibility(View.GONE);

        //产品名称
        holder.tv_warehouseout_name.setText("产品名称：" + order.getGoodsname());
        //产品规格
        holder.tv_warehousein_name.setText("产品规格：" + order.getSpecname());
        //创建时间
        holder.tv_create_time.setText("创建时间：" + order.getPosttime());
        //派工人员
        holder.tv_operater.setText("派工人员：" + order.getStaffname());
        //数量
        holder.tv_num.setText("数量：" + Util.removeZero(order.getGoodscount()));
        // Only the selected row gets the blue stroke; the others get the default selector, which
        // clears any stroke left on a recycled view.
        if (mSelectPosition == position) {
            holder.ll_order_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_order_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        return view;
    }

    /**
     * Stores the selected index and redraws every row so the previous highlight is removed.
     */
    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        notifyDataSetChanged();
    }


    public class ViewHolder {

        LinearLayout ll_order_panel;
        TextView tv_stockdb_no; // 单号
        TextView tv_order_status; // 状态
        TextView tv_warehouseout_name; // 产品名称
        TextView tv_warehousein_name; // 产品规格
        TextView tv_create_time; // 创建时间
        TextView tv_operater; // 派工人员
        TextView tv_num; // 数量

    }

    /**
     * Parses the status with Integer.valueOf, which throws NumberFormatException on null or
     * non-numeric input, then maps the code to a label. For example, "5" gives "已部分入库", while 6
     * and any other unlisted code fall to the default and give an empty string.
     */
    private String getDefStauts(String status) {
        int value = Integer.valueOf(status);
        String defStatus = "";
        switch (value) {
            // 0=待出库,1=待入库,2=已入库,3=待审核,4=被取消,5=已部分入库,7=被终止,8=待出库审核,9=待入库审核

            case 0:
                defStatus = "待出库";
                break;
            case 1:
                defStatus = "待入库";
                break;
            case 2:
                defStatus = "已入库";
                break;
            case 3:
                defStatus = "待审核";
                break;
            case 4:
                defStatus = "被取消";
                break;
            case 5:
                defStatus = "已部分入库";
                break;
            case 7:
                defStatus = "被终止";
                break;
            case 8:
                defStatus = "待出库审核";
                break;
            case 9:
                defStatus = "待入库审核";
                break;
            default:
                defStatus = "";
                break;
        }
        return defStatus;
    }

}

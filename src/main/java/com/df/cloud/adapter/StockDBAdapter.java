/*
 * Binds transfer orders into reused rows that show the bill number, a status label, the out and in
 * warehouses, the creation time and the operator, and outlines the row chosen through
 * setSelectPosition. The status arrives as a numeric string and getDefStauts turns it into display
 * text.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.StockDBOrder;

import java.util.List;

public class StockDBAdapter extends BaseListAdapter<StockDBOrder> {

    /**
     * -1 matches no row, so nothing is outlined until setSelectPosition is called.
     */
    private int mSelectPosition = -1;
    public StockDBAdapter(Context context, List<StockDBOrder> list) {
        super(context, list);
    }

    /**
     * Reuses the holder stored in convertView's tag; only the outline depends on the row state,
     * and it is set on every bind.
     */
    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_stockdb_order, null);
            holder.ll_order_panel = (LinearLayout) convertView.findViewById(R.id.ll_order_panel);
            holder.tv_stockdb_no = (TextView) convertView.findViewById(R.id.tv_stockdb_no);
            holder.tv_order_status = (TextView) convertView.findViewById(R.id.tv_order_status);
            holder.tv_warehouseout_name = (TextView) convertView.findViewById(R.id.tv_warehouseout_name);
            holder.tv_warehousein_name = (TextView) convertView.findViewById(R.id.tv_warehousein_name);
            holder.tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
            holder.tv_operater = (TextView) convertView.findViewById(R.id.tv_operater);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StockDBOrder stockorder = getList().get(position);
        holder.tv_stockdb_no.setText("调拨单号："+stockorder.getBillNO());
        holder.tv_order_status.setText(getDefStauts(stockorder.getCurStatus()));

        holder.tv_warehouseout_name.setText("调出仓库："+stockorder.getWareHouseOutName());
        holder.tv_warehousein_name.setText("调入仓库："+stockorder.getWareHouseINName());
        holder.tv_create_time.setText("创建时间："+stockorder.getCreateTime());
        holder.tv_operater.setText("创建人："+stockorder.getOperator());

        if (mSelectPosition == position) {
            holder.ll_order_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_order_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        return convertView;
    }

    /**
     * Redraws all rows so the old outline is cleared; -1 removes it.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }
    /**
     * Integer.valueOf throws NumberFormatException on a null or non-numeric status. Codes without
     * a case, such as 6 or 10, give an empty label; for example, "5" gives "已部分入库".
     */
    private String getDefStauts(String status){
        String defaultStatus ="";
        switch (Integer.valueOf(status)) {
            case 0:
                defaultStatus = "待出库";
                break;
            case 1:
                defaultStatus = "待入库";
                break;
            case 2:
                defaultStatus = "已入库";
                break;
            case 3:
                defaultStatus = "待审核";
                break;
            case 4:
                defaultStatus = "被取消";
                break;
            case 5:
                defaultStatus = "已部分入库";
                break;
            case 7:
                defaultStatus = "被终止";
                break;
            case 8:
                defaultStatus = "待出库审核";
                break;
            case 9:
                defaultStatus = "待入库审核";
                break;
            default:
                break;
        }
        return defaultStatus;
    }

    /**
     * Stored in the row view's tag so that recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        LinearLayout ll_order_panel;
        TextView tv_stockdb_no;
        TextView tv_order_status;
        TextView tv_warehouseout_name;
        TextView tv_warehousein_name;
        TextView tv_create_time;
        TextView tv_operater;
    }
}

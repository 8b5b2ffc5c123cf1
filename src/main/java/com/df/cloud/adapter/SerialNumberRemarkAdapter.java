/*
 * Lists the serial number of each SnAndRemarkBean in its own row, each with a delete control and
 * an always-visible remark control that report the row position to listeners set by the caller.
 */
package com.df.cloud.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SnAndRemarkBean;

import java.util.List;

public class SerialNumberRemarkAdapter extends BaseListAdapter<SnAndRemarkBean> {


    private SerialDel serialDel;
    private ItemRemarkClick itemRemarkClick;
    public void setSerialDel(SerialDel delclick){
        serialDel = delclick;
    }

    public void setItemRemarkClick(ItemRemarkClick remarkClick){
        itemRemarkClick = remarkClick;
    }
    public interface SerialDel{
        void del(int position);
    }

    public interface ItemRemarkClick{
        void remarkClick(int position);
    }

    public SerialNumberRemarkAdapter(Activity activity, List<SnAndRemarkBean> list) {
        super(activity, list);
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so nothing carries over
        // between items and each bind builds fresh views.
        convertView = mInflater.inflate(R.layout.item_serial_number, null);
        TextView tv_serial_number = (TextView) convertView.findViewById(R.id.tv_serial_number);
        TextView tv_del = (TextView) convertView.findViewById(R.id.tv_del);
        TextView tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
        tv_serial_number.setText(getList().get(position).getSn());

        tv_remark.setVisibility(View.VISIBLE);

        // Click handlers are attached only if a listener is already set when the row is bound;
        // setting one later has no effect on a row until it is bound again.
        if (serialDel!=null){
            tv_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serialDel.del(position);
                }
            });
        }

        if (itemRemarkClick!=null){
            tv_remark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemRemarkClick.remarkClick(position);
                }
            });
        }

        return convertView;

    }
}

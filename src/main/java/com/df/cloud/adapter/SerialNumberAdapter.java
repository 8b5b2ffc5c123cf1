/*
 * Shows a list of serial-number strings, each row with a delete text. A tap on delete hands that
 * row's position to the SerialDel set through setSerialDel, and the adapter itself never changes
 * the list.
 */
package com.df.cloud.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;

import java.util.List;

/**
 * 描述： 序列号适配器
 */
public class SerialNumberAdapter extends BaseListAdapter<String> {
    private SerialDel serialDel;
    public void setSerialDel(SerialDel serialDel) {
        this.serialDel = serialDel;
    }

    public SerialNumberAdapter(Activity activity, List<String> list) {
        super(activity, list);
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no holder or tag is
        // needed.
        View inflate = mInflater.inflate(R.layout.item_serial_number, null);
        TextView tvSerialNumber = (TextView) inflate.findViewById(R.id.tv_serial_number);
        TextView tvDel = (TextView) inflate.findViewById(R.id.tv_del);
        tvSerialNumber.setText(getList().get(position));
        // The delete listener is attached only if serialDel is set when the row is bound; rows
        // bound before setSerialDel stay inert until they are redrawn.
        if (serialDel != null) {
            tvDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    serialDel.del(position);
                }
            });
        }
        return inflate;
    }

    /**
     * Receives an index into the list; removing the entry and refreshing the view are left to the
     * implementer.
     */
    public interface SerialDel {
        void del(int position);
    }

}

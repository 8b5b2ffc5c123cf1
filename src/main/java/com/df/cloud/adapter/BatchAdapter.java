/*
 * Lists batches by batch number and puts a checkmark on each row whose number equals the value set
 * through setBatchNo.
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
import com.df.cloud.bean.BatchinfoBean;

import java.util.List;

public class BatchAdapter extends BaseListAdapter<BatchinfoBean> {

    public BatchAdapter(Context context, List<BatchinfoBean> list) {
        super(context, list);
    }

    /**
     * 批次code
     */
    private String batchNo = "";


    /**
     * Redraws the list so the checkmark moves to the matching row.
     */
    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
        notifyDataSetChanged();
    }

    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.item_warehouse, null);
        }
        TextView tv_warehouse = (TextView) convertView.findViewById(R.id.tv_warehouse);
        ImageView iv_choose = (ImageView) convertView.findViewById(R.id.iv_choose);
        BatchinfoBean batch = getList().get(position);

        // An empty or null batch number shows blank text, which also clears any text left by a
        // recycled row.
        if (!TextUtils.isEmpty(batch.getBatchNo())) {
            tv_warehouse.setText(batch.getBatchNo());
        } else {
            tv_warehouse.setText("");
        }

        // A mark needs a non-empty selection: with "B01" selected, only rows whose number is "B01"
        // are marked, and if several rows share that number they are all marked.
        if (!TextUtils.isEmpty(batchNo) && batchNo.equals(batch.getBatchNo())) {
            iv_choose.setVisibility(View.VISIBLE);
        } else {
            iv_choose.setVisibility(View.GONE);
        }
        return convertView;
    }
}

/*
 * Lists suppliers by provider name and shows a mark icon on each row whose name equals the
 * selected supplier string. Selection goes by name, not by position, so every row with a matching
 * name is marked.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SupplierInfo;

import java.util.List;

/**
 * 供应商列表
 */
public class SupplierAdapter extends BaseListAdapter<SupplierInfo> {
    
    /**
     * Compared with equals against each row's provider name during binding, so it must not be set
     * to null.
     */
    private String supplier = "";
    
    public SupplierAdapter(Context context, List<SupplierInfo> list) {
        super(context, list);
    }
    
    /**
     * Rebinds every row so the mark moves to the rows matching the new name.
     */
    public void setSelectSupplier(String name) {
        this.supplier = name;
        notifyDataSetChanged();
    }
    
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        
        final ViewHolder holder;
        
        if (convertView == null) {
            
            convertView = mInflater.inflate(R.layout.item_common, null);
            holder = new ViewHolder(convertView);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SupplierInfo mInfo = getList().get(position);
        // String.valueOf turns a null provider name into the text "null" rather than failing.
        holder.tvOperater.setText(String.valueOf(mInfo.getProvider_name()));
        if (supplier.equals(mInfo.getProvider_name())) {
            holder.ivOperater.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, so rows line up whether marked or
            // not.
            holder.ivOperater.setVisibility(View.INVISIBLE);
        }
        
        return convertView;
    }

    class ViewHolder {
        public TextView tvOperater;
        public ImageView ivOperater;
        
        public ViewHolder(View view) {
            tvOperater = (TextView) view.findViewById(R.id.tv_operater);
            ivOperater = (ImageView) view.findViewById(R.id.iv_operater);
        }
    }
    
}

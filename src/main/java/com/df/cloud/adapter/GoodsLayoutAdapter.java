/*
 * Shows a plain list of strings in the common single-line row layout, with the trailing icon
 * always hidden.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;

import java.util.List;

public class GoodsLayoutAdapter extends BaseListAdapter<String>{
	
	/**
	 * Holds the same list reference that is handed to the base class.
	 */
	List<String> layoutList;
	private Context context;
	public GoodsLayoutAdapter(Context context, List<String> list) {
		super(context, list);
		this.context = context;
		this.layoutList = list;
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup container) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = View.inflate(context, R.layout.item_common, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvOperater.setText((String) getItem(position));
		// INVISIBLE rather than GONE hides the icon but keeps its space in the row.
		holder.ivOperater.setVisibility(View.INVISIBLE);
		return convertView;
	}

	static class ViewHolder{
		public TextView tvOperater;
		public ImageView ivOperater;
		/**
		 * Looks up the row's text and icon views once, when the row is inflated.
		 */
		public ViewHolder(View convertView) {
			tvOperater = (TextView) convertView.findViewById(R.id.tv_operater);
			ivOperater = (ImageView) convertView.findViewById(R.id.iv_operater);
		}
		
	}
}

/*
 * Lists operator account names and marks the one equal to the name given through setPackagerName,
 * reusing the item_common layout with a ViewHolder stored in the tag. The name should be set
 * before rows are drawn, since setting it does not by itself refresh rows already shown.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.Operater;

import java.util.List;

public class EmployeeAccountAdapter extends BaseListAdapter<Operater> {
	private Context context;
	private String packagerName;

	public EmployeeAccountAdapter(Context mContext, List<Operater> lists) {
		super(mContext, lists);
		this.context = mContext;
	}

	public void setPackagerName(String packagerName) {
		this.packagerName = packagerName;
	}

	@Override
	public View bindView(int position, View view, ViewGroup viewGroup) {
		EmployeeAccountAdapter.ViewHolder holder;
		if (view == null) {
			view = View.inflate(context, R.layout.item_common, null);
			holder = new EmployeeAccountAdapter.ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (EmployeeAccountAdapter.ViewHolder) view.getTag();
		}
		Operater data = getList().get(position);
		holder.tvOperater.setText(String.valueOf(data.getAccountname()));
		// Reset to INVISIBLE for every row so a reused view shows the mark only when this account
		// matches; a null packager name matches no account.
		holder.ivOperater.setVisibility(View.INVISIBLE);
		if (data.getAccountname().equals(packagerName)) {
			holder.ivOperater.setVisibility(View.VISIBLE);
		}
		return view;
	}

	class ViewHolder {
		public ImageView ivOperater;
		public TextView tvOperater;

		public ViewHolder(View view) {
			this.tvOperater = (TextView) view.findViewById(R.id.tv_operater);
			this.ivOperater = (ImageView) view.findViewById(R.id.iv_operater);
		}
	}
}

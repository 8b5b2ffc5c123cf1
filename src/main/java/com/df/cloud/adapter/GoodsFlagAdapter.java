/*
 * Lists FlagBean names and shows a check icon beside the one whose name equals the selected flag;
 * setFlagSelect changes that flag and rebinds the list.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.FlagBean;

import java.util.List;

public class GoodsFlagAdapter extends BaseListAdapter<FlagBean> {
	/**
	 * Empty by default, so no row shows the icon until a flag is selected, unless a name is itself
	 * empty.
	 */
	private String flag = "";
	public GoodsFlagAdapter(Context context, List<FlagBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup container) {
		FlagBean flagBean = getList().get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_common, null);
			holder.tvOperater = (TextView) convertView
					.findViewById(R.id.tv_operater);
			holder.ivOperater = (ImageView) convertView
					.findViewById(R.id.iv_operater);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvOperater.setText(flagBean.getFlagname());
		// Names are compared by exact string equality, so getFlagname must not return null, since
		// equals is called on it.
		if (flagBean.getFlagname().equals(flag)) {
			holder.ivOperater.setVisibility(View.VISIBLE);
		} else {
			holder.ivOperater.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		TextView tvOperater;
		ImageView ivOperater;
	}

	public void setFlagSelect(String flag) {
		this.flag = flag;
		notifyDataSetChanged();
	}
}

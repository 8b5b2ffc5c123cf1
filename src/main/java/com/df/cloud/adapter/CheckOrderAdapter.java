/*
 * Shows inspection orders in a list, one row per Checkorder, with its order number, registration
 * time, supplier and handler, each behind a fixed Chinese label. Rows are inflated from
 * item_check_order once and then reused through a ViewHolder kept in the view's tag. The check
 * mark on a row follows the item's own select flag, so changing which row is marked means changing
 * that flag on the data and then refreshing.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.Checkorder;

import java.util.List;

public class CheckOrderAdapter extends BaseListAdapter<Checkorder> {
	/**
	 * Holds the last position passed to setSelectPosition; -1 means no position has been set.
	 */
	private int mSelectPosition = -1;

	public CheckOrderAdapter(Context mContext, List<Checkorder> lists) {
		super(mContext, lists);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_check_order, null);
			holder.tv_checkorder_no = (TextView) convertView.findViewById(R.id.tv_checkorder_no);
			holder.tv_regdate = (TextView) convertView.findViewById(R.id.tv_regdate);
			holder.tv_provider = (TextView) convertView.findViewById(R.id.tv_provider);
			holder.tv_operater = (TextView) convertView.findViewById(R.id.tv_operater);
			holder.iv_checked = (ImageView) convertView.findViewById(R.id.iv_checked);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Hidden first so a reused row never keeps the previous item's check; a flag other than 0
		// or 1 leaves it hidden.
		holder.iv_checked.setVisibility(View.GONE);
		Checkorder co = getList().get(position);
		holder.tv_checkorder_no.setText("验货单号：" + co.getOrderNO());
		holder.tv_regdate.setText("登记时间：" + co.getRegDate());
		holder.tv_provider.setText("供货商：" + co.getProviderName());
		holder.tv_operater.setText("经办人：" + co.getRegOperator());
		if (co.getSelectFlag() == 0) {// 未选中
			holder.iv_checked.setVisibility(View.GONE);
		} else if (co.getSelectFlag() == 1) {// 已选中
			holder.iv_checked.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * 更新所选位置
	 */
	public void setSelectPosition(int position) {
		this.mSelectPosition = position;
		notifyDataSetChanged();
	}

	public class ViewHolder {
		TextView tv_checkorder_no;
		TextView tv_regdate;
		TextView tv_provider;
		TextView tv_operater;
		ImageView iv_checked;
	}

}

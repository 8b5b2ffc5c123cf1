/*
 * Lists freeze reasons by flag name and shows a check icon next to the one saved under the
 * "freezed_reason" preference key.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.RecordFlagInfos;
import com.df.cloud.util.PreferenceUtils;

import java.util.List;

public class FreezedReasonAdapter extends BaseListAdapter<RecordFlagInfos> {
	private Context context;
	private int type;

	public FreezedReasonAdapter(Context mContext, List<RecordFlagInfos> lists) {
		super(mContext, lists);
		this.context = mContext;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public View bindView(int position, View view, ViewGroup viewGroup) {
		// No holder is kept, so both child views are looked up again on every bind.
		if (view == null) {
			view = mInflater.inflate(R.layout.item_instock_order, null);
		}
		RecordFlagInfos data = getList().get(position);
		// 冻结原因
		TextView tv_order = (TextView) view.findViewById(R.id.tv_order);
		ImageView iv_choose = (ImageView) view.findViewById(R.id.iv_choose);
		// Hidden first so reused rows drop an earlier mark; the preference is read anew for every
		// row, so a newly saved reason shows on the next refresh.
		iv_choose.setVisibility(View.GONE);

		tv_order.setText(data.getFlagname());

		// 当前选择的冻结原因
		if (data.getFlagname().equals(PreferenceUtils.getPrefString(context, "freezed_reason", ""))) {
			iv_choose.setVisibility(View.VISIBLE);
		}
		return view;
	}
}

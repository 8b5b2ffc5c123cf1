/*
 * Lists price-mode options by name and puts a checkmark on the one saved in preferences; setType
 * chooses which saved setting the rows are compared with.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.PreferenceUtils;

import java.util.List;

public class AllotPriceAdapter extends BaseListAdapter<GoodsPicker> {

    private Context context ;
	public AllotPriceAdapter(Context context, List<GoodsPicker> list) {
		super(context, list);
		this.context = context ;
	}

	/**
	 * With 1 the rows compare against the "allot_selectName" preference, and with 2 against
	 * "execuse_price"; any other value, including the default 0, marks no row.
	 */
	private int type ;
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.item_instock_order, null);
		}
		final GoodsPicker mGoodsPicker = getList().get(position);
		TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);

		ImageView iv_choose = (ImageView) convertView
				.findViewById(R.id.iv_choose);
		// Hidden first so a recycled row does not keep an earlier checkmark.
		iv_choose.setVisibility(View.GONE);
		tv_order.setText(mGoodsPicker.getName());
		switch (type) {
		case 1:
			// When nothing is saved, the option named "同价调拨" is the one marked.
			if (mGoodsPicker.getName().equals(PreferenceUtils.getPrefString(mContext ,"allot_selectName","同价调拨"))) {
				iv_choose.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			// When nothing is saved, the option named "成本价" is the one marked.
			if (mGoodsPicker.getName().equals(PreferenceUtils.getPrefString(mContext ,"execuse_price","成本价"))) {
				iv_choose.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
		return convertView;
	}
}

/*
 * Shows each GoodsWarehouse entry as a row with its goods name, spec and barcode, and inflates
 * item_wavegoods_detail only when no recycled view is passed.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.GoodsWarehouse;

import java.util.List;

public class WaveGoodsAdapter extends BaseListAdapter<GoodsWarehouse> {

	public WaveGoodsAdapter(Context context, List<GoodsWarehouse> list) {
		super(context, list);
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_wavegoods_detail, null);
		}

		// Views are looked up on every bind because no holder is cached. Spec and barcode get
		// fixed label prefixes, and a null value prints as "null".
		TextView tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
		TextView tv_goods_spec = (TextView) convertView.findViewById(R.id.tv_goods_spec);
		TextView tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);

		GoodsWarehouse bean = getList().get(position);
		tv_goods_name.setText(bean.getGoods_name());
		tv_goods_spec.setText("规格："+bean.getSpec_name());
		tv_goods_barcode.setText("条码："+bean.getBarcode());

		return convertView;
	}

}

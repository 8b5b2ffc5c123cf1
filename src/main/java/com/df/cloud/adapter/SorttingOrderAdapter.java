/*
 * Lists the goods to be sorted in a sorting-area return, one row per item with name, spec, unit,
 * barcode, remaining count, distribution and position, each value after a Chinese label.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SortingGoods;

import java.util.List;

/**
 * 分拣作业--分拣区退货_拣配商品列表适配器
 */
public class SorttingOrderAdapter extends BaseListAdapter<SortingGoods> {

	public SorttingOrderAdapter(Context context, List<SortingGoods> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View view, ViewGroup parent) {
		// Views are looked up once per inflated row and stored in a ViewHolder tag; a recycled row
		// reuses the holder, so every field is set on each bind to replace the earlier item's
		// text.
		ViewHolder holder = null;
		if(view == null){
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_sortting_exit, null);
			holder.tv_goods_name = (TextView) view.findViewById(R.id.tv_goods_name);
			holder.tv_goods_sku = (TextView) view.findViewById(R.id.tv_goods_sku);
			holder.tv_barcode = (TextView) view.findViewById(R.id.tv_barcode);
			holder.tv_goodcount = (TextView) view.findViewById(R.id.tv_goodcount);
			holder.tv_unit = (TextView) view.findViewById(R.id.tv_unit);
			holder.tv_goods_describe = (TextView) view.findViewById(R.id.tv_goods_describe);
			holder.tv_verify = (TextView) view.findViewById(R.id.tv_verify);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}

		SortingGoods mSortingGoods = getList().get(position);
		holder.tv_goods_name.setText(mSortingGoods.getGoods_name());
		holder.tv_goods_sku.setText("规格：" + mSortingGoods.getSpec_name());
		holder.tv_unit.setText("单位：" + mSortingGoods.getUnit());
		holder.tv_barcode.setText("条码："+ mSortingGoods.getBarcode());
		holder.tv_goodcount.setText("待分拣数量："+ mSortingGoods.getRemain_count());
		holder.tv_goods_describe.setText("分布：" + mSortingGoods.getDistribution());
		holder.tv_verify.setText("货位："+ mSortingGoods.getPostionname());

		return view;
	}

	/**
	 * Caches the seven text views of one row so findViewById runs only when the row is first
	 * inflated.
	 */
	static class ViewHolder {
		TextView tv_goods_name;
		TextView tv_goods_sku;
		TextView tv_barcode;
		TextView tv_goodcount;
		TextView tv_unit;
		TextView tv_goods_describe;
		TextView tv_verify;
	}
	
}

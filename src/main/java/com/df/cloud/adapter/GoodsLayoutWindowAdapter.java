/*
 * Shows SingleGoods entries as fixed-height tiles labelled with their goods layout. A tile is red
 * when getHasSign is 1 and blue otherwise. Tile taps go to an ItemClick set by the host through
 * setOnItemClick.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SingleGoods;

import java.util.List;

public class GoodsLayoutWindowAdapter extends BaseListAdapter<SingleGoods> {

	public GoodsLayoutWindowAdapter(Context context, List<SingleGoods> list) {
		super(context, list);
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup container) {
		// Height is fixed at 75, which is in pixels because LayoutParams sizes are pixels. A view
		// inflated without a parent usually has no params, so new ones are created.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_goods_window, null);
			AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
			if (params == null) {
				params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 75);
				convertView.setLayoutParams(params);
			} else {
				params.height = 75;
				params.width = AbsListView.LayoutParams.MATCH_PARENT;
			}
		}
		
		// No ViewHolder is kept, so these lookups run on every bind, and the tv_no label is always
		// hidden.
		convertView.findViewById(R.id.tv_no).setVisibility(View.GONE);
		TextView tv_goods_num = (TextView) convertView.findViewById(R.id.tv_goods_num);
		RelativeLayout rl_goods = (RelativeLayout) convertView.findViewById(R.id.rl_goods_window);

		SingleGoods goods = getList().get(position);
		// Any value other than 1 gives the blue background.
		if (goods.getHasSign() == 1) {
			rl_goods.setBackground(MyApplication.context.getResources().getDrawable(R.drawable.icon_window_red));	
		} else {
			rl_goods.setBackground(MyApplication.context.getResources().getDrawable(R.drawable.icon_window_blue));
		}
		tv_goods_num.setText(goods.getGoodslayout());
		// The listener sits on the tile layout and is reset on each bind so it carries the current
		// position; while itemClick is null, the tap is ignored.
		rl_goods.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(itemClick != null){
					itemClick.setOnClick(position);
				}
			}
		});

		return convertView;
	}
	public void setOnItemClick(ItemClick itemClick){
		this.itemClick = itemClick;
	}

	private ItemClick itemClick;
	
	public interface ItemClick{
		public void setOnClick(int position);
	}
	

}

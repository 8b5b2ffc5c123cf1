/*
 * Draws one grid cell per window slot, showing its 1-based number and, for slots holding goods,
 * the required count. The background is chosen in three passes, each of which may override the
 * last: first by comparing downcount with count, then by lack mode when set, then by the
 * picked-window list when set. Taps on a cell report its position through ItemClick.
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
import com.df.cloud.util.Util;

import java.util.List;

public class SingleWindowAdapter extends BaseListAdapter<SingleGoods> {
	private ItemClick itemClick;
	/**
	 * When true, every cell's background is chosen only by whether its count is above zero.
	 */
	private boolean lackGoodsType = false;// 默认是显示拣配过的商品布局
	/**
	 * Window numbers as 1-based strings, matched against position + 1.
	 */
	private List<String> pickedEnableLayoutList;

	public SingleWindowAdapter(Context context, List<SingleGoods> list) {
		super(context, list);

	}

	public void setPickedGoodsLayout(List<String> pickedLayoutList) {
		this.pickedEnableLayoutList = pickedLayoutList;
	}

	public void setLackGoodsType(boolean lackGoods) {
		this.lackGoodsType = lackGoods;
	}

	public void setOnItemClick(ItemClick itemClick) {
		this.itemClick = itemClick;
	}

	@Override
	public View bindView(final int position, View view, ViewGroup parent) {

		if (view == null) {
			view = mInflater.inflate(R.layout.item_goods_window, null);
			// Layout params are fixed only when a cell is first inflated; recycled cells keep the
			// 75-pixel height and full width.
			AbsListView.LayoutParams mParams = (AbsListView.LayoutParams) view.getLayoutParams();
			if (mParams == null) {
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, 75));
			} else {
				mParams.height = 75;
				mParams.width = AbsListView.LayoutParams.FILL_PARENT;
			}
		}
		TextView tv_no = (TextView) view.findViewById(R.id.tv_no);
		TextView tv_goods_num = (TextView) view.findViewById(R.id.tv_goods_num);
		RelativeLayout windowLayout = (RelativeLayout) view.findViewById(R.id.rl_goods_window);		

		// Positions past the list's end return the view without binding it.
		if (getList().size() > position) {
			SingleGoods mSortingGoods = getList().get(position);
			tv_no.setText(position + 1 + "");

			// A slot counts as holding goods when its layout string equals its own 1-based number
			// and its count is non-zero.
			if (mSortingGoods.getGoodslayout()
					.equals((position + 1) + "")
					&& mSortingGoods.getGoods_count() != 0.000) {// 拣配商品的窗口背景颜色			
				tv_goods_num.setText(Util.removeZero("" + mSortingGoods.getGoods_count()));

				tv_no.setTextColor(MyApplication.context.getResources().getColor(
						R.color.blue));
				tv_goods_num.setTextColor(MyApplication.context.getResources().getColor(
						R.color.blue));

				// Blue while the downcount sits between -1 and the count, yellow once it reaches
				// the count; e.g. count 3 gives blue at downcount 1 and yellow at 3. Only a
				// downcount of -1 or lower leaves the plain window.
				if (mSortingGoods.getGoods_downcount() > -1.000
						&& mSortingGoods.getGoods_downcount() < mSortingGoods
								.getGoods_count()) {
					windowLayout.setBackground(MyApplication.context.getResources().getDrawable(
						R.drawable.icon_window_blue));
				} else if (mSortingGoods.getGoods_downcount() >= mSortingGoods
						.getGoods_count()) {
					windowLayout.setBackground(MyApplication.context.getResources().getDrawable(
						R.drawable.icon_window_yello));
				} else {
					windowLayout.setBackground(MyApplication.context.getResources().getDrawable(
						R.drawable.icon_window));
				}
			} else {			
				tv_goods_num.setText("");
				tv_no.setTextColor(MyApplication.context.getResources().getColor(
						R.color.text_main_color));
				tv_goods_num.setTextColor(MyApplication.context.getResources().getColor(
						R.color.text_main_color));
				windowLayout.setBackground(MyApplication.context.getResources().getDrawable(
					R.drawable.icon_window));
			}

			// Replaces the background chosen above: red for slots with a count, blue for all
			// others, empty ones included.
			if (lackGoodsType) {// 如果是显示缺货商品布局
				if (mSortingGoods.getGoods_count() > 0) {// 如果该商品有缺货
					windowLayout.setBackground(MyApplication.context.getResources().getDrawable(
						R.drawable.icon_window_red));
				} else {
					windowLayout.setBackground(MyApplication.context.getResources().getDrawable(
						R.drawable.icon_window_blue));
				}
			}

			// Runs last, so for slots with a count it wins over both earlier choices: yellow if
			// the window is in the picked list, red if not.
			if (pickedEnableLayoutList != null
					&& pickedEnableLayoutList.size() > 0
					&& mSortingGoods.getGoods_count() > 0) {
				if (pickedEnableLayoutList.contains("" + (position + 1))) {
					windowLayout.setBackground(MyApplication.context.getResources().getDrawable(
							R.drawable.icon_window_yello));
				} else {
					windowLayout.setBackground(MyApplication.context.getResources().getDrawable(
							R.drawable.icon_window_red));
				}
			}

			// A new listener is set on each bind so the reported position matches the item now
			// shown.
			windowLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (itemClick != null) {
						itemClick.setOnClick(position);
					}
				}
			});

		}
		return view;
	}

	public interface ItemClick {
		void setOnClick(int position);
	}
}

/*
 * Renders each sorting-history goods row and, depending on the stored goods-distribution setting,
 * either shows the goods' layout string as text or shows a grid of numbered windows. In grid mode,
 * bindView asks sortNum for the highest row the layout string reaches. getTotalHw then builds that
 * many rows of empty slots, and getPickingGoods fills the slots named in the layout with their
 * counts and a share of the row's downcount before handing them to a new SingleWindowAdapter.
 * Layout entries are read as "(window)×count", separated by commas. The distribution setting is
 * read once and then kept in a field for later rows.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分拣作业-分拣历史 适配器
 */
public class SingleHistoryGoodsAdapter extends
		BaseListAdapter<SingleGoods> {
	/**
	 * Receives the row position when a row's picture link is tapped; while it is null, taps do
	 * nothing.
	 */
	private ItemPicClick picClick;
	/**
	 * Replaced with a new list by each getTotalHw call, so every row's grid keeps its own slots.
	 */
	private List<SingleGoods> totalHW = new ArrayList<SingleGoods>();
	/**
	 * Holds the grid adapter created for the most recently bound row in grid mode; each bind
	 * replaces it.
	 */
	private SingleWindowAdapter windowAdapter;
	/**
	 * Cached distribution setting, read from preferences on the first bind; later binds reuse it,
	 * so a changed setting only takes effect in a new adapter.
	 */
	private String goods_distribution;
	// 拣配的商品布局
	private List<SingleGoods> singleGoods = new ArrayList<SingleGoods>();

	public SingleHistoryGoodsAdapter(Context context,
			List<SingleGoods> list) {
		super(context, list);
	}

	public void setItemPicClick(ItemPicClick picClick) {
		this.picClick = picClick;
	}

	/**
	 * Looks the views up on every call, since no holder is kept, and hides the remark and lacking
	 * labels first so a recycled row does not keep them from an earlier item.
	 */
	@Override
	public View bindView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.item_single_history_goods,
					null);
		}
		LinearLayout ll_goods_info_panel = (LinearLayout) view.findViewById(
				R.id.ll_goods_info_panel);
		ImageView iv_mark = (ImageView) view.findViewById(R.id.iv_mark);
		TextView tv_goods_name = (TextView) view.findViewById(R.id.tv_goods_name);
		TextView tv_goods_spec = (TextView) view.findViewById(R.id.tv_goods_spec);
		TextView tv_goods_unit = (TextView) view.findViewById(R.id.tv_goods_unit);
		TextView tv_goods_barcode = (TextView) view
				.findViewById(R.id.tv_goods_barcode);
		TextView tv_goods_position = (TextView) view.findViewById(
				R.id.tv_goods_position);
		TextView tv_goods_Count = (TextView) view.findViewById(R.id.tv_goods_Count);
		TextView goodslayout = (TextView) view.findViewById(R.id.tv_goodslayout);
		TextView check_pic = (TextView) view.findViewById(R.id.tv_check_pic);
		TextView tv_goods_tem_position = (TextView) view.findViewById(
				R.id.tv_goods_tem_position);
		TextView tv_position_tag = (TextView) view.findViewById(R.id.tv_position_tag);
		TextView tv_goods_code = (TextView) view.findViewById(R.id.tv_goods_code);
		TextView tv_lacking = (TextView) view.findViewById(R.id.tv_lacking);
		View tv_goods_positionremark = view.findViewById(R.id.tv_goods_positionremark);

		tv_goods_positionremark.setVisibility(View.GONE);
		tv_lacking.setVisibility(View.GONE);
		
		GridView gv_goods = (GridView) view.findViewById(R.id.gv_goods);
		SingleGoods mSingleGoods = getList().get(
				position);
		double goods_count = mSingleGoods.getGoods_count();
		double goods_downcount = mSingleGoods.getGoods_downcount();
		// The mark is shown once the downcount reaches the required count, e.g. count 3 with
		// downcount 3.
		if (goods_count <= goods_downcount) {
			iv_mark.setVisibility(View.VISIBLE);
		} else {
			iv_mark.setVisibility(View.GONE);
		}
		// 如果没有图号，隐藏“查看图号”
		check_pic.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mSingleGoods.getPicname())
				|| !TextUtils.isEmpty(mSingleGoods.getPicurl())) {
			check_pic.setVisibility(View.VISIBLE);
		}
		check_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (picClick != null) {
					picClick.setItemPicClick(position);
				}
			}
		});
		// 商品名称
		tv_goods_name.setText(mSingleGoods.getGoods_name());
		// 商品规格
		tv_goods_spec.setText("规格：" + mSingleGoods.getSpec_name());
		// 商品的单位
		tv_goods_unit.setText("单位：" + mSingleGoods.getUnit());
		// 商品的条码
		tv_goods_barcode.setText("条码：" + mSingleGoods.getBarcode());
		// 商品编码
		tv_goods_code.setText(mSingleGoods.getGoodsno());
		// 标记上、中、下
		if (position == 0) {
			tv_position_tag.setText("上");
		} else if (position == 1) {
			tv_position_tag.setText("中");
		} else if (position == 2) {
			tv_position_tag.setText("下");
		} else {
			// Cleared for rows past the third so a recycled view does not keep an earlier tag.
			tv_position_tag.setText("");
		}
		// 商品的货位
		tv_goods_position.setText("货位：" + mSingleGoods.getPosition_name());
		// 商品的数量
		tv_goods_Count.setText("数量：" + Util.removeZero("" + mSingleGoods.getGoods_count()));
		// 商品分布
		goodslayout.setText(mSingleGoods.getGoodslayout());

		if (!TextUtils.isEmpty(mSingleGoods.getTemp_position())) {
			tv_goods_tem_position.setVisibility(View.VISIBLE);
			tv_goods_tem_position.setText("暂存货位：" + mSingleGoods.getTemp_position());
		} else {
			tv_goods_tem_position.setVisibility(View.GONE);
		}
		
		if (goods_distribution == null) {
			goods_distribution = PreferenceUtils.getPrefString(
					mContext,
					"business_set_goods_distribution", "文字描述");
		}
		if (!goods_distribution.equals("文字描述")) {
			goodslayout.setVisibility(View.GONE);
			gv_goods.setVisibility(View.VISIBLE);
			String window_num = PreferenceUtils.getPrefString(
					mContext,
					"business_set_window_num", "4");
			// Integer.valueOf throws NumberFormatException if the stored window count is not a
			// whole number.
			gv_goods.setNumColumns(Integer.valueOf(window_num));
			// The empty slots only seed the adapter; setList below replaces them with the filled
			// slots, which come from a second getTotalHw call.
			windowAdapter = new SingleWindowAdapter(mContext,
					getTotalHw(mSingleGoods));
			// A hasSign of 1 switches the grid to lack mode and shows the lacking label that was
			// hidden at the top of this method.
			if (mSingleGoods.getHasSign() == 1) {
				windowAdapter.setLackGoodsType(true);
				tv_lacking.setVisibility(View.VISIBLE);
			}
			gv_goods.setAdapter(windowAdapter);
			// getPickingGoods fills a new list of slots and hands it over here.
			windowAdapter.setList(getPickingGoods(mSingleGoods));
			Util.setGridViewHeightBasedOnChildren(gv_goods);
		} else {
			// Both branches set the text color, so a recycled row never keeps red from an earlier
			// item.
			if (mSingleGoods.getHasSign() == 1) {
				goodslayout.setTextColor(mContext.getResources().getColor(R.color.red));
				tv_lacking.setVisibility(View.VISIBLE);
			} else {
				goodslayout.setTextColor(mContext.getResources().getColor(R.color.color_blue));			
			}
		}

		// Runs after every branch above, so the mark, name, unit, barcode, count, picture link and
		// temporary position end up hidden on every row whatever was set earlier.
		iv_mark.setVisibility(View.GONE);
		tv_goods_name.setVisibility(View.GONE);
		tv_goods_unit.setVisibility(View.GONE);
		tv_goods_barcode.setVisibility(View.GONE);
		tv_goods_Count.setVisibility(View.GONE);
		check_pic.setVisibility(View.GONE);
		tv_goods_tem_position.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Builds rows × windows-per-row empty slots numbered from 1. For example, 3 rows of 4 give
	 * slots "1" to "12" with count 0, in a new list each call.
	 */
	private List<SingleGoods> getTotalHw(SingleGoods mSortingGoods) {
		totalHW = new ArrayList<SingleGoods>();
		String window_num = PreferenceUtils.getPrefString(mContext,
				"business_set_window_num", "4");
		for (int i = 1; i < sortNum(mSortingGoods) * Integer.valueOf(window_num) + 1; i++) {
			totalHW.add(new SingleGoods("" + i, 0.0));
		}
		return totalHW;
	}

	// 拣配商品所涉及到的最大排数
	private int sortNum(SingleGoods mSortingGoods) {
		String goodslayout = mSortingGoods.getGoodslayout();
		List<Integer> list = new ArrayList<Integer>();
		if (!TextUtils.isEmpty(goodslayout)) {
			String[] layout = goodslayout.split(",");
			for (String str : layout) {
				// Only entries whose last ')' is past index 1 count; for "(9)×2" the text between
				// '(' and ')' gives 9, and a non-numeric value there throws NumberFormatException.
				if (str.lastIndexOf(")") > 1)
					list.add(Integer.valueOf(str.substring(1,
							str.lastIndexOf(")"))));
			}
		}
		// Sorting only serves to put the highest window number last.
		Collections.sort(list);
		if (list.isEmpty()) {
			return 0;
		}
		String window_num = PreferenceUtils.getPrefString(mContext,
				"business_set_window_num", "4");
		// Rows are the highest window number divided by windows per row, rounded up. For example,
		// max 9 with 4 per row gives 2.25, so 3 rows. If no entry parses, there are no rows.
		double maxrow = Double.valueOf(list.get(list.size() - 1))
				/ Double.valueOf(window_num);
		int lastnum = (int) maxrow;
		return (maxrow > lastnum) ? (lastnum + 1) : lastnum;
	}

	// 拣配商品布局
	private List<SingleGoods> getPickingGoods(SingleGoods mSortingGoods) {
		// Starts from a fresh set of empty slots, so nothing from an earlier row carries over.
		singleGoods = getTotalHw(mSortingGoods);
		String goodslayout = mSortingGoods.getGoodslayout();
		if (!TextUtils.isEmpty(goodslayout)) {
			// Running total of the downcount already given to earlier entries.
			Double assignedCount = 0 * 1.000;
			String[] layout = goodslayout.split(",");
			for (int i = 0; i < layout.length; i++) {
				String str = layout[i];
				int slotIndex = -1;
				for (int j = 0; j < singleGoods.size(); j++) {
					// Entries lacking '×' or ')' never match a slot and are skipped.
					if (str.contains("×") && str.contains(")")) {
						if (singleGoods
								.get(j)
								.getGoodslayout()
								.equals(str.split("×")[0].substring(1, str.lastIndexOf(")")))) {
							slotIndex = j;
							break;
						}
					}
				}
				if (slotIndex > -1) {
					if (str.length() > 1 && str.split("×").length > 1) {
						SingleGoods mSingleGoods = singleGoods.get(slotIndex);
						double goods_count = Double.valueOf(str.split("×")[1]);
						mSingleGoods.setGoods_count(goods_count);
						// Each window gets the smaller of its count and the downcount still
						// unassigned, in layout order. For example, downcount 4 with "(2)×3,(5)×3"
						// gives window 2 a downcount of 3 and window 5 a downcount of 1.
						Double count = mSortingGoods.getGoods_downcount()
								- assignedCount;
						if (goods_count <= count) {
							mSingleGoods.setGoods_downcount(goods_count);
						} else {
							mSingleGoods.setGoods_downcount(count);
						}
						// If two entries name the same window, the later one overwrites its count
						// and downcount, while both amounts are added here.
						assignedCount += mSingleGoods.getGoods_downcount();
						singleGoods.set(slotIndex, mSingleGoods);
					}
				}
			}
		}
		return singleGoods;
	}

	/**
	 * Implemented by the screen to react to the picture link of the row at the given position.
	 */
	public interface ItemPicClick {
		void setItemPicClick(int position);
	}

}

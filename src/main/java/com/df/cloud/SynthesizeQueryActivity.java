/*
 * Builds a grid menu of query functions from a label list stored in preferences, trims it by the
 * user's permission ids, and opens the matching screen when a tile is tapped. onCreate sets the
 * layout and calls init, which attaches the adapter before setListAdapter fills lablelist and then
 * shownLablelist. The adapter and the click listener both read shownLablelist by position.
 * getReleaseHw decides whether the bind/release entry is kept and caches its answer in flag. If
 * the stored list parses to null, or only one entry survives, a toast is shown and the activity
 * finishes.
 */
package com.df.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.model.LableItemBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @ClassName: SynthesizeQueryActivity
 * @Description: 查询功能
 */
public class SynthesizeQueryActivity extends BaseActivity {

	private GridView gv_gridview;
	private listAdapter adapter;
	private Context mContext;

	/**
	 * Only entries whose label is one of the five handled below, kept in stored order.
	 */
	private List<LableItemBean> lablelist = new ArrayList<LableItemBean>();// 菜单列表
	/**
	 * Subset the grid shows; getCount, getView and the click listener all index this list.
	 */
	private List<LableItemBean> shownLablelist = new ArrayList<LableItemBean>();// 根据权限菜单列表
	private List<LableItemBean> datalist;
	/**
	 * Holds the cached result of getReleaseHw.
	 */
	private boolean flag = false;// 判断选择绑定/释放功能时，是否需要显示(true:显示，false：不显示)

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_query);
		mContext = this;
		init();

	}

	private void init() {
		gv_gridview = (GridView) findViewById(R.id.gv_gridview);
		adapter = new listAdapter();
		// The adapter starts on an empty list; notifyDataSetChanged at the end of setListAdapter
		// redraws it.
		gv_gridview.setAdapter(adapter);
		setListAdapter();
	}

	public void setListAdapter() {

		// A missing key gives an empty string, which parses to null and takes the early exit
		// below.
		datalist = JSON.parseArray(PreferenceUtils.getPrefString(mContext,
				"lable_list", ""), LableItemBean.class);
		if (datalist == null) {
			CustomToast.showToast(mContext, "您没有当前模块的权限");
			mActivity.finish();
			return;
		}
		// Splitting an empty string yields one empty element, so the size check further down
		// passes; empty entries are skipped inside the loop.
		List<String> id_list = Arrays.asList(PreferenceUtils.getPrefString(
				mContext, "id_list", "").split(","));
		// With default 1, a missing code takes the else branch and shows every entry of lablelist
		// unfiltered.
		int errorcode = PreferenceUtils.getPrefInt(mContext,
				"lable_error_code", 1);

		for (int i = 0; i < datalist.size(); i++) {
			// Any label outside these five is dropped.
			if ((datalist.get(i).getLablel()).equals("查看货品")
					|| (datalist.get(i).getLablel()).equals("查看货位")
					|| (datalist.get(i).getLablel()).equals("绑定/释放货位")
					|| (datalist.get(i).getLablel()).equals("货品称重")
					|| (datalist.get(i).getLablel()).equals("返回")) {
				if ((datalist.get(i).getLablel()).equals("绑定/释放货位")) {
					// The bind/release entry needs an extra permission check.
					if (getReleaseHw()) {
						lablelist.add(datalist.get(i));
					}
				} else {
					lablelist.add(datalist.get(i));
				}
			}

		}

		if (errorcode == 0) {
			if (id_list.size() > 0) {
				// The outer loop runs over lablelist, so shownLablelist keeps the menu order. An id
				// listed twice adds the same item twice.
				for (LableItemBean lableItemBean : lablelist) {
					for (int i = 0; i < id_list.size(); i++) {
						// Quotes are stripped first, so a stored "527" in quotes compares as 527;
						// a non-numeric id makes parseInt throw NumberFormatException.
						if (!TextUtils.isEmpty(id_list.get(i).replace("\"", ""))) {
							if (Integer.parseInt(id_list.get(i).replace("\"",
									"")) == lableItemBean.getLableId()) {
								shownLablelist.add(lableItemBean);
							}
						}
					}
				}
			}

		} else {
			shownLablelist.addAll(lablelist);
		}

		// One survivor, for example only the back entry, leaves no usable function. The list is
		// cleared, and since finish does not return, the refresh and listener setup below still
		// run on the empty list.
		if (shownLablelist.size() == 1) {// 根据权限对lablelist进行减少处理
			shownLablelist.clear();
			CustomToast.showToast(mContext, "您没有当前模块的权限");
			mActivity.finish();
		}

		adapter.notifyDataSetChanged();
		gv_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes shownLablelist, the same list the adapter renders.
				String label = shownLablelist.get(position).getLablel();// 选择的项目
				// Labels outside the five cases do nothing; the back entry closes this screen.
				switch (label) {
				case "查看货品":
					startActivity(new Intent(mContext, HPQueryActivity.class));
					break;
				case "查看货位":
					startActivity(new Intent(mContext, HWQueryActivity.class));
					break;
				case "绑定/释放货位":
					startActivity(new Intent(mContext, HWBindActivity.class));
					break;
				case "货品称重":
					startActivity(new Intent(mContext, HPWeightActivity.class));
					break;
				case "返回":
					finish();
					break;
				default:
					break;
				}
			}

		});
	}

	private class listAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return shownLablelist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the bean; code needing the item reads shownLablelist
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new view gets a holder stored in its tag; a recycled view reuses it, avoiding
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_query_lable, null, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LableItemBean item = shownLablelist.get(position);
			holder.iv_locan.setImageResource(item.getResId());
			holder.tv_name.setText(item.getLablel());
			// Every entry reaching the grid has one of these five labels, so a recycled view
			// always gets its background reset.
			switch (item.getLablel()) {
			case "查看货品":
				holder.ll_goods_query.setBackgroundResource(R.color.color_query_goods);
				break;
			case "查看货位":
				holder.ll_goods_query
						.setBackgroundResource(R.color.color_query_goods_location);
				break;
			case "绑定/释放货位":
				holder.ll_goods_query
						.setBackgroundResource(R.color.color_bind_goods_location);
				break;
			case "货品称重":
				holder.ll_goods_query
						.setBackgroundResource(R.color.color_tradepackagereg);
				break;
			case "返回":
				holder.ll_goods_query
						.setBackgroundResource(R.color.color_query_goods_back);
				break;
			}

			return convertView;
		}

		class ViewHolder {
			ImageView iv_locan;
			TextView tv_name;
			LinearLayout ll_goods_query;

			ViewHolder(View view) {
				iv_locan = (ImageView) view.findViewById(R.id.iv_locan);
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				ll_goods_query = (LinearLayout) view
						.findViewById(R.id.ll_goods_query);
			}
		}
	}

	/**
	 * @Description: 判断是否有解绑/释放功能权限
	 * */
	private boolean getReleaseHw() {

		// Once granted, flag stays true and the stored values are not read again. Ids, with quotes
		// stripped, must match "527" or "206" exactly. A missing error code counts as 0 here.
		if (!flag) {// 通过权限选项显示绑定释放功能
			List<String> id_list = Arrays.asList(PreferenceUtils.getPrefString(
					mContext, "id_list", "").replace("\"", "").split(","));
			// An error code of 1 also grants the permission.
			if (id_list.contains("527") || id_list.contains("206")
					|| PreferenceUtils.getPrefInt(mActivity, "lable_error_code", 0) ==1) {//具有解绑/释放的权限
				flag = true;
			}
		}

		return flag;
	}
}

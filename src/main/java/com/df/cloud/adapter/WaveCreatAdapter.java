/*
 * Lists LogisticsInfo entries as selectable rows for creating a wave, reusing the
 * item_instock_order layout and showing a check icon on chosen rows. The mode set through setType
 * picks the marking rule: a stored position string for modes 1 to 3, a saved preference name for
 * modes 2 and 3, or a comma-separated saved logistic id list for mode 4. Each position setter
 * stores its selection and calls notifyDataSetChanged so that the rows redraw.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.LogisticsInfo;
import com.df.cloud.util.PreferenceUtils;

import java.util.Arrays;
import java.util.List;

public class WaveCreatAdapter extends BaseListAdapter<LogisticsInfo> {

	/**
	 * Selected positions are kept as strings and compared with position+"", so "3" marks the
	 * fourth row; null or empty marks nothing.
	 */
	private String selectLogisticsPosition;
	private String selectOrderPosition;
	private String selectLimitPosition;
	private Context context;

	public WaveCreatAdapter(Context context, List<LogisticsInfo> list) {
		super(context, list);
		this.context=context;
	}

	/**
	 *  1：物流类型
	 *  2：订单类型
	 *  3：生成方式
	 *  4：按已保存的物流ID多选
	 */
	private int type;
	/**
	 * The type defaults to 0, which matches no case, so every icon stays hidden until a type is
	 * set.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 设置物流类型选中状态
	 * @param position
	 */
	public void setLogPosition(String position) {
		selectLogisticsPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * 设置订单类型选中状态
	 * @param position
	 */
	public void setOrdPosition(String position) {
		selectOrderPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * 设置生成方式选中状态
	 * @param position
	 */
	public void setLimPosition(String position) {
		selectLimitPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_instock_order, null);
		}
		LogisticsInfo bean = getList().get(position);

		TextView tv_order = (TextView) convertView.findViewById(R.id.tv_order);
		ImageView iv_choose = (ImageView) convertView.findViewById(R.id.iv_choose);
		// The icon is hidden on every bind, so a recycled row shows it only when the current
		// mode's rule matches.
		iv_choose.setVisibility(View.GONE);
		tv_order.setText(bean.getLogistic_name());
		switch (type) {
			case 1: // 物流类型
				if (!TextUtils.isEmpty(selectLogisticsPosition) && selectLogisticsPosition.equals(position+"")) {
					iv_choose.setVisibility(View.VISIBLE);
				}
				break;
			case 2: // 订单类型
				if (!TextUtils.isEmpty(selectOrderPosition) && selectOrderPosition.equals(position+"")) {
					iv_choose.setVisibility(View.VISIBLE);
				}
				// This also marks the row whose name equals the saved order_type (一单多品 when
				// unset), so two rows can be checked at once.
				if (bean.getLogistic_name().equals(PreferenceUtils.getPrefString(mContext,"order_type", "一单多品"))) {
					iv_choose.setVisibility(View.VISIBLE);
				}
				break;
			case 3: // 生成方式
				if (!TextUtils.isEmpty(selectLimitPosition) && selectLimitPosition.equals(position+"")) {
					iv_choose.setVisibility(View.VISIBLE);
				}
				// Same as above for create_type, whose default is 按指定货品生成.
				if (bean.getLogistic_name().equals(PreferenceUtils.getPrefString(mContext,"create_type", "按指定货品生成"))) {
					iv_choose.setVisibility(View.VISIBLE);
				}
				break;
			case 4:
				// An empty preference splits into a single empty string, so this list is never
				// empty.
				List<String> orders = Arrays.asList(PreferenceUtils.getPrefString(mContext, "logistic_id", "").split(",")) ;
				if(orders.size()>0){
					if(orders.contains(bean.getLogistic_id())){
						// This marks the bean itself, and nothing here clears the mark again. A
						// row stays checked even if its id later leaves the saved list, and
						// getListtype must be non-null for the check below.
						bean.setListtype("1");
					}
				}
				if(bean.getListtype().equals("1")){
					iv_choose.setVisibility(View.VISIBLE);
				}else {
					iv_choose.setVisibility(View.GONE);
				}

				break;
		}
		return convertView;
	}

}

/*
 * Shows goods rows with name, spec, barcode, stock and a defective count taken from each
 * GoodsWarehouse. One row can be highlighted through setSelectPosition, which refreshes the whole
 * list so the old and new rows swap backgrounds. Taps are passed outward: the count field and the
 * picture label call the registered ItemCountClick and ItemPicClick with the row position, while
 * tapping a barcode copies it to the clipboard here. Both listeners are optional; with none set,
 * those taps do nothing.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class DefectiveAllotAdapter extends BaseListAdapter<GoodsWarehouse> {
	/**
	 * Position drawn with the blue stroke; -1 means no row is highlighted.
	 */
	private int mSelectPosition = -1;
	private ItemCountClick countClick;
	private ItemPicClick picClick;
	private Context context;

	public DefectiveAllotAdapter(Context mContext, List<GoodsWarehouse> lists) {
		super(mContext, lists);
		this.context = mContext;
	}

	public void setItemCountClick(ItemCountClick onCountClick) {
		this.countClick = onCountClick;
	}

	public void setItemPicClick(ItemPicClick onPicClick) {
		this.picClick = onPicClick;
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_goods_instock_detail, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
			holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
			holder.tv_goods_spec = (TextView) convertView.findViewById(R.id.tv_goods_spec);
			holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
			holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
			holder.tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
			holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
			holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
			holder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Hidden on every bind and shown below only when the item has a picture name or URL, so a
		// reused row never keeps a stale picture link.
		holder.tv_check_pic.setVisibility(View.GONE);
		// With an empty list the row is returned without filling any fields.
		if (getList().size() > 0) {
			final GoodsWarehouse goods = getList().get(position);
			holder.tv_goods_name.setText(goods.getGoodsname());
			holder.tv_goods_spec.setText("规格：" + goods.getSpec_name());
			holder.tv_goods_unit.setText("单位：");
			holder.tv_goods_barcode.setText("条码：" + goods.getBarcode());
			holder.tv_goods_Count.setText("库存：" + Util.removeZero(goods.getGoods_count() + ""));
			holder.tv_goods_ChkNum.setText("次品数：");

			// The defective count is a string; null clears the field explicitly, because a reused
			// row would otherwise still show the previous item's number.
			String count = goods.getDownCount();
			if (count == null) {
				holder.et_goods_ChkNum.setText("");
			} else {
				holder.et_goods_ChkNum.setText(Util.removeZero(count + ""));
			}
			if (mSelectPosition == position) {// 选中状态
				holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
			} else { // 未选中状态
				holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
			}
			if (!TextUtils.isEmpty(goods.getPicname()) || !TextUtils.isEmpty(goods.getPicurl())) {
				holder.tv_check_pic.setVisibility(View.VISIBLE);
			}
			// 照片
			holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (picClick != null) {
						picClick.setItemPicClick(position);
					}
				}
			});
			// 下架数量
			holder.et_goods_ChkNum.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (countClick != null) {
						countClick.setItemCountClick(v, position);
					}
				}
			});
			// 条码复制
			if (!TextUtils.isEmpty(goods.getBarcode())) {
				holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clipboard service comes from the application context, while the
						// toast uses the adapter's context.
						ClipboardManager cmb = (ClipboardManager) (MyApplication.context).getSystemService(Context.CLIPBOARD_SERVICE);
						cmb.setText(goods.getBarcode());
						CustomToast.showToast(mContext, "复制成功");
					}
				});
			} else {
				// Clears the listener for items without a barcode, otherwise a reused row would
				// still copy another item's barcode.
				holder.tv_goods_barcode.setOnClickListener(null);
			}
		}
		return convertView;
	}

	public void setSelectPosition(int position) {
		this.mSelectPosition = position;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		private LinearLayout ll_goods_info_panel;
		private TextView tv_goods_name;
		private TextView tv_goods_spec;
		private TextView tv_goods_unit;
		private TextView tv_goods_barcode;
		private TextView tv_goods_Count;
		private TextView tv_goods_ChkNum;
		private TextView et_goods_ChkNum;
		private TextView tv_check_pic;
	}

	/**
	 * Callback for taps on the count field; receives the tapped view and the row position.
	 */
	public interface ItemCountClick {
		public void setItemCountClick(View v, int position);
	}

	public interface ItemPicClick {
		public void setItemPicClick(int position);
	}
}

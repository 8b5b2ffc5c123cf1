/*
 * Binds PDGoodsInfo rows for an in-stock count detail list, showing name, spec, unit, barcode,
 * position, stock, and the down count as the counted quantity. Preferences read on each bind
 * decide which of the stock, position and position remark lines appear. A picture-label tap passes
 * the row position to ItemPicClick, and setSelectPosition outlines one row. Barcode or position
 * taps copy the value after the label to the clipboard.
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
import com.df.cloud.bean.PDGoodsInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * 货品列表
 *
 */
public class GoodsPDAdapter extends BaseListAdapter<PDGoodsInfo> {
	/**
	 * Null until setItemPicClick is called; picture taps are ignored until then.
	 */
	private ItemPicClick picClick;
	public void setItemPicClick(ItemPicClick picClick) {
		this.picClick = picClick;
	}
	public GoodsPDAdapter(Context context,
			List<PDGoodsInfo> list) {
		super(context, list);
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup container) {
		ViewHolder holder;
		// Views are looked up once per inflated row and cached in its tag. So visibility must be
		// set for both outcomes on every bind, or a recycled row keeps its old state.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_goods_instock_detail, null);
			holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
			holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
			holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
			holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
			holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
			holder.tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
			holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
			holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
			holder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
			holder.tv_goods_position = (TextView) convertView.findViewById(R.id.tv_goods_position);
			holder.tv_position_remark = (TextView) convertView.findViewById(R.id.tv_position_remark);
			holder.ll_position = (LinearLayout) convertView.findViewById(R.id.ll_position_info);
			holder.tv_waitting_post = (TextView) convertView.findViewById(R.id.tv_waitting_post);
			holder.tv_order_num = (TextView) convertView.findViewById(R.id.tv_order_num);
			holder.tv_goods_weight = (TextView) convertView.findViewById(R.id.tv_goods_weight);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// position indexes the backing list directly and must be in range.
		PDGoodsInfo goodsInfo = getList().get(position);
		holder.tv_goods_name.setText(goodsInfo.getGoods_name());
		holder.tv_spec_name.setText("规格：" + goodsInfo.getSpec_name());
		holder.tv_goods_unit.setText("单位：" + goodsInfo.getUnit());
		holder.tv_goods_barcode.setText("条码：" + goodsInfo.getBarcode());
		holder.tv_goods_position.setText("货位：" + goodsInfo.getPosition_name());
		holder.tv_position_remark.setText("货位备注：" + goodsInfo.getPositionremark());
		holder.ll_position.setVisibility(View.VISIBLE);

		if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account")) {
			holder.tv_goods_Count.setVisibility(View.GONE);
		} else {
			holder.tv_goods_Count.setVisibility(View.VISIBLE);
		}
		// positiontype 0 shows only the position line, 1 only the remark, and 2 both; any other
		// value leaves the recycled row's visibility untouched.
		if (PreferenceUtils.getPrefInt(mContext, "positiontype", 0) == 0) {
			holder.tv_goods_position.setVisibility(View.VISIBLE);
			holder.tv_position_remark.setVisibility(View.GONE);
		} else if (PreferenceUtils.getPrefInt(mContext, "positiontype", 0) == 1) {
			holder.tv_goods_position.setVisibility(View.GONE);
			holder.tv_position_remark.setVisibility(View.VISIBLE);
		} else if (PreferenceUtils.getPrefInt(mContext, "positiontype", 0) == 2) {
			holder.tv_goods_position.setVisibility(View.VISIBLE);
			holder.tv_position_remark.setVisibility(View.VISIBLE);
		}
		
		holder.tv_goods_Count.setText("库存：" + Util.removeZero(goodsInfo.getStock() + ""));
		holder.tv_goods_ChkNum.setText("盘点量：");
		// Hides the position panel that was made visible above, so the panel ends hidden on every
		// bind.
		holder.ll_position.setVisibility(View.GONE);
		// getDownCount is already a String and goes to Util.removeZero as is, while the stock is
		// concatenated into text first.
		String storeCount = goodsInfo.getDownCount();
		holder.et_goods_ChkNum.setText(Util.removeZero(storeCount));
		
		// This runs after the demo-account check, so this preference (default true) decides the
		// final visibility of the stock line.
		if(PreferenceUtils.getPrefBoolean(mContext, "inventory_stock_show", true)){
			holder.tv_goods_Count.setVisibility(View.VISIBLE);
		}else{
			holder.tv_goods_Count.setVisibility(View.GONE);
		}

		// mSelectPosition of -1 matches no row, which leaves every row with the normal selector
		// background.
		if (mSelectPosition == position) {
			holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
		} else {
			holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
		}
		// The picture label is shown when either the picture name or the picture URL is non-empty.
		if ((!TextUtils.isEmpty(goodsInfo.getPicname())) || (!TextUtils.isEmpty(goodsInfo.getPicurl()))) {
			holder.tv_check_pic.setVisibility(View.VISIBLE);

		} else {
			holder.tv_check_pic.setVisibility(View.GONE);
		}
		holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (picClick != null) {
					picClick.setItemPicClick(position);
				}
			}
		});

		holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(goodsInfo.getBarcode()) ? View.GONE : View.VISIBLE);
		// This is evaluated after positiontype, so an empty position name hides the position line
		// whatever the preference says.
		if (TextUtils.isEmpty(goodsInfo.getPosition_name())) holder.tv_goods_position.setVisibility(View.GONE);

		// For "条码：6901234" the split yields two parts and "6901234" is copied. A label with
		// nothing after the prefix splits into fewer than two parts, so nothing is copied and no
		// toast shows.
		holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clip = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
				String[] text = holder.tv_goods_barcode.getText().toString().split("条码：");
				if(text.length > 1) {
					clip.setText(holder.tv_goods_barcode.getText().toString().split("条码：")[1]); // 设置剪贴板内容
					CustomToast.showToast(mContext, "复制成功");
				}
			}
		});
		// Same split-and-copy rule, applied to the position label prefix.
		holder.tv_goods_position.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clip = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
				String[] text = holder.tv_goods_position.getText().toString().split("货位：");
				if(text.length > 1) {
					clip.setText(holder.tv_goods_position.getText().toString().split("货位：")[1]); // 设置剪贴板内容
					CustomToast.showToast(mContext, "复制成功");
				}
			}
		});
		return convertView;
	}

	public class ViewHolder {
		LinearLayout ll_goods_info_panel, ll_position;
		TextView tv_goods_name;
		TextView tv_spec_name;
		TextView tv_goods_unit;
		TextView tv_goods_barcode;
		TextView tv_goods_Count;
		TextView tv_goods_ChkNum;
		TextView et_goods_ChkNum;
		TextView tv_check_pic;
		TextView tv_goods_position;
		TextView tv_position_remark;
		TextView tv_waitting_post, tv_order_num, tv_goods_weight;
	}

	/**
	 * Stores the outlined row and calls notifyDataSetChanged so the rows rebind; passing -1 clears
	 * the outline.
	 */
	public void setSelectPosition(int position) {
		mSelectPosition = position;
		notifyDataSetChanged();
	}
	private int mSelectPosition = -1;
	/**
	 * Receives the list position of the row whose picture label was tapped.
	 */
	public interface ItemPicClick{
		void setItemPicClick(int postion);
	}
}

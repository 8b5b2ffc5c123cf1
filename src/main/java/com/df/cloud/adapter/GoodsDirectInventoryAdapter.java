/*
 * Binds each PDGoodsInfo row of a direct-inventory count list. Each row shows name, spec, unit,
 * barcode, position, goods code, stock, counted quantity, pending-shipment and order quantities,
 * and batch number. Stored preferences (login name, positiontype, inventory_stock_show) are read
 * on every bind and decide which of these lines appear. Taps on the picture label and the batch
 * lock icon go back to the host through ItemPicClick and ItemBatchClick, and setSelectPosition
 * outlines one row. Taps on the barcode or the position copy that value to the clipboard.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
public class GoodsDirectInventoryAdapter extends BaseListAdapter<PDGoodsInfo> {
	/**
	 * Optional receiver for picture-label taps; while it is null, the tap does nothing.
	 */
	private ItemPicClick picClick;
	public void setItemPicClick(ItemPicClick picClick) {
		this.picClick = picClick;
	}
	/**
	 * Optional receiver for batch-lock icon taps; while it is null, tapping the icon does nothing.
	 */
	private ItemBatchClick batchClick;
	public void setItemBatchClick(ItemBatchClick batchClick) {
		this.batchClick = batchClick;
	}
	public GoodsDirectInventoryAdapter(Context context,
			List<PDGoodsInfo> list) {
		super(context, list);
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup container) {
		ViewHolder holder;
		// A new row is inflated and its views are looked up once into a ViewHolder kept as the
		// row's tag, and recycled rows reuse that holder. So every visibility below must be set
		// for both outcomes on each bind, or a recycled row keeps the state of the item it showed
		// before.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_goods_inventory_detail, null);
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
			holder.ll_batch = (LinearLayout) convertView.findViewById(R.id.ll_batch);
			holder.tv_batch = (TextView) convertView.findViewById(R.id.tv_batch);
			holder.iv_batch_lock = (ImageView) convertView.findViewById(R.id.iv_batch_lock);
			holder.tv_goods_code = (TextView) convertView.findViewById(R.id.tv_goods_code);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// position indexes straight into the backing list, so it must be within the list's size.
		PDGoodsInfo goodsInfo = getList().get(position);
		holder.tv_goods_name.setText(goodsInfo.getGoods_name());
		holder.tv_spec_name.setText("规格：" + goodsInfo.getSpec_name());
		holder.tv_goods_unit.setText("单位：" + goodsInfo.getUnit());
		holder.tv_goods_barcode.setText("条码：" + goodsInfo.getBarcode());
		holder.tv_goods_position.setText("货位：" + goodsInfo.getPosition_name());
		holder.tv_position_remark.setText("货位备注：" + goodsInfo.getPositionremark());
		holder.tv_goods_code.setText("货品编号：" + goodsInfo.getGoods_code());
		holder.ll_position.setVisibility(View.VISIBLE);
		holder.tv_goods_code.setVisibility(View.VISIBLE);
		holder.tv_batch.setText(goodsInfo.getBatchNo());

		if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account")) {
			holder.tv_goods_Count.setVisibility(View.GONE);
		} else {
			holder.tv_goods_Count.setVisibility(View.VISIBLE);
		}
		// positiontype 0 shows only the position, 1 only the position remark, and 2 both; any
		// other value leaves whatever visibility the recycled row already had.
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

		// The batch panel is shown only when the batch number is non-empty.
		if (!TextUtils.isEmpty(goodsInfo.getBatchNo())) {
			holder.ll_batch.setVisibility(View.VISIBLE);
		} else {
			holder.ll_batch.setVisibility(View.GONE);
		}

		// Numbers are turned into text by concatenation and passed through Util.removeZero before
		// display.
		holder.tv_goods_Count.setText("库存：" + Util.removeZero(goodsInfo.getStock() + ""));
		holder.tv_goods_ChkNum.setText("盘点量：");
		String storeCount = goodsInfo.getPd_count() + "";
		holder.et_goods_ChkNum.setText(Util.removeZero(storeCount + ""));
		// This panel is found by id on every bind rather than held in the ViewHolder, and it is
		// always made visible.
		convertView.findViewById(R.id.ll_direct_inventory).setVisibility(View.VISIBLE);
		
		holder.tv_waitting_post.setText("待发货量：" + Util.removeZero(goodsInfo.getSndcount() + ""));
		holder.tv_order_num.setText("订购量：" + Util.removeZero(goodsInfo.getOrdercount() + ""));
		
		// This check runs after the demo-account check above, so this preference (default true)
		// decides the final visibility of the stock line.
		if(PreferenceUtils.getPrefBoolean(mContext, "inventory_stock_show", true)){
			holder.tv_goods_Count.setVisibility(View.VISIBLE);
		}else{
			holder.tv_goods_Count.setVisibility(View.GONE);
		}

		// mSelectPosition starts at -1, which matches no row, so nothing is outlined until
		// setSelectPosition is called.
		if (mSelectPosition == position) {
			holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
		} else {
			holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
		}
		// The picture label is shown when either the picture name or the picture URL is non-empty.
		if ((!TextUtils.isEmpty(goodsInfo.getPicname()))|| (!TextUtils.isEmpty(goodsInfo.getPicurl()))) {
			holder.tv_check_pic.setVisibility(View.VISIBLE);
		} else {
			holder.tv_check_pic.setVisibility(View.GONE);
		}
		// Listeners are reattached on each bind, so a recycled view reports its current position
		// rather than the one it was created for.
		holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (picClick != null) {
					picClick.setItemPicClick(position);
				}
			}
		});
		// 点击复制，无数据时隐藏
		holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(goodsInfo.getBarcode()) ? View.GONE : View.VISIBLE);
		// This runs after the positiontype choice, so an empty position name hides the position
		// line even when the preference asks to show it.
		if (TextUtils.isEmpty(goodsInfo.getPosition_name())) holder.tv_goods_position.setVisibility(View.GONE);

		if (goodsInfo.isBatchLocked()) { // 锁定
			holder.iv_batch_lock.setImageResource(R.drawable.icon_lock_close);
		} else { // 解锁
			holder.iv_batch_lock.setImageResource(R.drawable.icon_lock_open);
		}

		// Copies the text after the label prefix. For "条码：6901234" the split gives ["", "6901234"]
		// and index 1 is copied. If only the prefix is left, the split has fewer than two parts,
		// so nothing is copied and no toast shows.
		holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clip = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
				String[] text = holder.tv_goods_barcode.getText().toString().split("条码：");
				if (text.length > 1) {
					clip.setText(holder.tv_goods_barcode.getText().toString().split("条码：")[1]); // 设置剪贴板内容
					CustomToast.showToast(mContext, "复制成功");
				}
			}
		});

		// Same split-and-copy rule as the barcode, applied to the position label prefix.
		holder.tv_goods_position.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clip = (ClipboardManager)MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
				String[] text = holder.tv_goods_position.getText().toString().split("货位：");
				if(text.length > 1) {
					clip.setText(holder.tv_goods_position.getText().toString().split("货位：")[1]); // 设置剪贴板内容
					CustomToast.showToast(mContext, "复制成功");
				}
			}
		});

		// Only reports the position; the lock icon changes only when the row is bound again with a
		// new isBatchLocked value.
		holder.iv_batch_lock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (batchClick != null) {
					batchClick.setItemBatchClick(position);
				}
			}
		});
		return convertView;
	}

	/**
	 * Caches the child views of one inflated row and is stored in that row's tag.
	 */
	public class ViewHolder {
		LinearLayout ll_goods_info_panel, ll_position, ll_batch;
		TextView tv_goods_name;
		TextView tv_spec_name;
		TextView tv_goods_unit;
		TextView tv_goods_barcode;
		TextView tv_goods_Count;
		TextView tv_goods_ChkNum;
		TextView et_goods_ChkNum;
		TextView tv_check_pic;
		TextView tv_goods_position;
		TextView tv_position_remark, tv_batch;
		TextView tv_waitting_post, tv_order_num, tv_goods_weight, tv_goods_code;
		ImageView iv_batch_lock;
	}

	/**
	 * Stores the outlined row and calls notifyDataSetChanged so the visible rows rebind and the
	 * outline moves; passing -1 clears it.
	 */
	public void setSelectPosition(int position) {
		mSelectPosition = position;
		notifyDataSetChanged();
	}
	private int mSelectPosition = -1;
	/**
	 * Callback that receives the list position of the row whose picture label was tapped.
	 */
	public interface ItemPicClick{
		void setItemPicClick(int postion);
	}
	public interface ItemBatchClick{
		void setItemBatchClick(int postion);
	}
}

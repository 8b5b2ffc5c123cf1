/*
 * Renders the rows of a goods-return list and handles taps on them. Each row shows the name, spec,
 * barcode, expected return quantity, checked quantity, stock position, serial numbers and, for
 * batch goods, a nested batch list. bindView reads each ReturnGoods item, and in two places it
 * writes back to it: it may store a recommended position, and the serial-clear button lowers the
 * checked count. mSelectPosition decides which row is highlighted, and setSelectPosition changes
 * it. Taps on the position-change button are passed to an ItemHwChangeClick listener registered
 * through setOnItemHwChangeClick.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.ReturnGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class GoodsReturnAdapter extends BaseListAdapter<ReturnGoods> {

	/**
	 * Starts at -1, which matches no row index, so no row is highlighted until setSelectPosition
	 * is called.
	 */
	private int mSelectPosition = -1;
	/**
	 * Replaced on every bind of a batch row. Each RecyclerView keeps the instance it was handed,
	 * so this field only holds the most recent one.
	 */
	private BaseQuickAdapter adapter;
	/**
	 * Optional. The click handler checks it for null, so taps are ignored when no listener is set.
	 */
	private ItemHwChangeClick itemHwChangeClick;

	public GoodsReturnAdapter(Context context, List<ReturnGoods> data) {
		super(context, data);
	}

    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick){
		this.itemHwChangeClick = itemHwChangeClick;
	}

	
	/**
	 * Caches the row's child views in the view's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public class ViewHolder {
		TextView tv_goods_name;
		TextView tv_spec_name;
		TextView tv_goods_unit;// 仅用于存放价格
		TextView tv_goods_barcode;
		TextView tv_goods_Count;//应退量
		TextView tv_goods_ChkNum;
		TextView et_goods_ChkNum;
		TextView tv_check_pic;
		TextView tv_goods_position;
		TextView tv_position_remark;
		TextView tv_change_hw;
        TextView tv_serials;
        TextView tv_serial_del;
		LinearLayout ll_goods_info_panel;
        LinearLayout ll_position;
        LinearLayout ll_batch;
        RecyclerView rl_batch;
	}
	
	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
        final View view;
		// A null convertView means a new row is inflated and its holder is filled in. Otherwise
		// the holder is taken back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_return_goods, null);
			holder.ll_goods_info_panel = (LinearLayout) view
					.findViewById(R.id.ll_goods_info_panel);
			holder.tv_goods_name = (TextView) view
					.findViewById(R.id.tv_goods_name);
			holder.tv_spec_name = (TextView) view
					.findViewById(R.id.tv_goods_spec);
			holder.tv_goods_unit = (TextView) view
					.findViewById(R.id.tv_goods_unit);
			holder.tv_goods_barcode = (TextView) view
					.findViewById(R.id.tv_goods_barcode);
			holder.tv_goods_Count = (TextView) view
					.findViewById(R.id.tv_goods_Count);
			holder.tv_goods_ChkNum = (TextView) view
					.findViewById(R.id.tv_goods_ChkNum);
			holder.et_goods_ChkNum = (TextView) view
					.findViewById(R.id.et_goods_ChkNum);
			holder.tv_check_pic = (TextView) view
					.findViewById(R.id.tv_check_pic);
			holder.tv_goods_position = (TextView) view
					.findViewById(R.id.tv_goods_position);
			holder.tv_position_remark = (TextView) view
					.findViewById(R.id.tv_position_remark);
			holder.ll_position = (LinearLayout) view
					.findViewById(R.id.ll_position_info);
			holder.tv_change_hw=(TextView) view
                    .findViewById(R.id.tv_change_hw);
			holder.tv_serials = (TextView) view.findViewById(R.id.tv_serials);//序列号显示
			holder.tv_serial_del = (TextView) view.findViewById(R.id.tv_serial_del);
            holder.ll_batch = (LinearLayout) view
                    .findViewById(R.id.ll_batch);
            holder.rl_batch = (RecyclerView) view.findViewById(R.id.rl_batch);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

		final ReturnGoods mGoods = getList().get(position);
		holder.tv_goods_name.setText(mGoods.getGoodsname());
		holder.tv_spec_name.setText("规格：" + mGoods.getSpec_name());
		holder.tv_goods_unit.setText("单价：" + mGoods.getPrice());
		holder.tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
		// The position, change button and position row are reset on every bind, because a recycled
		// row may keep what an earlier item left visible.
		holder.tv_goods_position.setVisibility(View.GONE);
		holder.tv_goods_position.setText("");
		holder.tv_position_remark.setText("入库货位：" + Util.stringVal(mGoods.getPositions_name()));
		holder.ll_position.setVisibility(View.GONE);
		holder.tv_change_hw.setVisibility(View.GONE);

		holder.tv_goods_Count.setText("应退量："
				+ Util.removeZero("" + mGoods.getGoods_count()));
		// The price text is filled in just above, but the view stays hidden.
		holder.tv_goods_unit.setVisibility(View.GONE);
		holder.tv_goods_ChkNum.setText("校验量：");

		// The checked quantity shown here is the item's down_count.
		String chkNum = String.valueOf(mGoods.getDown_count());
		holder.et_goods_ChkNum.setText(Util.removeZero("" + chkNum));

		// Only the row at mSelectPosition gets the blue outline. Every other row goes back to the
		// normal selector background.
		if (mSelectPosition == position) {
			holder.ll_goods_info_panel
					.setBackgroundResource(R.drawable.blue_stroke);
		} else {
			holder.ll_goods_info_panel
					.setBackgroundResource(R.drawable.bg_common_selector);
		}

		// With this preference on, the position row and change button always show, using the
		// stored recommended position even when it is empty.
		if (PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false)) {
            holder.tv_change_hw.setVisibility(View.VISIBLE);
            holder.ll_position.setVisibility(View.VISIBLE);
            holder.tv_goods_position.setText("货位：" + mGoods.getRecommendpostion());

        }else {
            // Otherwise a stored recommendation wins. If there is none, the first entry in the
            // JSON position list with status "1" is used.
            if (!TextUtils.isEmpty(mGoods.getRecommendpostion())) {
                holder.tv_goods_position.setText("货位：" + mGoods.getRecommendpostion());
                holder.ll_position.setVisibility(View.VISIBLE);
            } else {
                List<PositionInfo> mInfos = JSONArray.parseArray(mGoods
                        .getPositionlist(), PositionInfo.class);
                if (mInfos != null && mInfos.size() > 0) {
                    for (PositionInfo info : mInfos) {
                        if (info.getPosition_status().equals("1")) {
                            holder.tv_goods_position.setText("货位："
                                    + info.getPosition_name());
                            // Written back to the item, so the next bind of this row takes the
                            // branch above and skips parsing.
                            mGoods.setRecommendpostion(info.getPosition_name());
                            break;
                        }
                    }
                    // For example, a list of [A status 0, B status 1] shows "B". A list with no
                    // status "1" entries shows the label with nothing after it. A null or empty
                    // list leaves the position row hidden.
                    if(TextUtils.isEmpty(mGoods.getRecommendpostion())) {
                        holder.tv_goods_position.setText("货位：");
                    }

                    holder.ll_position.setVisibility(View.VISIBLE);
                    holder.tv_change_hw.setVisibility(View.VISIBLE);
                    holder.tv_goods_position.setVisibility(View.VISIBLE);
                }
            }
        }
		// The serial row is looked up on every bind, since it is not kept in the holder.
		if(TextUtils.isEmpty(mGoods.getSerialString())) {
            view.findViewById(R.id.ll_serial).setVisibility(View.GONE);
        }else {
			view.findViewById(R.id.ll_serial).setVisibility(View.VISIBLE);
			holder.tv_serials.setText("序列号："+mGoods.getSerialString());
        }

        // The listener gets the adapter position captured at bind time.
        holder.tv_change_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemHwChangeClick!=null){
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });

        // The batch list shows only when the item is batch-managed and has at least one batch. A
        // new layout manager and adapter are created on every such bind.
        if(mGoods.getbBatch() == 1 && mGoods.getInBatchlist().size() > 0){
            holder.ll_batch.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(layoutManager);
            initBatchAdapter(mGoods);
            holder.rl_batch.setAdapter(adapter);
        }else{
            holder.ll_batch.setVisibility(View.GONE);
        }

		// An empty position text hides the view. This happens only when no position was set above,
		// because the Precise branch always sets a labelled, non-empty text.
		holder.tv_goods_barcode.setVisibility( TextUtils.isEmpty(mGoods.getBarcode()) ? View.GONE : View.VISIBLE);
		holder.tv_goods_position.setVisibility( TextUtils.isEmpty(holder.tv_goods_position.getText().toString()) ? View.GONE : View.VISIBLE);

		// Final copy so the anonymous click listeners can read the holder.
		final ViewHolder finalHolder = holder;
		holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Splitting "条码：123" on the label gives ["", "123"], so "123" is copied. With
				// nothing after the label, the split yields fewer than two parts and nothing is
				// copied.
				if(finalHolder.tv_goods_barcode.getText().toString().split("条码：").length>1) {
					ClipboardManager cmb = (ClipboardManager) MyApplication.context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(finalHolder.tv_goods_barcode.getText().toString().split("条码：")[1]);
					CustomToast.showToast(mContext, "复制成功");
				}
			}
		});
		holder.tv_goods_position.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(finalHolder.tv_goods_position.getText().toString().split("货位：").length>1) {
					ClipboardManager cmb = (ClipboardManager) MyApplication.context
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(finalHolder.tv_goods_position.getText().toString().split("货位：")[1]);
					CustomToast.showToast(mContext, "复制成功");
				}
			}
		});
		holder.tv_serial_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The serial count is the number of comma-separated entries, for example 3 for
				// "S1,S2,S3". That count and the current checked count go to Util.sub, the serials
				// are cleared, and the list is redrawn.
				mGoods.setDown_count(Util.sub(mGoods.getDown_count(),mGoods.getSerialString().split(",").length));
				mGoods.setSerialString("");
				CustomToast.showToast(mContext, "清除成功");
				notifyDataSetChanged();
			}
		});
		return view;
	}
	


	/**
	 * 设置选中项
	 */
	public void setSelectPosition(int selectPosition) {
		// Any index works here, including -1, which removes the highlight. The whole list is
		// redrawn so the old row loses its outline.
		mSelectPosition = selectPosition;
		notifyDataSetChanged();
	}

	/**
	 * Builds the nested batch adapter directly on the item's in-batch list, so lock changes made
	 * here update those BatchinfoBean objects.
	 */
	private void initBatchAdapter(final ReturnGoods mGoods){

        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(
                R.layout.item_batch, mGoods.getInBatchlist()) {
            @Override
            protected void convert(final BaseViewHolder helper, final BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no, "( " + item.getBatchNo() + " ) x " + Util.removeZero("" + item.getBatchCount()));
                helper.setText(R.id.tv_batch_no, item.getBatchNo() + "x" +  Util.removeZero("" + item.getBatchCount()));

                if(item.isBatchLocking()){
                    helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_close);
                }else {
                    helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_open);
                }

                TextView tv_batch_tag = helper.getView(R.id.tv_batch_tag);
                // Only the first batch row shows the tag. Other rows use INVISIBLE rather than
                // GONE, so they keep the same layout width.
                if(helper.getAdapterPosition() == 0){
                    tv_batch_tag.setVisibility(View.VISIBLE);
                }else{
                    tv_batch_tag.setVisibility(View.INVISIBLE);
                }
                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a locked batch locks every batch and then unlocks only this one,
                        // leaving exactly one unlocked. Tapping an unlocked batch only locks it
                        // and updates its icon in place, so all batches can end up locked.
                        if(item.isBatchLocking()){
                            for(BatchinfoBean bean : mGoods.getInBatchlist() ){
                                bean.setBatchLocking(true);
                            }
                            item.setBatchLocking(false);
                            notifyDataSetChanged();
                        }else{
                            item.setBatchLocking(true);
                            helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_close);
                        }
                    }
                });
            }
        };
    }

	/**
	 * Lets the host react to the position-change button. It receives the row index captured when
	 * the row was bound.
	 */
	public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
	}
}

/*
 * Binds batch records to item_batch_info rows through BaseQuickAdapter, which calls convert once
 * per row with the item and a holder that finds views by id. Each row shows batch number, dates
 * and stock, and tapping the batch number copies it to the clipboard.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class GoodsBatchRecycAdapter extends BaseQuickAdapter<BatchinfoBean, BaseViewHolder> {

	public GoodsBatchRecycAdapter(List<BatchinfoBean> mDatas) {
		super(R.layout.item_batch_info, mDatas);
	}

	@Override
	protected void convert(BaseViewHolder holder, final BatchinfoBean item) {
		holder.setText(R.id.tv_batch_no, item.getBatchNo());
		holder.setText(R.id.tv_production_date, "生产日期：" + item.getProductionDate());
		holder.setText(R.id.tv_expiration_date, "到期日期：" + item.getExpirationDate());
		holder.setText(R.id.tv_stock, "库存：" + Util.removeZero(item.getBatchStock()));
		// Date labels are hidden when the date is empty, so a missing date leaves no bare label.
		holder.setVisible(R.id.tv_expiration_date, !TextUtils.isEmpty(item.getExpirationDate()));
		holder.setVisible(R.id.tv_production_date, !TextUtils.isEmpty(item.getProductionDate()));
		// The listener is replaced on every bind so it copies this row's batch number.
		holder.getView(R.id.tv_batch_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) (MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE));
				cmb.setText(item.getBatchNo());
				CustomToast.showToast(mContext, "复制成功");
			}
		});
	}
}

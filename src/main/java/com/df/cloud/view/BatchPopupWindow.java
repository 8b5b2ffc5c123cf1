/*
 * Shows a drop-down list of batch numbers under an anchor view and reports which row was tapped.
 * The constructor only stores the list. initPope must run before show or refreshData, because it
 * inflates the layout, creates the PopupWindow and sets up the RecyclerView adapter over that
 * list. A tap passes the row position to the registered OnItemClicklistener and then dismisses the
 * popup.
 */
package com.df.cloud.view;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.bean.BatchinfoBean;

import java.util.List;

public class BatchPopupWindow {
	private PopupWindow popupWindow;
	private List<BatchinfoBean> list;
	private BaseQuickAdapter adapter;

	public BatchPopupWindow(List<BatchinfoBean> list) {
		this.list = list;
	}

	public void initPope() {
		View view = LayoutInflater.from(MyApplication.context).inflate(R.layout.batch_popupwindow_more, null);
		popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		// A background drawable is set because on older platform versions a PopupWindow without
		// one ignores outside touches and the back key, so setOutsideTouchable below would have no
		// effect.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleview);
		recyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.context, LinearLayoutManager.VERTICAL, false));
		adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.batch_item_serial, list) {

			@Override
			protected void convert(BaseViewHolder holder, BatchinfoBean bean) {
				holder.setText(R.id.tv_batch_no, bean.getBatchNo());
			}
		};
		adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
				// The listener is called without a null check, so setOnItemClicklistener must be
				// called before the first tap; it receives the position, not the bean.
				onItemClicklistener.itemClick(position);
				popupWindow.dismiss();
			}
		});
		recyclerView.setAdapter(adapter);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
	}

	/**
	 * Only redraws the rows from the list the adapter was given in initPope, so any changes must
	 * be made to that same list before calling this.
	 */
	public void refreshData() {
		adapter.notifyDataSetChanged();
	}

	public void show(View view) {
		popupWindow.showAsDropDown(view);
	}

	private OnItemClicklistener onItemClicklistener;

	public void setOnItemClicklistener(OnItemClicklistener onItemClicklistener) {
		this.onItemClicklistener = onItemClicklistener;
	}

	public interface OnItemClicklistener {
		void itemClick(int position);
	}

}

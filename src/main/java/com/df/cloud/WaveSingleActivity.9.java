package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import com.df.cloud.adapter.SingleHistoryGoodsAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.view.xlistview.XListView;
import java.util.List;

public class WaveSingleActivity extends BaseActivity implements View.OnClickListener {
	
	/** 列表数据 */
	private List<SingleGoods> historyPickedGoods;
	private Dialog historyGoodsPickedDialog;
	private SingleHistoryGoodsAdapter mInstockOrderAdapter;
	
	

	@TargetApi(17)
	private void showHistoryPickedGoodsDialog() {

		// The dialog is built only once and reused; later calls just swap the list it shows.
		if (historyGoodsPickedDialog == null) {
			/* 使用自定义视图创建对话框 */
			AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					this);
			// 获得样式文件内定义的布局
			View dialogView = this.getLayoutInflater().inflate(
					R.layout.dialog_order_collecting, null);

			builder.setView(dialogView);

			XListView lvOrder = (XListView) dialogView
					.findViewById(R.id.lv_collecting);
			dialogView.findViewById(R.id.ll_top_column).setVisibility(View.GONE);
			historyGoodsPickedDialog = builder.create();

			lvOrder.setAdapter(mInstockOrderAdapter);
			// Paging and pull-to-refresh are off; the whole list comes from setList below.
			lvOrder.setPullLoadEnable(false);
			lvOrder.setPullRefreshEnable(false);
			lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				/**
				 * 点击历史记录就会消失
				 */
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					historyGoodsPickedDialog.cancel();
				}
			});

		}

		// mInstockOrderAdapter must be set before the first call, since both the list view and
		// this refresh use it.
		mInstockOrderAdapter.setList(historyPickedGoods);
		// isDestroyed() needs API 17, hence @TargetApi(17); showing a dialog whose activity is
		// already destroyed throws, so the show is skipped then.
		if (!isDestroyed()) {
			historyGoodsPickedDialog.show();
		}
	}

	private class GoodsLayout{
		private int layout;
		private int num;
		private String goodsId;
		private String speceId;
		
		public GoodsLayout(int layout, int num,String goodsId, String speceId) {
			super();
			this.layout = layout;
			this.num = num;
			this.goodsId = goodsId;
			this.speceId = speceId;
		}
		
		public int getLayout() {
			return layout;
		}

		public void setLayout(int layout) {
			this.layout = layout;
		}

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public String getGoodsId() {
			return goodsId;
		}

		public void setGoodsId(String goodsId) {
			this.goodsId = goodsId;
		}

		public String getSpeceId() {
			return speceId;
		}

		public void setSpeceId(String speceId) {
			this.speceId = speceId;
		}

		
		
	}
	
	
}

/*
 * Shows a settings screen of on/off switches that control which extra order details appear, each
 * stored as a boolean preference. onCreate reads the launch source from the
 * "start_activity_source" extra before initView runs, because initView uses it to choose the
 * remark preference key and to decide whether the processing-time row is shown. Each row's click
 * handler re-reads its stored flag, flips it and swaps the icon between icon_open and icon_close.
 */
package com.df.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

public class TradeInfoShowSettingActivity extends BaseActivity {
	/**
	 * Values for the start_activity_source extra; the order picking settings screen launches this
	 * one with TRADEPICKING.
	 */
	public static int TRADEPICKING = 0;
	public static int TRADEOUTSTOCKCHECK = 1;

	private LinearLayout ll_trade_remark;
	private ImageView iv_trade_remark;
	private LinearLayout ll_processing_time;
	private ImageView iv_processing_time;
	private boolean isShowRemark;
	private Context mContext;

	private int startActivitySource;//启动该界面的来源可以由出库复核启动也可以由按单拣货启动

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade_info_show_setting);
		// A missing extra gives 0, which equals TRADEPICKING, so the screen then edits
		// SHOW_TRADE_REMARK and does not show the processing-time row.
		startActivitySource = getIntent().getIntExtra("start_activity_source", 0);
		mContext = this;
		initView();
		initTitle();
	}

	private void initView() {
		ll_trade_remark = (LinearLayout) findViewById(R.id.ll_trade_remark);
		iv_trade_remark = (ImageView) findViewById(R.id.iv_trade_remark);
		ll_processing_time = (LinearLayout) findViewById(R.id.ll_processing_time);
		iv_processing_time = (ImageView) findViewById(R.id.iv_processing_time);

		//第一次进入研究是否展示备注信息
		if (startActivitySource == TRADEOUTSTOCKCHECK) {
			// The out-of-stock check and picking flows keep separate remark flags, so the same
			// switch edits ORDER_CUSTOM_MARK_SHOW in one case and SHOW_TRADE_REMARK in the other;
			// isShowRemark only sets the starting icon.
			isShowRemark = PreferenceUtils.getPrefBoolean(mContext, "ORDER_CUSTOM_MARK_SHOW", false);
		} else {
			isShowRemark = PreferenceUtils.getPrefBoolean(mContext, "SHOW_TRADE_REMARK", false);
		}
		//设置备注是否展示的
		if (isShowRemark) {
			//展示备注信息
			iv_trade_remark.setImageResource(R.drawable.icon_open);
		} else {
			//不展示备注
			iv_trade_remark.setImageResource(R.drawable.icon_close);
		}
		ll_trade_remark.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String key = null;
				if (startActivitySource == TRADEOUTSTOCKCHECK) {
					key = "ORDER_CUSTOM_MARK_SHOW";
				} else {
					key = "SHOW_TRADE_REMARK";
				}
				// The flag is re-read from preferences on every click, since isShowRemark is not
				// updated after initView.
				if (PreferenceUtils.getPrefBoolean(mContext, key, false)) {
					//展示备注信息
					iv_trade_remark.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, key, false);
				} else {
					//不展示备注
					iv_trade_remark.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, key, true);
				}
			}
		});
		// The processing-time switch is shown only for the out-of-stock check source, and its flag
		// is not split by source.
		if (startActivitySource == TRADEOUTSTOCKCHECK) {
			ll_processing_time.setVisibility(View.VISIBLE);
			if (PreferenceUtils.getPrefBoolean(mContext, "show_trade_processing_time", false)) {
				iv_processing_time.setImageResource(R.drawable.icon_open);
			} else {
				iv_processing_time.setImageResource(R.drawable.icon_close);
			}
			ll_processing_time.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (PreferenceUtils.getPrefBoolean(mContext, "show_trade_processing_time", false)) {
						iv_processing_time.setImageResource(R.drawable.icon_close);
						PreferenceUtils.setPrefBoolean(mContext, "show_trade_processing_time", false);
					} else {
						iv_processing_time.setImageResource(R.drawable.icon_open);
						PreferenceUtils.setPrefBoolean(mContext, "show_trade_processing_time", true);
					}
				}
			});
		}
	}

	private void initTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("订单信息展示设置");
		top_btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}

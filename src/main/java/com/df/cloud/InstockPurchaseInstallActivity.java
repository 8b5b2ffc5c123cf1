/*
 * Runs a settings screen for purchase stock-in. It has four rows, and each row flips one boolean
 * preference and shows icon_open or icon_close to match the stored value. The keys are
 * instock_purchase_more_in, instock_purchase_show_price, instock_purchase_sure_position and
 * instock_purchase_print_Label. The first key defaults to true when unset and the other three to
 * false. Every click writes straight to preferences, so leaving the screen saves nothing more and
 * only returns RESULT_OK.
 */
package com.df.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

public class InstockPurchaseInstallActivity extends BaseActivity {

	private ImageView iv_play_pick_position;
	private ImageView iv_price_info;
	private ImageView iv_check_position;
	private ImageView iv_print_label;
	private Context mContext;
	/**
	 * Copy of the print-label preference, refreshed from storage on each click before it is
	 * flipped, so storage stays the source of truth.
	 */
	private boolean printLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instock_purchase_setting);
		// mContext must be set before initView, because every preference read and write there goes
		// through it.
		mContext=this;
		initView();
		initTitle();
	}

	private void initView() {
		iv_play_pick_position = (ImageView) findViewById(R.id.iv_play_pick_position);
		findViewById(R.id.ll_play_pick_position).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the stored flag, writes its opposite and shows the icon for the
						// new value. For example, an unset key reads as true, so the first click
						// shows icon_close and stores false.
						if (PreferenceUtils.getPrefBoolean(mContext,
								"instock_purchase_more_in", true)) {
							iv_play_pick_position
									.setImageResource(R.drawable.icon_close);
							PreferenceUtils.setPrefBoolean(mContext,
									"instock_purchase_more_in", false);
						} else {
							iv_play_pick_position
									.setImageResource(R.drawable.icon_open);
							PreferenceUtils.setPrefBoolean(mContext,
									"instock_purchase_more_in", true);
						}
					}
				});
		// The initial icon must use the same default as the click handler (true here). Otherwise
		// an unset key would show one state and then toggle as if it were the other.
		if (PreferenceUtils.getPrefBoolean(mContext,
				"instock_purchase_more_in", true)) {
			iv_play_pick_position.setImageResource(R.drawable.icon_open);
		} else {
			iv_play_pick_position.setImageResource(R.drawable.icon_close);
		}

		iv_price_info = (ImageView) findViewById(R.id.iv_price_info);
		findViewById(R.id.ll_show_price_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Price display defaults to off, so an unset key shows icon_close and the
						// first click turns it on.
						if (PreferenceUtils.getPrefBoolean(mContext,
								"instock_purchase_show_price", false)) {
							iv_price_info
									.setImageResource(R.drawable.icon_close);
							PreferenceUtils.setPrefBoolean(mContext,
									"instock_purchase_show_price", false);
						} else {
							iv_price_info.setImageResource(R.drawable.icon_open);
							PreferenceUtils.setPrefBoolean(mContext,
									"instock_purchase_show_price", true);
						}
					}
				});
		if (PreferenceUtils.getPrefBoolean(mContext,
				"instock_purchase_show_price", false)) {
			iv_price_info.setImageResource(R.drawable.icon_open);
		} else {
			iv_price_info.setImageResource(R.drawable.icon_close);
		}

		iv_check_position = (ImageView) findViewById(R.id.iv_check_position);
		findViewById(R.id.ll_check_position).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same read-then-flip pattern as the rows above, with a default of false.
						if (PreferenceUtils.getPrefBoolean(mContext,
								"instock_purchase_sure_position", false)) {
							iv_check_position
									.setImageResource(R.drawable.icon_close);
							PreferenceUtils.setPrefBoolean(mContext,
									"instock_purchase_sure_position", false);
						} else {
							iv_check_position
									.setImageResource(R.drawable.icon_open);
							PreferenceUtils.setPrefBoolean(mContext,
									"instock_purchase_sure_position", true);
						}
					}
				});
		if (PreferenceUtils.getPrefBoolean(mContext,
				"instock_purchase_sure_position", false)) {
			iv_check_position.setImageResource(R.drawable.icon_open);
		} else {
			iv_check_position.setImageResource(R.drawable.icon_close);
		}
		iv_print_label = (ImageView) findViewById(R.id.iv_print_label);
		// Read once to set the starting icon, using the same false default as the click handler
		// below.
		printLabel = PreferenceUtils.getPrefBoolean(mContext,
				"instock_purchase_print_Label", false);
		if (printLabel) {
			iv_print_label.setImageResource(R.drawable.icon_open);
		} else {
			iv_print_label.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_print_label).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Re-read on each click instead of trusting the field, so the toggle
						// follows whatever is stored.
						printLabel = PreferenceUtils.getPrefBoolean(mContext,
								"instock_purchase_print_Label", false);
						if (printLabel) {
							iv_print_label.setImageResource(R.drawable.icon_close);
							PreferenceUtils.setPrefBoolean(mContext,
									"instock_purchase_print_Label", false);
						} else {
							iv_print_label.setImageResource(R.drawable.icon_open);
							PreferenceUtils.setPrefBoolean(mContext,
									"instock_purchase_print_Label", true);
						}
					}
				});
		
	}

	/**
	 * 标题状态
	 */
	private void initTitle() {
		TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText("设置");
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a back key-down with repeat count 0, so onKeyDown takes its finishing
				// branch.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);

				onKeyDown(KeyEvent.KEYCODE_BACK, event);// 返回键返回
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled. The result is always RESULT_OK because each toggle
		// has already been saved.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

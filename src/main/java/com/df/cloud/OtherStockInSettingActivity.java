/*
 * Edits one stored setting, the boolean preference "show_unit_conversion". The icon is set from
 * the preference when the page opens, and each tap on the row flips the stored value and swaps the
 * icon to match. Leaving by the back key or the title arrow returns RESULT_OK with an empty
 * intent.
 */
package com.df.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

public class OtherStockInSettingActivity extends BaseActivity {
	private LinearLayout ll_show_unit_conversion;
	private ImageView    iv_unit_conversion;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_stock_in_setting);
		mContext = OtherStockInSettingActivity.this;
		initView();
		initTitle();
	}

	/**
	 * 初始化 控件
	 */
	private void initView() {
		ll_show_unit_conversion = (LinearLayout) findViewById(R.id.ll_show_unit_conversion);
		iv_unit_conversion = (ImageView) findViewById(R.id.iv_unit_conversion);
		if (PreferenceUtils.getPrefBoolean(mContext, "show_unit_conversion", false)) {
			iv_unit_conversion.setImageResource(R.drawable.icon_open);
		} else {
			iv_unit_conversion.setImageResource(R.drawable.icon_close);
		}
		ll_show_unit_conversion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference, not the icon, decides the new state: each tap reads it again, so
				// the icon and the stored value stay in step.
				if (PreferenceUtils.getPrefBoolean(mContext, "show_unit_conversion", false)) {
					//关闭 显示单位转换
					iv_unit_conversion.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "show_unit_conversion", false);
				} else {
					//开启 显示单位转换
					iv_unit_conversion.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "show_unit_conversion", true);
				}
			}
		});
	}

	/**
	 * title 初始化
	 */
	private void initTitle() {
		//返回 上页
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		//标题
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("直接入库设置");
		top_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
	}

	/**
	 * 监听返回键
	 * @param keyCode keyCode
	 * @param event event
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
			// RESULT_OK comes back on every exit, whether or not the setting changed, and the
			// intent carries no extras.
			setResult(RESULT_OK, new Intent());
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

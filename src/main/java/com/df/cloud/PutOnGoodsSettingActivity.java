/*
 * A settings screen with four on/off switches, each stored as a boolean preference that defaults
 * to false. onCreate loads the layout, then initView wires each row and initTitle sets the title
 * and the back button. Every switch works the same way. On load, the stored value picks the open
 * or closed icon. On each row tap, the handler reads the value again, flips it, swaps the icon and
 * writes the new value back. The preference store, not the boolean fields, is the state each tap
 * acts on.
 */
package com.df.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

public class PutOnGoodsSettingActivity extends BaseActivity{
	private Context mContext;
	private LinearLayout ll_guide,ll_count_scan,ll_pick_hw,ll_pickup_position;
	private ImageView iv_guide,iv_count_scan,iv_pick_hw,iv_pick_position;
	/**
	 * Local copies of the four preferences. Each one is reassigned from its preference right
	 * before it is tested, so none of them carries state from one tap to the next.
	 */
	private boolean putOn_setting,putOn_scan,pick_hw,pick_position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puton_setting);
		mContext=this;
		
		// initView reads preferences through mContext, so it must run after the assignment above.
		initView();
		initTitle();
	}

	private void initView() {
		ll_guide=(LinearLayout) findViewById(R.id.ll_guide);
		iv_guide=(ImageView) findViewById(R.id.iv_guide);
		// A missing key reads as false, so on first use the guide row shows the closed icon.
		putOn_setting=PreferenceUtils.getPrefBoolean(mContext, "put_on_setting", false);
		if (putOn_setting) {
			iv_guide.setImageResource(R.drawable.icon_open);
		}else {
			iv_guide.setImageResource(R.drawable.icon_close);
		}
		ll_guide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The handler re-reads the saved value instead of using the field, so each tap
				// flips whatever is stored at that moment.
				putOn_setting=PreferenceUtils.getPrefBoolean(mContext, "put_on_setting", false);
				if (putOn_setting) {
					iv_guide.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "put_on_setting", false);
				}else {
					iv_guide.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "put_on_setting", true);
				}
			}
		});
		
		ll_count_scan=(LinearLayout) findViewById(R.id.ll_count_scan);
		iv_count_scan=(ImageView) findViewById(R.id.iv_count_scan);
		// Same read, icon and flip-and-save pattern as the guide row, under the key put_on_scan.
		putOn_scan=PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
		if (putOn_scan) {
			iv_count_scan.setImageResource(R.drawable.icon_open);
		}else {
			iv_count_scan.setImageResource(R.drawable.icon_close);
		}
		ll_count_scan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				putOn_scan=PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
				if (putOn_scan) {
					iv_count_scan.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "put_on_scan", false);
				}else {
					iv_count_scan.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "put_on_scan", true);
				}
			}
		});
		
		ll_pick_hw=(LinearLayout) findViewById(R.id.ll_pick_hw);
		iv_pick_hw=(ImageView) findViewById(R.id.iv_pick_hw);
		// Same pattern again, under the key show_pick_hw.
		pick_hw=PreferenceUtils.getPrefBoolean(mContext, "show_pick_hw", false);
		if (pick_hw) {
			iv_pick_hw.setImageResource(R.drawable.icon_open);
		}else {
			iv_pick_hw.setImageResource(R.drawable.icon_close);
		}
		ll_pick_hw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pick_hw=PreferenceUtils.getPrefBoolean(mContext, "show_pick_hw", false);
				if (pick_hw) {
					iv_pick_hw.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "show_pick_hw", false);
				}else {
					iv_pick_hw.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "show_pick_hw", true);
				}
			}
		});
		
		ll_pickup_position=(LinearLayout) findViewById(R.id.ll_pickup_position);
		iv_pick_position=(ImageView) findViewById(R.id.iv_pick_position);
		// Same pattern again, under the key pickup_position.
		pick_position=PreferenceUtils.getPrefBoolean(mContext, "pickup_position", false);
		if (pick_position) {
			iv_pick_position.setImageResource(R.drawable.icon_open);
		}else {
			iv_pick_position.setImageResource(R.drawable.icon_close);
		}
		ll_pickup_position.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pick_position=PreferenceUtils.getPrefBoolean(mContext, "pickup_position", false);
				if (pick_position) {
					iv_pick_position.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "pickup_position", false);
				}else {
					iv_pick_position.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "pickup_position", true);
				}
			}
		});
	}

	private void initTitle() {
		TextView btn_left=(TextView) findViewById(R.id.top_btn_left);
		TextView middle_title=(TextView) findViewById(R.id.top_title);
		middle_title.setText("上架设置");
		btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes the screen with no result set. Every switch was already saved on its tap,
				// so nothing is pending here.
				finish();
				
			}
		});
	}
	
}

/*
 * Builds a local settings screen whose rows read and write device preferences through
 * PreferenceUtils and open other settings activities. Each switch row shows icon_open or
 * icon_close from its stored boolean; on click it re-reads the stored value, flips the icon and
 * saves the negation, so the preference store, not the boolean fields, decides the next state. The
 * position display type is an int from 0 to 2, shown as a label on the screen and picked in a
 * dialog. The title's left button and the hardware back key both finish the activity through
 * onKeyDown.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

public class LocalSettingActivity extends BaseActivity{	
	private TextView tv_positiontype;
	private Context mContext;
	private boolean openFloatBall;
	private boolean partAllot;
	private boolean continuousBinding;
	private ImageView iv_part_allot;
	private  ImageView iv_float_ball;
	private ImageView iv_continuous_binding;

	private boolean hideGoodsStock;
	private ImageView iv_hide_goods_stock;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before InitTitle and InitView, because both look up views in it,
		// and mContext must be assigned before InitView, whose listeners and preference reads use
		// it.
		setContentView(R.layout.activity_bussiness_intall);		
		mContext  = this;
		InitTitle();
		InitView();
	}
	private void InitView()
	{
		LinearLayout ll_position_showtype = (LinearLayout)findViewById(R.id.ll_position_showtype);
		tv_positiontype = (TextView)findViewById(R.id.tv_position_show);
		LinearLayout ll_barcode_sub = (LinearLayout)findViewById(R.id.ll_barcode_sub);
		ll_position_showtype.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
				
			}
		});
		// Any stored value outside 0 to 2 falls back to the same label as 0, matching the dialog's
		// default case.
		switch(PreferenceUtils.getPrefInt(mContext, "positiontype", 0))
		{
		case 0:
			tv_positiontype.setText("仅拣货货位");
			break;
		case 1:
			tv_positiontype.setText("仅货位备注");
			break;
		case 2:
			tv_positiontype.setText("拣货货位和货位备注");
			break;
		default:
			tv_positiontype.setText("仅拣货货位");
			break;
		}

		// Each click runs both Util calls, in this order.
		ll_barcode_sub.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.getSubBarcode();
				Util.getCheckOutCodeSub();
			}
		});
		findViewById(R.id.ll_syn_manager).setVisibility(View.GONE);
		findViewById(R.id.ll_picking_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, PickingSettingActivity.class));
			}
		});
		findViewById(R.id.ll_speech_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, SpeechSettingActivity.class));

			}
		});
		//网络测试
		findViewById(R.id.ll_network_check).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, NetWorkCheckActivity.class));

			}
		});
		// 允许拆零配货
		iv_part_allot =(ImageView) findViewById(R.id.iv_part_allot);
		// The default passed here must match the one in the click handler; otherwise an unset
		// preference would show one state and the first click would act as if it were in the
		// other.
		partAllot = PreferenceUtils.getPrefBoolean(mContext, "partAllot",true);
		if(partAllot){
			iv_part_allot.setImageResource(R.drawable.icon_open);
		}else{
			iv_part_allot.setImageResource(R.drawable.icon_close);
		}

		findViewById(R.id.ll_part_allot).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-reading instead of trusting the field keeps the toggle correct even if
				// another screen changed the preference meanwhile.
				partAllot = PreferenceUtils.getPrefBoolean(mContext, "partAllot",true);
				if(partAllot){
					iv_part_allot.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "partAllot", false);
				}else{
					iv_part_allot.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "partAllot", true);
				}
			}
		});
//		添加开启悬浮球
		iv_float_ball = (ImageView)findViewById(R.id.iv_float_ball);
		openFloatBall = PreferenceUtils.getPrefBoolean(mContext, "openFloatBall",true);
		if(openFloatBall){
			iv_float_ball.setImageResource(R.drawable.icon_open);
		}else{
			iv_float_ball.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_float_ball).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored value is read before the write, so the unset default of true makes
				// the first click hide the ball and store false.
				openFloatBall = PreferenceUtils.getPrefBoolean(mContext, "openFloatBall",true);
				if (openFloatBall){
					iv_float_ball.setImageResource(R.drawable.icon_close);
					hideFloatingBall();
				}else {
					iv_float_ball.setImageResource(R.drawable.icon_open);
					initBall();
				}
				// The negation is written after the icon and the ball call, so both branches share
				// this single write.
				PreferenceUtils.setPrefBoolean(mContext, "openFloatBall",!openFloatBall);
			}
		});

		String name = PreferenceUtils.getPrefString(mContext, "name", "");
		// The row is made visible only when Precise_open is set or the stored name is one of a
		// fixed list; otherwise it keeps whatever visibility the layout gives it, while the click
		// listener below is attached either way.
		if (PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false) || name.equals("customer_one") || name.equals("test_account") || name.equals("user_alpha") || name.equals("customer_two")) {
			findViewById(R.id.ll_replenishment).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.ll_replenishment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, ReplenishmentSettingActivity.class));
			}
		});

		//连续装箱
		iv_continuous_binding = (ImageView)findViewById(R.id.iv_continuous_binding);
		continuousBinding = PreferenceUtils.getPrefBoolean(mContext, "continuousBinding",true);
		if(continuousBinding){
			iv_continuous_binding.setImageResource(R.drawable.icon_open);
		}else{
			iv_continuous_binding.setImageResource(R.drawable.icon_close);
		}

		findViewById(R.id.ll_continuous_binding).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				continuousBinding = PreferenceUtils.getPrefBoolean(mContext, "continuousBinding",true);
				if(continuousBinding){
					iv_continuous_binding.setImageResource(R.drawable.icon_close);
				}else{
					iv_continuous_binding.setImageResource(R.drawable.icon_open);
				}
				// Same pattern as the float ball: read once, update the icon, then save the
				// negation.
				PreferenceUtils.setPrefBoolean(mContext, "continuousBinding", !continuousBinding);
			}
		});

		//隐藏货位库存
		iv_hide_goods_stock =(ImageView) findViewById(R.id.iv_hide_goods_stock);
		// Unlike the other switches, this one defaults to false, so an unset preference shows
		// icon_close and the first click turns it on.
		hideGoodsStock = PreferenceUtils.getPrefBoolean(mContext, "position_hide_goods_stock",false);
		if(hideGoodsStock){
			iv_hide_goods_stock.setImageResource(R.drawable.icon_open);
		}else{
			iv_hide_goods_stock.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_hide_goods_stock).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGoodsStock = PreferenceUtils.getPrefBoolean(mContext, "position_hide_goods_stock",false);
				if(hideGoodsStock){
					iv_hide_goods_stock.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "position_hide_goods_stock", false);
				}else{
					iv_hide_goods_stock.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "position_hide_goods_stock", true);
				}
			}
		});
	}
	private void showDialog() {
		final AlertDialog dlg;
		// The dialog is shown before its window's content is replaced, because show() installs the
		// dialog's own content on first display and would overwrite a view set earlier.
		dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面

		window.setContentView(R.layout.dialog_positiontype);
		LinearLayout ll_onlyposition = (LinearLayout) window
		.findViewById(R.id.ll_onlyposition);
		LinearLayout ll_onlypositionremark = (LinearLayout) window
		.findViewById(R.id.ll_onlypositionremark);
		LinearLayout ll_positionandremark = (LinearLayout) window
		.findViewById(R.id.ll_positionandremark);

		ImageView iv_onlyposition = (ImageView) window
		.findViewById(R.id.iv_onlyposition);
		ImageView iv_onlypositionremark = (ImageView) window
		.findViewById(R.id.iv_onlypositionremark);
		ImageView iv_positionandremark = (ImageView) window
		.findViewById(R.id.iv_positionandremark);
		// All three check marks are hidden first, so exactly one is visible after the switch
		// below.
		iv_onlyposition.setVisibility(View.INVISIBLE);
		iv_onlypositionremark.setVisibility(View.INVISIBLE);
		iv_positionandremark.setVisibility(View.INVISIBLE);

		// For example, a stored value of 2 makes only iv_positionandremark visible, and a stored 7
		// falls to default and marks the first row.
		switch(PreferenceUtils.getPrefInt(mContext, "positiontype", 0))
		{
		case 0:
			iv_onlyposition.setVisibility(View.VISIBLE);
			break;
		case 1:
			iv_onlypositionremark.setVisibility(View.VISIBLE);
			break;
		case 2:
			iv_positionandremark.setVisibility(View.VISIBLE);
			break;
		default:
			iv_onlyposition.setVisibility(View.VISIBLE);
			break;
		}
		
		// Each row updates the screen label, closes the dialog and stores its index, so the next
		// showDialog marks the row just picked.
		ll_onlyposition.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tv_positiontype.setText("仅拣货货位");
				dlg.cancel();
				PreferenceUtils.setPrefInt(mContext, "positiontype", 0);
			}
		});
		ll_onlypositionremark.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tv_positiontype.setText("仅货位备注");
				dlg.cancel();
				PreferenceUtils.setPrefInt(mContext, "positiontype", 1);
			}
		});
		ll_positionandremark.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tv_positiontype.setText("拣货货位和货位备注");
				dlg.cancel();
				PreferenceUtils.setPrefInt(mContext, "positiontype", 2);
			}
		});
	}
	private void InitTitle()
	{
		TextView tv_title_left =  (TextView)findViewById(R.id.top_btn_left);
		TextView tv_title_right =  (TextView)findViewById(R.id.top_btn_right);
		TextView top_title =  (TextView)findViewById(R.id.top_title);
		tv_title_right.setVisibility(View.GONE);
		top_title.setText("本地设置");
        tv_title_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A synthetic back press is routed through onKeyDown so the title button and the
				// hardware key share one exit path; a KeyEvent built this way has a repeat count
				// of 0, so it always finishes.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK,keyEvent );				
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key finishes the activity; repeats and all other
		// keys go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&& event.getRepeatCount() == 0) {
			this.finish();
			return true;
		}		
		return super.onKeyDown(keyCode, event);
	}

}

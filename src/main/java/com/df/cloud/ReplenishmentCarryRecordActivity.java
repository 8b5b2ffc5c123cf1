/*
 * A read-only screen that lists goods records passed in through the intent extra
 * ReplenishmentRecord. It reuses the activity_wave_picking layout, turns off pull refresh and pull
 * load, and hides the confirm button, the list label and the right image. The back button and the
 * back key both finish with result code 100.
 */
package com.df.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.df.cloud.adapter.ReplenishmentDetailsAdapter;
import com.df.cloud.bean.AllotGoods;
import com.df.cloud.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

public class ReplenishmentCarryRecordActivity extends BaseActivity implements View.OnClickListener{
	private Context mContext;
	private Button btn_pick;
	private TextView tv_list;
	private XListView lv_instock_order;
	private ReplenishmentDetailsAdapter mAdapter;
	private List<AllotGoods> mOrders = new ArrayList<AllotGoods>();
	private List<AllotGoods> mGoodsList = new ArrayList<AllotGoods>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wave_picking);
		mContext = this;
		// If the key is missing, mGoodsList stays the empty list created with the field, so the
		// screen shows no rows.
		if (getIntent().getExtras().containsKey("ReplenishmentRecord")) {
			mGoodsList = getIntent().getExtras().getParcelableArrayList("ReplenishmentRecord");
		}
		initView();
		initTitle();
		// This must run after initView, because that is where mAdapter is created. The adapter
		// starts on the empty mOrders and is switched to the passed records here.
		mAdapter.setList(mGoodsList);
		
	}
	
	protected void onResume() {
		super.onResume();

	}
	
	
	private void initView() {
		tv_list= (TextView) findViewById(R.id.tv_list);
		btn_pick = (Button) findViewById(R.id.btn_confirm);
		lv_instock_order= (XListView) findViewById(R.id.lv_order);
		// Both pull gestures are off because this screen only shows the records it was given and
		// loads nothing itself.
		lv_instock_order.setPullLoadEnable(false);
		lv_instock_order.setPullRefreshEnable(false);
		mAdapter=new ReplenishmentDetailsAdapter(mContext, mOrders);
		// 加载适配器
		lv_instock_order.setAdapter(mAdapter);
		findViewById(R.id.ll_right_img).setVisibility(View.GONE);
		tv_list.setVisibility(View.GONE);
		btn_pick.setVisibility(View.GONE);
	}
	
	public void onClick(View v) {
		
	}
	
	
	

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private void initTitle() {

		TextView btn_left = (TextView) findViewById(R.id.top_btn_left);

		TextView middle_title = (TextView) findViewById(R.id.top_title);

		middle_title.setText("取货记录");

		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event=new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				// Routes the title button through onKeyDown, so it exits the same way as the
				// hardware back key.
				onKeyDown(event.getKeyCode(), event);
			}
		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == event.KEYCODE_BACK&& event.getRepeatCount() == 0) {
			// Passes result code 100 back to the calling activity's onActivityResult.
			setResult(100);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}

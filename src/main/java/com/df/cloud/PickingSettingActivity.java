/*
 * Shows picking settings: several on/off switches and two single-choice options, each saved to
 * preferences through PreferenceUtils as soon as it changes. Each switch row reads its stored
 * flag, flips it, writes it back and swaps the icon between icon_open and icon_close. The two
 * choice rows share one lazily built dialog, one adapter and one option list. The field type, set
 * to 19 or 40 before the dialog opens, decides which label array getList loads, which title is
 * shown and which preference key a tapped item is saved under. The back key or the title bar's
 * left button closes the screen.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class PickingSettingActivity extends BaseActivity {

	private LinearLayout ll_tradescan_full ;
	private ImageView iv_tradescan_full ;
	private LinearLayout ll_pickingscan_full ;
	private ImageView iv_pickingscan_full ;
	private LinearLayout ll_layout_size ;
	private TextView tv_layout_size ;
	private LinearLayout ll_layout_type ;
	private ImageView iv_layout_type ;
	private ImageView iv_singlescan_full ;
	private Context mContext;
	private boolean tradeScan ;
	private boolean pickingScan ;
	/**
	 * Labels offered when type is 19; the default "19号" used for single_layout_size is one of
	 * them.
	 */
	private String[] windowNums = {"10号","13号","16号","19号","22号"} ;
	/**
	 * Labels offered when type is 40; the default for picking_type is the first one.
	 */
	private String[] pickingTypes = {"按货品拣货","按货位拣货"} ;
	private GoodsPickerAdapter adapter;
	/**
	 * Shared by getList, the adapter and the dialog's click handler, which reads options from it
	 * by position, so it must hold the options currently on display.
	 */
	private List<GoodsPicker> list = new ArrayList<GoodsPicker>() ;
	private Dialog layoutDialog;
	private ListView lv_pick;
	private TextView tv_picking_type ;
	// 19: layout size picker, 40: picking type picker
	private int type = 19 ;
	private TextView dialogTitle ;
	private ImageView iv_trade_copy ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picking_setting);
		// Must be set before InitView, whose preference reads and writes all pass mContext.
		mContext=this;
		InitTitle();
		InitView() ;
	}

	private void InitView() {
		
		ll_tradescan_full = (LinearLayout) findViewById(R.id.ll_tradescan_full);
		iv_tradescan_full = (ImageView) findViewById(R.id.iv_tradescan_full);
		ll_pickingscan_full = (LinearLayout) findViewById(R.id.ll_pickingscan_full);
		iv_pickingscan_full = (ImageView) findViewById(R.id.iv_pickingscan_full);
		iv_singlescan_full = (ImageView) findViewById(R.id.iv_singlescan_full);
		iv_trade_copy = (ImageView) findViewById(R.id.iv_trade_copy);
		ll_layout_type = (LinearLayout) findViewById(R.id.ll_layout_type);
		iv_layout_type = (ImageView) findViewById(R.id.iv_layout_type);
		// The icon reflects the stored flag, and a missing key counts as false.
		if(PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false)){
			iv_layout_type.setImageResource(R.drawable.icon_open);
		}else{
			iv_layout_type.setImageResource(R.drawable.icon_close);
		}
		// These fields only pick the starting icons; the click handlers below read preferences
		// again instead of using them.
		tradeScan = PreferenceUtils.getPrefBoolean(mContext, "trade_scan_full", false) ;
		pickingScan = PreferenceUtils.getPrefBoolean(mContext, "picking_scan_full", false) ;
		if(tradeScan){
			iv_tradescan_full.setImageResource(R.drawable.icon_open);
		}else{
			iv_tradescan_full.setImageResource(R.drawable.icon_close);
		}
		if(pickingScan){
			iv_pickingscan_full.setImageResource(R.drawable.icon_open);
		}else{
			iv_pickingscan_full.setImageResource(R.drawable.icon_close);
		}
		ll_tradescan_full.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reading the stored value on every tap makes each tap flip the saved state, e.g.
				// stored false gives the open icon and saves true.
				boolean originTrade = PreferenceUtils.getPrefBoolean(mContext, "trade_scan_full", false) ;
				if(originTrade){
					iv_tradescan_full.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "trade_scan_full", false) ;
				}else{
					iv_tradescan_full.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "trade_scan_full", true) ;
				}
			}
		});
		ll_pickingscan_full.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean originPicking = PreferenceUtils.getPrefBoolean(mContext, "picking_scan_full", false) ;
				if(originPicking){
					iv_pickingscan_full.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "picking_scan_full", false) ;
				}else{
					iv_pickingscan_full.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "picking_scan_full", true) ;
				}
			}
		});
		// Same pattern as the switches above, but the flag is held only in a local variable.
		boolean singleFull = PreferenceUtils.getPrefBoolean(mContext, "single_scan_full", false) ;
		if(singleFull){
			iv_singlescan_full.setImageResource(R.drawable.icon_open);
		}else{
			iv_singlescan_full.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_singlescan_full).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean single = PreferenceUtils.getPrefBoolean(mContext, "single_scan_full", false) ;
				if(single){
					iv_singlescan_full.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "single_scan_full", false) ;
				}else{
					iv_singlescan_full.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "single_scan_full", true) ;
				}
			}
		});
		ll_layout_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean single = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_layout_type", false) ;
				if(single){
					iv_layout_type.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "wave_picking_layout_type", false) ;
				}else{
					iv_layout_type.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "wave_picking_layout_type", true) ;
				}
			}
		});
		ll_layout_size = (LinearLayout) findViewById(R.id.ll_layout_size);
		tv_layout_size = (TextView) findViewById(R.id.tv_layout_size);
		// Falls back to "19号" when nothing has been saved yet.
		tv_layout_size.setText(PreferenceUtils.getPrefString(mContext, "single_layout_size","19号"));
		// Built while type still holds its initial 19, so it starts with the windowNums entries.
		adapter = new GoodsPickerAdapter(this, getList()) ;
		ll_layout_size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// type is set first because showMyDialog titles the dialog from it and the item
				// click handler branches on it; the adapter then gets the new type and a refilled
				// list.
				type = 19 ;
				showMyDialog() ;
				adapter.setType(type);
				adapter.setList(getList()) ;
			}
		});
		tv_picking_type = (TextView) findViewById(R.id.tv_picking_type);
		tv_picking_type.setText(PreferenceUtils.getPrefString(mContext, "picking_type","按货品拣货"));
		findViewById(R.id.ll_picking_type).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 40 makes getList load pickingTypes and makes item clicks save to picking_type.
				type = 40 ;
				showMyDialog() ;
				adapter.setType(type);
				adapter.setList(getList()) ;
			}
		});
		// Same switch pattern, stored under trade_copy_not_allowed.
		boolean tradeCopy = PreferenceUtils.getPrefBoolean(mContext, "trade_copy_not_allowed", false) ;
		if(tradeCopy){
			iv_trade_copy.setImageResource(R.drawable.icon_open);
		}else{
			iv_trade_copy.setImageResource(R.drawable.icon_close);
		}
		findViewById(R.id.ll_trade_copy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean tradeCopy = PreferenceUtils.getPrefBoolean(mContext, "trade_copy_not_allowed", false) ;
				if(tradeCopy){
					iv_trade_copy.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "trade_copy_not_allowed", false) ;
				}else{
					iv_trade_copy.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "trade_copy_not_allowed", true) ;
				}
			}
		});
		
	}

	private void InitTitle() {
		TextView btn_left = (TextView) this.findViewById(R.id.top_btn_left);
		TextView btn_right = (TextView) this.findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) this.findViewById(R.id.top_title);
		btn_right.setVisibility(View.GONE);
		top_title.setText("配货页面设置");
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a synthetic back key press with repeat count 0, so onKeyDown takes its
				// finish branch.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK,keyEvent);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press finishes the screen; auto-repeat events from a held key fall
		// through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish() ;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Clears the shared list, then adds one GoodsPicker per label from the array chosen by type,
	 * e.g. type 40 gives two items. type must be 19 or 40, otherwise data stays null before the
	 * loop.
	 */
	private List getList(){
		list.clear() ;
		String[] data = null ;
		switch (type) {
		case 19:
			data = windowNums ;
			break;
		case 40:
			data = pickingTypes ;
			break;
		}
		for(int i=0;i<data.length;i++){
			GoodsPicker picker = new GoodsPicker(data[i]) ;
			list.add(picker) ;
		}
		return list ;
	}
	
	private void showMyDialog() {
		// The dialog, its view and its click listener are built only once. Later calls reuse them
		// and only set the title and adapter again.
		if (null == layoutDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View mView = getLayoutInflater().inflate(R.layout.dialog_picker, null) ;
			builder.setView(mView) ;
			lv_pick = (ListView) mView.findViewById(R.id.lv_pick) ;
			dialogTitle = (TextView) mView.findViewById(R.id.tv_title) ;
			lv_pick.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes the shared list, and type is read at click time, e.g. with
					// type 19, tapping position 2 shows and saves "16号" under single_layout_size.
					String content = list.get(position).getName() ;
					if(type == 19){
						tv_layout_size.setText(content) ;
						PreferenceUtils.setPrefString(mContext, "single_layout_size", content); 
					}else{
						tv_picking_type.setText(content) ;
						PreferenceUtils.setPrefString(mContext, "picking_type", content); 
					}
					// Closes the dialog only after the choice has been shown and saved.
					layoutDialog.dismiss() ;
				}
			});
			dialogTitle.setVisibility(View.VISIBLE) ;
			layoutDialog = builder.create() ;
			
		} 
		// Set on every call because the same dialog serves both choices.
		if(type == 19 ){
			dialogTitle.setText("设置分布字体") ;
		}else{
			dialogTitle.setText("配货汇总拣货方式") ;
		}
		// The adapter is attached again on each show, so the list view uses the adapter's current
		// contents.
		lv_pick.setAdapter(adapter) ;
		layoutDialog.show() ;
	}
}

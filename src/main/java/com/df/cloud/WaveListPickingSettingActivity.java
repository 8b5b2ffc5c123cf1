/*
 * Lets the user set three options for wave list picking, each kept through PreferenceUtils: two
 * on/off switches and a goods sort order picked from a two-entry list. initView reads each stored
 * value to set the starting icon or label, then wires click handlers that change the stored value
 * and update the view in the same step. The sort choice goes through a dialog that showMyDialog
 * builds once, and clicks in its list arrive at onItemClick. Leaving by the back key or the
 * title's left button returns RESULT_OK to the caller.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

/**
 * Acts as the item-click listener for the sort dialog's list, so onItemClick only receives clicks
 * from lv_pick.
 */
public class WaveListPickingSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private Context mContext;
	private ImageView iv_picking_lacking_goods;
	private LinearLayout ll_picking_lacking_goods;
	private LinearLayout ll_outbound_order_picking;
	private ImageView iv_outbound_order_picking;
	private TextView tv_goods_sort_type;
	/**
	 * Holds the sort options in display order; onItemClick indexes it by list position, so the
	 * adapter has to be built from this same list in this same order.
	 */
	private List<GoodsPicker> sortTypeList = new ArrayList<GoodsPicker>();
	/**
	 * Built on the first showMyDialog call and reused afterwards; onItemClick dismisses it, and it
	 * is never null there because lv_pick gets its listener only while the dialog is being built.
	 */
	private Dialog thisDialog;
	private ListView lv_pick;
	private GoodsPickerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wave_list_picking_setting);
		mContext = this;			
		initView();
		initTitle();

	}
	private void initView() {		
		this.ll_picking_lacking_goods = (LinearLayout)this.findViewById(R.id.ll_picking_lacking_goods);
		this.iv_picking_lacking_goods = (ImageView)this.findViewById(R.id.iv_picking_lacking_goods);
		this.ll_outbound_order_picking = (LinearLayout)this.findViewById(R.id.ll_outbound_order_picking);
		this.iv_outbound_order_picking = (ImageView)this.findViewById(R.id.iv_outbound_order_picking);
		// The icon starts from the stored state, and a missing key counts as off.
		if (PreferenceUtils.getPrefBoolean(mContext, "pick_lacking_goods", false)) {
			iv_picking_lacking_goods.setImageResource(R.drawable.icon_open);
		}else{
			iv_picking_lacking_goods.setImageResource(R.drawable.icon_close);
		}
		ll_picking_lacking_goods.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the stored value rather than a field, so each click flips whatever is
				// saved; with no key stored, the first click turns the switch on and writes true.
				if (PreferenceUtils.getPrefBoolean(mContext, "pick_lacking_goods", false)) {
					iv_picking_lacking_goods.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "pick_lacking_goods", false);
				}else{
					iv_picking_lacking_goods.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "pick_lacking_goods", true);
				}
			}
		});
		
		
		
		// Same read-then-invert pattern as the row above, under its own key and also defaulting to
		// false.
		if (PreferenceUtils.getPrefBoolean(mContext, "outbound_order_picking", false)) {
			iv_outbound_order_picking.setImageResource(R.drawable.icon_open);
		}else{
			iv_outbound_order_picking.setImageResource(R.drawable.icon_close);
		}
		ll_outbound_order_picking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (PreferenceUtils.getPrefBoolean(mContext, "outbound_order_picking", false)) {
					iv_outbound_order_picking.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "outbound_order_picking", false);
				}else{
					iv_outbound_order_picking.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "outbound_order_picking", true);
				}
			}
		});
		
		this.tv_goods_sort_type = (TextView)this.findViewById(R.id.tv_goods_sort_type);
		// Shows the saved sort name and falls back to the first option's text, so the default
		// matches sortTypeList's first entry.
		tv_goods_sort_type.setText(PreferenceUtils.getPrefString(mContext, "wave_list_goods_sort", "按拣货货位升序"));
		// The option name itself is stored and shown, so this text must stay identical to the
		// fallback in the getPrefString call above.
		sortTypeList.add(new GoodsPicker("按拣货货位升序"));
		sortTypeList.add(new GoodsPicker("按货位备注升序"));
		adapter = new GoodsPickerAdapter(this,sortTypeList);
		adapter.setType(37);
		findViewById(R.id.ll_goods_sort).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMyDialog();
			}
		});
	}	
	private void showMyDialog() {
		// Inflates and wires the dialog only once; later calls reuse the same view, list and
		// listener.
		if (thisDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_picker,null);
			builder.setView(view);//设置view给dialog			
			lv_pick = (ListView)view.findViewById(R.id.lv_pick);
			lv_pick.setOnItemClickListener(this);
			thisDialog = builder.create();
		}
		// The adapter is attached again on every show.
		lv_pick.setAdapter(adapter);
		thisDialog.show();
	}

	private void initTitle() {
		TextView top_btn_left = (TextView) this.findViewById(R.id.top_btn_left);
		TextView top_title = (TextView) this.findViewById(R.id.top_title);
		top_title.setText("波次配货汇总设置");
		top_btn_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds a back key press with a repeat count of 0 and sends it through onKeyDown,
				// so both ways of leaving share one path.
				KeyEvent event=new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK,event);
			}
		});
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here; repeats from a held key go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Hands back an empty Intent, so the caller gets only RESULT_OK and no data.
			setResult(RESULT_OK, new Intent());
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes sortTypeList directly; writing the same name to both the label and the
		// preference keeps the two in step.
		tv_goods_sort_type.setText(sortTypeList.get(position).getName());
		PreferenceUtils.setPrefString(mContext, "wave_list_goods_sort", sortTypeList.get(position).getName());
		thisDialog.dismiss();
	}


}

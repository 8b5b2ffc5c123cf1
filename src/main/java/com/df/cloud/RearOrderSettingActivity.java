/*
 * A settings screen for the rear order printing flow. It has three on/off switches stored as
 * boolean preferences and three choice rows stored as string preferences. Tapping a choice row
 * sets the field type (27, 28 or 29). getList then refills the shared option list from the
 * matching array, and one lazily built dialog shows that list. When an item is picked, the dialog
 * writes the chosen text to the label and to the preference that the current type selects. The
 * switch for printing one order after another is tied to the order type: it cannot be turned on in
 * the 多品出库 mode, and picking that mode turns it off. The back button and the back key both finish
 * with RESULT_OK.
 */
package com.df.cloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class RearOrderSettingActivity extends BaseActivity implements View.OnClickListener{
	private Context mContext;
	private TextView tv_order_type,tv_print_opp,tv_print_type;
	private ImageView iv_print_by_order,iv_only_print,iv_fix_goods;
	private boolean printByOrder,onlyPrint,fixGoodsScan;
	private Dialog layoutDialog;
	private ListView lv_pick;
	private GoodsPickerAdapter adapter;
	/**
	 * The option texts are shown to the user and also saved as the preference values. onClick and
	 * the dialog compare them literally, so changing a string here changes what those checks
	 * match.
	 */
	private String[] targetingOrderType = {"不指定", "单品出库", "多品出库"};
	private String[] printOpp={"不打印","匹配到订单后打印"};
	private String[] printType={"仅打印货运单","仅打印发货单","同时打印货运单和发货单"};
	/**
	 * Chooses which array getList uses and which label and preference a dialog pick updates: 27 is
	 * order type, 28 is print timing, 29 is print type.
	 */
	private int type = 27;
	private String str_order_type,str_print_opp,str_print_type;
	/**
	 * One list reused for every choice row. getList clears and refills it, and the dialog's item
	 * click indexes into it by position.
	 */
	private List<GoodsPicker> list = new ArrayList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rear_order_setting);
		mContext = this;
		
		InitTitle();
		InitView();
	}

	private void InitView() {
		tv_order_type=(TextView) findViewById(R.id.tv_order_type);
		tv_print_opp=(TextView) findViewById(R.id.tv_print_opp);
		tv_print_type=(TextView) findViewById(R.id.tv_print_type);
		iv_print_by_order=(ImageView) findViewById(R.id.iv_print_by_order);
		iv_only_print=(ImageView) findViewById(R.id.iv_only_print);
		iv_fix_goods=(ImageView) findViewById(R.id.iv_fix_goods);
		
		printByOrder=PreferenceUtils.getPrefBoolean(mContext, "rear_order_print_by_order", false);
		onlyPrint=PreferenceUtils.getPrefBoolean(mContext, "rear_order_only_print", false);
		fixGoodsScan=PreferenceUtils.getPrefBoolean(mContext, "rear_order_fix_goods", false);
		// The default values match entries in the option arrays, so the labels show a valid choice
		// before anything is saved.
		str_order_type=PreferenceUtils.getPrefString(mContext, "rear_order_type", "单品出库");
		str_print_opp=PreferenceUtils.getPrefString(mContext, "rear_order_print_opp", "匹配到订单后打印");		
		str_print_type=PreferenceUtils.getPrefString(mContext, "rear_order_print_type", "仅打印货运单");
		tv_order_type.setText(str_order_type);
		tv_print_opp.setText(str_print_opp);
		tv_print_type.setText(str_print_type);
		
		if (printByOrder) {
			iv_print_by_order.setImageResource(R.drawable.icon_open);
		}else {
			iv_print_by_order.setImageResource(R.drawable.icon_close);
		}
		
		if (onlyPrint) {
			iv_only_print.setImageResource(R.drawable.icon_open);
		}else {
			iv_only_print.setImageResource(R.drawable.icon_close);
		}
		
		if (fixGoodsScan) {
			iv_fix_goods.setImageResource(R.drawable.icon_open);
		}else {
			iv_fix_goods.setImageResource(R.drawable.icon_close);
		}
		
		findViewById(R.id.ll_order_type).setOnClickListener(this);
		findViewById(R.id.ll_print_by_order).setOnClickListener(this);
		findViewById(R.id.ll_only_print).setOnClickListener(this);
		findViewById(R.id.ll_fix_goods).setOnClickListener(this);
		findViewById(R.id.ll_print_opp).setOnClickListener(this);
		findViewById(R.id.ll_print_type).setOnClickListener(this);
	}


	private void InitTitle() {
		TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
		TextView btn_right = (TextView) findViewById(R.id.top_btn_right);
		TextView middle_title = (TextView) findViewById(R.id.top_title);

		btn_right.setVisibility(View.GONE);
		middle_title.setText("后置打单设置");

		btn_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends a synthetic back-key press through onKeyDown, so the title button and the
				// hardware key share the same RESULT_OK exit.
				KeyEvent event=new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(event.getKeyCode(), event);
			}			
		});
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled, with a repeat count of 0; held-key repeats go to the
		// default handling.
		if (keyCode == event.KEYCODE_BACK&& event.getRepeatCount() == 0) {
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private List getList() {
		// The list is emptied first so that options from the previous type never remain.
		list.clear();
		String[] tempArr = null;
		switch (type) {
		case 27:
			tempArr = this.targetingOrderType;
			break;
		case 28:
			tempArr = this.printOpp;
			break;
		case 29:
			tempArr= this.printType;
			break;
		default:
			break;
		}
		for (int i = 0; i < tempArr.length; i++) {
			this.list.add(new GoodsPicker(tempArr[i]));
		}
		return this.list;
	}
	
	@SuppressLint("InflateParams")
	private void showMyDialog() {
		// The dialog and adapter are built once. The listener reads type when an item is tapped,
		// so one dialog serves all three choice rows.
		if (layoutDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View layout = getLayoutInflater().inflate(R.layout.dialog_picker, null);
			builder.setView(layout);
			this.lv_pick = ((ListView) layout.findViewById(R.id.lv_pick));
			lv_pick.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					String goodPickType = list.get(position).getName();
					if(type==27){
						tv_order_type.setText(goodPickType);
						PreferenceUtils.setPrefString(mContext, "rear_order_type", goodPickType);
						// Choosing 多品出库 forces the print-by-order switch off, both on screen and
						// in storage, because onClick refuses to turn it on in that mode.
						if (goodPickType.equals("多品出库")) {
							printByOrder = false;
							iv_print_by_order.setImageResource(R.drawable.icon_close);
							PreferenceUtils.setPrefBoolean(mContext, "rear_order_print_by_order", false);
						}
					}else if(type==28){
						tv_print_opp.setText(goodPickType);
						PreferenceUtils.setPrefString(mContext, "rear_order_print_opp", goodPickType);
					}else{
						tv_print_type.setText(goodPickType);
						PreferenceUtils.setPrefString(mContext, "rear_order_print_type", goodPickType);
					}
					layoutDialog.dismiss();
				}
			});
			layoutDialog = builder.create();
			adapter = new GoodsPickerAdapter(mContext, getList());
			lv_pick.setAdapter(adapter);
		}
		layoutDialog.show();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_order_type:
			// showMyDialog has to come first, because on the first tap it creates adapter. The
			// type is then set and the list is refilled, so the dialog lists the options for the
			// row that was tapped.
			showMyDialog();
			type = 27;
			adapter.setType(type);
			adapter.setList(getList());
			break;
		case R.id.ll_print_by_order:
			// This check applies only when the switch is being turned on while the mode is not
			// 单品出库. Example: with 不指定 the toast warns and the switch still turns on. With 多品出库 the
			// toast shows, speak(2) runs and the break leaves the switch off. Turning the switch
			// off always goes through.
			if(!tv_order_type.getText().equals("单品出库") && !printByOrder){
				if (tv_order_type.getText().equals("不指定")) {
					CustomToast.showToast(mContext, "不指定模式下开启一单一品连打，将只定位单品订单！");
				}else {
					CustomToast.showToast(mContext, "一单一品连打只支持单品出库模式！");
					speak(2);
					break;
				}
			}
			printByOrder = (!printByOrder);
			if (printByOrder) {
				iv_print_by_order.setImageResource(R.drawable.icon_open);
			}else {
				iv_print_by_order.setImageResource(R.drawable.icon_close);
			}
			PreferenceUtils.setPrefBoolean(mContext, "rear_order_print_by_order", printByOrder);
			break;
		case R.id.ll_only_print:
			// These two switches re-read their preference instead of the field. The stored value
			// is flipped and saved, and the icon shows the new state.
			onlyPrint = PreferenceUtils.getPrefBoolean(mContext,"rear_order_only_print", false);
			if (onlyPrint) {
				iv_only_print.setImageResource(R.drawable.icon_close);
			}else {
				iv_only_print.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "rear_order_only_print", !onlyPrint);
			break;
		case R.id.ll_fix_goods:
			fixGoodsScan = PreferenceUtils.getPrefBoolean(mContext, "rear_order_fix_goods", false);
			if (fixGoodsScan) {
				iv_fix_goods.setImageResource(R.drawable.icon_close);
			}else {
				iv_fix_goods.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "rear_order_fix_goods", !fixGoodsScan);
			break;
		case R.id.ll_print_type:
			showMyDialog();
			type = 29;
			adapter.setType(type);
			adapter.setList(getList());
			break;
		case R.id.ll_print_opp:
			showMyDialog();
			type = 28;
			adapter.setType(type);
			adapter.setList(getList());
			break;
		default:
			break;
		}
		
	}
}

/*
 * Settings screen for delivery confirmation: it shows stored choices and switches, lets the user
 * change them, and saves each change to preferences at once. Option rows set the shared `type`
 * code and open one reused list dialog. `getList` refills the shared `list` with that code's
 * labels, and `onItemClick` reads the same `list` to save the chosen label under that code's
 * preference key. Two rules tie rows together: choosing "忽略" for package weight disables the
 * post-price row, and choosing "不打印" disables the print-type row. Leaving the screen returns
 * RESULT_OK to the caller.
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
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both listeners itself, so every row click goes to onClick and every dialog row tap
 * goes to onItemClick.
 */
public class HPSendSettingActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Context mContext;
	
	/**
	 * Holds the value last read from the "goods_auto_post" preference; onClick reads the
	 * preference again before flipping it.
	 */
	private boolean isAutoPostGoods;
	
	private boolean logsticVoice;
	
	private boolean package_print;
	
	private TextView tv_picker, tv_packager, tv_packageweight,
	 	tv_postprice, tv_opp, tv_print_type,
			tv_package;
	
	private ImageView iv_package_print, iv_logstic_voice;
	
	private LinearLayout ll_postprice, ll_print_type, ll_select_package;

	private ListView lv_pick;

	private GoodsPickerAdapter adapter;

	/** 启动 **/
	private ImageView iv_boot;

	/**
	 * Built on the first showMyDialog call and reused for every option row after that.
	 */
	private Dialog thisDialog;

	/**
	 * A single list object, cleared and refilled by getList. The adapter and onItemClick both see
	 * its current contents.
	 */
	private List<GoodsPicker> list = new ArrayList<GoodsPicker>();

	/**
	 * These labels are saved to preferences as they are. initView and onItemClick compare saved
	 * values against literals such as "忽略" and "不打印", so changing a label here breaks those
	 * checks.
	 */
	private String[] pickers = { "忽略", "手工选择", "记住选择" };
	private String[] packagers = { "忽略", "手工选择", "记住选择" };
	private String[] packageWeights = { "忽略", "手工输入", "固定重量", "估算重量",
			"引用货重", "电子秤自动称重" };
	private String[] postPrices = { "忽略", "自动计算" };
	private String[] printOpps = { "不打印", "定位订单后打印" };
	private String[] printTypes = { "仅打印货运单", "仅打印发货单", "同时打印货运单和发货单" };

	private String[] packageSelect = { "忽略", "手工选择", "记住选择", "扫码选择" };

	/**
	 * Selects the option set and the preference key: 1 picker, 2 packager, 3 package weight, 4
	 * post price, 13 print timing, 14 print type, 18 package selection.
	 */
	private int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_send_setting);
		mContext = this;
		initView();
		initTitle();
	}

	private void initView() {
		iv_boot = (ImageView) this.findViewById(R.id.iv_boot);
		tv_picker = (TextView) this.findViewById(R.id.tv_picker);
		tv_packager = (TextView) this.findViewById(R.id.tv_packager);
		tv_postprice = (TextView) this.findViewById(R.id.tv_postprice);
		
		tv_packageweight = (TextView) this
				.findViewById(R.id.tv_packageweight);
		tv_opp = (TextView) this.findViewById(R.id.tv_opp);
		tv_print_type = (TextView) this.findViewById(R.id.tv_print_type);

		ll_postprice = (LinearLayout) this.findViewById(R.id.ll_postprice);
		ll_print_type = (LinearLayout) this.findViewById(R.id.ll_print_type);

		iv_package_print = (ImageView) findViewById(R.id.iv_package_print);
		iv_logstic_voice = (ImageView) findViewById(R.id.iv_logstic_voice);
		this.findViewById(R.id.ll_select_picker).setOnClickListener(this);
		this.findViewById(R.id.ll_boot).setOnClickListener(this);
		this.findViewById(R.id.ll_set_packager).setOnClickListener(this);
		this.findViewById(R.id.ll_packageweight).setOnClickListener(this);
		this.findViewById(R.id.ll_postprice).setOnClickListener(this);
		this.findViewById(R.id.ll_bluetooth_cler).setOnClickListener(this);
		this.findViewById(R.id.ll_print_opp).setOnClickListener(this);
		this.findViewById(R.id.ll_print_type).setOnClickListener(this);
		
		ll_select_package = (LinearLayout) this.findViewById(R.id.ll_select_package);
		tv_package = (TextView) this.findViewById(R.id.tv_package);
		
		ll_select_package.setOnClickListener(this);
		this.findViewById(R.id.ll_logstic_voice).setOnClickListener(this);
		// Starts with the type 1 (picker) list. Each option row replaces the type and list before
		// the dialog is used.
		adapter = new GoodsPickerAdapter(this, getList(type));

		isAutoPostGoods = PreferenceUtils.getPrefBoolean(
				mContext, "goods_auto_post", false);
		if (isAutoPostGoods) {
			iv_boot.setImageResource(R.drawable.icon_open);
		} else {
			iv_boot.setImageResource(R.drawable.icon_close);
		}
		
		logsticVoice = PreferenceUtils.getPrefBoolean(
				mContext, "logstic_voice", false);
		if (logsticVoice) {
			iv_logstic_voice.setImageResource(R.drawable.icon_open);
		} else {
			iv_logstic_voice.setImageResource(R.drawable.icon_close);
		}
		
		// When a key has never been saved, the row shows the default given here, which matches one
		// of the option labels.
		tv_picker.setText(PreferenceUtils.getPrefString(
				mContext, "picker_select", "记住选择"));
		tv_packager.setText(PreferenceUtils.getPrefString(
				mContext, "packager_select", "记住选择"));
		tv_packageweight.setText(PreferenceUtils
				.getPrefString(mContext,
						"package_weight_select", "手工输入"));
		tv_postprice
				.setText(PreferenceUtils.getPrefString(
						mContext, "package_post_price_select",
						"自动计算"));
		tv_opp.setText(PreferenceUtils.getPrefString(
				mContext, "post_print_opp", "不打印"));
		tv_print_type.setText(PreferenceUtils.getPrefString(
				mContext, "post_print_type", "仅打印货运单"));
		
		tv_package.setText(PreferenceUtils.getPrefString(
				mContext, "PACKAGE_SELECT", "忽略"));

		// This runs after ll_postprice got its click listener, because setOnClickListener makes a
		// view clickable again; the order keeps the row disabled when weight is "忽略".
		if (PreferenceUtils
				.getPrefString(mContext,
						"package_weight_select", "手工输入")
				.equals("忽略")) {
			ll_postprice.setClickable(false);
			tv_postprice.setTextColor(getResources().getColor(R.color.gray));
		}

		// Same rule for printing: with "不打印" stored, or nothing stored, the print-type row starts
		// disabled and grey.
		if (PreferenceUtils.getPrefString(
				mContext, "post_print_opp", "不打印").equals(
				"不打印")) {
			ll_print_type.setClickable(false);
			tv_print_type.setTextColor(getResources().getColor(R.color.gray));
		}

		findViewById(R.id.ll_package_print).setOnClickListener(this);
		
		// Unlike the other switches, this one defaults to on when nothing is stored.
		package_print = PreferenceUtils.getPrefBoolean(
				mContext, "package_print", true);
		
		if (package_print) {
			iv_package_print.setImageResource(R.drawable.icon_open);
		} else {
			iv_package_print.setImageResource(R.drawable.icon_close);
		}
	}

	private void initTitle() {
		TextView top_btn_left = (TextView) HPSendSettingActivity.this
				.findViewById(R.id.top_btn_left);
		TextView mTopTitle = (TextView) HPSendSettingActivity.this
				.findViewById(R.id.top_title);
		mTopTitle.setText("发货确认配置");
		top_btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a back key press with repeat count 0, so onKeyDown takes its
				// return-result path.
				KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, key);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggle rows read the stored value, show the icon for the new state, then store the
		// negation. For example, stored false shows icon_open and saves true.
		case R.id.ll_boot:
			isAutoPostGoods = PreferenceUtils.getPrefBoolean(mContext,
					"goods_auto_post", false);
			if (isAutoPostGoods) {
				iv_boot.setImageResource(R.drawable.icon_close);
			} else {
				iv_boot.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext,
					"goods_auto_post", !isAutoPostGoods);
			break;
		case R.id.ll_select_picker:
			// Every option row follows the same pattern: set the type code, show the dialog, then
			// give the shared adapter the matching type and label list.
			type = 1;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_set_packager:
			type = 2;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_packageweight:
			type = 3;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_postprice:
			type = 4;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_bluetooth_cler:
			// Clears the stored printer address and the BluetoothUtil instance, then reads the
			// address back so the toast reports whether the clear was saved.
			PreferenceUtils.setPrefString(
					mContext, "BlueToothAddress", "");
			BluetoothUtil.getInstance().clear();
			if (PreferenceUtils.getPrefString(mContext,
					"BlueToothAddress", "").equals("")) {
				CustomToast.showToast(mContext, "清除成功");
			} else {
				CustomToast.showToast(mContext, "清除失败");
			}
			break;
		case R.id.ll_print_opp:
			type = 13;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_print_type:
			type = 14;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
			
		case R.id.ll_select_package:
			type = 18;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
			
		case R.id.ll_logstic_voice:
			logsticVoice = PreferenceUtils.getPrefBoolean(mContext,
					"logstic_voice", false);
			if (logsticVoice) {
				iv_logstic_voice.setImageResource(R.drawable.icon_close);
			} else {
				iv_logstic_voice.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext,
					"logstic_voice", !logsticVoice);
			break;
			
		case R.id.ll_package_print:
			package_print = PreferenceUtils.getPrefBoolean(
					mContext, "package_print", true);
			if (package_print) {
				iv_package_print.setImageResource(R.drawable.icon_close);
			} else {
				iv_package_print.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, 
					"package_print", !package_print);
			break;
		}
	}

	/**
	 * 显示对话框
	 */
	private void showMyDialog() {
		// The ListView reference is only assigned here, so lv_pick is non-null once the dialog
		// exists.
		if (null == thisDialog) {

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			View view = getLayoutInflater()
					.inflate(R.layout.dialog_picker, null);
			alertBuilder.setView(view);
			lv_pick = (ListView) view.findViewById(R.id.lv_pick);
			lv_pick.setOnItemClickListener(this);
			thisDialog = alertBuilder.create();

		}
		// The adapter is attached on every show, so the list reflects whatever the adapter holds
		// at that moment.
		lv_pick.setAdapter(adapter);
		thisDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked row's check mark is hidden and then shown again at the end, so it is visible
		// once the handler finishes.
		view.findViewById(R.id.iv_choose).setVisibility(View.GONE);

		// `type` still holds the code of the row that opened the dialog, and `position` indexes
		// `list`, which getList filled for that same code.
		switch (type) {
		case 1:
			tv_picker.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(
					mContext, "picker_select", list.get(position)
							.getName());
			break;
		case 2:
			tv_packager.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(
					mContext, "packager_select", list.get(
							position).getName());
			break;
			
		case 18:
			tv_package.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(
					mContext, "PACKAGE_SELECT", list.get(
							position).getName());
			break;

		case 3:
			tv_packageweight.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(
					mContext, "package_weight_select",
					list.get(position).getName());

			// Ignoring package weight forces post price to "忽略" too, both on screen and in
			// preferences, and disables its row. Any other weight choice enables the row again and
			// turns its text blue.
			if (list.get(position).getName().equals("忽略")) {
				tv_postprice.setText("忽略");
				ll_postprice.setClickable(false);
				tv_postprice.setTextColor(getResources()
						.getColor(R.color.gray));
				PreferenceUtils.setPrefString(
						mContext, "package_post_price_select", "忽略");

			} else {
				ll_postprice.setClickable(true);
				tv_postprice.setTextColor(getResources().getColor(
						R.color.blue_03a));
			}

			break;
		case 4:
			tv_postprice.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(
					mContext, "package_post_price_select", list
							.get(position).getName());
			break;

		case 13:
			tv_opp.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(
					mContext, "post_print_opp", list.get(
							position).getName());

			// A "不打印" choice disables the print-type row. The stored print type is kept unchanged.
			if (list.get(position).getName().equals("不打印")) {
				tv_opp.setText("不打印");
				ll_print_type.setClickable(false);
				tv_print_type.setTextColor(getResources().getColor(
						R.color.gray));
				PreferenceUtils.setPrefString(
						mContext, "post_print_opp", "不打印");

			} else {
				ll_print_type.setClickable(true);
				tv_print_type.setTextColor(getResources().getColor(
						R.color.blue_03a));
			}
			break;

		case 14:
			tv_print_type.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(
					mContext, "post_print_type", list.get(
							position).getName());
			break;

		}
		view.findViewById(R.id.iv_choose).setVisibility(View.VISIBLE);
		// Closes the dialog after each choice, so one tap makes exactly one selection.
		thisDialog.cancel();
	}

	/**
	 * Clears the shared list and fills it with one GoodsPicker for each label of the given code.
	 * Type 3, for example, yields six entries, from "忽略" through "电子秤自动称重". Callers pass only the
	 * seven codes handled here, and every call returns the same list object.
	 */
	@SuppressWarnings("rawtypes")
	private List getList(int type) {

		String[] strings = null;
		list.clear();

		switch (type) {
		case 1:
			strings = pickers;
			break;
		case 2:
			strings = packagers;
			break;
		case 3:
			strings = packageWeights;
			break;
		case 4:
			strings = postPrices;
			break;
		case 13:
			strings = printOpps;
			break;
		case 14:
			strings = printTypes;
			break;
		case 18:
			strings = packageSelect;
			break;

		}
		for (int i = 0; i < strings.length; i++) {
			list.add(new GoodsPicker(strings[i]));
		}
		return list;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event (repeat count 0) is handled. It returns RESULT_OK with an
		// intent whose target class is NewHPSendSureActivity, then closes the screen. All other
		// keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Intent i = new Intent();
			i.setClass(mContext,
					NewHPSendSureActivity.class);
			setResult(RESULT_OK, i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

/*
 * Shows and edits wave-picking settings kept in PreferenceUtils under fixed string keys: on/off
 * switches are stored as booleans, and multiple-choice settings are stored as the chosen display
 * text itself. Every resume reloads each value from preferences into its row, so the screen shows
 * what was saved last. Tapping a switch row reads the stored flag, flips its icon and writes the
 * negation. Tapping a choice row sets the shared type code, opens one reused dialog and refills
 * the shared list from the matching string array. A pick in the dialog is routed by that same type
 * code to the right key, and some picks lock or grey dependent rows or force the sort-and-post
 * flag off. Leaving through the back key or the title's left button first checks and saves the
 * mark-limit text field.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class BusinessSettingActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * The activity itself, kept so that every preference, toast and resource call uses the same
	 * context.
	 */
	private Context mContext;

	private LinearLayout ll_business_print_bill;// 二次打印单据选择类型
	private LinearLayout ll_print_opportunity;// 打印时机
	private LinearLayout ll_after_print_bill;// 单次打印单据选择类型
	private LinearLayout ll_window;// 窗口数量

	private TextView tv_picker_type;// 默认分拣类型
	private TextView tv_business_print_bill;// 波次二次打印单据选择类型TextView
	private TextView tv_print_opportunity;// 打印时机TextView

	private TextView tv_after_print_bill;// 波次一次单据选择类型TextView
	private ImageView iv_auto_bindpicker;// 自动绑定分拣员
	private TextView tv_print_singleopportunity;// 打印时机
	private TextView tv_goods_distribution; // 明细分货展示
	private TextView tv_distribution; // 分货展示说明
	private TextView tv_window_num; // 波次号+窗格数

	private TextView tv_print_pattern;// 打印模式
	private ImageView iv_sorting_post; // 分拣发货
	private ImageView iv_single_bind; // 是否允许单车绑定
	private ImageView iv_limit; // 单拣超过是否停止
	private ImageView iv_over; // 单拣分拣完之后是否自动打印下一个

	private ListView lv_pick;
	/**
	 * Backing list for the picker dialog. getList clears and refills this same object, and
	 * onItemClick reads the tapped entry from it by position, so both always see the options built
	 * for the current type.
	 */
	private List<GoodsPicker> list = new ArrayList<GoodsPicker>();
	/**
	 * Created once in initView from the type 5 list; each choice-row click then calls setType and
	 * setList on it for the new type.
	 */
	private GoodsPickerAdapter adapter;

	/**
	 * Option texts are saved to preferences as they are and compared with equals elsewhere (for
	 * example "文字描述", "不打印", "扫码打单", "二次分拣完成后打印"), so renaming an entry changes the stored values
	 * and breaks those checks unless every literal is changed together.
	 */
	private String[] goodsDistribution = {"文字描述", "窗格显示"};
	private String[] pickers = {"分单汇总", "配货汇总"};
	/**
	 * Used for type 7; picking its last entry greys the twice-print bill row, and picking its
	 * third entry forces sort-and-post off.
	 */
	private String[] printOpps = {"开始分拣时打印", "分拣完成后打印", "二次分拣完成后打印", "不打印"};
	private String[] billTypes = {"仅打印发货单", "仅打印货运单", "同时打印发货单及货运单"};
	private String[] singleprintOpps = {"分拣开始时打印", "分拣完成后打印", "不打印"};
	private String[] printPattern = {"按时机自动打单", "扫码打单"};
	/**
	 * Window counts are kept as text, and the stored value defaults to "4" when unset.
	 */
	private String[] windowNums = {"3", "4", "5", "6", "7", "8"};
	/**
	 * Code of the choice setting the dialog is editing: 5 sort type, 6 twice-print bill, 7
	 * twice-print timing, 8 single bill, 9 single timing, 10 detail display, 11 window count, 12
	 * print pattern, 20 single-pick sort type. onClick sets it before the dialog opens and
	 * onItemClick reads it back, so it must not change while the dialog is up. It starts at 5, so
	 * the first adapter holds the sort types.
	 */
	private int type = 5;

	/**
	 * This free-text limit is saved only when the screen is left through onKeyDown, not as it is
	 * typed.
	 */
	private EditText et_mark_limit_count;

	/**
	 * Built lazily on the first showMyDialog call and reused for every choice setting after that.
	 */
	private Dialog thisDialog;

	private LinearLayout ll_single_picker_type;//单拣默认分拣类型说明
	private TextView tv_single_picker_type;//单拣默认分拣类型
	private LinearLayout ll_layout_show;//是否显示聚合分拣
	private LinearLayout ll_wave_auto_finish;//是否将波次明细自动分拣完成
	private ImageView iv_layout_show;
	private ImageView iv_wave_auto_finish_show;

	private LinearLayout ll_wave_auto_post;//是否允许自动发货、被分拣发货的的单子自动消失
	private ImageView iv_wave_auto_post;
	private ImageView iv_wave_strategy;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_setting);
		mContext = this;
		// Views must be bound here before onResume runs initDefauteData, which writes into them.
		initView();
		initTitle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not just once, so values saved elsewhere appear when the user
		// returns to this screen.
		initDefauteData();
	}

	/**
	 * Copies each stored setting into its row, using the same default as the matching click
	 * handler. For instance, wave_single_car_bind defaults to true in both places, so an unset key
	 * shows on and the first tap turns it off. After that it greys or blocks the rows whose choice
	 * depends on another setting.
	 */
	private void initDefauteData() {
		// 自动绑定分拣员
		if (PreferenceUtils.getPrefBoolean(mContext, "business_set_auto_picker", false)) {
			iv_auto_bindpicker.setImageResource(R.drawable.icon_open);
		} else {
			iv_auto_bindpicker.setImageResource(R.drawable.icon_close);
		}
		// 分拣类型
		tv_picker_type.setText(PreferenceUtils.getPrefString(mContext, "business_set_pick_type", "分单汇总"));
		// 单拣默认分拣类型
		tv_single_picker_type.setText(PreferenceUtils.getPrefString(mContext, "single_picking_type", "配货汇总"));
		// 二次打印单据选择类型
		tv_business_print_bill.setText(PreferenceUtils.getPrefString(mContext, "business_set_twice_print_type", "仅打印货运单"));
		// 打印时机
		tv_print_opportunity.setText(PreferenceUtils.getPrefString(mContext, "business_set_twice_print_opp", "分拣完成后打印"));
		// 一次打印单据
		tv_after_print_bill.setText(PreferenceUtils.getPrefString(mContext, "business_set_after_print_type", "仅打印货运单"));
		// 单次打印时机
		tv_print_singleopportunity.setText(PreferenceUtils.getPrefString(mContext, "business_set_print_singleopp", "分拣开始时打印"));
		// 波次号+窗口数量
		tv_window_num.setText(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
		// 单拣明细分货展示
		tv_goods_distribution.setText(PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述"));
		// 单拣打印模式
		tv_print_pattern.setText(PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "按时机自动打单"));

		// 判断二次分拣中的显示
		if (PreferenceUtils.getPrefString(mContext, "business_set_twice_print_opp", "分拣完成后打印").equals("不打印")) {
			// When the twice-print timing is "不打印", the bill-type row is made unclickable and
			// greyed. This method only disables the row; onItemClick case 7 is what restores it.
			ll_business_print_bill.setClickable(false);
			tv_business_print_bill.setTextColor(getResources().getColor(R.color.gray_f5));
		}
		// 判断单次分拣中的显示
		if (PreferenceUtils.getPrefString(mContext, "business_set_print_singleopp", "分拣开始时打印").equals("不打印")) {
			ll_after_print_bill.setClickable(false);
			tv_after_print_bill.setTextColor(getResources().getColor(R.color.gray_f5));
		}
		// 单拣明细展示选择
		if (PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "文字描述").equals("文字描述")) {
			// Text description greys the explanation and the window count and stops the window row
			// from opening the dialog; the other option restores the main colour and makes the row
			// clickable.
			tv_distribution.setTextColor(getResources().getColor(R.color.gray_c1));
			tv_window_num.setTextColor(getResources().getColor(R.color.gray_c1));
			ll_window.setClickable(false);
		} else {
			tv_distribution.setTextColor(getResources().getColor(R.color.text_main_color));
			tv_window_num.setTextColor(getResources().getColor(R.color.text_main_color));
			ll_window.setClickable(true);
		}
		//打印方式（按时机打印。扫码打单）
		if (PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "按时机自动打单").equals("扫码打单")) {
			//扫码打单不支持分拣打印时机
			findViewById(R.id.ll_print_singleopportunity).setClickable(false);
			// Scan-to-print mode greys both timing rows. The single-timing row is looked up by id
			// here because no field holds it.
			tv_print_singleopportunity.setTextColor(getResources().getColor(R.color.gray_f5));
			ll_print_opportunity.setClickable(false);
			tv_print_opportunity.setTextColor(getResources().getColor(R.color.gray_f5));
		}

		// 业务设置中的分拣发货
		if (!(PreferenceUtils.getPrefBoolean(mContext, "wave_sort_post_type", false))) {
			// Each switch shows icon_open when its stored flag is true. The default passed here
			// must equal the one in the matching onClick case, or the first tap would write the
			// value the screen already shows and the icon would not change.
			iv_sorting_post.setImageResource(R.drawable.icon_close);
		} else {
			iv_sorting_post.setImageResource(R.drawable.icon_open);
		}
		//是否允许单车绑定
		if (!(PreferenceUtils.getPrefBoolean(mContext, "wave_single_car_bind", true))) {
			iv_single_bind.setImageResource(R.drawable.icon_close);
		} else {
			iv_single_bind.setImageResource(R.drawable.icon_open);
		}
		//单拣是否超过已购数不允许分拣
		if (!(PreferenceUtils.getPrefBoolean(mContext, "wave_picking_limit", false))) {
			iv_limit.setImageResource(R.drawable.icon_close);
		} else {
			iv_limit.setImageResource(R.drawable.icon_open);
		}
		//是否分拣完成单据下一张 
		if (!(PreferenceUtils.getPrefBoolean(mContext, "wave_picking_over_next", true))) {
			iv_over.setImageResource(R.drawable.icon_close);
		} else {
			iv_over.setImageResource(R.drawable.icon_open);
		}

		//是否显示聚合分拣
		if (!(PreferenceUtils.getPrefBoolean(mContext, "input_layout_show", false))) {
			iv_layout_show.setImageResource(R.drawable.icon_close);
		} else {
			iv_layout_show.setImageResource(R.drawable.icon_open);
		}

		//是否将波次明细自动分拣完成
		if (PreferenceUtils.getPrefBoolean(mContext, "wave_auto_finish", true)) {
			iv_wave_auto_finish_show.setImageResource(R.drawable.icon_open);
		} else {
			iv_wave_auto_finish_show.setImageResource(R.drawable.icon_close);
		}

		//是否允许自动发货、被分拣发货的的单子自动消失
		if (PreferenceUtils.getPrefBoolean(mContext, "wave_auto_post", false)) {
			iv_wave_auto_post.setImageResource(R.drawable.icon_open);
		} else {
			iv_wave_auto_post.setImageResource(R.drawable.icon_close);
		}
		
		//波次开启是否需要波次策略筛选
		if (PreferenceUtils.getPrefBoolean(mContext, "wave_strategy_to_filter", false)) {
			iv_wave_strategy.setImageResource(R.drawable.icon_open);
		} else {
			iv_wave_strategy.setImageResource(R.drawable.icon_close);
		}
	}

	/**
	 * Binds each row view, registers this activity as the click listener for every setting row and
	 * builds the adapter. The mark-limit text is loaded here once, so unlike the other values it
	 * is not reloaded on resume.
	 */
	private void initView() {
		tv_picker_type = (TextView) findViewById(R.id.tv_picker_type);
		tv_business_print_bill = (TextView) findViewById(R.id.tv_business_print_bill);
		tv_print_opportunity = (TextView) findViewById(R.id.tv_print_opportunity);
		tv_after_print_bill = (TextView) findViewById(R.id.tv_after_print_bill);
		iv_auto_bindpicker = (ImageView) findViewById(R.id.iv_auto_bindpicker);
		tv_print_singleopportunity = (TextView) findViewById(R.id.tv_print_singleopportunity);
		ll_business_print_bill = (LinearLayout) findViewById(R.id.ll_business_print_bill);// 二次打印单据类型
		ll_after_print_bill = (LinearLayout) findViewById(R.id.ll_after_print_bill);// 单次打印单据类型
		tv_goods_distribution = (TextView) findViewById(R.id.tv_goods_distribution); // 明细分货展示
		tv_distribution = (TextView) findViewById(R.id.tv_distribution); // 分货展示说明
		tv_window_num = (TextView) findViewById(R.id.tv_window_num); // 波次号+窗格数
		ll_window = (LinearLayout) findViewById(R.id.ll_window);
		ll_print_opportunity = (LinearLayout) findViewById(R.id.ll_print_opportunity);
		tv_print_pattern = (TextView) findViewById(R.id.tv_print_pattern);
		iv_sorting_post = (ImageView) findViewById(R.id.iv_sorting_post);
		iv_single_bind = (ImageView) findViewById(R.id.iv_single_bind); // 是否允许单车绑定
		iv_limit = (ImageView) findViewById(R.id.iv_limit); // 单拣超过是否停止
		iv_over = (ImageView) findViewById(R.id.iv_over); // 单拣分拣完之后是否自动打印下一个
		ll_single_picker_type = (LinearLayout) findViewById(R.id.ll_single_picker_type);//单拣默认分拣类型说明
		tv_single_picker_type = (TextView) findViewById(R.id.tv_single_picker_type);//单拣默认分拣类型
		ll_layout_show = (LinearLayout) findViewById(R.id.ll_layout_show);//是否显示聚合分拣
		iv_layout_show = (ImageView) findViewById(R.id.iv_layout_show);
		ll_wave_auto_finish = (LinearLayout) findViewById(R.id.ll_wave_auto_finish);//是否将波次明细自动分拣完成
		iv_wave_auto_finish_show = (ImageView) findViewById(R.id.iv_wave_auto_finish_show);
		ll_wave_auto_post = (LinearLayout) findViewById(R.id.ll_wave_auto_post);//是否允许自动发货、被分拣发货的的单子自动消失
		iv_wave_auto_post = (ImageView) findViewById(R.id.iv_wave_auto_post);
		iv_wave_strategy = (ImageView) findViewById(R.id.iv_wave_strategy);
		et_mark_limit_count = (EditText) findViewById(R.id.et_mark_limit_count);
		// Every row, switch or choice, sends its clicks to onClick, which dispatches on the view
		// id.
		findViewById(R.id.ll_auto_bindpicker).setOnClickListener(this);
		findViewById(R.id.ll_picker_assign).setOnClickListener(this);
		findViewById(R.id.ll_picker_type).setOnClickListener(this);
		findViewById(R.id.ll_business_print_bill).setOnClickListener(this);
		findViewById(R.id.ll_print_opportunity).setOnClickListener(this);
		findViewById(R.id.ll_after_print_bill).setOnClickListener(this);
		findViewById(R.id.ll_print_singleopportunity).setOnClickListener(this);
		findViewById(R.id.ll_goods_distribution).setOnClickListener(this);
		ll_window.setOnClickListener(this);
		findViewById(R.id.ll_print_pattern).setOnClickListener(this);
		findViewById(R.id.ll_sorting_post).setOnClickListener(this);
		findViewById(R.id.ll_single_bind).setOnClickListener(this);
		findViewById(R.id.ll_picking_limit).setOnClickListener(this);
		findViewById(R.id.ll_picking_over).setOnClickListener(this);
		ll_single_picker_type.setOnClickListener(this);
		ll_layout_show.setOnClickListener(this);
		ll_wave_auto_finish.setOnClickListener(this);
		ll_wave_auto_post.setOnClickListener(this);
		findViewById(R.id.ll_wave_strategy).setOnClickListener(this);
		
		//标记缺货限定
		et_mark_limit_count.setText(PreferenceUtils.getPrefString(mContext, "mark_limit_count", ""));
		
		// getList(type) returns the shared list field, filled with the sort-type options because
		// type starts at 5.
		adapter = new GoodsPickerAdapter(this, getList(type));
	}

	/**
	 * Hides the right title button and wires the left one into the same path as the back key.
	 */
	private void initTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) findViewById(R.id.top_title);

		top_btn_right.setVisibility(View.GONE);
		top_title.setText("波次相关设置");
		top_btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new ACTION_DOWN event has a repeat count of 0, so onKeyDown treats it as a
				// first back press and runs the check and save before finishing.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
	}

	/**
	 * Handles only the first back press (repeat count 0): it checks and saves the mark-limit text,
	 * then finishes. Held-key repeats and all other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			//在返回前对标记缺货限定进行保存
			String markLimitstr = et_mark_limit_count.getText().toString();
			// An empty field is accepted and saved as empty. Non-empty text is rejected, keeping
			// the screen open, whenever NumberUtil.parseDouble yields -1, the fallback passed to
			// it.
			if(!TextUtils.isEmpty(markLimitstr)
					&& NumberUtil.parseDouble(markLimitstr,-1) == -1){
				CustomToast.showToast(mContext, "标记缺货限定的值输入有误！");
				speak(2);
				return true;
			}
			//将标记缺货限定存入sharedprefence中
			PreferenceUtils.setPrefString(mContext, "mark_limit_count", markLimitstr);
			// Returning true consumes the key so the superclass does not also act on back.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Switch rows flip a boolean preference and its icon at once. Choice rows set type, open the
	 * dialog and reload the adapter for that type, and nothing is saved until a dialog entry is
	 * tapped.
	 */
	public void onClick(View view) {
		boolean enabled;
		switch (view.getId()) {
		case R.id.ll_auto_bindpicker:
			// Reads the stored flag with the same default as initDefauteData, shows the icon for
			// the opposite state, then stores the negation. Every switch case below follows this
			// pattern.
			enabled = PreferenceUtils.getPrefBoolean(mContext, "business_set_auto_picker", false);
			if (enabled) {
				iv_auto_bindpicker.setImageResource(R.drawable.icon_close);
			} else {
				iv_auto_bindpicker.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "business_set_auto_picker", !enabled);
			break;
		case R.id.ll_picker_type: // 默认分货类型
			// type must be set before setType and setList, and before any pick arrives, because
			// onItemClick dispatches on it.
			type = 5;
			showMyDialog();
			adapter.setType(type);
			// getList refills the shared list in place, which is also the list onItemClick indexes
			// into.
			adapter.setList(getList(type));
			break;
		case R.id.ll_business_print_bill: // 二次分拣单打印类型选择
			type = 6;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_print_opportunity: // 打印时机选择
			type = 7;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_after_print_bill: // 单次分拣单打印类型选择
			type = 8;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_print_singleopportunity: // 单次打印时机选择
			type = 9;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_goods_distribution: // 明细分货展示选择
			type = 10;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_window: // 波次号+窗格数
			type = 11;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_print_pattern:// 扫码打单方式选择
			type = 12;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_sorting_post:// 分拣发货设置
			// Checks the displayed texts rather than the preferences; initDefauteData and
			// onItemClick keep the two equal. Either blocking choice leaves the flag as it is,
			// calls speak(2) and shows a toast.
			if (tv_print_opportunity.getText().toString().equals("二次分拣完成后打印")) {
				speak(2);
				CustomToast.showToast(mContext, "打印时机不支持自动发货");
				return;
			}
			if (tv_print_pattern.getText().toString().equals("扫码打单")) {
				speak(2);
				CustomToast.showToast(mContext, "打单模式（扫码打单）不支持自动发货");
				return;
			}
			enabled = PreferenceUtils.getPrefBoolean(mContext, "wave_sort_post_type", false);
			if (enabled) {
				iv_sorting_post.setImageResource(R.drawable.icon_close);
			} else {
				iv_sorting_post.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_sort_post_type", !enabled);
			break;
		case R.id.ll_single_bind:
			// 是否允许单车绑定
			enabled = PreferenceUtils.getPrefBoolean(mContext, "wave_single_car_bind", true);
			if (enabled) {
				iv_single_bind.setImageResource(R.drawable.icon_close);
			} else {
				iv_single_bind.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_single_car_bind", !enabled);
			break;
		case R.id.ll_picking_limit:
			//单拣是否超过已购数不允许分拣
			enabled = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_limit", false);
			if (enabled) {
				iv_limit.setImageResource(R.drawable.icon_close);
			} else {
				iv_limit.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_picking_limit", !enabled);
			break;
		case R.id.ll_picking_over:
			//单拣分拣完之后是否自动打印下一个
			enabled = PreferenceUtils.getPrefBoolean(mContext, "wave_picking_over_next", true);
			if (enabled) {
				iv_over.setImageResource(R.drawable.icon_close);
			} else {
				iv_over.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_picking_over_next", !enabled);
			break;
		case R.id.ll_single_picker_type:// 单拣默认分拣类型
			// Code 20 reuses the code 5 sort-type options but saves to single_picking_type.
			type = 20;
			showMyDialog();
			adapter.setType(type);
			adapter.setList(getList(type));
			break;
		case R.id.ll_layout_show:// 是否显示聚合分拣
			enabled = PreferenceUtils.getPrefBoolean(mContext, "input_layout_show", false);
			if (enabled) {
				iv_layout_show.setImageResource(R.drawable.icon_close);
			} else {
				iv_layout_show.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "input_layout_show", !enabled);
			break;
		case R.id.ll_wave_auto_finish:// 是否将波次明细自动分拣完成
			// Defaults to true, like the display in initDefauteData.
			enabled = PreferenceUtils.getPrefBoolean(mContext, "wave_auto_finish", true);
			if (enabled) {
				iv_wave_auto_finish_show.setImageResource(R.drawable.icon_close);
			} else {
				iv_wave_auto_finish_show.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_auto_finish", !enabled);
			break;
		case R.id.ll_wave_auto_post:// 是否允许自动发货、被分拣发货的的单子自动消失
			enabled = PreferenceUtils.getPrefBoolean(mContext, "wave_auto_post", false);
			if (enabled) {
				iv_wave_auto_post.setImageResource(R.drawable.icon_close);
			} else {
				iv_wave_auto_post.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_auto_post", !enabled);
			break;
		case R.id.ll_wave_strategy:// 波次开启是否需要波次策略筛选
			enabled = PreferenceUtils.getPrefBoolean(mContext, "wave_strategy_to_filter", false);
			if (enabled) {
				iv_wave_strategy.setImageResource(R.drawable.icon_close);
			} else {
				iv_wave_strategy.setImageResource(R.drawable.icon_open);
			}
			PreferenceUtils.setPrefBoolean(mContext, "wave_strategy_to_filter", !enabled);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示对话框
	 */
	private void showMyDialog() {
		// The dialog and its list view are created once; later calls only reattach the adapter and
		// show the dialog again.
		if (thisDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_picker, null);
			builder.setView(view);
			lv_pick = (ListView) view.findViewById(R.id.lv_pick);
			lv_pick.setOnItemClickListener(this);
			thisDialog = builder.create();
		}
		// Reattaching the adapter each time makes the list view rebuild its rows from it for the
		// current type.
		lv_pick.setAdapter(adapter);
		thisDialog.show();
	}

	/**
	 * Handles a tap in the picker dialog. The chosen name is list.get(position), since list holds
	 * the options for the current type, and the switch on type picks the preference key and any
	 * dependent rows to update.
	 */
	public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		// The check mark on the tapped row is hidden first and shown again after the switch, just
		// before the dialog closes.
		itemView.findViewById(R.id.iv_choose).setVisibility(View.GONE);
		switch (type) {
		case 5:// 分拣类型选中
			tv_picker_type.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "business_set_pick_type", list.get(position).getName());
			break;
		case 6:// 二次打印单据类型选择
			tv_business_print_bill.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "business_set_twice_print_type", list.get(position).getName());
			break;
		case 7:// 二次打印时机选择
			tv_print_opportunity.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "business_set_twice_print_opp", list.get(position).getName());
			// Re-reads the value just saved: "不打印" disables and greys the bill-type row, and any
			// other timing makes it clickable in the main colour again.
			if (PreferenceUtils.getPrefString(mContext, "business_set_twice_print_opp", "分拣完成后打印").equals("不打印")) {
				ll_business_print_bill.setClickable(false);
				tv_business_print_bill.setTextColor(getResources().getColor(R.color.gray_f5));
			} else {
				ll_business_print_bill.setClickable(true);
				tv_business_print_bill.setTextColor(getResources().getColor(R.color.text_main_color));
			}
			// onClick refuses to turn sort-and-post on with this timing, so here the flag is
			// forced false and its icon closed. The toast appears only when the flag was on
			// before.
			if (list.get(position).getName().equals("二次分拣完成后打印")) {
				iv_sorting_post.setImageResource(R.drawable.icon_close);
				if (PreferenceUtils.getPrefBoolean(mContext, "wave_sort_post_type", false)) {
					CustomToast.showToast(mContext, "选择该时机将不能自动发货");
				}
				PreferenceUtils.setPrefBoolean(mContext, "wave_sort_post_type", false);
			}
			break;
		case 8:// 单次打印单据类型选择
			tv_after_print_bill.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "business_set_after_print_type", list.get(position).getName());
			break;
		case 9:// 单次打印时机选择
			tv_print_singleopportunity.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "business_set_print_singleopp", list.get(position).getName());
			// Mirrors case 7 for the single-print timing and its bill-type row.
			if (PreferenceUtils.getPrefString(mContext, "business_set_print_singleopp", "分拣开始时打印").equals("不打印")) {
				ll_after_print_bill.setClickable(false);
				tv_after_print_bill.setTextColor(getResources().getColor(R.color.gray_f5));
			} else {
				ll_after_print_bill.setClickable(true);
				tv_after_print_bill.setTextColor(getResources().getColor(R.color.text_main_color));
			}
			break;
		case 10:// 明细分货展示选择
			tv_goods_distribution.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "business_set_goods_distribution", list.get(position).getName());
			// Text description greys the window-count row and blocks its dialog; the other display
			// option enables it again.
			if (list.get(position).getName().equals("文字描述")) {
				tv_distribution.setTextColor(getResources().getColor(R.color.gray_c1));
				tv_window_num.setTextColor(getResources().getColor(R.color.gray_c1));
				ll_window.setClickable(false);
			} else {
				tv_distribution.setTextColor(getResources().getColor(R.color.text_main_color));
				tv_window_num.setTextColor(getResources().getColor(R.color.text_main_color));
				ll_window.setClickable(true);
			}
			break;
		case 11:// 波次号+窗格数
			tv_window_num.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "business_set_window_num", list.get(position).getName());
			break;
		case 12:// 打印模式选择
			tv_print_pattern.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "business_set_print_pattern", list.get(position).getName());
			// Scan-to-print blocks both timing rows and forces sort-and-post off, matching the
			// refusal in onClick. Switching back enables the timing rows again but leaves
			// sort-and-post off.
			if (list.get(position).getName().equals("扫码打单")) {
				//扫码打单不支持分拣打印时机
				findViewById(R.id.ll_print_singleopportunity).setClickable(false);
				tv_print_singleopportunity.setTextColor(getResources().getColor(R.color.gray_f5));
				ll_print_opportunity.setClickable(false);
				tv_print_opportunity.setTextColor(getResources().getColor(R.color.gray_f5));

				PreferenceUtils.setPrefBoolean(mContext, "wave_sort_post_type", false);
				iv_sorting_post.setImageResource(R.drawable.icon_close);
			} else {
				findViewById(R.id.ll_print_singleopportunity).setClickable(true);
				tv_print_singleopportunity.setTextColor(getResources().getColor(R.color.text_main_color));
				ll_print_opportunity.setClickable(true);
				tv_print_opportunity.setTextColor(getResources().getColor(R.color.text_main_color));
			}
			break;
		case 20:// 单拣默认分拣类型选中
			tv_single_picker_type.setText(list.get(position).getName());
			PreferenceUtils.setPrefString(mContext, "single_picking_type", list.get(position).getName());
			break;
		default:
			break;
		}
		// 显示选中标记
		itemView.findViewById(R.id.iv_choose).setVisibility(View.VISIBLE);
		// cancel closes the reused dialog without discarding it, so showMyDialog can show it
		// again.
		thisDialog.cancel();
	}

	/**
	 * Clears and refills the shared list field with one GoodsPicker per option string and returns
	 * that same object, so any earlier reference to it sees the new contents. Codes 5 and 20 share
	 * the sort-type strings, and 6 and 8 share the bill-type strings; for example, type 11 yields
	 * six entries, "3" through "8".
	 */
	private List getList(int type) {
		list.clear();
		String[] array = null;
		switch (type) {
		case 5:// 分拣类型
			array = pickers;
			break;
		case 20:// 单拣分拣类型
			array = pickers;
			break;
		case 6:
			array = billTypes;
			break;
		case 7:// 二次打印时机选择
			array = printOpps;
			break;
		case 8:
			array = billTypes;
			break;
		case 9:
			array = singleprintOpps;
			break;
		case 10:// 明细分货展示选择
			array = goodsDistribution;
			break;
		case 11:// 波次号+窗格数
			array = windowNums;
			break;
		case 12:// 扫码打单方式
			array = printPattern;
			break;
		default:
			break;
		}
		for (int i = 0; i < array.length; i++) {
			list.add(new GoodsPicker(array[i]));
		}
		return list;
	}
}

/*
 * Settings screen for stock-out inspection: each option is read from PreferenceUtils when the
 * screen opens, shown as an on/off icon or a text value, and written back to preferences as soon
 * as it is tapped. The text-valued options share one list dialog that is built once. onClick sets
 * the `type` code, shows the dialog and refills the shared `list` through getList. onItemClick
 * then uses the same `type` to pick the preference key that receives the chosen name. The two
 * barcode texts are saved only on leaving through onKeyDown, which blocks exit while their switch
 * is on and the text is blank; one row instead queries the server through getSerizOut.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as the click listener for the rows that open the shared dialog, and as the item listener
 * of that dialog's list.
 */
public class StockOutCHKInstallActivity extends BaseActivity implements OnClickListener, AdapterView.OnItemClickListener {

	private LinearLayout ll_forbide_trade, ll_no_dialog, ll_print_type, ll_picker_type, ll_packager_type;

	/**
	 * Read once in initView to set the icons; the click handlers re-read preferences instead, so
	 * these fields do not follow later taps.
	 */
	boolean bforbide_trade, bno_dialog;
	private ImageView iv_forbide_trade, iv_no_dialog;
	private TextView tv_opp, tv_print_type, tv_picker_type, tv_packager_type, tv_weight_type;
	private ImageView iv_input_seriz, iv_other_warehouse, iv_universal_barcode, iv_order_by_goods, iv_freeze_order, iv_material, iv_complete;
	private ListView lv_pick;
	private Context mContext;
	/**
	 * True when either outstock_verify_flag or outstock_in_seriz is stored true; the row treats
	 * the two keys as one switch.
	 */
	private boolean verifyFlag;
	private boolean allowLocateAnotherWarehouse;
	private boolean universalBarcodeSwith;
	private boolean completeCodeSwith;
	private LinearLayout ll_input_universal_barcode, ll_complete_code;
	private ScanEditText et_universal_barcode,et_complete_barcode;
	private boolean allowOrderByGoods;
	private boolean orderAutoFreeze;
	private boolean showMaterial;

	/**
	 * One backing list that getList clears and refills for every dialog; onItemClick indexes into
	 * it, so it must hold the options of the current `type`.
	 */
	private List<GoodsPicker> list = new ArrayList<>();
	/**
	 * Each option text is both shown and stored as the preference value, and printOpps[0] is
	 * compared with equals in initView and onItemClick, so editing these strings changes stored
	 * values and those checks.
	 */
	private String[] printOpps = {"不打印", "定位订单后打印", "出库验货完成时打印"};
	private String[] printTypes = {"仅打印货运单", "仅打印发货单", "同时打印货运单和发货单"};
	/**
	 * Shared by the picker (32) and packager (33) dialogs, so both offer the same three choices.
	 */
	private String[] pickedOrPackagerTypes = {"忽略", "手动选择", "记住选择"};
	private String[] packageWeights = {"忽略", "手工输入", "估算重量", "电子秤自动称重"};

	/**
	 * Built on first use in showMyDialog and reused afterwards.
	 */
	private Dialog thisDialog;
	private GoodsPickerAdapter adapter;
	/**
	 * Dialog code: 15 print occasion, 16 print type, 32 picker, 33 packager, 41 package weight. It
	 * starts at 15 to match the getList(15) call that fills the adapter in initView.
	 */
	private int type = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stockoutchk_install);
		mContext = this;

		initView();
		initTitle();
	}

	private void initView() {

		ll_forbide_trade = (LinearLayout) findViewById(R.id.ll_forbide_trade);
		iv_forbide_trade = (ImageView) findViewById(R.id.iv_forbide_trade);
		ll_no_dialog = (LinearLayout) findViewById(R.id.ll_no_dialog);
		iv_no_dialog = (ImageView) findViewById(R.id.iv_no_dialog);

		tv_opp = (TextView) findViewById(R.id.tv_opp);
		tv_print_type = (TextView) findViewById(R.id.tv_print_type);
		ll_print_type = (LinearLayout) findViewById(R.id.ll_print_type);
		ll_picker_type = (LinearLayout) findViewById(R.id.ll_picker_type);
		ll_packager_type = (LinearLayout) findViewById(R.id.ll_packager_type);
		tv_picker_type = (TextView) findViewById(R.id.tv_picker_type);
		tv_packager_type = (TextView) findViewById(R.id.tv_packager_type);
		iv_input_seriz = (ImageView) findViewById(R.id.iv_input_seriz);
		iv_other_warehouse = (ImageView) findViewById(R.id.iv_other_warehouse);
		iv_universal_barcode = (ImageView) findViewById(R.id.iv_universal_barcode);
		ll_input_universal_barcode = (LinearLayout) findViewById(R.id.ll_input_universal_barcode);
		et_universal_barcode = (ScanEditText) findViewById(R.id.et_universal_barcode);
		tv_weight_type = (TextView) findViewById(R.id.tv_weight_type);
		iv_order_by_goods = (ImageView) findViewById(R.id.iv_order_by_goods);
		iv_freeze_order = (ImageView) findViewById(R.id.iv_freeze_order);
		iv_material = (ImageView) findViewById(R.id.iv_material);
		iv_complete = (ImageView) findViewById(R.id.iv_complete);
		ll_complete_code = (LinearLayout) findViewById(R.id.ll_complete_code);
		et_complete_barcode = (ScanEditText) findViewById(R.id.et_complete_barcode);

		findViewById(R.id.ll_print_opp).setOnClickListener(this);
		findViewById(R.id.ll_print_type).setOnClickListener(this);
		findViewById(R.id.ll_scan_barcode_in_seriz).setOnClickListener(this);
		findViewById(R.id.ll_packageweight).setOnClickListener(this);
		ll_picker_type.setOnClickListener(this);
		ll_packager_type.setOnClickListener(this);

		// The adapter starts on the print-occasion options and is reused by every later dialog,
		// which only swaps its type and list.
		adapter = new GoodsPickerAdapter(this, getList(type));

		// Each default equals the first entry of the matching option array, so an unset preference
		// shows as the first choice.
		tv_opp.setText(PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印"));
		tv_print_type.setText(PreferenceUtils.getPrefString(mContext, "stock_print_type", "仅打印货运单"));
		// When the occasion is printOpps[0], the print-type row is greyed out and made
		// unclickable. setOnClickListener above makes a view clickable, so this
		// setClickable(false) must run after it to take effect.
		if (PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印").equals("不打印")) {
			ll_print_type.setClickable(false);
			tv_print_type.setTextColor(getResources().getColor(R.color.gray));
		}
		tv_picker_type.setText(PreferenceUtils.getPrefString(mContext, "stock_out_picker_type", "忽略"));
		tv_packager_type.setText(PreferenceUtils.getPrefString(mContext, "stock_out_packager_type", "忽略"));

		bforbide_trade = PreferenceUtils.getPrefBoolean(mContext, "bforbidetrade", false);
		if (bforbide_trade)
			iv_forbide_trade.setImageResource(R.drawable.icon_open);
		else
			iv_forbide_trade.setImageResource(R.drawable.icon_close);

		bno_dialog = PreferenceUtils.getPrefBoolean(mContext, "bnodialog", false);
		if (bno_dialog)
			iv_no_dialog.setImageResource(R.drawable.icon_open);
		else
			iv_no_dialog.setImageResource(R.drawable.icon_close);

		ll_forbide_trade.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads the stored value rather than the field, so the icon always flips from what
				// is actually saved.
				boolean bforbidetrade = PreferenceUtils.getPrefBoolean(mContext, "bforbidetrade", false);
				if (bforbidetrade) {
					iv_forbide_trade.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "bforbidetrade", false);
				} else {
					iv_forbide_trade.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "bforbidetrade", true);
					// Turning this option on also forces "bnodialog" off. The other handler
					// refuses to toggle "bnodialog" while this one is on, so taps on this screen
					// never leave both keys true.
					iv_no_dialog.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "bnodialog", false);
				}
			}
		});

		ll_no_dialog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean bforbidetrade = PreferenceUtils.getPrefBoolean(mContext, "bforbidetrade", false);
				if (bforbidetrade) {
					CustomToast.showToast(mContext, "此项与“阻止未校验成功的订单出库”项冲突");
				} else {
					boolean bnodialog = PreferenceUtils.getPrefBoolean(mContext, "bnodialog", false);
					if (bnodialog) {
						iv_no_dialog.setImageResource(R.drawable.icon_close);
						PreferenceUtils.setPrefBoolean(mContext, "bnodialog", false);
					} else {
						iv_no_dialog.setImageResource(R.drawable.icon_open);
						PreferenceUtils.setPrefBoolean(mContext, "bnodialog", true);
					}
				}
			}
		});

		// The icon shows on if either key is set; for example, verify false and in_seriz true
		// still shows open.
		verifyFlag = PreferenceUtils.getPrefBoolean(mContext, "outstock_verify_flag", false) || PreferenceUtils.getPrefBoolean(mContext, "outstock_in_seriz", false);
		findViewById(R.id.ll_input_seriz).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean verifyFlag = PreferenceUtils.getPrefBoolean(mContext , "outstock_verify_flag" ,false) || PreferenceUtils.getPrefBoolean(mContext, "outstock_in_seriz", false);
				if(verifyFlag) {
					iv_input_seriz.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext , "outstock_verify_flag" , false);
				} else {
					iv_input_seriz.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext , "outstock_verify_flag" , true);
				}
				// Cleared on every tap, so after the first tap only outstock_verify_flag carries
				// the state. Example: verify false, in_seriz true → the OR is true → verify is set
				// false and in_seriz false → closed.
				PreferenceUtils.setPrefBoolean(mContext , "outstock_in_seriz" , false);
			}});
		if (verifyFlag) {
			iv_input_seriz.setImageResource(R.drawable.icon_open);
		} else {
			iv_input_seriz.setImageResource(R.drawable.icon_close);
		}

		allowLocateAnotherWarehouse = PreferenceUtils.getPrefBoolean(mContext, "allow_locate_another_warehouse", false);
		findViewById(R.id.ll_other_warehouse).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same pattern as the other toggles: read the stored value, show the opposite
				// icon, store the opposite value.
				allowLocateAnotherWarehouse = PreferenceUtils.getPrefBoolean(mContext, "allow_locate_another_warehouse", false);
				if (allowLocateAnotherWarehouse) {
					iv_other_warehouse.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "allow_locate_another_warehouse", false);
				} else {
					iv_other_warehouse.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "allow_locate_another_warehouse", true);
				}
			}
		});
		if (allowLocateAnotherWarehouse) {
			iv_other_warehouse.setImageResource(R.drawable.icon_open);
		} else {
			iv_other_warehouse.setImageResource(R.drawable.icon_close);
		}

		// Unlike the other toggles, this one defaults to on when the key has never been written.
		allowOrderByGoods = PreferenceUtils.getPrefBoolean(mContext, "allow_order_by_goods", true);
		findViewById(R.id.ll_order_by_goods).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				allowOrderByGoods = PreferenceUtils.getPrefBoolean(mContext, "allow_order_by_goods", true);
				if (allowOrderByGoods) {
					iv_order_by_goods.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "allow_order_by_goods", false);
				} else {
					iv_order_by_goods.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "allow_order_by_goods", true);
				}
			}
		});
		if (allowOrderByGoods) {
			iv_order_by_goods.setImageResource(R.drawable.icon_open);
		} else {
			iv_order_by_goods.setImageResource(R.drawable.icon_close);
		}

		// The saved barcode is loaded into the input; edits are written back only in onKeyDown.
		String universalBarcode = PreferenceUtils.getPrefString(mContext, "OUTSTOCK_UNIVERSAL_BARCODE", "");
		et_universal_barcode.setText(universalBarcode);
		universalBarcodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_UNIVERSAL_BARCODE_SWITCH", false);
		findViewById(R.id.ll_universal_barcode).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				universalBarcodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_UNIVERSAL_BARCODE_SWITCH", false);
				// Icon and input visibility are set to the inverse of the stored switch before it
				// is flipped. Example: stored false → icon open, input visible, true stored.
				iv_universal_barcode.setImageResource(universalBarcodeSwith ? R.drawable.icon_close : R.drawable.icon_open);
				ll_input_universal_barcode.setVisibility(universalBarcodeSwith ? View.GONE : View.VISIBLE);
				PreferenceUtils.setPrefBoolean(mContext, "OUTSTOCK_UNIVERSAL_BARCODE_SWITCH", !universalBarcodeSwith);
                if (!universalBarcodeSwith) {//如果要开启万能条码，且万能条码为空时，设置焦点到万能条码输入框
                    String barcodeContent = et_universal_barcode.getText().toString();
                    if (TextUtils.isEmpty(barcodeContent)) {
                        et_universal_barcode.requestFocus();
                    }
                }
			}
		});
		if (universalBarcodeSwith) {
			iv_universal_barcode.setImageResource(R.drawable.icon_open);
			ll_input_universal_barcode.setVisibility(View.VISIBLE);
		} else {
			iv_universal_barcode.setImageResource(R.drawable.icon_close);
			ll_input_universal_barcode.setVisibility(View.GONE);
		}

		// Same pattern as the universal barcode: the text is loaded here and saved only on
		// leaving.
		String completeCode = PreferenceUtils.getPrefString(mContext, "OUTSTOCK_COMPLETE_CODE", "");
		et_complete_barcode.setText(completeCode);
		// Switch state comes from OUTSTOCK_COMPLETE_CODE_SWITCH; the handler below flips it on
		// each tap.
		completeCodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_COMPLETE_CODE_SWITCH", false);
		findViewById(R.id.ll_complete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				completeCodeSwith = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_COMPLETE_CODE_SWITCH", false);
				iv_complete.setImageResource(completeCodeSwith ? R.drawable.icon_close : R.drawable.icon_open);
				ll_complete_code.setVisibility(completeCodeSwith ? View.GONE : View.VISIBLE);
				PreferenceUtils.setPrefBoolean(mContext, "OUTSTOCK_COMPLETE_CODE_SWITCH", !completeCodeSwith);
                if (!completeCodeSwith) {//如果要开启条码一键验货，且条码一键验货的条码为空时，设置焦点到条码一键验货输入框
                    String completeCode = et_complete_barcode.getText().toString();
                    if (TextUtils.isEmpty(completeCode)) {
                        et_complete_barcode.requestFocus();
                    }
                }
			}
		});
		if (completeCodeSwith) {
			iv_complete.setImageResource(R.drawable.icon_open);
			ll_complete_code.setVisibility(View.VISIBLE);
		} else {
			iv_complete.setImageResource(R.drawable.icon_close);
			ll_complete_code.setVisibility(View.GONE);
		}

		// The weight mode is only shown here; it changes through the shared dialog with type 41.
		tv_weight_type.setText(PreferenceUtils.getPrefString(mContext, "stock_out_goods_weight", "忽略"));

		findViewById(R.id.ll_trade_info_show).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, TradeInfoShowSettingActivity.class);
				// The extra tells the shared trade-info settings screen which caller's options to
				// edit; no result is read back.
				intent.putExtra("start_activity_source", TradeInfoShowSettingActivity.TRADEOUTSTOCKCHECK);
				startActivity(intent);
			}
		});


		findViewById(R.id.ll_goods_show).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, StockOutGoodsSettingActivity.class);
				startActivity(intent);
			}
		});

		// Toggle with the same read, invert and store steps as the rows above, defaulting to off.
		orderAutoFreeze = PreferenceUtils.getPrefBoolean(mContext, "refund_order_auto_freeze", false);
		findViewById(R.id.ll_freeze_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				orderAutoFreeze = PreferenceUtils.getPrefBoolean(mContext, "refund_order_auto_freeze", false);
				if (orderAutoFreeze) {
					iv_freeze_order.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "refund_order_auto_freeze", false);
				} else {
					iv_freeze_order.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "refund_order_auto_freeze", true);
				}
			}
		});
		if (orderAutoFreeze) {
			iv_freeze_order.setImageResource(R.drawable.icon_open);
		} else {
			iv_freeze_order.setImageResource(R.drawable.icon_close);
		}

		// Toggle with the same pattern; the stored key is stock_out_show_material.
		showMaterial = PreferenceUtils.getPrefBoolean(mContext, "stock_out_show_material", false);
		findViewById(R.id.ll_material_show).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showMaterial = PreferenceUtils.getPrefBoolean(mContext, "stock_out_show_material", false);
				if (showMaterial) {
					iv_material.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "stock_out_show_material", false);
				} else {
					iv_material.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "stock_out_show_material", true);
				}
			}
		});
		if (showMaterial) {
			iv_material.setImageResource(R.drawable.icon_open);
		} else {
			iv_material.setImageResource(R.drawable.icon_close);
		}
	}

	private void initTitle() {
		// The title bar's right button is hidden, and the left one acts as back.
		TextView en_left = (TextView) findViewById(R.id.top_btn_left);
		TextView en_right = (TextView) findViewById(R.id.top_btn_right);
		TextView title = (TextView) findViewById(R.id.top_title);

		en_right.setVisibility(View.GONE);
		title.setText("出库验货设置");

		en_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A KeyEvent built this way has a repeat count of 0, so it passes the check in
				// onKeyDown and gets the same validation as the hardware back key.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeated back events skip this block and go to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// The switch is read from preferences because the click handlers store each flip
			// immediately.
			boolean universalBarcodeSwitch = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_UNIVERSAL_BARCODE_SWITCH", false);
			if (universalBarcodeSwitch) {//万能条码开启，但是没有万能条码时，返回时提示
				// Trimmed only for the emptiness test; the untrimmed text is what gets stored, so
				// surrounding spaces are kept.
				String universalBarcodeContent = et_universal_barcode.getText().toString().trim();
				if (TextUtils.isEmpty(universalBarcodeContent)) {
					CustomToast.showToast(mContext, "万能条码开启时，万能条码不能为空！");
					// Consuming the event keeps the screen open until a barcode is entered or the
					// switch is turned off.
					return true;
				} else {//不为空，设置万能条码内容
					String barcodeText = et_universal_barcode.getText().toString();
					PreferenceUtils.setPrefString(mContext, "OUTSTOCK_UNIVERSAL_BARCODE", barcodeText);
				}
			}

			// Checked after the universal barcode, so if this check blocks exit the universal
			// barcode has already been saved.
			boolean completeCodeSwitch = PreferenceUtils.getPrefBoolean(mContext, "OUTSTOCK_COMPLETE_CODE_SWITCH", false);
			if (completeCodeSwitch) {//扫码一键验货开启，但是没有设置条码时，返回时提示
				String completeCodeContent = et_complete_barcode.getText().toString().trim();
				if (TextUtils.isEmpty(completeCodeContent)) {
					CustomToast.showToast(mContext, "扫码一键验货开启时，请设置该条码后再退出！");
					return true;
				} else {//不为空，设置条码一键验货条码内容
					String barcodeText = et_complete_barcode.getText().toString();
					PreferenceUtils.setPrefString(mContext, "OUTSTOCK_COMPLETE_CODE", barcodeText);
				}
			}
			// RESULT_OK is set on every permitted exit, whether or not anything changed.
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View view) {
		// Each dialog row sets `type` first, because onItemClick reads it to choose the preference
		// key; the adapter then gets the same code and the freshly filled list.
		switch (view.getId()) {
			case R.id.ll_packager_type://打包员
				type = 33;
				showMyDialog();
				adapter.setType(type);
				adapter.setList(getList(type));
				break;
			case R.id.ll_packageweight:
				type = 41;
				showMyDialog();
				adapter.setType(type);
				adapter.setList(getList(type));
				break;
			case R.id.ll_picker_type://拣货员
				type = 32;
				showMyDialog();
				adapter.setType(type);
				adapter.setList(getList(type));
				break;
			case R.id.ll_print_opp:
				type = 15;
				showMyDialog();
				adapter.setType(type);
				adapter.setList(getList(type));
				break;
			case R.id.ll_print_type:
				type = 16;
				showMyDialog();
				adapter.setType(type);
				adapter.setList(getList(type));
				break;
			// This row opens no dialog; it syncs one server-side setting into preferences.
			case R.id.ll_scan_barcode_in_seriz:
				getSerizOut();
				break;

		}
	}

	// 弹框
	private void showMyDialog() {
		// The dialog and lv_pick are created only once; later calls reuse them.
		if (thisDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_picker, null);
			builder.setView(view);
			lv_pick = (ListView) view.findViewById(R.id.lv_pick);

			lv_pick.setOnItemClickListener(this);
			thisDialog = builder.create();
		}
		// The adapter is set again on each show so the list reflects the current `type`.
		lv_pick.setAdapter(adapter);
		thisDialog.show();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row's mark is hidden first and shown again at the end, so that row finishes
		// with its mark visible.
		view.findViewById(R.id.iv_choose).setVisibility(View.GONE);
		switch (type) {
			case 15:
				// list.get(position) matches the tapped row because the last getList call used the
				// current `type`.
				tv_opp.setText(list.get(position).getName());
				PreferenceUtils.setPrefString(mContext, "stock_print_opp", list.get(position).getName());
				// Choosing printOpps[0] disables and greys the print-type row; any other choice
				// enables it and colours it blue, matching the startup check in initView.
				if (list.get(position).getName().equals("不打印")) {
					tv_opp.setText("不打印");
					ll_print_type.setClickable(false);
					tv_print_type.setTextColor(getResources().getColor(R.color.gray));
					PreferenceUtils.setPrefString(mContext, "stock_print_opp", "不打印");
				} else {
					ll_print_type.setClickable(true);
					tv_print_type.setTextColor(getResources().getColor(R.color.blue_03a));
				}
				break;
			case 16:
				tv_print_type.setText(list.get(position).getName());
				PreferenceUtils.setPrefString(mContext, "stock_print_type", list.get(position).getName());
				break;
			case 32:
				tv_picker_type.setText(list.get(position).getName());
				PreferenceUtils.setPrefString(mContext, "stock_out_picker_type", list.get(position).getName());
				break;
			case 33:
				tv_packager_type.setText(list.get(position).getName());
				PreferenceUtils.setPrefString(mContext, "stock_out_packager_type", list.get(position).getName());
				break;
			case 41:
				tv_weight_type.setText(list.get(position).getName());
				PreferenceUtils.setPrefString(mContext, "stock_out_goods_weight", list.get(position).getName());
				break;

		}
		view.findViewById(R.id.iv_choose).setVisibility(View.VISIBLE);
		// The dialog closes after each choice, so a new tap on a row reopens it with fresh
		// contents.
		thisDialog.cancel();
	}

	/**
	 * type must be one of 15, 16, 32, 33 or 41. Any other value leaves options null, and
	 * options.length throws. The returned list is the shared field, not a copy.
	 */
	private List getList(int type) {
		// Cleared first so options from the previous dialog never remain.
		list.clear();
		String[] options = null;
		switch (type) {
			case 15:
				options = printOpps;
				break;
			case 16:
				options = printTypes;
				break;
			// Both staff-selection dialogs fall through to the same options.
			case 32:
			case 33:
				options = pickedOrPackagerTypes;
				break;
			case 41:
				options = packageWeights;
				break;

		}
		for (int i = 0; i < options.length; i++) {
			// Each option string becomes one GoodsPicker row, in array order.
			list.add(new GoodsPicker(options[i]));
		}
		return list;
	}

	/**
	 * Asks the server for the "bBlockErrorSN" key and stores whether serial-number checking on
	 * stock-out should be on.
	 */
	private void getSerizOut() {
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		// The request adds a method name and search key to the base parameters from
		// HttpUtil.getBasicMap.
		params.put("method", "wdgj.pda.keyvalue.list");
		params.put("SearchKey", "bBlockErrorSN");
		RequestParams p = HttpUtil.getMapToRequestParams(params);
		// The target is the saved "address" preference.
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), p, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				// optInt returns 0 when "error_code" is missing, so a response without it counts
				// as success.
				int messcode = response.optInt("error_code");
				if (messcode == 0) {
					CustomToast.showToast(mContext, "同步成功！");
					// fastjson parses "datalist" into PreciseInfo beans.
					List<PreciseInfo> infos = JSONArray.parseArray(response.optString("datalist"), PreciseInfo.class);
					// The flag is false only when exactly one entry comes back and its value is
					// "1". A null list, an empty list, two entries, or a single "0" all store
					// true.
					if (infos != null && infos.size() == 1 && infos.get(0).getValue().equals("1")) {
						PreferenceUtils.setPrefBoolean(mContext, "serialNumber_outStock", false);
					} else {
						PreferenceUtils.setPrefBoolean(mContext, "serialNumber_outStock", true);
					}
				} else {
					// On a non-zero code the server's "error_info" text is shown and nothing is
					// stored.
					String errorMsg = response.optString("error_info");
					CustomToast.showToast(mContext, errorMsg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});

	}

}

/*
 * Runs the package weighing screen: the user scans an order or logistics number, getOrderInfo
 * loads the order, and the package weight then comes from manual entry, from the order's stored
 * goods weight, or from a Bluetooth scale broadcast, depending on the saved weighing mode. Each
 * save can first call the postage calculation and then goodsUpdateWeight. Weights are shown in 克
 * or 千克 but always sent in grams. A server reply of 1 asks the user whether to overwrite an
 * earlier weight. A per-day count of distinct saved codes is kept in preferences and restored in
 * onCreate.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.WarehouseAdapter;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.bean.Warehouse;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 包裹称重
 *
 */
public class PackageWeightActivity extends BaseActivity implements OnClickListener {

	private Context mContext;
	private ImageView iv_camera;
	private TextView tv_list;//订单编号
	private ScanEditText et_barcode;
	private ProgressDialog mPD_dialog, blueTooth_dialog;
	private Button btn_sure;
	/**
	 * mBarCode is the code every request sends; mLastBarCode only chooses the scan sound and is
	 * emptied by reset after a successful save.
	 */
	private String mBarCode, mLastBarCode = "";
	/**
	 * tradeno is filled only when an order with goods loads and is emptied by reset, so the weight
	 * editor's Done action uses it to tell whether an order is loaded; postPriceStr "忽略" means
	 * save without calculating postage.
	 */
	private String tradeno, weight, postPriceStr;
	private ProgressDialog sendDialog;
	/**
	 * Passed to speak once an order loads: 0 for the first code or a repeat of the last code, 1
	 * for a new code; errors use 2 directly.
	 */
	private int sound_type;
	private MyBroadcast myBroadcast;
	private ScanEditText edit_packageweight;
	private TextView tv_postprice;
	private TextView tv_package_num;
	private TextView tv_clear_count;
	private String packageweight;
	/**
	 * LoginOutUtil.logout is given this handler and code 100 in getOrderInfo, and only code 100 is
	 * acted on here, by loading the order again after re-login.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				// 重新登录后再次获取订单信息
				getOrderInfo();
			}
		};
	};
	/**
	 * 2 = manual entry, 3 = Bluetooth scale, 4 = use the order's goods weight; set by
	 * getWeightType from the saved weighing mode.
	 */
	private int  type;
	/**
	 * Space-separated codes saved today; checked before counting a save so the same code is
	 * counted once per day.
	 */
	private String packagedOrderRecord;
	/**
	 * Set only after an order loads in scale mode, and cleared by the first weight broadcast
	 * handled, so one scan accepts at most one scale reading.
	 */
	private boolean weightFlag = false;
	private int packageNum = 0;
	private TextView tv_weight_unit;
	private SpinerPopWindow mSpinerPopWindow;
	private WarehouseAdapter mWarehouseAdapter;
	/**
	 * Filled with the two unit choices the first time the unit picker opens.
	 */
	private List<Warehouse> mWarehouse_infos = new ArrayList<Warehouse>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_weight);
		mContext = PackageWeightActivity.this;
		// initView runs before setPackageCount because setPackageCount writes to tv_package_num,
		// and initView also registers the broadcast receiver that onDestroy unregisters.
		initView();
		initTitle();
		Util.setModuleUseNum("包裹称重");
		type = getWeightType();
		// Read once here and again after the settings screen returns with request code 13.
		postPriceStr = PreferenceUtils.getPrefString(mContext, "POST_PRICE_CALCULATE", "忽略");
		setPackageCount();
	}

	private void initView() {
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		tv_list = (TextView) findViewById(R.id.tv_list);
		edit_packageweight = (ScanEditText) findViewById(R.id.edit_packageweight);
		tv_package_num = (TextView) findViewById(R.id.tv_package_num);
		tv_clear_count = (TextView) findViewById(R.id.tv_clear_count);
		tv_postprice = (TextView) findViewById(R.id.tv_postprice);
		tv_weight_unit = (TextView) findViewById(R.id.tv_weight_unit);
		findViewById(R.id.rl_package_parent).setVisibility(View.GONE);
		findViewById(R.id.rl_pick_parent).setVisibility(View.GONE);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		btn_sure.setText("保存");
		btn_sure.setOnClickListener(this);
		initBroadcast();
		iv_camera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// mLastBarCode holds the previous code and is cleared after a save, so sound 1
				// marks a code that differs from the one scanned before it.
				mBarCode = et_barcode.getText().toString();
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {
					sound_type = 0;
				} else {
					sound_type = 1;
					mLastBarCode = mBarCode;
				}
				if (!TextUtils.isEmpty(mBarCode)){
					getOrderInfo();
				}
			}
		});
		// Same sound selection and lookup as the camera button, started by the scan field itself.
		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override public boolean onScan() {
				mBarCode = et_barcode.getText().toString();
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {
					sound_type = 0;
				} else {
					sound_type = 1;
					mLastBarCode = mBarCode;
				}
				if (!TextUtils.isEmpty(mBarCode)){
					getOrderInfo();
				}
				return false;
			}
		});
		edit_packageweight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done key saves; any other action returns false and is not consumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (TextUtils.isEmpty(tradeno)){
						CustomToast.showToast(mContext, "请先扫描单号");
						edit_packageweight.setText("");
						return false;
					}
					if (TextUtils.isEmpty(edit_packageweight.getText())){
						CustomToast.showToast(mContext, "请输入包裹重量");
						return false;
					}
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context
							.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// The barcode field is emptied, but mBarCode still holds the code that the
					// save request sends.
					et_barcode.setText("");
					if (postPriceStr.equals("忽略")){
						goodsUpdateWeight(mBarCode, 1);
					}else {
						goodsPost_Price_Calculate();
					}
					return true;
				}
				return false;
			}
		});

		// Resets the count both in memory and in preferences, so it stays zero after the screen is
		// closed and opened again the same day.
		tv_clear_count.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_package_num.setText("称重包裹数：0");
				packageNum = 0;
				packagedOrderRecord = "";
				PreferenceUtils.setPrefInt(mContext, "packageToWeighNum", packageNum);
				PreferenceUtils.setPrefString(mContext, "packagedOrderRecord", packagedOrderRecord);
				CustomToast.showToast(mContext, "清除成功！");
			}
		});


		// The arrow is drawn at 15 by 15 pixels at the right of the unit label to mark it as a
		// drop-down.
		Drawable dowarable = getResources().getDrawable(R.drawable.icon_arrow_down);
		dowarable.setBounds(0,0,15,15);
		tv_weight_unit.setCompoundDrawables(null, null, dowarable, null);
		tv_weight_unit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpinWindow();
			}
		});
	}

	/**
	 * The pop-up and its adapter are created once; the item listener is set again on every call,
	 * which replaces the earlier one.
	 */
	private  void showSpinWindow(){

		if (mSpinerPopWindow == null){
			mWarehouse_infos.add(new Warehouse("克"));
			mWarehouse_infos.add(new Warehouse("千克"));

			mSpinerPopWindow = new SpinerPopWindow(mContext,false);
			mWarehouseAdapter = new WarehouseAdapter(mContext, mWarehouse_infos);

		}
		mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long
					id) {
				mSpinerPopWindow.dismiss();
				Warehouse mWarehouse = mWarehouseAdapter.getList().get(position);
				// Choosing the unit already shown does nothing; otherwise the typed value is
				// converted into the new unit before the label changes.
				if(!tv_weight_unit.getText().toString().equals(mWarehouse.getWarehouse_name())){
					String packageWeightStr = edit_packageweight.getText().toString();
					if (!TextUtils.isEmpty(edit_packageweight.getText().toString())){
						// The check reads the old unit, so 克 means converting to 千克: "2500"
						// divided by 1000 gives 2.5.
						if (tv_weight_unit.getText().toString().equals("克")){
							edit_packageweight.setText(Util.removeZero("" + NumberUtil.parseDouble(packageWeightStr) /
									1000.0 ));
						}else {
							// Going from 千克 to 克, values over 9999 are capped first, so "12000" is
							// saved as 9999000 grams.
							if (NumberUtil.parseDouble(packageWeightStr) > 9999.0){
								CustomToast.showToast(mContext, "重量不能大于9999千克,大于9999则默认为9999千克！");
								packageWeightStr = "9999";
							}
							double grossWeight = Util.mul(NumberUtil.parseDouble(packageWeightStr), 1000.00);
							// Grouping is turned off so 12.5 kg shows as 12500, not "12,500",
							// which the editor and the later parse could not read back.
							NumberFormat nf = NumberFormat.getInstance();
							nf.setGroupingUsed(false);
							edit_packageweight.setText(Util.removeZero("" + nf.format(grossWeight)));
						}
					}
					tv_weight_unit.setText(mWarehouse.getWarehouse_name());
				}
			}
		});
		mSpinerPopWindow.setAdapter(mWarehouseAdapter);
		mSpinerPopWindow.setWidth(tv_weight_unit.getWidth());
		mSpinerPopWindow.showAsDropDown(tv_weight_unit);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The count, today's date and the record list are written here so setPackageCount can
		// restore them if the screen opens again the same day.
		PreferenceUtils.setPrefInt(mContext,"packageToWeighNum",packageNum);
		PreferenceUtils.setPrefString(mContext,"packageToWeighDate",getCurrentDate());
		PreferenceUtils.setPrefString(mContext,"packagedOrderRecord",packagedOrderRecord);
		// 取消注册广播
		unregisterReceiver(myBroadcast);
		BluetoothUtil.getInstance().clear();

	}

	private void initBroadcast() {
		// Listens for the two BluetoothUtil actions: a disconnect and a weight reading.
		IntentFilter intentFilter = new IntentFilter();
		myBroadcast = new MyBroadcast();
		intentFilter.addAction(BluetoothUtil.BLUETOOTH_DISCONNECT);
		intentFilter.addAction(BluetoothUtil.BLUETOOTH_WEIGHT);
		registerReceiver(myBroadcast, intentFilter);
	}

	/**
	 * Every broadcast first closes the Bluetooth progress dialog; a disconnect resets the
	 * Bluetooth helper, and a weight is used only while weightFlag is set.
	 */
	private class MyBroadcast extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			if (blueTooth_dialog != null && blueTooth_dialog.isShowing()) {
				blueTooth_dialog.cancel();
			}
			if (intent.getAction().equals(BluetoothUtil.BLUETOOTH_DISCONNECT)) {
				CustomToast.showToast(mContext, "蓝牙连接失败");
				BluetoothUtil.getInstance().clear();
			} else if (weightFlag) {
				// The flag is cleared before the reading is checked, so an empty or non-numeric
				// reading still uses up this scan's one reading.
				weightFlag = false;
				String bluetooth_weight = intent.getStringExtra("bluetooth_msg");
				if (TextUtils.isEmpty(bluetooth_weight)) {
					CustomToast.showToast(mContext, "没有接收到数据");
					return;
				}
				if (!Util.isNumeric(bluetooth_weight)) {
					CustomToast.showToast(mContext, String.format(getResources().getString(R.string.blooth_data_error),
							bluetooth_weight));
					return;
				}
				// The reading is multiplied by 1000 when the unit is 克, so it is taken as
				// kilograms: "1.25" becomes "1250.00" before Util.removeZero.
				if (tv_weight_unit.getText().toString().equals("克")){
					Float grams = Float.valueOf(bluetooth_weight) * 1000f;
					DecimalFormat format = new DecimalFormat("##0.00");
					weight = format.format(grams);
				}else {
					weight = bluetooth_weight;
				}
				edit_packageweight.setText(Util.removeZero(weight));
				// A zero or negative reading is still put in the editor but is not saved
				// automatically; a positive one is saved at once in scale mode.
				if (!TextUtils.isEmpty(bluetooth_weight) && NumberUtil.parseDouble(bluetooth_weight) > 0) {
					CustomToast.showToast(mContext, "数据获取成功");

					if (type == 3){
						if (postPriceStr.equals("忽略")){
							goodsUpdateWeight(mBarCode, 1);
						}else {
							goodsPost_Price_Calculate();
						}
					}
				} else {
					CustomToast.showToast(mContext, "重量为0，请把包裹放在蓝牙电子称上");
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request 99 is the Bluetooth enable request from getOrderInfo; once Bluetooth is on,
			// the device search screen opens so a scale can be chosen.
			if (requestCode == 99) {
				startActivity(new Intent(PackageWeightActivity.this, SearchDeviceActivity.class));
			} else if (requestCode == 13) {
				// Request 13 is the settings screen, so the postage and weighing mode choices are
				// read again from preferences.
				postPriceStr = PreferenceUtils.getPrefString(mContext, "POST_PRICE_CALCULATE", "忽略");
				type = getWeightType();
			}
		}
	}

	private void initTitle() {
		TextView btnLeft = (TextView) findViewById(R.id.top_btn_left);
		TextView btnRight = (TextView) findViewById(R.id.top_btn_right);
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText("包裹称重");
		btnRight.setVisibility(View.VISIBLE);
		// The right title button opens the weighing settings with request code 13, which
		// onActivityResult uses to reload the configuration.
		btnRight.setText("配置");
		btnLeft.setOnClickListener(new OnClickListener() {

			@Override public void onClick(View v) {
				finish();
			}
		});
		btnRight.setOnClickListener(new OnClickListener() {

			@Override public void onClick(View v) {
				Intent intent = new Intent(mContext, PackageWeightSettingActivity.class);
				startActivityForResult(intent, 13);
			}
		});
	}

	/**
	 * 获取订单信息
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderInfo() {
		// The field is emptied before the request; mBarCode has already copied its text.
		et_barcode.setText("");
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> headMap = HttpUtil.getBasicMap(mContext);
		headMap.put("method", "wdgj.pda.trade.get");
		headMap.put("TradeNO", mBarCode);
		RequestParams params = HttpUtil.getMapToRequestParams(headMap);
		String serviceurl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(serviceurl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Util.hideInput(mContext,et_barcode);
				Logger.json(response.toString());
				if (!isDestroyed()){
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
				// -2 starts a re-login, and mHandler message 100 repeats this lookup; 0 is
				// success, and any other code plays the error sound and shows error_info.
				int code = response.optInt("error_code");
				if (code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
				} else if (code == 0) {
					// A tradestatus of 0 stops the flow with only a toast; the scanned code and
					// the buttons are left as they are.
					int tradesStatus = response.optInt("tradestatus");
					if (tradesStatus == 0) {
						CustomToast.showToast(mContext, "订单已取消");
						return;
					}
					// Any non-empty freezereason rejects the order with the error sound and clears
					// the barcode field.
					String reason = response.optString("freezereason");
					if (!reason.equals("")) {
						CustomToast.showToast(mContext, "订单被冻结，请检查");
						speak(2);
						clear();
						return;
					}
					speak(sound_type);
					String order_list = response.optString("goods_list");
					// The goods weight arrives in grams and is turned into kilograms below when
					// the unit is 千克: "1500" becomes 1.5.
					packageweight = response.optString("goodsweight");
					// An empty or missing goods list leads to the else branch, which hides the
					// save button and clears the field.
					List<TradeGoods> goodsList = JSONArray.parseArray(order_list, TradeGoods.class);
					if (goodsList != null && goodsList.size() > 0) {
						tv_list.setVisibility(View.VISIBLE);
						tradeno = response.optString("tradeno");
						if (tv_weight_unit.getText().toString().equals("千克") && !TextUtils.isEmpty(packageweight)){
							packageweight = Util.removeZero("" + NumberUtil.parseDouble(packageweight) /
									1000.0);
						}
						// If the server's trade number equals the scanned code, the code was an
						// order number; otherwise it is shown as a logistics number.
						if (!TextUtils.isEmpty(tradeno) && tradeno.equals(mBarCode)) {
							tv_list.setText("订单号：" + mBarCode);
						} else {
							tv_list.setText("物流单号：" + mBarCode);
						}
						// Reference mode fills the editor with the goods weight and saves at once;
						// with no goods weight nothing more happens.
						if (type == 4) { // 引用
							if (!TextUtils.isEmpty(packageweight)) {
								edit_packageweight.setText(packageweight);

								if (postPriceStr.equals("忽略")){
									goodsUpdateWeight(mBarCode, 1);
								}else {
									goodsPost_Price_Calculate();
								}
							}
						}else if (type == 3) {
							// Set before the Bluetooth checks, so a reading that arrives after the
							// user turns Bluetooth on or picks a scale is still used for this
							// order.
							weightFlag = true;
							String address = PreferenceUtils.getPrefString(mContext, "BlueToothAddress", "");
							// With no saved scale address the device search screen opens under
							// request code 1, which onActivityResult does not handle.
							if (!TextUtils.isEmpty(address)) {
								BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								if (!bluetoothAdapter.isEnabled()) {
									Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(enableBtIntent, 99);
									CustomToast.showToast(mContext, "请先打开蓝牙");
									return;
								}
								BluetoothUtil.getInstance().connect();
								String progressDialogText = "蓝牙连接中...";
								// The dialog text depends on whether the socket is already
								// connected once connect() has been called.
								if (BluetoothUtil.getInstance().socket != null && BluetoothUtil.getInstance().socket.isConnected()) {
									progressDialogText = "数据获取中...";
								}
								blueTooth_dialog = DialogUtil.showDialog(mContext, progressDialogText, true);
								if (blueTooth_dialog != null) {
									blueTooth_dialog.show();
								}
							} else {
								startActivityForResult(new Intent(mContext, SearchDeviceActivity.class), 1);
							}
						} else {
							// Manual mode shows the save button and moves focus to the weight
							// editor.
							btn_sure.setVisibility(View.VISIBLE);
							edit_packageweight.requestFocus();
						}
					} else {
						btn_sure.setVisibility(View.GONE);
						clear();
					}
				} else {
					speak(2);
					btn_sure.setVisibility(View.GONE);
					clear();
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
				super.onFailure(statusCode, headers, response, e);
				if (!isDestroyed()){
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
				// Network failures leave tradeno as it was, so an earlier order can still be saved
				// by entering a weight.
				speak(2);
				btn_sure.setVisibility(View.GONE);
			};

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
				super.onFailure(statusCode, headers, e, response);
				if (!isDestroyed()){
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
				speak(2);
				btn_sure.setVisibility(View.GONE);

			};
		});
	}


	/**
	 * 计算邮资
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) private void goodsPost_Price_Calculate() {
		// This local weight hides the field of the same name; it is the editor text, converted to
		// grams below.
		String weight = edit_packageweight.getText().toString();

		if (TextUtils.isEmpty(weight)){
			CustomToast.showToast(mContext, "重量不能为空！");
			speak(2);
			return;
		}
		// Kilograms over 9999 are rejected; others are converted to grams: "1.2" gives 1200.
		if (tv_weight_unit.getText().toString().equals("千克")){
			if (NumberUtil.parseDouble(weight) > 9999.0){
				CustomToast.showToast(mContext, "重量不能大于9999千克！");
				speak(2);
				return;
			}
			double grossWeight = Util.mul(NumberUtil.parseDouble(weight), 1000.00);
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);
			weight = Util.removeZero("" + nf.format(grossWeight));
		}
	
		if (!isDestroyed()){
			sendDialog = DialogUtil.showProgressDialog(mContext, "计算邮资", true);
		}
		HashMap<String, String> headMap = HttpUtil.getBasicMap(mContext);
		headMap.put("method", "wdgj.pda.postage.calculate");
		headMap.put("TradeNO", mBarCode);
		headMap.put("weight", weight);
		RequestParams params = HttpUtil.getMapToRequestParams(headMap);
		String serviceurl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(serviceurl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				int code = response.optInt("error_code");
				if (!isDestroyed()){
					if (sendDialog != null && sendDialog.isShowing()) {
						sendDialog.cancel();
					}
				}
				// The -2 re-login is given handler code 105 here.
				if (code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 105, sendDialog);
				} else if (code == 0) {
					// On success error_info holds the postage text shown to the user, and the
					// weight is then saved with operation type 1.
					String msg = response.optString("error_info");
					tv_postprice.setText(msg);
					goodsUpdateWeight(mBarCode, 1);
				} else {
					// Any other code or a failure only clears the barcode field, so the loaded
					// order and the typed weight remain and can be saved again.
					clear();
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
				super.onFailure(statusCode, headers, response, e);
				if (!isDestroyed()){
					if (sendDialog != null && sendDialog.isShowing()) {
						sendDialog.cancel();
					}
				}
				clear();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
				super.onFailure(statusCode, headers, e, response);
				if (!isDestroyed()){
					if (sendDialog != null && sendDialog.isShowing()) {
						sendDialog.cancel();
					}
				}
				clear();
			}
		});
	}

	/**
	 * 保存称重保存重量
	 *
	 * @param tradeno 物流单号或者订单编号
	 * @param operationtype 0为覆盖/1保留称重保存重量
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void goodsUpdateWeight(final String tradeno,final int operationtype) {
		// The tradeno parameter hides the field; every call passes mBarCode, so the record list
		// stores scanned codes.
		HashMap<String, String> headMap = HttpUtil.getBasicMap(mContext);
		headMap.put("method", "wdgj.pda.update.packageweight");
		headMap.put("TradeNO", tradeno);
		String handlerString = PreferenceUtils.getPrefString(mContext, "loginname", "");
		String packageWeightStr = edit_packageweight.getText().toString();
		if (tv_weight_unit.getText().toString().equals("千克")){
			// The 9999 kg limit is checked before the progress dialog opens, so a rejected weight
			// leaves no dialog open.
			if (NumberUtil.parseDouble(packageWeightStr) > 9999.0){
				CustomToast.showToast(mContext, "重量不能大于9999千克！");
				speak(2);
				return;

			}
			double grossWeight = Util.mul(NumberUtil.parseDouble(packageWeightStr), 1000.00);
			NumberFormat nf = NumberFormat.getInstance();
			nf.setGroupingUsed(false);
			packageWeightStr = Util.removeZero("" + nf.format(grossWeight));
		}
		headMap.put("operater", handlerString);
		headMap.put("weight", packageWeightStr);
		headMap.put("OperationType", "" + operationtype);
		if (!isDestroyed()){
			sendDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, true);
		}

		RequestParams params = HttpUtil.getMapToRequestParams(headMap);
		String serviceurl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(serviceurl, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				int code = response.optInt("error_code");

				if (!isDestroyed()){
					if (sendDialog != null && sendDialog.isShowing()) {
						sendDialog.cancel();
					}
				}
				// -2 re-logs in, 0 counts and resets, 1 means a weight is already saved and asks
				// to overwrite, and any other code clears the barcode field and shows error_info.
				if (code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 105, sendDialog);
				} else if (code == 0) {
					CustomToast.showToast(mContext, "保存成功");
					// Padding both strings with spaces matches whole codes only: with record " A12
					// B34", "B34" is found and not counted again, while "B3" is not found.
					if (!(" " + packagedOrderRecord + " ").contains(" " + tradeno + " ")){
						packageNum ++ ;
						tv_package_num.setText("称重包裹数：" + packageNum);
						packagedOrderRecord += ( " " + tradeno );
					}
					// reset clears mLastBarCode and tradeno, so the next scan plays sound 0 and
					// the weight editor rejects Done until a new order loads.
					reset();
				} else if (code == 1) {
					speak(2);
					String msg = response.optString("error_info");
					showWeightWarnDialog(msg);
				} else {
					clear();
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
				super.onFailure(statusCode, headers, response, e);
				if (!isDestroyed()){
					if (sendDialog != null && sendDialog.isShowing()) {
						sendDialog.cancel();
					}
				}
				clear();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
				super.onFailure(statusCode, headers, e, response);
				if (!isDestroyed()){
					if (sendDialog != null && sendDialog.isShowing()) {
						sendDialog.cancel();
					}
				}
				clear();

			}
		});
	}

	/**
	 * 订单已称重，重新保存重量，对话框
	 *
	 * @param message
	 */
	private void showWeightWarnDialog(String message) {
		// Confirming sends the same weight again with operation type 0; cancelling closes the
		// dialog and keeps the order and weight on screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goodsUpdateWeight(mBarCode, 0);
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 清除输入单号/重新获取焦点
	 */
	private void clear() {
		// Unlike reset, this keeps the loaded order, the typed weight and the postage text.
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	/**
	 * 清空上一次数据/重新获取焦点
	 */
	private void reset() {
		mBarCode = "";
		mLastBarCode = "";
		tradeno = "";
		et_barcode.setText("");
		et_barcode.requestFocus();
		btn_sure.setVisibility(View.GONE);
		edit_packageweight.setText("");
		tv_postprice.setText("");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_sure:
				// Only the weight is checked here; the button is made visible only after an order
				// loads in manual mode and is hidden again by reset.
				if (TextUtils.isEmpty(edit_packageweight.getText().toString())) {
					CustomToast.showToast(mContext, "请先输入重量");
					return;
				}
				if (postPriceStr.equals("忽略")){
					goodsUpdateWeight(mBarCode, 1);
				}else {
					goodsPost_Price_Calculate();
				}
				break;

		}
	}

	private String getCurrentDate() {
		Date date = new Date();
		// Uses the same yyyy-MM-dd pattern as setPackageCount, so the stored date can be parsed
		// back there.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}

	//设置称重包数
	private void setPackageCount() {
		Date date = new Date();
		// A missing stored date defaults to today, so a first launch reads the stored count, which
		// defaults to 0.
		String packageDate = PreferenceUtils.getPrefString(mContext,"packageToWeighDate",getCurrentDate());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Both dates are parsed from day-only strings and compared as times, so any other day
			// resets the count and the record list.
			if (sdf.parse(sdf.format(date)).getTime() != sdf.parse(packageDate).getTime() ){
				packageNum = 0 ;
				packagedOrderRecord = "";
			} else {
				packageNum = PreferenceUtils.getPrefInt(mContext,"packageToWeighNum",0);
				packagedOrderRecord = PreferenceUtils.getPrefString(mContext,"packagedOrderRecord","");
			}
		} catch (ParseException e) {
			e.printStackTrace();
			packageNum = 0 ;
			packagedOrderRecord = "";
		}
		tv_package_num.setText("称重包裹数："+ packageNum);

	}

	private int getWeightType() {
		// Any value other than the two named modes, including the default, selects scale mode 3;
		// the field is also set, not only returned.
		String parcelType = PreferenceUtils.getPrefString(mContext, "PARCELTYPE", "电子秤称重");
		if (parcelType.equals("手工输入")) {
			type = 2;
		} else if (parcelType.equals("引用货重")) {
			type = 4;
		} else {
			type = 3;
		}
		return type;
	}
}

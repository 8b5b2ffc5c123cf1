package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.JitTradeAdapter;
import com.df.cloud.bean.JitGoodsToBox;
import com.df.cloud.bean.JitTradeGoods;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

// JIT销售出库装箱
// 方法名：wdgj.pda.tradelist.getbypacking 获取订单货品、校验装箱单号
// 方法名：wdgj.pda.packinglist.create 装箱
public class JitTradeBoxUpActivity extends BaseActivity implements OnClickListener {
	private TextView tv_list,tv_box_no;
	private ScanEditText et_barcode;
	private ImageView iv_camera;
	private Button btn_pick;
	private XListView lv_instock_order;
	private Context mContext;
	private JitTradeAdapter mInstockOrderAdapter;
	private List<JitTradeGoods> orderGoods;

	/**
	 * Lines of the loaded order still open for packing. getOrderInfo replaces this reference with
	 * a freshly parsed list, and setData then passes the new list to the adapter with setList.
	 */
	private List<JitTradeGoods> mGoodsList = new ArrayList<>();
	/**
	 * Line matched by the latest goods scan; the unit-conversion callback in verify reads this
	 * field when the reply arrives, not when the request is sent.
	 */
	private JitTradeGoods mGoods;
	/**
	 * Last scanned or typed code. It is sent as tradeno by getOrderInfo and as the box ID by
	 * verifyBoxNoExist, and setData compares it with the server's tradeno to label the header.
	 */
	private String mBarCode = "";
	/**
	 * Index into mGoodsList of the tapped row; the list click handler subtracts one from the view
	 * position before storing it.
	 */
	private int mSelectPosition = 0;
	private ProgressDialog mPD_dialog;
	/**
	 * Set in setData: true when the scanned code equals the order number returned by the server,
	 * false for any other accepted code.
	 */
	private boolean isOrderType = true;
	private String mLastBarCode = "";
	/**
	 * Message 100 re-runs getOrderInfo with the current mBarCode, 101 re-runs verifyBoxNoExist and
	 * 102 re-runs GotoBox. getOrderInfo passes 100, verifyBoxNoExist 101 and GotoBox 102 to logout.
	 * verify and getGoodspic pass 200, which has no case here.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 100:
					getOrderInfo();
					break;
				case 101:
					verifyBoxNoExist();
					break;
				case 102:
					GotoBox();
					break;
			}
		}
	};
	private TextView tv_right;
	private PopupWindow mPopupWindow;
	private View popView;
	private TextView tv_car;

	/**
	 * Moves from 0 to 2 (auto box numbers) or 0 to 1 in getOrderInfo, from 1 to 2 in
	 * verifyBoxNoExist, back to 1 after a successful GotoBox in manual box mode, and to 0 in
	 * reset.
	 */
	private int scanType = 0; // 扫描类型0：订单号，1：箱号，2：商品编码
	/**
	 * Lines fully packed by the latest successful GotoBox; rebuilt on each success.
	 */
	private List<JitTradeGoods> delGoodsList = new ArrayList<>();
	private String tradeno;
	/**
	 * Order ID from the getbypacking reply, sent as the packing request's trade ID.
	 */
	private String tradeID;
	/**
	 * Lines that need no more scans: zero-quantity lines at load plus lines fully packed in
	 * earlier boxes. verify searches it so that such a scan reports "already packed" instead of
	 * "no match"; setData clears it for each new order.
	 */
	private List<JitTradeGoods> allDelGoodsList = new ArrayList<>();
	/**
	 * Box number mode; the value "自动生成" skips the box-number scan, any other value requires one
	 * before goods are scanned.
	 */
	private String boxCreatType;
	private String boxPrintOpportunity;
	private String boxPrintType;
	/**
	 * Box number accepted by verifyBoxNoExist and sent as billno; stays empty in auto mode.
	 */
	private String boxNo;
	private String picurl;
	private String goods_name;
	private String picname;
	/**
	 * Stepper value of the quantity dialog, kept as an int, so a scanned count of 2.5 starts the
	 * stepper at 2.
	 */
	private int count;
	private int sound_type;
	/**
	 * When true, the quantity added per goods scan is the server's converted figure; otherwise
	 * each scan adds 1.
	 */
	private boolean usefzBarcodeUnit;
	/**
	 * Quantity text from the last conversion reply, or "1" when unit conversion is off; parsed as
	 * a double in verify.
	 */
	private String convertCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picking);

		mContext = this;

		initView();
		initTitle();
		dialogFlag = true;
		Util.setModuleUseNum("扫描装箱");
		CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));
		// Defaults apply when the preferences were never set: no aux-barcode units, auto box
		// numbers, no printing, and packing-list-only print type.
		usefzBarcodeUnit = PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false);
		boxCreatType = PreferenceUtils.getPrefString(mContext, "box_creat_type", "自动生成");
		boxPrintOpportunity = PreferenceUtils.getPrefString(mContext, "box_print_opportunity", "不打印");
		boxPrintType = PreferenceUtils.getPrefString(mContext, "box_print_type", "仅打印装箱单");
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		tv_list = (TextView) findViewById(R.id.tv_list);
		tv_box_no = (TextView) findViewById(R.id.tv_box_no);
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		et_barcode.setHint("订单/物流单/唯品会拣货单号");
		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		btn_pick = (Button) findViewById(R.id.btn_confirm);
		lv_instock_order = (XListView) findViewById(R.id.lv_order);
		// Pull-to-refresh and load-more are switched off because the list only ever shows the
		// order loaded by a scan.
		lv_instock_order.setPullLoadEnable(false);
		lv_instock_order.setPullRefreshEnable(false);
		mInstockOrderAdapter = new JitTradeAdapter(mContext, mGoodsList);
		lv_instock_order.setAdapter(mInstockOrderAdapter);
		btn_pick.setText("装箱");

		iv_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty field returns before the sound bookkeeping, so mLastBarCode is left as
				// it was.
				if (et_barcode.getText().toString().equals(""))
					return;
				// This path sends the raw text on, while the scan listener below first passes it
				// through Util.getFiltrationBarcode.
				mBarCode = et_barcode.getText().toString();
				// mLastBarCode holds the previous code scanned on this screen.
				// sound_type is 0 for that code and 1 for any other, and is later passed to speak
				// on success. speak(2) is used for every error.
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {
					sound_type = 0;
				} else {
					sound_type = 1;
					mLastBarCode = mBarCode;
				}
				if (TextUtils.isEmpty(mBarCode)) return;
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
				// Route by stage: 0 loads an order, 1 checks a box number, and any other value
				// treats the code as a goods barcode.
				if (scanType == 0) {
					getOrderInfo();
				} else if (scanType == 1) {
					verifyBoxNoExist();
				} else {
					verify();
				}

			}
		});
		// 游标回车事件
		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			public boolean onScan() {
				mBarCode = et_barcode.getText().toString();
				// Same sound bookkeeping as the camera button. It runs before filtering, so the
				// repeat check compares raw text.
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {
					sound_type = 0;
				} else {
					sound_type = 1;
					mLastBarCode = mBarCode;
				}
				if (TextUtils.isEmpty(mBarCode))
					return false;
				// Filtering happens after the sound comparison and before any request, so requests
				// use the filtered code.
				mBarCode = Util.getFiltrationBarcode(mBarCode);
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);

				if (scanType == 0) {
					getOrderInfo();
				} else if (scanType == 1) {
					verifyBoxNoExist();
				} else {
					verify();
				}
				return false;
			}
		});
		lv_instock_order.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 第n条商品
				if (position > 0) {
					mSelectPosition = position - 1;
					JitTradeGoods goods = mGoodsList.get(mSelectPosition);
					showEdtDialog(goods);
				}
			}

		});

		mInstockOrderAdapter.setOnItemPicClick(new JitTradeAdapter.ItemPicClick() {
			@Override
			public void setOnItemPicClick(int position) {
				// The adapter reports its own item index here, so no header offset is subtracted.
				picname = mGoodsList.get(position).getPicname();
				goods_name = mGoodsList.get(position).getGoodsname();
				picurl = mGoodsList.get(position).getPicurl();
				getGoodspic();
			}
		});

		btn_pick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// In stage 1 a box number must be accepted before anything can be packed.
				if (scanType == 1) {
					CustomToast.showToast(mContext, "请先扫描录入箱号！");
					speak(2);
				} else {
					// Packing starts as soon as any line has a positive scanned count; lines at
					// zero are left out of the request by GotoBox.
					for (JitTradeGoods goods : mGoodsList) {
						if (goods.getGoods_downcount() > 0) {
							GotoBox();
							return;
						}
					}
					CustomToast.showToast(mContext, "请先扫描货品！");
					speak(2);
				}
			}
		});
	}

	/**
	 * Example with goodscount "10" and 7 already scanned: a converted quantity of 3 gives 0 left,
	 * so the count is set to 10; 4 gives −1 and the scan is rejected; 2 gives 1 left, so the count
	 * becomes 9.
	 */
	private void verify() {
		Util.hideInput(mContext,et_barcode);
		// The input is cleared before matching; the code being checked is already held in
		// mBarCode.
		clear();
		for (JitTradeGoods goods : mGoodsList) {
			// A null aux-barcode field becomes "" so that the split below works; splitting ""
			// yields a single empty entry, which never matches a non-empty scan.
			if (goods.getFzbarcode() == null) {
				goods.setFzbarcode("");
			}

			// Aux barcodes are a comma-separated list, upper-cased so that the comparison ignores
			// case, as the main barcode comparison does.
			List fzBarcodes = Arrays.asList(goods.getFzbarcode().toUpperCase().split(","));

			if (mBarCode.equalsIgnoreCase(goods.getBarcode()) || fzBarcodes.contains(mBarCode.toUpperCase())) {
				mGoods = goods;
				// A line whose scanned count already equals its ordered quantity is rejected
				// before any request is sent.
				if (mGoods.getGoods_downcount() == Double.parseDouble(mGoods.getGoodscount())) {
					CustomToast.showToast(mContext, "当前货品已全部扫描，请确认是否多拣！");
					speak(2);
					return;
				}
				// 单位换算
				final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "单位换算中...", true);
				HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
				map.put("method", "wdgj.com.quantity.conversion");
				map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
				map.put("barcode", mBarCode);
				RequestParams params = HttpUtil.getMapToRequestParams(map);
				RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());
						Util.hideInput(mContext,et_barcode);
						int error_code = response.optInt("error_code");
						if (error_code == -2) {
							LoginOutUtil.logout(mContext, mHandler, 200, dialog);
						} else if (error_code == 0) {        // 成功
							if (dialog != null && dialog.isShowing())
								dialog.cancel();
							if (usefzBarcodeUnit) {
								convertCode = response.optString("error_info");
							} else {
								convertCode = "1";
							}

							// A reply whose error_info is not numeric makes parseDouble throw
							// inside the callback.
							double packageCount = Double.parseDouble(convertCode);
							// This local count shadows the field used by the quantity dialog.
							double count = Double.parseDouble(mGoods.getGoodscount()) - mGoods.getGoods_downcount() - packageCount;
							if (count == 0) {
								speak(sound_type);
								mGoods.setGoods_downcount(Double.parseDouble(mGoods.getGoodscount()));
							} else if (count < 0) {
								speak(2);
								CustomToast.showToast(mContext, "效验数量大于货品数量");
								return;
							} else {
								speak(sound_type);
								double goods_downcount = mGoods.getGoods_downcount();
								goods_downcount += packageCount;
								mGoods.setGoods_downcount(goods_downcount);
							}

							mInstockOrderAdapter.notifyDataSetChanged();
						}else {
							speak(2);
							if (dialog != null && dialog.isShowing())
								dialog.cancel();
							String error_info = response.optString("error_info");
							CustomToast.showToast(mContext, error_info);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
						super.onFailure(statusCode, headers, res, t);
						if (dialog != null && dialog.isShowing())
							dialog.cancel();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject res) {
						super.onFailure(statusCode, headers, e, res);
						if (dialog != null && dialog.isShowing())
							dialog.cancel();
					}

				});
				// Only the first matching open line is handled, even if several lines share the
				// barcode.
				return;
			}
		}

		// No open line matched, so the packed lines are checked to tell an over-pick apart from an
		// unknown code.
		if (allDelGoodsList.size() > 0) {
			for (JitTradeGoods goods : allDelGoodsList) {
				if (goods.getFzbarcode() == null) {
					goods.setFzbarcode("");
				}

				List fzBarcodes = Arrays.asList(goods.getFzbarcode().toUpperCase().split(","));

				if (mBarCode.equalsIgnoreCase(goods.getBarcode()) || fzBarcodes.contains(mBarCode.toUpperCase())) {
					CustomToast.showToast(mContext, "该货品已装箱完成，请确认是否多拣！");
					speak(2);
					return;
				}
			}
		}

		speak(2);
		CustomToast.showToast(mContext, R.string.no_match);
	}

	/**
	 * Lets the user overwrite a line's scanned count by hand. OK accepts any numeric value up to
	 * the ordered quantity and replaces the scan total rather than adding to it.
	 */
	private void showEdtDialog(final JitTradeGoods goods) {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_count);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's EditText bring up the soft keyboard.
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
		TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
		final EditText et_count = (EditText) window.findViewById(R.id.et_count);
		et_count.setText(Util.removeZero(goods.getGoods_downcount() + ""));
		String trim = et_count.getText().toString().trim();
		// An empty or "0" count starts the stepper at 0; any other value is truncated to an int.
		if(!TextUtils.isEmpty(trim)  && !"0".equals(trim)){
			count = (int)Double.parseDouble(trim);
		}else {
			count = 0;
		}

		et_count.setSelection(et_count.length());

		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed text is re-read on each tap so that manual edits are the base for +1.
				// Non-numeric text leaves the last stepper value in use.
				String typed = et_count.getText().toString().trim();
				if (Util.isNumeric(typed)) {
					count = (int) Double.parseDouble(typed);
				}
				count++;
				et_count.setText(Util.removeZero(count+""));
				et_count.setSelection(et_count.length());
			}
		});

		tv_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typed = et_count.getText().toString().trim();
				if (Util.isNumeric(typed)) {
					count = (int) Double.parseDouble(typed);
				}
				// The minus button stops at 1, but typing 0 and pressing OK still sets a count of
				// 0.
				if (count <=1){
					return;
				}
				count--;
				et_count.setText(Util.removeZero(count + ""));
				et_count.setSelection(et_count.length());
			}
		});

		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				String newCount = et_count.getText().toString().trim();
				if (TextUtils.isEmpty(newCount) || !Util.isNumeric(newCount)) {
					CustomToast.showToast(mContext, "请输入数量");
					return;
				}
				double editCount = Double.parseDouble(newCount);
				// Example: with goodscount "5", typing 6 is refused, while 5 is accepted and marks
				// the line as fully scanned.
				if (editCount > Double.parseDouble(goods.getGoodscount())) {
					CustomToast.showToast(mContext, "输入数量不能大于货品数量！");
					return;
				}
				goods.setGoods_downcount(editCount);
				mInstockOrderAdapter.notifyDataSetChanged();
				Util.hideInput(mContext, et_count);
				dlg.cancel();
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Util.hideInput(mContext, et_count);
				dlg.cancel();
			}
		});
	}

	// 货品照片
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic() {
		// A URL already held for the line is shown at once; otherwise the picture is requested by
		// picname.
		if (!TextUtils.isEmpty(picurl)){
			showPicDialog(picurl,goods_name, 2);
		}else {
			final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
			HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
			map.put("method", "wdgj.pda.picture.query");
			map.put("picname", picname);
			String companyName = PreferenceUtils.getPrefString(mContext, "name", "");
			// The picture flag sent depends on the stored account name.
			if(companyName.equals("demo0001")){
				map.put("picflag", "2");
			}else {
				map.put("picflag", "1");
			}

			RequestParams params = HttpUtil.getMapToRequestParams(map);
			RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// isDestroyed needs API 17, which is why the method carries the TargetApi
					// annotation; it keeps the dialog from being cancelled after the screen is
					// gone.
					if (!isDestroyed()) {
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
					}
					int error_code = response.optInt("error_code");
					if (error_code == -2) {
						LoginOutUtil.logout(mContext, mHandler, 200, dialog);
					} else if (error_code == 0) {        // 成功
						// This local variable shadows the picurl field, so a fetched URL is not
						// kept for the next tap.
						String picurl = null;
						try {
							picurl = response.optString("error_info");
						} catch (Exception e) {
							CustomToast.showToast(mContext, "图片过大，无法显示！");
							speak(2);
						}
						if (!TextUtils.isEmpty(picurl)) {
							speak(0);
							showPicDialog(picurl,goods_name, 1);
						}
					}else {
						speak(2);
						String error_info = response.optString("error_info");
						CustomToast.showToast(mContext, error_info);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
					super.onFailure(statusCode, headers, res, t);
					if (!isDestroyed()) {
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
					}
					speak(2);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject res) {
					super.onFailure(statusCode, headers, e, res);
					if (!isDestroyed()) {
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
					}
					speak(2);
				}

			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 99 is the settings screen opened from the overflow menu; the box settings
		// are re-read only when it returns RESULT_OK.
		if(resultCode == RESULT_OK && requestCode == 99){
			boxCreatType = PreferenceUtils.getPrefString(mContext, "box_creat_type", "自动生成");
			boxPrintOpportunity = PreferenceUtils.getPrefString(mContext, "box_print_opportunity", "不打印");
			boxPrintType = PreferenceUtils.getPrefString(mContext, "box_print_type", "仅打印装箱单");
		}
	}

	private void initTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		tv_right = (TextView) findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		tv_right.setText("• • •");
		tv_right.setVisibility(View.VISIBLE);
		top_title.setText("扫描装箱");
		top_btn_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title back arrow sends a synthetic back key so that it gets the same exit
				// confirmation as the hardware key.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
		tv_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//显示弹出menu
				popUpMyOverflow();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Auto-repeat events are ignored, so holding back does not open several dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Exit asks for confirmation only while order lines are loaded.
			if (mGoodsList != null && mGoodsList.size() > 0){
				showExitDialog();
			}else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showExitDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("订单货品未装箱，请确认退出？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}
	private void clear() {
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	// 获得商品信息
	private void getOrderInfo() {
		// The field is cleared at once, but mBarCode keeps the code for the request, for setData's
		// header and for the retry message 100.
		et_barcode.setText("");
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.tradelist.getbypacking");
		map.put("tradeno", mBarCode);
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Util.hideInput(mContext,et_barcode);
				Logger.json(response.toString());
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
				} else if (error_code == 0) {        // 成功
					if (mPD_dialog != null && mPD_dialog.isShowing())
						mPD_dialog.cancel();
					clear();
					String goodslist = response.optString("goodslist");
					String bstockout = response.optString("bstockout");
					// An order already shipped ("1") stops here before the list is replaced, so
					// the previous screen state is kept.
					if (!TextUtils.isEmpty(bstockout) && bstockout.equals("1")){
						speak(2);
						CustomToast.showToast(mContext, "订单已出库");
						return;
					}
					speak(sound_type);
					mGoodsList = JSONArray.parseArray(goodslist, JitTradeGoods.class);
					// A missing goodslist parses to null; an empty list keeps later size checks
					// and clears from failing.
					if (mGoodsList == null) mGoodsList = new ArrayList<>();
					tradeno = response.optString("tradeno");
					tradeID = response.optString("tradeid");

					// With no lines, scanType stays 0, so the next scan is treated as an order
					// code again.
					if (mGoodsList != null && mGoodsList.size() > 0){  // 有货品继续操作
						// Auto mode goes straight to goods scanning; manual mode first needs a box
						// number and shows the empty box label.
						if(boxCreatType.equals("自动生成")){
							scanType = 2;
							et_barcode.setHint("请扫描货品条码");
						}else {
							scanType = 1;
							et_barcode.setHint("请扫描装箱单号");
							tv_box_no.setVisibility(View.VISIBLE);
							tv_box_no.setText("装箱单号：");
						}
						setData();
					}else {
						btn_pick.setVisibility(View.GONE);
					}
				}else {
					if (mPD_dialog != null && mPD_dialog.isShowing())
						mPD_dialog.cancel();
					speak(2);
					btn_pick.setVisibility(View.GONE);
					clear();
					if (mInstockOrderAdapter != null) {
						mGoodsList.clear();
						mInstockOrderAdapter.notifyDataSetChanged();
					}
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
				super.onFailure(statusCode, headers, res, t);
				if (mPD_dialog != null)
					mPD_dialog.cancel();
				speak(2);
				btn_pick.setVisibility(View.GONE);
				et_barcode.setText("");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject res) {
				super.onFailure(statusCode, headers, e, res);
				if (mPD_dialog != null)
					mPD_dialog.cancel();
				speak(2);
				btn_pick.setVisibility(View.GONE);
				et_barcode.setText("");
			}

		});

	}

	/**
	 * Calls the same server method as getOrderInfo, but with the loaded tradeno and the scanned
	 * code as ID; a success reply means the box number is accepted for that order.
	 */
	private void verifyBoxNoExist() {
		et_barcode.setText("");
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.tradelist.getbypacking");
		map.put("tradeno", tradeno);
		map.put("ID", mBarCode);
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Util.hideInput(mContext,et_barcode);
				clear();
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
				} else if (error_code == 0) {        // 成功
					if (mPD_dialog != null && mPD_dialog.isShowing())
						mPD_dialog.cancel();
					scanType = 2;
					// boxNo changes only on success; after an error scanType stays 1, so the next
					// scan is tried as a box number again.
					boxNo = mBarCode;
					et_barcode.setHint("请扫描货品条码");
					tv_box_no.setText("装箱单号：" + boxNo);


				}else {
					if (mPD_dialog != null && mPD_dialog.isShowing())
						mPD_dialog.cancel();
					speak(2);
					btn_pick.setVisibility(View.GONE);
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
				super.onFailure(statusCode, headers, res, t);
				if (mPD_dialog != null)
					mPD_dialog.cancel();
				speak(2);
				btn_pick.setVisibility(View.GONE);
				et_barcode.setText("");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject res) {
				super.onFailure(statusCode, headers, e, res);
				if (mPD_dialog != null)
					mPD_dialog.cancel();
				speak(2);
				btn_pick.setVisibility(View.GONE);
				et_barcode.setText("");
			}

		});

	}

	/**
	 * Prepares a newly loaded order. It resets the packed list, shows the header and pack button,
	 * and moves zero-quantity lines out of mGoodsList.
	 */
	private void setData() {
		allDelGoodsList.clear();
		btn_pick.setVisibility(View.VISIBLE);
		tv_list.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.VISIBLE);
		// If the server's order number equals the scanned code, the header shows an order number;
		// otherwise the scan was another kind of code that led to the order.
		if (!TextUtils.isEmpty(tradeno) && tradeno.equals(mBarCode)) {
			tv_list.setText("订单号：" + mBarCode);
			isOrderType = true;
		}else {
			tv_list.setText("物流单号：" + mBarCode);
			isOrderType = false;
		}

		for (JitTradeGoods goods : mGoodsList) {
			// Lines with an ordered quantity of 0 go to allDelGoodsList, so scanning them reports
			// "already packed".
			if (Double.parseDouble(goods.getGoodscount()) == 0){
				allDelGoodsList.add(goods);
			}
		}

		if (allDelGoodsList.size() > 0) {
			mGoodsList.removeAll(allDelGoodsList);
		}
		// The adapter must be given the new list object, because getOrderInfo replaced the
		// reference.
		mInstockOrderAdapter.setList(mGoodsList);
	}

	private void popUpMyOverflow() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); // 状态栏高度
		int statusBarHeight = frame.top;
		// Status bar height plus the title button height, passed as the popup's vertical offset
		// from the top edge.
		int xoff = statusBarHeight + tv_right.getHeight();
		// The popup is built once and reused; only the visibility of its items and the
		// reset/config label change on each opening.
		if (mPopupWindow == null) {
			popView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
			mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mPopupWindow.setBackgroundDrawable(new ColorDrawable());
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			popView.findViewById(R.id.ll_sort).setOnClickListener(this);
			popView.findViewById(R.id.ll_picking_car).setOnClickListener(this);
			tv_car = (TextView) popView.findViewById(R.id.tv_car);
		}
		// With lines loaded, the second item resets the order and sorting is offered; with none,
		// it opens the settings screen.
		if (mGoodsList.size() > 0) {
			popView.findViewById(R.id.ll_sort).setVisibility(View.VISIBLE);
			popView.findViewById(R.id.iv_car).setVisibility(View.VISIBLE);
			tv_car.setText("重置");
		}else {
			popView.findViewById(R.id.ll_sort).setVisibility(View.GONE);
			popView.findViewById(R.id.iv_car).setVisibility(View.GONE);
			tv_car.setText("配置");
		}

		mPopupWindow.showAtLocation(tv_right, Gravity.TOP | Gravity.RIGHT, 0, xoff);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.ll_picking_car:
				// Local TradeGoods rows whose trade_no equals the last scanned code are deleted
				// through LitePal before the screen is reset.
				if (mGoodsList.size() > 0){
					if(!TextUtils.isEmpty(mBarCode)){
						DataSupport.deleteAll(TradeGoods.class, "trade_no = ? ", mBarCode);
					}
					reset();
				}else {
					startActivityForResult(new Intent(mContext,JitTradeBoxUpSettingActivity.class), 99);
				}

				mPopupWindow.dismiss();
				break;

			case R.id.ll_sort:
				if (tv_right.getText().equals("排序")) {
					tv_right.setText("排序↑");
				} else if (tv_right.getText().equals("排序↓")) {
					tv_right.setText("排序↑");
				} else if (tv_right.getText().equals("排序↑")) {
					tv_right.setText("排序↓");
				}

				// Sorting reverses the current order of mGoodsList in place, whatever the label
				// shows.
				if (mGoodsList.size() > 0) {
					Collections.reverse(mGoodsList);
					mInstockOrderAdapter.notifyDataSetChanged();
				}
				mPopupWindow.dismiss();
				break;
		}

	}

	/**
	 * Returns the screen to the order-scan stage. allDelGoodsList is left as it is until setData
	 * clears it on the next load.
	 */
	private void reset() {
		mGoodsList.clear();
		mInstockOrderAdapter.notifyDataSetChanged();
		tv_list.setVisibility(View.GONE);
		tv_list.setText("");
		et_barcode.setText("");
		mBarCode = "";
		btn_pick.setVisibility(View.GONE);
		scanType = 0;
		et_barcode.setHint("订单/物流单/唯品会拣货单号");
		tradeno = "";
		boxNo = "";
		tv_box_no.setVisibility(View.GONE);
	}

	// 装箱
	private void GotoBox() {
		final ProgressDialog Load_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.packinglist.create");
		List<JitGoodsToBox.Goods> list = new ArrayList<>();
		for (int i = 0;i < mGoodsList.size(); i++){
			if (mGoodsList.get(i).getGoods_downcount() > 0){
				JitGoodsToBox.Goods goods = new JitGoodsToBox.Goods();
				goods.setGoodsid(mGoodsList.get(i).getGoodsid());
				goods.setSpecid(mGoodsList.get(i).getSpecid());
				goods.setGoodsno(mGoodsList.get(i).getGoodsno());
				goods.setGoodscount(String.valueOf(mGoodsList.get(i).getGoods_downcount()));
				goods.setUnit(mGoodsList.get(i).getUnit());
				// Only the exact text "False" maps to "0"; every other value maps to "1".
				goods.setBfit(mGoodsList.get(i).getBfit().equals("False") ? "0" : "1");
				list.add(goods);
			}
		}
		String name = PreferenceUtils.getPrefString(mContext, "loginname", "");
		JitGoodsToBox goodsToOut = new JitGoodsToBox();
		goodsToOut.setTradeid(tradeID);
		goodsToOut.setBillno(boxNo);
		goodsToOut.setOperater(name);
		goodsToOut.setGoodslist(list);
		// The content parameter holds the whole box as one JSON object: trade ID, box number
		// (empty in auto mode), operator and goods list.
		map.put("content", JSONArray.toJSONString(goodsToOut));
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Util.hideInput(mContext,et_barcode);
				Logger.json(response.toString());
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 102, Load_dialog);
				} else if (error_code == 0) {        // 成功
					if (Load_dialog != null && Load_dialog.isShowing())
						Load_dialog.cancel();
					speak(sound_type);
					String billId = response.optString("billid");
					Util.hideInput(mContext,et_barcode);
					CustomToast.showToast(mContext, "装箱成功");

					// Print type mapping: packing list only gives 4, box mark only gives 5, and
					// any other setting gives 6. The bill ID comes from the reply.
					if(!boxPrintOpportunity.equals("不打印")){
						int type;
						if(boxPrintType.equals("仅打印装箱单")){
							type = 4;
						}else if(boxPrintType.equals("仅打印箱唛")){
							type = 5;
						}else {
							type = 6;
						}
						Util.getInstance().print(billId, 5, type);
					}

					delGoodsList.clear();
					// A fully scanned line is queued for removal; a partial line's ordered
					// quantity is cut by the packed amount, so 10 ordered and 4 packed leaves 6.
					// Both have their scanned count reset to 0.
					for (JitTradeGoods goods :mGoodsList) {
						if (goods.getGoods_downcount() > 0){
							if (goods.getGoods_downcount() == Double.parseDouble(goods.getGoodscount())){
								delGoodsList.add(goods);
							}else {
								goods.setGoodscount(Util.sub(Double.parseDouble(goods.getGoodscount()),goods.getGoods_downcount()) +"");
							}
							goods.setGoods_downcount(0.0);
						}
					}

					// When every remaining line was fully packed, the order is done and the screen
					// goes back to the order-scan stage.
					if (delGoodsList.size() == mGoodsList.size()){
						reset();
					}else {
						if (delGoodsList.size() > 0) {
							allDelGoodsList.addAll(delGoodsList);
							mGoodsList.removeAll(delGoodsList);
							mInstockOrderAdapter.notifyDataSetChanged();
							// In manual box mode, any further goods scan needs a new box number
							// first, whether or not lines were removed.
							if(!boxCreatType.equals("自动生成")){
								scanType = 1;
								et_barcode.setHint("请扫描装箱单号");
								tv_box_no.setText("装箱单号：");
								boxNo = "";
							}
						}else {
							if(!boxCreatType.equals("自动生成")){
								scanType = 1;
								et_barcode.setHint("请扫描装箱单号");
								tv_box_no.setText("装箱单号：");
								boxNo = "";
							}
							mInstockOrderAdapter.notifyDataSetChanged();
						}
					}
					// The box number is always cleared after a successful pack, so the next
					// request cannot reuse it.
					boxNo = "";
				}else {
					if (Load_dialog != null && Load_dialog.isShowing())
						Load_dialog.cancel();
					speak(2);
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
				super.onFailure(statusCode, headers, res, t);
				if (Load_dialog != null)
					Load_dialog.cancel();
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject res) {
				super.onFailure(statusCode, headers, e, res);
				if (Load_dialog != null)
					Load_dialog.cancel();
				speak(2);
			}
		});
	}
}

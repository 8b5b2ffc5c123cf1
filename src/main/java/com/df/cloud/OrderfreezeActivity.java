/*
 * Lets the user freeze or mark an order by scanning its number. A scan first looks up the order id
 * on the server, and a successful lookup at once submits the chosen operation and reason, so one
 * scan does both steps. The operation (type 1 freeze, 2 mark) and the picked reason are saved in
 * preferences under "freezed", "freezed_reason" and "freezed_reason_id", and initView reads them
 * back on start. Reason lists are fetched once per type and cached in freezeList or signList. All
 * three requests post to the URL saved under the preference "address".
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.FreezedReasonAdapter;
import com.df.cloud.bean.RecordFlagInfos;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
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
 * Acts as the click listener for the page rows, the submit button and both rows of the operation
 * dialog, and as the item listener for the reason list.
 */
public class OrderfreezeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private TextView          tv_operation_type;
	private TextView          tv_freezed_reason;
	private ScanEditText      edt_goods_code;
	private TextView          tv_freeze;
	private Button            btn_freeze;
	private ListView          lv_pick;
	private ImageView         iv_order_freeze;
	private ImageView         iv_order_sign;
	private Context       mContext;
	/**
	 * Replaced as a whole by the parsed server list in getFreezingReason; while it is empty,
	 * tapping the reason row fetches again instead of opening the dialog.
	 */
	private List<RecordFlagInfos> freezeList       = new ArrayList<>();// 订单冻结原因
	private List<RecordFlagInfos> signList         = new ArrayList<>();// 订单标记原因
	/**
	 * Reason last picked in the list dialog; its name and id are also written to preferences so
	 * they survive a restart.
	 */
	private RecordFlagInfos       mInfo;
	private FreezedReasonAdapter  adapter;
	/**
	 * 1 means freeze and 2 means mark; it is sent as OperationType and decides which cached list
	 * and which Content value are used.
	 */
	private int                   type;
	/**
	 * Text of the latest scan; the submit button refuses to run while it is empty, and clear()
	 * resets it.
	 */
	private String                mBarCode;
	/**
	 * Order id returned by the lookup; freezingOrder sends it as Trade_ID, so the submit button
	 * reuses the id of the last successful lookup.
	 */
	private String                tradeid;// 订单ID
	private String                mLastBarCode     = "";
	private int                   sound_type;              // 声音类型  0表示成功   1表示滴两声  2表示失败
	/**
	 * Reason picker, built once in showMyDialog and reused afterwards.
	 */
	private Dialog                thisDialog;
	/**
	 * Freeze/mark chooser, built once in showOperationDialog and reused afterwards.
	 */
	private Dialog                dialog;

	/**
	 * Each request passes its own code to LoginOutUtil.logout: 100 for the order lookup, 101 for
	 * the reason fetch and 102 for the submit. When a code arrives here, that request is repeated.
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
					getFreezingReason();
					break;
				case 102:
					freezingOrder();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_freezing);
		mContext = OrderfreezeActivity.this;
		initView();
		initTitle();
		Util.setModuleUseNum("标记/冻结");
	}

	/**
	 * 控件初始化
	 */
	private void initView() {
		// Freeze is the default; it switches to mark below only when the saved operation text is
		// exactly "标记".
		type = 1;
		tv_operation_type = (TextView) findViewById(R.id.tv_operation_type);
		tv_freezed_reason = (TextView) findViewById(R.id.tv_freezed_reason);
		tv_freeze = (TextView) findViewById(R.id.tv_freeze);
		btn_freeze = (Button) findViewById(R.id.btn_freeze);
		edt_goods_code = (ScanEditText) findViewById(R.id.edt_goods_code);
		findViewById(R.id.ll_operation_type).setOnClickListener(this);
		findViewById(R.id.ll_freezed_reason).setOnClickListener(this);
		btn_freeze.setOnClickListener(this);
		adapter = new FreezedReasonAdapter(this, freezeList);

		// The operation label falls back to "冻结" when nothing was saved; the saved reason is
		// restored as it is, so an empty saved reason blocks scans until one is picked.
		String freezed = PreferenceUtils.getPrefString(mContext, "freezed", "冻结");
		tv_operation_type.setText(freezed);
		tv_freezed_reason.setText(PreferenceUtils.getPrefString(mContext, "freezed_reason", ""));
		if (tv_operation_type.getText().toString().equals("标记")) {
			type = 2;
		}

		//注册监听
		edt_goods_code.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				//获取扫描的条码
				mBarCode = edt_goods_code.getText().toString();
				/** 刚开始不做处理，区分两次都扫描相同的条形码*/
				if (TextUtils.isEmpty(mLastBarCode)) {
					// mLastBarCode holds the previous scan, and every scan is compared with it.
					// A different code gives sound_type 1 and a matching code gives 0.
					mLastBarCode = mBarCode;
					// The first scan has nothing to compare with, so it is treated like a repeat
					// of itself.
					sound_type = 0;
				} else {
					//上次扫描的相同
					if (mLastBarCode.equals(mBarCode)) {
						sound_type = 0;
					} else {
						sound_type = 1;
						mLastBarCode = mBarCode;
					}
				}

				//判断 原因是否为空
				if (TextUtils.isEmpty(tv_freezed_reason.getText().toString())) {
					CustomToast.showToast(mContext, "标记或者冻结原因不能为空");
					speak(2);
					clear();
					return false;
				}

				//条码值是否为空，不为空则：查询、提交
				if (!TextUtils.isEmpty(mBarCode)) {
					//网络请求，查询订单id
					getOrderInfo();
				}
				return false;
			}
		});
	}

	/**
	 * title 初始化
	 */
	private void initTitle() {
		//返回 上页
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		//标题
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("标记/冻结");
		top_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow goes through the same onKeyDown handling as the hardware back
				// key, so both close the page the same way.
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
			}
		});
	}

	/**
	 * view的点击事件
	 * @param v 点击的view
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_operation_type:
				showOperationDialog();
				break;
			// Switching from mark to freeze wipes the shown and saved reason, because a reason
			// belongs to one operation type; choosing the current type again keeps it.
			case R.id.rl_order_freeze:
				if (type != 1) {
					tv_freezed_reason.setText("");
					PreferenceUtils.setPrefString(mContext, "freezed_reason", "");
				}
				type = 1;
				String freeze = "冻结";
				tv_operation_type.setText(freeze);
				tv_freeze.setText(freeze + "原因");
				PreferenceUtils.setPrefString(mContext, "freezed", freeze);
				iv_order_freeze.setVisibility(View.VISIBLE);
				iv_order_sign.setVisibility(View.INVISIBLE);
				dialog.cancel();
				break;

			case R.id.rl_order_sign:
				if (type != 2) {
					tv_freezed_reason.setText("");
					PreferenceUtils.setPrefString(mContext, "freezed_reason", "");
				}
				type = 2;
				String sign = "标记";
				tv_operation_type.setText(sign);
				tv_freeze.setText(sign + "原因");
				PreferenceUtils.setPrefString(mContext, "freezed", sign);
				iv_order_freeze.setVisibility(View.INVISIBLE);
				iv_order_sign.setVisibility(View.VISIBLE);
				dialog.cancel();
				break;

			case R.id.ll_freezed_reason:
				// Each type's list is fetched only while its cache is empty; a cached list reopens
				// without a request, and getFreezingReason opens the dialog itself when its fetch
				// succeeds.
				if (type == 1) {
					if (freezeList.size() < 1) {
						getFreezingReason();
					} else {
						adapter.setList(freezeList);
						showMyDialog();
					}
				} else {
					if (signList.size() < 1) {
						getFreezingReason();
					} else {
						adapter.setList(signList);
						showMyDialog();
					}
				}
				break;

			case R.id.btn_freeze:
				//验证条码值
				if (TextUtils.isEmpty(mBarCode)) {
					CustomToast.showToast(mContext, "请先扫描订单");
					speak(2);
					return;
				}
				//验证原因
				if (TextUtils.isEmpty(tv_freezed_reason.getText().toString())) {
					CustomToast.showToast(mContext, "请选择原因");
					speak(2);
					return;
				}
				//网络操作，保存订单
				freezingOrder();
				break;
		}
	}

	/**
	 * 弹出dialog
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showMyDialog() {
		// The dialog and its list are created once; later calls only reattach the adapter, whose
		// list the caller has already set.
		if (thisDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderfreezeActivity.this);
			View view = getLayoutInflater().inflate(R.layout.dialog_picker, null);
			builder.setView(view);
			ListView pickList = (ListView) view.findViewById(R.id.lv_pick);
			pickList.setOnItemClickListener(this);
			lv_pick = pickList;
			thisDialog = builder.create();
		}
		lv_pick.setAdapter(adapter);
		btn_freeze.setVisibility(View.VISIBLE);
		// isDestroyed needs API 17, which is why this method and the request methods are marked
		// @TargetApi(JELLY_BEAN_MR1).
		if (!isDestroyed() && thisDialog != null) {
			thisDialog.show();    // 显示对话框
		}
	}

	/**
	 * 弹出dialog
	 */
	private void showOperationDialog() {
		if (dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(OrderfreezeActivity.this);
			final View view = getLayoutInflater().inflate(R.layout.item_order_freeze, null);
			builder.setView(view);
			View rl_order_freeze = view.findViewById(R.id.rl_order_freeze);
			rl_order_freeze.setOnClickListener(this);
			View rl_order_sign = view.findViewById(R.id.rl_order_sign);
			rl_order_sign.setOnClickListener(this);
			this.iv_order_freeze = (ImageView) view.findViewById(R.id.iv_order_freeze);
			this.iv_order_sign = (ImageView) view.findViewById(R.id.iv_order_sign);
			dialog = builder.create();

			String freezed = PreferenceUtils.getPrefString(
					mContext,
					"freezed",
					"冻结");
			// Only the icon for the saved operation is shown when the dialog is first built; later
			// switches set both icons in onClick.
			if (freezed.equals("冻结")) {
				this.iv_order_freeze.setVisibility(View.VISIBLE);
			} else {
				this.iv_order_sign.setVisibility(View.VISIBLE);
			}
		}
		dialog.show();
	}

	/**
	 * item的点击事件
	 * @param parent parent
	 * @param view 点击的view
	 * @param position 点击的位置
	 * @param id id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads from the adapter's current list, which is freezeList or signList depending on
		// which was set last, so the position matches the rows the user saw.
		mInfo = adapter.getList().get(position);
		tv_freezed_reason.setText(mInfo.getFlagname());
		PreferenceUtils.setPrefString(mContext, "freezed_reason", mInfo.getFlagname());
		// The id is stored apart from the name because mark submissions send the id while freeze
		// submissions send the name.
		PreferenceUtils.setPrefString(mContext, "freezed_reason_id", mInfo.getFlagid());
		view.findViewById(R.id.iv_choose).setVisibility(View.VISIBLE);
		thisDialog.cancel();
	}

	/**
	 * 网络请求：获取订单id
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderInfo() {
		// The input is emptied at once so the next scan starts clean; mBarCode still holds the
		// number sent below.
		edt_goods_code.setText("");
		// 网络请求,显示dialog
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> mPostParams = HttpUtil.getBasicMap(mContext);
		mPostParams.put("method", "wdgj.pda.trade.get");
		mPostParams.put("TradeNO", mBarCode);
		RequestParams mRequestParams = HttpUtil.getMapToRequestParams(mPostParams);

		RestClient.post(
				PreferenceUtils.getPrefString(mContext, "address", ""),
				mRequestParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.hideInput(mContext, edt_goods_code);
						//打印响应结果
						Logger.json(response.toString());
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						// optInt gives 0 when error_code is absent, so a response without that key
						// is handled as a success.
						int error_code = response.optInt("error_code");
						if (-2 == error_code) {
							LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
						} else if (0 == error_code) {
							tradeid = response.optString("tradeid");
							// A successful lookup chains straight into freezingOrder, so the order
							// is frozen or marked without pressing the button.
							if (!TextUtils.isEmpty(tradeid)) {
								speak(0);
								freezingOrder();
							} else {
								CustomToast.showToast(mContext, "订单ID为空");
								speak(2);
								clear();
							}
						} else {
							speak(2);
							clear();
							String errInfo = response.optString("error_info");
							CustomToast.showToast(mContext, errInfo);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						speak(2);
						clear();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error_response) {
						super.onFailure(statusCode, headers, throwable, error_response);
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						speak(2);
						clear();
					}
				});
	}

	/**
	 * 网络请求：获取冻结/标记原因
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getFreezingReason() {
		// 网络请求,显示dialog
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> mPostParams = HttpUtil.getBasicMap(mContext);
		mPostParams.put("method", "wdgj.com.freeze.list");
		// OperationType follows the label text rather than type; onClick and initView always set
		// the two together.
		if (tv_operation_type.getText().toString().equals("冻结")) {
			mPostParams.put("OperationType", "1");
		} else {
			mPostParams.put("OperationType", "2");
		}
		RequestParams mRequestParams = HttpUtil.getMapToRequestParams(mPostParams);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
				mRequestParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.hideInput(mContext, edt_goods_code);
						//打印响应结果
						Logger.json(response.toString());
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						int error_code = response.optInt("error_code");
						if (-2 == error_code) {
							LoginOutUtil.logout(mContext, mHandler, 101, mPD_dialog);
						} else if (0 == error_code) {
							// recordflaglist arrives as a JSON array string parsed by fastjson; an
							// empty string leaves both cached lists unchanged.
							String flagList = response.optString("recordflaglist");
							if (!TextUtils.isEmpty(flagList)) {
								List<RecordFlagInfos> list = JSON.parseArray(flagList, RecordFlagInfos.class);
								// The parsed list replaces the cache for the current type even
								// when it is empty, so the next tap on the reason row fetches
								// again.
								if (type == 1) {
									freezeList = list;
								} else {
									signList = list;
								}
								if (null != list && list.size() > 0) {
									adapter.setList(list);
									showMyDialog();
								}
							}
							// The success sound plays even when the returned list was empty and no
							// dialog opened.
							speak(0);
							// The button is hidden after a failed reason fetch and shown again
							// by a successful one or when a cached list is reopened.
							btn_freeze.setVisibility(View.VISIBLE);
						} else {
							speak(2);
							btn_freeze.setVisibility(View.GONE);
							clear();
							String errInfo = response.optString("error_info");
							CustomToast.showToast(mContext, errInfo);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						speak(2);
						btn_freeze.setVisibility(View.GONE);
						edt_goods_code.setText("");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error_response) {
						super.onFailure(statusCode, headers, throwable, error_response);
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						speak(2);
						btn_freeze.setVisibility(View.GONE);
						edt_goods_code.setText("");
					}
				});

	}

	/**
	 * 网络请求：冻结订单
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void freezingOrder() {
		// 网络请求,显示dialog
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> mPostParams = HttpUtil.getBasicMap(mContext);
		mPostParams.put("method", "wdgj.com.freeze.order");
		// tradeid comes from the latest successful lookup; the button path relies on one having
		// been made.
		mPostParams.put("Trade_ID", tradeid);
		mPostParams.put("OperationType", type + "");
		//type为1时，是冻结，type为2时，是标记
		if (type == 1) {
			// For freeze the reason name shown on screen is sent; for mark the saved reason id is
			// sent instead.
			mPostParams.put("Content", tv_freezed_reason.getText().toString());
		} else {
			mPostParams.put("Content", PreferenceUtils.getPrefString(mContext, "freezed_reason_id", ""));
		}
		RequestParams mRequestParams = HttpUtil.getMapToRequestParams(mPostParams);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
				mRequestParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.hideInput(mContext, edt_goods_code);
						//打印响应结果
						Logger.json(response.toString());
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						int error_code = response.optInt("error_code");
						if (-2 == error_code) {
							LoginOutUtil.logout(mContext, mHandler, 102, mPD_dialog);
						} else if (0 == error_code) {
							//解析响应数据
							int tradestatus = response.optInt("tradestatus");
							String freezereason = response.optString("freezereason");
							// 清除 视图信息
							clear();
							if (type == 1) {
								CustomToast.showToast(mContext, "订单冻结成功");
							} else {
								CustomToast.showToast(mContext, "订单标记成功");
							}
							speak(0);
						} else {
							speak(2);
							clear();
							String errInfo = response.optString("error_info");
							CustomToast.showToast(mContext, errInfo);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						speak(2);
						edt_goods_code.setText("");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error_response) {
						super.onFailure(statusCode, headers, throwable, error_response);
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						speak(2);
						btn_freeze.setVisibility(View.GONE);
						edt_goods_code.setText("");
					}
				});
	}

	/**
	 * Resets the input and mBarCode and moves focus back to the field so the scanner types into
	 * it; tradeid and the chosen reason are left as they are.
	 */
	private void clear() {
		// 清除 视图信息
		edt_goods_code.setText("");
		edt_goods_code.requestFocus();
		mBarCode = "";
	}


	/**
	 * 监听返回键
	 * @param keyCode keyCode
	 * @param event event
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event closes the page; repeats from a held key go to the default
		// handling.
		if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}

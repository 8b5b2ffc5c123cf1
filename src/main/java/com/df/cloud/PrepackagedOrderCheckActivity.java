/*
 * Runs a two-step check of prepackaged orders. In step 2 (scanType 2) a location code is scanned,
 * and the orders the server returns for it fill the list. In step 1 an order or logistics number
 * is scanned, and the order the server returns must share a prepackaging number with a listed
 * order. Both steps call getOrderInfo, which posts mBarCode and scanType to the same method. Its
 * response handler moves to step 1 after a non-empty location result, and reset() returns to step
 * 2 after a correct match. On an expired session it logs out, and the handler below resends the
 * request.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.PrepackagedAdapter;
import com.df.cloud.bean.PrepackagedOrder;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PrepackagedOrderCheckActivity extends BaseActivity implements View.OnClickListener{
	private Context mContext;
	private XListView lv_instock_order;
	private TextView tv_list, tv_right;
	private ScanEditText et_barcode;
	private ImageView iv_camera;
	private Button btn_pick;
	private PrepackagedAdapter mInstockOrderAdapter;
	private List<PrepackagedOrder> mOrders = new ArrayList<PrepackagedOrder>();
	private String mBarCode = "", mLastBarCode = "";
	private ProgressDialog mPD_dialog;
	private int sound_type;
	/**
	 * Message 100 is the code passed to LoginOutUtil.logout when error_code is -2. Receiving it
	 * resends the request with whatever mBarCode and scanType hold at that moment.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100: //再次登录
				getOrderInfo();
				break;
			}
		};
	};
	/**
	 * Sent to the server as OperationType. The success handler switches it to 1 after a location
	 * returns orders, and only reset() sets it back to 2.
	 */
	private int scanType = 2; //操作类型 2为货位号扫描，1为订单号/物流单号核对
	private String hwValue;//货位号
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picking);
		mContext = this;
		initView();
		initTitle();
		Util.setModuleUseNum("预包核对");
		PreferenceUtils.setPrefString(mContext, "PrepackagedCheckType", "预包装订单核对");
		
	}
	
	private void initView() {
		tv_list = (TextView) findViewById(R.id.tv_list);
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		et_barcode.setHint("扫描货位号");
		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		btn_pick = (Button) findViewById(R.id.btn_confirm);
		lv_instock_order = (XListView) findViewById(R.id.lv_order);
		lv_instock_order.setPullLoadEnable(false);
		lv_instock_order.setPullRefreshEnable(false);
		mInstockOrderAdapter = new PrepackagedAdapter(mContext, mOrders);
		lv_instock_order.setAdapter(mInstockOrderAdapter);

		tv_list.setVisibility(View.GONE);
		iv_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_barcode.getText().toString().equals("")) {
					return;
				}
				// This camera path sends the raw field text; only the scan listener below passes
				// it through Util.getFiltrationBarcode.
				mBarCode = et_barcode.getText().toString();
				// sound_type is 0 on the first scan or when the code equals the last recorded
				// one, and 1 otherwise; it is spoken only after a location lookup returns orders.
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {
					sound_type = 0;
				} else {
					mLastBarCode = mBarCode;
					sound_type = 1;
				}
				if (!TextUtils.isEmpty(mBarCode)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
					getOrderInfo();
				}
			}
		});
		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				// Returning true with an empty field consumes the scan event without sending a
				// request.
				if (et_barcode.getText().toString().equals("")) {
					return true;
				}
				mBarCode = et_barcode.getText().toString();
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {
					sound_type = 0;
				} else {
					mLastBarCode = mBarCode;
					sound_type = 1;
				}
				if (!TextUtils.isEmpty(mBarCode)) {
					mBarCode = Util.getFiltrationBarcode(mBarCode);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
					getOrderInfo();
					return true;
				} else {
					return false;
				}
			}
		});
		btn_pick.setText("核对");
		btn_pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check button resends only in step 1 and uses the unfiltered field text, so a
				// code typed in while still in step 2 is ignored here.
				mBarCode = et_barcode.getText().toString();
				if (scanType == 1 && !TextUtils.isEmpty(mBarCode))
					getOrderInfo();
			}
		});
	}

	private void initTitle() {
		TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
		tv_right = (TextView) findViewById(R.id.top_btn_right);
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_right.setText("切换");
		tv_title.setText("预包核对");
		tv_right.setVisibility(View.VISIBLE);
		tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens PrepackagedHwCheckActivity and closes this screen, so the two check modes
				// do not stack.
				startActivity(new Intent(mContext, PrepackagedHwCheckActivity.class));
				finish();
			}
		});
	}

	private void clear() {
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	/**
	 * 获取预包装订单号信息
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderInfo() {
		// Clearing the field is safe because mBarCode already holds the code; the field is cleared
		// again in every response path.
		et_barcode.setText("");
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		//获取基本的请求参数
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);

		params.put("method", "wdgj.pda.package.check");
		params.put("TradeNO", mBarCode);
		params.put("OperationType", scanType + "");
		params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		RequestParams httpParams = HttpUtil.getMapToRequestParams(params);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), httpParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Util.hideInput(mContext, et_barcode);
				lv_instock_order.stopLoadMore();
				Logger.json(response.toString());
				// isDestroyed() needs API 17, which is why the method carries @TargetApi.
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
					mPD_dialog.cancel();
				clear();
				// optInt returns 0 when error_code is absent, so a response without it is handled
				// as a success.
				int error = response.optInt("error_code");
				if (error == -2) { // 登录失效，退出登录
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);

				} else if (error == 0) {
					String content = response.optString("orders");
					// A null or empty parse result in step 2 only hides the check button; in step
					// 1 it produces no sound, toast or state change.
					List<PrepackagedOrder> orders = JSONArray.parseArray(content, PrepackagedOrder.class);
					if (orders != null && orders.size() > 0) {
						if (scanType == 2) {
							mOrders = orders;
							// Plays sound_type, which is 0 or 1 depending on whether the location
							// code differs from the previous scan.
							speak(sound_type);
							btn_pick.setVisibility(View.VISIBLE);
							// Copies each goods item's goods_code into its barcode field before
							// the list is handed to the adapter.
							for(PrepackagedOrder order : mOrders){
								for(TradeGoods goods : order.getGoods_list()){
									goods.setBarcode(goods.getGoods_code());
								}
							}
							mInstockOrderAdapter.setList(mOrders);
							scanType = 1;
							et_barcode.setHint("扫描订单号/物流单号");	
						} else {
							// Only the first returned order is compared. For example, if the
							// listed orders carry prepackaging numbers A and B, a scan returning A
							// is correct and resets to step 2. A scan returning C plays sound 2,
							// shows an error and stays in step 1 with the list intact, so the user
							// can retry.
							String batchno = orders.get(0).getPrepackagingno();
							boolean isError = true;
						    for(PrepackagedOrder order : mOrders){
						    	if(batchno.equals(order.getPrepackagingno())){
						    		isError = false;
						    		break;
						    	}
						    }
						    if(isError){
						    	speak(2);
								CustomToast.showToast(mContext, "预包核对错误");
						    }else{
						    	speak("预包核对正确");
										reset(); // 复原
								;
						    }
						}
					} else if (scanType == 2) {
						btn_pick.setVisibility(View.GONE);
					}
				} else {
					// Any other error code plays sound 2 and shows error_info. The current step is
					// kept, so a failed order scan can be retried against the same list.
					speak(2);
					if (scanType == 2) {
						btn_pick.setVisibility(View.GONE);
					}
					lv_instock_order.setPullLoadEnable(false);
					String msg = response.optString("error_info");
					CustomToast.showToast(mContext, msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Both failure overloads do the same thing: close the dialog, play sound 2, clear
				// the field, and hide the check button only while in step 2, leaving scanType
				// unchanged.
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
					mPD_dialog.cancel();
				speak(2);
				if (scanType == 2) {
					btn_pick.setVisibility(View.GONE);
				}
				et_barcode.setText("");
				lv_instock_order.setPullLoadEnable(false);
				lv_instock_order.stopLoadMore();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing())
					mPD_dialog.cancel();
				speak(2);
				if (scanType == 2) {
					btn_pick.setVisibility(View.GONE);
				}
				et_barcode.setText("");
				lv_instock_order.setPullLoadEnable(false);
				lv_instock_order.stopLoadMore();
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	/**
	 * 复原
	 */
	private void reset() {
		// After step 2, mOrders is the list returned by the server (assigned in the success
		// handler), so clearing it and passing it back to the adapter empties the shown list.
		mOrders.clear();
		mInstockOrderAdapter.setList(mOrders);
		et_barcode.setText("");
		et_barcode.requestFocus();
		// mBarCode may be null here; every listener reassigns it from the field before any request
		// is sent.
		mBarCode = null;
		hwValue = null;
		btn_pick.setVisibility(View.GONE);
		et_barcode.setHint("扫描货位号");
		scanType = 2; 
	}
	
}

/*
 * Collects serial numbers for one goods item during purchase stock-in. The intent supplies the
 * item (its barcode and comma-joined existing serials), the expected quantity maxCount, and
 * allSerialList, which holds serials already used elsewhere. Each scan goes through verify, which
 * drops local duplicates and the item's own barcode. VerifySerialCorrect then posts the rest to
 * wdgj.pda.sninout.confirm and appends the ids the server accepts to serialList, which the list
 * view shows. The scaning flag allows one request at a time. Saving or going back returns
 * serialList as the comma-joined "serialArray" extra, unless it holds more serials than maxCount.
 */
package com.df.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SerialNumberAdapter;
import com.df.cloud.bean.SerialGoodsBean;
import com.df.cloud.bean.SerialGoodsReponseBean;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.util.CustomToast;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class InstockPurchaseSerialNumberDetailActivity extends BaseActivity implements View.OnClickListener {

	private ScanEditText et_barcode;
	private ImageView iv_camera;
	private Activity mContext;
	private String skuBarcode = "";
	private SerialNumberGoods serialGoods;
	private ListView lv_goods;
	private SerialNumberAdapter mAdapter;
	/**
	 * Serials on this item. initView passes this same list object to the adapter, so later code
	 * only changes it in place and calls notifyDataSetChanged.
	 */
	private List<String> serialList = new ArrayList<>();
	/**
	 * Serials supplied by the caller. They are only used to reject duplicates here and are never
	 * sent or returned.
	 */
	private List<String> allSerialList = new ArrayList<>();
	/**
	 * Ids accepted in a partial (error_code 0) response. The list is cleared at the start of each
	 * request.
	 */
	private List<String> newAddSerialList = new ArrayList<>();
	/**
	 * Codes to send in the current request. verify rebuilds it on each accepted scan.
	 */
	private List<String> qCodeList = new ArrayList<>();
	/**
	 * True from the start of a request until its success or failure callback runs.
	 */
	private boolean scaning;
	private TextView tv_examine_total;
	private String mBarCode;// 条形码
	private int sound_type;// 提示音的声音类型
	private String mLastBarCode = "";
	/**
	 * Kept as text and parsed with Double.parseDouble wherever it is compared with the list size.
	 */
	private String maxCount;//应入数
	private Button btn_save;
	private TextView tv_OrderNO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instock_detail);
		mContext = this;
		serialGoods = getIntent().getParcelableExtra("serialGoods");
		maxCount = getIntent().getStringExtra("maxCount");
		String serialArray = getIntent().getStringExtra("allSerialList");
		// serialGoods is used directly, so this screen needs the "serialGoods" extra.
		skuBarcode = serialGoods.getBarCode();
		String sn = serialGoods.getSerialArray();
		if (!TextUtils.isEmpty(sn)) {
			// Splits "A,B" into [A, B]. The result is copied into an ArrayList because
			// Arrays.asList is fixed-size, and this list later gets adds and removes.
			serialList = new ArrayList<String>(Arrays.asList(sn.split(",")));			
		}
		if (!TextUtils.isEmpty(serialArray)) {
			allSerialList = new ArrayList<String>(Arrays.asList(serialArray.split(",")));
		}
		initView();
		initTitle();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void VerifySerialCorrect() {
		if (scaning) {
			return;
		}
		// Set before the request goes out, so scans that arrive while it is pending are turned
		// away in verify.
		scaning = true;
		newAddSerialList.clear();
		HashMap<String, String> paramsMap = HttpUtil.getBasicMap(mContext);
		paramsMap.put("method",
				"wdgj.pda.sninout.confirm");
		paramsMap.put("SearchType","0");// 序列号类型
		paramsMap.put("OrderType", "1");// 出入库类型，1：入库
		paramsMap
				.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)+"");// 仓库ID
		List<SerialGoodsBean> sgGoodsList = new ArrayList<SerialGoodsBean>();
		// Each code gets one bean carrying the item's goods and spec ids. The list is wrapped as
		// {"goodlist":[...]} in the content field.
		for (String serial : qCodeList) {
			SerialGoodsBean sgb = new SerialGoodsBean(serial,
					serialGoods.getGoodsID(), serialGoods.getSpecID());
			sgGoodsList.add(sgb);
		}
		String goods = "{\"goodlist\":" + JSONArray.toJSONString(sgGoodsList) + "}";
		paramsMap.put("content", goods);
		RequestParams params = HttpUtil.getMapToRequestParams(paramsMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());
						// Cleared before the error code is checked, so every response outcome lets
						// the next scan through.
						scaning = false;
						int errorCode = response.optInt("error_code");
						if (errorCode == -2) {
							// LoginOutUtil receives mHandler and the code 100. The handler below
							// answers 100 by calling this method again with the current qCodeList.
							LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
						}else if (errorCode == 1) {
							// Code 1: every returned id is appended, and the save button is shown.
							String orders = response.optString("orders");
							List<SerialGoodsReponseBean> serialGoodsReponseBeans = JSONArray
									.parseArray(orders, SerialGoodsReponseBean.class);
							if (null != serialGoodsReponseBeans && serialGoodsReponseBeans.size()>0) {
								for (SerialGoodsReponseBean s : serialGoodsReponseBeans) {
									serialList.add(s.getId());
								}
							}
							mAdapter.notifyDataSetChanged();
							tv_examine_total.setText("总数："+serialList.size());
							speak(0);
							btn_save.setVisibility(View.VISIBLE);
						}else if (errorCode == 0) {
							// Code 0: an entry with its own error_code "0" is accepted, and every
							// other id is joined with commas for the toast. For example, A with
							// "0" and B with "1" adds A and reports B. If orders is empty, nothing
							// is shown and no sound plays.
							String orders = response.optString("orders");
							StringBuffer sb = new StringBuffer();
							if (!TextUtils.isEmpty(orders)) {
								List<SerialGoodsReponseBean> serialGoodsReponseBeans = JSONArray
										.parseArray(orders, SerialGoodsReponseBean.class);
								if (null != serialGoodsReponseBeans && serialGoodsReponseBeans.size()>0) {
									for (SerialGoodsReponseBean s : serialGoodsReponseBeans) {
										if (s.getError_code().equals("0")) {
											newAddSerialList.add(s.getId());
										}else {
											if (!TextUtils.isEmpty(sb.toString())) {
												sb.append(",");
												sb.append(s.getId());
											}else {
												sb.append(s.getId());
											}
										}
									}
								}
								if (newAddSerialList.size() > 0) {
									serialList.addAll(newAddSerialList);
									tv_examine_total.setText("总数："+serialList.size());
									mAdapter.notifyDataSetChanged();
									btn_save.setVisibility(View.VISIBLE);
								}
								CustomToast.showToast(mContext, "序列号"+sb.toString()+"已在库");
								speak(2);
							}
						}else {
							// Any other code shows the server's error_info text.
							String errorInfo = response.optString("error_info");
							speak(2);
							CustomToast.showToast(mContext, errorInfo);
						}
					}

                    @Override
					public void onFailure(int statusCode,
                                          Header[] headers, String responseString,
                                          Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						speak(2);
						// Both failure callbacks clear scaning. Otherwise no later scan could be
						// sent.
						scaning = false;
					}

                    @Override
					public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						speak(2);
						scaning = false;
					}
				});
	}

	private void initView() {
		
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		btn_save = (Button) findViewById(R.id.btn_save);
		tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
		lv_goods = (ListView) findViewById(R.id.lv_goods);
		mAdapter = new SerialNumberAdapter(mContext, serialList);
		lv_goods.setAdapter(mAdapter);
		btn_save.setOnClickListener(this);
		et_barcode.setHint("扫描序列号");
		tv_OrderNO.setText("货品条码："+skuBarcode);
		// The save button stays hidden until the list holds at least one serial. The code-1 and
		// code-0 success paths show it again.
		if(serialList.size()<=0){
			btn_save.setVisibility(View.GONE);
		}
		findViewById(R.id.rl_total).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_goods_total).setVisibility(View.GONE);
		findViewById(R.id.tv_return).setVisibility(View.GONE);
		tv_examine_total = (TextView) findViewById(R.id.tv_examine_total);
		tv_examine_total.setText("总数："+serialList.size());
		tv_examine_total.setTextColor(mContext.getResources().getColor(
				R.color.blue));
		// 摄像头
		iv_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the text already in the field and the same last-code bookkeeping as the
				// scan listener below.
				mBarCode = et_barcode.getText().toString();
				Util.hideInput(mContext, et_barcode);
				// mLastBarCode holds the previous code. Later scans are therefore compared with the
				// one before them, giving sound_type 0 when they match and 1 when they differ.
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {// 2次扫描的条形码是一样的
					sound_type = 0;
				} else {
					sound_type= 1;
					mLastBarCode = mBarCode;
				}
				verify();
			}
		});
		// 扫描
		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				mBarCode = et_barcode.getText().toString();
				Util.hideInput(mContext, et_barcode);
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {// 2次扫描的条形码是一样的
					sound_type = 0;
				} else {
					sound_type= 1;
					mLastBarCode = mBarCode;
				}
				verify();
				return false;
			}
		});
		// A delete request from a list row opens a confirmation dialog instead of removing the
		// serial at once.
		mAdapter.setSerialDel(new SerialNumberAdapter.SerialDel() {
			
			@Override
			public void del(int position) {
				showDelDialog(position);
			}
		});
	}

	private void verify() {
		Util.hideInput(mContext, et_barcode);
		// While a request is pending the scanned text stays in the field so it can be sent again.
		if (scaning) {
			CustomToast.showToast(mContext, "正在校验序列号，请稍后再试");
			speak(2);
			return;
		}
		// Otherwise the field is emptied before checking. mBarCode already holds the scanned text.
		clear();
		qCodeList.clear();
		// Empty input is ignored without any toast or sound.
		if (!TextUtils.isEmpty(mBarCode)) {
			if (!mBarCode.contains("\r")) {
				// A single code is rejected if it is already in this list, in allSerialList, or
				// equal to the item barcode. Each rejection shows a toast and plays sound 2.
				if (serialList.size() > 0 && serialList.contains(mBarCode)) {
					CustomToast.showToast(mContext, "当前序列号已存在，请勿重复扫描");
					speak(2);
					return;
				}
				if (allSerialList.contains(mBarCode)) {
					CustomToast.showToast(mContext, "当前序列号已存在，请勿重复扫描");
					speak(2);
					return;
				}
				if (!TextUtils.isEmpty(skuBarcode) && skuBarcode.equals(mBarCode)) {
					CustomToast.showToast(mContext, "序列号不能跟条码重复");
					speak(2);
					return;
				}
				qCodeList.add(mBarCode);
			}else {
				// Text with "\r" holds several codes, one per piece. For example, "A\rB\rC" with B
				// already listed gives qCodeList [A, C]. Since 2 ≠ 3, the partial warning is
				// shown, but A and C are still sent.
				String[] list = mBarCode.split("\r");
				for (String code : list) {
					if (!allSerialList.contains(code) && !serialList.contains(code) && !code.equals(skuBarcode)) {
						qCodeList.add(code);
					}
				}
				if (qCodeList.size() == 0) {
					CustomToast.showToast(mContext, "该二维码已扫描");
					speak(2);
					return;
				}else {
					if (qCodeList.size() != list.length) {
						CustomToast.showToast(mContext, "该二维码中部分序列号不可用！");
						speak(2);
					}
				}
			}
			// The request is sent only when at least one code got through the filters.
			if (qCodeList.size() > 0) {
				VerifySerialCorrect();
			}
		}
	}

	private void clear() {
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	private void showDelDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("确定要删除该序列号？")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Removes by row index from the shared list, then refreshes the
								// count and the adapter.
								serialList.remove(position);
								tv_examine_total.setText("总数："+serialList.size());
								CustomToast.showToast(mContext, "删除成功");
								mAdapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * 标题状态
	 */
	private void initTitle() {
		TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText("序列号入库");
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);

				onKeyDown(KeyEvent.KEYCODE_BACK, event);// 返回键返回
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// The serialArray check makes an item that arrived with serials still return a result
			// after all of them are deleted, giving an empty serialArray.
			if (serialList.size() > 0 || !TextUtils.isEmpty(serialGoods.getSerialArray())) {
				// maxCount is parsed as a number, e.g. "3" with 4 serials blocks leaving. With no
				// serials and none passed in, no result is set, so the caller gets the default
				// cancelled result and keeps its own list.
				if (!TextUtils.isEmpty(maxCount) && Double.parseDouble(maxCount) < serialList.size()) {
					CustomToast.showToast(mContext, "序列号的数量不能大于应入量");
					speak(2);
					// Returning here leaves the screen open so the user can delete serials.
					return false;
				}
				Intent intent = new Intent(mContext, SerialNumberInOutDetailActivity.class);
				intent.putExtra("serialArray", getSerialListToString());
				setResult(RESULT_OK, intent);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			// The limit is checked only when there are serials. An empty list saves and returns an
			// empty serialArray.
			if (serialList.size() > 0 && !TextUtils.isEmpty(maxCount) && Double.parseDouble(maxCount) < serialList.size()) {
				CustomToast.showToast(mContext, "序列号的数量不能大于应入量");
				speak(2);
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("serialArray", getSerialListToString());
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Joins with commas, the reverse of the split in onCreate. An empty list gives "".
	 */
	private String getSerialListToString() {
		StringBuilder sb = new StringBuilder();
		for (String sl : serialList) {
			if (TextUtils.isEmpty(sb.toString())) {
				sb.append(sl);				
			}else {
				sb.append(",");
				sb.append(sl);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Runs on the main looper so the retry starts on the UI thread. Code 100 is the only message
	 * handled.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				VerifySerialCorrect();
				break;
			}
		}
	};
}

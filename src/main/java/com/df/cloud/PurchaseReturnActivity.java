/*
 * Android screen with two tabs: purchase orders on the first, return orders on the second. Each
 * list is fetched ten rows per page from the server address stored in preferences. The first list
 * loads on creation and again whenever a scanned or typed code is submitted, with the code sent as
 * the tradeno filter. The second list's adapter and first load are created the first time its tab
 * is opened. Tapping a row opens a detail screen with request code 99, and an OK result reloads
 * page one of the visible list. Both queries share the progress dialog field and the scan field.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.NewInstockOrderAdapter;
import com.df.cloud.model.Order;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 采购退货
 */
public class PurchaseReturnActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext;
	private XListView lv_purchase_order, lv_purchase_return_order;
	private int sound_type;
	private List<Order> mOrders = new ArrayList<>();
	private List<Order> purchaseReturnOrders = new ArrayList<>();
	private NewInstockOrderAdapter mInstockOrderAdapter;
	private NewInstockOrderAdapter purchaseReturnGoodsAdapter;
	private ScanEditText et_barcode;
	private ImageView iv_camera;
	/**
	 * Last text read from the scan field. It stays set after the field is cleared on error, so
	 * later refreshes and page loads of the first list keep sending it as tradeno.
	 */
	private String mBarCode = "";
	private ProgressDialog mPD_dialog;
	/**
	 * One-based page counters, one per list. Refresh resets a counter to 1, load-more raises it,
	 * and a failed request lowers it again.
	 */
	private int mPageNum = 1;
	private int purchaseReturnOrderPageNum = 1;
	private int mSelectPosition = -1; // 选中请求的订单

	private String mLastBarCode = ""; // 上次扫码结果
	private ImageView iv_purchase, iv_purchase_return_order;

	/**
	 * Runs on the main thread and handles only message 100, which re-runs the first list's query.
	 * The value 100 is passed to the logout helper when the server reports error code -2.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				getOrderInfo();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase_return_goods);
		mContext = this;
		initView();
		initTitle();

		Util.setModuleUseNum("采购退货");

		// First load runs before any scan, so tradeno is sent as the still-empty mBarCode.
		getOrderInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		findViewById(R.id.ll_goods_panel).setVisibility(View.GONE);
		findViewById(R.id.ll_purchase_order).setOnClickListener(this);
		findViewById(R.id.ll_purchase_return_order).setOnClickListener(this);
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		lv_purchase_order = (XListView) findViewById(R.id.lv_purchase_order);
		lv_purchase_return_order = (XListView) findViewById(R.id.lv_purchase_return_order);
		iv_purchase = (ImageView) findViewById(R.id.iv_purchase);
		iv_purchase_return_order = (ImageView) findViewById(R.id.iv_purchase_return_order);


		// Load-more starts off for both lists. A successful page of ten or more rows turns it on,
		// and any error or failure turns it off.
		lv_purchase_order.setPullLoadEnable(false);
		lv_purchase_order.setPullRefreshEnable(true);
		lv_purchase_return_order.setPullLoadEnable(false);
		lv_purchase_return_order.setPullRefreshEnable(true);

		// Only the first list's adapter is built here; the second list's adapter is built in
		// onClick when its tab is first shown.
		mInstockOrderAdapter = new NewInstockOrderAdapter(mContext, mOrders);
		mInstockOrderAdapter.setPurchaseType(2);
		lv_purchase_order.setAdapter(mInstockOrderAdapter);

		et_barcode.setHint("扫描采购单号/货品条码");
		iv_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBarCode = et_barcode.getText().toString();
				// mLastBarCode holds the previous non-empty code. Each code is compared with
				// it: equal gives sound_type 0, different gives 1.
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarCode)) {
						sound_type = 0;
					} else {
						sound_type = 1;
						mLastBarCode = mBarCode;
					}
				}

				// An empty field sends no request but still updates the comparison state above.
				if (!TextUtils.isEmpty(mBarCode)) {
					getOrderInfo();
				}
			}
		});

		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				mBarCode = et_barcode.getText().toString();
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarCode)) {
						sound_type = 0;
					} else {
						sound_type = 1;
						mLastBarCode = mBarCode;
					}
				}

				// Returns true only when a query was sent, and false for an empty field.
				if (!TextUtils.isEmpty(mBarCode)) {
					getOrderInfo();
					return true;
				} else {
					return false;
				}
			}
		});

		et_barcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-blank text clears the highlighted row in the first list, so a new scan
				// does not keep an old selection.
				if (s.toString().trim().length() > 0) {
					mSelectPosition = -1;
					mInstockOrderAdapter.setSelectPosition(mSelectPosition);
				}
			}
		});

		lv_purchase_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the list header, so row indices are shifted by one. Tapping
				// position 3 selects index 2 of the adapter's list; tapping the header does
				// nothing.
				if (position > 0) {
					mSelectPosition = position - 1;
					Order order = mInstockOrderAdapter.getList().get(mSelectPosition);
					startDetail(order, 1);
				}
			}
		});
		lv_purchase_return_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					mSelectPosition = position - 1;
					Order order = purchaseReturnGoodsAdapter.getList().get(mSelectPosition);
					startDetail(order, 2);
				}
			}
		});


		// Refresh resets to page 1, which makes the success handler replace the rows. Load-more
		// raises the page, which makes it append.
		lv_purchase_order.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				mPageNum = 1;
				getOrderInfo();
			}

			@Override
			public void onLoadMore() {
				mPageNum++;
				getOrderInfo();
			}
		});
		lv_purchase_return_order.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				purchaseReturnOrderPageNum = 1;
				getpurchaseReturnOrderInfo();
			}

			@Override
			public void onLoadMore() {
				purchaseReturnOrderPageNum++;
				getpurchaseReturnOrderInfo();
			}
		});
	}

	/**
	 * Type 1 (first list) opens the return detail screen; any other type opens the check detail
	 * screen. Both get the same four extras, and request code 99 is the one onActivityResult
	 * checks.
	 */
	private void startDetail(Order order, int type) {
		Intent intent;
		if (type == 1) {
			intent = new Intent(mContext, PurchaseReturnDetailActivity.class);
		} else {
			intent = new Intent(mContext, PurchaseReturnCheckDetailActivity.class);
		}
		intent.putExtra("order_id", order.getOrderID());
		intent.putExtra("order_no", order.getOrderNO());
		intent.putExtra("warehouse", order.getWareHouseName());
		intent.putExtra("remark", order.getRemark());
		startActivityForResult(intent, 99);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Which list to reload is decided only by whether the first list is visible. If it is
		// hidden, the second list reloads from page 1.
		if (resultCode == RESULT_OK && requestCode == 99) {
			if(lv_purchase_order.getVisibility()==View.VISIBLE){
				mPageNum = 1;
				getOrderInfo();
			}else{
				purchaseReturnOrderPageNum = 1;
				getpurchaseReturnOrderInfo();
			}

		}
	}

	private void initTitle() {
		TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText("采购退货");
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The annotation covers isDestroyed, which the response handlers call and which needs API 17.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderInfo() {

		String pageNo = mPageNum + "";

		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		// End_Time is the current minute, and Begin_Time is fixed far in the past, so the window
		// reaches up to now. Page_Size 10 matches the ten-row threshold that enables load-more.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
		String endTime = sdf.format(new Date());

		HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
		maps.put("method", "wdgj.com.quick.purbackquery");
		maps.put("Begin_Time", "1900/1/1 0:00:00");
		maps.put("End_Time", endTime);
		maps.put("Page_No", pageNo + "");
		maps.put("Page_Size", "10");
		String barcode = mBarCode;
		maps.put("tradeno", barcode);
		// Warehouse id comes from preferences and defaults to 0 when unset.
		maps.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		RequestParams params = HttpUtil.getMapToRequestParams(maps);
		String url = PreferenceUtils.getPrefString(mContext, "address", "");

		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode);
				lv_purchase_order.stopLoadMore();
				lv_purchase_order.stopRefresh();
				// The dialog is only cancelled while the activity is alive and the dialog is
				// showing. The same guard repeats in both failure handlers.
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				// Error code -2 triggers logout, 0 means success, and any other code clears the
				// scan field and toasts the server's error_info.
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
				} else if (error_code == 0) {
					String json = response.optString("orders");
					speak(0);
					// An empty or missing orders string leaves the current rows untouched.
					if (!TextUtils.isEmpty(json)) {
						// mOrders is replaced by the parsed page rather than merged. For example,
						// if page 2 returns 10 rows, they are appended to the adapter's existing
						// 10, giving 20, and load-more stays on.
						mOrders = JSONArray.parseArray(json, Order.class);
						if (mOrders.size() >= 10) {
							lv_purchase_order.setPullLoadEnable(true);
						}
						if (mPageNum == 1) {
							mInstockOrderAdapter.setList(mOrders);
						} else if (mPageNum > 1) {
							mInstockOrderAdapter.addAll(mOrders);
						}
					}
				} else {
					speak(2);
					et_barcode.setText("");
					lv_purchase_order.setPullLoadEnable(false);
					// An error on page 1 empties the list, while an error on a later page keeps
					// the rows already shown.
					if (mPageNum == 1) {
						if (mInstockOrderAdapter != null) {
							mOrders = new ArrayList<>();
							mInstockOrderAdapter.setList(mOrders);
						}
					}
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				et_barcode.setText("");
				lv_purchase_order.setPullLoadEnable(false);
				lv_purchase_order.stopLoadMore();
				lv_purchase_order.stopRefresh();
				// This undoes the increment made by onLoadMore, so the next pull asks for the same
				// page again. For example, if page 3 fails, mPageNum goes back to 2. Page 1 stays
				// at 1.
				if (mPageNum > 1) {
					mPageNum--;
				}
				speak(2);
			}

			// Failure with a JSON error body gets the same handling as the plain-text failure
			// above.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			                      JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				et_barcode.setText("");
				lv_purchase_order.setPullLoadEnable(false);
				lv_purchase_order.stopLoadMore();
				lv_purchase_order.stopRefresh();
				if (mPageNum > 1) {
					mPageNum--;
				}
				speak(2);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getpurchaseReturnOrderInfo() {

		// Built like getOrderInfo, but with a different method name, an added OperationType of 1,
		// and no tradeno, so scanned codes do not filter this list.
		String pageNo = purchaseReturnOrderPageNum + "";

		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
		String endTime = sdf.format(new Date());

		HashMap<String, String> maps = HttpUtil.getBasicMap(mContext);
		maps.put("method", "wdgj.pda.backpurchase.list");
		maps.put("Begin_Time", "1900/1/1 0:00:00");
		maps.put("End_Time", endTime);
		maps.put("Page_No", pageNo + "");
		maps.put("Page_Size", "10");
		maps.put("OperationType", "1");
		maps.put("WareHouse_ID", "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		RequestParams params = HttpUtil.getMapToRequestParams(maps);
		String url = PreferenceUtils.getPrefString(mContext, "address", "");

		// Same response handling as getOrderInfo, but applied to the second list, its adapter and
		// its own page counter.
		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode);
				lv_purchase_return_order.stopLoadMore();
				lv_purchase_return_order.stopRefresh();
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
				} else if (error_code == 0) {
					String json = response.optString("orders");
					speak(0);
					if (!TextUtils.isEmpty(json)) {
						// The success path calls the adapter without a null check. It relies on
						// onClick having created purchaseReturnGoodsAdapter before the first call.
						purchaseReturnOrders = JSONArray.parseArray(json, Order.class);
						if (purchaseReturnOrders.size() >= 10) {
							lv_purchase_return_order.setPullLoadEnable(true);
						}
						if (purchaseReturnOrderPageNum == 1) {
							purchaseReturnGoodsAdapter.setList(purchaseReturnOrders);
						} else if (purchaseReturnOrderPageNum > 1) {
							purchaseReturnGoodsAdapter.addAll(purchaseReturnOrders);
						}
					}
				} else {
					speak(2);
					et_barcode.setText("");
					lv_purchase_return_order.setPullLoadEnable(false);
					if (purchaseReturnOrderPageNum == 1) {
						// On the error path the adapter is checked for null before the list is
						// cleared.
						if (purchaseReturnGoodsAdapter != null) {
							purchaseReturnOrders = new ArrayList<>();
							purchaseReturnGoodsAdapter.setList(purchaseReturnOrders);
						}
					}
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				et_barcode.setText("");
				lv_purchase_return_order.setPullLoadEnable(false);
				lv_purchase_return_order.stopLoadMore();
				lv_purchase_return_order.stopRefresh();
				// Same rollback as the first list: a failed load-more returns the counter to the
				// previous page.
				if (purchaseReturnOrderPageNum > 1) {
					purchaseReturnOrderPageNum--;
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			                      JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				et_barcode.setText("");
				lv_purchase_return_order.setPullLoadEnable(false);
				lv_purchase_return_order.stopLoadMore();
				lv_purchase_return_order.stopRefresh();
				if (purchaseReturnOrderPageNum > 1) {
					purchaseReturnOrderPageNum--;
				}
				speak(2);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each tab shows its own list and indicator image and hides the other pair.
		switch (v.getId()) {
			case R.id.ll_purchase_order:
				lv_purchase_order.setVisibility(View.VISIBLE);
				lv_purchase_return_order.setVisibility(View.GONE);
				iv_purchase.setVisibility(View.VISIBLE);
				iv_purchase_return_order.setVisibility(View.GONE);
				break;
			case R.id.ll_purchase_return_order:
				lv_purchase_order.setVisibility(View.GONE);
				lv_purchase_return_order.setVisibility(View.VISIBLE);
				iv_purchase.setVisibility(View.GONE);
				iv_purchase_return_order.setVisibility(View.VISIBLE);
				// The adapter is created once, on the first visit to the second tab. It must exist
				// before the fetch below, because the success handler uses it directly.
				if (purchaseReturnGoodsAdapter == null) {
					purchaseReturnGoodsAdapter = new NewInstockOrderAdapter(mContext, purchaseReturnOrders);
					lv_purchase_return_order.setAdapter(purchaseReturnGoodsAdapter);
					purchaseReturnGoodsAdapter.setPurchaseType(3);
				}
				// The second list is fetched only while it is empty, so switching back to the tab
				// does not reload it; pull-to-refresh or a detail result does.
				if(purchaseReturnOrders.size()<=0){
					getpurchaseReturnOrderInfo();
				}
				break;
		}
	}
}

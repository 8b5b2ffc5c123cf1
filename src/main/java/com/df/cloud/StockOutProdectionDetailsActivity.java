/*
 * Screen for one production order's material stock-out: it loads the order's material rows by the
 * order number passed in the intent, lets the operator add take-out quantities by scanning or
 * typing, lets them pick a storage position per row, and then submits the stock-out. Data flows
 * from getOrderInfo into mGoodsList and the list adapter. Each scan goes through verify, which
 * finds the row and either asks the quantity-conversion service (plain goods) or goes through
 * dealGoodsBatch, showBatchSelectDialog and getGoodsInfo (batch goods). The confirm button
 * validates the rows and calls StockOutCHKConfirm, which serializes them as Goods objects. The
 * shared field mGoods is the row being worked on, and mHandler reruns a request after a re-login.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.adapter.ProdectionDetailsAdapter;
import com.df.cloud.adapter.ProdectionDetailsAdapter.ItemCountClick;
import com.df.cloud.adapter.ProdectionDetailsAdapter.ItemHwChangeClick;
import com.df.cloud.adapter.ProdectionDetailsAdapter.ItemPicClick;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.ProductionGoodsBean;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.ScanEditText.OnScanListener;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class StockOutProdectionDetailsActivity extends BaseActivity implements OnClickListener {

	private ListView lv_goods;
	private Button btn_confirm;
	private Activity mContext;
	private ScanEditText et_barcode;
	private ImageView iv_camera;
	private ProgressDialog mPD_dialog;

	private TextView tv_OrderNO; 
	private TextView tv_goods_ChkNum;
	private TextView tv_chk;
	private ProdectionDetailsAdapter mAdapter;
	public int status_tag = 0;
	/**
	 * Row currently being edited. verify and the count-click listener set it, and showDialog,
	 * dealGoodsBatch, showBatchSelectDialog and getGoodsInfo read it later, so it must be set
	 * before any of them runs.
	 */
	private ProductionGoodsBean mGoods;
	/**
	 * Last scanned code after trimming by Util.barcodeIntercept; verify matches rows against it,
	 * and a re-login retry through code 99 reuses it.
	 */
	private String mBarCode;
	/**
	 * Previous scanned code; the scan listeners compare against it to choose sound_type.
	 */
	private String mLastBarCode = "";
	private String tradeNo;
	/**
	 * Quantity returned by the conversion service, stored as text and added to the row's
	 * down_count.
	 */
	private String convertCode = "1";
	/**
	 * True while a conversion request is in flight; verify returns early while it is set, so a
	 * second scan is dropped until a success or failure callback clears it.
	 */
	private boolean goodsConverting;
	/**
	 * The codes are the ones passed to LoginOutUtil.logout below. 99 reruns verify() with the
	 * current mBarCode, 100 reloads the order, 101 reruns the goods lookup, and 199 does nothing,
	 * so a stock-out confirm is not resent.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 99: // 数量转换接口
					verify();
					break;
				case 100:
					getOrderInfo();
					break;
				case 101:
					getGoodsInfo();
					break;
				case 199:
					break;
			}
		}
	};
	/**
	 * Working value of the count dialog; the add and minus buttons first reload it from the typed
	 * text.
	 */
	private int count;
	/**
	 * Positions of the row chosen for a position change, parsed from that row's positionlist JSON;
	 * the position dialog and the drop-down both check against it.
	 */
	private List<PositionInfo> pList = new ArrayList<PositionInfo>();
	private SpinerPopWindow mHwPopWindow;
	private HwAdapter hwAdapter;
	private LinearLayout ll_hpcx_barcode_panel;
	private Dialog hwDialog;
	private ScanEditText et_hw_barcode;
	/**
	 * Row and index targeted by the position dialog, set in the position-change click before the
	 * dialog opens.
	 */
	private ProductionGoodsBean itemGoods;
	private int itemPosiiton;
	/**
	 * Picture name, URL and goods name of the row whose picture was tapped, read later by
	 * getGoodspic.
	 */
	private String picname;
	private String picurl;
	private String goods_name;
	private boolean preciseFlag; // true表示精确上架，false表示非精确。
	/**
	 * Scan sound chosen by the scan listeners: 0 when the code repeats the last one or is the
	 * first, 1 when it differs.
	 */
	private int sound_type;
	private List<ProductionGoodsBean> mGoodsList = new ArrayList<ProductionGoodsBean>();
	private String positon = "";
	/**
	 * Built on first use and reused; later calls only swap in the current row's batch list.
	 */
	private BatchSelectDialog batchSelectDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stockin_complete);
		mContext = this;
		// Read once at creation, so a change to the Precise_open setting applies the next time the
		// screen opens.
		preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
		// Order number from the intent; it is sent as TradeNO when loading and as billid on
		// submit.
		tradeNo = getIntent().getStringExtra("order_no");
		InitTitle();
		InitView();
		// Runs after InitView because its response handler writes to et_barcode, the adapter and
		// the confirm button.
		getOrderInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void InitView() {
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		iv_camera = (ImageView) findViewById(R.id.iv_camera);

		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		tv_OrderNO = (TextView) findViewById(R.id.tv_OrderNO);
		tv_goods_ChkNum = (TextView) findViewById(R.id.tv_goods_ChkNum);
		tv_chk = (TextView) findViewById(R.id.tv_chk);
		// The order panel is hidden because the order number already arrives with the intent.
		findViewById(R.id.sl_order_panel).setVisibility(View.GONE);

		lv_goods = (ListView) findViewById(R.id.lv_goods);
		lv_goods.setVisibility(View.VISIBLE);
		// The adapter starts on the empty list; getOrderInfo later replaces mGoodsList and passes
		// the new list through setList.
		mAdapter = new ProdectionDetailsAdapter(mContext, mGoodsList);
		lv_goods.setAdapter(mAdapter);

		et_barcode.setHint("请扫描货品条码");
		tv_chk.setText("领出数量：");

		iv_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example of the sound choice: the first scan "A" stores A with type 0, "A" again
				// gives 0, then "B" gives 1 and stores B.
				mBarCode = et_barcode.getText().toString();
				// 相机扫描不做特殊字符过滤
				if(TextUtils.isEmpty(mLastBarCode)){
					mLastBarCode = mBarCode;
					sound_type = 0;
				}else if(mLastBarCode.equals(mBarCode)){
					sound_type = 0;
				}else{
					sound_type = 1;
					mLastBarCode = mBarCode;
				}
				if (!TextUtils.isEmpty(mBarCode)) {
					// Util.barcodeIntercept may reduce the code to nothing; the field is then
					// cleared and the error sound plays without any lookup.
					mBarCode = Util.barcodeIntercept(mBarCode);
					if(TextUtils.isEmpty(mBarCode)){
						et_barcode.setText("");
						speak(2);
						return;
					}
					verify();
				}
			}
		});

		et_barcode.setOnScanListener(new OnScanListener() {
			@Override
			public boolean onScan() {
				mBarCode = et_barcode.getText().toString();
				// Scanner input is passed through Util.getFiltrationBarcode before the repeat
				// comparison, unlike the camera path.
				mBarCode = Util.getFiltrationBarcode(mBarCode);
				if(TextUtils.isEmpty(mLastBarCode)){
					mLastBarCode = mBarCode;
					sound_type = 0;
				}else if(mLastBarCode.equals(mBarCode)){
					sound_type = 0;
				}else{
					sound_type = 1;
					mLastBarCode = mBarCode;
				}
				if (!TextUtils.isEmpty(mBarCode)) {
					mBarCode = Util.barcodeIntercept(mBarCode);
					if(TextUtils.isEmpty(mBarCode)){
						et_barcode.setText("");
						speak(2);
						return false;
					}
					verify();
				}
				return false;
			}
		});

		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 领出数量大于应领数量时给提示
				boolean hasPositiveCount = false;
				for(ProductionGoodsBean bean : mGoodsList){
					if(TextUtils.isEmpty(bean.getDown_count())){
						continue;
					}
					double downCount = Double.parseDouble(bean.getDown_count());
					double orderCount = Double.parseDouble(bean.getOrdercount());
					if(downCount>orderCount){
						showNoticeDialog();
						return;
					}
					if(!TextUtils.isEmpty(bean.getDown_count())){
						if(Double.parseDouble(bean.getDown_count()) > 0){
							hasPositiveCount = true;
						}
					}
				}
				if(hasPositiveCount){
					StockOutCHKConfirm();
				}else{
					CustomToast.showToast(mContext, "数量不能全为0");
				}
			}
		});

		lv_goods.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		mAdapter.setItemCountClick(new ItemCountClick() {
			@Override
			public void setItemCountClick(int position) {
				// Batch goods need at least one scanned batch and at least one unlocked batch,
				// because showDialog's OK spreads the typed count onto the unlocked batch.
				mGoods = mGoodsList.get(position);
				if (mGoods.getbBatch() == 1) {
					if (mGoods.getInBatchlist().size() == 0) {
						CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
						speak(2);
						return;
					}
					boolean allLocked = true;
					for (BatchinfoBean batchInfo : mGoods.getInBatchlist()) {
						if (!batchInfo.isBatchLocking()) {
							allLocked = false;
							break;
						}
					}
					if (allLocked) {
						CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
						speak(2);
						return;
					}
				}
				showDialog();
			}
		});

		mAdapter.setOnItemHwChangeClick(new ItemHwChangeClick() {
			@Override
			public void setOnHwChangeClick(int position) {
				// Row and its parsed positions are stored before the dialog opens, so the dialog's
				// buttons, which read these fields on each click, act on this row.
				itemPosiiton = position;
				itemGoods = mGoodsList.get(position);
				pList = JSONArray.parseArray(itemGoods.getPositionlist(), PositionInfo.class);
				showUpdatePosition();
			}
		});

		mAdapter.setItemPicClick(new ItemPicClick() {
			@Override
			public void setItemPicClick(int position) {
				// Reads the row through the adapter's own list rather than mGoodsList.
				ProductionGoodsBean bean = mAdapter.getList().get(position);
				picname = bean.getPicname();
				picurl = bean.getPicurl();
				goods_name = bean.getGoods_name();
				getGoodspic();
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic() {
		// A row that already has a picture URL is shown at once in mode 2; otherwise the server is
		// queried by picname and the returned error_info is shown in mode 1.
		if (!TextUtils.isEmpty(picurl)) {
			showPicDialog(picurl, goods_name, 2);
			return;
		}
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
		basicMap.put("method", "wdgj.pda.picture.query");
		basicMap.put("picname", picname); 
		// picflag is 2 only for the stored login name demo_account and 1 for all others.
		if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_account")) {
			basicMap.put("picflag", "2");
		} else {
			basicMap.put("picflag", "1");
		}
		RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					// Code 200 matches no case in mHandler, so nothing is retried after re-login.
					LoginOutUtil.logout(mContext, mHandler, 200, dialog);
				} else if (errorCode == 0) {
					String pic = response.optString("error_info");
					speak(0);
					showPicDialog(pic, goods_name, 1);
				} else {
					speak(2);
					String errorInfo = response.optString("error_info");
					CustomToast.showToast(mContext, errorInfo);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
			}
		});
	}

	private void showUpdatePosition() {
		// The dialog and its listeners are built once; later calls only show it again.
		if (null == hwDialog) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
			et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
			ll_hpcx_barcode_panel = (LinearLayout) view.findViewById(R.id.ll_hpcx_barcode_panel);
			view.findViewById(R.id.tv_cancle).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					hwDialog.cancel();
				}
			});
			view.findViewById(R.id.tv_sure).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// A typed name is accepted only when it equals a position name in pList.
					// Unlike the drop-down in showHwWindow, this path compares names only and does
					// not compare stock.
					String barcode = et_hw_barcode.getText().toString();
					if (TextUtils.isEmpty(barcode)) {
						CustomToast.showToast(mContext, "货位不能为空");
						return;
					}
					if (null != pList && pList.size() > 0) {
						for (PositionInfo info : pList) {
							if (info.getPosition_name().equals(barcode)) {
								itemGoods.setPositionName(barcode);
								mAdapter.notifyDataSetChanged();
								hwDialog.cancel();
								return;
							}
						}
					}
					CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
				}
			});
			view.findViewById(R.id.iv_pull_down).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					setPosition();
				}
			});

			et_hw_barcode.setOnScanListener(new OnScanListener() {
				@Override
				public boolean onScan() {
					// Empty scans are ignored silently; a name not in pList gives the error sound
					// and a toast.
					String barcode = et_hw_barcode.getText().toString();
					if (!TextUtils.isEmpty(barcode)) {
						if (null != pList && pList.size() > 0) {
							for (PositionInfo info : pList) {
								if (info.getPosition_name().equals(barcode)) {
									itemGoods.setPositionName(barcode);
									mAdapter.notifyDataSetChanged();
									hwDialog.cancel();
									return false;
								}
							}
						}
						speak(2);
						CustomToast.showToast(mContext, "该货位不包含该货品或者库存不满足");
					}
					return false;
				}
			});

			builder.setView(view);
			hwDialog = builder.create();
		}
		hwDialog.show();
	}

	private void setPosition() {
		// A row with no positionlist text returns without any message.
		if (TextUtils.isEmpty(itemGoods.getPositionlist())) {
			return;
		}
		if (null != pList && pList.size() > 0) {
			showHwWindow();
		} else {
			CustomToast.showToast(mContext, "该货品不存在货位");
		}
	}

	private void showHwWindow() {
		// The pop window and its adapter are created once, and the width is taken from the panel
		// at the first show. The item listener is replaced and the list is reloaded on every call,
		// so both follow the current row.
		if (mHwPopWindow == null) {
			mHwPopWindow = new SpinerPopWindow(mContext);
			hwAdapter = new HwAdapter(mContext, pList);
			hwAdapter.setType(2);
			mHwPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
		}
		mHwPopWindow.setOnItemListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PositionInfo info = pList.get(position);
				// A position is refused when its stock is below the row's down_count, both parsed
				// as floats: stock "2" against down_count "3" shows the shortage toast.
				if (Float.parseFloat(info.getStock()) < Float.parseFloat(itemGoods.getDown_count())) {
					CustomToast.showToast(mContext, "该货位库存不足");
					return;
				}
				mHwPopWindow.dismiss();
				itemGoods.setPositionName(info.getPosition_name());
				hwAdapter.setPosition(info.getPosition_name());
				// itemGoods was taken from mGoodsList at itemPosiiton, so this stores the same
				// object back at that index.
				mGoodsList.set(itemPosiiton, itemGoods);
				mAdapter.notifyDataSetChanged();
				hwDialog.cancel();
			}
		});
		hwAdapter.setList(pList);
		mHwPopWindow.setAdapter(hwAdapter);
		mHwPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
	}

	private void clear() {
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The response callbacks check isDestroyed and null before cancelling mPD_dialog.
		mPD_dialog = null;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderInfo() {
		// mPD_dialog is shared with StockOutCHKConfirm; onDestroy sets it to null.
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);

		basicMap.put("method", "wdgj.pda.processmaterials.query");
		basicMap.put("TradeNO", tradeNo);
		// Warehouse id comes from preferences and defaults to 0.
		int warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
		basicMap.put("WareHouse_ID", warehouseid + "");

		RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Util.hideInput(mContext, et_barcode);
				if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}

				Logger.json(response.toString());
				int error_code = response.optInt("error_code");

				if (error_code == -2) {
					// Code 100 makes mHandler reload the order after re-login.
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
				} else if (error_code == 0) {
					clear();
					String goods_list = response.optString("goods_list");
					// The parsed list replaces mGoodsList; a null parse result falls back to an
					// empty list so later loops and size checks work.
					mGoodsList = JSONArray.parseArray(goods_list, ProductionGoodsBean.class);
					if (null == mGoodsList) {
						mGoodsList = new ArrayList<ProductionGoodsBean>();
					}
					if (null != mGoodsList && mGoodsList.size() > 0) {						
						tv_OrderNO.setText("生产单号：" + tradeNo);
						btn_confirm.setVisibility(View.VISIBLE);

						// The adapter still holds the previous list reference, so it must be given
						// the new one here.
						mAdapter.setList(mGoodsList);
						// Plays 0 when the scan matched the previous code or was the first, and 1
						// otherwise.
						speak(sound_type);
					} else {
						String error_info = response.optString("error_info");
						if (!TextUtils.isEmpty(error_info)) {
							CustomToast.showToast(mContext, error_info);
						}
						btn_confirm.setVisibility(View.GONE);
						speak(2);
					}
				} else {
					speak(2);
					btn_confirm.setVisibility(View.GONE);
					clear();
					String errorInfo = response.optString("error_info");
					CustomToast.showToast(mContext, errorInfo);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				speak(2);
				btn_confirm.setVisibility(View.GONE);
				et_barcode.setText("");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}

				speak(2);
				btn_confirm.setVisibility(View.GONE);
				et_barcode.setText("");
			}
		});
	}

	private void showDialog() {

		// A new dialog is built on every call; its content view is set after show because the
		// window is used directly.
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,dialog_count.xml文件中定义view内容
		window.setContentView(R.layout.dialog_count);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside an
		// AlertDialog.
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		Button btn_sure = (Button) window.findViewById(R.id.btn_ok);
		TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
		TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);

		String str = mGoods.getDown_count();
		final EditText et_count = (EditText) window.findViewById(R.id.et_count);
		// The initial count is down_count cut to an int: "2.5" starts at 2, and an empty value or
		// "0" starts at 0.
		if (!TextUtils.isEmpty(str) && !"0".equals(str)) {
			count = (int) Double.parseDouble(str);
		} else {
			count = 0;
		}
		et_count.setText(count + "");
		et_count.setSelection(et_count.length());

		tv_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The typed value is read first so manual edits are kept: typing 7 and pressing
				// add gives 8.
				String typed = et_count.getText().toString().trim();
				if (Util.isNumeric(typed)) {
					count = (int) Double.parseDouble(typed);
				}
				count++;
				et_count.setText(count + "");
				et_count.setSelection(et_count.length());
			}
		});
		tv_minus.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String typed = et_count.getText().toString().trim();
				if (Util.isNumeric(typed)) {
					count = (int) Double.parseDouble(typed);
				}
				// Minus stops at 0 and never goes negative.
				if (count <= 0) {
					return;
				}
				count--;
				et_count.setText(count + "");
				et_count.setSelection(et_count.length());
			}
		});

		btn_sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String countStr = et_count.getText().toString().trim();
				// With several scanned batches, locked batches keep their counts and the unlocked
				// one gets the typed total minus the locked sum. Example: locked 2 and 3 with 10
				// typed leaves 5 for the open batch, while 4 typed is refused. If several batches
				// are unlocked, the last one in the list receives the count.
				if (!TextUtils.isEmpty(countStr) && Util.isNumeric(countStr)) {
					if(mGoods.getInBatchlist().size() > 1){
						BatchinfoBean openBatch = null;
						double lockedCount = 0;
						for (BatchinfoBean bean : mGoods.getInBatchlist()) {
							if (!bean.isBatchLocking()) {
								openBatch = bean;
							} else {
								lockedCount = Util.doubleAdd(lockedCount, bean.getBatchCount());
							}
						}
						if (lockedCount > Double.parseDouble(countStr)) {
							CustomToast.showToast(mContext, "手动输入数量不能小于锁定批次的数量之和！");
							speak(2);
							return;
						}
						openBatch.setBatchCount(Util.sub(Double.parseDouble(countStr), lockedCount));  
					}if(mGoods.getInBatchlist().size() == 1){
						mGoods.getInBatchlist().get(0).setBatchCount(Double.valueOf(countStr));
					}
					
					// Stored from a double, so a typed "10" becomes "10.0".
					mGoods.setDown_count(Double.parseDouble(countStr)+"");
					mAdapter.notifyDataSetChanged();
					Util.hideInput(mContext, et_count);
					dlg.cancel();
				} else {
					CustomToast.showToast(mContext, "请输入数量");
				}
			}
		});
		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.hideInput(mContext, et_count);
				dlg.cancel();
			}
		});
	}
     
	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("注意：领取数量大于应领数量,确定继续？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming the notice submits directly; it does not run the positive-count check
				// of the confirm button.
				StockOutCHKConfirm();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void verify() {
		// The input is cleared before the goodsConverting check, so a scan made during a
		// conversion is lost.
		Util.hideInput(mContext, et_barcode);
		et_barcode.setText("");

		if (goodsConverting) {
			return;
		}
		ProductionGoodsBean goodsItem = null;
		int index= -1;
 
		for (int i=0; i < mGoodsList.size();i++) {
			ProductionGoodsBean bean = mGoodsList.get(i);
			// A row matches when its main barcode or any comma-separated entry of fzbarcode equals
			// the scan, as with fzbarcode "B1,B2" and scan "B2"; the first matching row wins.
			List<String> fzBarcodeList = Arrays.asList(bean.getFzbarcode().split(","));
			if (bean.getBarcode().equals(mBarCode) || fzBarcodeList.contains(mBarCode)) {
				goodsItem = bean;
				index = i;
				break;
			}
		}
		if (null == goodsItem || index < 0) {
			speak(2);
			CustomToast.showToast( mContext, "该生产单不包含此货品");
			return;
		}

		mGoods = goodsItem;
		// Batch goods never call the conversion service; each scan adds one unit through
		// dealGoodsBatch.
		if (null != mGoods && mGoods.getbBatch() == 1) {
			dealGoodsBatch();
			return;
		}
		if (TextUtils.isEmpty(mBarCode)) {
			return;
		}
		// The flag is set before the request and cleared in the success callback and in both
		// failure callbacks.
		goodsConverting = true;
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
		basicMap.put("method", "wdgj.com.quantity.conversion");
		int warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
		basicMap.put("WareHouse_ID", warehouseid + "");
		basicMap.put("barcode", mBarCode);
		RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode);
				goodsConverting = false;
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					// Code 99 makes mHandler rerun verify with the current mBarCode.
					LoginOutUtil.logout(mContext, mHandler, 99, dialog);
				} else if (errorCode == 0) {
					clear();
					// The success response carries the converted quantity in error_info; for
					// example, down_count "2" plus conversion "12" gives 14.0, which is then
					// passed through Util.removeZero.
					convertCode = response.optString("error_info");
					// 加到领出数量中
				
					mGoods.setDown_count(Util.removeZero("" + (Double.valueOf(mGoods.getDown_count()) + Double.valueOf(convertCode))));
					
					// The list scrolls to and highlights the updated row, found again by object
					// identity in mGoodsList.
					lv_goods.smoothScrollToPosition(mGoodsList.indexOf(mGoods));
					mAdapter.setSelectPosition(mGoodsList.indexOf(mGoods));
					speak(0);
				} else {
					String errorInfo = response.optString("error_info");
					CustomToast.showToast(mContext, errorInfo);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
				goodsConverting = false;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
				goodsConverting = false;
			}
		});
	}

	private void dealGoodsBatch() {
		// One unit is added to the first unlocked scanned batch and to down_count. If every
		// scanned batch is locked, or none has been scanned, the code falls through to pick a
		// batch.
		if (mGoods.getInBatchlist().size()> 0) { //已扫码区域内如果有没锁定的批次
			for(BatchinfoBean inBatch : mGoods.getInBatchlist()){
				if(!inBatch.isBatchLocking()){
					inBatch.setBatchCount(Util.doubleAdd(inBatch.getBatchCount(), 1.0));
					mGoods.setDown_count(Util.removeZero("" + (Double.valueOf(mGoods.getDown_count()) + 1.0)));
					
					lv_goods.smoothScrollToPosition(mGoodsList.indexOf(mGoods));
					mAdapter.setSelectPosition(mGoodsList.indexOf(mGoods));
					speak(0);
					return;
				}
			} 
		}
		// A known batch list opens the picker; an empty one first loads batches from the server
		// through getGoodsInfo.
		if (mGoods.getBatchlist().size() > 0) {
			showBatchSelectDialog();
		} else {
			getGoodsInfo();
		}
	}

	private void showBatchSelectDialog() {
		// The dialog is first built with the current row's batch list; its item listener reads
		// mGoods on each click, so it follows whichever row is current.
		if (batchSelectDialog == null) {
			batchSelectDialog = new BatchSelectDialog(mGoods.getBatchlist(), this);
			batchSelectDialog.initPope();
			batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
			// 设置事件监听
			batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
				@Override
				public void itemClick(BatchinfoBean batchInfo) {
					// After a pick, only the picked batch is unlocked. A batch already scanned
					// gains one unit and all others are locked. A new batch is appended with count
					// 1 and unlocked, the loop having already locked the others. down_count rises
					// by 1 in both cases.
					boolean isExist = false;
					for (BatchinfoBean inBatch : mGoods.getInBatchlist()) {
						if (batchInfo.getBatchNo().equals(inBatch.getBatchNo())) {
							inBatch.setBatchLocking(false);
							inBatch.setBatchCount(Util.doubleAdd(inBatch.getBatchCount(), 1.0));
							isExist = true;
						} else {
							inBatch.setBatchLocking(true); // 锁其他批次
						}
					} 
					if (!isExist) { 
						List<BatchinfoBean> inBatchList = mGoods.getInBatchlist();
						batchInfo.setBatchCount(1.0);
						batchInfo.setBatchLocking(false);
						inBatchList.add(batchInfo);
						mGoods.setInBatchlist(inBatchList);
					}
					
					mGoods.setDown_count(Util.removeZero("" + (Double.valueOf(mGoods.getDown_count()) + 1.0)));
					
					lv_goods.smoothScrollToPosition(mGoodsList.indexOf(mGoods));
					mAdapter.setSelectPosition(mGoodsList.indexOf(mGoods));
					speak(0);
				}
			});
			batchSelectDialog.getAddBatchView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The add-batch view is hidden both before and after its listener is set.
					Intent intent = new Intent(mContext, InstockBatchAddActivity.class);
					intent.putExtra("goodsId", mGoods.getGoods_id());
					intent.putExtra("specId", mGoods.getSpec_id());
					intent.putExtra("shelfLife", mGoods.getShelfLife());
					intent.putExtra("shelfLiftUnit", mGoods.getShelfLifeType());
					intent.putExtra("isPeriodManage", mGoods.getbShelfLife());
					startActivityForResult(intent, 199);
					batchSelectDialog.cancleDialog();
				}
			});
			batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
		} else {
			batchSelectDialog.setBatchList(mGoods.getBatchlist());
		}
		batchSelectDialog.show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodsInfo() {
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
		basicMap.put("method", "wdgj.pda.positiongoods.list");
		int warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
		basicMap.put("WareHouse_ID", warehouseid + "");
		// The lookup uses the row's main barcode, not the scanned code, with SearchType 0.
		basicMap.put("BarCode", mGoods.getBarcode());
		basicMap.put("SearchType", "0");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					// Code 101 makes mHandler rerun this lookup after re-login.
					LoginOutUtil.logout(mContext, mHandler, 101, dialog);
				} else if (errorCode == 0) {
					String str = response.optString("goods_list");
					List<StockInOutGoods> goodsList = JSONArray.parseArray(str, StockInOutGoods.class);
					if (null != goodsList && goodsList.size() > 0) {
						// Shelf-life fields are copied from the first returned entry only.
						mGoods.setShelfLife(goodsList.get(0).getShelfLife());
						mGoods.setShelfLifeType(goodsList.get(0).getShelfLifeType());
						mGoods.setbShelfLife(goodsList.get(0).getbShelfLife());
						if(null != goodsList.get(0).getBatchList()){
							// The returned batch list replaces the row's list, and then batches
							// whose stock parses to 0 or less are removed: stocks 5, 0 and -1
							// leave only the first.
							mGoods.setBatchlist(goodsList.get(0).getBatchList());
							
							List<BatchinfoBean> batchList = new ArrayList<>();
							for (BatchinfoBean batchInfo : goodsList.get(0).getBatchList()) {
								if (Util.StringToDouble(batchInfo.getBatchStock()) <= 0) {
									batchList.add(batchInfo);
								}
							}
							if (batchList.size() > 0) {
								mGoods.getBatchlist().removeAll(batchList);
							}
						}
						// The picker opens whenever the response holds at least one goods entry;
						// an empty goods_list does nothing and plays no sound.
						showBatchSelectDialog();
					}
				} else {
					speak(2);
					String errorInfo = response.optString("error_info");
					CustomToast.showToast(mContext, errorInfo);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				} 
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && null != dialog && dialog.isShowing()) {
					dialog.cancel();
				} 
				speak(2);
			}
		});

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void StockOutCHKConfirm() {
		// The progress dialog appears before validation, so the position check below must cancel
		// it when it stops.
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);

		basicMap.put("method", "wdgj.pda.takematerisls.stockout");
		List<Goods> goodsList = new ArrayList<Goods>();
		for (int i=0; i<mGoodsList.size(); i++) {
			ProductionGoodsBean bean = mGoodsList.get(i);
			// With precise mode on, every row needs a position name, including rows with a zero
			// count; the first row without one is scrolled to and highlighted.
			if (preciseFlag&& TextUtils.isEmpty(bean.getPositionName())) {
				if (null != mPD_dialog && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				CustomToast.showToast(mContext, "货位不能为空");
				speak(2);
				lv_goods.smoothScrollToPosition(i);
				mAdapter.setSelectPosition(i);
				return;
			}
			// Only rows with a positive down_count are sent, and only their batches with a count
			// above 0 are attached.
			if (!TextUtils.isEmpty(bean.getDown_count()) && Double.parseDouble(bean.getDown_count()) > 0) {
				Goods goods = new Goods(bean.getRecid(), bean.getDown_count(), bean.getGoods_id(), bean.getSpec_id(), bean.getPositionName());
				if (bean.getInBatchlist().size() > 0) {
					List<BatchinfoBean> batchInfoList = new ArrayList<BatchinfoBean>();
					for (BatchinfoBean batchInfo : bean.getInBatchlist()) {
						if (batchInfo.getBatchCount() > 0) {
							batchInfoList.add(batchInfo);
						}
					}
					goods.setBatchlist(batchInfoList);
				}
				goodsList.add(goods);
			}
		}
		String goodsJson = JSONArray.toJSONString(goodsList);
		String billid = tradeNo;
		String operator = PreferenceUtils.getPrefString(mContext, "loginname", "");
		int warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
		String warehouse = warehouseid + "";
		// The infos value is fastjson's serialization of the Goods list through its getters, so
		// the keys are recid, chkcount, positionname, goodsid, specid and batchlist; by fastjson's
		// defaults a null batchlist is left out.
		basicMap.put("content", "{\"billid\":\"" + billid + "\",\"operater\":\"" + operator + "\",\"warehouseid\":\"" + warehouse + "\",\"infos\":" + goodsJson + "}");

		RequestParams requestParams = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				Logger.json(response.toString());
				if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					// Code 199 is a no-op in mHandler, so the stock-out is not sent again after
					// re-login.
					LoginOutUtil.logout(mContext, mHandler,199, mPD_dialog);
				} else if (errorCode == 0) {
					CustomToast.showToast(mContext, "领料成功");
					// RESULT_OK tells the caller to refresh before this screen closes.
					setResult(RESULT_OK);
					finish();
				} else {
					String errorInfo = response.optString("error_info");
					CustomToast.showToast(mContext, errorInfo);
					speak(2);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				speak(2);
			}
		});
	}

	public void InitTitle() {
		TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText("生产领料明细");
		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title back button synthesizes a back key press so both exits share
				// onKeyDown.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back (repeat count 0) sets RESULT_OK and finishes, so each exit
		// by back reports OK.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the order state and switches the hint to scanning an order number; the goods list and
	 * adapter are not cleared.
	 */
	public void Reset() {
		et_barcode.setHint("请扫描生产单号");
		btn_confirm.setVisibility(View.GONE);
		tv_OrderNO.setText("");
		tradeNo = "";
		mBarCode = "";
		status_tag = 0;
		tv_goods_ChkNum.setText("0");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_allocation:
			Intent intent = new Intent(mContext, StockOutCHKInstallActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_reset:
			Reset();
			break;
		default:
			break;
		}
	}

	/**
	 * Payload row for the stock-out request; chkcount carries the row's down_count and batchlist
	 * holds only batches with a positive count.
	 */
	class Goods {
		private String recid; 
		private String chkcount; 
		private String positionname; 
		private String goodsid; 
		private String specid;
		private List<BatchinfoBean> batchlist;
		
		public Goods() {
			super();
		}
		public Goods(String recid, String chkcount, String goodsid, String specid, String positionname) {
			super();
			this.recid = recid;
			this.chkcount = chkcount;
			this.positionname = positionname;
			this.goodsid = goodsid;
			this.specid = specid;
		}
		public String getRecid() {
			return recid;
		}
		public void setRecid(String recid) {
			this.recid = recid;
		}
		public String getChkcount() {
			return chkcount;
		}
		public void setChkcount(String chkcount) {
			this.chkcount = chkcount;
		}
		public String getPositionname() {
			return positionname;
		}
		public void setPositionname(String positionname) {
			this.positionname = positionname;
		}
		public String getGoodsid() {
			return goodsid;
		}
		public void setGoodsid(String goodsid) {
			this.goodsid = goodsid;
		}
		public String getSpecid() {
			return specid;
		}
		public void setSpecid(String specid) {
			this.specid = specid;
		}
		public List<BatchinfoBean> getBatchlist() {
			return batchlist;
		}
		public void setBatchlist(List<BatchinfoBean> batchlist) {
			this.batchlist = batchlist;
		}
	}
}
